package com.datastax.ide.web;

import static com.datastax.ide.web.GremlinServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The editor's services, through the servlet as it runs. */
public class GremlinServletTest {
  private static final String CELL = "c1/nb1/cell1/0.gremlin";

  private final GremlinServer.Session session = new GremlinServer.Session();

  @BeforeClass
  public static void start() throws Exception {
    GremlinServer.start();
  }

  @Test
  public void validationReportsAnUndefinedStepAndNothingForAValidQuery() throws Exception {
    JsonArray issues = json(session.ok("POST", "validate", "resource", CELL, "fullText", "g.V().foo()")).getAsJsonArray("issues");
    assertEquals(1, issues.size());
    JsonObject issue = issues.get(0).getAsJsonObject();
    assertEquals("error", issue.get("severity").getAsString());
    assertTrue(issue.get("description").getAsString().contains("foo()"));
    assertEquals("{\"issues\":[]}", session.ok("POST", "validate", "resource", CELL, "fullText", "g.V().out(\"knows\").count()"));
  }

  @Test
  public void assistAfterAStepProposesTheTraversalSteps() throws Exception {
    String body = session.ok("POST", "assist", "resource", CELL, "fullText", "g.V().", "caretOffset", "6");
    assertTrue(body.contains("\"proposal\":\"out()\""));
  }

  @Test
  public void assistWithTheStateIdOfAnUpdateWorksOnTheStoredDocument() throws Exception {
    String stateId = json(session.ok("PUT", "update", "resource", CELL, "fullText", "g.V().")).get("stateId").getAsString();
    String body = session.ok("GET", "assist", "resource", CELL, "caretOffset", "6", "requiredStateId", stateId);
    assertTrue(body.contains("\"proposal\":\"out()\""));
  }

  @Test
  public void highlightHoverOccurrencesAndFormatReadTheScript() throws Exception {
    String text = "val x=g.V().count()\nx.next";
    assertTrue(session.ok("POST", "highlight", "resource", CELL, "fullText", text).contains("xbase.local.variable.declaration"));
    assertTrue(session.ok("POST", "hover", "resource", CELL, "fullText", text, "caretOffset", "21").contains("element-name"));
    assertEquals("[{\"offset\":20,\"length\":1}]", json(session.ok("POST", "occurrences", "resource", CELL, "fullText", text, "caretOffset", "21")).get("readRegions").toString());
    assertEquals("val x = g.V().count()\nx.next", json(session.ok("POST", "format", "resource", CELL, "fullText", text)).get("formattedText").getAsString());
  }
}

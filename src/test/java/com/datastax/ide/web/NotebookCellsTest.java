package com.datastax.ide.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.ide.scoping.ResourceIdInterpreter;
import com.google.common.base.Optional;

import org.junit.BeforeClass;
import org.junit.Test;

/** Notebook cells, each a resource in its notebook's resource set, through the servlet as it runs. */
public class NotebookCellsTest {
  private final GremlinServer.Session session = new GremlinServer.Session();

  @BeforeClass
  public static void start() throws Exception {
    GremlinServer.start();
  }

  private void update(String resource) throws Exception {
    session.ok("PUT", "update", "resource", resource, "fullText", "g.V()");
  }

  /** The status of a request for the stored document: 200, or 404 when it is gone. */
  private int stored(String resource) throws Exception {
    return session.send("GET", "validate", "resource", resource).statusCode();
  }

  @Test
  public void resourceIdsNameConnectionNotebookCellAndPosition() {
    String id = "c1/nb1/cell/3.gremlin";
    assertEquals(Optional.of("c1"), ResourceIdInterpreter.getConnectionIdFromUri(id));
    assertEquals(Optional.of("c1/nb1"), ResourceIdInterpreter.getParentResourceIdFromUri(id));
    assertEquals(Optional.of("cell"), ResourceIdInterpreter.getPathToFileFromResourceUri(id));
    assertEquals(Optional.of("3"), ResourceIdInterpreter.getCellPositionFromUri(id));
    assertEquals(Optional.absent(), ResourceIdInterpreter.getParentResourceIdFromUri("scratch.gremlin"));
  }

  @Test
  public void anIdWithoutNotebookIsRefused() throws Exception {
    String body = session.send("POST", "validate", "resource", "scratch.gremlin", "fullText", "g.V()").body();
    assertTrue(body.contains("Could not find parent resource id in provided resource id: scratch.gremlin"));
  }

  @Test
  public void aCellAtAnOccupiedPositionOfItsNotebookReplacesTheCellThere() throws Exception {
    update("c1/nb1/a/0.gremlin");
    // Another notebook has its own resource set: its position 0 is another place.
    update("c1/nb2/b/0.gremlin");
    assertEquals(200, stored("c1/nb1/a/0.gremlin"));
    update("c1/nb1/c/0.gremlin");
    assertEquals(404, stored("c1/nb1/a/0.gremlin"));
    assertEquals(200, stored("c1/nb1/c/0.gremlin"));
    assertEquals(200, stored("c1/nb2/b/0.gremlin"));
  }

  @Test
  public void aCellSentUnderAnotherPositionReplacesItsOldResource() throws Exception {
    update("c1/nb1/a/0.gremlin");
    update("c1/nb1/b/1.gremlin");
    update("c1/nb1/a/2.gremlin");
    assertEquals(404, stored("c1/nb1/a/0.gremlin"));
    assertEquals(200, stored("c1/nb1/a/2.gremlin"));
    assertEquals(200, stored("c1/nb1/b/1.gremlin"));
  }

  @Test
  public void deleteRemovesTheCellAndIsANoOpForAnUnknownId() throws Exception {
    update("c1/nb1/a/0.gremlin");
    session.ok("POST", "delete", "resource", "c1/nb1/a/0.gremlin");
    assertEquals(404, stored("c1/nb1/a/0.gremlin"));
    // Without a document the service has no side effects, so it is sent with GET.
    assertEquals("null", session.ok("GET", "delete", "resource", "c1/nb1/unknown/0.gremlin"));
    assertEquals(400, session.send("POST", "delete").statusCode());
  }

  @Test
  public void clearDiscardsTheSession() throws Exception {
    update("c1/nb1/a/0.gremlin");
    session.ok("POST", "clear", "resource", "c1/nb1/a/0.gremlin");
    assertEquals(404, stored("c1/nb1/a/0.gremlin"));
  }
}

package com.datastax.ide.web;

import static com.datastax.ide.web.GremlinServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datastax.ide.gremlin.ide.GraphSchemaLoader;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Content assist with the graph schema of the document's connection, and file contents, from the
 * backend stub that the settings YAML names.
 */
public class SchemaAssistTest {
  private final GremlinServer.Session session = new GremlinServer.Session();

  @BeforeClass
  public static void start() throws Exception {
    GremlinServer.start();
  }

  private String assist(String resource, String text) throws Exception {
    return session.ok("POST", "assist", "resource", resource, "fullText", text, "caretOffset", String.valueOf(text.length()));
  }

  @Test
  public void theArgumentOfAStepProposesTheSchemaNamesOfItsKind() throws Exception {
    String labels = assist("c1/nb/cell/0.gremlin", "g.V().hasLabel(");
    assertTrue(labels.contains("\"proposal\":\"\\\"person\\\"\"") && labels.contains("\"proposal\":\"\\\"software\\\"\""));
    assertFalse(labels.contains("\\\"knows\\\""));
    String edges = assist("c1/nb/cell/0.gremlin", "g.V().out(");
    assertTrue(edges.contains("\"proposal\":\"\\\"knows\\\"\"") && edges.contains("\"proposal\":\"\\\"created\\\"\""));
    String keys = assist("c1/nb/cell/0.gremlin", "g.V().has(");
    assertTrue(keys.contains("\"proposal\":\"\\\"name\\\"\"") && keys.contains("\"proposal\":\"\\\"weight\\\"\""));
    assertFalse(keys.contains("\\\"person\\\""));
  }

  @Test
  public void aChangedSchemaIsProposedWithoutARestart() throws Exception {
    assertFalse(assist("c1/nb/cell/0.gremlin", "g.addV(").contains("\\\"place\\\""));
    Path schema = GremlinServer.stubFolder.resolve("c1.json");
    // A vertex label without a "properties" entry, and an edge to it
    Files.writeString(schema, Files.readString(schema).replace("\"vertices\": [", "\"vertices\": [{\"label\": \"place\"},")
        .replace("\"edges\": [", "\"edges\": [{\"label\": \"livesIn\", \"outVLabel\": \"person\", \"inVLabel\": \"place\"},"));
    for (int i = 0; i < 100 && !assist("c1/nb/cell/0.gremlin", "g.addV(").contains("\\\"place\\\""); i++) {
      Thread.sleep(100);
    }
    assertTrue(assist("c1/nb/cell/0.gremlin", "g.addV(").contains("\"proposal\":\"\\\"place\\\"\""));
    assertTrue(assist("c1/nb/cell/0.gremlin", "g.V().out(").contains("\"proposal\":\"\\\"livesIn\\\"\""));
  }

  @Test
  public void aConnectionWithoutSchemaGetsTheXbaseProposals() throws Exception {
    String body = assist("unknown/nb/cell/0.gremlin", "g.V().out(");
    assertFalse(body.contains("\\\"knows\\\""));
    assertTrue(json(body).getAsJsonArray("entries").size() > 0);
  }

  @Test(timeout = 30000)
  public void concurrentFirstLoadsOfAConnectionOpenOneStream() throws Exception {
    Files.copy(GremlinServer.stubFolder.resolve("c1.json"), GremlinServer.stubFolder.resolve("c2.json"));
    GraphSchemaLoader loader = injector().getInstance(GraphSchemaLoader.class);
    Thread[] threads = new Thread[4];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread(() -> loader.loadGraphSchema("c2"));
      threads[i].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    Thread.sleep(500);
    assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("connections/c2/schema/stream")).count());
  }

  private Injector injector() {
    return IResourceServiceProvider.Registry.INSTANCE.getResourceServiceProvider(URI.createURI("x.gremlin")).get(Injector.class);
  }

  @Test
  public void theFileLoaderReturnsTheCodeFieldOrNull() throws Exception {
    HttpResourceLoader<String> loader = injector().getInstance(Key.get(new TypeLiteral<HttpResourceLoader<String>>() {}));
    assertEquals(Files.readString(GremlinServer.stubFolder.resolve("files/sample.gremlin")), loader.getResource("files/sample.gremlin"));
    // The schema is JSON without a "code" field.
    assertNull(loader.getResource("api/v1/connections/c1/schema"));
    assertNull(loader.getResource("files/missing.gremlin"));
    // No server on that port
    assertNull(new HttpResourceLoader<>("http://127.0.0.1", 1, loader.getResourceMapper()).getResource("files/sample.gremlin"));
  }
}

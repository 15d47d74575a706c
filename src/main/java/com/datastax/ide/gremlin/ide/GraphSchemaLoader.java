package com.datastax.ide.gremlin.ide;

import org.apache.tinkerpop.gremlin.structure.Graph;

public interface GraphSchemaLoader {
  /**
   * Returns the graph schema of the connection, or null when there is none.
   */
  Graph loadGraphSchema(String connectionId);
}

package com.datastax.ide.gremlin.ide;

import org.apache.tinkerpop.gremlin.structure.Graph;

public interface GraphSchemaAccessor {
  /**
   * Returns the graph schema of the connection that the resource belongs to, or null when there is
   * none.
   */
  Graph getGraphSchema(String resourceId);
}

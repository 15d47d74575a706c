package com.datastax.ide.gremlin.ide;

import com.datastax.ide.scoping.ResourceIdInterpreter;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import org.apache.tinkerpop.gremlin.structure.Graph;

public class GraphSchemaAccessorImpl implements GraphSchemaAccessor {
  @Inject
  private GraphSchemaLoader graphSchemaLoader;

  @Override
  public Graph getGraphSchema(String resourceId) {
    Optional<String> connectionId = ResourceIdInterpreter.getConnectionIdFromUri(resourceId);
    return connectionId.isPresent() ? graphSchemaLoader.loadGraphSchema(connectionId.get()) : null;
  }
}

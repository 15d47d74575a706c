package com.datastax.ide.web;

import org.eclipse.xtext.web.server.persistence.ResourceBaseProviderImpl;

/**
 * Resource base provider for resolving Gremlin resources.
 */
@SuppressWarnings("all")
public class ResourceBaseProvider extends ResourceBaseProviderImpl {
  /**
   * Uses an empty resource base.
   */
  public ResourceBaseProvider() {
    super("");
  }
  
  /**
   * Uses the given resource base.
   */
  public ResourceBaseProvider(final String resourceBase) {
    super(resourceBase);
  }
}

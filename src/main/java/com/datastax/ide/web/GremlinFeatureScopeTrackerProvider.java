package com.datastax.ide.web;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.xbase.typesystem.internal.OptimizingFeatureScopeTrackerProvider;

/**
 * <p>offers alternative implementation of {@link OptimizingFeatureScopeTrackerProvider#isPrimaryResource(ResourceSet, Resource)}
 */
@SuppressWarnings("all")
public class GremlinFeatureScopeTrackerProvider extends OptimizingFeatureScopeTrackerProvider {
  /**
   * Every resource contained in the resource set counts as a primary resource.
   */
  protected boolean isPrimaryResource(final ResourceSet resourceSet, final Resource resource) {
    // A resource is primary only while it is a member of this resource set. A resource from
    // another set, or one already removed, is not.
    return resourceSet.getResources().contains(resource);
  }
}

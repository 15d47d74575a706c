/*
 * Supplies Xtext web services with one resource set per parent resource, kept in the session under
 * a key pairing ResourceSet.class with the parent id and created from the injected provider on
 * first use. Before returning a set, get removes, under that set's lock, resources that clash with
 * the requested id: the same cell id at another cell position, or anything at the same position.
 * findDuplicateResources selects those and deleteResources purges each through XtextWebUtil,
 * logging and skipping failures. A null resource id gets a fresh set that is not stored in the
 * session.
 */
package com.datastax.ide.web.files;

import com.datastax.ide.scoping.ResourceIdInterpreter;
import com.datastax.ide.web.util.XtextWebUtil;
import com.google.common.base.Optional;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.SynchronizedXtextResourceSet;
import org.eclipse.xtext.web.server.IServiceContext;
import org.eclipse.xtext.web.server.model.IWebResourceSetProvider;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.resource.BatchLinkableResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GremlinResourceSetProvider implements IWebResourceSetProvider {
    private static final Logger logger = LoggerFactory.getLogger(GremlinResourceSetProvider.class);
    @Inject
    private Provider<ResourceSet> provider;

    /**
     * The method is synchronized on this provider, so the session lookup followed by put cannot
     * create two sets for one parent id through concurrent calls on this instance.
     */
    @Override
    public synchronized ResourceSet get(String resourceId, IServiceContext serviceContext) {
        if (resourceId != null) {
            Optional<String> parentResourceId = ResourceIdInterpreter.getParentResourceIdFromUri(resourceId);
            // An id from which no parent can be extracted is rejected rather than given an
            // unshared set.
            if (!parentResourceId.isPresent()) {
                throw new IllegalStateException(String.format("Could not find parent resource id in provided resource id: %s", resourceId));
            } else {
                // One resource set is shared per parent resource and kept in the session
                SynchronizedXtextResourceSet resourceSet = (SynchronizedXtextResourceSet)serviceContext.getSession().get(Pair.of(ResourceSet.class, parentResourceId.get()));
                if (resourceSet == null) {
                    // The cast requires the injected provider to yield
                    // SynchronizedXtextResourceSet; any other type fails here with
                    // ClassCastException.
                    resourceSet = (SynchronizedXtextResourceSet)this.provider.get();
                    serviceContext.getSession().put(Pair.of(ResourceSet.class, parentResourceId.get()), resourceSet);
                }

                // Purging under the set's own lock serializes it with other code that locks the
                // same set.
                synchronized(resourceSet.getLock()) {
                    deleteDuplicateResources(resourceId, serviceContext, resourceSet);
                }

                return resourceSet;
            }
        } else {
            // With no id there is no parent key to share under, so each such call gets a new set.
            return this.provider.get();
        }
    }

    public void deleteDuplicateResources(String resourceId, IServiceContext serviceContext, ResourceSet resourceSet) {
        List<Resource> duplicateResources = findDuplicateResources(resourceId, resourceSet);
        deleteResources(duplicateResources, serviceContext, resourceSet);
    }

    /**
     * Returns an empty list when the requested id yields no position or no cell id; only
     * BatchLinkableResource entries whose URIs yield both are compared.
     */
    public List<Resource> findDuplicateResources(String resourceId, ResourceSet resourceSet) {
        List<Resource> duplicateResources = new ArrayList<>();
        Optional<String> maybeCellId = ResourceIdInterpreter.getPathToFileFromResourceUri(resourceId);
        Optional<String> currentPosition = ResourceIdInterpreter.getCellPositionFromUri(resourceId);
        if (currentPosition.isPresent() && maybeCellId.isPresent()) {
            String position = currentPosition.get();
            String cellId = maybeCellId.get();
            // This only reads the resource list; removal happens later in deleteResources, after
            // the stream has finished.
            resourceSet.getResources().stream().filter((r) -> r instanceof BatchLinkableResource).forEach((r) -> {
                Optional<String> nextPosition = ResourceIdInterpreter.getCellPositionFromUri(r.getURI().toString());
                Optional<String> nextCellId = ResourceIdInterpreter.getPathToFileFromResourceUri(r.getURI().toString());
                if (nextPosition.isPresent() && nextCellId.isPresent()) {
                    // Same cell at another position, or any resource at the current position
                    boolean deleteResource = cellId.equals(nextCellId.get()) && !position.equals(nextPosition.get()) || nextPosition.get().equals(currentPosition.get());
                    if (deleteResource) {
                        duplicateResources.add(r);
                    }

                }
            });
        }

        return duplicateResources;
    }

    public void deleteResources(List<Resource> resources, IServiceContext serviceContext, ResourceSet resourceSet) {
        // Each resource is purged on its own, and an exception is logged and skipped, so one
        // failure does not stop the rest.
        resources.stream().forEach((resource) -> {
            try {
                logger.debug(String.format("Removing duplicate resource: %s", resource));
                XtextWebUtil.purgeResource(serviceContext, resource);
            } catch (Exception e) {
                logger.warn("Unexpected error deleting resource: ", e);
            }

        });
    }
}

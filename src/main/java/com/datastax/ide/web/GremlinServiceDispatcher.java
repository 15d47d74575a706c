/*
 * Adds two service types to Xtext's dispatcher and passes every other type on to the standard one.
 * For "clear", the HTTP session is invalidated. For "delete", the resource named by the request is
 * purged from its resource set while the document is being modified. Both services are marked as
 * having side effects. The exception is deleting a document that no longer exists, which yields a
 * descriptor that does nothing.
 */
package com.datastax.ide.web;

import com.datastax.ide.web.util.XtextWebUtil;
import com.google.inject.Inject;

import javax.servlet.http.HttpSession;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.resource.SynchronizedXtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.concurrent.CancelableUnitOfWork;
import org.eclipse.xtext.web.server.IServiceContext;
import org.eclipse.xtext.web.server.IServiceResult;
import org.eclipse.xtext.web.server.InvalidRequestException;
import org.eclipse.xtext.web.server.XtextServiceDispatcher;
import org.eclipse.xtext.web.server.model.IWebResourceSetProvider;
import org.eclipse.xtext.web.server.model.IXtextWebDocument;
import org.eclipse.xtext.web.server.model.XtextWebDocumentAccess;
import org.eclipse.xtext.web.servlet.HttpServiceContext;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Extends functionality provided by the {@link XtextServiceDispatcher}.
 * </p>
 * 
 * <p>It is used to
 * <ul>
 * <li>Clearing a session <i>for a given IServiceContext</i></li>
 * <li>Clearing a resource from a session <i>for a given IServiceContext</i></li>
 * </ul>
 * </p>
 */
@SuppressWarnings("all")
public class GremlinServiceDispatcher extends XtextServiceDispatcher {
  /**
   * Only used to trace the expected case where the document is not found during a delete.
   */
  private static final Logger logger = LoggerFactory.getLogger(GremlinServiceDispatcher.class);
  
  /**
   * Looks up the resource set for a resource id when a deletion is prepared.
   */
  @Inject
  private IWebResourceSetProvider resourceSetProvider;
  
  @Override
  public XtextServiceDispatcher.ServiceDescriptor createServiceDescriptor(final String serviceType, final IServiceContext context) {
    XtextServiceDispatcher.ServiceDescriptor result = null;
    // For example, serviceType "clear" goes to clearSession, while "validate" falls through to the
    // inherited dispatch.
    switch (serviceType) {
      case "delete":
        result = this.deleteResource(context);
        break;
      case "clear":
        result = this.clearSession(context);
        break;
      default:
        result = super.createServiceDescriptor(serviceType, context);
        break;
    }
    return result;
  }
  
  public XtextServiceDispatcher.ServiceDescriptor clearSession(final IServiceContext context) {
    XtextServiceDispatcher.ServiceDescriptor _serviceDescriptor = new XtextServiceDispatcher.ServiceDescriptor();
    final Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor> _function = new Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor>() {
      @Override
      public void apply(final XtextServiceDispatcher.ServiceDescriptor it) {
        final Functions.Function0<IServiceResult> _function = new Functions.Function0<IServiceResult>() {
          @Override
          public IServiceResult apply() {
            try {
              // Casts the context to HttpServiceContext to reach the servlet session. Any failure,
              // including a failed cast, is passed to handleError.
              HttpSession session = ((HttpServiceContext) context).getRequest().getSession();
              session.invalidate();
              // An empty result object signals success with no data to return.
              return new IServiceResult() {
              };
            } catch (final Throwable t) {
              return GremlinServiceDispatcher.this.handleError(it, t);
            }
          }
        };
        it.setService(_function);
        // Marks the call as one that changes server state.
        it.setHasSideEffects(true);
      }
    };
    return ObjectExtensions.<XtextServiceDispatcher.ServiceDescriptor>operator_doubleArrow(_serviceDescriptor, _function);
  }
  
  public XtextServiceDispatcher.ServiceDescriptor deleteResource(final IServiceContext context) {
    // A missing resource parameter fails the request right away, before any descriptor is built.
    final String resourceId = this.getResourceID(context);
    if ((resourceId == null)) {
      throw new InvalidRequestException.InvalidParametersException("The parameter \'resource\' is required.");
    }
    XtextServiceDispatcher.ServiceDescriptor tryResult = null;
    try {
      // The document and resource set are looked up now, when the descriptor is created, not later
      // when the service runs. A ResourceNotFoundException from here is caught below.
      final XtextWebDocumentAccess documentAccess = this.getDocumentAccess(context);
      final ResourceSet resourceSetOrNull = this.resourceSetProvider.get(resourceId, context);
      // The provider's result is assumed to be a SynchronizedXtextResourceSet; a null result
      // passes the cast and is handled next.
      final SynchronizedXtextResourceSet resourceSet = ((SynchronizedXtextResourceSet) resourceSetOrNull);
      final URI uri = URI.createURI(resourceId);
      Resource resourceOrNull = null;
      if ((resourceSet != null)) {
        // Passing false means the resource is not loaded on demand. A URI that is not already in
        // the set yields null, and nothing is created.
        resourceOrNull = resourceSet.getResource(uri, false);
      }
      // A final copy so the anonymous unit of work can capture it.
      final Resource existingResource = resourceOrNull;
      XtextServiceDispatcher.ServiceDescriptor _serviceDescriptor = new XtextServiceDispatcher.ServiceDescriptor();
      final Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor> _function = new Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor>() {
        @Override
        public void apply(final XtextServiceDispatcher.ServiceDescriptor it) {
          final Functions.Function0<IServiceResult> _function = new Functions.Function0<IServiceResult>() {
            @Override
            public IServiceResult apply() {
              try {
                final CancelableUnitOfWork<IServiceResult, IXtextWebDocument> work = new CancelableUnitOfWork<IServiceResult, IXtextWebDocument>() {
                  @Override
                  public IServiceResult exec(final IXtextWebDocument document, final CancelIndicator cancelIndicator) throws Exception {
                    // The value is null when there was no resource set or the URI was not in it.
                    // The service then reports success without changing anything.
                    if (existingResource != null) {
                      XtextWebUtil.purgeResource(context, existingResource);
                    }
                    return new IServiceResult() {
                    };
                  }
                };
                // modify runs the purge with exclusive access to the document, so it cannot
                // interleave with other work on the same document.
                return documentAccess.<IServiceResult>modify(work);
              } catch (final Throwable t) {
                return GremlinServiceDispatcher.this.handleError(it, t);
              }
            }
          };
          it.setService(_function);
          it.setHasSideEffects(true);
        }
      };
      tryResult = ObjectExtensions.<XtextServiceDispatcher.ServiceDescriptor>operator_doubleArrow(_serviceDescriptor, _function);
    } catch (final Throwable _t) {
      // A document that is already gone counts as a normal outcome. The request gets a descriptor
      // whose service returns null and claims no side effects.
      if (_t instanceof InvalidRequestException.ResourceNotFoundException) {
        final InvalidRequestException.ResourceNotFoundException ex = (InvalidRequestException.ResourceNotFoundException)_t;
        GremlinServiceDispatcher.logger.trace(("ResourceNotFoundException(not unexpected): " + ex));
        XtextServiceDispatcher.ServiceDescriptor _serviceDescriptor_1 = new XtextServiceDispatcher.ServiceDescriptor();
        final Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor> _function_1 = new Procedures.Procedure1<XtextServiceDispatcher.ServiceDescriptor>() {
          @Override
          public void apply(final XtextServiceDispatcher.ServiceDescriptor it) {
            final Functions.Function0<IServiceResult> _function = new Functions.Function0<IServiceResult>() {
              @Override
              public IServiceResult apply() {
                return null;
              }
            };
            it.setService(_function);
            it.setHasSideEffects(false);
          }
        };
        tryResult = ObjectExtensions.<XtextServiceDispatcher.ServiceDescriptor>operator_doubleArrow(_serviceDescriptor_1, _function_1);
      } else {
        // Every other throwable is rethrown unchanged, including checked ones.
        throw Exceptions.sneakyThrow(_t);
      }
    }
    return tryResult;
  }
}

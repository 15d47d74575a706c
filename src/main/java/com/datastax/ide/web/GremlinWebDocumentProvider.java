package com.datastax.ide.web;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.eclipse.xtext.web.server.IServiceContext;
import org.eclipse.xtext.web.server.ISession;
import org.eclipse.xtext.web.server.model.DocumentSynchronizer;
import org.eclipse.xtext.web.server.model.IWebDocumentProvider;
import org.eclipse.xtext.web.server.model.XtextWebDocument;
import org.eclipse.xtext.xbase.lib.Functions;

/**
 * <h1>Gremlin-Specific</h1>
 * 
 * <p>Makes sure the session uses a single {@link GremlinDocumentSynchronizer},
 * so only a single job runs at a time for a session.
 * Documents without a resource id get a fresh synchronizer.
 * </p> 
 * 
 * <p>As per {@link GremlinDocumentSynchronizer} it is made sure a single lock can only be acquired.
 * </p>
 * 
 * @see {@link GremlinServiceDispatcher}
 * @see {@link GremlinDocumentSynchronizer}
 * @see {@link GremlinWebSetup}
 */
@SuppressWarnings("all")
public class GremlinWebDocumentProvider implements IWebDocumentProvider {
  @Inject
  private Provider<GremlinDocumentSynchronizer> synchronizerProvider;
  
  /**
   * All documents of one session share one synchronizer. Its single-permit semaphore therefore
   * serializes work across all of that session's documents, not per document.
   */
  @Override
  public XtextWebDocument get(final String resourceId, final IServiceContext serviceContext) {
    XtextWebDocument result = null;
    GremlinDocumentSynchronizer synchronizerOrNull = null;
    // Without a resource id there is no session entry to share, so each document gets its own
    // fresh synchronizer. Work on it is not serialized with other documents.
    if ((resourceId == null)) {
      GremlinDocumentSynchronizer _get = this.synchronizerProvider.get();
      synchronizerOrNull = _get;
    } else {
      ISession _session = serviceContext.getSession();
      final Functions.Function0<GremlinDocumentSynchronizer> _function = new Functions.Function0<GremlinDocumentSynchronizer>() {
        @Override
        public GremlinDocumentSynchronizer apply() {
          return GremlinWebDocumentProvider.this.synchronizerProvider.get();
        }
      };
      // Stored under the DocumentSynchronizer class key. Anything else stored under that key must
      // also be a GremlinDocumentSynchronizer, or this read fails with a cast error.
      GremlinDocumentSynchronizer _get_1 = _session.<GremlinDocumentSynchronizer>get(DocumentSynchronizer.class, _function);
      synchronizerOrNull = _get_1;
    }
    final GremlinDocumentSynchronizer synchronizer = synchronizerOrNull;
    XtextWebDocument _xtextWebDocument = new XtextWebDocument(resourceId, synchronizer);
    result = _xtextWebDocument;
    return result;
  }
}

/*
 * Drops an EMF resource's cached document from the Xtext web session and deletes the resource,
 * rethrowing any failure unchecked.
 */
package com.datastax.ide.web.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.web.server.IServiceContext;
import org.eclipse.xtext.web.server.ISession;
import org.eclipse.xtext.web.server.model.XtextWebDocument;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pair;

public class XtextWebUtil {

    public static void purgeResource(IServiceContext serviceContext, Resource resource) {
        try {
            // Remove the cached document for this resource from the session, then delete the resource itself.
            ISession session = serviceContext.getSession();
            URI uri = resource.getURI();
            String uriString = uri.toString();
            // The key must equal the session entry's key, a pair of the document class and the URI
            // string, or the removal does nothing.
            Pair<Class<XtextWebDocument>, String> documentKey = Pair.of(XtextWebDocument.class, uriString);
            session.remove(documentKey);
            // A null options map means no delete options.
            resource.delete(null);
        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions such as an IOException from delete escape
            // undeclared.
            throw Exceptions.sneakyThrow(t);

        }
    }

}

package com.datastax.ide.gremlin.ide.contentassist;

import org.eclipse.xtext.xbase.ide.contentassist.XbaseIdeCrossrefProposalProvider;

/**
 * Proposes the cross references of Xbase, which the schema proposals leave as they are.
 */
public class GremlinIdeCrossrefProposalProvider extends XbaseIdeCrossrefProposalProvider {
}

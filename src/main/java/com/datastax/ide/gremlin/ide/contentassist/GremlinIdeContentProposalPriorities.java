package com.datastax.ide.gremlin.ide.contentassist;

import org.eclipse.xtext.ide.editor.contentassist.ContentAssistEntry;
import org.eclipse.xtext.xbase.ide.contentassist.XbaseIdeContentProposalPriorities;

public class GremlinIdeContentProposalPriorities extends XbaseIdeContentProposalPriorities {
  /**
   * A name from the graph schema ranks above the cross references of Xbase, so that in the
   * argument of a step the schema's names come first.
   */
  public int getSchemaPriority(ContentAssistEntry entry) {
    return adjustPriority(entry, getCrossRefPriority() + 100);
  }
}

package com.datastax.ide.gremlin.ide.contentassist;

import com.datastax.ide.gremlin.ide.GraphSchemaAccessor;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;
import java.util.TreeSet;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.Assignment;
import org.eclipse.xtext.ide.editor.contentassist.ContentAssistContext;
import org.eclipse.xtext.ide.editor.contentassist.ContentAssistEntry;
import org.eclipse.xtext.ide.editor.contentassist.IIdeContentProposalAcceptor;
import org.eclipse.xtext.xbase.XMemberFeatureCall;
import org.eclipse.xtext.xbase.ide.contentassist.XbaseIdeContentProposalProvider;

/**
 * Keeps the proposals of Xbase and adds, in the argument of a Gremlin step, the names that the graph
 * schema of the document's connection holds, as quoted strings.
 */
public class GremlinIdeContentProposalProvider extends XbaseIdeContentProposalProvider {
  private static final Set<String> VERTEX_LABEL_STEPS = ImmutableSet.of("hasLabel", "addV");
  private static final Set<String> EDGE_LABEL_STEPS = ImmutableSet.of("out", "in", "both", "outE", "inE", "bothE", "addE");
  private static final Set<String> PROPERTY_KEY_STEPS = ImmutableSet.of("has", "values", "properties", "valueMap", "property");

  @Inject
  private GraphSchemaAccessor graphSchemaAccessor;

  @Inject
  private GremlinIdeContentProposalPriorities proposalPriorities;

  @Override
  protected void _createProposals(Assignment assignment, ContentAssistContext context, IIdeContentProposalAcceptor acceptor) {
    EObject model = context.getCurrentModel();
    // The argument of a step: "g.V().hasLabel(|"
    if ("memberCallArguments".equals(assignment.getFeature()) && model instanceof XMemberFeatureCall) {
      completeSchemaNames(((XMemberFeatureCall) model).getConcreteSyntaxFeatureName(), context, acceptor);
    }
    super._createProposals(assignment, context, acceptor);
  }

  protected void completeSchemaNames(String step, ContentAssistContext context, IIdeContentProposalAcceptor acceptor) {
    String kind = VERTEX_LABEL_STEPS.contains(step) ? "vertex label"
        : EDGE_LABEL_STEPS.contains(step) ? "edge label"
        : PROPERTY_KEY_STEPS.contains(step) ? "property key" : null;
    if (kind == null) {
      return;
    }
    Graph schema = graphSchemaAccessor.getGraphSchema(context.getResource().getURI().toString());
    if (schema == null) {
      return;
    }
    GraphTraversalSource g = schema.traversal();
    Set<String> names = new TreeSet<>();
    if (kind.equals("vertex label")) {
      names.addAll(g.V().label().toList());
    } else if (kind.equals("edge label")) {
      names.addAll(g.E().label().toList());
    } else {
      names.addAll(g.V().properties().key().toList());
      names.addAll(g.E().properties().key().toList());
    }
    for (String name : names) {
      ContentAssistEntry entry = getProposalCreator().createProposal("\"" + name + "\"", context, (ContentAssistEntry it) -> {
        it.setKind(ContentAssistEntry.KIND_VALUE);
        it.setDescription(kind);
      });
      if (entry != null) {
        acceptor.accept(entry, proposalPriorities.getSchemaPriority(entry));
      }
    }
  }
}

package com.datastax.ide.jvmmodel;

import com.datastax.ide.gremlin.Script;
import com.google.inject.Inject;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.common.types.JvmGenericType;
import org.eclipse.xtext.common.types.JvmOperation;
import org.eclipse.xtext.xbase.jvmmodel.AbstractModelInferrer;
import org.eclipse.xtext.xbase.jvmmodel.IJvmDeclaredTypeAcceptor;
import org.eclipse.xtext.xbase.jvmmodel.JvmTypesBuilder;

/**
 * <p>Infers a JVM model from the source model.</p>
 *
 * <p>A script becomes one class with one method: its parameter {@code g} is the
 * {@link GraphTraversalSource} that the script queries, and its body is the script.</p>
 */
public class GremlinJvmModelInferrer extends AbstractModelInferrer {
  @Inject
  private JvmTypesBuilder jvmTypesBuilder;

  @Override
  public void infer(final EObject element, final IJvmDeclaredTypeAcceptor acceptor, final boolean isPreIndexingPhase) {
    if (element instanceof Script) {
      _infer((Script) element, acceptor, isPreIndexingPhase);
    } else {
      super.infer(element, acceptor, isPreIndexingPhase);
    }
  }

  protected void _infer(final Script script, final IJvmDeclaredTypeAcceptor acceptor, final boolean isPreIndexingPhase) {
    // One class per resource, named after the resource id, so that the cells of a notebook do not clash.
    String name = "Script_" + script.eResource().getURI().trimFileExtension().toString().replaceAll("\\W", "_");
    acceptor.<JvmGenericType>accept(jvmTypesBuilder.toClass(script, name), (JvmGenericType it) -> {
      JvmOperation run = jvmTypesBuilder.toMethod(script, "run", jvmTypesBuilder.inferredType(), (JvmOperation method) -> {
        method.getParameters().add(jvmTypesBuilder.toParameter(script, "g", _typeReferenceBuilder.typeRef(GraphTraversalSource.class)));
        jvmTypesBuilder.setBody(method, script);
      });
      jvmTypesBuilder.operator_add(it.getMembers(), run);
    });
  }
}

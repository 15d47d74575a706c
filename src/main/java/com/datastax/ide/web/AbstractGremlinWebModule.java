/*
 * Supplies the Guice bindings for the Gremlin web editor on top of the Xbase web defaults. Xtext
 * modules find methods whose names start with bind or configure by reflection and apply them when
 * the injector is built. Here, executor services come from the provider passed to the constructor,
 * and content assist uses the Gremlin lexer and parser.
 */
package com.datastax.ide.web;

import com.datastax.ide.ide.contentassist.antlr.GremlinParser;
import com.datastax.ide.ide.contentassist.antlr.internal.InternalGremlinLexer;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.name.Names;

import java.util.concurrent.ExecutorService;

import org.eclipse.xtext.ide.ExecutorServiceProvider;
import org.eclipse.xtext.ide.LexerIdeBindings;
import org.eclipse.xtext.ide.editor.contentassist.antlr.IContentAssistParser;
import org.eclipse.xtext.ide.editor.contentassist.antlr.internal.Lexer;
import org.eclipse.xtext.xbase.web.DefaultXbaseWebModule;

@SuppressWarnings("all")
public abstract class AbstractGremlinWebModule extends DefaultXbaseWebModule {
  /**
   * Called whenever the bound ExecutorServiceProvider has to create a new executor, so it decides
   * how thread pools are made and kept.
   */
  private final Provider<ExecutorService> executorServiceProvider;
  
  public AbstractGremlinWebModule(final Provider<ExecutorService> executorServiceProvider) {
    super();
    this.executorServiceProvider = executorServiceProvider;
  }
  
  /**
   * Xtext takes its executor services from an {@link ExecutorServiceProvider}: this one creates
   * each of them through the provider given to the constructor.
   */
  public void configureExecutorService(final Binder binder) {
    binder.bind(ExecutorServiceProvider.class).toInstance(new ExecutorServiceProvider() {
      @Override
      protected ExecutorService createInstance(final String key) {
        return executorServiceProvider.get();
      }
    });
  }
  
  public void configureContentAssistLexer(final Binder binder) {
    // The binding is named CONTENT_ASSIST so that only content assist uses the Gremlin lexer;
    // lexers bound under other names are not affected.
    binder.<Lexer>bind(Lexer.class).annotatedWith(Names.named(LexerIdeBindings.CONTENT_ASSIST)).to(InternalGremlinLexer.class);
  }
  
  public Class<? extends IContentAssistParser> bindIContentAssistParser() {
    return GremlinParser.class;
  }
}

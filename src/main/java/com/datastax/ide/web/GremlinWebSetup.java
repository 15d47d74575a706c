/*
 * Builds the Guice injector for the web IDE by mixing the runtime, IDE and web modules, in that
 * order. With Modules2.mixin, later modules override earlier ones, so the web module's bindings
 * take precedence. The executor provider given to the constructor is passed on to the web module.
 */
package com.datastax.ide.web;

import com.datastax.ide.GremlinRuntimeModule;
import com.datastax.ide.GremlinStandaloneSetup;
import com.datastax.ide.ide.GremlinIdeModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;

import org.eclipse.xtend.lib.annotations.FinalFieldsConstructor;
import org.eclipse.xtext.util.Modules2;

@SuppressWarnings("all")
@FinalFieldsConstructor
public class GremlinWebSetup extends GremlinStandaloneSetup {
  private final Provider<ExecutorService> executorServiceProvider;
  
  public Injector createInjector() {
    GremlinRuntimeModule _gremlinRuntimeModule = new GremlinRuntimeModule();
    // No config path is set on the module here, so configuration comes from the ide.config.yaml
    // system property or the defaults.
    GremlinWebModule _gremlinWebModule = new GremlinWebModule(this.executorServiceProvider);
    GremlinIdeModule _gremlinIdeModule = new GremlinIdeModule();
    return Guice.createInjector(Modules2.mixin(_gremlinRuntimeModule, _gremlinIdeModule, _gremlinWebModule));
  }
  
  public GremlinWebSetup(final Provider<ExecutorService> executorServiceProvider) {
    super();
    this.executorServiceProvider = executorServiceProvider;
  }
}

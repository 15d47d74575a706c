package com.datastax.ide.web;

import com.datastax.ide.GremlinRuntimeModule;
import com.datastax.ide.GremlinStandaloneSetup;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.util.Modules;

import java.util.concurrent.ExecutorService;

import org.eclipse.xtend.lib.annotations.FinalFieldsConstructor;

@SuppressWarnings("all")
@FinalFieldsConstructor
public class GremlinWebSetup extends GremlinStandaloneSetup {
  private final Provider<ExecutorService> executorServiceProvider;
  
  public Injector createInjector() {
    GremlinRuntimeModule _gremlinRuntimeModule = new GremlinRuntimeModule();
    GremlinWebModule _gremlinWebModule = new GremlinWebModule(this.executorServiceProvider);
    return Guice.createInjector(Modules.override(_gremlinRuntimeModule).with(_gremlinWebModule));
  }
  
  public GremlinWebSetup(final Provider<ExecutorService> executorServiceProvider) {
    super();
    this.executorServiceProvider = executorServiceProvider;
  }
}

/*
 * Builds the Gremlin injector when the servlet starts. It hands the injector a provider that
 * creates cached thread pools and records each one, so destroy can shut them all down. Every
 * service request runs under the fair write lock stored in its Xtext session. Requests within one
 * session therefore run one at a time, while different sessions do not block each other.
 */
package com.datastax.ide.web;

import com.google.inject.Provider;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.xtext.web.server.IServiceContext;
import org.eclipse.xtext.web.server.ISession;
import org.eclipse.xtext.web.server.XtextServiceDispatcher;
import org.eclipse.xtext.web.servlet.XtextServlet;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * <p>All instantiated {@link ExecutorService}s
 * are stored in {@link #executorServices} and terminated in {@link #destroy()}.
 * <p>
 * Closely related to {@link GremlinWebSetup}.</p>
 * 
 * <p>By default the servlet responds to {sampleBaseURL}/xtext-service/{sampleSubPath}</p>
 */
@WebServlet(name = "XtextServices", urlPatterns = { "/xtext-service/*" })
@SuppressWarnings("all")
public class GremlinServlet extends XtextServlet {
  /**
   * The {@link ExecutorService}s that have been instantiated by this servlet.
   * These are shutdown in {@link #destroy()}.
   */
  private final List<ExecutorService> executorServices = CollectionLiterals.<ExecutorService>newArrayList();
  
  @Override
  public void init() {
    try {
      // The base servlet initialises first; only after that is the Gremlin injector created.
      super.init();
      // Each call creates a new cached thread pool and records it. Only pools made through this
      // provider are shut down in destroy.
      final Provider<ExecutorService> _function = new Provider<ExecutorService>() {
        @Override
        public ExecutorService get() {
          ExecutorService _newCachedThreadPool = Executors.newCachedThreadPool();
          final Procedures.Procedure1<ExecutorService> _function = new Procedures.Procedure1<ExecutorService>() {
            @Override
            public void apply(final ExecutorService it) {
              GremlinServlet.this.executorServices.add(it);
            }
          };
          return ObjectExtensions.<ExecutorService>operator_doubleArrow(_newCachedThreadPool, _function);
        }
      };
      final GremlinWebSetup setup = new GremlinWebSetup(_function);
      setup.createInjectorAndDoEMFRegistration();
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public void destroy() {
    final Consumer<ExecutorService> _function = new Consumer<ExecutorService>() {
      @Override
      public void accept(final ExecutorService it) {
        // shutdown stops new tasks from being accepted and lets running ones finish. It does not
        // wait for them.
        it.shutdown();
      }
    };
    this.executorServices.forEach(_function);
    // Clearing the list leaves a repeated destroy with nothing left to shut down.
    this.executorServices.clear();
    super.destroy();
  }
  
  @Override
  public void doService(final XtextServiceDispatcher.ServiceDescriptor service, final HttpServletResponse response) {
    // The lock stays null until it is obtained, so finally unlocks only a lock that was actually
    // taken.
    Lock lock = null;
    try {
      final IServiceContext context = service.getContext();
      // The write lock is exclusive, so even read-only services such as content assist wait behind
      // any other request in the same session.
      lock = this.getLock(context).writeLock();
      lock.lock();
      super.doService(service, response);
    } finally {
      if (lock != null) {
        lock.unlock();
      }
    }
  }
  
  // Returns the lock stored under "lock" in the session. The first time, it creates and stores a
  // fair lock, so waiting requests get it roughly in arrival order.
  public ReentrantReadWriteLock getLock(final IServiceContext context) {
    ISession _session = context.getSession();
    final Functions.Function0<ReentrantReadWriteLock> _function = new Functions.Function0<ReentrantReadWriteLock>() {
      @Override
      public ReentrantReadWriteLock apply() {
        return new ReentrantReadWriteLock(true);
      }
    };
    return _session.<ReentrantReadWriteLock>get("lock", _function);
  }
}

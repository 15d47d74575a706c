/*
 * Replaces the document lock with one fair semaphore that has a single permit, so at most one
 * caller holds the document at a time and waiting callers get it in arrival order. It also carries
 * a volatile canceled flag that other threads can set and read.
 */
package com.datastax.ide.web;

import java.util.concurrent.Semaphore;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.web.server.model.DocumentSynchronizer;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public class GremlinDocumentSynchronizer extends DocumentSynchronizer {
  private final Semaphore semaphore = new Semaphore(1, true);
  
  @Accessors
  private volatile boolean canceled;
  
  @Override
  public Boolean acquireLock(final boolean priority) {
    try {
      this.semaphore.acquire();
      return true;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public void releaseLock() {
    // Zero permits means the lock is held. Any other count means releasing would raise the permits
    // above one, so the call is refused.
    if (this.semaphore.availablePermits() != 0) {
      throw new IllegalStateException("Cannot release a lock without acquiring it first.");
    }
    this.semaphore.release();
  }
  
  @Pure
  public boolean isCanceled() {
    return this.canceled;
  }
  
  public void setCanceled(final boolean canceled) {
    this.canceled = canceled;
  }
}

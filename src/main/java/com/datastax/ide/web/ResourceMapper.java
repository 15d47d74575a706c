/*
 * Maps a JSON string from a remote service to an object.
 */
package com.datastax.ide.web;

public interface ResourceMapper<T extends Object> {
  public abstract T mapJsonToObject(final String content);
}

package com.datastax.ide.scoping;

import com.google.common.base.Optional;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of a notebook cell's resource id:
 * {@code <connectionId>/<notebookId>/<cellId>/<position>.gremlin}.
 * Each method answers {@link Optional#absent()} for an id that has not that form.
 */
public class ResourceIdInterpreter {
  private static final Pattern RESOURCE_ID = Pattern.compile("(([^/]+)/[^/]+)/([^/]+)/([^/]+)\\.gremlin");

  /** The notebook, {@code <connectionId>/<notebookId>}: its cells share one resource set. */
  public static Optional<String> getParentResourceIdFromUri(final String uri) {
    return part(uri, 1);
  }

  public static Optional<String> getConnectionIdFromUri(final String uri) {
    return part(uri, 2);
  }

  /** The cell id. */
  public static Optional<String> getPathToFileFromResourceUri(final String uri) {
    return part(uri, 3);
  }

  public static Optional<String> getCellPositionFromUri(final String uri) {
    return part(uri, 4);
  }

  private static Optional<String> part(final String uri, final int group) {
    Matcher matcher = RESOURCE_ID.matcher(uri);
    return matcher.matches() ? Optional.of(matcher.group(group)) : Optional.absent();
  }
}

/*
 * Specializes HttpResourceLoader for String results, taking the host and port qualified by
 * FileServiceURL and FileServicePort plus a String ResourceMapper from Guice and passing all three
 * unchanged to the superclass constructor.
 */
package com.datastax.ide.web.files;

import com.datastax.ide.web.HttpResourceLoader;
import com.datastax.ide.web.ResourceMapper;
import com.datastax.ide.web.files.configuration.FileServicePort;
import com.datastax.ide.web.files.configuration.FileServiceURL;
import com.google.inject.Inject;

public class FileResourceLoader extends HttpResourceLoader<String> {

  @Inject
  public FileResourceLoader(@FileServiceURL String resourceServiceHostname,
                                @FileServicePort Integer resourceServicePort,
                                ResourceMapper<String> fileContentMapper) {
    super(resourceServiceHostname, resourceServicePort, fileContentMapper);
  }
}

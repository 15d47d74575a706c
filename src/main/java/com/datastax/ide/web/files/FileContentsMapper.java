/*
 * Turns a JSON response body into file contents for a ResourceMapper of String. When a field name
 * is configured, the body is parsed into a Map and that field's String value is returned;
 * otherwise the body is returned untouched. Any parse, lookup or cast failure is logged, and the
 * method returns null instead of throwing.
 */
package com.datastax.ide.web.files;

import com.datastax.ide.web.ResourceMapper;
import com.datastax.ide.web.files.configuration.FileJsonFieldName;
import com.google.inject.Inject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileContentsMapper implements ResourceMapper<String> {
  private static final Logger logger = LoggerFactory.getLogger(FileContentsMapper.class);

  private final ObjectMapper mapper = new ObjectMapper();
  private String optionalJsonFieldName;

  @Inject
  public FileContentsMapper(
      @FileJsonFieldName String optionalJsonFieldName) {
    this.optionalJsonFieldName = optionalJsonFieldName;
  }

  @Override
  public String mapJsonToObject(String json) {
    // A null or empty field name means the whole body already is the file contents.
    if (!StringUtils.isEmpty(optionalJsonFieldName)) {
      String fileContents = null;
      try {
        Map map =
            mapper.readValue(json, Map.class);
        fileContents = (String) map.get(optionalJsonFieldName);
        if (fileContents == null) {
          logger.warn(String.format("Could not load file content from json field %s, from json:\n%s", optionalJsonFieldName, json));
          // This throw is caught by the handler just below, so a missing field ends in a logged
          // error and a null return, as does a non-String value failing the cast.
          throw new RuntimeException(String.format("Could not load file content from json field %s, from json:\n%s", optionalJsonFieldName, json));
        }
      } catch (Exception e) {
        logger.error("Exception mapping response to file content", e);
      }
      return fileContents;
    } else {
      return json;
    }
  }

  public String getOptionalJsonFieldName() {
    return optionalJsonFieldName;
  }
}

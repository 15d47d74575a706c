package com.datastax.ide.web;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a resource from an HTTP service, {@code GET <serviceURL>:<servicePort>/<path>}, and maps
 * the body with a {@link ResourceMapper}.
 */
public class HttpResourceLoader<T> {
  private static final Logger logger = LoggerFactory.getLogger(HttpResourceLoader.class);

  private final Client client = ClientBuilder.newClient();
  private final String serviceURL;
  private final Integer servicePort;
  private final ResourceMapper<T> resourceMapper;

  public HttpResourceLoader(String serviceURL, Integer servicePort, ResourceMapper<T> resourceMapper) {
    this.serviceURL = serviceURL;
    this.servicePort = servicePort;
    this.resourceMapper = resourceMapper;
  }

  public String buildServiceUrl() {
    return serviceURL + ":" + servicePort;
  }

  /**
   * Returns the mapped resource, or null when the service answers no resource or cannot be reached.
   */
  public T getResource(String path) {
    try {
      Response response = client.target(buildServiceUrl()).path(path).request().get();
      try {
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
          logger.debug("No resource at {}/{}: HTTP {}", buildServiceUrl(), path, response.getStatus());
          return null;
        }
        return resourceMapper.mapJsonToObject(response.readEntity(String.class));
      } finally {
        response.close();
      }
    } catch (ProcessingException e) {
      logger.debug(String.format("Could not load %s/%s", buildServiceUrl(), path), e);
      return null;
    }
  }

  public ResourceMapper<T> getResourceMapper() {
    return resourceMapper;
  }
}

/*
 * Collects String constants whose values are configuration key names, grouped by prefix into
 * connection, file service, graph schema and HTTP server settings.
 */
package com.datastax.ide.web.files.configuration;

/**
 * Application configuration constants
 */
public final class ConfigurationConstants {

  /**
   * Each value is the literal key text, so renaming a value changes the key every user of the
   * constant looks for.
   */
  public static final String CONNECTION_SERVICE_URL = "connectionServiceURL";
  public static final String CONNECTION_SERVICE_PORT = "connectionServicePort";
  public static final String CONNECTION_CACHE_IDLE_TIME_IN_SECONDS = "connectionCacheIdleTimeInSeconds";
  /**
   * The constant says MONITOR_FREQ while its value reads
   * connectionConfigMonitorFrequencyInSeconds, so search by value when tracing settings.
   */
  public static final String CONNECTION_MONITOR_FREQ_IN_SECONDS = "connectionConfigMonitorFrequencyInSeconds";

  public static final String FILE_SERVICE_URL = "fileServiceURL";
  public static final String FILE_SERVICE_PORT = "fileServicePort";
  public static final String FILE_CONTENTS_JSON_FIELD = "fileContentsJsonField";

  public static final String GRAPH_SCHEMA_SERVICE_URL = "graphSchemaServiceURL";
  public static final String GRAPH_SCHEMA_SERVICE_ENDPOINT_TEMPLATE = "graphSchemaServiceEndpointTemplate";
  public static final String GRAPH_SCHEMA_SERVICE_PORT = "graphSchemaServicePort";
  public static final String GRAPH_SCHEMA_CACHE_IDLE_TIME_IN_SECONDS = "graphSchemaCacheIdleTimeInSeconds";

  public static final String HTTP_PORT = "httpPort";
  public static final String HTTP_BIND_ADDRESS = "httpBindAddress";

}

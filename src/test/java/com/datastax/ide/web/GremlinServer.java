package com.datastax.ide.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the servlet in an embedded Jetty, with the backend stub that a settings YAML points it at,
 * once for all tests. The stub serves a copy of stubs/data.
 */
public class GremlinServer {
  public static Path stubFolder;
  private static String serviceUrl;

  public static synchronized void start() throws Exception {
    if (serviceUrl != null) {
      return;
    }
    stubFolder = Files.createTempDirectory("stub");
    Path data = Paths.get("stubs/data");
    try (Stream<Path> files = Files.walk(data)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, stubFolder.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    int stubPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      stubPort = socket.getLocalPort();
    }
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process stub = new ProcessBuilder(java, "stubs/BackendStub.java", String.valueOf(stubPort), stubFolder.toString()).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    Path yaml = stubFolder.resolve("ide.yaml");
    Files.writeString(yaml, "ide:\n  fileServiceURL: http://127.0.0.1\n  fileServicePort: " + stubPort
        + "\nserver:\n  httpBindAddress: 127.0.0.1\n  httpPort: " + stubPort + "\n");
    System.setProperty("ide.config.yaml", yaml.toString());

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(GremlinServlet.class, "/xtext-service/*");
    server.setHandler(context);
    server.start();
    serviceUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/xtext-service/";
    // The stub compiles itself at start: wait until it answers.
    HttpClient client = HttpClient.newHttpClient();
    for (int i = 0; i < 300; i++) {
      try {
        client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stubPort + "/")).build(), HttpResponse.BodyHandlers.discarding());
        return;
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("The backend stub did not start");
  }

  public static JsonObject json(String body) {
    return JsonParser.parseString(body).getAsJsonObject();
  }

  /** One cookie jar, so one HTTP session. */
  public static class Session {
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** Sends the parameters (name, value, ...) in the query of a GET, in the form body otherwise. */
    public HttpResponse<String> send(String method, String service, String... parameters) throws Exception {
      StringJoiner form = new StringJoiner("&");
      for (int i = 0; i < parameters.length; i += 2) {
        form.add(parameters[i] + "=" + URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
      }
      boolean get = method.equals("GET");
      HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl + service + (get ? "?" + form : "")))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .method(method, get ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form.toString()))
          .build();
      return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Sends, and returns the body of an answer that must be 200. */
    public String ok(String method, String service, String... parameters) throws Exception {
      HttpResponse<String> response = send(method, service, parameters);
      if (response.statusCode() != 200) {
        throw new AssertionError(service + " answered " + response.statusCode() + ": " + response.body());
      }
      return response.body();
    }
  }
}

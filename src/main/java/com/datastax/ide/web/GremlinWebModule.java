/*
 * Sets up the Guice bindings for the Gremlin web IDE. configure runs the base module's bindings
 * and then customConfigure, which picks a YAML config path and passes it to ideConfiguration.
 * ideConfiguration starts from built-in defaults, overrides them from the file's "ide" and
 * "server" sections, and binds each value as an annotated constant. It also binds the String and
 * Graph resource mappers and the file resource loader. The bind methods map Xtext and schema
 * interfaces to their Gremlin implementations. The two setters only take effect if they are called
 * before an injector is built from this module.
 */
package com.datastax.ide.web;

import com.datastax.ide.gremlin.ide.GraphSchemaAccessor;
import com.datastax.ide.gremlin.ide.GraphSchemaAccessorImpl;
import com.datastax.ide.gremlin.ide.GraphSchemaLoader;
import com.datastax.ide.gremlin.ide.contentassist.GremlinIdeContentProposalPriorities;
import com.datastax.ide.gremlin.ide.contentassist.GremlinIdeContentProposalProvider;
import com.datastax.ide.gremlin.ide.contentassist.GremlinIdeCrossrefProposalProvider;
import com.datastax.ide.web.connections.configuration.ConnectionCacheIdleTimeInSeconds;
import com.datastax.ide.web.connections.configuration.ConnectionConfigurationMonitorFrequencyInSeconds;
import com.datastax.ide.web.connections.configuration.ConnectionServicePort;
import com.datastax.ide.web.connections.configuration.ConnectionServiceURL;
import com.datastax.ide.web.files.FileContentsMapper;
import com.datastax.ide.web.files.FileResourceLoader;
import com.datastax.ide.web.files.GremlinResourceSetProvider;
import com.datastax.ide.web.files.configuration.FileJsonFieldName;
import com.datastax.ide.web.files.configuration.FileServicePort;
import com.datastax.ide.web.files.configuration.FileServiceURL;
import com.datastax.ide.web.graph.schema.GraphResourceMapper;
import com.datastax.ide.web.graph.schema.HttpGraphSchemaLoader;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaCacheIdleTimeInSeconds;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaEndpointTemplate;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaPort;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaURL;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.ScopedBindingBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.FinalFieldsConstructor;
import org.eclipse.xtext.ide.editor.contentassist.IdeContentProposalPriorities;
import org.eclipse.xtext.ide.editor.contentassist.IdeContentProposalProvider;
import org.eclipse.xtext.ide.editor.contentassist.IdeCrossrefProposalProvider;
import org.eclipse.xtext.web.server.XtextServiceDispatcher;
import org.eclipse.xtext.web.server.model.IWebDocumentProvider;
import org.eclipse.xtext.web.server.model.IWebResourceSetProvider;
import org.eclipse.xtext.web.server.persistence.IResourceBaseProvider;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.typesystem.internal.IFeatureScopeTracker;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("all")
@FinalFieldsConstructor
public class GremlinWebModule extends AbstractGremlinWebModule {
  /**
   * Path of the YAML config file; when null and the ide.config.yaml system property is unset,
   * every setting keeps its default.
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private String ideConfigYaml;
  
  /**
   * When non-null, bindGraphSchemaLoader returns this class instead of HttpGraphSchemaLoader.
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Class<? extends GraphSchemaLoader> graphSchemaLoaderOverride;
  
  /**
   * Bindings for the IDE: Customize this for IDE setup and config
   */
  public void configure(final Binder binder) {
    // The base bindings come first; the custom constant and mapper bindings are added after them
    // on the same binder.
    super.configure(binder);
    this.customConfigure(binder);
  }
  
  public ScopedBindingBuilder customConfigure(final Binder binder) {
    // The returned builder is the scoped builder of the ResourceMapper<Graph> binding; configure
    // discards it.
    return this.setConfigurationProperties(this.ideConfigYaml, binder);
  }
  
  public ScopedBindingBuilder setConfigurationProperties(final String ideConfigYaml, final Binder binder) {
    String path = ideConfigYaml;
    // The system property takes precedence over the setter, so -Dide.config.yaml=/etc/ide.yaml is
    // used even when setIdeConfigYaml was given another path.
    if (System.getProperty("ide.config.yaml") != null) {
      path = System.getProperty("ide.config.yaml");
    }
    return this.ideConfiguration(path, binder);
  }
  
  /**
   * A null path skips file reading and binds the defaults below. A path that does not exist makes
   * FileInputStream throw, which the sneakyThrow below passes on to the caller.
   */
  public ScopedBindingBuilder ideConfiguration(final String ideConfigYaml, final Binder binder) {
    try {
      String connectionServiceURL = "http://localhost";
      int connectionServicePort = 9091;
      int connectionCacheIdleTimeInSeconds = 3600;
      int connectionConfigMonitorFrequencyInSeconds = 30;
      String fileServiceURL = connectionServiceURL;
      int fileServicePort = connectionServicePort;
      String fileContentsJsonField = "code";
      String graphSchemaServiceURL = connectionServiceURL;
      int graphSchemaServicePort = connectionServicePort;
      int graphSchemaCacheIdleTimeInSeconds = 600;
      String graphSchemaServiceEndpointTemplate = "api/v1/connections/%s/schema";
      if (ideConfigYaml != null) {
        InputStream is = null;
        try {
          is = new FileInputStream(new File(ideConfigYaml));
          // SnakeYAML parses the document into nested maps; only the top-level "ide" and "server"
          // keys are read, and either may be absent.
          Map<String, Object> load = new Yaml().<Map<String, Object>>load(is);
          Map<String, Object> ideConfig = (Map<String, Object>) load.get("ide");
          Map<String, Object> serverConfig = (Map<String, Object>) load.get("server");
          if (ideConfig != null) {
            if (ideConfig.get("connectionServiceURL") != null) {
              connectionServiceURL = ((String) ideConfig.get("connectionServiceURL"));
            }
            if (ideConfig.get("connectionServicePort") != null) {
              // Port and time values must be YAML integers: a quoted value such as "9091" is a
              // String and fails this cast with ClassCastException.
              connectionServicePort = ((Integer) ideConfig.get("connectionServicePort")).intValue();
            }
            if (ideConfig.get("connectionCacheIdleTimeInSeconds") != null) {
              connectionCacheIdleTimeInSeconds = ((Integer) ideConfig.get("connectionCacheIdleTimeInSeconds")).intValue();
            }
            if (ideConfig.get("connectionConfigMonitorFrequencyInSeconds") != null) {
              connectionConfigMonitorFrequencyInSeconds = ((Integer) ideConfig.get("connectionConfigMonitorFrequencyInSeconds")).intValue();
            }
            if (ideConfig.get("fileServiceURL") != null) {
              fileServiceURL = ((String) ideConfig.get("fileServiceURL"));
            }
            if (ideConfig.get("fileServicePort") != null) {
              fileServicePort = ((Integer) ideConfig.get("fileServicePort")).intValue();
            }
            if (ideConfig.get("fileContentsJsonField") != null) {
              fileContentsJsonField = ((String) ideConfig.get("fileContentsJsonField"));
            }
            if (ideConfig.get("graphSchemaServiceURL") != null) {
              graphSchemaServiceURL = ((String) ideConfig.get("graphSchemaServiceURL"));
            }
            if (ideConfig.get("graphSchemaServicePort") != null) {
              graphSchemaServicePort = ((Integer) ideConfig.get("graphSchemaServicePort")).intValue();
            }
            if (ideConfig.get("graphSchemaCacheIdleTimeInSeconds") != null) {
              graphSchemaCacheIdleTimeInSeconds = ((Integer) ideConfig.get("graphSchemaCacheIdleTimeInSeconds")).intValue();
            }
            if (ideConfig.get("graphSchemaServiceEndpointTemplate") != null) {
              graphSchemaServiceEndpointTemplate = ((String) ideConfig.get("graphSchemaServiceEndpointTemplate"));
            }
          }
          if (serverConfig != null) {
            if (serverConfig.get("httpBindAddress") != null) {
              graphSchemaServiceURL = "http://" + ((String) serverConfig.get("httpBindAddress"));
            }
            if (serverConfig.get("httpPort") != null) {
              graphSchemaServicePort = ((Integer) serverConfig.get("httpPort")).intValue();
            }
          }
        } finally {
          // The stream is closed even when parsing or a cast fails; a failure in the constructor
          // leaves is null, so nothing is closed.
          if (is != null) {
            is.close();
          }
        }
      }
      binder.bindConstant().annotatedWith(ConnectionServiceURL.class).to(connectionServiceURL);
      binder.bindConstant().annotatedWith(ConnectionServicePort.class).to(connectionServicePort);
      binder.bindConstant().annotatedWith(ConnectionCacheIdleTimeInSeconds.class).to(connectionCacheIdleTimeInSeconds);
      binder.bindConstant().annotatedWith(ConnectionConfigurationMonitorFrequencyInSeconds.class).to(connectionConfigMonitorFrequencyInSeconds);
      this.setFileResourceProperties(binder, fileServiceURL, fileServicePort, fileContentsJsonField);
      // FileContentsMapper turns file-service JSON into a String, the contents being read from the
      // field named by FileJsonFieldName ("code" by default).
      binder.<ResourceMapper<String>>bind(new TypeLiteral<ResourceMapper<String>>() {}).<FileContentsMapper>to(new TypeLiteral<FileContentsMapper>() {});
      this.setFileResourceLoader(binder);
      binder.bindConstant().annotatedWith(GraphSchemaURL.class).to(graphSchemaServiceURL);
      binder.bindConstant().annotatedWith(GraphSchemaPort.class).to(graphSchemaServicePort);
      binder.bindConstant().annotatedWith(GraphSchemaEndpointTemplate.class).to(graphSchemaServiceEndpointTemplate);
      binder.bindConstant().annotatedWith(GraphSchemaCacheIdleTimeInSeconds.class).to(graphSchemaCacheIdleTimeInSeconds);
        // Binds the Graph mapper for schema responses; the schema URL, port, endpoint template and
        // cache time above are its configuration.
        return binder.<ResourceMapper<Graph>>bind(new TypeLiteral<ResourceMapper<Graph>>() {}).<GraphResourceMapper>to(new TypeLiteral<GraphResourceMapper>() {});
    } catch (Throwable _e) {
      // Passes on checked exceptions, such as IOException from reading or closing the file,
      // without declaring them.
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * Binds the three constants that configure the file service: base URL, port and JSON field name.
   */
  public void setFileResourceProperties(final Binder binder, final String fileServiceURL, final int fileServicePort, final String fileContentsJsonField) {
    binder.bindConstant().annotatedWith(FileServiceURL.class).to(fileServiceURL);
    binder.bindConstant().annotatedWith(FileServicePort.class).to(fileServicePort);
    binder.bindConstant().annotatedWith(FileJsonFieldName.class).to(fileContentsJsonField);
  }
  
  public void setFileResourceLoader(final Binder binder) {
    // Because the loader is an eager singleton, Guice creates it when the injector is built, not
    // on first use. Any failure in its construction therefore surfaces at startup.
    binder.<HttpResourceLoader<String>>bind(new TypeLiteral<HttpResourceLoader<String>>() {}).<FileResourceLoader>to(new TypeLiteral<FileResourceLoader>() {}).asEagerSingleton();
  }
  
  /**
   * Server specific bindings
   */
  public Class<? extends XtextServiceDispatcher> bindServiceDispatcher() {
    // Routes Xtext web service requests through the Gremlin dispatcher.
    return GremlinServiceDispatcher.class;
  }
  
  /**
   * Custom resource set provider for Gremlin resources
   */
  public Class<? extends IWebResourceSetProvider> bindIWebResourceSetProvider() {
    return GremlinResourceSetProvider.class;
  }
  
  /**
   * Custom resource base provider
   */
  public Class<? extends IResourceBaseProvider> bindIResourceBaseProvider() {
    return ResourceBaseProvider.class;
  }
  
  public Class<? extends IdeContentProposalProvider> bindIdeContentProposalProvider() {
    return GremlinIdeContentProposalProvider.class;
  }
  
  public Class<? extends IdeCrossrefProposalProvider> bindIdeCrossrefProposalProvider() {
    return GremlinIdeCrossrefProposalProvider.class;
  }
  
  /**
   * Custom feature scope tracker provider
   */
  public Class<? extends IFeatureScopeTracker.Provider> bindIFeatureScopeTrackerProvider() {
    return GremlinFeatureScopeTrackerProvider.class;
  }
  
  public Class<? extends IdeContentProposalPriorities> bindIdeContentProposalPriorities() {
    return GremlinIdeContentProposalPriorities.class;
  }
  
  /**
   * The override is read when the bindings are collected, so setGraphSchemaLoaderOverride must be
   * called before the injector is created.
   */
  public Class<? extends GraphSchemaLoader> bindGraphSchemaLoader() {
    if (this.graphSchemaLoaderOverride != null) {
      return this.graphSchemaLoaderOverride;
    }
    return HttpGraphSchemaLoader.class;
  }
  
  public Class<? extends GraphSchemaAccessor> bindGraphSchemaAccessor() {
    return GraphSchemaAccessorImpl.class;
  }
  
  /**
   * Custom web document provider
   */
  public Class<? extends IWebDocumentProvider> bindWebDocumentProvider() {
    return GremlinWebDocumentProvider.class;
  }
  
  /**
   * The executor service provider is handed to the base module, which uses it for Xtext's
   * background work.
   */
  public GremlinWebModule(final Provider<ExecutorService> executorServiceProvider) {
    super(executorServiceProvider);
  }
  
  public void setIdeConfigYaml(final String ideConfigYaml) {
    this.ideConfigYaml = ideConfigYaml;
  }
  
  public void setGraphSchemaLoaderOverride(final Class<? extends GraphSchemaLoader> graphSchemaLoaderOverride) {
    this.graphSchemaLoaderOverride = graphSchemaLoaderOverride;
  }
}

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
import com.google.common.base.Objects;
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
  @Accessors(AccessorType.PUBLIC_SETTER)
  private String ideConfigYaml;
  
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Class<? extends GraphSchemaLoader> graphSchemaLoaderOverride;
  
  /**
   * Bindings for the IDE: Customize this for IDE setup and config
   */
  public void configure(final Binder binder) {
    super.configure(binder);
    this.customConfigure(binder);
  }
  
  public ScopedBindingBuilder customConfigure(final Binder binder) {
    return this.setConfigurationProperties(this.ideConfigYaml, binder);
  }
  
  public ScopedBindingBuilder setConfigurationProperties(final String ideConfigYaml, final Binder binder) {
    ScopedBindingBuilder _xblockexpression = null;
    {
      String path = ideConfigYaml;
      String _property = System.getProperty("ide.config.yaml");
      boolean _notEquals = (!Objects.equal(_property, null));
      if (_notEquals) {
        String _property_1 = System.getProperty("ide.config.yaml");
        path = _property_1;
      }
      _xblockexpression = this.ideConfiguration(path, binder);
    }
    return _xblockexpression;
  }
  
  public ScopedBindingBuilder ideConfiguration(final String ideConfigYaml, final Binder binder) {
    try {
      ScopedBindingBuilder _xblockexpression = null;
      {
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
        boolean _notEquals = (!Objects.equal(ideConfigYaml, null));
        if (_notEquals) {
          InputStream is = null;
          try {
            File configFile = new File(ideConfigYaml);
            FileInputStream _fileInputStream = new FileInputStream(configFile);
            InputStream _is = is = _fileInputStream;
            Yaml _yaml = new Yaml();
            Map<String, Object> load = _yaml.<Map<String, Object>>load(_is);
            Object _get = load.get("ide");
            Map<String, Object> ideConfig = ((Map<String, Object>) _get);
            Object _get_1 = load.get("server");
            Map<String, Object> serverConfig = ((Map<String, Object>) _get_1);
            boolean _notEquals_1 = (!Objects.equal(ideConfig, null));
            if (_notEquals_1) {
              boolean _notEquals_2 = (!Objects.equal(ideConfig.get("connectionServiceURL"), null));
              if (_notEquals_2) {
                connectionServiceURL = ((String) ideConfig.get("connectionServiceURL"));
              }
              boolean _notEquals_3 = (!Objects.equal(ideConfig.get("connectionServicePort"), null));
              if (_notEquals_3) {
                connectionServicePort = ((Integer) ideConfig.get("connectionServicePort")).intValue();
              }
              boolean _notEquals_4 = (!Objects.equal(ideConfig.get("connectionCacheIdleTimeInSeconds"), null));
              if (_notEquals_4) {
                connectionCacheIdleTimeInSeconds = ((Integer) ideConfig.get("connectionCacheIdleTimeInSeconds")).intValue();
              }
              boolean _notEquals_5 = (!Objects.equal(ideConfig.get("connectionConfigMonitorFrequencyInSeconds"), null));
              if (_notEquals_5) {
                connectionConfigMonitorFrequencyInSeconds = ((Integer) ideConfig.get("connectionConfigMonitorFrequencyInSeconds")).intValue();
              }
              boolean _notEquals_6 = (!Objects.equal(ideConfig.get("fileServiceURL"), null));
              if (_notEquals_6) {
                fileServiceURL = ((String) ideConfig.get("fileServiceURL"));
              }
              boolean _notEquals_7 = (!Objects.equal(ideConfig.get("fileServicePort"), null));
              if (_notEquals_7) {
                fileServicePort = ((Integer) ideConfig.get("fileServicePort")).intValue();
              }
              boolean _notEquals_8 = (!Objects.equal(ideConfig.get("fileContentsJsonField"), null));
              if (_notEquals_8) {
                fileContentsJsonField = ((String) ideConfig.get("fileContentsJsonField"));
              }
              boolean _notEquals_9 = (!Objects.equal(ideConfig.get("graphSchemaServiceURL"), null));
              if (_notEquals_9) {
                graphSchemaServiceURL = ((String) ideConfig.get("graphSchemaServiceURL"));
              }
              boolean _notEquals_10 = (!Objects.equal(ideConfig.get("graphSchemaServicePort"), null));
              if (_notEquals_10) {
                graphSchemaServicePort = ((Integer) ideConfig.get("graphSchemaServicePort")).intValue();
              }
              boolean _notEquals_11 = (!Objects.equal(ideConfig.get("graphSchemaCacheIdleTimeInSeconds"), null));
              if (_notEquals_11) {
                graphSchemaCacheIdleTimeInSeconds = ((Integer) ideConfig.get("graphSchemaCacheIdleTimeInSeconds")).intValue();
              }
              boolean _notEquals_12 = (!Objects.equal(ideConfig.get("graphSchemaServiceEndpointTemplate"), null));
              if (_notEquals_12) {
                graphSchemaServiceEndpointTemplate = ((String) ideConfig.get("graphSchemaServiceEndpointTemplate"));
              }
            }
            boolean _notEquals_13 = (!Objects.equal(serverConfig, null));
            if (_notEquals_13) {
              boolean _notEquals_14 = (!Objects.equal(serverConfig.get("httpBindAddress"), null));
              if (_notEquals_14) {
                String _plus = ("http://" + ((String) serverConfig.get("httpBindAddress")));
                graphSchemaServiceURL = _plus;
              }
              boolean _notEquals_15 = (!Objects.equal(serverConfig.get("httpPort"), null));
              if (_notEquals_15) {
                graphSchemaServicePort = ((Integer) serverConfig.get("httpPort")).intValue();
              }
            }
          } finally {
            boolean _notEquals_16 = (!Objects.equal(is, null));
            if (_notEquals_16) {
              is.close();
            }
          }
        }
        binder.bindConstant().annotatedWith(ConnectionServiceURL.class).to(connectionServiceURL);
        binder.bindConstant().annotatedWith(ConnectionServicePort.class).to(connectionServicePort);
        binder.bindConstant().annotatedWith(ConnectionCacheIdleTimeInSeconds.class).to(connectionCacheIdleTimeInSeconds);
        binder.bindConstant().annotatedWith(ConnectionConfigurationMonitorFrequencyInSeconds.class).to(connectionConfigMonitorFrequencyInSeconds);
        this.setFileResourceProperties(binder, fileServiceURL, fileServicePort, fileContentsJsonField);
        binder.<ResourceMapper<String>>bind(new TypeLiteral<ResourceMapper<String>>() {}).<FileContentsMapper>to(new TypeLiteral<FileContentsMapper>() {});
        this.getFileResourceLoader(binder);
        binder.bindConstant().annotatedWith(GraphSchemaURL.class).to(graphSchemaServiceURL);
        binder.bindConstant().annotatedWith(GraphSchemaPort.class).to(graphSchemaServicePort);
        binder.bindConstant().annotatedWith(GraphSchemaEndpointTemplate.class).to(graphSchemaServiceEndpointTemplate);
        binder.bindConstant().annotatedWith(GraphSchemaCacheIdleTimeInSeconds.class).to(graphSchemaCacheIdleTimeInSeconds);
        ScopedBindingBuilder _to = binder.<ResourceMapper<Graph>>bind(new TypeLiteral<ResourceMapper<Graph>>() {}).<GraphResourceMapper>to(new TypeLiteral<GraphResourceMapper>() {});
        _xblockexpression = _to;
      }
      return _xblockexpression;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public void setFileResourceProperties(final Binder binder, final String fileServiceURL, final int fileServicePort, final String fileContentsJsonField) {
    binder.bindConstant().annotatedWith(FileServiceURL.class).to(fileServiceURL);
    binder.bindConstant().annotatedWith(FileServicePort.class).to(fileServicePort);
    binder.bindConstant().annotatedWith(FileJsonFieldName.class).to(fileContentsJsonField);
  }
  
  public void getFileResourceLoader(final Binder binder) {
    binder.<HttpResourceLoader<String>>bind(new TypeLiteral<HttpResourceLoader<String>>() {}).<FileResourceLoader>to(new TypeLiteral<FileResourceLoader>() {}).asEagerSingleton();
  }
  
  /**
   * Server specific bindings
   */
  public Class<? extends XtextServiceDispatcher> bindServiceDispatcher() {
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
  
  public Class<? extends GraphSchemaLoader> bindGraphSchemaLoader() {
    boolean _notEquals = (!Objects.equal(this.graphSchemaLoaderOverride, null));
    if (_notEquals) {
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

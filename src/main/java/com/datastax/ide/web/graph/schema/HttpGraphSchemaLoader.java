/*
 * Serves graph schemas by connection id. Each schema is fetched over HTTP on its first request and
 * then kept current from a server-sent event stream. loadGraphSchema fills a Guava cache whose
 * entries pair the mapped Graph with the EventSource feeding it. The stream listener swaps in a
 * new Graph on snapshot or schema.changed events. When an entry expires or is evicted, the removal
 * listener closes its stream, and a lock on each EventSource stops a late event from putting a
 * closed stream back.
 */
package com.datastax.ide.web.graph.schema;

import com.datastax.ide.gremlin.ide.GraphSchemaLoader;
import com.datastax.ide.web.HttpResourceLoader;
import com.datastax.ide.web.ResourceMapper;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaCacheIdleTimeInSeconds;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaEndpointTemplate;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaPort;
import com.datastax.ide.web.graph.schema.configuration.GraphSchemaURL;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.eclipse.xtext.xbase.lib.Pair;
import org.glassfish.jersey.media.sse.EventListener;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.glassfish.jersey.media.sse.SseFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HttpGraphSchemaLoader extends HttpResourceLoader<Graph> implements GraphSchemaLoader {
    /**
     * Stream path, formatted with the service base URL and then the connection id.
     */
    private static final String SERVER_SCHEMA_STREAM_TARGET = "%s/api/v1/connections/%s/schema/stream";
    private static final Logger logger = LoggerFactory.getLogger(HttpResourceLoader.class);

    private String graphSchemaEndpointTemplate;
    /**
     * Keyed by connection id; the cache owns each entry's EventSource and closes it when the entry
     * is removed.
     */
    private Cache<String, Pair<Graph, EventSource>> graphSchemaCache;
    /**
     * One JAX-RS client with SSE support, shared by every stream this loader opens.
     */
    private final Client client = ClientBuilder.newBuilder().register(SseFeature.class).build();

    @Inject
    public HttpGraphSchemaLoader(
        @GraphSchemaURL String serviceURL,
        @GraphSchemaPort Integer servicePort,
        @GraphSchemaEndpointTemplate String graphSchemaEndpointTemplate,
        @GraphSchemaCacheIdleTimeInSeconds Integer graphSchemaCacheIdleTimeInSeconds,
        ResourceMapper<Graph> graphSchemaMapper
        ) {
        super(serviceURL, servicePort, graphSchemaMapper);
        this.graphSchemaEndpointTemplate = graphSchemaEndpointTemplate;
        // Holds up to 1000 connections and drops any entry that has not been read or written for
        // the configured number of seconds.
        this.graphSchemaCache  = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(graphSchemaCacheIdleTimeInSeconds, TimeUnit.SECONDS)
            .removalListener(new RemovalListener<String, Pair<Graph, EventSource>>() {
                @Override
                public void onRemoval(RemovalNotification<String, Pair<Graph, EventSource>> removalNotification) {
                    Pair<Graph, EventSource> cacheValue = removalNotification.getValue();
                    logger.debug(String.format("Cache entry %s has been removed.  Cause: %s, Graph: %s",
                        removalNotification.getKey(),
                        removalNotification.getCause(),
                        cacheValue.getKey().toString())
                    );
                    EventSource eventSource = cacheValue.getValue();
                    // REPLACED removals come from the listener's own put, which reuses the same
                    // EventSource. Closing it then would cut off the stream that still feeds the
                    // entry.
                    if (eventSource != null && removalNotification.getCause() != RemovalCause.REPLACED) {
                        // The listener takes this same lock before its isOpen check and put, so
                        // once close has run, no later event can write this source back into the
                        // cache.
                        synchronized (eventSource) {
                            eventSource.close();
                            logger.debug(String.format("SSE listener for %s has been closed", removalNotification.getKey()));
                        }
                    }
                }
            })
            .build();
    }
    public Graph loadGraphSchema(String connectionId){
        // Runs pending expirations first, so stale entries are gone and their streams closed
        // before the lookup.
        graphSchemaCache.cleanUp();
        Graph schema = null;
        final Pair<Graph, EventSource> graphEventPair = graphSchemaCache.getIfPresent(connectionId);
        if (graphEventPair != null) {
            schema = graphEventPair.getKey();
        } else {
            // On a miss, the schema is fetched over HTTP from the endpoint template with the
            // connection id substituted; null means nothing was found or mapped.
            schema = this.getResource(String.format(graphSchemaEndpointTemplate, connectionId));
            if (schema != null) {
                EventSource eventSource = createEventSource(connectionId);
                // putIfAbsent lets only one concurrent caller store its pair and open its stream.
                // A caller that loses the race leaves its EventSource unopened but still returns
                // the schema it fetched.
                if (graphSchemaCache.asMap().putIfAbsent(connectionId, Pair.of(schema, eventSource)) == null) {
                    eventSource.open();
                }
            } else {
                logger.debug("Could not locate graph schema associated with connection id {}", connectionId);
            }
        }
        return schema;
    }

    private EventSource createEventSource(final String connectionId) {
        String clientTarget = String.format(SERVER_SCHEMA_STREAM_TARGET, buildServiceUrl(), connectionId);
        WebTarget target =  client.target(clientTarget);

        final EventSource eventSource = EventSource.target(target).build();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(InboundEvent inboundEvent) {
                final String eventName = inboundEvent.getName();
                // Events with any other name are ignored.
                if ("snapshot".equals(eventName) || "schema.changed".equals(eventName)) {

                    // Events for a connection that is no longer cached are dropped, so a stream
                    // waiting to be closed cannot re-create its entry.
                    final Pair<Graph, EventSource> graphEventPair = graphSchemaCache.getIfPresent(connectionId);

                    if (graphEventPair != null) {
                        final String eventData = inboundEvent.readData(String.class);
                        final Graph schema = getResourceMapper().mapJsonToObject(eventData);

                        // If the data cannot be mapped, the cached schema stays as it was.
                        if (schema != null) {

                            synchronized (eventSource) {
                                if(eventSource.isOpen()) {
                                    // The new pair keeps the same EventSource, and the removal
                                    // listener recognises this by the REPLACED cause and leaves
                                    // the stream open.
                                    graphSchemaCache.put(connectionId, Pair.of(schema, eventSource));
                                } else{
                                    logger.debug("Event listener already closed; skipping {} event on connection id {}", eventName, connectionId);
                                }
                            }
                        } else {
                            logger.debug("Could not map json event data to schema on connection id {}: {}", connectionId, eventData);
                        }
                    }
                }
            }
        };
        // Registered but not opened; loadGraphSchema opens it only after its pair is in the cache.
        eventSource.register(listener);
        return eventSource;
    }
}

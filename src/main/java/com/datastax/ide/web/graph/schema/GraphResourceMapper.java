/*
 * Turns a JSON schema description into an in-memory TinkerGraph whose vertices and edges stand for
 * the vertex and edge labels it lists. mapJsonToObject parses the text into a map. mapVertices
 * then adds a vertex for each labelled entry, and mapEdges joins vertices by looking up their
 * endpoints by label, so vertices must be added first. Property names are kept but not their
 * values, and the listed metadata keys are dropped. Any failure gives null instead of a partial
 * graph.
 */
package com.datastax.ide.web.graph.schema;

import com.datastax.ide.web.ResourceMapper;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphResourceMapper implements ResourceMapper<Graph> {
    private static final Logger logger = LoggerFactory.getLogger(GraphResourceMapper.class);
    /**
     * Public, shared Jackson mapper used to parse every incoming schema string.
     */
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Metadata keys that are not copied onto vertices or edges; both mapping steps read this set,
     * and the static block fills it first.
     */
    private static final Set<String> EXCLUDED_PROPERTY_KEYS = new HashSet<>();

    static {
        EXCLUDED_PROPERTY_KEYS.add("indexes");
        EXCLUDED_PROPERTY_KEYS.add("ttl");
        EXCLUDED_PROPERTY_KEYS.add("cardinality");
        EXCLUDED_PROPERTY_KEYS.add("partitions");
        EXCLUDED_PROPERTY_KEYS.add("directionality");
        EXCLUDED_PROPERTY_KEYS.add("idProps");
        EXCLUDED_PROPERTY_KEYS.add("id");
    }

    @Override
    public Graph mapJsonToObject(String json) {

        try {
            // A fresh graph on each call, so each parsed schema is independent of earlier ones.
            final TinkerGraph graph = TinkerGraph.open();

            @SuppressWarnings("unchecked")
            Map<String, Object> map = JSON_MAPPER.readValue(json, Map.class);
            // Vertices come first because mapEdges finds its endpoints among the vertices already
            // added, by label.
            mapVertices(graph, map);
            mapEdges(graph, map);
            return graph;
        } catch (Exception e) {
            // Any exception is logged together with the input and turns into a null result. This
            // includes a ClassCastException when a section has an unexpected shape.
            logger.warn(String.format("Failed to load graph schema from JSON string %s", json), e);
        }

        return null;
    }

    private void mapEdges(TinkerGraph graph, Map<String, Object> map){
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> edges = (List<Map<String, Object>>) map.get("edges");
        if (edges != null) {
            for (Map<String, Object> edge : edges) {
                final String inVertexLabel = (String) edge.get("inVLabel");
                final String outVertexLabel = (String) edge.get("outVLabel");

                // Entries that lack either endpoint label are skipped without a log.
                if (inVertexLabel != null && outVertexLabel != null) {

                    Traversal<Vertex, Vertex> inVTraversal = graph.traversal().V().hasLabel(inVertexLabel);
                    Traversal<Vertex, Vertex> outVTraversal = graph.traversal().V().hasLabel(outVertexLabel);

                    if (inVTraversal != null && outVTraversal != null) {
                        // Only the first vertex found with each label is used, and the edge is
                        // skipped if either label has no vertex.
                        if (inVTraversal.hasNext() && outVTraversal.hasNext()) {
                            Vertex inV = inVTraversal.next();
                            Vertex outV = outVTraversal.next();
                            String label = (String) edge.get("label");
                            List<Object> propertyKeyValues = Lists.newArrayList();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> edgeProperties = (Map<String, Object>) edge.get("properties");
                            if(edgeProperties != null) {
                                for (String key : edgeProperties.keySet()) {
                                    if (!EXCLUDED_PROPERTY_KEYS.contains(key)) {
                                        propertyKeyValues.add(key);
                                        // The key is added as both the property name and its
                                        // value, so the edge records which properties exist, not
                                        // their contents.
                                        propertyKeyValues.add(key);
                                    }
                                }
                            }
                            // The edge runs from the out-vertex to the in-vertex and gets the JSON
                            // label.
                            outV.addEdge(label, inV, propertyKeyValues.toArray(new Object[0]));
                        }
                    }
                }
            }
        }

    }

    private void mapVertices(TinkerGraph graph, Map<String, Object> map){
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> vertices = (List<Map<String, Object>>) map.get("vertices");
        if (vertices != null) {
            for (Map<String, Object> vertex : vertices) {
                final String label = (String) vertex.get("label");
                // An entry with no label adds no vertex.
                if (label == null)
                    continue;

                List<Object> keyValues = Lists.newLinkedList();
                // The key/value array for addVertex starts with the label. For example, label
                // person with a value map holding name and id gives [T.label, person, name, name],
                // because id is excluded.
                keyValues.add(T.label);
                keyValues.add(label);

                @SuppressWarnings("unchecked")
                Map<String, Object> allProps = (Map<String, Object>) vertex.get("properties");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> props = allProps == null ? null : (List<Map<String, Object>>) allProps.get("props");

                if (props != null) {
                    for (Map<String, Object> prop : props) {
                        // A props entry without a value map adds nothing.
                        if (prop.get("value") != null) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> value = (Map<String, Object>)prop.get("value");
                            value.keySet().forEach(key ->{
                                if (!EXCLUDED_PROPERTY_KEYS.contains(key)) {
                                    keyValues.add(key);
                                    keyValues.add(key);
                                }
                            });
                        }
                    }
                }

                graph.addVertex(keyValues.toArray(new Object[0]));
            }
        }

    }
}

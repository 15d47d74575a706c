/*
 * Guice binding annotation, kept at runtime on fields and parameters. It selects the idle time in
 * seconds after which HttpGraphSchemaLoader drops an unused cached schema.
 */
package com.datastax.ide.web.graph.schema.configuration;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface GraphSchemaCacheIdleTimeInSeconds { }

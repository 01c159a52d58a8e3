/*
 * Runtime annotation on a type holding a column name and a schema-builder sort direction, which is
 * descending unless given.
 */
package ru.dordania.database.lib.cassandra.annotations;

import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClusteringOrder {
		String columName();
		SchemaBuilder.Direction order() default SchemaBuilder.Direction.DESC;
}

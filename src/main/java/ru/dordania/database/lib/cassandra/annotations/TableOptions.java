/*
 * Runtime-retained annotation for types that carries a column name, an option kind and a driver
 * SchemaBuilder sort direction, so reflection can read them.
 */
package ru.dordania.database.lib.cassandra.annotations;

import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableOptions {
    String columName() default "";
    TableOptionsType type() default TableOptionsType.CLUSTERING_ORDER;
    // Sort direction defaults to descending when not given.
    SchemaBuilder.Direction order() default SchemaBuilder.Direction.DESC;
}

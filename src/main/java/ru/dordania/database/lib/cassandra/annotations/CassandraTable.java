/*
 * Marks a class with a table name that is kept at runtime so reflection can read it.
 */
package ru.dordania.database.lib.cassandra.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CassandraTable {
    // Required, since it has no default.
    String name();
}

/*
 * Marks a field with an optional name and type, both readable by reflection at runtime.
 */
package ru.dordania.database.lib.cassandra.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    // Annotation members cannot default to null, so the default is Column.class itself.
    Class columnType() default Column.class;
}

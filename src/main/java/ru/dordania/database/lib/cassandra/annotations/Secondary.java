package ru.dordania.database.lib.cassandra.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field-level secondary index: indexName is required, while the column name may stay empty.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Secondary {

    /**
     *
     * @return name of the column
     */
    String name() default "";

    /**
     * @return name of the index
     */
    String indexName();
}

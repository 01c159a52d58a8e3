package ru.dordania.database.lib.cassandra.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-level Lucene index; it is kept at runtime, and refreshSeconds defaults to one.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LuceneIndex {

    /**
     *
     * @return name of the index
     */
    String name();

    /**
     * @return Refresh time of index in seconds
     */
    int refreshSeconds() default 1;
}

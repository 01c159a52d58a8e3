/*
 * Runtime annotation on a field with an optional name (empty by default), a kind defaulting to
 * AUTO, and a date pattern.
 */
package ru.dordania.database.lib.cassandra.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LuceneField {
	String name() default "";

	LuceneFieldType type() default LuceneFieldType.AUTO;

	String datePattern() default "yyyy-MM-dd HH:mm:ss.SSSXXX";
}

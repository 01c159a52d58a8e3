/*
 * Unchecked subtype of the base error, built only with a message.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class TableAnnotationNotFoundCassandraRuntimeException extends BaseCassandraRuntimeException {
		public TableAnnotationNotFoundCassandraRuntimeException(String message) {
				super(message);
		}
}

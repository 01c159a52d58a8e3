/*
 * Unchecked subtype of the base error, built only with a message.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class KeyAnnotationNotFoundCassandraRuntimeException extends BaseCassandraRuntimeException {
		public KeyAnnotationNotFoundCassandraRuntimeException(String message) {
				super(message);
		}
}

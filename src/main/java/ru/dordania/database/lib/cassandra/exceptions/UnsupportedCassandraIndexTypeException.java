/*
 * Unchecked subtype of the base error, built only with a message.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class UnsupportedCassandraIndexTypeException extends BaseCassandraRuntimeException {
		public UnsupportedCassandraIndexTypeException(String message) {
				super(message);
		}
}

/*
 * Thrown by the varargs delete and search methods when name/value arguments don't pair up.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class ParamInvalidCassandraRuntimeException extends BaseCassandraRuntimeException {
		public ParamInvalidCassandraRuntimeException(String message) {
				super(message);
		}
}

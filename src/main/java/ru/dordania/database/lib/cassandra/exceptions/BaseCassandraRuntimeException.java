/*
 * Unchecked base for this library's Cassandra errors, built with or without a message.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class BaseCassandraRuntimeException extends RuntimeException {
		public BaseCassandraRuntimeException() {
		}
		public BaseCassandraRuntimeException(String message) {
				super(message);
		}
}

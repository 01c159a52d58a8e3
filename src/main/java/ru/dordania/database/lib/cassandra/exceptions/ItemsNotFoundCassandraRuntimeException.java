/*
 * Unchecked error that carries a key rather than a message, so getMessage returns null and callers
 * read getKey.
 */
package ru.dordania.database.lib.cassandra.exceptions;

public class ItemsNotFoundCassandraRuntimeException extends BaseCassandraRuntimeException {
		private String key;
		public ItemsNotFoundCassandraRuntimeException(String key) {
				this.key = key;
		}
		public String getKey() {
				return key;
		}
}

/*
 * Declares asynchronous access to a Cassandra driver session, table-existence and index-option
 * lookups, and shutdown of the session and cluster. Guice binds it to CassandraClient by default.
 */
package ru.dordania.database.lib.cassandra.interfaces;

import com.datastax.driver.core.Session;
import com.google.inject.ImplementedBy;

import java.util.Map;
import java.util.concurrent.CompletionStage;

import ru.dordania.database.lib.cassandra.impl.CassandraClient;

@ImplementedBy(CassandraClient.class)
public interface ICassandraClient {
    CompletionStage<Session> getSession();
    CompletionStage<Boolean> isTableExists(String table);
    CompletionStage<Map<String, String>> getIndexOptions(String table, String index);
    void closeCluster();
    void closeSession();
}

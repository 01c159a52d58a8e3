/*
 * Builds, once per JVM, the injector that all tests share. It drops and recreates the test
 * keyspace through a client on the system keyspace, then connects a second client to the new
 * keyspace, creates the schema from the entities package, and waits until both indexes exist
 * before binding that client in Guice. get joins a stage, and await polls a condition for work the
 * server finishes in the background.
 */
package ru.dordania.database.lib.cassandra;

import com.datastax.driver.core.Session;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

import ru.dordania.database.lib.cassandra.impl.CassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;
import ru.dordania.database.lib.cassandra.utils.CassandraUtils;

import static org.junit.Assert.assertTrue;

/**
 * Joins the tests to the server that server/cassandra.sh starts (settings cassandra.host and
 * cassandra.port), and creates their keyspace and schema once per run.
 */
public class TestServer {
    public static final String KEYSPACE = "back_end_test";
    /**
     * Host and port come from system properties, with a local default, so the same code can run
     * against another server.
     */
    public static final List<String> NODES = Collections.singletonList(System.getProperty("cassandra.host", "127.0.0.1"));
    public static final int PORT = Integer.getInteger("cassandra.port", 9142);

    private static Injector injector;

    /**
     * Synchronized so that two test classes starting together cannot both drop and recreate the
     * keyspace.
     */
    public static synchronized Injector injector() {
        if (injector == null) {
            CassandraClient system = new CassandraClient(NODES, PORT, "system", "ONE", null, null);
            Session session = get(system.getSession());
            // Dropping first makes every run start from an empty keyspace.
            session.execute("DROP KEYSPACE IF EXISTS " + KEYSPACE);
            session.execute("CREATE KEYSPACE " + KEYSPACE + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            system.closeCluster();

            // Consistency ONE is enough with the single replica created above.
            CassandraClient client = new CassandraClient(NODES, PORT, KEYSPACE, "ONE", null, null);
            get(client.getSession());
            CassandraUtils.InitTables(client, "ru.dordania.database.lib.cassandra.entities");
            // The indexes become visible in the background, so they are polled rather than checked
            // once.
            await(() -> get(client.getIndexOptions("user_events", "user_events_lucene")) != null
                    && get(client.getIndexOptions("user_events", "user_events_city")) != null);
            injector = Guice.createInjector(binder -> binder.bind(ICassandraClient.class).toInstance(client));
        }
        return injector;
    }

    public static <T> T get(CompletionStage<T> stage) {
        // join rethrows a failure wrapped in CompletionException, which is what the tests assert
        // on.
        return stage.toCompletableFuture().join();
    }

    /** Waits, at most a minute, for what the server does in the background. */
    public static void await(BooleanSupplier done) {
        // 300 tries of 200 ms each is the one-minute limit.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Turns the interruption into an unchecked exception so the BooleanSupplier
                // callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        // Checks one last time, so a condition that never becomes true fails the test.
        assertTrue(done.getAsBoolean());
    }
}

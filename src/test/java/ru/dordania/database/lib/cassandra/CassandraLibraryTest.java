/*
 * Runs the library's client, key-value and search services against a live server, taking all three
 * from the injector that TestServer builds once for the whole run. Each test that writes rows uses
 * its own user_id (4 to 9), which is the partition key, so tests never read each other's rows. The
 * helpers build a UserEvent with nested Person and Address values, store events one at a time, and
 * reduce a search result to its createdAt values in the order they came back. Every stage is
 * joined through TestServer.get, so a failed stage surfaces as a CompletionException. Lucene
 * searches are polled with await first, because that index shows new rows only after a delay.
 */
package ru.dordania.database.lib.cassandra;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.dordania.database.lib.cassandra.entities.Entities.Address;
import ru.dordania.database.lib.cassandra.entities.Entities.Person;
import ru.dordania.database.lib.cassandra.entities.Entities.UserEvent;
import ru.dordania.database.lib.cassandra.exceptions.ParamInvalidCassandraRuntimeException;
import ru.dordania.database.lib.cassandra.impl.CassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraKeyValueService;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraSearchService;
import ru.dordania.database.lib.cassandra.responses.SearchResponse;
import ru.dordania.database.lib.cassandra.utils.CassandraUtils;

import static org.junit.Assert.*;
import static ru.dordania.database.lib.cassandra.TestServer.*;
import static ru.dordania.database.lib.cassandra.utils.CassandraQueryUtils.*;

/**
 * The library's jobs against the running server, each in its own partition (userId).
 */
public class CassandraLibraryTest {
    /**
     * The cast holds because TestServer binds ICassandraClient to a CassandraClient instance.
     */
    private static CassandraClient client;
    private static ICassandraKeyValueService keyValue;
    private static ICassandraSearchService search;

    /**
     * Runs once before any test; the first call to injector() also recreates the keyspace and
     * schema, and later calls reuse them.
     */
    @BeforeClass
    public static void connect() {
        Injector injector = injector();
        client = (CassandraClient) injector.getInstance(ICassandraClient.class);
        keyValue = injector.getInstance(ICassandraKeyValueService.class);
        search = injector.getInstance(ICassandraSearchService.class);
    }

    /**
     * The street is derived from createdAt, so event(4, 2L, ...) gets "Main st 2", which the tests
     * check after reading rows back. Both list entries are the same Address object. The city is
     * always "Oslo", which the city search relies on.
     */
    private static UserEvent event(int userId, long createdAt, String kind, int score) {
        Address address = new Address();
        address.street = "Main st " + createdAt;
        address.zipCode = 1000;
        UserEvent event = new UserEvent();
        event.userId = userId;
        event.createdAt = createdAt;
        event.kind = kind;
        event.score = score;
        event.city = "Oslo";
        event.owner = new Person();
        event.owner.name = "Ann";
        event.owner.address = address;
        event.addresses = Arrays.asList(address, address);
        return event;
    }

    private static void put(UserEvent... events) {
        // Each write is joined before the next one starts, so a later search sees every row, and a
        // failed put throws here.
        for (UserEvent event : events) {
            get(keyValue.put(event));
        }
    }

    private static List<Long> createdAts(CompletionStage<SearchResponse<UserEvent>> found) {
        // Keeps the list order, so assertEquals on the result also checks the order the rows came
        // back in.
        return get(found).getValue().stream().map(e -> e.createdAt).collect(Collectors.toList());
    }

    @Test
    public void sessionIsReusedUntilClosedAndReopened() {
        // Uses its own client, so closing it leaves the shared client connected.
        CassandraClient own = new CassandraClient(NODES, PORT, KEYSPACE, "QUORUM", "", "");
        // All three calls are made before any of them is joined, so the assertions below require
        // concurrent callers to get one shared Session.
        List<CompletionStage<Session>> parallel = Arrays.asList(own.getSession(), own.getSession(), own.getSession());
        Session first = get(parallel.get(0));
        for (CompletionStage<Session> call : parallel) {
            assertSame(first, get(call));
        }
        assertSame(first, get(own.getSession()));
        // After closeSession the old session is closed and the next getSession opens a new one.
        own.closeSession();
        assertTrue(first.isClosed());
        Session second = get(own.getSession());
        assertNotSame(first, second);
        own.closeCluster();
        assertTrue(second.isClosed());
        // The test expects the client to reconnect for a schema call even after closeCluster, so
        // the cluster is closed a second time afterwards.
        assertTrue(get(own.isTableExists("user_events")));
        own.closeCluster();
    }

    @Test
    public void unknownConsistencyLevelThrowsAtConstruction() {
        // "MOST" is not a consistency level, and the constructor rejects it at once rather than
        // failing a later stage.
        assertThrows(IllegalArgumentException.class, () -> new CassandraClient(NODES, PORT, KEYSPACE, "MOST", null, null));
    }

    @Test
    public void inspectsTheSchema() {
        assertTrue(get(client.isTableExists("user_events")));
        assertFalse(get(client.isTableExists("no_such_table")));
        // The Lucene index is found by name and its options map has a class_name. An index that
        // does not exist yields null, not a failed stage.
        assertTrue(get(client.getIndexOptions("user_events", "user_events_lucene")).get("class_name").contains("lucene"));
        assertNull(get(client.getIndexOptions("user_events", "no_such_index")));
    }

    @Test
    public void initTablesCreatesNestedTypesTablesAndIndexes() {
        // Reads system_schema.types directly, to show that all three types were created, including
        // team, which no table uses.
        List<String> types = get(client.getSession())
                .execute("SELECT type_name FROM system_schema.types WHERE keyspace_name=?", KEYSPACE)
                .all().stream().map(row -> row.getString(0)).collect(Collectors.toList());
        assertTrue(types.containsAll(Arrays.asList("address", "person", "team")));
        assertEquals("person", CassandraUtils.getCustomTypeName(Person.class));
        assertTrue(get(client.getIndexOptions("user_events", "user_events_city")).get("target").contains("city"));
        // NoKey has no partition key, and the test expects that no table was created for it.
        assertFalse(get(client.isTableExists("no_key_table")));
    }

    @Test
    public void putWritesFieldsToSnakeCaseColumns() {
        put(event(4, 1L, "login", 10), event(4, 2L, "logout", 20));
        List<Row> rows = get(client.getSession())
                .execute("SELECT created_at, kind, owner FROM user_events WHERE user_id=?", 4).all();
        assertEquals(2, rows.size());
        assertEquals(2L, rows.get(0).getLong("created_at"));
        assertEquals("logout", rows.get(0).getString("kind"));
        assertEquals("Main st 2", rows.get(0).getUDTValue("owner").getUDTValue("address").getString("street"));
    }

    @Test
    public void deleteByIdRemovesRowsByClausesOrPairs() {
        put(event(5, 1L, "login", 10), event(5, 2L, "login", 10), event(5, 3L, "login", 10));
        get(keyValue.deleteById(UserEvent.class, Arrays.asList(eq("userId", 5), eq("createdAt", 1L))));
        get(keyValue.deleteById(UserEvent.class, "userId", 5, "createdAt", 2L));
        // Row 1 is removed by a list of clauses and row 2 by name/value pairs, which leaves only
        // row 3.
        assertEquals(Arrays.asList(3L), createdAts(search.searchMatch(UserEvent.class, 10, "userId", 5)));
    }

    @Test
    public void searchMatchFindsRowsByClausesOrPairs() {
        put(event(6, 1L, "login", 10), event(6, 2L, "login", 10), event(6, 3L, "login", 10), event(6, 4L, "login", 10));
        // Of rows 1 to 4, gt 1 and lte 3 keep rows 2 and 3, returned newest first as 3, 2.
        assertEquals(Arrays.asList(3L, 2L), createdAts(search.searchMatch(UserEvent.class, 10,
                Arrays.asList(eq("userId", 6), gt("createdAt", 1L), lte("createdAt", 3L)))));
        // The in clause also lists a partition that holds no rows. gte 3 and lt 4 keep only row 3.
        assertEquals(Arrays.asList(3L), createdAts(search.searchMatch(UserEvent.class, 10,
                Arrays.asList(in("userId", Arrays.asList(6, 60)), gte("createdAt", 3L), lt("createdAt", 4L)))));
        // A limit of 1 returns only the newest matching row, 4. The city filter goes through the
        // secondary index.
        assertEquals(Arrays.asList(4L), createdAts(search.searchMatch(UserEvent.class, 1, "userId", 6, "city", "Oslo")));

        // Reads back one full row to check that the nested owner.address and the list of Address
        // values survive the round trip.
        UserEvent found = get(search.searchMatch(UserEvent.class, 1, "userId", 6, "createdAt", 2L)).getValue().get(0);
        assertEquals("Main st 2", found.owner.address.street);
        assertEquals(2, found.addresses.size());
        assertEquals(Integer.valueOf(1000), found.addresses.get(1).zipCode);
    }

    @Test
    public void searchLuceneMatchFindsRowsByPairsOrConditions() {
        put(event(7, 1L, "login", 10), event(7, 2L, "logout", 20), event(7, 3L, "login", 30));
        // Waits until the Lucene index shows both login rows before asserting exact results.
        await(() -> get(search.searchLuceneMatch(UserEvent.class, 10, "userId", 7, "kind", "login")).getValue().size() == 2);
        // The prefix "log" matches all three kinds. The range 15 to 30 excludes the upper bound,
        // since the row with score 30 is not returned, so only score 20 (row 2) is left.
        assertEquals(Arrays.asList(2L), createdAts(search.searchLuceneMatch(UserEvent.class, 10, Arrays.asList(
                luceneEq("userId", 7), lucenePrefix("kind", "log"), luceneRange("score", 15, 30, true, false)))));
        // kind "login" keeps rows 1 and 3 (scores 10 and 30), and the score bounds leave only row
        // 3.
        assertEquals(Arrays.asList(3L), createdAts(search.searchLuceneMatch(UserEvent.class, 10, Arrays.asList(
                luceneIn("kind", Arrays.asList("login")), luceneRangeLower("score", 20, false), luceneRangeUpper("score", 30, true)))));
    }

    @Test
    public void guiceHandsOutServicesOverTheBoundClient() {
        // Binds only the client; the services below must still resolve from their interfaces over
        // that client.
        Injector injector = Guice.createInjector(binder -> binder.bind(ICassandraClient.class).toInstance(client));
        ICassandraKeyValueService injected = injector.getInstance(ICassandraKeyValueService.class);
        get(injected.put(event(8, 1L, "login", 10)));
        get(injected.put(event(8, 2L, "login", 10)));
        assertEquals(Arrays.asList(2L, 1L), createdAts(injector.getInstance(ICassandraSearchService.class)
                .searchMatch(UserEvent.class, 10, "userId", 8)));
    }

    private static void assertParamInvalid(CompletionStage<?> stage) {
        // join wraps the stage's failure, so the library's exception is found as the cause.
        CompletionException failure = assertThrows(CompletionException.class, () -> get(stage));
        assertTrue(failure.getCause() instanceof ParamInvalidCassandraRuntimeException);
    }

    @Test
    public void badNameValueCountFailsTheStage() {
        // A name without a value, or no pairs at all, must fail the returned stage rather than
        // throw at the call, for each of the three methods.
        assertParamInvalid(search.searchMatch(UserEvent.class, 10, "userId", 9, "kind"));
        assertParamInvalid(search.searchMatch(UserEvent.class, 10));
        assertParamInvalid(search.searchLuceneMatch(UserEvent.class, 10, "userId", 9, "kind"));
        assertParamInvalid(search.searchLuceneMatch(UserEvent.class, 10));
        assertParamInvalid(keyValue.deleteById(UserEvent.class, "userId", 9, "createdAt"));
        assertParamInvalid(keyValue.deleteById(UserEvent.class));
    }
}

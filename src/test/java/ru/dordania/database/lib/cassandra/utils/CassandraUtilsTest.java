/*
 * Checks CassandraUtils rules directly, using small classes defined here that no scan registers.
 * The @BeforeClass hook runs TestServer's setup, so InitTables has already scanned the entities
 * package before any test runs. The tests cover lookups on classes that lack the needed
 * annotation, key and column types that cannot map to a column, the order in which nested types
 * must be created, and the table and type DDL text that generateDDL and generateTypeDDL build.
 */
package ru.dordania.database.lib.cassandra.utils;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.UDT;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.dordania.database.lib.cassandra.TestServer;
import ru.dordania.database.lib.cassandra.entities.Entities.Address;
import ru.dordania.database.lib.cassandra.entities.Entities.Person;
import ru.dordania.database.lib.cassandra.entities.Entities.Team;
import ru.dordania.database.lib.cassandra.entities.Entities.UserEvent;
import ru.dordania.database.lib.cassandra.exceptions.TableAnnotationNotFoundCassandraRuntimeException;
import ru.dordania.database.lib.cassandra.exceptions.UnsupportedCassandraIndexTypeException;

import static org.junit.Assert.*;

/**
 * The rules InitTables rests on, read from the classes that the last scan registered.
 */
public class CassandraUtilsTest {
    static class SharedPosition {
        @ClusteringColumn(1) Long first;
        @ClusteringColumn(1) Long second;
    }

    /**
     * Declared with position 1 before position 0; the DDL must order the key by position, giving
     * (shard, first, second).
     */
    static class KeysOutOfOrder {
        @PartitionKey Integer shard;
        @ClusteringColumn(1) Long second;
        @ClusteringColumn(0) Long first;
    }

    /**
     * StringBuilder has no column type, so generateDDL throws instead of writing the column.
     */
    static class UnknownType {
        StringBuilder text;
    }

    @BeforeClass
    public static void scan() {
        TestServer.injector();
    }

    @Test
    public void lookUpsRejectClassesWithoutTheirAnnotation() {
        assertThrows(TableAnnotationNotFoundCassandraRuntimeException.class, () -> CassandraUtils.getTableName(SharedPosition.class));
        // Address is a UDT, not a table, so it has no index name to return.
        assertThrows(TableAnnotationNotFoundCassandraRuntimeException.class, () -> CassandraUtils.getIndexName(Address.class));
    }

    @Test
    public void schemaRulesRejectWhatHasNoColumn() {
        assertThrows(IllegalArgumentException.class, () -> CassandraUtils.getClusteringKeys(SharedPosition.class));
        assertThrows(UnsupportedCassandraIndexTypeException.class, () -> CassandraUtils.generateDDL(UnknownType.class, "unknown_type"));
    }

    @Test
    public void orderUdtPutsTheHeldTypeFirst() {
        // The map is in insertion order, each holder ahead of the type it holds; orderUdt must
        // return Address, then Person, then Team.
        Map<Class<?>, UDT> types = new LinkedHashMap<>();
        types.put(Team.class, Team.class.getAnnotation(UDT.class));
        types.put(Person.class, Person.class.getAnnotation(UDT.class));
        types.put(Address.class, Address.class.getAnnotation(UDT.class));
        assertEquals(Arrays.asList(Address.class, Person.class, Team.class), CassandraUtils.orderUdt(types));
    }

    @Test
    public void ddlCarriesClusteringOrderTtlAndFrozenTypes() {
        // Expects a field of UDT type to be frozen, even inside a list, and the key columns in
        // snake_case. The TTL and the DESC clustering order come from the class annotations.
        String table = CassandraUtils.generateDDL(UserEvent.class, "user_events");
        assertTrue(table.contains("owner frozen<person>"));
        assertTrue(table.contains("addresses list<frozen<address>>"));
        assertTrue(table.contains("PRIMARY KEY(user_id, created_at))"));
        assertTrue(table.contains("WITH default_time_to_live = 86400 AND CLUSTERING ORDER BY(created_at DESC)"));
        // A UDT field inside another type is frozen too.
        assertTrue(CassandraUtils.generateTypeDDL(Person.class, "person").contains("address frozen<address>)"));
        assertTrue(CassandraUtils.generateDDL(KeysOutOfOrder.class, "keys").contains("PRIMARY KEY(shard, first, second))"));
    }
}

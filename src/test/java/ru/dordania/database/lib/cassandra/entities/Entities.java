/*
 * Annotated classes that InitTables turns into schema. Person holds an Address, Team holds a list
 * of Person, and UserEvent holds both kinds, so the types must be created with the held type
 * first. UserEvent maps to a table partitioned by userId and clustered on createdAt, newest first.
 * It has a one-day TTL (86400 s), a Lucene index over three fields and a secondary index on city.
 * NoKey has a table name but no key.
 */
package ru.dordania.database.lib.cassandra.entities;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;
import com.datastax.driver.mapping.annotations.UDT;

import java.util.List;

import ru.dordania.database.lib.cassandra.annotations.ClusteringOrder;
import ru.dordania.database.lib.cassandra.annotations.LuceneField;
import ru.dordania.database.lib.cassandra.annotations.LuceneIndex;
import ru.dordania.database.lib.cassandra.annotations.Secondary;
import ru.dordania.database.lib.cassandra.annotations.TTL;

/**
 * The caller's annotated classes that the tests hand to InitTables.
 */
public class Entities {
    @UDT(name = "address")
    public static class Address {
        public String street;
        public Integer zipCode;
    }

    @UDT(name = "person")
    public static class Person {
        public String name;
        public Address address;
    }

    /**
     * No table uses Team, yet the schema test expects its type to exist.
     */
    @UDT(name = "team")
    public static class Team {
        public List<Person> members;
    }

    @Table(name = "user_events")
    @ClusteringOrder(columName = "createdAt")
    @TTL(seconds = 86400)
    @LuceneIndex(name = "user_events_lucene")
    public static class UserEvent {
        /**
         * Each field becomes a snake_case column, for example userId becomes user_id.
         */
        @PartitionKey @LuceneField public Integer userId;
        @ClusteringColumn public Long createdAt;
        @LuceneField public String kind;
        @LuceneField public Integer score;
        /**
         * The only field searchable through a secondary index, which the city search depends on.
         */
        @Secondary(indexName = "user_events_city") public String city;
        public Person owner;
        public List<Address> addresses;
    }

    @Table(name = "no_key_table")
    public static class NoKey {
        public String name;
    }
}

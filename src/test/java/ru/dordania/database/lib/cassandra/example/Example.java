/*
 * Shows the library end to end on a running server. It creates the example keyspace through a
 * system-keyspace client, then connects a client to it and builds its tables and the Lucene index
 * from this package's annotated classes. Next it gets the key-value and search services from Guice
 * and stores two customers in region north. It finds them by partition, and finds Bob through
 * Lucene after a pause, since that index shows new rows only after a refresh. Last, it deletes
 * customer 1 by its full key and searches again, so only Bob remains. Every stage is joined before
 * the next step, and each result is printed as JSON.
 */
package ru.dordania.database.lib.cassandra.example;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;
import com.datastax.driver.mapping.annotations.UDT;
import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;

import ru.dordania.database.lib.cassandra.annotations.LuceneField;
import ru.dordania.database.lib.cassandra.annotations.LuceneIndex;
import ru.dordania.database.lib.cassandra.impl.CassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraKeyValueService;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraSearchService;
import ru.dordania.database.lib.cassandra.utils.CassandraUtils;

/**
 * The README example: stores, finds and deletes customers on the server that server/cassandra.sh
 * starts (settings cassandra.host and cassandra.port).
 */
public class Example {
    /**
     * City is nested inside Address, which is nested inside Customer, so both types must exist
     * before the customers table.
     */
    @UDT(name = "city")
    public static class City {
        public String name;
        public String country;
    }

    @UDT(name = "address")
    public static class Address {
        public String street;
        public City city;
    }

    @Table(name = "customers")
    @LuceneIndex(name = "customers_lucene")
    public static class Customer {
        /**
         * region is the partition that the plain search uses; region and id together form the key
         * that the delete needs.
         */
        @PartitionKey public String region;
        @ClusteringColumn public Integer id;
        @LuceneField public String name;
        public Address address;

        @Override public String toString() {
            // Printing a result list calls this, so the output shows the field values, nested
            // address included.
            return new Gson().toJson(this);
        }
    }

    static Customer customer(String region, int id, String name, String street) {
        Customer customer = new Customer();
        customer.region = region;
        customer.id = id;
        customer.name = name;
        customer.address = new Address();
        customer.address.street = street;
        customer.address.city = new City();
        customer.address.city.name = "Oslo";
        customer.address.city.country = "Norway";
        return customer;
    }

    static <T> T await(CompletionStage<T> stage) {
        // join blocks until the stage finishes and rethrows a failure as CompletionException.
        return stage.toCompletableFuture().join();
    }

    public static void main(String[] args) throws InterruptedException {
        List<String> nodes = Collections.singletonList(System.getProperty("cassandra.host", "127.0.0.1"));
        int port = Integer.getInteger("cassandra.port", 9142);

        CassandraClient system = new CassandraClient(nodes, port, "system", "ONE", null, null);
        // IF NOT EXISTS lets the example run again without dropping earlier data.
        await(system.getSession()).execute("CREATE KEYSPACE IF NOT EXISTS example"
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        system.closeCluster();

        CassandraClient client = new CassandraClient(nodes, port, "example", "ONE", null, null);
        Injector injector = Guice.createInjector(binder -> binder.bind(ICassandraClient.class).toInstance(client));
        // InitTables scans this package, so it creates City, Address and Customers.
        CassandraUtils.InitTables(client, "ru.dordania.database.lib.cassandra.example");
        // The index appears in the background; this loop has no limit, unlike the tests' await.
        while (await(client.getIndexOptions("customers", "customers_lucene")) == null) {
            Thread.sleep(200);
        }
        System.out.println("InitTables: table customers and index customers_lucene are ready");

        ICassandraKeyValueService keyValue = injector.getInstance(ICassandraKeyValueService.class);
        ICassandraSearchService search = injector.getInstance(ICassandraSearchService.class);
        await(keyValue.put(customer("north", 1, "Ann", "Main st 1")));
        await(keyValue.put(customer("north", 2, "Bob", "Main st 2")));
        System.out.println("put: 2 customers");

        System.out.println("searchMatch region=north: " + await(search.searchMatch(Customer.class, 10, "region", "north")).getValue());
        Thread.sleep(1500); // the Lucene index shows new rows after its refresh (1 s)
        System.out.println("searchLuceneMatch name=Bob: " + await(search.searchLuceneMatch(Customer.class, 10, "name", "Bob")).getValue());

        // Needs both key columns; afterwards the region search returns only Bob.
        await(keyValue.deleteById(Customer.class, "region", "north", "id", 1));
        System.out.println("deleteById id=1, then searchMatch region=north: " + await(search.searchMatch(Customer.class, 10, "region", "north")).getValue());
        // Shuts the connection down, which the program needs before it can end.
        client.closeCluster();
    }
}

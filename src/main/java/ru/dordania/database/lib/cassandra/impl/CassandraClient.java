/*
 * Holds connection settings and lazily creates one driver Cluster and one keyspace Session,
 * handing both out as CompletionStages. getSession first awaits getCluster and then connects to
 * the configured keyspace. Both objects are cached in volatile fields and rebuilt under the
 * instance lock whenever they are null or closed. isTableExists and getIndexOptions run bound
 * queries on the system_schema tables for this keyspace. closeSession and closeCluster close the
 * cached objects and clear them without taking the lock, so the next getSession builds new ones.
 */
package ru.dordania.database.lib.cassandra.impl;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.DowngradingConsistencyRetryPolicy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;

public class CassandraClient implements ICassandraClient {
	private static final Logger logger = LoggerFactory.getLogger(CassandraClient.class);
	private final List<String> nodes;
	private final int port;
	private final String keySpace;
	private final String user;
	private final String password;
	private final ConsistencyLevel consistencyLevel;

	/**
	 * Volatile so the fast path in getCluster and getSession can read these fields without the
	 * lock and still see a fully built object.
	 */
	private volatile Cluster cluster;
	private volatile Session session;

	public CassandraClient(List<String> nodes, int port, String keyspace, String consistencyLevel, String user, String password) {
		this.nodes = nodes;
		keySpace = keyspace;
		this.port = port;
		this.user = user;
		this.password = password;
		// Enum.valueOf needs the exact constant name: "QUORUM" works, "quorum" throws
		// IllegalArgumentException, and null throws NullPointerException, all at construction
		// time.
		this.consistencyLevel = ConsistencyLevel.valueOf(consistencyLevel);
	}

	/**
	 * Returns an already completed stage when a live cluster is cached; otherwise it builds the
	 * cluster on the common pool, so building never blocks the caller.
	 */
	private CompletionStage<Cluster> getCluster() {
		if (cluster != null && !cluster.isClosed()) {
			return CompletableFuture.completedFuture(cluster);
		}
		// Calls that arrive together build one cluster: the first builds it under the lock and
		// the others find it there.
		return CompletableFuture.supplyAsync(() -> {
			synchronized (this) {
				// Checked again under the lock, because another call may have built the cluster
				// after the unlocked check.
				if (cluster != null && !cluster.isClosed()) {
					return cluster;
				}
				// Reconnects at a constant 100 ms interval, may retry at a lower consistency, and
				// uses the configured level as the default for every query.
				Cluster.Builder builder = Cluster.builder()
						.addContactPoints(nodes.toArray(new String[nodes.size()]))
						.withPort(port)
						.withReconnectionPolicy(new ConstantReconnectionPolicy(100L))
						.withRetryPolicy(DowngradingConsistencyRetryPolicy.INSTANCE)
						.withQueryOptions(new QueryOptions().setConsistencyLevel(consistencyLevel));
				// Credentials are set only when both values are non-empty; for example, a user
				// name with an empty password connects without credentials.
				if(user != null && ! user.equals("") && password != null && ! password.equals("")) {
					builder.withCredentials(user, password);
				}
				cluster = builder.build();
				Metadata metadata = cluster.getMetadata();
				logger.info(String.format("Connected to Cassandra cluster: %s", metadata.getClusterName()));
				for (Host host : metadata.getAllHosts()) {
					logger.info(String.format("Datacenter: %s; Host: %s; Rack: %s",
							host.getDatacenter(), host.getAddress(), host.getRack()));
				}
				return cluster;
			}
		});
	}

	@Override public CompletionStage<Boolean> isTableExists(String tableName) {
		return getSession()
				.thenApplyAsync(session -> {
					ResultSet rs = session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name=? AND table_name=?", keySpace, tableName);
					// True as soon as one row exists; the query filters by both keyspace and table
					// name.
					if (rs.iterator().hasNext()) {
						return true;
					}
					return false;
				});
	}

	@Override public CompletionStage<Map<String, String>> getIndexOptions(String tableName, String indexName) {
		return getSession()
				.thenApplyAsync(session -> {
					ResultSet rs = session.execute("SELECT options FROM system_schema.indexes WHERE keyspace_name=? AND table_name=? AND index_name=?", keySpace, tableName, indexName);
					if (rs.iterator().hasNext()) {
						// Returns the index's options map as stored in system_schema.
						return rs.one().getMap("options", String.class, String.class);
					}
					// An absent index yields null, not an empty map.
					return null;
				});
	}

	@Override public CompletionStage<Session> getSession() {
		// The session is created on the async pool after the cluster stage completes, because
		// connect blocks.
		return getCluster().thenApplyAsync(cluster -> {
			// The lock makes calls that arrive together share one session.
			synchronized (this) {
				if (session != null && !session.isClosed()) {
					return session;
				}
				session = cluster.connect(keySpace);
				return session;
			}
		});
	}

	@Override public void closeSession() {
		if(session == null) {
			return;
		}
		if(! session.isClosed()) {
			session.close();
		}
		// Cleared even when already closed, so getSession's null check leads to a fresh connect.
		session = null;
	}

	@Override public void closeCluster() {
		if(cluster == null) {
			return;
		}
		if(! cluster.isClosed()) {
			cluster.close();
		}
		// Clearing the field makes the next getCluster build a new cluster instead of reusing a
		// closed one.
		cluster = null;
	}
}

/*
 * Writes and deletes rows for a given class through the client's session, with all work running
 * asynchronously after the session is available. put serialises the object with Gson and sends an
 * INSERT ... JSON into the table derived from the object's class. The delete operations take
 * either prebuilt clauses or alternating column/value arguments; the varargs form turns each pair
 * into an equality clause and hands the list to the clause overload.
 */
package ru.dordania.database.lib.cassandra.impl;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.querybuilder.Clause;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nullable;
import javax.inject.Inject;

import ru.dordania.database.lib.cassandra.exceptions.ParamInvalidCassandraRuntimeException;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraKeyValueService;
import ru.dordania.database.lib.cassandra.responses.DeleteResponse;
import ru.dordania.database.lib.cassandra.responses.PutResponse;
import ru.dordania.database.lib.cassandra.utils.CassandraUtils;

public class CassandraKeyValueService implements ICassandraKeyValueService {
		private final ICassandraClient cassandraClient;
		private final Gson                          gson;

		@Inject
		public CassandraKeyValueService(@Nullable ICassandraClient cassandraClient) {
				this.cassandraClient = cassandraClient;
				// Field names become lower case with underscores, so a field createdAt is written
				// under the JSON key created_at.
				gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		}
		/**
		 * Put
		 *
		 * @param obj object
		 * @return put response
		 */
		@Override
		public CompletionStage<PutResponse> put(Object obj) {
				return cassandraClient.getSession()
						.thenApplyAsync(session -> {
								String tableName = CassandraUtils.getTableName(obj.getClass());
								String json      = gson.toJson(obj);
								// INSERT JSON writes the whole object in one statement, with JSON
								// keys naming the columns.
								ResultSet rs = session.execute(
										QueryBuilder
												.insertInto(tableName)
												.json(json)
								);
								return new PutResponse(rs);
						});
		}

		/**
		 * Delete by id
		 *
		 * @param clazz object class
		 * @param clauses filter clauses
		 */
		@Override
		public <T> CompletionStage<DeleteResponse> deleteById(Class<T> clazz, List<Clause> clauses) {
				return cassandraClient.getSession()
						.thenApplyAsync(session -> {
								String tableName = CassandraUtils.getTableName(clazz);
								Delete delete = QueryBuilder
										.delete()
										.from(tableName);
								// Each clause is added to the WHERE part and joined to the others
								// with AND.
								clauses.forEach(delete::where);
								ResultSet rs = session.execute(delete);
								return new DeleteResponse(rs);
						});
		}

		/**
		 * Get delete result by filter parameters
		 *
		 * @param clazz class of result
		 * @param keys  filter parameters
		 * @param <T>   result type
		 */
		@Override
		public <T> CompletionStage<DeleteResponse> deleteById(Class<T> clazz, Object... keys) {

				return cassandraClient
						.getSession()
						.thenComposeAsync(session -> {
								// At least one pair and an even count are required: ("id", 5)
								// gives one clause, while ("id", 5, "x") throws and completes the
								// returned stage exceptionally.
								if (keys.length < 2 || keys.length % 2 != 0) {
										throw new ParamInvalidCassandraRuntimeException("Filtering parameters count didn't match %2");
								}
								List<Clause> clauses = new ArrayList<>();
								for (int i = 0; i < keys.length; i += 2) {
										// Even positions must be Strings, or the cast throws
										// ClassCastException; each name goes through
										// toCassandraColumnName, and the value after it is used
										// unchanged.
										clauses.add(QueryBuilder.eq(CassandraUtils.toCassandraColumnName((String) keys[i]), keys[i + 1]));
								}
								// The session received here is not used; the clause overload
								// fetches its own session and produces the stage that is returned.
								return deleteById(clazz, clauses);
						});


		}
}

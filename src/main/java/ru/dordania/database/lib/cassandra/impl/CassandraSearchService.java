/*
 * Reads rows of a given class's table back as objects. Every query asks Cassandra for rows as
 * JSON, and column 0 of each row is parsed with Gson, using the same lower-case-with-underscores
 * naming that the write service uses. searchMatch filters with CQL equality clauses.
 * searchLuceneMatch builds a Lucene boolean search with every condition under must and binds it to
 * expr() on the index name taken from the class. Each varargs overload turns alternating
 * name/value pairs into conditions and delegates to its list overload.
 */
package ru.dordania.database.lib.cassandra.impl;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.querybuilder.Clause;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stratio.cassandra.lucene.builder.Builder;
import com.stratio.cassandra.lucene.builder.search.Search;
import com.stratio.cassandra.lucene.builder.search.condition.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nullable;
import javax.inject.Inject;

import ru.dordania.database.lib.cassandra.exceptions.ParamInvalidCassandraRuntimeException;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraClient;
import ru.dordania.database.lib.cassandra.interfaces.ICassandraSearchService;
import ru.dordania.database.lib.cassandra.responses.SearchResponse;
import ru.dordania.database.lib.cassandra.utils.CassandraUtils;

public class CassandraSearchService implements ICassandraSearchService{
		private final ICassandraClient cassandraClient;
		private final Gson                          gson;

		@Inject
		public CassandraSearchService(@Nullable ICassandraClient cassandraClient) {
				this.cassandraClient = cassandraClient;
				// Maps JSON keys such as created_at back to fields such as createdAt.
				gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		}
		/**
		 * Search Match
		 *
		 * @param clazz classof object
		 * @param clauses filter clauses
		 * @return result
		 */
		@Override
		public <T> CompletionStage<SearchResponse<T>> searchMatch(Class<T> clazz, int limit, List<Clause> clauses) {
				return cassandraClient.getSession()
						.thenApplyAsync(session -> {
								String tableName = CassandraUtils.getTableName(clazz);
								Select select = QueryBuilder
										.select().json().all()
										.from(tableName).limit(limit);
								for (Clause clause : clauses) {
										select.where(clause);
								}
								ResultSet rs = session.execute(select);
								List<Row> rows = rs.all();
								List<T>   objs = new ArrayList<>();
								for (Row row : rows) {
										// SELECT JSON returns each row as a single text column
										// holding the row's JSON, which is why index 0 is read.
										String valueString = row.getString(0);
										objs.add(gson.fromJson(valueString, clazz));
								}
								return new SearchResponse<>(objs);
						});
		}

		/**
		 * Get search result by filter parameters
		 *
		 * @param clazz class of result
		 * @param limit limit
		 * @param keys  filter parameters
		 * @param <T>   result type
		 */
		@Override
		public <T> CompletionStage<SearchResponse<T>> searchMatch(Class<T> clazz, int limit, Object... keys) {

				return cassandraClient
						.getSession()
						.thenComposeAsync(session -> {
								// Same pairing rule as the delete service: ("name", "a") passes,
								// while an odd count or fewer than two arguments throws inside the
								// stage.
								if (keys.length < 2 || keys.length % 2 != 0) {
										throw new ParamInvalidCassandraRuntimeException("Filtering parameters count didn't match %2");
								}
								List<Clause> clauses = new ArrayList<>();
								for (int i = 0; i < keys.length; i += 2) {
										// Even positions must be Strings naming fields; each is
										// converted with toCassandraColumnName and matched for
										// equality with the following value.
										clauses.add(QueryBuilder.eq(CassandraUtils.toCassandraColumnName((String) keys[i]), keys[i + 1]));
								}
								return searchMatch(clazz, limit, clauses);
						});


		}

		/**
		 * Search by Lucene statement
		 *
		 * @param clazz class of results
		 * @param limit limit
		 * @param params lucene statements
		 */
		@Override
		public <T> CompletionStage<SearchResponse<T>> searchLuceneMatch(Class<T> clazz, int limit, Object... params) {
				return cassandraClient
						.getSession()
						.thenComposeAsync(session -> {
								// This accepts the same lengths as the check in searchMatch,
								// because a length of 1 already fails the odd-count test.
								if (params.length == 0 || params.length % 2 != 0) {
										throw new ParamInvalidCassandraRuntimeException("Filtering parameters count didn't match %2");
								}
								List<Condition> conds = new ArrayList<>();
								for (int i = 0; i < params.length; i += 2) {
										// Each pair becomes a Lucene match condition on the
										// converted column name with the given value.
										conds.add(Builder.match(CassandraUtils.toCassandraColumnName((String) params[i]), params[i + 1]));
								}
								return searchLuceneMatch(clazz, limit, conds);
						});
		}

		/**
		 * Search by Lucene statement
		 * @param clazz   type of result class
		 * @param limit   max records
		 * @param params  list of lucene conditions
		 */
		@Override
		public <T> CompletionStage<SearchResponse<T>> searchLuceneMatch(Class<T> clazz, int limit, List<Condition> params) {
				return cassandraClient.getSession()
						.thenApplyAsync(session -> {
								String tableName       = CassandraUtils.getTableName(clazz);
								String luceneIndexName = CassandraUtils.getIndexName(clazz);
								// Table name, index name and limit are joined into the text, and
								// only the search is bound. For example, table users, index
								// users_idx and limit 10 give SELECT JSON * FROM users WHERE
								// expr(users_idx, ?) LIMIT 10.
								String query           = "SELECT JSON * FROM " + tableName + " WHERE expr(" + luceneIndexName + ", ?)" + " LIMIT " + limit;
								Condition[] conds      = params.toArray(new Condition[params.size()]);
								// All conditions go under a single bool must inside a filter, so a
								// row has to satisfy every one of them.
								Search luceneSearch = Builder.search()
										.filter(
												Builder.bool()
														.must(conds)
										);
								// The search object is rendered with toString and bound to the
								// single placeholder in expr().
								ResultSet rs  = session.execute(query, luceneSearch.toString());
								List<Row> rows = rs.all();
								List<T>   objs = new ArrayList<>();
								for (Row row : rows) {
										String valueString = row.getString(0);
										objs.add(gson.fromJson(valueString, clazz));
								}

								// Rows are returned in the order the result set gives them; an
								// empty result produces an empty list, not null.
								return new SearchResponse<>(objs);
						});
		}
}

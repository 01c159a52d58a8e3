/*
 * Declares asynchronous searches that return a SearchResponse of the requested type, capped by a
 * row limit. Plain matches take driver where-clauses or raw values. Lucene matches take Stratio
 * conditions or raw values. Guice binds the interface to CassandraSearchService by default.
 */
package ru.dordania.database.lib.cassandra.interfaces;

import com.datastax.driver.core.querybuilder.Clause;
import com.google.inject.ImplementedBy;
import com.stratio.cassandra.lucene.builder.search.condition.Condition;

import java.util.List;
import java.util.concurrent.CompletionStage;

import ru.dordania.database.lib.cassandra.impl.CassandraSearchService;
import ru.dordania.database.lib.cassandra.responses.SearchResponse;

@ImplementedBy(CassandraSearchService.class)
public interface ICassandraSearchService {

    <T> CompletionStage<SearchResponse<T>> searchMatch(Class<T> type, int limit, List<Clause> clauses);

    <T> CompletionStage<SearchResponse<T>> searchMatch(Class<T> type, int limit, Object... values);

    <T> CompletionStage<SearchResponse<T>> searchLuceneMatch(Class<T> type, int limit, Object... values);

    <T> CompletionStage<SearchResponse<T>> searchLuceneMatch(Class<T> type, int limit, List<Condition> conditions);
}

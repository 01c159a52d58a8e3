/*
 * Declares asynchronous writes and deletes of mapped entities. Each delete names the entity class
 * and takes either prebuilt where-clauses or raw id values. Each call yields a stage completing
 * with a response object. Guice binds the interface to CassandraKeyValueService by default.
 */
package ru.dordania.database.lib.cassandra.interfaces;

import com.datastax.driver.core.querybuilder.Clause;
import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.concurrent.CompletionStage;

import ru.dordania.database.lib.cassandra.impl.CassandraKeyValueService;
import ru.dordania.database.lib.cassandra.responses.DeleteResponse;
import ru.dordania.database.lib.cassandra.responses.PutResponse;

@ImplementedBy(CassandraKeyValueService.class)
public interface ICassandraKeyValueService {
    CompletionStage<PutResponse> put(Object entity);
    <T> CompletionStage<DeleteResponse> deleteById(Class<T> type, List<Clause> clauses);
    <T> CompletionStage<DeleteResponse> deleteById(Class<T> type, Object... ids);
}

/*
 * Static factories that first map a field name to its Cassandra column name through
 * CassandraUtils.toCassandraColumnName. They then build either CQL where-clauses with the driver's
 * QueryBuilder or Lucene search conditions with the Stratio builder. Callers therefore pass the
 * unconverted name to every method here.
 */
package ru.dordania.database.lib.cassandra.utils;

import com.datastax.driver.core.querybuilder.Clause;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.stratio.cassandra.lucene.builder.Builder;
import com.stratio.cassandra.lucene.builder.search.condition.ContainsCondition;
import com.stratio.cassandra.lucene.builder.search.condition.MatchCondition;
import com.stratio.cassandra.lucene.builder.search.condition.PrefixCondition;
import com.stratio.cassandra.lucene.builder.search.condition.RangeCondition;

import java.util.List;

public class CassandraQueryUtils {

    public static Clause eq(String name, Object value) {
        return QueryBuilder.eq(CassandraUtils.toCassandraColumnName(name), value);
    }

    public static Clause lt(String name, Object value) {
        return QueryBuilder.lt(CassandraUtils.toCassandraColumnName(name), value);
    }

    public static Clause lte(String name, Object value) {
        return QueryBuilder.lte(CassandraUtils.toCassandraColumnName(name), value);
    }

    public static Clause gte(String name, Object value) {
        return QueryBuilder.gte(CassandraUtils.toCassandraColumnName(name), value);
    }

    public static Clause gt(String name, Object value) {
        return QueryBuilder.gt(CassandraUtils.toCassandraColumnName(name), value);
    }

    /**
     * The list is passed unchanged, so each element becomes one accepted value for the column.
     */
    public static Clause in(String name, List<?> value) {
        return QueryBuilder.in(CassandraUtils.toCassandraColumnName(name), value);
    }

    /**
     * Lucene counterpart of eq, used for index searches rather than CQL where-clauses.
     */
    public static MatchCondition luceneEq(String name, Object value) {
        return Builder.match(CassandraUtils.toCassandraColumnName(name), value);
    }

    /**
     * Only the upper bound is set, so the range is open below. includeUpper chooses between < and
     * <=.
     */
    public static RangeCondition luceneRangeUpper(String name, Object upper, boolean includeUpper) {
        return Builder.range(CassandraUtils.toCassandraColumnName(name))
                .upper(upper).includeUpper(includeUpper);
    }

    /**
     * Only the lower bound is set, so the range is open above.
     */
    public static RangeCondition luceneRangeLower(String name, Object lower, boolean includeLower) {
        return Builder.range(CassandraUtils.toCassandraColumnName(name))
                .lower(lower).includeLower(includeLower);
    }

    /**
     * For example, lower 10, upper 20, includeLower true and includeUpper false match values from
     * 10 up to but not including 20.
     */
    public static RangeCondition luceneRange(String name, Object lower, Object upper,
                                             boolean includeLower, boolean includeUpper) {
        return Builder.range(CassandraUtils.toCassandraColumnName(name))
                .lower(lower).includeLower(includeLower)
                .upper(upper).includeUpper(includeUpper);
    }

    public static PrefixCondition lucenePrefix(String name, String prefix) {
        return Builder.prefix(CassandraUtils.toCassandraColumnName(name), prefix);
    }

    /**
     * The list is copied into an Object array for Builder.contains. An empty list gives an empty
     * array, and a null list throws NullPointerException at value.size().
     */
    public static ContainsCondition luceneIn(String name, List<?> value) {
        return Builder.contains(CassandraUtils.toCassandraColumnName(name), value.toArray(new Object[value.size()]));
    }
}

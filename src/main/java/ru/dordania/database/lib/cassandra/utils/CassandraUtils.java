/*
 * Builds Cassandra schema from annotated Java classes. InitTables scans a package with Reflections
 * for @UDT and @Table classes, records them in two static maps, then on the client's session
 * creates the user types one at a time in nesting order and each table concurrently, each followed
 * by its Lucene and secondary indexes. DDL text comes from SchemaBuilder, with each field's Java
 * type mapped to a CQL type by getCassandraType and to a Lucene mapper by getIndexTypeMapper.
 * Because the DDL generators and name lookups read the static maps, InitTables must run before
 * them. Schema errors are logged rather than returned to the caller.
 */
package ru.dordania.database.lib.cassandra.utils;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TypeCodec;
import com.datastax.driver.core.schemabuilder.Create;
import com.datastax.driver.core.schemabuilder.CreateType;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;
import com.datastax.driver.core.schemabuilder.SchemaStatement;
import com.datastax.driver.core.schemabuilder.UDTType;
import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.Defaults;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;
import com.datastax.driver.mapping.annotations.UDT;
import com.google.common.base.CaseFormat;
import com.stratio.cassandra.lucene.builder.Builder;
import com.stratio.cassandra.lucene.builder.index.Index;
import com.stratio.cassandra.lucene.builder.index.schema.mapping.Mapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.dordania.database.lib.cassandra.annotations.ClusteringOrder;
import ru.dordania.database.lib.cassandra.annotations.LuceneField;
import ru.dordania.database.lib.cassandra.annotations.LuceneIndex;
import ru.dordania.database.lib.cassandra.annotations.Secondary;
import ru.dordania.database.lib.cassandra.annotations.TTL;
import ru.dordania.database.lib.cassandra.exceptions.TableAnnotationNotFoundCassandraRuntimeException;
import ru.dordania.database.lib.cassandra.exceptions.UnsupportedCassandraIndexTypeException;
import ru.dordania.database.lib.cassandra.impl.CassandraClient;

import static com.datastax.driver.core.DataType.bigint;
import static com.datastax.driver.core.DataType.cboolean;
import static com.datastax.driver.core.DataType.cfloat;
import static com.datastax.driver.core.DataType.cint;
import static com.datastax.driver.core.DataType.custom;
import static com.datastax.driver.core.DataType.decimal;
import static com.datastax.driver.core.DataType.list;
import static com.datastax.driver.core.DataType.map;
import static com.datastax.driver.core.DataType.uuid;
import static com.datastax.driver.core.DataType.varchar;
import static org.reflections.ReflectionUtils.withAnnotation;

/**
 * Stateless helpers over static, class-wide registries; every call shares the maps that the latest
 * InitTables filled.
 */
public class CassandraUtils {
    private static final Logger logger = LoggerFactory.getLogger(CassandraUtils.class);

    /**
     * Scanner for the package given to the latest InitTables call; replaced on each call.
     */
    private static Reflections reflect;

    /**
     * UDT classes found by the scan, mapped to their annotation; both type mapping and DDL
     * generation use it to recognise fields that hold a user type.
     */
    private static Map<Class<?>, UDT> customTypes = new HashMap<>();

    /**
     * Table classes found by the scan, mapped to their annotation; getTableName reads only this
     * map, not the class itself.
     */
    private static Map<Class<?>, Table> tables = new HashMap<>();

    /**
     * Returns as soon as the asynchronous work is scheduled, so the schema may not exist yet when
     * this method returns, and no future is handed back to wait on. Calling it again clears and
     * refills both maps before the work starts.
     */
    public static void InitTables(CassandraClient client, String searchPath) {
        reflect = new Reflections(searchPath);

        // Both maps are cleared first so classes from an earlier search path do not linger.
        customTypes.clear();
        for (Class clazz : reflect.getTypesAnnotatedWith(UDT.class)) {
            UDT udt = (UDT) clazz.getAnnotation(UDT.class);
            customTypes.put(clazz, udt);
        }

        tables.clear();
        for (Class clazz : reflect.getTypesAnnotatedWith(Table.class)) {
            Table table = (Table) clazz.getAnnotation(Table.class);
            tables.put(clazz, table);
        }

        // With no tables the method stops here, so UDTs that were found are registered in the map
        // but not created.
        if (tables.size() == 0) {
            logger.warn("CassandraUtils: no table beans found in " + searchPath);
            return;
        }

        // All schema work waits for the client's session future; the chain below runs on the
        // common async pool.
        client.getSession().thenComposeAsync(session -> {

            List<CompletableFuture<Void>> tasks = new ArrayList<>();
            // custom types one after another in orderUdt's order, so a type exists before the
            // types and tables that use it
            for (Class type : orderUdt(customTypes)) {
                logger.debug("Checking custom type: " + type.toString());
                // join blocks until this type's DDL has run before the next one starts.
                // checkAndCreateCustomType catches its own errors, so one failing type does not
                // stop the ones after it.
                checkAndCreateCustomType(client, session, type).join();
            }

            for (Class table : tables.keySet()) {
                logger.debug("Checking table: " + table.toString());
                Field[] keyFields = getPartitionKeys(table);
                // A class with no @PartitionKey field cannot form a primary key, so it is skipped;
                // getPartitionKeys has already logged it.
                if (keyFields.length == 0) {
                    continue;
                }

                // Tables are not joined here; their futures run side by side and are combined
                // below.
                tasks.add(checkAndCreateTable(client, session, table, keyFields));
            }

            // allOf completes when every table chain has finished; with no eligible tables an
            // already completed future keeps the chain uniform.
            return tasks.size() > 0
                    ? CompletableFuture.allOf(tasks.toArray(new CompletableFuture[tasks.size()]))
                    : CompletableFuture.completedFuture(null);
        }).exceptionally(problem -> {
            logger.error("CassandraUtils initTable Error: ", problem);
            return null;
        });
    }

    /**
     * Return table's name from annotation
     *
     * @param table
     * @return Table name
     */
    public static String getTableName(Class table) {
        // Fails for any class that was not found by the latest scan, even one that carries @Table.
        if (!tables.containsKey(table))
            throw new TableAnnotationNotFoundCassandraRuntimeException("No annotation @CassandraTable present in " + table.toString());
        return tables.get(table).name();
    }

    public static String getCustomTypeName(Class type) {
        return customTypes.get(type).name();
    }

    /**
     * Reads the annotation straight from the class, so unlike getTableName it does not depend on
     * InitTables having run.
     */
    public static String getIndexName(Class table) {
        if (!table.isAnnotationPresent(LuceneIndex.class))
            throw new TableAnnotationNotFoundCassandraRuntimeException("No annotation @LuceneIndex present in " + table.toString());

        LuceneIndex luceneIndex = (LuceneIndex) table.getAnnotation(LuceneIndex.class);
        return luceneIndex.name();
    }

    /**
     * Runs the CREATE TYPE statement on the common async pool; the DDL uses IF NOT EXISTS, so
     * running it again for an existing type does not fail.
     */
    private static CompletableFuture<Void> checkAndCreateCustomType(CassandraClient client, Session session, Class type) {
        String typeName = customTypes.get(type).name();
        logger.debug("Type name: " + typeName);

        return CompletableFuture.supplyAsync(() -> {
            try {
                logger.debug("Creating UDT " + typeName);
                String createDDL = generateTypeDDL(type, typeName);
                logger.info("Running DDL: " + createDDL);
                session.execute(createDDL);
            } catch (Exception e) {
                logger.error("Error creating UDT DDL for " + typeName, e);
            }
            return null;
        });
    }

    /**
     * Chains three steps in order: create the table if missing, then the Lucene index if missing,
     * then the secondary indexes. Each step needs the table from the first.
     */
    private static CompletableFuture<Void> checkAndCreateTable(CassandraClient client, Session session, Class table, Field[] partitionKeys) {
        String tableName = getTableName(table);

        // The clustering keys are read here only for the debug log; getClusteringKeys still throws
        // if two of them share a position.
        Field[] clusteringKeys = getClusteringKeys(table);

        logger.debug("Table name: " + tableName + " primary keys count: " + partitionKeys.length
                + " clustering keys count: " + clusteringKeys.length);

       // The existence check runs first so the CREATE TABLE DDL is only sent for a table the
       // client reports as absent.
       return client.isTableExists(tableName).thenAcceptAsync(exists -> {
            if (!exists) {
                logger.debug("Creating table " + tableName + " exists");
                String createDDL = generateDDL(table, tableName);
                logger.info("Running DDL: " + createDDL);
                session.execute(createDDL);
            } else {
                logger.debug("Table " + tableName + " exists");
            }
        }).thenComposeAsync(ignore -> {
            // A class without @LuceneIndex yields null, and the chain passes straight on to the
            // secondary indexes.
            String luceneIndexName = getLuceneIndex(table);
            if (luceneIndexName != null) {
                // A null options value is taken to mean the index does not exist yet, and only
                // then is the DDL executed.
                return client.getIndexOptions(tableName, luceneIndexName).thenApplyAsync(options -> {
                    String indexDDL = makeLuceneIndexDDL(table, tableName, luceneIndexName);

                    if (options == null) {
                        logger.info("Running lucene index DDL: " + indexDDL);
                        session.execute(indexDDL);
                    } else {
                        logger.debug("Table " + tableName + " index " + luceneIndexName + " exists");
                    }

                    // The cast gives the lambda a Void result so both branches of thenComposeAsync
                    // share the type CompletableFuture<Void>.
                    return (Void) null;
                });
            }
            return CompletableFuture.<Void>completedFuture(null);
        }).thenAcceptAsync((ignore) -> {
            Map<String, String> secondary_indexes = getSecondaryIndexes(table);

            if (secondary_indexes != null && secondary_indexes.size() > 0) {
                for (Map.Entry<String, String> index : secondary_indexes.entrySet()) {
                    // Each index is created with IF NOT EXISTS, so repeated runs leave existing
                    // indexes alone instead of failing.
                    SchemaStatement builder = SchemaBuilder.createIndex(index.getKey())
                            .ifNotExists()
                            .onTable(tableName)
                            .andColumn(index.getValue());

                    logger.info("Running secondary index DDL: " + builder.getQueryString());
                    session.execute(builder);
                }
            }
        }).toCompletableFuture();
    }

    private static String makeLuceneIndexDDL(Class table, String tableName, String indexName) {
        LuceneIndex index = (LuceneIndex) table.getAnnotation(LuceneIndex.class);
        Index indexBuilder = Builder.index(tableName, indexName).refreshSeconds(index.refreshSeconds());

        for (Field field : ReflectionUtils.getAllFields(table,
                withAnnotation(LuceneField.class))) {
            indexBuilder.mapper(
                    toCassandraColumnName(field.getName()),
                    getIndexTypeMapper(field.getType())
            );
        }

        return indexBuilder.toString();
    }

    /**
     * Return Lucene index name for given table
     *
     * @param table
     * @return Name of Lucene index
     */
    private static String getLuceneIndex(Class table) {
        // Null here is the "no Lucene index" signal that checkAndCreateTable tests for.
        if (!table.isAnnotationPresent(LuceneIndex.class)) {
            return null;
        }

        LuceneIndex index = (LuceneIndex) table.getAnnotation(LuceneIndex.class);
        return index.name();
    }


    private static Map<String, String> getSecondaryIndexes(Class table) {
        Map<String, String> names = new HashMap<>();

        for (Field field : ReflectionUtils.getAllFields(table,
                withAnnotation(Secondary.class))) {
            names.put(field.getAnnotation(Secondary.class).indexName(), getSecondaryKeyName(field));
        }

        return names;
    }

    /**
     * Return all partition keys for given table
     *
     * @param table
     * @return Array of Fields
     */
    private static Field[] getPartitionKeys(Class table) {
        // getAllFields includes superclass fields and returns a Set, so the array carries no key
        // order; InitTables only uses its length.
        Set<Field> primary = ReflectionUtils.getAllFields(table,
                withAnnotation(PartitionKey.class));

        if (primary.size() == 0) {
            logger.error("CassandraUtils: Found zero partition keys in " + table.toString());
            // An empty array rather than null, so InitTables can test the length without a null
            // check.
            return new Field[]{};
        }

        Field[] keys = new Field[primary.size()];
        return primary.toArray(keys);
    }

    /**
     * Return all clustering keys for given table
     *
     * @param table
     * @return Array of Fields
     */
    protected static Field[] getClusteringKeys(Class table) {
        // Includes @ClusteringColumn fields from superclasses; the sort below is skipped when
        // there are zero or one of them.
        List<Field> orderedFields = new ArrayList(ReflectionUtils.getAllFields(table,
                withAnnotation(ClusteringColumn.class)));

        if (orderedFields.size() > 1) {
            // Checks every pair both ways, so positions must be unique; e.g. two fields both at
            // position 1 throw IllegalArgumentException naming both fields.
            for (Field f1 : orderedFields) {
                ClusteringColumn cc1 = f1.getAnnotation(ClusteringColumn.class);

                for (Field f2 : orderedFields) {
                    if (f1.equals(f2)) {
                        continue;
                    }
                    ClusteringColumn cc2 = f2.getAnnotation(ClusteringColumn.class);

                    if (cc1.value() == cc2.value()) {
                        throw new IllegalArgumentException(String.format("Clustering column order duplicated in %s[%s and %s]",
                                table.getCanonicalName(), f1.getName(), f2.getName()));
                    }
                }
            }

            // Ascending by position, e.g. fields at positions 2 and 0 come out as [position 0,
            // position 2].
            Collections.sort(orderedFields, (first, second) -> {
                ClusteringColumn firstColumn = first.getAnnotation(ClusteringColumn.class);
                ClusteringColumn secondColumn = second.getAnnotation(ClusteringColumn.class);

                return firstColumn.value() - secondColumn.value();
            });
        }
        Field[] keys = new Field[orderedFields.size()];
        return orderedFields.toArray(keys);
    }

    private static String getColumnName(Field field) {

        Column column = field.getAnnotation(Column.class);

        return toCassandraColumnName(column == null || column.name().trim().isEmpty()
                ? field.getName() : column.name());
    }

    private static String getSecondaryKeyName(Field field) {

        Secondary secondary = field.getAnnotation(Secondary.class);

        return toCassandraColumnName(secondary.name().equals("") ? field.getName() : secondary.name());
    }

    /**
     * Builds CREATE TYPE IF NOT EXISTS from the class's own non-static fields; fields inherited
     * from superclasses are not read. A field type that maps to no CQL type makes the whole call
     * throw.
     */
    static String generateTypeDDL(Class typeClass, String typeName) {
        CreateType create = SchemaBuilder.createType(typeName)
                .ifNotExists();
        for (Field field : typeClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Column column = field.getAnnotation(Column.class);
            // NoCodec is the annotation's default, so this branch is taken only when a codec class
            // was named.
            if (column != null && column.codec() != Defaults.NoCodec.class) {
                try {
                    Class<? extends TypeCodec> clazz = column.codec();
                    // The codec is built through its no-argument constructor only to ask for its
                    // CQL type; if that fails, the field's Java type is mapped instead.
                    Constructor<? extends TypeCodec> ctor = clazz.getDeclaredConstructor();
                    create.addColumn(toCassandraColumnName(field.getName()), ctor.newInstance().getCqlType());
                } catch (Exception e) {
                    logger.error("Error getting type codec from Column in UDT class: " + typeClass);
                    create.addColumn(toCassandraColumnName(field.getName()), getCassandraType(field.getGenericType()));
                }


            } else if (customTypes.containsKey(field.getType())) {
                String udtName = customTypes.get(field.getType()).name();
                create = create.addUDTColumn(toCassandraColumnName(field.getName()), SchemaBuilder.frozen(udtName));
            } else {
                DataType type = getCassandraType(field.getGenericType());
                //a null type means a List<> of UDTs
                if (type == null) {
                    create.addUDTListColumn(toCassandraColumnName(field.getName()), getUdtCassandraList(field.getGenericType()));
                } else {
                    create.addColumn(toCassandraColumnName(field.getName()), type);
                }
            }
        }

        // buildInternal returns the statement text without running it.
        return create.buildInternal();
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS from the class's own non-static fields, adding any
     * clustering order and default TTL from the class annotations.
     */
    static String generateDDL(Class table, String tableName) {
        Create create = SchemaBuilder.createTable(tableName).ifNotExists();

        // Fields are sorted by their @PartitionKey or @ClusteringColumn position (0 for the others),
        // so the key columns are added in that order whatever order they are declared in.
        Field[] fields = table.getDeclaredFields();
        // The sort is stable, so fields at the same value keep their relative order. Example:
        // declared [name, id @PartitionKey(1), region @PartitionKey(0)] gives values 0, 1, 0 and
        // sorts to [name, region, id].
        Arrays.sort(fields, Comparator.comparingInt(field -> field.isAnnotationPresent(PartitionKey.class)
                ? field.getAnnotation(PartitionKey.class).value()
                : field.isAnnotationPresent(ClusteringColumn.class) ? field.getAnnotation(ClusteringColumn.class).value() : 0));
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            DataType type;
            Column column = field.getAnnotation(Column.class);
            // A codec whose construction fails falls back to the plain type mapping instead of
            // stopping the DDL.
            if (column != null && column.codec() != Defaults.NoCodec.class) { //annotated by @Column and has codec
                try {
                    Class<? extends TypeCodec> clazz = column.codec();
                    Constructor<? extends TypeCodec> ctor = clazz.getDeclaredConstructor();
                    type = ctor.newInstance().getCqlType();
                } catch (Exception e) {
                    logger.error("Error getting type codec from Column in Table class: " + table);
                    type = getCassandraType(field.getGenericType());
                }
            } else {
                type = getCassandraType(field.getGenericType());
            }

            if (type == null) {
                //a null type means a List<> of UDTs
                create.addUDTListColumn(toCassandraColumnName(field.getName()), getUdtCassandraList(field.getGenericType()));
            } else if (field.isAnnotationPresent(PartitionKey.class)) {
                create.addPartitionKey(getColumnName(field), type);
            } else if (field.isAnnotationPresent(ClusteringColumn.class)) {
                create.addClusteringColumn(getColumnName(field), type);
            } else {
                // getCassandraType returns a custom type for a UDT field, so the registry is
                // checked again here to add it as a frozen UDT column instead.
                if (customTypes.containsKey(field.getType())) {
                    String udtName = customTypes.get(field.getType()).name();
                    create = create.addUDTColumn(toCassandraColumnName(field.getName()), SchemaBuilder.frozen(udtName));
                } else {
                    create.addColumn(toCassandraColumnName(field.getName()), type);
                }
            }
        }

        // The options form of the statement is used only when at least one option was set;
        // otherwise the plain CREATE TABLE text is returned.
        Create.Options tableOptions = create.withOptions();
        boolean affectedByOptions = false;

        if (table.isAnnotationPresent(ClusteringOrder.class)) {
            affectedByOptions = true;
            ClusteringOrder options = (ClusteringOrder) table.getAnnotation(ClusteringOrder.class);
            // The column named in the annotation is converted to snake case, matching how the
            // column itself was named from the field.
            tableOptions.clusteringOrder(toCassandraColumnName(options.columName()), options.order());
        }

        if (table.isAnnotationPresent(TTL.class)) {
            affectedByOptions = true;
            TTL ttl = (TTL) table.getAnnotation(TTL.class);
            tableOptions.defaultTimeToLive(ttl.seconds());
        }
        if (affectedByOptions) {
            return tableOptions.getQueryString();
        }

        return create.getQueryString();
    }

    /**
     * String form of the type mapping. Unlike getCassandraType it has no BigDecimal branch, gives
     * "list" without an element type, and maps any unknown class to "varchar" instead of throwing.
     */
    private static String getCassandraTypeStr(Class type) {
        if (Integer.class.isAssignableFrom(type)
                || int.class.isAssignableFrom(type)) {
            return "int";
        } else if (Long.class.isAssignableFrom(type)
                || long.class.isAssignableFrom(type)) {
            return "bigint";
        } else if (Float.class.isAssignableFrom(type)
                || float.class.isAssignableFrom(type)) {
            return "float";
        } else if (Boolean.class.isAssignableFrom(type)
                || boolean.class.isAssignableFrom(type)) {
            return "boolean";
        } else if (UUID.class.isAssignableFrom(type)) {
            return "uuid";
        } else if (List.class.isAssignableFrom(type)) {
            return "list";
        } else if (Properties.class.isAssignableFrom(type)
                || Map.class.isAssignableFrom(type)) {

            return "map<varchar,varchar>";

        } else if (String.class.isAssignableFrom(type)) {
            return "varchar";
        } else if (Date.class.isAssignableFrom(type)) {
            return "varchar";
        } else {
            return "varchar";
        }
    }

    /**
     * Maps a Java field type to a CQL type from its raw class. A type variable or wildcard has no
     * raw class and throws IllegalArgumentException. The if-chain order decides overlaps:
     * Properties is also a Map, so both give map<varchar,varchar>.
     */
    private static DataType getCassandraType(Type type) {
        Class clazz;
        if (type instanceof Class) {
            clazz = (Class) type;
        } else if (type instanceof ParameterizedType) {
            clazz = (Class) ((ParameterizedType) type).getRawType();

        } else {
            throw new IllegalArgumentException(type.getTypeName());
        }

        // A primitive class such as int.class is assignable only from itself, so each primitive is
        // paired with its boxed class.
        if (Integer.class.isAssignableFrom(clazz)
                || int.class.isAssignableFrom(clazz)) {
            return cint();
        } else if (BigDecimal.class.isAssignableFrom(clazz)) {
            return decimal();
        } else if (Long.class.isAssignableFrom(clazz)
                || long.class.isAssignableFrom(clazz)) {
            return bigint();
        } else if (Float.class.isAssignableFrom(clazz)
                || float.class.isAssignableFrom(clazz)) {
            return cfloat();
        } else if (Boolean.class.isAssignableFrom(clazz)
                || boolean.class.isAssignableFrom(clazz)) {
            return cboolean();
        } else if (UUID.class.isAssignableFrom(clazz)) {
            return uuid();
        } else if (String.class.isAssignableFrom(clazz)) {
            return varchar();
        } else if (Properties.class.isAssignableFrom(clazz)
                || Map.class.isAssignableFrom(clazz)) {
            return map(varchar(), varchar());
        } else if (List.class.isAssignableFrom(clazz)) {
            // Lists recurse on their element type, e.g. List<Integer> gives list<int>.
            return getCommonCassandraList(type);
        } else if (Date.class.isAssignableFrom(clazz)) {
            // Dates are stored as text, which matches the string mapper used for them in the
            // Lucene index.
            return varchar();

        } else if (customTypes.containsKey(clazz)) {
            String udtName = customTypes.get(clazz).name();
            // A custom type marks a UDT; getCommonCassandraList tests for it to signal a list of
            // UDTs.
            return custom(udtName);

        } else {
            // Any class not listed above, including an unregistered bean, stops DDL generation
            // with this exception.
            throw new UnsupportedCassandraIndexTypeException("Unknown index type: " + clazz.toString());
        }
    }

    /**
     * Returns list<element type>, or null when the element is a UDT, which is the signal both DDL
     * generators check to call getUdtCassandraList. A raw List, without a type argument, throws
     * IllegalArgumentException.
     */
    private static DataType getCommonCassandraList(Type type) {
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalArgumentException("ParametrizedType expected: " + type);
        }

        ParameterizedType parameterizedType = (ParameterizedType) type;
        if (parameterizedType.getActualTypeArguments().length != 1) {
            throw new IllegalArgumentException("generic's type count != 1");
        }

        Type paramType = parameterizedType.getActualTypeArguments()[0];

        DataType dt = getCassandraType(paramType);

        // Example: List<Address> with Address registered maps its element to custom("address"), so
        // null is returned instead of list(custom).
        return (dt instanceof DataType.CustomType) ? null : list(dt);
    }

    /**
     * Only a List<T> with T a registered UDT yields a frozen T; a raw list, a non-UDT element or
     * any other class throws.
     */
    private static UDTType getUdtCassandraList(Type type) {
        Class clazz;
        if (type instanceof Class) {
            clazz = (Class) type;
        } else if (type instanceof ParameterizedType) {
            clazz = (Class) ((ParameterizedType) type).getRawType();
        } else {
            throw new IllegalArgumentException(type.getTypeName());
        }

        if (List.class.isAssignableFrom(clazz)) {
            if (!(type instanceof ParameterizedType)) {
                throw new IllegalArgumentException("ParametrizedType expected: " + type);
            }

            ParameterizedType parameterizedType = (ParameterizedType) type;
            if (parameterizedType.getActualTypeArguments().length != 1) {
                throw new IllegalArgumentException("generic's type count != 1");
            }

            Type paramType = parameterizedType.getActualTypeArguments()[0];
            Class paramClazz;
            if (paramType instanceof Class) {
                paramClazz = (Class) paramType;
            } else if (paramType instanceof ParameterizedType) {
                // An element type that is itself generic is reduced to its raw class before the
                // registry lookup.
                paramClazz = (Class) ((ParameterizedType) paramType).getRawType();
            } else {
                throw new IllegalArgumentException(paramType.getTypeName());
            }

            if (customTypes.containsKey(paramClazz)) {
                String udtName = customTypes.get(paramClazz).name();
                return SchemaBuilder.frozen(udtName);
            }
        }

        throw new UnsupportedCassandraIndexTypeException("Unknown index type: " + clazz.toString());
    }

    /**
     * Return Lucene index type mapper for given type
     *
     * @param type
     * @return Mapper
     */
    private static Mapper getIndexTypeMapper(Class type) {
        if (Integer.class.isAssignableFrom(type)
                || int.class.isAssignableFrom(type)) {
            return Builder.integerMapper();
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            return Builder.bigDecimalMapper();
        } else if (Long.class.isAssignableFrom(type)
                || long.class.isAssignableFrom(type)) {
            return Builder.bigIntegerMapper();
        } else if (Float.class.isAssignableFrom(type)
                || float.class.isAssignableFrom(type)) {
            return Builder.floatMapper();
        } else if (String.class.isAssignableFrom(type)) {
            return Builder.stringMapper();
        } else if (UUID.class.isAssignableFrom(type)) {
            return Builder.uuidMapper();
        } else if (Boolean.class.isAssignableFrom(type)
                || boolean.class.isAssignableFrom(type)) {
            return Builder.booleanMapper();
        } else if (Properties.class.isAssignableFrom(type)
                || Map.class.isAssignableFrom(type)) {
            throw new UnsupportedCassandraIndexTypeException("Map or Properties classes not supported");
        } else if (Date.class.isAssignableFrom(type)) {
            return Builder.stringMapper();
        } else {
            throw new UnsupportedCassandraIndexTypeException("Unknown index type: " + type.toString());
        }
    }


    /**
     * Converts lowerCamel to lower_underscore, e.g. "createdAt" becomes "created_at"; every column
     * and mapper name in this class passes through here.
     */
    public static String toCassandraColumnName(String javaField) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, javaField);
    }

    /**
     * Reverse of toCassandraColumnName, e.g. "created_at" becomes "createdAt".
     */
    private static String fromCassandraColumnName(String cassandraField) {
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, cassandraField);
    }

    /**
     * Sorts UDT classes by how many UDT fields they hold, nested ones included, fewest first. For
     * example, Address with 0 such fields comes before Person with 1 Address field, and a type
     * holding a List<Person> (2) comes after both. A type always counts more than each type it
     * holds; other ties keep no particular order, because the keys come from a HashMap.
     */
    static List<Class<?>> orderUdt(Map<Class<?>, UDT> customTypes) {

        // The list is built from the key set so that it holds each UDT class once, ready to sort.
        List<Class<?>> orderedItems = new ArrayList(customTypes.keySet());
        // Counts are computed once per class before sorting, so the comparator does not repeat the
        // reflection for every comparison.
        Map<Class<?>, Integer> counter = new HashMap<>();
        for (Class t : customTypes.keySet()) {
            counter.put(t, countNestedUdts(t, customTypes));
        }

        Collections.sort(orderedItems, (o1, o2) -> {
            // Subtracting the counts is enough here because they are small non-negative numbers,
            // so the difference cannot overflow.
            return counter.get(o1) - counter.get(o2);
        });

        return orderedItems;
    }

    /**
     * Counts fields whose declared class, or List element class, is itself a UDT, plus what that
     * UDT counts in turn.
     */
    private static int countNestedUdts(Class type, Map<Class<?>, UDT> customTypes) {
        // Only non-static fields declared on the class itself are counted, the same fields
        // generateTypeDDL turns into columns.
        int counter = 0;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class nested = field.getType();
            // For a List field the first type argument, when it is a plain class, is what gets
            // checked; List<Address> therefore counts like an Address field.
            if (List.class.isAssignableFrom(nested) && field.getGenericType() instanceof ParameterizedType
                    && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] instanceof Class) {
                nested = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            }

            if (customTypes.containsKey(nested)) {

                // Each UDT field adds one plus its own nested count, e.g. a Person with one
                // Address (0) counts 1, and a type holding List<Person> counts 1 + 1 = 2.
                counter += 1 + countNestedUdts(nested, customTypes);
            }
        }
        return counter;
    }

    /**
     * A read-only view over the live map, so it reflects any later InitTables call rather than
     * being a snapshot.
     */
    static Map<Class<?>, UDT> getCustomTypesView() {
        return Collections.unmodifiableMap(customTypes);
    }
}

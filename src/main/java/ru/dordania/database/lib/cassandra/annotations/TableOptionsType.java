/*
 * Kinds of table option; clustering order is the only one defined.
 */
package ru.dordania.database.lib.cassandra.annotations;

public enum TableOptionsType {
    CLUSTERING_ORDER,
}

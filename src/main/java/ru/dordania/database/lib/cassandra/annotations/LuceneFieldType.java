/*
 * The four kinds a LuceneField can declare; AUTO is its default.
 */
package ru.dordania.database.lib.cassandra.annotations;

public enum LuceneFieldType {
	AUTO, STRING, NUMERIC, DATE
}

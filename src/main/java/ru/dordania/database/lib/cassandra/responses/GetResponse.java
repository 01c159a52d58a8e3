/*
 * Immutable holder for one value of type T, which may be null.
 */
package ru.dordania.database.lib.cassandra.responses;

public class GetResponse<T> {
    private final T value;

    public GetResponse(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}

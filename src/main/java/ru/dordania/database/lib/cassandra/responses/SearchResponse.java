package ru.dordania.database.lib.cassandra.responses;

import java.util.List;

/**
 * Holds the objects a search found; getValue returns them in the order the rows came back.
 */
public class SearchResponse<T> extends GetResponse<List<T>> {
    public SearchResponse(List<T> values) {
        super(values);
    }
}

package ru.dordania.database.lib.cassandra.responses;

import com.datastax.driver.core.ResultSet;

/**
 * The ResultSet is not kept, so this carries no row data.
 */
public class PutResponse {
    public PutResponse(ResultSet rs) {
        // Well, nothing to do here right now
    }
}

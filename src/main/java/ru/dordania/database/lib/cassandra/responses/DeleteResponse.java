package ru.dordania.database.lib.cassandra.responses;

import com.datastax.driver.core.ResultSet;

/**
 * The ResultSet is not kept, so this carries no row data.
 */
public class DeleteResponse {
    public DeleteResponse(ResultSet rs) {
        // Well, nothing to do here right now
    }
}

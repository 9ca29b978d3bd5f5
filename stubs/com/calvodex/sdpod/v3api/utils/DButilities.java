// Stand-in for the help-desk server's query helper: one value of a query's first row.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

public class DButilities {
    private static final DButilities INSTANCE = new DButilities();

    protected DButilities() {
    }

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** Column columnIndex (from 1) of the query's first row as a long; 0 when there is none or it is null. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get(query).getRow(query.getTableName());
        Object value = row == null ? null : new ArrayList<>(row.getValues().values()).get(columnIndex - 1);
        return value == null ? 0 : ((Number) value).longValue();
    }
}

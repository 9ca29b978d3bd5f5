// Stand-in for the persistence layer's update query.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    /** The UPDATE statement with ? for each value, the values appended to params in order. */
    String toSql(List<Object> params);
}

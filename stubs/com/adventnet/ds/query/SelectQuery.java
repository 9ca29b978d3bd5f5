// Stand-in for the persistence layer's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);

    String getTableName();

    /** The SELECT statement with ? for each value, the values appended to params in order. */
    String toSql(List<Object> params);
}

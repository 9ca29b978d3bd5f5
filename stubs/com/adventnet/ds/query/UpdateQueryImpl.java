// Stand-in for the persistence layer's update query: sets columns of the rows of one table that match (all when no criteria).
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final LinkedHashMap<String, Object> updates = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updates.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public String toSql(List<Object> params) {
        params.addAll(updates.values());
        String sql = "UPDATE " + Table.quote(tableName) + " SET "
                + updates.keySet().stream().map(c -> Table.quote(c) + " = ?").collect(Collectors.joining(", "));
        return criteria == null ? sql : sql + " WHERE " + criteria.toSql(params);
    }
}

// Stand-in for the persistence layer's select query: the chosen columns (all when none) of one table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public String getTableName() {
        return table.getTableName();
    }

    public String toSql(List<Object> params) {
        String select = columns.isEmpty() ? "*" : columns.stream().map(Column::toSql).collect(Collectors.joining(", "));
        String sql = "SELECT " + select + " FROM " + Table.quote(getTableName());
        return criteria == null ? sql : sql + " WHERE " + criteria.toSql(params);
    }
}

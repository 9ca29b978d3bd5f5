// Stand-in for the persistence layer's column reference, optionally under MAX or COUNT.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;
    private final String function;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, null);
    }

    private Column(String tableName, String columnName, String function) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.function = function;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column maximum() {
        return new Column(tableName, columnName, "MAX");
    }

    public Column count() {
        return new Column(tableName, columnName, "COUNT");
    }

    public String getTableName() {
        return tableName;
    }

    public String toSql() {
        String sql = (tableName == null ? "" : Table.quote(tableName) + ".") + Table.quote(columnName);
        return function == null ? sql : function + "(" + sql + ")";
    }
}

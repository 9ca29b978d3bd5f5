// Stand-in for the persistence layer's table reference in a query.
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /** Quotes an identifier, so that names keep their case and a column may be called TO. */
    public static String quote(String name) {
        return "\"" + name + "\"";
    }
}

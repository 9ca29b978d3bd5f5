// Stand-in for the persistence layer's row: one table's column values by column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;

public class Row {
    private final String tableName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public LinkedHashMap<String, Object> getValues() {
        return values;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}

// Stand-in for the persistence layer's data object: the rows read from, or to be written to, the database.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) throws DataAccessException {
        rows.add(row);
    }

    public List<Row> getRows() {
        return rows;
    }

    public Iterator getRows(String tableName) {
        return rows.stream().filter(r -> r.getTableName().equals(tableName)).iterator();
    }

    public Row getRow(String tableName) {
        Iterator rows = getRows(tableName);
        return rows.hasNext() ? (Row) rows.next() : null;
    }

    public int size(String tableName) {
        return (int) rows.stream().filter(r -> r.getTableName().equals(tableName)).count();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}

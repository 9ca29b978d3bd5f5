// Stand-in for the persistence layer's criteria: comparators 0 equal, 1 not equal, 8 in, 9 not in, joined by and.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, -1, this, other);
    }

    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableName();
    }

    /** The condition with ? for each value, the values appended to params in order. */
    public String toSql(List<Object> params) {
        if (left != null) {
            return "(" + left.toSql(params) + " AND " + right.toSql(params) + ")";
        }
        switch (comparator) {
            case 0:
            case 1:
                params.add(value);
                return column.toSql() + (comparator == 0 ? " = ?" : " <> ?");
            case 8:
            case 9:
                Object[] values = (Object[]) value;
                if (values.length == 0) {
                    return comparator == 8 ? "1=0" : "1=1";
                }
                params.addAll(Arrays.asList(values));
                return column.toSql() + (comparator == 8 ? " IN (" : " NOT IN (")
                        + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }
}

// Stand-in for the help-desk server's cache: values by key, each dropped when one of its tables is written.
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheUtil {
    private static final Map<String, Object> VALUES = new HashMap<>();
    private static final Map<String, List> TABLES = new HashMap<>();

    public static synchronized Object getFromCache(String key) {
        return VALUES.get(key);
    }

    public static synchronized void addToCache(String key, Object value, List tables) {
        VALUES.put(key, value);
        TABLES.put(key, tables);
    }

    /** Called by the persistence stand-in whenever it writes the table. */
    public static synchronized void tableWritten(String tableName) {
        TABLES.values().removeIf(tables -> tables.contains(tableName));
        VALUES.keySet().retainAll(TABLES.keySet());
    }
}

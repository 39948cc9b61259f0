/*
 * Read-only map from foreign-id column names in app rows to the tables they reference. SyncManager
 * scans each row with it to find cross-table references.
 */
package com.soltavia.apiarybook.sync.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IdTableMap {

    /**
     * Wrapped unmodifiable, so any put throws UnsupportedOperationException.
     */
    public final static Map<String, String> ID_TABLE_MAP = buildIdTableMap();

    private static Map<String, String> buildIdTableMap() {
        Map<String, String> tmpMap = new HashMap<>();
        tmpMap.put("apiaryid", "apiaries");
        tmpMap.put("hiveid", "hives");
        tmpMap.put("fileid", "files");
        tmpMap.put("queenid", "queens");
        tmpMap.put("hivequeenid", "hivequeens");
        tmpMap.put("rearingid", "rearings");
        return Collections.unmodifiableMap(tmpMap);
    }
}

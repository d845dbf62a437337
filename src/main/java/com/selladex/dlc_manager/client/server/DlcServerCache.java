package com.selladex.dlc_manager.client.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last server info fetched per server key, kept in memory for the session. */
public final class DlcServerCache {
    /**
     * A concurrent map, so puts from several threads need no lock; one entry per key, and the
     * newest put wins.
     */
    private static final Map<String, DlcServerInfo> INFOS = new ConcurrentHashMap<>();

    private DlcServerCache() {
    }

    public static void put(String key, DlcServerInfo info) {
        // ConcurrentHashMap rejects null keys and values, so a null is ignored instead of
        // throwing.
        if (key == null || info == null) {
            return;
        }
        INFOS.put(key, info);
    }
}

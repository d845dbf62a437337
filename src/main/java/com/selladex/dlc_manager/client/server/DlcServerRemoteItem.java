package com.selladex.dlc_manager.client.server;

import java.util.Map;

/** A remote DLC missing on a server, and its progress while the server downloads it. */
public class DlcServerRemoteItem {
    public String key;
    public String name;
    public Map<String, String> displayNames;
    /**
     * Long counts, so progress past 2 GB fits; divide only when totalBytes is above 0.
     */
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
}

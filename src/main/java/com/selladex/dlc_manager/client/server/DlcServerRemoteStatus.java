package com.selladex.dlc_manager.client.server;

import java.util.List;

/** The state of a server's current remote-download job. */
public class DlcServerRemoteStatus {
    public boolean finished;
    public boolean success;
    /**
     * Gson leaves items null when the reply omits it.
     */
    public List<DlcServerRemoteItem> items;
    public long totalBytes;
    public long downloadedBytes;
    public int totalCount;
    public int completedCount;
}

package com.selladex.dlc_manager.client.server;

import java.util.List;

/** The state of a server's current required-download job; error is the overall failure reason. */
public class DlcServerRequiredStatus {
    public boolean finished;
    public boolean success;
    public String error;
    /**
     * Null when the reply omits it; counts and byte totals then stay 0.
     */
    public List<DlcServerRequiredProgressItem> items;
    public long totalBytes;
    public long downloadedBytes;
    public int totalCount;
    public int completedCount;
}

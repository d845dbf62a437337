package com.selladex.dlc_manager.client.server;

/** Progress of one entry in a server's required-download job. */
public class DlcServerRequiredProgressItem {
    public String id;
    /**
     * This entry's own failure message, separate from the job's overall error.
     */
    public String error;
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
}

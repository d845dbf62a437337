package com.selladex.dlc_manager.client.server;

/** One row of a server folder listing; size is 0 for folders. */
public class DlcServerFileEntry {
    public String name;
    public boolean dir;
    /**
     * A long, so sizes past the int range fit; it stays 0 when the reply omits it.
     */
    public long size;
}

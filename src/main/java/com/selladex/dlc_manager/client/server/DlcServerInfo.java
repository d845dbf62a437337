package com.selladex.dlc_manager.client.server;

import java.util.List;

/** What a DLC server reports about itself: its DLC items, missing downloads and versions. */
public class DlcServerInfo {
    /**
     * Gson leaves fields missing from the reply at their defaults, so items may be null.
     */
    public List<DlcServerItem> items;
    public int remoteMissing;
    public int requiredMissing;
    public boolean hasRequired;
    public String baseVersion;
    public String dlcVersion;
}

package com.selladex.dlc_manager.client.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One required DLC entry of a server; dependencies holds ids of other entries and is never null. */
public class DlcServerRequiredItem {
    public String id;
    public String name;
    public Map<String, String> displayNames;
    public Map<String, String> tips;
    public boolean inList;
    public boolean hidden;
    public boolean applied;
    public boolean hasFile;
    public boolean needsApply;
    /**
     * The initial list holds only for items built in code; fetchRequiredList restores it after a
     * reply with an explicit null.
     */
    public List<String> dependencies = new ArrayList<>();
}

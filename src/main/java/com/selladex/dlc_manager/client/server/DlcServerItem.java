package com.selladex.dlc_manager.client.server;

import java.util.List;
import java.util.Map;

/**
 * One DLC item on a server. {@code enabled} is its applied state; {@code path} is its folder
 * relative to the server's DLC root ("" for the root). An apply request carries only id and enabled.
 */
public class DlcServerItem {
    public String id;
    public boolean enabled;
    public String type;
    public String name;
    public Map<String, String> displayNames;
    public Map<String, String> tips;
    public String identifier;
    /**
     * Unlike DlcServerRequiredItem, nothing fills these lists in, so they are null when the reply
     * omits them.
     */
    public List<String> dependencies;
    public List<String> conflicts;
    public boolean alarm;
    public String path;
}

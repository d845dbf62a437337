package com.selladex.dlc_manager.client.server;

import java.util.Locale;

/**
 * One saved DLC server: its DLC-server address and password, plus the RCON port and password
 * once they have worked. The key is the host alone (trimmed, lower case, IPv6 brackets removed),
 * so a port change keeps the entry's identity. {@code useTcp} is stored as written; the connection
 * always uses TCP.
 */
public class DlcServerEntry {
    public String name;
    public String host;
    public int port;
    public boolean useTcp = true;
    public String password;
    public int rconPort;
    public String rconPassword;

    public String getKey() {
        // A null host gives "", so all entries without a host share one key. Hosts that differ
        // only in case or surrounding spaces share one too.
        String key = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("[") && key.endsWith("]")) {
            key = key.substring(1, key.length() - 1);
        }
        return key;
    }

    /** The name, or the key when the name is blank. */
    public String getDisplayName() {
        return name == null || name.isBlank() ? getKey() : name.trim();
    }
}

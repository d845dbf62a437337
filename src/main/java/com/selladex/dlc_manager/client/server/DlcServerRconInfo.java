package com.selladex.dlc_manager.client.server;

/** A server's own RCON settings (the password itself is never sent). */
public class DlcServerRconInfo {
    public boolean enabled;
    public boolean passwordSet;
    /**
     * The server's own port, which may differ from the rconPort saved in DlcServerEntry.
     */
    public int port;
}

package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;

import java.util.List;

/**
 * A server's update snapshot: versions, the rollback marker, the applied history (oldest first)
 * and the packages waiting in its update folder, plus its pack-release settings.
 */
public class DlcServerUpdateState {
    public String baseVersion;
    public String dlcVersion;
    public String rollbackFrom;
    public String updateGithubRepo;
    public String modpackUrl;
    /**
     * Both lists hold DlcUpdateMeta; either is null when the reply omits it.
     */
    public List<DlcUpdateMeta> history;
    public List<DlcUpdateMeta> updates;
}

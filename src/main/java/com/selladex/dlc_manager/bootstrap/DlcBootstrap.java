package com.selladex.dlc_manager.bootstrap;

import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Start-up of the DLC engine on both sides: reads the settings (writing
 * {@code <configDir>/dlc_manager.json} with the defaults when it does not exist yet) and creates
 * every configured DLC root folder.
 */
public final class DlcBootstrap {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcBootstrap() {
    }

    public static void initializeCore() {
        DlcPathConfig.load();
        // The check runs after load and only writes when the file is missing, so an existing file
        // is never rewritten here, even when load filled in defaults for keys it lacked.
        if (!Files.exists(FabricLoader.getInstance().getConfigDir().resolve("dlc_manager.json"))) {
            DlcPathConfig.save();
        }
        for (Path root : DlcPathConfig.getDlcRoots()) {
            try {
                // A root that cannot be created is logged and skipped, so start-up still creates
                // the other roots.
                Files.createDirectories(root);
            } catch (IOException e) {
                LOGGER.error("[dlc-manager] cannot create DLC root {}", root, e);
            }
        }
        LOGGER.info("[dlc-manager] core ready, DLC roots {}", DlcPathConfig.getDlcRoots());
    }
}

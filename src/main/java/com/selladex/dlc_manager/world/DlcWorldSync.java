package com.selladex.dlc_manager.world;

import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.core.DlcApplier;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;

import org.slf4j.Logger;

/**
 * Keeps the data pack DLC in the world that is being loaded: when a server (integrated or
 * dedicated) starts, enabled data pack DLC are copied into that world's {@code datapacks} folder
 * and disabled ones that the DLC manager put there are taken out, so every world matches the
 * manager, not only the configured data pack roots.
 */
public final class DlcWorldSync {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean registered;

    private DlcWorldSync() {
    }

    public static synchronized void register() {
        // The flag makes repeat calls do nothing, so the listener is added once and the sync runs
        // only once per server start. Being synchronized stops two racing callers from both
        // passing the check.
        if (registered) {
            return;
        }
        registered = true;
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                Path datapacks = server.method_27050(class_5218.field_24186);
                DlcApplier.syncDataPacksInto(datapacks);
            } catch (RuntimeException e) {
                LOGGER.error("[dlc-manager] data pack sync failed at server start", e);
            }
        });
    }
}

/*
 * Common mod entry point that, on initialization, starts platform services, the core bootstrap and
 * world sync in that order. It then registers a "dlcmanager server" command tree. The bare server
 * node and its update, updatemanager and selfupdate children each pass the command source to the
 * matching DlcServerCommandHandlers method.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.bootstrap.DlcBootstrap;
import com.selladex.dlc_manager.platform.FabricPlatformServices;
import com.selladex.dlc_manager.server.DlcServerCommandHandlers;
import com.selladex.dlc_manager.world.DlcWorldSync;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;

public class DlcManager implements ModInitializer {
    public static final String MOD_ID = "dlc_manager";

    @Override
    public void onInitialize() {
        FabricPlatformServices.init();
        DlcBootstrap.initializeCore();
        DlcWorldSync.register();
        // The requires check with level 2 sits on the server node, so its three children,
        // reachable only through it, carry the same gate; each handler's return value becomes the
        // command result.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("dlcmanager")
                        .then(class_2170.method_9247("server")
                                .requires(source -> source.method_9259(2))
                                .executes(ctx -> DlcServerCommandHandlers.handleServerManager(ctx.getSource()))
                                .then(class_2170.method_9247("update")
                                        .executes(ctx -> DlcServerCommandHandlers.handleServerUpdate(ctx.getSource())))
                                .then(class_2170.method_9247("updatemanager")
                                        .executes(ctx -> DlcServerCommandHandlers.handleServerUpdateManager(ctx.getSource())))
                                .then(class_2170.method_9247("selfupdate")
                                        .executes(ctx -> DlcServerCommandHandlers.handleServerSelfUpdate(ctx.getSource())))))
        );
    }
}

package com.selladex.dlc_manager.platform;

import architectury_inject_DLCManagerArchitectury1211_common_a2bf1e5cc7f94da4ab1315bfc91c4d70_ecb7bd5dfa27d98e9893db46d9095e656bcd66c6d7bf0d4e814f0f5171ac6185common365devjar.PlatformMethods;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Backs {@link CrossPlatformRuntime} with Fabric: the loader name from the build's
 * {@code PlatformMethods}, the Minecraft version and mod presence from {@code FabricLoader}, the language from the client's
 * options and the player from the client's player profile. Without a client or a player (a
 * dedicated server, the title screen) the language is {@code en_us} and the player is the
 * offline identity {@code Player} with the offline-mode UUID derived from that name.
 */
public final class FabricPlatformServices implements CrossPlatformRuntime.Services {
    private static final String FALLBACK_LANGUAGE = "en_us";
    private static final String OFFLINE_NAME = "Player";

    private FabricPlatformServices() {
    }

    public static void init() {
        CrossPlatformRuntime.install(new FabricPlatformServices());
    }

    @Override
    public String loaderName() {
        return PlatformMethods.getCurrentTarget();
    }

    @Override
    public String mcVersion() {
        // Throws NoSuchElementException if the loader lists no "minecraft" container.
        return FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString();
    }

    @Override
    public String languageCode() {
        // Without client classes, as on a dedicated server, this lookup fails with a LinkageError
        // such as NoClassDefFoundError. That case falls back to en_us, just like a blank code.
        try {
            String code = class_310.method_1551().field_1690.field_1883;
            return code == null || code.isBlank() ? FALLBACK_LANGUAGE : code;
        } catch (LinkageError | RuntimeException e) {
            return FALLBACK_LANGUAGE;
        }
    }

    @Override
    public String playerName() {
        GameProfile profile = clientProfile();
        // A blank profile name counts as missing and gives the offline name.
        if (profile != null && profile.getName() != null && !profile.getName().isBlank()) {
            return profile.getName();
        }
        return OFFLINE_NAME;
    }

    @Override
    public String playerUuid() {
        GameProfile profile = clientProfile();
        if (profile != null && profile.getId() != null) {
            return profile.getId().toString();
        }
        // Uses the offline-mode scheme: a type-3 (MD5) UUID of "OfflinePlayer:" plus the name, so
        // the same name always gives the same UUID.
        String name = playerName();
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public boolean isModLoaded(String modId) {
        // A null id is reported as not loaded rather than passed to the loader.
        return modId != null && FabricLoader.getInstance().isModLoaded(modId);
    }

    /**
     * Null when there is no client, no player, or the client classes cannot be loaded.
     */
    private static GameProfile clientProfile() {
        try {
            class_310 client = class_310.method_1551();
            return client.field_1724 == null ? null : client.field_1724.method_7334();
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }
}

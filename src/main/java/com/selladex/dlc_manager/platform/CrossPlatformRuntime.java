package com.selladex.dlc_manager.platform;

/**
 * Loader and game facts for the common code, answered by the services the loader module installs
 * ({@link FabricPlatformServices#init()}, which is also called on first use if nothing was
 * installed yet).
 */
public final class CrossPlatformRuntime {
    /**
     * Volatile so that services installed on one thread are seen by every other thread.
     */
    private static volatile Services services;

    private CrossPlatformRuntime() {
    }

    /** What a loader module supplies. */
    public interface Services {
        String loaderName();

        String mcVersion();

        String languageCode();

        String playerName();

        String playerUuid();

        boolean isModLoaded(String modId);
    }

    public static void install(Services implementation) {
        services = implementation;
    }

    /**
     * Installs the Fabric services when nothing was installed, including after install(null). Two
     * threads racing here may each install an instance; FabricPlatformServices holds no state, so
     * the instances behave the same.
     */
    private static Services services() {
        Services current = services;
        if (current == null) {
            FabricPlatformServices.init();
            current = services;
        }
        return current;
    }

    /** The loader filter for mod sites, e.g. "fabric". */
    public static String loaderName() {
        return services().loaderName();
    }

    /** The Minecraft version, e.g. "1.21.1". */
    public static String mcVersion() {
        return services().mcVersion();
    }

    /** The client's language code such as "en_us" ("en_us" where there is no client). */
    public static String languageCode() {
        return services().languageCode();
    }

    public static String playerName() {
        return services().playerName();
    }

    /** The player's UUID in its usual text form. */
    public static String playerUuid() {
        return services().playerUuid();
    }

    public static boolean isModLoaded(String modId) {
        return services().isModLoaded(modId);
    }
}

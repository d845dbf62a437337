/*
 * showPrompt sets the session flag before opening the screen, so isPrompted stays true after the
 * prompt closes; callers can check it to prompt once per run.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Opens the update screens; remembers in memory whether the update prompt was shown this session. */
public final class DlcUpdateClient {
    /**
     * Volatile so a check running on another thread sees the flag; nothing shown ever resets it.
     */
    private static volatile boolean prompted;

    private DlcUpdateClient() {
    }

    public static void openUpdateManager(class_437 parent) {
        class_310.method_1551().method_1507(new DlcUpdateManagerScreen(parent));
    }

    public static void showPrompt(class_437 parent, DlcUpdateService.UpdateCheckResult result) {
        markPrompted();
        class_310.method_1551().method_1507(new DlcUpdatePromptScreen(parent, result));
    }

    public static boolean isPrompted() {
        return prompted;
    }

    public static void markPrompted() {
        prompted = true;
    }
}

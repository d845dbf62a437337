/*
 * Client entry point that adds DLC manager buttons to menu screens and client-side /dlcmanager
 * commands, forwarding most behaviour to DlcClientRuntime. A screen-init hook puts a server
 * manager button on class_433 screens. On class_442 title screens it adds the manager, update icon
 * and notice buttons, wires the notice panel's rendering and mouse events, and lays the buttons
 * out. Layout runs at init and again on the next client tick through pendingAlignScreen, if that
 * screen is still shown. The same tick handler syncs enabled resource packs once, the first time a
 * player is present. Buttons are located by the translation key of their label.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.DlcClientRuntime;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.slf4j.Logger;

public class DlcManagerClient implements ClientModInitializer {
    /**
     * Set once a player exists and the sync is queued; nothing in this class clears it, so the
     * pack sync runs at most once per client run.
     */
    private static boolean resourcePackSynced = false;
    /**
     * Title screen waiting for its second layout pass; written at init and cleared by the next
     * end-of-tick, whether or not that screen is still current.
     */
    private static class_437 pendingAlignScreen = null;
    private static volatile boolean startupCheckRunning = false;
    private static volatile boolean selfUpdatePrompted = false;
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        DlcUpdateService.ensureUpdateDir();
        // Bare /dlcmanager opens the manager and each literal child opens one screen; every branch
        // returns 1 and none requires a permission level, unlike the server-side tree.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("dlcmanager")
                        .executes(ctx -> {
                            openManagerFromCommand();
                            return 1;
                        })
                        .then(ClientCommandManager.literal("selfupdate")
                                .executes(ctx -> {
                                    openSelfUpdateFromCommand();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("updatemanager")
                                .executes(ctx -> {
                                    openUpdateManagerFromCommand();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("update")
                                .executes(ctx -> {
                                    openUpdatePromptFromCommand();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("server")
                                .executes(ctx -> {
                                    openServerManagerFromCommand();
                                    return 1;
                                }))
        ));
        // Runs after every screen init, including re-inits of the same screen, so each add below
        // first checks whether its button is already present.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_433) {
            // The server manager button is only offered when DlcClientRuntime allows it.
            if (!canOpenServerManager()) {
                return;
            }
                // A button already carrying this key means this screen was set up before, so a
                // second one is not added on re-init.
                if (findButtonByKey(screen, "dlc_manager.server.manage") != null) {
                    return;
                }
                // The feedback button, if present, is hidden and its slot taken over
                class_339 anchor = findButtonByKey(screen, "menu.sendFeedback");
                if (anchor == null) {
                    anchor = findButtonByKey(screen, "menu.feedback");
                }
                if (anchor != null) {
                    // Hiding happens before the fallbacks, so a mods or options button found next
                    // stays visible.
                    anchor.field_22764 = false;
                    anchor.field_22763 = false;
                }
                if (anchor == null) {
                    anchor = findButtonByKey(screen, "menu.mods");
                }
                if (anchor == null) {
                    anchor = findButtonByKey(screen, "menu.options");
                }
                // Fallback when no anchor exists is a centred 200x20 button, e.g. on a 427x240
                // screen x = 213 - 100 = 113 and y = 60 + 120 = 180.
                int x = screen.field_22789 / 2 - 100;
                int y = screen.field_22790 / 4 + 120;
                int w = 200;
                int h = 20;
                if (anchor != null) {
                    // The feedback keys are searched again because the anchor alone does not say
                    // which lookup found it; a feedback anchor's slot is copied exactly.
                    if (findButtonByKey(screen, "menu.sendFeedback") != null
                            || findButtonByKey(screen, "menu.feedback") != null) {
                        x = anchor.method_46426();
                        y = anchor.method_46427();
                        w = anchor.method_25368();
                        h = anchor.method_25364();
                    } else if (anchor == findButtonByKey(screen, "menu.mods")) {
                        int gap = 4;
                        int originalWidth = anchor.method_25368();
                        int halfWidth = Math.max(20, (originalWidth - gap) / 2);
                        anchor.method_25358(halfWidth);
                        x = anchor.method_46426() + halfWidth + gap;
                        y = anchor.method_46427();
                        w = Math.max(20, originalWidth - halfWidth - gap);
                        h = anchor.method_25364();
                    } else {
                        x = anchor.method_46426();
                        y = anchor.method_46427() + anchor.method_25364() + 4;
                        w = anchor.method_25368();
                        h = anchor.method_25364();
                    }
                }
                // The label is a translatable key so findButtonByKey can detect this button on the
                // next init.
                class_4185 button = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.server.manage"),
                        btn -> openServerManagerFromIngame(screen)
                ).method_46434(x, y, w, h).method_46431();
                Screens.getButtons(screen).add(button);
            }
            // Everything below applies only to class_442, handled here as the title screen.
            if (!(screen instanceof class_442)) {
                return;
            }
            int x = screen.field_22789 / 2 - 100;
            // Default slot for the main manager button is centred at height / 4 + 80, e.g. y = 140
            // on a 240-high screen; alignTitleButtons later moves it.
            int y = screen.field_22790 / 4 + 32 + 48;
            int w = 200;
            int h = 20;
            class_4185 button = class_4185.method_46430(
                    class_2561.method_43471("dlc_manager.title"),
                    btn -> {
                        // A fresh manager screen with the title screen as parent is built per
                        // click; if DlcRemoteManager.tryShowFromManager returns true, the local
                        // screen is not opened.
                        class_437 managerScreen = new DlcMaLiLibScreen(screen);
                        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                            return;
                        }
                        class_310.method_1551().method_1507(managerScreen);
                    }
            ).method_46434(x, y, w, h).method_46431();
            // Square 20-wide icon button placed 4 pixels right of the main button by default.
            class_4185 updateButton = class_4185.method_46430(
                    class_2561.method_43471("dlc_manager.update.import_icon"),
                    btn -> DlcUpdateClient.openUpdateManager(screen)
            ).method_46434(x + w + 4, y, 20, h).method_46431();
            // Notice width is the label's text width plus 8, never below 48; the default is the
            // bottom-right corner with an 8 pixel margin, and computeNoticeButtonPosition returns
            // the {x, y} pair actually used.
            int noticeWidth = Math.max(48, class_310.method_1551().field_1772.method_27525(class_2561.method_43471("dlc_manager.notice")) + 8);
            int noticeHeight = 20;
            int noticeDefaultX = screen.field_22789 - noticeWidth - 8;
            int noticeDefaultY = screen.field_22790 - noticeHeight - 8;
            int[] noticePos = DlcPathConfig.computeNoticeButtonPosition(
                    screen.field_22789,
                    screen.field_22790,
                    noticeWidth,
                    noticeHeight,
                    noticeDefaultX,
                    noticeDefaultY
            );
            class_4185 noticeButton = class_4185.method_46430(
                    class_2561.method_43471("dlc_manager.notice"),
                    btn -> DlcClientRuntime.openNoticeFromTitle(screen)
            ).method_46434(noticePos[0], noticePos[1], noticeWidth, noticeHeight).method_46431();
            // All three buttons are built on each init but only added when absent and, for the
            // update and notice buttons, when their settings allow.
            if (!hasDlcButton(screen)) {
                Screens.getButtons(screen).add(button);
            }
                if (DlcPathConfig.isTitleUpdateButtonShown()
                    && DlcPathConfig.isUpdateManagerOn()
                        && findButtonByKey(screen, "dlc_manager.update.import_icon") == null) {
                Screens.getButtons(screen).add(updateButton);
            }
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton()
                    && findButtonByKey(screen, "dlc_manager.notice") == null) {
                Screens.getButtons(screen).add(noticeButton);
            }
            // Listeners are registered on this screen instance; each allow callback returns the
            // negation of the panel handler, so an event the panel consumes is cancelled for the
            // rest of the screen.
            if (DlcClientRuntime.shouldShowMainMenuNoticePanel()) {
                ScreenEvents.afterRender(screen).register((currentScreen, guiGraphics, mouseX, mouseY, delta) ->
                        DlcClientRuntime.renderTitleNoticePanel(currentScreen, guiGraphics, mouseX, mouseY)
                );
                ScreenMouseEvents.allowMouseClick(screen).register((currentScreen, mouseX, mouseY, mouseButton) ->
                        !DlcClientRuntime.handleTitleNoticePanelClick(currentScreen, mouseX, mouseY, mouseButton)
                );
                ScreenMouseEvents.allowMouseScroll(screen).register((currentScreen, mouseX, mouseY, horizontalAmount, verticalAmount) ->
                        !DlcClientRuntime.handleTitleNoticePanelScroll(currentScreen, mouseX, mouseY, horizontalAmount, verticalAmount)
                );
                ScreenMouseEvents.allowMouseRelease(screen).register((currentScreen, mouseX, mouseY, mouseButton) ->
                        !DlcClientRuntime.handleTitleNoticePanelRelease(currentScreen, mouseX, mouseY, mouseButton)
                );
            }
            // First layout pass; the deferred pass on the next tick catches buttons added after
            // this hook.
            alignTitleButtons(screen);
            // Re-align on the next tick, once other mods have added their buttons
            pendingAlignScreen = screen;
            // Runs after the buttons are added and laid out, then hands the screen to the
            // startup-check routine.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(screen);
            runStartupChecksAsync(screen);
        });

        // End-of-tick handler: finishes the deferred title layout, then performs the one-time pack
        // sync.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (pendingAlignScreen != null) {
                // Aligning is skipped if that screen is no longer current, and the pending slot is
                // cleared either way, so each init gets at most one extra pass.
                if (client.field_1755 == pendingAlignScreen) {
                    alignTitleButtons(pendingAlignScreen);
                }
                pendingAlignScreen = null;
            }
            if (resourcePackSynced) {
                return;
            }
            // Until field_1724 is set the flag stays false, so later ticks try again.
            if (client.field_1724 == null) {
                return;
            }
            // The flag is set before the sync is handed to client.execute, so later ticks do not
            // queue it again.
            resourcePackSynced = true;
            client.execute(DlcManagerClient::syncEnabledResourcePacks);
        });
    }

    private static void runStartupChecksAsync(class_437 screen) {
        DlcClientRuntime.runStartupChecksAsync(screen);
    }

    /**
     * Scans the screen's button list for a label with the manager's title key; used to avoid
     * adding the main button twice.
     */
    private static boolean hasDlcButton(class_437 screen) {
        for (class_339 widget : Screens.getButtons(screen)) {
            if (widget.method_25369().method_10851() instanceof class_2588 contents) {
                if ("dlc_manager.title".equals(contents.method_11022())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class_339 findRealmsButton(class_437 screen) {
        return findRealmsButton(screen.method_25396());
    }

    /**
     * Returns the first child widget labelled with a realms key, or null; non-widget children and
     * literal labels are skipped.
     */
    private static class_339 findRealmsButton(List<? extends class_364> listeners) {
        for (class_364 child : listeners) {
            if (child instanceof class_339 widget && isRealmsButton(widget)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Matches the menu.online or menu.realms translation key; any other text contents never match.
     */
    private static boolean isRealmsButton(class_339 widget) {
        if (widget.method_25369().method_10851() instanceof class_2588 contents) {
            String key = contents.method_11022();
            return "menu.online".equals(key) || "menu.realms".equals(key);
        }
        return false;
    }

    private static class_339 findButtonByKey(class_437 screen, String key) {
        return findButtonByKey(screen.method_25396(), key);
    }

    /**
     * Linear scan in child order returning the first widget whose label is translatable text with
     * exactly this key; null means absent to every caller.
     */
    private static class_339 findButtonByKey(List<? extends class_364> listeners, String key) {
        for (class_364 child : listeners) {
            if (child instanceof class_339 widget
                    && widget.method_25369().method_10851() instanceof class_2588 contents
                    && key.equals(contents.method_11022())) {
                return widget;
            }
        }
        return null;
    }

    /**
     * This and the following open wrappers forward straight to DlcClientRuntime with no logic of
     * their own.
     */
    private static boolean canOpenServerManager() {
        return DlcClientRuntime.canOpenServerManager();
    }

    private static void openManagerFromCommand() {
        DlcClientRuntime.openManagerFromCommand();
    }

    private static void openSelfUpdateFromCommand() {
        DlcClientRuntime.openSelfUpdateFromCommand();
    }

    private static void openUpdateManagerFromCommand() {
        DlcClientRuntime.openUpdateManagerFromCommand();
    }

    private static void openUpdatePromptFromCommand() {
        DlcClientRuntime.openUpdatePromptFromCommand();
    }

    private static void openServerManagerFromCommand() {
        DlcClientRuntime.openServerManagerFromCommand();
    }

    /**
     * Tries the modmenu.title, menu.mods and fml.menu.mods keys in that order and returns the
     * first found, or null.
     */
    private static class_339 findModsButton(class_437 screen) {
        class_339 widget = findButtonByKey(screen, "modmenu.title");
        if (widget != null) {
            return widget;
        }
        widget = findButtonByKey(screen, "menu.mods");
        if (widget != null) {
            return widget;
        }
        return findButtonByKey(screen, "fml.menu.mods");
    }

    private static void openServerManagerFromIngame(class_437 parent) {
        DlcClientRuntime.openServerManagerFromIngame(parent);
    }

    /**
     * Only Y coordinates change here; X positions and sizes are left alone.
     */
    private static void moveBottomRow(class_437 screen, int targetY) {
        class_339 optionsWidget = findButtonByKey(screen, "menu.options");
        if (optionsWidget != null) {
            // Move every widget sharing the options button's row
            int currentY = optionsWidget.method_46427();
            for (class_364 child : screen.method_25396()) {
                // Widgets within 1 pixel of the options button's Y count as the same row.
                if (child instanceof class_339 widget && Math.abs(widget.method_46427() - currentY) <= 1) {
                    widget.method_46419(targetY);
                }
            }
            return;
        }
        // Without an options button each listed key is moved on its own, and keys with no button
        // are skipped.
        for (String key : new String[]{"menu.options", "menu.quit", "options.language", "options.accessibility"}) {
            class_339 widget = findButtonByKey(screen, key);
            if (widget != null) {
                widget.method_46419(targetY);
            }
        }
    }

    /**
     * Hides the realms button, then places the manager button, the mods button if any, and the
     * update icon on the row below multiplayer; after hiding realms it returns early when no
     * manager button exists.
     */
    private static void alignTitleButtons(class_437 screen) {
        class_339 realmsWidget = findRealmsButton(screen);
        class_339 multiplayerWidget = findButtonByKey(screen, "menu.multiplayer");
        class_339 modsWidget = findModsButton(screen);
        class_339 dlcWidget = findButtonByKey(screen, "dlc_manager.title");
        class_339 updateWidget = findButtonByKey(screen, "dlc_manager.update.import_icon");

        if (realmsWidget != null) {
            realmsWidget.field_22764 = false;
            realmsWidget.field_22763 = false;
        }

        if (dlcWidget == null) {
            return;
        }

        // Defaults when neither multiplayer nor realms is present: a centred 200x20 row at height
        // / 4 + 48, with a step of 24.
        int rowStep = 24;
        int rowGap = 4;
        int rowX = screen.field_22789 / 2 - 100;
        int rowY = screen.field_22790 / 4 + 48;
        int rowW = 200;
        int rowH = 20;
        // With an anchor the row copies its x, width and height and starts 2 pixels below it, e.g.
        // multiplayer at y = 100 with height 20 gives rowY = 122 and rowStep = 24.
        class_339 anchor = multiplayerWidget != null ? multiplayerWidget : realmsWidget;
        if (anchor != null) {
            rowGap = 2;
            rowStep = anchor.method_25364() + 4;
            rowX = anchor.method_46426();
            rowW = anchor.method_25368();
            rowH = anchor.method_25364();
            rowY = anchor.method_46427() + anchor.method_25364() + rowGap;
            // With only realms present, the row takes realms' own slot, since realms was hidden
            // above.
            if (anchor == realmsWidget && multiplayerWidget == null) {
                rowY = anchor.method_46427();
            }
        }

        // computeTitleButtonPosition receives the computed row as defaults and returns the {x, y}
        // actually used.
        int[] pos = DlcPathConfig.computeTitleButtonPosition(screen.field_22789, screen.field_22790, rowW, rowH, rowX, rowY);
        rowX = pos[0];
        rowY = pos[1];

        // With a mods button, it and the manager button split the row, e.g. rowW 200 gives
        // halfWidth 98, mods at rowX and the manager at rowX + 102, both 98 wide; the 40 floor
        // applies on narrow rows.
        if (modsWidget != null) {
            int gap = 4;
            int halfWidth = Math.max(40, (rowW - gap) / 2);
            int iconGap = 4;
            int iconWidth = 20;
            modsWidget.method_46421(rowX);
            modsWidget.method_46419(rowY);
            modsWidget.method_25358(halfWidth);
            modsWidget.method_53533(rowH);
            int dlcX = rowX + halfWidth + gap;
            int dlcWidth = halfWidth;
            if (updateWidget != null) {
                // The update icon defaults to 4 pixels right of the manager button, e.g. rowX +
                // 102 + 98 + 4 = rowX + 204, or 24 pixels left of its start when configured;
                // computeTitleUpdateButtonPosition may move it.
                int defaultUpdateX = dlcX + dlcWidth + iconGap;
                if (DlcPathConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = dlcX - iconGap - iconWidth;
                }
                int[] updatePos = DlcPathConfig.computeTitleUpdateButtonPosition(
                        screen.field_22789,
                        screen.field_22790,
                        iconWidth,
                        rowH,
                        defaultUpdateX,
                        rowY
                );
                updateWidget.method_25358(iconWidth);
                updateWidget.method_53533(rowH);
                updateWidget.method_46421(updatePos[0]);
                updateWidget.method_46419(updatePos[1]);
            }
            dlcWidget.method_46421(dlcX);
            dlcWidget.method_46419(rowY);
            dlcWidget.method_25358(dlcWidth);
            dlcWidget.method_53533(rowH);
            // The mods button now occupies this row, so the options row is pushed one rowStep
            // below it, e.g. 122 + 24 = 146.
            int optionsRowY = rowY + rowStep;
            moveBottomRow(screen, optionsRowY);
        } else {
            // Without a mods button the manager spans the full row width, and the bottom row is
            // not moved.
            int iconGap = 4;
            int iconWidth = 20;
            int dlcWidth = rowW;
            if (updateWidget != null) {
                int defaultUpdateX = rowX + dlcWidth + iconGap;
                if (DlcPathConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                    defaultUpdateX = rowX - iconGap - iconWidth;
                }
                int[] updatePos = DlcPathConfig.computeTitleUpdateButtonPosition(
                        screen.field_22789,
                        screen.field_22790,
                        iconWidth,
                        rowH,
                        defaultUpdateX,
                        rowY
                );
                updateWidget.method_25358(iconWidth);
                updateWidget.method_53533(rowH);
                updateWidget.method_46421(updatePos[0]);
                updateWidget.method_46419(updatePos[1]);
            }
            dlcWidget.method_46421(rowX);
            dlcWidget.method_46419(rowY);
            dlcWidget.method_25358(dlcWidth);
            dlcWidget.method_53533(rowH);
        }
    }

    /**
     * Reached only through client.execute in the tick handler, once the first player is present.
     */
    private static void syncEnabledResourcePacks() {
        DlcClientRuntime.syncEnabledResourcePacks();
    }
}

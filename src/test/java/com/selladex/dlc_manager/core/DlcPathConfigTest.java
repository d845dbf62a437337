/*
 * Covers DlcPathConfig: anchor names that place the title, update and notice widgets on screen,
 * lenient reading of a hand-edited config file, and the difference between applying JSON in memory
 * and saving it to config/dlc_manager.json. Each test points dlc.gameDir at a temp folder and
 * calls load, so settings start from defaults. applyJson changes only the live values, save writes
 * them out, and load re-reads the file or falls back to defaults when the file is absent.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.ModHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings: anchors, lenient reading, save and reload. */
class DlcPathConfigTest {
    @TempDir
    Path game;
    private String previousGameDir;

    @BeforeEach
    void useTempGameDir() {
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", game.toString());
        DlcPathConfig.load();
    }

    @AfterEach
    void restoreGameDir() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        DlcPathConfig.load();
    }

    private static void ui(String key, String value) {
        JsonObject ui = new JsonObject();
        ui.addProperty(key, value);
        JsonObject root = new JsonObject();
        root.add("ui", ui);
        DlcPathConfig.applyJson(root);
    }

    @Test
    void anchorsPlaceWidgetsWithAMarginOrKeepTheDefault() {
        // Defaults: title "auto" keeps the caller's spot, notice button bottom right, panel left.
        assertArrayEquals(new int[] {11, 22}, DlcPathConfig.computeTitleButtonPosition(400, 300, 200, 20, 11, 22));
        // Arguments are screen width and height, widget width and height, then the caller's x and
        // y; bottom right with an 8-pixel margin gives 400 - 50 - 8 = 342 and 300 - 20 - 8 = 272.
        assertArrayEquals(new int[] {400 - 50 - 8, 300 - 20 - 8}, DlcPathConfig.computeNoticeButtonPosition(400, 300, 50, 20, 0, 0));
        // Left edge at the margin and centered vertically: (300 - 100) / 2 = 100.
        assertArrayEquals(new int[] {8, (300 - 100) / 2}, DlcPathConfig.computeNoticePanelPosition(400, 300, 150, 100, 0, 0));

        // Anchor names ignore case and hyphens, as bottomcenter below also shows.
        ui("titleAnchor", "Top-Left");
        assertArrayEquals(new int[] {8, 8}, DlcPathConfig.computeTitleButtonPosition(400, 300, 200, 20, 11, 22));
        ui("titleAnchor", "bottomcenter");
        // Bottom center: (400 - 200) / 2 = 100 and 300 - 20 - 8 = 272.
        assertArrayEquals(new int[] {100, 272}, DlcPathConfig.computeTitleButtonPosition(400, 300, 200, 20, 11, 22));
        ui("titleUpdateAnchor", "center");
        // Center ignores the margin: (400 - 20) / 2 = 190 and (300 - 20) / 2 = 140.
        assertArrayEquals(new int[] {190, 140}, DlcPathConfig.computeTitleUpdateButtonPosition(400, 300, 20, 20, 0, 0));
        ui("noticeButtonAnchor", "somewhere");
        // An unknown anchor name falls back to the caller's position, 5 and 6.
        assertArrayEquals(new int[] {5, 6}, DlcPathConfig.computeNoticeButtonPosition(400, 300, 50, 20, 5, 6));
    }

    @Test
    void appliedValuesAreKeptOnlyWhenSaved() throws Exception {
        Path file = game.resolve("config/dlc_manager.json");
        assertFalse(DlcPathConfig.isTitleUpdateButtonShown());
        assertEquals(List.of(game.resolve("dlc")), DlcPathConfig.getDlcRoots());
        assertEquals(List.of(game.resolve("world/datapacks")), DlcPathConfig.getDatapackRoots());

        JsonObject edit = DlcPathConfig.toJson();
        edit.getAsJsonObject("ui").addProperty("isUButtomShown", true);
        // "Main Menu-Panel" matches the main-menu panel mode despite its spaces, hyphen and
        // capitals.
        edit.getAsJsonObject("ui").addProperty("noticeDisplayMode", "Main Menu-Panel");
        // The semicolon list is trimmed; a relative entry resolves against the game directory, an
        // absolute one is kept, and the first entry becomes getDlcRoot.
        edit.getAsJsonObject("paths").addProperty("dlcRoot", " packs/a ; " + game.resolve("b"));
        edit.getAsJsonObject("downloads").addProperty("minSegmentMB", 2);
        edit.getAsJsonObject("downloads").addProperty("connectTimeoutSeconds", 0);
        DlcPathConfig.applyJson(edit);
        assertTrue(DlcPathConfig.isTitleUpdateButtonShown());
        assertTrue(DlcPathConfig.isNoticeDisplayModeMainMenuPanel());
        assertEquals(List.of(game.resolve("packs/a"), game.resolve("b")), DlcPathConfig.getDlcRoots());
        assertEquals(game.resolve("packs/a"), DlcPathConfig.getDlcRoot());
        // minSegmentMB is converted to bytes: 2 × 1024 × 1024.
        assertEquals(2L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        // A timeout of 0 seconds is raised to 1000 ms.
        assertEquals(1000, DlcPathConfig.getConnectTimeoutMs());
        edit.getAsJsonObject("downloads").addProperty("connectTimeoutSeconds", 3_000_000);
        DlcPathConfig.applyJson(edit);
        // 3,000,000 seconds would be 3,000,000,000 ms, beyond int range, so the value is capped at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, DlcPathConfig.getConnectTimeoutMs());
        edit.getAsJsonObject("downloads").addProperty("connectTimeoutSeconds", 0);

        // With no saved file, load drops the applied values and creates no file.
        DlcPathConfig.load();
        assertFalse(DlcPathConfig.isTitleUpdateButtonShown());
        assertFalse(Files.exists(file));

        DlcPathConfig.applyJson(edit);
        DlcPathConfig.save();
        DlcPathConfig.load();
        assertTrue(DlcPathConfig.isTitleUpdateButtonShown());
        assertTrue(DlcPathConfig.isNoticeDisplayModeMainMenuPanel());
        assertEquals(List.of(game.resolve("packs/a"), game.resolve("b")), DlcPathConfig.getDlcRoots());
        assertEquals(1000, DlcPathConfig.getConnectTimeoutMs());
        // The saved file reads back as the same JSON that toJson returns now.
        assertEquals(DlcPathConfig.toJson(), Json5Util.readObject(file));
    }

    @Test
    void handWrittenFileIsReadLeniently() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // The file has a comment, trailing commas, unquoted keys, a SERVER section in capitals, a
        // lowercase serverport and a port given as a string.
        Files.writeString(game.resolve("config/dlc_manager.json"), """
                // edited by hand
                { SERVER: { serverport: '30000', serverPassword: "pw", },
                  ui: { isPresetFuncOn: false, noticePanelWidth: "wide", alarmWaitingTime: 99, },
                  paths: { datapackRoot: "w1/datapacks;w2/datapacks" }, }
                """);
        DlcPathConfig.load();
        assertEquals(30000, DlcPathConfig.getServerPort());
        assertEquals("pw", DlcPathConfig.getServerPassword());
        assertFalse(DlcPathConfig.isPresetFuncOn());
        // The non-numeric width "wide" falls back to 220, and the alarm time 99 comes back as 10.
        assertEquals(220, DlcPathConfig.getNoticePanelWidth());
        assertEquals(10, DlcPathConfig.getAlarmWaitingTime());
        assertEquals(List.of(game.resolve("w1/datapacks"), game.resolve("w2/datapacks")), DlcPathConfig.getDatapackRoots());
    }
}

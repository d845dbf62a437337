/*
 * Serves a Markdown file from a WebStandIn and points the contentUrl in dlc/notice.json5 at it. It
 * then checks that the notice opened from the title button shows the rendered remote text instead
 * of the local contents, and that Don't show again is saved to the notice state file. The notice
 * must still open from the manager's Notice button and, after a settings change, from a separate
 * notice button.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

class NoticeJobTest {
    @Test
    void remoteMarkdownNoticeFromManagerAndTitleWithNeverShow(@TempDir Path dir) throws Exception {
        Path web = dir.resolve("web");
        Path game = dir.resolve("game");
        Files.createDirectories(web);
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(web.resolve("news.md"), "# Remote news\n\nSee **bold** and [a link](https://example.org).\n\n- item one\n");
        WebStandIn server = WebStandIn.start(web, 0);
        try {
            Files.writeString(game.resolve("dlc/notice.json5"), "{title: 'Pack news', contents: 'local body', contentUrl: 'http://127.0.0.1:"
                    + server.port() + "/files/news.md'}");
            ModHost host = new ModHost(game);

            host.run("click dlc_manager.title");
            // The printed screen shows the Markdown flattened: the bold markers and the link
            // target drop out, and the list item becomes a bullet.
            String notice = host.waitFor("See bold and a link.");
            assertTrue(notice.contains("DlcNoticeScreen") && notice.contains("Pack news") && notice.contains("• item one"), notice);
            // When contentUrl loads, the contents text must not be shown.
            assertFalse(notice.contains("local body"), notice);
            host.run("click dlc_manager.notice.never_show", "click dlc_manager.notice.read");
            assertTrue(Files.readString(game.resolve("config/dlc_manager_notice_state.json")).contains("\"neverShow\": true"));

            String manager = host.run("click Back", "click dlc_manager.title");
            assertTrue(manager.contains("DlcMaLiLibScreen"), manager);
            host.run("click Notice");
            // Never-show keeps the box ticked when the notice is opened by hand from the manager.
            assertTrue(host.waitFor("See bold and a link.").contains("[x] Don't show again"));

            host.run("click dlc_manager.notice.read", "click Settings", "click Interface");
            for (int i = 0; i < 4; i++) {
                // Scrolls the settings list down four times so the option lower in the list can be
                // clicked.
                host.run("scroll 200 120 -20");
            }
            host.run("click Button in the manager", "click Save", "click Back", "click dlc_manager.notice");
            assertTrue(host.waitFor("See bold and a link.").contains("DlcNoticeScreen"));
        } finally {
            server.close();
        }
    }
}

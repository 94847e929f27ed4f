/*
 * Publishes a version through a local file: URL and points the update checker at it. Checks that a
 * newer version is announced only to the admin who joins, that a version which is not newer gives
 * no notice, and that an unreachable URL logs one warning.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 19: admins are told at join when update-checker-url publishes a newer version. */
class UpdateNoticeTest extends ServerTest {

    private void startPublishing(String version) throws Exception {
        File page = new File(root, "latest.txt");
        Files.writeString(page.toPath(), version + "\nnotes\n");
        // The single quotes make YAML read the URL as a string.
        server = new ServerHarness(root).config("update-checker", "true", "update-checker-url", "'" + page.toURI() + "'")
                .start();
        // The check finishes apart from the test thread, so this polls every 20 ms, at most 100
        // times, until a version is known or a check line is logged.
        for (int i = 0; i < 100 && server.plugin().getUpdateChecker().getLatestVersion() == null
                && !server.logged("Update check"); i++) {
            Thread.sleep(20);
        }
        server.join("admin", true);
        server.join("bob", false);
    }

    @Test
    void adminsAreToldOfANewerVersionOnly() throws Exception {
        startPublishing("1.0.10");
        assertTrue(server.got("admin", "New version available: 1.0.10 - file:"));
        assertFalse(server.got("bob", "New version"));
        // 1.0 is not newer, so after the restart no latest version is expected and no notice goes
        // out.
        Files.writeString(new File(root, "latest.txt").toPath(), "1.0\n");
        server.restart();
        server.join("admin", true);
        assertEquals(null, server.plugin().getUpdateChecker().getLatestVersion());
        assertFalse(server.got("admin", "New version"));
    }

    @Test
    void aFailedCheckLogsOneWarning() throws Exception {
        server = new ServerHarness(root).config("update-checker", "true", "update-checker-url", "'file:/no/such/file'")
                .start();
        for (int i = 0; i < 100 && !server.logged("Update check failed"); i++) {
            Thread.sleep(20);
        }
        // Counts warning lines across all server output; the failed check must give exactly one.
        assertEquals(1, server.server.getOutput().stream().filter(l -> l.contains("[WARNING]")).count());
    }
}

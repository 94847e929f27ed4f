package com.cyrevo.sitezero.util;

import com.cyrevo.sitezero.SiteZero;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads the latest version from the address in update-checker-url (http: or file:); the first
 * line of the body is the version.
 */
public class UpdateChecker {

    private final SiteZero plugin;
    private final String pageUrl;
    /**
     * Volatile because the async task writes it while other threads read it.
     */
    private volatile String latestVersion;

    public UpdateChecker(SiteZero plugin) {
        this.plugin = plugin;
        // With the empty default, checkAsync does nothing.
        this.pageUrl = plugin.getConfigManager().getConfig().getString("update-checker-url", "");
    }

    /**
     * Reads the address off the main thread; no address means no check, and a failure logs one
     * warning.
     */
    public void checkAsync() {
        if (pageUrl == null || pageUrl.isBlank()) {
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    URI.create(pageUrl).toURL().openStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                // An empty body gives a version that is never newer than the current one.
                String version = line != null ? line.trim() : "";
                if (isNewer(version, plugin.getDescription().getVersion())) {
                    latestVersion = version;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Dotted numbers compared part by part as numbers; a missing part counts as 0.
     */
    static boolean isNewer(String candidate, String current) {
        // "1.10" against "1.9" is newer because 10 > 9. "1.2" against "1.2.0" is equal, so not
        // newer.
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(part(a, i), part(b, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        // Only the leading digits of a part count: "3-SNAPSHOT" gives 3 and "rc1" gives 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The newer version, or null when none was found.
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}

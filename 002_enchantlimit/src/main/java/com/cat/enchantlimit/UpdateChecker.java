/*
 * Checks a remote version API for newer releases of the plugin and can download and install one.
 * Every request is an HTTP GET to the URL from buildVersionUrl, and the response text is scanned
 * for the first version_number string instead of being parsed as JSON. isNewerVersion then
 * compares that string numerically with the version in the plugin description. The three check
 * methods share latestRemoteVersion and lastUpdateCheckMillis as a cache, which the player and
 * caller paths reuse until the cooldown runs out. The download path fetches the same listing,
 * pulls a file URL and its SHA-512, and replaces the plugin jar after backing it up.
 */
package com.cat.enchantlimit;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.plugin.Plugin;

public class UpdateChecker {
    private final Plugin plugin;
    private final String projectSlug;
    private final String versionApiUrl;
    private final String projectPageUrl;
    /**
     * How long, in milliseconds, a cached remote version is reused: a cache hit needs now minus
     * lastUpdateCheckMillis to be below this, so zero or a negative value makes every call
     * refetch.
     */
    private final long updateCheckCooldownMillis;
    /**
     * Loader names sent as a JSON array in the query string of every version request.
     */
    private final List<String> loaders;

    /**
     * Written from async completion callbacks and read by the calling threads, hence volatile;
     * null means nothing is cached.
     */
    private volatile String latestRemoteVersion = null;
    private volatile long lastUpdateCheckMillis = 0;

    public UpdateChecker(org.bukkit.plugin.Plugin plugin, long updateCheckCooldownMillis, String projectSlug, List<String> loaders) {
        this.plugin = plugin;
        this.updateCheckCooldownMillis = updateCheckCooldownMillis;
        this.projectSlug = projectSlug;
        this.loaders = loaders;
        // Only the base URL is fixed here; the loaders query is added on each request by
        // buildVersionUrl.
        this.versionApiUrl = "https://api.modrinth.com/v2/project/" + projectSlug + "/version";
        this.projectPageUrl = "https://modrinth.com/plugin/" + projectSlug + "/";
    }

    public void checkForUpdatesAsync() {
        // Read before the request starts, so the callback compares against the version that is
        // running now.
        String currentVersion = plugin.getDescription().getVersion();
        fetchLatestVersionAsync().thenAccept(latest -> {
            // "unknown" is the marker fetchLatestVersionAsync returns for every failure, so a
            // failed fetch leaves the cache and timestamp as they were.
            if (latest == null || latest.equals("unknown")) return;
            // Stored even when it is not newer; a player check within the cooldown then reuses it
            // and prints nothing.
            this.latestRemoteVersion = latest;
            this.lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, currentVersion)) {
                String msg = org.bukkit.ChatColor.AQUA + plugin.getName() + " update available: "
                        + org.bukkit.ChatColor.YELLOW + latest
                        + org.bukkit.ChatColor.AQUA + " - "
                        + org.bukkit.ChatColor.GRAY + projectPageUrl;
                plugin.getServer().getConsoleSender().sendMessage(msg);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to check updates: " + ex.getMessage());
            return null;
        });
    }

    public void checkForUpdatesAndNotifyPlayerAsync(org.bukkit.entity.Player player) {
        if (player == null) return;
        // The permission is the lowercased plugin name plus ".admin"; for a plugin named
        // EnchantLimit it is enchantlimit.admin.
        if (!player.isOp() && !player.hasPermission(plugin.getName().toLowerCase() + ".admin")) return;

        String currentVersion = plugin.getDescription().getVersion();
        long now = System.currentTimeMillis();
        // Cache hit: with a cooldown of 3600000 and a check 600000 ms ago, no request is made and
        // only the player is told, not the console.
        if (latestRemoteVersion != null && (now - lastUpdateCheckMillis) < updateCheckCooldownMillis) {
            if (isNewerVersion(latestRemoteVersion, currentVersion)) {
                String msg = org.bukkit.ChatColor.AQUA + plugin.getName() + " update available: "
                        + org.bukkit.ChatColor.YELLOW + latestRemoteVersion
                        + org.bukkit.ChatColor.AQUA + " - "
                        + org.bukkit.ChatColor.GRAY + projectPageUrl;
                player.sendMessage(msg);
            }
            return;
        }

        fetchLatestVersionAsync().thenAccept(latest -> {
            if (latest == null || latest.equals("unknown")) return;
            this.latestRemoteVersion = latest;
            this.lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, currentVersion)) {
                String msg = org.bukkit.ChatColor.AQUA + plugin.getName() + " update available: "
                        + org.bukkit.ChatColor.YELLOW + latest
                        + org.bukkit.ChatColor.AQUA + " - "
                        + org.bukkit.ChatColor.GRAY + projectPageUrl;
                plugin.getServer().getConsoleSender().sendMessage(msg);
                // Checked again when the response arrives, because the player's op status or
                // permissions may have changed since the request began.
                if (player.isOp() || player.hasPermission(plugin.getName().toLowerCase() + ".admin")) {
                    player.sendMessage(msg);
                }
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to check updates: " + ex.getMessage());
            return null;
        });
    }

    public void checkForUpdatesAndNotifyCallerAsync(org.bukkit.command.CommandSender sender) {
        if (sender == null) return;
        String currentVersion = plugin.getDescription().getVersion();
        long now = System.currentTimeMillis();
        // If the cached version is not newer than the current one, invalidate it so we refresh.
        if (latestRemoteVersion != null && !isNewerVersion(latestRemoteVersion, currentVersion)) {
            latestRemoteVersion = null;
        }
        // After the invalidation above, only a newer cached version can reach this branch, so a
        // cache hit always announces an update.
        if (latestRemoteVersion != null && (now - lastUpdateCheckMillis) < updateCheckCooldownMillis) {
            String msg = org.bukkit.ChatColor.AQUA + plugin.getName() + " update available: "
                    + org.bukkit.ChatColor.YELLOW + latestRemoteVersion
                    + org.bukkit.ChatColor.AQUA + " - "
                    + org.bukkit.ChatColor.GRAY + projectPageUrl;
            sender.sendMessage(msg);
            return;
        }

        fetchLatestVersionAsync().thenAccept(latest -> {
            // Unlike the other two checks, this one tells the sender when no version could be
            // read.
            if (latest == null || latest.equals("unknown")) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Update info not available yet. Try again later.");
                return;
            }
            // The timestamp moves on every readable result, but the version is cached only when it
            // is newer. An up-to-date result therefore never counts as a cache hit, and the next
            // call fetches again.
            this.lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, currentVersion)) {
                this.latestRemoteVersion = latest;
                String msg = org.bukkit.ChatColor.AQUA + plugin.getName() + " update available: "
                        + org.bukkit.ChatColor.YELLOW + latest
                        + org.bukkit.ChatColor.AQUA + " - "
                        + org.bukkit.ChatColor.GRAY + projectPageUrl;
                plugin.getServer().getConsoleSender().sendMessage(msg);
                sender.sendMessage(msg);
            } else {
                this.latestRemoteVersion = null;
                sender.sendMessage(org.bukkit.ChatColor.AQUA + plugin.getName()
                        + " is up to date (" + org.bukkit.ChatColor.YELLOW + currentVersion + org.bukkit.ChatColor.AQUA + ").");
            }
        }).exceptionally(ex -> {
            // The fetch maps its own failures to "unknown", so this handles errors thrown while
            // building or sending the messages.
            plugin.getLogger().warning("Failed to check updates: " + ex.getMessage());
            sender.sendMessage(org.bukkit.ChatColor.RED + "Failed to check for updates: " + ex.getMessage());
            return null;
        });
    }

    public java.util.concurrent.CompletableFuture<String> fetchLatestVersionAsync() {
        // A new client is made for each call; nothing is pooled between checks.
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(buildVersionUrl()))
                .GET()
                .build();
        return client.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString())
                .thenApply(res -> {
                    // Any status other than 200 yields the "unknown" marker instead of an
                    // exception.
                    if (res.statusCode() != 200) return "unknown";
                    String body = res.body();
                    // Plain text search, so the key must appear with no space after the colon. For
                    // a body starting [{"version_number":"1.4.2", start points just past the key's
                    // quote, end is the next quote, and the result is 1.4.2.
                    int idx = body.indexOf("\"version_number\":\"");
                    if (idx == -1) return "unknown";
                    int start = idx + "\"version_number\":\"".length();
                    int end = body.indexOf('"', start);
                    if (end == -1) return "unknown";
                    return body.substring(start, end);
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Update fetch failed: " + ex.getMessage());
                    return "unknown";
                });
    }

    /**
     * Compares dot-separated segments from the left as integers. "1.10" against "1.9" gives 10 > 9
     * and returns true; "1.2" against "1.2.0" pads the missing segment with 0, ties, and returns
     * false.
     */
    public boolean isNewerVersion(String remote, String local) {
        if (remote == null || remote.equals("unknown")) return false;
        String[] r = remote.split("\\.");
        String[] l = local.split("\\.");
        int len = Math.max(r.length, l.length);
        for (int i = 0; i < len; i++) {
            // A missing segment counts as 0, and so does a non-numeric one through parseIntSafe;
            // "1.3-beta" therefore compares like "1.0" in its second segment.
            int rv = i < r.length ? parseIntSafe(r[i]) : 0;
            int lv = i < l.length ? parseIntSafe(l[i]) : 0;
            if (rv > lv) return true;
            if (rv < lv) return false;
        }
        return false;
    }

    /**
     * Any string Integer.parseInt rejects, such as "" or "3-rc1", becomes 0 instead of throwing.
     */
    public int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String buildVersionUrl() {
        // Loaders paper and spigot become ["paper","spigot"], which the encoder turns into
        // %5B%22paper%22%2C%22spigot%22%5D; an empty list gives [] and %5B%5D.
        String loadersJson = loaders.stream()
                .map(l -> "\"" + l + "\"")
                .collect(Collectors.joining(",", "[", "]"));
        return versionApiUrl + "?loaders=" + java.net.URLEncoder.encode(loadersJson, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The sender gets a message when the check starts and another when the future completes; the
     * result string decides which follow-up message is shown.
     */
    public void downloadAndUpdateAsync(org.bukkit.command.CommandSender sender) {
        if (sender == null) return;

        sender.sendMessage(org.bukkit.ChatColor.AQUA + "Checking for updates...");

        String currentVersion = plugin.getDescription().getVersion();
        fetchLatestVersionAndDownloadAsync(currentVersion).thenAccept(result -> {
            // null is treated as a failed check; any string other than the two markers is an error
            // text shown as it is.
            if (result == null) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Failed to check for updates. Please check the console for details.");
            } else if (result.equals("up-to-date")) {
                sender.sendMessage(org.bukkit.ChatColor.AQUA + plugin.getName() + " is already up to date (" + org.bukkit.ChatColor.YELLOW + currentVersion + org.bukkit.ChatColor.AQUA + ")");
            } else if (result.equals("success")) {
                sender.sendMessage(org.bukkit.ChatColor.GREEN + "Update downloaded successfully! Please restart the server to apply changes.");
            } else {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Failed to download update: " + result);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Update download failed: " + ex.getMessage());
            ex.printStackTrace();
            sender.sendMessage(org.bukkit.ChatColor.RED + "Update failed: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Completes with "up-to-date", "success" or a readable error text, and the final exceptionally
     * turns thrown failures into "Error: " plus the message.
     */
    public java.util.concurrent.CompletableFuture<String> fetchLatestVersionAndDownloadAsync(String currentVersion) {
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(buildVersionUrl()))
                .GET()
                .build();

        return client.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString())
                .thenCompose(res -> {
                    if (res.statusCode() != 200) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to fetch version info");
                    }

                    String body = res.body();

                    // Extract version number
                    int idx = body.indexOf("\"version_number\":\"");
                    if (idx == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to parse version number");
                    }
                    int start = idx + "\"version_number\":\"".length();
                    int end = body.indexOf('"', start);
                    if (end == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to parse version number");
                    }
                    String latestVersion = body.substring(start, end);

                    // Uses the same segment comparison as the checks, so an equal or older listed
                    // version stops before any download.
                    if (!isNewerVersion(latestVersion, currentVersion)) {
                        return java.util.concurrent.CompletableFuture.completedFuture("up-to-date");
                    }

                    // Extract download URL
                    int urlIdx = body.indexOf("\"url\":\"");
                    if (urlIdx == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to find download URL");
                    }
                    int urlStart = urlIdx + "\"url\":\"".length();
                    int urlEnd = body.indexOf('"', urlStart);
                    if (urlEnd == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to parse download URL");
                    }
                    // JSON escapes slashes as a backslash followed by a slash; removing the
                    // backslashes turns a\/b into a/b.
                    String downloadUrl = body.substring(urlStart, urlEnd).replace("\\", "");

                    // Extract the SHA-512 hash of the same file entry
                    String hashKey = "\"sha512\":\"";
                    // Takes the sha512 key nearest before the URL, then falls back to the first
                    // one after it, so the hash comes from the entry around the URL found above.
                    int hashIdx = body.lastIndexOf(hashKey, urlIdx);
                    if (hashIdx == -1) {
                        hashIdx = body.indexOf(hashKey, urlIdx);
                    }
                    if (hashIdx == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to find file hash");
                    }
                    int hashStart = hashIdx + hashKey.length();
                    int hashEnd = body.indexOf('"', hashStart);
                    if (hashEnd == -1) {
                        return java.util.concurrent.CompletableFuture.completedFuture("Failed to parse file hash");
                    }
                    String expectedSha512 = body.substring(hashStart, hashEnd);

                    // Download and replace the JAR
                    return downloadAndReplaceJarAsync(downloadUrl, expectedSha512);
                })
                .exceptionally(ex -> {
                    plugin.getLogger().severe("Version fetch failed: " + ex.getMessage());
                    return "Error: " + ex.getMessage();
                });
    }

    /**
     * Passing null for the hash makes the download skip the hash comparison.
     */
    private java.util.concurrent.CompletableFuture<String> downloadAndReplaceJarAsync(String downloadUrl) {
        return downloadAndReplaceJarAsync(downloadUrl, null);
    }

    /**
     * Reads the file in 8192-byte chunks, so the whole jar is never held in memory.
     */
    private static String sha512Hex(java.nio.file.Path file) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte, giving 128 characters for a 64-byte SHA-512
            // digest.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private java.util.concurrent.CompletableFuture<String> downloadAndReplaceJarAsync(String downloadUrl, String expectedSha512) {
        // supplyAsync without an executor runs this on the common ForkJoinPool, where the blocking
        // send below waits for the whole download.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.nio.file.Path tempFile = null;
            try {
                plugin.getLogger().info("Downloading update from: " + downloadUrl);
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(downloadUrl))
                        .GET()
                        .build();

                // The body goes to a temp file first, so the plugin jar is touched only after the
                // status and hash checks pass.
                tempFile = java.nio.file.Files.createTempFile("enchantlimit-update", ".jar");
                java.net.http.HttpResponse<java.nio.file.Path> response = client.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofFile(tempFile));

                // An error response must not replace the plugin jar
                if (response.statusCode() != 200) {
                    java.nio.file.Files.deleteIfExists(tempFile);
                    return "Download failed with status code: " + response.statusCode();
                }

                // The downloaded file must match the hash published for it
                if (expectedSha512 != null && !expectedSha512.equalsIgnoreCase(sha512Hex(tempFile))) {
                    java.nio.file.Files.deleteIfExists(tempFile);
                    return "Downloaded file hash does not match";
                }

                // Get the current plugin jar file
                java.io.File pluginFile = new java.io.File(plugin.getClass().getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                java.nio.file.Path pluginPath = pluginFile.toPath();

                // Create backup
                java.nio.file.Path backupPath = pluginPath.resolveSibling(pluginPath.getFileName() + ".backup");
                java.nio.file.Files.copy(pluginPath, backupPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Created backup at: " + backupPath);

                // Replace the jar
                java.nio.file.Files.move(tempFile, pluginPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Update complete! New jar at: " + pluginPath);

                return "success";
            } catch (Exception ex) {
                plugin.getLogger().severe("Failed to download/replace jar: " + ex.getMessage());
                ex.printStackTrace();
                // Removes the partial or rejected download; once the move has succeeded the temp
                // path no longer exists and the delete does nothing.
                if (tempFile != null) tempFile.toFile().delete();
                return "Download failed: " + ex.getMessage();
            }
        });
    }
}

/*
 * Looks up the newest published version of a Modrinth project through its version API, filtered by
 * the given loaders and optionally by a game version. The sync and async fetchers share
 * buildVersionUrl and the same body scan, and both return the string "unknown" on a non-200
 * status, a missing field or any failure. checkForUpdatesAsync chains the async fetch into
 * isNewerVersion against the running mod version, records the result and logs when the remote one
 * is higher.
 */
package com.cat.enchantlimit;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class UpdateChecker {
	
	private static final Logger LOGGER = EnchantLimitMod.LOGGER;
	
	private final String versionApiUrl;
	private final String projectPageUrl;
	private final long updateCheckCooldownMillis;
	private final List<String> loaders;
	/**
	 * Not final: buildVersionUrl reads it on every fetch, so setGameVersion changes later
	 * requests, and null or empty drops the game_versions filter.
	 */
	private String gameVersion;
	
	/**
	 * Volatile because checkForUpdatesAsync writes these from whichever thread completes the HTTP
	 * future.
	 */
	private volatile String latestRemoteVersion = null;
	private volatile long lastUpdateCheckMillis = 0L;
	
	public UpdateChecker(long updateCheckCooldownMillis, String projectSlug, List<String> loaders, String gameVersion) {
		this.updateCheckCooldownMillis = updateCheckCooldownMillis;
		this.loaders = loaders;
		this.gameVersion = gameVersion;
		this.versionApiUrl = "https://api.modrinth.com/v2/project/" + projectSlug + "/version";
		this.projectPageUrl = "https://modrinth.com/mod/" + projectSlug + "/";
	}
	
	public String getProjectPageUrl() {
		return projectPageUrl;
	}
	
	private String buildVersionUrl() {
		String loadersJson = loaders.stream()
			.map(l -> '"' + l + '"')
			.collect(Collectors.joining(",", "[", "]"));
		// Loaders fabric and quilt become ["fabric","quilt"], sent URL-encoded as
		// %5B%22fabric%22%2C%22quilt%22%5D.
		String url = versionApiUrl + "?loaders=" + URLEncoder.encode(loadersJson, StandardCharsets.UTF_8);
		if (gameVersion != null && !gameVersion.isEmpty()) {
			String gameVersionsJson = '"' + gameVersion + '"';
			url = url + "&game_versions=" + URLEncoder.encode("[" + gameVersionsJson + "]", StandardCharsets.UTF_8);
		}
		return url;
	}
	
	public String fetchLatestVersion() {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest req = HttpRequest.newBuilder()
			.uri(URI.create(buildVersionUrl()))
			.GET()
			.build();
		
		try {
			HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 gives "unknown" without logging.
			if (res.statusCode() != 200) return "unknown";
			String body = res.body();
			// Takes the first "version_number" value in the response
			int idx = body.indexOf("\"version_number\":\"");
			if (idx == -1) return "unknown";
			// The key must match with no space after the colon; for "version_number":"1.4.2" start
			// lands on 1 and end on the closing quote, giving 1.4.2.
			int start = idx + "\"version_number\":\"".length();
			int end = body.indexOf('"', start);
			if (end == -1) return "unknown";
			return body.substring(start, end);
		} catch (Exception e) {
			EnchantLimitMod.LOGGER.warn("Update fetch failed: {}", e.getMessage());
			return "unknown";
		}
	}
	
	public CompletableFuture<String> fetchLatestVersionAsync() {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest req = HttpRequest.newBuilder()
			.uri(URI.create(buildVersionUrl()))
			.GET()
			.build();
		
		return client.sendAsync(req, HttpResponse.BodyHandlers.ofString())
			.thenApply(res -> {
				if (res.statusCode() != 200) return "unknown";
				String body = res.body();
				int idx = body.indexOf("\"version_number\":\"");
				if (idx == -1) return "unknown";
				int start = idx + "\"version_number\":\"".length();
				int end = body.indexOf('"', start);
				if (end == -1) return "unknown";
				return body.substring(start, end);
			})
			.exceptionally(ex -> {
				EnchantLimitMod.LOGGER.warn("Update fetch failed: {}", ex.getMessage());
				return "unknown";
			});
	}
	
	/**
	 * Compares dot-separated parts as integers, padding the shorter side with 0: "1.10" beats
	 * "1.9" since 10 > 9, while "1.2" and "1.2.0" are equal and give false.
	 */
	public boolean isNewerVersion(String remote, String local) {
		if (remote == null || remote.equals("unknown")) return false;
		String[] r = remote.split("\\.");
		String[] l = local.split("\\.");
		int len = Math.max(r.length, l.length);
		for (int i = 0; i < len; i++) {
			int rv = i < r.length ? parseIntSafe(r[i]) : 0;
			int lv = i < l.length ? parseIntSafe(l[i]) : 0;
			if (rv > lv) return true;
			if (rv < lv) return false;
		}
		return false;
	}
	
	private int parseIntSafe(String s) {
		// A part such as "0-beta" that is not a plain integer counts as 0.
		try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
	}
	
	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}
	
	public void checkForUpdatesAsync() {
		final String currentVersion = EnchantLimitMod.version();
		fetchLatestVersionAsync().thenAccept(latest -> {
			// An "unknown" result leaves the previous stored version and timestamp as they were.
			if (latest == null || latest.equals("unknown")) return;
			latestRemoteVersion = latest;
			lastUpdateCheckMillis = System.currentTimeMillis();
			if (isNewerVersion(latest, currentVersion)) {
				LOGGER.info("EnchantLimit update available: {} - {}", latest, projectPageUrl);
			}
		});
	}
}

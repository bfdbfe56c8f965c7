/*
 * Builds a Discord webhook payload with a single embed naming the blocked player, UUID and IP, and
 * posts it from an async task so the caller returns at once. sendBlock reads the on/off switch and
 * the URL on each call, so a config reload takes effect on the next block. post reads the timeout
 * itself, and logs any failure instead of throwing it.
 */
package it.renrofen.plugin.services;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Invia al webhook Discord (discord.webhook-url) un embed per ogni connessione VPN/proxy bloccata.
 */
public class DiscordWebhookService {

    private final RenroFenPlugin plugin;

    public DiscordWebhookService(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing when discord.enabled is false or the URL is blank. The POST runs on an async
     * task, so the login that called this is not held by the network.
     */
    @SuppressWarnings("unchecked")
    public void sendBlock(String name, String uuid, String ip) {
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        String url = plugin.getConfig().getString("discord.webhook-url", "").trim();
        if (url.isEmpty()) return;

        JSONArray fields = new JSONArray();
        fields.add(field("Giocatore", name));
        fields.add(field("UUID", uuid));
        fields.add(field("IP", ip));

        JSONObject embed = new JSONObject();
        embed.put("title", "\u26a0 RenroFen - Connessione VPN/Proxy bloccata");
        embed.put("color", 0xFF5555);
        embed.put("fields", fields);
        // Instant.toString gives ISO-8601 UTC text, the timestamp form Discord embeds accept.
        embed.put("timestamp", Instant.now().toString());

        JSONArray embeds = new JSONArray();
        embeds.add(embed);
        JSONObject body = new JSONObject();
        body.put("embeds", embeds);
        // The JSON is serialized here, before the task is queued, so the async thread only sends a
        // finished string.
        String json = body.toJSONString();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> post(url, json));
    }

    @SuppressWarnings("unchecked")
    private JSONObject field(String name, String value) {
        JSONObject field = new JSONObject();
        field.put("name", name);
        field.put("value", value);
        // Inline fields let Discord place the three values side by side.
        field.put("inline", true);
        return field;
    }

    private void post(String urlStr, String json) {
        // The one api-timeout value bounds both connecting and reading, in milliseconds, and is
        // 5000 when unset.
        int timeout = plugin.getConfig().getInt("api-timeout", 5000);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "RenroFen-Minecraft/1.0");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request. A non-2xx answer is only logged, with no
            // retry.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                plugin.getLogger().warning("Webhook Discord: risposta HTTP " + code);
            }
        } catch (Exception e) {
            // Any failure, from a malformed URL to a timeout, is logged as a warning and then
            // dropped.
            plugin.getLogger().warning("Webhook Discord non raggiungibile: " + e.getMessage());
        }
    }
}

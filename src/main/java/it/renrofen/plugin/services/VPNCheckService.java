/*
 * Decides whether an IP address belongs to a VPN, proxy or hosting network by asking remote lookup
 * services in turn. checkSync asks proxycheck.io first and tries ip-api.com only when that returns
 * null (unreachable, non-200, bad status or a parse or cast error); if both fail, the configured
 * on-api-failure policy decides. isVPN runs this blocking chain off the main thread and hands the
 * answer back on the server thread. Every request goes through httpGet, which turns any failure
 * into null, and each check rereads the timeout, keys and debug flag from the plugin config.
 */
package it.renrofen.plugin.services;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitRunnable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VPNCheckService {

    private final RenroFenPlugin plugin;

    public VPNCheckService(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Controlla se un IP è un VPN.
     * Ordine: proxycheck.io -> ip-api.com -> on-api-failure
     */
    public void isVPN(String ip, Consumer<Boolean> callback) {
        // Each HTTP call can block for the configured connect and read timeouts, so the chain runs
        // asynchronously; the nested task then uses runTask so the callback executes on the main
        // server thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                boolean result = checkSync(ip);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        callback.accept(result);
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * The requests run on the calling thread. A non-null answer from a service is final, so a
     * false from proxycheck.io is never rechecked by ip-api.com.
     */
    public boolean checkSync(String ip) {
        boolean debug = plugin.getConfig().getBoolean("debug", false);

        // 1. proxycheck.io
        Boolean pc = checkProxycheck(ip, debug);
        if (pc != null) {
            if (debug) plugin.getLogger().info("[Debug] proxycheck.io → " + (pc ? "VPN → BLOCCA" : "OK → ENTRA"));
            return pc;
        }

        // 2. fallback ip-api.com
        if (debug) plugin.getLogger().info("[Debug] proxycheck.io DOWN → ip-api.com");
        Boolean ia = checkIpApi(ip, debug);
        if (ia != null) {
            if (debug) plugin.getLogger().info("[Debug] ip-api.com → " + (ia ? "VPN → BLOCCA" : "OK → ENTRA"));
            return ia;
        }

        // 3. on-api-failure
        if (debug) plugin.getLogger().warning("[Debug] Tutte le API down → on-api-failure");
        return handleApiFailure();
    }

    /**
     * Ritorna true=VPN, false=OK, null=errore API
     */
    private Boolean checkProxycheck(String ip, boolean debug) {
        // Used for both the connect and read timeouts, in milliseconds.
        int timeout = plugin.getConfig().getInt("api-timeout", 5000);
        String apiKey = plugin.getConfig().getString("api-key", "").trim();
        try {
            String urlStr = "https://proxycheck.io/v2/" + ip + "?vpn=1&proxy=1&risk=1&asn=1";
            // The key is appended only when one is configured; otherwise the request is sent
            // without it.
            if (!apiKey.isEmpty()) urlStr += "&key=" + apiKey;

            if (debug) plugin.getLogger().info("[Debug] Chiamata proxycheck.io per " + ip);
            String json = httpGet(urlStr, timeout);
            if (json == null) {
                if (debug) plugin.getLogger().warning("[Debug] proxycheck.io DOWN");
                return null;
            }

            JSONObject root = (JSONObject) new JSONParser().parse(json);
            // A missing or non-"ok" status counts as a service failure (null), which lets the
            // ip-api.com fallback run.
            if (!"ok".equalsIgnoreCase((String) root.get("status"))) return null;

            Object ipObj = root.get(ip);
            // When the response has no object keyed by the IP, the address is treated as clean
            // (false) rather than as a failure, so no fallback happens.
            if (!(ipObj instanceof JSONObject ipData)) return false;

            // Campo proxy come stringa: "yes" = proxy
            String proxy = (String) ipData.get("proxy");
            String type  = (String) ipData.get("type");

            if (debug) plugin.getLogger().info("[Debug] proxycheck.io → proxy=" + proxy + " type=" + type);

            if ("yes".equalsIgnoreCase(proxy)) return true;
            // The type can block an address even when proxy is "no"; for example, "Hosting"
            // lowercases to "hosting" and returns true.
            if (type != null) {
                String t = type.toLowerCase();
                if (t.contains("vpn") || t.contains("tor") || t.contains("web") || t.contains("hosting")) return true;
            }
            return false;

        } catch (Exception e) {
            // Parse errors and failed casts, such as a non-string status, also end up here as
            // null.
            if (debug) plugin.getLogger().warning("[Debug] proxycheck.io errore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Ritorna true=VPN, false=OK, null=errore API
     */
    private Boolean checkIpApi(String ip, boolean debug) {
        int timeout = plugin.getConfig().getInt("api-timeout", 5000);
        // Usa HTTPS se c'è una key PRO, altrimenti HTTP gratuito
        String apiKey = plugin.getConfig().getString("ipapi-key", "").trim();
        try {
            String urlStr;
            // A configured key selects the pro host over HTTPS; without one, the free endpoint is
            // called over plain HTTP.
            if (!apiKey.isEmpty()) {
                urlStr = "https://pro.ip-api.com/json/" + ip + "?fields=status,proxy,hosting&key=" + apiKey;
                if (debug) plugin.getLogger().info("[Debug] ip-api.com usando key PRO");
            } else {
                // Gratuito: solo HTTP
                urlStr = "http://ip-api.com/json/" + ip + "?fields=status,proxy,hosting";
            }

            if (debug) plugin.getLogger().info("[Debug] Chiamata ip-api.com per " + ip);
            String json = httpGet(urlStr, timeout);
            if (json == null) {
                if (debug) plugin.getLogger().warning("[Debug] ip-api.com DOWN");
                return null;
            }

            JSONObject root = (JSONObject) new JSONParser().parse(json);
            // ip-api.com reports success with "success", not "ok"; any other value means failure.
            if (!"success".equalsIgnoreCase((String) root.get("status"))) return null;

            Boolean proxy   = (Boolean) root.get("proxy");
            Boolean hosting = (Boolean) root.get("hosting");

            if (debug) plugin.getLogger().info("[Debug] ip-api.com → proxy=" + proxy + " hosting=" + hosting);
            // Missing flags are null and count as false, so a reply of just {"status":"success"}
            // yields false.
            return Boolean.TRUE.equals(proxy) || Boolean.TRUE.equals(hosting);

        } catch (Exception e) {
            if (debug) plugin.getLogger().warning("[Debug] ip-api.com errore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the whole parsed ipwho.is reply, or null on any failure; checkSync does not call it.
     */
    public JSONObject lookupIpWhoIs(String ip) {
        try {
            String json = httpGet("https://ipwho.is/" + ip, plugin.getConfig().getInt("api-timeout", 5000));
            if (json == null) return null;
            return (JSONObject) new JSONParser().parse(json);
        } catch (Exception e) {
            return null;
        }
    }

    // ── Utility ──────────────────────────────────────────────
    public String httpGet(String urlStr, int timeout) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "RenroFen-Minecraft/1.0");

            // Any non-200 status returns null without reading the body; for example, a 429 reply
            // makes the caller fall back.
            if (conn.getResponseCode() != 200) return null;

            // The body is decoded with the platform default charset. readLine drops line breaks,
            // so lines are joined without separators, which JSON parsing tolerates.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private boolean handleApiFailure() {
        // Only "DENY", in any letter case, blocks the address. A missing key defaults to ALLOW,
        // and any other text, such as "deny " with a trailing space, allows it.
        return "DENY".equalsIgnoreCase(plugin.getConfig().getString("on-api-failure", "ALLOW"));
    }
}

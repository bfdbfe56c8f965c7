/*
 * Decides at pre-login whether a connecting player is let in. A UUID ban kicks first. Local
 * addresses are then let through, and an IP ban kicks. Whitelisted UUIDs or IPs pass. Otherwise a
 * VPN verdict comes from CacheManager or, on a miss, from a blocking service call whose result is
 * then cached. A VPN verdict disallows the login with either a stealth or a configured message,
 * may log it, sends a webhook alert and schedules an in-game alert to admins. The handler runs at
 * HIGH priority, so the MONITOR listener that records logins sees its result.
 */
package it.renrofen.plugin.listeners;

import it.renrofen.plugin.RenroFenPlugin;
import it.renrofen.plugin.managers.BanManager;
import it.renrofen.plugin.managers.CacheManager;
import it.renrofen.plugin.managers.MessageManager;
import it.renrofen.plugin.managers.WhitelistManager;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PlayerLoginListener implements Listener {

    private final RenroFenPlugin plugin;

    public PlayerLoginListener(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The pre-login event is fired off the main thread, so the blocking checkSync call below does
     * not stall the server. For the same reason the admin alert is handed to the scheduler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        WhitelistManager wm = plugin.getWhitelistManager();
        BanManager bm = plugin.getBanManager();
        MessageManager mm = plugin.getMessageManager();

        // ── Check ban ─────────────────────────────────────────────────────────
        if (bm.isBanned(event.getUniqueId())) {
            String reason = bm.getReason(event.getUniqueId());
            String date = bm.getDate(event.getUniqueId());
            // The stored reason and date fill the ban-kick template. appealLine returns an empty
            // string when no appeal server is configured, which simply removes the {appeal} token.
            String msg = mm.getRaw("ban-kick")
                    .replace("{reason}", reason)
                    .replace("{date}", date)
                    .replace("{appeal}", mm.appealLine());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, mm.color(msg));
            return;
        }

        InetAddress addr = event.getAddress();
        String ip = addr.getHostAddress();
        // The zone suffix after '%' is dropped so ban, whitelist and cache lookups use only the
        // address part.
        if (ip.contains("%")) ip = ip.substring(0, ip.indexOf('%'));

        // Loopback and private-range addresses skip the IP ban, whitelist and VPN checks. The UUID
        // ban above still applies to them.
        if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()) return;

        // ── Check ban IP ──────────────────────────────────────────────────────
        if (bm.isIPBanned(ip)) {
            String msg = mm.getRaw("ban-kick-ip").replace("{appeal}", mm.appealLine());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, mm.color(msg));
            return;
        }

        // ── Whitelist UUID → salta l'intero controllo VPN ─────────────────────
        if (wm.isUUIDWhitelisted(event.getUniqueId())) {
            return;
        }

        // ── Whitelist IP → salta il controllo VPN ─────────────────────────────
        if (wm.isIPWhitelisted(ip)) {
            return;
        }

        // ── Check cache → altrimenti chiama l'API ─────────────────────────────
        CacheManager cache = plugin.getCacheManager();
        boolean isVPN;
        if (cache.isCached(ip)) {
            isVPN = cache.getCached(ip);
        } else {
            // On a cache miss the service is queried synchronously. Its verdict, VPN or not, is
            // cached so the next login from this IP within cache-duration skips the call, unless
            // cache-duration is zero or less.
            isVPN = plugin.getVpnCheckService().checkSync(ip);
            cache.cache(ip, isVPN);
        }

        if (isVPN) {
            boolean stealth = plugin.getConfig().getBoolean("stealth-mode.enabled", false);
            Component kickMsg = stealth
                    ? mm.color(plugin.getConfig().getString("stealth-mode.message", "&cConnessione persa."))
                    : mm.get("vpn-kick");
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMsg);

            if (plugin.getConfig().getBoolean("log-blocks", true)) {
                plugin.getLogger().warning("[RenroFen] Bloccato: " + event.getName() + " (" + ip + ")");
            }

            final String name = event.getName();
            final String uuid = event.getUniqueId().toString();
            // The time of the block is captured here for the alert. The pattern has no date part.
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());

            // Discord alert
            plugin.getDiscordWebhookService().sendBlock(name, uuid, ip);

            // Alert in-game agli admin
            List<String> lines = List.of(
                    "&8\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
                    "&8║    &c&l⚠  RenroFen - BLOCCATO  ⚠     &8║",
                    "&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563",
                    "&8║ " + mm.getRaw("alert-vpn-name") + name,
                    "&8║ " + mm.getRaw("alert-vpn-uuid") + uuid,
                    "&8║ " + mm.getRaw("alert-vpn-ip") + ip,
                    "&8║ " + mm.getRaw("alert-vpn-type"),
                    "&8║ " + mm.getRaw("alert-vpn-time") + time,
                    "&8\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"
            );
            // Lines are colored once here so the main-thread task only sends prebuilt components.
            Component[] components = lines.stream()
                    .map(mm::color)
                    .toArray(Component[]::new);

            // Online-player access, sounds and messages are moved to the main thread through
            // runTask because this handler runs asynchronously.
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.getOnlinePlayers().stream()
                            .filter(p -> p.hasPermission("renrofen.admin"))
                            .forEach(p -> {
                                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.5f);
                                for (Component c : components) p.sendMessage(c);
                            })
            );
        }
    }
}

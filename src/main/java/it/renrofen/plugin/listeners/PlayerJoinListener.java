/*
 * Records each allowed, non-local pre-login in the player data store, linking the player's UUID
 * and name to the IP they connected from.
 */
package it.renrofen.plugin.listeners;

import it.renrofen.plugin.RenroFenPlugin;

import java.net.InetAddress;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PlayerJoinListener implements Listener {

    private final RenroFenPlugin plugin;

    public PlayerJoinListener(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs after the other handlers, so the result checked below already includes
     * ban and VPN decisions made at lower priorities such as HIGH.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        InetAddress addr = event.getAddress();
        String ip = addr.getHostAddress();
        // Drops an IPv6 zone suffix, e.g. "fe80::1%eth0" becomes "fe80::1", so only the address
        // part is stored.
        if (ip.contains("%")) ip = ip.substring(0, ip.indexOf('%'));
        if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()) return; // skip locale

        plugin.getPlayerDataManager().recordLogin(event.getUniqueId(), event.getName(), ip);
    }
}

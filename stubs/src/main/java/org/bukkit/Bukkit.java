// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    /**
     * Replaceable here; Bukkit's setServer refuses a second server.
     */
    private static Server server;

    private Bukkit() {}

    /** Set by the stand-in server when it starts; a later server replaces the earlier one. */
    public static void setServer(Server newServer) { server = newServer; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
}

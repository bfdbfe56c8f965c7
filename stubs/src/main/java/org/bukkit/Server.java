// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    /** The online player with this name, ignoring case, or null. */
    Player getPlayerExact(String name);
}

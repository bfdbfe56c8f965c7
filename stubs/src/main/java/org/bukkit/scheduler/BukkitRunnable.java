// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTask(Plugin plugin) { Bukkit.getScheduler().runTask(plugin, this); }
    public void runTaskAsynchronously(Plugin plugin) { Bukkit.getScheduler().runTaskAsynchronously(plugin, this); }
}

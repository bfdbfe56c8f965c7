// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    InetSocketAddress getAddress();
    Location getLocation();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void kick(Component message);
}

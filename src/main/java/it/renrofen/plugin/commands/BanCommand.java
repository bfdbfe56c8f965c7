/*
 * Runs the admin ban commands. A ban records the player's UUID, name, last known IP, reason and
 * sender through the ban manager, kicks the player if online, and lists other banned accounts on
 * that IP. An unban removes a ban found by name or UUID, and the list prints every stored ban.
 * Player details come from the live server first and from saved player data second. Every reply
 * goes through the message manager, so it follows the configured language. Tab completion offers
 * banned names for unban and known or online names otherwise, to admins only.
 */
package it.renrofen.plugin.commands;

import it.renrofen.plugin.RenroFenPlugin;
import it.renrofen.plugin.managers.BanManager;
import it.renrofen.plugin.managers.MessageManager;
import it.renrofen.plugin.managers.PlayerDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import static it.renrofen.plugin.commands.RenroFenCommand.PREFIX;

/**
 * Handles /avpnban, /avpnunban and /avpnbanlist, told apart by the command's name. Every path
 * returns true, so Bukkit never prints the plugin.yml usage text.
 */
public class BanCommand implements CommandExecutor, TabCompleter {

    private final RenroFenPlugin plugin;

    public BanCommand(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager mm = plugin.getMessageManager();

        // One permission check guards all three commands and sends the localized refusal, so a
        // non-admin sees neither usage text nor results.
        if (!sender.hasPermission("renrofen.admin")) {
            sender.sendMessage(mm.get("no-permission"));
            return true;
        }

        // Any name other than the two matched here, such as avpnbanlist, lists bans. The name is
        // lowercased so the match does not depend on case.
        switch (command.getName().toLowerCase()) {
            case "avpnban" -> {
                if (args.length < 1) { sender.sendMessage(PREFIX.append(mm.get("ban-usage"))); return true; }
                // The words after the name are the reason; with none, getReason's default shows.
                String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
                handleBan(sender, args[0], reason);
            }
            case "avpnunban" -> {
                if (args.length < 1) { sender.sendMessage(PREFIX.append(mm.get("unban-usage"))); return true; }
                handleUnban(sender, args[0]);
            }
            default -> handleBanList(sender);
        }
        return true;
    }

    /**
     * An online player gives its UUID, name and current IP; otherwise the saved player data gives
     * them, with the last IP seen. The IP is stored with the ban, so the login check refuses every
     * account on it.
     */
    private void handleBan(CommandSender sender, String targetName, String reason) {
        MessageManager mm = plugin.getMessageManager();
        BanManager bm = plugin.getBanManager();
        PlayerDataManager pdm = plugin.getPlayerDataManager();

        // getPlayerExact matches a full name only, so a partial name falls through to the saved
        // player data lookup.
        Player online = Bukkit.getPlayerExact(targetName);
        UUID uuid;
        String name;
        String ip;
        if (online != null) {
            uuid = online.getUniqueId();
            name = online.getName();
            ip = online.getAddress().getAddress().getHostAddress();
            // An IPv6 address can carry a zone suffix after '%'. Cutting there turns fe80::1%eth0
            // into fe80::1, so the stored IP has no zone part.
            if (ip.contains("%")) ip = ip.substring(0, ip.indexOf('%'));
        } else {
            uuid = pdm.getUUIDByName(targetName);
            if (uuid == null) {
                sender.sendMessage(PREFIX.append(mm.get("player-not-found", "{name}", targetName)));
                return;
            }
            name = pdm.getNameByUUID(uuid);
            List<String> ips = pdm.getIPsByUUID(uuid);
            // The last entry of the saved list is taken as the newest IP. A player with no
            // recorded IP is banned with a null IP, which skips the alt search below.
            ip = ips.isEmpty() ? null : ips.get(ips.size() - 1);
        }

        // This check runs after the lookup, so the reply uses the stored spelling. For example,
        // "avpnban off1" answers that Off1 is already banned.
        if (bm.isBanned(uuid)) {
            sender.sendMessage(PREFIX.append(mm.get("already-banned", "{name}", name)));
            return;
        }

        bm.ban(uuid, name, ip, reason, sender.getName());

        if (online != null) {
            // Reason and date are read back from the ban manager after the ban is stored. The kick
            // therefore shows the default reason when none was given, and the date that was saved.
            String msg = mm.getRaw("ban-kick")
                    .replace("{reason}", bm.getReason(uuid))
                    .replace("{date}", bm.getDate(uuid))
                    .replace("{appeal}", mm.appealLine());
            online.kick(mm.color(msg));
        }

        sender.sendMessage(PREFIX.append(mm.get("ban-success", "{name}", name, "{reason}", bm.getReason(uuid))));

        // Other accounts already banned on the same IP are named in the confirmation.
        List<String> alts = new ArrayList<>();
        if (ip != null) {
            for (UUID alt : bm.getAltsBanned(ip)) {
                if (!alt.equals(uuid)) alts.add(bm.getName(alt));
            }
        }
        if (!alts.isEmpty()) sender.sendMessage(PREFIX.append(mm.get("ban-alts", "{alts}", String.join(", ", alts))));
    }

    /** The target is looked up by name in bans.yml, then read as a UUID. */
    private void handleUnban(CommandSender sender, String target) {
        MessageManager mm = plugin.getMessageManager();
        BanManager bm = plugin.getBanManager();
        UUID uuid = bm.getUUIDByName(target);
        if (uuid == null) {
            // A string that is neither a banned name nor a valid UUID leaves uuid null and ends in
            // the not-banned reply.
            try { uuid = UUID.fromString(target); } catch (IllegalArgumentException ignored) {}
        }
        if (uuid == null || !bm.isBanned(uuid)) {
            sender.sendMessage(PREFIX.append(mm.get("not-banned", "{name}", target)));
            return;
        }
        // The name is taken before bm.unban runs, while the ban is still recorded, so the
        // confirmation can show it.
        String name = bm.getName(uuid);
        bm.unban(uuid);
        sender.sendMessage(PREFIX.append(mm.get("unban-success", "{name}", name)));
    }

    private void handleBanList(CommandSender sender) {
        MessageManager mm = plugin.getMessageManager();
        BanManager bm = plugin.getBanManager();
        // The map's values are the stored names. Reason, date, sender and IP are fetched per UUID
        // for each line.
        Map<UUID, String> bans = bm.getAllBans();
        sender.sendMessage(PREFIX.append(mm.get("banlist-header")));
        if (bans.isEmpty()) {
            sender.sendMessage(mm.get("banlist-empty"));
            return;
        }
        for (Map.Entry<UUID, String> ban : bans.entrySet()) {
            UUID uuid = ban.getKey();
            sender.sendMessage(mm.get("banlist-entry",
                    "{name}", ban.getValue(),
                    "{reason}", bm.getReason(uuid),
                    "{date}", bm.getDate(uuid),
                    "{by}", bm.getBannedBy(uuid),
                    "{ip}", bm.getIP(uuid)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes. Any other argument count, or a sender without the
        // permission, gets an empty list.
        if (!sender.hasPermission("renrofen.admin") || args.length != 1) return new ArrayList<>();
        if (command.getName().equalsIgnoreCase("avpnunban")) {
            return RenroFenCommand.filterStart(plugin.getBanManager().getAllBannedNames(), args[0]);
        }
        // Saved names first, then online players who are not saved yet, as /renrofen playercheck.
        List<String> names = new ArrayList<>(plugin.getPlayerDataManager().getAllSavedNames());
        // contains compares exactly, so a saved name and an online name that differ only in case
        // both appear.
        Bukkit.getOnlinePlayers().forEach(p -> { if (!names.contains(p.getName())) names.add(p.getName()); });
        return RenroFenCommand.filterStart(names, args[0]);
    }
}

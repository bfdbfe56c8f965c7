/*
 * Handles the admin-only /renrofen command and its tab completion. Subcommands reload the config
 * and messages, switch language, edit and list the IP and UUID whitelists, run an IP lookup, and
 * report a player's known IPs and the other accounts that share them. IP lookup does its network
 * calls on an async task and sends results back on the main thread. Player check reads only data
 * already stored by the player data manager. All replies are built from legacy ampersand colour
 * codes through the message manager.
 */
package it.renrofen.plugin.commands;

import it.renrofen.plugin.RenroFenPlugin;
import it.renrofen.plugin.managers.MessageManager;
import it.renrofen.plugin.managers.PlayerDataManager;
import it.renrofen.plugin.managers.WhitelistManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

/**
 * Handles /renrofen and its subcommands. Every path returns true, so Bukkit never prints the
 * plugin.yml usage text.
 */
public class RenroFenCommand implements CommandExecutor, TabCompleter {

    private final RenroFenPlugin plugin;

    public RenroFenCommand(RenroFenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Parsed once from ampersand codes and shared by every reply. Callers append to it, which
     * builds new components and leaves the constant unchanged.
     */
    static final Component PREFIX = LegacyComponentSerializer.legacyAmpersand().deserialize("&8[&b&lRenroFen&8] &r");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager mm = plugin.getMessageManager();

        // Permission is checked before anything else, so even the help text is hidden from senders
        // without renrofen.admin.
        if (!sender.hasPermission("renrofen.admin")) {
            sender.sendMessage(mm.get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand is lower-cased first, so "RELOAD" and "reload" take the same branch.
        switch (args[0].toLowerCase()) {
            // Reloads the config file, then the messages, then the whitelist from storage. The ban
            // list and the cache are not reloaded here.
            case "reload" -> {
                plugin.reloadConfig();
                mm.reload();
                plugin.getWhitelistManager().load();
                sender.sendMessage(PREFIX.append(mm.get("reload-success")));
            }
            // Only "it" or "en" is accepted, in any case. A missing argument gives the same
            // lang-invalid reply as an unknown code.
            case "lang" -> {
                if (args.length < 2) {
                    sender.sendMessage(PREFIX.append(mm.get("lang-invalid")));
                    return true;
                }
                String newLang = args[1].toLowerCase();
                if (!newLang.equals("it") && !newLang.equals("en")) {
                    sender.sendMessage(PREFIX.append(mm.get("lang-invalid")));
                    return true;
                }
                // reload runs after setLang, so the confirmation below is looked up after the
                // language switch.
                mm.setLang(newLang);
                mm.reload();
                sender.sendMessage(PREFIX.append(mm.get("lang-changed", "{lang}", newLang)));
            }
            case "whitelist" -> {
                if (args.length < 2) { sendHelp(sender); return true; }
                switch (args[1].toLowerCase()) {
                    // add and remove need a third argument and fall back to help without it. list
                    // ignores any extra arguments.
                    case "add" -> { if (args.length < 3) { sendHelp(sender); return true; } handleWhitelistAdd(sender, args[2]); }
                    case "remove" -> { if (args.length < 3) { sendHelp(sender); return true; } handleWhitelistRemove(sender, args[2]); }
                    case "list" -> handleWhitelistList(sender);
                    default -> sendHelp(sender);
                }
            }
            case "lookup" -> {
                if (args.length < 2) { sendHelp(sender); return true; }
                handleLookup(sender, args[1]);
            }
            case "playercheck" -> {
                if (args.length < 2) { sendHelp(sender); return true; }
                handlePlayerCheck(sender, args[1]);
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * The language is read once before the task starts, so the whole report uses one language even
     * if it is switched mid-lookup. The "analyzing" line is sent at once because the result
     * arrives later.
     */
    private void handleLookup(CommandSender sender, String ip) {
        MessageManager mm = plugin.getMessageManager();
        boolean en = mm.getLang().equals("en");

        sender.sendMessage(PREFIX.append(mm.color(en ? "&eAnalyzing " + ip + "..." : "&eAnalisi di " + ip + " in corso...")));

        // Both lookups run off the main thread. They are two separate calls, so the VPN verdict
        // does not depend on whether the geographic lookup succeeded.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JSONObject data = plugin.getVpnCheckService().lookupIpWhoIs(ip);
            boolean isVPN = plugin.getVpnCheckService().checkSync(ip);

            // Sending is moved back to the main server thread once both results are in.
            Bukkit.getScheduler().runTask(plugin, () -> {
                List<String> lines = new ArrayList<>();
                lines.add("&8\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
                lines.add("&8\u2551   &b&l\ud83d\udd0d  AntiVPN - IP LOOKUP          &8\u2551");
                lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
                lines.add("&8\u2551 &7IP           &8>> &f" + ip);
                lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");

                // Boolean.TRUE.equals treats a null result, a missing "success" key or a
                // non-boolean value all as failure. That failure shows the single "not available"
                // row instead of the details.
                if (data != null && Boolean.TRUE.equals(data.get("success"))) {
                    String country     = str(data.get("country"), "N/A");
                    String countryCode = str(data.get("country_code"), "N/A");
                    String region      = str(data.get("region"), "N/A");
                    String city        = str(data.get("city"), "N/A");
                    String latitude    = str(data.get("latitude"), "N/A");
                    String longitude   = str(data.get("longitude"), "N/A");
                    String timezone    = str(data.get("timezone"), "N/A");
                    // A missing "connection" object leaves all four connection fields at "N/A".
                    JSONObject conn    = (JSONObject) data.get("connection");
                    String asn         = conn != null ? str(conn.get("asn"), "N/A") : "N/A";
                    String org         = conn != null ? str(conn.get("org"), "N/A") : "N/A";
                    String isp         = conn != null ? str(conn.get("isp"), "N/A") : "N/A";
                    String type        = conn != null ? str(conn.get("type"), "N/A") : "N/A";

                    // Only the types "hosting" and "vpn", in any case, are shown red; every other
                    // value, "N/A" included, is green.
                    String typeColor = (type.equalsIgnoreCase("hosting") || type.equalsIgnoreCase("vpn")) ? "&c" : "&a";

                    lines.add("&8\u2551 &7" + (en ? "Country    " : "Paese      ") + "&8>> &f" + country + " &8(" + countryCode + "&8)");
                    lines.add("&8\u2551 &7" + (en ? "Region     " : "Regione    ") + "&8>> &f" + region);
                    lines.add("&8\u2551 &7" + (en ? "City       " : "Citt\u00e0      ") + "&8>> &f" + city);
                    lines.add("&8\u2551 &7" + (en ? "Coords     " : "Coordinate ") + "&8>> &f" + latitude + ", " + longitude);
                    lines.add("&8\u2551 &7Timezone   &8>> &f" + timezone);
                    lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
                    lines.add("&8\u2551 &7ASN        &8>> &f" + asn);
                    lines.add("&8\u2551 &7ISP        &8>> &f" + isp);
                    lines.add("&8\u2551 &7Org        &8>> &f" + org);
                    lines.add("&8\u2551 &7" + (en ? "Type       " : "Tipo       ") + "&8>> " + typeColor + type);
                } else {
                    lines.add("&8\u2551 &7" + (en ? "Geographic info not available" : "Info geografiche non disponibili"));
                }

                lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
                if (isVPN) {
                    lines.add("&8\u2551 &7VPN/Proxy  &8>> &c&l\u26a0 " + (en ? "DETECTED" : "RILEVATA"));
                } else {
                    lines.add("&8\u2551 &7VPN/Proxy  &8>> &a\u2714 " + (en ? "CLEAN" : "PULITO"));
                }
                lines.add("&8\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

                for (String l : lines) sender.sendMessage(mm.color(l));
            });
        });
    }

    /**
     * Missing JSON values become the given default, and present ones use toString, so numbers such
     * as latitude print as-is.
     */
    private String str(Object obj, String def) {
        return obj != null ? obj.toString() : def;
    }

    /**
     * Only an exactly named online player is resolved to a UUID. Any other text, an offline
     * player's name included, is passed to addIP unchanged. A false return from the manager is
     * reported as already-whitelisted.
     */
    private void handleWhitelistAdd(CommandSender sender, String target) {
        WhitelistManager wm = plugin.getWhitelistManager();
        MessageManager mm = plugin.getMessageManager();
        Player player = Bukkit.getPlayerExact(target);
        if (player != null) {
            boolean added = wm.addUUID(player.getUniqueId());
            sender.sendMessage(PREFIX.append(added
                    ? mm.get("added-whitelist-player", "{name}", player.getName())
                    : mm.get("already-whitelisted")));
        } else {
            boolean added = wm.addIP(target);
            sender.sendMessage(PREFIX.append(added
                    ? mm.get("added-whitelist-ip", "{ip}", target)
                    : mm.get("already-whitelisted")));
        }
    }

    private void handleWhitelistRemove(CommandSender sender, String target) {
        WhitelistManager wm = plugin.getWhitelistManager();
        MessageManager mm = plugin.getMessageManager();
        Player player = Bukkit.getPlayerExact(target);
        if (player != null) {
            boolean removed = wm.removeUUID(player.getUniqueId());
            sender.sendMessage(PREFIX.append(removed
                    ? mm.get("removed-whitelist-player", "{name}", player.getName())
                    : mm.get("not-in-whitelist")));
        } else {
            try {
                UUID uuid = UUID.fromString(target);
                boolean removed = wm.removeUUID(uuid);
                sender.sendMessage(PREFIX.append(removed
                        ? mm.get("removed-whitelist-player", "{name}", target)
                        : mm.get("not-in-whitelist")));
            } catch (IllegalArgumentException e) {
                boolean removed = wm.removeIP(target);
                sender.sendMessage(PREFIX.append(removed
                        ? mm.get("removed-whitelist-ip", "{ip}", target)
                        : mm.get("ip-not-found")));
            }
        }
    }

    /**
     * Prints the IP section, then the UUID section. Each empty section gets its own
     * whitelist-empty line without the prefix.
     */
    private void handleWhitelistList(CommandSender sender) {
        MessageManager mm = plugin.getMessageManager();
        WhitelistManager wm = plugin.getWhitelistManager();
        sender.sendMessage(PREFIX.append(mm.get("whitelist-ips-header")));
        List<String> ips = wm.getWhitelistedIPs();
        if (ips.isEmpty()) sender.sendMessage(mm.get("whitelist-empty"));
        else ips.forEach(ip -> sender.sendMessage(mm.color("  &f- " + ip)));
        sender.sendMessage(PREFIX.append(mm.get("whitelist-uuids-header")));
        List<String> uuids = wm.getWhitelistedUUIDs();
        if (uuids.isEmpty()) sender.sendMessage(mm.get("whitelist-empty"));
        else uuids.forEach(u -> sender.sendMessage(mm.color("  &f- " + u)));
    }

    /**
     * Works only from stored player data, so a player who never joined gives player-not-found even
     * if online now. The "last IP" is simply the final entry of the stored list, and N/A when the
     * list is empty.
     */
    private void handlePlayerCheck(CommandSender sender, String targetName) {
        MessageManager mm = plugin.getMessageManager();
        PlayerDataManager pdm = plugin.getPlayerDataManager();
        UUID uuid = pdm.getUUIDByName(targetName);
        if (uuid == null) {
            sender.sendMessage(PREFIX.append(mm.get("player-not-found", "{name}", targetName)));
            return;
        }
        String name = pdm.getNameByUUID(uuid);
        List<String> ips = pdm.getIPsByUUID(uuid);
        String lastIP = ips.isEmpty() ? "N/A" : ips.get(ips.size() - 1);

        // Every other UUID recorded on any of the player's IPs counts as an alt. Entries are keyed
        // by name and IP together. For example, if account B shares both IP x and IP y with the
        // target, B appears twice, once per IP. The same pair found again is skipped.
        List<String> altLines = new ArrayList<>();
        for (String ip : ips) {
            for (String altUUID : pdm.getUUIDsByIP(ip)) {
                if (!altUUID.equals(uuid.toString())) {
                    String altName = pdm.getNameByUUID(UUID.fromString(altUUID));
                    String entry = altName + " &8(&7" + ip + "&8)";
                    if (!altLines.contains(entry)) altLines.add(entry);
                }
            }
        }

        List<String> lines = new ArrayList<>();
        lines.add("&8\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        lines.add("&8\u2551   &b&l\ud83d\udd0d  AntiVPN - PLAYER CHECK     &8\u2551");
        lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        // The raw, uncoloured labels from getRaw are joined with the values, and colour codes are
        // applied once per line at send time.
        lines.add("&8\u2551 " + mm.getRaw("check-name") + name);
        lines.add("&8\u2551 " + mm.getRaw("check-uuid") + uuid);
        lines.add("&8\u2551 " + mm.getRaw("check-lastip") + lastIP);
        lines.add("&8\u2551 " + mm.getRaw("check-ips") + ips.size());
        lines.add("&8\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563");
        if (altLines.isEmpty()) {
            lines.add("&8\u2551 " + mm.getRaw("check-no-alts"));
        } else {
            lines.add("&8\u2551 " + mm.getRaw("check-alts") + " &8(" + altLines.size() + "&8)&c:");
            for (String alt : altLines) lines.add("&8\u2551  &c\u26a0 &f" + alt);
        }
        lines.add("&8\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        for (String l : lines) sender.sendMessage(mm.color(l));
    }

    /**
     * Sent as one message with embedded newlines rather than one message per command.
     */
    private void sendHelp(CommandSender sender) {
        MessageManager mm = plugin.getMessageManager();
        boolean en = mm.getLang().equals("en");
        sender.sendMessage(mm.color(
                "&8[&b&lRenroFen&8] &7" + (en ? "Commands" : "Comandi") + ":\n" +
                        "&b/renrofen reload &8- &7" + (en ? "Reload config" : "Ricarica config") + "\n" +
                        "&b/renrofen lang <it|en> &8- &7" + (en ? "Change language" : "Cambia lingua") + "\n" +
                        "&b/renrofen whitelist add <ip|player> &8- &7" + (en ? "Add to whitelist" : "Aggiungi whitelist") + "\n" +
                        "&b/renrofen whitelist remove <ip|uuid|player> &8- &7" + (en ? "Remove from whitelist" : "Rimuovi whitelist") + "\n" +
                        "&b/renrofen whitelist list &8- &7" + (en ? "Show whitelist" : "Mostra whitelist") + "\n" +
                        "&b/renrofen lookup <ip> &8- &7" + (en ? "Full IP info + VPN check" : "Info IP complete + check VPN") + "\n" +
                        "&b/renrofen playercheck <name> &8- &7" + (en ? "Show player IP and alts" : "Mostra IP e alt giocatore")
        ));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get no suggestions, matching onCommand's refusal.
        if (!sender.hasPermission("renrofen.admin")) return new ArrayList<>();
        if (args.length == 1) return filterStart(List.of("reload", "lang", "whitelist", "lookup", "playercheck"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("lang")) return filterStart(List.of("it", "en"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) return filterStart(List.of("add", "remove", "list"), args[1]);
        // Suggests every saved name, plus online players not already in that list; the duplicate
        // check is case-sensitive.
        if (args.length == 2 && args[0].equalsIgnoreCase("playercheck")) {
            List<String> names = new ArrayList<>(plugin.getPlayerDataManager().getAllSavedNames());
            Bukkit.getOnlinePlayers().forEach(p -> { if (!names.contains(p.getName())) names.add(p.getName()); });
            return filterStart(names, args[1]);
        }
        // Only online names are suggested for add, because handleWhitelistAdd resolves only online
        // players. remove gets no suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add")) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return filterStart(names, args[2]);
        }
        return new ArrayList<>();
    }

    /**
     * Prefix match ignoring case, keeping input order and original spelling. For example, "Wh"
     * keeps "whitelist" and drops "reload". An empty prefix returns the whole list.
     */
    static List<String> filterStart(List<String> list, String prefix) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        }
        return result;
    }
}

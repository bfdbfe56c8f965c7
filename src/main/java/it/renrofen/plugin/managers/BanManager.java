/*
 * Keeps bans in bans.yml under bans.<uuid>, with name, reason, ip, date and banned-by fields, held
 * in memory as a FileConfiguration. Each ban or unban writes the whole file at once, and all reads
 * use the in-memory copy. IP bans have no list of their own: isIPBanned and getAltsBanned scan
 * every ban entry for a matching ip field. Getters fall back to defaults when a field is absent,
 * such as the UUID string for a missing name.
 */
package it.renrofen.plugin.managers;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BanManager {

    private final RenroFenPlugin plugin;
    private final File banFile;
    private FileConfiguration banConfig;

    public BanManager(RenroFenPlugin plugin) {
        this.plugin = plugin;
        this.banFile = new File(plugin.getDataFolder(), "bans.yml");
        load();
    }

    /**
     * Creates an empty file on first run, then loads it. Calling load again replaces the in-memory
     * config with what is on disk.
     */
    public void load() {
        if (!banFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                banFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Impossibile creare bans.yml: " + e.getMessage());
            }
        }
        banConfig = YamlConfiguration.loadConfiguration(banFile);
    }

    public void save() {
        try {
            banConfig.save(banFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Errore salvataggio bans.yml: " + e.getMessage());
        }
    }

    /**
     * Banning an already banned UUID overwrites its fields, including the date. The date is
     * written as dd/MM/yyyy HH:mm:ss in the server's default time zone.
     */
    public void ban(UUID uuid, String name, String ip, String reason, String bannedBy) {
        String path = "bans." + uuid.toString();
        banConfig.set(path + ".name", name);
        banConfig.set(path + ".reason", reason);
        banConfig.set(path + ".ip", ip);
        banConfig.set(path + ".date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        banConfig.set(path + ".banned-by", bannedBy);
        save();
    }

    public void unban(UUID uuid) {
        // Setting the path to null removes the whole section, so isBanned becomes false for this
        // UUID.
        banConfig.set("bans." + uuid.toString(), null);
        save();
    }

    public boolean isBanned(UUID uuid) {
        return banConfig.contains("bans." + uuid.toString());
    }

    /**
     * Linear scan over all bans. It returns true if any entry's ip equals the given string
     * exactly, so a UUID ban also blocks logins from its stored IP.
     */
    public boolean isIPBanned(String ip) {
        if (!banConfig.contains("bans")) return false;
        for (String uuidStr : banConfig.getConfigurationSection("bans").getKeys(false)) {
            if (ip.equals(banConfig.getString("bans." + uuidStr + ".ip"))) return true;
        }
        return false;
    }

    public String getReason(UUID uuid) {
        return banConfig.getString("bans." + uuid.toString() + ".reason", "Nessun motivo specificato");
    }

    public String getBannedBy(UUID uuid) {
        return banConfig.getString("bans." + uuid.toString() + ".banned-by", "Console");
    }

    public String getDate(UUID uuid) {
        return banConfig.getString("bans." + uuid.toString() + ".date", "N/A");
    }

    public String getIP(UUID uuid) {
        return banConfig.getString("bans." + uuid.toString() + ".ip", "N/A");
    }

    public String getName(UUID uuid) {
        return banConfig.getString("bans." + uuid.toString() + ".name", uuid.toString());
    }

    public List<UUID> getAltsBanned(String ip) {
        List<UUID> alts = new ArrayList<>();
        if (!banConfig.contains("bans")) return alts;
        for (String uuidStr : banConfig.getConfigurationSection("bans").getKeys(false)) {
            if (ip.equals(banConfig.getString("bans." + uuidStr + ".ip"))) {
                // Section keys that are not valid UUIDs are skipped instead of failing the whole
                // lookup.
                try { alts.add(UUID.fromString(uuidStr)); } catch (Exception ignored) {}
            }
        }
        return alts;
    }

    /**
     * LinkedHashMap keeps the order in which keys come out of the section.
     */
    public Map<UUID, String> getAllBans() {
        Map<UUID, String> result = new LinkedHashMap<>();
        if (!banConfig.contains("bans")) return result;
        for (String uuidStr : banConfig.getConfigurationSection("bans").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String name = banConfig.getString("bans." + uuidStr + ".name", uuidStr);
                result.put(uuid, name);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /** Cerca UUID da nome in bans.yml */
    public UUID getUUIDByName(String name) {
        // Returns the first entry whose stored name matches ignoring case, or null. Entries
        // without a name compare as empty and never match a non-empty name.
        if (!banConfig.contains("bans")) return null;
        for (String uuidStr : banConfig.getConfigurationSection("bans").getKeys(false)) {
            String savedName = banConfig.getString("bans." + uuidStr + ".name", "");
            if (savedName.equalsIgnoreCase(name)) {
                try { return UUID.fromString(uuidStr); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    public List<String> getAllBannedNames() {
        List<String> names = new ArrayList<>();
        if (!banConfig.contains("bans")) return names;
        for (String uuidStr : banConfig.getConfigurationSection("bans").getKeys(false)) {
            String n = banConfig.getString("bans." + uuidStr + ".name");
            if (n != null) names.add(n);
        }
        return names;
    }
}

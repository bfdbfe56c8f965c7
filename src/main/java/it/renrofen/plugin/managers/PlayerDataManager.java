/*
 * Maintains playerdata.yml as a two-way index between players and IPs. players.<uuid> holds the
 * last seen name and a list of IPs, and ips.<ip with underscores for dots> lists the UUIDs seen
 * from that IP. recordLogin updates both sides and writes the file on every call, while the lookup
 * methods read the in-memory copy. Name lookups check online players first, then saved names,
 * ignoring case.
 */
package it.renrofen.plugin.managers;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final RenroFenPlugin plugin;
    private final File dataFile;
    private FileConfiguration dataConfig;

    public PlayerDataManager(RenroFenPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "playerdata.yml");
        load();
    }

    public void load() {
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Impossibile creare playerdata.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    public void save() {
        try { dataConfig.save(dataFile); } catch (IOException e) {
            plugin.getLogger().warning("Errore salvataggio playerdata.yml: " + e.getMessage());
        }
    }

    /**
     * The name is overwritten on every login, so it holds the last name seen, while each IP and
     * UUID is appended only once. For example, a second login from the same IP changes only the
     * name field. The file is saved each time, even when nothing new was added.
     */
    public void recordLogin(UUID uuid, String name, String ip) {
        String uuidStr = uuid.toString();
        dataConfig.set("players." + uuidStr + ".name", name);
        List<String> ips = dataConfig.getStringList("players." + uuidStr + ".ips");
        if (!ips.contains(ip)) { ips.add(ip); dataConfig.set("players." + uuidStr + ".ips", ips); }
        // Underscores replace dots so the IP stays one key instead of nested sections.
        List<String> uuids = dataConfig.getStringList("ips." + ip.replace(".", "_"));
        if (!uuids.contains(uuidStr)) { uuids.add(uuidStr); dataConfig.set("ips." + ip.replace(".", "_"), uuids); }
        save();
    }

    public List<String> getUUIDsByIP(String ip) {
        // Returns an empty list for an IP never recorded.
        return dataConfig.getStringList("ips." + ip.replace(".", "_"));
    }

    public List<String> getIPsByUUID(UUID uuid) {
        return dataConfig.getStringList("players." + uuid.toString() + ".ips");
    }

    public String getNameByUUID(UUID uuid) {
        // Falls back to the UUID string when no name is saved.
        return dataConfig.getString("players." + uuid.toString() + ".name", uuid.toString());
    }

    /** Cerca UUID da nome: prima tra i giocatori online, poi nel database salvato */
    public UUID getUUIDByName(String name) {
        // 1. Player online → risultato immediato
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        // 2. Cerca per nome nel DB salvato
        if (!dataConfig.contains("players")) return null;
        // The saved lookup is a linear scan returning the first case-insensitive match, so if two
        // UUIDs share a name, key order decides.
        for (String uuidStr : dataConfig.getConfigurationSection("players").getKeys(false)) {
            String savedName = dataConfig.getString("players." + uuidStr + ".name", "");
            if (savedName.equalsIgnoreCase(name)) {
                try { return UUID.fromString(uuidStr); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /** Restituisce tutti i nomi giocatori registrati */
    public List<String> getAllSavedNames() {
        List<String> names = new ArrayList<>();
        if (!dataConfig.contains("players")) return names;
        for (String uuidStr : dataConfig.getConfigurationSection("players").getKeys(false)) {
            String n = dataConfig.getString("players." + uuidStr + ".name");
            if (n != null) names.add(n);
        }
        return names;
    }
}

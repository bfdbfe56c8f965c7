/*
 * Holds the IP and UUID whitelists as in-memory string lists, loaded from whitelist.yml and merged
 * with whitelist-ips and whitelist-uuids from the main config. Checks are exact string matches
 * against these lists. Add and remove change the lists and rewrite whitelist.yml, so entries that
 * came only from the main config are written into whitelist.yml at the next save.
 */
package it.renrofen.plugin.managers;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WhitelistManager {

    private final RenroFenPlugin plugin;
    private final File whitelistFile;
    private FileConfiguration whitelistConfig;
    private List<String> whitelistedIPs = new ArrayList<>();
    private List<String> whitelistedUUIDs = new ArrayList<>();

    public WhitelistManager(RenroFenPlugin plugin) {
        this.plugin = plugin;
        this.whitelistFile = new File(plugin.getDataFolder(), "whitelist.yml");
        load();
    }

    public void load() {
        if (!whitelistFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                whitelistFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Impossibile creare whitelist.yml: " + e.getMessage());
            }
        }
        whitelistConfig = YamlConfiguration.loadConfiguration(whitelistFile);
        // The lists are wrapped in new ArrayLists so later add and remove calls work on lists
        // owned by this class.
        whitelistedIPs   = new ArrayList<>(whitelistConfig.getStringList("ips"));
        whitelistedUUIDs = new ArrayList<>(whitelistConfig.getStringList("uuids"));

        List<String> configIPs   = plugin.getConfig().getStringList("whitelist-ips");
        List<String> configUUIDs = plugin.getConfig().getStringList("whitelist-uuids");
        // Config entries are appended only when missing, so an IP listed in both sources appears
        // once.
        for (String ip : configIPs)   { if (!whitelistedIPs.contains(ip))   whitelistedIPs.add(ip); }
        for (String uuid : configUUIDs) { if (!whitelistedUUIDs.contains(uuid)) whitelistedUUIDs.add(uuid); }
    }

    private void save() {
        whitelistConfig.set("ips",   whitelistedIPs);
        whitelistConfig.set("uuids", whitelistedUUIDs);
        try {
            whitelistConfig.save(whitelistFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Errore nel salvataggio della whitelist: " + e.getMessage());
        }
    }

    public boolean isIPWhitelisted(String ip)       { return whitelistedIPs.contains(ip); }
    /**
     * UUIDs are compared as strings from UUID.toString, which is lowercase, so an uppercase entry
     * in the file would not match.
     */
    public boolean isUUIDWhitelisted(UUID uuid)     { return whitelistedUUIDs.contains(uuid.toString()); }

    public boolean addIP(String ip) {
        if (whitelistedIPs.contains(ip)) return false;
        whitelistedIPs.add(ip); save(); return true;
    }

    public boolean removeIP(String ip) {
        // List.remove reports whether an element was removed, so an absent IP returns false
        // without saving.
        if (!whitelistedIPs.remove(ip)) return false;
        save(); return true;
    }

    public boolean addUUID(UUID uuid) {
        String s = uuid.toString();
        if (whitelistedUUIDs.contains(s)) return false;
        whitelistedUUIDs.add(s); save(); return true;
    }

    public boolean removeUUID(UUID uuid) {
        if (!whitelistedUUIDs.remove(uuid.toString())) return false;
        save(); return true;
    }

    /**
     * Copies are returned so callers cannot change the live lists.
     */
    public List<String> getWhitelistedIPs()   { return new ArrayList<>(whitelistedIPs); }
    public List<String> getWhitelistedUUIDs() { return new ArrayList<>(whitelistedUUIDs); }
}

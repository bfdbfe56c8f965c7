/*
 * Caches VPN verdicts per IP with an absolute expiry time in milliseconds, held in two maps keyed
 * by IP and persisted to cache.yml. Loading keeps only unexpired entries. Save first drops expired
 * entries and then rewrites the file from the maps. The cache-duration setting, in seconds, is
 * read on every call, and a value of zero or less disables both lookup and storing.
 */
package it.renrofen.plugin.managers;

import it.renrofen.plugin.RenroFenPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CacheManager {

    private final RenroFenPlugin plugin;
    private final File cacheFile;
    private FileConfiguration cacheConfig;
    private final Map<String, Long> cacheExpiry = new HashMap<>();
    private final Map<String, Boolean> cacheResult = new HashMap<>();

    public CacheManager(RenroFenPlugin plugin) {
        this.plugin = plugin;
        this.cacheFile = new File(plugin.getDataFolder(), "cache.yml");
        load();
    }

    private void load() {
        if (!cacheFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                cacheFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Impossibile creare cache.yml: " + e.getMessage());
            }
        }
        cacheConfig = YamlConfiguration.loadConfiguration(cacheFile);
        long now = System.currentTimeMillis();
        for (String key : cacheConfig.getKeys(false)) {
            // Le chiavi usano "_" al posto dei punti dell'IP
            String ip = key.replace("_", ".");
            long expiry = cacheConfig.getLong(key + ".expiry", 0);
            boolean result = cacheConfig.getBoolean(key + ".result", false);
            if (expiry > now) {
                cacheExpiry.put(ip, expiry);
                cacheResult.put(ip, result);
            }
        }
        plugin.getLogger().info("Cache caricata: " + cacheExpiry.size() + " entry valide.");
    }

    public void save() {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the keys so entries can be removed from the live maps during the
        // loop.
        for (String ip : new HashMap<>(cacheExpiry).keySet()) {
            if (cacheExpiry.get(ip) <= now) {
                cacheExpiry.remove(ip);
                cacheResult.remove(ip);
            }
        }
        FileConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<String, Long> entry : cacheExpiry.entrySet()) {
            String ip = entry.getKey();
            // Dots would split the key into nested sections, so they become underscores; load
            // turns them back.
            String key = ip.replace(".", "_");
            cfg.set(key + ".expiry", entry.getValue());
            cfg.set(key + ".result", cacheResult.get(ip));
        }
        try {
            cfg.save(cacheFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Errore nel salvataggio della cache: " + e.getMessage());
        }
    }

    public boolean isCached(String ip) {
        long duration = plugin.getConfig().getLong("cache-duration", 3600);
        if (duration <= 0) return false;
        Long expiry = cacheExpiry.get(ip);
        if (expiry == null) return false;
        // An entry counts only while its expiry is in the future. Expired entries stay in the maps
        // until save.
        return expiry > System.currentTimeMillis();
    }

    public boolean getCached(String ip) {
        // Boolean.TRUE.equals treats a missing entry as false, so call isCached first to tell "not
        // a VPN" apart from "unknown".
        return Boolean.TRUE.equals(cacheResult.get(ip));
    }

    public void cache(String ip, boolean isVPN) {
        long duration = plugin.getConfig().getLong("cache-duration", 3600);
        if (duration <= 0) return;
        // Seconds are converted to milliseconds: with the default of 3600, an entry expires
        // 3,600,000 ms after it is cached.
        long expiry = System.currentTimeMillis() + (duration * 1000L);
        cacheExpiry.put(ip, expiry);
        cacheResult.put(ip, isVPN);
    }
}

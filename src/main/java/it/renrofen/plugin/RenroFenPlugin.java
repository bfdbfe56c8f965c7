/*
 * Starts the plugin on enable. It writes the default config, and a README into the data folder if
 * one is absent. It then builds each manager and service with a reference to this plugin,
 * registers the login and join listeners, and binds the command executors. The managers live in
 * fields reached through getters, and a static instance gives access without passing a reference.
 * On disable, only the cache manager is saved.
 */
package it.renrofen.plugin;

import it.renrofen.plugin.commands.RenroFenCommand;
import it.renrofen.plugin.commands.BanCommand;
import it.renrofen.plugin.listeners.PlayerJoinListener;
import it.renrofen.plugin.listeners.PlayerLoginListener;
import it.renrofen.plugin.managers.BanManager;
import it.renrofen.plugin.managers.CacheManager;
import it.renrofen.plugin.managers.MessageManager;
import it.renrofen.plugin.managers.PlayerDataManager;
import it.renrofen.plugin.managers.WhitelistManager;
import it.renrofen.plugin.services.DiscordWebhookService;
import it.renrofen.plugin.services.VPNCheckService;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public class RenroFenPlugin extends JavaPlugin {

    /**
     * Set as the first step of onEnable and stays null until then, so getInstance is only usable
     * once enabling has begun.
     */
    private static RenroFenPlugin instance;
    private CacheManager cacheManager;
    private WhitelistManager whitelistManager;
    private VPNCheckService vpnCheckService;
    private PlayerDataManager playerDataManager;
    private BanManager banManager;
    private MessageManager messageManager;
    private DiscordWebhookService discordWebhookService;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();

        File readmeFile = new File(getDataFolder(), "README.md");
        if (!readmeFile.exists()) saveResource("README.md", false);

        // Constructors run in this order. Any constructor that calls back through this plugin's
        // getters sees null for the managers created after it.
        messageManager = new MessageManager(this);
        cacheManager = new CacheManager(this);
        whitelistManager = new WhitelistManager(this);
        vpnCheckService = new VPNCheckService(this);
        playerDataManager = new PlayerDataManager(this);
        banManager = new BanManager(this);
        discordWebhookService = new DiscordWebhookService(this);

        getServer().getPluginManager().registerEvents(new PlayerLoginListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        RenroFenCommand cmd = new RenroFenCommand(this);
        getCommand("renrofen").setExecutor(cmd);
        getCommand("renrofen").setTabCompleter(cmd);

        // One BanCommand instance handles all three commands and must tell them apart itself;
        // avpnbanlist gets no tab completer.
        BanCommand banCmd = new BanCommand(this);
        getCommand("avpnban").setExecutor(banCmd);
        getCommand("avpnban").setTabCompleter(banCmd);
        getCommand("avpnunban").setExecutor(banCmd);
        getCommand("avpnunban").setTabCompleter(banCmd);
        getCommand("avpnbanlist").setExecutor(banCmd);

        getLogger().info("RenroFen avviato! Versione " + getDescription().getVersion() + " [lang: " + messageManager.getLang() + "]");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that follows an onEnable which failed before the cache
        // manager was created.
        if (cacheManager != null) cacheManager.save();
        getLogger().info("RenroFen disabilitato.");
    }

    public static RenroFenPlugin getInstance() { return instance; }
    public CacheManager getCacheManager() { return cacheManager; }
    public WhitelistManager getWhitelistManager() { return whitelistManager; }
    public VPNCheckService getVpnCheckService() { return vpnCheckService; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public BanManager getBanManager() { return banManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public DiscordWebhookService getDiscordWebhookService() { return discordWebhookService; }
}

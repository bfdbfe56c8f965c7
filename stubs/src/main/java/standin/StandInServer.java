// Stand-in of a Paper server, not Paper: a console program that loads the plug-ins of
// <folder>/plugins, enables them and reads console lines from standard input until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, OnlinePlayer> online = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** The console has every permission. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { out.println(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        String table = System.getProperty("standin.ranges");
        InternetStandIn internet = table == null ? null : InternetStandIn.start(new File(table), System.out);
        StandInServer server = new StandInServer(folder, System.out);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.load(jar);
        System.out.println("Done! Commands: join, quit, op, as, tab, stop and those of the plug-ins.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.execute(line);
        server.stop();
        if (internet != null) internet.stop();
        System.exit(0);
    }

    /** Loads a plug-in jar, or a folder of its classes, in a class loader of its own and enables it. */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> declared = new HashMap<>();
        for (String name : description.getCommands()) declared.put(name.toLowerCase(), new PluginCommand(name));
        commands.putAll(declared);
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader,
                logger(description.getName()), declared);
        plugins.add(plugin);
        scheduler.runTask(plugin, plugin::onEnable);
        scheduler.awaitIdle();
        return plugin;
    }

    /** Runs one console line on the main thread and returns when all it started has ended. */
    public void execute(String line) throws InterruptedException {
        if (line.isBlank()) return;
        scheduler.runTask(null, () -> console(line.stripLeading()));
        scheduler.awaitIdle();
    }

    /** Lets pending tasks finish, then disables the plug-ins. */
    public void stop() throws InterruptedException {
        scheduler.awaitIdle();
        scheduler.runTask(null, () -> plugins.forEach(JavaPlugin::onDisable));
        scheduler.awaitIdle();
        scheduler.shutdown();
    }

    private void console(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], InetAddress.getByName(words[2]), words.length > 3 ? UUID.fromString(words[3]) : null);
                case "quit" -> {
                    // No PlayerQuitEvent fires here, unlike on a Paper server when a player
                    // leaves.
                    if (online.remove(words[1].toLowerCase()) != null) out.println(words[1] + " left the game");
                }
                case "op" -> player(words[1]).op = true;
                case "as" -> dispatch(player(words[1]), line.split("\\s+", 3)[2]);
                case "tab" -> out.println(complete(line.substring(4)));
                default -> dispatch(console, line);
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    /** A player connects: the pre-login event goes off the main thread through every handler. */
    private void join(String name, InetAddress address, UUID uuid) {
        UUID id = uuid != null ? uuid : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Unlike Paper, an allowed login fires no PlayerLoginEvent or PlayerJoinEvent: the player
        // is only added to the online map on the main thread.
        scheduler.runTaskAsynchronously(null, () -> {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, id);
            pluginManager.callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                tell(name, "kicked: " + plain(event.kickMessage()));
                return;
            }
            scheduler.runTask(null, () -> {
                online.put(name.toLowerCase(), new OnlinePlayer(name, id, new InetSocketAddress(address, 25565)));
                out.println(name + " joined the game");
            });
        });
    }

    private OnlinePlayer player(String name) {
        OnlinePlayer player = online.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        // The executor's false result is ignored here, whereas Paper then sends the command's
        // usage text from plugin.yml.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The console's completions of the last word; a trailing space asks for the next word. */
    private List<String> complete(String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // With no tab completer this stub gives an empty list, while Paper falls back to the names
        // of online players that match the last word.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage() + (record.getThrown() != null ? " " + record.getThrown() : ""));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private void tell(String name, String text) {
        out.println("[" + name + "] " + text.replace("\n", "\n[" + name + "] "));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * This stub returns a snapshot copy, whereas Paper returns a live unmodifiable view of the
     * online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    /** A connected player; "op" gives it every permission, renrofen.admin included. */
    private final class OnlinePlayer implements Player {

        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private boolean op;

        private OnlinePlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        /**
         * The port is always 25565 here; Paper reports the port of the client's own connection.
         */
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public Location getLocation() { return new Location(); }
        /**
         * Only op decides here, so a non-op player lacks every permission. In Paper such a player
         * can still hold a permission through its plugin.yml default or a permission plug-in.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public void sendMessage(Component message) { tell(name, plain(message)); }
        @Override public void playSound(Location location, Sound sound, float volume, float pitch) { tell(name, "sound " + sound); }

        @Override
        public void kick(Component message) {
            // Unlike Paper, kicking fires no PlayerKickEvent or PlayerQuitEvent; the player just
            // leaves the online map.
            online.remove(name.toLowerCase());
            tell(name, "kicked: " + plain(message));
        }
    }
}

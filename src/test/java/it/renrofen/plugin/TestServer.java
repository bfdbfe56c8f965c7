package it.renrofen.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.InternetStandIn;
import standin.StandInServer;

/**
 * The stand-in server with RenroFen loaded from the built classes in a folder of the test, and the
 * internet stand-in, started once for all tests.
 */
final class TestServer {

    private static InternetStandIn internet;

    final RenroFenPlugin plugin;
    private final StandInServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int mark;
    private boolean stopped;

    TestServer(File folder) throws Exception {
        // Both paths are relative to the working directory.
        if (internet == null) internet = InternetStandIn.start(new File("stubs/ranges.tsv"), System.out);
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (RenroFenPlugin) server.load(new File("target/classes"));
    }

    /** Runs console lines, waiting for all they start, and returns what was printed since the last call. */
    String run(String... lines) throws InterruptedException {
        // This waits before running the lines, so tasks left by the previous call finish and their
        // output lands here.
        server.getScheduler().awaitIdle();
        for (String line : lines) server.execute(line);
        byte[] bytes = out.toByteArray();
        String printed = new String(Arrays.copyOfRange(bytes, mark, bytes.length), StandardCharsets.UTF_8);
        // The mark moves to the end, so the next call returns only new output.
        mark = bytes.length;
        return printed;
    }

    /** Changes config.yml on disk, then /renrofen reload. */
    void config(String path, Object value) throws Exception {
        File file = file("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        run("renrofen reload");
    }

    File file(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /** Makes the named services answer 503. */
    static void down(boolean isDown, String... hosts) {
        for (String host : hosts) internet.setDown(host, isDown);
    }

    String stop() throws InterruptedException {
        // A second stop is ignored.
        if (!stopped) server.stop();
        stopped = true;
        down(false, "proxycheck.io", "ip-api.com");
        return run();
    }
}

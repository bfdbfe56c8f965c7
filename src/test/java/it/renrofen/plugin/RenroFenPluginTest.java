/*
 * Checks the plugin as a whole through a test server. It covers the start message and data files,
 * and which logins are written to player data. It also covers saving and reloading the VPN verdict
 * cache with expiry, message fallback and placeholders, and that the VPN check calls back on the
 * main thread.
 */
package it.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, the login records, the VPN cache and the messages, through the stand-in server. */
class RenroFenPluginTest {

    @TempDir File dir;
    TestServer s;

    @BeforeEach void start() throws Exception { s = new TestServer(dir); }
    @AfterEach void stop() throws Exception { s.stop(); }

    @Test
    void startWritesTheDataFilesAndStopSavesTheCache() throws Exception {
        // run with no lines only waits for queued tasks, then returns what the start printed.
        assertTrue(s.run().contains("[RenroFen] RenroFen avviato! Versione 1.0.0 [lang: it]\n"));
        for (String name : new String[]{"config.yml", "README.md", "bans.yml", "cache.yml", "whitelist.yml", "playerdata.yml"}) {
            assertTrue(s.file(name).isFile(), name);
        }
        s.run("join Home 198.51.100.30");
        assertTrue(s.stop().contains("[RenroFen] RenroFen disabilitato.\n"));
        // IP keys use underscores in place of dots, since Bukkit YAML reads dots as path
        // separators.
        assertTrue(Files.readString(s.file("cache.yml").toPath()).contains("'198_51_100_30':\n  expiry: "));
    }

    @Test
    void onlyAllowedNonLocalLoginsAreRecorded() throws Exception {
        // Only Home is recorded: Local joins from a loopback address and Proxy is blocked.
        s.run("join Home 198.51.100.30", "join Local 127.0.0.1", "quit Local", "join Proxy 203.0.113.9");
        assertTrue(s.run("renrofen playercheck Home").contains("Ultimo IP    >> 198.51.100.30"));
        assertTrue(s.run("renrofen playercheck Local").contains("Giocatore Local non trovato."));
        assertTrue(s.run("renrofen playercheck Proxy").contains("Giocatore Proxy non trovato."));
    }

    @Test
    void vpnCacheIsReadBackOnStartWithoutExpiredEntries() throws Exception {
        s.run("join Proxy 203.0.113.9");
        s.stop();
        // An entry with expiry 1 is long past, so the start must drop it and count only the Proxy
        // entry.
        Files.writeString(s.file("cache.yml").toPath(), "'192_0_2_200':\n  expiry: 1\n  result: true\n",
                StandardOpenOption.APPEND);
        s = new TestServer(dir);
        assertTrue(s.run().contains("Cache caricata: 1 entry valide."));
        TestServer.down(true, "proxycheck.io", "ip-api.com");
        // With both services down, this block can only come from the cached verdict read at start.
        assertTrue(s.run("join Proxy2 203.0.113.9").contains("[Proxy2] kicked: VPN e proxy"));
        s.stop();
        // The dropped entry is not written back on stop.
        assertFalse(Files.readString(s.file("cache.yml").toPath()).contains("192_0_2_200"));
    }

    @Test
    void messagesFallBackToItalianReplacePairsAndShowTheAppealLineWhenSet() throws Exception {
        // Removing the English text forces the Italian fallback for that key only.
        s.config("messages.en.player-not-found", null);
        s.run("renrofen lang en");
        assertTrue(s.run("renrofen playercheck Nobody").contains("Giocatore Nobody non trovato."));
        s.run("join Banned 198.51.100.30");
        assertTrue(s.run("avpnban Banned cheating").contains("Banned banned. Reason: cheating"));
        assertFalse(s.run("join Banned 198.51.100.30").contains("Appeal"));
        // The surrounding spaces are trimmed, so the appeal line shows the bare address.
        s.config("ban.appeal-server", " play.example.org ");
        assertTrue(s.run("join Banned 198.51.100.30").contains("[Banned] Appeal: play.example.org\n"));
    }

    @Test
    void isVpnCallsBackOnTheMainThread() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        s.plugin.getVpnCheckService().isVPN("203.0.113.9", isVpn -> {
            verdict.set(isVpn);
            thread.set(Thread.currentThread().getName());
        });
        // The callback runs once queued tasks finish, which run() waits for.
        s.run();
        assertEquals(BukkitScheduler.MAIN_THREAD, thread.get());
        assertTrue(verdict.get());
    }
}

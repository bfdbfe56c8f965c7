/*
 * Runs the /renrofen subcommands as console lines and checks their replies, the files they save
 * and what tab completion offers. Reload, lang and whitelist changes are checked in later replies,
 * and the whitelist also after a restart on the same folder. playercheck is checked against a join
 * and quit history in which two accounts share an IP.
 */
package it.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenroFenCommandTest {

    @TempDir File dir;
    TestServer s;

    @BeforeEach void start() throws Exception { s = new TestServer(dir); }
    @AfterEach void stop() throws Exception { s.stop(); }

    @Test
    void helpForAdminsAndNoPermissionOrSuggestionsForOthers() throws Exception {
        String help = s.run("renrofen");
        // Help starts with the plugin tag, and reload is its first entry.
        assertTrue(help.contains("[RenroFen] Comandi:\n/renrofen reload - Ricarica config\n"), help);
        s.run("join Guest 198.51.100.50");
        // "as Guest" runs the command as the joined player, who lacks the permission. The whole
        // output must be this one line.
        assertEquals("[Guest] Non hai il permesso per usare questo comando.\n", s.run("as Guest renrofen reload"));
        PluginCommand command = s.plugin.getCommand("renrofen");
        assertTrue(command.getTabCompleter().onTabComplete(Bukkit.getPlayerExact("Guest"), command, "renrofen", new String[]{""}).isEmpty());
    }

    @Test
    void reloadPutsConfigChangesInForce() throws Exception {
        File file = s.file("config.yml");
        String config = Files.readString(file.toPath());
        // Editing the file directly shows that reload reads from disk: the reply comes out in
        // English and the new IP appears in the list.
        Files.writeString(file.toPath(), config.replace("language: it", "language: en")
                .replace("whitelist-ips: []", "whitelist-ips: [198.51.100.60]"));
        assertTrue(s.run("renrofen reload").contains("Configuration reloaded."));
        assertTrue(s.run("renrofen whitelist list").contains("Whitelisted IPs:\n  - 198.51.100.60\n"));
    }

    @Test
    void langSwitchesRepliesAndIsSaved() throws Exception {
        // The language code is accepted in upper case, and replies switch at once.
        assertTrue(s.run("renrofen lang EN").contains("Language set to en."));
        assertTrue(Files.readString(s.file("config.yml").toPath()).contains("language: en"));
        assertTrue(s.run("renrofen").contains("Commands:"));
        assertTrue(s.run("renrofen lang it").contains("Lingua impostata su it."));
        assertTrue(s.run("renrofen lang fr").contains("Lingua non valida."));
        // A missing code gets the same reply as an unknown one.
        assertTrue(s.run("renrofen lang").contains("Lingua non valida."));
    }

    @Test
    void whitelistAddRemoveAndList() throws Exception {
        assertTrue(s.run("renrofen whitelist list").endsWith("IP in whitelist:\n  (vuota)\n[RenroFen] UUID in whitelist:\n  (vuota)\n"));
        s.run("join Pl 198.51.100.70");
        String uuid = Bukkit.getPlayerExact("Pl").getUniqueId().toString();
        // An online name is stored as that player's UUID, and a lowercase repeat counts as the
        // same entry.
        assertTrue(s.run("renrofen whitelist add Pl").contains("Pl aggiunto alla whitelist."));
        assertTrue(s.run("renrofen whitelist add pl").contains("Già presente nella whitelist."));
        // A name with no matching player is stored as an IP string, here Ghost.
        assertTrue(s.run("renrofen whitelist add Ghost").contains("IP Ghost aggiunto alla whitelist."));
        assertTrue(s.run("renrofen whitelist add 198.51.100.71").contains("IP 198.51.100.71 aggiunto"));

        s.stop();
        // A new server on the same folder must read both lists back as saved.
        s = new TestServer(dir);
        assertTrue(s.run("renrofen whitelist list").endsWith("whitelist:\n  - Ghost\n  - 198.51.100.71\n[RenroFen] UUID in whitelist:\n  - " + uuid + "\n"));

        s.run("join Pl 198.51.100.70");
        assertTrue(s.run("renrofen whitelist remove Pl").contains("Pl rimosso dalla whitelist."));
        assertTrue(s.run("renrofen whitelist remove Pl").contains("Non presente nella whitelist."));
        s.run("renrofen whitelist add Pl", "quit Pl");
        // After the player quits, removal works by the UUID string.
        assertTrue(s.run("renrofen whitelist remove " + uuid).contains(uuid + " rimosso dalla whitelist."));
        assertTrue(s.run("renrofen whitelist remove 198.51.100.71").contains("IP 198.51.100.71 rimosso"));
        // A second removal of the same IP reports it as missing.
        assertTrue(s.run("renrofen whitelist remove 198.51.100.71").contains("IP non trovato nella whitelist."));
    }

    @Test
    void playercheckShowsAltsOnASharedIp() throws Exception {
        // Main uses .80 and leaves, Alt joins on .80, and Main returns on .81. The lowercase
        // lookup still finds Main.
        s.run("join Main 198.51.100.80", "quit Main", "join Alt 198.51.100.80", "join Main 198.51.100.81");
        String out = s.run("renrofen playercheck main");
        assertTrue(out.contains("║ Nome         >> Main\n║ UUID"), out);
        // Main has two distinct IPs, the last being .81.
        assertTrue(out.contains("║ Ultimo IP    >> 198.51.100.81\n║ IP usati     >> 2\n"), out);
        assertTrue(out.contains("║ Account alt (1):\n║  ⚠ Alt (198.51.100.80)\n"), out);
        // The alt link holds both ways: checking Alt lists Main on the shared .80.
        assertTrue(s.run("renrofen playercheck Alt").contains("⚠ Main (198.51.100.80)"));
        assertTrue(s.run("renrofen playercheck Nobody").contains("Giocatore Nobody non trovato."));
    }

    @Test
    void tabCompletion() throws Exception {
        // Sam joins from loopback, so Sam is online but not saved, while Saved is saved but
        // offline.
        s.run("join Saved 198.51.100.82", "quit Saved", "join Sam 127.0.0.1");
        assertEquals("[reload, lang, whitelist, lookup, playercheck]\n", s.run("tab renrofen "));
        assertEquals("[lang, lookup]\n", s.run("tab renrofen L"));
        assertEquals("[it, en]\n", s.run("tab renrofen lang "));
        assertEquals("[remove]\n", s.run("tab renrofen whitelist r"));
        // playercheck offers both saved and online names, while whitelist add offers online
        // players only.
        assertEquals("[Saved, Sam]\n", s.run("tab renrofen playercheck S"));
        assertEquals("[Sam]\n", s.run("tab renrofen whitelist add S"));
    }
}

/*
 * Drives the ban commands as console lines on a test server, and checks both the printed replies
 * and how later joins are treated. Each test starts a fresh server in its own temporary folder, so
 * bans and player data never carry over between tests.
 */
package it.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanCommandTest {

    @TempDir File dir;
    TestServer s;

    @BeforeEach void start() throws Exception { s = new TestServer(dir); }
    @AfterEach void stop() throws Exception { s.stop(); }

    @Test
    void banKicksTheOnlinePlayerAndRefusesItsUuidAndEveryAccountOnItsIp() throws Exception {
        s.run("join Banned1 198.51.100.7");
        String out = s.run("avpnban Banned1 cheating hard");
        // The kick text spans several lines, each printed with the player's tag. The pattern
        // requires two-digit day and month, a four-digit year and a time on the date line.
        assertTrue(Pattern.compile("\\[Banned1] kicked: Sei stato bannato.*\n\\[Banned1] Motivo: cheating hard\n"
                + "\\[Banned1] Data: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d").matcher(out).find(), out);
        assertTrue(out.contains("Banned1 bannato. Motivo: cheating hard"), out);
        assertTrue(s.run("join Banned1 198.51.100.7").contains("[Banned1] kicked: Sei stato bannato"));
        // A different account on the banned IP is refused with the IP-ban text, while the next
        // address still joins.
        assertTrue(s.run("join Alt1 198.51.100.7").contains("[Alt1] kicked: Il tuo IP è bannato"));
        assertTrue(s.run("join Other1 198.51.100.8").contains("Other1 joined the game"));
    }

    @Test
    void unbanLiftsTheBanAndTheIpBan() throws Exception {
        s.run("join Banned1 198.51.100.7", "avpnban Banned1");
        assertTrue(s.run("avpnunban Banned1").contains("Banned1 sbannato."));
        // (?s) lets .* span whatever is printed between the two join lines.
        assertTrue(s.run("join Banned1 198.51.100.7", "join Alt1 198.51.100.7")
                .matches("(?s)Banned1 joined the game\n.*Alt1 joined the game\n"));
    }

    @Test
    void banListShowsOneLineEachBan() throws Exception {
        assertTrue(s.run("avpnbanlist").endsWith("Ban attivi:\n  (nessun ban)\n"));
        s.run("join Banned1 198.51.100.7", "avpnban Banned1 cheating");
        // CONSOLE is the console sender's name, stored as who made the ban. The $ requires the
        // entry to be the last line printed.
        assertTrue(Pattern.compile("Ban attivi:\n  Banned1 - cheating - \\d\\d/\\d\\d/\\d{4} [\\d:]{8} - da CONSOLE - 198\\.51\\.100\\.7\n$")
                .matcher(s.run("avpnbanlist")).find());
    }

    @Test
    void usageUnknownPlayerAndNotBanned() throws Exception {
        assertTrue(s.run("avpnban").contains("Uso: /avpnban <giocatore> [motivo]"));
        assertTrue(s.run("avpnban Nobody").contains("Giocatore Nobody non trovato."));
        assertTrue(s.run("avpnunban Nobody").contains("Nobody non è bannato."));
    }

    /** A player known only from player data is banned with its last IP; a second ban names it as an alt. */
    @Test
    void offlinePlayerIsBannedFromPlayerData() throws Exception {
        // Off1 ends on .8 after using .7, and Off2 only used .8, so both have .8 as their last IP.
        s.run("join Off1 198.51.100.7", "quit Off1", "join Off1 198.51.100.8", "quit Off1",
                "join Off2 198.51.100.8", "quit Off2");
        assertTrue(s.run("avpnban Off1").contains("Off1 bannato. Motivo: Nessun motivo specificato"));
        // The lowercase name still finds the saved player, and the already-banned reply shows the
        // stored spelling.
        assertTrue(s.run("avpnban off1").contains("Off1 è già bannato."));
        String out = s.run("avpnban Off2 alt");
        assertTrue(out.contains("Altri account bannati sullo stesso IP: Off1"), out);
        assertTrue(s.run("join New1 198.51.100.8").contains("Il tuo IP è bannato"));
        // Only Off1's last IP was banned, so its earlier address .7 stays open.
        assertTrue(s.run("join New2 198.51.100.7").contains("New2 joined the game"));
    }

    @Test
    void tabCompletesNamesOnlyForAdmins() throws Exception {
        s.run("join Banned1 198.51.100.7", "join Bob 198.51.100.9", "avpnban Banned1");
        // Unban completes banned names only, while ban also offers the online player Bob.
        assertEquals("[Banned1]\n", s.run("tab avpnunban B"));
        assertEquals("[Banned1, Bob]\n", s.run("tab avpnban B"));
        Player player = Bukkit.getPlayerExact("Bob");
        PluginCommand command = s.plugin.getCommand("avpnban");
        // The completer is called directly for Bob, who lacks the admin permission, and returns
        // nothing.
        assertTrue(command.getTabCompleter().onTabComplete(player, command, "avpnban", new String[]{""}).isEmpty());
        assertTrue(s.run("as Bob avpnbanlist").contains("[Bob] Non hai il permesso"));
        // The refused command never reaches the ban, so no ban confirmation is printed.
        assertFalse(s.run("as Bob avpnban Banned1").contains("bannato"));
    }
}

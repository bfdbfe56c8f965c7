/*
 * Checks the pre-login VPN filter end to end. Joins come from addresses in fixed test ranges, and
 * each test reads whether the player joined or got the VPN kick. Services can be switched to
 * failing, and config values changed and reloaded mid-test. This exercises the fallback order
 * (proxycheck.io, then ip-api.com, then the on-api-failure policy), the verdict cache, whitelists,
 * local addresses, stealth text, op alerts and the Discord post. Every test starts from a fresh
 * server and data folder.
 */
package it.renrofen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The VPN check at pre-login, answered by the internet stand-in from stubs/ranges.tsv. */
class LoginCheckTest {

    private static final String VPN_KICK = "kicked: VPN e proxy non sono consentiti";

    @TempDir File dir;
    TestServer s;

    @BeforeEach void start() throws Exception { s = new TestServer(dir); }
    @AfterEach void stop() throws Exception { s.stop(); }

    /**
     * Fails on any output that is neither a join nor the VPN kick, so a different kick or an error
     * shows up with the full output.
     */
    private boolean joins(String name, String ip) throws Exception {
        String out = s.run("join " + name + " " + ip);
        assertTrue(out.contains(name + " joined the game") || out.contains(VPN_KICK), out);
        return out.contains(name + " joined the game");
    }

    @Test
    void proxycheckYesAndTypesVpnTorWebAndHostingBlock() throws Exception {
        assertTrue(joins("Home", "198.51.100.30"));
        assertFalse(joins("Proxy", "203.0.113.9"));
        assertFalse(joins("Hosting", "192.0.2.9"));
        assertFalse(joins("Tor", "198.18.0.9"));
        assertFalse(joins("Web", "198.18.1.9"));
        assertFalse(joins("Vpn", "198.18.2.9"));
    }

    @Test
    void ipApiDecidesWhenProxycheckIsDown() throws Exception {
        TestServer.down(true, "proxycheck.io");
        assertFalse(joins("Proxy", "203.0.113.9"));
        assertFalse(joins("Hosting", "192.0.2.9"));
        // With only ip-api.com answering, its verdict decides, and it lets the Web range in while
        // still blocking Proxy and Hosting.
        assertTrue(joins("Web", "198.18.1.9"));
        assertTrue(joins("Home", "198.51.100.30"));
    }

    @Test
    void onApiFailurePolicyDecidesWhenBothAreDown() throws Exception {
        TestServer.down(true, "proxycheck.io", "ip-api.com");
        // With both services down, the default failure policy lets even a proxy in. DENY then
        // refuses even a home address.
        assertTrue(joins("Proxy", "203.0.113.9"));
        s.config("on-api-failure", "DENY");
        assertFalse(joins("Home", "198.51.100.30"));
    }

    @Test
    void cachedVerdictIsUsedAndDurationZeroTurnsTheCacheOff() throws Exception {
        assertFalse(joins("Proxy", "203.0.113.9"));
        TestServer.down(true, "proxycheck.io", "ip-api.com");
        // The earlier verdict for this IP was cached, so it still blocks with no service
        // reachable.
        assertFalse(joins("Proxy2", "203.0.113.9"));
        s.config("cache-duration", 0);
        // With cache-duration 0 no cached verdict is used, so the default failure policy decides
        // and allows the login.
        assertTrue(joins("Proxy3", "203.0.113.9"));
    }

    @Test
    void whitelistsAndLocalAddressesSkipTheCheck() throws Exception {
        TestServer.down(true, "proxycheck.io", "ip-api.com");
        s.config("on-api-failure", "DENY");
        s.config("whitelist-uuids", List.of("00000000-0000-0000-0000-000000000001"));
        s.run("renrofen whitelist add 203.0.113.9");
        // The whitelisted UUID passes even from an unlisted address that DENY would otherwise
        // refuse.
        assertTrue(s.run("join Uuid 203.0.113.10 00000000-0000-0000-0000-000000000001").contains("Uuid joined"));
        assertTrue(joins("Ip", "203.0.113.9"));
        // Loopback and private LAN addresses skip the check, so DENY does not refuse them.
        assertTrue(joins("Loopback", "127.0.0.1"));
        assertTrue(joins("Lan", "192.168.1.5"));
        // An address next to the whitelisted IP is still refused, so the whitelist entry does not
        // cover nearby addresses.
        assertFalse(joins("Other", "203.0.113.11"));
    }

    @Test
    void stealthModeReplacesTheVpnMessage() throws Exception {
        s.config("stealth-mode.enabled", true);
        String out = s.run("join Proxy 203.0.113.9");
        assertTrue(out.contains("[Proxy] kicked: Connessione persa."), out);
        assertFalse(out.contains("VPN e proxy"));
    }

    @Test
    void onlineOpsGetTheAlertAndTheSound() throws Exception {
        s.run("join Admin 198.51.100.20", "op Admin", "join Guest 198.51.100.21");
        String out = s.run("join Proxy 203.0.113.9");
        assertTrue(out.contains("[RenroFen] [RenroFen] Bloccato: Proxy (203.0.113.9)"), out);
        assertTrue(out.contains("[Admin] sound BLOCK_NOTE_BLOCK_PLING"), out);
        assertTrue(out.contains("[Admin] ║ Giocatore    >> Proxy\n"), out);
        assertTrue(out.contains("[Admin] ║ IP           >> 203.0.113.9\n"), out);
        // Guest is not an op, so nothing at all is printed for it.
        assertFalse(out.contains("[Guest]"), out);
    }

    @Test
    void vpnBlockPostsOneDiscordEmbedOnlyWhenEnabled() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port, and the webhook URL is built from the
        // port it got.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", exchange -> {
            // The handler runs on the HTTP server's own threads, hence the thread-safe list.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no body, and as a 2xx code it raises no warning in the
            // plugin's log.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            s.config("discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/api/webhooks/1/t");
            s.run("join Proxy 203.0.113.9");
            // discord.enabled is still off at this point, so the block posts nothing.
            assertTrue(bodies.isEmpty());
            s.config("discord.enabled", true);
            // The third word gives the joining player this UUID, so the expected UUID field is
            // known.
            s.run("join Proxy 203.0.113.9 00000000-0000-0000-0000-00000000000a");
            assertEquals(1, bodies.size());
            JSONObject embed = (JSONObject) ((List<?>) ((JSONObject) new JSONParser().parse(bodies.get(0))).get("embeds")).get(0);
            String fields = embed.get("fields").toString();
            for (String value : List.of("Proxy", "00000000-0000-0000-0000-00000000000a", "203.0.113.9")) {
                // Each value is matched with its quotes, so it must appear as a whole JSON string.
                assertTrue(fields.contains("\"" + value + "\""), fields);
            }
        } finally {
            receiver.stop(0);
        }
    }
}

// Stand-in of proxycheck.io, ip-api.com, ipwho.is and the Discord webhook, not those services: it
// answers on this machine from a table of IPv4 ranges (stubs/ranges.tsv), over HTTP on port 80 and
// HTTPS on port 443, at the address that the hosts file named by jdk.net.hosts.file gives those
// names. Its key pair is made by keytool, when absent, into the trust store named by
// javax.net.ssl.trustStore, so the JVM that calls it trusts it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;

public final class InternetStandIn {

    /** A row of the table: cidr, proxy, type, country, country_code, region, city, latitude,
     *  longitude, timezone, asn, org, isp. */
    private record Range(long network, long mask, String[] row) {}

    private final List<Range> ranges = new ArrayList<>();
    private final PrintStream out;
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> servers = new ArrayList<>();

    private InternetStandIn(PrintStream out) {
        this.out = out;
    }

    public static InternetStandIn start(File table, PrintStream out) throws Exception {
        InternetStandIn standIn = new InternetStandIn(out);
        for (String line : Files.readAllLines(table.toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] row = line.split("\t");
            String[] cidr = row[0].split("/");
            long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(cidr[1]))) & 0xFFFFFFFFL;
            standIn.ranges.add(new Range(ipv4(cidr[0]) & mask, mask, row));
        }
        // The hosts file's first entry: the address, then the names served there.
        String[] hosts = Files.readAllLines(new File(System.getProperty("jdk.net.hosts.file")).toPath()).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElseThrow().trim().split("\\s+");
        InetAddress address = InetAddress.getByName(hosts[0]);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(Arrays.copyOfRange(hosts, 1, hosts.length))));
        standIn.servers.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
        standIn.servers.add(https);
        for (HttpServer server : standIn.servers) {
            server.createContext("/", standIn::handle);
            server.start();
        }
        return standIn;
    }

    /** A host that is down answers 503 to everything, as a service that is unavailable. */
    public void setDown(String host, boolean isDown) {
        if (isDown) down.add(host); else down.remove(host);
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    private static SSLContext tls(String[] names) throws Exception {
        File store = new File(System.getProperty("javax.net.ssl.trustStore"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=internet stand-in",
                    "-ext", "SAN=dns:" + String.join(",dns:", names), "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", password).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = exchange.getRequestURI().getPath();
        JSONObject json = new JSONObject();
        int status = 200;
        if (down.contains(host)) {
            status = 503;
        } else if (path.startsWith("/api/webhooks/") && exchange.getRequestMethod().equals("POST")) {
            out.println("[webhook] " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Always 204 here; Discord answers 200 with the message when ?wait=true is asked.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        } else if (path.startsWith("/v2/")) {
            proxycheck(json, path.substring(4));
        } else if (path.startsWith("/json/")) {
            ipApi(json, path.substring(6));
        } else {
            ipWhoIs(json, path.substring(1));
        }
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** proxycheck.io v2: status, then under the IP proxy yes/no and the type. */
    @SuppressWarnings("unchecked")
    private void proxycheck(JSONObject json, String ip) {
        // Query flags are ignored and asn, provider and type always sent; proxycheck.io adds them
        // only when flags ask.
        String[] row = find(ip);
        if (row == null) {
            json.put("status", "error");
            json.put("message", "Invalid IP address.");
            return;
        }
        JSONObject data = new JSONObject();
        data.put("proxy", row.length > 0 && row[1].equals("yes") ? "yes" : "no");
        if (row.length > 0) {
            data.put("type", row[2]);
            data.put("asn", "AS" + row[10]);
            data.put("provider", row[12]);
        }
        json.put("status", "ok");
        json.put(ip, data);
    }

    /** ip-api.com: status, and proxy (a proxy, VPN or TOR) and hosting as booleans. */
    @SuppressWarnings("unchecked")
    private void ipApi(JSONObject json, String ip) {
        // No rate limit here; ip-api.com's free endpoint answers 429 after 45 requests a minute.
        String[] row = find(ip);
        if (row == null) {
            json.put("status", "fail");
            json.put("message", "invalid query");
            return;
        }
        String type = row.length > 0 ? row[2] : "";
        json.put("status", "success");
        json.put("proxy", row.length > 0 && (row[1].equals("yes") || type.equals("VPN") || type.equals("TOR")));
        json.put("hosting", type.equals("Hosting"));
    }

    /** ipwho.is: success, the place and the connection; an IP in no range has no geo data. */
    @SuppressWarnings("unchecked")
    private void ipWhoIs(JSONObject json, String ip) {
        String[] row = find(ip);
        json.put("ip", ip);
        json.put("success", row != null && row.length > 0);
        if (row == null || row.length == 0) {
            json.put("message", row == null ? "Invalid IP address" : "Reserved range");
            return;
        }
        json.put("country", row[3]);
        json.put("country_code", row[4]);
        json.put("region", row[5]);
        json.put("city", row[6]);
        json.put("latitude", Double.parseDouble(row[7]));
        json.put("longitude", Double.parseDouble(row[8]));
        json.put("timezone", row[9]);
        JSONObject connection = new JSONObject();
        connection.put("asn", Long.parseLong(row[10]));
        connection.put("org", row[11]);
        connection.put("isp", row[12]);
        connection.put("type", row[2]);
        json.put("connection", connection);
    }

    /** The row of the range that holds the IPv4 address, an empty row for none, null for text that is not one. */
    private String[] find(String text) {
        // IPv4 only: an IPv6 address counts as invalid text here, though the real services answer
        // for it.
        if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        long ip = ipv4(text);
        for (Range range : ranges) {
            if ((ip & range.mask()) == range.network()) return range.row();
        }
        return new String[0];
    }

    private static long ipv4(String text) {
        long value = 0;
        for (String part : text.split("\\.")) value = (value << 8) | Integer.parseInt(part);
        return value;
    }
}

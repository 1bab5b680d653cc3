/*
 * Stand-in for the admin pages (ACC) of the licensing runtime's local License Manager, which
 * cannot be had on these machines. It serves only the remote access form that
 * AccIdentityRegistration reads and the action page it posts to, keeps the posted settings in
 * memory and prints them. It is not the License Manager: it grants and serves no licence.
 *
 * Run: java stubs/LicenseManagerAdminStandIn.java [port]   (127.0.0.1 only, port 1947 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LicenseManagerAdminStandIn {

    private static boolean accessToRemote = true;
    private static boolean broadcastSearch = true;
    private static List<String> serverList = List.of();

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 1947;
        final HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/_int_/conf_to.html", LicenseManagerAdminStandIn::form);
        server.createContext("/_int_/action.html", LicenseManagerAdminStandIn::action);
        server.start();
        System.out.println("License Manager admin stand-in on http://127.0.0.1:" + port + "/_int_/");
        printState();
    }

    private static synchronized void form(final HttpExchange exchange) throws IOException {
        answer(exchange, "<html><body><form action=\"action.html\" method=\"post\">\n"
            + "<input type=\"checkbox\" name=\"accesstoremote\" id=\"accesstoremote\""
            + (accessToRemote ? " checked" : "") + "> Allow Access to Remote Licenses<br>\n"
            + "<input type=\"checkbox\" name=\"broadcastsearch\" id=\"broadcastsearch\""
            + (broadcastSearch ? " checked" : "") + "> Broadcast Search for Remote Licenses<br>\n"
            + "<textarea name=\"serverlist\" id=\"serverlist\">" + String.join("\n", serverList)
            + "</textarea>\n</form></body></html>\n");
    }

    /**
     * Reads the body "config", "accesstoremote=0|1", "broadcastsearch=0|1", "serverlist", one
     * entry a line, "/serverlist", "/config".
     */
    private static synchronized void action(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final List<String> servers = new ArrayList<>();
        boolean inServerList = false;
        for (final String raw : body.split("\\R")) {
            final String line = raw.trim();
            if (line.equals("serverlist")) {
                inServerList = true;
            } else if (line.equals("/serverlist")) {
                inServerList = false;
            } else if (inServerList) {
                if (!line.isEmpty()) {
                    servers.add(line);
                }
            } else if (line.startsWith("accesstoremote=")) {
                accessToRemote = line.endsWith("=1");
            } else if (line.startsWith("broadcastsearch=")) {
                broadcastSearch = line.endsWith("=1");
            }
        }
        serverList = List.copyOf(servers);
        answer(exchange, "OK<br>");
        printState();
    }

    private static void answer(final HttpExchange exchange, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void printState() {
        System.out.println("accesstoremote=" + (accessToRemote ? 1 : 0)
            + " broadcastsearch=" + (broadcastSearch ? 1 : 0) + " serverlist=" + serverList);
    }
}

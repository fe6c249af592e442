/*
 * Stand-in for the anti-addiction switch server that FcmUtils.initSwitchs asks, which is not here: a small
 * HTTP server on this machine. GET /osdk/gi.do?sw=1&p=game|channel|imei|imsi|version answers the switches
 * that it was started with for that game ("login check,pay check,holiday"), and nothing for another game.
 * Run: java -cp target/classes osdk.SwitchServer <port> 200569=1,1,0 ...
 */
package osdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SwitchServer {

    /** Serves switches (game code to switches) on 127.0.0.1:port; port 0 takes a free one. */
    public static HttpServer start(int port, Map<String, String> switches) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/osdk/gi.do", exchange -> {
            String game = "";
            for (String param : exchange.getRequestURI().getQuery().split("&")) {
                if (param.startsWith("p=")) {
                    game = param.substring(2).split("\\|")[0];
                }
            }
            byte[] body = switches.getOrDefault(game, "").getBytes(StandardCharsets.UTF_8);
            System.out.println("switch server: " + exchange.getRequestURI() + " -> " + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> switches = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] gameSwitches = args[i].split("=", 2);
            switches.put(gameSwitches[0], gameSwitches[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), switches);
        System.out.println("switch server on " + server.getAddress());
    }
}

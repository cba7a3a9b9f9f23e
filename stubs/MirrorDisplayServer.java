/*
 * Stand-in for the mirrorDisplay server, which cannot be had here: a small working replacement
 * written from the app's calls (ApiClient, MainActivity), JDK only. Files are read on each request.
 *
 *   java stubs/MirrorDisplayServer.java <port> <folder>
 *
 * GET  /getDatos.php?dispo=ID  the file <folder>/playlists/ID.json, or null when that device has none
 * GET  /imagenes/NAME          the file <folder>/imagenes/NAME, 404 when missing
 * POST /insertarDatos.php      prints the report (dispo, cambio), appends it to <folder>/estados.log
 *                              and answers ok
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class MirrorDisplayServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("mirrorDisplay stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns it running. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getDatos.php", exchange -> {
            String dispo = param(exchange.getRequestURI().getRawQuery(), "dispo");
            Path playlist = folder.resolve("playlists").resolve(dispo + ".json");
            send(exchange, 200, Files.isRegularFile(playlist) ? Files.readAllBytes(playlist) : "null".getBytes());
        });
        server.createContext("/imagenes/", exchange -> {
            Path media = folder.resolve("imagenes").resolve(exchange.getRequestURI().getPath().substring(10));
            if (Files.isRegularFile(media)) {
                send(exchange, 200, Files.readAllBytes(media));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/insertarDatos.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String report = "dispo=" + param(body, "dispo") + " cambio=" + param(body, "cambio");
            System.out.println(report);
            Files.writeString(folder.resolve("estados.log"), report + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, "ok".getBytes());
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

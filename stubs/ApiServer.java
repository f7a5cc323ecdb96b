/*
 * Stand-in for the app's API server, which can't be had here. One file on the JDK's HttpServer:
 *   java stubs/ApiServer.java <folder> [port]      (port 8080 by default)
 * GET /            answers 200 (the domain check)
 * GET /getversion  {"result":200,"data":{"version":V,"download":"h5/V.zip"}}, V.zip being the last
 *                  zip in <folder> by name; 404 when there is none
 * GET /h5/<name>   the zip of that name from <folder>
 * Anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("ApiServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves folder on port of this machine (0 picks a free one). */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] zips = folder.list((dir, name) -> name.endsWith(".zip"));
            Arrays.sort(zips);
            byte[] body = null;
            if (path.equals("/")) {
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/getversion") && zips.length > 0) {
                String version = zips[zips.length - 1].replaceAll("\\.zip$", "");
                body = ("{\"result\":200,\"data\":{\"version\":\"" + version + "\",\"download\":\"h5/" + version + ".zip\"}}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/h5/") && Arrays.asList(zips).contains(path.substring(4))) {
                body = Files.readAllBytes(new File(folder, path.substring(4)).toPath());
            }
            int status = body == null ? 404 : 200;
            if (body == null) {
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}

// Stand-in for the app's API server, which can't be had here: a small working server on this machine
// (JDK HttpServer). It serves the feed, the channels, the info and detail pages and other files from
// a data folder, records pings, channel selections and GCM registrations, and computes each live
// stream's listener count from the pings of the last two minutes.
//
// Start: java stubs/server/apistub/ApiServer.java PORT DATA_FOLDER   (the app expects port 8089)
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {

    static final long LISTENER_WINDOW_MS = 2 * 60 * 1000;

    private final HttpServer server;
    private final Path data;
    /** stream id -> (device id -> time of its last ping) */
    public final Map<String, Map<String, Long>> pings = new ConcurrentHashMap<>();
    /** device id -> "whitelist" or "blacklist" and the posted JSON array of channel ids */
    public final Map<String, String> channelSelections = new ConcurrentHashMap<>();
    /** registration id -> device id, for registered devices */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** How many of the next feed requests fail with a server error. */
    public final AtomicInteger feedFailures = new AtomicInteger();
    /** How many of the next channel list requests fail with a server error. */
    public final AtomicInteger channelFailures = new AtomicInteger();

    public ApiServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getPath(), StandardCharsets.UTF_8).replaceFirst("^/", "");
        String[] parts = path.split("/");
        try {
            if (path.equals("api/feed")) {
                if (feedFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    send(ex, 500, "text/plain", "failure");
                } else {
                    sendFile(ex, "feed.json", "application/json");
                }
            } else if (path.equals("api/channels")) {
                if (channelFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    send(ex, 500, "text/plain", "failure");
                } else {
                    sendFile(ex, "channels.json", "application/json");
                }
            } else if (path.equals("api/info")) {
                sendFile(ex, "info.html", "text/html; charset=utf-8");
            } else if (parts.length == 4 && path.startsWith("api/ping/")) {
                pings.computeIfAbsent(parts[3], k -> new ConcurrentHashMap<>()).put(parts[2], System.currentTimeMillis());
                send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (parts.length == 3 && path.startsWith("api/listener/")) {
                send(ex, 200, "application/json", "{\"listener\":" + listeners(parts[2]) + "}");
            } else if (parts.length == 4 && path.startsWith("api/channels/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                channelSelections.put(parts[3], parts[2] + " " + body);
                send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (parts.length == 5 && path.startsWith("api/gcm/register/")) {
                registrations.put(parts[3], parts[4]);
                send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (parts.length == 5 && path.startsWith("api/gcm/unregister/")) {
                registrations.remove(parts[3]);
                send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (path.startsWith("detail/")) {
                String page = read("detail.html").replace("{url}", path.substring("detail/".length()));
                send(ex, 200, "text/html; charset=utf-8", page);
            } else {
                sendFile(ex, path, "application/octet-stream");
            }
        } catch (IOException e) {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** Devices that pinged the stream within the last two minutes. */
    public int listeners(String streamId) {
        long since = System.currentTimeMillis() - LISTENER_WINDOW_MS;
        int n = 0;
        for (long t : pings.getOrDefault(streamId, Map.of()).values()) {
            if (t >= since) {
                n++;
            }
        }
        return n;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8);
    }

    private Path file(String name) throws IOException {
        Path f = data.resolve(name).normalize();
        if (!f.startsWith(data.normalize()) || !Files.isRegularFile(f)) {
            throw new IOException("no file " + name);
        }
        return f;
    }

    private void sendFile(HttpExchange ex, String name, String type) throws IOException {
        Path f = file(name);
        String t = name.endsWith(".png") ? "image/png" : type;
        send(ex, 200, t, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        new ApiServer(port, data).start();
        System.out.println("API stand-in on http://localhost:" + port + "/ serving " + data);
    }
}

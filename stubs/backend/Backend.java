import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's backend server, which is not available, on this machine's loopback:
 *
 *   java stubs/backend/Backend.java PORT CONFIG.json RECORDS_DIR REPORTS.jsonl
 *
 * GET  /config?app=NAME  the app's entry of CONFIG.json ({"NAME": {"configVersion", "suspend",
 *                        "state": active|terminated|expired, "camera": {...}}}); 404 for an unknown app
 * POST /report           appends the report (a JSON object) as one line to REPORTS.jsonl; {"accepted": true}
 * POST /problem          appends the problem report the same way
 * POST /mark_query       {"status": the status of the mark in RECORDS_DIR/MARK.xml, for the report's mark_id,
 *                        or "404" when there is no record}
 */
public class Backend {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path config = Path.of(args[1]);
        Path records = Path.of(args[2]);
        Path reports = Path.of(args[3]);
        Files.createDirectories(reports.toAbsolutePath().getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String app = query == null ? "" : URLDecoder.decode(query.replaceFirst("^app=", ""), StandardCharsets.UTF_8);
            String entry = appEntry(Files.readString(config), app);
            answer(exchange, entry == null ? 404 : 200, entry == null ? "unknown app" : entry);
        });
        server.createContext("/report", exchange -> store(exchange, reports));
        server.createContext("/problem", exchange -> store(exchange, reports));
        server.createContext("/mark_query", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher mark = Pattern.compile("\"mark_id\"\\s*:\\s*\"(\\d+)\"").matcher(body);
            Path record = mark.find() ? records.resolve(mark.group(1) + ".xml") : null;
            Matcher status = Pattern.compile("<mark [^>]*status=\"(\\w+)\"").matcher(record != null && Files.exists(record) ? Files.readString(record) : "");
            answer(exchange, 200, "{\"status\": \"" + (status.find() ? status.group(1) : "404") + "\"}");
        });
        server.start();
        System.out.println("backend listening on " + server.getAddress());
    }

    /** The JSON object under "app" at the top level of the config file, found by brace matching. */
    static String appEntry(String json, String app) {
        int key = json.indexOf("\"" + app.replace("\"", "") + "\"");
        if (app.isEmpty() || key < 0) return null;
        int start = json.indexOf('{', key);
        int depth = 0;
        for (int i = start; i >= 0 && i < json.length(); i++) {
            if (json.charAt(i) == '{') depth++;
            if (json.charAt(i) == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    static void store(HttpExchange exchange, Path reports) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        synchronized (Backend.class) {
            Files.writeString(reports, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "{\"accepted\": true}");
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the Weather Unlocked current-conditions API, which cannot be reached here.
 * It answers GET /api/current/<lat>,<lon>?app_id=<id>&app_key=<key> with the observation in a CSV
 * file (lat,lon,wx_code,wx_desc,temp_c,feelslike_c, after a header) nearest to the asked position,
 * read anew on each request. An empty field leaves that field, and its °F twin, out of the answer.
 */
package weatherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherApiStub {

    /** Starts the server on a free port of 127.0.0.1; its base address is "http://127.0.0.1:" + port. */
    public static HttpServer start(Path observations) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/current/", exchange -> answer(exchange, observations));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path observations) throws IOException {
        int status = 200;
        String body;
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String[] position = exchange.getRequestURI().getPath().substring("/api/current/".length()).split(",");
        if (query.getOrDefault("app_id", "").isEmpty() || query.getOrDefault("app_key", "").isEmpty()) {
            status = 403;
            body = "{\"error\":\"app_id and app_key are required\"}";
        } else {
            try {
                if (position.length != 2)
                    throw new NumberFormatException();
                body = nearest(observations, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            } catch (NumberFormatException e) {
                status = 400;
                body = "{\"error\":\"the position is not lat,lon\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String nearest(Path observations, double lat, double lon) throws IOException {
        List<String> lines = Files.readAllLines(observations, StandardCharsets.UTF_8);
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank())
                continue;
            String[] row = line.split(",", -1);
            double dLat = Double.parseDouble(row[0]) - lat, dLon = Double.parseDouble(row[1]) - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = row;
            }
        }
        List<String> fields = new ArrayList<>();
        if (!best[3].isEmpty())
            fields.add("\"wx_desc\":\"" + best[3] + "\"");
        if (!best[2].isEmpty())
            fields.add("\"wx_code\":" + best[2]);
        addCelsiusAndFahrenheit(fields, "temp_", best[4]);
        addCelsiusAndFahrenheit(fields, "feelslike_", best[5]);
        return "{" + String.join(",", fields) + "}";
    }

    private static void addCelsiusAndFahrenheit(List<String> fields, String name, String celsius) {
        if (celsius.isEmpty())
            return;
        fields.add("\"" + name + "c\":" + celsius);
        fields.add("\"" + name + "f\":" + Math.round((Double.parseDouble(celsius) * 9 / 5 + 32) * 10) / 10.0);
    }
}

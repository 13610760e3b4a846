package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the servers the app names, which can't be reached here, on 127.0.0.1 with its own
 * data folder (stubs/server-data):
 * the app's server (POST /anketasubmit: "0" for a device id not seen before, "1" for one seen;
 * /referrer?referrer=id records the campaign id), the character store (version.json,
 * characters.xml, the icons and packages: files of the data folder) and the weather server
 * (/forecast/daily?lat&lon&days: the forecast of the nearest place in weather.txt).
 */
public class StandInServer {
    public final File data;
    private HttpServer server;
    private final Set<String> devices = new HashSet<>();
    public final List<Map<String, String>> questionnaires = Collections.synchronizedList(new ArrayList<>());
    public final List<String> referrers = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(File data) {
        this.data = data;
    }

    /** Starts on a free port of 127.0.0.1 and returns its address, ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/anketasubmit")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            questionnaires.add(form);
            reply(exchange, 200, (devices.add(form.get("androidId")) ? "0" : "1").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/referrer")) {
            referrers.add(query.get("referrer"));
            reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/forecast/daily")) {
            try {
                reply(exchange, 200, forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        Integer.parseInt(query.get("days"))).getBytes(StandardCharsets.UTF_8));
            } catch (NumberFormatException | NullPointerException e) {
                reply(exchange, 400, new byte[0]);
            }
        } else {
            File file = new File(data, path.substring(1));
            if (path.contains("..") || !file.isFile()) {
                reply(exchange, 404, new byte[0]);
            } else {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** weather.txt: a place a line, "lat lon code code ...", a weather code for each day. */
    private String forecast(double lat, double lon, int days) throws IOException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String line : Files.readAllLines(new File(data, "weather.txt").toPath())) {
            String[] place = line.trim().split("\\s+");
            if (place.length < 3 || place[0].startsWith("#")) continue;
            double d = Math.pow(Double.parseDouble(place[0]) - lat, 2) + Math.pow(Double.parseDouble(place[1]) - lon, 2);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int day = 0; nearest != null && day < days && day + 2 < nearest.length; day++) {
            if (day > 0) json.append(',');
            json.append("{\"weather\":{\"code\":").append(nearest[day + 2]).append("}}");
        }
        return json.append("]}").toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> result = new LinkedHashMap<>();
        if (form == null) return result;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

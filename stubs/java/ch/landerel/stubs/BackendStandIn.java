package ch.landerel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the carsharing backend (https://&lt;subdomain&gt;.backend.example and
 * https://&lt;subdomain&gt;.config-backend.example), which cannot be reached here: a JDK HTTP server
 * on 127.0.0.1 that does the backend's work from the files in a data folder (stubs/backend/).
 * The app reaches it when the system property ch.landerel.backend is set to {@link #baseUrl()}.
 * <ul>
 * <li>POST /rest/channel/unit/&lt;appKey&gt;/ble, the reservation sync: answers
 * {"msgs": [...], "acks": []} with the messages of reservations/&lt;CHIPID&gt;.json whose id is above
 * the request's startMsgId (all of them without one). A reservation's startInMinutes and
 * endInMinutes (minutes from now) become the absolute times startTm and endTm. An unknown chipId
 * is 404.</li>
 * <li>POST /rest/channel/unit/&lt;appKey&gt;/ble/logs, the log upload (multipart with the parts "file"
 * and "chipId"): stores the file as &lt;log folder&gt;/&lt;CHIPID&gt;/&lt;file name&gt;.</li>
 * <li>GET /rest/channel/unit/&lt;appKey&gt;/ble/config: config/&lt;appKey&gt;.json with Last-Modified
 * (the file's time), "{backend}" in it replaced by the base URL; 304 to an If-Modified-Since not
 * older than the file; 404 when there is no file.</li>
 * <li>GET /logos/&lt;name&gt;: the file logos/&lt;name&gt;.</li>
 * </ul>
 */
public class BackendStandIn {
    private static final Pattern UNIT = Pattern.compile("/rest/channel/unit/([^/]+)/ble(|/logs|/config)");
    private static final Pattern LOGO = Pattern.compile("/logos/([^/]+)");

    private final File data;
    private final File logs;
    private final HttpServer server;

    /**
     * Starts serving at once.
     *
     * @param data the data folder (config/, reservations/, logos/)
     * @param logs the folder that uploaded logs are stored under
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public BackendStandIn(File data, File logs, int port) throws IOException {
        this.data = data;
        this.logs = logs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * @return the base URL, e.g. http://127.0.0.1:8089, for the property ch.landerel.backend
     */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Lets an exchange in progress finish (up to a second), then closes the port. */
    public void stop() {
        server.stop(1);
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Matcher unit = UNIT.matcher(exchange.getRequestURI().getPath());
        Matcher logo = LOGO.matcher(exchange.getRequestURI().getPath());
        String unitPath = unit.matches() ? unit.group(2) : null;
        if ("".equals(unitPath) && "POST".equals(method)) {
            sync(exchange);
        } else if ("/logs".equals(unitPath) && "POST".equals(method)) {
            storeLog(exchange);
        } else if ("/config".equals(unitPath) && "GET".equals(method)) {
            config(exchange, unit.group(1));
        } else if (logo.matches() && "GET".equals(method)) {
            File file = new File(data, "logos/" + logo.group(1));
            if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
            else send(exchange, 404, null, null);
        } else {
            send(exchange, 404, null, null);
        }
    }

    private void sync(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        File file = new File(data, "reservations/" + request.get("chipId").getAsString().toUpperCase(Locale.ROOT) + ".json");
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        long startMsgId = request.has("startMsgId") ? request.get("startMsgId").getAsLong() : Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        JsonArray msgs = new JsonArray();
        for (JsonElement stored : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject msg = stored.getAsJsonObject().deepCopy();
            if (msg.get("id").getAsLong() <= startMsgId) continue;
            if (msg.has("reservation")) {
                JsonObject reservation = msg.getAsJsonObject("reservation");
                reservation.addProperty("startTm", time(now, reservation.remove("startInMinutes").getAsLong()));
                reservation.addProperty("endTm", time(now, reservation.remove("endInMinutes").getAsLong()));
            }
            msgs.add(msg);
        }
        JsonObject answer = new JsonObject();
        answer.add("msgs", msgs);
        answer.add("acks", new JsonArray());
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * In the form Reservation reads, e.g. 2024-05-01T08:30:00.000+0000.
     */
    private static String time(long now, long minutesFromNow) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(now + minutesFromNow * 60_000));
    }

    private void storeLog(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte as one char, so the file part goes back to the same bytes.
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String chipId = null, fileName = null, content = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            String value = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
            if (headers.contains("name=\"chipId\"")) {
                chipId = value;
            } else if (headers.contains("name=\"file\"")) {
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileName = name.find() ? new File(name.group(1)).getName() : "log.txt";
                content = value;
            }
        }
        if (chipId == null || content == null) {
            send(exchange, 400, null, null);
            return;
        }
        File folder = new File(logs, new File(chipId.toUpperCase(Locale.ROOT)).getName());
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        // Written beside it first, so a reader of the folder never sees half a log.
        File part = new File(folder, fileName + ".part");
        Files.write(part.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        Files.move(part.toPath(), new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        send(exchange, 204, null, null);
    }

    private void config(HttpExchange exchange, String appKey) throws IOException {
        File file = new File(data, "config/" + appKey + ".json");
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
            send(exchange, 304, null, null);
            return;
        }
        String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{backend}", baseUrl());
        send(exchange, 200, config.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

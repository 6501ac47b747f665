// Stand-in for the app's backend BackendServer: serves every BackendApi call over local HTTP from sample data.
package com.bririlia.realprice.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * An HTTP server on 127.0.0.1 answering the paths of api/BackendApi from BackendData. The calls
 * that only report something (events, problem reports, user calls) are recorded and answered 200.
 * Usage: new BackendServer(0).start(), then point the app at getBaseUrl().
 */
public class BackendServer {

    /**
     * One recorded POST: its path (e.g. "users/register") and its form fields.
     */
    public static class Recorded {
        public final String path;
        public final Map<String, String> params;

        Recorded(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static final List<String> RECORDED_PATHS = Arrays.asList(
            "projects/placement-event", "projects/report-problems", "users/register", "users/update",
            "users/launch", "ads/event");

    private final HttpServer mServer;
    private final BackendData mData = new BackendData();
    private final Gson mGson = new Gson();
    private final List<Recorded> mRecorded = Collections.synchronizedList(new ArrayList<>());

    public BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * A copy of the recorded calls, oldest first.
     */
    public List<Recorded> getRecorded() {
        synchronized (mRecorded) {
            return new ArrayList<>(mRecorded);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> q = parseParams(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                q.putAll(parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (RECORDED_PATHS.contains(path)) {
                    mRecorded.add(new Recorded(path, q));
                    send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            switch (path) {
                case "addresses":
                    json(exchange, mData.addresses(decodeRules(q.get("filters"))));
                    break;
                case "addresses/search":
                    json(exchange, mData.searchAddresses(q.get("country"), q.get("keyword")));
                    break;
                case "region/summary":
                    json(exchange, mData.regionSummary(decodeRules(q.get("filters")), bounds(q)));
                    break;
                case "region/analysis":
                    json(exchange, mData.regionAnalysis(q.get("country"), bounds(q)));
                    break;
                case "txs/project":
                    json(exchange, mData.salesOfProject(q.get("project_id")));
                    break;
                case "txs/addresses":
                    json(exchange, mData.salesOfAddresses(q.get("country"), decodeList(q.get("addrs"))));
                    break;
                case "rentals/project":
                    json(exchange, mData.rentalsOfProject(q.get("project_id")));
                    break;
                case "rentals/addresses":
                    json(exchange, mData.rentalsOfAddresses(q.get("country"), decodeList(q.get("addrs"))));
                    break;
                case "projects/version":
                    json(exchange, Collections.singletonMap("version", mData.projectsVersion()));
                    break;
                case "projects/data":
                    send(exchange, 200, "application/zip", zip("projects.json", mData.projectsJson()));
                    break;
                case "projects/match-report/version":
                    json(exchange, Collections.singletonMap("version", mData.matchReportVersion()));
                    break;
                case "projects/match-report/data":
                    send(exchange, 200, "application/zip", zip("project-match-report.json", mData.matchReportJson()));
                    break;
                case "projects/highlight":
                    json(exchange, mData.highlight(q.get("country"), getBaseUrl()));
                    break;
                case "ads":
                    json(exchange, mData.houseAds(q.get("country"), getBaseUrl()));
                    break;
                default:
                    JsonObject image = path.startsWith("images/") && path.endsWith(".png")
                            ? mData.image(path.substring(7, path.length() - 4)) : null;
                    if (image != null) {
                        send(exchange, 200, "image/png", png(image));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Base64 (line breaks allowed) of UTF-8 text.
     */
    private static String decodeBase64(String base64) {
        return base64 == null ? "" : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static Map<String, String> decodeRules(String base64) {
        return BackendData.parseRules(decodeBase64(base64));
    }

    private static List<String> decodeList(String base64) {
        return Arrays.asList(decodeBase64(base64).split(","));
    }

    /**
     * {swLat, swLng, neLat, neLng}.
     */
    private static double[] bounds(Map<String, String> q) {
        return new double[]{Double.parseDouble(q.get("sw_lat")), Double.parseDouble(q.get("sw_lng")),
                Double.parseDouble(q.get("ne_lat")), Double.parseDouble(q.get("ne_lng"))};
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] zip(String entryName, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * A solid PNG of the spec's color ("#RRGGBB"), width and height.
     */
    private static byte[] png(JsonObject spec) throws IOException {
        int width = spec.get("width").getAsInt();
        int height = spec.get("height").getAsInt();
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Integer.parseInt(spec.get("color").getAsString().substring(1), 16));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println(server.getBaseUrl());
    }
}

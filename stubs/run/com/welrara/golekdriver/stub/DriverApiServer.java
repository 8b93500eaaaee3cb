// Stand-in for the driver API (androiddriver.php), its error log (saveerror.php) and the QR image
// service (chart), which can't be reached here: a small HTTP server on 127.0.0.1 that keeps drivers,
// orders and pictures in memory, loaded from a JSON data file, and computes every answer from them.
package com.welrara.golekdriver.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverApiServer {
    /** Order states, as the app's history labels them: 0 open, 1 in progress, 2 done, 9 cancelled. */
    static final String OPEN = "0", ACTIVE = "1", DONE = "2";

    private final JSONObject data;
    private final Path pictureDir;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Every command received, in order ("SignIn", "GetDriverPic", "saveerror", "chart", ...). */
    public final List<String> commands = new ArrayList<>();
    /** What the error log received: the keterangan of each report. */
    public final List<String> errorLog = new ArrayList<>();

    /**
     * data: {"drivers": [...], "orders": [...], "promo": "file"}; pictures are file names under
     * pictureDir.
     */
    public DriverApiServer(JSONObject data, Path pictureDir) throws IOException {
        this.data = data;
        this.pictureDir = pictureDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriverApiServer load(Path dataFile) throws IOException, JSONException {
        return new DriverApiServer(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)),
                dataFile.getParent());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's three settings at this server. */
    public void pointSettings() {
        System.setProperty("golekdriver.api", url() + "/androiddriver.php");
        System.setProperty("golekdriver.errorlog", url() + "/saveerror.php");
        System.setProperty("golekdriver.chart", url() + "/chart");
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject driver(String id) throws JSONException {
        return find("drivers", "id", id);
    }

    public synchronized JSONObject order(String id) throws JSONException {
        return find("orders", "id", id);
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(type, body, params);
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.endsWith("/saveerror.php")) {
                    commands.add("saveerror");
                    errorLog.add(params.get("keterangan"));
                    send(exchange, 200, "application/json", json("res_code", "1").toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("/chart")) {
                    commands.add("chart");
                    send(exchange, 200, "application/octet-stream", qrCode(params.get("chl"), params.get("chs")));
                } else if (path.endsWith("/androiddriver.php")) {
                    String cmd = params.getOrDefault("cmd", "");
                    commands.add(cmd);
                    answer(exchange, cmd, params);
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, String cmd, Map<String, String> p) throws Exception {
        if (cmd.equals("SignIn")) {
            sendJson(exchange, signIn(p.get("username"), p.get("password")));
            return;
        }
        JSONObject me = driver(String.valueOf(p.get("id_driver")));
        if (me == null || !me.optString("token", "").equals(p.get("token")) || me.optString("token", "").isEmpty()) {
            sendJson(exchange, json("res_code", "9", "res_message", "Sesi anda telah berakhir, silakan masuk kembali."));
            return;
        }
        if (cmd.equals("GetDriverPic") || cmd.equals("GetPromoPic")) {
            String file = cmd.equals("GetDriverPic") ? me.optString("picture", "") : data.optString("promo", "");
            if (file.isEmpty() || !Files.exists(pictureDir.resolve(file))) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(pictureDir.resolve(file)));
            }
            return;
        }
        if (cmd.equals("GetDataJarak")) {
            send(exchange, 200, "text/xml", directions(p).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendJson(exchange, command(cmd, me, p));
    }

    /** A directions document of one step, whose line runs straight from the start to the end. */
    private static String directions(Map<String, String> p) {
        double fromLat = Double.parseDouble(p.get("from_latitude")), fromLng = Double.parseDouble(p.get("from_longitude"));
        double toLat = Double.parseDouble(p.get("to_latitude")), toLng = Double.parseDouble(p.get("to_longitude"));
        StringBuilder line = new StringBuilder();
        encode(Math.round(fromLat * 1e5), line);
        encode(Math.round(fromLng * 1e5), line);
        encode(Math.round(toLat * 1e5) - Math.round(fromLat * 1e5), line);
        encode(Math.round(toLng * 1e5) - Math.round(fromLng * 1e5), line);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg><step>"
                + "<start_location><lat>" + fromLat + "</lat><lng>" + fromLng + "</lng></start_location>"
                + "<polyline><points>" + line.toString().replace("&", "&amp;").replace("<", "&lt;") + "</points></polyline>"
                + "<end_location><lat>" + toLat + "</lat><lng>" + toLng + "</lng></end_location>"
                + "</step></leg></route></DirectionsResponse>";
    }

    /** Google's polyline encoding of one signed value (degrees times 1e5). */
    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private JSONObject signIn(String username, String password) throws JSONException {
        JSONObject d = find("drivers", "username", String.valueOf(username));
        if (d == null || !d.getString("password").equals(password)) {
            return json("res_code", "0", "res_message", "Nama pengguna atau kata sandi salah.");
        }
        d.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        return json("res_code", "1", "id_driver", d.getString("id"), "tipe", d.getString("tipe"),
                "token", d.getString("token"), "name", d.getString("name"), "qrcode", d.getString("qrcode"),
                "status", d.getString("status"));
    }

    private JSONObject command(String cmd, JSONObject me, Map<String, String> p) throws JSONException {
        String id = me.getString("id");
        JSONObject order = p.containsKey("id_transaction") ? order(p.get("id_transaction")) : null;
        JSONObject active = activeOrder(id);
        switch (cmd) {
            case "UpdateDriverStatus":
                me.put("status", p.get("status_driver"));
                return json("res_code", "1", "res_message", "Status diperbarui.");
            case "UpdateDriverLocation":
                me.put("latitude", p.get("latitude"));
                me.put("longitude", p.get("longitude"));
                return json("res_code", "1", "res_message", "Lokasi diperbarui.");
            case "GetNearDriver": {
                if (active != null) {
                    return json("res_code", "0", "active_transaction", active.getString("id"), "res_message", "Order sedang berjalan.");
                }
                JSONArray near = new JSONArray();
                JSONArray drivers = data.getJSONArray("drivers");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.getJSONObject(i);
                    if (!d.getString("id").equals(id) && d.getString("status").equals("1")
                            && d.getString("tipe").equals(p.get("tipe"))
                            && km(p.get("latitude"), p.get("longitude"), d.getString("latitude"), d.getString("longitude")) <= 5) {
                        near.put(json("latitude", d.getString("latitude"), "longitude", d.getString("longitude")));
                    }
                }
                return json("res_code", "1").put("data_driver", near);
            }
            case "GetListOrder":
            case "GetNearOrder": {
                JSONArray rows = new JSONArray();
                for (JSONObject o : offers(me, p.get("latitude"), p.get("longitude"))) {
                    rows.put(cmd.equals("GetNearOrder")
                            ? json("latitude", o.getString("from_latitude"), "longitude", o.getString("from_longitude"))
                            : json("id_transaction", o.getString("id"), "tanggal", o.getString("tanggal"), "tipe", o.getString("tipe"),
                            "from_address", o.getString("from_address"), "to_address", o.getString("to_address"),
                            "price", o.getString("price"), "status_langganan", o.getString("status_langganan")));
                }
                return json("res_code", "1").put(cmd.equals("GetNearOrder") ? "data_lokasi" : "data_order", rows);
            }
            case "GetInfoOffer":
                if (order == null || !order.getString("status").equals(OPEN)) return gone(order);
                return details(order).put("id_transaction", order.getString("id"))
                        .put("status_langganan", order.getString("status_langganan"));
            case "TakeOrder":
                if (active != null) {
                    return json("res_code", "0", "active_transaction", active.getString("id"), "res_message", "Selesaikan dulu order yang sedang berjalan.");
                }
                if (order == null || !order.getString("status").equals(OPEN)) return gone(order);
                order.put("status", ACTIVE).put("driver", id);
                return json("res_code", "1", "res_message", "Order diterima.");
            case "AvoidOrder":
                if (order == null || !order.getString("status").equals(OPEN)) {
                    return json("res_code", "0", "res_message", "Order sudah tidak tersedia.");
                }
                order.put("rejected_by", order.optJSONArray("rejected_by") == null ? new JSONArray() : order.getJSONArray("rejected_by"));
                order.getJSONArray("rejected_by").put(id);
                return json("res_code", "1", "res_message", "Order ditolak.");
            case "GetInfoOrder":
                if (order == null || !id.equals(order.optString("driver"))) return gone(order);
                return details(order).put("from_latitude", order.getString("from_latitude"))
                        .put("from_longitude", order.getString("from_longitude"))
                        .put("to_latitude", order.getString("to_latitude"))
                        .put("to_longitude", order.getString("to_longitude"));
            case "GetInvoice":
                if (order == null || !id.equals(order.optString("driver"))) return gone(order);
                return json("res_code", "1", "tipe", order.getString("tipe"), "name_user", order.getString("name_user"),
                        "distance", distance(order), "price", order.getString("price"),
                        "product_price", order.optString("product_price", ""));
            case "FinishOrder":
                if (order == null || active == null || !active.getString("id").equals(order.getString("id"))) {
                    return json("res_code", "0", "res_message", "Order ini bukan order anda yang sedang berjalan.");
                }
                order.put("status", DONE);
                me.put("balance", String.valueOf(me.optLong("balance") + order.getLong("price")));
                return json("res_code", "1", "res_message", "Order selesai.");
            case "GetHistory": {
                List<JSONObject> mine = ordersOf(id);
                mine.sort(Comparator.comparing((JSONObject o) -> o.optString("tanggal")).reversed());
                JSONArray rows = new JSONArray();
                for (JSONObject o : mine) {
                    rows.put(json("id_transaction", o.getString("id"), "tanggal", o.getString("tanggal"), "tipe", o.getString("tipe"),
                            "status", o.getString("status"), "from_address", o.getString("from_address"),
                            "to_address", o.getString("to_address"), "price", o.getString("price"),
                            "score", o.optString("score", "0"), "review", o.optString("review", "")));
                }
                return json("res_code", "1").put("data_history", rows);
            }
            case "GetInfoWallet": {
                int done = 0, scored = 0, scores = 0;
                for (JSONObject o : ordersOf(id)) {
                    if (o.getString("status").equals(DONE)) done++;
                    if (o.optInt("score") > 0) {
                        scored++;
                        scores += o.optInt("score");
                    }
                }
                JSONArray rows = new JSONArray()
                        .put(json("parameter", "Saldo", "nilai", "Rp. " + rupiah(me.optLong("balance")), "keterangan", "Sisa saldo driver"))
                        .put(json("parameter", "Order selesai", "nilai", String.valueOf(done), "keterangan", "Jumlah order yang telah diselesaikan"))
                        .put(json("parameter", "Rating", "nilai", scored == 0 ? "-" : String.format(Locale.US, "%.1f", (double) scores / scored),
                                "keterangan", "Rata-rata penilaian dari " + scored + " ulasan"));
                return json("res_code", "1").put("data_perfoma", rows);
            }
            default:
                return json("res_code", "0", "res_message", "Perintah tidak dikenal: " + cmd);
        }
    }

    private void sendJson(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject details(JSONObject o) throws JSONException {
        return json("res_code", "1", "tipe", o.getString("tipe"), "name_user", o.getString("name_user"),
                "from_address", o.getString("from_address"), "to_address", o.getString("to_address"),
                "distance", distance(o), "price", o.getString("price"), "detail", o.optString("detail", ""),
                "note", o.optString("note", ""));
    }

    private JSONObject gone(JSONObject order) throws JSONException {
        return json("res_code", "0", "status", order == null ? "" : order.getString("status"),
                "res_message", "Order sudah tidak tersedia.");
    }

    private JSONObject activeOrder(String driverId) throws JSONException {
        for (JSONObject o : ordersOf(driverId)) {
            if (o.getString("status").equals(ACTIVE)) return o;
        }
        return null;
    }

    private List<JSONObject> ordersOf(String driverId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (driverId.equals(orders.getJSONObject(i).optString("driver"))) mine.add(orders.getJSONObject(i));
        }
        return mine;
    }

    /** Open orders within 10 km of the position, nearest first, not rejected by this driver, of the driver's kind. */
    private List<JSONObject> offers(JSONObject me, String lat, String lng) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray orders = data.getJSONArray("orders");
        boolean car = me.getString("tipe").equals("2");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            boolean rejected = o.optJSONArray("rejected_by") != null && o.getJSONArray("rejected_by").toString().contains("\"" + me.getString("id") + "\"");
            if (o.getString("status").equals(OPEN) && !rejected && car == o.getString("tipe").equals("2")
                    && km(lat, lng, o.getString("from_latitude"), o.getString("from_longitude")) <= 10) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparingDouble((JSONObject o) -> {
            try {
                return km(lat, lng, o.getString("from_latitude"), o.getString("from_longitude"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }));
        return found;
    }

    private String distance(JSONObject o) throws JSONException {
        return String.format(Locale.US, "%.1f", km(o.getString("from_latitude"), o.getString("from_longitude"),
                o.getString("to_latitude"), o.getString("to_longitude")));
    }

    /** Great-circle distance in km between two positions in micro-degrees. */
    static double km(String lat1, String lng1, String lat2, String lng2) {
        double a1 = Math.toRadians(Long.parseLong(lat1) / 1e6), a2 = Math.toRadians(Long.parseLong(lat2) / 1e6);
        double dLat = a2 - a1, dLng = Math.toRadians((Long.parseLong(lng2) - Long.parseLong(lng1)) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static String rupiah(long value) {
        return String.format(Locale.US, "%,d", value).replace(',', '.');
    }

    private static JSONObject json(String... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
        return o;
    }

    private static byte[] qrCode(String text, String size) throws Exception {
        int side = Integer.parseInt(size.split("x")[0]);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Reads the text parts of a multipart/form-data body. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> params) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}

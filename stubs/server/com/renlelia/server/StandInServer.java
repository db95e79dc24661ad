// Stand-in for the app's REST server (every ConnManager endpoint), its uploads host
// (http://api.service.example/uploads/, reached through the HTTP proxy settings) and the Google
// Static Maps image; in memory, on a free loopback port.
package com.renlelia.server;

import com.renlelia.server.ServerData.Account;
import com.renlelia.server.ServerData.Comm;
import com.renlelia.server.ServerData.Warn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    // FCM data "action" values: notification_actions[0] (new warning) and [2] (deleted warning)
    static final String ACTION_NEW = "new_warning";
    static final String ACTION_DELETED = "delete_warning";

    private static StandInServer shared;

    private final HttpServer http;
    private final ServerData data = new ServerData();
    private final SecureRandom random = new SecureRandom();

    /** Starts the one server of this class loader on a free loopback port, or returns it. */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            shared = new StandInServer();
        }
        return shared;
    }

    /** shared(), then points the JVM at it: api.url, http.proxyHost and http.proxyPort. */
    public static synchronized StandInServer install() {
        StandInServer server = shared();
        System.setProperty("api.url", server.url());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    private StandInServer() {
        data.reset();
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Back to the seed data: everything created since is gone. */
    public void reset() {
        data.reset();
    }

    /** The last password-change code sent to that email, or null. */
    public String authCodeFor(String email) {
        synchronized (data) {
            Account a = data.accountByEmail(email);
            return a == null ? null : a.authCode;
        }
    }

    /** The pushes the server would have sent, oldest first: {region, action, warning}. */
    public List<Map<String, String>> pushes() {
        synchronized (data) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> push : data.pushes) {
                list.add(new LinkedHashMap<>(push));
            }
            return list;
        }
    }

    /** A refused request, answered with {"code": status, "error": message}. */
    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Req {
        String method;
        List<String> segs = new ArrayList<>();
        Map<String, String> query;
        Map<String, String> form = new HashMap<>();
        byte[] file;
        String apiKey;
        List<String> args = new ArrayList<>();

        /** Matches "METHOD /path/with/*" and keeps the '*' segments in args. */
        boolean at(String route) {
            String[] parts = route.split(" ");
            List<String> want = new ArrayList<>();
            for (String s : parts[1].split("/")) {
                if (!s.isEmpty()) {
                    want.add(s);
                }
            }
            if (!method.equals(parts[0]) || want.size() != segs.size()) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.size(); i++) {
                if (want.get(i).equals("*")) {
                    found.add(segs.get(i));
                } else if (!want.get(i).equals(segs.get(i))) {
                    return false;
                }
            }
            args = found;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (data) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (Exception e) {
            reply = error(500, "Error interno: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // A proxy-style request line carries an absolute URI; only its path counts.
        URI uri = ex.getRequestURI();
        for (String s : uri.getPath().split("/")) {
            if (!s.isEmpty()) {
                r.segs.add(s);
            }
        }
        r.query = parseForm(uri.getRawQuery());
        r.apiKey = ex.getRequestHeaders().getFirst("apiKey");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            r.file = firstFile(body, boundary(type));
        } else {
            r.form = parseForm(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String boundary(String contentType) {
        int i = contentType.indexOf("boundary=");
        if (i < 0) {
            return "";
        }
        String b = contentType.substring(i + 9);
        if (b.indexOf(';') >= 0) {
            b = b.substring(0, b.indexOf(';'));
        }
        return b.trim().replace("\"", "");
    }

    /** The bytes of the first part with a filename, or of the first part when none has one. */
    private static byte[] firstFile(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1).toLowerCase();
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            if (head.contains("filename=")) {
                return content;
            }
            if (first == null) {
                first = content;
            }
            pos = end + 2;
        }
        return first;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", status);
            o.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(status, o);
    }

    private Reply route(Req r) throws Exception {
        if (r.method.equals("GET") && !r.segs.isEmpty() && r.segs.get(0).equals("uploads")) {
            String path = String.join("/", r.segs.subList(1, r.segs.size()));
            byte[] bytes = data.uploads.get(path);
            if (bytes == null) {
                throw new Fail(404, "Archivo no encontrado");
            }
            return new Reply(200, ServerData.contentType(path), bytes);
        }
        if (r.at("GET /maps/api/staticmap")) {
            return new Reply(200, "image/png", staticMap(r.query));
        }
        JSONObject o = api(r);
        if (o == null) {
            throw new Fail(404, "Ruta no encontrada");
        }
        return json(200, o);
    }

    private JSONObject api(Req r) throws Exception {
        if (r.at("POST /api/account/register")) {
            return register(r);
        }
        if (r.at("POST /api/login")) {
            return login(r);
        }
        if (r.at("POST /api/account/email/auth/code")) {
            Account a = data.accountByEmail(param(r, "email"));
            if (a == null) {
                throw new Fail(404, "No hay ninguna cuenta con ese email");
            }
            a.authCode = String.format("%06d", random.nextInt(1000000));
            return new JSONObject();
        }
        if (r.at("POST /api/account/change/password")) {
            Account a = data.accountByEmail(param(r, "email"));
            String password = text(r, "password");
            if (a == null || a.authCode == null || !a.authCode.equals(param(r, "authCode").trim())) {
                throw new Fail(401, "Código de verificación incorrecto");
            }
            a.password = password;
            a.authCode = null;
            return new JSONObject();
        }
        if (r.segs.size() < 3 || !r.segs.get(0).equals("api") || !r.segs.get(1).equals("user")) {
            return null;
        }
        Account me = data.tokens.get(r.apiKey == null ? "" : r.apiKey);
        if (me == null) {
            throw new Fail(401, "Clave de API no válida");
        }
        if (r.at("POST /api/user/terms/accepted")) {
            me.termsAccepted = true;
            return new JSONObject();
        }
        if (r.at("GET /api/user/person")) {
            return data.personJson(me);
        }
        if (r.at("POST /api/user/person")) {
            me.name = text(r, "name").trim();
            String phone = r.form.get("phone");
            me.phone = (phone == null || phone.trim().isEmpty()) ? null : phone.trim();
            JSONObject o = new JSONObject().put("name", me.name);
            return me.phone == null ? o : o.put("phone", me.phone);
        }
        if (r.at("POST /api/user/person/photo")) {
            byte[] bytes = file(r);
            data.removeUpload(me.photoUrl);
            me.photoUrl = data.store("person_" + me.id, bytes);
            return new JSONObject().put("photo_url", me.photoUrl);
        }
        if (r.at("POST /api/user/person/delete/photo")) {
            removePhoto(me);
            return new JSONObject();
        }
        if (r.at("GET /api/user/roles")) {
            JSONArray roles = new JSONArray().put("user");
            if (me.admin) {
                roles.put("admin");
            }
            return new JSONObject().put("roles", roles).put("status", me.status);
        }
        if (r.at("GET /api/user/warnings/*/date/*")) {
            return warningsByRegion(r.arg(0), parseDate(r.arg(1)));
        }
        if (r.at("GET /api/user/warning/*")) {
            return data.warningJson(warning(r.arg(0)), true);
        }
        if (r.at("POST /api/user/warning/*")) {
            return newWarning(r, me, r.arg(0));
        }
        if (r.at("POST /api/user/warning/*/validation")) {
            Warn w = warning(r.arg(0));
            if (!w.votes.add("v" + me.id)) {
                throw new Fail(401, "Demasiadas validaciones: ya has validado este aviso");
            }
            w.validated++;
            w.validatedDate = now();
            return new JSONObject().put("validated", w.validated).put("validated_date", ServerData.date(w.validatedDate));
        }
        if (r.at("POST /api/user/warning/*/finished")) {
            Warn w = warning(r.arg(0));
            if (!w.votes.add("f" + me.id)) {
                throw new Fail(401, "Demasiadas finalizaciones: ya has finalizado este aviso");
            }
            w.finished++;
            w.finishedDate = now();
            return new JSONObject().put("finished", w.finished).put("finished_date", ServerData.date(w.finishedDate));
        }
        if (r.at("POST /api/user/warning/*/spam")) {
            Warn w = warning(r.arg(0));
            int type = number(r, "type");
            if (type < 0 || type > 3) {
                throw new Fail(400, "Tipo de spam no válido");
            }
            if (!w.votes.add("s" + type + ":" + me.id)) {
                throw new Fail(401, "Demasiados avisos de spam: ya has denunciado este aviso");
            }
            w.spam[type]++;
            return new JSONObject().put(ServerData.SPAM_KEYS[type], w.spam[type]);
        }
        if (r.at("POST /api/user/warning/*/map") || r.at("POST /api/user/warning/*/photo") || r.at("POST /api/user/warning/*/audio")) {
            return warningUpload(r, me, warning(r.arg(0)), r.segs.get(4));
        }
        if (r.at("POST /api/user/notification")) {
            Warn w = warning(param(r, "warning").trim());
            push(param(r, "region").trim(), ACTION_NEW, w.id);
            return new JSONObject();
        }
        if (r.at("GET /api/user/comments/*") || r.at("GET /api/user/comments/*/date/*")) {
            if (r.args.size() > 1) {
                parseDate(r.arg(1));
            }
            JSONArray list = new JSONArray();
            for (Comm c : data.commentsOf(warning(r.arg(0)))) {
                list.put(data.commentJson(c, me));
            }
            return new JSONObject().put("comments", list);
        }
        if (r.at("POST /api/user/comment/*")) {
            Warn w = warning(r.arg(0));
            writable(me);
            Comm c = new Comm();
            c.text = text(r, "comment");
            c.id = data.nextComment++;
            c.warning = w;
            c.author = me;
            c.date = now();
            data.comments.put(c.id, c);
            return new JSONObject().put("comment", new JSONObject().put("id", c.id));
        }
        if (r.at("GET /api/user/pub/*")) {
            String province = data.regionOf(r.arg(0));
            JSONArray list = new JSONArray();
            for (JSONObject ad : data.pubs) {
                if (ad.getString("province").equals(province)) {
                    list.put(copy(ad, "nombre", "url", "image_url", "destacado", "date"));
                }
            }
            return new JSONObject().put("pubs", list);
        }
        if (r.at("GET /api/user/poi/*/types")) {
            region(r.arg(0));
            JSONArray list = new JSONArray();
            for (JSONObject t : data.poiTypes) {
                list.put(copy(t, "id", "name", "icon_url", "updated"));
            }
            return new JSONObject().put("types", list);
        }
        if (r.at("GET /api/user/pois/*") || r.at("GET /api/user/pois/*/active")) {
            String region = region(r.arg(0));
            boolean onlyIds = r.segs.size() == 5;
            JSONArray list = new JSONArray();
            for (JSONObject p : data.pois) {
                if (p.getString("region").equals(region)) {
                    if (!onlyIds) {
                        list.put(copy(p, "id", "type", "description", "source", "lane", "pk", "lat", "lng", "active", "updated"));
                    } else if (p.getBoolean("active")) {
                        list.put(p.getInt("id"));
                    }
                }
            }
            return new JSONObject().put(onlyIds ? "active" : "pois", list);
        }
        if (r.segs.size() > 3 && r.segs.get(2).equals("admin")) {
            if (!me.admin) {
                throw new Fail(401, "Se necesitan permisos de administrador");
            }
            return admin(r);
        }
        return null;
    }

    private JSONObject register(Req r) throws Fail {
        String name = text(r, "name").trim();
        String email = text(r, "email").trim();
        String password = text(r, "password");
        if (data.accountByEmail(email) != null) {
            throw new Fail(401, "Ya existe una cuenta con ese email");
        }
        String phone = r.form.get("phone");
        data.newAccount(name, email, phone == null ? null : phone.trim(), password);
        return new JSONObject();
    }

    private JSONObject login(Req r) throws Fail, JSONException {
        Account a = data.accountByEmail(param(r, "email"));
        if (a == null || !a.password.equals(param(r, "password"))) {
            throw new Fail(401, "Email o contraseña incorrectos");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        data.tokens.put(token.toString(), a);
        return new JSONObject().put("apiKey", token.toString()).put("person", data.personJson(a));
    }

    private JSONObject newWarning(Req r, Account me, String code) throws Fail, JSONException {
        writable(me);
        String region = region(code);
        int type = number(r, "type");
        if (type < 0 || type > 4) {
            throw new Fail(400, "Tipo de aviso no válido");
        }
        Warn w = new Warn();
        w.type = type;
        w.address = param(r, "address");
        w.lat = decimal(r, "lat");
        w.lng = decimal(r, "lng");
        String description = r.form.get("description");
        w.description = description == null ? "" : description;
        w.id = data.nextWarning++;
        w.region = region;
        w.postedTo = code;
        w.subregion = code.equals(region) ? null : code;
        w.date = now();
        w.author = me;
        data.warnings.put(w.id, w);
        return data.warningJson(w, false);
    }

    /**
     * The warnings of a region (or only those posted to a subregion) still current at the date:
     * created at most a day before it (a week for type 3, theft), newest first.
     */
    private JSONObject warningsByRegion(String code, LocalDateTime at) throws Fail, JSONException {
        String region = region(code);
        List<Warn> all = new ArrayList<>(data.warnings.values());
        JSONArray list = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            Warn w = all.get(i);
            boolean inArea = code.equals(region) ? w.region.equals(region) : code.equals(w.subregion);
            LocalDateTime since = at.minusDays(w.type == 3 ? 7 : 1);
            if (inArea && !w.date.isBefore(since)) {
                list.put(data.warningJson(w, false));
            }
        }
        return new JSONObject().put("warnings", list);
    }

    private JSONObject warningUpload(Req r, Account me, Warn w, String kind) throws Fail, JSONException {
        writable(me);
        if (w.author != me) {
            throw new Fail(401, "Solo el autor puede añadir archivos a este aviso");
        }
        String path = data.store("warning_" + w.id + "_" + kind, file(r));
        if (kind.equals("map")) {
            data.removeUpload(w.mapUrl);
            w.mapUrl = path;
        } else if (kind.equals("photo")) {
            data.removeUpload(w.photoUrl);
            w.photoUrl = path;
        } else {
            data.removeUpload(w.audioUrl);
            w.audioUrl = path;
        }
        return data.warningJson(w, false);
    }

    private JSONObject admin(Req r) throws Fail {
        if (r.at("POST /api/user/admin/warning/*/delete")) {
            Warn w = warning(r.arg(0));
            for (Comm c : data.commentsOf(w)) {
                data.comments.remove(c.id);
            }
            data.removeUpload(w.mapUrl);
            data.removeUpload(w.photoUrl);
            data.removeUpload(w.audioUrl);
            data.warnings.remove(w.id);
            push(w.postedTo, ACTION_DELETED, w.id);
        } else if (r.at("POST /api/user/admin/warning/*/delete/description")) {
            warning(r.arg(0)).description = "";
        } else if (r.at("POST /api/user/admin/warning/*/delete/photo")) {
            Warn w = warning(r.arg(0));
            data.removeUpload(w.photoUrl);
            w.photoUrl = null;
        } else if (r.at("POST /api/user/admin/warning/*/delete/audio")) {
            Warn w = warning(r.arg(0));
            data.removeUpload(w.audioUrl);
            w.audioUrl = null;
        } else if (r.at("POST /api/user/admin/warning/*/delete/author/photo")) {
            removePhoto(warning(r.arg(0)).author);
        } else if (r.at("POST /api/user/admin/warning/*/change/author/status")) {
            warning(r.arg(0)).author.status = number(r, "status");
        } else if (r.at("POST /api/user/admin/comment/*/delete")) {
            data.comments.remove(comment(r.arg(0)).id);
        } else if (r.at("POST /api/user/admin/comment/*/delete/author/photo")) {
            removePhoto(comment(r.arg(0)).author);
        } else if (r.at("POST /api/user/admin/comment/*/change/author/status")) {
            comment(r.arg(0)).author.status = number(r, "status");
        } else {
            return null;
        }
        return new JSONObject();
    }

    /**
     * Returns one flat colour at the asked size: center, zoom, markers and key are ignored, and
     * any integer scale is taken with sides up to 2048 pixels, whereas Google Static Maps draws
     * the map, requires a key and caps size at 640 pixels per side.
     */
    private byte[] staticMap(Map<String, String> query) {
        int width = 600;
        int height = 300;
        int scale = 1;
        try {
            String[] size = query.getOrDefault("size", "600x300").split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
            scale = Integer.parseInt(query.getOrDefault("scale", "1"));
        } catch (RuntimeException e) {
            // a malformed size keeps the defaults
        }
        width = Math.max(1, Math.min(2048, width * scale));
        height = Math.max(1, Math.min(2048, height * scale));
        return ServerData.png(width, height, 0xE5E3DF);
    }

    private void push(String region, String action, int warning) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("region", region);
        push.put("action", action);
        push.put("warning", String.valueOf(warning));
        data.pushes.add(push);
    }

    private void removePhoto(Account a) {
        data.removeUpload(a.photoUrl);
        a.photoUrl = null;
    }

    private static void writable(Account me) throws Fail {
        if (me.status != 0) {
            throw new Fail(401, "Tu cuenta está en modo de solo lectura");
        }
    }

    private String region(String code) throws Fail {
        String region = data.regionOf(code);
        if (region == null) {
            throw new Fail(404, "Región desconocida: " + code);
        }
        return region;
    }

    private Warn warning(String id) throws Fail {
        Warn w = null;
        try {
            w = data.warnings.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // not a warning id
        }
        if (w == null) {
            throw new Fail(404, "Aviso no encontrado");
        }
        return w;
    }

    private Comm comment(String id) throws Fail {
        Comm c = null;
        try {
            c = data.comments.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // not a comment id
        }
        if (c == null) {
            throw new Fail(404, "Comentario no encontrado");
        }
        return c;
    }

    private static String param(Req r, String key) throws Fail {
        String value = r.form.get(key);
        if (value == null) {
            throw new Fail(400, "Falta el campo " + key);
        }
        return value;
    }

    /** A form field that must hold more than blanks. */
    private static String text(Req r, String key) throws Fail {
        String value = param(r, key);
        if (value.trim().isEmpty()) {
            throw new Fail(400, "El campo " + key + " está vacío");
        }
        return value;
    }

    private static int number(Req r, String key) throws Fail {
        try {
            return Integer.parseInt(param(r, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "El campo " + key + " no es un número");
        }
    }

    private static double decimal(Req r, String key) throws Fail {
        try {
            return Double.parseDouble(param(r, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "El campo " + key + " no es un número");
        }
    }

    private static byte[] file(Req r) throws Fail {
        if (r.file == null || r.file.length == 0) {
            throw new Fail(400, "Falta el archivo");
        }
        return r.file;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss". A bare "yyyy-MM-dd" counts as that day at the current time: the JVM's
     * HttpURLConnection sends the date's space unencoded, and com.sun.net.httpserver then keeps
     * only the request target before it.
     */
    private static LocalDateTime parseDate(String text) throws Fail {
        try {
            return LocalDateTime.parse(text, ServerData.DATE);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(text).atTime(LocalTime.now().withNano(0));
            } catch (DateTimeParseException e2) {
                throw new Fail(400, "Fecha no válida: " + text);
            }
        }
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            o.put(key, from.get(key));
        }
        return o;
    }
}

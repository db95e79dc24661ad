// Stand-in for the REST server's database and file store: accounts, tokens, warnings, comments,
// uploads and pushes held in memory, with POI types, POIs, ads and the admin account from seed.json.
package com.renlelia.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class ServerData {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] SPAM_KEYS = {"spam", "spam_photo", "spam_audio", "spam_comment"};

    static final class Account {
        int id;
        String name, email, phone, password, photoUrl, authCode;
        boolean admin, termsAccepted;
        int status;
    }

    static final class Warn {
        int id, type, validated, finished;
        String region, postedTo, subregion, address, description, mapUrl, photoUrl, audioUrl;
        double lat, lng;
        LocalDateTime date, validatedDate, finishedDate;
        Account author;
        final int[] spam = new int[4];
        // "v<account>", "f<account>", "s<type>:<account>": what each user has already done
        final Set<String> votes = new HashSet<>();
    }

    static final class Comm {
        int id;
        Warn warning;
        Account author;
        String text;
        LocalDateTime date;
    }

    final Map<String, List<String>> regions = new LinkedHashMap<>();
    final Map<String, String> parentOf = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<Integer, Warn> warnings = new LinkedHashMap<>();
    final Map<Integer, Comm> comments = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<Map<String, String>> pushes = new ArrayList<>();
    final List<JSONObject> poiTypes = new ArrayList<>();
    final List<JSONObject> pois = new ArrayList<>();
    final List<JSONObject> pubs = new ArrayList<>();
    int nextAccount, nextWarning, nextComment, nextUpload;

    synchronized void reset() {
        regions.clear();
        parentOf.clear();
        accounts.clear();
        tokens.clear();
        warnings.clear();
        comments.clear();
        uploads.clear();
        pushes.clear();
        poiTypes.clear();
        pois.clear();
        pubs.clear();
        nextAccount = 1;
        nextWarning = 1;
        nextComment = 1;
        nextUpload = 1;
        try (InputStream in = ServerData.class.getResourceAsStream("/com/renlelia/server/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject regs = seed.getJSONObject("regions");
            for (String region : keys(regs)) {
                List<String> subs = new ArrayList<>();
                JSONArray a = regs.getJSONArray(region);
                for (int i = 0; i < a.length(); i++) {
                    subs.add(a.getString(i));
                    parentOf.put(a.getString(i), region);
                }
                regions.put(region, subs);
            }
            JSONArray accs = seed.getJSONArray("accounts");
            for (int i = 0; i < accs.length(); i++) {
                JSONObject o = accs.getJSONObject(i);
                Account a = newAccount(o.getString("name"), o.getString("email"), o.optString("phone"), o.getString("password"));
                a.admin = o.optBoolean("admin");
                a.termsAccepted = true;
            }
            JSONArray types = seed.getJSONArray("poi_types");
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.getJSONObject(i);
                poiTypes.add(t);
                uploads.put(t.getString("icon_url").substring(1), png(48, 48, color(t)));
            }
            JSONArray p = seed.getJSONArray("pois");
            for (int i = 0; i < p.length(); i++) {
                pois.add(p.getJSONObject(i));
            }
            JSONArray ads = seed.getJSONArray("pubs");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                pubs.add(ad);
                uploads.put("pubs/" + ad.getString("image_url"), png(600, 150, color(ad)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    Account newAccount(String name, String email, String phone, String password) {
        Account a = new Account();
        a.id = nextAccount++;
        a.name = name;
        a.email = email;
        a.phone = (phone == null || phone.isEmpty()) ? null : phone;
        a.password = password;
        accounts.add(a);
        return a;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** The region a region or subregion code belongs to, or null for an unknown code. */
    String regionOf(String code) {
        if (regions.containsKey(code)) {
            return code;
        }
        return parentOf.get(code);
    }

    static String date(LocalDateTime d) {
        return d.format(DATE);
    }

    /** The warning object; by id, each subregion is a one-element array, elsewhere a plain string. */
    JSONObject warningJson(Warn w, boolean nestedSubregions) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", w.id);
        o.put("type", w.type);
        o.put("date", date(w.date));
        o.put("address", w.address);
        o.put("lat", w.lat);
        o.put("lng", w.lng);
        o.put("description", w.description);
        o.put("validated", w.validated);
        if (w.validatedDate != null) {
            o.put("validated_date", date(w.validatedDate));
        }
        o.put("finished", w.finished);
        if (w.finishedDate != null) {
            o.put("finished_date", date(w.finishedDate));
        }
        if (w.mapUrl != null) {
            o.put("map_url", w.mapUrl);
        }
        if (w.photoUrl != null) {
            o.put("photo_url", w.photoUrl);
        }
        if (w.audioUrl != null) {
            o.put("audio_url", w.audioUrl);
        }
        JSONObject person = new JSONObject();
        person.put("name", w.author.name);
        if (w.author.photoUrl != null) {
            person.put("photo_url", w.author.photoUrl);
        }
        o.put("person", person);
        for (int i = 0; i < 4; i++) {
            o.put(SPAM_KEYS[i], w.spam[i]);
        }
        JSONArray subs = new JSONArray();
        if (w.subregion != null) {
            subs.put(nestedSubregions ? new JSONArray().put(w.subregion) : w.subregion);
        }
        o.put("subregiones", subs);
        o.put("comments_count", commentsOf(w).size());
        return o;
    }

    JSONObject commentJson(Comm c, Account requester) throws JSONException {
        JSONObject person = new JSONObject();
        person.put("name", c.author.name);
        if (c.author.photoUrl != null) {
            person.put("photoUrl", c.author.photoUrl);
        }
        if (c.author == requester) {
            person.put("id", c.author.id);
        }
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("comment", c.text);
        o.put("date", date(c.date));
        o.put("person", person);
        return o;
    }

    JSONObject personJson(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("name", a.name);
        o.put("email", a.email);
        if (a.phone != null) {
            o.put("phone", a.phone);
        }
        if (a.photoUrl != null) {
            o.put("photo_url", a.photoUrl);
        }
        return o;
    }

    List<Comm> commentsOf(Warn w) {
        List<Comm> list = new ArrayList<>();
        for (Comm c : comments.values()) {
            if (c.warning == w) {
                list.add(c);
            }
        }
        return list;
    }

    /** Stores an uploaded file under a new name and returns its path relative to /uploads/. */
    String store(String prefix, byte[] bytes) {
        String path = prefix + "_" + (nextUpload++) + "." + extension(bytes);
        uploads.put(path, bytes);
        return path;
    }

    void removeUpload(String path) {
        if (path != null) {
            uploads.remove(path);
        }
    }

    static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') {
            return "webp";
        }
        if (b.length > 7 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return "m4a";
        }
        return "bin";
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "webp": return "image/webp";
            case "m4a": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    private static int color(JSONObject o) throws JSONException {
        return Integer.parseInt(o.getString("color").substring(1), 16);
    }

    static byte[] png(int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, rgb);
        for (int y = 0; y < height; y++) {
            img.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            list.add(names.optString(i));
        }
        return list;
    }
}

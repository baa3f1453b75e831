// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Store: all the data, in memory, seeded once from seed.txt: users, login tokens, SMS codes,
// third-party identities, last locations, uploaded files, and the seed records of every kind
// (records(kind)) for endpoints that read other kinds. ForumServer runs each handler while holding
// this object's lock, so handlers see and change the data one request at a time.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store {
    public static final class Location {
        public final int uid;
        public final double longitude, latitude;
        public final String address;
        /** Seconds. */
        public final long time;

        Location(int uid, double longitude, double latitude, String address, long time) {
            this.uid = uid;
            this.longitude = longitude;
            this.latitude = latitude;
            this.address = address;
            this.time = time;
        }
    }

    public static final class Upload {
        public final String name, contentType;
        public final byte[] data;

        Upload(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();      // mobile|type -> code
    private final Map<String, Integer> identities = new HashMap<>();   // type|openid -> uid
    private final Map<Integer, Location> locations = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Reads the seed file (format at the top of seed.txt). */
    public static Store load(Path seed) throws IOException {
        Store s = new Store();
        int lineNo = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|");
            String kind = fields[0].trim();
            Map<String, String> rec = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                String f = fields[i].trim();
                if (f.isEmpty()) continue;
                int eq = f.indexOf('=');
                if (eq < 0) throw new IOException(seed + ":" + lineNo + ": field without '=': " + f);
                rec.put(f.substring(0, eq).trim(), f.substring(eq + 1).trim());
            }
            s.records.computeIfAbsent(kind, k -> new ArrayList<>()).add(rec);
        }
        for (Map<String, String> r : s.records("user")) {
            User u = User.fromRecord(r);
            s.users.put(u.uid, u);
        }
        return s;
    }

    /** Seed records of one kind, in file order (empty list when none). */
    public synchronized List<Map<String, String>> records(String kind) {
        return Collections.unmodifiableList(records.getOrDefault(kind, Collections.emptyList()));
    }

    // ---- users ----

    public synchronized User user(int uid) {
        return users.get(uid);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User userByName(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    public synchronized User userByMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) return null;
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public synchronized User userByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** Login name: username, else mobile, else email. */
    public synchronized User userByLogin(String name) {
        User u = userByName(name);
        if (u == null) u = userByMobile(name);
        if (u == null) u = userByEmail(name);
        return u;
    }

    /** Adds a user with the next free uid and the defaults of User for everything else. */
    public synchronized User addUser(String username, String password, String mobile, int gender) {
        User u = new User();
        int max = 0;
        for (int id : users.keySet()) max = Math.max(max, id);
        u.uid = max + 1;
        u.username = username;
        u.password = password;
        u.mobile = mobile == null ? "" : mobile;
        u.gender = gender;
        u.regdate = System.currentTimeMillis() / 1000;
        users.put(u.uid, u);
        return u;
    }

    // ---- tokens ----

    public synchronized String issueToken(int uid) {
        String t = randomHex(16);
        tokens.put(t, uid);
        return t;
    }

    /** The user a token names, or null. */
    public synchronized User userByToken(String token) {
        if (token == null) return null;
        Integer uid = tokens.get(token.trim());
        return uid == null ? null : users.get(uid);
    }

    public synchronized void dropToken(String token) {
        if (token != null) tokens.remove(token.trim());
    }

    // ---- SMS codes ----

    /** Makes and keeps a new 6-digit code for (mobile, type). */
    public synchronized String newSmsCode(String mobile, String type) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "|" + type, code);
        return code;
    }

    public synchronized boolean smsCodeMatches(String mobile, String type, String code) {
        return code != null && code.trim().equals(smsCodes.get(mobile + "|" + type));
    }

    public synchronized void dropSmsCode(String mobile, String type) {
        smsCodes.remove(mobile + "|" + type);
    }

    // ---- third-party identities ("qq" / "wechat", openid) ----

    public synchronized User identityUser(String type, String openid) {
        Integer uid = identities.get(type + "|" + openid);
        return uid == null ? null : users.get(uid);
    }

    public synchronized void bindIdentity(String type, String openid, int uid) {
        identities.put(type + "|" + openid, uid);
    }

    // ---- locations ----

    public synchronized void setLocation(int uid, double longitude, double latitude, String address) {
        locations.put(uid, new Location(uid, longitude, latitude, address, System.currentTimeMillis() / 1000));
    }

    public synchronized Location location(int uid) {
        return locations.get(uid);
    }

    public synchronized List<Location> locations() {
        return new ArrayList<>(locations.values());
    }

    // ---- uploads (served by ForumServer at /uploads/<name>) ----

    /** Keeps the bytes and returns the path they are served at, e.g. "/uploads/f3.jpg". */
    public synchronized String saveUpload(Request.Part part) {
        String ext = "";
        String fn = part.filename == null ? "" : part.filename;
        int dot = fn.lastIndexOf('.');
        if (dot >= 0 && fn.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ext = fn.substring(dot).toLowerCase(Locale.ROOT);
        String name = "f" + (uploads.size() + 1) + "_" + randomHex(4) + ext;
        String type = part.contentType;
        if (type == null || type.isEmpty() || type.equals("application/octet-stream")) type = guessType(ext);
        uploads.put(name, new Upload(name, type, part.data));
        return "/uploads/" + name;
    }

    public synchronized Upload upload(String name) {
        return uploads.get(name);
    }

    private static String guessType(String ext) {
        switch (ext) {
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".amr": return "audio/amr";
            case ".mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}

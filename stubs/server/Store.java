// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Store: all the data, in memory, seeded once from seed.txt: users, login tokens, SMS codes,
// third-party identities, last locations, uploaded files and attachments, board groups, boards with
// their post types, topic types, threads (and topics), who follows whom, and the seed records of every
// kind (records(kind)) for endpoints that read other kinds. ForumServer runs each handler while
// holding this object's lock, so handlers see and change the data one request at a time.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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

    /** An uploaded picture as an attachment: 0017 hands back its aid and URL. */
    public static final class Attachment {
        public final int aid, uid, fid;
        /** The served path, e.g. "/uploads/f3_ab12cd34.jpg". */
        public final String path;
        public final String filename;
        /** Seconds. */
        public final long dateline;
        /** The thread that shows it; 0 until a publish names its aid. */
        public int tid;

        Attachment(int aid, int uid, int fid, String path, String filename, long dateline) {
            this.aid = aid;
            this.uid = uid;
            this.fid = fid;
            this.path = path;
            this.filename = filename;
            this.dateline = dateline;
        }
    }

    /** Colours of the stand-in pictures (board covers, topic type icons). */
    private static final int[] PLACEHOLDER_COLOURS = {0x2acc9c, 0x1fa1e2, 0xf5a623, 0xea5f5f, 0x8e7cc3, 0x6aa84f};

    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();      // mobile|type -> code
    private final Map<String, Integer> identities = new HashMap<>();   // type|openid -> uid
    private final Map<Integer, Location> locations = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Integer, Attachment> attachments = new LinkedHashMap<>();
    private final List<Forum.Group> groups = new ArrayList<>();
    private final Map<Integer, Forum> forums = new LinkedHashMap<>();
    private final List<Forum.Type> topicTypes = new ArrayList<>();
    private final Map<Integer, ForumThread> threads = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();   // uid -> followed uids, in order
    private int lastPid;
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
        s.loadForums();
        s.loadThreads();
        for (Map<String, String> r : s.records("follow")) {
            int uid = intField("follow", r, "uid"), fuid = intField("follow", r, "fuid");
            if (s.users.get(uid) == null || s.users.get(fuid) == null || uid == fuid) {
                throw new IllegalArgumentException("seed follow between unknown users or of oneself: " + r);
            }
            if (!s.follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(fuid)) {
                throw new IllegalArgumentException("seed follow listed twice: " + r);
            }
        }
        return s;
    }

    /** Groups, boards (each in a known group), their post types, topic types; stand-in pictures where none are named. */
    private void loadForums() {
        for (Map<String, String> r : records("group")) {
            Forum.Group g = Forum.Group.fromRecord(r);
            for (Forum.Group other : groups) {
                if (other.gid == g.gid) throw new IllegalArgumentException("seed group gid used twice: " + g.gid);
            }
            groups.add(g);
        }
        for (Map<String, String> r : records("forum")) {
            Forum f = Forum.fromRecord(r);
            if (forums.containsKey(f.fid)) throw new IllegalArgumentException("seed forum fid used twice: " + f.fid);
            if (group(f.gid) == null) throw new IllegalArgumentException("seed forum in an unknown group: " + r);
            forums.put(f.fid, f);
        }
        for (Map<String, String> r : records("posttype")) {
            Forum f = forums.get(intField("posttype", r, "fid"));
            if (f == null) throw new IllegalArgumentException("seed posttype of an unknown forum: " + r);
            Forum.Type t = Forum.Type.fromRecord("posttype", r);
            if (f.type(t.typeid) != null) throw new IllegalArgumentException("seed posttype typeid used twice in its forum: " + r);
            f.types.add(t);
        }
        for (Forum f : forums.values()) {
            if (f.fup != 0 && !forums.containsKey(f.fup)) throw new IllegalArgumentException("seed forum under an unknown fup: " + f.fid);
            if (f.hasType < 0) f.hasType = f.types.isEmpty() ? 0 : 1;
            if (f.covers.isEmpty()) f.covers = placeholderImage("forum_" + f.fid + ".png", f.fid);
        }
        for (Map<String, String> r : records("topictype")) {
            Forum.Type t = Forum.Type.fromRecord("topictype", r);
            if (topicType(t.typeid) != null) throw new IllegalArgumentException("seed topictype typeid used twice: " + t.typeid);
            if (t.icon.isEmpty()) t.icon = placeholderImage("topictype_" + t.typeid + ".png", t.typeid);
            topicTypes.add(t);
        }
    }

    /** Seeded threads: known board, author and types; first-post pid given here. */
    private void loadThreads() {
        for (Map<String, String> r : records("thread")) {
            ForumThread t = ForumThread.fromRecord(r);
            Forum f = forums.get(t.fid);
            User author = users.get(t.authorid);
            if (threads.containsKey(t.tid)) throw new IllegalArgumentException("seed thread tid used twice: " + t.tid);
            if (f == null || author == null) throw new IllegalArgumentException("seed thread in an unknown forum or by an unknown user: " + r);
            if (t.typeid != 0 && f.type(t.typeid) == null) throw new IllegalArgumentException("seed thread with a typeid its forum lacks: " + r);
            if (t.topicTypeId != 0 && topicType(t.topicTypeId) == null) throw new IllegalArgumentException("seed thread with an unknown topictypeid: " + r);
            t.pid = newPid();
            t.lastpost = t.dateline;
            t.lastposter = author.username;
            threads.put(t.tid, t);
        }
    }

    /** A seed record's whole-number field; fails when it is missing or not a number. */
    static int intField(String kind, Map<String, String> r, String key) {
        try {
            return Integer.parseInt(r.get(key).trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("seed " + kind + " without a numeric " + key + ": " + r);
        }
    }

    /** A seed record's whole-number field, or def when it is missing or empty. */
    static int intField(String kind, Map<String, String> r, String key, int def) {
        String v = r.get(key);
        return v == null || v.trim().isEmpty() ? def : intField(kind, r, key);
    }

    /** A seed record's text field; fails when it is missing or empty. */
    static String textField(String kind, Map<String, String> r, String key) {
        String v = r.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("seed " + kind + " without a " + key + ": " + r);
        return v;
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

    // ---- follows (uid -> the uids it follows) ----

    /** The uids this user follows, oldest follow first. */
    public synchronized List<Integer> follows(int uid) {
        return new ArrayList<>(follows.getOrDefault(uid, Collections.emptySet()));
    }

    /** The uids following this user, in the order they followed (seed order first). */
    public synchronized List<Integer> fans(int uid) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) if (e.getValue().contains(uid)) out.add(e.getKey());
        return out;
    }

    public synchronized boolean isFollowing(int uid, int fuid) {
        return follows.getOrDefault(uid, Collections.emptySet()).contains(fuid);
    }

    /** uid starts following fuid (both must exist); their followNum/fansNum follow. False when it already did. */
    public synchronized boolean follow(int uid, int fuid) {
        if (!follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(fuid)) return false;
        users.get(uid).followNum++;
        users.get(fuid).fansNum++;
        return true;
    }

    /** uid stops following fuid; the counters follow (never below 0). False when it did not follow. */
    public synchronized boolean unfollow(int uid, int fuid) {
        Set<Integer> set = follows.get(uid);
        if (set == null || !set.remove(fuid)) return false;
        User u = users.get(uid), f = users.get(fuid);
        u.followNum = Math.max(0, u.followNum - 1);
        f.fansNum = Math.max(0, f.fansNum - 1);
        return true;
    }

    // ---- boards: groups, forums (with post types), topic types ----

    public synchronized List<Forum.Group> groups() {
        return new ArrayList<>(groups);
    }

    public synchronized Forum.Group group(int gid) {
        for (Forum.Group g : groups) if (g.gid == gid) return g;
        return null;
    }

    /** All boards in seed order. */
    public synchronized List<Forum> forums() {
        return new ArrayList<>(forums.values());
    }

    public synchronized Forum forum(int fid) {
        return forums.get(fid);
    }

    public synchronized List<Forum.Type> topicTypes() {
        return new ArrayList<>(topicTypes);
    }

    public synchronized Forum.Type topicType(int typeid) {
        for (Forum.Type t : topicTypes) if (t.typeid == typeid) return t;
        return null;
    }

    // ---- threads (topics too) ----

    /** All threads, seeded ones first, then in the order they were published. */
    public synchronized List<ForumThread> threads() {
        return new ArrayList<>(threads.values());
    }

    public synchronized ForumThread thread(int tid) {
        return threads.get(tid);
    }

    /**
     * Keeps a new thread: the next tid and a first-post pid; dateline now when unset; lastpost and
     * lastposter the author's. Returns it.
     */
    public synchronized ForumThread addThread(ForumThread t) {
        int max = 0;
        for (int id : threads.keySet()) max = Math.max(max, id);
        t.tid = max + 1;
        t.pid = newPid();
        if (t.dateline == 0) t.dateline = System.currentTimeMillis() / 1000;
        t.lastpost = t.dateline;
        User author = users.get(t.authorid);
        t.lastposter = author == null ? "" : author.username;
        threads.put(t.tid, t);
        return t;
    }

    /** The next post id (first posts of threads and, later, replies share the sequence). */
    public synchronized int newPid() {
        return ++lastPid;
    }

    // ---- attachments (uploaded pictures with an aid) ----

    /** Keeps the picture as an upload and an attachment of that user (and board), with the next aid. */
    public synchronized Attachment addAttachment(int uid, int fid, Request.Part part) {
        String path = saveUpload(part);
        Attachment a = new Attachment(attachments.size() + 1, uid, fid, path,
                part.filename == null ? "" : part.filename, System.currentTimeMillis() / 1000);
        attachments.put(a.aid, a);
        return a;
    }

    public synchronized Attachment attachment(int aid) {
        return attachments.get(aid);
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

    /**
     * Keeps a plain one-colour 64x64 PNG under that name (a stand-in picture; the colour picked by
     * the number) and returns the path it is served at.
     */
    public synchronized String placeholderImage(String name, int number) {
        int rgb = PLACEHOLDER_COLOURS[Math.floorMod(number, PLACEHOLDER_COLOURS.length)];
        int size = 64;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0); // filter type: none
            for (int x = 0; x < size; x++) {
                rows.write(rgb >> 16 & 0xff);
                rows.write(rgb >> 8 & 0xff);
                rows.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
            rows.writeTo(z);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pngChunk(png, "IDAT", packed.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        uploads.put(name, new Upload(name, "image/png", png.toByteArray()));
        return "/uploads/" + name;
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, t.length);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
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

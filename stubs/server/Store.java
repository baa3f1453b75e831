// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Store: all the data, in memory, seeded once from seed.txt: users, login tokens, SMS codes,
// third-party identities, last locations (0071, or seed "location"), uploaded files and attachments,
// board groups, boards with their post types, topic types, threads (and topics) with their media,
// likes, events and trades, replies (Posts), favourites, followed boards (per user), when each user
// last opened each thread (0013), reports, who follows whom (and since when), private messages,
// credit histories, and the seed records of every kind (records(kind)) for endpoints that read
// other kinds. Seed "threads" records generate runs of short threads with their
// replies (loadThreadRuns), e.g. to fill a board past one page.
// ForumServer runs each handler while holding this object's lock, so handlers see and change the
// data one request at a time. Seed time fields of the newer kinds may be written +N / -N: N seconds
// after / before the server's start (timeField).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    /** One report (0053) of a post: who, which post (and its thread), the reason, when (seconds). */
    public static final class Report {
        public final int id, uid, tid, pid;
        public final String message;
        public final long time;

        Report(int id, int uid, int tid, int pid, String message, long time) {
            this.id = id;
            this.uid = uid;
            this.tid = tid;
            this.pid = pid;
            this.message = message;
            this.time = time;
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
    private final Map<String, Long> followTimes = new HashMap<>();              // uid|fuid -> seconds (0 = unknown)
    private final Map<Integer, Post> posts = new LinkedHashMap<>();             // pid -> reply, in pid order
    private final Map<Integer, Set<Integer>> favorites = new LinkedHashMap<>(); // uid -> favourite tids, in order
    private final Map<Integer, Set<Integer>> forumFavorites = new LinkedHashMap<>(); // uid -> followed fids, in order
    private final Map<String, Long> openTimes = new HashMap<>();                // uid|tid -> seconds of the last 0013
    private final List<Report> reports = new ArrayList<>();
    private final List<PrivateMessage> messages = new ArrayList<>();            // oldest first
    private final Map<String, Integer> plids = new HashMap<>();                 // lowUid|highUid -> plid
    private final List<CreditLog> creditLogs = new ArrayList<>();               // oldest first
    /** Seconds: when this Store was made (the base of relative seed times). */
    private final long startTime = System.currentTimeMillis() / 1000;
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
            s.followTimes.put(uid + "|" + fuid, s.timeField("follow", r, "dateline", 0));
        }
        s.loadMedia();
        s.loadPosts();
        s.loadThreadRuns();
        s.loadLikesAndFavorites();
        s.loadEvents();
        s.loadAuctions();
        s.loadMessages();
        s.loadCredits();
        s.loadLocations();
        return s;
    }

    /** Seed "media" records: pictures, videos and voices of threads; stand-in files where no url is named. */
    private void loadMedia() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Map<String, String> r : records("media")) {
            ForumThread t = threads.get(intField("media", r, "tid"));
            if (t == null) throw new IllegalArgumentException("seed media of an unknown thread: " + r);
            int n = counts.merge(t.tid, 1, Integer::sum);
            String type = textField("media", r, "type");
            String url = r.getOrDefault("url", "");
            switch (type) {
                case "picture": {
                    int w = intField("media", r, "width", 640), h = intField("media", r, "height", 480);
                    if (url.isEmpty()) url = placeholderImage("thread_" + t.tid + "_" + n + ".png", t.tid + n, w, h);
                    t.pictures.add(new ForumThread.Picture(0, url));
                    break;
                }
                case "video":
                    t.media.add(new ForumThread.Media(ForumThread.Media.VIDEO, url.isEmpty() ? "/page/video.html" : url,
                            intField("media", r, "width", 640), intField("media", r, "height", 360)));
                    break;
                case "voice":
                    if (url.isEmpty()) url = toneWav("voice_" + t.tid + "_" + n + ".wav", intField("media", r, "hz", 440), intField("media", r, "millis", 1500));
                    t.media.add(new ForumThread.Media(ForumThread.Media.VOICE, url, 0, 0));
                    break;
                default:
                    throw new IllegalArgumentException("seed media of an unknown type (picture|video|voice): " + r);
            }
        }
    }

    /** Seed "post" records: replies, each on the next floor of its thread; quote = the floor it quotes. */
    private void loadPosts() {
        for (Map<String, String> r : records("post")) {
            ForumThread t = threads.get(intField("post", r, "tid"));
            User u = users.get(intField("post", r, "uid"));
            if (t == null || u == null) throw new IllegalArgumentException("seed post on an unknown thread or by an unknown user: " + r);
            Post p = new Post();
            p.tid = t.tid;
            p.authorid = u.uid;
            p.content = r.getOrDefault("content", "");
            p.dateline = timeField("post", r, "dateline", startTime);
            p.location = r.getOrDefault("location", "");
            p.from = r.getOrDefault("from", "");
            int floor = intField("post", r, "quote", 0);
            if (floor != 0) {
                int quoted = floor == 1 ? t.pid : 0;
                for (Post o : posts.values()) if (o.tid == t.tid && o.position == floor) quoted = o.pid;
                if (quoted == 0 || !quote(p, quoted)) throw new IllegalArgumentException("seed post quoting a floor its thread lacks: " + r);
            }
            addPost(p);
        }
    }

    /**
     * Seed "threads" records: each makes count threads in one board, tids tid, tid+1, ...; authors
     * (uids) taken in turn; title, content and reply with {n} = the thread's number (1..count);
     * dateline the first thread's time (seconds, or +N / -N from the start; default count x step
     * before the start), step seconds between threads; replies and views: counts taken in turn, each
     * reply by the next author, a minute after the one before (never after the start). Made after the
     * "thread" and "post" records, so the pids of those stay as they were.
     */
    private void loadThreadRuns() {
        for (Map<String, String> r : records("threads")) {
            Forum f = forums.get(intField("threads", r, "fid"));
            int count = intField("threads", r, "count"), first = intField("threads", r, "tid");
            int step = intField("threads", r, "step", 3600), typeid = intField("threads", r, "typeid", 0);
            List<Integer> uids = intList("threads", r, "uids", null);
            List<Integer> replies = intList("threads", r, "replies", 0), views = intList("threads", r, "views", 0);
            String title = textField("threads", r, "title"), content = r.getOrDefault("content", ""), reply = r.getOrDefault("reply", "顶！");
            long dateline = timeField("threads", r, "dateline", startTime - (long) count * step);
            if (f == null || count < 1 || step < 0) throw new IllegalArgumentException("seed threads in an unknown forum, or with count < 1 or step < 0: " + r);
            if (typeid != 0 && f.type(typeid) == null) throw new IllegalArgumentException("seed threads with a typeid its forum lacks: " + r);
            for (int uid : uids) if (users.get(uid) == null) throw new IllegalArgumentException("seed threads by an unknown user: " + r);
            for (int n = 1; n <= count; n++) {
                ForumThread t = new ForumThread();
                t.tid = first + n - 1;
                if (threads.containsKey(t.tid)) throw new IllegalArgumentException("seed threads tid used twice: " + t.tid);
                t.fid = f.fid;
                t.authorid = uids.get((n - 1) % uids.size());
                t.typeid = typeid;
                t.subject = title.replace("{n}", String.valueOf(n));
                t.content = content.replace("{n}", String.valueOf(n));
                t.from = "android";
                t.dateline = dateline + (long) (n - 1) * step;
                t.views = views.get((n - 1) % views.size());
                t.pid = newPid();
                t.lastpost = t.dateline;
                t.lastposter = users.get(t.authorid).username;
                threads.put(t.tid, t);
                int k = replies.get((n - 1) % replies.size());
                for (int j = 1; j <= k; j++) {
                    Post p = new Post();
                    p.tid = t.tid;
                    p.authorid = uids.get((n - 1 + j) % uids.size());
                    p.content = reply.replace("{n}", String.valueOf(n));
                    p.dateline = Math.min(t.dateline + 60L * j, startTime);
                    p.from = "android";
                    addPost(p);
                }
            }
        }
    }

    /** A seed record's comma-separated whole numbers; [def] when missing or empty (fails when def is null). */
    private static List<Integer> intList(String kind, Map<String, String> r, String key, Integer def) {
        String v = r.get(key);
        List<Integer> out = new ArrayList<>();
        if (v == null || v.trim().isEmpty()) {
            if (def == null) throw new IllegalArgumentException("seed " + kind + " without " + key + ": " + r);
            out.add(def);
            return out;
        }
        try {
            for (String item : v.split(",")) out.add(Integer.parseInt(item.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("seed " + kind + " with a " + key + " that is not a list of numbers: " + r);
        }
        return out;
    }

    /** Seed "like" (tid, uid), "favorite" (uid, tid) and "forumfavorite" (uid, fid: a followed board) records. */
    private void loadLikesAndFavorites() {
        for (Map<String, String> r : records("like")) {
            ForumThread t = threads.get(intField("like", r, "tid"));
            int uid = intField("like", r, "uid");
            if (t == null || users.get(uid) == null) throw new IllegalArgumentException("seed like of an unknown thread or user: " + r);
            if (t.likes.contains(uid)) throw new IllegalArgumentException("seed like listed twice: " + r);
            t.likes.add(uid);
        }
        for (Map<String, String> r : records("favorite")) {
            int uid = intField("favorite", r, "uid"), tid = intField("favorite", r, "tid");
            if (threads.get(tid) == null || users.get(uid) == null) throw new IllegalArgumentException("seed favorite of an unknown thread or user: " + r);
            if (!favorite(uid, tid)) throw new IllegalArgumentException("seed favorite listed twice: " + r);
        }
        for (Map<String, String> r : records("forumfavorite")) {
            int uid = intField("forumfavorite", r, "uid"), fid = intField("forumfavorite", r, "fid");
            if (forums.get(fid) == null || users.get(uid) == null) throw new IllegalArgumentException("seed forumfavorite of an unknown forum or user: " + r);
            if (!favoriteForum(uid, fid)) throw new IllegalArgumentException("seed forumfavorite listed twice: " + r);
        }
    }

    /** Seed "event", "eventinfo" and "eventapply" records. */
    private void loadEvents() {
        for (Map<String, String> r : records("event")) {
            ForumThread t = threads.get(intField("event", r, "tid"));
            if (t == null || t.event != null) throw new IllegalArgumentException("seed event of an unknown thread, or a second one: " + r);
            Event e = new Event();
            e.tid = t.tid;
            e.image = r.getOrDefault("image", "");
            if (e.image.isEmpty()) e.image = placeholderImage("event_" + t.tid + ".png", t.tid, 640, 320);
            e.applyTitle = r.getOrDefault("applytitle", e.applyTitle);
            e.verifiedTitle = r.getOrDefault("verifiedtitle", e.verifiedTitle);
            e.description = r.getOrDefault("description", "");
            e.begintime = timeField("event", r, "begintime", t.dateline);
            e.endtime = timeField("event", r, "endtime", 0);
            if (e.endtime != 0 && e.endtime <= e.begintime) throw new IllegalArgumentException("seed event with endtime <= begintime: " + r);
            t.event = e;
        }
        for (Map<String, String> r : records("eventinfo")) {
            ForumThread t = threads.get(intField("eventinfo", r, "tid"));
            if (t == null || t.event == null) throw new IllegalArgumentException("seed eventinfo of a thread without an event: " + r);
            String key = textField("eventinfo", r, "key");
            for (Event.Row row : t.event.rows) if (row.key.equals(key)) throw new IllegalArgumentException("seed eventinfo key used twice: " + r);
            t.event.rows.add(new Event.Row(key, r.getOrDefault("value", "")));
        }
        for (Map<String, String> r : records("eventapply")) {
            ForumThread t = threads.get(intField("eventapply", r, "tid"));
            int uid = intField("eventapply", r, "uid");
            if (t == null || t.event == null || users.get(uid) == null) throw new IllegalArgumentException("seed eventapply of a thread without an event or by an unknown user: " + r);
            if (t.event.application(uid) != null) throw new IllegalArgumentException("seed eventapply listed twice: " + r);
            t.event.applications.add(new Event.Application(uid, timeField("eventapply", r, "dateline", startTime), intField("eventapply", r, "verified", 0) == 1));
        }
    }

    /** Seed "auction" and "auctionbid" records. */
    private void loadAuctions() {
        for (Map<String, String> r : records("auction")) {
            ForumThread t = threads.get(intField("auction", r, "tid"));
            if (t == null || t.auction != null) throw new IllegalArgumentException("seed auction of an unknown thread, or a second one: " + r);
            Auction a = new Auction();
            a.tid = t.tid;
            a.ctype = intField("auction", r, "ctype");
            a.cname = textField("auction", r, "cname");
            a.virtual = r.getOrDefault("virtual", "实物");
            a.name = textField("auction", r, "name");
            a.number = intField("auction", r, "number", 1);
            a.begintime = timeField("auction", r, "begintime", startTime);
            a.endtime = timeField("auction", r, "endtime", startTime + 7 * 86400);
            a.price = intField("auction", r, "price");
            a.deltaPrice = intField("auction", r, "delta_price", 0);
            a.realPrice = intField("auction", r, "real_price", 0);
            a.image = r.getOrDefault("image", "");
            if (a.image.isEmpty()) a.image = placeholderImage("auction_" + t.tid + ".png", t.tid, 480, 480);
            a.rule = r.getOrDefault("rule", "");
            if (a.number < 1 || a.endtime <= a.begintime || (a.isAuction() && a.deltaPrice < 1)) {
                throw new IllegalArgumentException("seed auction with number < 1, endtime <= begintime, or an auction with delta_price < 1: " + r);
            }
            t.auction = a;
        }
        for (Map<String, String> r : records("auctionbid")) {
            ForumThread t = threads.get(intField("auctionbid", r, "tid"));
            int uid = intField("auctionbid", r, "uid");
            if (t == null || t.auction == null || users.get(uid) == null) throw new IllegalArgumentException("seed auctionbid of a thread without an auction or by an unknown user: " + r);
            t.auction.bids.add(new Auction.Bid(uid, intField("auctionbid", r, "price"), timeField("auctionbid", r, "dateline", startTime)));
        }
    }

    /** Seed "pm" records: private messages in file order. */
    private void loadMessages() {
        for (Map<String, String> r : records("pm")) {
            int from = intField("pm", r, "from"), to = intField("pm", r, "to");
            if (users.get(from) == null || users.get(to) == null || from == to) throw new IllegalArgumentException("seed pm between unknown users or to oneself: " + r);
            addMessage(from, to, textField("pm", r, "message"), timeField("pm", r, "dateline", startTime), intField("pm", r, "new", 0) == 1);
        }
    }

    /** Seed "credit" records: lines of the users' credit histories. */
    private void loadCredits() {
        for (Map<String, String> r : records("credit")) {
            int uid = intField("credit", r, "uid");
            if (users.get(uid) == null) throw new IllegalArgumentException("seed credit of an unknown user: " + r);
            creditLogs.add(new CreditLog(uid, textField("credit", r, "name"), r.getOrDefault("info", ""),
                    r.getOrDefault("key", "港币"), intField("credit", r, "value"), timeField("credit", r, "time", startTime)));
        }
    }

    /** Seed "location" records: the last place each user reported (as 0071 keeps it); one per user. */
    private void loadLocations() {
        for (Map<String, String> r : records("location")) {
            int uid = intField("location", r, "uid");
            if (users.get(uid) == null) throw new IllegalArgumentException("seed location of an unknown user: " + r);
            if (locations.containsKey(uid)) throw new IllegalArgumentException("seed location listed twice for a user: " + r);
            double lng, lat;
            try {
                lng = Double.parseDouble(textField("location", r, "longitude").trim());
                lat = Double.parseDouble(textField("location", r, "latitude").trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("seed location with a longitude or latitude that is not a number: " + r);
            }
            locations.put(uid, new Location(uid, lng, lat, r.getOrDefault("address", ""), timeField("location", r, "time", startTime)));
        }
    }

    /**
     * A seed record's time in seconds: a number, or +N / -N for N seconds after / before the
     * server's start; def when missing or empty.
     */
    long timeField(String kind, Map<String, String> r, String key, long def) {
        String v = r.get(key);
        if (v == null || v.trim().isEmpty()) return def;
        v = v.trim();
        try {
            long n = Long.parseLong(v);
            return v.startsWith("+") || v.startsWith("-") ? startTime + n : n;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("seed " + kind + " with a " + key + " that is not a time: " + r);
        }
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

    /** A new token for the user; the user's lastLogin becomes now. */
    public synchronized String issueToken(int uid) {
        String t = randomHex(16);
        tokens.put(t, uid);
        User u = users.get(uid);
        if (u != null) u.lastLogin = System.currentTimeMillis() / 1000;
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
        followTimes.put(uid + "|" + fuid, System.currentTimeMillis() / 1000);
        users.get(uid).followNum++;
        users.get(fuid).fansNum++;
        return true;
    }

    /** uid stops following fuid; the counters follow (never below 0). False when it did not follow. */
    public synchronized boolean unfollow(int uid, int fuid) {
        Set<Integer> set = follows.get(uid);
        if (set == null || !set.remove(fuid)) return false;
        followTimes.remove(uid + "|" + fuid);
        User u = users.get(uid), f = users.get(fuid);
        u.followNum = Math.max(0, u.followNum - 1);
        f.fansNum = Math.max(0, f.fansNum - 1);
        return true;
    }

    /** Seconds since uid follows fuid (0 = unknown, e.g. a seeded follow without a dateline, or no follow). */
    public synchronized long followTime(int uid, int fuid) {
        return followTimes.getOrDefault(uid + "|" + fuid, 0L);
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

    /** The next post id (first posts of threads and replies share the sequence). */
    public synchronized int newPid() {
        return ++lastPid;
    }

    // ---- replies (Posts) ----

    /**
     * Keeps a reply to an existing thread (p.tid): the next pid, the next floor, dateline now when
     * unset. The thread's replies, lastpost and lastposter follow. Returns it.
     */
    public synchronized Post addPost(Post p) {
        ForumThread t = threads.get(p.tid);
        if (t == null) throw new IllegalArgumentException("reply to an unknown thread: " + p.tid);
        p.pid = newPid();
        if (p.dateline == 0) p.dateline = System.currentTimeMillis() / 1000;
        int floor = 1, count = 0;
        for (Post o : posts.values()) {
            if (o.tid != p.tid) continue;
            floor = Math.max(floor, o.position);
            count++;
        }
        p.position = floor + 1;
        posts.put(p.pid, p);
        t.replies = count + 1;
        if (p.dateline >= t.lastpost) {
            t.lastpost = p.dateline;
            User u = users.get(p.authorid);
            t.lastposter = p.anonymous == 1 ? "匿名" : u == null ? "" : u.username;
        }
        return p;
    }

    /** A reply by its pid, or null (a thread's first post is not a reply: see threadOfPid). */
    public synchronized Post post(int pid) {
        return posts.get(pid);
    }

    /** The thread whose first post has this pid, or null. */
    public synchronized ForumThread threadOfPid(int pid) {
        for (ForumThread t : threads.values()) if (t.pid == pid) return t;
        return null;
    }

    /** The replies of a thread, floor by floor. */
    public synchronized List<Post> posts(int tid) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.tid == tid) out.add(p);
        out.sort((a, b) -> Integer.compare(a.position, b.position));
        return out;
    }

    /** Every reply, in pid order. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts.values());
    }

    /**
     * Makes p (a reply of thread p.tid) quote the post pid of the same thread: the thread's own pid
     * quotes its first post. The quote keeps that post's author and an excerpt of its text ("[图片]"
     * for pictures only). False, and p unchanged, when the thread has no such post.
     */
    public synchronized boolean quote(Post p, int pid) {
        ForumThread t = threads.get(p.tid);
        if (t == null) return false;
        int authorid;
        String text;
        boolean pictures;
        if (pid == t.pid) {
            authorid = t.authorid;
            text = t.isTopic() && t.content.trim().isEmpty() ? t.subject : t.content;
            pictures = !t.pictures.isEmpty();
        } else {
            Post q = posts.get(pid);
            if (q == null || q.tid != p.tid) return false;
            authorid = q.anonymous == 1 ? 0 : q.authorid;
            text = q.content;
            pictures = !q.pictures.isEmpty();
        }
        User author = users.get(authorid);
        p.isQuote = 1;
        p.quotePid = pid;
        p.quoteUsername = author == null ? "匿名" : author.username;
        p.quoteContent = excerpt(text, pictures);
        return true;
    }

    private static String excerpt(String text, boolean pictures) {
        String s = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) return pictures ? "[图片]" : "";
        if (s.codePointCount(0, s.length()) > 100) s = s.substring(0, s.offsetByCodePoints(0, 100)) + "...";
        return s;
    }

    // ---- favourites (uid -> tids) ----

    public synchronized boolean isFavorite(int uid, int tid) {
        return favorites.getOrDefault(uid, Collections.emptySet()).contains(tid);
    }

    /** False when it already was a favourite. */
    public synchronized boolean favorite(int uid, int tid) {
        return favorites.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(tid);
    }

    /** False when it was not a favourite. */
    public synchronized boolean unfavorite(int uid, int tid) {
        Set<Integer> set = favorites.get(uid);
        return set != null && set.remove(tid);
    }

    /** The user's favourite tids, oldest first. */
    public synchronized List<Integer> favorites(int uid) {
        return new ArrayList<>(favorites.getOrDefault(uid, Collections.emptySet()));
    }

    /** How many users have the thread as a favourite. */
    public synchronized int favoriteCount(int tid) {
        int n = 0;
        for (Set<Integer> set : favorites.values()) if (set.contains(tid)) n++;
        return n;
    }

    // ---- when each user last opened each thread (0013; read by the "my" lists' isRead) ----

    /** The user has opened the thread now. */
    public synchronized void markOpened(int uid, int tid) {
        openTimes.put(uid + "|" + tid, System.currentTimeMillis() / 1000);
    }

    /** Seconds of the user's last 0013 of the thread since the server started, 0 when none. */
    public synchronized long openedTime(int uid, int tid) {
        return openTimes.getOrDefault(uid + "|" + tid, 0L);
    }

    // ---- followed boards (uid -> fids; the app's "关注" of a board, 0011) ----

    public synchronized boolean isForumFavorite(int uid, int fid) {
        return forumFavorites.getOrDefault(uid, Collections.emptySet()).contains(fid);
    }

    /** False when the user already followed the board. */
    public synchronized boolean favoriteForum(int uid, int fid) {
        return forumFavorites.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(fid);
    }

    /** False when the user did not follow the board. */
    public synchronized boolean unfavoriteForum(int uid, int fid) {
        Set<Integer> set = forumFavorites.get(uid);
        return set != null && set.remove(fid);
    }

    /** The fids of the boards the user follows, oldest follow first. */
    public synchronized List<Integer> favoriteForums(int uid) {
        return new ArrayList<>(forumFavorites.getOrDefault(uid, Collections.emptySet()));
    }

    // ---- reports ----

    public synchronized Report addReport(int uid, int tid, int pid, String message) {
        Report r = new Report(reports.size() + 1, uid, tid, pid, message, System.currentTimeMillis() / 1000);
        reports.add(r);
        return r;
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    // ---- private messages ----

    /** The conversation id of the pair (either order), or 0 when they never wrote to each other. */
    public synchronized int plid(int a, int b) {
        return plids.getOrDefault(Math.min(a, b) + "|" + Math.max(a, b), 0);
    }

    /** Keeps a message from one user to another: the next pmid, the pair's plid (a new one for a new pair). */
    public synchronized PrivateMessage addMessage(int from, int to, String text, long dateline, boolean isNew) {
        PrivateMessage m = new PrivateMessage();
        m.pmid = messages.size() + 1;
        m.plid = plids.computeIfAbsent(Math.min(from, to) + "|" + Math.max(from, to), k -> plids.size() + 1);
        m.fromUid = from;
        m.toUid = to;
        m.message = text;
        m.dateline = dateline;
        m.isNew = isNew;
        messages.add(m);
        return m;
    }

    /** The messages between the two users, oldest first. */
    public synchronized List<PrivateMessage> conversation(int a, int b) {
        List<PrivateMessage> out = new ArrayList<>();
        for (PrivateMessage m : messages) {
            if ((m.fromUid == a && m.toUid == b) || (m.fromUid == b && m.toUid == a)) out.add(m);
        }
        return out;
    }

    /** Every message, oldest first (for conversation lists). */
    public synchronized List<PrivateMessage> messages() {
        return new ArrayList<>(messages);
    }

    /** The reader has read what other sent them: those messages are no longer new. Returns how many were. */
    public synchronized int markRead(int reader, int other) {
        int n = 0;
        for (PrivateMessage m : messages) {
            if (m.toUid == reader && m.fromUid == other && m.isNew) {
                m.isNew = false;
                n++;
            }
        }
        return n;
    }

    // ---- credit histories ----

    public synchronized void addCredit(CreditLog c) {
        creditLogs.add(c);
    }

    /** The user's credit history, newest first. */
    public synchronized List<CreditLog> credits(int uid) {
        List<CreditLog> out = new ArrayList<>();
        for (CreditLog c : creditLogs) if (c.uid == uid) out.add(c);
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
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

    /** Keeps these bytes under that name (served at /uploads/<name>) and returns the path. */
    public synchronized String keepUpload(String name, String contentType, byte[] data) {
        uploads.put(name, new Upload(name, contentType, data));
        return "/uploads/" + name;
    }

    /**
     * Keeps a plain one-colour 64x64 PNG under that name (a stand-in picture; the colour picked by
     * the number) and returns the path it is served at.
     */
    public synchronized String placeholderImage(String name, int number) {
        return placeholderImage(name, number, 64, 64);
    }

    /** As placeholderImage(name, number), width x height pixels. */
    public synchronized String placeholderImage(String name, int number, int width, int height) {
        int rgb = PLACEHOLDER_COLOURS[Math.floorMod(number, PLACEHOLDER_COLOURS.length)];
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0); // filter type: none
            for (int x = 0; x < width; x++) {
                rows.write(rgb >> 16 & 0xff);
                rows.write(rgb >> 8 & 0xff);
                rows.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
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

    /**
     * Keeps a short sine tone as a WAV file (8 kHz, 8-bit mono, faded in and out) under that name
     * (a stand-in voice message) and returns the path it is served at.
     */
    public synchronized String toneWav(String name, int hz, int millis) {
        int rate = 8000;
        int n = Math.max(1, rate * millis / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.ISO_8859_1));
        b.put("fmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(n);
        int fade = Math.min(n / 4, rate / 20);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) Math.max(1, fade));
            b.put((byte) (128 + Math.round(90 * env * Math.sin(2 * Math.PI * hz * i / rate))));
        }
        uploads.put(name, new Upload(name, "audio/wav", b.array()));
        return "/uploads/" + name;
    }

    /**
     * Width and height of a picture this server serves (a "/uploads/..." path, or a URL with that
     * path): PNG, GIF or JPEG. Null when it is not one of ours or not a picture it can read.
     */
    public synchronized int[] imageSize(String pathOrUrl) {
        int i = pathOrUrl == null ? -1 : pathOrUrl.indexOf("/uploads/");
        if (i < 0) return null;
        Upload u = uploads.get(pathOrUrl.substring(i + "/uploads/".length()));
        return u == null ? null : imageSize(u.data);
    }

    static int[] imageSize(byte[] d) {
        if (d.length >= 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            ByteBuffer b = ByteBuffer.wrap(d);
            return new int[] {b.getInt(16), b.getInt(20)};
        }
        if (d.length >= 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return new int[] {(d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8};
        }
        if (d.length >= 4 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 9 < d.length) {
                if ((d[i] & 0xff) != 0xff) {
                    i++;
                    continue;
                }
                int marker = d[i + 1] & 0xff;
                if (marker == 0xff) {
                    i++;
                    continue;
                }
                if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                    i += 2;
                    continue;
                }
                int len = (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    int h = (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff);
                    int w = (d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff);
                    return new int[] {w, h};
                }
                i += 2 + len;
            }
        }
        return null;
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
            case ".wav": return "audio/wav";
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

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// HomeApi: the Home tab's lists and the start's version check: 0001 the posts of the boards the user
// follows (我的关注), 0002 today's picks by day (今日推荐), 0003 the latest events (最新活动), 0999 the
// newest app version with its download. Every list is worked out from the Store per request: board
// threads (not topics: those are Discover's), their pictures, replies, likes, digest / sticky flags
// and events, and the boards each user follows.
// The offered version is the seed's "version" record of the platform (see seed.txt); the system
// property forum.version (or, when it is not set, the environment variable FORUM_VERSION), read once
// when the server starts, replaces the android record's version number (e.g. -Dforum.version=1.0 to
// offer nothing newer than the app's versionName 1.0). Each record's apk is made at start (a zip of
// a fixed pattern: downloaded, never installed) and served at /uploads/<file> on the host asked.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class HomeApi {
    /** Day blocks per page of 0002 (HomeRecomFragment counts pages as nums / 3). */
    static final int DAYS_PER_PAGE = 3;
    /** Threads picked per day in 0002. */
    static final int PICKS_PER_DAY = 6;
    /** Default size of a generated apk, bytes. */
    static final int APK_SIZE = 300 * 1024;

    /** One seed "version" record, as offered by 0999. */
    static final class Version {
        final String platform;
        final double version;
        /** The version as written (the seed's, or the override's): names the default apk. */
        final String text;
        final String info;
        /** The served path of the apk, "/uploads/<file>". */
        String path = "";

        Version(String platform, String text, String info) {
            this.platform = platform;
            this.version = number(platform + " version", text);
            this.text = text.trim();
            this.info = info;
        }
    }

    private static final Comparator<ForumThread> NEWEST =
            (a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.tid, a.tid);

    private final Store store;
    private final Map<String, Version> versions = new LinkedHashMap<>();   // platform -> version

    /**
     * Reads the seed "version" records (one per platform; version a number; file a plain name ending
     * in .apk) and applies the forum.version / FORUM_VERSION override; makes and keeps each apk.
     */
    HomeApi(Store store) {
        this.store = store;
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, Integer> sizes = new LinkedHashMap<>();
        for (Map<String, String> r : store.records("version")) {
            String platform = r.getOrDefault("platform", "android").trim();
            if (platform.isEmpty()) platform = "android";
            if (!platform.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("seed version with a platform that is not a plain name: " + r);
            if (versions.containsKey(platform)) throw new IllegalArgumentException("seed version listed twice for a platform: " + r);
            versions.put(platform, new Version(platform, Store.textField("version", r, "version"), info(r)));
            String file = r.getOrDefault("file", "");
            if (!file.isEmpty() && !file.matches("[A-Za-z0-9._-]+\\.apk")) throw new IllegalArgumentException("seed version with a file that is not a plain name ending in .apk: " + r);
            files.put(platform, file);
            sizes.put(platform, Store.intField("version", r, "size", APK_SIZE));
        }
        String override = System.getProperty("forum.version");
        if (override == null || override.trim().isEmpty()) override = System.getenv("FORUM_VERSION");
        if (override != null && !override.trim().isEmpty()) {
            Version old = versions.get("android");
            versions.put("android", new Version("android", override.trim(), old == null ? "版本 " + override.trim() : old.info));
            if (!files.containsKey("android")) files.put("android", "");
            sizes.putIfAbsent("android", APK_SIZE);
        }
        for (Version v : versions.values()) {
            String file = files.get(v.platform);
            if (file == null || file.isEmpty()) file = "app-" + (v.platform.equals("android") ? "" : v.platform + "-") + v.text + ".apk";
            v.path = store.keepUpload(file, "application/vnd.android.package-archive", apk(v, sizes.get(v.platform)));
        }
    }

    void register(ForumServer server) {
        server.route("0001", this::followedBoardPosts);
        server.route("0002", this::todayPicks);
        server.route("0003", this::latestEvents);
        server.route("0999", this::version);
    }

    /** A board thread: not a topic (topics are Discover's, 0023). */
    private static boolean boardThread(ForumThread t) {
        return !t.isTopic() && t.fid != BoardApi.TOPIC_FID;
    }

    // ---- 0001: the posts of the followed boards ----

    /**
     * 0001: pg (1-based, 20 a page), token (optional). {status, message, isFav, nums, data [row]}.
     * isFav 1 when the token's user follows a board: data are the threads of the boards they follow
     * (not of their sub-boards), newest first. Otherwise (a guest, or a user who follows no board:
     * isFav 0, and the app shows a header asking to log in or to follow boards above the list) data
     * are the newest threads of every board, so the screen still has something to read. Topics are
     * never listed. Row keys: see row().
     */
    private Map<String, Object> followedBoardPosts(Request r) {
        User me = store.userByToken(r.get("token"));
        List<Integer> followed = me == null ? new ArrayList<>() : store.favoriteForums(me.uid);
        boolean isFav = !followed.isEmpty();
        List<ForumThread> all = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (boardThread(t) && (!isFav || followed.contains(t.fid))) all.add(t);
        }
        all.sort(NEWEST);
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) data.add(row(r, t));
        return Reply.ok(isFav ? "获取关注版块的帖子成功" : "获取最新帖子成功")
                .with("isFav", isFav ? 1 : 0).with("nums", all.size()).data(data);
    }

    /**
     * One row of 0001: tid, fid, forumname, author, authorid, avator [sic] (the author's avatar),
     * subject, dateline (display text), dbdateline (seconds, a number), tag (the label shown beside
     * the row: 精华 digest, 置顶 sticky, 活动 has an event, else ""), views, replies, covers (the
     * picture URLs; left out when the thread has none). An anonymous thread shows 匿名 and authorid 0.
     */
    private Map<String, Object> row(Request r, ForumThread t) {
        User author = t.anonymous == 1 ? null : store.user(t.authorid);
        Forum f = store.forum(t.fid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", t.tid);
        m.put("fid", t.fid);
        m.put("forumname", f == null ? "" : f.name);
        m.put("author", author == null ? "匿名" : author.username);
        m.put("authorid", author == null ? 0 : author.uid);
        m.put("avator", author == null ? "" : r.absoluteUrl(author.avatar));
        m.put("subject", t.subject);
        m.put("dateline", Times.display(t.dateline));
        m.put("dbdateline", t.dateline);
        m.put("tag", t.digest > 0 ? "精华" : t.displayorder > 0 ? "置顶" : t.event != null ? "活动" : "");
        m.put("views", t.views);
        m.put("replies", t.replies);
        List<String> covers = ThreadApi.covers(r, t);
        if (covers != null) m.put("covers", covers);
        return m;
    }

    // ---- 0002: today's picks, by day ----

    /**
     * 0002: pg (1-based, 3 days a page), token (optional; not used). {status, message, nums (how many
     * days have picks), data [{dateline (display text), dbdateline (seconds: the newest pick's time),
     * picNums, textNums, subdata [{ispics, tid, subject, cover}]}]}, newest day first. A day's picks
     * are up to 6 of the board threads written that day (China time) that everyone may read: digest
     * first, then the most replies + likes, then the most views, then the newest. ispics 1 (the
     * carousel) when the thread has a picture, cover its first picture's URL; else ispics 0, cover "".
     */
    private Map<String, Object> todayPicks(Request r) {
        Map<Long, List<ForumThread>> days = new LinkedHashMap<>();
        List<ForumThread> threads = store.threads();
        threads.sort(NEWEST);
        for (ForumThread t : threads) {
            if (boardThread(t) && t.readperm <= 0) days.computeIfAbsent(Times.startOfDay(t.dateline), k -> new ArrayList<>()).add(t);
        }
        List<Long> order = new ArrayList<>(days.keySet());   // newest day first: threads were sorted newest first
        Comparator<ForumThread> best = Comparator.<ForumThread>comparingInt(t -> t.digest > 0 ? 0 : 1)
                .thenComparingInt(t -> -(t.replies + t.likes.size()))
                .thenComparingInt(t -> -t.views)
                .thenComparing(NEWEST);
        int pg = Math.max(1, r.getInt("pg", 1));
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = (pg - 1) * DAYS_PER_PAGE; i < order.size() && i < pg * DAYS_PER_PAGE; i++) {
            List<ForumThread> picks = new ArrayList<>(days.get(order.get(i)));
            picks.sort(best);
            if (picks.size() > PICKS_PER_DAY) picks = new ArrayList<>(picks.subList(0, PICKS_PER_DAY));
            long newest = 0;
            int pics = 0;
            List<Map<String, Object>> sub = new ArrayList<>();
            for (ForumThread t : picks) {
                newest = Math.max(newest, t.dateline);
                boolean pic = !t.pictures.isEmpty();
                if (pic) pics++;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ispics", pic ? 1 : 0);
                m.put("tid", t.tid);
                m.put("subject", t.subject);
                m.put("cover", pic ? r.absoluteUrl(t.pictures.get(0).url) : "");
                sub.add(m);
            }
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("dateline", Times.display(newest));
            day.put("dbdateline", newest);
            day.put("picNums", pics);
            day.put("textNums", sub.size() - pics);
            day.put("subdata", sub);
            data.add(day);
        }
        return Reply.ok("获取今日推荐成功").with("nums", order.size()).data(data);
    }

    // ---- 0003: the latest events ----

    /**
     * 0003: pg (1-based, 20 a page), token (optional; not used). {status, message, nums, data [{tid,
     * subject (HTML: the app renders it, so &, < and > are escaped), begintime, endtime (seconds;
     * endtime 0 = no end), tag (未开始 before begintime, 已结束 from endtime on, else 进行中), covers
     * (the event's picture: one URL)}]}: the threads with an event, latest begintime first.
     */
    private Map<String, Object> latestEvents(Request r) {
        List<ForumThread> events = new ArrayList<>();
        for (ForumThread t : store.threads()) if (t.event != null) events.add(t);
        events.sort((a, b) -> a.event.begintime != b.event.begintime ? Long.compare(b.event.begintime, a.event.begintime) : Integer.compare(b.tid, a.tid));
        long now = Times.now();
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(events, Math.max(1, r.getInt("pg", 1)))) {
            Event e = t.event;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", t.tid);
            m.put("subject", t.subject.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            m.put("begintime", e.begintime);
            m.put("endtime", e.endtime);
            m.put("tag", e.ended(now) ? "已结束" : e.started(now) ? "进行中" : "未开始");
            m.put("covers", r.absoluteUrl(e.image));
            data.add(m);
        }
        return Reply.ok("获取最新活动成功").with("nums", events.size()).data(data);
    }

    // ---- 0999: version check ----

    /**
     * 0999: platform (default android). {status 1, message, data {version {version (a number),
     * info (lines separated by '|'), url (the apk on the host asked)}}}; a platform without a
     * version record -> status 0.
     */
    private Map<String, Object> version(Request r) {
        String platform = r.nonEmpty("platform");
        Version v = versions.get(platform == null ? "android" : platform);
        if (v == null) return Reply.fail("暂无版本信息");
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("version", v.version);
        version.put("info", v.info);
        version.put("url", r.absoluteUrl(v.path));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", version);
        return Reply.ok("获取版本信息成功").data(data);
    }

    /** A version record's text: info1, info2, ... joined with '|' (the app's line break), else info. */
    private static String info(Map<String, String> r) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; r.containsKey("info" + i); i++) lines.add(r.get("info" + i));
        return lines.isEmpty() ? r.getOrDefault("info", "") : String.join("|", lines);
    }

    private static double number(String what, String s) {
        try {
            double d = Double.parseDouble(s.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " is not a number: " + s);
        }
    }

    /**
     * A stand-in apk: a zip (entries stored, fixed time) with a short manifest text and a filler of
     * a fixed byte pattern, about size bytes in all. Not an Android package: the app's signature
     * check rejects it after the download.
     */
    private static byte[] apk(Version v, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(size + 1024);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            stored(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: forum server stand-in\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            stored(zip, "AndroidManifest.xml", ("stand-in download of the forum app " + v.platform + " " + v.text
                    + " (not an installable package)\n").getBytes(StandardCharsets.UTF_8));
            byte[] filler = new byte[Math.max(0, size - 512)];
            for (int i = 0; i < filler.length; i++) filler[i] = (byte) (i * 31 + (i >> 8));
            stored(zip, "classes.dex", filler);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void stored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        e.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0)); // the same bytes every start, in any time zone
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }
}

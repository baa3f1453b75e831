// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// MineApi: the Mine page's own lists and extras: 0049 my topics, 0048 my favourites, 0038 my threads
// (type=post) and the posts that mention me (type=at), 0039 the threads I replied to (我参与的), 0063
// my shake prizes by state, 0062 claim a prize, 0052 nearby people. Lists are 20 a page; every row
// is worked out from the Store per request (threads, replies, favourites, last locations, follows).
// isRead (the rows' unread badge, 0 = unread) is 0 when the row's post, by someone else, is newer
// than what the user has seen of that thread: their last 0013 of it (Store.openedTime) or, when
// later, their own newest post in it (writing there means they had it open).
// Shake prizes (seed "prize" records) are kept here: type 0 unclaimed (未领取), 1 claimed and waiting
// to be sent (待发放), 2 sent (已发放). 0062 keeps the claim's contact details and makes it type 1.
// 0061, the shake draw, is this stand-in's own choice: the app's code names no draw call, and 0061 is
// the unused number beside 0062 / 0063. A prize it draws joins the prizes above as unclaimed.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MineApi {
    private static final String LOGIN_FIRST = ThreadApi.LOGIN_FIRST;
    /** Nearby people (0052): those whose last location is within this many metres of the asking place. */
    static final double NEARBY_METERS = 50_000;
    /** Prize states (0063's type). */
    static final int UNCLAIMED = 0, PENDING = 1, ISSUED = 2;
    /** How much of a reply's text a 0039 note shows (code points). */
    private static final int NOTE_LENGTH = 40;

    /** One shake prize (seed "prize"): whose, what, when won, its state, and the claim (0062). */
    static final class Prize {
        final int lid, uid;
        final String name;
        /** Seconds: when it was won. */
        final long time;
        int type;
        /** The claim: who to send it to (0062, or seeded with a claimed prize). */
        String realname = "", phone = "", qq = "", remark = "";
        /** Seconds of the claim, 0 = none. */
        long claimTime;

        Prize(int lid, int uid, String name, long time, int type) {
            this.lid = lid;
            this.uid = uid;
            this.name = name;
            this.time = time;
            this.type = type;
        }
    }

    /** A thread's first post or a reply, as the "my" lists show it. */
    private static final class Item {
        final ForumThread thread;
        final int pid, authorid;
        final boolean anonymous, pictures;
        final String content;
        final long dateline;

        Item(ForumThread t) {
            thread = t;
            pid = t.pid;
            authorid = t.authorid;
            anonymous = t.anonymous == 1;
            pictures = !t.pictures.isEmpty();
            content = t.isTopic() && t.content.trim().isEmpty() ? t.subject : t.content;
            dateline = t.dateline;
        }

        Item(ForumThread t, Post p) {
            thread = t;
            pid = p.pid;
            authorid = p.authorid;
            anonymous = p.anonymous == 1;
            pictures = !p.pictures.isEmpty();
            content = p.content;
            dateline = p.dateline;
        }
    }

    private final Store store;
    private final List<Prize> prizes = new ArrayList<>();   // seed order
    /** Shakes each user has a day (seed "shake" perday). */
    private final int shakesPerDay;
    /** The draw's outcomes in order (seed "draw" records): a prize name, or "" for a miss. */
    private final List<String> draws = new ArrayList<>();
    /** uid -> the times (seconds) of the user's draws. */
    private final Map<Integer, List<Long>> shakes = new HashMap<>();

    /** Reads the seed "prize" records; fails on an unknown user, a lid used twice or an unknown type. */
    MineApi(Store store) {
        this.store = store;
        Set<Integer> lids = new HashSet<>();
        for (Map<String, String> r : store.records("prize")) {
            int lid = Store.intField("prize", r, "lid"), uid = Store.intField("prize", r, "uid");
            int type = Store.intField("prize", r, "type", UNCLAIMED);
            if (!lids.add(lid)) throw new IllegalArgumentException("seed prize lid used twice: " + r);
            if (store.user(uid) == null) throw new IllegalArgumentException("seed prize of an unknown user: " + r);
            if (type < UNCLAIMED || type > ISSUED) throw new IllegalArgumentException("seed prize with a type other than 0, 1 or 2: " + r);
            Prize p = new Prize(lid, uid, Store.textField("prize", r, "name"), store.timeField("prize", r, "time", Times.now()), type);
            p.realname = r.getOrDefault("realname", "");
            p.phone = r.getOrDefault("phone", "");
            p.qq = r.getOrDefault("qq", "");
            p.remark = r.getOrDefault("remark", "");
            p.claimTime = type == UNCLAIMED ? 0 : store.timeField("prize", r, "claimtime", p.time);
            prizes.add(p);
        }
        List<Map<String, String>> shake = store.records("shake");
        shakesPerDay = shake.isEmpty() ? 0 : Store.intField("shake", shake.get(0), "perday");
        for (Map<String, String> r : store.records("draw")) draws.add(r.getOrDefault("prize", ""));
    }

    void register(ForumServer server) {
        server.route("0038", this::myPosts);
        server.route("0039", this::myActivity);
        server.route("0048", this::myFavorites);
        server.route("0049", this::myTopics);
        server.route("0052", this::nearby);
        server.route("0061", this::draw);
        server.route("0062", this::claimPrize);
        server.route("0063", this::prizeList);
    }

    // ---- 0049, 0038: my topics, my threads, mentions of me ----

    /**
     * 0049: token, pg. {status, message, nums, data [Mpost rows]}: the user's topics, the one with
     * the newest reply by someone else (or, without one, the newest written) first. Row keys: see
     * mpostRow; the row's reply is the newest by someone else ("{replyAuthor}回复了我的帖子"), or none
     * (replyAuthorid 0, "我发表了帖子", repliedDate = the topic's own time).
     */
    private Map<String, Object> myTopics(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST).with("nums", 0);
        return ownThreads(r, me, true, "获取我的话题成功");
    }

    /** 0038: token, pg, type post (my board threads, as 0049) | at (threads and replies by others naming "@me"). */
    private Map<String, Object> myPosts(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST).with("nums", 0);
        String type = r.get("type", "").trim();
        if (type.equals("post")) return ownThreads(r, me, false, "获取我的帖子成功");
        if (type.equals("at")) return mentions(r, me);
        return Reply.fail("type参数错误").with("nums", 0);
    }

    /** The user's topics (topics true) or board threads, each with its newest reply by someone else. */
    private Map<String, Object> ownThreads(Request r, User me, boolean topics, String message) {
        List<Item> rows = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (t.authorid != me.uid || t.isTopic() != topics) continue;
            Item reply = null;
            for (Post p : store.posts(t.tid)) {
                if (p.authorid != me.uid && (reply == null || p.dateline >= reply.dateline)) reply = new Item(t, p);
            }
            rows.add(reply != null ? reply : new Item(t));
        }
        sortNewest(rows);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Item e : ThreadApi.page(rows, Math.max(1, r.getInt("pg", 1)))) {
            boolean replied = e.pid != e.thread.pid;
            data.add(mpostRow(e, replied, !replied || e.dateline <= seen(me.uid, e.thread) ? 1 : 0));
        }
        return Reply.ok(message).with("nums", rows.size()).data(data);
    }

    /**
     * 0038 type=at: the threads (title or text) and replies by others that name "@username"
     * (NoticeApi.mentions), newest first; the row's reply is the mentioning post (for a thread: its
     * first post), unread while newer than what the user has seen of that thread.
     */
    private Map<String, Object> mentions(Request r, User me) {
        List<Item> rows = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (t.authorid != me.uid && (NoticeApi.mentions(t.subject, me.username) || NoticeApi.mentions(t.content, me.username))) {
                rows.add(new Item(t));
            }
        }
        for (Post p : store.posts()) {
            ForumThread t = store.thread(p.tid);
            if (t != null && p.authorid != me.uid && NoticeApi.mentions(p.content, me.username)) rows.add(new Item(t, p));
        }
        sortNewest(rows);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Item e : ThreadApi.page(rows, Math.max(1, r.getInt("pg", 1)))) {
            data.add(mpostRow(e, true, e.dateline <= seen(me.uid, e.thread) ? 1 : 0));
        }
        return Reply.ok("获取提到我的成功").with("nums", rows.size()).data(data);
    }

    /**
     * One Mpost row: fid, tid, forumname, subject, content (the thread's text), replyContent,
     * replyPid, replyAuthor, replyAuthorid (0: no reply; -1: an anonymous one), replyAvatar, isRead,
     * repliedDate (seconds, text). withReply false: the reply keys are empty / 0 and repliedDate is
     * the thread's own time.
     */
    private Map<String, Object> mpostRow(Item e, boolean withReply, int isRead) {
        ForumThread t = e.thread;
        Forum f = store.forum(t.fid);
        User author = withReply && !e.anonymous ? store.user(e.authorid) : null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fid", t.fid);
        m.put("tid", t.tid);
        m.put("forumname", f == null ? "" : f.name);
        m.put("subject", t.subject);
        m.put("content", t.content);
        m.put("replyContent", withReply ? e.content : "");
        m.put("replyPid", withReply ? e.pid : 0);
        m.put("replyAuthor", !withReply ? "" : e.anonymous ? "匿名" : author == null ? "" : author.username);
        m.put("replyAuthorid", !withReply ? 0 : e.anonymous ? -1 : e.authorid);
        m.put("replyAvatar", author == null ? "" : author.avatar);
        m.put("isRead", isRead);
        m.put("repliedDate", String.valueOf(e.dateline));
        return m;
    }

    // ---- 0039: the threads I replied to ----

    /**
     * 0039: token, pg. {status, message, nums, data [{dateline (seconds, text), type "reply",
     * note, fromId (the pid), fromIdType "pid", author, authorId, authorAvatar, tid (text), title,
     * isRead}]}: one row per thread of someone else that the user replied to, newest first. The row
     * is the newest reply by someone else after the user's last one ("{author}回复了：{text}",
     * unread while newer than what the user has seen of the thread), else the user's last reply
     * ("我回复了：{text}", read).
     */
    private Map<String, Object> myActivity(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST).with("nums", 0);
        List<Item> rows = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (t.authorid == me.uid) continue;
            Post mine = null, other = null;
            for (Post p : store.posts(t.tid)) {   // floor by floor
                if (p.authorid == me.uid) {
                    mine = p;
                    other = null;
                } else if (mine != null) {
                    other = p;
                }
            }
            if (mine != null) rows.add(new Item(t, other != null ? other : mine));
        }
        sortNewest(rows);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Item e : ThreadApi.page(rows, Math.max(1, r.getInt("pg", 1)))) {
            boolean own = e.authorid == me.uid;
            User author = e.anonymous && !own ? null : store.user(e.authorid);
            String name = own ? "我" : author == null ? "匿名" : author.username;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dateline", String.valueOf(e.dateline));
            m.put("type", "reply");
            m.put("note", name + "回复了：" + excerpt(e.content, e.pictures));
            m.put("fromId", e.pid);
            m.put("fromIdType", "pid");
            m.put("author", author == null ? "匿名" : author.username);
            m.put("authorId", author == null ? 0 : author.uid);
            m.put("authorAvatar", author == null ? "" : author.avatar);
            m.put("tid", String.valueOf(e.thread.tid));
            m.put("title", e.thread.subject);
            m.put("isRead", own || e.dateline <= seen(me.uid, e.thread) ? 1 : 0);
            data.add(m);
        }
        return Reply.ok("获取我参与的成功").with("nums", rows.size()).data(data);
    }

    // ---- 0048: my favourites ----

    /**
     * 0048: token, pg (tid: sent as "null", ignored). {status, message, nums, data [{tid, fid,
     * forumname, subject, authorid, author, avator, dateline (display), dbdateline (seconds),
     * views, replies, covers (picture URLs or null)}]} (ids and counts as text): the threads and
     * topics the user keeps as favourites (0014), newest favourite first.
     */
    private Map<String, Object> myFavorites(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST).with("nums", 0);
        List<ForumThread> favs = new ArrayList<>();
        for (int tid : store.favorites(me.uid)) {
            ForumThread t = store.thread(tid);
            if (t != null) favs.add(t);
        }
        Collections.reverse(favs);
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(favs, Math.max(1, r.getInt("pg", 1)))) {
            Forum f = store.forum(t.fid);
            User author = t.anonymous == 1 ? null : store.user(t.authorid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", String.valueOf(t.tid));
            m.put("fid", String.valueOf(t.fid));
            m.put("forumname", f == null ? "" : f.name);
            m.put("subject", t.subject);
            m.put("authorid", String.valueOf(author == null ? 0 : author.uid));
            m.put("author", author == null ? "匿名" : author.username);
            m.put("avator", author == null ? "" : author.avatar);
            m.put("dateline", Times.display(t.dateline));
            m.put("dbdateline", t.dateline);
            m.put("views", String.valueOf(t.views));
            m.put("replies", String.valueOf(t.replies));
            m.put("covers", ThreadApi.covers(r, t));
            data.add(m);
        }
        return Reply.ok("获取收藏列表成功").with("nums", favs.size()).data(data);
    }

    // ---- 0061, 0063, 0062: shake prizes ----

    /**
     * 0061: token. One shake's draw. The user's n-th draw takes the n-th seed "draw" outcome (after
     * the last, the first again), so the seed decides wins and misses; a prize won is kept unclaimed.
     * {status 1, message, data {prize (its name, "" for a miss), lid (0 for a miss), nums (shakes left
     * today)}}, or status 0 when the user has no shakes left today.
     */
    private Map<String, Object> draw(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        long now = Times.now();
        List<Long> mine = shakes.computeIfAbsent(me.uid, k -> new ArrayList<>());
        int today = 0;
        for (long t : mine) if (t >= Times.startOfDay(now)) today++;
        if (today >= shakesPerDay || draws.isEmpty()) return Reply.fail("今天的摇奖次数已用完，明天再来吧");
        String name = draws.get(mine.size() % draws.size());
        mine.add(now);
        int lid = 0;
        if (!name.isEmpty()) {
            for (Prize p : prizes) lid = Math.max(lid, p.lid);
            lid++;
            prizes.add(new Prize(lid, me.uid, name, now, UNCLAIMED));
        }
        ForumServer.log("SHAKE uid=" + me.uid + " prize=" + name + " lid=" + lid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("prize", name);
        data.put("lid", lid);
        data.put("nums", shakesPerDay - today - 1);
        return Reply.ok(name.isEmpty() ? "没有摇中" : "恭喜你摇中了" + name).data(data);
    }

    /**
     * 0063: token, type 0 (未领取) | 1 (待发放) | 2 (已发放), pg. {status, message, nums, data [{lid,
     * name, time (seconds won, text), type}] newest first, or data null when the page is empty (the
     * fragments show their empty view for null, a blank list for [])}.
     */
    private Map<String, Object> prizeList(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST).with("nums", 0);
        int type = r.getInt("type", -1);
        if (type < UNCLAIMED || type > ISSUED) return Reply.fail("type参数错误").with("nums", 0);
        List<Prize> mine = new ArrayList<>();
        for (Prize p : prizes) if (p.uid == me.uid && p.type == type) mine.add(p);
        mine.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.lid, a.lid));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Prize p : ThreadApi.page(mine, Math.max(1, r.getInt("pg", 1)))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("lid", p.lid);
            m.put("name", p.name);
            m.put("time", String.valueOf(p.time));
            m.put("type", p.type);
            data.add(m);
        }
        return Reply.ok("获取中奖记录成功").with("nums", mine.size()).data(data.isEmpty() ? null : data);
    }

    /**
     * 0062: token, lid, name and remark (URL-encoded by the app, so decoded once more; remark may be
     * empty), qq, phone (plain). The user's unclaimed prize keeps the claim and becomes 待发放 (type
     * 1): {status 1, message 登记成功}. Otherwise status 0 with the reason.
     */
    private Map<String, Object> claimPrize(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        int lid = r.getInt("lid", 0);
        Prize prize = null;
        for (Prize p : prizes) if (p.lid == lid && p.uid == me.uid) prize = p;
        if (prize == null) return Reply.fail("奖品不存在");
        if (prize.type == PENDING) return Reply.fail("该奖品已登记，请等待发放");
        if (prize.type == ISSUED) return Reply.fail("该奖品已发放");
        String name = trim(r.getDecodedTwice("name"));
        String phone = trim(r.get("phone"));
        String qq = trim(r.get("qq"));
        String remark = trim(r.getDecodedTwice("remark"));
        if (name.isEmpty()) return Reply.fail("请输入姓名");
        if (phone.isEmpty()) return Reply.fail("请输入电话");
        if (qq.isEmpty()) return Reply.fail("请输入qq信息");
        prize.realname = name;
        prize.phone = phone;
        prize.qq = qq;
        prize.remark = remark;
        prize.claimTime = Times.now();
        prize.type = PENDING;
        ForumServer.log("PRIZE claim lid=" + prize.lid + " uid=" + me.uid + " prize=" + prize.name + " name=" + name
                + " phone=" + phone + " qq=" + qq + " remark=" + remark);
        return Reply.ok("登记成功");
    }

    // ---- 0052: nearby people ----

    /**
     * 0052: token (optional: the asking user is left out, and isFriend / isFollow say whether they
     * follow each row's user), pg, longitude, latitude (0/0 = no place: an empty list), gender 0 all
     * | 1 male | 2 female. {nums, message, status, data [{distance ("850m", "3.2km"), location (the
     * reported address), isFriend, isFollow, uid, name, isBlack, gender, avatar, level, lastLogin,
     * dateline (seconds of the location report, text), mood, credits}]}: the users whose last
     * location (0071, seed "location") lies within NEARBY_METERS, nearest first. Every answer
     * carries nums and message (the app reads them before status).
     */
    private Map<String, Object> nearby(Request r) {
        User me = store.userByToken(r.get("token"));
        double lng, lat;
        try {
            lng = Double.parseDouble(r.get("longitude").trim());
            lat = Double.parseDouble(r.get("latitude").trim());
        } catch (RuntimeException e) {
            return Reply.fail("经纬度无效").with("nums", 0);
        }
        if (Double.isNaN(lng) || Double.isNaN(lat) || Math.abs(lng) > 180 || Math.abs(lat) > 90) {
            return Reply.fail("经纬度无效").with("nums", 0);
        }
        String g = r.nonEmpty("gender");
        int gender = g == null ? 0 : r.getInt("gender", -1);
        if (gender < 0 || gender > 2) return Reply.fail("gender参数错误").with("nums", 0);
        List<Store.Location> found = new ArrayList<>();
        Map<Integer, Double> meters = new LinkedHashMap<>();
        if (lng != 0 || lat != 0) {
            for (Store.Location loc : store.locations()) {
                User u = store.user(loc.uid);
                if (u == null || (me != null && u.uid == me.uid) || (gender != 0 && u.gender != gender)) continue;
                double d = meters(lng, lat, loc.longitude, loc.latitude);
                if (d > NEARBY_METERS) continue;
                meters.put(loc.uid, d);
                found.add(loc);
            }
        }
        found.sort((a, b) -> {
            int c = Double.compare(meters.get(a.uid), meters.get(b.uid));
            return c != 0 ? c : Integer.compare(a.uid, b.uid);
        });
        List<Map<String, Object>> data = new ArrayList<>();
        for (Store.Location loc : ThreadApi.page(found, Math.max(1, r.getInt("pg", 1)))) {
            User u = store.user(loc.uid);
            int friend = me != null && store.isFollowing(me.uid, u.uid) ? 1 : 0;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("distance", distance(meters.get(loc.uid)));
            m.put("location", !loc.address.isEmpty() ? loc.address : u.province + u.city + u.dist);
            m.put("isFriend", friend);
            m.put("isFollow", friend);
            m.put("uid", u.uid);
            m.put("name", u.username);
            m.put("isBlack", 0);
            m.put("gender", u.gender);
            m.put("avatar", u.avatar);
            m.put("level", u.level);
            m.put("lastLogin", Times.display(u.lastLogin));
            m.put("dateline", String.valueOf(loc.time));
            m.put("mood", u.mood);
            m.put("credits", u.goldNum);
            data.add(m);
        }
        return Reply.ok("获取附近的人成功").with("nums", found.size()).data(data);
    }

    /** Great-circle distance in metres. */
    private static double meters(double lng1, double lat1, double lng2, double lat2) {
        double la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2);
        double dLa = la2 - la1, dLo = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** "850m" or "3.2km", as the member lists (MemberApi) write distances. */
    private static String distance(double meters) {
        return meters < 1000 ? Math.round(meters) + "m" : String.format(Locale.ROOT, "%.1fkm", meters / 1000);
    }

    // ---- helpers ----

    /**
     * Seconds up to which the user has seen the thread: their last 0013 of it, or their own newest
     * post in it (the thread itself when theirs), whichever is later; 0 when neither.
     */
    private long seen(int uid, ForumThread t) {
        long s = store.openedTime(uid, t.tid);
        if (t.authorid == uid) s = Math.max(s, t.dateline);
        for (Post p : store.posts(t.tid)) if (p.authorid == uid) s = Math.max(s, p.dateline);
        return s;
    }

    /** Newest first (then the higher tid, then the higher pid). */
    private static void sortNewest(List<Item> rows) {
        rows.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline)
                : a.thread.tid != b.thread.tid ? Integer.compare(b.thread.tid, a.thread.tid) : Integer.compare(b.pid, a.pid));
    }

    /** A reply's text on one line, cut to NOTE_LENGTH code points ("..." after); "[图片]" for pictures only. */
    private static String excerpt(String text, boolean pictures) {
        String s = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (s.isEmpty()) return pictures ? "[图片]" : "";
        if (s.codePointCount(0, s.length()) > NOTE_LENGTH) s = s.substring(0, s.offsetByCodePoints(0, NOTE_LENGTH)) + "...";
        return s;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}

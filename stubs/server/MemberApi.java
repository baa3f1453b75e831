// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// MemberApi: the member area's endpoints: 0032 a member's threads, 0033 a member's topics, 0035
// follow / unfollow, 0050 follows list, 0051 fans list, 0036 send a private message, 0037 a
// conversation's history. (0030, the member's profile, is in ProfileApi.) Lists are 20 a page,
// newest first; counts and flags (isFriend: the token's user follows that member) come from the Store.
// Private messages: one conversation (plid) per pair of users; a message is new for its receiver until
// the receiver opens the conversation (0037).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MemberApi {
    private static final String LOGIN_FIRST = ThreadApi.LOGIN_FIRST;
    private static final String NO_USER = "用户不存在";
    private static final int MAX_MESSAGE_LENGTH = 1000;

    private final Store store;

    MemberApi(Store store) {
        this.store = store;
    }

    void register(ForumServer server) {
        server.route("0032", this::memberThreads);
        server.route("0033", this::memberTopics);
        server.route("0035", this::follow);
        server.route("0036", this::sendMessage);
        server.route("0037", this::conversation);
        server.route("0050", this::followsList);
        server.route("0051", this::fansList);
    }

    /** The member's threads (topics: topics) newest first. */
    private List<ForumThread> threadsOf(int uid, boolean topics) {
        List<ForumThread> out = new ArrayList<>();
        for (ForumThread t : store.threads()) if (t.authorid == uid && t.isTopic() == topics) out.add(t);
        out.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.tid, a.tid));
        return out;
    }

    /**
     * 0032: uid, pg, token (optional). {status, message, nums, data [{tid, fid, forumname, author,
     * authorid (text), avator, subject, dateline (display), dbdateline, tag, views, replies (text),
     * covers (picture URLs or null)}]}: the member's board threads (not topics), newest first.
     */
    private Map<String, Object> memberThreads(Request r) {
        User u = store.user(r.getInt("uid", 0));
        if (u == null) return Reply.fail(NO_USER);
        List<ForumThread> all = threadsOf(u.uid, false);
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) {
            Forum f = store.forum(t.fid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", String.valueOf(t.tid));
            m.put("fid", String.valueOf(t.fid));
            m.put("forumname", f == null ? "" : f.name);
            m.put("author", u.username);
            m.put("authorid", String.valueOf(u.uid));
            m.put("avator", u.avatar);
            m.put("subject", t.subject);
            m.put("dateline", Times.display(t.dateline));
            m.put("dbdateline", t.dateline);
            m.put("tag", t.digest > 0 ? "精华" : t.displayorder > 0 ? "置顶" : "");
            m.put("views", String.valueOf(t.views));
            m.put("replies", String.valueOf(t.replies));
            m.put("covers", ThreadApi.covers(r, t));
            data.add(m);
        }
        return Reply.ok("获取主题列表成功").with("nums", all.size()).data(data);
    }

    /**
     * 0033: uid, pg, token (optional). {status, message, nums, data [{tid, fid, forumname, subject,
     * authorid, author, data_m (month), data_d (day, 2 digits), dbdateline, views, replies, covers,
     * coverNums}]}: the member's topics, newest first.
     */
    private Map<String, Object> memberTopics(Request r) {
        User u = store.user(r.getInt("uid", 0));
        if (u == null) return Reply.fail(NO_USER);
        List<ForumThread> all = threadsOf(u.uid, true);
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) {
            Forum f = store.forum(t.fid);
            java.time.ZonedDateTime day = Times.zoned(t.dateline);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", t.tid);
            m.put("fid", t.fid);
            m.put("forumname", f == null ? "" : f.name);
            m.put("subject", t.subject);
            m.put("authorid", u.uid);
            m.put("author", u.username);
            m.put("data_m", String.valueOf(day.getMonthValue()));
            m.put("data_d", String.format(Locale.ROOT, "%02d", day.getDayOfMonth()));
            m.put("dbdateline", String.valueOf(t.dateline));
            m.put("views", t.views);
            m.put("replies", t.replies);
            m.put("covers", ThreadApi.covers(r, t));
            m.put("coverNums", t.pictures.size());
            data.add(m);
        }
        return Reply.ok("获取话题列表成功").with("nums", all.size()).data(data);
    }

    /**
     * 0035: token, uid (the member), type follow | unfollow (thread screens) or 0 = follow | 1 =
     * unfollow (member home). Repeating one is no error. data = {isFollow, followNum, fansNum}.
     */
    private Map<String, Object> follow(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        User other = store.user(r.getInt("uid", 0));
        if (other == null) return Reply.fail(NO_USER);
        String type = r.get("type", "").trim();
        String message;
        if (type.equals("follow") || type.equals("0")) {
            if (other.uid == me.uid) return Reply.fail("不能关注自己");
            store.follow(me.uid, other.uid);
            message = "关注成功";
        } else if (type.equals("unfollow") || type.equals("1")) {
            store.unfollow(me.uid, other.uid);
            message = "取消关注成功";
        } else {
            return Reply.fail("type参数错误");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isFollow", store.isFollowing(me.uid, other.uid) ? 1 : 0);
        data.put("followNum", store.follows(me.uid).size());
        data.put("fansNum", store.fans(other.uid).size());
        return Reply.ok(message).data(data);
    }

    /** 0050: token, pg, uid (optional: absent or 0 = the token's user). The users uid follows, newest follow first. */
    private Map<String, Object> followsList(Request r) {
        return userList(r, true);
    }

    /** 0051: token, uid (optional as 0050), pg. The users following uid, newest first. */
    private Map<String, Object> fansList(Request r) {
        return userList(r, false);
    }

    /**
     * {status, message, nums, data [{distance, location, isFriend (the token's user follows them),
     * isFollow (the same), uid, name, isBlack, gender, avatar, level, lastLogin, dateline (seconds
     * since the follow, "" when unknown), mood, credits}]}.
     */
    private Map<String, Object> userList(Request r, boolean follows) {
        User me = store.userByToken(r.get("token"));
        int uid = r.getInt("uid", 0);
        User owner;
        if (uid > 0) {
            owner = store.user(uid);
            if (owner == null) return Reply.fail(NO_USER);
        } else {
            if (me == null) return Reply.fail(LOGIN_FIRST);
            owner = me;
        }
        List<Integer> uids = follows ? store.follows(owner.uid) : store.fans(owner.uid);
        Collections.reverse(uids);
        Store.Location mine = me == null ? null : store.location(me.uid);
        List<Map<String, Object>> data = new ArrayList<>();
        for (int id : ThreadApi.page(uids, Math.max(1, r.getInt("pg", 1)))) {
            User u = store.user(id);
            if (u == null) continue;
            Store.Location loc = store.location(u.uid);
            long since = follows ? store.followTime(owner.uid, u.uid) : store.followTime(u.uid, owner.uid);
            int friend = me != null && store.isFollowing(me.uid, u.uid) ? 1 : 0;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("distance", mine != null && loc != null && u.uid != me.uid ? distance(mine, loc) : "");
            m.put("location", loc != null && !loc.address.isEmpty() ? loc.address : u.province + u.city + u.dist);
            m.put("isFriend", friend);
            m.put("isFollow", friend);
            m.put("uid", u.uid);
            m.put("name", u.username);
            m.put("isBlack", 0);
            m.put("gender", u.gender);
            m.put("avatar", u.avatar);
            m.put("level", u.level);
            m.put("lastLogin", Times.display(u.lastLogin));
            m.put("dateline", since > 0 ? String.valueOf(since) : "");
            m.put("mood", u.mood);
            m.put("credits", u.goldNum);
            data.add(m);
        }
        return Reply.ok(follows ? "获取关注列表成功" : "获取粉丝列表成功").with("nums", uids.size()).data(data);
    }

    /** Great-circle distance as "850m" or "3.2km". */
    private static String distance(Store.Location a, Store.Location b) {
        double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
        double dLa = la2 - la1, dLo = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        double meters = 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
        return meters < 1000 ? Math.round(meters) + "m" : String.format(Locale.ROOT, "%.1fkm", meters / 1000);
    }

    /**
     * 0036: token, toUid, msg (URL-encoded by the app, so decoded once more). Keeps the message
     * (new for the receiver). data = {plid, pmid, sendTime (seconds)}.
     */
    private Map<String, Object> sendMessage(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        User to = store.user(r.getInt("toUid", 0));
        if (to == null) return Reply.fail(NO_USER);
        if (to.uid == me.uid) return Reply.fail("不能给自己发私信");
        String text = r.getDecodedTwice("msg");
        text = text == null ? "" : text.trim();
        if (text.isEmpty()) return Reply.fail("请输入消息内容");
        if (text.codePointCount(0, text.length()) > MAX_MESSAGE_LENGTH) return Reply.fail("消息不能超过" + MAX_MESSAGE_LENGTH + "个字");
        PrivateMessage m = store.addMessage(me.uid, to.uid, text, Times.now(), true);
        ForumServer.log("PM pmid=" + m.pmid + " plid=" + m.plid + " from=" + me.uid + " to=" + to.uid + " message=" + text);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("plid", m.plid);
        data.put("pmid", m.pmid);
        data.put("sendTime", String.valueOf(m.dateline));
        return Reply.ok("发送成功").data(data);
    }

    /**
     * 0037: token, fromUid (the other user), pg (1 = the newest 20). {status, message, nums (all
     * messages of the pair), fromUid, name, avatar (the other user's), data [{sender, pmid, plid,
     * content, type "text", time (seconds)}] oldest first within the page}. What the other user sent
     * the token's user is read from now on.
     */
    private Map<String, Object> conversation(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        User other = store.user(r.getInt("fromUid", 0));
        if (other == null) return Reply.fail(NO_USER);
        List<PrivateMessage> all = store.conversation(me.uid, other.uid);
        int pg = Math.max(1, r.getInt("pg", 1));
        int to = all.size() - (pg - 1) * ThreadApi.PAGE_SIZE;
        int from = Math.max(0, to - ThreadApi.PAGE_SIZE);
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = from; i < to; i++) {
            PrivateMessage m = all.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sender", m.fromUid);
            row.put("pmid", m.pmid);
            row.put("plid", m.plid);
            row.put("content", m.message);
            row.put("type", "text");
            row.put("time", String.valueOf(m.dateline));
            data.add(row);
        }
        store.markRead(me.uid, other.uid);
        return Reply.ok("获取私信成功").with("nums", all.size()).with("fromUid", other.uid)
                .with("name", other.username).with("avatar", other.avatar).data(data);
    }
}

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// NoticeApi: the notice area's endpoints: 0040 the message lists (action=privatepm: the token's
// user's conversations, MyMessageFragment; action=announcepm: the site's public notices, seed
// "announce" records, MyPublicMessageFragment) and 0031 the notice counts polled by NoticeService.
// 0031 keeps, per user, the time of the last poll: counts are of what happened since then (the first
// poll: since the user's login). Times are whole seconds, so what happened in the second of a poll
// is remembered as reported and counted once, on that poll or the next.
package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NoticeApi {
    private static final String LOGIN_FIRST = ThreadApi.LOGIN_FIRST;

    /** One public notice (seed "announce"). */
    static final class Announce {
        final int id, authorid;
        final String title, message;
        /** Seconds. */
        final long dateline;

        Announce(int id, int authorid, String title, String message, long dateline) {
            this.id = id;
            this.authorid = authorid;
            this.title = title;
            this.message = message;
            this.dateline = dateline;
        }
    }

    /** A user's last 0031 poll: when, and the events of that second already reported. */
    private static final class Poll {
        long time;
        Set<String> reportedAtTime = new HashSet<>();
    }

    /** One thing counted for the user (a reply, a mention, a sign-up, a fan): a key unique to it and its time. */
    private static final class Item {
        final String key;
        final long time;

        Item(String key, long time) {
            this.key = key;
            this.time = time;
        }
    }

    private final Store store;
    private final List<Announce> announces = new ArrayList<>();   // newest first
    private final Map<Integer, Poll> polls = new HashMap<>();      // uid -> last 0031 poll

    /** Reads the seed "announce" records; fails on an unknown author or an id used twice. */
    NoticeApi(Store store) {
        this.store = store;
        Set<Integer> ids = new HashSet<>();
        for (Map<String, String> r : store.records("announce")) {
            int id = Store.intField("announce", r, "id");
            int authorid = Store.intField("announce", r, "authorid");
            if (!ids.add(id)) throw new IllegalArgumentException("seed announce id used twice: " + r);
            if (store.user(authorid) == null) throw new IllegalArgumentException("seed announce by an unknown user: " + r);
            announces.add(new Announce(id, authorid, Store.textField("announce", r, "title"),
                    r.getOrDefault("message", ""), store.timeField("announce", r, "dateline", Times.now())));
        }
        announces.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.id, a.id));
    }

    void register(ForumServer server) {
        server.route("0031", this::notices);
        server.route("0040", this::messages);
    }

    /** 0040: action privatepm | announcepm, token, pg. */
    private Map<String, Object> messages(Request r) {
        String action = r.get("action", "").trim();
        if (action.equals("privatepm")) return privateMessages(r);
        if (action.equals("announcepm")) return publicMessages(r);
        return Reply.fail("action参数错误");
    }

    /**
     * 0040 privatepm: token, pg. {status, message, nums (conversations), data [{plid, pmid,
     * lastUserId, lastUserName, lastSummary, lastDateline (seconds, text), toUserId, toUserAvatar,
     * toUserName, toUserIsBlack (0), isNew (1: the partner's messages to me are not all read)}]}:
     * one row per conversation partner, its last message, newest conversation first, 20 a page.
     */
    private Map<String, Object> privateMessages(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        Map<Integer, PrivateMessage> last = new LinkedHashMap<>();   // partner -> last message
        Set<Integer> unread = new HashSet<>();                       // partners with new messages to me
        for (PrivateMessage m : store.messages()) {
            if (m.fromUid != me.uid && m.toUid != me.uid) continue;
            int other = m.other(me.uid);
            PrivateMessage l = last.get(other);
            if (l == null || m.dateline > l.dateline || (m.dateline == l.dateline && m.pmid > l.pmid)) last.put(other, m);
            if (m.toUid == me.uid && m.isNew) unread.add(other);
        }
        List<PrivateMessage> all = new ArrayList<>(last.values());
        all.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.pmid, a.pmid));
        List<Map<String, Object>> data = new ArrayList<>();
        for (PrivateMessage m : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) {
            int otherUid = m.other(me.uid);
            User other = store.user(otherUid);
            User sender = store.user(m.fromUid);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("plid", m.plid);
            row.put("pmid", m.pmid);
            row.put("lastUserId", m.fromUid);
            row.put("lastUserName", sender == null ? "" : sender.username);
            row.put("lastSummary", m.message);
            row.put("lastDateline", String.valueOf(m.dateline));
            row.put("toUserId", otherUid);
            row.put("toUserAvatar", other == null ? "" : other.avatar);
            row.put("toUserName", other == null ? "" : other.username);
            row.put("toUserIsBlack", 0);
            row.put("isNew", unread.contains(otherUid) ? 1 : 0);
            data.add(row);
        }
        return Reply.ok("获取私信列表成功").with("nums", all.size()).data(data);
    }

    /**
     * 0040 announcepm: pg (token optional: the notices are the same for everyone). {status, message,
     * nums, data [{title, authorid, author, message, dateline (display), dbdateline (seconds, text)}]}:
     * the public notices, newest first, 20 a page.
     */
    private Map<String, Object> publicMessages(Request r) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Announce a : ThreadApi.page(announces, Math.max(1, r.getInt("pg", 1)))) {
            User author = store.user(a.authorid);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", a.title);
            row.put("authorid", a.authorid);
            row.put("author", author == null ? "" : author.username);
            row.put("message", a.message);
            row.put("dateline", Times.display(a.dateline));
            row.put("dbdateline", String.valueOf(a.dateline));
            data.add(row);
        }
        return Reply.ok("获取公共消息成功").with("nums", announces.size()).data(data);
    }

    /**
     * 0031: token (sortby, typeid ignored). data = {replyInfo, topicInfo, atMeInfo, activiyInfo
     * [sic], followerInfo: each {count, time (seconds of the newest counted, text; "" when count is
     * 0)}, pmInfos [{fromUid, plid, pmid, time}] (left out when there are none), todayHotInfo}.
     * Since the user's last 0031 (the first: since the login): replyInfo = replies by others to the
     * user's threads (not topics); topicInfo = replies by others to the user's topics; atMeInfo =
     * threads and replies of others with "@username"; activiyInfo = sign-ups of others to the user's
     * events; followerInfo = new fans. pmInfos: the conversations with messages unread by the user,
     * one entry each, its last unread message; newest first. todayHotInfo: threads (topics too)
     * written today (China time).
     */
    private Map<String, Object> notices(Request r) {
        User me = store.userByToken(r.get("token"));
        if (me == null) return Reply.fail(LOGIN_FIRST);
        long now = Times.now();
        Poll poll = polls.get(me.uid);
        if (poll == null) {
            poll = new Poll();
            poll.time = me.lastLogin;
            polls.put(me.uid, poll);
        }
        List<Item> replies = new ArrayList<>(), topicReplies = new ArrayList<>(), mentions = new ArrayList<>();
        List<Item> signUps = new ArrayList<>(), fans = new ArrayList<>();
        for (Post p : store.posts()) {
            ForumThread t = store.thread(p.tid);
            if (t == null || p.authorid == me.uid) continue;
            if (t.authorid == me.uid) (t.isTopic() ? topicReplies : replies).add(new Item("p" + p.pid, p.dateline));
            if (mentions(p.content, me.username)) mentions.add(new Item("p" + p.pid, p.dateline));
        }
        LocalDate today = Times.zoned(now).toLocalDate();
        int todayThreads = 0;
        for (ForumThread t : store.threads()) {
            if (Times.zoned(t.dateline).toLocalDate().equals(today)) todayThreads++;
            if (t.authorid != me.uid && (mentions(t.subject, me.username) || mentions(t.content, me.username))) {
                mentions.add(new Item("p" + t.pid, t.dateline));
            }
            if (t.authorid == me.uid && t.event != null) {
                for (Event.Application a : t.event.applications) {
                    if (a.uid != me.uid) signUps.add(new Item("e" + t.tid + "|" + a.uid + "@" + a.dateline, a.dateline));
                }
            }
        }
        for (int fan : store.fans(me.uid)) {
            long since = store.followTime(fan, me.uid);
            fans.add(new Item("f" + fan + "@" + since, since));
        }

        Set<String> reported = new HashSet<>();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("replyInfo", info(poll, now, replies, reported));
        data.put("topicInfo", info(poll, now, topicReplies, reported));
        data.put("atMeInfo", info(poll, now, mentions, reported));
        data.put("activiyInfo", info(poll, now, signUps, reported));
        data.put("followerInfo", info(poll, now, fans, reported));
        List<Map<String, Object>> pms = unreadConversations(me);
        if (!pms.isEmpty()) data.put("pmInfos", pms);
        data.put("todayHotInfo", todayThreads);
        poll.time = now;
        poll.reportedAtTime = reported;
        return Reply.ok("获取通知成功").data(data);
    }

    /**
     * {count, time} of the items since the last poll that it did not report yet. Those of the poll's
     * own second go into reportedNow (the next poll starts at that second).
     */
    private static Map<String, Object> info(Poll poll, long now, List<Item> items, Set<String> reportedNow) {
        int count = 0;
        long newest = 0;
        for (Item e : items) {
            if (e.time < poll.time || e.time > now) continue;
            if (e.time == now) reportedNow.add(e.key);
            if (e.time == poll.time && poll.reportedAtTime.contains(e.key)) continue;
            count++;
            newest = Math.max(newest, e.time);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", count);
        m.put("time", count == 0 ? "" : String.valueOf(newest));
        return m;
    }

    /** The conversations with messages to uid not read yet: {fromUid, plid, pmid, time} of the last one; newest first. */
    private List<Map<String, Object>> unreadConversations(User me) {
        Map<Integer, PrivateMessage> lastUnread = new LinkedHashMap<>();
        for (PrivateMessage m : store.messages()) {
            if (m.toUid != me.uid || !m.isNew) continue;
            PrivateMessage l = lastUnread.get(m.fromUid);
            if (l == null || m.dateline > l.dateline || (m.dateline == l.dateline && m.pmid > l.pmid)) lastUnread.put(m.fromUid, m);
        }
        List<PrivateMessage> list = new ArrayList<>(lastUnread.values());
        list.sort((a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.pmid, a.pmid));
        List<Map<String, Object>> out = new ArrayList<>();
        for (PrivateMessage m : list) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("fromUid", m.fromUid);
            e.put("plid", m.plid);
            e.put("pmid", m.pmid);
            e.put("time", String.valueOf(m.dateline));
            out.add(e);
        }
        return out;
    }

    /** The text names "@username": followed by its end, a space or a character that is no letter or digit. */
    static boolean mentions(String text, String username) {
        if (text == null || username == null || username.isEmpty()) return false;
        String at = "@" + username;
        for (int i = text.indexOf(at); i >= 0; i = text.indexOf(at, i + 1)) {
            int end = i + at.length();
            if (end >= text.length()) return true;
            int next = text.codePointAt(end);
            if (!Character.isLetterOrDigit(next) && next != '_') return true;
        }
        return false;
    }
}

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// BoardApi: the board directory's endpoints: 0005 board groups with their boards (the "圈子" page and
// the publish picker's tabs), 0007 the boards to post in, 0008 one board's info with its sub-boards,
// 0009 a board's threads (newest or hottest), 0010 search threads, 0011 follow / unfollow a board,
// 0047 a board's sticky threads. Everything comes from the Store: groups and boards (seed order),
// threads and replies (counts, today's posts), and the boards each user follows (isFav).
// The topic board (TOPIC_FID, 话题广场) holds the topics of Discover (0023): it is not listed among
// the boards to browse or post in, and topics are not board threads in 0009 / 0047.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the board directory endpoints by scanning the Store's full thread, post and board lists
 * on every request: register binds each code to a handler, and the handlers share the helpers
 * threadCounts, todayPosts, board, threadHead and threadRow, which build LinkedHashMap rows so the
 * keys keep a fixed order. The listed and boardThread filters drop the topic board and topic
 * threads before any sorting. Lists break ties with the NEWEST comparator (dateline, then tid,
 * both descending) and are paged through ThreadApi.page, with pg raised to at least 1. todayPosts
 * walks every thread and post once per board, so a groups answer does that walk for each listed
 * board.
 */
final class BoardApi {
    private static final String LOGIN_FIRST = ThreadApi.LOGIN_FIRST;
    private static final String NO_FORUM = "版块不存在";
    /** The board the topic screen posts in (TopicPublishActivity's fid). */
    static final int TOPIC_FID = 290;
    /** The special groups of the "推荐" tab (gid < 0); the app shows them in reverse order. */
    private static final int GID_RECOMMENDED = -1, GID_FOLLOWED = -2;
    /** How many boards the 推荐版块 group shows: those with the most threads. */
    private static final int RECOMMENDED = 3;

    private final Store store;

    BoardApi(Store store) {
        this.store = store;
    }

    void register(ForumServer server) {
        server.route("0005", this::groups);
        server.route("0007", this::postableBoards);
        server.route("0008", this::boardInfo);
        server.route("0009", this::boardThreads);
        server.route("0010", this::search);
        server.route("0011", this::follow);
        server.route("0047", this::stickyThreads);
    }

    /** A board of the directory: a top board (not a sub-board), not the topic board. */
    private static boolean listed(Forum f) {
        return f.fup == 0 && f.fid != TOPIC_FID;
    }

    /** A thread of a board's lists: not a topic (those are Discover's). */
    private static boolean boardThread(ForumThread t) {
        return !t.isTopic() && t.fid != TOPIC_FID;
    }

    /**
     * 0005: token (optional: isFav and the followed boards), pg (the app sends 0; not paged).
     * data = [{gid, gname, nums, subdata [board]}]: the groups with gid > 0 in gid order, each with
     * its listed boards in seed order (a group with none is left out), then gid -1 推荐版块 (the
     * listed boards with the most threads) and gid -2 我的关注 (the token's user's followed boards,
     * oldest follow first). The app gives tab i the entry i-1, so the normal groups come first; it
     * reverses the negative ones and adds a new follow to the first of them, so -2 comes last. A
     * special group without boards has no subdata (the app shows no header for it) and nums 0.
     */
    private Map<String, Object> groups(Request r) {
        User me = store.userByToken(r.get("token"));
        List<Forum.Group> groups = store.groups();
        groups.sort(Comparator.comparingInt(g -> g.gid));
        List<Forum> boards = new ArrayList<>();
        for (Forum f : store.forums()) if (listed(f)) boards.add(f);
        Map<Integer, Integer> threadCounts = threadCounts();
        long today = Times.startOfDay(Times.now());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Forum.Group g : groups) {
            if (g.gid <= 0) continue;
            List<Forum> of = new ArrayList<>();
            for (Forum f : boards) if (f.gid == g.gid) of.add(f);
            if (!of.isEmpty()) data.add(group(r, g.gid, g.name, of, me, threadCounts, today));
        }
        List<Forum> recommended = new ArrayList<>();
        for (Forum f : boards) if (threadCounts.getOrDefault(f.fid, 0) > 0) recommended.add(f);
        recommended.sort(Comparator.comparingInt(f -> -threadCounts.getOrDefault(f.fid, 0))); // stable: seed order on ties
        if (recommended.size() > RECOMMENDED) recommended = new ArrayList<>(recommended.subList(0, RECOMMENDED));
        data.add(group(r, GID_RECOMMENDED, "推荐版块", recommended, me, threadCounts, today));
        List<Forum> followed = new ArrayList<>();
        if (me != null) {
            for (int fid : store.favoriteForums(me.uid)) {
                Forum f = store.forum(fid);
                if (f != null) followed.add(f);
            }
        }
        data.add(group(r, GID_FOLLOWED, "我的关注", followed, me, threadCounts, today));
        return Reply.ok("获取版块成功").data(data);
    }

    private Map<String, Object> group(Request r, int gid, String name, List<Forum> boards, User me,
                                      Map<Integer, Integer> threadCounts, long today) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gid", gid);
        m.put("gname", name);
        m.put("nums", boards.size());
        if (gid > 0 || !boards.isEmpty()) {
            List<Map<String, Object>> sub = new ArrayList<>();
            for (Forum f : boards) sub.add(board(r, f, me, threadCounts, today));
            m.put("subdata", sub);
        }
        return m;
    }

    /** One board as the lists show it: fid, name, description, covers, threads, todayposts, isFav, hasType. */
    private Map<String, Object> board(Request r, Forum f, User me, Map<Integer, Integer> threadCounts, long today) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fid", f.fid);
        m.put("name", f.name);
        m.put("description", f.description);
        m.put("covers", r.absoluteUrl(f.covers));
        m.put("threads", threadCounts.getOrDefault(f.fid, 0));
        m.put("todayposts", todayPosts(f.fid, today));
        m.put("isFav", me != null && store.isForumFavorite(me.uid, f.fid) ? 1 : 0);
        m.put("hasType", f.hasType);
        return m;
    }

    /** fid -> how many threads the board holds (topics too: the topic board's are all topics). */
    private Map<Integer, Integer> threadCounts() {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (ForumThread t : store.threads()) out.merge(t.fid, 1, Integer::sum);
        return out;
    }

    /** Threads and replies written in the board since the start of today (China time). */
    private int todayPosts(int fid, long today) {
        int n = 0;
        for (ForumThread t : store.threads()) if (t.fid == fid && t.dateline >= today) n++;
        for (Post p : store.posts()) {
            ForumThread t = p.dateline >= today ? store.thread(p.tid) : null;
            if (t != null && t.fid == fid) n++;
        }
        return n;
    }

    /**
     * 0007: token (optional: isFav). data = [board] of every board one may post in (sub-boards too,
     * not the topic board), in seed order; the app asks the user to follow a board before posting.
     */
    private Map<String, Object> postableBoards(Request r) {
        User me = store.userByToken(r.get("token"));
        Map<Integer, Integer> threadCounts = threadCounts();
        long today = Times.startOfDay(Times.now());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Forum f : store.forums()) if (f.fid != TOPIC_FID) data.add(board(r, f, me, threadCounts, today));
        return Reply.ok("获取版块成功").data(data);
    }

    /**
     * 0008: fid, token (optional: isFav). Top-level {status, message, fid, fup (the parent board, 0
     * for a top board), name, covers, description, threads, todayposts, isFav, hasType, subdata
     * [{fid, name, hasType}] (its sub-boards in seed order; left out when it has none)}.
     */
    private Map<String, Object> boardInfo(Request r) {
        Forum f = store.forum(r.getInt("fid", 0));
        if (f == null) return Reply.fail(NO_FORUM);
        User me = store.userByToken(r.get("token"));
        Map<String, Object> b = board(r, f, me, threadCounts(), Times.startOfDay(Times.now()));
        Reply reply = Reply.ok("获取版块信息成功");
        reply.with("fid", f.fid).with("fup", f.fup).with("name", f.name).with("covers", b.get("covers"))
                .with("description", f.description).with("threads", b.get("threads")).with("todayposts", b.get("todayposts"))
                .with("isFav", b.get("isFav")).with("hasType", f.hasType);
        List<Map<String, Object>> sub = new ArrayList<>();
        for (Forum s : store.forums()) {
            if (s.fup != f.fid) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fid", s.fid);
            m.put("name", s.name);
            m.put("hasType", s.hasType);
            sub.add(m);
        }
        if (!sub.isEmpty()) reply.with("subdata", sub);
        return reply;
    }

    /**
     * 0047: fid, token (optional). {status, message, nums, list [{tid, readperm, subject, authorid,
     * author, avatar, dateline, lastpost (display), dbdateline, dblastpost (seconds), top (the label:
     * 0 置顶, 1 公告, 4 活动, 5 点评)}]}: the board's sticky threads (displayorder > 0), highest
     * displayorder first, then newest. Not paged.
     */
    private Map<String, Object> stickyThreads(Request r) {
        Forum f = store.forum(r.getInt("fid", 0));
        if (f == null) return Reply.fail(NO_FORUM).with("nums", 0);
        List<ForumThread> sticky = new ArrayList<>();
        for (ForumThread t : store.threads()) if (t.fid == f.fid && boardThread(t) && t.displayorder > 0) sticky.add(t);
        sticky.sort(Comparator.<ForumThread>comparingInt(t -> -t.displayorder).thenComparing(NEWEST));
        List<Map<String, Object>> list = new ArrayList<>();
        for (ForumThread t : sticky) {
            Map<String, Object> m = threadHead(t);
            m.put("top", t.top >= 0 ? t.top : t.event != null ? 4 : 0);
            list.add(m);
        }
        return Reply.ok("获取置顶帖成功").with("nums", sticky.size()).with("list", list);
    }

    private static final Comparator<ForumThread> NEWEST =
            (a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.tid, a.tid);

    /**
     * 0009: fid, sortby new (the default: newest thread first; sticky threads left out, 0047 shows
     * them above) | hot (most replies + views first, then newest; sticky ones too), pg (1-based, 20 a
     * page), token (optional: isRecommend / isAgree). {status, message, nums, list [row]}: the
     * board's own threads, not topics. Unknown fid or sortby -> status 0.
     */
    private Map<String, Object> boardThreads(Request r) {
        Forum f = store.forum(r.getInt("fid", 0));
        if (f == null) return Reply.fail(NO_FORUM).with("nums", 0);
        String sortby = r.get("sortby", "new").trim();
        if (sortby.isEmpty()) sortby = "new";
        if (!sortby.equals("new") && !sortby.equals("hot")) return Reply.fail("sortby参数错误").with("nums", 0);
        boolean hot = sortby.equals("hot");
        User me = store.userByToken(r.get("token"));
        List<ForumThread> all = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (t.fid == f.fid && boardThread(t) && (hot || t.displayorder <= 0)) all.add(t);
        }
        if (hot) all.sort(Comparator.<ForumThread>comparingInt(t -> -(t.replies + t.views)).thenComparing(NEWEST));
        else all.sort(NEWEST);
        long now = Times.now();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) list.add(threadRow(r, f, t, me, now));
        return Reply.ok("获取帖子列表成功").with("nums", all.size()).with("list", list);
    }

    /** The keys a thread row and a sticky row share. An anonymous thread shows "匿名" and authorid 0. */
    private Map<String, Object> threadHead(ForumThread t) {
        User author = t.anonymous == 1 ? null : store.user(t.authorid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", t.tid);
        m.put("readperm", t.readperm);
        m.put("subject", t.subject);
        m.put("authorid", author == null ? 0 : author.uid);
        m.put("author", author == null ? "匿名" : author.username);
        m.put("avatar", author == null ? "" : author.avatar);
        m.put("dateline", Times.display(t.dateline));
        m.put("lastpost", Times.display(t.lastpost));
        m.put("dbdateline", String.valueOf(t.dateline));
        m.put("dblastpost", String.valueOf(t.lastpost));
        return m;
    }

    /**
     * One row of 0009, every key item_forum_list's parsing reads (flags as 0023's rows: isHot
     * replies + likes >= ThreadApi.HOT, isRecommend / isAgree the token's user liked it, isDigest
     * digest, isPic has pictures, isNew written in the last 24 hours, isUse 0), plus fid, typeid,
     * typeName, lastposter, recommend_add, displayorder and covers (picture URLs or null).
     */
    private Map<String, Object> threadRow(Request r, Forum f, ForumThread t, User me, long now) {
        boolean liked = me != null && t.likes.contains(me.uid);
        Forum.Type type = f.type(t.typeid);
        Map<String, Object> m = threadHead(t);
        m.put("fid", t.fid);
        m.put("typeid", t.typeid);
        m.put("typeName", type == null ? "" : type.typename);
        m.put("lastposter", t.lastposter);
        m.put("views", t.views);
        m.put("replies", t.replies);
        m.put("recommend_add", t.likes.size());
        m.put("isPic", t.pictures.isEmpty() ? 0 : 1);
        m.put("isRecommend", liked ? 1 : 0);
        m.put("isAgree", liked ? 1 : 0);
        m.put("isHot", t.replies + t.likes.size() >= ThreadApi.HOT ? 1 : 0);
        m.put("isUse", 0);
        m.put("isNew", now - t.dateline < 86400 ? 1 : 0);
        m.put("isDigest", t.digest > 0 ? 1 : 0);
        m.put("displayorder", t.displayorder);
        m.put("covers", ThreadApi.covers(r, t));
        return m;
    }

    /**
     * 0010: keyword (URL-encoded by the app before the HTTP layer encodes it again: decoded twice),
     * pg (1-based, 20 a page), token (optional). Every word of the keyword (split at spaces) must be
     * in the subject or the text (case-insensitive); threads and topics alike, last reply first.
     * {status, message, nums, data [{fid, forumname, tid, title, author, authorid, lastpost (seconds,
     * as text), dateline (seconds, as text), views, replies, isHot}]}. Empty keyword -> status 0.
     */
    private Map<String, Object> search(Request r) {
        String keyword = r.getDecodedTwice("keyword");
        keyword = keyword == null ? "" : keyword.trim();
        if (keyword.isEmpty()) return Reply.fail("请输入搜索关键字").with("nums", 0);
        String[] words = keyword.toLowerCase(Locale.ROOT).split("\\s+");
        List<ForumThread> found = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            String text = (t.subject + "\n" + t.content).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) found.add(t);
        }
        found.sort((a, b) -> a.lastpost != b.lastpost ? Long.compare(b.lastpost, a.lastpost) : Integer.compare(b.tid, a.tid));
        List<Map<String, Object>> data = new ArrayList<>();
        for (ForumThread t : ThreadApi.page(found, Math.max(1, r.getInt("pg", 1)))) {
            User author = t.anonymous == 1 ? null : store.user(t.authorid);
            Forum f = store.forum(t.fid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fid", t.fid);
            m.put("forumname", f == null ? "" : f.name);
            m.put("tid", t.tid);
            m.put("title", t.subject);
            m.put("author", author == null ? "匿名" : author.username);
            m.put("authorid", author == null ? 0 : author.uid);
            m.put("lastpost", String.valueOf(t.lastpost));
            m.put("dateline", String.valueOf(t.dateline));
            m.put("views", t.views);
            m.put("replies", t.replies);
            m.put("isHot", t.replies + t.likes.size() >= ThreadApi.HOT ? 1 : 0);
            data.add(m);
        }
        return Reply.ok("搜索成功").with("nums", found.size()).data(data);
    }

    /**
     * 0011: token, fid, action favorite (follow the board) | delfavorite (stop following). Repeating
     * one is no error. data = {fid, isFav}. (Every caller reads only status.)
     */
    private Map<String, Object> follow(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        Forum f = store.forum(r.getInt("fid", 0));
        if (f == null) return Reply.fail(NO_FORUM);
        String action = r.nonEmpty("action");
        String message;
        if ("favorite".equals(action)) {
            store.favoriteForum(u.uid, f.fid);
            message = "关注成功";
        } else if ("delfavorite".equals(action)) {
            store.unfavoriteForum(u.uid, f.fid);
            message = "已取消关注";
        } else {
            return Reply.fail("action参数错误");
        }
        ForumServer.log("BOARD " + action + " uid=" + u.uid + " fid=" + f.fid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fid", f.fid);
        data.put("isFav", store.isForumFavorite(u.uid, f.fid) ? 1 : 0);
        return Reply.ok(message).data(data);
    }
}

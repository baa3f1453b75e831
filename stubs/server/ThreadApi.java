// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// ThreadApi: the thread and topic detail area's endpoints: 0013 thread / topic detail with a page of
// replies, 0014 favourite, 0015 like, 0023 the Discover topic list, 0053 report a post. Replies are
// written by PublishApi (0016 action=reply); the event and trade tables of a thread come from its
// Event / Auction; 0065 (bid) and 0067 (exchange list) are in CreditApi. The event's sign-up web form
// (the page the app's event button opens: r=forum/topicactivityview) applies and cancels.
// Every answer is worked out from the Store: counts (replies, views, likes, favourites) and the
// token's user's flags (isFav, isFollow, isRecommend, the event's action) per request.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ThreadApi {
    static final String LOGIN_FIRST = "请先登录";
    static final String NO_THREAD = "帖子不存在或已被删除";
    /** Replies (0013) and list rows (0023) per page. */
    static final int PAGE_SIZE = 20;
    /** A topic (or thread: BoardApi) with at least this many replies + likes is hot (0023 isHot). */
    static final int HOT = 10;

    private final Store store;
    /** The stamp picture of a digest (精华) thread. */
    private final String digestStamp;

    ThreadApi(Store store) {
        this.store = store;
        this.digestStamp = store.placeholderImage("stamp_digest.png", 3, 120, 60);
    }

    void register(ForumServer server) {
        server.route("0013", this::detail);
        server.route("0014", this::favorite);
        server.route("0015", this::like);
        server.route("0023", this::topicList);
        server.route("0053", this::report);
        server.webPage("forum/topicactivityview", this::eventForm);
    }

    /**
     * The event sign-up form: token, tid (query); a POST (or GET) with do=apply|cancel applies or
     * withdraws the token's user (a new application is not verified). Answers an HTML page with the
     * event's table, the user's state and the button; ended events and guests get no button.
     */
    private String eventForm(Request r) {
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null || t.event == null) return html("提交信息", "<p>活动不存在</p>");
        Event e = t.event;
        User me = store.userByToken(r.get("token"));
        long now = Times.now();
        StringBuilder body = new StringBuilder();
        body.append("<h2>").append(esc(t.subject)).append("</h2><table border=\"1\" cellpadding=\"4\">");
        for (Event.Row row : e.rows) body.append("<tr><th>").append(esc(row.key)).append("</th><td>").append(esc(row.value)).append("</td></tr>");
        body.append("</table>");
        if (me == null) return html("提交信息", body + "<p class=\"msg\">请先登录</p>");
        String action = r.get("do", "").trim();
        String msg = "";
        if (action.equals("apply") || action.equals("cancel")) {
            if (e.ended(now)) {
                msg = "活动已结束";
            } else if (action.equals("apply")) {
                if (e.application(me.uid) != null) {
                    msg = "您已报名";
                } else {
                    e.applications.add(new Event.Application(me.uid, now, false));
                    msg = "报名成功，请等待审核";
                    ForumServer.log("EVENT apply tid=" + t.tid + " uid=" + me.uid);
                }
            } else {
                Event.Application a = e.application(me.uid);
                if (a == null) {
                    msg = "您还没有报名";
                } else {
                    e.applications.remove(a);
                    msg = "已取消报名";
                    ForumServer.log("EVENT cancel tid=" + t.tid + " uid=" + me.uid);
                }
            }
        }
        if (!msg.isEmpty()) body.append("<p class=\"msg\">").append(esc(msg)).append("</p>");
        Event.Application mine = e.application(me.uid);
        body.append("<p>").append(esc(me.username)).append("：")
                .append(mine == null ? "未报名" : mine.verified ? "已报名（审核通过）" : "已报名（待审核）").append("</p>");
        if (e.ended(now)) {
            body.append("<p>活动已结束</p>");
        } else {
            body.append("<form method=\"post\"><input type=\"hidden\" name=\"do\" value=\"").append(mine == null ? "apply" : "cancel")
                    .append("\"><button type=\"submit\">").append(mine == null ? "确认报名" : "取消报名").append("</button></form>");
        }
        if (!e.description.isEmpty()) body.append("<p>").append(esc(e.description)).append("</p>");
        return html("提交信息", body.toString());
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * 0013: tid, pg (1-based; 20 replies a page), token (optional: the user's flags; a bad one reads
     * as a guest). {status, message, nums (replies), threadInfo, postList}. Page 1 counts a view;
     * a user's request marks the thread opened by them (Store.markOpened: the "my" lists' isRead).
     * Unknown tid -> status 0; a thread above the user's read access -> status 0.
     */
    private Map<String, Object> detail(Request r) {
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null) return Reply.fail(NO_THREAD).with("nums", 0);
        User me = store.userByToken(r.get("token"));
        if (t.readperm > 0 && (me == null || (me.readaccess < t.readperm && me.uid != t.authorid))) {
            return Reply.fail(me == null ? LOGIN_FIRST : "您的阅读权限不够，无法查看该帖").with("nums", 0);
        }
        int pg = Math.max(1, r.getInt("pg", 1));
        if (pg == 1) t.views++;
        if (me != null) store.markOpened(me.uid, t.tid);
        List<Map<String, Object>> postList = new ArrayList<>();
        for (Post p : page(store.posts(t.tid), pg)) postList.add(postJson(r, p, me));
        return Reply.ok("获取帖子成功").with("nums", t.replies).with("threadInfo", threadInfo(r, t, me)).with("postList", postList);
    }

    /** Every key PostActivity and TopicDetailActivity read from threadInfo. */
    private Map<String, Object> threadInfo(Request r, ForumThread t, User me) {
        User author = store.user(t.authorid);
        long now = Times.now();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", t.tid);
        m.put("fid", t.fid);
        m.put("pid", t.pid);
        m.put("readperm", t.readperm);
        m.put("authorid", t.authorid);
        m.put("author", author == null ? "" : author.username);
        m.put("authorAvatar", author == null ? "" : author.avatar);
        m.put("authorGender", author == null ? 0 : author.gender);
        m.put("subject", t.subject);
        m.put("dateline", Times.display(t.dateline));
        m.put("lastpost", Times.display(t.lastpost));
        m.put("dbdateline", String.valueOf(t.dateline));
        m.put("dblastpost", String.valueOf(t.lastpost));
        m.put("lastposter", t.lastposter);
        m.put("replies", t.replies);
        m.put("views", t.views);
        m.put("isFav", me != null && store.isFavorite(me.uid, t.tid) ? 1 : 0);
        m.put("isFollow", me != null && store.isFollowing(me.uid, t.authorid) ? 1 : 0);
        m.put("isRecommend", me != null && t.likes.contains(me.uid) ? 1 : 0);
        m.put("special", t.event != null ? 4 : t.auction != null ? 2 : t.special);
        m.put("closed", t.closed);
        m.put("isapp", t.isapp);
        m.put("typeid", t.isTopic() ? t.topicTypeId : t.typeid);
        m.put("recommend_add", t.likes.size());
        m.put("recommend", likers(t.likes));
        m.put("status", 0);
        m.put("favtimes", store.favoriteCount(t.tid));
        m.put("stampName", t.digest > 0 ? "精华" : null);
        m.put("stampUrl", t.digest > 0 ? r.absoluteUrl(digestStamp) : null);
        m.put("content", content(r, t.content, t.pictures, t.media));
        m.put("activityInfo", t.event == null ? null : activityInfo(r, t.event, me, now));
        m.put("auctionInfo", t.auction == null ? null : auctionInfo(r, t.auction, now));
        Forum.Type topicType = t.isTopic() ? store.topicType(t.topicTypeId) : null;
        if (topicType == null) {
            m.put("topicInfo", null);
        } else {
            Map<String, Object> ti = new LinkedHashMap<>();
            ti.put("typeid", topicType.typeid);
            ti.put("typeName", topicType.typename);
            m.put("topicInfo", ti);
        }
        return m;
    }

    /** One reply row of postList. An anonymous reply shows "匿名" and uid 0. */
    private Map<String, Object> postJson(Request r, Post p, User me) {
        User author = p.anonymous == 1 ? null : store.user(p.authorid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pid", p.pid);
        m.put("authorid", author == null ? 0 : author.uid);
        m.put("author", author == null ? "匿名" : author.username);
        m.put("authorAvatar", author == null ? "" : author.avatar);
        m.put("authorGender", author == null ? 0 : author.gender);
        m.put("authorGroup", author == null ? "" : author.level);
        m.put("dateline", Times.display(p.dateline));
        m.put("dbdateline", String.valueOf(p.dateline));
        m.put("content", content(r, p.content, p.pictures, null));
        m.put("position", p.position);
        m.put("isQuote", p.isQuote);
        m.put("quotePid", p.quotePid);
        m.put("quoteContent", p.quoteContent);
        m.put("quoteUsername", p.quoteUsername);
        m.put("recommend_add", p.likes.size());
        m.put("isRecommend", me != null && p.likes.contains(me.uid) ? 1 : 0);
        return m;
    }

    /**
     * A content list: the text (type 0, when not blank), the pictures (type 1: infor and
     * originalInfo the URL, sizes read from the picture when this server serves it), then videos
     * (type 2) and voices (type 3) with infor their URL.
     */
    private List<Map<String, Object>> content(Request r, String text, List<ForumThread.Picture> pictures, List<ForumThread.Media> media) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (text != null && !text.trim().isEmpty()) out.add(contentItem(0, 0, text, "", 0, 0, "", ""));
        for (ForumThread.Picture p : pictures) {
            String url = r.absoluteUrl(p.url);
            int[] size = store.imageSize(p.url);
            int w = size == null ? 0 : size[0], h = size == null ? 0 : size[1];
            out.add(contentItem(1, p.aid, url, url, w, h, "", ""));
        }
        if (media != null) {
            for (ForumThread.Media md : media) {
                String url = r.absoluteUrl(md.url);
                if (md.type == ForumThread.Media.VIDEO) out.add(contentItem(2, 0, url, "", md.width, md.height, "webpage", ""));
                else out.add(contentItem(3, 0, url, "", 0, 0, "", ""));
            }
        }
        return out;
    }

    private static Map<String, Object> contentItem(int type, int aid, String infor, String original, int w, int h, String videoType, String videoId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("aid", aid);
        m.put("infor", infor);
        m.put("originalInfo", original);
        m.put("type", type);
        m.put("width", w);
        m.put("height", h);
        m.put("owidth", w);
        m.put("oheight", h);
        m.put("videoType", videoType);
        m.put("videoId", videoId);
        return m;
    }

    /** [{uid, username}] of the likers, oldest first. */
    private List<Map<String, Object>> likers(List<Integer> uids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int uid : uids) {
            User u = store.user(uid);
            if (u == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", u.uid);
            m.put("username", u.username);
            out.add(m);
        }
        return out;
    }

    /**
     * activityInfo: image, summary [{key, value}] (the first row is the table header), action
     * {title, type, description} (login: no user; closed: past its end; cancel: the user applied;
     * apply: not yet), applyList and applyListVerified {title, nums, summary [{key: username,
     * value: when applied}]}.
     */
    private Map<String, Object> activityInfo(Request r, Event e, User me, long now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("image", r.absoluteUrl(e.image));
        List<Map<String, Object>> summary = new ArrayList<>();
        for (Event.Row row : e.rows) summary.add(keyValue(row.key, row.value));
        m.put("summary", summary);
        Map<String, Object> action = new LinkedHashMap<>();
        if (me == null) {
            action.put("title", "登录后报名");
            action.put("type", "login");
        } else if (e.ended(now)) {
            action.put("title", "活动已结束");
            action.put("type", "closed");
        } else if (e.application(me.uid) != null) {
            action.put("title", "取消报名");
            action.put("type", "cancel");
        } else {
            action.put("title", "我要报名");
            action.put("type", "apply");
        }
        action.put("description", e.description);
        m.put("action", action);
        m.put("applyList", applyList(e.applyTitle, e.applications));
        List<Event.Application> verified = new ArrayList<>();
        for (Event.Application a : e.applications) if (a.verified) verified.add(a);
        m.put("applyListVerified", applyList(e.verifiedTitle, verified));
        return m;
    }

    private Map<String, Object> applyList(String title, List<Event.Application> apps) {
        List<Map<String, Object>> summary = new ArrayList<>();
        for (Event.Application a : apps) {
            User u = store.user(a.uid);
            if (u != null) summary.add(keyValue(u.username, Times.display(a.dateline)));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title);
        m.put("nums", String.valueOf(summary.size()));
        m.put("summary", summary);
        return m;
    }

    private static Map<String, Object> keyValue(String key, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("value", value);
        return m;
    }

    /**
     * auctionInfo: image, summary {ctype, cname, virtual, name, number, begintime, endtime (seconds,
     * as text), lefttime, leftdbtime, price, delta_price, top_price, real_price, hot (bids), action,
     * rule}, applyList [{uid, username, dateline, price, status}] newest first.
     */
    private Map<String, Object> auctionInfo(Request r, Auction a, long now) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("ctype", String.valueOf(a.ctype));
        s.put("cname", a.cname);
        s.put("virtual", a.virtual);
        s.put("name", a.name);
        s.put("number", a.number);
        s.put("begintime", String.valueOf(a.begintime));
        s.put("endtime", String.valueOf(a.endtime));
        s.put("lefttime", a.lefttime(now));
        s.put("leftdbtime", String.valueOf(a.leftSeconds(now)));
        s.put("price", a.price);
        s.put("delta_price", a.deltaPrice);
        s.put("top_price", a.topPrice());
        s.put("real_price", a.realPrice);
        s.put("hot", a.bids.size());
        s.put("action", a.action(now));
        s.put("rule", a.rule);
        List<Map<String, Object>> bids = new ArrayList<>();
        for (int i = a.bids.size() - 1; i >= 0; i--) {
            Auction.Bid b = a.bids.get(i);
            User u = store.user(b.uid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", b.uid);
            m.put("username", u == null ? "" : u.username);
            m.put("dateline", String.valueOf(b.dateline));
            m.put("price", b.price);
            m.put("status", a.status(b, now));
            bids.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("image", r.absoluteUrl(a.image));
        m.put("summary", s);
        m.put("applyList", bids);
        return m;
    }

    /** 0014: token, tid, action favorite|delfavorite. data = {isFav, favtimes}. Repeating one is no error. */
    private Map<String, Object> favorite(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null) return Reply.fail(NO_THREAD);
        String action = r.nonEmpty("action");
        String message;
        if ("favorite".equals(action)) {
            store.favorite(u.uid, t.tid);
            message = "收藏成功";
        } else if ("delfavorite".equals(action)) {
            store.unfavorite(u.uid, t.tid);
            message = "取消收藏成功";
        } else {
            return Reply.fail("action参数错误");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isFav", store.isFavorite(u.uid, t.tid) ? 1 : 0);
        data.put("favtimes", store.favoriteCount(t.tid));
        return Reply.ok(message).data(data);
    }

    /**
     * 0015: token, tid (the thread) or pid (a reply, or a thread's first post), int post|topic.
     * Toggles the user's like: adds them to the likers or takes them out. data = {isRecommend,
     * recommend_add}.
     */
    private Map<String, Object> like(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        List<Integer> likes;
        if (r.nonEmpty("tid") != null) {
            ForumThread t = store.thread(r.getInt("tid", 0));
            if (t == null) return Reply.fail(NO_THREAD);
            likes = t.likes;
        } else if (r.nonEmpty("pid") != null) {
            int pid = r.getInt("pid", 0);
            ForumThread t = store.threadOfPid(pid);
            Post p = t == null ? store.post(pid) : null;
            if (t == null && p == null) return Reply.fail("回复不存在");
            likes = t != null ? t.likes : p.likes;
        } else {
            return Reply.fail("缺少参数tid或pid");
        }
        boolean liked;
        if (likes.contains(u.uid)) {
            likes.remove(Integer.valueOf(u.uid));
            liked = false;
        } else {
            likes.add(u.uid);
            liked = true;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isRecommend", liked ? 1 : 0);
        data.put("recommend_add", likes.size());
        return Reply.ok(liked ? "点赞成功" : "已取消点赞").data(data);
    }

    /**
     * 0053: token, id (a pid: a thread's first post or a reply), message (the reason; the app
     * URL-encodes a chosen reason once more, so it is decoded once more). Kept in the Store and logged.
     */
    private Map<String, Object> report(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        String message = r.getDecodedTwice("message");
        message = message == null ? "" : message.trim();
        if (message.isEmpty()) return Reply.fail("请选择举报理由");
        int pid = r.getInt("id", 0);
        ForumThread t = store.threadOfPid(pid);
        if (t == null) {
            Post p = store.post(pid);
            if (p != null) t = store.thread(p.tid);
        }
        if (t == null) return Reply.fail(NO_THREAD);
        Store.Report rep = store.addReport(u.uid, t.tid, pid, message);
        ForumServer.log("REPORT id=" + rep.id + " uid=" + u.uid + " tid=" + t.tid + " pid=" + pid + " message=" + message);
        return Reply.ok("举报成功");
    }

    /**
     * 0023: sortby new (newest first; the default) | hot (most replies + likes, then views) |
     * follow (by the users the token's user follows; token needed), pg, typeid ("" = every topic
     * type), token (optional otherwise). {status, message, nums, list [topic rows]}.
     */
    private Map<String, Object> topicList(Request r) {
        User me = store.userByToken(r.get("token"));
        String sortby = r.get("sortby", "new").trim();
        int typeid = 0;
        String ts = r.nonEmpty("typeid");
        if (ts != null) {
            try {
                typeid = Integer.parseInt(ts);
            } catch (NumberFormatException e) {
                return Reply.fail("typeid参数错误");
            }
            if (typeid != 0 && store.topicType(typeid) == null) return Reply.fail("话题分类不存在");
        }
        if (sortby.equals("follow") && me == null) return Reply.fail(LOGIN_FIRST);
        if (!sortby.equals("new") && !sortby.equals("hot") && !sortby.equals("follow") && !sortby.isEmpty()) return Reply.fail("sortby参数错误");
        List<ForumThread> topics = new ArrayList<>();
        for (ForumThread t : store.threads()) {
            if (!t.isTopic() || (typeid != 0 && t.topicTypeId != typeid)) continue;
            if (sortby.equals("follow") && !store.isFollowing(me.uid, t.authorid)) continue;
            topics.add(t);
        }
        Comparator<ForumThread> newest = (a, b) -> a.dateline != b.dateline ? Long.compare(b.dateline, a.dateline) : Integer.compare(b.tid, a.tid);
        if (sortby.equals("hot")) {
            topics.sort(Comparator.<ForumThread>comparingInt(t -> -(t.replies + t.likes.size()))
                    .thenComparingInt(t -> -t.views).thenComparing(newest));
        } else {
            topics.sort(newest);
        }
        long now = Times.now();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ForumThread t : page(topics, Math.max(1, r.getInt("pg", 1)))) list.add(topicRow(r, t, me, now));
        return Reply.ok("获取话题列表成功").with("nums", topics.size()).with("list", list);
    }

    /** One row of 0023, with every key DiscoverFragmentNew reads. */
    private Map<String, Object> topicRow(Request r, ForumThread t, User me, long now) {
        User author = store.user(t.authorid);
        Forum.Type type = store.topicType(t.topicTypeId);
        boolean liked = me != null && t.likes.contains(me.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", t.tid);
        m.put("readperm", t.readperm);
        m.put("subject", t.subject);
        m.put("authorid", t.authorid);
        m.put("typeName", type == null ? "" : type.typename);
        m.put("typeid", t.topicTypeId);
        m.put("author", author == null ? "" : author.username);
        m.put("avatar", author == null ? "" : author.avatar);
        m.put("dateline", Times.display(t.dateline));
        m.put("lastpost", Times.display(t.lastpost));
        m.put("dbdateline", String.valueOf(t.dateline));
        m.put("dblastpost", String.valueOf(t.lastpost));
        m.put("recommend_add", t.likes.size());
        m.put("views", t.views);
        m.put("replies", t.replies);
        m.put("isPic", t.pictures.isEmpty() ? 0 : 1);
        m.put("isRecommend", liked ? 1 : 0);
        m.put("isAgree", liked ? 1 : 0);
        m.put("isHot", t.replies + t.likes.size() >= HOT ? 1 : 0);
        m.put("isUse", 0);
        m.put("isNew", now - t.dateline < 86400 ? 1 : 0);
        m.put("isDigest", t.digest > 0 ? 1 : 0);
        m.put("covers", covers(r, t));
        return m;
    }

    /** The thread's picture URLs (absolute), or null when it has none (the lists' "covers"). */
    static List<String> covers(Request r, ForumThread t) {
        if (t.pictures.isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (ForumThread.Picture p : t.pictures) out.add(r.absoluteUrl(p.url));
        return out;
    }

    /** Items of page pg (1-based, PAGE_SIZE a page); empty past the end. */
    static <T> List<T> page(List<T> all, int pg) {
        int from = (pg - 1) * PAGE_SIZE;
        if (pg < 1 || from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }
}

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// PublishApi: the publishing area's endpoints: 0016 publish (action=new), edit (action=edit) or reply
// to (action=reply) a thread, 0017 picture upload, 0022 topic types, 0024 publish a topic, 0046 post
// types of a board, 0066 contacts (the users one follows, for @-mentions). Threads and topics are
// kept in the Store (ForumThread), replies too (Post), for the list and detail endpoints.
// title and content0 of 0016/0024 come URL-encoded by the app before the HTTP layer encodes them
// again (Request.getDecodedTwice); content1 (picture URLs) and aid (their attachment ids) are
// comma-joined, in the same order.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PublishApi {
    private static final String LOGIN_FIRST = "请先登录";
    private static final String NO_FORUM = "版块不存在";
    private static final int MAX_TITLE_LENGTH = 80;
    /** The upload's file parts: uploadFile[0], uploadFile[1], ... (any order; the index is in the name). */
    private static final Pattern UPLOAD_FIELD = Pattern.compile("uploadFile\\[(\\d+)\\]");

    private final Store store;

    PublishApi(Store store) {
        this.store = store;
    }

    void register(ForumServer server) {
        server.route("0016", this::publish);
        server.route("0017", this::upload);
        server.route("0022", this::topicTypes);
        server.route("0024", this::publishTopic);
        server.route("0046", this::postTypes);
        server.route("0066", this::contacts);
    }

    /**
     * 0016: token, action new|edit|reply, title and content0 (pre-encoded),
     * content1 + aid (pictures), content2 (unused), fid, tid, typeId, replyId, isQuote,
     * isShowPostion, isOnlyAuthor, isAnonymous, from, longitude, latitude, location.
     */
    private Map<String, Object> publish(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        String action = r.nonEmpty("action");
        if ("new".equals(action)) return newThread(r, u);
        if ("edit".equals(action)) return editThread(r, u);
        if ("reply".equals(action)) return reply(r, u);
        return Reply.fail("unsupported action");
    }

    /**
     * 0016 action=reply: tid (the thread; fid may be 0 and is not checked), content0 (pre-encoded;
     * text or pictures needed), content1 + aid (pictures), isQuote + replyId (the quoted post's pid:
     * a reply, or the thread's own pid for its first post; 0 = a plain reply to the thread),
     * isAnonymous, the place fields. Kept as the thread's next floor; the thread's replies, lastpost
     * and lastposter follow, and the author's postNum. data = {tid, pid, position}.
     */
    private Map<String, Object> reply(Request r, User u) {
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null) return Reply.fail("帖子不存在或已被删除");
        if (t.closed != 0) return Reply.fail("该帖已关闭，不能回复");
        String text = r.getDecodedTwice("content0");
        List<ForumThread.Picture> pictures = pictures(r);
        if (pictures == null) return Reply.fail("图片参数错误");
        if (isBlank(text) && pictures.isEmpty()) return Reply.fail("请输入内容");
        Post p = new Post();
        p.tid = t.tid;
        p.authorid = u.uid;
        p.content = text == null ? "" : text.trim();
        p.pictures.addAll(pictures);
        p.longitude = number(r.get("longitude"));
        p.latitude = number(r.get("latitude"));
        p.location = r.get("location", "");
        p.from = r.get("from", "");
        p.anonymous = r.getInt("isAnonymous", 0) == 1 ? 1 : 0;
        int replyId = r.getInt("replyId", 0);
        if (r.getInt("isQuote", 0) == 1 && replyId != 0 && !store.quote(p, replyId)) return Reply.fail("引用的回复不存在");
        store.addPost(p);
        for (ForumThread.Picture pic : p.pictures) {
            Store.Attachment a = store.attachment(pic.aid);
            if (a != null && a.uid == u.uid) a.tid = t.tid;
        }
        u.postNum++;
        ForumServer.log("REPLY tid=" + t.tid + " pid=" + p.pid + " position=" + p.position + " uid=" + u.uid
                + " quotePid=" + p.quotePid + " pictures=" + p.pictures.size() + " content=" + p.content);
        Map<String, Object> data = tid(t);
        data.put("pid", p.pid);
        data.put("position", p.position);
        return Reply.ok("发布成功").data(data);
    }

    /** 0016 action=new: a thread in an existing board; title and text or pictures needed. data = {tid}. */
    private Map<String, Object> newThread(Request r, User u) {
        Forum forum = store.forum(r.getInt("fid", 0));
        if (forum == null) return Reply.fail(NO_FORUM);
        String title = trim(r.getDecodedTwice("title"));
        String text = r.getDecodedTwice("content0");
        List<ForumThread.Picture> pictures = pictures(r);
        if (pictures == null) return Reply.fail("图片参数错误");
        if (title == null) return Reply.fail("请输入标题");
        if (title.codePointCount(0, title.length()) > MAX_TITLE_LENGTH) return Reply.fail("标题不能超过" + MAX_TITLE_LENGTH + "个字");
        if (isBlank(text) && pictures.isEmpty()) return Reply.fail("请输入内容");
        int typeId = r.getInt("typeId", 0);
        if (typeId != 0 && forum.type(typeId) == null) return Reply.fail("主题分类不存在");

        ForumThread t = new ForumThread();
        t.fid = forum.fid;
        t.authorid = u.uid;
        t.typeid = typeId;
        t.subject = title;
        t.content = text == null ? "" : text;
        t.pictures.addAll(pictures);
        place(r, t);
        store.addThread(t);
        claimAttachments(u, t);
        u.threadNum++;
        u.postNum++;
        logThread("new", t);
        return Reply.ok("发布成功").data(tid(t));
    }

    /**
     * 0016 action=edit: the token's own thread (tid); title, text, pictures and type are replaced
     * (a topic keeps its topic type when typeId is 0). A topic's text is its title, so content0 may be "".
     */
    private Map<String, Object> editThread(Request r, User u) {
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null || t.authorid != u.uid) return Reply.fail("无权编辑");
        String title = trim(r.getDecodedTwice("title"));
        String text = r.getDecodedTwice("content0");
        List<ForumThread.Picture> pictures = pictures(r);
        if (pictures == null) return Reply.fail("图片参数错误");
        if (title == null) return Reply.fail("请输入标题");
        if (!t.isTopic() && title.codePointCount(0, title.length()) > MAX_TITLE_LENGTH) return Reply.fail("标题不能超过" + MAX_TITLE_LENGTH + "个字");
        if (!t.isTopic() && isBlank(text) && pictures.isEmpty()) return Reply.fail("请输入内容");
        int typeId = r.getInt("typeId", 0);
        if (t.isTopic()) {
            if (typeId != 0 && store.topicType(typeId) == null) return Reply.fail("分类不存在");
            if (typeId != 0) t.topicTypeId = typeId;
        } else {
            Forum forum = store.forum(t.fid);
            if (typeId != 0 && (forum == null || forum.type(typeId) == null)) return Reply.fail("主题分类不存在");
            t.typeid = typeId;
        }
        t.subject = title;
        t.content = text == null ? "" : text;
        t.pictures.clear();
        t.pictures.addAll(pictures);
        t.edited = System.currentTimeMillis() / 1000;
        claimAttachments(u, t);
        logThread("edit", t);
        return Reply.ok("编辑成功").data(tid(t));
    }

    /** One log line per stored thread, as a forum's moderation log would show it. */
    private static void logThread(String action, ForumThread t) {
        StringBuilder pics = new StringBuilder();
        for (ForumThread.Picture p : t.pictures) {
            pics.append(pics.length() == 0 ? "" : ",").append(p.url);
        }
        ForumServer.log("THREAD " + action + " tid=" + t.tid + " fid=" + t.fid + " uid=" + t.authorid + " typeid=" + t.typeid
                + " pictures=" + pics + " title=" + t.subject + " content=" + t.content);
    }

    /**
     * 0024: a topic (action new): token, title = the text (pre-encoded), content0 "", fid (290),
     * typeId = a topic type, pictures and the rest as 0016. data = {tid}. message "" (the app then
     * shows just "发布成功").
     */
    private Map<String, Object> publishTopic(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        String action = r.nonEmpty("action");
        if (action != null && !action.equals("new")) return Reply.fail("unsupported action");
        Forum forum = store.forum(r.getInt("fid", 0));
        if (forum == null) return Reply.fail(NO_FORUM);
        String text = trim(r.getDecodedTwice("title"));
        List<ForumThread.Picture> pictures = pictures(r);
        if (pictures == null) return Reply.fail("图片参数错误");
        if (text == null) return Reply.fail("请输入内容");
        int typeId = r.getInt("typeId", 0);
        if (typeId == 0) return Reply.fail("请选择分类");
        if (store.topicType(typeId) == null) return Reply.fail("分类不存在");

        ForumThread t = new ForumThread();
        t.fid = forum.fid;
        t.authorid = u.uid;
        t.topicTypeId = typeId;
        t.subject = text;
        String content = r.getDecodedTwice("content0");
        t.content = content == null ? "" : content;
        t.pictures.addAll(pictures);
        place(r, t);
        store.addThread(t);
        claimAttachments(u, t);
        u.threadNum++;
        u.postNum++;
        return Reply.ok("").data(tid(t));
    }

    /**
     * 0017: multipart mzid, fid, token + file parts uploadFile[i]. Each picture becomes an
     * attachment; data = {attachment: [{aid, url}]} in index order, url where this server serves it.
     */
    private Map<String, Object> upload(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        TreeMap<Integer, Request.Part> parts = new TreeMap<>();
        for (Map.Entry<String, Request.Part> e : r.files().entrySet()) {
            Matcher m = UPLOAD_FIELD.matcher(e.getKey());
            if (!m.matches() || e.getValue().data.length == 0) continue;
            try {
                parts.put(Integer.parseInt(m.group(1)), e.getValue());
            } catch (NumberFormatException ignored) {
                // an index too large for an int: not a part the app sends
            }
        }
        if (parts.isEmpty()) return Reply.fail("请选择图片");
        int fid = r.getInt("fid", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Request.Part part : parts.values()) {
            Store.Attachment a = store.addAttachment(u.uid, fid, part);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("aid", a.aid);
            m.put("url", r.absoluteUrl(a.path));
            list.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("attachment", list);
        return Reply.ok("上传成功").data(data);
    }

    /** 0046: fid, token (optional). data = [{typeid, typename}] of the board (empty when it has none). */
    private Map<String, Object> postTypes(Request r) {
        Forum forum = store.forum(r.getInt("fid", 0));
        if (forum == null) return Reply.fail(NO_FORUM);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Forum.Type t : forum.types) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("typeid", t.typeid);
            m.put("typename", t.typename);
            list.add(m);
        }
        return Reply.ok("获取主题分类成功").data(list);
    }

    /** 0022: token (optional). data = [{typeid, typename, icons, lastThread (newest topic's title or "")}]. */
    private Map<String, Object> topicTypes(Request r) {
        List<ForumThread> threads = store.threads();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Forum.Type t : store.topicTypes()) {
            ForumThread newest = null;
            for (ForumThread th : threads) {
                if (th.topicTypeId != t.typeid) continue;
                if (newest == null || th.dateline > newest.dateline || (th.dateline == newest.dateline && th.tid > newest.tid)) newest = th;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("typeid", t.typeid);
            m.put("typename", t.typename);
            m.put("icons", r.absoluteUrl(t.icon));
            m.put("lastThread", newest == null ? "" : newest.subject);
            list.add(m);
        }
        return Reply.ok("获取话题分类成功").data(list);
    }

    /** 0066: token. data = [{uid, name}] of the users the token's user follows (oldest follow first). */
    private Map<String, Object> contacts(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int fuid : store.follows(u.uid)) {
            User f = store.user(fuid);
            if (f == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", f.uid);
            m.put("name", f.username);
            list.add(m);
        }
        return Reply.ok("获取联系人成功").data(list);
    }

    /**
     * The pictures named by content1 (URLs) and aid (ids), paired by position; an empty aid counts
     * as 0. Null when the two lists differ in length or an aid is not a number.
     */
    private static List<ForumThread.Picture> pictures(Request r) {
        List<String> urls = split(r.get("content1"));
        List<String> aids = split(r.get("aid"));
        if (aids.isEmpty() && !urls.isEmpty()) {
            for (int i = 0; i < urls.size(); i++) aids.add("0");
        }
        if (urls.size() != aids.size()) return null;
        List<ForumThread.Picture> out = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            int aid;
            try {
                aid = aids.get(i).isEmpty() ? 0 : Integer.parseInt(aids.get(i));
            } catch (NumberFormatException e) {
                return null;
            }
            if (urls.get(i).isEmpty()) return null;
            out.add(new ForumThread.Picture(aid, urls.get(i)));
        }
        return out;
    }

    /** The comma-separated items, trimmed (empty list for null or blank). */
    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null || s.trim().isEmpty()) return out;
        for (String item : s.split(",", -1)) out.add(item.trim());
        return out;
    }

    /** longitude, latitude, location and the app's flags onto the thread. */
    private static void place(Request r, ForumThread t) {
        t.longitude = number(r.get("longitude"));
        t.latitude = number(r.get("latitude"));
        t.location = r.get("location", "");
        t.showPosition = r.getInt("isShowPostion", 0);
        t.anonymous = r.getInt("isAnonymous", 0);
        t.onlyAuthor = r.getInt("isOnlyAuthor", 0);
        t.from = r.get("from", "");
    }

    /** The user's attachments among the thread's pictures now belong to that thread. */
    private void claimAttachments(User u, ForumThread t) {
        for (ForumThread.Picture p : t.pictures) {
            Store.Attachment a = store.attachment(p.aid);
            if (a != null && a.uid == u.uid) a.tid = t.tid;
        }
    }

    private static Map<String, Object> tid(ForumThread t) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tid", t.tid);
        return data;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}

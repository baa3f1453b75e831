// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// ForumThread: one thread as the Store keeps it, published with 0016 (a board thread) or 0024 (a topic:
// a thread with a topic type, in board 290), or seeded ("thread" records, or a "threads" run). It
// keeps what the app sends: the text as written (content0, emoticon tokens like {:1_1:} inside), the
// pictures (aid + URL, in order), the post type, the place; and the counters and flags the lists and
// the detail screen show (displayorder > 0 and top: sticky, with 0047's label).
// The detail screen's content list is the text (type 0) followed by the pictures (type 1, infor = url),
// then the other media (videos, type 2, and voices, type 3). Replies are Posts in the Store; replies,
// lastpost and lastposter follow them. likes: who liked it (0015); event / auction: its 活动 or 交易.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ForumThread {
    /** One picture of the thread: the attachment id (0 when unknown) and its URL. */
    public static final class Picture {
        public final int aid;
        public final String url;

        public Picture(int aid, String url) {
            this.aid = aid;
            this.url = url;
        }
    }

    /** A video (type 2) or a voice (type 3) of the thread: its URL (or served path) and its size (0 when unknown). */
    public static final class Media {
        public static final int VIDEO = 2, VOICE = 3;
        public final int type;
        public final String url;
        public final int width, height;

        public Media(int type, String url, int width, int height) {
            this.type = type;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    public int tid;
    public int fid;
    /** The id of the thread's first post (same sequence as replies' pids: Store.newPid). */
    public int pid;
    /** The author's uid. */
    public int authorid;
    /** The board's post type (Forum.types), 0 = none. */
    public int typeid;
    /** The topic type (Store.topicTypes), 0 = not a topic. */
    public int topicTypeId;
    /** The title; for a topic, its text. */
    public String subject = "";
    /** The text as sent (content0 decoded), "" for a topic. */
    public String content = "";
    public final List<Picture> pictures = new ArrayList<>();
    /** Videos and voices, in order (seeded only). */
    public final List<Media> media = new ArrayList<>();
    /** uids who liked it (recommend), oldest first. */
    public final List<Integer> likes = new ArrayList<>();
    /** Its event (活动), or null. */
    public Event event;
    /** Its trade (竞拍 / 兑换), or null. */
    public Auction auction;
    /** Where it was written (0/0/"" when the app had no fix). */
    public double longitude, latitude;
    public String location = "";
    /** The app's flags as sent: isShowPostion (sic), isAnonymous, isOnlyAuthor; and from ("android"). */
    public int showPosition, anonymous, onlyAuthor;
    public String from = "";
    /** Seconds: written, last reply (= dateline until a reply), last edit (0 = never). */
    public long dateline, lastpost, edited;
    /** Username of the last poster (the author until a reply). */
    public String lastposter = "";
    /** replies: the number of its Posts (kept by the Store); views: each page-1 view of 0013 adds one. */
    public int replies, views;
    /** Read permission needed (0 = all). */
    public int readperm;
    /** > 0: sticky (0047). */
    public int displayorder;
    /**
     * The label of a sticky thread in 0047's "top": 0 置顶, 1 公告, 4 活动, 5 点评; -1 (not seeded):
     * 4 for a thread with an event, else 0.
     */
    public int top = -1;
    /** > 0: digest (精华). */
    public int digest;
    public int closed, special;
    /** 1: written in the app, so its author may edit it there. */
    public int isapp = 1;

    public boolean isTopic() {
        return topicTypeId != 0;
    }

    /** The aids of the pictures, in order. */
    public List<Integer> aids() {
        List<Integer> out = new ArrayList<>();
        for (Picture p : pictures) out.add(p.aid);
        return out;
    }

    /** From a seed "thread" record (pid, lastpost and lastposter are settled by Store.load). */
    static ForumThread fromRecord(Map<String, String> r) {
        ForumThread t = new ForumThread();
        t.tid = Store.intField("thread", r, "tid");
        t.fid = Store.intField("thread", r, "fid");
        t.authorid = Store.intField("thread", r, "uid");
        t.typeid = Store.intField("thread", r, "typeid", 0);
        t.topicTypeId = Store.intField("thread", r, "topictypeid", 0);
        t.subject = Store.textField("thread", r, "title");
        t.content = r.getOrDefault("content", "");
        t.location = r.getOrDefault("location", "");
        t.from = r.getOrDefault("from", "");
        t.dateline = r.get("dateline") == null ? System.currentTimeMillis() / 1000 : Long.parseLong(r.get("dateline").trim());
        t.views = Store.intField("thread", r, "views", 0);
        t.readperm = Store.intField("thread", r, "readperm", 0);
        t.displayorder = Store.intField("thread", r, "displayorder", 0);
        t.top = Store.intField("thread", r, "top", -1);
        t.digest = Store.intField("thread", r, "digest", 0);
        t.isapp = Store.intField("thread", r, "isapp", 1);
        return t;
    }
}

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Event: the event (活动) of a thread (seed "event", "eventinfo" and "eventapply" records): a picture,
// the summary rows the detail screen shows as a table (the first row is the table's header: its value
// is shown), and who applied (报名), some of them verified (审核通过). 0013 shows it as activityInfo;
// the sign-up button's action is worked out per request from the token's user.
package server;

import java.util.ArrayList;
import java.util.List;

public final class Event {
    /** One summary row. */
    public static final class Row {
        public final String key, value;

        Row(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** One application. */
    public static final class Application {
        public final int uid;
        /** Seconds. */
        public final long dateline;
        public boolean verified;

        Application(int uid, long dateline, boolean verified) {
            this.uid = uid;
            this.dateline = dateline;
            this.verified = verified;
        }
    }

    public int tid;
    /** URL or served path. */
    public String image = "";
    public String applyTitle = "报名列表", verifiedTitle = "审核通过";
    /** The sign-up button's description. */
    public String description = "";
    /** Seconds: when it begins (seed begintime; default the thread's dateline). 0003 shows it. */
    public long begintime;
    /** Seconds; after it no one may apply, and 0003 shows it as ended (0 = no end). */
    public long endtime;
    public final List<Row> rows = new ArrayList<>();
    /** In the order they applied. */
    public final List<Application> applications = new ArrayList<>();

    public Application application(int uid) {
        for (Application a : applications) if (a.uid == uid) return a;
        return null;
    }

    public boolean ended(long now) {
        return endtime > 0 && now >= endtime;
    }

    public boolean started(long now) {
        return now >= begintime;
    }
}

// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Forum: one board as the Store keeps it (seed "forum" records) with its post types (seed "posttype"),
// plus the nested Group (a board group: seed "group") and Type (a board's post type, or a topic type:
// seed "topictype"). covers and a topic type's icon are URLs; one starting with '/' is a path on this
// server (Request.absoluteUrl makes it whole for an answer).
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Forum {
    /** A board group (the forum lists show boards by group). */
    public static final class Group {
        public final int gid;
        public final String name;

        Group(int gid, String name) {
            this.gid = gid;
            this.name = name;
        }

        static Group fromRecord(Map<String, String> r) {
            return new Group(Store.intField("group", r, "gid"), Store.textField("group", r, "name"));
        }
    }

    /** A post type of one board (typeid, typename), or a topic type (also an icon). */
    public static final class Type {
        public final int typeid;
        public final String typename;
        /** Topic types: the icon URL or served path ("" when none). */
        public String icon;

        Type(int typeid, String typename, String icon) {
            this.typeid = typeid;
            this.typename = typename;
            this.icon = icon;
        }

        /** From a seed "posttype" or "topictype" record. */
        static Type fromRecord(String kind, Map<String, String> r) {
            return new Type(Store.intField(kind, r, "typeid"), Store.textField(kind, r, "typename"),
                    r.getOrDefault("icon", ""));
        }
    }

    public int fid;
    /** The group it is listed in. */
    public int gid;
    /** The parent board of a sub-board, 0 for a top board. */
    public int fup;
    public String name = "";
    public String description = "";
    /** The cover image: URL or served path. */
    public String covers = "";
    /** 1: publishing asks for a post type first. Seed hasType, else 1 when the board has post types. */
    public int hasType;
    /** The board's post types in seed order (empty when none). */
    public final List<Type> types = new ArrayList<>();

    /** From a seed "forum" record (hasType -1 when the record names none; Store.load settles it). */
    static Forum fromRecord(Map<String, String> r) {
        Forum f = new Forum();
        f.fid = Store.intField("forum", r, "fid");
        f.gid = Store.intField("forum", r, "gid");
        f.fup = Store.intField("forum", r, "fup", 0);
        f.name = Store.textField("forum", r, "name");
        f.description = r.getOrDefault("description", "");
        f.covers = r.getOrDefault("covers", "");
        f.hasType = Store.intField("forum", r, "hasType", -1);
        return f;
    }

    /** The post type with that id, or null. */
    public Type type(int typeid) {
        for (Type t : types) if (t.typeid == typeid) return t;
        return null;
    }
}

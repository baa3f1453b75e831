// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// User: one forum member as the Store keeps it, and the "data" JSON of login/register/bind answers
// (keys as model.User.parseUserData reads them, plus gender and regdate for later screens).
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class User {
    public int uid;
    public String username = "";
    public String password = "";
    /** "" when no mobile is bound. */
    public String mobile = "";
    public String email = "";
    public String avatar = "";
    public int adminid;
    public int groupid = 10;
    public String level = "新手上路";
    public int readaccess = 10;
    /** 0 secret, 1 male, 2 female. */
    public int gender;
    /** Seconds. */
    public long regdate;
    public String mood = "";
    public String province = "", city = "", dist = "", community = "";
    public int followNum, fansNum, threadNum, postNum, goldNum;
    /** Seconds of the last token issued (login), 0 = not since the server started. */
    public long lastLogin;

    /** From a seed "user" record (see seed.txt). */
    static User fromRecord(Map<String, String> r) {
        User u = new User();
        u.uid = num(r.get("uid"), 0);
        u.username = str(r.get("username"), "");
        u.password = str(r.get("password"), "");
        u.mobile = str(r.get("mobile"), "");
        u.email = str(r.get("email"), "");
        u.avatar = str(r.get("avatar"), "");
        u.adminid = num(r.get("adminid"), 0);
        u.groupid = num(r.get("groupid"), 10);
        u.level = str(r.get("level"), u.level);
        u.readaccess = num(r.get("readaccess"), 10);
        u.gender = num(r.get("gender"), 0);
        u.regdate = r.get("regdate") == null ? System.currentTimeMillis() / 1000 : Long.parseLong(r.get("regdate"));
        u.mood = str(r.get("mood"), "");
        u.province = str(r.get("province"), "");
        u.city = str(r.get("city"), "");
        u.dist = str(r.get("dist"), "");
        u.community = str(r.get("community"), "");
        u.followNum = num(r.get("followNum"), 0);
        u.fansNum = num(r.get("fansNum"), 0);
        u.threadNum = num(r.get("threadNum"), 0);
        u.postNum = num(r.get("postNum"), 0);
        u.goldNum = num(r.get("goldNum"), 0);
        return u;
    }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("avatar", avatar);
        m.put("username", username);
        m.put("adminid", adminid);
        m.put("groupid", groupid);
        m.put("level", level);
        m.put("readaccess", readaccess);
        if (!mobile.isEmpty()) m.put("mobile", mobile);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("province", province);
        c.put("city", city);
        c.put("dist", dist);
        c.put("community", community);
        m.put("city", c);
        m.put("followNum", followNum);
        m.put("FansNum", fansNum);
        m.put("threadNum", threadNum);
        m.put("postNum", postNum);
        m.put("goldNum", goldNum);
        m.put("mood", mood);
        m.put("timestamp", System.currentTimeMillis() / 1000);
        m.put("gender", gender);
        m.put("regdate", regdate);
        return m;
    }

    private static String str(String v, String def) {
        return v == null ? def : v;
    }

    private static int num(String v, int def) {
        return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
    }
}

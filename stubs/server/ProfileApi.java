// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// ProfileApi: the profile settings' endpoints: 0030 user profile, 0044 save profile fields
// (type gender | mood | city, city with community), 0045 logout, 0058 avatar upload, 0059 region
// list. Regions are the seed's "region" records (id, upid, name; upid 0 = a province), read once.
// The settings screens' static pages (/page/<name>.html) are served by ForumServer.
package server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ProfileApi {
    private static final String LOGIN_FIRST = "请先登录";
    private static final int MAX_MOOD_LENGTH = 120;

    /** One seed "region" record. */
    private static final class Region {
        final int id, upid;
        final String name;

        Region(int id, int upid, String name) {
            this.id = id;
            this.upid = upid;
            this.name = name;
        }
    }

    private final Store store;
    private final List<Region> regions = new ArrayList<>();

    /** Reads the seed's region records; a record without a numeric id/upid or a name, or a repeated id, fails here. */
    ProfileApi(Store store) {
        this.store = store;
        Set<Integer> ids = new HashSet<>();
        for (Map<String, String> r : store.records("region")) {
            String name = r.get("name");
            int id, upid;
            try {
                id = Integer.parseInt(r.get("id").trim());
                upid = Integer.parseInt(r.getOrDefault("upid", "0").trim());
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed region without a numeric id/upid: " + r);
            }
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("seed region without a name: " + r);
            if (!ids.add(id)) throw new IllegalArgumentException("seed region id used twice: " + id);
            regions.add(new Region(id, upid, name));
        }
    }

    void register(ForumServer server) {
        server.route("0030", this::profile);
        server.route("0044", this::saveProfile);
        server.route("0045", this::logout);
        server.route("0058", this::uploadAvatar);
        server.route("0059", this::regionList);
    }

    /**
     * 0030: uid, token (optional, not needed to read a profile). data = the user (followNum and
     * FansNum counted from the Store's follows), plus the keys the member screens read: isFollow (the
     * token's user follows uid), isBlack (0: no blacklist is kept), email, status (0), score (gold).
     */
    private Map<String, Object> profile(Request r) {
        User u = store.user(r.getInt("uid", -1));
        if (u == null) return Reply.fail("用户不存在");
        User me = store.userByToken(r.get("token"));
        Map<String, Object> data = u.toJson();
        data.put("followNum", store.follows(u.uid).size());
        data.put("FansNum", store.fans(u.uid).size());
        data.put("email", u.email);
        data.put("isFollow", me != null && store.isFollowing(me.uid, u.uid) ? 1 : 0);
        data.put("isBlack", 0);
        data.put("status", 0);
        data.put("score", u.goldNum);
        return Reply.ok("获取用户资料成功").data(data);
    }

    /**
     * 0044: token, type gender (gender 0/1/2) | mood (mood, pre-encoded; POST form) | city
     * (province, city, dist pre-encoded, community cleared; or, with a community parameter, all four
     * plain). data = the user.
     */
    private Map<String, Object> saveProfile(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        String type = r.nonEmpty("type");
        if ("gender".equals(type)) {
            String g = r.nonEmpty("gender");
            if (!"0".equals(g) && !"1".equals(g) && !"2".equals(g)) return Reply.fail("性别参数错误");
            u.gender = Integer.parseInt(g);
            return Reply.ok("修改性别成功").data(u.toJson());
        }
        if ("mood".equals(type)) {
            String mood = trim(r.getDecodedTwice("mood"));
            if (mood == null) return Reply.fail("请输入你的签名");
            if (mood.codePointCount(0, mood.length()) > MAX_MOOD_LENGTH) return Reply.fail("你的签名超过" + MAX_MOOD_LENGTH + "个字");
            u.mood = mood;
            return Reply.ok("修改签名成功").data(u.toJson());
        }
        if ("city".equals(type)) {
            boolean withCommunity = r.get("community") != null;
            String province = trim(withCommunity ? r.get("province") : r.getDecodedTwice("province"));
            String city = trim(withCommunity ? r.get("city") : r.getDecodedTwice("city"));
            String dist = trim(withCommunity ? r.get("dist") : r.getDecodedTwice("dist"));
            if (province == null || city == null || dist == null) return Reply.fail("请选择省、市和区");
            u.province = province;
            u.city = city;
            u.dist = dist;
            u.community = withCommunity ? r.get("community").trim() : "";
            return Reply.ok("设置城市信息成功").data(u.toJson());
        }
        return Reply.fail("type参数错误");
    }

    /** 0045: token; the token is forgotten. */
    private Map<String, Object> logout(Request r) {
        String token = r.nonEmpty("token");
        if (store.userByToken(token) == null) return Reply.fail(LOGIN_FIRST);
        store.dropToken(token);
        return Reply.ok("退出登录成功");
    }

    /** 0058: multipart token + file part userAvatar; the avatar becomes the upload's absolute URL. */
    private Map<String, Object> uploadAvatar(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        Request.Part part = r.file("userAvatar");
        if (part == null || part.data.length == 0) return Reply.fail("你还没有选择头像");
        String url = r.baseUrl() + store.saveUpload(part);
        u.avatar = url;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pic_path", url);
        return Reply.ok("头像上传成功").data(data);
    }

    /** 0059: upid absent or 0 -> provinces; else the regions under that id (empty when none). */
    private Map<String, Object> regionList(Request r) {
        int upid = 0;
        String s = r.nonEmpty("upid");
        if (s != null) {
            try {
                upid = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return Reply.fail("upid参数错误");
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Region g : regions) {
            if (g.upid != upid) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.put("name", g.name);
            list.add(m);
        }
        return Reply.ok("获取地区列表成功").data(list);
    }

    private static String trim(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}

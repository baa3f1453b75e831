// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// AccountApi: the account area's endpoints: 0041 login, 0042 SMS code, 0043 register, 0054 reset
// by email, 0055 reset by mobile, 0057 bind/unbind mobile, 0068 WeChat, 0069 bind third-party
// identity, 0070 QQ, 0071 location report.
// Third-party tokens (from the QQ/WeChat SDK stand-ins): a QQ access_token or a WeChat code is
// "<openid>:<nonce>", the openid being the part before the first ':'.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves the account endpoints against the shared Store: register() maps mzids to handlers, and
 * each handler checks its Request parameters in turn, answering on the first failed check (mostly
 * Reply.fail, or status 2 for a wrong login) before it changes the Store. An SMS code from
 * sendSmsCode is kept per mobile and type; registering, resetting by mobile and binding or
 * unbinding need a matching code and drop it once they succeed. A QQ or WeChat login takes the
 * openid from the token's text before the first colon. An unbound openid gets its openid and
 * access_token back, which bindIdentity then needs before it logs the user in with a new token.
 */
final class AccountApi {
    private static final String WRONG_LOGIN = "用户名或密码错误";
    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(ForumServer server) {
        server.route("0041", this::login);
        server.route("0042", this::sendSmsCode);
        server.route("0043", this::registerUser);
        server.route("0054", this::resetByEmail);
        server.route("0055", this::resetByMobile);
        server.route("0057", this::bindMobile);
        server.route("0068", this::wechatLogin);
        server.route("0069", this::bindIdentity);
        server.route("0070", this::qqLogin);
        server.route("0071", this::location);
    }

    /** status 1 + message + token (new) + data (user). */
    private Reply loggedIn(String message, User u) {
        return Reply.ok(message).data(u.toJson()).token(store.issueToken(u.uid));
    }

    /** 0041: username (pre-encoded by the app; username, mobile or email), password; key ignored. */
    private Map<String, Object> login(Request r) {
        String name = trim(r.getDecodedTwice("username"));
        String password = r.get("password");
        if (name == null || password == null || password.isEmpty()) return Reply.fail("请输入用户名和密码");
        User u = store.userByLogin(name);
        if (u == null || !u.password.equals(password)) return Reply.status(2, WRONG_LOGIN);
        return loggedIn("登录成功", u);
    }

    /** 0042: mobile, type create|findpwd|binding|unbind. */
    private Map<String, Object> sendSmsCode(Request r) {
        String mobile = r.nonEmpty("mobile");
        String type = r.nonEmpty("type");
        if (mobile == null) return Reply.fail("请填写手机号码");
        if (!mobile.matches("1\\d{10}")) return Reply.fail("手机号码格式不正确");
        if (type == null) return Reply.fail("缺少参数type");
        User owner = store.userByMobile(mobile);
        switch (type) {
            case "create":
                if (owner != null) return Reply.fail("该手机号码已注册");
                break;
            case "findpwd":
                if (owner == null) return Reply.fail("该手机号码未注册");
                break;
            case "binding":
                if (owner != null) return Reply.fail("该手机号码已被绑定");
                break;
            case "unbind":
                if (owner == null) return Reply.fail("该手机号码未绑定任何账号");
                break;
            default:
                return Reply.fail("type参数错误");
        }
        String code = store.newSmsCode(mobile, type);
        ForumServer.log("SMS mobile=" + mobile + " type=" + type + " code=" + code);
        return Reply.ok("验证码已发送").data(new LinkedHashMap<String, Object>());
    }

    /** 0043: username (pre-encoded), mobile, password, sex 0/1/2, code (kept for mobile+"create"). */
    private Map<String, Object> registerUser(Request r) {
        String username = trim(r.getDecodedTwice("username"));
        String mobile = r.nonEmpty("mobile");
        String password = r.get("password");
        String code = r.nonEmpty("code");
        if (username == null) return Reply.fail("请填写用户名");
        if (mobile == null) return Reply.fail("请填写手机号码");
        if (password == null || password.isEmpty()) return Reply.fail("请填写密码");
        if (code == null) return Reply.fail("请填写验证码");
        if (!store.smsCodeMatches(mobile, "create", code)) return Reply.fail("验证码错误");
        if (store.userByName(username) != null) return Reply.fail("用户名已存在");
        if (store.userByMobile(mobile) != null) return Reply.fail("该手机号码已注册");
        int gender = r.getInt("sex", 0);
        if (gender < 0 || gender > 2) gender = 0;
        User u = store.addUser(username, password, mobile, gender);
        store.dropSmsCode(mobile, "create");
        return loggedIn("注册成功", u);
    }

    /** 0054: username, email (both pre-encoded). Writes the MAIL log line. */
    private Map<String, Object> resetByEmail(Request r) {
        String username = trim(r.getDecodedTwice("username"));
        String email = trim(r.getDecodedTwice("email"));
        if (username == null || email == null) return Reply.fail("请填写用户名和邮箱");
        User u = store.userByName(username);
        if (u == null || !u.email.equalsIgnoreCase(email)) return Reply.fail("用户名和邮箱不匹配");
        String text = "尊敬的" + u.username + "，您申请了找回密码。请在论坛应用中用绑定的手机号找回密码，或联系管理员重置密码。";
        ForumServer.log("MAIL to=" + u.email + " username=" + u.username + " text=" + text);
        return Reply.ok("找回密码邮件已发送到 " + u.email + "，请查收");
    }

    /** 0055: mobile, password, password1, code (kept for mobile+"findpwd"). */
    private Map<String, Object> resetByMobile(Request r) {
        String mobile = r.nonEmpty("mobile");
        String password = r.get("password");
        String password1 = r.get("password1");
        String code = r.nonEmpty("code");
        if (mobile == null || code == null) return Reply.fail("缺少手机号码或验证码");
        if (password == null || password.isEmpty()) return Reply.fail("请输入新密码");
        if (!password.equals(password1)) return Reply.fail("两次密码不一致");
        if (!store.smsCodeMatches(mobile, "findpwd", code)) return Reply.fail("验证码错误");
        User u = store.userByMobile(mobile);
        if (u == null) return Reply.fail("该手机号码未注册");
        u.password = password;
        store.dropSmsCode(mobile, "findpwd");
        return Reply.ok("密码重置成功");
    }

    /** 0057: token, mobile, code, type binding|unbind. */
    private Map<String, Object> bindMobile(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail("请先登录");
        String mobile = r.nonEmpty("mobile");
        String type = r.nonEmpty("type");
        String code = r.nonEmpty("code");
        if (mobile == null || code == null) return Reply.fail("请填写手机号码和验证码");
        if (!"binding".equals(type) && !"unbind".equals(type)) return Reply.fail("type参数错误");
        if (!store.smsCodeMatches(mobile, type, code)) return Reply.fail("验证码错误");
        if (type.equals("binding")) {
            User owner = store.userByMobile(mobile);
            if (owner != null && owner != u) return Reply.fail("该手机号码已被绑定");
            u.mobile = mobile;
            store.dropSmsCode(mobile, type);
            return Reply.ok("绑定手机成功").data(u.toJson());
        }
        if (!mobile.equals(u.mobile)) return Reply.fail("该手机号码不是您绑定的手机");
        u.mobile = "";
        store.dropSmsCode(mobile, type);
        return Reply.ok("解绑手机成功").data(u.toJson());
    }

    /** 0070: access_token "<openid>:<nonce>". */
    private Map<String, Object> qqLogin(Request r) {
        String token = r.nonEmpty("access_token");
        String openid = openid(token);
        if (openid == null) return Reply.fail("QQ授权无效");
        return thirdPartyLogin("qq", openid, token);
    }

    /** 0068: code "<openid>:<nonce>"; an unbound identity gets a new access_token. */
    private Map<String, Object> wechatLogin(Request r) {
        String openid = openid(r.nonEmpty("code"));
        if (openid == null) return Reply.fail("微信授权无效");
        return thirdPartyLogin("wechat", openid, openid + ":" + store.randomHex(8));
    }

    private Map<String, Object> thirdPartyLogin(String type, String openid, String accessToken) {
        User u = store.identityUser(type, openid);
        if (u != null) return loggedIn("登录成功", u);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", accessToken);
        data.put("openid", openid);
        return Reply.ok("该账号尚未绑定论坛账号").data(data);
    }

    /** 0069: type qq|wechat, openid, access_token, and username (pre-encoded) + password, or uid. */
    private Map<String, Object> bindIdentity(Request r) {
        String type = r.nonEmpty("type");
        String openid = r.nonEmpty("openid");
        String token = r.nonEmpty("access_token");
        if (!"qq".equals(type) && !"wechat".equals(type)) return Reply.fail("type参数错误");
        if (openid == null || token == null || !token.startsWith(openid + ":")) return Reply.fail("授权信息无效");
        User u;
        String username = trim(r.getDecodedTwice("username"));
        if (username != null) {
            String password = r.get("password");
            u = store.userByLogin(username);
            if (u == null || password == null || !u.password.equals(password)) return Reply.fail(WRONG_LOGIN);
        } else if (r.nonEmpty("uid") != null) {
            u = store.user(r.getInt("uid", -1));
            if (u == null) return Reply.fail("用户不存在");
        } else {
            return Reply.fail("请填写用户名和密码");
        }
        User bound = store.identityUser(type, openid);
        if (bound != null && bound != u) return Reply.fail("该" + ("qq".equals(type) ? "QQ" : "微信") + "账号已绑定其他用户");
        store.bindIdentity(type, openid, u.uid);
        return loggedIn("绑定账号成功", u);
    }

    /** 0071: longitude, latitude, location (address), token (optional: without it nothing is kept). */
    private Map<String, Object> location(Request r) {
        double lng, lat;
        try {
            lng = Double.parseDouble(r.get("longitude").trim());
            lat = Double.parseDouble(r.get("latitude").trim());
        } catch (RuntimeException e) {
            return Reply.fail("经纬度无效");
        }
        String token = r.nonEmpty("token");
        if (token == null) return Reply.ok("未登录，位置未保存");
        User u = store.userByToken(token);
        if (u == null) return Reply.fail("请先登录");
        store.setLocation(u.uid, lng, lat, r.get("location", ""));
        return Reply.ok("位置已更新");
    }

    /** The openid of a "<openid>:<nonce>" token, or null when the format is wrong. */
    private static String openid(String token) {
        if (token == null) return null;
        int colon = token.indexOf(':');
        return colon <= 0 ? null : token.substring(0, colon);
    }

    private static String trim(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}

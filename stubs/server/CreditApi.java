// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// CreditApi: the credits (港币) area's endpoints: 0064 credits overview (the user's gold, the rules,
// the FAQ and the user's credit history), 0065 bid on a thread's trade (auction or exchange), 0067 the
// exchange list (every thread with a trade). Rules and FAQ are the seed's "creditrule" and "creditfaq"
// records, read once; histories and trades live in the Store (CreditLog, Auction).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the credit rules and FAQ from the Store once, in the constructor, and builds every other
 * answer from the Store on each request. bid checks in a fixed order: login, thread, trade, own
 * thread, started, ended, price above 0, minimum, current top bidder, gold. The first check that
 * fails is the reply. Only an exchange takes goldNum and writes a CreditLog; an auction bid is
 * only appended to Auction.bids. exchangeList puts open trades before ended ones and pages them
 * with ThreadApi.page.
 */
final class CreditApi {
    private static final String LOGIN_FIRST = ThreadApi.LOGIN_FIRST;

    /** One seed "creditrule" record: an action and what it earns. */
    private static final class Rule {
        final String name, key;
        final int value;

        Rule(String name, String key, int value) {
            this.name = name;
            this.key = key;
            this.value = value;
        }
    }

    private final Store store;
    private final List<Rule> rules = new ArrayList<>();
    /** [q, a] pairs. */
    private final List<String[]> faqs = new ArrayList<>();

    /** Reads the seed's creditrule (name, key, value) and creditfaq (q, a) records; a bad one fails here. */
    CreditApi(Store store) {
        this.store = store;
        for (Map<String, String> r : store.records("creditrule")) {
            rules.add(new Rule(Store.textField("creditrule", r, "name"), r.getOrDefault("key", "港币"),
                    Store.intField("creditrule", r, "value")));
        }
        for (Map<String, String> r : store.records("creditfaq")) {
            faqs.add(new String[] {Store.textField("creditfaq", r, "q"), Store.textField("creditfaq", r, "a")});
        }
    }

    void register(ForumServer server) {
        server.route("0064", this::overview);
        server.route("0065", this::bid);
        server.route("0067", this::exchangeList);
    }

    /**
     * 0064: token. data = {goldNums, rule [{name, credit [{key, value}]}], faqs [{q, a}],
     * creditsList [{name, info, credit [{key, value}], time (seconds)}] newest first}.
     */
    private Map<String, Object> overview(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        List<Map<String, Object>> ruleList = new ArrayList<>();
        for (Rule rule : rules) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", rule.name);
            m.put("credit", Collections.singletonList(credit(rule.key, rule.value)));
            ruleList.add(m);
        }
        List<Map<String, Object>> faqList = new ArrayList<>();
        for (String[] f : faqs) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("q", f[0]);
            m.put("a", f[1]);
            faqList.add(m);
        }
        List<Map<String, Object>> history = new ArrayList<>();
        for (CreditLog c : store.credits(u.uid)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", c.name);
            m.put("info", c.info);
            m.put("credit", Collections.singletonList(credit(c.key, c.value)));
            m.put("time", String.valueOf(c.time));
            history.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("goldNums", u.goldNum);
        data.put("rule", ruleList);
        data.put("faqs", faqList);
        data.put("creditsList", history);
        return Reply.ok("获取港币信息成功").data(data);
    }

    private static Map<String, Object> credit(String key, int value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("value", value);
        return m;
    }

    /**
     * 0065: token, tid, price. The thread's trade must have begun and not ended, and not be the
     * user's own. An auction (ctype 3)
     * takes a bid of at least top_price + delta_price from anyone but the current top bidder; an
     * exchange takes price >= its price and pays its price at once (the gold goes, a history line is
     * written). Either way the price must be within the user's gold. The bid joins the applyList.
     */
    private Map<String, Object> bid(Request r) {
        User u = store.userByToken(r.get("token"));
        if (u == null) return Reply.fail(LOGIN_FIRST);
        ForumThread t = store.thread(r.getInt("tid", 0));
        if (t == null) return Reply.fail(ThreadApi.NO_THREAD);
        Auction a = t.auction;
        if (a == null) return Reply.fail("该帖没有交易");
        if (t.authorid == u.uid) return Reply.fail("不能参与自己发布的交易");
        long now = Times.now();
        if (!a.started(now)) return Reply.fail("交易尚未开始");
        if (a.ended(now)) return Reply.fail("交易已结束");
        int price = r.getInt("price", -1);
        if (price <= 0) return Reply.fail("对不起，您的出价过低");
        int min = a.minimumBid();
        if (price < min) return Reply.fail("出价不能低于" + min + "港币");
        if (a.isAuction()) {
            Auction.Bid top = a.top();
            if (top != null && top.uid == u.uid) return Reply.fail("您已是最高出价者");
        }
        int pay = a.isAuction() ? price : a.price;
        if (price > u.goldNum || pay > u.goldNum) return Reply.fail("您的港币不足，当前港币" + u.goldNum);
        Auction.Bid b = new Auction.Bid(u.uid, a.isAuction() ? price : pay, now);
        a.bids.add(b);
        ForumServer.log("BID tid=" + t.tid + " uid=" + u.uid + " price=" + b.price + " ctype=" + a.ctype);
        if (a.isAuction()) return Reply.ok("出价成功，您当前是最高出价者（" + price + "港币）");
        u.goldNum -= pay;
        store.addCredit(new CreditLog(u.uid, "兑换物品", a.name, "港币", -pay, now));
        return Reply.ok("兑换成功，已扣除" + pay + "港币");
    }

    /**
     * 0067: pg, token (optional). {status, message, nums, data [{tid, name, image, ctype, cname,
     * number, begintime, endtime (seconds, as text), lefttime, leftdbtime, price, delta_price,
     * top_price, real_price, hot, action}]}: the trades still open first (ending soonest first), then
     * the ended ones (latest end first).
     */
    private Map<String, Object> exchangeList(Request r) {
        long now = Times.now();
        List<Auction> all = new ArrayList<>();
        for (ForumThread t : store.threads()) if (t.auction != null) all.add(t.auction);
        all.sort((x, y) -> {
            boolean ex = x.ended(now), ey = y.ended(now);
            if (ex != ey) return ex ? 1 : -1;
            return ex ? Long.compare(y.endtime, x.endtime) : Long.compare(x.endtime, y.endtime);
        });
        List<Map<String, Object>> data = new ArrayList<>();
        for (Auction a : ThreadApi.page(all, Math.max(1, r.getInt("pg", 1)))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tid", a.tid);
            m.put("name", a.name);
            m.put("image", r.absoluteUrl(a.image));
            m.put("ctype", a.ctype);
            m.put("cname", a.cname);
            m.put("number", a.number);
            m.put("begintime", String.valueOf(a.begintime));
            m.put("endtime", String.valueOf(a.endtime));
            m.put("lefttime", a.lefttime(now));
            m.put("leftdbtime", a.leftSeconds(now));
            m.put("price", a.price);
            m.put("delta_price", a.deltaPrice);
            m.put("top_price", a.topPrice());
            m.put("real_price", a.realPrice);
            m.put("hot", a.bids.size());
            m.put("action", a.action(now));
            data.add(m);
        }
        return Reply.ok("获取兑换列表成功").with("nums", all.size()).data(data);
    }
}

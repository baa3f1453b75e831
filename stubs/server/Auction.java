// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Auction: the trade (交易) of a thread (seed "auction" and "auctionbid" records), 0013's auctionInfo,
// 0065's bids and 0067's exchange list. ctype 3 is an auction (竞拍): each bid must reach the top
// price plus delta_price and stay within the bidder's gold; when it ends the highest `number` bids win.
// Any other ctype is a fixed-price exchange (兑换): each bid pays `price` gold at once and takes one of
// the `number` items; it ends when they are gone or at endtime.
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a trade's bids in arrival order and derives every shown value from them and the clock
 * passed in: top() scans for the highest price, so topPrice, minimumBid and status always follow
 * the latest bids without stored state. ended() ties an exchange's sell-out to bids.size(), so
 * adding a bid can end it, and winners() sorts a copy by price descending, then dateline
 * ascending.
 */
public final class Auction {
    /** One bid (an auction) or one exchange (the others). */
    public static final class Bid {
        public final int uid, price;
        /** Seconds. */
        public final long dateline;

        Bid(int uid, int price, long dateline) {
            this.uid = uid;
            this.price = price;
            this.dateline = dateline;
        }
    }

    public static final int CTYPE_AUCTION = 3;

    public int tid;
    public int ctype;
    /** The trade's type as shown (竞拍, 兑换). */
    public String cname = "";
    /** The item's kind as shown (实物, 虚拟物品). */
    public String virtual = "";
    public String name = "";
    public int number = 1;
    /** Seconds. */
    public long begintime, endtime;
    /** Starting price (auction) or the price (exchange), in gold. */
    public int price;
    public int deltaPrice;
    /** The item's market price, shown only. */
    public int realPrice;
    /** URL or served path. */
    public String image = "";
    public String rule = "";
    /** In the order made. */
    public final List<Bid> bids = new ArrayList<>();

    public boolean isAuction() {
        return ctype == CTYPE_AUCTION;
    }

    /** The highest bid (the earliest among equals), or null. */
    public Bid top() {
        Bid best = null;
        for (Bid b : bids) if (best == null || b.price > best.price) best = b;
        return best;
    }

    /** The highest bid's price, or the starting price before any bid. */
    public int topPrice() {
        Bid t = top();
        return t == null ? price : t.price;
    }

    /** The least a bid may offer now. */
    public int minimumBid() {
        return isAuction() ? topPrice() + deltaPrice : price;
    }

    public boolean started(long now) {
        return now >= begintime;
    }

    /** Past endtime, or (an exchange) every item taken. */
    public boolean ended(long now) {
        return now >= endtime || (!isAuction() && bids.size() >= number);
    }

    /** Seconds left until the end (0 once ended). */
    public long leftSeconds(long now) {
        return ended(now) ? 0 : Math.max(0, endtime - now);
    }

    /** The time left as shown: "未开始" before begintime, "已结束" once ended, else e.g. "6天23小时59分". */
    public String lefttime(long now) {
        if (ended(now)) return "已结束";
        if (!started(now)) return "未开始";
        return Times.span(endtime - now);
    }

    /** The bid button's label; it holds "结束" once ended (the app then greys the button out). */
    public String action(long now) {
        if (ended(now)) return isAuction() ? "竞拍结束" : "兑换结束";
        if (!started(now)) return "即将开始";
        return isAuction() ? "我要出价" : "我要兑换";
    }

    /**
     * A bid's state as shown: an exchange "成功"; an open auction "领先" (the top bid) or "出局"; an
     * ended auction "成功" (a winner) or "失败".
     */
    public String status(Bid b, long now) {
        if (!isAuction()) return "成功";
        if (!ended(now)) return b == top() ? "领先" : "出局";
        return winners(now).contains(b) ? "成功" : "失败";
    }

    /** The bids that win: an ended auction's `number` highest (earliest among equals); every exchange. */
    public List<Bid> winners(long now) {
        if (!isAuction()) return new ArrayList<>(bids);
        List<Bid> out = new ArrayList<>();
        if (!ended(now)) return out;
        List<Bid> sorted = new ArrayList<>(bids);
        sorted.sort((a, b) -> a.price != b.price ? Integer.compare(b.price, a.price) : Long.compare(a.dateline, b.dateline));
        for (int i = 0; i < sorted.size() && i < number; i++) out.add(sorted.get(i));
        return out;
    }
}

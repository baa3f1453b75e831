// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// PrivateMessage: one private message between two members (0036 send, 0037 history; seed "pm"
// records). plid names the conversation of the pair (one per pair of users, either direction);
// pmid the message. isNew: the receiver has not read it yet (cleared when the receiver opens the
// conversation with 0037).
package server;

public final class PrivateMessage {
    public int pmid, plid;
    public int fromUid, toUid;
    public String message = "";
    /** Seconds. */
    public long dateline;
    public boolean isNew;

    /** The other user of the conversation, seen from uid. */
    public int other(int uid) {
        return fromUid == uid ? toUid : fromUid;
    }
}

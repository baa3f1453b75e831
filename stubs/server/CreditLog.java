// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// CreditLog: one line of a member's credit (港币) history, as 0064 lists it: what happened (name,
// info), which credit (key, e.g. "港币") and by how much (value, negative when spent), and when.
// Seeded ("credit" records) or written by the server (an exchange spends gold).
package server;

public final class CreditLog {
    public int uid;
    public String name = "", info = "", key = "港币";
    public int value;
    /** Seconds. */
    public long time;

    public CreditLog(int uid, String name, String info, String key, int value, long time) {
        this.uid = uid;
        this.name = name;
        this.info = info == null ? "" : info;
        this.key = key;
        this.value = value;
        this.time = time;
    }
}

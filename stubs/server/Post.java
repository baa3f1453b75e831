// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Post: one reply to a thread (0016 action=reply, or a seed "post" record), as the Store keeps it.
// The thread's own first post is not a Post: it is the ForumThread (pid, text, pictures). position is
// the floor: the first post is floor 1, so the first reply is floor 2. A quote copies the quoted
// post's author and an excerpt of its text when the reply is written.
package server;

import java.util.ArrayList;
import java.util.List;

public final class Post {
    public int pid;
    public int tid;
    public int authorid;
    /** The floor (first post = 1). */
    public int position;
    /** The text as sent (content0 decoded), emoticon tokens like {:1_1:} kept. */
    public String content = "";
    public final List<ForumThread.Picture> pictures = new ArrayList<>();
    /** Seconds. */
    public long dateline;
    /** 1 when it quotes another post of the thread (quotePid: that post's pid; the thread's pid for the first post). */
    public int isQuote, quotePid;
    public String quoteUsername = "", quoteContent = "";
    public double longitude, latitude;
    public String location = "", from = "";
    public int anonymous;
    /** uids who liked this reply (0015 with pid), oldest first. */
    public final List<Integer> likes = new ArrayList<>();
}

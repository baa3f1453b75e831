// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Reply: the answer envelope {"status":int,"message":String,"data":...,"token":String?}, kept in
// insertion order and written by Json. status 1 = success; every answer carries a message.
package server;

import java.util.LinkedHashMap;

public final class Reply extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private Reply(int status, String message) {
        put("status", status);
        put("message", message == null ? "" : message);
    }

    public static Reply status(int status, String message) {
        return new Reply(status, message);
    }

    public static Reply ok(String message) {
        return new Reply(1, message);
    }

    public static Reply fail(String message) {
        return new Reply(0, message);
    }

    public Reply data(Object data) {
        put("data", data);
        return this;
    }

    public Reply token(String token) {
        put("token", token);
        return this;
    }

    /** Any other top-level key a later endpoint needs. */
    public Reply with(String key, Object value) {
        put(key, value);
        return this;
    }
}

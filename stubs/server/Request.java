// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Request: one HTTP request's parameters, from the query string and, for POST, the body
// (application/x-www-form-urlencoded or multipart/form-data). Values are URL-decoded once, UTF-8;
// multipart text parts are taken as they are and file parts are kept as bytes (file(name)).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Request {
    /** A multipart file part. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    public final String scheme;
    /** The Host header as sent (may carry a port), or "localhost". */
    public final String host;
    public final String path;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, Part> files = new LinkedHashMap<>();

    Request(HttpExchange ex, boolean https) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        scheme = https ? "https" : "http";
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isEmpty() ? "localhost" : h;
        path = ex.getRequestURI().getRawPath() == null ? "/" : ex.getRequestURI().getRawPath();
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/form-data")) {
                String boundary = headerParams(type).get("boundary");
                if (boundary != null) parseMultipart(body, boundary);
            } else if (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /** First value of the parameter (query string first, then body), or null. */
    public String get(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String get(String name, String def) {
        String v = get(name);
        return v == null ? def : v;
    }

    /** Trimmed value, null when missing or blank. */
    public String nonEmpty(String name) {
        String v = get(name);
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * The value decoded once more, as PHP's urldecode() would: for fields the app URL-encodes
     * itself before the HTTP layer encodes them again. A value that is not valid encoding is
     * returned as it is.
     */
    public String getDecodedTwice(String name) {
        String v = get(name);
        if (v == null) return null;
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return v;
        }
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public Part file(String name) {
        return files.get(name);
    }

    public Map<String, List<String>> params() {
        return params;
    }

    public Map<String, Part> files() {
        return files;
    }

    /** scheme://host of this request, for URLs handed back to the app (e.g. uploads). */
    public String baseUrl() {
        return scheme + "://" + host;
    }

    /** A served path ("/uploads/...") made whole with baseUrl(); a full URL or "" as it is. */
    public String absoluteUrl(String pathOrUrl) {
        return pathOrUrl != null && pathOrUrl.startsWith("/") ? baseUrl() + pathOrUrl : pathOrUrl;
    }

    private void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            if (pos < body.length && body[pos] == '\r') pos++;
            if (pos < body.length && body[pos] == '\n') pos++;
            int he = indexOf(body, headEnd, pos);
            if (he < 0) break;
            String headers = new String(body, pos, he - pos, StandardCharsets.UTF_8);
            int start = he + headEnd.length;
            int end = indexOf(body, next, start);
            if (end < 0) break;
            byte[] data = Arrays.copyOfRange(body, start, end);
            String name = null, filename = null, type = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String hn = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String hv = line.substring(colon + 1).trim();
                if (hn.equals("content-disposition")) {
                    Map<String, String> p = headerParams(hv);
                    name = p.get("name");
                    filename = p.get("filename");
                } else if (hn.equals("content-type")) {
                    type = hv;
                }
            }
            if (name != null) {
                if (filename != null) files.put(name, new Part(name, filename, type, data));
                else add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2; // at the next "--boundary"
        }
    }

    /** The key=value parameters after the first ';' of a header value; quotes removed. */
    private static Map<String, String> headerParams(String value) {
        Map<String, String> out = new LinkedHashMap<>();
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            out.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), v);
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

// Stand-in for the forum server's API, written for this app's tests and start (it is not the real
// server). One API for every host and path the app calls: the endpoint is the "mzid" parameter.
//
//   java -cp target/classes server.ForumServer <seedFile> <keystore.p12> <keystorePassword>
//        [-Dhttp.port=80] [-Dhttps.port=443] [-Dforum.version=N]   (system properties, before the class
//        name; forum.version, or the environment variable FORUM_VERSION, replaces the version 0999
//        offers: see HomeApi)
//
// Listens on 127.0.0.1, http and https (the PKCS12 keystore's key), prints READY when both listen,
// runs until killed. Log lines on stdout: "mzid=<id> <METHOD> <scheme>://<host> <path>" per API request,
// "<METHOD> <host> <path>" per upload or page fetch, and the SMS/MAIL lines written by the endpoints
// (log()). Endpoint groups register their handlers in main() (AccountApi: account area; ProfileApi:
// profile settings; PublishApi: publishing threads, topics and replies, picture upload, types,
// contacts; ThreadApi: thread / topic detail, favourite, like, report, Discover topic list;
// MemberApi: member threads and topics, follows and fans, private messages; CreditApi: credits,
// trades and the exchange list; NoticeApi: message lists, public notices and notice counts; BoardApi:
// board groups, boards, a board's info, sticky and listed threads, follows of boards, search; MineApi:
// the Mine page's own lists (my topics, favourites, posts, mentions, replies), shake prizes and their
// claims, nearby people; HomeApi: the Home tab's lists (followed boards' posts, today's picks by day,
// latest events) and the version check with its apk download).
// Static pages: a request without mzid whose path ends in /page/<name>.html is answered with the
// file pages/<name>.html next to the seed file (text/html, UTF-8), or 404. Web pages: a request
// without mzid whose "r" parameter names a registered page (webPage(), e.g. the event sign-up form
// r=forum/topicactivityview) is answered with that handler's HTML; logged as "r=<r> <METHOD> ...".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForumServer {
    /** One endpoint: gets the request, returns the JSON answer (usually a Reply). */
    public interface Handler {
        Map<String, Object> handle(Request req) throws Exception;
    }

    /** A web page of the app's web views: gets the request, returns the HTML. */
    public interface PageHandler {
        String handle(Request req) throws Exception;
    }

    /** A static page's path: .../page/<name>.html (name: letters, digits, '_', '-'). */
    private static final Pattern PAGE = Pattern.compile("/page/([A-Za-z0-9_-]+)\\.html$");

    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, PageHandler> webPages = new HashMap<>();
    private Path pagesDir;

    public ForumServer(Store store) {
        this.store = store;
    }

    public Store store() {
        return store;
    }

    /** Registers the handler for one mzid (e.g. "0041"). */
    public void route(String mzid, Handler handler) {
        routes.put(mzid, handler);
    }

    /** Registers the web page answered for requests without mzid whose "r" parameter is r. */
    public void webPage(String r, PageHandler handler) {
        webPages.put(r, handler);
    }

    /** The folder of the static pages (/page/<name>.html -> <dir>/<name>.html). */
    public void pages(Path dir) {
        pagesDir = dir;
    }

    /** One line to stdout (newlines in it turned into spaces). */
    public static synchronized void log(String line) {
        System.out.println(line.replace('\r', ' ').replace('\n', ' '));
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        if (args.length < 3) {
            System.err.println("usage: java [-Dhttp.port=80] [-Dhttps.port=443] server.ForumServer <seedFile> <keystore.p12> <keystorePassword>");
            System.exit(2);
        }
        ForumServer server = new ForumServer(Store.load(Paths.get(args[0])));
        new AccountApi(server.store()).register(server);
        new ProfileApi(server.store()).register(server);
        new PublishApi(server.store()).register(server);
        new ThreadApi(server.store()).register(server);
        new MemberApi(server.store()).register(server);
        new CreditApi(server.store()).register(server);
        new NoticeApi(server.store()).register(server);
        new BoardApi(server.store()).register(server);
        new MineApi(server.store()).register(server);
        new HomeApi(server.store()).register(server);
        server.pages(Paths.get(args[0]).toAbsolutePath().getParent().resolve("pages"));
        server.start(Integer.getInteger("http.port", 80), Integer.getInteger("https.port", 443), args[1], args[2]);
        log("READY");
    }

    void start(int httpPort, int httpsPort, String keystore, String password) throws Exception {
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        http.createContext("/", ex -> serve(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    private void serve(HttpExchange ex, boolean secure) {
        try {
            Request req = new Request(ex, secure);
            int up = req.path.indexOf("/uploads/");
            if (up >= 0 && req.get("mzid") == null) {
                log(req.method + " " + req.host + " " + req.path);
                serveUpload(ex, req, req.path.substring(up + "/uploads/".length()));
                return;
            }
            Matcher page = PAGE.matcher(req.path);
            if (page.find() && req.get("mzid") == null) {
                log(req.method + " " + req.host + " " + req.path);
                servePage(ex, req, page.group(1));
                return;
            }
            PageHandler web = req.get("mzid") == null && req.get("r") != null ? webPages.get(req.get("r").trim()) : null;
            if (web != null) {
                log("r=" + req.get("r").trim() + " " + req.method + " " + req.host + " " + req.path);
                String html;
                synchronized (store) {
                    html = web.handle(req);
                }
                send(ex, 200, "text/html; charset=utf-8", req.method.equals("HEAD") ? null : html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String mzid = req.get("mzid");
            log("mzid=" + (mzid == null ? "-" : mzid) + " " + req.method + " " + req.baseUrl() + " " + req.path);
            Handler h = mzid == null ? null : routes.get(mzid.trim());
            Map<String, Object> answer;
            if (h == null) {
                answer = Reply.fail("unknown mzid");
            } else {
                try {
                    synchronized (store) {
                        answer = h.handle(req);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    answer = Reply.fail("server error: " + e);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private void serveUpload(HttpExchange ex, Request req, String name) throws Exception {
        Store.Upload u = store.upload(name);
        if (u == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, u.contentType, req.method.equals("HEAD") ? null : u.data);
        }
    }

    private void servePage(HttpExchange ex, Request req, String name) throws Exception {
        Path file = pagesDir == null ? null : pagesDir.resolve(name + ".html");
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", req.method.equals("HEAD") ? null : Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

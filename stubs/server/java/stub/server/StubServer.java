// Stand-in HTTP server for the launcher's outside servers (desktop API, app cloud API,
// Baidu weather, static files), answering from the JSON data files in stubs/server/data.
// The app reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort, so request URIs are absolute.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final Map<Integer, StubServer> RUNNING = new HashMap<Integer, StubServer>();
    private static final String DESKTOP = "api.desktop.example";

    private final int port;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final File dataDir = new File(System.getProperty("stub.data", "stubs/server/data"));

    private StubServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException alreadySent) {
                    // headers were already out; just close
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(pool);
    }

    public static synchronized StubServer start(int port) throws IOException {
        StubServer running = RUNNING.get(port);
        if (running != null) {
            return running;
        }
        StubServer s = new StubServer(port);
        s.server.start();
        RUNNING.put(port, s);
        return s;
    }

    public void stop() {
        synchronized (StubServer.class) {
            RUNNING.remove(port);
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("stub.port", "18080"));
    }

    public static void main(String[] args) throws Exception {
        start(port());
        System.out.println("StubServer listening on 127.0.0.1:" + port());
        Thread.currentThread().join();
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
        }
        host = host.toLowerCase(Locale.ROOT);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        Map<String, String> q = query(uri.getRawQuery());
        String method = ex.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            notFound(ex);
        } else if (host.equals(DESKTOP) && path.equals("/Desktop/LatestInformation")) {
            Object items = map(load("news.json")).get(q.get("CategoryId"));
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("Items", items != null ? items : new ArrayList<Object>());
            json(ex, answer);
        } else if ((host.equals(DESKTOP) || host.equals("appcloudapi.example")) && path.equals("/Desktop/APPMate")) {
            String pkg = q.get("Identification");
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("Identification", pkg);
            Object category = pkg == null ? null : map(load("categories.json")).get(pkg);
            if (category != null) {
                answer.put("CategoryId", category);
            }
            json(ex, answer);
        } else if (host.equals(DESKTOP) && path.equals("/APPMarket/PreInstall")) {
            Object apps = map(load("preinstall.json")).get(q.get("CategoryId"));
            json(ex, apps != null ? apps : new ArrayList<Object>());
        } else if (host.equals(DESKTOP) && path.equals("/Desktop/APPMates")) {
            List<Object> sizes = new ArrayList<Object>();
            for (Object apps : map(load("preinstall.json")).values()) {
                for (Object app : (List<?>) apps) {
                    Map<?, ?> a = (Map<?, ?>) app;
                    File apk = localFile(URI.create(String.valueOf(a.get("Url"))).getRawPath());
                    Map<String, Object> entry = new LinkedHashMap<String, Object>();
                    entry.put("Identification", a.get("Identification"));
                    entry.put("FileSize", String.format(Locale.US, "%.2fMB",
                            (apk != null && apk.isFile() ? apk.length() : 0L) / 1048576.0));
                    sizes.add(entry);
                }
            }
            json(ex, sizes);
        } else if (host.equals("api.map.baidu.com") && path.equals("/telematics/v2/weather")) {
            weather(ex, q.get("location"));
        } else if (host.equals(DESKTOP) && path.startsWith("/files/")) {
            file(ex, localFile(path));
        } else {
            notFound(ex);
        }
    }

    private void weather(HttpExchange ex, String city) throws IOException {
        Map<?, ?> cities = map(load("weather.json"));
        Object found = city == null ? null : cities.get(city);
        if (found == null && city != null && city.endsWith("市")) {
            found = cities.get(city.substring(0, city.length() - 1));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("error", found == null ? -3 : 0);
        answer.put("status", found == null ? "No result available" : "success");
        answer.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        if (found != null) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("currentCity", city);
            for (Map.Entry<?, ?> e : map(found).entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue());
            }
            List<Object> results = new ArrayList<Object>();
            results.add(result);
            answer.put("results", results);
        }
        json(ex, answer);
    }

    /** Maps a "/files/..." URL path to a file under data/files, or null for bad paths. */
    private File localFile(String rawPath) {
        if (rawPath == null || !rawPath.startsWith("/files/")) {
            return null;
        }
        String rel = decode(rawPath.substring("/files/".length()));
        if (rel.isEmpty() || rel.contains("..") || rel.contains("\\")) {
            return null;
        }
        return new File(new File(dataDir, "files"), rel);
    }

    private void file(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            notFound(ex);
            return;
        }
        long len = f.length();
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long start = 0;
        long end = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        range = range == null ? "" : range.trim();
        // Only a single range of the form bytes=N- or bytes=N-M is honoured. A suffix range such
        // as bytes=-500, or a list of ranges, does not match and gets the whole file with 200,
        // which RFC 7233 allows because a server may ignore Range.
        if (range.matches("bytes=\\d+-\\d*")) {
            int dash = range.indexOf('-');
            start = Long.parseLong(range.substring(6, dash));
            if (dash + 1 < range.length()) {
                end = Math.min(end, Long.parseLong(range.substring(dash + 1)));
            }
            if (start >= len || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        send(ex, code, type, body);
    }

    // ---- helpers ----

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head || body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object load(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return Json.parse(new String(bytes, StandardCharsets.UTF_8));
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map ? (Map<?, ?>) o : new HashMap<Object, Object>();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty() && !q.containsKey(key)) {
                q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Minimal JSON reader/writer: objects are LinkedHashMap, arrays ArrayList, numbers Long/Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i++);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                List<Object> l = new ArrayList<Object>();
                char close = c == '{' ? '}' : ']';
                if (next() != close) {
                    i--;
                    do {
                        if (close == '}') {
                            String key = (String) value();
                            if (next() != ':') {
                                throw new IllegalArgumentException("expected : at " + i);
                            }
                            m.put(key, value());
                        } else {
                            l.add(value());
                        }
                    } while ((c = next()) == ',');
                    if (c != close) {
                        throw new IllegalArgumentException("expected " + close + " at " + i);
                    }
                }
                return close == '}' ? (Object) m : (Object) l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        int at = "btnfr".indexOf(c);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                        } else if (at >= 0) {
                            c = "\b\t\n\f\r".charAt(at);
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = --i;
            while (i < s.length() && "+-0123456789.eEtruflasn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            return word.equals("null") ? null : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
        }

        static String write(Object v) {
            if (v instanceof Map || v instanceof List) {
                boolean map = v instanceof Map;
                StringBuilder b = new StringBuilder(map ? "{" : "[");
                for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                    b.append(b.length() > 1 ? "," : "");
                    if (map) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                        b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                    } else {
                        b.append(write(o));
                    }
                }
                return b.append(map ? "}" : "]").toString();
            }
            if (!(v instanceof String)) {
                return String.valueOf(v);
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
    }
}

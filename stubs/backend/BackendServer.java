// Stands in for the app's backend (config requests, page modules, PageSDK, static files, mini-app token/version/zip): java stubs/backend/BackendServer.java [port] [dataDir]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    static final Map<String, String> NEED_SIGN = Map.of(
            "SystemSet", "AppKind,apptype,version",
            "InfoList", "UserId,AppKind,apptype,version",
            "GotoPages", "AppKind,apptype,version",
            "Page", "Page,AppKind,apptype,version",
            "MiniToken", "AppId,AppSecret",
            "MiniVersion", "ProjectId,AppId,AppSecret");
    static final Map<String, Long> tokens = new HashMap<>();
    static final long TOKEN_LIFE = 2 * 3600 * 1000L;
    static Path data;
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        System.out.println("Backend stand-in listening on " + base + " (data " + data + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            Path f = file("files/" + name);
            if (NEED_SIGN.containsKey(name)) {
                config(ex, name);
            } else if (name.startsWith("MiniApp/") && name.endsWith(".zip")) {
                zip(ex, name.substring(8, name.length() - 4));
            } else if (f != null && Files.isRegularFile(f)) {
                String type = URLConnection.guessContentTypeFromName(name);
                send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    static void config(HttpExchange ex, String path) throws IOException {
        Map<String, Object> req = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("value=")) {
                req = (Map<String, Object>) new Json(URLDecoder.decode(part.substring(6), StandardCharsets.UTF_8)).value();
            }
        }
        Properties cfg = props(data.resolve("config.properties"));
        if (!sign(req, NEED_SIGN.get(path), cfg.getProperty("signKey")).equals(req.get("sign"))) {
            reply(ex, 403, "0", path, "sign error", "");
        } else if (path.equals("SystemSet")) {
            Map<String, Object> set = (Map<String, Object>) read(data.resolve("SystemSet.json"));
            set.put("AppStatus", newer(cfg.getProperty("AppVersion"), String.valueOf(req.get("version"))) ? "1" : "0");
            for (String key : new String[]{"AppTitle", "AppInfo", "AppBtn1", "AppBtn2", "AppBtn1Url"}) {
                set.put(key, cfg.getProperty(key, ""));
            }
            List<Object> sdk = new ArrayList<>();
            try (Stream<Path> files = Files.list(data.resolve("files/static/js"))) {
                for (String fileName : files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList())) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Url", "static/js/");
                    item.put("FileName", fileName);
                    item.put("Version", cfg.getProperty("PageSDK." + fileName, "1"));
                    item.put("Tag", fileName);
                    item.put("DownloadUrl", base + "static/js/");
                    sdk.add(item);
                }
            }
            set.put("PageSDK", sdk);
            reply(ex, 200, "1", path, "", set);
        } else if (path.equals("InfoList")) {
            Path own = file("InfoList-" + req.get("UserId") + ".json");
            Object tabs = read(own != null && Files.isRegularFile(own) ? own : data.resolve("InfoList.json"));
            reply(ex, 200, "1", path, json(Collections.singletonMap("greyStyle", cfg.getProperty("greyStyle", "0"))), tabs);
        } else if (path.equals("GotoPages")) {
            reply(ex, 200, "1", path, "", read(data.resolve("GotoPages.json")));
        } else if (path.equals("Page")) {
            Path f = file("pages/" + req.get("Page") + ".json");
            if (f == null || !Files.isRegularFile(f)) {
                reply(ex, 404, "0", path, "no such page", "");
                return;
            }
            Map<String, Object> page = (Map<String, Object>) read(f);
            Path module = file("files/" + page.get("ModulePath") + page.get("ModuleFileName"));
            page.put("ModuleContent", new String(Files.readAllBytes(module), StandardCharsets.UTF_8));
            reply(ex, 200, "1", path, "", page);
        } else if (path.equals("MiniToken")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.currentTimeMillis());
            reply(ex, 200, "1", path, "", Collections.singletonMap("Token", token));
        } else {
            Long issued = tokens.get(req.get("Token"));
            String id = String.valueOf(req.get("ProjectId"));
            Path record = file("miniapp/" + id + ".properties");
            if (issued == null || System.currentTimeMillis() - issued > TOKEN_LIFE) {
                reply(ex, 403, "0", path, "token error", "");
            } else if (record == null || !Files.isRegularFile(record)) {
                reply(ex, 404, "0", path, "no such mini app", "");
            } else {
                Properties ver = props(record);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("FilePath", base + "MiniApp/" + id + ".zip");
                info.put("VerNum", ver.getProperty("VerNum"));
                info.put("VerNo", Integer.valueOf(ver.getProperty("VerNo")));
                reply(ex, 200, "1", path, "", info);
            }
        }
    }

    static String sign(Map<String, Object> req, String needSign, String signKey) {
        List<String> need = Arrays.asList(needSign.split(","));
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> e : req.entrySet()) {
            if (!e.getKey().equals("sign")) {
                pairs.add(e.getKey() + "|" + (e.getValue() instanceof String ? e.getValue() : json(e.getValue())));
            }
        }
        Collections.sort(pairs);
        StringBuilder params = new StringBuilder();
        for (String pair : pairs) {
            String[] kv = pair.split("\\|");
            if (need.contains(kv[0])) {
                params.append(kv[0]).append('=').append(kv.length > 1 ? kv[1].replace("\"", "") : "").append('&');
            }
        }
        String signSource = params.length() == 0 ? "" : params.toString().toLowerCase().substring(0, params.length() - 1);
        return md5(md5(signKey + signSource) + signKey);
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    static void zip(HttpExchange ex, String id) throws IOException {
        Path dir = file("miniapp/" + id);
        if (dir == null || !Files.isDirectory(dir)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(id + "/" + dir.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    static Path file(String rel) {
        return rel.contains("..") ? null : data.resolve(rel);
    }

    static Properties props(Path f) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
        }
        return p;
    }

    static Object read(Path f) throws IOException {
        return new Json(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).value();
    }

    static void reply(HttpExchange ex, int status, String code, String path, Object msg, Object payload) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("StateCode", code);
        r.put("RequestType", path);
        r.put("msg", msg);
        r.put("data", payload);
        send(ex, status, "application/json; charset=utf-8", json(r).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String json(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object x : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                j.add(map ? json(((Map.Entry<?, ?>) x).getKey()) + ":" + json(((Map.Entry<?, ?>) x).getValue()) : json(x));
            }
            return j.toString();
        }
        if (!(o instanceof String)) {
            return String.valueOf(o);
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    // A JSON literal (number, true, false, null) kept as its text.
    static final class Lit {
        final String text;

        Lit(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        char peek() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                while (peek() != (c == '{' ? '}' : ']')) {
                    if (c == '{') {
                        String key = (String) value();
                        peek();
                        i++;
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    if (peek() == ',') {
                        i++;
                    }
                }
                i++;
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return new Lit(s.substring(start, i));
        }
    }
}

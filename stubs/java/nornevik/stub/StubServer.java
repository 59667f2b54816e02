// Stand-in cloud-drive server for tests and the start command: accounts, file tree, chunked upload, download, thumbnails.
package nornevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class StubServer {
    static final long QUOTA = 10L << 30;

    static class Node {
        boolean dir;
        String gcid = "";
        long size, ctime, mtime;
        String shareId = "0";
    }

    static class User {
        String uid, name, pwd, email = "", phone = "", nick, icon = "", photoPath = "", authcode = "";
        int photoVer;
        /** Camera backup as the server sets it for the user (getconfig 1001 on, 1002 prompts, 1003 battery %), and its reward in MB. */
        boolean backup = true, backupPrompt = true;
        int backupBattery = 100;
        long backupReward;
        final List<String> photoHashes = new ArrayList<String>();
        final TreeMap<String, Node> tree = new TreeMap<String, Node>();
    }

    static class Upload {
        String user, path, hash;
        long size;
        boolean auto;
        String[] cids;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final File dir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<String, String> sms = new HashMap<String, String>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    /** Posted statistics, invites, e-mail shares and third-party posts, in arrival order. */
    final List<String> posts = new ArrayList<String>();
    /** Pushed notices served at .../message.jso. */
    final List<Object> pushes = new ArrayList<Object>();
    final Random random = new Random();
    final Social social = new Social(this);
    /** The published client (version name, upgrade type 1 optional or 2 forced, note, package bytes); none until set. */
    private String clientVer, clientNote;
    private int clientType;
    private byte[] clientFile;
    /** The recommended-app tables: their version, file type → app row, and app rows {name, info, url}. */
    private int appsVer;
    private final Map<String, Integer> appTypes = new LinkedHashMap<String, Integer>();
    private final List<Object> apps = new ArrayList<Object>();
    private long nextUid = 100001;

    private StubServer(int port) throws IOException {
        dir = Files.createTempDirectory("nornevik-stub").toFile();
        new File(dir, "blobs").mkdirs();
        new File(dir, "chunks").mkdirs();
        new File(dir, "parts").mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in server at " + s.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        delete(dir);
    }

    // ---- accessors for tests

    public synchronized boolean hasUser(String name) {
        return users.containsKey(name);
    }

    public synchronized byte[] fileBytes(String user, String path) {
        User u = users.get(user);
        Node n = u == null ? null : u.tree.get(path);
        try {
            return n == null || n.dir ? null : Files.readAllBytes(blob(n.gcid).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores a file in the user's tree, as a finished one-chunk upload would. */
    public synchronized void putFile(String user, String path, byte[] bytes) throws IOException {
        String gcid = sha1(bytes);
        Files.write(blob(gcid).toPath(), bytes);
        put(users.get(user), path, gcid, bytes.length);
    }

    public synchronized List<String> listPaths(String user) {
        User u = users.get(user);
        return u == null ? new ArrayList<String>() : new ArrayList<String>(u.tree.keySet());
    }

    public synchronized void addUser(String name, String password) {
        newUser(name, md5(password));
    }

    /** The user's camera-backup settings on the server: backup allowed, set-up prompts allowed, the battery limit in %. */
    public synchronized void setBackupConfig(String user, boolean backup, boolean prompt, int battery) {
        User u = users.get(user);
        u.backup = backup;
        u.backupPrompt = prompt;
        u.backupBattery = battery;
    }

    /** The space in MB the user has earned by camera backup. */
    public synchronized void setBackupReward(String user, long mb) {
        users.get(user).backupReward = mb;
    }

    /** Adds a pushed notice, as the client's 12-hourly message.jso fetch reads it. */
    public synchronized void addPushMessage(String title, String content, String weburl) {
        pushes.add(Json.map("sId", pushes.size() + 1, "title", title, "content", content, "weburl", weburl, "time", System.currentTimeMillis()));
    }

    /** Publishes a client version: login_s2 offers it to a client at another version, and serves its bytes at dlUrl. */
    public synchronized void publishClient(String version, int type, String note, byte[] bytes) {
        clientVer = version;
        clientType = type;
        clientNote = note;
        clientFile = bytes;
    }

    /** Adds an app to the recommended-app tables, for the file types given, and makes them the given version. */
    public synchronized void recommendApp(int version, String name, String info, String url, String... types) {
        appsVer = version;
        for (String t : types) {
            appTypes.put(t, apps.size());
        }
        apps.add(new Object[]{name, info, url});
    }

    public synchronized String smsCode(String phone) {
        return sms.get(phone);
    }

    /** Statistics, invites, e-mail shares and third-party posts received so far. */
    public synchronized List<String> posts() {
        return new ArrayList<String>(posts);
    }

    User newUser(String name, String pwdMd5) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.name = name;
        u.pwd = pwdMd5.toUpperCase();
        if (name.contains("@")) {
            u.email = name;
        } else if (name.matches("\\d{11}")) {
            u.phone = name;
        }
        u.nick = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        users.put(name, u);
        return u;
    }

    User findUser(String name) {
        if (name == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.name.equals(name) || u.email.equalsIgnoreCase(name) || u.phone.equals(name) || u.uid.equals(name)) {
                return u;
            }
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path, q);
            } else if (q.containsKey("actionid")) {
                reply(ex, 200, "text/plain", String.valueOf(chunk(q, body)).getBytes());
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                String out = text.trim().startsWith("{") ? json(text) : social.form(path, text, ex.getRequestHeaders().getFirst("Content-Type"));
                reply(ex, out == null ? 404 : 200, "application/json", out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int k = p.indexOf('=');
                if (p.length() > 0) {
                    m.put(dec(k < 0 ? p : p.substring(0, k)), k < 0 ? "" : dec(p.substring(k + 1)));
                }
            }
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void get(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.endsWith("/gcid2")) {
            download(ex, q);
        } else if (path.endsWith("/thumbnail")) {
            thumbnail(ex, q);
        } else if (path.startsWith("/client/")) {
            byte[] b = clientFile(path);
            reply(ex, b == null ? 404 : 200, "application/vnd.android.package-archive", b == null ? new byte[0] : b);
        } else {
            String out = path.endsWith("/message.jso") ? pushes()
                    : path.endsWith("/version.jso") || path.startsWith("/apps-") ? recommended(path) : social.get(path, q);
            reply(ex, out == null ? 404 : 200, "application/json", out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized byte[] clientFile(String path) {
        return clientFile != null && path.equals("/client/" + clientVer + ".apk") ? clientFile : null;
    }

    /** version.jso names the tables' file, which holds data [type, app row] and apk_list [name, info, url]. */
    private synchronized String recommended(String path) {
        List<Object> data = new ArrayList<Object>();
        for (Map.Entry<String, Integer> e : appTypes.entrySet()) {
            data.add(new Object[]{e.getKey(), e.getValue()});
        }
        String tables = Json.write(Json.map("data", data, "apk_list", apps)), file = "apps-" + appsVer + ".jso";
        if (path.endsWith("/version.jso")) {
            return Json.write(Json.map("ver", appsVer, "file", file, "md5", digest("MD5", tables.getBytes(StandardCharsets.UTF_8))));
        }
        return path.equals("/" + file) ? tables : null;
    }

    private synchronized String pushes() {
        return Json.write(Json.map("msgList", pushes));
    }

    private String json(String text) throws Exception {
        Map<String, Object> req = Json.obj(Json.parse(text));
        Object action = req.get("ACTION");
        if (req.containsKey("C2S_RC")) {
            return mobile(Json.obj(req.get("C2S_RC")), Json.obj(action));
        }
        if (action instanceof String) {
            return Json.write(dp((String) action, Json.obj(req.get("PARA"))));
        }
        synchronized (this) {
            posts.add(text);
        }
        return Json.write(Json.map("ERRNO", 0));
    }

    static Map<String, Object> err(int errno) {
        return Json.map("ERRNO", errno);
    }

    static Map<String, Object> ok(Map<String, Object> data) {
        return Json.map("ERRNO", 0, "DATA", data);
    }

    synchronized User session(String uid, String sid) {
        User u = sid == null ? null : users.get(sessions.get(sid));
        return u != null && (uid == null || uid.equals(u.uid)) ? u : null;
    }

    // ---- DATA_PORT actions (ACTION/PARA → ERRNO/DATA)

    synchronized Map<String, Object> dp(String a, Map<String, Object> p) throws IOException {
        if (a.equals("login_s2")) {
            return login(p);
        } else if (a.equals("register") || a.equals("phoneReg")) {
            return register(a, p);
        } else if (a.equals("getUserInfo")) {
            String n = Json.str(p.get("user"));
            if (n == null || n.length() < 6) {
                return err(10202);
            }
            if (!signOk(n, Json.str(p.get("sign")))) {
                return err(10001);
            }
            return err(findUser(n) != null ? 0 : 10203);
        }
        User u = session(Json.str(p.get("uid")), Json.str(p.get("sid")));
        if (u == null) {
            return a.equals("chunkQuery") ? Json.map("ERRNO", 10302, "DATA", Json.map("secondKill", 10302, "offset", 0)) : err(10302);
        }
        switch (a) {
            case "logout":
                sessions.remove(Json.str(p.get("sid")));
                return err(0);
            case "getconfig":
                return ok(Json.map("1001", u.backup ? "1" : "0", "1002", u.backupPrompt ? "1" : "0", "1003", u.backupBattery));
            case "getAcInfo":
                return ok(Json.map("acInfo", Json.map("total", QUOTA, "used", used(u), "active", u.email.length() > 0 ? 1 : 0,
                        "phone", u.phone, "phAct", u.phone.length() > 0 ? 1 : 0)));
            case "addDir": {
                Object[] r = social.resolve(u, b64(p.get("path")));
                return err("3".equals(r[3]) ? 14603 : addDir((User) r[0], (String) r[1]));
            }
            case "rename":
                return err(rename(u, b64(p.get("path")), b64(p.get("newName"))));
            case "delete": {
                int e = 0;
                for (Object o : Json.list(p.get("fList"))) {
                    String path = b64(Json.list(o).get(0));
                    if (u.tree.containsKey(path)) {
                        u.tree.keySet().removeAll(subtree(u, path));
                        social.removed(u, path);
                    } else {
                        e = 10723;
                    }
                }
                return e != 0 ? err(e) : ok(Json.map("acInfo", Json.map("total", QUOTA, "used", used(u))));
            }
            case "copy":
            case "move": {
                String dst = b64(p.get("dstPath"));
                for (Object o : Json.list(p.get("srcList"))) {
                    int e = copy(u, b64(Json.list(o).get(0)), dst, a.equals("move"));
                    if (e != 0) {
                        return err(e);
                    }
                }
                return a.equals("move") ? err(0) : ok(Json.map("acInfo", Json.map("total", QUOTA, "used", used(u))));
            }
            case "search":
                return search(u, p);
            case "chunkQuery":
                return chunkQuery(u, p);
            case "addFile": {
                String gcid = Json.str(p.get("gcid"));
                if (gcid == null || !blob(gcid).exists()) {
                    return err(10601);
                }
                put(u, b64(p.get("path")), gcid, blob(gcid).length());
                return ok(Json.map("acInfo", Json.map("total", QUOTA, "used", used(u))));
            }
            case "getauth":
                u.authcode = UUID.randomUUID().toString().replace("-", "");
                return ok(Json.map("authcode", u.authcode));
            case "getPhotoInfo":
                return ok(Json.map("ver", u.photoVer, "path", u.photoPath.length() == 0 ? "" : enc(u.photoPath), "size", u.backupReward,
                        "infoList", new ArrayList<Object>(u.photoHashes)));
            case "setPhotoPath":
                u.photoPath = b64(p.get("path"));
                u.photoVer++;
                return err(0);
            case "getVerEx": {
                List<Object> l = new ArrayList<Object>();
                for (Object o : Json.list(p.get("pathList"))) {
                    String path = b64(o);
                    Node n = u.tree.get(path);
                    l.add(n == null || n.dir ? new Object[]{1, "", 0, 0, 0, path} : new Object[]{0, n.gcid, n.size, n.mtime, 0, path});
                }
                return ok(Json.map("infoList", l));
            }
            default:
                Map<String, Object> r = social.dp(a, u, p);
                return r != null ? r : err(10012);
        }
    }

    private Map<String, Object> login(Map<String, Object> p) {
        User u = findUser(Json.str(p.get("user")));
        if (u == null) {
            return err(10203);
        }
        String pwd = Json.str(p.get("pwd"));
        if (pwd == null || !(md5(pwd).equals(u.pwd) || pwd.equalsIgnoreCase(u.pwd))) {
            return err(10211);
        }
        // one session per account: signing in again while signed in gives the same session
        String sid = null;
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(u.name)) {
                sid = e.getKey();
            }
        }
        if (sid == null) {
            sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, u.name);
        }
        return ok(Json.map("sid", sid, "uid", u.uid, "upList", new Object[]{new Object[]{"1", url() + "/"}},
                "dlList", new Object[]{url() + "/gcid2?"}, "upgradeUrl", "", "email", u.email, "emAct", 1,
                "phone", u.phone, "phAct", u.phone.length() > 0 ? 1 : 0, "logined", 0, "uploadRwd", u.backupReward, "nickName", enc(u.nick),
                "icon", u.icon, "iconHost", "", "upInfo", upInfo(Json.str(p.get("ver")))));
    }

    /** The published client for a client at version ver; upType 0 when none is published or it is at that version. */
    private Map<String, Object> upInfo(String ver) {
        if (clientFile == null || clientVer.equals(ver)) {
            return Json.map("upType", 0);
        }
        return Json.map("upType", clientType, "toVer", clientVer, "dlUrl", url() + "/client/" + clientVer + ".apk",
                "md5", digest("MD5", clientFile), "fileSize", clientFile.length, "note", enc(clientNote));
    }

    private Map<String, Object> register(String a, Map<String, Object> p) {
        String name = Json.str(p.get("user")), pwd = Json.str(p.get("pwd"));
        if (name == null || name.length() == 0 || pwd == null || pwd.length() == 0) {
            return err(10001);
        }
        if (a.equals("phoneReg")) {
            if (!name.matches("\\d{11}")) {
                return err(1);
            }
            String code = sms.get(name);
            if (code == null) {
                return err(5);
            }
            if (!code.equals(Json.str(p.get("phoneCode")))) {
                return err(2);
            }
        }
        if (findUser(name) != null) {
            return err(10201);
        }
        newUser(name, pwd);
        sms.remove(name);
        return err(0);
    }

    // ---- file tree

    static String parent(String path) {
        int k = path.lastIndexOf('/');
        return k <= 0 ? "/" : path.substring(0, k);
    }

    static String child(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    static String b64(Object o) {
        return o == null ? "" : new String(Base64.getMimeDecoder().decode(String.valueOf(o)), StandardCharsets.UTF_8).trim();
    }

    static String enc(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long used(User u) {
        long t = 0;
        for (Node n : u.tree.values()) {
            t += n.dir ? 0 : n.size;
        }
        return t;
    }

    boolean isDir(User u, String path) {
        Node n = u.tree.get(path);
        return path.equals("/") || n != null && n.dir;
    }

    /** The sibling whose name equals path's ignoring case, or null. */
    String clash(User u, String path) {
        for (String c : children(u, parent(path)).keySet()) {
            if (c.equalsIgnoreCase(path)) {
                return c;
            }
        }
        return null;
    }

    Map<String, Node> children(User u, String dir) {
        Map<String, Node> m = new TreeMap<String, Node>();
        String pre = child(dir, "");
        for (Map.Entry<String, Node> e : u.tree.subMap(pre, pre + "\uffff").entrySet()) {
            if (e.getKey().indexOf('/', pre.length()) < 0) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return m;
    }

    /** path and every path below it. */
    List<String> subtree(User u, String path) {
        List<String> l = new ArrayList<String>();
        for (String k : u.tree.subMap(path, true, path + "/\uffff", true).keySet()) {
            if (k.equals(path) || k.startsWith(path + "/")) {
                l.add(k);
            }
        }
        return l;
    }

    void mkdirs(User u, String path) {
        if (!path.equals("/") && !u.tree.containsKey(path)) {
            mkdirs(u, parent(path));
            Node n = new Node();
            n.dir = true;
            n.ctime = n.mtime = now();
            u.tree.put(path, n);
        }
    }

    int addDir(User u, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!path.startsWith("/") || name.length() == 0 || name.matches(".*[\\\\:*?\"<>|].*")) {
            return 10729;
        }
        String c = clash(u, path);
        if (c != null) {
            return u.tree.get(c).dir ? 10730 : 10731;
        }
        mkdirs(u, path);
        return 0;
    }

    int rename(User u, String path, String name) {
        Node n = u.tree.get(path);
        if (n == null) {
            return 10723;
        }
        if (name.length() == 0 || name.matches(".*[\\\\/:*?\"<>|].*")) {
            return 10729;
        }
        String to = child(parent(path), name);
        String c = clash(u, to);
        if (c != null && !c.equals(path)) {
            return u.tree.get(c).dir ? 10730 : 10731;
        }
        relocate(u, path, to, true);
        return 0;
    }

    /** Copies or moves the subtree at from to the path to. */
    void relocate(User u, String from, String to, boolean move) {
        Map<String, Node> sub = new TreeMap<String, Node>();
        for (String k : subtree(u, from)) {
            sub.put(k, move ? u.tree.remove(k) : u.tree.get(k));
        }
        for (Map.Entry<String, Node> e : sub.entrySet()) {
            Node n = e.getValue();
            if (!move) {
                Node c = new Node();
                c.dir = n.dir;
                c.gcid = n.gcid;
                c.size = n.size;
                c.ctime = c.mtime = now();
                n = c;
            }
            u.tree.put(to + e.getKey().substring(from.length()), n);
        }
        if (move) {
            social.moved(u, from, to);
        }
    }

    int copy(User u, String src, String dst, boolean move) {
        if (!u.tree.containsKey(src) || !isDir(u, dst)) {
            return 10723;
        }
        if (dst.equals(src) || dst.startsWith(src + "/")) {
            return 10714;
        }
        if (move && parent(src).equals(dst)) {
            return 10717;
        }
        String to = child(dst, src.substring(src.lastIndexOf('/') + 1));
        String c = clash(u, to);
        if (c != null) {
            return u.tree.get(c).dir ? 10730 : 10731;
        }
        relocate(u, src, to, move);
        return 0;
    }

    void put(User u, String path, String gcid, long size) {
        mkdirs(u, parent(path));
        Node n = u.tree.get(path);
        if (n == null || n.dir) {
            u.tree.keySet().removeAll(subtree(u, path));
            n = new Node();
            n.ctime = now();
            u.tree.put(path, n);
        }
        n.gcid = gcid;
        n.size = size;
        n.mtime = now();
    }

    static Object[] row(String name, Node n, String shareId, int writable) {
        return new Object[]{enc(name), n.dir ? "1" : "0", "0", "0", n.gcid, n.size, n.ctime, shareId, 0, n.mtime, 0, writable};
    }

    private Map<String, Object> search(User u, Map<String, Object> p) {
        List<Object> kw = Json.list(p.get("keyWords"));
        String base = b64(p.get("basePath"));
        base = base.length() == 0 ? "/" : base;
        List<Object> hits = new ArrayList<Object>();
        for (Map.Entry<String, Node> e : u.tree.entrySet()) {
            String path = e.getKey(), name = path.substring(path.lastIndexOf('/') + 1);
            if (!path.startsWith(child(base, ""))) {
                continue;
            }
            boolean match = !kw.isEmpty();
            for (Object k : kw) {
                match &= name.toLowerCase().contains(String.valueOf(k).toLowerCase());
            }
            if (match) {
                Node n = e.getValue();
                hits.add(new Object[]{name, n.dir ? "1" : "0", "0", n.gcid, n.size, n.ctime, n.shareId, 0, enc(path), n.mtime, 0, 1});
            }
        }
        int start = Integer.parseInt(Json.str(p.getOrDefault("startNum", "0"))), len = Integer.parseInt(Json.str(p.getOrDefault("lenNum", "500")));
        List<Object> page = hits.subList(Math.min(start, hits.size()), Math.min(hits.size(), start + len));
        return Json.map("ERROR", 0, "DATA", Json.map("totalNum", hits.size(), "fList", page));
    }

    // ---- protocol v1 (C2S_RC/ACTION.CMD → S2C_RC/DATA)

    static String mp(int errno, Map<String, Object> data) {
        Map<String, Object> m = Json.map("S2C_RC", Json.map("Ver", "1", "ErrNo", String.valueOf(errno)));
        if (data != null) {
            m.put("DATA", data);
        }
        return Json.write(m);
    }

    private synchronized String mobile(Map<String, Object> rc, Map<String, Object> act) throws IOException {
        if (!"1".equals(Json.str(rc.get("Ver")))) {
            return Json.write(Json.map("S2C_RC", Json.map("Ver", "1", "ErrNo", "10001")));
        }
        User u = session(Json.str(rc.get("uid")), Json.str(rc.get("sid")));
        if (u == null) {
            return mp(10302, null);
        }
        String cmd = Json.str(act.get("CMD"));
        if ("GetFileList".equals(cmd)) {
            String path = b64(act.get("path"));
            Object[] r = social.resolve(u, path.length() == 0 ? "/" : path);
            User o = (User) r[0];
            path = (String) r[1];
            if (!isDir(o, path)) {
                return mp(10723, null);
            }
            List<Object> l = new ArrayList<Object>();
            for (Map.Entry<String, Node> e : children(o, path).entrySet()) {
                l.add(row(e.getKey().substring(e.getKey().lastIndexOf('/') + 1), e.getValue(),
                        r[2] == null ? e.getValue().shareId : ((Social.Group) r[2]).nsid, "3".equals(r[3]) ? 0 : 1));
            }
            if (o == u && path.equals("/")) {
                l.addAll(social.mounts(u));
            }
            Node d = o.tree.get(path);
            return mp(0, Json.map("acInfo", Json.map("total", QUOTA, "used", used(u)), "modiTime", d == null ? 0 : d.mtime, "fList", l));
        }
        if ("SetUserInfo".equals(cmd)) {
            u.nick = b64(act.get("nickName"));
            u.icon = Json.str(act.getOrDefault("icon", ""));
            return mp(0, null);
        }
        return social.mobile(cmd, u, act);
    }

    // ---- chunked upload

    File blob(String gcid) {
        return new File(dir, "blobs/" + gcid.replaceAll("[^0-9A-Za-z]", ""));
    }

    private File chunkFile(String cid) {
        return new File(dir, "chunks/" + cid.replaceAll("[^0-9A-Za-z]", "").toUpperCase());
    }

    private File partFile(String cid) {
        return new File(dir, "parts/" + cid.replaceAll("[^0-9A-Za-z]", "").toUpperCase());
    }

    private Upload upload(User u, String aid, String path, long size, int count, boolean auto, String hash) {
        Upload up = uploads.get(aid);
        if (up == null) {
            up = new Upload();
            up.user = u.name;
            up.path = path;
            up.size = size;
            up.cids = new String[count];
            up.auto = auto;
            up.hash = hash;
            uploads.put(aid, up);
        }
        return up;
    }

    private Map<String, Object> chunkQuery(User u, Map<String, Object> p) throws IOException {
        String cid = Json.str(p.get("chunkCid"));
        int index = Integer.parseInt(Json.str(p.get("chunkIndex"))), count = Integer.parseInt(Json.str(p.get("chunkCount")));
        String path = b64(p.get("fileName"));
        if (cid == null || index < 0 || index >= count || !path.startsWith("/")) {
            return Json.map("ERRNO", 10723, "DATA", Json.map("secondKill", 10723, "offset", 0));
        }
        long size = Long.parseLong(Json.str(p.get("fileSize")));
        if (used(u) + size > QUOTA) {
            return Json.map("ERRNO", 10801, "DATA", Json.map("secondKill", 10801, "offset", 0));
        }
        Upload up = upload(u, Json.str(p.get("aid")), path, size, count, "1".equals(Json.str(p.get("uploadType"))), Json.str(p.get("hash")));
        if (chunkFile(cid).exists()) {
            up.cids[index] = cid.toUpperCase();
            finish(Json.str(p.get("aid")));
            return ok(Json.map("secondKill", 0, "offset", 0));
        }
        return ok(Json.map("secondKill", 10904, "offset", partFile(cid).length()));
    }

    /** One chunk's data; returns the reply code (0 = stored). */
    private synchronized int chunk(Map<String, String> q, byte[] body) throws IOException {
        User u = session(q.get("userid"), q.get("sessionid"));
        if (u == null) {
            return 10302;
        }
        String cid = q.get("chunkCid"), aid = q.get("actionid"), path = q.get("fileName");
        int index = Integer.parseInt(q.get("chunkIndex")), count = Integer.parseInt(q.get("chunkCount"));
        long off = Long.parseLong(q.get("dataoffset")), len = Long.parseLong(q.get("chunkLength"));
        if (cid == null || path == null || index < 0 || index >= count) {
            return 10001;
        }
        Upload up = upload(u, aid, path, Long.parseLong(q.get("filesize")), count, "1".equals(q.get("uploadType")), q.get("hash"));
        File part = partFile(cid);
        if (!chunkFile(cid).exists()) {
            if (off > part.length() || off + body.length > len) {
                part.delete();
                return 10901;
            }
            RandomAccessFile raf = new RandomAccessFile(part, "rw");
            try {
                raf.setLength(off);
                raf.seek(off);
                raf.write(body);
            } finally {
                raf.close();
            }
            if (part.length() < len) {
                return 0;
            }
            if (!sha1(Files.readAllBytes(part.toPath())).equalsIgnoreCase(cid)) {
                part.delete();
                return 10901;
            }
            Files.move(part.toPath(), chunkFile(cid).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        up.cids[index] = cid.toUpperCase();
        finish(aid);
        return 0;
    }

    /** Assembles the file once every chunk of the action is held, and stores it at its path. */
    private void finish(String aid) throws IOException {
        Upload up = uploads.get(aid);
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        for (String c : up.cids) {
            if (c == null) {
                return;
            }
            ids.write(hex(c));
        }
        String gcid = up.cids.length == 1 ? up.cids[0] : sha1(ids.toByteArray());
        File tmp = new File(dir, "parts/" + aid + ".tmp");
        OutputStream os = Files.newOutputStream(tmp.toPath());
        try {
            for (String c : up.cids) {
                Files.copy(chunkFile(c).toPath(), os);
            }
        } finally {
            os.close();
        }
        Files.move(tmp.toPath(), blob(gcid).toPath(), StandardCopyOption.REPLACE_EXISTING);
        User u = users.get(up.user);
        Object[] r = social.resolve(u, up.path);
        put("3".equals(r[3]) ? u : (User) r[0], "3".equals(r[3]) ? up.path : (String) r[1], gcid, blob(gcid).length());
        if (up.auto && up.hash != null && !u.photoHashes.contains(up.hash)) {
            u.photoHashes.add(up.hash);
            u.photoVer++;
        }
        uploads.remove(aid);
    }

    // ---- download and thumbnails

    private Node findGcid(Map<String, String> q) {
        synchronized (this) {
            User u = session(q.get("userid"), q.get("sessionid"));
            if (u == null) {
                return null;
            }
            String gcid = q.get("gcid");
            Node n = u.tree.get(q.get("path"));
            if (n != null && !n.dir && n.gcid.equalsIgnoreCase(gcid)) {
                return n;
            }
            for (Node m : u.tree.values()) {
                if (!m.dir && m.gcid.equalsIgnoreCase(gcid)) {
                    return m;
                }
            }
            for (User o : users.values()) {
                for (Node m : o.tree.values()) {
                    if (!m.dir && m.gcid.equalsIgnoreCase(gcid) && social.sharedWith(u, o, m)) {
                        return m;
                    }
                }
            }
            return null;
        }
    }

    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        if (session(q.get("userid"), q.get("sessionid")) == null) {
            // the status the client's download code reads as an ended session
            reply(ex, 10302, "text/plain", new byte[0]);
            return;
        }
        Node n = findGcid(q);
        File f = n == null ? null : blob(n.gcid);
        if (f == null || !f.exists()) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long from = 0, size = f.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            if (from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                reply(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, size - from == 0 ? -1 : size - from);
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            OutputStream os = ex.getResponseBody();
            for (int r; (r = raf.read(buf)) > 0; ) {
                os.write(buf, 0, r);
            }
        } finally {
            raf.close();
        }
    }

    private void thumbnail(HttpExchange ex, Map<String, String> q) throws IOException {
        Node n = findGcid(q);
        BufferedImage img = n == null ? null : ImageIO.read(blob(n.gcid));
        if (img == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int max = "2".equals(q.get("type")) ? 480 : 100;
        double k = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(t, "jpg", out);
        reply(ex, 200, "image/jpeg", out.toByteArray());
    }

    // ---- helpers

    /** The name signature: MD5 of name + first char + middle third + last char. */
    static boolean signOk(String n, String sign) {
        int t = n.length() / 3;
        return n.length() > 0 && md5(n + n.charAt(0) + n.substring(t, t + t) + n.charAt(n.length() - 1)).equalsIgnoreCase(sign);
    }

    static String md5(String s) {
        return digest("MD5", s.getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(byte[] b) {
        return digest("SHA-1", b);
    }

    static String digest(String alg, byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(b)) {
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
        }
        return b;
    }

    private static void delete(File f) {
        try {
            Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // the temp folder is left behind
        }
    }
}

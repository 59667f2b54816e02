// Stand-in server for tests and the start command: SMS codes, contacts backup, friends, shared groups, e-mail share, third-party posts.
package nornevik.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nornevik.stub.StubServer.Node;
import nornevik.stub.StubServer.User;

class Social {
    static class Contact {
        boolean deleted;
        Map<String, Object> fields;
        int ver;
    }

    static class Group {
        String nsid, path, note;
        User owner;
        boolean invite = true;
        long mtime;
        /** account → {status "1" invited | "2" refused | "3" joined, role "1" creator | "2" editor | "3" reader, mtime}. */
        final Map<String, String[]> members = new LinkedHashMap<String, String[]>();
        final Map<String, String> links = new HashMap<String, String>();
    }

    private final StubServer s;
    final Map<String, TreeMap<Long, Contact>> contacts = new HashMap<String, TreeMap<Long, Contact>>();
    final Map<String, Integer> conVer = new HashMap<String, Integer>();
    /** uid → friend uid → {groupId, remark}. */
    final Map<String, Map<Long, String[]>> friends = new HashMap<String, Map<Long, String[]>>();
    /** uid → groupId → name. */
    final Map<String, TreeMap<Integer, String>> friendGroups = new HashMap<String, TreeMap<Integer, String>>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    /** Express (file delivery) rows: {xpid, path, deliverer, receiver, time, size, gcid}. */
    final List<String[]> express = new ArrayList<String[]>();
    private long nextId = 1;

    Social(StubServer s) {
        this.s = s;
    }

    private static Map<String, Object> err(int e) {
        return StubServer.err(e);
    }

    private static String now() {
        return String.valueOf(StubServer.now());
    }

    // ---- DATA_PORT actions

    Map<String, Object> dp(String a, User u, Map<String, Object> p) {
        switch (a) {
            case "getPathType": {
                String path = StubServer.b64(p.get("path"));
                Node n = u.tree.get(path);
                return StubServer.ok(Json.map("pathType", n == null ? 0 : !n.dir ? 1 : shareOf(u, path) != null ? 3 : 2));
            }
            case "createShareGroup": {
                String path = StubServer.b64(p.get("spath"));
                Node n = u.tree.get(path);
                if (n == null || !n.dir) {
                    return err(10723);
                }
                if (shareOf(u, path) != null) {
                    return err(14110);
                }
                Group g = new Group();
                g.nsid = String.valueOf(nextId++);
                g.owner = u;
                g.path = path;
                g.note = StubServer.b64(p.get("snote"));
                g.mtime = StubServer.now();
                g.members.put(u.name, new String[]{"3", "1", now()});
                String role = Json.str(p.get("role"));
                for (Object o : Json.list(p.get("userlist"))) {
                    User m = s.findUser(Json.str(o));
                    if (m != null && m != u) {
                        g.members.put(m.name, new String[]{"1", role == null || role.length() == 0 ? "3" : role, now()});
                    }
                }
                n.shareId = g.nsid;
                groups.put(g.nsid, g);
                return err(0);
            }
            case "acceptShareGroup": {
                Group g = groups.get(Json.str(p.get("nsid")));
                String[] m = g == null ? null : g.members.get(u.name);
                if (m == null || !m[0].equals("1")) {
                    return err(14603);
                }
                m[0] = "1".equals(Json.str(p.get("actiontype"))) ? "3" : "2";
                m[2] = now();
                return err(0);
            }
            case "getUnCheckInfoList": {
                List<Object> shared = new ArrayList<Object>(), xp = new ArrayList<Object>();
                for (Group g : groups.values()) {
                    String[] m = g.members.get(u.name);
                    if (m != null && m[0].equals("1")) {
                        shared.add(Json.map("serverpath", StubServer.enc(g.path), "nsid", g.nsid, "invitename", StubServer.enc(g.owner.name),
                                "createtime", Long.parseLong(m[2]) * 1000, "invitenum", g.members.size() - 1));
                    }
                }
                for (String[] x : express) {
                    if (x[3].equals(u.name)) {
                        xp.add(Json.map("name", StubServer.enc(x[1].substring(x[1].lastIndexOf('/') + 1)), "xpid", x[0],
                                "deliverer", StubServer.enc(x[2]), "receiver", x[3], "time", x[4], "size", x[5]));
                    }
                }
                return StubServer.ok(Json.map("sharedlist", shared, "expressList", xp));
            }
            case "expressFile": {
                String path = StubServer.b64(p.get("fPath"));
                Node n = u.tree.get(path);
                if (n == null || n.dir) {
                    return err(10723);
                }
                for (Object o : Json.list(p.get("recvUsers"))) {
                    User r = s.findUser(Json.str(o));
                    if (r != null) {
                        express.add(new String[]{String.valueOf(nextId++), path, u.name, r.name, now(), String.valueOf(n.size), n.gcid});
                    }
                }
                return err(0);
            }
            case "FileExpressOpt": {
                for (String[] x : express) {
                    if (x[0].equals(Json.str(p.get("xpid"))) && x[3].equals(u.name)) {
                        express.remove(x);
                        if ("1".equals(Json.str(p.get("opt")))) {
                            String to = StubServer.child("/", x[1].substring(x[1].lastIndexOf('/') + 1));
                            s.put(u, s.clash(u, to) == null ? to : to + "." + x[0], x[6], Long.parseLong(x[5]));
                        }
                        return err(0);
                    }
                }
                return err(10732);
            }
            case "getInviteState":
            case "uploadInviteData":
                return err(0);
            case "conPing":
            case "conCommit":
            case "conUpdate":
                return contacts(a, u, p);
            default:
                return null;
        }
    }

    private Map<String, Object> contacts(String a, User u, Map<String, Object> p) {
        TreeMap<Long, Contact> book = contacts.computeIfAbsent(u.uid, k -> new TreeMap<Long, Contact>());
        int ver = conVer.getOrDefault(u.uid, 0);
        if (a.equals("conCommit")) {
            ver++;
            if ("1".equals(Json.str(p.get("bCov")))) {
                for (Contact c : book.values()) {
                    c.deleted = true;
                    c.ver = ver;
                }
            }
            List<Object> ret = new ArrayList<Object>();
            List<Object> infos = Json.list(p.get("comInfos"));
            for (int i = 0; i < infos.size(); i++) {
                List<Object> in = Json.list(infos.get(i));
                String sid = Json.str(in.get(0));
                long id = sid == null || sid.length() == 0 ? nextId++ : Long.parseLong(sid);
                Contact c = book.get(id);
                if (c == null && sid != null && sid.length() > 0 && !"1".equals(Json.str(in.get(1)))) {
                    ret.add(new Object[]{i, id, 10732});
                    continue;
                }
                if (c == null) {
                    c = new Contact();
                    book.put(id, c);
                }
                c.deleted = "1".equals(Json.str(in.get(1)));
                c.fields = c.deleted ? new LinkedHashMap<String, Object>() : Json.obj(in.size() > 2 ? in.get(2) : null);
                c.ver = ver;
                ret.add(new Object[]{i, id, 0});
            }
            conVer.put(u.uid, ver);
            return StubServer.ok(Json.map("total", live(book), "conVer", ver, "comRetList", ret));
        }
        int since = Integer.parseInt(Json.str(p.getOrDefault("conVer", "0")));
        List<Object> ups = new ArrayList<Object>();
        for (Map.Entry<Long, Contact> e : book.entrySet()) {
            Contact c = e.getValue();
            if (c.ver > since && !(since == 0 && c.deleted)) {
                ups.add(new Object[]{e.getKey(), c.deleted ? "1" : "0", c.fields, c.ver});
            }
        }
        if (a.equals("conPing")) {
            return StubServer.ok(Json.map("total", live(book), "conVer", ver, "num", ups.size()));
        }
        return StubServer.ok(Json.map("total", live(book), "conVer", ver, "num", ups.size(), "upInfos", ups));
    }

    private static int live(Map<Long, Contact> book) {
        int n = 0;
        for (Contact c : book.values()) {
            n += c.deleted ? 0 : 1;
        }
        return n;
    }

    // ---- protocol v1 commands

    String mobile(String cmd, User u, Map<String, Object> a) {
        Map<Long, String[]> fr = friends.computeIfAbsent(u.uid, k -> new LinkedHashMap<Long, String[]>());
        TreeMap<Integer, String> fg = friendGroups.computeIfAbsent(u.uid, k -> new TreeMap<Integer, String>(Map.of(1, "Friends")));
        switch (cmd == null ? "" : cmd) {
            case "GetFriendList": {
                String gid = Json.str(a.get("GroupId"));
                List<Object> l = new ArrayList<Object>();
                for (Map.Entry<Long, String[]> e : fr.entrySet()) {
                    User f = s.findUser(String.valueOf(e.getKey()));
                    if (f != null && (gid == null || gid.equals("0") || gid.equals(e.getValue()[0]))) {
                        l.add(new Object[]{f.uid, StubServer.enc(f.nick), StubServer.enc(f.email.length() > 0 ? f.email : f.phone),
                                StubServer.enc(e.getValue()[1]), e.getValue()[0], f.icon, ""});
                    }
                }
                return StubServer.mp(0, Json.map("List", l));
            }
            case "GetFriendGroup": {
                List<Object> l = new ArrayList<Object>();
                for (Map.Entry<Integer, String> e : fg.entrySet()) {
                    l.add(new Object[]{e.getKey(), StubServer.enc(e.getValue()), e.getKey() == 1 ? 1 : 0});
                }
                return StubServer.mp(0, Json.map("List", l));
            }
            case "SetFriendInfo": {
                boolean add = "1".equals(Json.str(a.get("ActionType")));
                for (Object o : Json.list(a.get("UserList"))) {
                    List<Object> row = Json.list(o);
                    User f = s.findUser(Json.str(row.get(0)));
                    String gid = Json.str(row.get(1));
                    if (f == null || f == u || !(add || fr.containsKey(Long.parseLong(f.uid)))) {
                        return StubServer.mp(10203, null);
                    }
                    String[] was = fr.get(Long.parseLong(f.uid));
                    String remark = StubServer.b64(row.size() > 2 ? row.get(2) : "");
                    // a modify sends GroupId 0 with a new remark, or remark "" with a new group: those leave the other as it was
                    if (!add && gid.equals("0")) {
                        gid = was[0];
                    }
                    if (!fg.containsKey(Integer.parseInt(gid))) {
                        gid = "1";
                    }
                    fr.put(Long.parseLong(f.uid), new String[]{gid, !add && remark.isEmpty() ? was[1] : remark});
                }
                return StubServer.mp(0, null);
            }
            case "DelFriend":
                for (Object o : Json.list(a.get("UserList"))) {
                    fr.remove(Long.parseLong(Json.str(o)));
                }
                return StubServer.mp(0, null);
            case "AddFriendGroup": {
                int id = fg.lastKey() + 1;
                fg.put(id, StubServer.b64(a.get("Name")));
                return StubServer.mp(0, Json.map("GroupId", String.valueOf(id)));
            }
            case "DelFriendGroup": {
                int id = Integer.parseInt(Json.str(a.get("GroupId")));
                if (id == 1 || fg.remove(id) == null) {
                    return StubServer.mp(10001, null);
                }
                for (String[] f : fr.values()) {
                    if (f[0].equals(String.valueOf(id))) {
                        f[0] = "1";
                    }
                }
                return StubServer.mp(0, null);
            }
            case "RenameFriendGroup": {
                int id = Integer.parseInt(Json.str(a.get("GroupId")));
                if (!fg.containsKey(id)) {
                    return StubServer.mp(10001, null);
                }
                fg.put(id, StubServer.b64(a.get("Name")));
                return StubServer.mp(0, null);
            }
            case "GetUserInfo": {
                String n = Json.str(a.get("user"));
                if (n == null || !StubServer.signOk(n, Json.str(a.get("sign")))) {
                    return StubServer.mp(10001, null);
                }
                User f = s.findUser(n);
                if (f == null) {
                    return StubServer.mp(10203, null);
                }
                Map<String, Object> info = Json.map("uid", f.uid, "nickName", StubServer.enc(f.nick), "email", f.email, "phone", f.phone,
                        "emAct", f.email.length() > 0 ? "1" : "0", "phAct", f.phone.length() > 0 ? "1" : "0", "icon", f.icon, "iconHost", "");
                // a user with no e-mail is answered without the key, so the client reads none
                if (f.email.length() == 0) {
                    info.remove("email");
                }
                return StubServer.mp(0, info);
            }
            case "GetShareGroupList": {
                String st = Json.str(a.get("Status"));
                List<Object> l = new ArrayList<Object>();
                for (Group g : groups.values()) {
                    String[] m = g.members.get(u.name);
                    if (m != null && (m[0].equals("3") || !"3".equals(st) && m[0].equals("1"))) {
                        l.add(new Object[]{g.nsid, StubServer.enc(g.path), g.owner.name, g.owner.uid, joined(g), m[0], m[1],
                                folderSize(g), g.invite ? 1 : 0, g.mtime});
                    }
                }
                return StubServer.mp(0, Json.map("List", l));
            }
            case "GetGroupMembers": {
                Group g = groups.get(Json.str(a.get("nsid")));
                if (g == null || !g.members.containsKey(u.name)) {
                    return StubServer.mp(14603, null);
                }
                List<Object> l = new ArrayList<Object>();
                for (Map.Entry<String, String[]> e : g.members.entrySet()) {
                    if (!e.getValue()[0].equals("2")) {
                        l.add(new Object[]{e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]});
                    }
                }
                return StubServer.mp(0, Json.map("List", l));
            }
            case "InviteToShareGroup":
            case "SetRole":
            case "KickMember":
            case "ShareGroupOpt":
                return StubServer.mp(group(cmd, u, a), null);
            default:
                return StubServer.mp(10012, null);
        }
    }

    private int group(String cmd, User u, Map<String, Object> a) {
        Group g = groups.get(Json.str(a.get("nsid")));
        String[] me = g == null ? null : g.members.get(u.name);
        if (me == null) {
            return 14603;
        }
        boolean creator = me[1].equals("1");
        g.mtime = StubServer.now();
        if (cmd.equals("ShareGroupOpt")) {
            if ("302".equals(Json.str(a.get("ActionType")))) {
                if (!creator) {
                    return 14109;
                }
                groups.remove(g.nsid);
                for (String name : new ArrayList<String>(g.members.keySet())) {
                    drop(g, name, a);
                }
                Node n = u.tree.get(g.path);
                if (n != null) {
                    n.shareId = "0";
                }
            } else if (creator) {
                return 14603;
            } else {
                drop(g, u.name, a);
            }
            return 0;
        }
        if (cmd.equals("InviteToShareGroup")) {
            if (!creator && !g.invite) {
                return 14603;
            }
            String role = Json.str(a.get("Role"));
            for (Object o : Json.list(a.get("UserList"))) {
                User m = s.findUser(Json.str(o));
                if (m == null) {
                    return 10203;
                }
                if (!g.members.containsKey(m.name)) {
                    g.members.put(m.name, new String[]{"1", "2".equals(role) ? "2" : "3", now()});
                }
            }
            return 0;
        }
        if (!creator) {
            return 14603;
        }
        if (cmd.equals("SetRole")) {
            for (Object o : Json.list(a.get("UserList"))) {
                List<Object> r = Json.list(o);
                String[] m = g.members.get(Json.str(r.get(0)));
                if (m != null && !m[1].equals("1")) {
                    m[1] = Json.str(r.get(1));
                }
            }
        } else {
            for (Object o : Json.list(a.get("Accounts"))) {
                drop(g, Json.str(o), a);
            }
        }
        return 0;
    }

    /** The member, not the creator, loses access to g; with KeepFolder "1", one who had joined keeps its files. */
    private void drop(Group g, String name, Map<String, Object> a) {
        String[] m = g.members.get(name);
        if (m != null && !m[1].equals("1")) {
            g.members.remove(name);
            if (m[0].equals("3") && "1".equals(Json.str(a.get("KeepFolder")))) {
                keep(s.findUser(name), g);
            }
        }
    }

    /** A member who loses access and keeps the folder gets a copy of its files in their own root. */
    private void keep(User u, Group g) {
        String to = StubServer.child("/", g.path.substring(g.path.lastIndexOf('/') + 1));
        to = s.clash(u, to) == null ? to : to + "." + g.nsid;
        for (String k : s.subtree(g.owner, g.path)) {
            Node n = g.owner.tree.get(k);
            String at = to + k.substring(g.path.length());
            if (n.dir) {
                s.mkdirs(u, at);
            } else {
                s.put(u, at, n.gcid, n.size);
            }
        }
    }

    private static int joined(Group g) {
        int n = 0;
        for (String[] m : g.members.values()) {
            n += m[0].equals("3") ? 1 : 0;
        }
        return n;
    }

    private long folderSize(Group g) {
        long t = 0;
        for (Map.Entry<String, Node> e : g.owner.tree.entrySet()) {
            t += e.getKey().startsWith(g.path + "/") && !e.getValue().dir ? e.getValue().size : 0;
        }
        return t;
    }

    Group shareOf(User owner, String path) {
        for (Group g : groups.values()) {
            if (g.owner == owner && g.path.equals(path)) {
                return g;
            }
        }
        return null;
    }

    /** {owner, owner's path, group or null} for path as u sees it: joined group folders are mounted at "/" + their name. */
    Object[] resolve(User u, String path) {
        int k = path.indexOf('/', 1);
        String top = k < 0 ? path : path.substring(0, k);
        if (!path.equals("/") && !u.tree.containsKey(top)) {
            for (Group g : groups.values()) {
                String[] m = g.members.get(u.name);
                String mount = "/" + g.path.substring(g.path.lastIndexOf('/') + 1);
                if (g.owner != u && m != null && m[0].equals("3")) {
                    for (String at : new String[]{mount, g.path}) {
                        if (path.equals(at) || path.startsWith(at + "/")) {
                            return new Object[]{g.owner, g.path + path.substring(at.length()), g, m[1]};
                        }
                    }
                }
            }
        }
        return new Object[]{u, path, null, "1"};
    }

    /** Group folders u has joined, as rows of u's root listing. */
    List<Object> mounts(User u) {
        List<Object> l = new ArrayList<Object>();
        for (Group g : groups.values()) {
            String[] m = g.members.get(u.name);
            Node n = g.owner.tree.get(g.path);
            if (g.owner != u && m != null && m[0].equals("3") && n != null) {
                l.add(StubServer.row(g.path.substring(g.path.lastIndexOf('/') + 1), n, g.nsid, m[1].equals("3") ? 0 : 1));
            }
        }
        return l;
    }

    /** True when file n of owner o lies in a group folder that u has joined. */
    boolean sharedWith(User u, User o, Node n) {
        for (Group g : groups.values()) {
            String[] m = g.members.get(u.name);
            if (g.owner == o && m != null && m[0].equals("3")) {
                for (Map.Entry<String, Node> e : o.tree.entrySet()) {
                    if (e.getValue() == n && e.getKey().startsWith(g.path + "/")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The owner deleted path: groups on it or below end. */
    void removed(User u, String path) {
        groups.values().removeIf(g -> g.owner == u && (g.path.equals(path) || g.path.startsWith(path + "/")));
    }

    void moved(User u, String from, String to) {
        for (Group g : groups.values()) {
            if (g.owner == u && (g.path.equals(from) || g.path.startsWith(from + "/"))) {
                g.path = to + g.path.substring(from.length());
            }
        }
    }

    // ---- plain GETs

    String get(String path, Map<String, String> q) {
        synchronized (s) {
            if (path.endsWith("websms.php")) {
                return Json.write(Json.map("status", sms(q)));
            }
            if (path.endsWith("sharegroup.php")) {
                return web(q);
            }
            if (path.endsWith("/interface.php") && q.containsKey("url")) {
                return s.url() + "/s/" + StubServer.md5(q.get("url")).substring(0, 8).toLowerCase();
            }
            if (path.endsWith("/attribute")) {
                return Json.write(s.session(q.get("uid"), q.get("sid")) == null ? err(10302) : Json.map("ERRNO", 0, "ATTRIBUTE", new Object[0]));
            }
            return null;
        }
    }

    private int sms(Map<String, String> q) {
        String act = q.get("act"), phone = q.get("phone");
        if ("invite".equals(act)) {
            s.posts.add("websms " + q);
            return 0;
        }
        if (phone == null || !phone.matches("\\d{11}")) {
            return 1;
        }
        String sign = StubServer.md5(phone + q.get("busitype") + Integer.parseInt(phone.substring(3)) % 4831);
        if (!sign.equalsIgnoreCase(q.get("sign"))) {
            return 1;
        }
        if ("send".equals(act)) {
            s.sms.put(phone, String.valueOf(100000 + s.random.nextInt(900000)));
            return 0;
        }
        String code = s.sms.get(phone);
        return code == null ? 5 : code.equals(q.get("code")) ? 0 : 2;
    }

    private String web(Map<String, String> q) {
        User u = s.session(q.get("uid"), q.get("sid"));
        Group g = groups.get(q.get("ShareId"));
        String[] me = g == null || u == null ? null : g.members.get(u.name);
        if (me == null || !me[0].equals("3")) {
            return Json.write(Json.map("Ret", "0", "res", u == null ? "session invalid" : "no such group"));
        }
        boolean creator = me[1].equals("1");
        String m = q.get("m");
        if ("setAllowInvite".equals(m) && creator) {
            g.invite = "1".equals(q.get("Value"));
            return Json.write(Json.map("Ret", "1"));
        }
        if ("cancelSGL".equals(m) && creator) {
            g.links.values().remove(q.get("Link"));
            return Json.write(Json.map("Ret", "1"));
        }
        if ("openSGL".equals(m)) {
            String type = q.get("Type");
            if ("3".equals(type) ? !g.invite : !creator) {
                return Json.write(Json.map("Ret", "0", "res", "no right"));
            }
            String link = g.links.get(type);
            if (link == null && ("3".equals(type) || "1".equals(q.get("ForceNew")))) {
                link = s.url() + "/sg/" + g.nsid + "/" + StubServer.md5(g.nsid + type + s.random.nextLong()).substring(0, 10).toLowerCase();
                g.links.put(type, link);
            }
            return Json.write(link == null ? Json.map("Ret", "0", "res", "no link") : Json.map("Ret", "1", "Res", Json.map("Link", link)));
        }
        return Json.write(Json.map("Ret", "0", "res", "no right"));
    }

    // ---- non-JSON POSTs: e-mail share and the third-party stand-ins

    String form(String path, String body, String type) {
        synchronized (s) {
            Map<String, String> f = type != null && type.startsWith("multipart/") ? multipart(body, type) : StubServer.query(body);
            if (path.startsWith("/share")) {
                User u = s.session(f.get("uid"), f.get("sid"));
                boolean known = false;
                for (User o : s.users.values()) {
                    for (Node n : u == null ? new ArrayList<Node>() : o.tree.values()) {
                        known |= o == u && n.gcid.equalsIgnoreCase(f.get("gcid"));
                    }
                }
                if (known && f.get("maillist") != null && f.get("maillist").length() > 0) {
                    s.posts.add("share " + body);
                    return Json.write(Json.map("Ret", 10000));
                }
                return Json.write(Json.map("Ret", u == null ? 10302 : 10601));
            }
            String token = f.get("access_token");
            boolean ok = token != null && token.length() > 0;
            if (ok) {
                s.posts.add(path + " " + f);
            }
            if (path.endsWith("/add_pic")) {
                return Json.write(Json.map("ret", ok ? 0 : 3, "msg", ok ? "ok" : "access token invalid"));
            }
            if (path.endsWith("/statuses/upload.json")) {
                return Json.write(ok ? Json.map("id", nextId++, "text", f.get("status"))
                        : Json.map("error", "invalid_access_token", "error_code", 21332));
            }
            if (path.endsWith("/restserver.do")) {
                return Json.write(ok ? Json.map("pid", nextId++, "aid", 0, "caption", f.get("caption"))
                        : Json.map("error_code", 2002, "error_msg", "invalid session key"));
            }
            if (path.endsWith("/oauth/token") && f.get("refresh_token") != null) {
                return Json.write(Json.map("access_token", "rr-" + (nextId++), "refresh_token", f.get("refresh_token"), "expires_in", 2592000));
            }
            return null;
        }
    }

    /** Text parts of a multipart body (file parts keep their raw text). */
    private static Map<String, String> multipart(String body, String type) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String b = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(java.util.regex.Pattern.quote(b))) {
            int h = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (h > 0 && n > 0 && n < h) {
                String v = part.substring(h + 4);
                m.put(part.substring(n + 6, part.indexOf('"', n + 6)), v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v);
            }
        }
        return m;
    }
}

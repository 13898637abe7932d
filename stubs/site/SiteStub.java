// STAND-IN: a small local replacement for the project's website (browser sign-in, account API,
// teams API, online plugin list) and for the team server. It is not the real service: accounts,
// tokens and the team live in memory only (gone when it stops); it listens on 127.0.0.1 only.
//
//   java stubs/site/SiteStub.java [--port 8801] [--team-port 25577] [--plugins stubs/site/plugins]
//
// Point the program at it with -Dvj.site=http://127.0.0.1:8801 (port 0 = any free port; the first
// line printed names the ports in use).
//
// Site (HTTP): GET /auth.html?desktop=1&callback=URL shows a one-field login form (any user name
// signs in); its POST sends the browser to URL?code=X. POST /api/auth.php {action:desktop_exchange,
// code} / {action:desktop_verify, token}; POST /api/teams.php {action:create|mine, deviceToken, ...};
// GET /api/plugins.php?action=list lists the folders under --plugins that hold jvl/codice.jvl, each
// served zipped at /plugins/<id>.zip; GET /extensions.html lists them for a browser. Failures answer
// 4xx with {ok:false,error}.
//
// Team server (TCP, one JSON object per line): HELLO with the team password -> WELCOME {members} or
// REJECT {reason}; then one reply per request (ERROR {message} on failure) for the requests the
// team session window sends, and the pushed events MEMBER_JOINED/LEFT, YOUR_ROLE_CHANGED, KICKED
// and SUSPENDED. It hosts the one team created through the site (a new create by its owner
// replaces it).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All mutable state is static and shared by the HTTP pool threads and by one thread per team
 * connection, so the maps and the team are only touched while holding LOCK.
 */
public class SiteStub {

    /** One lock guards all state below. */
    static final Object LOCK = new Object();
    /**
     * Each code trades for a token once, because desktop_exchange removes it; codes that are never
     * exchanged stay here until the process exits.
     */
    static final Map<String, String> codes = new HashMap<>();    // one-use code -> user name
    /**
     * Tokens are never removed, so a token keeps working for the whole run; keys are 32 hex
     * characters, so the string "null" that a missing token turns into never matches.
     */
    static final Map<String, String> tokens = new HashMap<>();   // device token -> user name
    /**
     * Null until the first create; a later create by the same owner puts a new Team here, and team
     * connections compare the Team they joined to this field by identity to notice the swap.
     */
    static Team team;
    /**
     * Both are read back after binding, so they hold the real ports even when 0 was asked for;
     * download URLs and teamInfo use them.
     */
    static int sitePort, teamPort;
    static File pluginsDir;
    /**
     * Start time for uptimeMs in GET_SERVER_STATS.
     */
    static final long STARTED = System.currentTimeMillis();
    static final SecureRandom RND = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = 8801, tPort = 25577;
        String plugins = "stubs/site/plugins";
        // Options are read in pairs, so a final option with no value is ignored without error; for
        // example --port 0 --team-port sets only the site port to 0.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--team-port" -> tPort = Integer.parseInt(args[i + 1]);
                case "--plugins" -> plugins = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        pluginsDir = new File(plugins);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // The team socket is bound first, so a taken team port aborts startup before the site
        // starts; backlog 50, loopback only.
        ServerSocket teamSocket = new ServerSocket(tPort, 50, lo);
        teamPort = teamSocket.getLocalPort();
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", SiteStub::site);
        // Without an executor HttpServer handles requests on its dispatcher thread; the cached
        // pool lets a slow zip download run beside sign-in calls.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // With --port 0 the bound port is only known after start, which is why the printed line
        // comes after this.
        sitePort = http.getAddress().getPort();
        System.out.println("SiteStub site http://127.0.0.1:" + sitePort + " team 127.0.0.1:" + teamPort);
        // Flushing makes the line visible at once even when stdout is a pipe with block buffering.
        System.out.flush();
        // The main thread never leaves this loop; each accepted socket gets its own thread running
        // serve, which blocks on readLine for the life of the connection.
        while (true) {
            Socket s = teamSocket.accept();
            new Thread(() -> serve(s), "team-conn").start();
        }
    }

    /** A failure answered as {ok:false,error} with an HTTP status, or as ERROR on the team line. */
    static final class Fail extends RuntimeException {
        /**
         * HTTP status used by site; on the team line serve sends only the message, so the status
         * there is never seen.
         */
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    // ── Site ─────────────────────────────────────────────────────────────────

    static void site(HttpExchange ex) throws IOException {
        try {
            // Routes by exact path and ignores the query, so /api/plugins.php lists plugins
            // whatever its action parameter. For /plugins/<id>.zip the id is the path minus the
            // 9-character "/plugins/" prefix and the 4-character ".zip" suffix, so
            // "/plugins/demo.zip" gives "demo".
            String path = ex.getRequestURI().getPath();
            if (path.equals("/auth.html")) authPage(ex);
            else if (path.equals("/api/auth.php")) json(ex, 200, m("ok", true, "data", auth(jsonBody(ex))));
            else if (path.equals("/api/teams.php")) json(ex, 200, m("ok", true, "data", teams(jsonBody(ex))));
            else if (path.equals("/api/plugins.php")) json(ex, 200, m("ok", true, "data", pluginList()));
            else if (path.equals("/") || path.equals("/extensions.html")) extensionsPage(ex);
            else if (path.startsWith("/plugins/") && path.endsWith(".zip")) pluginZip(ex, path.substring(9, path.length() - 4));
            else throw new Fail(404, "Not found");
        } catch (Fail f) {
            // Fail must be caught before RuntimeException since it is one; its own status and
            // message are kept here.
            json(ex, f.status, m("ok", false, "error", f.getMessage()));
        } catch (RuntimeException e) {
            // Other runtime errors, such as a ClassCastException from a non-string JSON key or a
            // parse that runs off the end of the body, become 400s; a null message is sent as the
            // text "null". IOExceptions are not caught and leave through the finally.
            json(ex, 400, m("ok", false, "error", String.valueOf(e.getMessage())));
        } finally {
            // Runs on every path, including an uncaught IOException, so the exchange is always
            // closed.
            ex.close();
        }
    }

    static void authPage(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            // On POST the query is dropped and the body is used, so a failed POST re-renders the
            // form with the callback from its hidden field.
            q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = q.getOrDefault("username", "").trim();
            String callback = q.getOrDefault("callback", "");
            // A blank user name or missing callback is not an error: it falls through and shows
            // the form again.
            if (!user.isEmpty() && !callback.isEmpty()) {
                String code = random();
                synchronized (LOCK) { codes.put(code, user); }
                // The code is appended with ? or & depending on whether the callback already has a
                // query: "/done" gives "/done?code=…" and "/done?s=1" gives "/done?s=1&code=…".
                // The code is hex, so it needs no URL encoding.
                ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "code=" + code);
                // Length -1 means the 302 has no body.
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        // Escaped once here and used in both the hidden field and the Cancel link.
        String cb = esc(q.getOrDefault("callback", ""));
        html(ex, "<h2>Sign in (stand-in)</h2>"
                + "<form method=\"post\" action=\"/auth.html\">"
                + "<input type=\"hidden\" name=\"callback\" value=\"" + cb + "\">"
                + "<label>User name <input name=\"username\" autofocus></label> "
                + "<button type=\"submit\">Sign in</button></form>"
                + (cb.isEmpty() ? "" : "<p><a href=\"" + cb + "\">Cancel</a></p>"));
    }

    static Object auth(Map<String, Object> req) {
        // The whole action runs under LOCK because codes and tokens are plain HashMaps shared with
        // the other request threads.
        synchronized (LOCK) {
            switch (String.valueOf(req.get("action"))) {
                case "desktop_exchange" -> {
                    // remove makes a second exchange of the same code fail with 401; a missing
                    // code turns into the string "null", which is never a key.
                    String user = codes.remove(String.valueOf(req.get("code")));
                    if (user == null) throw new Fail(401, "Unknown or used code");
                    // Each successful exchange mints a new token; earlier tokens of the same user
                    // stay valid.
                    String token = random();
                    tokens.put(token, user);
                    return m("deviceToken", token, "username", user, "email", email(user));
                }
                case "desktop_verify" -> {
                    String user = account(req.get("token"));
                    return m("username", user, "email", email(user));
                }
                default -> throw new Fail(400, "Unknown action");
            }
        }
    }

    static Object teams(Map<String, Object> req) {
        synchronized (LOCK) {
            // The token is checked before the action, so even an unknown action from a signed-out
            // caller answers 401, not 400.
            String user = account(req.get("deviceToken"));
            switch (String.valueOf(req.get("action"))) {
                case "create" -> {
                    // Missing fields read as "" through str, so they fail the length checks; the
                    // name is trimmed but the password is not, so "  ab " is a too-short name
                    // while "  ab" passes as a password.
                    String name = str(req.get("name")).trim(), pw = str(req.get("password"));
                    if (name.length() < 3) throw new Fail(400, "Team name too short");
                    if (pw.length() < 4) throw new Fail(400, "Password too short");
                    // Only one team exists: another user's create gets 409, while the owner's
                    // create replaces the team below.
                    if (team != null && !team.owner.equals(user))
                        throw new Fail(409, "This stand-in hosts one team; restart it for another");
                    // Closing the old sockets ends each old reader thread; their cleanup waits for
                    // LOCK, then removes them from the old Team, so their MEMBER_LEFT messages
                    // reach only old connections. A request already read from an old session gets
                    // the "The team was replaced" ERROR.
                    if (team != null) for (Conn c : new ArrayList<>(team.online.values())) c.close();
                    // The new Team starts over with only its owner as member, the two built-in
                    // roles and no projects or sub-teams.
                    team = new Team(name, str(req.get("description")), pw, user);
                    return teamInfo();
                }
                case "mine" -> {
                    // A caller who owns no team gets data null, not an error.
                    return team != null && team.owner.equals(user) ? teamInfo() : null;
                }
                default -> throw new Fail(400, "Unknown action");
            }
        }
    }

    static Map<String, Object> teamInfo() {
        // Callers must have checked that team is non-null; the host is always loopback and the
        // port is the bound team port.
        return m("name", team.name, "status", "active", "hostIp", "127.0.0.1", "hostPort", teamPort);
    }

    /** The account a token belongs to; an unknown token fails. */
    static String account(Object token) {
        // Callers hold LOCK since tokens is shared; String.valueOf turns a missing token into
        // "null", which no token equals.
        String user = tokens.get(String.valueOf(token));
        if (user == null) throw new Fail(401, "Not signed in");
        return user;
    }

    static String email(String user) {
        // Lower-cases and replaces every character outside a-z, 0-9, dot, underscore and hyphen
        // with an underscore before a fixed domain, so "Ann Lee" gives "ann_lee@…"; "ann lee" and
        // "ann_lee" share an address.
        return user.toLowerCase().replaceAll("[^a-z0-9._-]", "_") + "@example.com";
    }

    static List<Object> pluginList() throws IOException {
        List<Object> out = new ArrayList<>();
        // listFiles gives null when the folder is missing or not a directory, and the list is then
        // simply empty.
        File[] dirs = pluginsDir.listFiles(File::isDirectory);
        if (dirs == null) return out;
        // Sorting by path keeps the list order stable between calls.
        java.util.Arrays.sort(dirs);
        for (File d : dirs) {
            File jvl = new File(d, "jvl/codice.jvl");
            if (!jvl.isFile()) continue;
            // Id and name default to the folder name, description and version to "".
            Map<String, Object> p = m("id", d.getName(), "name", d.getName(), "description", "", "version", "",
                    "downloadUrl", "http://127.0.0.1:" + sitePort + "/plugins/" + d.getName() + ".zip");
            // Every line is scanned, not only a header; a line must start exactly with "//
            // @name:", "// @description:" or "// @version:", and a later match overrides an
            // earlier one. A file that is not valid UTF-8 makes readAllLines throw an IOException,
            // which site does not turn into a JSON error.
            for (String line : Files.readAllLines(jvl.toPath(), StandardCharsets.UTF_8)) {
                for (String key : new String[]{"name", "description", "version"}) {
                    String tag = "// @" + key + ":";
                    if (line.startsWith(tag)) p.put(key, line.substring(tag.length()).trim());
                }
            }
            out.add(p);
        }
        return out;
    }

    static void pluginZip(HttpExchange ex, String id) throws IOException {
        Path root = new File(pluginsDir, id).toPath();
        // Ids with a slash or ".." are refused, and a folder without jvl/codice.jvl is a 404, as
        // in pluginList.
        if (id.contains("/") || id.contains("..") || !Files.isRegularFile(root.resolve("jvl/codice.jvl")))
            throw new Fail(404, "No such plugin");
        // The zip is built fully in memory first, so its length is known for sendResponseHeaders
        // and a read error fails before any status is sent.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            // The cast turns the stream into an Iterable for the for-each; sorting gives the same
            // entry order on every download, and only regular files get entries, so empty folders
            // are left out.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to the plugin folder with forward slashes, for example
                // "jvl/codice.jvl".
                zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        // Headers must be set before send calls sendResponseHeaders.
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        send(ex, 200, bytes.toByteArray());
    }

    static void extensionsPage(HttpExchange ex) throws IOException {
        // Also served at "/"; every field is escaped since folder names and header values go into
        // HTML.
        StringBuilder sb = new StringBuilder("<h2>Extensions (stand-in)</h2><ul>");
        for (Object o : pluginList()) {
            Map<?, ?> p = (Map<?, ?>) o;
            sb.append("<li><a href=\"").append(esc(str(p.get("downloadUrl")))).append("\">")
              .append(esc(str(p.get("name")))).append("</a> ").append(esc(str(p.get("version"))))
              .append(" — ").append(esc(str(p.get("description")))).append("</li>");
        }
        html(ex, sb.append("</ul>").toString());
    }

    // ── Team server ──────────────────────────────────────────────────────────

    static final class Team {
        /**
         * Fields are read and written only under LOCK; name, description and icon change through
         * UPDATE_TEAM_SETTINGS, while password and owner are fixed for the Team's life.
         */
        String name, description, icon = "";
        final String password, owner;
        /**
         * The built-in owner and member roles come first, then created ones in creation order.
         */
        final List<Map<String, Object>> roles = new ArrayList<>();
        /**
         * Keyed by user name in join order; a kick removes the entry, so the same name can later
         * join again as a plain member.
         */
        final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
        final List<Map<String, Object>> subTeams = new ArrayList<>();
        final List<Map<String, Object>> projects = new ArrayList<>();
        /**
         * Live sessions by user name; hello refuses a second session under a name already here.
         */
        final Map<String, Conn> online = new LinkedHashMap<>();
        /**
         * One counter for projects, sub-teams and roles, so ids never repeat within a Team and
         * carry a kind prefix: "p1", then "s2", then "r3".
         */
        int nextId = 1;

        Team(String name, String description, String password, String owner) {
            this.name = name;
            this.description = description;
            this.password = password;
            this.owner = owner;
            // The owner role has every permission; the member role differs only in admin being
            // false. Both are undeletable, and only the member role can be renamed.
            roles.add(m("id", "owner", "name", "Owner", "undeletable", true, "unrenamable", true,
                    "permissions", perms(true, true, true, true)));
            roles.add(m("id", "member", "name", "Member", "undeletable", true, "unrenamable", false,
                    "permissions", perms(true, false, true, true)));
            // The owner is a member from the start, so a HELLO with the owner's name finds an
            // existing entry.
            addMember(owner, email(owner), "owner");
        }

        void addMember(String user, String email, String roleId) {
            // put replaces an existing entry, which would reset its role and suspension; callers
            // only add names that are absent.
            members.put(user, m("username", user, "email", email, "roleId", roleId, "suspended", false,
                    "reason", "", "teamNickname", user, "teamIcon", "", "teamDescription", ""));
        }
    }

    static Map<String, Object> perms(boolean createProject, boolean admin, boolean subTeamList, boolean modifyAccount) {
        // createProjectMax null means no limit; subTeamAccess lists sub-team ids the role may
        // enter without joining. Fresh lists on every call keep roles from sharing them.
        return m("createProject", createProject, "createProjectMax", null, "subTeamAccess", new ArrayList<>(),
                "admin", admin, "accessProjectsOfRoles", new ArrayList<>(),
                "subTeamListVisible", subTeamList, "modifyAccount", modifyAccount);
    }

    /**
     * One team session: user stays null until hello admits it; send is called from the reader
     * thread for replies and from other threads for pushes.
     */
    static final class Conn {
        final Socket socket;
        final OutputStream out;
        String user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /**
         * synchronized keeps lines from two threads from interleaving; replies are sent outside
         * LOCK, so LOCK alone does not order them. A write error is dropped, and the closed socket
         * ends the reader loop instead.
         */
        synchronized void send(Map<String, Object> msg) {
            try {
                out.write((encode(msg) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
                // the reader side notices the drop
            }
        }

        void close() {
            // Closing the socket makes the blocked readLine in that connection's serve thread
            // fail, which runs its cleanup.
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    static void serve(Socket s) {
        // The first line must be a HELLO; every later line is one request answered by exactly one
        // reply, in order.
        Conn c = null;
        Team joined = null;
        // try-with-resources closes the socket on every exit, including right after a REJECT.
        try (s) {
            c = new Conn(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            // Null means the client closed before sending anything.
            if (line == null) return;
            synchronized (LOCK) {
                // A first line that is not a JSON object throws out to the catch below, so the
                // client gets no REJECT, only a closed socket.
                String reject = hello(c, asMap(parse(line)));
                if (reject != null) {
                    c.send(m("type", "REJECT", "reason", reject));
                    return;
                }
                // Recorded under the same lock as hello, so it is exactly the Team that admitted
                // this connection.
                joined = team;
            }
            while ((line = in.readLine()) != null) {
                Map<String, Object> reply;
                synchronized (LOCK) {
                    try {
                        // A session from a replaced Team gets only this ERROR until it
                        // disconnects; the 410 itself is never sent.
                        if (team != joined) throw new Fail(410, "The team was replaced");
                        reply = handle(c.user, asMap(parse(line)));
                    } catch (RuntimeException e) {
                        // Bad JSON and refused requests become ERROR replies and the connection
                        // stays open.
                        reply = m("type", "ERROR", "message", String.valueOf(e.getMessage()));
                    }
                }
                // Sent after LOCK is released so a slow client does not stall other connections.
                c.send(reply);
            }
        } catch (IOException | RuntimeException ignored) {
            // connection dropped or bad HELLO
        } finally {
            // joined is set only after a successful hello, so c and c.user are non-null here.
            if (joined != null) synchronized (LOCK) {
                // Removes and announces the entry only if it still maps to this connection;
                // MEMBER_LEFT is broadcast after removal, so the leaver does not get it.
                if (joined.online.get(c.user) == c) {
                    joined.online.remove(c.user);
                    broadcast(joined, m("type", "MEMBER_LEFT", "username", c.user));
                }
            }
        }
    }

    /** Null when admitted (WELCOME sent), else the REJECT reason. */
    static String hello(Conn c, Map<String, Object> h) {
        // Caller holds LOCK. Checks run in order and the first failure is the reason: HELLO type,
        // a hosted team, the team password, a non-blank name, owner identity, no live session
        // under the name, then suspension.
        if (!"HELLO".equals(h.get("type"))) return "HELLO expected";
        if (team == null) return "No team is hosted here yet";
        if (!team.password.equals(str(h.get("password")))) return "Wrong team password";
        String user = str(h.get("username")).trim();
        if (user.isEmpty()) return "Missing user name";
        // acct is null for an unknown token; only the owner's name needs a matching one, anyone
        // else joins under any free name.
        String acct = tokens.get(str(h.get("deviceToken")));
        if (user.equals(team.owner) && !user.equals(acct)) return "That name belongs to the team owner";
        if (team.online.containsKey(user)) return "Already connected with that name";
        Map<String, Object> mem = team.members.get(user);
        // A suspension with no until is permanent; one whose until has passed is lifted here and
        // the join goes on. A one-day suspension set at time T rejects until T + 86,400,000 ms.
        if (mem != null && Boolean.TRUE.equals(mem.get("suspended"))) {
            Object until = mem.get("until");
            // until is the Long stored by SUSPEND_MEMBER.
            if (until == null || System.currentTimeMillis() < (Long) until) return "Suspended: " + mem.get("reason");
            mem.put("suspended", false);
        }
        // New names, including kicked members coming back with the password, join with the member
        // role; the email is derived when the token proves the name, else taken from the HELLO.
        if (mem == null) team.addMember(user, user.equals(acct) ? email(user) : str(h.get("email")), "member");
        // Broadcast before the newcomer is added to online, so everyone else gets MEMBER_JOINED
        // but the newcomer does not; its WELCOME list includes itself.
        broadcast(team, m("type", "MEMBER_JOINED", "username", user));
        c.user = user;
        team.online.put(user, c);
        c.send(m("type", "WELCOME", "members", new ArrayList<>(team.online.keySet())));
        return null;
    }

    /**
     * Caller holds LOCK and has checked the Team was not replaced. Membership, role and
     * permissions are looked up fresh on every request, so kicks, role changes and role edits
     * apply from the next request. The owner passes every permission check, and admin makes a
     * member a manager. A permission missing from the map, as after EDIT_ROLE with a partial map,
     * reads as false.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> handle(String user, Map<String, Object> req) {
        Team t = team;
        Map<String, Object> me = t.members.get(user);
        if (me == null) throw new Fail(403, "No longer a member");
        Map<String, Object> role = role(t, str(me.get("roleId")));
        Map<String, Object> perms = asMap(role.get("permissions"));
        boolean owner = user.equals(t.owner);
        boolean manager = owner || Boolean.TRUE.equals(perms.get("admin"));
        String type = str(req.get("type"));
        switch (type) {
            case "GET_BOOTSTRAP":
                return ok(type, "teamName", t.name, "teamDescription", t.description, "teamIcon", t.icon,
                        "roleName", role.get("name"), "isOwner", owner, "permissions", perms);
            case "LIST_PROJECTS": {
                List<Object> out = new ArrayList<>();
                // Objects.equals lets a missing subTeamId match projects created without one, so a
                // request without it lists only those.
                for (Map<String, Object> p : t.projects) if (Objects.equals(p.get("subTeamId"), req.get("subTeamId"))) out.add(p);
                return ok(type, "projects", out);
            }
            case "CREATE_PROJECT": {
                String name = nonBlank(req.get("name"));
                if (!owner && !Boolean.TRUE.equals(perms.get("createProject"))) throw new Fail(403, "Not allowed to create projects");
                Object max = perms.get("createProjectMax");
                // The limit counts the caller's projects across all sub-teams: with
                // createProjectMax 2 and two owned projects, a third is refused. A non-number,
                // such as null, means no limit.
                if (!owner && max instanceof Number n
                        && t.projects.stream().filter(p -> user.equals(p.get("ownerUsername"))).count() >= n.longValue())
                    throw new Fail(403, "Project limit reached (" + n + ")");
                Object sid = req.get("subTeamId");
                if (sid != null) {
                    Map<String, Object> st = subTeam(t, sid);
                    // Managers, sub-team members and roles whose subTeamAccess holds the id may
                    // create there; an unknown id is already a 404 from subTeam.
                    if (!manager && !((List<?>) st.get("members")).contains(user) && !asList(perms.get("subTeamAccess")).contains(sid))
                        throw new Fail(403, "Not in that sub-team");
                }
                Map<String, Object> p = m("id", "p" + t.nextId++, "name", name, "ownerUsername", user, "subTeamId", sid);
                t.projects.add(p);
                return ok(type, "project", p);
            }
            case "GET_MY_ACCOUNT":
                return ok(type, "username", user, "email", me.get("email"), "teamNickname", me.get("teamNickname"),
                        "teamIcon", me.get("teamIcon"), "teamDescription", me.get("teamDescription"));
            case "UPDATE_MY_ACCOUNT":
                if (!owner && !Boolean.TRUE.equals(perms.get("modifyAccount"))) throw new Fail(403, "Not allowed to edit the account");
                // All three fields are overwritten, so one left out of the request becomes "".
                for (String k : new String[]{"teamNickname", "teamIcon", "teamDescription"}) me.put(k, str(req.get(k)));
                return ok(type);
            case "LIST_SUBTEAMS": {
                if (!manager && !Boolean.TRUE.equals(perms.get("subTeamListVisible"))) throw new Fail(403, "Not allowed to see sub-teams");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> st : t.subTeams) {
                    // The sub-team password is never returned, only whether one is set.
                    out.add(m("id", st.get("id"), "name", st.get("name"),
                            "joined", ((List<?>) st.get("members")).contains(user),
                            "canEnterDirect", manager || asList(perms.get("subTeamAccess")).contains(st.get("id")),
                            "hasPassword", !str(st.get("password")).isEmpty(),
                            "pendingApproval", ((List<?>) st.get("pending")).contains(user)));
                }
                return ok(type, "subTeams", out);
            }
            case "CREATE_SUBTEAM": {
                requireManager(manager);
                // The creator becomes the first member; an empty password turns off password joins
                // for that sub-team.
                Map<String, Object> st = m("id", "s" + t.nextId++, "name", nonBlank(req.get("name")),
                        "password", str(req.get("password")), "members", new ArrayList<>(List.of(user)), "pending", new ArrayList<>());
                t.subTeams.add(st);
                return ok(type, "subTeam", m("id", st.get("id"), "name", st.get("name")));
            }
            case "JOIN_SUBTEAM_PASSWORD": {
                Map<String, Object> st = subTeam(t, req.get("subTeamId"));
                // Wrong and empty passwords both fail, so a sub-team created without one cannot be
                // joined this way. A successful join clears any pending request and adds no
                // duplicate member.
                if (str(st.get("password")).isEmpty() || !str(st.get("password")).equals(str(req.get("password"))))
                    throw new Fail(403, "Wrong sub-team password");
                ((List<Object>) st.get("pending")).remove(user);
                if (!((List<?>) st.get("members")).contains(user)) ((List<Object>) st.get("members")).add(user);
                return ok(type);
            }
            case "REQUEST_JOIN_SUBTEAM": {
                Map<String, Object> st = subTeam(t, req.get("subTeamId"));
                // A repeated request is ignored rather than listed twice.
                if (!((List<?>) st.get("pending")).contains(user)) ((List<Object>) st.get("pending")).add(user);
                return ok(type);
            }
            case "LIST_ROLES":
                return ok(type, "roles", t.roles);
            case "CREATE_ROLE": {
                requireManager(manager);
                // New roles start with every permission false and can be deleted and renamed.
                Map<String, Object> r = m("id", "r" + t.nextId++, "name", nonBlank(req.get("name")),
                        "undeletable", false, "unrenamable", false, "permissions", perms(false, false, false, false));
                t.roles.add(r);
                return ok(type, "role", r);
            }
            case "DELETE_ROLE": {
                requireManager(manager);
                Map<String, Object> r = role(t, str(req.get("roleId")));
                // Only the built-in roles are undeletable, so only created roles can go.
                if (Boolean.TRUE.equals(r.get("undeletable"))) throw new Fail(403, "This role cannot be deleted");
                t.roles.remove(r);
                // Members of the deleted role fall back to "member" without a YOUR_ROLE_CHANGED
                // push.
                for (Map<String, Object> mem : t.members.values()) if (r.get("id").equals(mem.get("roleId"))) mem.put("roleId", "member");
                return ok(type);
            }
            case "EDIT_ROLE": {
                requireManager(manager);
                Map<String, Object> r = role(t, str(req.get("roleId")));
                // The permission map is replaced whole, not merged, and a non-map value is
                // ignored; the name changes only when the key is present and the role is
                // renamable.
                if (req.get("permissions") instanceof Map) r.put("permissions", req.get("permissions"));
                if (req.containsKey("name") && !Boolean.TRUE.equals(r.get("unrenamable"))) r.put("name", nonBlank(req.get("name")));
                return ok(type, "role", r);
            }
            case "LIST_MEMBERS": {
                requireManager(manager);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> mem : t.members.values()) {
                    out.add(m("username", mem.get("username"), "roleId", mem.get("roleId"),
                            "online", t.online.containsKey(str(mem.get("username"))), "suspended", mem.get("suspended")));
                }
                return ok(type, "members", out);
            }
            case "ASSIGN_ROLE": {
                Map<String, Object> target = target(t, user, manager, req);
                Map<String, Object> r = role(t, str(req.get("roleId")));
                // No one can be made owner; the target gets YOUR_ROLE_CHANGED if online.
                if ("owner".equals(r.get("id"))) throw new Fail(403, "The owner role cannot be assigned");
                target.put("roleId", r.get("id"));
                Conn c = t.online.get(str(target.get("username")));
                if (c != null) c.send(m("type", "YOUR_ROLE_CHANGED", "roleId", r.get("id"), "roleName", r.get("name")));
                return ok(type);
            }
            case "KICK_MEMBER": {
                Map<String, Object> target = target(t, user, manager, req);
                // Membership is removed at once; the closed socket then makes that session's serve
                // thread drop it from online and broadcast MEMBER_LEFT.
                t.members.remove(str(target.get("username")));
                Conn c = t.online.get(str(target.get("username")));
                if (c != null) {
                    c.send(m("type", "KICKED", "by", user));
                    c.close();
                }
                return ok(type);
            }
            case "SUSPEND_MEMBER": {
                Map<String, Object> target = target(t, user, manager, req);
                Object d = req.get("duration");
                target.put("suspended", true);
                target.put("reason", str(req.get("reason")));
                // duration is in days: 3 gives now + 259,200,000 ms, and 1.5 is cut to one day by
                // longValue. A missing or non-numeric duration stores null, a suspension that
                // lasts until UNSUSPEND_MEMBER.
                target.put("until", d instanceof Number n ? System.currentTimeMillis() + n.longValue() * 86_400_000L : null);
                Conn c = t.online.get(str(target.get("username")));
                if (c != null) {
                    // The client gets the duration exactly as sent, before the socket is closed.
                    c.send(m("type", "SUSPENDED", "reason", str(req.get("reason")), "duration", d));
                    c.close();
                }
                return ok(type);
            }
            case "UNSUSPEND_MEMBER":
                // Only the flag is cleared; reason and until stay, but hello ignores them once
                // suspended is false.
                target(t, user, manager, req).put("suspended", false);
                return ok(type);
            case "UPDATE_TEAM_SETTINGS":
                requireManager(manager);
                // nonBlank runs first, so a blank teamName changes nothing; a missing icon or
                // description becomes "".
                t.name = nonBlank(req.get("teamName"));
                t.icon = str(req.get("teamIcon"));
                t.description = str(req.get("teamDescription"));
                return ok(type);
            case "GET_SERVER_STATS": {
                Runtime rt = Runtime.getRuntime();
                // Shifting by 20 turns bytes into MiB, for example 268,435,456 bytes into 256.
                return ok(type, "uptimeMs", System.currentTimeMillis() - STARTED,
                        "memoryUsedMb", (rt.totalMemory() - rt.freeMemory()) >> 20, "memoryMaxMb", rt.maxMemory() >> 20,
                        "onlineCount", t.online.size());
            }
            default:
                // Reaches the client as an ERROR reply through serve.
                throw new Fail(400, "Unknown request " + type);
        }
    }

    static Map<String, Object> ok(String type, Object... kv) {
        Map<String, Object> r = m(kv);
        // Reply types add _OK to the request type, so LIST_ROLES gives LIST_ROLES_OK; the type is
        // put last, so it wins over any type key in kv.
        r.put("type", type + "_OK");
        return r;
    }

    static void requireManager(boolean manager) {
        if (!manager) throw new Fail(403, "Only the owner or an admin may do that");
    }

    /** The member a management request names; never the owner nor the caller. */
    static Map<String, Object> target(Team t, String user, boolean manager, Map<String, Object> req) {
        // Checks run as manager rights, then existence (404), then owner or self (403), so a
        // non-manager always gets 403 without learning whether the name exists.
        requireManager(manager);
        String name = str(req.get("username"));
        Map<String, Object> mem = t.members.get(name);
        if (mem == null) throw new Fail(404, "No such member");
        if (name.equals(t.owner) || name.equals(user)) throw new Fail(403, "Not on the owner or yourself");
        return mem;
    }

    static Map<String, Object> role(Team t, String id) {
        // A missing roleId reads as "" through str and matches no role.
        for (Map<String, Object> r : t.roles) if (r.get("id").equals(id)) return r;
        throw new Fail(404, "No such role");
    }

    static Map<String, Object> subTeam(Team t, Object id) {
        // The id is compared as sent: sub-team ids are strings such as "s2", so a JSON number or
        // null never matches and is a 404.
        for (Map<String, Object> st : t.subTeams) if (st.get("id").equals(id)) return st;
        throw new Fail(404, "No such sub-team");
    }

    static void broadcast(Team t, Map<String, Object> msg) {
        // Callers hold LOCK, so online cannot change during the loop; each send also takes its
        // Conn's own lock.
        for (Conn c : t.online.values()) c.send(msg);
    }

    // ── Small helpers: HTTP, forms, JSON ─────────────────────────────────────

    static String random() {
        // 16 random bytes become 32 lowercase hex digits; %02x prints a negative byte in its
        // two's-complement form, so -1 gives "ff".
        byte[] b = new byte[16];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Pairs go in order into a LinkedHashMap so JSON output keeps key order; an odd count
        // throws ArrayIndexOutOfBoundsException and a non-String key ClassCastException.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /**
     * Null gives "" rather than "null", unlike the String.valueOf calls in auth and account.
     */
    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static String nonBlank(Object o) {
        String s = str(o).trim();
        // Every caller gets the same "Name missing" message, whatever the field.
        if (s.isEmpty()) throw new Fail(400, "Name missing");
        return s;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new Fail(400, "JSON object expected");
        return (Map<String, Object>) o;
    }

    /**
     * Anything but a list, including null, reads as empty, so a missing subTeamAccess grants
     * nothing.
     */
    static List<?> asList(Object o) { return o instanceof List<?> l ? l : List.of(); }

    static String esc(String s) {
        // & is replaced first so the entities added after it are not escaped again: "<a&b>" gives
        // "&lt;a&amp;b&gt;". Single quotes are left alone; the attributes built here use double
        // quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null) return r;
        // Pairs with no '=' or an empty name are skipped, the first of repeated names wins
        // ("a=1&a=2" gives a=1), and URLDecoder turns + into a space; a bad % escape throws
        // IllegalArgumentException, which site answers with 400.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) r.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        // A GET takes its fields from the query, so every value is a string; any other method must
        // send a JSON object body.
        if ("GET".equals(ex.getRequestMethod())) return new HashMap<>(form(ex.getRequestURI().getRawQuery()));
        return asMap(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, encode(body).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, ("<!doctype html><html><body style=\"font-family:sans-serif\">" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        // The exact length is sent, and closing the body stream completes the response.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static String encode(Object v) {
        // Null, booleans and numbers are written bare, maps become objects with stringified keys,
        // any Iterable becomes an array, and everything else is written as a string with quote,
        // backslash and control characters escaped; non-ASCII is left as is.
        if (v == null) return "null";
        if (v instanceof Boolean || v instanceof Number) return String.valueOf(v);
        if (v instanceof Map<?, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A length above 1 means something follows the opening brace, so a comma goes
                // before every entry but the first.
                if (sb.length() > 1) sb.append(',');
                sb.append(encode(String.valueOf(e.getKey()))).append(':').append(encode(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Iterable<?> it) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : it) sb.append(sb.length() > 1 ? "," : "").append(encode(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : String.valueOf(v).toCharArray()) {
            // Characters below 0x20 use the four-hex-digit backslash-u form, so a tab is written
            // as backslash, u, 0009.
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static Object parse(String s) {
        // One-element array used as a cursor that value, ws and expect advance in place.
        int[] pos = {0};
        Object v = value(s, pos);
        ws(s, pos);
        // Trailing text after the value fails, so "{} x" is Bad JSON.
        if (pos[0] != s.length()) throw new Fail(400, "Bad JSON");
        return v;
    }

    static void ws(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    static Object value(String s, int[] p) {
        ws(s, p);
        // Recursive descent on the cursor. Only this check and expect look for the end of input;
        // other reads past it throw StringIndexOutOfBoundsException, for example for "{" alone,
        // which callers treat like Bad JSON: 400 on the site, ERROR or a dropped connection on the
        // team line.
        if (p[0] >= s.length()) throw new Fail(400, "Bad JSON");
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> r = new LinkedHashMap<>();
            p[0]++;
            ws(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return r; }
            while (true) {
                ws(s, p);
                // Keys are cast to String, so a non-string key such as {1:2} throws
                // ClassCastException.
                String k = (String) value(s, p);
                ws(s, p);
                expect(s, p, ':');
                r.put(k, value(s, p));
                ws(s, p);
                // The separator is consumed before it is checked: } ends the object, a comma loops
                // for the next pair, anything else fails.
                if (s.charAt(p[0]++) == '}') return r;
                if (s.charAt(p[0] - 1) != ',') throw new Fail(400, "Bad JSON");
            }
        }
        if (c == '[') {
            List<Object> r = new ArrayList<>();
            p[0]++;
            ws(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return r; }
            while (true) {
                r.add(value(s, p));
                ws(s, p);
                if (s.charAt(p[0]++) == ']') return r;
                if (s.charAt(p[0] - 1) != ',') throw new Fail(400, "Bad JSON");
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char ch = s.charAt(p[0]++);
                if (ch == '"') return sb.toString();
                if (ch != '\\') { sb.append(ch); continue; }
                char e = s.charAt(p[0]++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    // Exactly four hex digits follow the backslash-u; a surrogate pair comes out
                    // as two chars that together form the character.
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                    // Covers the quote, backslash and slash escapes; any other escaped character
                    // is kept as it is.
                    default -> sb.append(e);
                }
            }
        }
        for (String lit : new String[]{"true", "false", "null"}) {
            // Literals match by prefix, so "nullx" reads null and then fails at the next separator
            // or at parse's end check.
            if (s.startsWith(lit, p[0])) {
                p[0] += lit.length();
                return lit.equals("null") ? null : Boolean.valueOf(lit);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String num = s.substring(start, p[0]);
        if (num.isEmpty()) throw new Fail(400, "Bad JSON");
        // Plain integers become Long and all else Double: "86400" gives 86400L, while "1.5" and
        // "1e3" give doubles; a malformed run like "1-2" or an integer too big for a long throws
        // NumberFormatException.
        return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }

    static void expect(String s, int[] p, char c) {
        if (p[0] >= s.length() || s.charAt(p[0]++) != c) throw new Fail(400, "Bad JSON");
    }
}

/*
 * Runs a line-based JSON relay for collaborators who share one project folder. main merges
 * defaults, properties.yml and command-line options, may show a log window, and starts listening.
 * An accept thread gives each socket its own thread, which requires a HELLO, admits the client
 * through join, then passes every line to onMessage until the stream ends, when leave removes the
 * client. onMessage writes file changes into the project and updates the extension list before
 * relaying, all under the clients lock, so a WELCOME snapshot never interleaves with a change. A
 * small built-in JSON reader and writer handles the wire format.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * VisualJava Collaboration Server (JDK only, one file).
 *
 * Started by collab.ServerLauncher as
 * {@code java -cp <dir> server --port N --maxUsers N --project <dir> --autostart}, or from an
 * exported package as {@code java -jar server.jar} with properties.yml (port, maxUsers, project)
 * beside the jar. Without a display, or with --headless, it runs without a window and starts at
 * once; with a window it starts at once only with --autostart.
 *
 * Protocol: TCP, one JSON object per line. HELLO gets WELCOME (with the project's files) or
 * REJECT; every other message is relayed to the other clients with "user" added. File messages
 * are applied to the project folder first, so a later WELCOME is current.
 */
public class server {

    /**
     * Distinct user colours, handed out in this order by freeColor.
     */
    private static final String[] COLORS = {
        "#e6194b", "#3cb44b", "#4363d8", "#f58231", "#911eb4",
        "#42d4f4", "#f032e6", "#9a6324", "#469990", "#808000"
    };

    private final int port;
    private final int maxUsers;
    private final File project;
    private final boolean headless;

    /** Connected users by name; also the lock for every send and file change. */
    private final Map<String, Client> clients = new LinkedHashMap<>();
    /**
     * Installed extension ids in install order, sent in every WELCOME; only onMessage changes the
     * list, under the clients lock.
     */
    private final List<String> extensions = new ArrayList<>();
    /**
     * Null until start succeeds; start's null check keeps a second call from binding the port
     * again.
     */
    private ServerSocket serverSocket;
    /**
     * Created on the event thread by showWindow; stays null in headless mode.
     */
    private JTextArea logArea;

    private server(int port, int maxUsers, File project, boolean headless) {
        this.port = port;
        this.maxUsers = maxUsers;
        this.project = project;
        this.headless = headless;
    }

    public static void main(String[] args) throws Exception {
        File base = codeDir();
        // Defaults, overridden first by properties.yml and then by the command line.
        Map<String, String> cfg = new HashMap<>();
        cfg.put("port", "5599");
        cfg.put("maxUsers", "8");
        cfg.put("project", new File(base, "project").getPath());
        File props = new File(base, "properties.yml");
        if (props.isFile()) {
            for (String line : Files.readAllLines(props.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                int colon = t.indexOf(':');
                // Skips comment lines and lines without a key before a colon. Each line is split
                // at its first colon, so values may contain colons; for example, "port: 6000" sets
                // port to 6000.
                if (t.startsWith("#") || colon <= 0) continue;
                cfg.put(t.substring(0, colon).trim(), t.substring(colon + 1).trim());
            }
            // The project in properties.yml is relative to that file.
            File p = new File(cfg.get("project"));
            // For example, "project: data" resolves to the data folder beside the jar, while an
            // absolute path is kept as it is.
            cfg.put("project", (p.isAbsolute() ? p : new File(base, p.getPath())).getPath());
        }
        boolean autostart = false;
        // Having no display forces headless mode; --headless can also request it when a display
        // exists.
        boolean headless = GraphicsEnvironment.isHeadless();
        // Only the three value options take the next argument, and only when one follows; unknown
        // arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--autostart")) autostart = true;
            else if (a.equals("--headless")) headless = true;
            else if ((a.equals("--port") || a.equals("--maxUsers") || a.equals("--project")) && i + 1 < args.length)
                cfg.put(a.substring(2), args[++i]);
        }
        // Created when missing, so the canonical path and the later file walks have a folder to
        // work on.
        File project = new File(cfg.get("project")).getAbsoluteFile();
        project.mkdirs();
        // A port or maxUsers that is not a number throws NumberFormatException out of main.
        server s = new server(Integer.parseInt(cfg.get("port").trim()),
                Integer.parseInt(cfg.get("maxUsers").trim()), project.getCanonicalFile(), headless);
        // The window is queued first, so log lines appended later on the EDT find it.
        if (!headless) SwingUtilities.invokeLater(s::showWindow);
        // Without a window there is no start button, so headless mode always starts at once.
        if (headless || autostart) {
            try {
                s.start();
            } catch (IOException ex) {
                s.log("Avvio fallito: " + ex.getMessage());
                // Headless mode exits with status 1 on a failed start; with a window the error is
                // logged and the button stays enabled, since serverSocket is still null.
                if (headless) System.exit(1);
            }
        }
    }

    /** Folder holding the jar (or the classes folder when run with -cp). */
    private static File codeDir() {
        try {
            // The code source is either the jar file or the classes folder; for a jar, its parent
            // folder is taken.
            File f = new File(server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.isFile() ? f.getParentFile() : f;
        } catch (Exception ex) {
            // Falls back to the working directory when the location cannot be turned into a file.
            return new File(".").getAbsoluteFile();
        }
    }

    private void showWindow() {
        JFrame frame = new JFrame("VisualJava Collaboration Server — porta " + port);
        logArea = new JTextArea(18, 64);
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton startBtn = new JButton("Avvia server");
        // Disabled when an autostart has already bound the socket before the window was built.
        startBtn.setEnabled(serverSocket == null);
        startBtn.addActionListener(e -> {
            try {
                start();
                startBtn.setEnabled(false);
            } catch (IOException ex) {
                log("Avvio fallito: " + ex.getMessage());
            }
        });
        frame.add(new JScrollPane(logArea), BorderLayout.CENTER);
        frame.add(startBtn, BorderLayout.SOUTH);
        // Closing the window stops the server.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void log(String msg) {
        // %tT formats the time of day as hours, minutes and seconds.
        String line = String.format("[%tT] ", new java.util.Date()) + msg;
        System.out.println(line);
        // Always printed to standard output; appended to the window on the event thread, and
        // skipped when the window does not exist yet.
        if (!headless) SwingUtilities.invokeLater(() -> { if (logArea != null) logArea.append(line + "\n"); });
    }

    /**
     * synchronized together with the null check, so the button and autostart cannot both bind the
     * port.
     */
    private synchronized void start() throws IOException {
        if (serverSocket != null) return;
        serverSocket = new ServerSocket(port);
        log("Server in ascolto sulla porta " + port + " — progetto: " + project + " — max " + maxUsers + " utenti");
        // The accept thread is not a daemon, so it keeps the process alive after main returns.
        new Thread(this::acceptLoop, "collab-accept").start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                // Each connection gets its own daemon thread, so a slow client blocks only itself.
                Thread t = new Thread(() -> handle(s), "collab-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // Any accept failure ends the loop, and the server stops accepting connections.
                log("Server fermato: " + ex.getMessage());
                return;
            }
        }
    }

    // ── Client connection ────────────────────────────────────────────────

    private static final class Client {
        final OutputStream out;
        /**
         * name stays null until join admits the client, which tells handle whether leave is
         * needed.
         */
        String name;
        String color;

        Client(OutputStream out) { this.out = out; }

        /**
         * synchronized, so relays from different threads never interleave the bytes of two lines
         * on one socket.
         */
        synchronized void send(Map<String, Object> msg) {
            try {
                out.write((encode(msg) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
                // The reader of this client ends and removes it.
            }
        }
    }

    private void handle(Socket socket) {
        Client c = null;
        // try-with-resources closes the socket on every exit, a rejected handshake included.
        try (Socket sock = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            c = new Client(sock.getOutputStream());
            // The first line must be a HELLO object; a line that does not parse, or the end of the
            // stream, is rejected the same way.
            Map<String, Object> hello = parseOrNull(in.readLine());
            if (hello == null || !"HELLO".equals(hello.get("type"))) {
                c.send(obj("type", "REJECT", "reason", "Handshake non valido."));
                return;
            }
            // A missing username reaches join as the empty string, through str.
            if (!join(c, str(hello, "username"), hello.get("clientPlugins"))) return;
            String line;
            while ((line = in.readLine()) != null) {
                Map<String, Object> msg = parseOrNull(line);
                // A line that is not a single JSON object is ignored, and the connection stays
                // open.
                if (msg != null) onMessage(c, msg);
            }
        } catch (IOException ignored) {
        } finally {
            // Only admitted clients are removed and announced.
            if (c != null && c.name != null) leave(c);
        }
    }

    /** WELCOME or REJECT; the others get USER_JOINED. */
    private boolean join(Client c, String name, Object plugins) {
        // One lock covers the checks, the snapshot and the insert, so two clients can never take
        // the same name or the last free slot at once.
        synchronized (clients) {
            // A duplicate name is reported before a full server.
            String reason = clients.containsKey(name)
                    ? "Il nome utente '" + name + "' è già in uso su questo server."
                    : clients.size() >= maxUsers ? "Server pieno (massimo " + maxUsers + " utenti)." : null;
            if (reason != null) {
                c.send(obj("type", "REJECT", "reason", reason));
                log("Rifiutato " + name + ": " + reason);
                return false;
            }
            c.name = name;
            // Picked before this client is added, so it differs from every colour in use while
            // fewer than ten users are connected.
            c.color = freeColor();
            List<Object> others = new ArrayList<>();
            // Each other user is sent as name|color.
            for (Client o : clients.values()) others.add(o.name + "|" + o.color);
            List<Object> files;
            try {
                // The whole project is read while the lock is held, so no file change can land
                // between this snapshot and the join.
                files = projectFiles();
            } catch (IOException ex) {
                c.send(obj("type", "REJECT", "reason", "Lettura del progetto fallita: " + ex.getMessage()));
                return false;
            }
            // WELCOME goes out before USER_JOINED and before the client is registered, so the
            // client never gets its own join notice or a relayed change ahead of its snapshot.
            c.send(obj("type", "WELCOME", "color", c.color, "projectName", projectName(), "users", others,
                    "maxUsers", maxUsers, "extensions", new ArrayList<Object>(extensions), "files", files));
            for (Client o : clients.values()) o.send(obj("type", "USER_JOINED", "user", name, "color", c.color));
            clients.put(name, c);
            log(name + " è entrato (" + clients.size() + "/" + maxUsers + "), plugin: " + plugins);
            return true;
        }
    }

    private void leave(Client c) {
        synchronized (clients) {
            clients.remove(c.name);
            for (Client o : clients.values()) o.send(obj("type", "USER_LEFT", "user", c.name));
            log(c.name + " è uscito (" + clients.size() + "/" + maxUsers + ")");
        }
    }

    private String freeColor() {
        List<String> used = new ArrayList<>();
        for (Client o : clients.values()) used.add(o.color);
        for (String col : COLORS) if (!used.contains(col)) return col;
        // When every colour is taken, one is reused by count; with 12 users connected this gives
        // COLORS[2].
        return COLORS[clients.size() % COLORS.length];
    }

    /** Applies file messages to the project, then relays the message to the other clients. */
    private void onMessage(Client c, Map<String, Object> msg) {
        String type = str(msg, "type");
        // A repeated HELLO is ignored: neither applied nor relayed.
        if (type.equals("HELLO")) return;
        synchronized (clients) {
            String path = str(msg, "path");
            try {
                switch (type) {
                    // All three types carry content for a file path and are written the same way.
                    case "FILE_CREATE": case "FILE_CONTENT": case "SCENE_ELEMENT": {
                        Path p = resolve(path);
                        String content = str(msg, "content");
                        // content is base64 when encoding says so, else UTF-8 text; invalid base64
                        // throws IllegalArgumentException, and the message is refused.
                        byte[] bytes = "base64".equals(msg.get("encoding"))
                                ? Base64.getDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
                        // resolve never returns the project folder itself, so p always has a
                        // parent to create.
                        Files.createDirectories(p.getParent());
                        Files.write(p, bytes);
                        break;
                    }
                    case "FILE_DELETE":
                        Files.deleteIfExists(resolve(path));
                        break;
                    case "EXTENSION_CHANGE": {
                        String ext = str(msg, "extension");
                        // install adds an extension only once and remove drops it; any other
                        // action changes nothing, but the message is still relayed.
                        if ("install".equals(msg.get("action"))) { if (!extensions.contains(ext)) extensions.add(ext); }
                        else if ("remove".equals(msg.get("action"))) extensions.remove(ext);
                        break;
                    }
                    default:
                        break;
                }
            } catch (IOException | IllegalArgumentException ex) {
                // Not applied here, so not relayed either.
                c.send(obj("type", "ERROR", "message", "'" + path + "' rifiutato dal server: " + ex.getMessage()));
                log(c.name + ": '" + path + "' rifiutato: " + ex.getMessage());
                return;
            }
            // The sender's name is added to the received map, which is then relayed otherwise as
            // it came, so unknown types pass straight through.
            msg.put("user", c.name);
            for (Client o : clients.values()) if (o != c) o.send(msg);
        }
    }

    /** A file inside the project folder, else IOException. */
    private Path resolve(String rel) throws IOException {
        // The canonical form resolves ".." and links, so the prefix test compares real paths. For
        // example, "../x" ends outside and is refused, as is an empty path, which resolves to the
        // project folder itself.
        File f = new File(project, rel).getCanonicalFile();
        if (f.equals(project) || !f.toPath().startsWith(project.toPath()))
            throw new IOException("percorso fuori dal progetto");
        return f.toPath();
    }

    /** The project's name from project.yml, else the folder name. */
    private String projectName() {
        try {
            // The first line starting with "project:" and having a non-empty value wins; a missing
            // or unreadable project.yml falls back to the folder name.
            for (String line : Files.readAllLines(new File(project, "project.yml").toPath(), StandardCharsets.UTF_8))
                if (line.startsWith("project:") && !line.substring(8).trim().isEmpty()) return line.substring(8).trim();
        } catch (IOException ignored) {
        }
        return project.getName();
    }

    /** Every file of the project (hidden ones skipped): UTF-8 text as is, anything else base64. */
    private List<Object> projectFiles() throws IOException {
        List<Object> files = new ArrayList<>();
        Path root = project.toPath();
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                // Hidden folders below the root are skipped whole; the root itself is kept even if
                // its name starts with a dot.
                return !dir.equals(root) && dir.getFileName().toString().startsWith(".")
                        ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                if (!a.isRegularFile() || p.getFileName().toString().startsWith(".")) return FileVisitResult.CONTINUE;
                byte[] b = Files.readAllBytes(p);
                // Relative paths always use "/", so clients on any platform receive the same form.
                String rel = root.relativize(p).toString().replace('\\', '/');
                String text = utf8OrNull(b);
                files.add(text != null ? obj("path", rel, "content", text, "encoding", "text")
                        : obj("path", rel, "content", Base64.getEncoder().encodeToString(b), "encoding", "base64"));
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    private static String utf8OrNull(byte[] b) {
        // A zero byte marks the file as binary even when it would decode as UTF-8.
        for (byte x : b) if (x == 0) return null;
        try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // falls back to base64.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException ex) {
            return null;
        }
    }

    // ── JSON (one object per line) ───────────────────────────────────────

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs keep their order in the LinkedHashMap, so fields go out in the order given.
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Missing keys read as the empty string, so callers can compare without null checks.
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseOrNull(String line) {
        if (line == null) return null;
        try {
            Json p = new Json(line);
            Object v = p.value();
            p.ws();
            // Only a line holding exactly one object counts; trailing text after it, or a value
            // that is not an object, gives null.
            return v instanceof Map && p.i == line.length() ? (Map<String, Object>) v : null;
        } catch (RuntimeException ex) {
            // Any index or number error raised by the reader also gives null.
            return null;
        }
    }

    private static String encode(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            // NaN and infinities have no JSON form and are written as null.
            sb.append(Double.isFinite(((Number) v).doubleValue()) ? v.toString() : "null");
        } else if (v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            // Every other value, strings included, is written as its toString in quotes.
            writeString(sb, v.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Other control characters and the two Unicode line separators are written as
                    // four-digit hex escapes, keeping each message on one line and valid in
                    // JavaScript.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Recursive-descent reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long/Double. */
    private static final class Json {
        final String s;
        /**
         * Read position; value and string advance it, and parseOrNull checks that it reached the
         * end.
         */
        int i;

        Json(String s) { this.s = s; }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("atteso " + c);
            i++;
        }

        Object value() {
            ws();
            // An index past the end throws StringIndexOutOfBoundsException, which parseOrNull
            // turns into null.
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            // Literals are matched by prefix at the current position.
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            // Numbers are scanned loosely over sign, digit, dot and exponent characters, and the
            // Java parsers reject malformed ones.
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw new IllegalArgumentException("valore non valido");
            // Plain integers become Long; one beyond long's range, such as a 20-digit value,
            // becomes a Double instead.
            if (t.matches("-?\\d+")) {
                try { return Long.parseLong(t); } catch (NumberFormatException tooBig) { /* as decimal */ }
            }
            return Double.parseDouble(t);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    // Four hex digits give one UTF-16 unit, so a surrogate pair comes from two
                    // escapes in a row.
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped character, such as a quote, a slash or a backslash, is
                    // kept as it is.
                    default: sb.append(e);
                }
            }
        }
    }
}

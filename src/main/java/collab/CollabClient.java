/*
 * Connects to a collaboration server over a TCP socket and exchanges JSON messages, one per
 * newline-terminated line. connect must run before any send: it opens the socket, sends a HELLO
 * handshake with the username and enabled plugin ids, then starts a daemon reader thread. That
 * thread parses each line and maps its "type" to a call on every registered listener, always
 * posted to the Swing event thread. Send methods build a message map and write it while holding
 * the client's lock. The volatile connected flag is shared by the reader, the senders and
 * disconnect.
 */
package collab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import plugin.PluginInfo;
import plugin.PluginManager;

/**
 * Client per VJStudio Collaboration.
 *
 * Protocollo: linee JSON terminate da '\n'. I messaggi in ingresso (push dal
 * server) arrivano su un thread daemon e vengono consegnati ai {@link CollabListener}
 * sull'EDT; quelli in uscita vengono inviati direttamente sul socket.
 */
public class CollabClient {

    private final String host;
    private final int port;
    private final String username;

    /**
     * Set by connect, and sendRaw silently does nothing while out is still null.
     */
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    /**
     * A copy-on-write list lets addListener run from any thread while fire iterates on the event
     * thread.
     */
    private final List<CollabListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a change made by disconnect, sendRaw or dispatch is seen by the reader loop
     * on another thread.
     */
    private volatile boolean connected = false;
    private Thread readerThread;

    public CollabClient(String host, int port, String username) {
        this.host = host;
        this.port = port;
        this.username = username;
    }

    public void addListener(CollabListener l) { listeners.add(l); }
    public boolean isConnected() { return connected; }

    /** Id dei plugin attualmente abilitati su questo client. */
    private static List<String> enabledPluginIds() {
        // Only plugins that are both valid and enabled are included, in the order listPlugins
        // returns them.
        List<String> out = new ArrayList<>();
        for (PluginInfo p : PluginManager.listPlugins())
            if (p.valid && p.enabled) out.add(p.id);
        return out;
    }

    /** Apre la connessione, fa l'handshake e avvia il thread di lettura. */
    public void connect() throws IOException {
        socket = new Socket(host, port);
        in  = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
        // Set before the reader starts, because its loop condition requires it to be true.
        connected = true;

        // Handshake: comunica al server i plugin abilitati su questo client.
        sendRaw(CollabJson.obj(
                "type", "HELLO",
                "username", username,
                "clientVersion", "1.9",
                "clientPlugins", enabledPluginIds()));

        // The handshake is written before reading begins, and the server's WELCOME or REJECT reply
        // is handled by this thread in dispatch.
        readerThread = new Thread(this::readLoop, "collab-client-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public void disconnect() {
        // Closing the socket makes a blocked readLine throw, so the reader loop ends and its
        // finally block notifies listeners.
        connected = false;
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
    }

    // ── Ricezione ────────────────────────────────────────────────────────

    private void readLoop() {
        try {
            String line;
            // The loop ends on end of stream, when the flag is cleared, or on an IOException.
            while (connected && (line = in.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException ignored) {
        } finally {
            connected = false;
            // Runs on every exit, so after a REJECT listeners receive onError first and then
            // onDisconnected, in that order on the event thread.
            fire(l -> l.onDisconnected("Connessione chiusa"));
        }
    }

    private void dispatch(String line) {
        Map<String, Object> msg;
        // A line that fails to parse is dropped, and reading continues with the next line.
        try { msg = CollabJson.parseObject(line); } catch (Exception ex) { return; }

        // A missing type becomes the string "null", which matches no case and is ignored.
        String type = String.valueOf(msg.get("type"));
        switch (type) {
            case "REJECT": {
                // Il server ha rifiutato l'ingresso: si notifica e si chiude il socket.
                String reason = String.valueOf(msg.getOrDefault("reason", "Connessione rifiutata dal server."));
                fire(l -> l.onError(reason));
                connected = false;
                try { if (socket != null) socket.close(); } catch (IOException ignored) {}
                break;
            }
            case "WELCOME": {
                // String.valueOf turns a missing color into "null", unlike str, which would give
                // an empty string.
                String color = String.valueOf(msg.get("color"));
                String projectName = String.valueOf(msg.getOrDefault("projectName", "progetto-condiviso"));
                List<Object> usersRaw = CollabJson.asList(msg.get("users"));
                List<String> users = new ArrayList<>();
                for (Object o : usersRaw) users.add(String.valueOf(o));
                int maxUsers = CollabJson.asInt(msg.get("maxUsers"));
                List<Object> extRaw = CollabJson.asList(msg.get("extensions"));
                List<String> extensions = new ArrayList<>();
                for (Object o : extRaw) extensions.add(String.valueOf(o));
                List<Object> filesRaw = CollabJson.asList(msg.get("files"));
                List<Map<String, Object>> files = new ArrayList<>();
                for (Object o : filesRaw) files.add(CollabJson.asMap(o));
                // Each file entry reaches the listener as a map converted by CollabJson.asMap.
                fire(l -> l.onWelcome(color, projectName, users, maxUsers, extensions, files));
                break;
            }
            case "USER_JOINED":
                fire(l -> l.onUserJoined(str(msg, "user"), str(msg, "color")));
                break;
            case "USER_LEFT":
                fire(l -> l.onUserLeft(str(msg, "user")));
                break;
            case "FILE_CREATE":
                // encodingOf defaults to "text" when the field is absent; the binary send methods
                // mark content as "base64".
                fire(l -> l.onFileCreate(str(msg, "user"), str(msg, "path"), str(msg, "content"), encodingOf(msg)));
                break;
            case "FILE_CONTENT":
                fire(l -> l.onFileContent(str(msg, "user"), str(msg, "path"), str(msg, "content"), encodingOf(msg)));
                break;
            case "SCENE_ELEMENT":
                fire(l -> l.onSceneElement(str(msg, "user"), str(msg, "path"), str(msg, "content"), encodingOf(msg)));
                break;
            case "FILE_DELETE":
                fire(l -> l.onFileDelete(str(msg, "user"), str(msg, "path")));
                break;
            case "CURSOR":
                fire(l -> l.onCursor(str(msg, "user"), str(msg, "path"),
                        CollabJson.asInt(msg.get("offset")), CollabJson.asInt(msg.get("line")),
                        CollabJson.asInt(msg.get("col"))));
                break;
            case "SCENE_CURSOR":
                fire(l -> l.onSceneCursor(str(msg, "user"), CollabJson.asDouble(msg.get("x")), CollabJson.asDouble(msg.get("y"))));
                break;
            case "SCENE_SELECT":
                // A missing path is passed on as null rather than the empty string str would
                // return.
                fire(l -> l.onSceneSelect(str(msg, "user"), msg.get("path") == null ? null : str(msg, "path")));
                break;
            case "FILE_OPEN":
                fire(l -> l.onFileOpen(str(msg, "user"), str(msg, "path")));
                break;
            case "RUN":
                fire(l -> l.onRun(str(msg, "user")));
                break;
            case "STOP":
                fire(l -> l.onStop(str(msg, "user")));
                break;
            case "EXTENSION_CHANGE":
                fire(l -> l.onExtensionChange(str(msg, "user"), str(msg, "extension"), str(msg, "action")));
                break;
            case "ERROR":
                fire(l -> l.onError(str(msg, "message")));
                break;
            case "SCENE_CURSOR_3D":
                fire(l -> l.onSceneCursor3D(str(msg, "user"), CollabJson.asDouble(msg.get("x")),
                    CollabJson.asDouble(msg.get("y")), CollabJson.asDouble(msg.get("z")),
                    CollabJson.asDouble(msg.get("dx")), CollabJson.asDouble(msg.get("dy")),
                    CollabJson.asDouble(msg.get("dz"))));
                break;
            case "WB_OP":
                // The listener gets the whole message map, including its type and user fields.
                fire(l -> l.onWhiteboardOp(str(msg, "user"), msg));
                break;
            default:
                break; // tipo sconosciuto: ignorato
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Missing keys become an empty string, so str never returns null.
        return v == null ? "" : String.valueOf(v);
    }

    private static String encodingOf(Map<String, Object> m) {
        Object v = m.get("encoding");
        return v == null ? "text" : String.valueOf(v);
    }

    private void fire(Consumer<CollabListener> action) {
        // Listeners run later on the Swing event thread in registration order, so they may update
        // Swing components directly.
        SwingUtilities.invokeLater(() -> {
            for (CollabListener l : listeners) action.accept(l);
        });
    }

    // ── Invio ────────────────────────────────────────────────────────────

    private void sendRaw(Map<String, Object> msg) {
        if (out == null) return;
        try {
            // The newline terminates the message for the receiver's line reader, and the line is
            // built before the lock is taken.
            String line = CollabJson.encode(msg) + "\n";
            // Locking on the client keeps lines written by concurrent senders from interleaving on
            // the stream.
            synchronized (this) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ex) {
            // The caller is not told about the failure and the message is lost; isConnected then
            // reports false.
            connected = false;
        }
    }

    public void sendFileCreate(String path, String content) {
        sendRaw(CollabJson.obj("type", "FILE_CREATE", "path", path, "content", content, "encoding", "text"));
    }

    public void sendFileCreateBinary(String path, String base64Content) {
        // The content must already be Base64 text, and the encoding field tells the receiver to
        // decode it.
        sendRaw(CollabJson.obj("type", "FILE_CREATE", "path", path, "content", base64Content, "encoding", "base64"));
    }

    public void sendFileContent(String path, String content) {
        sendRaw(CollabJson.obj("type", "FILE_CONTENT", "path", path, "content", content, "encoding", "text"));
    }

    public void sendFileContentBinary(String path, String base64Content) {
        sendRaw(CollabJson.obj("type", "FILE_CONTENT", "path", path, "content", base64Content, "encoding", "base64"));
    }

    public void sendSceneElement(String path, String content) {
        sendRaw(CollabJson.obj("type", "SCENE_ELEMENT", "path", path, "content", content, "encoding", "text"));
    }

    public void sendFileDelete(String path) {
        sendRaw(CollabJson.obj("type", "FILE_DELETE", "path", path));
    }

    public void sendCursor(String path, int offset, int line, int col) {
        sendRaw(CollabJson.obj("type", "CURSOR", "path", path, "offset", offset, "line", line, "col", col));
    }

    public void sendSceneCursor(double x, double y) {
        sendRaw(CollabJson.obj("type", "SCENE_CURSOR", "x", x, "y", y));
    }

    public void sendSceneCursor3D(double x, double y, double z, double dx, double dy, double dz) {
        sendRaw(CollabJson.obj("type", "SCENE_CURSOR_3D", "x", x, "y", y, "z", z, "dx", dx, "dy", dy, "dz", dz));
    }

    public void sendSceneSelect(String path) {
        sendRaw(CollabJson.obj("type", "SCENE_SELECT", "path", path));
    }

    public void sendFileOpen(String path) {
        sendRaw(CollabJson.obj("type", "FILE_OPEN", "path", path));
    }

    public void sendRun() {
        sendRaw(CollabJson.obj("type", "RUN"));
    }

    public void sendStop() {
        sendRaw(CollabJson.obj("type", "STOP"));
    }

    public void sendExtensionChange(String extension, String action) {
        sendRaw(CollabJson.obj("type", "EXTENSION_CHANGE", "extension", extension, "action", action));
    }

    /** Operazione vettoriale della whiteboard condivisa. {@code opFields} è una
     *  mappa piatta già pronta a cui viene aggiunto {@code type=WB_OP}. */
    public void sendWhiteboardOp(Map<String, Object> opFields) {
        // Copying leaves the caller's map unchanged. put replaces any type already in opFields,
        // and otherwise adds type after the copied fields in insertion order.
        Map<String, Object> m = new LinkedHashMap<>(opFields);
        m.put("type", "WB_OP");
        sendRaw(m);
    }
}

package net;

import collab.CollabJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Persistent TCP connection to the team server.
 * Sends HELLO on connect with the username, password, stored device token and
 * email; the server answers WELCOME (with the online members) or REJECT.
 *
 * Use sendRequest() for request/response actions. Listen for presence changes
 * (someone joined/left) via the onOnlineMembersChanged callback passed to the
 * constructor, and for other live events via onLiveEvent.
 */
public final class TeamClient {

    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    private volatile boolean alive = false;
    private Thread listenerThread;

    /**
     * Server→client events that are handed to the onLiveEvent callback rather
     * than being queued as a response to a request we sent. Anything NOT in
     * this set is treated as an ordinary server response and handed to
     * sendRequest().
     */
    private static final Set<String> LIVE_EVENT_TYPES = Set.of(
            "MEMBER_JOINED", "MEMBER_LEFT", "YOUR_ROLE_CHANGED", "KICKED", "SUSPENDED",
            "SUBTEAM_JOIN_APPROVED", "SUBTEAM_JOIN_REJECTED");

    private final Consumer<List<String>> onOnlineMembersChanged;
    private final Consumer<String> onDisconnected;
    private final Consumer<Map<String, Object>> onLiveEvent;

    /** Current online usernames, kept in sync by incoming MEMBER_JOINED/MEMBER_LEFT broadcasts. */
    private final List<String> onlineMembers = Collections.synchronizedList(new ArrayList<>());

    /** Messages that are NOT live events get queued here for sendRequest() to pick up, FIFO. */
    private final BlockingQueue<Map<String, Object>> pendingResponses = new LinkedBlockingQueue<>();

    /** Replies still owed for requests that timed out; they arrive first and are discarded. */
    private int lateReplies = 0;

    public TeamClient(Consumer<List<String>> onOnlineMembersChanged,
                      Consumer<String> onDisconnected,
                      Consumer<Map<String, Object>> onLiveEvent) {
        this.onOnlineMembersChanged = onOnlineMembersChanged;
        this.onDisconnected = onDisconnected;
        this.onLiveEvent = onLiveEvent;
    }

    /** Blocking: connects and completes the HELLO handshake. Throws on any failure. */
    public void connect(String host, int port, String username, String password) throws IOException {
        debug("Connecting to " + host + ":" + port + " …");
        socket = new Socket();
        // 8s cap on the TCP *connect*: without this a dead/unreachable host
        // hangs for the OS default before failing.
        socket.connect(new java.net.InetSocketAddress(host, port), 8000);
        // The read timeout covers only the handshake reply; it is reset to 0 once that reply
        // arrives.
        debug("TCP connected. Waiting for handshake reply (up to 20s — the server may be calling the website to check the password) …");
        // The server's password check can take a while before it replies.
        // Use a generous, but finite, read timeout so the handshake never
        // blocks forever if the server stalls or drops the connection.
        socket.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();

        // Both values are "" rather than null when nothing is stored, so HELLO always carries
        // these fields.
        String helloToken = VJAccountLogin.getStoredToken();
        String helloEmail = VJAccountLogin.lastKnownEmail();
        debug("Sending HELLO — username=" + username + ", deviceToken=" + maskToken(helloToken)
                + ", email=" + helloEmail);
        writeLine(CollabJson.encode(CollabJson.obj("type", "HELLO",
                "username", username, "password", password,
                "deviceToken", helloToken,
                "email", helloEmail)));

        String helloLine;
        try {
            helloLine = in.readLine();
        } catch (java.net.SocketTimeoutException ex) {
            debug("TIMEOUT waiting for the server's handshake reply after 20s.");
            close();
            throw new IOException("Il server non ha risposto entro 20 secondi (timeout). "
                    + "Controlla che il team-server sia acceso, che la porta sia davvero "
                    + "raggiungibile dall'esterno, e guarda la sua console: se non compare "
                    + "nessuna riga per questo tentativo, la connessione non arriva nemmeno "
                    + "al server (porta/firewall/inoltro).");
        }
        debug("Handshake reply: " + helloLine);
        // readLine returns null when the server closed the stream before sending any reply.
        if (helloLine == null) {
            close();
            throw new IOException("Connessione chiusa dal server durante l'handshake.");
        }
        // Handshake done: switch to "block forever" reads for the long-lived
        // listen loop (a read timeout there would disconnect a healthy idle
        // connection).
        socket.setSoTimeout(0);
        Map<String, Object> msg = CollabJson.parseObject(helloLine);
        // A missing "type" becomes the string "null" and falls into the unexpected-reply branch
        // below.
        String type = String.valueOf(msg.get("type"));
        if ("REJECT".equals(type)) {
            String reason = String.valueOf(msg.getOrDefault("reason", "Connessione rifiutata."));
            debug("Server REJECTed: " + reason);
            close();
            throw new IOException(reason);
        }
        if (!"WELCOME".equals(type)) {
            close();
            throw new IOException("Risposta inattesa dal server del team.");
        }
        debug("WELCOME received, handshake OK.");
        Object membersObj = msg.get("members");
        // Cleared before filling, so a reconnect on the same instance starts from the server's
        // list, not from stale names.
        onlineMembers.clear();
        if (membersObj instanceof List) {
            for (Object o : (List<?>) membersObj) {
                onlineMembers.add(String.valueOf(o));
            }
        }

        // alive is set before the listener starts so its first loop check passes; sendRequest
        // refuses until this point.
        lateReplies = 0;
        alive = true;
        listenerThread = new Thread(this::listenLoop, "team-client-listener");
        // A daemon thread, so a blocked read cannot keep the JVM from exiting.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    // ── Debug logging to stdout: which credentials were sent (token rendered
    //    as a safe short prefix), what the server answered, and whether it
    //    timed out. ─────────────────────
    private static void debug(String msg) {
        System.out.println("[TeamClient] "
                + new SimpleDateFormat("HH:mm:ss").format(new Date())
                + " " + msg);
    }

    private static String maskToken(String t) {
        if (t == null || t.isEmpty()) return "(none)";
        // Example: a 40-char token prints as its first 8 chars plus "…(40 chars)"; tokens of 8
        // chars or fewer are never shown.
        return t.length() > 8 ? t.substring(0, 8) + "…(" + t.length() + " chars)" : "(short token)";
    }

    public List<String> currentOnlineMembers() {
        // Copying a synchronizedList iterates it, which needs the list's own lock held by hand.
        synchronized (onlineMembers) {
            return new ArrayList<>(onlineMembers);
        }
    }

    private void listenLoop() {
        try {
            String line;
            // alive is re-checked after each line, so close() stops the loop; readLine returns
            // null on end of stream.
            while (alive && (line = in.readLine()) != null) {
                Map<String, Object> msg;
                try {
                    msg = CollabJson.parseObject(line);
                } catch (Exception ex) {
                    continue; // malformed line from the server: ignore rather than crash the loop
                }
                String type = String.valueOf(msg.get("type"));
                // The member list is updated before onLiveEvent runs, so that callback already
                // sees the new state.
                if ("MEMBER_JOINED".equals(type) || "MEMBER_LEFT".equals(type)) {
                    updateOnlineFromEvent(type, String.valueOf(msg.getOrDefault("username", "")));
                }
                if (LIVE_EVENT_TYPES.contains(type)) {
                    if (onLiveEvent != null) {
                        onLiveEvent.accept(msg);
                    }
                } else {
                    // Anything not listed as a live event, including unknown types, is queued as a
                    // reply for sendRequest.
                    pendingResponses.offer(msg);
                }
            }
        } catch (IOException ignored) {
            // socket closed/reset: fall through to the disconnected callback
        } finally {
            // close() clears alive first, so a deliberate close never fires onDisconnected; only
            // an unexpected drop does, always with a null argument.
            boolean wasAlive = alive;
            alive = false;
            if (wasAlive && onDisconnected != null) {
                onDisconnected.accept(null);
            }
        }
    }

    private void updateOnlineFromEvent(String type, String username) {
        synchronized (onlineMembers) {
            if ("MEMBER_JOINED".equals(type)) {
                // Joins never add a duplicate name, and a leave removes one entry if present.
                if (!onlineMembers.contains(username)) onlineMembers.add(username);
            } else {
                onlineMembers.remove(username);
            }
        }
        if (onOnlineMembersChanged != null) {
            // The callback runs on the listener thread and gets a copy, not the live list.
            onOnlineMembersChanged.accept(currentOnlineMembers());
        }
    }

    /**
     * Sends an action message and blocks waiting for the server's direct
     * response, up to timeoutSeconds. Throws IOException if the server returns
     * an ERROR message (with its "message" field as the exception text) or
     * times out.
     */
    public Map<String, Object> sendRequest(Map<String, Object> request, long timeoutSeconds) throws IOException {
        if (!alive) {
            throw new IOException("Non connesso al team.");
        }
        debug("Sending request: " + CollabJson.encode(request));
        writeLine(CollabJson.encode(request));
        Map<String, Object> resp;
        try {
            // poll returns null when nothing arrives within the timeout. Replies to earlier
            // timed-out requests come first (in order) and are skipped.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
            while (true) {
                resp = pendingResponses.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (resp == null || lateReplies == 0) break;
                lateReplies--;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrotto in attesa di risposta.");
        }
        if (resp == null) {
            debug("TIMEOUT: no response within " + timeoutSeconds + "s for " + request.get("type"));
            lateReplies++;
            throw new IOException("Il server non ha risposto in tempo.");
        }
        debug("Response: " + resp);
        if ("ERROR".equals(String.valueOf(resp.get("type")))) {
            throw new IOException(String.valueOf(resp.getOrDefault("message", "Errore sconosciuto.")));
        }
        return resp;
    }

    public Map<String, Object> sendRequest(Map<String, Object> request) throws IOException {
        // Default wait for a reply is 10 seconds.
        return sendRequest(request, 10);
    }

    private void writeLine(String line) throws IOException {
        // One JSON object per line, matching the readLine framing on the reading side; flushed so
        // the line is sent at once.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void close() {
        // alive goes false before the socket closes, so the listener's finally block skips
        // onDisconnected.
        alive = false;
        try {
            // socket is null if connect() was never called.
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Keeps one shared collaboration session for the whole process: the current client, the local
 * user's name, colour and project root, a hosting flag, and a concurrent map of remote users keyed
 * by username. Callers reach it through get(), add remote users lazily with getOrCreateUser, and
 * call reset to end a connection.
 */
package collab;

import java.awt.Color;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stato condiviso della sessione di collaborazione:
 * client corrente, info su tutti gli utenti remoti, colore assegnato,
 * cartella radice del progetto.
 */
public final class CollabSession {

    /**
     * Created eagerly; the private constructor stops any other instance from being made.
     */
    private static final CollabSession INSTANCE = new CollabSession();
    public static CollabSession get() { return INSTANCE; }

    private CollabClient client;
    private String username;
    private Color myColor = new Color(120, 120, 200);
    private File projectRoot;

    /** utenti remoti (chiave = username) */
    private final Map<String, RemoteUser> remoteUsers = new ConcurrentHashMap<>();

    /** indica se l'utente corrente sta ospitando un server interno */
    private boolean hostingLocalServer = false;

    private CollabSession() {}

    /**
     * False while no client is set (for example after reset), and false when the client reports
     * that it is not connected.
     */
    public boolean isConnected() { return client != null && client.isConnected(); }
    public CollabClient client() { return client; }
    public void setClient(CollabClient c) { this.client = c; }

    public String username() { return username; }
    public void setUsername(String u) { this.username = u; }

    public Color myColor() { return myColor; }
    public void setMyColor(Color c) { this.myColor = c; }

    public File projectRoot() { return projectRoot; }
    public void setProjectRoot(File f) { this.projectRoot = f; }

    public boolean isHostingLocalServer() { return hostingLocalServer; }
    public void setHostingLocalServer(boolean b) { this.hostingLocalServer = b; }

    public Map<String, RemoteUser> remoteUsers() { return remoteUsers; }

    public RemoteUser getOrCreateUser(String name, Color color) {
        // computeIfAbsent uses the colour only when it first creates a user, so a later call with
        // another colour returns the existing user with its first colour.
        return remoteUsers.computeIfAbsent(name, n -> new RemoteUser(n, color));
    }

    public void reset() {
        // The client is disconnected before the reference is dropped. Username, colour and project
        // root stay set across a reset.
        if (client != null) client.disconnect();
        client = null;
        remoteUsers.clear();
        hostingLocalServer = false;
    }
}

/*
 * Connects the editor UI to a collaboration client. Local actions become messages sent through the
 * session's client, each carrying a path relative to the project root: file edits, cursors, scene
 * selection, run and stop, extension toggles and whiteboard ops. Server events arrive through the
 * CollabListener callbacks, which write files under the root, update RemoteUser state and repaint
 * views. Hosting launches a local server and then connects to localhost, while joining connects
 * with no root and builds one when the welcome message arrives. Every outgoing call first checks
 * isActive, and every path received from a peer goes through the root containment check before it
 * touches disk.
 */
package collab;

import editor.CodeEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ui.MainFrame;
import ui.ScenePanel;

public class CollabIntegration implements CollabListener {

    private final MainFrame mainFrame;

    /**
     * Set while a remote run or stop is being applied locally, so broadcastRun or broadcastStop
     * reached during that work returns early and the action is not echoed back to the server.
     */
    private boolean applyingRemoteRun = false;
    private boolean applyingRemoteStop = false;

    /**
     * Holds the last send time in ms for each cursor channel, keyed "scene" for 2D and "scene3d"
     * for 3D, and is used to throttle outgoing cursor messages.
     */
    private final java.util.Map<String, Long> lastSceneCursorSentAt = new java.util.HashMap<>();

    /**
     * Folder picked in joinServer, which onWelcome reads and clears when it decides the final
     * project folder.
     */
    private File pendingJoinDestination = null;

    /**
     * When set, incoming scene elements and remote 3D cameras go to this editor instead of the 2D
     * scene panel.
     */
    private pelralio.MainFrame3DEditor active3DEditor;

    public void setActive3DEditor(pelralio.MainFrame3DEditor editor) {
        this.active3DEditor = editor;
    }

    /**
     * Holds the last constructed instance, since each constructor call overwrites it; current()
     * returns null until one exists.
     */
    private static CollabIntegration current;

    public static CollabIntegration current() {
        return current;
    }

    /**
     * Upper bound for asset sync, 20 × 1024 × 1024 = 20,971,520 bytes; a larger file gets TOO_BIG
     * and is never read.
     */
    public static final long MAX_ASSET_BYTES = 20L * 1024 * 1024;

    public CollabIntegration(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        current = this;

        // Enabling or disabling a plugin is sent as an extension change, which
        // broadcastExtensionChange drops while no session is connected.
        plugin.PluginManager.onEnabledChanged = this::broadcastExtensionChange;
    }

    private CollabSession session() { return CollabSession.get(); }

    public void launchServerOnCurrentProject(String username, int port, int maxUsers) {
        File project = mainFrame.getCurrentProjectRoot();
        // Hosting needs an open project; without one the user is warned and no server starts.
        if (project == null) {
            JOptionPane.showMessageDialog(mainFrame, "Apri prima un progetto.", "Nessun progetto", JOptionPane.WARNING_MESSAGE);
            return;
        }
        mainFrame.getConsole().logInfo("Avvio server di collaborazione sulla porta " + port + " ...");
        // Launch and connect run off the calling thread, and the error dialog is posted back
        // through invokeLater so Swing is touched only on the event thread.
        new Thread(() -> {
            try {
                ServerLauncher.launch(project, port, maxUsers);
                // A fixed 900 ms pause separates launching the server from connecting to it;
                // connect makes a single attempt and reports a failure with a dialog.
                Thread.sleep(900);
                session().setProjectRoot(project);
                session().setHostingLocalServer(true);
                connect("localhost", port, username);
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    mainFrame.getConsole().logError(0, "Errore avvio server: " + ex.getMessage());
                    JOptionPane.showMessageDialog(mainFrame, "Impossibile avviare il server:\n" + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "collab-server-launch").start();
    }

    /**
     * Follows the same sequence as launchServerOnCurrentProject, but for a folder chosen without
     * an open project; after connecting, that folder is opened as the current project on the event
     * thread.
     */
    public void createServerFromHome(File folderToShare, String username, int port, int maxUsers) {
        mainFrame.getConsole().logInfo("Creazione server di collaborazione su: " + folderToShare.getAbsolutePath());
        new Thread(() -> {
            try {
                ServerLauncher.launch(folderToShare, port, maxUsers);
                Thread.sleep(900);
                session().setProjectRoot(folderToShare);
                session().setHostingLocalServer(true);
                connect("localhost", port, username);

                SwingUtilities.invokeLater(() -> {
                    mainFrame.getProjectManager().openProjectDirect(folderToShare);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(mainFrame, "Impossibile creare il server:\n" + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE));
            }
        }, "collab-server-create").start();
    }

    public void joinServer(String host, int port, String username, File localDestination) {
        // The destination is only remembered here; files are written once onWelcome arrives with
        // the project name and file list.
        this.pendingJoinDestination = localDestination;
        // A null root is what sends onWelcome into the join branch rather than the host branch.
        this.session().setProjectRoot(null);
        connect(host, port, username);
    }

    /**
     * Resets the session, installs a fresh client with this object as its listener, then connects
     * on a background thread; the listener is registered before connect() runs.
     */
    private void connect(String host, int port, String username) {
        session().reset();
        session().setUsername(username);
        CollabClient client = new CollabClient(host, port, username);
        client.addListener(this);
        session().setClient(client);
        new Thread(() -> {
            try { client.connect(); }
            catch (IOException ex) {
                SwingUtilities.invokeLater(() -> {
                    mainFrame.getConsole().logError(0, "Connessione al server fallita: " + ex.getMessage());
                    JOptionPane.showMessageDialog(mainFrame, "Connessione fallita:\n" + ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "collab-client-connect").start();
    }

    public void disconnect() {
        session().reset();
        mainFrame.getConsole().logInfo("Disconnesso dal server di collaborazione.");
        mainFrame.repaint();
    }

    public boolean isActive() { return session().isConnected(); }

    /**
     * Converts a file into the root-relative, forward-slash form used on the wire; for example,
     * root /p and file /p/src/A.java give "src/A.java", and a Windows "src\A.java" becomes
     * "src/A.java". Returns null when there is no root, when the file is null, or when the paths
     * cannot be relativized.
     */
    private String relativize(File f) {
        File root = session().projectRoot();
        if (root == null || f == null) return null;
        try { return root.toPath().relativize(f.toPath()).toString().replace('\\', '/'); }
        catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Like the other broadcast methods, does nothing when not connected or when the file has no
     * relative path.
     */
    public void broadcastFileCreated(File file, String content) {
        if (!isActive()) return;
        String rel = relativize(file);
        if (rel == null) return;
        session().client().sendFileCreate(rel, content);
    }

    public void broadcastFileContent(File file, String content) {
        if (!isActive()) return;
        String rel = relativize(file);
        if (rel == null) return;
        session().client().sendFileContent(rel, content);
    }

    /**
     * Outcome of broadcastAssetFile: NOT_ACTIVE without a connection, ERROR for a path with no
     * relative form or an I/O failure, TOO_BIG above MAX_ASSET_BYTES, and SENT otherwise.
     */
    public enum AssetSyncResult { SENT, TOO_BIG, ERROR, NOT_ACTIVE }

    public AssetSyncResult broadcastNewAssetFile(File file) {
        return broadcastAssetFile(file, true);
    }

    public AssetSyncResult broadcastUpdatedAssetFile(File file) {
        return broadcastAssetFile(file, false);
    }

    /**
     * The size is checked before reading, so oversized files are never loaded. Content containing
     * a zero byte is Base64-encoded and sent through the binary messages; anything else is decoded
     * as UTF-8 and sent like editor text. asNew chooses a create message over a content update.
     */
    private AssetSyncResult broadcastAssetFile(File file, boolean asNew) {
        if (!isActive()) return AssetSyncResult.NOT_ACTIVE;
        String rel = relativize(file);
        if (rel == null) return AssetSyncResult.ERROR;
        try {
            long size = java.nio.file.Files.size(file.toPath());
            if (size > MAX_ASSET_BYTES) return AssetSyncResult.TOO_BIG;
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            if (looksBinary(bytes)) {
                String b64 = java.util.Base64.getEncoder().encodeToString(bytes);
                if (asNew) session().client().sendFileCreateBinary(rel, b64);
                else session().client().sendFileContentBinary(rel, b64);
            } else {
                String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                if (asNew) session().client().sendFileCreate(rel, text);
                else session().client().sendFileContent(rel, text);
            }
            return AssetSyncResult.SENT;
        } catch (IOException ex) {
            return AssetSyncResult.ERROR;
        }
    }

    /**
     * Scans only the first 4000 bytes for a zero byte, so a 10,000-byte file whose first zero is
     * at index 5000 counts as text. An empty array also counts as text.
     */
    private static boolean looksBinary(byte[] b) {
        int len = Math.min(b.length, 4000);
        for (int i = 0; i < len; i++) if (b[i] == 0) return true;
        return false;
    }

    public void broadcastCursor(File file, int offset, int line, int col) {
        if (!isActive()) return;
        String rel = relativize(file);
        if (rel == null) return;
        session().client().sendCursor(rel, offset, line, col);
    }

    /**
     * Sends the whole file, read from disk as UTF-8; if the read fails, the message is dropped
     * without any report.
     */
    public void broadcastSceneElementFile(File vjFile) {
        if (!isActive()) return;
        String rel = relativize(vjFile);
        if (rel == null) return;
        try {
            String content = new String(java.nio.file.Files.readAllBytes(vjFile.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            session().client().sendSceneElement(rel, content);
        } catch (IOException ignored) {}
    }

    public void broadcastFileDeleted(File file) {
        if (!isActive()) return;
        String rel = relativize(file);
        if (rel == null) return;
        session().client().sendFileDelete(rel);
    }

    public void broadcastSceneSelect(File vjFile) {
        if (!isActive()) return;
        // A null file, or one with no relative path, sends a null path, which peers store as this
        // user's selection and so clear it.
        String rel = (vjFile == null) ? null : relativize(vjFile);
        session().client().sendSceneSelect(rel);
    }

    public void broadcastFileOpen(File file) {
        if (!isActive()) return;
        String rel = relativize(file);
        if (rel == null) return;
        session().client().sendFileOpen(rel);
    }

    /**
     * Finds the remote user whose selection matches this element path; if several match, the first
     * in map iteration order wins.
     */
    public RemoteUser remoteSelecting(String relVjPath) {
        if (relVjPath == null) return null;
        for (RemoteUser u : session().remoteUsers().values()) {
            if (relVjPath.equals(u.selectedElementPath)) return u;
        }
        return null;
    }

    public String relativizePublic(File f) { return relativize(f); }

    /**
     * A call within 60 ms of the last sent one is dropped rather than queued, capping output near
     * 16 messages a second. For example, after a send at 0 ms, calls at 30 and 59 ms are dropped
     * and a call at 60 ms is sent.
     */
    public void broadcastSceneCursor(double x, double y) {
        if (!isActive()) return;
        long now = System.currentTimeMillis();
        Long last = lastSceneCursorSentAt.get("scene");
        if (last != null && now - last < 60) return;
        lastSceneCursorSentAt.put("scene", now);
        session().client().sendSceneCursor(x, y);
    }

    /**
     * Uses the same throttle with an 80 ms window under its own key, so 2D and 3D cursors don't
     * block each other; at most 12.5 messages a second get through.
     */
    public void broadcastSceneCursor3D(double x, double y, double z, double dx, double dy, double dz) {
        if (!isActive()) return;
        long now = System.currentTimeMillis();
        Long last = lastSceneCursorSentAt.get("scene3d");
        if (last != null && now - last < 80) return;
        lastSceneCursorSentAt.put("scene3d", now);
        session().client().sendSceneCursor3D(x, y, z, dx, dy, dz);
    }

    public void broadcastRun() {
        if (!isActive() || applyingRemoteRun) return;
        session().client().sendRun();
    }

    public void broadcastStop() {
        if (!isActive() || applyingRemoteStop) return;
        session().client().sendStop();
    }

    /**
     * Maps the boolean to the action strings "install" and "remove", which onExtensionChange
     * compares against on receipt.
     */
    public void broadcastExtensionChange(String extensionId, boolean installed) {
        if (!isActive()) return;
        session().client().sendExtensionChange(extensionId, installed ? "install" : "remove");
    }

    /**
     * Draws each remote scene cursor as a filled four-point arrow in the user's colour with a name
     * tag beside it. sceneToScreen maps scene coordinates to screen pixels and must return at
     * least two values.
     */
    public void paintRemoteSceneCursors(java.awt.Graphics2D g2,
                                        java.util.function.BiFunction<Double, Double, double[]> sceneToScreen) {
        if (!isActive()) return;
        long now = System.currentTimeMillis();
        for (RemoteUser u : session().remoteUsers().values()) {
            // Skips users with no scene position (NaN) and users not heard from in the last 8000
            // ms, so a silent user's cursor disappears after 8 seconds.
            if (Double.isNaN(u.sceneX) || now - u.lastSceneUpdateMs > 8000) continue;
            double[] scr = sceneToScreen.apply(u.sceneX, u.sceneY);
            int x = (int) scr[0], y = (int) scr[1];
            g2.setColor(u.color);
            int[] xs = {x, x + 12, x + 4, x + 6};
            int[] ys = {y, y + 4, y + 10, y + 15};
            g2.fillPolygon(xs, ys, 4);
            g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 11));
            java.awt.FontMetrics fm = g2.getFontMetrics();
            int tw = fm.stringWidth(u.name);
            // The tag background reuses the user's colour with alpha 210 of 255. The box is the
            // text width plus 8 px and starts 14 px right of the arrow tip.
            g2.setColor(new java.awt.Color(u.color.getRed(), u.color.getGreen(), u.color.getBlue(), 210));
            g2.fillRoundRect(x + 14, y - 2, tw + 8, 16, 6, 6);
            g2.setColor(java.awt.Color.WHITE);
            g2.drawString(u.name, x + 18, y + 10);
        }
    }

    /**
     * Lists users whose last caret or open-file event named this path within the last 15000 ms;
     * relPath must not be null because equals is called on it.
     */
    public java.util.List<RemoteUser> remoteUsersOnFile(String relPath) {
        java.util.List<RemoteUser> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (RemoteUser u : session().remoteUsers().values()) {
            if (relPath.equals(u.currentFilePath) && now - u.lastCaretUpdateMs < 15000) out.add(u);
        }
        return out;
    }

    /**
     * Handles the first server message: it registers the other users, then either writes the file
     * list into the existing root or, for a join, asks where to save the project.
     */
    @Override
    public void onWelcome(String myColor, String projectName, List<String> otherUsers, int maxUsers, List<String> extensions, List<Map<String, Object>> files) {
        session().setMyColor(RemoteUser.parseColor(myColor));
        for (String u : otherUsers) {
            // Each entry has the form "name|color"; the limit of 2 keeps any further '|' inside
            // the colour part, and entries without a '|' are skipped.
            String[] parts = u.split("\\|", 2);
            if (parts.length == 2) session().getOrCreateUser(parts[0], RemoteUser.parseColor(parts[1]));
        }
        mainFrame.getConsole().logInfo("Connesso alla sessione di collaborazione. Colore assegnato: " + myColor + " | utenti presenti: " + otherUsers.size() + " | estensioni richieste: " + extensions);

        // When a root is already set, the files go straight into it, overwriting files with the
        // same name, with no confirmation.
        if (session().projectRoot() != null) {
            File dest = session().projectRoot();
            for (Map<String, Object> f : files)
                writeLocalFile(dest, String.valueOf(f.get("path")), String.valueOf(f.get("content")), String.valueOf(f.getOrDefault("encoding", "text")));
            logExtensions(extensions);
            javax.swing.SwingUtilities.invokeLater(this::openWhiteboard);
            return;
        }

        // With neither a root nor a join destination there is nowhere to write, so the welcome
        // only registers users.
        if (pendingJoinDestination == null) return;
        File chosen = pendingJoinDestination;
        File resolved = resolveJoinDestination(chosen, projectName);
        int confirm = JOptionPane.showConfirmDialog(
                mainFrame,
                "Il progetto '" + projectName + "' verrà scaricato e salvato in:\n\n"
                        + resolved.getAbsolutePath() + "\n\n"
                        + "Tutti gli utenti della sessione condivideranno questa stessa struttura di file.\n"
                        + "Procedere?",
                "Conferma cartella progetto",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Declining disconnects before any file is written.
        if (confirm != JOptionPane.YES_OPTION) {
            mainFrame.getConsole().logInfo("Join annullato dall'utente.");
            disconnect();
            return;
        }

        // Creates the project folder itself; writeLocalFile also creates each file's parent
        // directories.
        resolved.mkdirs();
        for (Map<String, Object> f : files)
            writeLocalFile(resolved, String.valueOf(f.get("path")), String.valueOf(f.get("content")), String.valueOf(f.getOrDefault("encoding", "text")));
        // The root is set only after every file is written, and from then on remote file events
        // are applied under it.
        session().setProjectRoot(resolved);
        pendingJoinDestination = null;

        mainFrame.getConsole().logInfo("📥 Progetto '" + projectName + "' salvato in: " + resolved.getAbsolutePath());

        // Opening the project and the whiteboard is posted to the event thread.
        SwingUtilities.invokeLater(() -> {
            mainFrame.getProjectManager().openProjectDirect(resolved);
            openWhiteboard();
        });
        logExtensions(extensions);
    }

    /**
     * Uses the chosen folder as is when it is empty, cannot be listed, or already has the
     * project's name ignoring case; otherwise it nests a sanitized subfolder named after the
     * project. For example, a non-empty "work" with project "Game" gives "work/Game", while a
     * folder named "game" is used directly.
     */
    private File resolveJoinDestination(File chosen, String projectName) {
        String[] existing = chosen.list();
        boolean empty = (existing == null || existing.length == 0);
        if (!empty && !chosen.getName().equalsIgnoreCase(projectName)) {
            return new File(chosen, sanitizeFolderName(projectName));
        }
        return chosen;
    }

    /**
     * Trims the name and replaces characters that Windows forbids in file names with '_'. For
     * example, "My:Game?" becomes "My_Game_", and a null or blank name gives the fallback.
     */
    private String sanitizeFolderName(String name) {
        String s = (name == null) ? "progetto-condiviso" : name.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        return s.isEmpty() ? "progetto-condiviso" : s;
    }

    private void logExtensions(List<String> extensions) {
        if (!extensions.isEmpty())
            mainFrame.getConsole().logInfo("Questo progetto richiede le estensioni: " + extensions + " — installale da Opzioni → Estensioni se non le hai già.");
    }

    @Override public void onUserJoined(String user, String color) {
        session().getOrCreateUser(user, RemoteUser.parseColor(color));
        mainFrame.getConsole().logInfo("👤 " + user + " si è unito alla sessione.");
    }

    /**
     * Removing the user's state clears their markers on the next repaint; their camera is also
     * removed from the 3D view while one is shown.
     */
    @Override public void onUserLeft(String user) {
        session().remoteUsers().remove(user);
        mainFrame.getConsole().logInfo("👤 " + user + " ha lasciato la sessione.");
        mainFrame.getScenePanel().repaint();
        // The scene panel is null while the 3D editor is suspended for a run.
        if (active3DEditor != null && active3DEditor.getScenePanel() != null) {
            active3DEditor.getScenePanel().getApp().removeRemoteCamera(user);
        }
    }

    /**
     * Ignored until a project root exists. The file tree is reloaded to show the new file, and
     * files on asset paths also reload the scene assets.
     */
    @Override public void onFileCreate(String user, String path, String content, String encoding) {
        File root = session().projectRoot();
        if (root == null) return;
        writeLocalFile(root, path, content, encoding);
        mainFrame.getConsole().logInfo("📄 " + user + " ha creato " + path + ("base64".equals(encoding) ? " (asset binario)" : ""));
        mainFrame.getFileTree().loadProject(root);
        if (isAssetPath(path)) mainFrame.getScenePanel().reloadAssetsAndRepaint();
    }

    /**
     * Text updates are pushed into the open editor for that file, if there is one; binary updates
     * only reload scene assets, and only for asset paths.
     */
    @Override public void onFileContent(String user, String path, String content, String encoding) {
        File root = session().projectRoot();
        if (root == null) return;
        File f = writeLocalFile(root, path, content, encoding);
        if (!"base64".equals(encoding)) {
            CodeEditor ed = mainFrame.getEditorForFile(f);
            if (ed != null) ed.setContentFromRemote(content);
        } else if (isAssetPath(path)) {
            mainFrame.getScenePanel().reloadAssetsAndRepaint();
        }
    }

    /**
     * Writes the element file, then reloads the whole scene from the project root; when set, the
     * 3D editor takes precedence over the 2D scene panel.
     */
    @Override public void onSceneElement(String user, String path, String content, String encoding) {
        File root = session().projectRoot();
        if (root == null) return;
        writeLocalFile(root, path, content, encoding);

        if (active3DEditor != null) {
            // Suspended for a run: resumeAfterRun reloads the scene from disk.
            if (active3DEditor.getScenePanel() == null) return;
            pelralio.EditorSceneApp app = active3DEditor.getScenePanel().getApp();
            app.loadSceneFromProject(root);
            active3DEditor.getScenePanel().repaint();
            return;
        }
        ScenePanel sp = mainFrame.getScenePanel();
        sp.loadSceneFromProject(root);
        sp.repaint();
    }

    /**
     * Matches an assets or resources folder either at the start of the path or as a whole segment:
     * "assets/a.png" and "game/resources/b.wav" match, but "myassets/a.png" does not.
     */
    private boolean isAssetPath(String relPath) {
        return relPath != null && (relPath.contains("/assets/") || relPath.startsWith("assets/") ||
                relPath.contains("/resources/") || relPath.startsWith("resources/"));
    }

    /**
     * Deletes only files that exist and resolve inside the root; the file tree is reloaded either
     * way.
     */
    @Override public void onFileDelete(String user, String path) {
        File root = session().projectRoot();
        if (root == null) return;
        File f = new File(root, path);
        if (f.exists() && isInsideRoot(root, f)) f.delete();
        mainFrame.getFileTree().loadProject(root);
    }

    /**
     * Ignores events from users not in the session map, which only onWelcome and onUserJoined
     * fill. Every open editor repaints, since any of them may be showing this caret.
     */
    @Override public void onCursor(String user, String path, int offset, int line, int col) {
        RemoteUser u = session().remoteUsers().get(user);
        if (u == null) return;
        u.currentFilePath = path;
        u.caretOffset = offset; u.caretLine = line; u.caretCol = col;
        u.lastCaretUpdateMs = System.currentTimeMillis();
        for (CodeEditor ed : mainFrame.getAllOpenEditors()) ed.repaint();
        mainFrame.getFileTree().repaint();
    }

    @Override public void onSceneCursor(String user, double x, double y) {
        RemoteUser u = session().remoteUsers().get(user);
        if (u == null) return;
        u.sceneX = x; u.sceneY = y; u.lastSceneUpdateMs = System.currentTimeMillis();
        mainFrame.getScenePanel().repaint();
    }

    /**
     * Stores the 3D camera pose on the user and forwards it to the 3D view only while that view's
     * scene panel exists.
     */
    @Override public void onSceneCursor3D(String user, double x, double y, double z, double dx, double dy, double dz) {
        RemoteUser u = session().remoteUsers().get(user);
        if (u == null) return;
        u.camX3D = x; u.camY3D = y; u.camZ3D = z;
        u.camDirX3D = dx; u.camDirY3D = dy; u.camDirZ3D = dz;
        u.lastCam3DUpdateMs = System.currentTimeMillis();
        if (active3DEditor != null && active3DEditor.getScenePanel() != null) {
            active3DEditor.getScenePanel().getApp().updateRemoteCamera(user, u.color, x, y, z, dx, dy, dz);
        }
    }

    @Override public void onSceneSelect(String user, String path) {
        RemoteUser u = session().remoteUsers().get(user);
        if (u == null) return;
        u.selectedElementPath = path;
        mainFrame.getScenePanel().repaint();
    }

    /**
     * Opening a file also refreshes lastCaretUpdateMs, so remoteUsersOnFile lists the user on that
     * file for 15 seconds even before the caret moves.
     */
    @Override public void onFileOpen(String user, String path) {
        RemoteUser u = session().remoteUsers().get(user);
        if (u == null) return;
        u.currentFilePath = path;
        u.lastCaretUpdateMs = System.currentTimeMillis();
        mainFrame.getFileTree().repaint();
        for (CodeEditor ed : mainFrame.getAllOpenEditors()) ed.repaint();
    }

    @Override public void onRun(String user) {
        mainFrame.getConsole().logInfo("▶ " + user + " ha avviato il progetto (esecuzione locale sincronizzata).");
        // The flag stays set for the whole of runProjectRemote and is cleared in finally even if
        // that call throws.
        applyingRemoteRun = true;
        try { mainFrame.runProjectRemote(); } finally { applyingRemoteRun = false; }
    }

    @Override public void onStop(String user) {
        mainFrame.getConsole().logInfo("■ " + user + " ha fermato il progetto.");
        applyingRemoteStop = true;
        try { mainFrame.stopProjectRemote(); } finally { applyingRemoteStop = false; }
    }

    /**
     * Only logs the change: the action "install" reads as installed, and any other value reads as
     * removed.
     */
    @Override public void onExtensionChange(String user, String extension, String action) {
        mainFrame.getConsole().logInfo("🔌 " + user + " ha " + ("install".equals(action) ? "installato" : "rimosso") +
                " l'estensione '" + extension + "'. Il server ora la richiede per questo progetto — installala anche tu da Opzioni → Estensioni se non ce l'hai.");
    }

    @Override public void onDisconnected(String reason) {
        mainFrame.getConsole().logInfo("Disconnesso dal server di collaborazione: " + reason);
    }

    @Override public void onError(String message) {
        mainFrame.getConsole().logError(0, "Server collaborazione: " + message);
        JOptionPane.showMessageDialog(mainFrame, message, "Errore server", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A single model shared with the window; it keeps receiving remote ops while the window is
     * closed.
     */
    private final whiteboard.WhiteboardModel whiteboardModel = new whiteboard.WhiteboardModel();
    private whiteboard.WhiteboardWindow whiteboardWindow;
    /**
     * Project root that the model's current contents belong to.
     */
    private File whiteboardRoot;

    /**
     * While the window is open, ops go through its panel; otherwise they are applied directly to
     * the model, so reopening the window shows them.
     */
    @Override public void onWhiteboardOp(String user, java.util.Map<String, Object> op) {
        if (whiteboardWindow != null) {
            whiteboardWindow.getPanel().applyRemoteOp(user, op);
        } else {
            whiteboard.WhiteboardShadowApplier.apply(whiteboardModel, user, op);
        }
    }

    public whiteboard.WhiteboardModel getWhiteboardModel() { return whiteboardModel; }

    /**
     * Requires a project root. Builds the window once and wires it with the author name, a live
     * view of remote users, an op sender that only sends while connected, and a persist callback
     * for local changes. Closing the window nulls the field, so the next call rebuilds it.
     */
    public void openWhiteboard() {
        File root = session().projectRoot();
        if (root == null) return;
        // The window and model outlive a session: another project's strokes are dropped and its
        // own whiteboard loaded, so they are neither shown nor saved into this project.
        if (!root.equals(whiteboardRoot)) {
            whiteboardModel.clear();
            whiteboardRoot = root;
            // An already open window gets the new project's data loaded here, because the load in
            // the creation branch below runs only for a new window.
            if (whiteboardWindow != null) { whiteboardModel.loadFromDisk(root); whiteboardWindow.getPanel().repaintBoard(); }
        }
        if (whiteboardWindow == null) {
            whiteboardModel.loadFromDisk(root);
            whiteboardWindow = new whiteboard.WhiteboardWindow(mainFrame, whiteboardModel);
            whiteboardWindow.getPanel().setMyAuthorName(session().username());
            whiteboardWindow.getPanel().setRemoteUsersSupplier(() -> session().remoteUsers().values());
            whiteboardWindow.getPanel().setOpSender(op -> {
                if (isActive()) session().client().sendWhiteboardOp(op);
            });
            whiteboardWindow.getPanel().setOnLocalChangePersist(this::persistWhiteboard);
            whiteboardWindow.setOnClosed(() -> whiteboardWindow = null);
        }
        whiteboardWindow.setVisible(true);
        whiteboardWindow.toFront();
    }

    /**
     * Saves the model locally and, when connected, sends it to peers as the content of
     * whiteboard.json at the project root, so their copy on disk matches.
     */
    private void persistWhiteboard() {
        File root = session().projectRoot();
        if (root == null) return;
        whiteboardModel.saveToDisk(root);
        if (isActive()) session().client().sendFileContent("whiteboard.json", whiteboardModel.toJson());
    }

    // Paths received from remote peers must stay inside the project root
    private static boolean isInsideRoot(File root, File f) {
        // Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name
        // elements, so root /p/proj does not contain /p/proj2/x. A canonicalization failure counts
        // as outside the root.
        try {
            return f.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes a remote file under root, decoding Base64 when encoding is "base64" and encoding
     * UTF-8 text otherwise. Paths escaping the root, I/O errors and bad Base64 are logged rather
     * than thrown. The File is returned in every case, so callers can still look up an editor for
     * it.
     */
    private File writeLocalFile(File root, String relPath, String content, String encoding) {
        File f = new File(root, relPath);
        try {
            if (!isInsideRoot(root, f)) throw new IOException("percorso fuori dal progetto");
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            byte[] bytes = "base64".equals(encoding) ? java.util.Base64.getDecoder().decode(content) : content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.write(f.toPath(), bytes);
        } catch (IOException | IllegalArgumentException ex) {
            mainFrame.getConsole().logError(0, "Errore scrittura file remoto '" + relPath + "': " + ex.getMessage());
        }
        return f;
    }

    /**
     * Text form of writeLocalFile that writes the content as UTF-8.
     */
    private File writeLocalFile(File root, String relPath, String content) { return writeLocalFile(root, relPath, content, "text"); }

}

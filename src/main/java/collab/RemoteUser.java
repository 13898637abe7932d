package collab;

import java.awt.Color;

/**
 * Stato minimo che teniamo per ogni altro utente remoto:
 * colore + file aperto + posizione del caret e dei cursori.
 */
public class RemoteUser {
    public final String name;
    public final Color color;
    /**
     * Each field is volatile, so a write is visible to other threads. Fields are updated
     * independently, so a reader can see x from one update and y from another.
     */
    public volatile String currentFilePath;  // file aperto nella tab
    public volatile int caretOffset = -1;    // offset del caret nel documento
    // cursore di scena remoto
    public volatile double sceneX  = Double.NaN, sceneY = Double.NaN;
    /**
     * Scene, whiteboard and 3D coordinates start as NaN, meaning no position received yet. The
     * caret fields use -1 for the same purpose.
     */
    public volatile long    lastSceneUpdateMs = 0;
    // cursore whiteboard remoto
    public volatile double wbX = Double.NaN, wbY = Double.NaN;
    public volatile long   lastWbUpdateMs = 0;

    // cursore di scena 3D remoto
    public volatile double camX3D = Double.NaN, camY3D = Double.NaN, camZ3D = Double.NaN;
    /**
     * Default view direction points along negative Z.
     */
    public volatile double camDirX3D = 0, camDirY3D = 0, camDirZ3D = -1;
    public volatile long   lastCam3DUpdateMs = 0;
    public volatile long   lastCaretUpdateMs = 0;

    public volatile String selectedElementPath; // optional: live HTML element selection path
    // riga logica e colonna correnti del caret remoto
    public volatile int caretLine = -1, caretCol = -1;

    public RemoteUser(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    /**
     * Returns the same grey-blue as CollabSession's default colour for any undecodable input,
     * including null.
     */
    public static Color parseColor(String hex) {
        try { return Color.decode(hex); } catch (Exception e) { return new Color(120, 120, 200); }
    }
}

/*
 * Keeps global input state and event handlers for a running program in static fields. Callers
 * register Runnables, and input sources then call the fire and set methods. Those methods update
 * the shared mouse and key state and run the matching handlers in registration order, swallowing
 * any exception so later handlers still run. Handlers read the state back through the getters and
 * query helpers, which place objects relative to the canvas centre. reset clears the handlers, the
 * key map and the button flags.
 */
package block;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VJRuntime {

    private static final List<Runnable> onClickHandlers     = new ArrayList<>();
    private static final List<Runnable> onUpdateHandlers    = new ArrayList<>();
    private static final List<Runnable> onMouseMoveHandlers = new ArrayList<>();
    /**
     * Keys are stored uppercased, and a key that was never set counts as not pressed.
     */
    private static final Map<String, Boolean> keys =
            new ConcurrentHashMap<>();

    // ================= STATE =================
    private static volatile boolean mLeft  = false;
    private static volatile boolean mRight = false;

    private static volatile int mouseX = 0;
    private static volatile int mouseY = 0;

    private static volatile String lastKey = "";

    // ================= REGISTRAZIONE HANDLER =================

    public static void registerOnClick(Runnable r) { onClickHandlers.add(r); }
    public static void registerOnUpdate(Runnable r) { onUpdateHandlers.add(r); }
    public static void registerOnMouseMove(Runnable r) { onMouseMoveHandlers.add(r); }

    // ================= EVENTI =================

    public static void fireClick(int x, int y) {
        // The position is stored before the handlers run, so a handler calling getMouseX or
        // getMouseY sees the click point.
        mouseX = x; mouseY = y;
        for (Runnable r : onClickHandlers) try { r.run(); } catch(Exception ignored) {}
    }

    public static void fireUpdate() {
        for (Runnable r : onUpdateHandlers) try { r.run(); } catch(Exception ignored) {}
    }

    public static void fireMouseMove(int x, int y) {
        mouseX = x; mouseY = y;
        for (Runnable r : onMouseMoveHandlers) try { r.run(); } catch(Exception ignored) {}
    }

    // ================= INPUT (Utente) =================

    public static void setKeyDown(String key, boolean down) {
        // Uppercasing makes "a" and "A" share one entry, and key must be non-null because
        // toUpperCase is called on it.
        keys.put(key.toUpperCase(), down);
        if (down) {
            lastKey = key.toUpperCase();
            // La pressione di un tasto attiva anche gli handler di click
            for (Runnable r : onClickHandlers) try { r.run(); } catch(Exception ignored) {}
        }
    }

    public static void setMouseDown(String btn, boolean down) {
        // Any button name other than "LEFT", compared case-insensitively, sets the right button.
        if (btn.equalsIgnoreCase("LEFT")) mLeft = down;
        else mRight = down;
    }

    public static boolean isKeyDown(String key) {
        // A missing key returns null from the map, and Boolean.TRUE.equals turns that into false.
        return Boolean.TRUE.equals(keys.get(key.toUpperCase()));
    }

    public static boolean isMouseDown(String btn) {
        return btn.equalsIgnoreCase("LEFT") ? mLeft : mRight;
    }

    public static String getMousePos() {
        return mouseX + " " + mouseY;
    }
    // ================= GETTER PUBBLICI =================

    public static int getMouseX() { return mouseX; }
    public static int getMouseY() { return mouseY; }
    public static String getLastKey() { return lastKey; }
    public static int getUPS() { return 60; }

    // ================= COLLISIONI =================

    public static boolean isTouchingMouse(VJObject obj) {
        if (obj == null) return false;

        int canvasW = VJCanvas.get().getWidth();
        int canvasH = VJCanvas.get().getHeight();

        int cx = canvasW / 2;
        int cy = canvasH / 2;

        // Object coordinates are measured from the canvas centre, and this finds the top-left
        // corner. For example, on a 400x300 canvas an object at x=10, y=-20 with size 50x30 gets
        // px=210-25=185 and py=130-15=115, so the mouse touches it for x in 185..235 and y in
        // 115..145, edges included.
        int px = (int)(obj.x + cx) - obj.width / 2;
        int py = (int)(obj.y + cy) - obj.height / 2;

        return mouseX >= px && mouseX <= px + obj.width &&
                mouseY >= py && mouseY <= py + obj.height;
    }

    public static double getMouseRotation(VJObject obj) {
        if (obj == null) return 0;

        int cx = VJCanvas.get().getWidth() / 2;
        int cy = VJCanvas.get().getHeight() / 2;

        // atan2 gives -180..180 degrees measured from the object centre. The mouse directly right
        // gives 0, and directly below gives 90 because screen y grows downward.
        double dx = mouseX - (obj.x + cx);
        double dy = mouseY - (obj.y + cy);

        return Math.toDegrees(Math.atan2(dy, dx));
    }

    public static boolean isTouchingColor(Color color) { return false; }

    // ================= RESET =================

    public static void reset() {
        onClickHandlers.clear();
        onUpdateHandlers.clear();
        onMouseMoveHandlers.clear();
        keys.clear();
        // The mouse position and lastKey are left as they were.
        mLeft = false; mRight = false;
    }
}

/*
 * Turns jME keyboard, mouse-axis, mouse-button and wheel events into movement and rotation of one
 * Camera. registerWithInput builds the mappings: key codes come from VJKeyBindings through jmeKey,
 * each with a default key. It then adds this object as listener for every mapping, and
 * unregisterFromInput deletes them again. onAction only records which mouse buttons are held.
 * onAnalog then moves the camera through moveCam or moveWorldY, or turns it through rotate when
 * the button chosen by flyMode is held.
 */
package runtime3d;

import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

import javax.swing.KeyStroke;

import ui.VJKeyBindings;

/**
 * Editor fly camera controlled by configurable {@link VJKeyBindings}:
 * <ul>
 *   <li>Right Mouse + mouse  — rotate (fly mode)</li>
 *   <li>Middle Mouse + mouse — rotate (default mode)</li>
 *   <li>CAM3D_FORWARD / BACKWARD — move along look direction</li>
 *   <li>CAM3D_LEFT / RIGHT       — strafe</li>
 *   <li>CAM3D_UP / DOWN          — move up / down</li>
 *   <li>Mouse scroll          — zoom (move along look direction)</li>
 * </ul>
 *
 * Key bindings are read from {@link VJKeyBindings} and converted to JME
 * {@code KeyTrigger} codes when registering with the input manager.
 *
 * Register with the input manager:
 * <pre>
 *   EditorFlyCamera efc = new EditorFlyCamera(cam, inputManager);
 *   efc.registerWithInput();
 * </pre>
 * Remove again:
 * <pre>
 *   efc.unregisterFromInput();
 * </pre>
 */
public class EditorFlyCamera implements AnalogListener, ActionListener {

    /**
     * The same strings name the mappings in registerWithInput, the deletion loop in
     * unregisterFromInput and the cases in onAnalog, so renaming a constant changes all three
     * together.
     */
    private static final String MAP_FORWARD  = "EditorCam_Forward";
    private static final String MAP_BACKWARD = "EditorCam_Backward";
    private static final String MAP_LEFT     = "EditorCam_Left";
    private static final String MAP_RIGHT    = "EditorCam_Right";
    private static final String MAP_UP       = "EditorCam_Up";
    private static final String MAP_DOWN     = "EditorCam_Down";
    /**
     * Each mouse axis is split into a positive and a negated trigger, and onAnalog restores the
     * sign by negating the value for the NEG mappings.
     */
    private static final String MAP_LOOK_X_POS = "EditorCam_LookXPos";
    private static final String MAP_LOOK_X_NEG = "EditorCam_LookXNeg";
    private static final String MAP_LOOK_Y_POS = "EditorCam_LookYPos";
    private static final String MAP_LOOK_Y_NEG = "EditorCam_LookYNeg";
    /**
     * The button mappings only change the held flags in onAction; they have no case in the
     * onAnalog switch, so their analog events do nothing there.
     */
    private static final String MAP_MIDDLE_BTN = "EditorCam_MiddleBtn";
    private static final String MAP_RIGHT_BTN = "EditorCam_RightBtn";
    private static final String MAP_ZOOM_IN   = "EditorCam_ZoomIn";
    private static final String MAP_ZOOM_OUT  = "EditorCam_ZoomOut";

    private final Camera       cam;
    private final InputManager inputManager;

    /**
     * Written by onAction and read by onAnalog to decide whether look-axis events rotate the
     * camera.
     */
    private boolean middleMouseDown = false;
    private boolean rightMouseDown  = false;
    /**
     * Only onAnalog checks this flag, so button presses and releases still update the held flags
     * while the camera is disabled.
     */
    private boolean enabled         = true;

    /**
     * FlyCam-style navigation: rotate with the RIGHT mouse button instead of
     * the middle one.
     */
    private boolean flyMode = false;

    /**
     * Clearing both flags means rotation needs a fresh button press after the mode changes; a
     * button already held at the switch does not rotate until it is pressed again.
     */
    public void setFlyMode(boolean flyMode) {
        this.flyMode = flyMode;
        middleMouseDown = false;
        rightMouseDown = false;
    }

    public boolean isFlyMode() {
        return flyMode;
    }

    /**
     * Units per second for keyboard movement, scaled by tpf in moveCam and moveWorldY: at 10 and a
     * tpf of 0.016 one event moves the camera 0.16 units.
     */
    private float moveSpeed        = 10f;
    /**
     * Multiplies the mouse axis value into the rotation angle passed to fromAngleNormalAxis, which
     * takes radians: a value of 0.01 turns the camera 0.015 rad.
     */
    private float rotateSensitivity = 1.5f;
    /**
     * Wheel zoom distance is value times zoomSpeed times moveSpeed, because moveCam applies
     * moveSpeed as well: a wheel value of 0.1 moves 0.1 × 5 × 10 = 5 units.
     */
    private float zoomSpeed        = 5f;

    /**
     * Only stores the references; no input reaches the camera until registerWithInput is called.
     */
    public EditorFlyCamera(Camera cam, InputManager inputManager) {
        this.cam          = cam;
        this.inputManager = inputManager;
    }

    public void registerWithInput() {
        // Key bindings from VJKeyBindings -> JME key codes
        inputManager.addMapping(MAP_FORWARD,  new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_FORWARD,  KeyInput.KEY_W)));
        // Each fallback key is used when the stored binding carries modifiers or names a key
        // jmeKey does not translate. For example, forward falls back to W, up to Space and down to
        // left Shift.
        inputManager.addMapping(MAP_BACKWARD, new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_BACKWARD, KeyInput.KEY_S)));
        inputManager.addMapping(MAP_LEFT,     new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_LEFT,     KeyInput.KEY_A)));
        inputManager.addMapping(MAP_RIGHT,    new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_RIGHT,    KeyInput.KEY_D)));
        inputManager.addMapping(MAP_UP,       new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_UP,       KeyInput.KEY_SPACE)));
        inputManager.addMapping(MAP_DOWN,     new KeyTrigger(jmeKey(VJKeyBindings.Action.CAM3D_DOWN,     KeyInput.KEY_LSHIFT)));

        // Look axes: mouse X = yaw, mouse Y = pitch. Rotation is gated by the middle
        // (or, in fly mode, right) mouse button below.
        inputManager.addMapping(MAP_LOOK_X_POS, new MouseAxisTrigger(MouseInput.AXIS_X, false));
        inputManager.addMapping(MAP_LOOK_X_NEG, new MouseAxisTrigger(MouseInput.AXIS_X, true));
        inputManager.addMapping(MAP_LOOK_Y_POS, new MouseAxisTrigger(MouseInput.AXIS_Y, false));
        inputManager.addMapping(MAP_LOOK_Y_NEG, new MouseAxisTrigger(MouseInput.AXIS_Y, true));
        // Both buttons are always mapped, and flyMode picks which one gates rotation at event
        // time, so changing the mode needs no re-registration.
        inputManager.addMapping(MAP_MIDDLE_BTN, new MouseButtonTrigger(MouseInput.BUTTON_MIDDLE));
        inputManager.addMapping(MAP_RIGHT_BTN,  new MouseButtonTrigger(MouseInput.BUTTON_RIGHT));

        // Wheel motion is split by direction; onAnalog negates the value for zoom-out so the
        // camera moves backwards along its view direction.
        inputManager.addMapping(MAP_ZOOM_IN,  new MouseAxisTrigger(MouseInput.AXIS_WHEEL, false));
        inputManager.addMapping(MAP_ZOOM_OUT, new MouseAxisTrigger(MouseInput.AXIS_WHEEL, true));

        // A single registration covers both listener interfaces: onAction sees every mapping but
        // reacts only to the two button names, and onAnalog switches over the rest.
        inputManager.addListener(this,
                MAP_FORWARD, MAP_BACKWARD, MAP_LEFT, MAP_RIGHT, MAP_UP, MAP_DOWN,
                MAP_LOOK_X_POS, MAP_LOOK_X_NEG, MAP_LOOK_Y_POS, MAP_LOOK_Y_NEG,
                MAP_MIDDLE_BTN, MAP_RIGHT_BTN,
                MAP_ZOOM_IN, MAP_ZOOM_OUT);
    }

    public void unregisterFromInput() {
        // hasMapping skips names that are not mapped, so the loop only deletes mappings that
        // currently exist.
        for (String m : new String[]{
                MAP_FORWARD, MAP_BACKWARD, MAP_LEFT, MAP_RIGHT, MAP_UP, MAP_DOWN,
                MAP_LOOK_X_POS, MAP_LOOK_X_NEG, MAP_LOOK_Y_POS, MAP_LOOK_Y_NEG,
                MAP_MIDDLE_BTN, MAP_RIGHT_BTN,
                MAP_ZOOM_IN, MAP_ZOOM_OUT}) {
            if (inputManager.hasMapping(m)) inputManager.deleteMapping(m);
        }
        // The held flags are left as they are; only the listener and mappings are removed.
        inputManager.removeListener(this);
    }

    public void setEnabled(boolean enabled)                    { this.enabled = enabled; }
    public void setMoveSpeed(float s)                          { this.moveSpeed = s; }
    public void setRotateSensitivity(float s)                  { this.rotateSensitivity = s; }

    @Override
    public void onAction(String name, boolean isPressed, float tpf) {
        // isPressed is true on press and false on release, so each flag mirrors the physical
        // button state as long as events are delivered.
        if (name.equals(MAP_MIDDLE_BTN)) middleMouseDown = isPressed;
        if (name.equals(MAP_RIGHT_BTN))  rightMouseDown  = isPressed;
    }

    @Override
    public void onAnalog(String name, float value, float tpf) {
        // A disabled camera ignores keys, look axes and wheel alike.
        if (!enabled) return;

        // In fly mode rotation is bound to the RIGHT mouse button.
        boolean rotateHeld = flyMode ? rightMouseDown : middleMouseDown;

        switch (name) {
            case MAP_FORWARD:
                // Moving along the full view direction includes its vertical part, so moving
                // forward while looking down also lowers the camera.
                moveCam(cam.getDirection(), 1f, tpf);
                break;
            case MAP_BACKWARD:
                moveCam(cam.getDirection(), -1f, tpf);
                break;
            case MAP_LEFT:
                // Right strafe reuses the camera's left vector with a negative sign rather than a
                // separate right vector.
                moveCam(cam.getLeft(), 1f, tpf);
                break;
            case MAP_RIGHT:
                moveCam(cam.getLeft(), -1f, tpf);
                break;
            case MAP_UP:
                // Up and down ignore the camera's orientation and always move along world Y.
                moveWorldY(1f, tpf);
                break;
            case MAP_DOWN:
                moveWorldY(-1f, tpf);
                break;
            case MAP_LOOK_X_POS:
                // Horizontal mouse motion yaws around world up, while vertical motion pitches
                // around the camera's current left axis.
                if (rotateHeld) rotate(value * rotateSensitivity, Vector3f.UNIT_Y);
                break;
            case MAP_LOOK_X_NEG:
                if (rotateHeld) rotate(-value * rotateSensitivity, Vector3f.UNIT_Y);
                break;
            case MAP_LOOK_Y_POS:
                if (rotateHeld) rotate(value * rotateSensitivity, cam.getLeft());
                break;
            case MAP_LOOK_Y_NEG:
                if (rotateHeld) rotate(-value * rotateSensitivity, cam.getLeft());
                break;
            case MAP_ZOOM_IN:
                // Passing 1f as tpf makes the zoom distance depend only on the wheel value, not on
                // frame time.
                moveCam(cam.getDirection(), value * zoomSpeed, 1f);
                break;
            case MAP_ZOOM_OUT:
                moveCam(cam.getDirection(), -value * zoomSpeed, 1f);
                break;
        }
    }

    private void moveCam(Vector3f direction, float sign, float tpf) {
        // mult and add return new vectors, so the camera's direction vector is not changed, and
        // setLocation receives a fresh position.
        Vector3f vel = direction.mult(sign * moveSpeed * tpf);
        cam.setLocation(cam.getLocation().add(vel));
    }

    private void moveWorldY(float sign, float tpf) {
        cam.setLocation(cam.getLocation().add(0f, sign * moveSpeed * tpf, 0f));
    }

    private void rotate(float amount, Vector3f axis) {
        // Build the delta rotation quaternion then pre-multiply current rotation
        // so that yaw axis is always world-up and pitch axis is screen-left.
        Quaternion q = new Quaternion();
        // The axis is normalized because fromAngleNormalAxis expects a unit vector; normalize
        // returns a copy, leaving the camera's left vector unchanged.
        q.fromAngleNormalAxis(amount, axis.normalize());
        // q * cam rotation  (world-space rotation applied on top)
        Quaternion newRot = q.mult(cam.getRotation());
        cam.setRotation(newRot);
    }

    // ---------------------------------------------------------------- key map

    /**
     * Convert a {@link javax.swing.KeyStroke} stored in {@link VJKeyBindings}
     * to the matching JME/LWJGL key code.  Falls back to {@code fallback} for
     * any key that has no direct mapping or any keystroke with modifier keys.
     */
    private static int jmeKey(VJKeyBindings.Action action, int fallback) {
        KeyStroke ks = VJKeyBindings.get(action);
        // For example, a binding of Ctrl+Up for CAM3D_UP yields the fallback Space, not the Up
        // arrow.
        if (ks.getModifiers() != 0) return fallback; // ignore modifier combos
        // AWT virtual key codes and jME key codes are different numbering schemes, so each
        // supported key is translated explicitly; only these letters, Space, Shift, Control, Alt
        // and the arrows are covered.
        return switch (ks.getKeyCode()) {
            case java.awt.event.KeyEvent.VK_W         -> KeyInput.KEY_W;
            case java.awt.event.KeyEvent.VK_A         -> KeyInput.KEY_A;
            case java.awt.event.KeyEvent.VK_S         -> KeyInput.KEY_S;
            case java.awt.event.KeyEvent.VK_D         -> KeyInput.KEY_D;
            case java.awt.event.KeyEvent.VK_Q         -> KeyInput.KEY_Q;
            case java.awt.event.KeyEvent.VK_E         -> KeyInput.KEY_E;
            case java.awt.event.KeyEvent.VK_R         -> KeyInput.KEY_R;
            case java.awt.event.KeyEvent.VK_T         -> KeyInput.KEY_T;
            case java.awt.event.KeyEvent.VK_Y         -> KeyInput.KEY_Y;
            case java.awt.event.KeyEvent.VK_U         -> KeyInput.KEY_U;
            case java.awt.event.KeyEvent.VK_F         -> KeyInput.KEY_F;
            case java.awt.event.KeyEvent.VK_G         -> KeyInput.KEY_G;
            case java.awt.event.KeyEvent.VK_H         -> KeyInput.KEY_H;
            case java.awt.event.KeyEvent.VK_Z         -> KeyInput.KEY_Z;
            case java.awt.event.KeyEvent.VK_X         -> KeyInput.KEY_X;
            case java.awt.event.KeyEvent.VK_C         -> KeyInput.KEY_C;
            case java.awt.event.KeyEvent.VK_V         -> KeyInput.KEY_V;
            case java.awt.event.KeyEvent.VK_B         -> KeyInput.KEY_B;
            case java.awt.event.KeyEvent.VK_N         -> KeyInput.KEY_N;
            case java.awt.event.KeyEvent.VK_M         -> KeyInput.KEY_M;
            case java.awt.event.KeyEvent.VK_I         -> KeyInput.KEY_I;
            case java.awt.event.KeyEvent.VK_J         -> KeyInput.KEY_J;
            case java.awt.event.KeyEvent.VK_K         -> KeyInput.KEY_K;
            case java.awt.event.KeyEvent.VK_L         -> KeyInput.KEY_L;
            case java.awt.event.KeyEvent.VK_O         -> KeyInput.KEY_O;
            case java.awt.event.KeyEvent.VK_P         -> KeyInput.KEY_P;
            case java.awt.event.KeyEvent.VK_SPACE     -> KeyInput.KEY_SPACE;
            // The generic AWT Shift, Control and Alt codes map to the left-hand jME keys, so the
            // right-hand keys do not trigger the mapping.
            case java.awt.event.KeyEvent.VK_SHIFT     -> KeyInput.KEY_LSHIFT;
            case java.awt.event.KeyEvent.VK_CONTROL   -> KeyInput.KEY_LCONTROL;
            case java.awt.event.KeyEvent.VK_ALT       -> KeyInput.KEY_LMENU;
            case java.awt.event.KeyEvent.VK_UP        -> KeyInput.KEY_UP;
            case java.awt.event.KeyEvent.VK_DOWN      -> KeyInput.KEY_DOWN;
            case java.awt.event.KeyEvent.VK_LEFT      -> KeyInput.KEY_LEFT;
            case java.awt.event.KeyEvent.VK_RIGHT     -> KeyInput.KEY_RIGHT;
            // Any other key, such as F1 or a digit, returns the fallback: a forward binding of F1
            // registers W instead.
            default -> fallback;
        };
    }
}

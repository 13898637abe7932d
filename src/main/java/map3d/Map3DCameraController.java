/*
 * Orbit-style camera whose whole state is a target point, a distance, a yaw and a pitch. Every
 * change goes through apply(), which repairs non-finite values, clamps the rest and places the jME
 * Camera on a sphere around the target, looking at it. register() must run before any input
 * arrives. onAction tracks held buttons and Shift, while onAnalog sends movement keys to move,
 * mouse axes to look or pan depending on the held button, and the wheel to zoom. update() runs
 * each frame and rebuilds the perspective frustum only when near, far or aspect has changed.
 */
package map3d;

import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

/**
 * 3D-kamera-kontroller:
 *   W/S · piltaster  : fremover/bakover
 *   A/D · ←/→        : strafe venstre/høyre
 *   Q / E            : senk/hev kamera (loddrett)
 *   Shift (holdt)    : hurtigere
 *
 * Mus:
 *   Høyre-drag        : se/snu
 *   Hjul              : zoom
 *   Midt-drag         : panorer
 *
 * All input ignoreres når kontrolleren er deaktivert ("setEnabled").
 */
final class Map3DCameraController implements AnalogListener, ActionListener {

    /**
     * apply() clamps dist to MIN_DIST..MAX_DIST and pitch to ±MAX_PITCH. Stopping at 89° keeps the
     * view direction from becoming parallel to the UNIT_Y up vector used by lookAt.
     */
    static final double MIN_DIST = 0.2;
    static final double MAX_DIST = 200_000;
    static final float  MAX_PITCH = (float) Math.toRadians(89);
    static final float  FOV_DEG   = 50f;
    static final double ZOOM_FACTOR = 0.85;

    private static final float ORBIT_SENS = 3.0f;
    private static final float PAN_SENS   = 1.4f;
    private static final float MOVE_SENS  = 0.9f;

    /**
     * The listener is attached only for these names, so a mapping added in register() must also be
     * listed here or its events are never delivered.
     */
    private static final String[] MAPS = {
            "M3C_Fwd", "M3C_Back", "M3C_Left", "M3C_Right", "M3C_Down", "M3C_Up",
            "M3C_Xp", "M3C_Xn", "M3C_Yp", "M3C_Yn", "M3C_RMB", "M3C_MMB",
            "M3C_WheelUp", "M3C_WheelDown", "M3C_Fast"
    };

    private final Camera cam;
    private final InputManager input;

    /**
     * Orbit centre and movement anchor. The camera position is always derived from it in apply()
     * and never stored separately.
     */
    private final Vector3f target = new Vector3f();
    private double dist = 30;
    /**
     * Starting yaw of 45° and pitch of 35° match the values that reset() restores.
     */
    private float yaw = FastMath.QUARTER_PI;
    private float pitch = (float) Math.toRadians(35);

    private boolean rightDown, middleDown, fast, enabled = true;

    /** Nar true blir WASD/piltaster-bevegelse holdt tilbake. */
    private volatile boolean keysSuppressed = false;
    void setKeysSuppressed(boolean on) { keysSuppressed = on; }

    /** Siste verdier satt på frustumet; det oppdateres bare når en av dem endres. */
    private float lastNear = -1, lastFar = -1, lastAspect = -1;

    private double sceneExtent = 200;

    // ── Fartskontroll: kamerahastighet i m/s, velges i km/t ────────────────
    static final double MIN_KMH = 1, MAX_KMH = 5000, DEFAULT_KMH = 60;
    private static final float FAST_MULT = 4.0f; // Shift gjør bevegelsen 4x raskere
    /**
     * Stored in m/s and converted from km/h by dividing by 3.6, so the default 60 km/h is about
     * 16.67 m/s.
     */
    private volatile double flySpeedMps = DEFAULT_KMH / 3.6;

    /** Høyre-musknapp snur KAMERAET fritt (first-person). */
    private static final float LOOK_SENS = 1.6f;

    Map3DCameraController(Camera cam, InputManager input) {
        this.cam = cam; this.input = input;
    }

    void register() {
        input.addMapping("M3C_Fwd",   new KeyTrigger(KeyInput.KEY_W), new KeyTrigger(KeyInput.KEY_UP));
        input.addMapping("M3C_Back",  new KeyTrigger(KeyInput.KEY_S), new KeyTrigger(KeyInput.KEY_DOWN));
        input.addMapping("M3C_Left",  new KeyTrigger(KeyInput.KEY_A), new KeyTrigger(KeyInput.KEY_LEFT));
        input.addMapping("M3C_Right", new KeyTrigger(KeyInput.KEY_D), new KeyTrigger(KeyInput.KEY_RIGHT));
        input.addMapping("M3C_Down",  new KeyTrigger(KeyInput.KEY_Q));
        input.addMapping("M3C_Up",    new KeyTrigger(KeyInput.KEY_E));
        input.addMapping("M3C_Xp", new MouseAxisTrigger(MouseInput.AXIS_X, false));
        input.addMapping("M3C_Xn", new MouseAxisTrigger(MouseInput.AXIS_X, true));
        input.addMapping("M3C_Yp", new MouseAxisTrigger(MouseInput.AXIS_Y, false));
        input.addMapping("M3C_Yn", new MouseAxisTrigger(MouseInput.AXIS_Y, true));
        input.addMapping("M3C_RMB", new MouseButtonTrigger(MouseInput.BUTTON_RIGHT));
        input.addMapping("M3C_MMB", new MouseButtonTrigger(MouseInput.BUTTON_MIDDLE));
        input.addMapping("M3C_WheelUp",   new MouseAxisTrigger(MouseInput.AXIS_WHEEL, false));
        input.addMapping("M3C_WheelDown", new MouseAxisTrigger(MouseInput.AXIS_WHEEL, true));
        input.addMapping("M3C_Fast", new KeyTrigger(KeyInput.KEY_LSHIFT), new KeyTrigger(KeyInput.KEY_RSHIFT));
        input.addListener(this, MAPS);
    }

    void setEnabled(boolean e) {
        this.enabled = e;
        if (!e) releaseInput();
    }

    /** Setter scenestørrelsen som far-planet må dekke (minst 10 m). */
    void setSceneExtent(double meters) {
        this.sceneExtent = Math.max(10, meters);
        lastFar = -1;                 // neste update beregner far på nytt
    }

    // ── State ────────────────────────────────────────────────────────────────
    Vector3f getTarget() { return target.clone(); }
    double getDist() { return dist; }
    double getYawDeg() { return Math.toDegrees(yaw); }
    double getPitchDeg() { return Math.toDegrees(pitch); }

    /**
     * Angles arrive in degrees and are converted to radians; apply() then clamps them, so a pitch
     * of 120 ends up at 89°.
     */
    void setState(Vector3f t, double distance, double yawDeg, double pitchDeg) {
        target.set(t);
        dist = distance;
        yaw = (float) Math.toRadians(yawDeg);
        pitch = (float) Math.toRadians(pitchDeg);
        apply();
    }

    void reset() {
        releaseInput();
        setState(Vector3f.ZERO, 30, 45, 35);
    }

    /**
     * With yaw 0 and pitch at its maximum, the camera sits almost straight above the target,
     * slightly toward +Z, and looks down.
     */
    void topView() {
        yaw = 0;
        pitch = MAX_PITCH;
        apply();
    }

    void focusOrigin() {
        target.set(0, 0, 0);
        apply();
    }

    /** Slipp alle hold og tøm inputtilstanden. Kalles ved deaktivering og reset
     *  for å hindre "spøkelsestaster". */
    void releaseInput() {
        // The flags are cleared before input.reset() is called, so they end up false even if that
        // call throws.
        fast = false; middleDown = false; rightDown = false;
        try { input.reset(); } catch (RuntimeException ignored) {}
    }

    // ── Navigering ───────────────────────────────────────────────────────────
    /** Kameraposisjon for orbit rundt target. */
    static Vector3f orbitPosition(Vector3f target, double dist, float yaw, float pitch) {
        // Spherical offset from the target. With dist 30, yaw 45° and pitch 35°, y rises by
        // 30·sin35 ≈ 17.2, and x and z each grow by 30·cos35·sin45 ≈ 17.4.
        float cp = FastMath.cos(pitch), sp = FastMath.sin(pitch);
        return new Vector3f(
                target.x + (float) dist * cp * FastMath.sin(yaw),
                target.y + (float) dist * sp,
                target.z + (float) dist * cp * FastMath.cos(yaw));
    }

    private void apply() {
        // Saner ikke-endelige verdier i kamerastaten før kameraet oppdateres.
        if (!Float.isFinite(target.x) || !Float.isFinite(target.y) || !Float.isFinite(target.z))
            target.set(0, 0, 0);
        if (!Double.isFinite(dist)) dist = 30;
        if (!Float.isFinite(yaw)) yaw = 0;
        if (!Float.isFinite(pitch)) pitch = 0.6f;
        // Non-finite values are replaced first because Math.max and Math.min pass NaN through. Yaw
        // is wrapped with %, which keeps its sign, so it stays between −2π and 2π.
        dist = Math.max(MIN_DIST, Math.min(MAX_DIST, dist));
        pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
        yaw %= FastMath.TWO_PI;
        // lookAt() setter retningen mot målet.
        cam.setLocation(orbitPosition(target, dist, yaw, pitch));
        cam.lookAt(target, Vector3f.UNIT_Y);
    }

    /** Kalles hver frame: tilpasser near/far etter avstand og scenestørrelse. */
    void update() {
        // Near is 0.5% of dist limited to 0.01..10, and far covers the distance plus twice the
        // scene extent. With dist 30 and extent 200: near = 0.15, far = max(1000, 1500 + 400) =
        // 1900.
        float near = (float) Math.max(0.01, Math.min(10, dist * 0.005));
        float far = (float) Math.max(1000, dist * 50 + sceneExtent * 2);
        // aspect beregnes i float slik at sammenligningen med lastAspect er stabil.
        float aspect = Math.max(0.1f, (float) cam.getWidth() / Math.max(1, cam.getHeight()));
        if (near != lastNear || far != lastFar || aspect != lastAspect) {
            cam.setFrustumPerspective(FOV_DEG, aspect, near, far);
            lastNear = near;
            lastFar = far;
            lastAspect = aspect;
        }
    }

    // ── Input ────────────────────────────────────────────────────────────────
    @Override public void onAction(String name, boolean pressed, float tpf) {
        switch (name) {
            case "M3C_RMB" -> rightDown = pressed;
            case "M3C_MMB" -> middleDown = pressed;
            case "M3C_Fast" -> fast = pressed;
        }
    }

    @Override public void onAnalog(String name, float value, float tpf) {
        if (!enabled) return;
        // Shift triples the analog value for keys and the wheel. move() also multiplies by
        // FAST_MULT while fast is set, so held Shift moves the keyboard camera 12 times faster.
        float boost = fast ? 3f : 1f;
        // Only the six movement names return early; mouse look, pan and wheel zoom still work
        // while keys are suppressed.
        if (keysSuppressed) switch (name) {
            case "M3C_Fwd", "M3C_Back", "M3C_Left", "M3C_Right", "M3C_Down", "M3C_Up" -> { return; }
        }
        switch (name) {
            case "M3C_Fwd"   -> move(0, 1, 0, value * boost);
            case "M3C_Back"  -> move(0, -1, 0, value * boost);
            case "M3C_Left"  -> move(-1, 0, 0, value * boost);
            case "M3C_Right" -> move(1, 0, 0, value * boost);
            case "M3C_Down"  -> move(0, 0, -1, value * boost);
            case "M3C_Up"    -> move(0, 0, 1, value * boost);
            case "M3C_Xp" -> mouseX(value);
            case "M3C_Xn" -> mouseX(-value);
            case "M3C_Yp" -> mouseY(value);
            case "M3C_Yn" -> mouseY(-value);
            // A positive notch count raises 0.85 to a positive power and so shrinks dist, bringing
            // the camera closer.
            case "M3C_WheelUp"   -> zoom(value / 1.2 * boost);
            case "M3C_WheelDown" -> zoom(-value / 1.2 * boost);
        }
    }

    // ── Fartskontroll ────────────────────────────────────────────────────────
    void setFlySpeedKmh(double kmh) {
        // Out-of-range speeds are clamped before conversion; 7200 km/h becomes 5000 km/h, about
        // 1388.9 m/s.
        flySpeedMps = Math.max(MIN_KMH, Math.min(MAX_KMH, kmh)) / 3.6;
    }
    double getFlySpeedKmh() { return flySpeedMps * 3.6; }

    private void move(float right, float forward, float up, float value) {
        // Forward follows the full view direction, including its vertical part, right is the
        // negated left vector, and up is world Y. Only the target moves, and apply() carries the
        // camera along with it.
        Vector3f f = cam.getDirection().normalize();
        Vector3f r = cam.getLeft().negate().normalizeLocal();
        // The step is the analog value times the speed in m/s, with the FAST_MULT factor applied
        // while Shift is held.
        float step = (float) (value * flySpeedMps * (fast ? FAST_MULT : 1f));
        target.addLocal(f.mult(forward * step)).addLocal(r.mult(right * step))
                .addLocal(0, up * step, 0);
        apply();
    }

    /** Flymus: musa vrir KAMERAET, målet følger med innover i sikten. */
    private void look(float dYaw, float dPitch) {
        // The current eye position is recorded before the angles change, then the target is placed
        // at the eye minus the new offset. This turns the camera in place instead of swinging it
        // around the target.
        Vector3f eye = orbitPosition(target, dist, yaw, pitch);
        yaw += dYaw;
        pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch + dPitch));
        Vector3f off = orbitPosition(Vector3f.ZERO, dist, yaw, pitch);
        target.set(eye.subtract(off));
        apply();
    }

    private void mouseX(float v) {
        // A held right button takes precedence over the middle button, and nothing happens when
        // neither is held.
        if (rightDown) look(-v * LOOK_SENS, 0);
        else if (middleDown) pan(-v, 0);
    }
    private void mouseY(float v) {
        if (rightDown) look(0, -v * LOOK_SENS);
        else if (middleDown) pan(0, -v);
    }

    private void pan(float dx, float dy) {
        // Pan is scaled by distance so it keeps pace with the view. At dist 30, k is 42, so a
        // mouse value of 0.01 moves the target 0.42 units.
        float k = (float) (dist * PAN_SENS);
        Vector3f left = cam.getLeft();
        Vector3f up = cam.getUp();
        target.addLocal(left.mult(-dx * k)).addLocal(up.mult(dy * k));
        apply();
    }

    private void zoom(double notches) {
        // One wheel notch without Shift gives 1/1.2 ≈ 0.833 notches, so dist 30 becomes
        // 30·0.85^0.833 ≈ 26.2. apply() then clamps the result.
        dist *= Math.pow(ZOOM_FACTOR, notches);
        apply();
    }
}

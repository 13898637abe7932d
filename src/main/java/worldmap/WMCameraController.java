package worldmap;

import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;

/**
 * Camera controller for the 3D World Map: editor orbit + preview fly mode,
 * driven by raw input. All distances are in city units, so the speed/zoom
 * limits scale with the city units-per-metre.
 *
 * Editor/orbit: wheel = zoom, hold RIGHT mouse to rotate; arrows / WASD pan and
 * Space / Shift zoom. Elevation is limited between MIN_ELEV and straight down.
 * Preview/fly: arrows / WASD move along the camera heading, Space / Shift move
 * up and down, hold RIGHT mouse to look and the wheel changes the fly speed.
 */
final class WMCameraController implements AnalogListener, ActionListener {

    /** Minimum orbit height above the map plane, in metres. */
    static final double MIN_ALT_M = 0.5;
    /** Maximum orbit height above the map plane, in metres. */
    static final double MAX_ALT_M = 2_000_000.0;
    /** Wheel zoom factor per notch. */
    static final double ZOOM_FACTOR = 0.82;

    /** Minimum elevation above the map plane. 15 deg keeps the map perspective without reaching side-on. */
    static final float MIN_ELEV = (float) Math.toRadians(15.0);
    /** Maximum elevation, straight down. */
    static final float MAX_ELEV = (float) (Math.PI / 2.0);

    /** Camera vertical field of view used for the projection. */
    static final float FOV_DEG = 45.0f;

    /**
     * Called after a wheel step in fly mode with the speed already clamped to 0.05–100,000 m/s.
     */
    static interface SpeedListener { void onSpeedChanged(double speedMps); }

    /**
     * Must list every mapping name added in register(); only these names are delivered to this
     * listener.
     */
    private static final String[] MAPS = {"WMC_Fwd", "WMC_Back", "WMC_Left", "WMC_Right",
        "WMC_Up", "WMC_Down", "WMC_LookXp", "WMC_LookXn", "WMC_LookYp", "WMC_LookYn",
        "WMC_RMB", "WMC_WheelUp", "WMC_WheelDown"};

    private final Camera cam;
    private final InputManager input;

    // shared settings (written from other threads, read by the render thread)
    private volatile double unit = 1.0;            // city units per metre (scales limits)
    /**
     * Read on every input event, so a toggle from another thread takes effect on the next event.
     */
    private volatile boolean preview = false;
    private volatile double previewSpeedMps = 20.0;
    private volatile SpeedListener speedListener;
    private volatile boolean enabled = true;       // input is ignored while false
    private volatile java.util.function.Consumer<Float> wheelHandler;   // editor-supplied wheel

    // render-thread state
    private boolean rightDown = false;
    private final Vector3f target = new Vector3f();   // orbit point on the map plane
    private double dist = 300.0;                     // distance in city units
    /**
     * The orbit starts looking straight down (elev = PI/2).
     */
    private float yaw = 0f, elev = (float) (Math.PI / 2);
    private float fYaw, fPitch;                      // fly-camera heading

    WMCameraController(Camera cam, InputManager input) {
        this.cam = cam;
        this.input = input;
        // preview is still false here, so this derives the orbit state from wherever the camera
        // already is.
        syncFromCamera();
    }

    /** Registers all camera mappings + this controller as their listener. */
    void register() {
        input.addMapping("WMC_Fwd", new KeyTrigger(KeyInput.KEY_W),
            new KeyTrigger(KeyInput.KEY_UP));
        input.addMapping("WMC_Back", new KeyTrigger(KeyInput.KEY_S),
            new KeyTrigger(KeyInput.KEY_DOWN));
        input.addMapping("WMC_Left", new KeyTrigger(KeyInput.KEY_A),
            new KeyTrigger(KeyInput.KEY_LEFT));
        input.addMapping("WMC_Right", new KeyTrigger(KeyInput.KEY_D),
            new KeyTrigger(KeyInput.KEY_RIGHT));
        input.addMapping("WMC_Up", new KeyTrigger(KeyInput.KEY_SPACE));
        input.addMapping("WMC_Down", new KeyTrigger(KeyInput.KEY_LSHIFT),
            new KeyTrigger(KeyInput.KEY_RSHIFT));
        input.addMapping("WMC_LookXp", new MouseAxisTrigger(MouseInput.AXIS_X, false));
        input.addMapping("WMC_LookXn", new MouseAxisTrigger(MouseInput.AXIS_X, true));
        input.addMapping("WMC_LookYp", new MouseAxisTrigger(MouseInput.AXIS_Y, false));
        input.addMapping("WMC_LookYn", new MouseAxisTrigger(MouseInput.AXIS_Y, true));
        input.addMapping("WMC_RMB", new MouseButtonTrigger(MouseInput.BUTTON_RIGHT));
        input.addMapping("WMC_WheelUp", new MouseAxisTrigger(MouseInput.AXIS_WHEEL, false));
        input.addMapping("WMC_WheelDown", new MouseAxisTrigger(MouseInput.AXIS_WHEEL, true));
        input.addListener(this, MAPS);
    }

    // ---- settings ------------------------------------------------------------------

    void setUnit(double u) { unit = Math.max(1e-9, u); }

    double getUnit() { return unit; }

    boolean isPreview() { return preview; }

    void setEnabled(boolean e) { enabled = e; }

    void setWheelHandler(java.util.function.Consumer<Float> h) { this.wheelHandler = h; }

    void setSpeedListener(SpeedListener l) { speedListener = l; }

    double getPreviewSpeedMps() { return previewSpeedMps; }

    void setPreviewSpeedMps(double mps) {
        // Clamped to 0.05–100,000 m/s; flyWheel reports this clamped value, not the requested one.
        previewSpeedMps = Math.max(0.05, Math.min(100_000.0, mps));
    }

    /** Flip between editor (false) and preview/walk (true). Re-derive fly yaw from
     *  the current camera so the heading does not jump. */
    void setPreview(boolean on) {
        preview = on;
        // A held right button must not carry over into the other mode's look handling.
        rightDown = false;
        syncFromCamera();
    }

    /**
     * A copy, so callers cannot move the orbit pivot behind applyOrbit().
     */
    Vector3f getTarget() { return target.clone(); }

    double getDist() { return dist; }

    float getYaw() { return yaw; }

    float getElev() { return elev; }

    /** Re-derive orbit state (and fly heading) from the live camera. Call after the
     *  camera was moved elsewhere or preview was toggled so state matches reality. */
    void syncFromCamera() {
        Vector3f d = cam.getDirection();
        Vector3f loc = cam.getLocation();
        if (preview){
            // Same heading convention as orbitPosition(): d = (0,0,-1) gives yaw 0.
            fYaw = (float) Math.atan2(-d.x, -d.z);
            // asin is NaN outside [-1,1]; the clamp absorbs rounding in a not-quite-unit
            // direction.
            fPitch = (float) Math.asin(Math.max(-1f, Math.min(1f, d.y)));
            return;
        }
        // Corrupted camera state must be ignored, not propagated into the orbit.
        boolean ok = Float.isFinite(loc.x) && Float.isFinite(loc.y) && Float.isFinite(loc.z)
            && Float.isFinite(d.x) && Float.isFinite(d.y) && Float.isFinite(d.z);
        // 0.2588 is about sin(15 deg), i.e. MIN_ELEV: only a camera looking at least that steeply
        // down yields a usable ground point.
        if (ok && d.y < -0.2588f) {
            // Ray length to the y = 0 plane, e.g. loc.y = 100, d.y = -0.5 gives t = 200.
            float t = -loc.y / d.y;
            target.set(loc.x + d.x * t, 0, loc.z + d.z * t);
            // Floor keeps dist positive when the camera sits on the plane.
            dist = Math.max(1e-6, loc.distance(target));
            yaw = (float) Math.atan2(-d.x, -d.z);
            elev = clampElev((float) Math.asin(Math.max(-1f, Math.min(1f, -d.y))));
            // A straight-down camera has no meaningful horizontal heading.
            if (Math.abs(d.x) + Math.abs(d.z) < 1e-6f) yaw = 0f;
        } else {
            // Fallback height is at least 10 m (0.5 * 20) scaled by unit, or 300 m (0.5 * 600)
            // when the camera state is non-finite.
            double alt = ok ? Math.max(loc.y, MIN_ALT_M * 20.0 * unit)
                : MIN_ALT_M * 600.0 * unit;
            target.set(ok ? loc.x : 0, 0, ok ? loc.z : 0);
            dist = alt;
            yaw = 0f;
            elev = (float) (Math.PI / 2);
        }
        applyOrbit();
    }

    private static float clampElev(float e) {
        // Elevation stays in [15 deg, 90 deg].
        return Math.max(MIN_ELEV, Math.min((float) (Math.PI / 2), e));
    }

    // ---- orbit math ----------------------------------------------------------------

    /** Orbit position for the given target/dist/yaw/elev (y-up). */
    static Vector3f orbitPosition(Vector3f target, double dist, float yaw, float elev) {
        // elev = PI/2 puts the camera straight above the target; yaw 0 with lower elev offsets it
        // toward +z.
        float ce = FastMath.cos(elev);
        float se = FastMath.sin(elev);
        return new Vector3f(
            target.x + (float) dist * ce * FastMath.sin(yaw),
            target.y + (float) dist * se,
            target.z + (float) dist * ce * FastMath.cos(yaw));
    }

    private void applyOrbit() {
        double minH = MIN_ALT_M * unit;     // height limits, in city units
        double maxH = MAX_ALT_M * unit;
        elev = clampElev(elev);
        // After clampElev sin(elev) is at least about 0.259; the 0.05 floor keeps the divisor
        // positive.
        float se = Math.max(0.05f, FastMath.sin(elev));
        // Keeps height dist * sin(elev) within [minH, maxH]; e.g. unit 1, elev 30 deg allows dist
        // 1 to 4,000,000.
        dist = clamp(dist, minH / se, maxH / se);
        // Never let non-finite values reach Camera.setLocation(); recover a
        // finite target instead of keeping the corruption.
        if (!Float.isFinite(target.x) || !Float.isFinite(target.z)) target.set(0, 0, 0);
        target.y = 0f;                      // the map plane is y = 0
        Vector3f pos = orbitPosition(target, dist, yaw, elev);
        cam.setLocation(pos);
        // A horizontal up hint keeps the straight-down view well defined (world up would be
        // parallel to the view) and points screen-top along the heading.
        Vector3f forwardH = new Vector3f(-FastMath.sin(yaw), 0f, -FastMath.cos(yaw));
        cam.lookAt(target, forwardH);
    }

    /** Snap the orbit camera to a top-down view (north up), keeping target + distance. */
    void topView() {
        // Only the orbit camera is snapped; fly mode keeps its pose.
        if (preview) return;
        yaw = 0f;
        elev = (float) (Math.PI / 2);
        applyOrbit();
    }

    /** Frame the given point top-down at the given distance; keepRotation keeps
     *  the current yaw, otherwise it is reset to north. */
    void focusOn(Vector3f targetScene, double distScene, boolean keepRotation) {
        target.set(targetScene.x, 0f, targetScene.z);
        // Not validated here; applyOrbit() clamps it to the height limits.
        dist = distScene;
        if (!keepRotation) yaw = 0f;
        elev = (float) (Math.PI / 2);
        applyOrbit();
    }

    /** Clears input state, then snaps the orbit camera to top-down at the given target. */
    void reset(Vector3f targetScene, double distScene) {
        rightDown = false;
        // Input state is cleared even in preview mode; only the camera snap is skipped there.
        try { input.reset(); } catch (RuntimeException ignored) { }
        if (preview) return;
        yaw = 0f;
        elev = (float) (Math.PI / 2);
        target.set(targetScene.x, 0f, targetScene.z);
        dist = distScene;
        applyOrbit();
    }

    /** Clears transient mouse-button/key state. */
    void releaseInput() {
        rightDown = false;
        try { input.reset(); } catch (RuntimeException ignored) { }
    }

    // ---- per-frame: adaptive clipping ------------------------------------------------

    /** Rebuilds the projection whenever the viewport or clip planes change so it
     *  never settles on a stale aspect ratio. The altitude-adaptive near plane
     *  preserves depth precision from metres to megametre zoom. */
    private float lastNear = -1f, lastFar = -1f, lastAspect = -1f;

    void update() {
        double u = unit;
        Vector3f loc = cam.getLocation();
        // Near and far follow the camera height: at h = 100 m (unit 1) near = 2 and far = 100,000;
        // at 1,000 m near = 20 and far = 820,000.
        double h = Math.max(loc.y, MIN_ALT_M * u);
        float near = (float) clamp(h * 0.02, 0.2 * u, 2000.0 * u);
        float far = (float) clamp(h * 800.0 + 20000.0 * u, 20000.0 * u, 4.0e7 * u);
        // Height of 0 (e.g. a minimized window) would otherwise divide by zero.
        float aspect = Math.max(0.1f, (float) cam.getWidth() / Math.max(1, cam.getHeight()));
        // Also rebuilds if anything else changed the field of view.
        if (near != lastNear || far != lastFar || aspect != lastAspect
                || Math.abs(cam.getFov() - FOV_DEG) > 0.01f) {
            cam.setFrustumPerspective(FOV_DEG, aspect, near, far);
            lastNear = near;
            lastFar = far;
            lastAspect = aspect;
        }
        if (preview) clampFlyAltitude();
    }

    /** Preview/walk mode has free movement, but its height is still clamped
     *  above the map plane. A NaN location is reset to a safe height. */
    private void clampFlyAltitude() {
        Vector3f loc = cam.getLocation();
        double minH = MIN_ALT_M * unit;
        double maxH = MAX_ALT_M * unit;
        if (Float.isNaN(loc.x) || Float.isNaN(loc.y) || Float.isNaN(loc.z)) {
            // Puts the camera 300 m (0.5 * 600) above the origin.
            cam.setLocation(new Vector3f(0f, (float) (MIN_ALT_M * 600.0 * unit), 0f));
            return;
        }
        float y = (float) clamp(loc.y, minH, maxH);
        // Writes only when the clamp changed the height.
        if (y != loc.y) cam.setLocation(new Vector3f(loc.x, y, loc.z));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Cursor-anchored zoom: scales the camera's offset from the ground point under
     *  the cursor ray by ZOOM_FACTOR per notch, keeping the height within limits. */
    static Vector3f zoomLocation(Vector3f loc, Vector3f rayOrigin, Vector3f rayDir,
                                 double notches, double unit) {
        double minH = MIN_ALT_M * unit;
        double maxH = MAX_ALT_M * unit;
        // Positive notches zoom in: 2 notches gives 0.82^2 = 0.6724 of the current offset.
        double f = Math.pow(ZOOM_FACTOR, notches);
        Vector3f tgt = null;
        // Needs a ray pointing down that meets the plane ahead of its origin (t > 0).
        if (rayDir.y < -1e-4f) {
            float t = -rayOrigin.y / rayDir.y;
            if (t > 0f) tgt = rayOrigin.add(rayDir.mult(t));
        }
        double y0 = Math.max(loc.y, minH);
        Vector3f cur = new Vector3f(loc.x, (float) y0, loc.z);
        Vector3f nl;
        if (tgt != null) {
            // Scales the offset from the ground point, so that point stays under the cursor.
            nl = tgt.add(cur.subtract(tgt).mult((float) f));
            // Limit the factor so the resulting height stays within the limits.
            double ty = tgt.y;
            double dy = cur.y - ty;
            if (Math.abs(dy) > 1e-9) {
                // Solves ty + f * dy = limit; dy can be negative, hence the min/max ordering
                // below.
                double fMin = (minH - ty) / dy;
                double fMax = (maxH - ty) / dy;
                double lo = Math.min(fMin, fMax);
                double hi = Math.max(fMin, fMax);
                double fc = clamp(f, lo, hi);
                if (fc != f) nl = tgt.add(cur.subtract(tgt).mult((float) fc));
            }
        } else {
            // No ground hit: moves along the ray by (1 - f) of the height, at least 10 m; negative
            // notches give f > 1 and move backwards.
            double dd = Math.max(y0, MIN_ALT_M * 20.0 * unit);
            nl = cur.add(rayDir.mult((float) (dd * (1.0 - f))));
        }
        // Final height clamp.
        nl.y = (float) clamp(nl.y, minH, maxH);
        return nl;
    }

    // ---- input ---------------------------------------------------------------------

    @Override
    public void onAction(String name, boolean pressed, float tpf) {
        if ("WMC_RMB".equals(name)) {
            rightDown = pressed;
            // Re-derives the fly heading so the first look delta starts from the current view
            // instead of a stale one.
            if (pressed && preview) syncFromCamera();   // re-derive the fly heading
        }
    }

    @Override
    public void onAnalog(String name, float value, float tpf) {
        // All analog input is ignored while disabled.
        if (!enabled) return;
        if (preview) flyAnalog(name, value); else editorAnalog(name, value);
    }

    // -- editor / orbit -------------------------------------------------------------

    private void editorAnalog(String name, float value) {
        switch (name) {
            case "WMC_Fwd" -> pan(0f, 1f, value);
            case "WMC_Back" -> pan(0f, -1f, value);
            case "WMC_Left" -> pan(-1f, 0f, value);
            case "WMC_Right" -> pan(1f, 0f, value);
            // Key analog values are the held time in seconds, so holding Space for one second
            // quarters the distance.
            case "WMC_Up" -> zoomDist(Math.pow(0.25, value));           // Space moves in
            case "WMC_Down" -> zoomDist(1.0 / Math.pow(0.25, value));   // Shift moves out
            case "WMC_LookXp" -> { if (rightDown) rotate(value * EDITOR_LOOK_SENS, 0f); }
            case "WMC_LookXn" -> { if (rightDown) rotate(-value * EDITOR_LOOK_SENS, 0f); }
            case "WMC_LookYp" -> { if (rightDown) rotate(0f, -value * EDITOR_LOOK_SENS); }
            case "WMC_LookYn" -> { if (rightDown) rotate(0f, value * EDITOR_LOOK_SENS); }
            case "WMC_WheelUp" -> {
                var h = wheelHandler;
                // When an editor handler is set it gets the scaled wheel value and the built-in
                // zoom is skipped.
                if (h != null) h.accept(+value / 1.2f); else wheelZoom(+value);
            }
            case "WMC_WheelDown" -> {
                var h = wheelHandler;
                if (h != null) h.accept(-value / 1.2f); else wheelZoom(-value);
            }
            default -> { }
        }
    }

    /** Translate the orbit pivot in the ground plane along the camera's heading. */
    private void pan(float right, float forward, float value) {
        float sy = FastMath.sin(yaw), cy = FastMath.cos(yaw);
        // screen-forward and screen-right on the y=0 plane for this yaw
        Vector3f f = new Vector3f(-sy, 0f, -cy);
        // f and r are orthogonal unit vectors on the plane for this yaw.
        Vector3f r = new Vector3f(cy, 0f, -sy);
        // Step is proportional to distance: holding a key for one second moves the pivot 0.9 *
        // dist.
        double step = value * dist * 0.9;
        target.addLocal(f.mult((float) (forward * step))).addLocal(r.mult((float) (right * step)));
        applyOrbit();
    }

    private void zoomDist(double factor) {
        dist *= factor;
        applyOrbit();
    }

    private void rotate(float dYaw, float dElev) {
        yaw += dYaw;
        // Upper limit is straight down; lower limit is MIN_ELEV above the plane.
        elev = clampElev(elev + dElev);
        applyOrbit();
    }

    /** Zoom along the cursor ray. The orbit target and distance are re-derived
     *  from the new camera position along the current view direction. */
    private void wheelZoom(float value) {
        Vector2f c = input.getCursorPosition();
        Vector3f o = cam.getWorldCoordinates(c, 0f);
        Vector3f d = cam.getWorldCoordinates(c, 1f).subtractLocal(o).normalizeLocal();
        Vector3f nl = zoomLocation(cam.getLocation(), o, d, value / 1.2, unit);
        Vector3f dir = cam.getDirection();
        // Re-derive the pivot where the current view direction meets the plane; a near-horizontal
        // view only scales dist.
        if (dir.y < -1e-3f) {
            float t = -nl.y / dir.y;
            target.set(nl.x + dir.x * t, 0f, nl.z + dir.z * t);
            dist = nl.distance(target);
        } else {
            dist *= Math.pow(ZOOM_FACTOR, value / 1.2);
        }
        applyOrbit();
    }

    // -- preview / walk -------------------------------------------------------------

    private double flySpeed() {
        // previewSpeedMps is in metres per second; unit converts it to city units.
        return previewSpeedMps * unit;     // city units per second
    }

    private void flyAnalog(String name, float value) {
        switch (name) {
            case "WMC_Fwd" -> fly(cam.getDirection(), value, 1);
            case "WMC_Back" -> fly(cam.getDirection(), value, -1);
            // Right movement is the negated left vector.
            case "WMC_Left" -> fly(cam.getLeft(), value, 1);
            case "WMC_Right" -> fly(cam.getLeft(), value, -1);
            // Vertical motion uses world up, independent of pitch.
            case "WMC_Up" -> fly(Vector3f.UNIT_Y, value, 1);
            case "WMC_Down" -> fly(Vector3f.UNIT_Y, value, -1);
            case "WMC_LookXp" -> { if (rightDown) look(-value * FLY_LOOK_SENS, 0f); }
            case "WMC_LookXn" -> { if (rightDown) look(value * FLY_LOOK_SENS, 0f); }
            case "WMC_LookYp" -> { if (rightDown) look(0f, value * FLY_LOOK_SENS); }
            case "WMC_LookYn" -> { if (rightDown) look(0f, -value * FLY_LOOK_SENS); }
            case "WMC_WheelUp" -> flyWheel(+value);
            case "WMC_WheelDown" -> flyWheel(-value);
            default -> { }
        }
    }

    private void fly(Vector3f dir, float value, int sign) {
        cam.setLocation(cam.getLocation().add(dir.mult((float) (sign * value * flySpeed()))));
        clampFlyAltitude();
    }

    private void look(float dYaw, float dPitch) {
        fYaw += dYaw;
        // Pitch stays within about +/-88.8 deg so the look direction never becomes parallel to the
        // UNIT_Y up vector.
        fPitch = Math.max(-1.55f, Math.min(1.55f, fPitch + dPitch));
        // Inverse of the heading derived in syncFromCamera(): fYaw = atan2(-d.x, -d.z), fPitch =
        // asin(d.y).
        Vector3f dir = new Vector3f(-FastMath.sin(fYaw) * FastMath.cos(fPitch),
            FastMath.sin(fPitch), -FastMath.cos(fYaw) * FastMath.cos(fPitch));
        cam.lookAtDirection(dir, Vector3f.UNIT_Y);
    }

    private static final float FLY_LOOK_SENS = 1.6f;
    private static final float EDITOR_LOOK_SENS = 3f;

    private void flyWheel(float notches) {
        // Each notch multiplies the speed by 1.25 before clamping.
        setPreviewSpeedMps(previewSpeedMps * Math.pow(1.25, notches));
        SpeedListener l = speedListener;
        if (l != null) l.onSpeedChanged(previewSpeedMps);
    }
}

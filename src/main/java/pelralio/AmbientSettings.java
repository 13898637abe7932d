package pelralio;

import java.awt.Color;
import java.io.Serializable;

/**
 * Holds all ambient lighting and environment settings for the 3D editor scene.
 */
public class AmbientSettings implements Serializable {

    // ── Sun / directional light ───────────────────────────────────
    public enum Direction {
        /**
         * The preset is not read by computeSunDirectionVector. The vector comes only from
         * sunAzimuthDeg and sunElevationDeg.
         */
        NORTH, SOUTH, EAST, WEST, CUSTOM
    }

    /** Preset sun direction. */
    public Direction sunDirection = Direction.NORTH;

    /** Compass azimuth in degrees: 0 = North (−Z), 90 = East (+X), 180 = South (+Z), 270 = West (−X). */
    public float sunAzimuthDeg = 0f;

    /** Elevation angle above the horizon in degrees (0 = horizon, 90 = zenith). */
    public float sunElevationDeg = 45f;

    /** 0-100: how much ambient-only light fills unlit areas. */
    public int ambientLighting = 70;


    // ── Sky / horizon ─────────────────────────────────────────────
    /** Sky (top hemisphere) color. */
    public Color skyColor = new Color(135, 206, 250);
    /** Ground (bottom hemisphere) color. */
    public Color groundColor = new Color(60, 50, 40);
    /** World-space Y of the horizon line (0 = origin). */
    public float horizonHeight = 0f;
    /** 0..1 — blend weight for ground lighting. */
    public float horizonBlend = 1f;
    /** Optional sky texture (image path). null = use color gradient. */
    public String skyboxTexturePath = null;
    /** Optional skybox 3D model path. null = no 3D skybox. */
    public String skyboxModelPath = null;
    /** World-units size of the 3D skybox model. */
    public float skyboxModelScale = 50f;
    /** Spin applied to the 3D skybox model around the vertical axis, in degrees. */
    public float skyboxYawDeg = 0f;

    // ── Fog ───────────────────────────────────────────────────────
    public boolean fogEnabled = false;
    /** Where the fog applies: off, only objects, or objects + sky. */
    public enum FogTarget { OFF, OBJECTS_ONLY, OBJECTS_AND_SKY }
    /**
     * When a save has no "fogTarget" key, AmbientSettingsIO.apply derives this value from
     * fogEnabled: OBJECTS_ONLY if fog is enabled, otherwise OFF.
     */
    public FogTarget fogTarget = FogTarget.OFF;
    public Color fogColor = new Color(200, 210, 220);
    /** Overall fog thickness. */
    public float fogDensity = 1.0f;
    /** Distance from camera at which fog starts. */
    public float fogStartDistance = 20f;

    // ── Bloom post-process ────────────────────────────────────────
    /** When true, the 3D editor renders through a bloom (glow) filter. */
    public boolean bloomEnabled = false;
    /** How strong the glow on bright surfaces is. */
    public float bloomIntensity = 1.0f;
    /** Brightness cutoff — lower = more surfaces glow. */
    public float bloomThreshold = 0.6f;

    // ── Depth of field post-process ───────────────────────────────
    /** When true, the 3D editor blurs out-of-focus scenes via a depth-of-field filter. */
    public boolean dofEnabled = false;
    /** World-space distance from the camera that stays in focus. */
    public float dofFocusDistance = 10f;
    /** Width of the in-focus band around dofFocusDistance (world units). */
    public float dofFocusRange = 5f;
    /** Blur strength applied to out-of-focus fragments. */
    public float dofBlurScale = 1.5f;

    /** Distance at which fog is fully opaque. */
    public float fogEndDistance = 100f;
    /** Linear vs exponential falloff. */
    public enum FogMode { LINEAR, EXPONENTIAL }
    /**
     * An unrecognised mode name in a loaded file falls back to LINEAR.
     */
    public FogMode fogMode = FogMode.LINEAR;

    // ── Pixelization ─────────────────────────────────────────────
    /** 1 = off (full resolution). 2 = 2x pixel blocks, 3 = 3x, etc. */
    public int pixelizationLevel = 1;

    // ── Shadows ───────────────────────────────────────────────────
    public boolean shadowsEnabled = true;
    /** 0-100: shadow edge softness. */
    public int shadowSmoothness = 50;
    /** 0-100: shadow darkness (0 = invisible shadow, 100 = pitch-black shadow). */
    public int shadowDarkness = 50;
    /** Shadow-map texture resolution in pixels (higher = crisper, more expensive). */
    public int shadowResolution = 1024;
    /** World-space distance covered by the shadow map. */
    public float shadowDistance = 50f;
    /** World-space distance over which shadows fade out before hitting shadowDistance. */
    public float shadowFadeLength = 10f;
    /** Shadow map depth bias. */
    public float shadowBias = 1.5f;

    // ── Camera / view ─────────────────────────────────────────────
    /** 0-100: field of view (maps to 20-120 degrees). */
    public int fov = 50;

    // ── Sun light settings ────────────────────────────────────────
    /** Sun light intensity / brightness. */
    public float sunIntensity = 1.2f;
    /** Sun light color. */
    public Color sunColor = new Color(255, 255, 255);
    /** Ambient light color. */
    public Color ambientColor = new Color(255, 255, 255);

    // ─────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────

    /**
     * Returns a world-space direction vector the sun is travelling towards.
     * Uses azimuth (compass, 0=N/−Z, 90=E/+X, 180=S/+Z) and elevation (0=horizon, 90=zenith).
     */
    public float[] computeSunDirectionVector() {
        // The vector always has unit length, because cos²(el)·(sin²(az)+cos²(az)) + sin²(el) = 1.
        // For example, azimuth 90 and elevation 0 give (−1, 0, 0): a sun in the east shines toward
        // −X.
        double azR = Math.toRadians(sunAzimuthDeg);
        double elR = Math.toRadians(sunElevationDeg);
        float dx = (float)(-Math.sin(azR) * Math.cos(elR));
        float dz = (float)(-Math.cos(azR) * Math.cos(elR));
        // Positive elevation makes Y negative, so the light travels downward. At elevation 90 the
        // result is (0, −1, 0), straight down.
        float dy = (float)(-Math.sin(elR));
        return new float[]{ dx, dy, dz };
    }

    /** Converts FOV slider value (0-100) to degrees (20-120). */
    public float fovToDegrees() {
        // This is a linear map: 0 → 20°, 50 → 70°, 100 → 120°. The slider value is not clamped, so
        // fov outside 0-100 gives degrees outside 20-120.
        return 20f + fov / 100f * 100f;
    }

    // ── Texture mapping (UV) ──────────────────────────────────────────────
    /** Default texture mapping mode. */
    public String textureMode = "resize";
    /** Default texture angle. */
    public double textureAngle = 0.0;
    /** Default texture scale. */
    public double textureScale = 1.0;
    /** Default texture X position offset */
    public double texturePosX = 0.0;
    /** Default texture Y position offset */
    public double texturePosY = 0.0;

}

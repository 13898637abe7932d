/*
 * Holds every setting of the terrain generator in metre, kilometre, degree and percent units, with
 * defaults set in the field initialisers. toJson writes each field to an ordered map. fromJson
 * reads any present keys over the current values and then always finishes with sanitize, so every
 * object it returns has been clamped into range. copy and signature both go through the JSON form,
 * so a field added to the class must also be added to toJson and fromJson, or copies will drop it
 * and the signature will ignore it.
 */
package map3d;

import java.util.LinkedHashMap;
import java.util.Map;

import worldmap.Json;

/**
 * Every artist-facing control of the procedural generator, with meaningful
 * units (metres / km / degrees). Serialised to/from JSON.
 */
public final class TerrainParams {

    /**
     * CONTINENT is the default; both constants are stored and read by their enum name.
     */
    public enum Mode { CONTINENT, CONTINUOUS }
    public enum CarveStyle { VALLEY, CANYON }

    // --- global ---
    public long seed = 1337;
    /**
     * Multiplied by 1000 in sizeM, and divided by resolution in cellM to get the grid spacing.
     */
    public double sizeKm = 12;          // world edge length
    public double maxHeightKm = 2.5;    // overall vertical scale
    /**
     * sanitize snaps this to 1024, 2048 or 4096, so any other value never survives a fromJson or
     * sanitize call.
     */
    public int resolution = 2048;       // grid N (per side)
    public boolean water = true;
    /**
     * sanitize caps this at 90% of maxHeightM, for example 2250 m when maxHeightKm is 2.5.
     */
    public double waterLevelM = 60;

    // --- land shape ---
    public Mode mode = Mode.CONTINENT;
    public double landCoverage = 55;    // % land
    public double coastRoughness = 0.55;
    public double oceanDepthM = 140;    // seabed depth below sea level

    // --- terrain masses (sized by km); each also has a coverage % ---
    public boolean plains = true;
    public double plainsCoverage = 45;
    public double plainsMinM = 4, plainsMaxM = 45, plainsSizeMinKm = 0.4, plainsSizeMaxKm = 4;
    public boolean hills = true;
    public double hillsCoverage = 30;
    public double hillsMinM = 60, hillsMaxM = 320, hillsSizeMinKm = 0.3, hillsSizeMaxKm = 1.5;
    public boolean mountains = true;
    public double mountainsCoverage = 25;
    public double mountainsMinM = 600, mountainsMaxM = 2200, mountainsSizeMinKm = 1, mountainsSizeMaxKm = 4;
    public double ruggedness = 0.6;

    // --- erosion ---
    public boolean erosion = true;
    public double erosionStrength = 0.5; // erosion amount

    // --- rivers & lakes ---
    public boolean rivers = true;
    public int riverCount = 6;           // main rivers
    public boolean tributaries = true;
    public double tributaryDensity = 0.5;
    public double riverWidthMinM = 4, riverWidthMaxM = 45;
    public boolean lakes = true;
    public double lakeMinAreaKm2 = 0.02;

    // --- canyons / carved routes ---
    public boolean carve = true;
    public CarveStyle carveStyle = CarveStyle.VALLEY;
    public double carveMaxDepthM = 80;
    public double canyonSteepness = 0.6;

    // --- materials ---
    public boolean beaches = true;
    public double beachWidthM = 30;
    public double beachMaxHeightM = 3;
    public double beachMaxSlopeDeg = 12;
    public boolean rocks = true;
    public double rockSlopeDeg = 38;
    public boolean snow = true;
    public double snowAltitudeM = 1700;
    public double snowMaxSlopeDeg = 42;
    public boolean peaks = true;
    public double peakAltitudeM = 2050;

    /**
     * Copies by round-tripping through toJson and fromJson, so the copy is also sanitized and may
     * differ from this object if this one holds out-of-range values.
     */
    public TerrainParams copy() { return new TerrainParams().fromJson(toJson()); }

    public double sizeM() { return sizeKm * 1000.0; }
    public double maxHeightM() { return maxHeightKm * 1000.0; }
    /**
     * Width of one grid cell in metres; with the defaults this is 12000 / 2048, about 5.86 m.
     */
    public double cellM() { return sizeM() / resolution; }

    /** Clamp to safe, valid ranges. Call after reading JSON or editing in bulk. */
    public TerrainParams sanitize() {
        // The vertical scale is clamped first because H, computed just below from maxHeightKm,
        // bounds the water level and every terrain height range.
        sizeKm = clamp(sizeKm, 0.5, 64);
        maxHeightKm = clamp(maxHeightKm, 0.05, 9);
        // Rounds up to the next supported size: 1500 becomes 2048, 3000 becomes 4096, and anything
        // at or below 1024, including zero or negatives, becomes 1024.
        resolution = (resolution <= 1024) ? 1024 : (resolution <= 2048 ? 2048 : 4096);
        double H = maxHeightM();
        waterLevelM = clamp(waterLevelM, 0, H * 0.9);
        landCoverage = clamp(landCoverage, 5, 95);
        coastRoughness = clamp(coastRoughness, 0, 1);
        oceanDepthM = clamp(oceanDepthM, 1, 4000);
        plainsCoverage = clamp(plainsCoverage, 0, 100); hillsCoverage = clamp(hillsCoverage, 0, 100);
        mountainsCoverage = clamp(mountainsCoverage, 0, 100);
        // Each min is clamped before its max, and the max uses the clamped min as its lower bound,
        // so after this max is never below min; for example plainsMinM 50 with plainsMaxM 20
        // leaves both at 50.
        plainsMinM = clamp(plainsMinM, -200, H); plainsMaxM = clamp(plainsMaxM, plainsMinM, H);
        hillsMinM = clamp(hillsMinM, 0, H); hillsMaxM = clamp(hillsMaxM, hillsMinM, H);
        mountainsMinM = clamp(mountainsMinM, 0, H); mountainsMaxM = clamp(mountainsMaxM, mountainsMinM, H);
        plainsSizeMinKm = clamp(plainsSizeMinKm, .05, 50); plainsSizeMaxKm = clamp(plainsSizeMaxKm, plainsSizeMinKm, 100);
        hillsSizeMinKm = clamp(hillsSizeMinKm, .05, 50); hillsSizeMaxKm = clamp(hillsSizeMaxKm, hillsSizeMinKm, 100);
        mountainsSizeMinKm = clamp(mountainsSizeMinKm, .1, 50); mountainsSizeMaxKm = clamp(mountainsSizeMaxKm, mountainsSizeMinKm, 100);
        ruggedness = clamp(ruggedness, 0, 1);
        erosionStrength = clamp(erosionStrength, 0, 1);
        // clamp works on doubles, so the result is cast back; values above 200 become 200.
        riverCount = (int) clamp(riverCount, 0, 200);
        tributaryDensity = clamp(tributaryDensity, 0, 1);
        riverWidthMinM = clamp(riverWidthMinM, 1, 500); riverWidthMaxM = clamp(riverWidthMaxM, riverWidthMinM, 2000);
        lakeMinAreaKm2 = clamp(lakeMinAreaKm2, 0.0005, 100);
        carveMaxDepthM = clamp(carveMaxDepthM, 1, 3000);
        canyonSteepness = clamp(canyonSteepness, 0, 1);
        beachWidthM = clamp(beachWidthM, 1, 1000); beachMaxHeightM = clamp(beachMaxHeightM, .1, 100);
        beachMaxSlopeDeg = clamp(beachMaxSlopeDeg, 1, 60);
        rockSlopeDeg = clamp(rockSlopeDeg, 5, 85);
        snowAltitudeM = clamp(snowAltitudeM, 0, 20000); snowMaxSlopeDeg = clamp(snowMaxSlopeDeg, 5, 89);
        peakAltitudeM = clamp(peakAltitudeM, 0, 20000);
        return this;
    }

    private static double clamp(double v, double lo, double hi) {
        // NaN and both infinities fall back to the lower bound, so even +Infinity ends up at lo
        // rather than hi.
        if (!Double.isFinite(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }

    // ---------- JSON ----------

    public Map<String, Object> toJson() {
        // A LinkedHashMap keeps insertion order, so the key order is the same on every call, which
        // signature relies on for a repeatable string.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seed", seed);
        m.put("sizeKm", sizeKm); m.put("maxHeightKm", maxHeightKm); m.put("resolution", resolution);
        m.put("water", water); m.put("waterLevelM", waterLevelM);
        // Enums are stored by name, the same form Mode.valueOf parses back in fromJson.
        m.put("mode", mode.name());
        m.put("landCoverage", landCoverage); m.put("coastRoughness", coastRoughness); m.put("oceanDepthM", oceanDepthM);
        m.put("plains", plains); m.put("plainsCoverage", plainsCoverage);
        m.put("plainsMinM", plainsMinM); m.put("plainsMaxM", plainsMaxM);
        m.put("plainsSizeMinKm", plainsSizeMinKm); m.put("plainsSizeMaxKm", plainsSizeMaxKm);
        m.put("hills", hills); m.put("hillsCoverage", hillsCoverage);
        m.put("hillsMinM", hillsMinM); m.put("hillsMaxM", hillsMaxM);
        m.put("hillsSizeMinKm", hillsSizeMinKm); m.put("hillsSizeMaxKm", hillsSizeMaxKm);
        m.put("mountains", mountains); m.put("mountainsCoverage", mountainsCoverage);
        m.put("mountainsMinM", mountainsMinM); m.put("mountainsMaxM", mountainsMaxM);
        m.put("mountainsSizeMinKm", mountainsSizeMinKm); m.put("mountainsSizeMaxKm", mountainsSizeMaxKm);
        m.put("ruggedness", ruggedness);
        m.put("erosion", erosion); m.put("erosionStrength", erosionStrength);
        m.put("rivers", rivers); m.put("riverCount", riverCount); m.put("tributaries", tributaries);
        m.put("tributaryDensity", tributaryDensity);
        m.put("riverWidthMinM", riverWidthMinM); m.put("riverWidthMaxM", riverWidthMaxM);
        m.put("lakes", lakes); m.put("lakeMinAreaKm2", lakeMinAreaKm2);
        m.put("carve", carve); m.put("carveStyle", carveStyle.name());
        m.put("carveMaxDepthM", carveMaxDepthM); m.put("canyonSteepness", canyonSteepness);
        m.put("beaches", beaches); m.put("beachWidthM", beachWidthM);
        m.put("beachMaxHeightM", beachMaxHeightM); m.put("beachMaxSlopeDeg", beachMaxSlopeDeg);
        m.put("rocks", rocks); m.put("rockSlopeDeg", rockSlopeDeg);
        m.put("snow", snow); m.put("snowAltitudeM", snowAltitudeM); m.put("snowMaxSlopeDeg", snowMaxSlopeDeg);
        m.put("peaks", peaks); m.put("peakAltitudeM", peakAltitudeM);
        return m;
    }

    /**
     * Keys that are absent keep the field's current value, because each read passes the current
     * field as its fallback; the final sanitize call clamps whatever was read.
     */
    public TerrainParams fromJson(Map<?, ?> m) {
        // A null map leaves the object unchanged and skips sanitize.
        if (m == null) return this;
        // The seed is taken only from a Number, read as a long; any other type keeps the current
        // seed.
        seed = m.get("seed") instanceof Number n ? n.longValue() : seed;
        sizeKm = d(m, "sizeKm", sizeKm); maxHeightKm = d(m, "maxHeightKm", maxHeightKm);
        // A fractional resolution is truncated here and then snapped to a supported size by
        // sanitize.
        resolution = (int) d(m, "resolution", resolution);
        water = b(m, "water", water); waterLevelM = d(m, "waterLevelM", waterLevelM);
        // An unknown mode name makes valueOf throw, and catching it keeps the previous mode.
        try { mode = Mode.valueOf(Json.str(m.get("mode"), mode.name())); } catch (IllegalArgumentException ignored) {}
        landCoverage = d(m, "landCoverage", landCoverage); coastRoughness = d(m, "coastRoughness", coastRoughness);
        oceanDepthM = d(m, "oceanDepthM", oceanDepthM);
        plains = b(m, "plains", plains); plainsCoverage = d(m, "plainsCoverage", plainsCoverage);
        plainsMinM = d(m, "plainsMinM", plainsMinM); plainsMaxM = d(m, "plainsMaxM", plainsMaxM);
        plainsSizeMinKm = d(m, "plainsSizeMinKm", plainsSizeMinKm); plainsSizeMaxKm = d(m, "plainsSizeMaxKm", plainsSizeMaxKm);
        hills = b(m, "hills", hills); hillsCoverage = d(m, "hillsCoverage", hillsCoverage);
        hillsMinM = d(m, "hillsMinM", hillsMinM); hillsMaxM = d(m, "hillsMaxM", hillsMaxM);
        hillsSizeMinKm = d(m, "hillsSizeMinKm", hillsSizeMinKm); hillsSizeMaxKm = d(m, "hillsSizeMaxKm", hillsSizeMaxKm);
        mountains = b(m, "mountains", mountains); mountainsCoverage = d(m, "mountainsCoverage", mountainsCoverage);
        mountainsMinM = d(m, "mountainsMinM", mountainsMinM); mountainsMaxM = d(m, "mountainsMaxM", mountainsMaxM);
        mountainsSizeMinKm = d(m, "mountainsSizeMinKm", mountainsSizeMinKm); mountainsSizeMaxKm = d(m, "mountainsSizeMaxKm", mountainsSizeMaxKm);
        ruggedness = d(m, "ruggedness", ruggedness);
        erosion = b(m, "erosion", erosion); erosionStrength = d(m, "erosionStrength", erosionStrength);
        rivers = b(m, "rivers", rivers); riverCount = (int) d(m, "riverCount", riverCount);
        tributaries = b(m, "tributaries", tributaries); tributaryDensity = d(m, "tributaryDensity", tributaryDensity);
        riverWidthMinM = d(m, "riverWidthMinM", riverWidthMinM); riverWidthMaxM = d(m, "riverWidthMaxM", riverWidthMaxM);
        lakes = b(m, "lakes", lakes); lakeMinAreaKm2 = d(m, "lakeMinAreaKm2", lakeMinAreaKm2);
        carve = b(m, "carve", carve);
        // The same fallback as mode: an unrecognised name leaves carveStyle unchanged.
        try { carveStyle = CarveStyle.valueOf(Json.str(m.get("carveStyle"), carveStyle.name())); } catch (IllegalArgumentException ignored) {}
        carveMaxDepthM = d(m, "carveMaxDepthM", carveMaxDepthM); canyonSteepness = d(m, "canyonSteepness", canyonSteepness);
        beaches = b(m, "beaches", beaches); beachWidthM = d(m, "beachWidthM", beachWidthM);
        beachMaxHeightM = d(m, "beachMaxHeightM", beachMaxHeightM); beachMaxSlopeDeg = d(m, "beachMaxSlopeDeg", beachMaxSlopeDeg);
        rocks = b(m, "rocks", rocks); rockSlopeDeg = d(m, "rockSlopeDeg", rockSlopeDeg);
        snow = b(m, "snow", snow); snowAltitudeM = d(m, "snowAltitudeM", snowAltitudeM);
        snowMaxSlopeDeg = d(m, "snowMaxSlopeDeg", snowMaxSlopeDeg);
        peaks = b(m, "peaks", peaks); peakAltitudeM = d(m, "peakAltitudeM", peakAltitudeM);
        return sanitize();
    }

    /**
     * Shared reader for numeric fields, used to keep each line of fromJson short.
     */
    private static double d(Map<?, ?> m, String k, double def) { return Json.num(m.get(k), def); }
    private static boolean b(Map<?, ?> m, String k, boolean def) { return Json.bool(m.get(k), def); }

    /** Hex signature derived from the JSON form. */
    public String signature() {
        // Hex of the 32-bit String hash of the serialised JSON; a negative hash prints as eight
        // hex digits in two's complement.
        return Integer.toHexString(Json.write(toJson()).hashCode());
    }
}

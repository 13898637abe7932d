/*
 * Defines the three base terrain kinds that can be chosen for a project, each with an id and an
 * icon. Labels and descriptions are looked up in Map3DLang under keys built from the id, for
 * example "base.procedural.name".
 */
package map3d;

import java.util.Locale;

/** Undergrund/terreng-type valgt i projektveiviseren. */
public enum BaseMapType {
    AIR("null", "\uD83C\uDF2B"),
    WORLD_MAP("world-map", "\uD83D\uDDFA"),
    PROCEDURAL("procedural", "\u26F0");

    public final String id;
    public final String icon;

    BaseMapType(String id, String icon) { this.id = id; this.icon = icon; }

    public String label() { return Map3DLang.t("base." + id + ".name"); }
    public String description() { return Map3DLang.t("base." + id + ".desc"); }

    /** Krever WorldMap-kilde. */
    public boolean needsSource() { return this == WORLD_MAP; }
    /** Krever terrenggenerator-parametere. */
    public boolean needsTerrainParams() { return this == PROCEDURAL; }

    /**
     * Trims the id and lowercases it with Locale.ROOT, so " World-Map " resolves to WORLD_MAP.
     * Null, empty or unknown ids all fall back to AIR, so callers never get null back.
     */
    public static BaseMapType fromId(String id) {
        if (id != null) {
            String s = id.trim().toLowerCase(java.util.Locale.ROOT);
            for (BaseMapType t : values()) if (t.id.equals(s)) return t;
            if (s.equals("air") || s.equals("aria") || s.isEmpty()) return AIR;
        }
        return AIR;               // default: luftkartet
    }

    @Override public String toString() { return icon + "  " + label(); }
}

/*
 * Defines the scene-graph node used for every placed item, holding identity, a parent-space
 * transform, material and texture settings, source-model references and child nodes. Bounds flow
 * upward: bounds gives the local box, aabbIn pushes its eight corners through localToParent to get
 * a box in parent space, and a group's recomputeGroupBounds unions those child boxes into its
 * cached localBounds. toJson and fromJson convert to and from plain maps, and fromJson clamps or
 * defaults bad values. copy reuses that round trip. The nested Xf class supplies the quaternion
 * math used by the transform and by the Euler conversion.
 */
package map3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import worldmap.Json;

/**
 * One node in a map's object hierarchy.
 * Everything in a project is a MapObject: loose props, groups, and the parts
 * of a building are all the same type, so transforms, selection, materials and
 * the inspector work identically for all of them.
 *
 * Transform contract:
 *   worldPoint = rotate(rot, localPoint * scale) + pos
 * so scale and rotation are about the object's local origin and position is
 * where that origin sits in the parent.
 *
 * A GROUP has no own geometry: its children are placed in the group's
 * local space (pos/rot/scale are the group's), and bounds is the cached union
 * of the children's boxes in that space. Primitive kinds live in local
 * space from -0.5..0.5 — unit space that makes every AABB one multiply away.
 */
public final class MapObject {

  /**
   * Kind picks how bounds are found: the four primitive kinds always use the unit box, GROUP
   * unions its children, and MODEL and BASE_PART use localBounds when it is set.
   */
  public enum Kind {
    BOX, SPHERE, PYRAMID, RAMP, MODEL, GROUP, BASE_PART;

    /**
     * Only these four kinds count as primitive; bounds gives them the fixed unit cube and ignores
     * any localBounds they carry.
     */
    public boolean primitive() {
      return this == BOX || this == SPHERE || this == PYRAMID || this == RAMP;
    }

    /** Icon shown next to the name in the hierarchy. */
    public String icon() {
      // The switch expression has no default, so adding a Kind constant without a case here fails
      // to compile.
      return switch (this) {
        case BOX -> "\u25fc";
        case SPHERE -> "\u25cf";
        case PYRAMID -> "\u25b2";
        case RAMP -> "\u25e2";
        case MODEL -> "\ud83d\udce6";
        case GROUP -> "\ud83d\uddc2";
        case BASE_PART -> "\ud83c\udfe0";
      };
    }
  }

  /** How a texture file is projected onto the object: STRETCH fits the image
   *  once, REPEAT tiles it (one tile per tileM meters), WORLD maps it from
   *  world position. */
  public enum TexMode { STRETCH, REPEAT, WORLD }

  // ---- identity ----
  public String id = newId();
  /**
   * fromJson replaces this with the kind's constant name when the map has no usable name.
   */
  public String name = "Object";
  public Kind kind = Kind.BOX;

  // ---- transform (parent space) ----
  public double[] pos = {0, 0, 0};
  /**
   * Identity rotation; fromJson normalizes every loaded value, so readers can rely on unit length
   * after a load.
   */
  public double[] rot = {0, 0, 0, 1};   // quaternion x,y,z,w
  /**
   * Per-axis factors where negatives mirror; fromJson lifts any component with magnitude below
   * 1e-4 to 1e-4.
   */
  public double[] scale = {1, 1, 1};
  public boolean visible = true;

  // ---- material ----
  public int color = 0xB4B8C0;          // the authoring default grey
  /**
   * Loaded values are clamped to 0..1, like reflection.
   */
  public double opacity = 1;
  public double reflection = 0;
  public double brightness = 0;         // -1 dark..0 neutral..1 self-lit
  public boolean overrideMaterial = false; // false = keep the model's own material
  public String texture = null;         // project-relative image path
  public TexMode texMode = TexMode.STRETCH;
  public double texRepeatX = 1;         // STRETCH/WORLD axis multipliers
  public double texRepeatY = 1;
  /**
   * fromJson raises anything below 0.01 to 0.01.
   */
  public double texTileM = 1;           // REPEAT: meters per tile
  public double texOffsetX = 0;         // UV pan (fraction of a tile)
  public double texOffsetY = 0;
  public double texRotation = 0;        // UV rotation, degrees
  public double texPivotX = 0.5;        // UV rotation pivot (u,v)
  public double texPivotY = 0.5;
  public boolean texFlipX = false;
  public boolean texFlipY = false;

  // ---- source ----
  public String model = null;           // project-relative .obj/.gltf/.glb (MODEL)
  /** Offset of the source model relative to its own origin; null when unset. */
  public double[] modelOffset = null;
  /** Parametric local bounds [minX,minY,minZ,maxX,maxY,maxZ], or null → unit
   *  box. Cached for GROUP unions. */
  public double[] localBounds = null;

  // ---- tree (GROUP children; empty otherwise) ----
  public final List<MapObject> children = new ArrayList<>();

  // ---- base link (BASE_PART): points at a base-kit entry's model ----
  public String baseRef = null;         // project-relative base-kit path
  /** Source-model offset for the referenced base-kit source (same semantics
   *  as modelOffset); null when unknown. */
  public double[] baseOrigin = null;

  public static String newId() {
    // Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text never starts with a
    // minus; uniqueness rests on chance alone, since nothing checks for collisions.
    long r = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
    return Long.toString(r, 36);
  }

  // ---- geometry helpers (all in PARENT space) ----

  /** Local-space AABB; primitives are unit, GROUP is computed, others use
   *  localBounds or the unit box. */
  public double[] bounds() {
    // A fresh array each call, so callers may modify it.
    if (kind.primitive()) return new double[]{-.5, -.5, -.5, .5, .5, .5};
    // The group cache is filled lazily and never invalidated here, so after editing children call
    // recomputeGroupBounds or set localBounds to null.
    if (kind == Kind.GROUP && localBounds == null) recomputeGroupBounds();
    // Cloned so callers cannot change the cached box through the returned array.
    return localBounds != null ? localBounds.clone() : new double[]{-.5, -.5, -.5, .5, .5, .5};
  }

  /**
   * Non-group nodes are left untouched.
   */
  public void recomputeGroupBounds() {
    if (kind != Kind.GROUP) return;
    double[] b = null;
    // Each child's aabbIn calls its own bounds, so nested groups without a cache compute theirs
    // recursively first.
    for (MapObject c : children) b = union(b, c.aabbIn(null)); // child → group-local
    // An empty group gets the unit box rather than null, so bounds, size and aabbIn always see six
    // values.
    localBounds = (b != null) ? b : new double[]{-.5, -.5, -.5, .5, .5, .5};
  }

  /** This node's AABB expressed in the PARENT's space (8 rotated corners,
   *  conservative) — what a parent's union is made of. */
  public double[] aabbIn(double[] unusedParent) {
    // The parameter is never read; the result depends only on this node's bounds and transform.
    double[] lb = bounds();
    double[] out = null;
    // Bits 0, 1 and 2 of k pick min or max for x, y and z, so k = 0..7 visits all eight corners.
    for (int k = 0; k < 8; k++) {
      double[] p = {
          (k & 1) == 0 ? lb[0] : lb[3],
          (k & 2) == 0 ? lb[1] : lb[4],
          (k & 4) == 0 ? lb[2] : lb[5]
      };
      double[] w = localToParent(p);
      // Each transformed corner is added as a zero-size box. For example, a unit cube turned 45
      // degrees about y spans about ±0.707 in x and z, wider than its 0.5 half-width.
      out = union(out, new double[]{w[0], w[1], w[2], w[0], w[1], w[2]});
    }
    return out;
  }

  /** Local point → parent space. */
  public double[] localToParent(double[] p) {
    // Scale, then rotate, then translate, matching the transform contract; swapping the order
    // changes results whenever scale is non-uniform and rotation is not identity.
    double[] s = {p[0] * scale[0], p[1] * scale[1], p[2] * scale[2]};
    double[] r = Xf.rotate(rot, s);
    return new double[]{r[0] + pos[0], r[1] + pos[1], r[2] + pos[2]};
  }

  /**
   * Null stands for an empty box: two nulls give null, and a single operand is returned as a
   * clone.
   */
  static double[] union(double[] a, double[] b) {
    if (a == null) return b == null ? null : b.clone();
    if (b == null) return a.clone();
    return new double[]{
        Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
        Math.max(a[3], b[3]), Math.max(a[4], b[4]), Math.max(a[5], b[5])
    };
  }

  /** Size in parent space (bounds × |scale|). */
  public double[] size() {
    // Rotation is ignored; a unit box with scale {2,-1,3} gives {2,1,3}.
    double[] b = bounds();
    return new double[]{(b[3] - b[0]) * Math.abs(scale[0]),
        (b[4] - b[1]) * Math.abs(scale[1]), (b[5] - b[2]) * Math.abs(scale[2])};
  }

  /** Deep copy; ids are preserved unless newIds. */
  public MapObject copy(boolean newIds) {
    // Deep copy by JSON round trip, so only serialized fields survive and values get toJson's
    // six-decimal rounding. A group's bounds, which are not written, are recomputed by fromJson.
    MapObject o = fromJson(toJson());
    // New ids are drawn for the whole subtree, not just the root.
    if (newIds) o.renewIds();
    return o;
  }

  private void renewIds() {
    id = newId();
    for (MapObject c : children) c.renewIds();
  }

  /** Find a node by id in this subtree. */
  public MapObject find(String oid) {
    // Depth-first pre-order search, so with duplicate ids the first one met wins.
    if (id.equals(oid)) return this;
    for (MapObject c : children) {
      MapObject f = c.find(oid);
      if (f != null) return f;
    }
    return null;
  }

  /** Hierarchy label: kind icon followed by the name. */
  public String displayName() {
    return kind.icon() + "  " + name;
  }

  // ---- json ----

  public Map<String, Object> toJson() {
    // Insertion order is kept, so keys come out in the order they are put.
    var m = new LinkedHashMap<String, Object>();
    m.put("id", id);
    m.put("name", name);
    // Written lower-case; fromJson upper-cases before the enum lookup.
    m.put("kind", kind.name().toLowerCase(Locale.ROOT));
    m.put("pos", list(pos));
    m.put("rot", list(rot));
    m.put("scale", list(scale));
    // Written only when false, because fromJson defaults it to true.
    if (!visible) m.put("visible", false);
    var mat = new LinkedHashMap<String, Object>();
    mat.put("color", Map3DProject.colorHex(color));
    mat.put("opacity", opacity);
    mat.put("reflection", reflection);
    mat.put("brightness", brightness);
    if (overrideMaterial) mat.put("override", true);
    // The whole texture block is skipped without a file, so texture settings on an untextured
    // object are lost through toJson, fromJson and copy.
    if (texture != null) {
      var t = new LinkedHashMap<String, Object>();
      t.put("file", texture);
      t.put("mode", texMode.name().toLowerCase(Locale.ROOT));
      t.put("repeat", List.of(texRepeatX, texRepeatY));
      t.put("tileM", texTileM);
      t.put("offset", List.of(texOffsetX, texOffsetY));
      t.put("rotation", texRotation);
      t.put("pivot", List.of(texPivotX, texPivotY));
      if (texFlipX) t.put("flipX", true);
      if (texFlipY) t.put("flipY", true);
      mat.put("texture", t);
    }
    m.put("material", mat);
    if (model != null) m.put("model", model);
    if (modelOffset != null) m.put("modelOffset", list(modelOffset));
    // Group bounds are omitted because fromJson rebuilds them from the children.
    if (localBounds != null && kind != Kind.GROUP) m.put("bounds", list(localBounds));
    if (baseRef != null) m.put("baseRef", baseRef);
    if (baseOrigin != null) m.put("baseOrigin", list(baseOrigin));
    // Children are written only for GROUP, so children on any other kind are dropped on save.
    if (kind == Kind.GROUP) {
      List<Object> ch = new ArrayList<>();
      for (MapObject c : children) ch.add(c.toJson());
      m.put("children", ch);
    }
    return m;
  }

  /**
   * Returns null when kind is missing, not a string or unknown, so callers must check.
   */
  public static MapObject fromJson(Map<?, ?> m) {
    if (!(m.get("kind") instanceof String k)) return null;
    Kind kind;
    // Matching is case-insensitive: "Box" and "box" both map to BOX.
    try { kind = Kind.valueOf(k.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return null; }
    MapObject o = new MapObject();
    o.kind = kind;
    // A missing id keeps the random one the constructor made.
    o.id = Json.str(m.get("id"), o.id);
    o.name = Json.str(m.get("name"), kind.name());
    o.pos = vec(m.get("pos"), 3, o.pos);
    // A quaternion like {0,0,0,2} becomes {0,0,0,1}; zero or non-finite length becomes identity.
    o.rot = Xf.normalize(vec(m.get("rot"), 4, o.rot));
    // Near-zero scales are clamped: zero would collapse the object matrix
    // (negative mirror scales survive).
    o.scale = vec(m.get("scale"), 3, o.scale);
    for (int i = 0; i < 3; i++) {
      // For example, -0.00005 becomes +0.0001, which drops the mirror sign for such tiny values,
      // while -0.5 is kept.
      if (Math.abs(o.scale[i]) < 1e-4) o.scale[i] = 1e-4;
    }
    o.visible = Json.bool(m.get("visible"), true);
    if (m.get("material") instanceof Map<?, ?> mat) {
      o.color = Map3DProject.parseColor(Json.str(mat.get("color"), null), o.color);
      // NaN or infinite opacity becomes 0 through clamp.
      o.opacity = clamp(Json.num(mat.get("opacity"), 1), 0, 1);
      o.reflection = clamp(Json.num(mat.get("reflection"), 0), 0, 1);
      o.brightness = clamp(Json.num(mat.get("brightness"), 0), -1, 1);
      o.overrideMaterial = Json.bool(mat.get("override"), false);
      if (mat.get("texture") instanceof Map<?, ?> t) {
        o.texture = Json.str(t.get("file"), null);
        try {
          // An unknown mode string falls back to STRETCH.
          o.texMode = TexMode.valueOf(Json.str(t.get("mode"), "stretch").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
          o.texMode = TexMode.STRETCH;
        }
        // Needs exactly two finite numbers; otherwise {1,1} is used.
        double[] r = vec(t.get("repeat"), 2, new double[]{1, 1});
        o.texRepeatX = r[0];
        o.texRepeatY = r[1];
        o.texTileM = Math.max(0.01, Json.num(t.get("tileM"), 1));
        double[] off = vec(t.get("offset"), 2, new double[]{0, 0});
        o.texOffsetX = off[0];
        o.texOffsetY = off[1];
        o.texRotation = Json.num(t.get("rotation"), 0);
        double[] pv = vec(t.get("pivot"), 2, new double[]{0.5, 0.5});
        o.texPivotX = pv[0];
        o.texPivotY = pv[1];
        o.texFlipX = Json.bool(t.get("flipX"), false);
        o.texFlipY = Json.bool(t.get("flipY"), false);
      }
    }
    o.model = Json.str(m.get("model"), null);
    if (m.get("modelOffset") instanceof List) {
      // A malformed list, with the wrong length or a non-finite entry, leaves null rather than a
      // default.
      o.modelOffset = vec(m.get("modelOffset"), 3, null);
    }
    if (m.get("bounds") instanceof List) o.localBounds = vec(m.get("bounds"), 6, null);
    o.baseRef = Json.str(m.get("baseRef"), null);
    if (m.get("baseOrigin") instanceof List) o.baseOrigin = vec(m.get("baseOrigin"), 3, null);
    // Children are read for any kind that has the key, though only groups write them; entries that
    // fail to parse are skipped.
    if (m.get("children") instanceof List<?> ch) {
      for (Object c : ch) {
        if (c instanceof Map<?, ?> cm) {
          MapObject co = fromJson(cm);
          if (co != null) o.children.add(co);
        }
      }
    }
    // Recomputed only after every child is attached, so the cache covers all of them.
    if (kind == Kind.GROUP) o.recomputeGroupBounds();
    return o;
  }

  private static List<Object> list(double[] v) {
    List<Object> l = new ArrayList<>(v.length);
    // Rounds to six decimals, e.g. 0.1234567 becomes 0.123457, and magnitudes below 1e-12 become
    // exactly 0.0.
    for (double d : v) l.add(Math.abs(d) < 1e-12 ? 0.0 : Math.round(d * 1e6) / 1e6);
    return l;
  }

  private static double[] vec(Object o, int n, double[] def) {
    // Only lists of exactly n elements are accepted.
    if (o instanceof List<?> l && l.size() == n) {
      double[] v = new double[n];
      for (int i = 0; i < n; i++) {
        double d = Json.num(l.get(i), Double.NaN);
        // One non-finite element rejects the whole vector; the fallback is cloned so callers never
        // share the default array.
        if (!Double.isFinite(d)) return def == null ? null : def.clone();
        v[i] = d;
      }
      return v;
    }
    return def == null ? null : def.clone();
  }

  static double clamp(double v, double lo, double hi) {
    // Non-finite input maps to lo, not to the nearest bound: +Infinity also gives lo.
    return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
  }

  // ============================================================
  // Xf — quaternion transforms on plain double[4] ([x,y,z,w])
  // ============================================================

  /** Pure rotation math on quaternions. */
  public static final class Xf {
    private Xf() {
    }

    public static double[] identity() {
      return new double[]{0, 0, 0, 1};
    }

    /** Hamilton product a*b. */
    public static double[] mul(double[] a, double[] b) {
      // The product is renormalized, so rounding drift does not build up over repeated
      // multiplications.
      return normalize(new double[]{
          a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
          a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
          a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
          a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
      });
    }

    public static double[] conj(double[] q) {
      // For a unit quaternion this is the inverse rotation.
      return new double[]{-q[0], -q[1], -q[2], q[3]};
    }

    public static double[] normalize(double[] q) {
      double l = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
      // Zero-length or non-finite input gives identity instead of NaNs.
      if (l < 1e-12 || !Double.isFinite(l)) return identity();
      return new double[]{q[0] / l, q[1] / l, q[2] / l, q[3] / l};
    }

    public static double[] axisAngle(double[] axis, double rad) {
      // The axis need not be unit length: dividing the sine by l normalizes it; a zero axis gives
      // identity.
      double l = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
      if (l < 1e-12) return identity();
      double s = Math.sin(rad / 2) / l;
      return new double[]{axis[0] * s, axis[1] * s, axis[2] * s, Math.cos(rad / 2)};
    }

    /** Rotate a vector by q (v' = v + qw·t + q×t, t = 2(q×v)). */
    public static double[] rotate(double[] q, double[] v) {
      // Assumes q has unit length; a longer q also scales the vector.
      double x = q[0], y = q[1], z = q[2], w = q[3];
      // t = 2 * cross(q.xyz, v)
      double tx = 2 * (y * v[2] - z * v[1]);
      double ty = 2 * (z * v[0] - x * v[2]);
      double tz = 2 * (x * v[1] - y * v[0]);
      return new double[]{
          v[0] + w * tx + (y * tz - z * ty),
          v[1] + w * ty + (z * tx - x * tz),
          v[2] + w * tz + (x * ty - y * tx)
      };
    }

    /** Euler degrees → quaternion. Order: Y·X·Z (yaw, pitch, roll). */
    public static double[] fromEuler(double xDeg, double yDeg, double zDeg) {
      double[] qx = axisAngle(new double[]{1, 0, 0}, Math.toRadians(xDeg));
      double[] qy = axisAngle(new double[]{0, 1, 0}, Math.toRadians(yDeg));
      double[] qz = axisAngle(new double[]{0, 0, 1}, Math.toRadians(zDeg));
      // Computed as qy·(qx·qz), so applied to a vector the z turn happens first, then x, then y.
      return mul(qy, mul(qx, qz));
    }

    /** Quaternion → Euler degrees {x, y, z}, preferring the representation with
     *  the smallest total rotation so authored values read naturally. */
    public static double[] toEuler(double[] q) {
      // Matrix entries below assume a unit quaternion.
      double x = q[0], y = q[1], z = q[2], w = q[3];
      // rotation matrix elements
      double m00 = 1 - 2 * (y * y + z * z), m01 = 2 * (x * y - w * z), m02 = 2 * (x * z + w * y);
      double m10 = 2 * (x * y + w * z), m11 = 1 - 2 * (x * x + z * z);
      double m20 = 2 * (x * z - w * y), m21 = 2 * (y * z + w * x), m22 = 1 - 2 * (x * x + y * y);

      // sx is the sine of the x angle.
      double sx = -m12(q);
      // Rounding can push sx just past ±1, where asin would return NaN.
      sx = Math.max(-1, Math.min(1, sx));
      double ex = Math.asin(sx);
      double ey, ez;
      // Away from ±90 degrees about x, the y and z angles come from the matrix entries.
      if (Math.abs(sx) < 0.9999999) {
        ey = Math.atan2(m02, m22);
        ez = Math.atan2(m10, m11);
      } else {
        ey = Math.atan2(-m20, m00); // gimbal lock: distribute everything on y
        ez = 0;
      }
      double[] a = {Math.toDegrees(ex), Math.toDegrees(ey), Math.toDegrees(ez)};
      // equivalent Euler triple for the same rotation
      double[] b = {wrap(180 - a[0]), wrap(a[1] + 180), wrap(a[2] + 180)};
      double sa = Math.abs(wrap(a[0])) + Math.abs(wrap(a[1])) + Math.abs(wrap(a[2]));
      double sb = Math.abs(b[0]) + Math.abs(b[1]) + Math.abs(b[2]);
      // Example: a = {10,170,-170} sums to 350, b = {170,-10,10} sums to 190, so b is returned;
      // the 1e-6 margin keeps a on ties.
      double[] r = sb + 1e-6 < sa ? b : new double[]{wrap(a[0]), wrap(a[1]), wrap(a[2])};
      // Rounded to four decimals.
      return new double[]{clean(r[0]), clean(r[1]), clean(r[2])};
    }

    private static double wrap(double d) {
      // Java's % keeps the sign of d, so the fixes below yield (-180,180]: -190 becomes 170, 540
      // becomes 180.
      d %= 360;
      if (d > 180) d -= 360;
      if (d <= -180) d += 360;
      return d;
    }

    private static double m12(double[] q) {
      // Row 1, column 2 of the rotation matrix built from q.
      return 2 * (q[1] * q[2] - q[3] * q[0]);
    }

    private static double clean(double d) {
      double r = Math.round(d * 10000.0) / 10000.0;
      // The comparison with -0.0 is also true for 0.0, so both return positive zero.
      return r == -0.0 ? 0.0 : r;
    }
  }
}

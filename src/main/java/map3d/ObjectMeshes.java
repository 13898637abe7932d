package map3d;

/**
 * Builds local-space meshes for {@link MapObject} shapes. Each shape emits a
 * UV-mapped mesh centred at the origin with half-extent 0.5, so a unit-scale
 * box spans [-0.5, 0.5]. The object's scale only feeds the texture mapping.
 *
 * <p>Geometry conventions for every shape:
 * <ul>
 *   <li>positions, normals and UVs as float arrays plus an {@code int[]}
 *       triangle index list;</li>
 *   <li>UVs derived from the face's world-space dimensions via
 *       {@link #texUv};</li>
 *   <li>corners listed counter-clockwise as seen from outside.</li>
 * </ul>
 */
final class ObjectMeshes {

    private ObjectMeshes() {
    }

    /** Mutable triangle-mesh builder shared by every shape emitter. */
    static final class Data {
        /**
         * Capacity is fixed at construction and v/tri never grow it. Each shape sizes it exactly,
         * and an extra vertex or index throws ArrayIndexOutOfBoundsException.
         */
        float[] pos;
        float[] nrm;
        float[] uv;
        int[] idx;
        int nv;
        int ni;

        Data(int maxVerts, int maxIdx) {
            pos = new float[maxVerts * 3];
            nrm = new float[maxVerts * 3];
            uv = new float[maxVerts * 2];
            idx = new int[maxIdx];
        }

        int v(double x, double y, double z, double nx, double ny, double nz, double u, double vt) {
            pos[nv * 3] = (float) x;
            pos[nv * 3 + 1] = (float) y;
            pos[nv * 3 + 2] = (float) z;
            nrm[nv * 3] = (float) nx;
            nrm[nv * 3 + 1] = (float) ny;
            nrm[nv * 3 + 2] = (float) nz;
            uv[nv * 2] = (float) u;
            uv[nv * 2 + 1] = (float) vt;
            // Returns the index just written, before the increment.
            return nv++;
        }

        void tri(int a, int b, int c) {
            idx[ni++] = a;
            idx[ni++] = b;
            idx[ni++] = c;
        }
    }

    /**
     * Map a face's (u,v) ∈ [0,1]² to final texture coordinates. {@code su}/
     * {@code sv} are the face's world-space dimensions, so the {@code WORLD}
     * mode tiles textures every {@code texTileM} world units. {@code REPEAT}
     * ignores world size (raw per-face repeats); any other mode uses the UV
     * straight. Flip, rotation about the pivot and offset are applied after.
     */
    static double[] texUv(MapObject o, double u, double v, double su, double sv) {
        double tu, tv;
        switch (o.texMode) {
            case REPEAT:
                tu = u * o.texRepeatX;
                tv = v * o.texRepeatY;
                break;
            case WORLD: {
                // Clamped so a zero or negative tile size cannot divide by zero or flip the
                // texture. texTileM 0 on a 1-unit face gives 100 repeats; texTileM 2 on a 4-unit
                // face gives 2.
                double t = Math.max(0.01, o.texTileM);
                tu = u * su / t;
                tv = v * sv / t;
                break;
            }
            default:
                tu = u;
                tv = v;
                break;
        }
        if (o.texFlipX) {
            tu = -tu;
        }
        if (o.texFlipY) {
            tv = -tv;
        }
        // texRotation is in degrees. Flip runs before it, so the pivot applies to the flipped
        // coordinates.
        if (o.texRotation != 0) {
            double a = Math.toRadians(o.texRotation);
            double c = Math.cos(a);
            double s = Math.sin(a);
            double du = tu - o.texPivotX;
            double dv = tv - o.texPivotY;
            tu = o.texPivotX + du * c - dv * s;
            tv = o.texPivotY + du * s + dv * c;
        }
        // The offset is added last, so it is never rotated or flipped.
        return new double[]{tu + o.texOffsetX, tv + o.texOffsetY};
    }

    /** Build the local-space mesh of {@code o}'s shape (half-extent 0.5). */
    static Data build(MapObject o) {
        switch (o.kind) {
            case SPHERE:
                return sphere(o);
            case PYRAMID:
                return pyramid(o);
            case RAMP:
                return ramp(o);
            default:
                // Any kind other than the three above gets a box.
                return box(o);
        }
    }

    /**
     * abs keeps mirrored (negative) scales from producing negative tile counts.
     */
    private static double sx(MapObject o) {
        return Math.abs(o.scale[0]);
    }

    private static double sy(MapObject o) {
        return Math.abs(o.scale[1]);
    }

    private static double sz(MapObject o) {
        return Math.abs(o.scale[2]);
    }

    /** Emits a flat-shaded quad as two triangles; su/sv are the face's world dims. */
    private static void quad(Data d, MapObject o, double[] p0, double[] p1, double[] p2, double[] p3,
            double n[], double su, double sv) {
        // Per-vertex UVs in the face's own (u,v) frame → 0..1 corners.
        double[][] uv = {
                texUv(o, 0, 0, su, sv),
                texUv(o, 1, 0, su, sv),
                texUv(o, 1, 1, su, sv),
                texUv(o, 0, 1, su, sv),
        };
        // p0 gets UV (0,0), p1 (1,0) and p3 (0,1), so su must be the world length of edge p0→p1
        // and sv that of p0→p3. For example, the +X box face runs p0→p1 along Z, so it passes Z.
        int a = d.v(p0[0], p0[1], p0[2], n[0], n[1], n[2], uv[0][0], uv[0][1]);
        int b = d.v(p1[0], p1[1], p1[2], n[0], n[1], n[2], uv[1][0], uv[1][1]);
        int c = d.v(p2[0], p2[1], p2[2], n[0], n[1], n[2], uv[2][0], uv[2][1]);
        int e = d.v(p3[0], p3[1], p3[2], n[0], n[1], n[2], uv[3][0], uv[3][1]);
        // Splitting along p0→p2 keeps the corners' winding. Each quad has its own four vertices,
        // so normals are never shared across an edge.
        d.tri(a, b, c);
        d.tri(a, c, e);
    }

    private static Data box(MapObject o) {
        // 6 quads × 4 vertices and 6 indices.
        Data d = new Data(24, 36);
        final double h = 0.5;
        double X = sx(o), Y = sy(o), Z = sz(o);
        // Each face lists corners CCW as seen from outside the box, and
        // face dims are (su, sv) in the face's own horizontal/vertical
        // world extents.
        quad(d, o, new double[]{-h, -h, h}, new double[]{h, -h, h}, new double[]{h, h, h}, new double[]{-h, h, h},
                new double[]{0, 0, 1}, X, Y);     // +Z
        quad(d, o, new double[]{h, -h, -h}, new double[]{-h, -h, -h}, new double[]{-h, h, -h}, new double[]{h, h, -h},
                new double[]{0, 0, -1}, X, Y);    // -Z
        quad(d, o, new double[]{h, -h, h}, new double[]{h, -h, -h}, new double[]{h, h, -h}, new double[]{h, h, h},
                new double[]{1, 0, 0}, Z, Y);     // +X
        quad(d, o, new double[]{-h, -h, -h}, new double[]{-h, -h, h}, new double[]{-h, h, h}, new double[]{-h, h, -h},
                new double[]{-1, 0, 0}, Z, Y);    // -X
        quad(d, o, new double[]{-h, h, h}, new double[]{h, h, h}, new double[]{h, h, -h}, new double[]{-h, h, -h},
                new double[]{0, 1, 0}, X, Z);     // +Y (top)
        quad(d, o, new double[]{-h, -h, -h}, new double[]{h, -h, -h}, new double[]{h, -h, h}, new double[]{-h, -h, h},
                new double[]{0, -1, 0}, X, Z);    // -Y (bottom)
        return d;
    }

    private static Data sphere(MapObject o) {
        final int seg = 40, ring = 20;
        // 41*21 = 861 vertices and 40*20*6 = 4800 indices.
        Data d = new Data((seg + 1) * (ring + 1), seg * ring * 6);
        // Sphere UVs in world units: u over the horizontal circumference,
        // v over the meridian (π/4 · (height + widest horizontal size)).
        double circ = Math.PI * Math.max(sx(o), sz(o));
        double mer = 0.25 * Math.PI * (sy(o) + Math.max(sx(o), sz(o)));
        for (int r = 0; r <= ring; r++) {
            double v = (double) r / ring;
            double phi = Math.PI * v;
            // r=0 is the bottom pole (y=-0.5), so v=0 at the bottom and v=1 at the top.
            double y = -Math.cos(phi) * 0.5;
            double rr = Math.sin(phi) * 0.5;
            // s runs to seg inclusive, so column seg repeats column 0's position with u=1. The
            // last strip then runs u 39/40 to 1 instead of wrapping back to 0, and each pole gets
            // seg+1 coincident vertices with distinct u.
            for (int s = 0; s <= seg; s++) {
                double u = (double) s / seg;
                double th = 2 * Math.PI * u;
                double x = Math.cos(th) * rr;
                // Negating z keeps the (a,b,e) and (a,e,c) triangles counter-clockwise from
                // outside; with +sin the sphere would face inward.
                double z = -Math.sin(th) * rr;
                double[] t = texUv(o, u, v, circ, mer);
                d.v(x, y, z, x * 2, y * 2, z * 2, t[0], t[1]); // radius 0.5 doubled gives the unit normal
            }
        }
        for (int r = 0; r < ring; r++) {
            for (int s = 0; s < seg; s++) {
                // Vertex (r,s) sits at r*(seg+1)+s; c and e are the same columns one ring up.
                int a = r * (seg + 1) + s, b = a + 1, c = a + seg + 1, e = c + 1;
                d.tri(a, b, e);
                d.tri(a, e, c);
            }
        }
        return d;
    }

    private static Data pyramid(MapObject o) {
        // 4 sides × 3 + 4 bottom = 16 vertices; 12 + 6 = 18 indices.
        Data d = new Data(16, 18);
        final double h = 0.5;
        double[] apex = {0, h, 0};
        double[][] base = {{-h, -h, h}, {h, -h, h}, {h, -h, -h}, {-h, -h, -h}};
        double[] edges = {sx(o), sz(o), sx(o), sz(o)};
        for (int i = 0; i < 4; i++) {
            double[] a = base[i], b = base[(i + 1) % 4];
            // Outward normal of side (a,b,apex) for CCW-outside winding.
            double[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
            double[] e2 = {apex[0] - a[0], apex[1] - a[1], apex[2] - a[2]};
            double[] n = cross(e1, e2);
            // Horizontal distance from centre to this base edge. With sx=2, sy=3, sz=4, side 0 has
            // hOut=2 and slant=hypot(2,3)≈3.61.
            double hOut = (i % 2 == 0 ? sz(o) : sx(o)) / 2.0;
            double slant = Math.hypot(hOut, sy(o));
            double[] t0 = texUv(o, 0, 0, edges[i], slant);
            double[] t1 = texUv(o, 1, 0, edges[i], slant);
            // u=0.5 centres the apex over the base edge's texture.
            double[] t2 = texUv(o, 0.5, 1, edges[i], slant);
            int ia = d.v(a[0], a[1], a[2], n[0], n[1], n[2], t0[0], t0[1]);
            int ib = d.v(b[0], b[1], b[2], n[0], n[1], n[2], t1[0], t1[1]);
            int ic = d.v(apex[0], apex[1], apex[2], n[0], n[1], n[2], t2[0], t2[1]);
            d.tri(ia, ib, ic);
        }
        // Base corners are reversed here so the bottom is counter-clockwise seen from below.
        quad(d, o, base[3], base[2], base[1], base[0], new double[]{0, -1, 0}, sx(o), sz(o)); // bottom, outward -Y
        return d;
    }

    private static Data ramp(MapObject o) {
        // Right-triangle cross-section: rises towards -Z, with the long
        // sloped face on top and the vertical face at -Z.
        Data d = new Data(18, 24);
        final double h = 0.5;
        double X = sx(o), Y = sy(o), Z = sz(o);
        quad(d, o, new double[]{-h, -h, -h}, new double[]{h, -h, -h}, new double[]{h, -h, h}, new double[]{-h, -h, h},
                new double[]{0, -1, 0}, X, Z);                 // bottom
        quad(d, o, new double[]{h, -h, -h}, new double[]{-h, -h, -h}, new double[]{-h, h, -h}, new double[]{h, h, -h},
                new double[]{0, 0, -1}, X, Y);                 // front (-Z)
        // Built from world dims. Y=1, Z=2 gives (0,2,1)/√5 ≈ (0,0.894,0.447).
        double[] n = normalize(new double[]{0, Z, Y});         // slope normal, up and towards +Z
        // sv is the slope's world length, e.g. hypot(1,2)≈2.24.
        quad(d, o, new double[]{-h, -h, h}, new double[]{h, -h, h}, new double[]{h, h, -h}, new double[]{-h, h, -h},
                n, X, Math.hypot(Y, Z));                       // sloped top
        for (int s = -1; s <= 1; s += 2) {
            double x = s * h;
            double[] nn = {s, 0, 0};
            double[] a = {x, -h, h}, b = {x, -h, -h}, c = {x, h, -h};
            // u is swapped on -X so both sides read left to right when viewed from outside.
            double[] ta = texUv(o, s > 0 ? 0 : 1, 0, Z, Y);
            double[] tb = texUv(o, s > 0 ? 1 : 0, 0, Z, Y);
            double[] tc = texUv(o, s > 0 ? 1 : 0, 1, Z, Y);
            int ia = d.v(a[0], a[1], a[2], nn[0], nn[1], nn[2], ta[0], ta[1]);
            int ib = d.v(b[0], b[1], b[2], nn[0], nn[1], nn[2], tb[0], tb[1]);
            int ic = d.v(c[0], c[1], c[2], nn[0], nn[1], nn[2], tc[0], tc[1]);
            // The -X side is mirrored, so its winding is reversed.
            if (s > 0) {
                d.tri(ia, ib, ic);
            } else {
                d.tri(ia, ic, ib);
            }
        }
        return d;
    }

    private static double[] cross(double[] a, double[] b) {
        return normalize(new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]});
    }

    private static double[] normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero vector falls back to +Y instead of producing NaN.
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{v[0] / l, v[1] / l, v[2] / l};
    }
}

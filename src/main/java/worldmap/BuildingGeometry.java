package worldmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure roof-geometry generation for gable and hip roofs. A roof is a pile of planar
 * faces, each a triangle or a quad.
 */
final class BuildingGeometry {

    private BuildingGeometry() {}

    /** Planar face with three or four corners (x, y, z). */
    static final class Face {
        final double[][] pts;
        Face(double[]... ps) { pts = ps; }
    }

    static final class RoofFaces {
        final List<Face> faces = new ArrayList<>();
    }

    /**
     * Gable roof for a 4-corner footprint (corners in order). The ridge joins the midpoints of the
     * two edges adjacent to edge {@code roofEdge}, so it runs parallel to that edge.
     */
    static RoofFaces gable(Building b) {
        RoofFaces out = new RoofFaces();
        List<double[]> p = b.pts;
        if (p.size() != 4) return out;
        // Java's % can be negative, so -1 maps to 3 rather than -1.
        int i0 = ((b.roofEdge % 4) + 4) % 4;
        int i1 = (i0 + 1) % 4, i2 = (i0 + 2) % 4, i3 = (i0 + 3) % 4;
        double[] A = p.get(i0), B = p.get(i1), C = p.get(i2), D = p.get(i3);
        double h = b.totalHeight(), peak = h + b.roofRise;
        // The ridge ends sit at peak height over the midpoints of the two edges next to A–B, D–A
        // and B–C. For a rectangle this makes the ridge parallel to A–B.
        double[] R1 = { (A[0] + D[0]) / 2, peak, (A[1] + D[1]) / 2 };   // ridge near A, on the A–D side
        double[] R2 = { (B[0] + C[0]) / 2, peak, (B[1] + C[1]) / 2 };   // ridge near B, on the B–C side
        double[] Av = { A[0], h, A[1] }, Bv = { B[0], h, B[1] }, Cv = { C[0], h, C[1] }, Dv = { D[0], h, D[1] };
        // The two slopes are quads sharing the ridge R1–R2. The two gable ends are vertical-ish
        // triangles under each ridge end.
        out.faces.add(new Face(Av, Bv, R2, R1));   // slope A–B side
        out.faces.add(new Face(R1, R2, Cv, Dv));   // slope C–D side
        out.faces.add(new Face(Dv, Av, R1));       // gable end A–D
        out.faces.add(new Face(Bv, Cv, R2));       // gable end B–C
        return out;
    }

    /**
     * Hip roof for a 4-corner footprint: the ridge runs along the direction of the longest edge,
     * centred in the footprint's bounding box in that frame, and is shorter than the box's span by
     * its width. Sides whose ridge end collapses to a point become triangles.
     */
    static RoofFaces hip(Building b) {
        RoofFaces out = new RoofFaces();
        List<double[]> p = b.pts;
        if (p.size() != 4) return out;
        int longEdge = 0;
        double bestLen = -1;
        for (int i = 0; i < 4; i++) {
            double[] a = p.get(i), c = p.get((i + 1) % 4);
            double len = Math.hypot(c[0] - a[0], c[1] - a[1]);
            // The comparison is strict, so among equal longest edges the first one wins, e.g. for
            // a square edge 0.
            if (len > bestLen) { bestLen = len; longEdge = i; }
        }
        int ia = longEdge, ib = (longEdge + 1) % 4, ic = (longEdge + 2) % 4, id = (longEdge + 3) % 4;
        double[] A = p.get(ia), B = p.get(ib), C = p.get(ic), D = p.get(id);
        double ux = B[0] - A[0], uz = B[1] - A[1];
        double ulen = Math.hypot(ux, uz);
        // The longest edge is near zero only when all four corners coincide. In that case no faces
        // are produced.
        if (ulen < 1e-9) return out;
        ux /= ulen; uz /= ulen;
        double vx = -uz, vz = ux;                           // perpendicular to the long axis
        double[][] pts4 = { A, B, C, D };
        double uMin = Double.MAX_VALUE, uMax = -Double.MAX_VALUE, vMin = Double.MAX_VALUE, vMax = -Double.MAX_VALUE;
        for (double[] q : pts4) {
            // Projects each corner onto the unit long axis (u) and its perpendicular (v).
            double u = q[1 - 1] * ux + q[1] * uz;
            double v = q[1 - 1] * vx + q[1] * vz;
            uMin = Math.min(uMin, u); uMax = Math.max(uMax, u);
            vMin = Math.min(vMin, v); vMax = Math.max(vMax, v);
        }
        double uMid = (uMin + uMax) / 2, vMid = (vMin + vMax) / 2;
        double halfU = (uMax - uMin) / 2, halfV = (vMax - vMin) / 2;
        // For a 10×6 box, halfU is 5 and halfV is 3, so ridgeHalf is 2 and the ridge is 4 long. A
        // square gives 0, making a pyramid.
        double ridgeHalf = Math.max(0, halfU - halfV);      // the hipped ends are half the width long
        double h = b.totalHeight(), peak = h + b.roofRise;
        // u and v are orthonormal, so toWorld undoes the projection back to x,z.
        double[] R1 = toWorld(uMid - ridgeHalf, vMid, ux, uz, vx, vz, peak);
        double[] R2 = toWorld(uMid + ridgeHalf, vMid, ux, uz, vx, vz, peak);
        double[] Av = { A[0], h, A[1] }, Bv = { B[0], h, B[1] }, Cv = { C[0], h, C[1] }, Dv = { D[0], h, D[1] };
        // Long sides are slopes (quads unless the ridge has collapsed to the middle).
        out.faces.add(quadOrTri(Av, Bv, R2, R1));
        out.faces.add(quadOrTri(Cv, Dv, R1, R2));
        // Short sides are hip triangles rising to one ridge end.
        out.faces.add(new Face(Bv, Cv, R2));
        out.faces.add(new Face(Dv, Av, R1));
        return out;
    }

    private static double[] toWorld(double u, double v, double ux, double uz, double vx, double vz, double y) {
        return new double[] { u * ux + v * vx, y, u * uz + v * vz };
    }

    private static Face quadOrTri(double[] a, double[] b, double[] c, double[] d) {
        // The ridge ends are at equal height, so only the horizontal gap is checked. A zero gap
        // turns the slope into a triangle.
        if (Math.hypot(c[0] - d[0], c[2] - d[2]) < 1e-6) return new Face(a, b, c);
        return new Face(a, b, c, d);
    }
}

package worldmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Passaggi a livello fra strade e ferrovie: trova gli incroci in piano (entrambe le curve sotto
 * 0.5 m di quota nel punto) e ritaglia la strada attorno al binario.
 */
final class RailCrossings {

    private RailCrossings() {}

    /**
     * Crossings below about 11.5 degrees between directions (sin 0.2) are ignored. The same floor
     * bounds the length in halfLength.
     */
    static final double MIN_SIN = 0.20;
    /**
     * Height in metres at or above which either curve counts as not at grade at the crossing
     * point.
     */
    static final double GROUND = 0.50;

    static final class Crossing {
        double sRoad;     // progressiva sulla strada
        double sRail;     // progressiva sulla ferrovia
        double x, z;      // punto in piano
        double sin;       // seno dell'angolo fra le direzioni nel punto
    }

    /** Incroci in piano fra i segmenti di road e rail (test sui bounding box, poi intersezione). */
    static List<Crossing> find(RoadCurve road, RoadCurve rail) {
        var out = new ArrayList<Crossing>();
        // Each curve needs at least one segment.
        if (road.n < 2 || rail.n < 2) return out;
        for (int i = 0; i + 1 < road.n; i++) {
            double ax = road.x[i], az = road.z[i], bx = road.x[i + 1], bz = road.z[i + 1];
            double minX = Math.min(ax, bx), maxX = Math.max(ax, bx);
            double minZ = Math.min(az, bz), maxZ = Math.max(az, bz);
            double dx = bx - ax, dz = bz - az;
            for (int j = 0; j + 1 < rail.n; j++) {
                double cx = rail.x[j], cz = rail.z[j], ex = rail.x[j + 1], ez = rail.z[j + 1];
                // Bounding-box rejection before solving the intersection.
                if (Math.max(cx, ex) < minX || Math.min(cx, ex) > maxX
                        || Math.max(cz, ez) < minZ || Math.min(cz, ez) > maxZ) continue;
                double fx = ex - cx, fz = ez - cz;
                double den = dx * fz - dz * fx;
                double l1 = Math.hypot(dx, dz), l2 = Math.hypot(fx, fz);
                // Zero-length or parallel segments (den near 0) give no single crossing point.
                if (l1 < 1e-9 || l2 < 1e-9 || Math.abs(den) < 1e-9) continue;
                // t runs along the road segment and u along the rail segment, both within 0..1 for
                // a hit. den is the 2D cross product, so |den| / (l1·l2) is the sine of the angle.
                double t = ((cx - ax) * fz - (cz - az) * fx) / den;
                double u = ((cx - ax) * dz - (cz - az) * dx) / den;
                if (t < 0 || t > 1 || u < 0 || u > 1) continue;
                double sin = Math.abs(den) / (l1 * l2);
                if (sin < MIN_SIN) continue;
                double yr = road.y[i] + t * (road.y[i + 1] - road.y[i]);
                double yt = rail.y[j] + u * (rail.y[j + 1] - rail.y[j]);
                if (yr >= GROUND || yt >= GROUND) continue;
                var c = new Crossing();
                c.sRoad = road.s[i] + t * (road.s[i + 1] - road.s[i]);
                c.sRail = rail.s[j] + u * (rail.s[j + 1] - rail.s[j]);
                c.x = ax + t * dx;
                c.z = az + t * dz;
                c.sin = sin;
                // incroci a meno di 3 m lungo la strada contano una volta sola
                boolean dup = false;
                // A crossing found at a vertex shared by two adjacent segments would otherwise be
                // added twice.
                for (var o : out) if (Math.abs(o.sRoad - c.sRoad) < 3.0) { dup = true; break; }
                if (!dup) out.add(c);
            }
        }
        return out;
    }

    /** Mezza lunghezza del tratto libero: meta' della larghezza ballast sull'angolo
     *  (incidenza bassa = tratto lungo), +1.5 m di margine, cap 15 m. */
    static double halfLength(double ballastWidth, double sin) {
        // E.g. 4 m of ballast at a right angle gives 2 + 1.5 = 3.5 m. At sin 0.2 it gives 10 + 1.5
        // = 11.5 m, and the cap is 15 m.
        return Math.min(15.0, ballastWidth / 2.0 / Math.max(sin, MIN_SIN) + 1.5);
    }

    /**
     * Applica i passaggi a livello di 'rail' sulla strada 'road' (non su altre ferrovie).
     * Ritorna il numero di incroci trovati.
     */
    static int apply(Road road, RoadCurve rc, Road rail, RoadCurve tc, RoadMesh.Ctx ctx) {
        // Crossings are never cut into rail roads, and only a rail with levelCrossings set
        // produces them.
        if (road.kind.isRail() || !rail.levelCrossings) return 0;
        var cs = find(rc, tc);
        for (var c : cs) {
            double L = halfLength(rail.width, c.sin);
            // Interval of road progressive distance left clear around the rail.
            ctx.clears.add(new double[]{c.sRoad - L, c.sRoad + L});
            if (road.kind.vehicular()) {
                // linee di arresto a 1.2 m dal tratto libero; quella dopo l'incrocio solo a doppio senso
                double before = c.sRoad - L - 1.2, after = c.sRoad + L + 1.2;
                // GROUND doubles as a 0.5 m margin from the road ends. The second value is 1.0 for
                // the line before the crossing and -1.0 for the one after.
                if (before > GROUND)
                    ctx.stops.add(new double[]{before, 1.0});
                if (after < rc.length - GROUND
                        && road.direction == Road.Direction.TWO_WAY)
                    ctx.stops.add(new double[]{after, -1.0});
            }
        }
        return cs.size();
    }
}

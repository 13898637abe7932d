/*
 * Builds two zip exports of a world map project. For .jvlap, addRoads, addBuildings and addAreas
 * pour geometry into Group accumulators. Textured groups are keyed by texture key, and four
 * flat-colour groups hold road marks, road structure, doors and windows. exportJvlap then writes
 * each non-empty group as one usemtl section of a single OBJ object, with a matching MTL entry,
 * generated PNG textures and meta.json. Each group keeps local vertex indices, which are shifted
 * by a running offset when written. For .vj, every road, area and building is serialized through
 * its own toJson, and custom "file:" textures found inside the project root are copied under
 * assets/.
 */
package worldmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Export in formato {@code .jvlap} (zip autocontenuto: OBJ + MTL + texture)
 * e in formato {@code .vj} per scene da editor 3D.
 *
 * <ul>
 *   <li>{@code .vj}: zip con {@code scene.json} (ogni strada, ogni
 *       edificio con ogni apertura, ogni area, nella struttura
 *       {@code Road#toJson()}/{@code Building#toJson()}/{@code Area#toJson()})
 *       più una cartella {@code assets/} con le texture di progetto custom.</li>
 *   <li>{@code .jvlap}: OBJ+MTL+texture, <b>un solo oggetto</b> cotto in
 *       mesh per materiale (niente gerarchia per edificio/strada/area,
 *       solo un {@code usemtl} per ogni materiale distinto) più
 *       {@code meta.json}. Roadmarks/roadstruct/doors/windows restano
 *       gruppi a colore piatto separati.</li>
 * </ul>
 */
final class WorldExport {
    /**
     * Holds only static methods, so no instance is ever created.
     */
    private WorldExport() {}

    // ---------------- accumulatore ----------------

    private static final class Group {
        /**
         * Key used to find the group in the map and, after sanitize, as its material name and
         * texture file name.
         */
        final String key;
        /**
         * Textured groups write vt lines, v/vt faces and a map_Kd texture; untextured ones write
         * only positions and a Kd from flatColor.
         */
        final boolean textured;
        final double[] flatColor; // usato solo se untextured
        /**
         * Collects the vertices and triangle indices routed to this group; its indices start at 0
         * for this part alone.
         */
        final RoadMesh.Part part = new RoadMesh.Part(true, false);
        Group(String key, boolean textured, double[] flatColor) {
            this.key = key; this.textured = textured; this.flatColor = flatColor;
        }
    }

    private static Group group(Map<String, Group> groups, String key, boolean textured,
                               double[] flatColor) {
        // The first call for a key fixes textured and flatColor; later calls return that same
        // group and ignore the flags passed.
        return groups.computeIfAbsent(key, k -> new Group(k, textured, flatColor));
    }

    // Lettere e cifre restano, tutto il resto diventa '_'.
    private static String sanitize(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        // Example: "brick-01" becomes "brick_01"; an input with no characters at all gives "mat",
        // so a material name is never empty.
        return b.length() == 0 ? "mat" : b.toString();
    }

    // ---------------- edifici: wall/roof mesh con UV del Surface ----------------

    /** Applica rotation/scale/offset del Surface alle coordinate locali
     *  della faccia, così i mesh esportati hanno già le UV finali. */
    static double[] buildingUv(double u, double v, Building.Surface s) {
        // Rotation is in degrees and is applied first, then the scale, then the offsets.
        double rad = Math.toRadians(s.rotation);
        double c = Math.cos(rad), sn = Math.sin(rad);
        double ru = u * c - v * sn;
        double rv = u * sn + v * c;
        // Scale is kept at 0.1 or more so the division cannot blow up. Example: u=2, v=0, rotation
        // 90, scale 2, no offsets gives ru=0, rv=2, then (0, 1).
        double sc = Math.max(0.1, s.scale);
        return new double[]{ru / sc + s.offsetU, rv / sc + s.offsetV};
    }

    /** Quadri (sporgenti 2 cm fuori dal muro) per una apertura, lungo
     *  il segmento {@code b.pts[o.edge]}. */
    static List<double[][]> openingQuads(Building b, Building.Opening o) {
        List<double[][]> out = new ArrayList<>();
        double[] p = b.flat();
        int n = p.length / 2;
        // Footprints with fewer than three corners, or an edge index past the last corner, give no
        // quads.
        if (n < 3 || o.edge >= n) return out;
        // Centroide per orientare la normale verso l'esterno.
        double cx = 0, cz = 0;
        for (int i = 0; i < n; i++) { cx += p[2 * i]; cz += p[2 * i + 1]; }
        cx /= n; cz /= n;
        // j wraps to 0, so the last edge joins the last corner back to the first.
        int i = o.edge, j = (i + 1) % n;
        double x0 = p[2 * i], z0 = p[2 * i + 1], x1 = p[2 * j], z1 = p[2 * j + 1];
        double dx = x1 - x0, dz = z1 - z0, len = Math.hypot(dx, dz);
        if (len < 1e-6) return out;
        double ex = dx / len, ez = dz / len;
        // (ez, -ex) is perpendicular to the edge, but its side depends on the winding, so it is
        // checked below.
        double nx = ez, nz = -ex;
        // A probe point 0.5 m from the edge midpoint along the normal is compared with the
        // centroid. If the probe lies against the normal's direction from the centroid, the normal
        // is flipped to face away from it.
        double midx = (x0 + x1) / 2 + nx * 0.5, midz = (z0 + z1) / 2 + nz * 0.5;
        if ((midx - cx) * nx + (midz - cz) * nz < 0) { nx = -nx; nz = -nz; }
        // Singola = un buco, doppia = due buchi con un montante di 4 cm in mezzo.
        double centerU = o.pos * len;
        List<double[]> spans = new ArrayList<>(); // [u0,u1] lungo il segmento
        // Double-wide means each leaf is a full width. With width 1 and centre 5, the spans are
        // [4, 4.98] and [5.02, 6], leaving a 4 cm gap.
        if (o.doubleWide) {
            spans.add(new double[]{centerU - o.width, centerU - 0.02});
            spans.add(new double[]{centerU + 0.02, centerU + o.width});
        } else {
            // With width 1 and centre 5, a single opening spans [4.5, 5.5].
            spans.add(new double[]{centerU - o.width / 2, centerU + o.width / 2});
        }
        // Porte solo al piano terra; floor < 0 = ogni piano; altrimenti il
        // piano indicato (limitato all'ultimo).
        List<Integer> floorsList = new ArrayList<>();
        if (o.kind == Building.OpeningKind.DOOR) {
            floorsList.add(0);
        } else if (o.floor < 0) {
            for (int f = 0; f < b.floors; f++) floorsList.add(f);
        } else floorsList.add(Math.min(o.floor, b.floors - 1));
        // Le porte partono dal pavimento, le finestre da 1 metro di altezza.
        double sill = o.kind == Building.OpeningKind.DOOR ? 0 : 1;
        for (Integer integer : floorsList) {
            int fl = integer;
            // Example: a window on floor 2 with a 3 m floor height starts at 2*3+1 = 7 m.
            double y0 = fl * b.floorHeight + sill;
            // The top is clipped to the building height. An opening that would start at or above
            // the roof therefore collapses, and it is skipped on the next line.
            double y1 = Math.min(y0 + o.height, b.totalHeight());
            if (y1 <= y0) continue;
            for (double[] sp : spans) {
                // Spans are clamped to the edge, so an opening running past a corner is trimmed,
                // and one lying wholly outside the edge is dropped.
                double u0 = Math.max(0, sp[0]), u1 = Math.min(len, sp[1]);
                if (u1 <= u0) continue;
                // Both bottom corners are pushed 2 cm outward along the normal, so the quad sits
                // just in front of the wall face.
                double px0 = x0 + ex * u0 + nx * 0.02, pz0 = z0 + ez * u0 + nz * 0.02;
                double px1 = x0 + ex * u1 + nx * 0.02, pz1 = z0 + ez * u1 + nz * 0.02;
                // Corners run bottom-start, bottom-end, top-end, top-start along the edge
                // direction.
                out.add(new double[][]{
                        {px0, y0, pz0}, {px1, y0, pz1},
                        {px1, y1, pz1}, {px0, y1, pz0}});
            }
        }
        return out;
    }

    // ---------------- strade ----------------

    private static void addRoads(List<Road> roads, Map<String, Group> texGroups,
                                 Group marks, Group struct) {
        // Prima indicizza solo le strade di superficie: le strade ferrate
        // non partecipano agli incroci, ma le loro curve servono qui sotto
        // per i passaggi a livello.
        Map<String, RoadCurve> curves = new LinkedHashMap<>();
        // Only non-rail roads whose curve has at least two points go into the junction index.
        // Every road's curve is still stored by id in curves.
        RoadJunctions.Index idx = new RoadJunctions.Index();
        for (Road r : roads) {
            RoadCurve c = RoadCurve.build(r);
            curves.put(r.id, c);
            if (!r.kind.isRail() && c.n >= 2) idx.add(r, c);
        }

        for (Road r : roads) {
            RoadCurve c = curves.get(r.id);
            // Roads with a degenerate curve or fewer than two junctions produce no geometry at
            // all.
            if (c == null || c.n < 2 || r.junctions.size() < 2) continue;
            // Le ferrovie non partecipano all'analisi degli incroci.
            boolean isRail = r.kind.isRail();
            RoadMesh.Ctx ctx;
            List<RoadMesh.Patch> patches = List.of();
            if (isRail) {
                // Rails get a fresh default context and no junction patches.
                ctx = new RoadMesh.Ctx();
            } else {
                // The junction analysis supplies both the mesh context and the patches that cover
                // the intersections.
                RoadJunctions.Analysis an = RoadJunctions.analyze(idx, r, c);
                ctx = an.ctx;
                patches = an.patches;
                // Passaggi a livello con le ferrovie.
                double[] b = r.bounds();
                // Half width plus a 1 m margin, used to widen the bounding box in the overlap test
                // below.
                double hw = r.width / 2.0 + 1.0;
                for (Road rail : roads) {
                    if (!rail.kind.isRail() || !rail.levelCrossings) continue;
                    RoadCurve rc = curves.get(rail.id);
                    if (rc == null || rc.n < 2) continue;
                    double[] rb = rail.bounds();
                    double rhw = rail.width / 2.0 + 1.0;
                    // The bounds read as [minX, minZ, maxX, maxZ]. A rail is skipped when its
                    // widened box lies entirely to one side of the road's widened box, so only
                    // nearby rails reach RailCrossings.apply.
                    if (rb[2] + rhw < b[0] - hw || rb[0] - rhw > b[2] + hw
                            || rb[3] + rhw < b[1] - hw || rb[1] - rhw > b[3] + hw) continue;
                    // This changes ctx, so every crossing must be applied before RoadMesh.build
                    // reads the context.
                    RailCrossings.apply(r, c, rail, rc, ctx);
                }
            }
            RoadMesh mesh = RoadMesh.build(r, c, ctx);
            // Junction patches are added to the mesh's own patches so the loop below handles both
            // kinds together.
            mesh.patches.addAll(patches);
            // The road surface is grouped by the road's texture, while marks and structure go to
            // the shared flat-colour groups.
            appendPart(mesh.surface, group(texGroups, r.texture, true, null));
            appendPart(mesh.marks, marks);
            appendPart(mesh.struct, struct);
            // Patch degli incroci: superficie e segnaletica.
            for (RoadMesh.Patch pt : mesh.patches) {
                if (!pt.surface.isEmpty())
                    appendPart(pt.surface, group(texGroups, pt.texture, true, null));
                if (!pt.marks.isEmpty()) appendPart(pt.marks, marks);
            }
        }
    }

    private static void appendPart(RoadMesh.Part src, Group dst) {
        if (src.isEmpty()) return;
        // The target's current vertex count becomes the index shift. For example, if dst already
        // holds 10 vertices, source index 0 becomes 10.
        int base = dst.part.nv;
        float[] pos = src.pos.toArray();
        // Parts without UVs get (0, 0) on every copied vertex.
        float[] uv = src.hasUv ? src.uv.toArray() : null;
        for (int i = 0; i < src.nv; i++) {
            double u = uv != null ? uv[2 * i] : 0, v = uv != null ? uv[2 * i + 1] : 0;
            dst.part.vertex(pos[3 * i], pos[3 * i + 1], pos[3 * i + 2], u, v, 0, 0, 0);
        }
        int[] ix = src.idx.toArray();
        for (int i = 0; i < ix.length; i++) dst.part.idx.add(ix[i] + base);
    }

    // ---------------- edifici ----------------

    private static void addBuildings(List<Building> buildings, Map<String, Group> texGroups,
                                     Group doors, Group windows) {
        for (Building b : buildings) {
            // Footprints with fewer than three points are skipped entirely, including their
            // openings.
            if (b.pts.size() < 3) continue;
            double[] p = b.flat();
            int n = p.length / 2;
            double h = b.totalHeight();

            // Muri: un quadrilatero per lato.
            Group wallG = group(texGroups, b.wallTextureKey(), true, null);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                double x0 = p[2 * i], z0 = p[2 * i + 1];
                double x1 = p[2 * j], z1 = p[2 * j + 1];
                double len = Math.hypot(x1 - x0, z1 - z0);
                // u lungo il lato, v in altezza, trasformate dal Surface.
                double[] uv0 = buildingUv(0, 0, b.wall);
                double[] uv1 = buildingUv(len, 0, b.wall);
                double[] uv2 = buildingUv(len, h, b.wall);
                double[] uv3 = buildingUv(0, h, b.wall);
                int v0 = wallG.part.vertex(x0, 0, z0, uv0[0], uv0[1], 0, 0, 0);
                int v1 = wallG.part.vertex(x1, 0, z1, uv1[0], uv1[1], 0, 0, 0);
                int v2 = wallG.part.vertex(x1, h, z1, uv2[0], uv2[1], 0, 0, 0);
                int v3 = wallG.part.vertex(x0, h, z0, uv3[0], uv3[1], 0, 0, 0);
                wallG.part.quad(v0, v1, v2, v3);
            }

            // Tetto: piano (con eventuale parapetto, stesso Surface dei muri
            // estruso verso l'alto) oppure a falde.
            Building.RoofKind rk = b.effectiveRoofKind();
            Group roofG = group(texGroups, b.roofTextureKey(), true, null);
            if (rk == Building.RoofKind.FLAT) {
                // If triangulation returns nothing, no flat roof top is emitted, but the parapet
                // below is still built.
                int[] t = AreaGeometry.triangulate(p);
                if (t.length > 0) {
                    int base = roofG.part.nv;
                    for (int i = 0; i < n; i++) {
                        double x = p[2 * i], z = p[2 * i + 1];
                        // Flat roof UVs come from world x and z, passed through the roof Surface
                        // transform.
                        double[] c = buildingUv(x, z, b.roof);
                        roofG.part.vertex(x, h, z, c[0], c[1], 0, 0, 0);
                    }
                    for (int i = 0; i < t.length; i += 3)
                        roofG.part.tri(base + t[i], base + t[i + 1], base + t[i + 2]);
                }
                // The parapet is added to the wall group with the wall Surface. It rises from h to
                // h+parapet, and its v starts again at 0.
                if (b.parapet > 0) {
                    for (int i = 0; i < n; i++) {
                        int j = (i + 1) % n;
                        double x0 = p[2 * i], z0 = p[2 * i + 1];
                        double x1 = p[2 * j], z1 = p[2 * j + 1];
                        double len = Math.hypot(x1 - x0, z1 - z0);
                        double[] uv0 = buildingUv(0, 0, b.wall);
                        double[] uv1 = buildingUv(len, 0, b.wall);
                        double[] uv2 = buildingUv(len, b.parapet, b.wall);
                        double[] uv3 = buildingUv(0, b.parapet, b.wall);
                        int v0 = wallG.part.vertex(x0, h, z0, uv0[0], uv0[1], 0, 0, 0);
                        int v1 = wallG.part.vertex(x1, h, z1, uv1[0], uv1[1], 0, 0, 0);
                        int v2 = wallG.part.vertex(x1, h + b.parapet, z1, uv2[0], uv2[1], 0, 0, 0);
                        int v3 = wallG.part.vertex(x0, h + b.parapet, z0, uv3[0], uv3[1], 0, 0, 0);
                        wallG.part.quad(v0, v1, v2, v3);
                    }
                }
            } else {
                // Any non-flat kind other than GABLE is built as a hip roof.
                BuildingGeometry.RoofFaces faces = rk == Building.RoofKind.GABLE
                        ? BuildingGeometry.gable(b) : BuildingGeometry.hip(b);
                for (BuildingGeometry.Face f : faces.faces) {
                    // UV proiettate su un sistema locale a quella faccia, così ogni falda è texturizzata da zero con scala corretta.
                    double[][] q = f.pts;
                    double[] a = q[0];
                    // e1 is the unit vector along the face's first edge; zero-length edges are
                    // skipped.
                    double e1x = q[1][0] - a[0], e1y = q[1][1] - a[1], e1z = q[1][2] - a[2];
                    double e1len = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
                    if (e1len < 1e-9) continue; // degenere
                    e1x /= e1len; e1y /= e1len; e1z /= e1len;
                    double ax = q[1][0] - q[0][0], ay = q[1][1] - q[0][1], az = q[1][2] - q[0][2];
                    double bx = q[2][0] - q[0][0], by = q[2][1] - q[0][1], bz = q[2][2] - q[0][2];
                    // The face normal is the cross product of the first two edges from the first
                    // point. If they are parallel, straight up is used instead.
                    double rnx = ay * bz - az * by, rny = az * bx - ax * bz, rnz = ax * by - ay * bx;
                    double rlen = Math.sqrt(rnx * rnx + rny * rny + rnz * rnz);
                    if (rlen < 1e-12) { rnx = 0; rny = 1; rnz = 0; }
                    else { rnx /= rlen; rny /= rlen; rnz /= rlen; }
                    // e2 = normal × e1 lies in the face plane, perpendicular to e1, so (e1, e2)
                    // gives metric in-plane coordinates.
                    double e2x = rny * e1z - rnz * e1y;
                    double e2y = rnz * e1x - rnx * e1z;
                    double e2z = rnx * e1y - rny * e1x;
                    double e2len = Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);
                    if (e2len < 1e-9) continue; // degenere
                    e2x /= e2len; e2y /= e2len; e2z /= e2len;

                    int base = roofG.part.nv;
                    for (double[] pt : q) {
                        double dx = pt[0] - a[0], dy = pt[1] - a[1], dz = pt[2] - a[2];
                        // u and v are distances in metres from the first point, so the Surface
                        // scale behaves the same on every slope.
                        double u = dx * e1x + dy * e1y + dz * e1z;
                        double v = dx * e2x + dy * e2y + dz * e2z;
                        double[] c = buildingUv(u, v, b.roof);
                        roofG.part.vertex(pt[0], pt[1], pt[2], c[0], c[1], 0, 0, 0);
                    }
                    // A three-point face is one triangle; otherwise the face is split along the
                    // diagonal from point 0 to point 2 into two triangles.
                    if (q.length == 3) {
                        roofG.part.tri(base, base + 1, base + 2);
                    } else {
                        roofG.part.tri(base, base + 1, base + 2);
                        roofG.part.tri(base, base + 2, base + 3);
                    }
                }
            }

            // Aperture: solo geometria (niente texture propria, le UV
            // restano 0: i mesh porta/finestra hanno il colore piatto
            // dei rispettivi gruppi).
            for (Building.Opening o : b.openings) {
                // The group is picked by kind alone: doors go to the door group, every other kind
                // to windows.
                Group og = o.kind == Building.OpeningKind.DOOR ? doors : windows;
                for (double[][] q : openingQuads(b, o)) {
                    int v0 = og.part.vertex(q[0][0], q[0][1], q[0][2], 0, 0, 0, 0, 0);
                    int v1 = og.part.vertex(q[1][0], q[1][1], q[1][2], 0, 0, 0, 0, 0);
                    int v2 = og.part.vertex(q[2][0], q[2][1], q[2][2], 0, 0, 0, 0, 0);
                    int v3 = og.part.vertex(q[3][0], q[3][1], q[3][2], 0, 0, 0, 0, 0);
                    og.part.quad(v0, v1, v2, v3);
                }
            }
        }
    }

    // ---------------- aree ----------------

    private static void addAreas(List<Area> areas, Map<String, Group> texGroups) {
        for (Area a : areas) {
            if (a.pts.size() < 3) continue;
            double[] p = a.flat();
            int[] t = AreaGeometry.triangulate(p);
            if (t.length == 0) continue;
            int n = p.length / 2;
            // Area UVs rotate world x and z by the area rotation and divide by the scale, which is
            // kept at 0.2 or more. With rotation 0 and scale 2, x=4 gives u=2.
            double rad = Math.toRadians(a.rotation);
            double c = Math.cos(rad), s = Math.sin(rad);
            double sc = Math.max(0.2, a.scale);
            Group g = group(texGroups, a.textureKey(), true, null);
            int base = g.part.nv;
            for (int i = 0; i < n; i++) {
                double x = p[2 * i], z = p[2 * i + 1];
                double u = (x * c + z * s) / sc;
                double v = (-x * s + z * c) / sc;
                // Areas lie flat at y=0.
                g.part.vertex(x, 0, z, u, v, 0, 0, 0);
            }
            for (int i = 0; i < t.length; i += 3)
                g.part.tri(base + t[i], base + t[i + 1], base + t[i + 2]);
        }
    }

    // ---------------- .jvlap ----------------

    /** Un solo oggetto cotto in mesh per materiale + un {@code meta.json} con i metadati di progetto. */
    static void exportJvlap(WorldMapProject project, File outFile) throws IOException {
        Map<String, Group> texGroups = new LinkedHashMap<>();
        // The four flat-colour groups live outside texGroups and are appended after all textured
        // groups, which fixes their order in the file.
        Group marks = new Group("roadmarks", false, new double[]{0.92, 0.9, 0.85});
        Group struct = new Group("roadstruct", false, new double[]{0.62, 0.62, 0.6});
        Group doors = new Group("doors", false, new double[]{0.36, 0.22, 0.14});
        Group windows = new Group("windows", false, new double[]{0.55, 0.78, 0.88});

        addRoads(project.roads, texGroups, marks, struct);
        addBuildings(project.buildings, texGroups, doors, windows);
        addAreas(project.areas, texGroups);

        List<Group> all = new ArrayList<>(texGroups.values());
        for (Group g : new Group[]{marks, struct, doors, windows})
            if (!g.part.isEmpty()) all.add(g);
        // Niente gruppi vuoti nel mtl/obj.
        all.removeIf(g -> g.part.isEmpty());

        StringBuilder obj = new StringBuilder();
        StringBuilder mtl = new StringBuilder();
        obj.append("# World Map Creator - export .jvlap (oggetto singolo)\n");
        mtl.append("# World Map Creator - materiali .jvlap\n");
        obj.append("mtllib map.mtl\n");
        // An empty project name gives the object name "world".
        obj.append("o ").append(sanitize(project.name.isEmpty() ? "world" : project.name))
                .append("\n");

        // OBJ indices are 1-based and global across the file. Textured faces reuse one number for
        // v and vt, which matches only because the untextured groups, which write no vt lines, all
        // come after the textured ones.
        int vOffset = 0;
        Map<String, BufferedImage> textureImages = new LinkedHashMap<>();
        for (Group g : all) {
            String mat = sanitize(g.key);
            mtl.append("newmtl ").append(mat).append('\n');
            if (g.textured) {
                mtl.append("Kd 1 1 1\nmap_Kd textures/").append(mat).append(".png\n\n");
                // Each material's PNG is generated once, from the group key and the project root.
                textureImages.computeIfAbsent(mat, k -> RoadTextures.make(g.key, project.root));
            } else {
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
                mtl.append(String.format(Locale.ROOT, "Kd %.3f %.3f %.3f%n%n",
                        g.flatColor[0], g.flatColor[1], g.flatColor[2]));
            }

            obj.append("usemtl ").append(mat).append('\n');
            float[] pos = g.part.pos.toArray();
            float[] uv = g.part.uv.toArray();
            for (int i = 0; i < g.part.nv; i++) {
                obj.append(String.format(Locale.ROOT, "v %.4f %.4f %.4f%n",
                        pos[3 * i], pos[3 * i + 1], pos[3 * i + 2]));
                if (g.textured) obj.append(String.format(Locale.ROOT, "vt %.5f %.5f%n",
                        uv[2 * i], uv[2 * i + 1]));
            }
            int[] ix = g.part.idx.toArray();
            for (int i = 0; i < ix.length; i += 3) {
                // Example: if the earlier groups wrote 8 vertices, local index 0 becomes 0+8+1 =
                // 9.
                int a = ix[i] + vOffset + 1, b = ix[i + 1] + vOffset + 1, c = ix[i + 2] + vOffset + 1;
                if (g.textured)
                    obj.append("f ").append(a).append('/').append(a).append(' ')
                            .append(b).append('/').append(b).append(' ')
                            .append(c).append('/').append(c).append('\n');
                else
                    obj.append("f ").append(a).append(' ').append(b).append(' ').append(c).append('\n');
            }
            vOffset += g.part.nv;
        }

        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("format", "jvlap");
        meta.put("formatVersion", "1.0");
        meta.put("app", "World Map Creator");
        meta.put("exportedAt", isoNow());
        meta.put("name", project.name);
        meta.put("scale", project.scale);
        // Origin coordinates are written only when the project has an origin.
        if (project.hasOrigin()) {
            meta.put("originLat", project.originLat);
            meta.put("originLon", project.originLon);
        }
        meta.put("units", "meters (Y up, north=-Z, east=+X)");
        meta.put("note", "Oggetto singolo cotto in mesh per materiale: forma+texture del mondo, non "
                + "modificabile pezzo per pezzo (per quello vedi il formato .vj).");
        meta.put("roads", project.roads.size());
        meta.put("buildings", project.buildings.size());
        meta.put("areas", project.areas.size());

        // try-with-resources closes the zip, which also finishes it, even when a write fails.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outFile.toPath()))) {
            putEntry(zip, "map.obj", obj.toString().getBytes(StandardCharsets.UTF_8));
            putEntry(zip, "map.mtl", mtl.toString().getBytes(StandardCharsets.UTF_8));
            putEntry(zip, "meta.json", Json.write(meta).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, BufferedImage> te : textureImages.entrySet()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Each texture is encoded to PNG in memory before becoming its own zip entry.
                ImageIO.write(te.getValue(), "png", bo);
                putEntry(zip, "textures/" + te.getKey() + ".png", bo.toByteArray());
            }
        }
    }

    // ---------------- .vj ----------------

    /** Zip: {@code scene.json} + {@code assets/} con le texture di progetto custom ({@code file:...}). */
    static void exportVj(WorldMapProject project, File outFile) throws IOException {
        Map<String, Object> scene = new LinkedHashMap<>();
        scene.put("format", "vj");
        scene.put("formatVersion", "1.0");
        scene.put("app", "World Map Creator");
        scene.put("exportedAt", isoNow());
        scene.put("name", project.name);
        scene.put("scale", project.scale);
        if (project.hasOrigin()) {
            scene.put("originLat", project.originLat);
            scene.put("originLon", project.originLon);
        }
        scene.put("units", "meters (Y up, north=-Z, east=+X)");
        scene.put("note", "Scena completa: ogni strada (con ogni giunzione e striscia pedonale), ogni "
                + "edificio (con ogni apertura) ed ogni area, pensata per essere importata da un "
                + "futuro editor 3D. Le texture personalizzate (\"file:...\") sono incluse in assets/ "
                + "(stesso percorso, con \"file:\" al posto di \"assets/\").");

        // Roads, areas and buildings are written in project order, each as its own toJson
        // structure.
        List<Object> rs = new ArrayList<>(project.roads.size());
        for (Road r : project.roads) rs.add(r.toJson());
        scene.put("roads", rs);
        List<Object> as = new ArrayList<>(project.areas.size());
        for (Area a : project.areas) as.add(a.toJson());
        scene.put("areas", as);
        List<Object> bs = new ArrayList<>(project.buildings.size());
        for (Building b : project.buildings) bs.add(b.toJson());
        scene.put("buildings", bs);

        // Raccoglie le texture custom (file:...) effettivamente usate, per
        // accluderle in assets/ una volta sola anche se usate più volte.
        Set<String> customTextures = new LinkedHashSet<>();
        for (Road r : project.roads) if (r.texture != null && r.texture.startsWith("file:")) customTextures.add(r.texture);
        for (Area a : project.areas) if (a.texture != null && a.texture.startsWith("file:")) customTextures.add(a.texture);
        for (Building b : project.buildings) {
            if (b.wall.texture != null && b.wall.texture.startsWith("file:")) customTextures.add(b.wall.texture);
            if (b.roof.texture != null && b.roof.texture.startsWith("file:")) customTextures.add(b.roof.texture);
        }

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outFile.toPath()))) {
            putEntry(zip, "scene.json", Json.write(scene).getBytes(StandardCharsets.UTF_8));
            for (String key : customTextures) {
                // Example: "file:tex/a.png" gives rel "tex/a.png" and the zip entry
                // "assets/tex/a.png".
                String rel = key.substring("file:".length());
                // getCanonicalFile resolves ".." and links before the containment check on the
                // next line.
                File f = new File(project.root, rel).getCanonicalFile();
                // Fidati solo dei percorsi dentro la cartella di progetto.
                if (!f.toPath().startsWith(project.root.getCanonicalFile().toPath()) || !f.isFile()) continue;
                putEntry(zip, "assets/" + rel, Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * Writes the whole byte array as one complete entry, so callers must build the data in memory
     * first.
     */
    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static String isoNow() {
        // The trailing Z is a literal, which is correct only because the zone is set to UTC on the
        // next line. A new formatter is made on each call.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}

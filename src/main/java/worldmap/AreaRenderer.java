package worldmap;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Рендер полигон-областей. Геометрия — в areasNode: одна Geometry на область, полигон триангулируется
 * по рёбрам; UV — мировые координаты, повёрнутые на rotation и поделённые на scale, так что масштаб
 * текстуры задан в метрах мира. Для парковок строится отдельный маркерный слой. Оверлей выбранной
 * области (ручки на вершинах и контур) — в overlayNode поверх всего, размер ручек зависит от расстояния
 * до камеры; превью рисуемой фигуры — в previewNode полупрозрачной заливкой.
 */
final class AreaRenderer {

    /** Смещение глубины fill-а по слою layer (ограничен 0..3). */
    static float unitsLayer(int layer) {
        // The layer is clamped to 0..3, so the depth units run from -2 at layer 0 to -11 at layer
        // 3, and a higher layer draws over a lower one where they overlap. The step of 3 leaves
        // room for the parking marks at one unit closer, so layer-0 marks (-3) still lose to a
        // layer-1 fill (-5).
        return -(2 + 3 * Math.max(0, Math.min(3, layer)));
    }

    /** Запись реестра: данные области + её полигон-fill и (для парковок) маркерный слой. */
    static final class Entry {
        Area area;
        Geometry geom;
        Geometry marks;       // маркерный слой парковки; null для других видов
        double minX, minZ, maxX, maxZ;
        int triangles;
        boolean simple = true;
        long seq;             // монотонный номер создания — тай-брейк наложений на одном layer (новее сверху)
    }

    static final class Pick {
        String id;
        double x, z;          // точка пересечения луча с плоскостью y=0
    }

    private final Node areasNode = new Node("areas");
    private final Node previewNode = new Node("areapreview");
    private final Node overlay = new Node("areaoverlay");
    private final AssetManager assets;
    private final Node parent;
    private File projectRoot;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Texture2D> texCache = new HashMap<>();
    private final Map<String, Material> matCache = new HashMap<>();
    private long seq;
    private boolean visible = true;

    // Оверлей выбранной области и ручки.
    private String ovId;
    private Area ovArea;
    private int ovSel = -1, ovCount = -1;
    private boolean ovOutline, ovDirty;

    private final List<Geometry> handles = new ArrayList<>();
    private final List<Geometry> poles = new ArrayList<>();
    private final List<double[]> handlePos = new ArrayList<>();
    /**
     * Half-extents of 0.5 give a unit cube, so updateHandles can scale the pole straight to its
     * full width and height.
     */
    private final Mesh poleMesh = new Box(0.5f, 0.5f, 0.5f);
    /**
     * The radius is 1, so the local scale of a handle equals its radius in metres.
     */
    private final Mesh handleMesh = new Sphere(8, 8, 1f);
    private Material hMat, hSelMat, hFirstMat, poleMat, outlineMat, previewMat;

    AreaRenderer(AssetManager assets, Node parent) {
        this.assets = assets;
        this.parent = parent;
        parent.attachChild(areasNode);
        parent.attachChild(previewNode);
        parent.attachChild(overlay);
        overlay.setQueueBucket(RenderQueue.Bucket.Transparent);
        previewNode.setQueueBucket(RenderQueue.Bucket.Transparent);
        hMat = flat(new ColorRGBA(1f, 0.78f, 0.25f, 1f));
        hSelMat = flat(new ColorRGBA(0.20f, 0.92f, 1f, 1f));
        hFirstMat = flat(new ColorRGBA(0.35f, 1f, 0.45f, 1f));
        // With the depth test off, handles stay visible through fills and terrain. The Transparent
        // bucket set above makes them render after the opaque geometry.
        for (Material m : new Material[]{hMat, hSelMat, hFirstMat}) m.getAdditionalRenderState().setDepthTest(false);
        poleMat = flat(new ColorRGBA(1f, 0.95f, 0.8f, 1f));
        outlineMat = flat(new ColorRGBA(0.30f, 1f, 0.5f, 1f));
        outlineMat.getAdditionalRenderState().setDepthTest(false);
        outlineMat.getAdditionalRenderState().setLineWidth(3f);
        previewMat = flat(new ColorRGBA(0.30f, 1f, 0.5f, 0.35f));
        previewMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // An offset of -20 units is past the deepest layer offset (-11), so the preview fill
        // always wins the depth test against existing areas.
        previewMat.getAdditionalRenderState().setPolyOffset(-1f, -20f);
    }

    private Material flat(ColorRGBA c) {
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return m;
    }

    void setProjectRoot(File root) {
        projectRoot = root;
        // Textures are loaded relative to projectRoot, so both caches are dropped and existing
        // fills get new materials. Parking marks have no texture and keep theirs.
        texCache.clear();
        matCache.clear();
        for (Entry e : entries.values())
            if (e.geom != null) e.geom.setMaterial(material(e.area));
    }

    Node overlayNode() { return overlay; }

    Node areasNode() { return areasNode; }

    /** Видимость областей: скрытые не рисуются (CullHint) и не попадают в pick. */
    void setVisible(boolean v) {
        visible = v;
        areasNode.setCullHint(v ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    boolean isVisible() { return visible; }

    void setAreas(Collection<Area> list) {
        clear();
        for (Area a : list) setArea(a);
    }

    void clear() {
        for (Entry e : entries.values()) {
            if (e.geom != null) e.geom.removeFromParent();
            if (e.marks != null) e.marks.removeFromParent();
        }
        entries.clear();
        setOverlay(null, -1, false, -1);
        setPreview(null);
    }

    /** Добавить или заменить область; геометрия пересобирается. */
    void setArea(Area a) {
        Entry e = entries.get(a.id);
        if (e == null) {
            e = new Entry();
            // The seq is assigned only on first insertion, so replacing an area keeps its stacking
            // order among areas of the same layer.
            e.seq = ++seq;
            entries.put(a.id, e);
        }
        e.area = a;
        build(e);
        // The overlay takes the new area data, and its nodes are rebuilt lazily in updateHandles.
        if (a.id.equals(ovId)) { ovArea = a; ovDirty = true; }
    }

    void removeArea(String id) {
        Entry e = entries.remove(id);
        if (e != null && e.geom != null) e.geom.removeFromParent();
        if (e != null && e.marks != null) e.marks.removeFromParent();
        // Removing the area that the overlay shows also clears the overlay.
        if (id.equals(ovId)) setOverlay(null, -1, false, -1);
    }

    Entry entry(String id) { return entries.get(id); }

    Area areaOf(String id) { Entry e = entries.get(id); return e == null ? null : e.area; }

    Collection<Entry> all() { return entries.values(); }

    int geometryCount() {
        int n = 0;
        for (Entry e : entries.values()) if (e.geom != null) n++;
        return n;
    }

    /** Geometry fill-а области, null если её нет. */
    Geometry geometry(String id) { Entry e = entries.get(id); return e == null ? null : e.geom; }

    /** Geometry маркерного слоя парковки, null если его нет. */
    Geometry marksGeometry(String id) { Entry e = entries.get(id); return e == null ? null : e.marks; }

    private Texture2D texture(String key) {
        return texCache.computeIfAbsent(key, k -> {
            Texture2D t = BaseView.makeTexture(RoadTextures.make(k, projectRoot));
            // Repeat wrapping is needed because the UVs are world metres and go well outside 0..1.
            t.setWrap(Texture.WrapMode.Repeat);
            return t;
        });
    }

    /** Материал fill-а: текстура по textureKey, Unshaded, смещение глубины по layer; кэш по ключу текстура|layer. */
    Material material(Area a) {
        // The layer is part of the key because the same texture on another layer needs a different
        // depth offset.
        String key = a.textureKey() + "|" + a.layer;
        return matCache.computeIfAbsent(key, k -> {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setTexture("ColorMap", texture(a.textureKey()));
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            m.getAdditionalRenderState().setPolyOffset(-1f, unitsLayer(a.layer));
            return m;
        });
    }

    /**
     * Fill-mesh области: индексы — триангуляция полигона по рёбрам; UV = мировые XZ, повёрнутые на
     * rotation и поделённые на scale (не меньше 0.2). Вырожденное/пустое → null.
     */
    static Mesh buildMesh(Area a) {
        double[] p = a.flat();
        int[] t = AreaGeometry.triangulate(p);
        // An empty triangulation means a degenerate polygon, and no mesh is built for it.
        if (t.length == 0) return null;
        int n = p.length / 2;
        float[] pos = new float[n * 3];
        float[] uv = new float[n * 2];
        double rad = Math.toRadians(a.rotation);
        double c = Math.cos(rad), s = Math.sin(rad);
        // Clamping the scale to 0.2 stops a zero or negative scale from dividing by zero. With
        // scale 2 and rotation 0, the point x=10 gets u=5, so the texture repeats every 2 m. At
        // rotation 90, u=z/sc and v=-x/sc.
        double sc = Math.max(0.2, a.scale);
        for (int i = 0; i < n; i++) {
            double x = p[2 * i], z = p[2 * i + 1];
            pos[3 * i] = (float) x;
            pos[3 * i + 1] = 0f;
            pos[3 * i + 2] = (float) z;
            uv[2 * i] = (float) ((x * c + z * s) / sc);
            uv[2 * i + 1] = (float) ((-x * s + z * c) / sc);
        }
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uv));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(t));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    private void build(Entry e) {
        Area a = e.area;
        if (e.geom != null) { e.geom.removeFromParent(); e.geom = null; }
        if (e.marks != null) { e.marks.removeFromParent(); e.marks = null; }
        e.triangles = 0;
        // Bounds are set before the check for fewer than 3 points. An area with 1–2 points
        // therefore still takes part in snapVertex through these bounds, and an empty area gets
        // zero bounds.
        double[] b = a.pts.isEmpty() ? new double[]{0, 0, 0, 0} : a.bounds();
        e.minX = b[0]; e.minZ = b[1]; e.maxX = b[2]; e.maxZ = b[3];
        if (a.pts.size() < 3) return;
        // This is only recomputed for 3 or more points. Otherwise the value from the previous
        // build stays.
        e.simple = AreaGeometry.isSimple(a.flat());
        Mesh m = buildMesh(a);
        if (m == null) return;
        e.triangles = m.getTriangleCount();
        Geometry g = new Geometry("area_" + a.id, m);
        g.setMaterial(material(a));
        g.setUserData("areaId", a.id);
        areasNode.attachChild(g);
        e.geom = g;
        // Маркерный слой — только для PARKING: линии стойл и стрелки, цвет — из Area.stallColor.
        if (a.kind == Area.Kind.PARKING) {
            Mesh mk = buildParkingMarks(a);
            if (mk != null) {
                Geometry gm = new Geometry("areamarks_" + a.id, mk);
                gm.setMaterial(parkingMarksMaterial(a));
                gm.setUserData("areaId", a.id);
                areasNode.attachChild(gm);
                e.marks = gm;
            }
        }
    }

    /**
     * Маркерный mesh парковки по AreaGeometry.parkingLayout: линии стойл — полосы шириной 0.12 м,
     * стрелки — треугольники; всё на высоте y=0.03 над fill-ом. Нечего рисовать → null.
     */
    static Mesh buildParkingMarks(Area a) {
        AreaGeometry.ParkingLayout lay = AreaGeometry.parkingLayout(
                a.flat(), a.rotation, a.stallAngle.degrees, a.gates);
        if (lay.stallLines.isEmpty() && lay.arrows.isEmpty()) return null;
        // The marks are lifted 3 cm above the fill plane at y=0.
        final double y = 0.03;
        final double hw = 0.06;             // полуширина полосы разметки
        Buf.F pos = new Buf.F();
        Buf.I idx = new Buf.I();
        int nv = 0;
        for (double[] l : lay.stallLines) {
            double dx = l[2] - l[0], dz = l[3] - l[1];
            double len = Math.hypot(dx, dz);
            // Zero-length lines are skipped to avoid dividing by len.
            if (len < 1e-6) continue;
            // This is the left normal of the line scaled to the half-width. A line along +x gives
            // nx=0 and nz=0.06, which makes a quad 0.12 m wide.
            double nx = -dz / len * hw, nz = dx / len * hw;
            pos.add(l[0] + nx, y, l[1] + nz);
            pos.add(l[0] - nx, y, l[1] - nz);
            pos.add(l[2] - nx, y, l[3] - nz);
            pos.add(l[2] + nx, y, l[3] + nz);
            idx.add(nv, nv + 1, nv + 2);
            idx.add(nv, nv + 2, nv + 3);
            nv += 4;
        }
        for (double[] tr : lay.arrows) {
            pos.add(tr[0], y, tr[1]);
            pos.add(tr[2], y, tr[3]);
            pos.add(tr[4], y, tr[5]);
            idx.add(nv, nv + 1, nv + 2);
            nv += 3;
        }
        // This is reached when every stall line was degenerate and there are no arrows.
        if (nv == 0) return null;
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /**
     * Материал маркерного слоя: белая разметка PUBLIC, синяя PAID, жёлтая LOADING.
     * Непрозрачный, смещение глубины на единицу ближе, чем у fill-а того же layer.
     */
    Material parkingMarksMaterial(Area a) {
        // A new material is built on each call and is never cached.
        ColorRGBA col = switch (a.stallColor) {
            case PUBLIC -> new ColorRGBA(0.92f, 0.92f, 0.9f, 1f);
            case PAID -> new ColorRGBA(0.15f, 0.42f, 0.92f, 1f);
            case LOADING -> new ColorRGBA(0.95f, 0.82f, 0.08f, 1f);
        };
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", col);
        m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        m.getAdditionalRenderState().setPolyOffset(-1f, unitsLayer(a.layer) - 1f);
        return m;
    }

    /**
     * Видимая область под лучом → её id и мировая точка попадания. Среди попавших контуров побеждает
     * старший layer, на равном layer — более новая (больший seq). Точка — пересечение луча с плоскостью y=0.
     */
    Pick pick(Vector3f o, Vector3f d) {
        // A ray parallel to the ground never meets y=0. A value of t<=0 means the plane lies
        // behind the ray origin.
        if (!visible || Math.abs(d.y) < 1e-9) return null;
        float t = -o.y / d.y;
        if (t <= 0) return null;
        double x = o.x + d.x * t, z = o.z + d.z * t;
        Entry best = null;
        for (Entry e : entries.values()) {
            if (e.geom == null) continue;
            // The cheap bounds test runs before the polygon containment test.
            if (x < e.minX || x > e.maxX || z < e.minZ || z > e.maxZ) continue;
            if (!AreaGeometry.contains(e.area.flat(), x, z)) continue;
            // The higher layer wins. On an equal layer the later-created area wins, which matches
            // the draw order given by the depth offsets.
            if (best == null || e.area.layer > best.area.layer
                    || (e.area.layer == best.area.layer && e.seq > best.seq)) best = e;
        }
        if (best == null) return null;
        Pick p = new Pick();
        p.id = best.area.id;
        p.x = x;
        p.z = z;
        return p;
    }

    /**
     * Индекс вершины a под лучом: расстояние от луча до отрезка стойки (от пола до ручки) не больше
     * радиуса ручки × 1.7; среди попавших — ближайшая по параметру луча; нет попадания → −1.
     * Радиус и высота ручки — те же функции масштаба, что и у рендера оверлея.
     */
    static int pickVertex(Area a, Vector3f o, Vector3f d, Vector3f cam) {
        int best = -1;
        double bestT = Double.MAX_VALUE;
        for (int i = 0; i < a.pts.size(); i++) {
            double x = a.pts.get(i)[0], z = a.pts.get(i)[1];
            // The distance is measured to the vertex at y=0, the same as handlePos in
            // updateHandles, so the pick radius matches the drawn handle size.
            double dist = cam.distance(new Vector3f((float) x, 0, (float) z));
            double rad = RoadRenderer.handleRadius(dist);
            double h = RoadRenderer.poleHeight(dist);
            // The segment runs from the floor up to the cap centre (h + rad*0.9), the same
            // placement updateHandles uses. The result q[0] is used as the distance and q[1] as
            // the ray parameter.
            double[] q = RoadRenderer.rayClosest(o.x, o.y, o.z, d.x, d.y, d.z, x, 0, z, x, h + rad * 0.9, z);
            // The tolerance of 1.7× radius is wider than the drawn cap (1.15×, or 1.5× when
            // selected).
            if (q[0] <= rad * 1.7 && q[1] < bestT) { bestT = q[1]; best = i; }
        }
        return best;
    }

    /**
     * Ближайшая вершина любой области в радиусе radiusM от (x,z) → {x,z} её точки, иначе null.
     * excludeId — область, которую пропускаем. Области, чьи границы дальше radiusM, не перебираются.
     */
    double[] snapVertex(double x, double z, double radiusM, String excludeId) {
        // Squared distances are compared, so a vertex exactly at radiusM is still accepted.
        // Because of <=, the later of two equally near vertices wins.
        double best = radiusM * radiusM;
        double[] res = null;
        for (Entry e : entries.values()) {
            if (excludeId != null && excludeId.equals(e.area.id)) continue;
            // The area bounds are widened by the radius so that vertices just outside them are
            // still found.
            if (x < e.minX - radiusM || x > e.maxX + radiusM || z < e.minZ - radiusM || z > e.maxZ + radiusM) continue;
            for (double[] p : e.area.pts) {
                double dx = p[0] - x, dz = p[1] - z;
                double d2 = dx * dx + dz * dz;
                if (d2 <= best) { best = d2; res = new double[]{p[0], p[1]}; }
            }
        }
        return res;
    }

    /** Превью рисуемой фигуры полупрозрачной заливкой; null или меньше 3 вершин → нет. */
    void setPreview(Area tmp) {
        previewNode.detachAllChildren();
        if (tmp == null || tmp.pts.size() < 3) return;
        Mesh m = buildMesh(tmp);
        if (m == null) return;
        Geometry g = new Geometry("areapreviewfill", m);
        g.setMaterial(previewMat);
        previewNode.attachChild(g);
    }

    /** Оверлей выбранной области: контур + ручки. handleCount<0 → рисуем все вершины. */
    void setOverlay(Area a, int selectedVertex, boolean outline, int handleCount) {
        ovId = a == null ? null : a.id;
        ovArea = a;
        ovSel = selectedVertex;
        ovOutline = outline;
        ovCount = handleCount;
        ovDirty = true;
        // Clearing happens at once, so a removed area leaves no handles even if updateHandles is
        // not called again.
        if (a == null) rebuildOverlay();   // узлы чистятся сразу; для нового a — лениво в updateHandles
    }

    void setOverlaySelection(int v) {
        ovSel = v;
        ovDirty = true;
    }

    String overlayAreaId() { return ovId; }

    private void rebuildOverlay() {
        ovDirty = false;
        overlay.detachAllChildren();
        handles.clear();
        poles.clear();
        handlePos.clear();
        Area a = ovArea;
        if (a == null || a.pts.isEmpty()) return;
        // A negative count means all vertices are shown. Otherwise the count is capped at the
        // number of points, and 0 shows no handles.
        int n = ovCount < 0 ? a.pts.size() : Math.min(ovCount, a.pts.size());
        for (int i = 0; i < n; i++) {
            double[] p = a.pts.get(i);
            Geometry g = new Geometry("handle" + i, handleMesh);
            // The selection colour takes priority over the colour of the first vertex.
            g.setMaterial(i == ovSel ? hSelMat : (i == 0 ? hFirstMat : hMat));
            Geometry pole = new Geometry("pole" + i, poleMesh);
            pole.setMaterial(poleMat);
            overlay.attachChild(pole);
            overlay.attachChild(g);
            handles.add(g);
            poles.add(pole);
            handlePos.add(new double[]{p[0], 0, p[1]});
        }
        if (ovOutline && a.pts.size() >= 2) {
            int k = a.pts.size();
            int cnt = k + 1;   // k+1 точек: контур замыкается на вершину 0
            if (cnt >= 2) {
                float[] p = new float[cnt * 3];
                int[] ix = new int[cnt];
                for (int i = 0; i < cnt; i++) {
                    double[] q = a.pts.get(i % k);
                    p[i * 3] = (float) q[0];
                    // The outline is raised 8 cm above the fill.
                    p[i * 3 + 1] = 0.08f;
                    p[i * 3 + 2] = (float) q[1];
                    ix[i] = i;
                }
                Mesh m = new Mesh();
                m.setMode(Mesh.Mode.LineStrip);
                m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(p));
                m.setBuffer(VertexBuffer.Type.Index, 2, BufferUtils.createIntBuffer(ix));
                m.updateBound();
                m.updateCounts();
                Geometry g = new Geometry("outline", m);
                g.setMaterial(outlineMat);
                overlay.attachChild(g);
            }
        }
    }

    /** Масштаб ручек и стоек по расстоянию камера↔вершина; ленивый rebuild оверлея. */
    void updateHandles(Vector3f camMeters) {
        if (ovDirty) rebuildOverlay();
        for (int i = 0; i < handles.size(); i++) {
            double[] p = handlePos.get(i);
            double d = Math.sqrt((camMeters.x - p[0]) * (camMeters.x - p[0])
                    + (camMeters.y - p[1]) * (camMeters.y - p[1])
                    + (camMeters.z - p[2]) * (camMeters.z - p[2]));
            double r = RoadRenderer.handleRadius(d);
            double h = RoadRenderer.poleHeight(d);
            boolean sel = i == ovSel;
            Geometry cap = handles.get(i);
            Geometry pole = poles.get(i);
            // Since the sphere radius is 1, the scale is the cap radius. The selected cap is drawn
            // 1.5× its radius, and the others 1.15×.
            cap.setLocalScale((float) (sel ? r * 1.5 : r * 1.15));
            cap.setLocalTranslation((float) p[0], (float) (p[1] + h + r * 0.9), (float) p[2]);
            // The unit cube is scaled to r*0.3 wide and h tall. It is moved up by h/2 so that it
            // stands from the floor to h.
            pole.setLocalScale((float) (r * 0.3), (float) h, (float) (r * 0.3));
            pole.setLocalTranslation((float) p[0], (float) (p[1] + h / 2), (float) p[2]);
        }
    }

}

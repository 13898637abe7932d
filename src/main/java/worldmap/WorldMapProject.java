package worldmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/* A world-map project: authored geometry (roads/areas/buildings), imported map layers
 * and base imagery, stored in `<projectRoot>/world.json` (positions in METERS). */
public final class WorldMapProject {

  public static final int FORMAT = 1;
  public static final String WORLD_FILE = "world.json";

  public final File root; // project folder
  public String name;

  public final List<MapLayer> layers = new ArrayList<>();
  public final List<Road> roads = new ArrayList<>();
  public final List<Area> areas = new ArrayList<>();
  public final List<Building> buildings = new ArrayList<>();
  // Tiled coverage sets, each saved under its own key in world.json.
  public final BaseMap roadTiles = new BaseMap();
  public final BaseMap railTiles = new BaseMap();
  public final BaseMap areaTiles = new BaseMap();
  public final BaseMap buildingTiles = new BaseMap();

  public double originLat = Double.NaN, originLon = Double.NaN; // the world's georeference
  public double scale = 1.0; // world scale
  public final BaseMap base = new BaseMap(); // imported underlying imagery
  // Map style id of the base imagery, saved as settings.renderStyle.
  public String renderStyle = "eox-s2-2017";
  // Settings — grid visible + step (meters)
  public boolean gridVisible = true;
  public double gridSize = 100;
  // Building LOD distances (meters).
  public double buildingLodDetailM = 150;
  public double buildingLodCutoffM = 900;
  // Road LOD distances (meters).
  public double roadLodDetailM = 300;
  public double roadLodCutoffM = 1200;
  // Saved camera position and direction
  public double[] camPos = {0, 300, 0}, camDir = {0, -1, 0};

  public WorldMapProject(File root, String name) {
    this.root = root;
    this.name = name;
  }

  public File worldFile() {
    return new File(root, WORLD_FILE);
  }

  public File mapsDir() {
    return new File(root, "maps");
  }

  public boolean hasOrigin() {
    return !Double.isNaN(originLat) && !Double.isNaN(originLon);
  }

  public MapLayer byId(String id) {
    for (MapLayer l : layers) {
      if (l.id.equals(id)) return l;
    }
    return null;
  }

  /** Road by id, or {@code null}. Linear scan (same as {@link #byId}/{@link #areaById}). */
  public Road roadById(String id) {
    if (id == null) return null;
    for (Road r : roads) {
      if (r.id.equals(id)) return r;
    }
    return null;
  }

  /** Area by id, or {@code null}. */
  public Area areaById(String id) {
    for (Area a : areas) {
      if (a.id.equals(id)) return a;
    }
    return null;
  }

  /** Building by id, or {@code null}. */
  public Building buildingById(String id) {
    for (Building b : buildings) {
      if (b.id.equals(id)) return b;
    }
    return null;
  }

  /** A fresh {@code bld_xxxxxxxxxxxx} id. */
  public String newBuildingId() {
    Random r = new Random();
    String id;
    do {
      // Keeps the low 48 bits, at most 12 hex digits. toHexString drops leading zeros, so an id
      // can be shorter. The loop retries until the id is unused.
      id = "bld_" + Long.toHexString(r.nextLong() & 0xFFFF_FFFF_FFFFL);
    } while (buildingById(id) != null);
    return id;
  }

  /** A fresh {@code area_xxxxxxxxxxxx} id. */
  public String newAreaId() {
    Random r = new Random();
    String id;
    do {
      id = "area_" + Long.toHexString(r.nextLong() & 0xFFFF_FFFF_FFFFL);
    } while (areaById(id) != null);
    return id;
  }

  /** A fresh {@code road_xxxxxxxxxxxx} id. */
  public String newRoadId() {
    Random r = new Random();
    String id;
    do {
      id = "road_" + Long.toHexString(r.nextLong() & 0xFFFF_FFFF_FFFFL);
    } while (roadById(id) != null);
    return id;
  }

  public File texturesDir() {
    return new File(root, "textures");
  }

  public String newLayerId() {
    Random r = new Random();
    String id;
    do {
      // Setting bit 24 and dropping the first digit always gives 6 hex digits with zero padding.
      // For example, 0xab becomes "10000ab" and then "0000ab".
      id = "map_" + Integer.toHexString(0x1000000 | r.nextInt(0x1000000)).substring(1);
    } while (byId(id) != null);
    return id;
  }

  /** Reloads the project from {@code root}, named after the folder.
   * @throws IllegalStateException wrapping the IOException if world.json can't be read */
  public static WorldMapProject reload(File root) {
    try {
      return load(root, root.getName());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Loads the project's `world.json`. If the file doesn't exist, it returns an
   * empty project (name = fallbackName). */
  public static WorldMapProject load(File root, String fallbackName) throws IOException {
    WorldMapProject p = new WorldMapProject(root, fallbackName);
    File f = p.worldFile();
    if (!f.isFile()) return p;
    Map<String, Object> m;
    try {
      m = Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      throw new IOException("world.json non valido: " + e.getMessage(), e);
    }
    p.name = Json.str(m.get("name"), fallbackName);
    if (m.get("settings") instanceof Map<?, ?> s) {
      p.gridVisible = Json.bool(s.get("grid"), true);
      // Each value is clamped as it is read: gridSize and the detail distances are at least 1, and
      // a cutoff is never below its detail distance. The detail distance must be read first, so a
      // stored cutoff of 100 with detail 150 loads as 150.
      p.gridSize = Math.max(1, Json.num(s.get("gridSize"), 100));
      p.buildingLodDetailM = Math.max(1, Json.num(s.get("buildingLodDetailM"), 150));
      p.buildingLodCutoffM =
          Math.max(p.buildingLodDetailM, Json.num(s.get("buildingLodCutoffM"), 900));
      p.roadLodDetailM = Math.max(1, Json.num(s.get("roadLodDetailM"), 300));
      p.roadLodCutoffM = Math.max(p.roadLodDetailM, Json.num(s.get("roadLodCutoffM"), 1200));
      // Scale is kept within [1e-6, 1e6], so a stored 0 loads as 1e-6.
      p.scale = Math.max(1e-6, Math.min(1e6, Json.num(s.get("scale"), 1)));
      p.renderStyle = Json.str(s.get("renderStyle"), p.renderStyle);
      // Optional origin: without both keys hasOrigin() stays false.
      if (s.containsKey("originLat") && s.containsKey("originLon")) {
        p.originLat = Json.num(s.get("originLat"), Double.NaN);
        p.originLon = Json.num(s.get("originLon"), Double.NaN);
      }
    }
    if (m.get("camera") instanceof Map<?, ?> c) {
      double[] pos = vec(c.get("pos")), dir = vec(c.get("dir"));
      if (pos != null) p.camPos = pos;
      if (dir != null) p.camDir = dir;
    }
    if (m.get("base") != null) {
      // base is final, so the parsed map is copied into it field by field and tile by tile.
      BaseMap b = BaseMap.fromJson(m.get("base"));
      p.base.zoom = b.zoom;
      p.base.name = b.name;
      for (long k : b.keys()) p.base.add(BaseMap.keyX(k), BaseMap.keyY(k));
      // A style stored with the base imagery applies only when settings has no renderStyle of its
      // own.
      if (b.legacyStyle != null) {
        boolean explicit =
            m.get("settings") instanceof Map<?, ?> st && st.get("renderStyle") != null;
        if (!explicit) p.renderStyle = b.legacyStyle;
      }
    }
    if (m.get("layers") instanceof List<?> ls) {
      for (Object o : ls) {
        if (o instanceof Map<?, ?> lm) {
          MapLayer l = MapLayer.fromJson((Map) lm);
          // safeguard: an absent or duplicate id becomes a free new id (avoids ambiguous paths)
          if (l.id == null || l.id.isEmpty() || p.byId(l.id) != null) l.id = p.newLayerId();
          p.layers.add(l);
        }
      }
    }
    if (m.get("roads") instanceof List<?> rs) {
      Set<String> roadIds = new HashSet<>();
      for (Object o : rs) {
        if (o instanceof Map<?, ?> rm) {
          Road r = Road.fromJson((Map) rm);
          // Degenerate entries are skipped before id assignment, so their ids never block a later
          // entry.
          if (r.junctions.size() < 2) continue; // degenerate road (<2 junctions)
          if (r.id == null || r.id.isEmpty() || roadIds.contains(r.id)) r.id = p.newRoadId();
          roadIds.add(r.id);
          p.roads.add(r);
        }
      }
    }
    if (m.get("areas") instanceof List<?> as) {
      Set<String> areaIds = new HashSet<>();
      for (Object o : as) {
        if (o instanceof Map<?, ?> am) {
          Area a = Area.fromJson((Map) am);
          if (a.pts.size() < 3) continue; // degenerate polygon (<3 vertices)
          if (a.id == null || a.id.isEmpty() || areaIds.contains(a.id)) a.id = p.newAreaId();
          areaIds.add(a.id);
          p.areas.add(a);
        }
      }
    }
    if (m.get("buildings") instanceof List<?> bs) {
      Set<String> buildingIds = new HashSet<>();
      for (Object o : bs) {
        if (o instanceof Map<?, ?> bm) {
          Building b = Building.fromJson((Map) bm);
          if (b.pts.size() < 3) continue; // degenerate footprint (<3 vertices)
          if (b.id == null || b.id.isEmpty() || buildingIds.contains(b.id)) b.id = p.newBuildingId();
          buildingIds.add(b.id);
          p.buildings.add(b);
        }
      }
    }
    // Without stored road tiles, a world with OSM roads takes its base tile set as road tiles.
    if (m.get("roadTiles") != null) {
      BaseMap rt = BaseMap.fromJson(m.get("roadTiles"));
      p.roadTiles.zoom = rt.zoom;
      for (long k : rt.keys()) p.roadTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
    } else if (!p.base.isEmpty() && p.roads.stream().anyMatch(r -> r.osmId != 0)) {
      p.roadTiles.zoom = p.base.zoom;
      for (long k : p.base.keys()) p.roadTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
    }
    if (m.get("railTiles") != null) {
      BaseMap rt = BaseMap.fromJson(m.get("railTiles"));
      p.railTiles.zoom = rt.zoom;
      for (long k : rt.keys()) p.railTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
    }
    if (m.get("areaTiles") != null) {
      BaseMap at = BaseMap.fromJson(m.get("areaTiles"));
      p.areaTiles.zoom = at.zoom;
      for (long k : at.keys()) p.areaTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
    }
    if (m.get("buildingTiles") != null) {
      BaseMap bt = BaseMap.fromJson(m.get("buildingTiles"));
      p.buildingTiles.zoom = bt.zoom;
      for (long k : bt.keys()) p.buildingTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
    }
    return p;
  }

  /**
   * Needs at least 3 elements; extra ones are ignored and non-numeric entries read as 0.
   */
  private static double[] vec(Object o) {
    if (o instanceof List<?> l && l.size() >= 3)
      return new double[] {Json.num(l.get(0), 0), Json.num(l.get(1), 0), Json.num(l.get(2), 0)};
    return null;
  }

  /** Writes `world.json` (atomic: .tmp + move) and refreshes ATTRIBUTIONS.txt. */
  public void save() throws IOException {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("format", FORMAT);
    m.put("name", name);
    m.put("units", "meters (north=-Z, east=+X)");
    Map<String, Object> s = new LinkedHashMap<>();
    s.put("grid", gridVisible);
    s.put("gridSize", gridSize);
    s.put("buildingLodDetailM", buildingLodDetailM);
    s.put("buildingLodCutoffM", buildingLodCutoffM);
    s.put("roadLodDetailM", roadLodDetailM);
    s.put("roadLodCutoffM", roadLodCutoffM);
    s.put("scale", scale);
    s.put("renderStyle", renderStyle);
    // Origin is written only when both parts are set, matching the both-keys check in load.
    if (hasOrigin()) {
      s.put("originLat", originLat);
      s.put("originLon", originLon);
    }
    m.put("settings", s);
    Map<String, Object> c = new LinkedHashMap<>();
    c.put("pos", List.of(camPos[0], camPos[1], camPos[2]));
    c.put("dir", List.of(camDir[0], camDir[1], camDir[2]));
    m.put("camera", c);
    m.put("base", base.toJson());
    List<Object> ls = new ArrayList<>();
    for (MapLayer l : layers) ls.add(l.toJson());
    m.put("layers", ls);
    // Empty lists are omitted; load treats a missing key as empty, so the result is the same.
    if (!areas.isEmpty()) {
      List<Object> as = new ArrayList<>(areas.size());
      for (Area a : areas) as.add(a.toJson());
      m.put("areas", as);
    }
    if (!buildings.isEmpty()) {
      List<Object> bs = new ArrayList<>(buildings.size());
      for (Building b : buildings) bs.add(b.toJson());
      m.put("buildings", bs);
    }
    if (!roadTiles.isEmpty()) m.put("roadTiles", roadTiles.toJson());
    if (!railTiles.isEmpty()) m.put("railTiles", railTiles.toJson());
    if (!areaTiles.isEmpty()) m.put("areaTiles", areaTiles.toJson());
    if (!buildingTiles.isEmpty()) m.put("buildingTiles", buildingTiles.toJson());
    if (!roads.isEmpty()) {
      List<Object> rs = new ArrayList<>(roads.size());
      for (Road r : roads) rs.add(r.toJson());
      m.put("roads", rs);
    }
    root.mkdirs();
    // A failed write touches only the .tmp file and leaves the existing world.json in place.
    File tmp = new File(root, WORLD_FILE + ".tmp");
    Files.writeString(tmp.toPath(), Json.write(m), StandardCharsets.UTF_8);
    Files.move(
        tmp.toPath(),
        worldFile().toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    // Runs only after world.json has been moved into place, so a failed save leaves
    // ATTRIBUTIONS.txt as it was.
    writeAttributions();
  }

  /** Keeps `<projectRoot>/ATTRIBUTIONS.txt` in sync with the attribution of the
   * {@code renderStyle} (when there is base imagery) and each distinct
   * {@link MapLayer#attribution}. No attributions → file deleted. */
  private void writeAttributions() {
    // The set drops repeated attributions and keeps first-seen order: style first, then layers in
    // list order.
    Set<String> at = new LinkedHashSet<>();
    // MapSources.byId can return null for an unknown style.
    MapSource style = MapSources.byId(renderStyle);
    if (style != null && !base.isEmpty()) {
      at.add(style.attribution());
    }
    for (MapLayer l : layers) {
      if (l.attribution != null && !l.attribution.isBlank()) {
        at.add(l.attribution);
      }
    }
    // I/O failures here are ignored so they never abort save().
    File f = new File(root, "ATTRIBUTIONS.txt");
    try {
      if (at.isEmpty()) {
        Files.deleteIfExists(f.toPath());
        return;
      }
      StringBuilder sb =
          new StringBuilder("Map data attributions (required by the providers' licenses):\n\n");
      for (String a : at) {
        sb.append("- ").append(a).append('\n');
      }
      Files.writeString(f.toPath(), sb.toString(), StandardCharsets.UTF_8);
    } catch (IOException ignored) {
    }
  }

  /** Removes the cached base imagery files ({@code <root>/maps/base}, recursive). */
  public void deleteBaseFiles() {
    deleteTree(new File(root, "maps" + File.separator + "base"));
  }

  /** Recursive deletion of a tree (no-op if it doesn't exist). */
  private static void deleteTree(File f) {
    if (f == null || !f.exists()) return;
    File[] ch = f.listFiles();
    // Children go first because a directory can only be deleted once empty. Failed deletes are
    // ignored.
    if (ch != null) for (File c : ch) deleteTree(c);
    f.delete();
  }

  /** Preset scale steps. */
  public static final double[] SCALE_PRESETS = {0.001, 0.002, 0.01, 0.1, 1, 10, 100, 1000};

  /** Reads {@code settings.scale} from the project's {@code world.json} without loading
   * the project. Lenient: absent/broken file → 1:1. */
  public static double readScaleFromYml(File projectRoot) {
    try {
      File f = new File(projectRoot, WORLD_FILE);
      if (!f.isFile()) return 1;
      Map<String, Object> m = Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
      if (!(m.get("settings") instanceof Map<?, ?> s)) return 1;
      // The value is returned as stored, without the clamping that load applies.
      return Json.num(s.get("scale"), 1);
    } catch (Exception e) {
      return 1;
    }
  }

  /** Label of a scale: {@code N:1} when ≥ 1, {@code 1:N} (the inverse) when smaller. */
  public static String scaleLabel(double scale) {
    // For example, 10 gives "10:1", 0.01 gives "1:100", and 0.003 gives "1:333".
    if (scale >= 1) return trim(scale) + ":1";
    return "1:" + trim(1.0 / scale);
  }

  /** Integers without decimals (100), otherwise 3 significant digits (0.333… → "0.333"). */
  private static String trim(double v) {
    // Non-integers use %.3g, which switches to exponent form for large values: 1428.57 gives
    // "1.43e+03".
    return v == Math.rint(v) ? String.valueOf((long) Math.rint(v)) : String.format(Locale.ROOT, "%.3g", v);
  }

  /** Writes the texture of a layer to {@code maps/<id>.jpg|.png} and updates
   * {@link MapLayer#texture}, {@link MapLayer#pxW}/{@link MapLayer#pxH}. */
  public void saveTexture(MapLayer l, BufferedImage img, boolean jpeg) throws IOException {
    mapsDir().mkdirs();
    String rel = "maps/" + l.id + (jpeg ? ".jpg" : ".png");
    File out = new File(root, rel);
    // The new file is written before the old one is removed, so a failed write keeps the previous
    // texture.
    if (jpeg) {
      writeJpeg(img, out, 0.92f);
    } else {
      ImageIO.write(img, "png", out);
    }
    // Remove the previous file if the path has changed.
    if (l.texture != null && !l.texture.equals(rel)) {
      deleteTextureFile(l);
    }
    l.texture = rel;
    l.pxW = img.getWidth();
    l.pxH = img.getHeight();
    l.live = false;
  }

  /** Imports an image file as the layer's texture: PNG/JPEG files are copied as-is,
   * other formats are written as PNG from the already decoded image. */
  public void importLocalFile(MapLayer l, File src, BufferedImage decoded) throws IOException {
    mapsDir().mkdirs();
    String n = src.getName().toLowerCase(Locale.ROOT);
    // .jpeg is stored as .jpg. A file of any other type is re-encoded from decoded; decoded is
    // otherwise used only for its size.
    String ext = n.endsWith(".png") ? ".png" : (n.endsWith(".jpg") || n.endsWith(".jpeg")) ? ".jpg" : null;
    if (ext == null) {
      saveTexture(l, decoded, false);
      return;
    }
    String rel = "maps/" + l.id + ext;
    Files.copy(
        src.toPath(),
        new File(root, rel).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    if (l.texture != null && !l.texture.equals(rel))
      deleteTextureFile(l);
    l.texture = rel;
    l.pxW = decoded.getWidth();
    l.pxH = decoded.getHeight();
    l.live = false;
  }

  /** Reads the saved texture of a layer. Throws if there is none or it is unreadable. */
  public BufferedImage loadTexture(MapLayer l) throws IOException {
    if (l.texture == null) throw new IOException("Nessuna texture salvata per " + l.name);
    File f = new File(root, l.texture);
    // ImageIO.read returns null when no reader accepts the file, so that case is turned into an
    // IOException.
    BufferedImage img = ImageIO.read(f);
    if (img == null) throw new IOException("Texture illeggibile: " + l.texture);
    return img;
  }

  /** Deletes the texture file of a layer, unless another layer uses the same file. */
  public void deleteTextureFile(MapLayer l) {
    if (l.texture == null) return;
    // Layers may share one texture path, so the file is kept while any other layer still refers to
    // it.
    for (MapLayer o : layers) if (o != l && l.texture.equals(o.texture)) return;
    new File(root, l.texture).delete();
  }

  /** Writes {@code img} as JPEG at the given quality, first drawing it onto an RGB
   * image unless it already is TYPE_INT_RGB or TYPE_3BYTE_BGR. */
  private static void writeJpeg(BufferedImage img, File out, float quality) throws IOException {
    BufferedImage rgb = img;
    // JPEG has no alpha channel. Other types are drawn onto a new TYPE_INT_RGB image that starts
    // black, so transparent pixels come out black.
    if (img.getType() != BufferedImage.TYPE_INT_RGB && img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
      rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.createGraphics().drawImage(img, 0, 0, null);
    }
    ImageWriter w =
        ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream ios =
        ImageIO.createImageOutputStream(out)) {
      w.setOutput(ios);
      ImageWriteParam prm = w.getDefaultWriteParam();
      prm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Quality runs from 0 to 1, where 1 means least compression.
      prm.setCompressionQuality(quality);
      w.write(null, new IIOImage(rgb, null, null), prm);
    } finally {
      w.dispose();
    }
  }
}

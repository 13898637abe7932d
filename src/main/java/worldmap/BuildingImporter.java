package worldmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Importa edifici da OpenStreetMap (Overpass) come poligoni con piani,
 * tetto, finestre e porta. Geometria da `out geom` (lat/lon inline).
 * `way` e `relation` building; le relation non riducibili a un anello
 * sono contate e scartate.
 */
public final class BuildingImporter {

	static final double SIMPLIFY_TOL = 1.0;  // m: più lasca → poligoni più snelli
	static final double MIN_M2 = 12.0;       // <12 m² = baracca/deposito → salta
	static final double DEFAULT_FLOOR_H = 3.2; // altezza di piano di default (m)
	/** Altezza a piano random in assenza di dati (edifici senza levels/height). */
	static final double MIN_RANDOM_FLOOR_H = 3.0; // m
	static final double MAX_RANDOM_FLOOR_H = 4.0; // m

	/** Larghezza del lato sotto cui non c'è nulla (la finestra non ci sta). */
	static final double WINDOW_MIN_EDGE = 3.0; // m
	/** spaziatura target tra finestre */
	static final double WINDOW_SPACING = 4.5; // m
	/** distanza max a cui conta l'orientamento della strada più vicina */
	static final double MAX_ROAD_DIST = 60.0; // m
	static final double MIN_RANDOM_ROOF_RISE = 1.0;   // m
	static final double MAX_RANDOM_ROOF_RISE = 4.2;   // m

	private BuildingImporter() {}

	// ============================================== QUERY + PARSING

	/**
	 * Overpass QL: way/relation `building` nel riquadro, geometria inline.
	 * `qt` ordina per quadtile.
	 */
	static String query(double south, double west, double north, double east) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale. Overpass
		// takes the bbox as south,west,north,east.
		String bb = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f",
				south, west, north, east);
		StringBuilder q = new StringBuilder();
		q.append("[out:json][timeout:25];\n(\n");
		q.append("  way[\"building\"](").append(bb).append(");\n");
		q.append("  relation[\"building\"](").append(bb).append(");\n");
		q.append(");\nout geom qt;\n");
		return q.toString();
	}

	/** Un edificio pulito: anello + tag che usiamo davvero. */
	static final class OsmBuilding {
		long id;
		String name = "";
		Integer levels;   // building:levels
		Double height;    // height (m)
		double[] lat, lon; // anello CHIUSO (ultimo punto = primo)
	}

	/** Risultato del parsing di una risposta. */
	static final class Parsed {
		final List<OsmBuilding> buildings = new ArrayList<>();
		int skippedComplex;   // relation con buchi/multi-anello: non gestite
		int skippedOther;     // geometria degenere
		String remark;        // remark del server, se presente
	}

	/** Estrae gli edifici. */
	static Parsed parse(String json) {
		Parsed out = new Parsed();
		Map<String, Object> root = Json.parseObject(json);
		if (root.get("remark") instanceof String rm) out.remark = rm;
		Object el = root.get("elements");
		if (!(el instanceof List<?> els)) return out;

		for (Object o : els) {
			if (!(o instanceof Map<?, ?> e)) continue;
			String type = e.get("type") instanceof String t ? t : null;
			Map<?, ?> tags = e.get("tags") instanceof Map<?, ?> t ? t : Map.of();
			if (!"way".equals(type) && !"relation".equals(type)) continue;
			double[][] ring = "way".equals(type)
					? AreaImporter.ringFromGeometry(e.get("geometry"))
					: AreaImporter.ringFromRelation(e);
			if (ring == null) {
				// A null ring from a relation counts as complex; from a way it counts as
				// degenerate geometry.
				if ("relation".equals(type)) out.skippedComplex++;
				else out.skippedOther++;
				continue;
			}
			// A closed ring needs at least 3 distinct points plus the repeated first point.
			if (ring[0].length < 4) { out.skippedOther++; continue; }

			OsmBuilding b = new OsmBuilding();
			b.id = e.get("id") instanceof Number n ? n.longValue() : 0;
			b.name = AreaImporter.tag(tags, "name") != null
					? AreaImporter.tag(tags, "name").trim() : "";
			b.levels = parseLevels(AreaImporter.tag(tags, "building:levels"));
			b.height = parseHeight(AreaImporter.tag(tags, "height"));
			b.lat = ring[0];
			b.lon = ring[1];
			out.buildings.add(b);
		}
		return out;
	}

	private static Integer parseLevels(String s) {
		if (s == null) return null;
		try {
			double v = Double.parseDouble(s.trim());
			// Fractional levels are rounded half up, so "2.5" gives 3. Values of zero or below are
			// later rejected by applyFloors.
			return (int) Math.round(v);
		} catch (NumberFormatException e) { return null; }
	}

	/** Tollera "12", "12.5", "12 m", "12m" → metri. */
	private static Double parseHeight(String s) {
		if (s == null) return null;
		String t = s.trim();
		StringBuilder num = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			// Only the first run of digits, '.' and '-' is kept: "12 m" gives 12. Text after it is
			// ignored, "1.2.3" gives null, and values that are not positive give null.
			if (Character.isDigit(c) || c == '.' || c == '-') num.append(c);
			else if (num.length() > 0) break;
		}
		if (num.length() == 0) return null;
		try {
			double v = Double.parseDouble(num.toString());
			return v > 0 ? v : null;
		} catch (NumberFormatException e) { return null; }
	}

	// ============================================== CONVERSIONE

	public static final class Stats {
		public int buildings, skippedTiny, duplicates;
		void add(Stats o) {
			buildings += o.buildings; skippedTiny += o.skippedTiny;
			duplicates += o.duplicates;
		}
	}

	/** Filtra per il tile sorgente. */
	interface CentroidFilter { boolean accept(double lat, double lon); }
	/** Generatore degli id dei nuovi edifici. */
	interface Ids { String next(); }

	// ============================================== DEDUP vs ESISTENTI

	/**
	 * Snapshot degli edifici GIÀ PRESENTI nella mappa, per saltare le sovrapposizioni.
	 * Indicizzato per griglia celle di {@value #CELL} m così il lookup è O(edifici
	 * in celle vicine), non O(N²) su migliaia di footprint.
	 */
	static final class ExistingBuildings {
		private static final double CELL = 8.0;     // m
		private static final double TOL = 4.0;      // m: due centroidi entro TOL ⇒ sovrapposti
		private static final double RATIO = 0.25;   // …E aree entro ±25% ⇒ stesso edificio
		private final Map<Long, List<double[]>> grid = new HashMap<>(); // → {cx, cz, area}

		/**
		 * The high 32 bits hold gx and the low 32 hold gz. Masking gz keeps a negative value from
		 * setting the high bits.
		 */
		private static long key(int gx, int gz) { return ((long) gx << 32) ^ (gz & 0xffffffffL); }
		private static int cell(double v) { return (int) Math.floor(v / CELL); }

		static ExistingBuildings of(Collection<Building> buildings) {
			ExistingBuildings e = new ExistingBuildings();
			for (Building b : buildings) e.add(b);
			return e;
		}

		void add(Building b) {
			if (b.pts.size() < 3) return;
			double[] c = centroidXZ(b.pts);
			grid.computeIfAbsent(key(cell(c[0]), cell(c[1])), k -> new ArrayList<>(2))
					.add(new double[]{c[0], c[1], b.footprintM2()});
		}

		/** true ⇒ esiste già un edificio a centroide vicino E di area simile (è lo stesso). */
		boolean covers(double cx, double cz, double m2) {
			int gx = cell(cx), gz = cell(cz);
			// CELL (8 m) is at least TOL (4 m), so any centroid within TOL lies in the 3x3 cells
			// around the query cell.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					List<double[]> l = grid.get(key(gx + dx, gz + dz));
					if (l == null) continue;
					for (double[] p : l) {
						if (Math.hypot(p[0] - cx, p[1] - cz) <= TOL
								&& Math.abs(p[2] - m2) <= m2 * RATIO + 1) return true;
					}
				}
			}
			return false;
		}
	}

	private static double[] centroidXZ(List<double[]> pts) {
		double cx = 0, cz = 0;
		for (double[] p : pts) { cx += p[0]; cz += p[1]; }
		int n = Math.max(1, pts.size());
		return new double[]{cx / n, cz / n};
	}

	/** Seed STABILE per un edificio (osm id + geometria): stessa importazione ⇒ stessa architettura. */
	static long seedFor(long osmId, List<double[]> pts) {
		long h = osmId * 1000003L + pts.size();
		// Double.hashCode is fixed by the platform, so the same OSM id and simplified vertices
		// always give the same seed. Moving any vertex, even slightly, changes the whole
		// building's look.
		for (double[] p : pts) h = h * 31 + Double.hashCode(p[0]) * 17 + Double.hashCode(p[1]);
		return h;
	}

	/**
	 * Altezza a piano RANDOM (deterministica dal seed) in assenza di dati:
	 * varia tra edifici, ma resta fissa a ogni reimportazione.
	 */
	private static double randomFloorHeight(long seed) {
		// The XOR gives a different stream from the new Random(seed) used in convert, so floor
		// height is not tied to the wall and roof draws.
		Random r = new Random(seed ^ 0x5deece66dL);
		return MIN_RANDOM_FLOOR_H + r.nextDouble() * (MAX_RANDOM_FLOOR_H - MIN_RANDOM_FLOOR_H);
	}

	/**
	 * Piani + altezza di piano dai tag: con height e levels l'altezza di piano è
	 * height/levels; con solo height i piani si stimano da DEFAULT_FLOOR_H; senza
	 * dati un piano ad altezza random. L'altezza di piano è limitata a 2–10 m.
	 */
	static void applyFloors(Building b, OsmBuilding w, long seed) {
		if (w.height != null && w.levels != null && w.levels > 0) {
			b.floors = w.levels;
			// Example: height 30 with 2 levels gives 15 m, clamped to 10. After clamping, floors ×
			// floorHeight no longer equals the tagged height.
			b.floorHeight = Math.max(2.0, Math.min(10.0, w.height / w.levels));
		} else if (w.height != null) {
			double fh = DEFAULT_FLOOR_H;
			// Example: height 10 with no levels gives round(10 / 3.2) = 3 floors of 3.33 m.
			int floors = Math.max(1, (int) Math.round(w.height / fh));
			b.floors = floors;
			b.floorHeight = Math.max(2.0, Math.min(10.0, w.height / floors));
		} else if (w.levels != null && w.levels > 0) {
			b.floors = w.levels;
			b.floorHeight = DEFAULT_FLOOR_H;
		} else {
			b.floors = 1;
			b.floorHeight = randomFloorHeight(seed);
		}
	}

	/**
	 * Muro + tetto scelti a random (deterministici dal seed); tetto piatto se
	 * l'edificio non supporta uno spiovente.
	 */
	static void applyWallAndRoof(Building b, Random rnd) {
		b.wall.texture = RoadTextures.WALL_TEXTURES[rnd.nextInt(RoadTextures.WALL_TEXTURES.length)];
		var kinds = Building.RoofKind.values();
		Building.RoofKind kind = kinds[rnd.nextInt(kinds.length)];
		// A kind is always drawn, even when it is forced to FLAT, so later draws do not shift.
		if (kind != Building.RoofKind.FLAT && !b.supportsPitchedRoof()) kind = Building.RoofKind.FLAT;
		b.roofKind = kind;
		if (kind != Building.RoofKind.FLAT) {
			// rise indipendente dall'altezza edificio
			double rise = MIN_RANDOM_ROOF_RISE
					+ rnd.nextDouble() * (MAX_RANDOM_ROOF_RISE - MIN_RANDOM_ROOF_RISE);
			// With the current constants the rise is already between 1.0 and 4.2. The clamp
			// applies only if those constants are widened.
			b.roofRise = Math.max(Building.MIN_RISE, Math.min(Building.MAX_RISE, rise));
		}
	}

	/** Finestre lungo OGNI lato del footprint abbastanza lungo. */
	static void addWindows(Building b, Random rnd) {
		double[] p = b.flat();
		int n = p.length / 2;
		for (int i = 0; i < n; i++) {
			// Edge i runs from vertex i to i+1, and the modulo closes the polygon. Opening.edge
			// uses the same indexing.
			int j = (i + 1) % n;
			double len = Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1]);
			if (len < WINDOW_MIN_EDGE) continue;
			// Example: a 10 m edge gives round(2.22) = 2 windows, centred at 0.25 and 0.75, each
			// shifted by up to ±0.15.
			int count = Math.max(1, (int) Math.round(len / WINDOW_SPACING));
			for (int k = 0; k < count; k++) {
				// A skipped window consumes one draw instead of four.
				if (rnd.nextDouble() < 0.12) continue; // variazione: una finestra ogni tanto manca
				double basePos = (k + 0.5) / count;
				double jitter = (rnd.nextDouble() - 0.5) * 0.6 / count;
				Building.Opening o = new Building.Opening(Building.OpeningKind.WINDOW);
				o.edge = i;
				o.pos = Math.max(0.05, Math.min(0.95, basePos + jitter));
				o.width = 0.9 + rnd.nextDouble() * 0.4;   // 0.9–1.3 m: cambia tra edifici
				o.height = 1.1 + rnd.nextDouble() * 0.3;  // 1.1–1.4 m
				o.floor = -1;
				b.openings.add(o);
			}
		}
	}

	/**
	 * Il punto della rete stradale più vicino; con distanza. null ⇒ nessuna strada.
	 * Vertici, non segmenti.
	 */
	private static double[] nearestRoadPoint(double x, double z, List<double[][]> roads) {
		if (roads == null || roads.isEmpty()) return null;
		double best = Double.MAX_VALUE;
		double[] bp = null;
		for (double[][] r : roads) {
			for (double[] pt : r) {
				double d = Math.hypot(pt[0] - x, pt[1] - z);
				if (d < best) { best = d; bp = pt; }
			}
		}
		// Returns {x, z, distance}. Only road vertices are tested, so a long straight segment
		// counts only at its endpoints.
		return bp == null ? null : new double[]{bp[0], bp[1], best};
	}

	/**
	 * Porta d'ingresso sul lato CHE GUARDA LA STRADA più vicina, in modo
	 * deterministico (rnd non usato). Se nessuna strada è abbastanza vicina,
	 * vince il lato più lungo. Sempre una sola porta.
	 */
	static void addDoorTowardNearestRoad(Building b, List<double[][]> roads, Random rnd) {
		double[] p = b.flat();
		int n = p.length / 2;
		if (n < 3) return;
		double cx = 0, cz = 0;
		for (int i = 0; i < n; i++) { cx += p[2 * i]; cz += p[2 * i + 1]; }
		cx /= n; cz /= n;
		double[] near = nearestRoadPoint(cx, cz, roads);

		int bestEdge = -1;
		double bestLen = -1, bestScore = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			double x0 = p[2 * i], z0 = p[2 * i + 1];
			double x1 = p[2 * j], z1 = p[2 * j + 1];
			double dx = x1 - x0, dz = z1 - z0;
			double len = Math.hypot(dx, dz);
			if (len < 1e-6) continue;
			if (len > bestLen) bestLen = len;
			// near[2] is measured from the building centre to the nearest road vertex. Beyond
			// MAX_ROAD_DIST, the door falls back to the longest edge.
			if (near == null || near[2] > MAX_ROAD_DIST) continue;
			// normale del lato, orientata verso l'esterno
			double ex = dx / len, ez = dz / len, nx = ez, nz = -ex;
			double midx = (x0 + x1) / 2, midz = (z0 + z1) / 2;
			// The normal is flipped so that it points away from the vertex-average centre.
			if ((midx - cx) * nx + (midz - cz) * nz < 0) { nx = -nx; nz = -nz; }
			double toRoadX = near[0] - midx, toRoadZ = near[1] - midz;
			double toRoadLen = Math.hypot(toRoadX, toRoadZ);
			// The score is the cosine between the edge's outward normal and the direction from the
			// edge midpoint to the road point. 1 means the edge faces the road; the highest score
			// wins.
			double score = toRoadLen < 1e-9 ? 0 : (toRoadX * nx + toRoadZ * nz) / toRoadLen;
			if (score > bestScore) { bestScore = score; bestEdge = i; }
		}
		if (bestEdge < 0 || near == null || near[2] > MAX_ROAD_DIST) {
			// nessuna strada: la porta va sul lato più lungo
			bestEdge = -1; bestLen = -1;
			for (int i = 0; i < n; i++) {
				int j = (i + 1) % n;
				double len = Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1]);
				if (len > bestLen) { bestLen = len; bestEdge = i; }
			}
		}
		if (bestEdge < 0) return;

		Building.Opening o = new Building.Opening(Building.OpeningKind.DOOR);
		o.edge = bestEdge;
		o.pos = 0.5;      // a centro del lato
		o.width = 1.0;
		o.height = 2.1;
		o.floor = 0;
		b.openings.add(o);
	}

	/** Converte i building parsati in Building pronti (già nel tile giusto, già dedup). */
	static List<Building> convert(List<OsmBuilding> in, double oLat, double oLon,
			CentroidFilter filter, Ids ids, Stats st, ExistingBuildings existing,
			List<double[][]> roads) {
		List<Building> out = new ArrayList<>();
		for (OsmBuilding w : in) {
			// 1. tieni solo i building il cui centroide è nel tile sorgente
			int n = w.lat.length;
			double clat = 0, clon = 0;
			// The ring is closed, so the last point repeats the first and is left out of the
			// average. parse keeps only rings of 4 or more points, so n - 1 is at least 3.
			for (int i = 0; i < n - 1; i++) { clat += w.lat[i]; clon += w.lon[i]; }
			clat /= (n - 1); clon /= (n - 1);
			if (!filter.accept(clat, clon)) continue; // appartiene ad un altro tile

			// 2. proiezione + semplifica
			double[] x = new double[n - 1], z = new double[n - 1];
			for (int i = 0; i < n - 1; i++) {
				double[] p = GeoMath.toWorldXZ(w.lat[i], w.lon[i], oLat, oLon);
				x[i] = p[0]; z[i] = p[1];
			}
			boolean[] keep = AreaImporter.simplifyRing(x, z, SIMPLIFY_TOL);
			List<double[]> pts = new ArrayList<>();
			for (int i = 0; i < x.length; i++) if (keep[i]) pts.add(new double[]{x[i], z[i]});
			// Simplification can collapse a thin ring below a polygon, so it is dropped without
			// being counted in Stats.
			if (pts.size() < 3) continue;

			// 3. scarta le baracche: niente labirinti di micro-edifici
			double[] flat = new double[pts.size() * 2];
			for (int i = 0; i < pts.size(); i++) {
				flat[2 * i] = pts.get(i)[0]; flat[2 * i + 1] = pts.get(i)[1];
			}
			double m2 = AreaGeometry.area(flat);
			if (m2 < MIN_M2) { st.skippedTiny++; continue; }

			// 4. GIÀ PRESENTE? salta: non duplicarlo
			var c = centroidXZ(pts);
			// existing is null unless setExisting was called, and then no deduplication happens.
			if (existing != null && existing.covers(c[0], c[1], m2)) { st.duplicates++; continue; }

			Building b = new Building(ids.next());
			b.name = !w.name.isEmpty() ? w.name : WMLang.t("building.default") + " " + w.id;
			for (double[] p : pts) b.pts.add(p);
			// seed stabile dall'id OSM e dalla geometria: reimportare la stessa
			// area dà lo stesso edificio.
			long seed = seedFor(w.id, pts);
			applyFloors(b, w, seed);     // piani + altezza di piano coerenti
			Random rnd = new Random(seed);
			// The draw order from this Random is part of the output: wall texture, roof kind, roof
			// rise, then every window draw. Reordering, adding or removing a draw changes the look
			// of every building on reimport, even with the same seed.
			applyWallAndRoof(b, rnd);    // aspetto vario ma deterministico
			addWindows(b, rnd);
			addDoorTowardNearestRoad(b, roads, rnd); // porta sul lato verso la strada
			b.clampOpenings();
			st.buildings++;
			// Adding each accepted building to the shared index makes later buildings in the same
			// response, and in later blocks, match against it.
			if (existing != null) existing.add(b); // copre anche i doppioni dentro l'import
			out.add(b);
		}
		return out;
	}

	// ============================================== JOB RETE

	/**
	 * Progresso dell'import: un onBatch per blocco.
	 */
	public interface Listener {
		void onBatch(List<Building> batch, int cell, int total, Stats st);
		/** Tile del blocco appena completato. */
		default void onTiles(Set<Long> loaded) {}
		void onFinished(Stats st, int cellsFailed, boolean cancelled);
		/** "TOO_LARGE:n" se l'area ha troppi blocchi, "BLOCK:..." se un blocco fallisce. */
		void onError(String msg);
		/** Per-blocco: "3/12: host · rete 1.3 s · 220 KB · elaborazione 40 ms · 18 edifici". */
		default void onInfo(String line) {}
	}

	/**
	 * Scarica blocco per blocco: ogni blocco termina tutta la sua catena
	 * di tentativi prima del successivo. Niente parallelismo.
	 */
	public static final class Job implements Runnable {

		private final java.util.Collection<int[]> tiles;
		private final int zb;
		private final double oLat, oLon;
		private final Ids ids;
		private final Listener l;
		/**
		 * volatile because cancel() is called from a thread other than the one running run().
		 */
		private volatile boolean cancel;
		/** Pausa fra blocchi (default 600 ms). */
		private final long pauseMs;
		private String usedServer = "?";
		private int usedAttempt = 1;
		private long netMs, bytes;

		// ===== blacklist temporanea server-per-server
		private static final java.util.Map<String, Long> DOWN
				= new java.util.concurrent.ConcurrentHashMap<>();
		private static final long DOWN_MS = 180_000; // 3 min di riposo

		public Job(java.util.Collection<int[]> tiles, int zb, double oLat, double oLon, Supplier<String> ids,
				Listener l) {
			this(tiles, zb, oLat, oLon, ids, l, 600);
		}

		Job(java.util.Collection<int[]> tiles, int zb, double oLat, double oLon, Supplier<String> ids,
				Listener l, long pauseMs) {
			this.tiles = tiles;
			this.zb = zb;
			this.oLat = oLat;
			this.oLon = oLon;
			this.ids = ids::get;
			this.l = l;
			this.pauseMs = pauseMs;
		}

		public void cancel() { cancel = true; }

		private List<double[][]> roads = List.of();

		/**
		 * Da chiamare prima del lancio: evita le sovrapposizioni con gli edifici
		 * GIÀ presenti. Durante l'import i doppioni fra blocchi li scarta lo
		 * stesso indice, aggiornato a ogni edificio aggiunto.
		 */
		public void setExisting(java.util.Collection<Building> buildings) {
			this.existing = ExistingBuildings.of(buildings);
		}

		/** Da chiamare prima del lancio (vedi setExisting). */
		public void setRoads(List<double[][]> roads) {
			this.roads = roads != null ? roads : List.of();
		}

		private ExistingBuildings existing;

		@Override
		public void run() {
			// ripartizione del tile-set in blocchi da 1200 m
			List<RoadImporter.Cell> cells = RoadImporter.planCells(tiles, zb, RoadImporter.CELL_M, oLat, oLon);

			// limite di sicurezza sul numero di blocchi
			if (cells.size() > RoadImporter.MAX_CELLS) { l.onError("TOO_LARGE:" + cells.size()); l.onFinished(new Stats(), 0, true); return; }
			List<String> eps = RoadImporter.endpoints();

			int[] preferred = {0};
			Stats total = new Stats();
			int failed = 0, done = 0;

			for (var c : cells) {
				if (cancel) break;
				try {
					String q = query(c.south, c.west, c.north, c.east);
					String resp = fetch(q, eps, preferred);

					// conversione solo DOPO il fetch riuscito
					long t1 = System.nanoTime();
					Stats st = new Stats();
					Parsed p = parse(resp);
					// A building is accepted only by the block that owns the tile holding its
					// centroid at zoom zb. A footprint returned by two overlapping block queries
					// is therefore converted once.
					CentroidFilter filter = (la, lo) -> c.tiles.contains(BaseMap.key(
							GeoMath.tileX(lo, zb), GeoMath.tileY(la, zb)));
					List<Building> buildings = convert(p.buildings, oLat, oLon, filter, ids, st, existing, roads);
					long procMs = (System.nanoTime() - t1) / 1_000_000;

					total.add(st);
					done++;
					l.onInfo(String.format(java.util.Locale.ROOT,
							"%d/%d: %s · rete %.1f s%s · %d KB · elaborazione %d ms · %d edifici",
							done, cells.size(), usedServer, netMs / 1000.0,
							usedAttempt > 1 ? " (tentativo " + usedAttempt + ")" : "",
							bytes / 1024, procMs, st.buildings)
							+ (st.duplicates > 0 ? " (" + st.duplicates + " gia' presenti)" : ""));
					// total is cumulative, and st holds only this block's counts.
					l.onBatch(buildings, done, cells.size(), total);
					l.onTiles(c.tiles);
				} catch (IOException e) {
					// A failure caused by cancelling is neither counted as failed nor reported.
					if (cancel) break; // stop volontario: non è un errore né un blocco perso
					failed++;
					done++;
					l.onError("BLOCK:" + e.getMessage());
				} catch (InterruptedException e) {
					// stop volontario durante la pausa/corsa di rete ⇒ basta, non è un errore
					Thread.currentThread().interrupt();
					cancel = true;
				} catch (RuntimeException e) {
					failed++;
					done++;
					// un blocco va perso, l'import continua
					l.onError("BLOCK:" + e.getClass().getSimpleName() + " " + e.getMessage());
				}

				// The comparison is by identity and skips the pause after the last block.
				if (c != cells.get(cells.size() - 1)) {
					try { Thread.sleep(pauseMs); } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						cancel = true;
					}
				}
			}
			l.onFinished(total, failed, cancel);
		}

		/** Ordine di tentativo: mirror sane prima delle blacklistate. */
		private List<Integer> order(List<String> eps, int[] preferred) {
			long now = System.currentTimeMillis();
			List<Integer> good = new ArrayList<>(), bad = new ArrayList<>();
			for (int k = 0; k < eps.size(); k++) {
				int idx = (preferred[0] + k) % eps.size();
				Long until = DOWN.get(eps.get(idx));
				if (until != null && until > now) bad.add(idx); else good.add(idx);
			}
			// If every mirror is blacklisted, they are still returned in rotation order, so a
			// fetch is always attempted.
			if (good.isEmpty()) return bad; // tutte fuori: meglio riprovare che abortire
			good.addAll(bad);
			return good;
		}

		private String fetch(String q, List<String> eps, int[] preferred)
				throws IOException, InterruptedException {
			IOException last = null;
			List<Integer> ord = order(eps, preferred);
			// With one mirror it is tried 3 times. Otherwise each mirror is tried once, in order,
			// wrapping with t % size.
			int tries = Math.max(3, ord.size()); // almeno 3 tentativi, o un giro di tutte le mirror
			for (int t = 0; t < tries && !cancel; t++) {
				int idx = ord.get(t % ord.size());
				String ep = eps.get(idx);
				try {
					long t0 = System.nanoTime();
					byte[] raw = Http.postFormLong(ep, "data", q, RoadImporter.READ_TIMEOUT_MS);
					netMs = (System.nanoTime() - t0) / 1_000_000;
					bytes = raw.length;
					usedAttempt = t + 1;
					// Falls back to the whole endpoint string when the URI has no host.
					usedServer = java.net.URI.create(ep).getHost() == null ? ep : java.net.URI.create(ep).getHost();
					String resp = new String(raw, StandardCharsets.UTF_8);
					String head = resp.stripLeading();
					if (!head.startsWith("{")) throw new IOException("Risposta non valida da " + Http.safe(ep));
					// An overload remark arrives as a normal JSON body. Raising IOException here
					// sends it through the same retry and blacklist path.
					if (resp.contains("\"remark\"") && resp.contains("runtime error"))
						throw new IOException("Overpass sovraccarico (" + Http.safe(ep) + ")");
					// preferred is a one-element array so that the mirror that answered becomes
					// the first one tried for the next block.
					preferred[0] = idx;
					DOWN.remove(ep); // server tornato sano
					return resp;
				} catch (IOException e) {
					last = e;
					// DOWN is static, so a blacklisted mirror stays at the back of the queue for
					// every Job in the process until DOWN_MS has passed or it answers again.
					DOWN.put(ep, System.currentTimeMillis() + DOWN_MS); // riposo: in fondo alla coda
					l.onInfo("tentativo " + (t + 1) + " fallito su " + Http.safe(ep) + ": " + e.getMessage());
					// con più mirror pausa breve; con una sola, attesa crescente
					Thread.sleep(eps.size() > 1 ? Math.min(RoadImporter.RETRY_BASE_MS, 500)
							: Math.min(RoadImporter.RETRY_BASE_MS * (t + 1), RoadImporter.RETRY_BASE_MS * 4));
				}
			}
			// last is null only when cancel stopped the loop before any attempt.
			throw last != null ? last : new IOException("Import annullato");
		}
	}
}

package map3d;

import java.util.Arrays;

/**
 * Turns one tile's terrain grid (+ per-vertex water-surface elevation) into GPU-ready meshes:
 * a 65x65 vertex grid plus a skirt along each edge, with per-vertex colour baked from the
 * heightfield and a fixed directional shade. Levels below 0 re-interpolate the heightfield
 * between samples (see {@link #terrainFine}).
 */
final class TerrainMesher {
	/** Grid quads per side per mesh patch. */
	static final int LEAF = 64;

	// Fixed directional light (normalised).
	private static final double LX, LY, LZ;
	static final double DETAIL_AMP = 0.14;
	static {
		double x = 0.45, y = 0.80, z = 0.40;
		double l = Math.sqrt(x * x + y * y + z * z);
		LX = x / l;
		LY = y / l;
		LZ = z / l;
	}

	private TerrainMesher() {
	}

	/** A GPU-ready mesh: positions, per-vertex unsigned-normalised RGBA, and shorts indices. */
	static final class Mesh {
		float[] pos;
		byte[] col;
		short[] idx;

		int tris() {
			return idx == null ? 0 : idx.length / 3;
		}

		long bytes() {
			// Counts 4 bytes per float, 1 per colour byte and 2 per short index.
			return (pos == null ? 0 : (long) pos.length * 4)
				+ (col == null ? 0 : col.length) + (idx == null ? 0 : (long) idx.length * 2);
		}
	}

	/** Number of fine levels below level 0 for {@code t}'s cell size: 0, 1 or 2. */
	static int fineLevels(TerrainData t) {
		double c = t.cell();
		// Example: cell 1.0 gives 0 fine levels, cell 2.0 gives 1, and cell 5 gives 2.
		return c <= 1.6 ? 0 : c <= 3.2 ? 1 : 2;
	}

	/** Terrain patch mesh: fine re-interpolation for level &lt; 0, sample-grid subset otherwise. */
	static Mesh terrain(TerrainData t, int level, int ix, int iz) {
		return level < 0 ? terrainFine(t, level, ix, iz) : terrainCoarse(t, level, ix, iz);
	}

	private static Mesh terrainCoarse(TerrainData t, int level, int ix, int iz) {
		int step = 1 << level;
		int vn = t.vn();
		int n = t.n;
		// First sample of this patch. Example: ix = 2 at level 1 gives 2*64*2 = 256.
		int i0 = ix * LEAF * step, j0 = iz * LEAF * step;
		int g = LEAF + 1;
		Mesh m = alloc(g);
		double cell = t.cell();
		double half = t.size / 2.0;
		for (int b = 0; b < g; b++) {
			// Clamping to n makes vertices past the tile edge repeat the edge sample.
			int j = Math.min(n, j0 + b * step);
			for (int a = 0; a < g; a++) {
				int i = Math.min(n, i0 + a * step);
				int o = j * vn + i;
				int v = b * g + a;
				m.pos[v * 3] = (float) (-half + i * cell);
				m.pos[v * 3 + 1] = t.h[o];
				m.pos[v * 3 + 2] = (float) (-half + j * cell);
				shadeInto(t, i, j, step, m.col, v);
			}
		}
		// Without a mask, pres stays null and every triangle is kept.
		boolean[] pres = null;
		if (t.mask != null) {
			pres = new boolean[g * g];
			for (int b = 0; b < g; b++) {
				int j = Math.min(n, j0 + b * step);
				for (int a = 0; a < g; a++) {
					pres[b * g + a] = t.mask[j * vn + Math.min(n, i0 + a * step)] != 0;
				}
			}
			if (step > 1) {
				// Missing vertices next to a present one snap to the nearest present sample within r.
				int r = Math.min(step - 1, 8);
				// Snapping reads the unchanged copy, so a vertex filled in this pass never makes
				// its neighbours count as adjacent to a present vertex. Otherwise presence would
				// spread across the grid in scan order.
				boolean[] orig = pres.clone();
				for (int b = 0; b < g; b++) {
					int j = Math.min(n, j0 + b * step);
					for (int a = 0; a < g; a++) {
						int v = b * g + a;
						if (orig[v]) {
							continue;
						}
						boolean nearPresent = false;
						for (int db = -1; db <= 1 && !nearPresent; db++) {
							for (int da = -1; da <= 1; da++) {
								int bb = b + db, aa = a + da;
								if (bb >= 0 && aa >= 0 && bb < g && aa < g && orig[bb * g + aa]) {
									nearPresent = true;
									break;
								}
							}
						}
						if (!nearPresent) {
							continue; // not adjacent to any present vertex
						}
						int i = Math.min(n, i0 + a * step);
						int best = -1;
						int bd = Integer.MAX_VALUE;
						for (int dj = -r; dj <= r; dj++) {
							int jj = j + dj;
							if (jj < 0 || jj > n) {
								continue;
							}
							for (int di = -r; di <= r; di++) {
								int ii = i + di;
								if (ii < 0 || ii > n) {
									continue;
								}
								int d = di * di + dj * dj;
								if (d < bd && t.mask[jj * vn + ii] != 0) {
									bd = d;
									best = jj * vn + ii;
								}
							}
						}
						if (best >= 0) {
							int bi = best % vn, bj = best / vn;
							m.pos[v * 3] = (float) (-half + bi * cell);
							m.pos[v * 3 + 1] = t.h[best];
							m.pos[v * 3 + 2] = (float) (-half + bj * cell);
							// Position and shade both come from the snapped sample, so the vertex
							// matches the data it borrowed.
							shadeInto(t, bi, bj, step, m.col, v);
							pres[v] = true;
						}
					}
				}
			}
		}
		// Example: step 4 and cell 2 give a skirt depth of 4*2*1.2 + 1 = 10.6.
		finish(m, g, (float) (step * cell * 1.2 + 1), pres);
		return m;
	}

	/**
	 * Fine levels (level &lt; 0): samples {@link #fineHeight} at fractional pixel positions with a
	 * spacing of 2^level pixels, shades from central differences on those heights, and modulates
	 * the bilinear colour with low-frequency world-space noise.
	 */
	private static Mesh terrainFine(TerrainData t, int level, int ix, int iz) {
		// Example: level -1 spaces vertices half a pixel apart, and level -2 a quarter.
		double step = Math.scalb(1.0, level); // 2^level pixels
		double i0 = ix * LEAF * step, j0 = iz * LEAF * step;
		// B1 = 67 adds one sample on each side, so central differences work at the patch edge.
		int g = LEAF + 1, B1 = g + 2; // grid plus a 1-sample border for the shade gradient
		double cell = t.cell();
		double half = t.size / 2.0;
		double n = t.n;
		float[] H = new float[B1 * B1];
		for (int b = -1; b <= g; b++) {
			// Clamping to [0, n] makes border samples outside the tile repeat the edge sample.
			double fj = clamp(j0 + b * step, 0, n);
			for (int a = -1; a <= g; a++) {
				H[(b + 1) * B1 + (a + 1)] = fineHeight(t, clamp(i0 + a * step, 0, n), fj);
			}
		}
		Mesh m = alloc(g);
		double sp = step * cell;
		TerrainNoise fn = t.fineNoise();
		double[] rgb = new double[3];
		for (int b = 0; b < g; b++) {
			double fj = clamp(j0 + b * step, 0, n);
			for (int a = 0; a < g; a++) {
				double fi = clamp(i0 + a * step, 0, n);
				int v = b * g + a;
				int o = (b + 1) * B1 + (a + 1);
				double x = -half + fi * cell, z = -half + fj * cell;
				m.pos[v * 3] = (float) x;
				m.pos[v * 3 + 1] = H[o];
				m.pos[v * 3 + 2] = (float) z;
				// Central-difference gradient from the bordered height grid.
				double gx = (H[o + 1] - H[o - 1]) / (2 * sp), gz = (H[o + B1] - H[o - B1]) / (2 * sp);
				double nl = Math.sqrt(gx * gx + 1 + gz * gz);
				double d = (-gx * LX + LY - gz * LZ) / nl;
				// Shade ranges from 0.5 to 1.12. Values above 1 brighten the colour, and c8 clamps
				// the result at 255.
				double shade = 0.5 + 0.62 * Math.max(0, d);
				rgbBilinear(t, fi, fj, rgb);
				// Multiplicative colour variation from two noise octaves in world coordinates.
				double var = 1 + 0.07 * fn.noise(x / 2.7, z / 2.7) + 0.05 * fn.noise(x / 0.9 + 40.1, z / 0.9 - 13.7);
				double k = shade * var;
				m.col[v * 4] = c8(rgb[0] * k);
				m.col[v * 4 + 1] = c8(rgb[1] * k);
				m.col[v * 4 + 2] = c8(rgb[2] * k);
				m.col[v * 4 + 3] = (byte) 0xFF; // terrain
			}
		}
		boolean[] pres = null;
		if (t.mask != null) {
			pres = new boolean[g * g];
			for (int b = 0; b < g; b++) {
				double fj = clamp(j0 + b * step, 0, n);
				for (int a = 0; a < g; a++) {
					pres[b * g + a] = finePresent(t, clamp(i0 + a * step, 0, n), fj);
				}
			}
		}
		finish(m, g, (float) (sp * 1.2 + 0.6 + DETAIL_AMP * cell), pres);
		return m;
	}

	/** Allocates position/colour buffers for a {@code g×g} grid plus its four skirt rows. */
	private static Mesh alloc(int g) {
		int core = g * g, skirt = 4 * g;
		Mesh m = new Mesh();
		m.pos = new float[(core + skirt) * 3];
		m.col = new byte[(core + skirt) * 4];
		return m;
	}

	/** Fine presence at a fractional pixel = presence of the nearest sample. */
	static boolean finePresent(TerrainData t, double fi, double fj) {
		if (t.mask == null) {
			return true;
		}
		// Rounds to the nearest sample, kept inside the grid.
		int i = (int) Math.min(t.n, Math.max(0, Math.round(fi)));
		int j = (int) Math.min(t.n, Math.max(0, Math.round(fj)));
		return t.mask[j * t.vn() + i] != 0;
	}

	/**
	 * Shared tail: appends the four edge skirts (copies of the edge vertices dropped by
	 * {@code skirtDepth}) and builds the index buffer for grid and skirts, skipping triangles
	 * touching missing vertices when {@code pres} is given.
	 */
	private static void finish(Mesh m, int g, float skirtDepth, boolean[] pres) {
		int core = g * g, v = core;
		int[][] edges = new int[4][g];
		for (int k = 0; k < g; k++) {
			edges[0][k] = k; // first row
			edges[1][k] = (g - 1) * g + k; // last row
			edges[2][k] = k * g; // first column
			edges[3][k] = k * g + (g - 1); // last column
		}
		int[] skirtStart = new int[4];
		for (int e = 0; e < 4; e++) {
			skirtStart[e] = v;
			for (int k = 0; k < g; k++) {
				int src = edges[e][k];
				m.pos[v * 3] = m.pos[src * 3];
				// Skirt vertices hang skirtDepth below their edge vertex and share its colour,
				// forming a vertical wall under each patch edge.
				m.pos[v * 3 + 1] = m.pos[src * 3 + 1] - skirtDepth;
				m.pos[v * 3 + 2] = m.pos[src * 3 + 2];
				System.arraycopy(m.col, src * 4, m.col, v * 4, 4);
				v++;
			}
		}
		int cells = g - 1;
		// Grid plus skirt triangles. For g = 65: 64*64*2 + 4*64*2 = 8704 triangles, 26112 indices.
		// The 4485 vertices fit in a short index.
		short[] idx = new short[(cells * cells * 2 + 4 * cells * 2) * 3];
		int q = 0;
		for (int b = 0; b < cells; b++) {
			for (int a = 0; a < cells; a++) {
				int p00 = b * g + a, p10 = p00 + 1, p01 = p00 + g, p11 = p01 + 1;
				// Alternate the diagonal by cell parity.
				if (((a + b) & 1) == 0) {
					q = triP(idx, q, p00, p01, p11, pres);
					q = triP(idx, q, p00, p11, p10, pres);
				} else {
					q = triP(idx, q, p00, p01, p10, pres);
					q = triP(idx, q, p10, p01, p11, pres);
				}
			}
		}
		for (int e = 0; e < 4; e++) {
			for (int k = 0; k < cells; k++) {
				int a = edges[e][k], b = edges[e][k + 1];
				int c = skirtStart[e] + k, d = skirtStart[e] + k + 1;
				// Only skirt walls under present edge vertices.
				if (pres == null || (pres[a] && pres[b])) {
					q = tri(idx, q, a, c, d);
					q = tri(idx, q, a, d, b);
				}
			}
		}
		// The buffer is trimmed only when triP or the skirt test dropped triangles.
		m.idx = q == idx.length ? idx : Arrays.copyOf(idx, q);
	}

	/** A triangle that is dropped unless all three of its grid vertices are present. */
	private static int triP(short[] idx, int q, int a, int b, int c, boolean[] pres) {
		if (pres != null && !(pres[a] && pres[b] && pres[c])) {
			return q;
		}
		return tri(idx, q, a, b, c);
	}

	/** Appends one triangle in the given order. */
	private static int tri(short[] idx, int q, int a, int b, int c) {
		idx[q++] = (short) a;
		idx[q++] = (short) b;
		idx[q++] = (short) c;
		return q;
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Elevation at a fractional pixel position. Catmull-Rom interpolation over the 4×4 sample
	 * neighbourhood, clamped to the min/max of the cell's four corners. Cells with a missing corner
	 * use bilinear interpolation with missing corners replaced by the average of the present ones;
	 * a cell with no present corner returns its first corner's height. Cells with no water at any
	 * corner get bounded noise detail added.
	 */
	static float fineHeight(TerrainData t, double fi, double fj) {
		int n = t.n, vn = t.vn();
		// Clamping to n-1 keeps i+1 and j+1 inside the grid. At fi = n this gives i = n-1 and fx =
		// 1, the right edge sample.
		int i = (int) Math.min(n - 1, Math.max(0, Math.floor(fi)));
		int j = (int) Math.min(n - 1, Math.max(0, Math.floor(fj)));
		double fx = fi - i, fy = fj - j;
		int o = j * vn + i;
		// Mask: missing cell corners read the average of the present corners.
		byte[] mk = t.mask;
		double fill = Double.NaN;
		// fill stays NaN only when no mask is given or all four corners are present. The bilinear
		// branch below tests this.
		if (mk != null && (mk[o] == 0 || mk[o + 1] == 0 || mk[o + vn] == 0 || mk[o + vn + 1] == 0)) {
			double s = 0;
			int c = 0;
			int[] cs = { o, o + 1, o + vn, o + vn + 1 };
			for (int q : cs) {
				if (mk[q] != 0) {
					s += t.h[q];
					c++;
				}
			}
			if (c == 0) {
				// A cell with no present corner returns its raw height, without interpolation or
				// noise.
				return t.h[o];
			}
			fill = s / c;
		}
		double[] P = new double[16];
		for (int r = 0; r < 4; r++) {
			int jj = Math.max(0, Math.min(n, j - 1 + r)) * vn;
			for (int c = 0; c < 4; c++) {
				P[r * 4 + c] = t.h[jj + Math.max(0, Math.min(n, i - 1 + c))];
			}
		}
		if (mk != null) {
			// Missing inner nodes take the fill; missing outer nodes copy the nearest inner node.
			for (int r = 1; r <= 2; r++) {
				for (int c = 1; c <= 2; c++) {
					// Inner nodes lie within i..i+1 and j..j+1, which are always inside the grid,
					// so no clamp is needed here.
					if (mk[(j - 1 + r) * vn + i - 1 + c] == 0) {
						P[r * 4 + c] = fill;
					}
				}
			}
			// This runs after the inner fill, so outer nodes copy already-filled inner values.
			// Clamping r and c to 1..2 picks the nearest inner node.
			for (int r = 0; r < 4; r++) {
				int jj = Math.max(0, Math.min(n, j - 1 + r)) * vn;
				for (int c = 0; c < 4; c++) {
					if ((r < 1 || r > 2 || c < 1 || c > 2) && mk[jj + Math.max(0, Math.min(n, i - 1 + c))] == 0) {
						P[r * 4 + c] = P[Math.max(1, Math.min(2, r)) * 4 + Math.max(1, Math.min(2, c))];
					}
				}
			}
		}
		double[] row = new double[4];
		for (int r = 0; r < 4; r++) {
			row[r] = cr(P[r * 4], P[r * 4 + 1], P[r * 4 + 2], P[r * 4 + 3], fx);
		}
		// When a corner is missing, this Catmull-Rom result is replaced by the bilinear value
		// below. It is kept only for fully present cells.
		double h = cr(row[0], row[1], row[2], row[3], fy);
		double h00 = t.h[o], h10 = t.h[o + 1], h01 = t.h[o + vn], h11 = t.h[o + vn + 1];
		if (!Double.isNaN(fill)) {
			// Cell with a missing corner: bilinear over the filled corners.
			if (mk[o] == 0) {
				h00 = fill;
			}
			if (mk[o + 1] == 0) {
				h10 = fill;
			}
			if (mk[o + vn] == 0) {
				h01 = fill;
			}
			if (mk[o + vn + 1] == 0) {
				h11 = fill;
			}
			h = (h00 * (1 - fx) + h10 * fx) * (1 - fy) + (h01 * (1 - fx) + h11 * fx) * fy;
		}
		double lo = Math.min(Math.min(h00, h10), Math.min(h01, h11));
		double hi = Math.max(Math.max(h00, h10), Math.max(h01, h11));
		// Clamping to the corner range removes Catmull-Rom overshoot, so the surface never rises
		// above or dips below its cell's corners.
		h = clamp(h, lo, hi);
		if (Float.isNaN(t.w[o]) && Float.isNaN(t.w[o + 1]) && Float.isNaN(t.w[o + vn])
			&& Float.isNaN(t.w[o + vn + 1])) {
			// No water at this cell: add noise detail, stronger on steeper cells and fading to
			// zero at the cell edges.
			double cell = t.cell();
			double slope = (hi - lo) / cell;
			double steep = Math.min(1, slope / 1.2);
			// Example with cell 2: flat cells get amplitude 0.084, and cells with slope at least
			// 1.2 get 0.28.
			double amp = cell * DETAIL_AMP * (0.3 + 0.7 * steep);
			// The fade is 0 wherever fx or fy is 0 or 1, so neighbouring cells agree at shared
			// samples. It is 1 at the cell centre.
			double edge = Math.sin(Math.PI * fx) * Math.sin(Math.PI * fy);
			double half = t.size / 2.0;
			double x = -half + fi * cell, z = -half + fj * cell;
			TerrainNoise fn = t.fineNoise();
			double d = fn.fbm(x / (cell * 0.9), z / (cell * 0.9), 3, 2.1, 0.5);
			return (float) (h + amp * edge * d * 1.6);
		}
		return (float) h;
	}

	/** Catmull-Rom interpolation between {@code v1} and {@code v2} at {@code t} in [0,1]. */
	private static double cr(double v0, double v1, double v2, double v3, double t) {
		return v1 + 0.5 * t
			* (v2 - v0 + t * (2 * v0 - 5 * v1 + 4 * v2 - v3 + t * (3 * (v1 - v2) + v3 - v0)));
	}

	/** Fine water surface: bilinear weights renormalised over the wet corners (NaN = no water). */
	static float fineWater(TerrainData t, double fi, double fj) {
		int n = t.n, vn = t.vn();
		int i = (int) Math.min(n - 1, Math.max(0, Math.floor(fi)));
		int j = (int) Math.min(n - 1, Math.max(0, Math.floor(fj)));
		double fx = fi - i, fy = fj - j;
		int o = j * vn + i;
		float[] w = { t.w[o], t.w[o + 1], t.w[o + vn], t.w[o + vn + 1] };
		double[] k = { (1 - fx) * (1 - fy), fx * (1 - fy), (1 - fx) * fy, fx * fy };
		double s = 0, ks = 0;
		for (int q = 0; q < 4; q++) {
			if (!Float.isNaN(w[q])) {
				// tiny epsilon keeps a wet corner counted even where its bilinear weight is zero
				s += w[q] * (k[q] + 1e-4);
				ks += k[q] + 1e-4;
			}
		}
		// Because of the epsilon, ks is zero only when all four corners are dry.
		return ks == 0 ? Float.NaN : (float) (s / ks);
	}

	/** Bilinear blend of the four surrounding samples' colours, as 0..1 values. */
	private static void rgbBilinear(TerrainData t, double fi, double fj, double[] out) {
		int n = t.n, vn = t.vn();
		int i = (int) Math.min(n - 1, Math.max(0, Math.floor(fi)));
		int j = (int) Math.min(n - 1, Math.max(0, Math.floor(fj)));
		double fx = fi - i, fy = fj - j;
		int o00 = (j * vn + i) * 3;
		int o10 = o00 + 3, o01 = o00 + vn * 3, o11 = o01 + 3;
		for (int c = 0; c < 3; c++) {
			double a = (t.rgb[o00 + c] & 0xff) * (1 - fx) + (t.rgb[o10 + c] & 0xff) * fx;
			double b = (t.rgb[o01 + c] & 0xff) * (1 - fx) + (t.rgb[o11 + c] & 0xff) * fx;
			out[c] = (a * (1 - fy) + b * fy) / 255;
		}
	}

	/**
	 * Fixed-light diffuse shade from central differences over {@code step} samples, with the
	 * neighbours clamped to the grid, applied to the sample's colour.
	 */
	private static void shadeInto(TerrainData t, int i, int j, int step, byte[] col, int v) {
		int vn = t.vn();
		int n = t.n;
		int s = Math.max(1, step);
		int il = Math.max(0, i - s), ir = Math.min(n, i + s);
		int jd = Math.max(0, j - s), ju = Math.min(n, j + s);
		double cell = t.cell();
		// The divisor uses the actual clamped span, so edge samples get a one-sided difference
		// over the correct distance. Example: i = 0, s = 2 gives a span of 2 cells.
		double gx = (t.h[j * vn + ir] - t.h[j * vn + il]) / ((ir - il) * cell);
		double gz = (t.h[ju * vn + i] - t.h[jd * vn + i]) / ((ju - jd) * cell);
		// Normal ∝ (-gx, 1, -gz); lambert on the fixed light (already unit length).
		double nx = -gx, ny = 1, nz = -gz;
		double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
		double d = (nx * LX + ny * LY + nz * LZ) / nl;
		double shade = 0.5 + 0.62 * Math.max(0, d);
		int o = (j * vn + i) * 3;
		col[v * 4] = c8((t.rgb[o] & 0xff) / 255.0 * shade);
		col[v * 4 + 1] = c8((t.rgb[o + 1] & 0xff) / 255.0 * shade);
		col[v * 4 + 2] = c8((t.rgb[o + 2] & 0xff) / 255.0 * shade);
		col[v * 4 + 3] = (byte) 0xFF; // terrain: full opacity
	}

	private static byte c8(double x) {
		// Rounds and clamps to 0..255. The byte cast keeps those 8 bits as an unsigned value.
		return (byte) Math.max(0, Math.min(255, (int) Math.round(x * 255)));
	}

	/**
	 * Water mesh for this patch, or null if it has none. Vertices are wet where the surface lies
	 * above the terrain (minus a small tolerance); dry vertices of a quad with a wet corner take the
	 * average of their wet neighbours. Colour and alpha are shaded by depth.
	 */
	static Mesh water(TerrainData t, int level, int ix, int iz) {
		if (!t.hasWater) {
			return null;
		}
		boolean fine = level < 0;
		double step = Math.scalb(1.0, level);
		// The integer stride is used only on the coarse path.
		int istep = fine ? 1 : 1 << level;
		int vn = t.vn();
		int n = t.n;
		double i0 = ix * LEAF * step, j0 = iz * LEAF * step;
		int g = LEAF + 1;
		float[] wv = new float[g * g];
		float[] hv = new float[g * g];
		double[] fiA = new double[g], fjA = new double[g];
		for (int a = 0; a < g; a++) {
			fiA[a] = Math.min(n, i0 + a * step);
			fjA[a] = Math.min(n, j0 + a * step);
		}
		boolean any = false;
		for (int b = 0; b < g; b++) {
			for (int a = 0; a < g; a++) {
				float w, h;
				if (fine) {
					w = fineWater(t, fiA[a], fjA[b]);
					h = fineHeight(t, fiA[a], fjA[b]);
				} else {
					int i = (int) fiA[a], j = (int) fjA[b];
					int o = j * vn + i;
					w = t.w[o];
					h = t.h[o];
					if (Float.isNaN(w) && istep > 1) {
						// Half the stride reaches halfway to each neighbouring vertex, so water
						// lying between coarse samples is still seen.
						w = maxWaterAround(t, i, j, istep / 2); // catch water between samples
					}
				}
				// Water up to 0.05 below the terrain still counts as wet.
				wv[b * g + a] = (!Float.isNaN(w) && w > h - 0.05f) ? w : Float.NaN;
				hv[b * g + a] = h;
				if (!Float.isNaN(wv[b * g + a])) {
					any = true;
				}
			}
		}
		if (!any) {
			return null;
		}
		// Emitted quads always have a wet corner, and each of their dry corners borders it, so
		// fill is never NaN on an emitted vertex.
		float[] fill = new float[g * g];
		for (int b = 0; b < g; b++) {
			for (int a = 0; a < g; a++) {
				int v0 = b * g + a;
				if (!Float.isNaN(wv[v0])) {
					fill[v0] = wv[v0];
				} else {
					float sum = 0;
					int cnt = 0;
					for (int db = -1; db <= 1; db++) {
						for (int da = -1; da <= 1; da++) {
							int aa = a + da, bb = b + db;
							if (aa >= 0 && bb >= 0 && aa < g && bb < g) {
								float w = wv[bb * g + aa];
								if (!Float.isNaN(w)) {
									sum += w;
									cnt++;
								}
							}
						}
					}
					fill[v0] = cnt == 0 ? Float.NaN : sum / cnt;
				}
			}
		}
		// A quad is emitted only where at least one corner is wet.
		int quads = 0;
		for (int b = 0; b < LEAF; b++) {
			for (int a = 0; a < LEAF; a++) {
				if (!Float.isNaN(wv[b * g + a]) || !Float.isNaN(wv[b * g + a + 1])
					|| !Float.isNaN(wv[(b + 1) * g + a]) || !Float.isNaN(wv[(b + 1) * g + a + 1])) {
					quads++;
				}
			}
		}
		Mesh m = new Mesh();
		m.pos = new float[quads * 4 * 3];
		m.col = new byte[quads * 4 * 4];
		m.idx = new short[quads * 6];

		double cell = t.cell();
		double half = t.size / 2.0;
		int v = 0, q = 0;
		for (int b = 0; b < LEAF; b++) {
			for (int a = 0; a < LEAF; a++) {
				// Corners in order (a,b), (a+1,b), (a+1,b+1), (a,b+1). The indices below use this
				// order.
				int[] c = { b * g + a, b * g + a + 1, (b + 1) * g + a + 1, (b + 1) * g + a };
				int wet = 0;
				for (int k : c) {
					if (!Float.isNaN(wv[k])) {
						wet++;
					}
				}
				if (wet == 0) {
					continue;
				}
				int base = v;
				for (int k : c) {
					int aa = k % g, bb = k / g;
					float w = fill[k];
					m.pos[v * 3] = (float) (-half + fiA[aa] * cell);
					m.pos[v * 3 + 1] = w;
					m.pos[v * 3 + 2] = (float) (-half + fjA[bb] * cell);
					double dep = Math.max(0, w - hv[k]);
					// Deeper water is darker and more opaque.
					double r = 0.20 - Math.min(0.12, dep / 400);
					double gg = 0.50 - Math.min(0.26, dep / 250);
					double bl = 0.62 - Math.min(0.22, dep / 500);
					double alpha = Math.min(0.92, 0.45 + dep / 25);
					m.col[v * 4] = c8(r);
					m.col[v * 4 + 1] = c8(gg);
					m.col[v * 4 + 2] = c8(bl);
					m.col[v * 4 + 3] = c8(alpha);
					v++;
				}
				m.idx[q++] = (short) base;
				m.idx[q++] = (short) (base + 3);
				m.idx[q++] = (short) (base + 2);
				m.idx[q++] = (short) base;
				m.idx[q++] = (short) (base + 2);
				m.idx[q++] = (short) (base + 1);
			}
		}
		return m;
	}

	private static float maxWaterAround(TerrainData t, int i, int j, int r) {
		int vn = t.vn();
		int n = t.n;
		float best = Float.NaN;
		// The stride caps the scan at about 9x9 samples for any radius. Example: r = 16 gives
		// stride 4. r = 3 gives stride 1, a 7x7 scan.
		int stride = Math.max(1, r / 4);
		for (int dj = -r; dj <= r; dj += stride) {
			for (int di = -r; di <= r; di += stride) {
				int a = i + di, b = j + dj;
				if (a < 0 || b < 0 || a > n || b > n) continue;
				float w = t.w[b * vn + a];
				if (!Float.isNaN(w) && (Float.isNaN(best) || w > best)) {
					best = w;
				}
			}
		}
		return best;
	}
}

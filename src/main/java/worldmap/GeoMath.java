package worldmap;

/**
 * Geometria mondo: proiezione Web Mercator al pixel globale e poi al mondo
 * metrico. Puro — niente BaseMap dentro.
 */

public final class GeoMath {

	public static final int TILE = 256;
	public static final double EARTH_R = 6378137.0;
	/** risoluzione m/px a z=0 all'equatore */
	public static final double RES0 = 156543.03392804097;
	public static final double MAX_LAT = 85.05112878;

	private GeoMath() {}

	public static double clampLat(double lat) { return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)); }
	public static double clampLon(double lon) {
		double l = lon;
		while (l < -180) l += 360;
		while (l > 180) l -= 360;
		return l;
	}

	// ============================================== pixel globale <-> lat/lon

	public static double lonToPx(double lon, int z) {
		// The 1L shift keeps TILE·2^z in long arithmetic; as an int, it overflows from z = 23 on.
		return (lon + 180.0) / 360.0 * TILE * (1L << z);
	}

	public static double latToPx(double lat, int z) {
		double r = Math.toRadians(clampLat(lat));
		// Latitude is clamped to ±MAX_LAT, where y reaches 0 or 1, so the world stays square.
		double y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
		return y * TILE * (1L << z);
	}

	public static double pxToLon(double px, int z) {
		return px / (TILE * (1L << z)) * 360.0 - 180.0;
	}

	public static double pxToLat(double py, int z) {
		double n = Math.PI - 2 * Math.PI * py / (TILE * (1L << z));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** m/px a quella lat/z (Web Mercator reale) */
	public static double groundRes(double lat, int z) {
		// RES0 is 2π·EARTH_R/256. Example: at latitude 60 and z = 1, 156543·0.5/2 ≈ 39136 m/px.
		return RES0 * Math.cos(Math.toRadians(clampLat(lat))) / (1L << z);
	}

	// ============================================== mondo metrico (m)

	/** y Mercator in metri da 0 = equatore, -y = sud (y cresce a nord) */
	public static double mercY(double lat) {
		double r = Math.toRadians(clampLat(lat));
		return EARTH_R * Math.log(Math.tan(Math.PI / 4 + r / 2));
	}

	/** mondo metrico → mondo gioco {x, z} X=Est Z=Sud, relativo all'origine. */
	public static double[] toWorldXZ(double lat, double lon, double originLat, double originLon) {
		// Both axes are scaled by cos(originLat) into local metres. Scale error grows with
		// distance from the origin's latitude.
		double k = Math.cos(Math.toRadians(clampLat(originLat)));
		double dx = EARTH_R * Math.toRadians(clampLon(lon) - clampLon(originLon)) * k;
		double dLon = clampLon(lon) - clampLon(originLon);
		// se lon attraversa ±180 dall'originLon (es. origine -179, punto +179) la
		// differenza viene ±360: normalizzala, altrimenti proietta a 40.000 km.
		if (dLon > 180) dLon -= 360; else if (dLon < -180) dLon += 360;
		dx = EARTH_R * Math.toRadians(dLon) * k;
		// The sign is negated because Z points south while Mercator y grows north.
		double dz = -(mercY(lat) - mercY(originLat)) * k;
		return new double[]{dx, dz};
	}

	/** Indici di tile Web Mercator (slippy map). */
	public static int tileX(double lon, int z) { return (int) Math.floor(lonToPx(lon, z) / TILE); }

	public static int tileY(double lat, int z) { return (int) Math.floor(latToPx(lat, z) / TILE); }
}

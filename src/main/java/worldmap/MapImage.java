/*
 * Immutable holder, filled once by its constructor, that pairs a loaded image with the ground it
 * covers and its optional georeference.
 */
package worldmap;

import java.awt.image.BufferedImage;

/**
 * An imported map image with its size on the ground. lat/lon are the planned position (NaN, and
 * zoom -1, when the image is not georeferenced); failedTiles counts tiles that could not be loaded.
 */
public final class MapImage {

    public final BufferedImage image;
    public final double widthM, heightM;
    /**
     * Passed in separately from widthM and heightM; the constructor checks no relation between
     * them.
     */
    public final double metersPerPixel;
    public final double lat, lon;
    public final int zoom;
    public final int failedTiles;

    public MapImage(BufferedImage image, double widthM, double heightM, double metersPerPixel,
                    double lat, double lon, int zoom, int failedTiles) {
        this.image = image;
        this.widthM = widthM;
        this.heightM = heightM;
        this.metersPerPixel = metersPerPixel;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.failedTiles = failedTiles;
    }
}

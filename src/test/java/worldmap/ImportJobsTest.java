/*
 * Runs the road, area and building import jobs synchronously through run() and records every
 * listener callback in a list, so one assertion checks the order of all of them. One test passes
 * too many tiles and expects an error followed by a normal finish. Another answers Overpass
 * queries from a loopback HttpServer whose replies are built by reply() and way(). A third checks
 * that saving one map layer's texture leaves a file that another layer still references.
 */
package worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ImportJobsTest {

    /** An oversized import reports TOO_LARGE and still finishes, which frees the editor's job slot. */
    @Test public void tooLargeImportStillFinishes() {
        List<int[]> tiles = new ArrayList<>();
        // Adds MAX_CELLS + 1 tiles, one past the limit. Each job is expected to report
        // TOO_LARGE:151 and then call onFinished.
        for (int x = 0; x <= RoadImporter.MAX_CELLS; x++) tiles.add(new int[]{540 + x, 355});
        List<String> log = new ArrayList<>();
        new RoadImporter.Job(tiles, 10, 48, 10, false, () -> "r", new RoadImporter.Listener() {
            public void onBatch(List<Road> r, int d, int t, RoadImporter.Stats s) { log.add("batch"); }
            public void onFinished(RoadImporter.Stats s, int f, boolean c) { log.add("finished " + c); }
            public void onError(String m) { log.add(m); }
        }).run();
        new AreaImporter.Job(tiles, 10, 48, 10, () -> "a", new AreaImporter.Listener() {
            public void onBatch(List<Area> a, int d, int t, AreaImporter.Stats s) { log.add("batch"); }
            public void onFinished(AreaImporter.Stats s, int f, boolean c) { log.add("finished " + c); }
            public void onError(String m) { log.add(m); }
        }).run();
        new BuildingImporter.Job(tiles, 10, 48, 10, () -> "b", new BuildingImporter.Listener() {
            public void onBatch(List<Building> b, int d, int t, BuildingImporter.Stats s) { log.add("batch"); }
            public void onFinished(BuildingImporter.Stats s, int f, boolean c) { log.add("finished " + c); }
            public void onError(String m) { log.add(m); }
        }).run();
        // "finished true" after each error: the boolean passed to onFinished is true, and no batch
        // was ever delivered.
        assertEquals(List.of("TOO_LARGE:151", "finished true", "TOO_LARGE:151", "finished true",
                "TOO_LARGE:151", "finished true"), log);
    }

    /** Roads, rails, areas and buildings come back from Overpass replies of a loopback server. */
    @Test public void importersReadOverpassReplies() throws Exception {
        // Uses one tile at zoom 16, and c is that tile's centre, with latitude in c[0] and
        // longitude in c[1]. Every test way is placed in metres around c.
        int z = 16, tx = GeoMath.tileX(10.0, z), ty = GeoMath.tileY(48.0, z);
        double[] c = BaseMap.tileRangeCenterLatLon(tx, ty, tx, ty, z);
        // Node 12 is the middle point (0, 0) of way 1, since way() numbers nodes 11, 12, 13. That
        // makes the crossing node part of the road, and the expected crosswalk count is 1.
        String roads = reply("{\"type\":\"node\",\"id\":12,\"tags\":{\"highway\":\"crossing\"}},"
                + way(c, 1, "\"highway\":\"residential\",\"name\":\"Teststrasse\"", -80, 0, 0, 0, 80, 0));
        String rails = reply(way(c, 2, "\"railway\":\"rail\",\"name\":\"Testbahn\"", -80, -60, 0, -60, 80, -60));
        String areas = reply(way(c, 3, "\"leisure\":\"park\",\"name\":\"Testpark\"",
                -60, 40, 60, 40, 60, 120, -60, 120, -60, 40));
        // Five points with the last equal to the first, so the ring is closed. The expected point
        // count of 4 shows the repeated closing point is not kept.
        String buildings = reply(way(c, 4, "\"building\":\"yes\",\"name\":\"Testhaus\"",
                20, -20, 35, -20, 35, -10, 20, -10, 20, -20));
        // Port 0 lets the OS pick a free port, and getAddress() reads that port back below.
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/api/interpreter", ex -> {
            String q = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8);
            // The reply is chosen by a word in the URL-decoded request body, tested in this order:
            // railway, building, leisure. Any other query gets the roads reply.
            String body = q.contains("railway") ? rails : q.contains("building") ? buildings
                    : q.contains("leisure") ? areas : roads;
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        srv.start();
        // Both properties are cleared in finally, so later tests don't see them.
        System.setProperty("worldmap.overpass", "http://127.0.0.1:" + srv.getAddress().getPort() + "/api/interpreter");
        System.setProperty("worldmap.osmapi", "off");
        try {
            List<int[]> tiles = List.<int[]>of(new int[]{tx, ty});
            List<String> got = new ArrayList<>();
            // The same job runs twice, first for roads and then with setRails(true). That is why
            // "RAIL Testbahn 0" follows the road result.
            for (boolean rail : new boolean[]{false, true}) {
                new RoadImporter.Job(tiles, z, c[0], c[1], false, () -> "r", new RoadImporter.Listener() {
                    public void onBatch(List<Road> r, int d, int t, RoadImporter.Stats s) {
                        for (Road x : r) got.add(x.kind + " " + x.name + " " + x.crosswalks.size());
                    }
                    public void onFinished(RoadImporter.Stats s, int f, boolean cancelled) { got.add("done " + f); }
                    public void onError(String m) { got.add(m); }
                }, 0).setRails(rail).run();
            }
            new AreaImporter.Job(tiles, z, c[0], c[1], () -> "a", new AreaImporter.Listener() {
                public void onBatch(List<Area> a, int d, int t, AreaImporter.Stats s) {
                    for (Area x : a) got.add(x.kind + " " + x.name);
                }
                public void onFinished(AreaImporter.Stats s, int f, boolean cancelled) { got.add("done " + f); }
                public void onError(String m) { got.add(m); }
            }, 0).run();
            new BuildingImporter.Job(tiles, z, c[0], c[1], () -> "b", new BuildingImporter.Listener() {
                public void onBatch(List<Building> b, int d, int t, BuildingImporter.Stats s) {
                    for (Building x : b) got.add("building " + x.name + " " + x.pts.size());
                }
                public void onFinished(BuildingImporter.Stats s, int f, boolean cancelled) { got.add("done " + f); }
                public void onError(String m) { got.add(m); }
            }, 0).run();
            // The park way, tagged leisure=park, is expected back with the kind GRASS.
            assertEquals(List.of("RESIDENTIAL Teststrasse 1", "done 0", "RAIL Testbahn 0", "done 0",
                    "GRASS Testpark", "done 0", "building Testhaus 4", "done 0"), got);
        } finally {
            srv.stop(0);
            System.clearProperty("worldmap.overpass");
            System.clearProperty("worldmap.osmapi");
        }
    }

    /** Re-saving one layer's texture keeps a file another layer still uses. */
    @Test public void savingTextureKeepsSharedFile() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("wmp").toFile();
        WorldMapProject p = new WorldMapProject(root, "t");
        p.mapsDir().mkdirs();
        java.io.File shared = new java.io.File(root, "maps/a.png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", shared);
        MapLayer a = new MapLayer(), c = new MapLayer();
        a.id = "a"; c.id = "c";
        a.texture = "maps/a.png"; c.texture = "maps/a.png";
        p.layers.add(a); p.layers.add(c);
        // Layers a and c share maps/a.png before c's texture is saved.
        p.saveTexture(c, img, false);
        // c now points to a file named after its own id, and a.png stays because layer a still
        // uses it.
        assertEquals("maps/c.png", c.texture);
        assertTrue(shared.isFile());
    }

    /**
     * Wraps the comma-separated elements in an Overpass JSON reply envelope.
     */
    private static String reply(String elements) {
        return "{\"version\":0.6,\"elements\":[" + elements + "]}";
    }

    /** A way in "out geom" shape; points are metre offsets (east, north) from c. */
    private static String way(double[] c, int id, String tags, double... xy) {
        StringBuilder nodes = new StringBuilder(), geom = new StringBuilder();
        for (int i = 0; i < xy.length / 2; i++) {
            // A ring's closing point repeats the first node id.
            boolean closes = i > 0 && xy[2 * i] == xy[0] && xy[2 * i + 1] == xy[1];
            // Node ids are id * 10 + position, starting at 1. A ring for way 3 with five points
            // gives 31,32,33,34,31.
            nodes.append(i > 0 ? "," : "").append(id * 10 + (closes ? 1 : i + 1));
            // North metres divide by 111 320 m per degree of latitude, and east metres also by
            // cos(latitude). 80 m north adds about 0.0007186° to the latitude.
            geom.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"lat\":%.7f,\"lon\":%.7f}",
                    c[0] + xy[2 * i + 1] / 111_320.0, c[1] + xy[2 * i] / (111_320.0 * Math.cos(Math.toRadians(c[0])))));
        }
        return "{\"type\":\"way\",\"id\":" + id + ",\"nodes\":[" + nodes + "],\"geometry\":[" + geom
                + "],\"tags\":{" + tags + "}}";
    }
}

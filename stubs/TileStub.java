// STAND-IN: a small local replacement for the map tile servers of worldmap.MapSources. It is not a
// real tile service: it draws every tile it is asked for (background, tile border, "z/x/y" label)
// and paints the ways of an OSM file on it (default stubs/town.osm) so imported data lines up with
// the imagery. Loopback only.
//
//   java stubs/TileStub.java --port 8811 [--data stubs/town.osm]
//
// Point the program at it with -Dworldmap.tiles=http://127.0.0.1:8811 ; tiles are then requested
// as /<source id>/<z>/<x>/<y>.<png|jpg>. Ids containing "eox" get a photo-like background.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TileStub {

    record Way(double[] lat, double[] lon, Map<String, String> tags) {}

    static final List<Way> WAYS = new ArrayList<>();
    static final Pattern PATH = Pattern.compile("/([^/]+)/(\\d+)/(-?\\d+)/(-?\\d+)\\.(png|jpg|jpeg)");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = 8811;
        String data = "stubs/town.osm";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--data")) data = args[++i];
        }
        if (new File(data).isFile()) load(new File(data));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", TileStub::tile);
        s.start();
        System.out.println("Tile stand-in on http://127.0.0.1:" + port + " (" + WAYS.size() + " ways drawn)");
    }

    /** Ways with their coordinates; relation members get the relation's tags when they have none. */
    static void load(File f) throws Exception {
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        Map<String, double[]> nodes = new HashMap<>();
        NodeList ns = doc.getElementsByTagName("node");
        for (int i = 0; i < ns.getLength(); i++) {
            Element e = (Element) ns.item(i);
            nodes.put(e.getAttribute("id"), new double[]{Double.parseDouble(e.getAttribute("lat")),
                    Double.parseDouble(e.getAttribute("lon"))});
        }
        Map<String, Element> ways = new LinkedHashMap<>();
        NodeList ws = doc.getElementsByTagName("way");
        for (int i = 0; i < ws.getLength(); i++) ways.put(((Element) ws.item(i)).getAttribute("id"), (Element) ws.item(i));
        Map<String, Map<String, String>> inherited = new HashMap<>();
        NodeList rs = doc.getElementsByTagName("relation");
        for (int i = 0; i < rs.getLength(); i++) {
            Element r = (Element) rs.item(i);
            NodeList ms = r.getElementsByTagName("member");
            for (int k = 0; k < ms.getLength(); k++) {
                Element m = (Element) ms.item(k);
                if ("outer".equals(m.getAttribute("role"))) inherited.put(m.getAttribute("ref"), tags(r));
            }
        }
        for (var e : ways.entrySet()) {
            NodeList nd = e.getValue().getElementsByTagName("nd");
            double[] la = new double[nd.getLength()], lo = new double[nd.getLength()];
            for (int k = 0; k < la.length; k++) {
                double[] p = nodes.get(((Element) nd.item(k)).getAttribute("ref"));
                la[k] = p[0]; lo[k] = p[1];
            }
            Map<String, String> t = tags(e.getValue());
            if (t.isEmpty() && inherited.containsKey(e.getKey())) t = inherited.get(e.getKey());
            WAYS.add(new Way(la, lo, t));
        }
    }

    static Map<String, String> tags(Element e) {
        Map<String, String> t = new LinkedHashMap<>();
        NodeList ts = e.getElementsByTagName("tag");
        for (int i = 0; i < ts.getLength(); i++) {
            Element x = (Element) ts.item(i);
            if (x.getParentNode() == e) t.put(x.getAttribute("k"), x.getAttribute("v"));
        }
        return t;
    }

    static void tile(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        int z = m.matches() ? Integer.parseInt(m.group(2)) : -1;
        if (z < 0 || z > 22) { send(ex, 404, "text/plain", "no such tile".getBytes()); return; }
        int x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
        boolean photo = m.group(1).contains("eox");
        boolean jpg = !m.group(5).equals("png");
        BufferedImage img = draw(z, x, y, photo);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpg ? "jpg" : "png", out);
        send(ex, 200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    static BufferedImage draw(int z, int x, int y, boolean photo) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Background: photo sources get a mottled green that varies by tile, maps a flat beige.
        Color bg = photo ? new Color(88 + Math.floorMod(x * 7 + y * 3, 20), 108 + Math.floorMod(x * 5 + y * 11, 18), 70)
                         : new Color(242, 239, 233);
        g.setColor(bg);
        g.fillRect(0, 0, 256, 256);
        double scale = 256.0 * (1L << z);
        double ox = x * 256.0, oy = y * 256.0;
        float w = (float) Math.max(1, Math.pow(2, z - 14));   // roads widen with zoom
        for (int pass = 0; pass < 3; pass++) {
            for (Way wy : WAYS) {
                Map<String, String> t = wy.tags;
                boolean area = t.containsKey("building") || t.containsKey("landuse") || t.containsKey("leisure")
                        || t.containsKey("natural") || t.containsKey("amenity") || t.containsKey("waterway");
                boolean building = t.containsKey("building");
                if ((pass == 0 && (!area || building)) || (pass == 1 && !building)
                        || (pass == 2 && !t.containsKey("highway") && !t.containsKey("railway"))) continue;
                Path2D.Double p = new Path2D.Double();
                for (int i = 0; i < wy.lat.length; i++) {
                    double px = (wy.lon[i] + 180) / 360 * scale - ox;
                    double r = Math.toRadians(wy.lat[i]);
                    double py = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * scale - oy;
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                if (pass < 2) {
                    g.setColor(fill(t, photo));
                    g.fill(p);
                } else if (t.containsKey("railway")) {
                    g.setColor(new Color(90, 90, 90));
                    g.setStroke(new BasicStroke(w * 1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{w * 6, w * 4}, 0));
                    g.draw(p);
                } else {
                    String h = t.get("highway");
                    boolean major = h.startsWith("primary") || h.startsWith("secondary");
                    boolean minor = h.equals("footway") || h.equals("cycleway") || h.equals("path") || h.equals("track");
                    g.setColor(major ? new Color(248, 200, 120) : minor ? new Color(200, 120, 100) : Color.WHITE);
                    g.setStroke(new BasicStroke(w * (major ? 6 : minor ? 1.5f : 4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(p);
                }
            }
        }
        g.setColor(photo ? new Color(255, 255, 255, 90) : new Color(0, 0, 0, 60));
        g.setStroke(new BasicStroke(1));
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(z + "/" + x + "/" + y, 6, 16);
        g.dispose();
        return img;
    }

    static Color fill(Map<String, String> t, boolean photo) {
        if (t.containsKey("building")) return photo ? new Color(150, 140, 130) : new Color(217, 208, 201);
        if ("water".equals(t.get("natural")) || t.containsKey("waterway")) return new Color(120, 170, 220);
        if ("parking".equals(t.get("amenity"))) return new Color(200, 200, 200);
        if ("farmland".equals(t.get("landuse"))) return new Color(225, 215, 150);
        if ("forest".equals(t.get("landuse")) || "wood".equals(t.get("natural"))) return new Color(60, 110, 60);
        return photo ? new Color(110, 150, 80) : new Color(200, 235, 180);
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}

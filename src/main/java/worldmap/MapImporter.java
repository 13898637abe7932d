package worldmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Trasforma le tile di una MapSource in un'immagine da incollare in scena.
 * Lavora in coordinate mondiali (pixel a zoom intero), cosi' le tile si uniscono senza bordi.
 */
public final class MapImporter {

    private MapImporter() {}

    public interface Progress {
        void onProgress(int done, int total);
    }

    /** Piano calcolato (stima tile/risoluzione per la GUI) e base dell'import. */
    public static final class Plan {
        /** null = piano valido. */
        public String problem;
        public double lat, lon;
        public int zoom;
        public double metersPerPixel;
        public int pw, ph;             // dimensioni immagine in pixel
        public double widthM, heightM; // dimensioni a terra effettive (arrotondate al pixel)
        public int tileCount;
        public boolean scaledDown;     // zoom ridotto rispetto a quello richiesto
        public double reqWidthM, reqHeightM;
        public long px0, py0;
        public int tx0, ty0, tx1, ty1;
    }

    /**
     * Zoom maggiore (piu' dettaglio) per cui un'area widthM x heightM centrata a lat entra in
     * maxTexPx pixel per lato.
     */
    public static int autoZoom(double lat, double widthM, double heightM, int maxSourceZoom, int maxTexPx) {
        // Only the longer side is tested, so one maxTexPx limit bounds both width and height in
        // pixels.
        double extent = Math.max(widthM, heightM);
        for (int z = maxSourceZoom; z >= 0; z--) {
            // Ground resolution grows as zoom falls, so the first zoom that fits, scanning down,
            // is the most detailed one; zoom 0 is returned even if nothing fits.
            if (extent / GeoMath.groundRes(lat, z) <= maxTexPx) return z;
        }
        return 0;
    }

    /**
     * Pianifica l'import. zoom >= 0: richiesta esplicita (limitata allo zoom automatico; se i
     * limiti tile la rendono inattuabile resta problem="tiles"). zoom < 0: automatico, ridotto
     * finche' le tile rientrano nel limite della sorgente.
     */
    public static Plan plan(MapSource src, double lat, double lon, double widthM, double heightM,
                            int requestedZoom, int maxTexPx) {
        double ll = GeoMath.clampLat(lat), ln = GeoMath.clampLon(lon);
        // The negated test also rejects NaN sizes; a "size" plan carries only position and
        // requested size, with no tile fields.
        if (!(widthM >= 1) || !(heightM >= 1)) {
            var p = new Plan();
            p.problem = "size"; p.lat = ll; p.lon = ln;
            p.reqWidthM = widthM; p.reqHeightM = heightM;
            return p;
        }
        int zAuto = autoZoom(ll, widthM, heightM, src.maxZoom(), maxTexPx);
        int z = requestedZoom < 0 ? zAuto : Math.min(requestedZoom, src.maxZoom());
        boolean scaled = false;
        // A requested zoom above the automatic one would exceed maxTexPx, so it is lowered and
        // flagged as scaled down.
        if (z > zAuto) { scaled = true; z = zAuto; }
        var p = build(src, ll, ln, widthM, heightM, z);
        // Only automatic mode steps down; an explicit zoom keeps problem "tiles". At zoom 0 the
        // loop stops even if there are still too many tiles.
        if (requestedZoom < 0) {            // automatico: riduci finche' le tile sono troppe
            while ("tiles".equals(p.problem) && z > 0) {
                scaled = true;
                p = build(src, ll, ln, widthM, heightM, --z);
            }
        }
        p.scaledDown = scaled;
        return p;
    }

    private static Plan build(MapSource src, double lat, double lon, double widthM, double heightM, int z) {
        var p = new Plan();
        p.lat = lat; p.lon = lon; p.reqWidthM = widthM; p.reqHeightM = heightM;
        p.zoom = z;
        p.metersPerPixel = GeoMath.groundRes(lat, z);
        // Whole pixels, at least 1; widthM/heightM are recomputed from these so ground size
        // matches the image exactly.
        p.pw = Math.max(1, (int) Math.round(widthM / p.metersPerPixel));
        p.ph = Math.max(1, (int) Math.round(heightM / p.metersPerPixel));
        double cx = GeoMath.lonToPx(lon, z), cy = GeoMath.latToPx(lat, z);
        // Top-left world pixel of an area centred on lon/lat; e.g. centre x 1000.4 with pw 300
        // gives round(850.4) = 850.
        p.px0 = Math.round(cx - p.pw / 2.0);
        p.py0 = Math.round(cy - p.ph / 2.0);
        // The world is 256·2^z pixels per side. Only y is bounded here, because x may run past the
        // world edges and is wrapped per tile in fetch.
        long worldPx = 256L << z;
        if (p.py0 < 0 || p.py0 + p.ph > worldPx) {       // area oltre i limiti di latitudine (Mercatore)
            p.problem = "poles";
            return p;
        }
        int ts = 256;
        // floorDiv keeps tile indices right west of x = 0: px0 = -10 gives tile -1, not 0.
        p.tx0 = (int) Math.floorDiv(p.px0, (long) ts);
        p.ty0 = (int) Math.floorDiv(p.py0, (long) ts);
        // Last tile holds the last pixel, px0 + pw - 1 inclusive; e.g. px0 850, pw 300 gives tiles
        // 3..4, two columns.
        p.tx1 = (int) Math.floorDiv(p.px0 + p.pw - 1, (long) ts);
        p.ty1 = (int) Math.floorDiv(p.py0 + p.ph - 1, (long) ts);
        p.tileCount = (p.tx1 - p.tx0 + 1) * (p.ty1 - p.ty0 + 1);
        p.widthM = p.pw * p.metersPerPixel;   // a terra commisurata all'immagine
        p.heightM = p.ph * p.metersPerPixel;
        if (p.tileCount > src.maxTilesPerImport()) p.problem = "tiles";
        return p;
    }

    /**
     * Scarica e compone l'immagine secondo il piano (bloccante: da chiamare fuori dall'EDT).
     * cancel != null e' controllato prima di ogni tile: i download in volo finiscono, i nuovi
     * non partono.
     */
    public static MapImage fetch(MapSource src, Plan plan, Progress progress, AtomicBoolean cancel)
            throws IOException {
        if (plan.problem != null) throw new IOException("Piano di import non valido: " + plan.problem);
        if (!src.ready()) throw new IOException(src.notReadyReason());
        int ts = 256;
        int cols = plan.tx1 - plan.tx0 + 1;
        int rows = plan.ty1 - plan.ty0 + 1;
        // The canvas spans whole tiles and is cropped to pw x ph at the end.
        BufferedImage canvas = new BufferedImage(cols * ts, rows * ts, BufferedImage.TYPE_INT_RGB);
        var g = canvas.createGraphics();
        g.setColor(new Color(60, 60, 64));   // sfondo per le tile fallite
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        long n = 1L << plan.zoom;
        var done = new AtomicInteger();
        var failed = new AtomicInteger();
        var firstErr = new AtomicInteger();
        String[] errMsg = new String[1];
        // Daemon threads, so a stalled download cannot keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, src.maxConcurrency()), r -> {
            var t = new Thread(r, "worldmap-tile");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (int ty = plan.ty0; ty <= plan.ty1; ty++) {
                for (int tx = plan.tx0; tx <= plan.tx1; tx++) {
                    final int fx = tx, fy = ty;
                    futures.add(pool.submit(() -> {
                        // Checked when the task starts: once cancelled, queued tiles are skipped
                        // and are counted neither as done nor as failed.
                        if (cancel != null && cancel.get()) return;   // annullato: non scaricare altro
                        // Wraps x across the antimeridian, e.g. n = 4 and fx = -1 gives 3. The
                        // canvas position still uses the unwrapped fx.
                        int wrappedX = (int) Math.floorMod(fx, n);
                        try {
                            byte[] data = null;
                            // Cache keys use the wrapped x; the cache is read and written only if
                            // the source allows storage.
                            if (src.storageAllowed()) data = TileCache.get(src.id(), plan.zoom, wrappedX, fy);
                            if (data == null) {
                                data = src.fetchTile(plan.zoom, wrappedX, fy);
                                if (src.storageAllowed()) TileCache.put(src.id(), plan.zoom, wrappedX, fy, data);
                            }
                            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                            if (img == null) throw new IOException("Tile non decodificabile");
                            // Workers share one Graphics2D, so drawing is serialized on the
                            // canvas.
                            synchronized (canvas) {
                                g.drawImage(img, (fx - plan.tx0) * ts, (fy - plan.ty0) * ts, ts, ts, null);
                            }
                        } catch (IOException e) {
                            failed.incrementAndGet();
                            // compareAndSet lets exactly one thread record the first error
                            // message.
                            if (firstErr.compareAndSet(0, 1)) errMsg[0] = e.getMessage();
                        }
                        int d = done.incrementAndGet();
                        if (progress != null) progress.onProgress(d, plan.tileCount);
                    }));
                }
            }
            // Futures are awaited in submission order, and cancellation is checked after each one.
            for (var f : futures) {
                try { f.get(); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Import interrotto");
                } catch (ExecutionException e) {
                    throw new IOException("Errore import: " + e.getCause());
                }
                if (cancel != null && cancel.get())
                    throw new IOException("Import annullato");
            }
        } finally {
            // On error or cancel this interrupts running downloads and drops queued ones.
            pool.shutdownNow();
            g.dispose();
        }
        // nessuna tile disponibile: meglio un errore che un'immagine tutta grigia
        if (failed.get() >= plan.tileCount)
            throw new IOException("Nessuna tile scaricata"
                + (errMsg[0] != null ? " (" + errMsg[0] + ")" : ""));
        // ritaglio ai pixel richiesti
        int cropX = (int) (plan.px0 - plan.tx0 * (long) ts);
        int cropY = (int) (plan.py0 - plan.ty0 * (long) ts);
        BufferedImage out = new BufferedImage(plan.pw, plan.ph, BufferedImage.TYPE_INT_RGB);
        var og = out.createGraphics();
        og.drawImage(canvas.getSubimage(cropX, cropY, plan.pw, plan.ph), 0, 0, null);
        og.dispose();
        return new MapImage(out, plan.widthM, plan.heightM,
                plan.metersPerPixel, plan.lat, plan.lon, plan.zoom, failed.get());
    }

    /** Una singola tile: prova la cache, altrimenti scarica e salva. */
    public static BufferedImage loadTile(MapSource src, int z, int x, int y) throws IOException {
        int n = 1 << z;
        // Same wrapping and cache rule as in fetch.
        int wrapped = Math.floorMod(x, n);
        byte[] data = null;
        if (src.storageAllowed()) data = TileCache.get(src.id(), z, wrapped, y);
        if (data == null) {
            data = src.fetchTile(z, wrapped, y);
            if (src.storageAllowed()) TileCache.put(src.id(), z, wrapped, y, data);
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new IOException("Tile non decodificabile");
        return img;
    }

    /** Immagine caricata da file, non georeferenziata. Scala = widthM / larghezza. */
    public static MapImage fromImageFile(File file, double widthM) throws IOException {
        BufferedImage img = ImageIO.read(file);
        if (img == null) throw new IOException("Formato immagine non supportato: " + file.getName());
        if (!(widthM > 0)) throw new IOException("Larghezza non valida");
        // Height keeps the image aspect ratio; e.g. 200 m over 1000x500 px gives 100 m and 0.2
        // m/px.
        double heightM = widthM * img.getHeight() / img.getWidth();
        // NaN lat/lon and zoom -1 mark the image as not georeferenced, as MapLayer.hasGeo expects.
        return new MapImage(img, widthM, heightM, widthM / img.getWidth(),
            Double.NaN, Double.NaN, -1, 0);
    }
}

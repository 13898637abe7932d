package worldmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Disk cache for tile bytes, under
 * {@code ~/.visualjava/cache/worldmap/<source id>/z/x/y.tile}.
 * Entries expire after {@link #MAX_AGE_MS} (60 days) and are written
 * atomically via a temp file + move.
 */
final class TileCache {

    private TileCache() {}

    /** Entries older than this are treated as missing (re-fetched). */
    static final long MAX_AGE_MS = 60L * 24 * 3600 * 1000;

    static File root() {
        return new File(System.getProperty("user.home"),
                ".visualjava" + File.separator + "cache" + File.separator + "worldmap");
    }

    private static File file(String sourceId, int z, int x, int y) {
        return new File(root(), sourceId + File.separator + z + File.separator + x + File.separator + y + ".tile");
    }

    /** Cached bytes for a tile, or null if absent/expired. */
    static byte[] get(String sourceId, int z, int x, int y) {
        File f = file(sourceId, z, x, y);
        if (!f.isFile()) return null;
        // Age comes from the file's last-modified time. Expired files stay on disk until clear,
        // and a later put replaces them.
        if (System.currentTimeMillis() - f.lastModified() > MAX_AGE_MS) return null;
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores bytes (no-op on I/O failure); write is temp-file + atomic move. */
    static void put(String sourceId, int z, int x, int y, byte[] data) {
        File f = file(sourceId, z, x, y);
        try {
            f.getParentFile().mkdirs();
            // The nanoTime suffix gives each writer its own temp file. The move replaces the entry
            // whole, so readers see either the old bytes or the new ones, never a partial write.
            File tmp = new File(f.getParentFile(), f.getName() + ".part" + System.nanoTime());
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {}
    }

    /** Clears a source's cache directory (or the whole cache for null) recursively; returns bytes freed. */
    static long clear(String sourceId) {
        File dir = sourceId == null ? root() : new File(root(), sourceId);
        return deleteTree(dir);
    }

    private static long deleteTree(File f) {
        if (f == null || !f.exists()) return 0;
        long n = 0;
        File[] ch = f.listFiles();
        // Children go first because a directory must be empty before delete succeeds. Only file
        // lengths count. A file's bytes are counted even if its delete fails.
        if (ch != null) for (File c : ch) n += deleteTree(c);
        if (f.isFile()) n += f.length();
        //noinspection ResultOfMethodCallIgnored
        f.delete();
        return n;
    }
}

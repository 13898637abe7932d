package worldmap;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded async tile puller: a priority-ordered background pool loads tiles
 * through {@link MapImporter} and hands decoded images to the consuming thread
 * via a queue. In-flight keys are deduplicated, failures back off for
 * {@link #RETRY_MS}, and completions for a replaced source are discarded.
 */
final class TileStreamer {

    /** Decoded tile plus the key it was requested under. */
    static final class Loaded {
        final String key;
        final BufferedImage image;
        Loaded(String key, BufferedImage image) { this.key = key; this.image = image; }
    }

    private ThreadPoolExecutor pool;
    private volatile MapSource source;
    /** Keys the caller still wants. Tasks still on the queue whose key is no
     *  longer wanted are skipped instead of loaded; a source swap clears this. */
    private volatile Set<String> wanted = Set.of();
    private final Set<String> inflight = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    private static final long RETRY_MS = 20_000;
    private final ConcurrentLinkedQueue<Loaded> done = new ConcurrentLinkedQueue<>();
    private volatile String lastError;
    private volatile int failures;

    TileStreamer(MapSource s) {
        setSource(s);
    }

    /** A queued tile job ordered by {@code prio} (lower = more urgent); ties
     *  run FIFO via a global sequence. */
    private static final class Task implements Runnable, Comparable<Task> {
        final double prio;
        final long seq;
        final Runnable body;
        private static final AtomicLong SEQ = new AtomicLong();

        Task(double prio, Runnable body) {
            this.prio = prio;
            this.body = body;
            this.seq = SEQ.incrementAndGet();
        }

        @Override
        public void run() { body.run(); }

        @Override
        public int compareTo(Task o) {
            int c = Double.compare(prio, o.prio);
            // SEQ is static, so ties run in request order across all streamers.
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    /** Switches sources: the old pool's backlog is dropped, pending state and
     *  failures reset. Workers = MapSource.maxConcurrency(), clamped to 1..6. */
    synchronized void setSource(MapSource s) {
        source = s;
        if (pool != null) {
            // shutdownNow drops queued tasks and interrupts running ones. Any of their completions
            // still arriving fail the src == source check.
            pool.shutdownNow();
        }
        // Clearing these lets the same keys be requested again on the new pool right away.
        inflight.clear();
        failedAt.clear();
        done.clear();
        wanted = Set.of();
        int n = Math.max(1, Math.min(6, s.maxConcurrency()));
        // The queue is unbounded, so the pool never grows past n. The first n tasks go straight to
        // idle workers and skip priority ordering.
        pool = new ThreadPoolExecutor(n, n, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "worldmap-stream");
            t.setDaemon(true);
            return t;
        });
    }

    MapSource source() {
        return source;
    }

    String lastError() {
        return lastError;
    }

    int failureCount() {
        return failures;
    }

    int pending() {
        return inflight.size(); // queued + running
    }

    /** Declares the keys still wanted; queued tasks for other keys are skipped. */
    void setWanted(Set<String> keys) {
        wanted = keys;
    }

    /** Async load + hand off; does nothing if the key is already in-flight or
     *  failed within {@link #RETRY_MS}. {@code prio} is the queue order (lower
     *  runs first). */
    void request(int tz, int tx, int ty, double prio) {
        String key = tz + "/" + tx + "/" + ty;
        Long f = failedAt.get(key);
        if (f != null && System.currentTimeMillis() - f < RETRY_MS) {
            return;
        }
        // add returns false when the key is already queued or running, so duplicates are dropped.
        if (!inflight.add(key)) {
            return;
        }
        MapSource src = source; // task-captured: a swap discards stale completions
        try {
            pool.execute(new Task(prio, () -> {
                try {
                    // skip tiles that are no longer wanted or belong to a replaced
                    // source; failedAt untouched so a rewanted tile is not held
                    // back by the retry backoff
                    if (src != source || !wanted.contains(key)) {
                        return;
                    }
                    BufferedImage im = MapImporter.loadTile(src, tz, tx, ty);
                    // Re-checked after the load, because the source can change while loadTile
                    // runs.
                    if (src == source) {
                        done.add(new Loaded(key, im));
                    }
                    failedAt.remove(key);
                } catch (Exception | OutOfMemoryError e) {
                    if (src == source) {
                        failedAt.put(key, System.currentTimeMillis());
                        failures++;
                        lastError = e.getMessage();
                    }
                } finally {
                    inflight.remove(key);
                }
            }));
        } catch (RejectedExecutionException e) {
            inflight.remove(key); // pool shut down between check and submit
        }
    }

    /** Up to {@code max} completions for the caller to install. */
    List<Loaded> poll(int max) {
        // At most max results are returned; the rest stay queued for the next call.
        List<Loaded> out = new ArrayList<>();
        Loaded l;
        while (out.size() < max && (l = done.poll()) != null) {
            out.add(l);
        }
        return out;
    }

    boolean hasWaiting() {
        return !done.isEmpty();
    }

    void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
        }
    }
}

/*
 * Runs a low-priority daemon thread that fills the raster from the server's own world-map
 * generator. The thread polls until the default world and its generator exist, then loads the
 * cache file saved for that world. From there it loops: rescan saved chunks every minute, merge in
 * loaded ones, ask RenderPlanner for work, drop chunks that failed recently, and render a batch
 * through the generator with a timeout. Results are decoded into the raster, and the raster is
 * saved now and then and on exit. Other threads read the volatile status fields and get tiles, the
 * raster and the pyramid frame. frame() is synchronized because several callers may update the
 * stored frame.
 */
package dev.evvelix.hytale.map;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import dev.evvelix.hytale.EvvelixPlugin;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Keeps a {@link ChunkRaster} filled with the colours of the world map, for Evvelix's web site.
 *
 * <p>The world's {@link IWorldMap} generator renders each chunk's map image, which is decoded
 * into the raster. The loop renders one small batch per heartbeat, so the load it adds to the
 * server is a slow trickle.
 */
public final class WorldMapService {

    /** Chunks rendered per heartbeat. */
    private static final int BATCH = 16;
    /** Heartbeat interval while there is a backlog, in milliseconds. */
    private static final long BATCH_PAUSE_MS = 100;
    /** Heartbeat interval while idle (nothing to render, or the world is not up yet). */
    private static final long IDLE_PAUSE_MS = 5_000;
    /** How often the saved-chunk set is re-read to find what is mappable. */
    private static final long SCAN_EVERY_MS = 60_000;
    /** Drawn chunks are re-drawn at most this often. */
    private static final long REFRESH_AFTER_MS = 5 * 60_000;
    /** Persisted to disk at most this often (and on shutdown). */
    private static final long SAVE_EVERY_MS = 5 * 60_000;
    /** How long a chunk that failed to render waits before it is offered again. */
    private static final long FAILED_RETRY_MS = 10 * 60_000;
    /** Ceiling for one batch, in seconds. */
    private static final long BATCH_TIMEOUT_S = 30;

    /**
     * The plugin is used only for its logger.
     */
    private final EvvelixPlugin plugin;
    private final Path dataDir;
    /**
     * The raster is created and owned here, and the same instance backs tiles and raster().
     */
    private final ChunkRaster raster = new ChunkRaster();
    /**
     * Each of the two tile caches holds up to 512 entries.
     */
    private final MapTiles tiles = new MapTiles(raster, 512);
    /** When each chunk last failed to render; used to delay retries. */
    private final Map<Long, Long> failedAt = new HashMap<>();

    /**
     * Written by start and stop on caller threads and read by the map thread, hence volatile.
     */
    private volatile boolean running;
    /** The world and its generator were found. */
    private volatile boolean ready;
    private volatile String status = "starting";
    /** The world this map belongs to, published once located so payloads can name it. Null until ready. */
    private volatile String worldName;
    /** Last built pyramid frame, updated by {@link #frame()}. */
    private MapPyramid.Frame frame;
    private Thread thread;

    public WorldMapService(EvvelixPlugin plugin, Path dataDir) {
        this.plugin = plugin;
        this.dataDir = dataDir;
    }

    public void start() {
        running = true;
        // All of run, including failedAt and the local sets, executes only on this thread.
        thread = new Thread(this::run, "Evvelix-Map");
        // As a daemon, the thread does not keep the JVM alive.
        thread.setDaemon(true);
        // Low priority: this work is rendering colours, not simulating the game, and must lose to it.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stop() {
        // running is cleared before the interrupt, so sleep returns false whether or not it was
        // interrupted mid-wait.
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits up to 5 s; within that window the loop can finish its final save on the
                // map thread.
                thread.join(5_000);
            } catch (InterruptedException e) {
                // The caller's interrupt flag is restored rather than swallowed.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isReady() { return ready; }

    public String status() { return status; }

    public ChunkRaster raster() { return raster; }

    public MapTiles tiles() { return tiles; }

    /** The map's world name, or null before the heartbeat has located one. */
    public String worldName() { return worldName; }

    /** The map's dimension id, derived from the world name; null before the world is located. */
    public String dimensionId() {
        // A single read of the volatile field, so the null check and the use see the same value.
        String name = worldName;
        return name == null ? null : MapPyramid.dimensionId(name);
    }

    /** The frame to expose, recomputed only when discovered coordinates outgrow it. */
    public synchronized MapPyramid.Frame frame() {
        // The stored frame changes only when raster.bounds() outgrows it, so repeated calls
        // usually return the same instance.
        frame = MapPyramid.frameFor(raster.bounds(), frame);
        return frame;
    }

    /**
     * The dimension declaration, or null until the map has located its world. Exposing
     * it needs no drawn tiles: it describes where a tile <em>is allowed</em> to be.
     */
    public Map<String, Object> declaration() {
        String name = worldName;
        // worldName is published before ready is set, so once ready is true the name is normally
        // present; both are still checked.
        if (!ready || name == null) return null;
        return MapPyramid.declaration(MapPyramid.dimensionId(name), name, frame());
    }

    private void log(Level level, String message) {
        plugin.getLogger().at(level).log("[Map] " + message);
    }

    private void run() {
        // 1. Locate the default world and its renderer. Retried quietly: if the world never loads,
        // the map simply stays empty.
        World world = null;
        IWorldMap generator = null;
        // Polls every IDLE_PAUSE_MS; an exception resets world so the next pass starts over.
        while (running && (world == null || generator == null)) {
            try {
                Universe universe = Universe.get();
                world = universe != null ? universe.getDefaultWorld() : null;
                WorldMapManager mapManager = world != null ? world.getWorldMapManager() : null;
                generator = mapManager != null ? mapManager.getGenerator() : null;
            } catch (Exception e) {
                world = null;
            }
            if (world == null || generator == null) {
                // The status tells apart a world that is not up yet from one whose map generator
                // is absent.
                status = world == null ? "waiting for the default world" : "world map is disabled on this world";
                if (!sleep(IDLE_PAUSE_MS)) return;
            }
        }
        // The service was stopped during the wait, so there is no world to load or save.
        if (!running) return;

        // 2. Load what a previous run drew. A different world or seed invalidates the colours wholesale.
        String worldKey = world.getWorldConfig().getUuid() + ":" + world.getWorldConfig().getSeed();
        // One cache file per world name, with characters outside [A-Za-z0-9_.-] replaced by '_'.
        Path file = dataDir.resolve("worldmap-" + world.getName().replaceAll("[^A-Za-z0-9_.-]", "_") + ".bin");
        // Only a non-negative count is logged; a negative result leaves the raster to be drawn
        // from scratch.
        int cached = raster.load(file, worldKey);
        if (cached >= 0) log(Level.INFO, "Loaded " + cached + " map chunks from " + file.getFileName());

        // Pixels per chunk edge: 32 times the image scale, floored, but at least 1. A scale of 0.5
        // gives 16; 0.01 gives 1.
        int imageSize = Math.max(1, (int) Math.floor(MapGeometry.CHUNK_SIZE * world.getWorldMapManager().getWorldMapSettings().getImageScale()));
        worldName = world.getName();
        ready = true;
        status = "ready";
        log(Level.INFO, "World map ready for '" + world.getName() + "' ("
                + generator.getClass().getSimpleName() + ", " + imageSize + " px per chunk)");

        // 3. Render in small batches. `existing` is replaced by each scan of the saved chunks and
        // grows with every chunk seen loaded in between.
        Set<Long> existing = new HashSet<>();
        // Starting at 0 makes the first pass scan at once.
        long lastScan = 0;
        // Starting at now delays the first periodic save by SAVE_EVERY_MS.
        long lastSave = System.currentTimeMillis();
        int drawnSinceLog = 0;
        while (running) {
            try {
                long now = System.currentTimeMillis();
                // The generator can disappear at runtime; back off until it returns.
                IWorldMap currentGenerator = world.getWorldMapManager().getGenerator();
                if (currentGenerator == null) {
                    status = "world map is disabled on this world";
                    if (!sleep(IDLE_PAUSE_MS)) break;
                    continue;
                }
                // Picking up the current generator each pass lets a replaced generator take
                // effect.
                generator = currentGenerator;
                status = "ready";

                boolean scanned = false;
                // lastScan advances even when the scan fails, so a failed read is retried a minute
                // later while the old set is kept.
                if (now - lastScan >= SCAN_EVERY_MS) {
                    Set<Long> found = scanExisting(world);
                    if (found != null) {
                        existing = found;
                        scanned = true;
                    }
                    lastScan = now;
                }

                // The loaded set is rebuilt every pass, so refresh and gating follow the live
                // world.
                LongSet loadedNow = world.getChunkStore().getChunkIndexes();
                Set<Long> loaded = new HashSet<>(loadedNow.size() * 2);
                for (long key : loadedNow) {
                    loaded.add(key);
                    existing.add(key); // a loaded chunk exists too
                }
                if (scanned) {
                    // Drop drawn chunks that are neither saved nor loaded any more.
                    int dropped = raster.retainOnly(existing);
                    if (dropped > 0) log(Level.INFO, "Dropped " + dropped + " map chunks that are no longer in the save");
                }
                boolean idle = world.getPlayerCount() == 0;
                // Four batches are requested so that, after recently failed chunks are removed, up
                // to 16 usually remain. For example, 64 planned minus 50 in retry wait leaves 14.
                List<Long> plan = RenderPlanner.plan(existing, loaded, raster, now, REFRESH_AFTER_MS, BATCH * 4, idle);
                // A chunk that failed at time t is skipped until t + 600,000 ms.
                plan.removeIf(key -> {
                    Long failedTime = failedAt.get(key);
                    return failedTime != null && now - failedTime < FAILED_RETRY_MS;
                });
                // subList is a view of plan, used only for this pass.
                if (plan.size() > BATCH) plan = plan.subList(0, BATCH);

                // Nothing to draw: report once that drawing has caught up, save if due, then wait
                // the long interval.
                if (plan.isEmpty()) {
                    if (drawnSinceLog > 0) {
                        log(Level.INFO, "Map up to date: " + raster.size() + " chunks drawn");
                        drawnSinceLog = 0;
                    }
                    // A save needs both unsaved changes and at least SAVE_EVERY_MS since the last
                    // save.
                    if (raster.isDirty() && now - lastSave >= SAVE_EVERY_MS) { save(file, worldKey); lastSave = now; }
                    if (!sleep(IDLE_PAUSE_MS)) break;
                    continue;
                }

                drawnSinceLog += draw(world, generator, imageSize, plan, now);
                // Progress is logged about every 500 chunks drawn, then the counter restarts.
                if (drawnSinceLog >= 500) {
                    log(Level.INFO, "Map drawing: " + raster.size() + " chunks drawn so far");
                    drawnSinceLog = 0;
                }
                if (raster.isDirty() && now - lastSave >= SAVE_EVERY_MS) { save(file, worldKey); lastSave = now; }
                // With a backlog, the short pause keeps batches coming.
                if (!sleep(BATCH_PAUSE_MS)) break;
            } catch (InterruptedException e) {
                // stop interrupted the wait for a batch: end the loop at once, so the final save
                // runs within stop's join.
                break;
            } catch (Exception e) {
                // A failing batch is retried, not fatal.
                log(Level.WARNING, "Map renderer error: " + e);
                // This also catches a batch timeout or failure from draw, which marks none of its
                // chunks as failed.
                if (!sleep(IDLE_PAUSE_MS)) break;
            }
        }
        // Runs only after the loop ends, so a stop saves unsaved colours one last time.
        if (raster.isDirty()) save(file, worldKey);
    }

    /** Every chunk that has ever been saved, or null if the chunk store could not be read. */
    private Set<Long> scanExisting(World world) {
        Set<Long> keys = new HashSet<>();
        try {
            LongList saved = world.getChunkStore().getLoader().getIndexes();
            // The saved indexes are copied into a fresh, mutable set, because the caller adds
            // loaded chunks to it.
            for (int i = 0; i < saved.size(); i++) keys.add(saved.getLong(i));
            return keys;
        } catch (Exception e) {
            log(Level.WARNING, "Could not list saved chunks: " + e);
            // Null tells run to keep its previous set and skip pruning.
            return null;
        }
    }

    /**
     * @return how many chunks actually received colours. Chunks the generator could not draw are
     *     remembered in {@link #failedAt} instead, so they are not asked for again every interval.
     */
    private int draw(World world, IWorldMap generator, int imageSize, List<Long> batch, long now) throws Exception {
        // The batch is copied into the fastutil set that generate takes.
        LongOpenHashSet keys = new LongOpenHashSet(batch.size());
        for (long key : batch) keys.add(key);
        // Blocks up to BATCH_TIMEOUT_S. A timeout or failure propagates to run's catch.
        WorldMap result = generator.generate(world, imageSize, imageSize, keys).get(BATCH_TIMEOUT_S, TimeUnit.SECONDS);

        int drawn = 0;
        for (long key : batch) {
            // A null result or a chunk absent from it counts as a failure for that chunk.
            MapImage image = result != null ? result.getChunks().get(key) : null;
            int[] pixels = image == null ? null : MapImageDecoder.toChunkPixels(
                    image.width, image.height, image.palette, image.bitsPerIndex, image.packedIndices);
            // No image, or a decoder result of null, records the failure time that plan filtering
            // checks.
            if (pixels == null) {
                failedAt.put(key, now);
                continue;
            }
            // Success clears any earlier failure, so the map entry does not linger.
            failedAt.remove(key);
            // Overwriting an existing chunk counts as a re-draw: the previous image is gone either way.
            raster.put(ChunkRaster.keyX(key), ChunkRaster.keyZ(key), pixels, now);
            drawn++;
        }
        return drawn;
    }

    private void save(Path file, String worldKey) {
        try {
            raster.save(file, worldKey);
        } catch (Exception e) {
            // Losing the cache costs a re-render, not correctness — but say so, or it is silent.
            log(Level.WARNING, "Could not save the map cache: " + e);
        }
    }

    /** Sleeps, and reports false if the service has been asked to stop. */
    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            // Returning running lets a stop that arrives without interrupting the sleep still end
            // the loop afterwards.
            return running;
        } catch (InterruptedException e) {
            // Interruption means stop was called; the loop exits, so the flag is not set again.
            return false;
        }
    }
}

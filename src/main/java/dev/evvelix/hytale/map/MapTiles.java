/*
 * Turns the shared chunk raster into PNG tiles for a web map, with two independent paths.
 * tileBase64 uses MapGeometry for block positions and returns base64 text. pyramidTilePng uses a
 * MapPyramid.Frame and returns raw bytes. Each path first asks the raster whether any drawn chunk
 * falls under the tile, then samples one raster pixel per image pixel and encodes the result. Each
 * has its own LRU cache, emptied wholesale whenever the raster's revision number changes. Cache
 * checks and stores are locked on the cache, but rendering runs outside the lock.
 */
package dev.evvelix.hytale.map;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves square RGBA tiles over the live {@link ChunkRaster}, for Evvelix's web map.
 *
 * <p>Two tile layouts are offered: fixed {@value #SIZE}-pixel tiles addressed by
 * {@link MapGeometry}, and {@value MapPyramid#TILE_SIZE}-pixel tiles cut from a
 * {@link MapPyramid.Frame}. Both are cached per raster revision.
 */
public final class MapTiles {

    /** Edge length of one tile image, in pixels. */
    private static final int SIZE = MapGeometry.TILE_PIXELS;

    /** A fully transparent {@link #SIZE}-pixel image: what an undiscovered tile shows. */
    public static final String EMPTY_TILE_BASE64 =
            Base64.getEncoder().encodeToString(PngEncoder.encodeRgba(SIZE, SIZE, new int[SIZE * SIZE]));
    /** A fully transparent pyramid tile. */
    private static final byte[] EMPTY_PYRAMID_TILE = PngEncoder.encodeRgba(MapPyramid.TILE_SIZE,
            MapPyramid.TILE_SIZE, new int[MapPyramid.TILE_SIZE * MapPyramid.TILE_SIZE]);

    /**
     * The raster is passed in and only read here, through anyIn, pixelAt and revision.
     */
    private final ChunkRaster raster;
    /**
     * One bound shared by both caches, in entries.
     */
    private final int capacity;
    /**
     * Keys are "zoom/x/y" and values are base64 PNG text. The map is access-ordered, so get moves
     * an entry to the young end.
     */
    private final Map<String, String> cache;
    /** Rebuilds the cache when the underlying map changes, so tiles never render stale. */
    private long cacheRevision = -1;
    /**
     * Keys combine the frame with the tile indexes; values are PNG bytes.
     */
    private final Map<String, byte[]> pyramidCache;
    /** Raster revision the pyramid cache was filled at. */
    private long pyramidRevision = -1;

    public MapTiles(ChunkRaster raster, int capacity) {
        this.raster = raster;
        this.capacity = capacity;
        // Initial capacity is twice the bound, so with load factor 0.75 the table never needs to
        // grow before eviction keeps it at capacity entries. The third argument, true, selects
        // access order.
        cache = new LinkedHashMap<String, String>(capacity * 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // Checked after each put: once size passes capacity, the least recently used entry
                // is dropped. With 512, the 513th entry evicts one.
                return size() > MapTiles.this.capacity;
            }
        };
        pyramidCache = new LinkedHashMap<String, byte[]>(capacity * 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                return size() > MapTiles.this.capacity;
            }
        };
    }

    /** Whether the tile covers at least one mapped chunk — i.e. it is worth sending. */
    public boolean hasData(int zoom, int x, int y) {
        // The tile's minimum block on each axis is turned into a chunk range {min, max} at this
        // zoom. The raster then reports whether any drawn chunk lies in that rectangle.
        int[] cx = MapGeometry.chunkRange(MapGeometry.tileMinX(zoom, x), zoom);
        int[] cz = MapGeometry.chunkRange(MapGeometry.tileMinZ(zoom, y), zoom);
        return raster.anyIn(cx[0], cx[1], cz[0], cz[1]);
    }

    /** The tile's pixels as {@code 0xRRGGBBAA}. */
    public int[] renderRgba(int zoom, int x, int y) {
        int[] px = new int[SIZE * SIZE];
        for (int row = 0; row < SIZE; row++) {
            // Block z depends only on the row, so it is computed once per row.
            long bz = MapGeometry.pixelBlockZ(zoom, y, row);
            for (int col = 0; col < SIZE; col++) {
                long bx = MapGeometry.pixelBlockX(zoom, x, col);
                px[row * SIZE + col] = raster.pixelAt(bx, bz);
            }
        }
        return px;
    }

    /**
     * PNG bytes, base64. Tiles with data are cached — {@code zoom + x + y} is already a complete
     * cache key here, since a tile's origin is fixed by its indexes. Empty tiles return the shared
     * placeholder and are <em>not</em> cached, so newly mapped terrain shows up once it is drawn.
     */
    public String tileBase64(int zoom, int x, int y) {
        String key = zoom + "/" + x + "/" + y;
        // The revision is read once, and that same value drives both the invalidation below and
        // the store check after rendering.
        long revision = raster.revision();
        synchronized (cache) {
            // Any change to the raster clears every cached tile, not just the affected ones. The
            // initial -1 forces a reset on first use.
            if (cacheRevision != revision) {
                cache.clear();
                cacheRevision = revision;
            }
            String hit = cache.get(key);
            if (hit != null) return hit;
        }
        // Rendering and encoding happen outside the lock, so other callers are not blocked. Two
        // callers may render the same tile; both produce the same bytes for one revision.
        if (!hasData(zoom, x, y)) return EMPTY_TILE_BASE64;

        String png = Base64.getEncoder().encodeToString(PngEncoder.encodeRgba(SIZE, SIZE, renderRgba(zoom, x, y)));
        synchronized (cache) {
            // Only store it if the map has not moved on, or the tile is dropped at once as stale.
            if (cacheRevision == revision) cache.put(key, png);
        }
        return png;
    }

    /** Whether the pyramid tile covers at least one mapped chunk. */
    public boolean hasData(MapPyramid.Frame frame, int zoom, int x, int y) {
        int span = frame.span(zoom);
        // Offsets are computed in long. Example: minX -992 at zoom 4 (span 128) with x = 3 gives
        // x0 = -608 and last block -481.
        long x0 = frame.minX() + (long) x * span;
        long z0 = frame.minZ() + (long) y * span;
        // The last block is x0 + span - 1 because tiles are half-open, which keeps a chunk on the
        // next tile's edge out of this query.
        return raster.anyIn(MapGeometry.chunkOf(x0), MapGeometry.chunkOf(x0 + span - 1),
                MapGeometry.chunkOf(z0), MapGeometry.chunkOf(z0 + span - 1));
    }

    /** The pyramid tile's pixels as {@code 0xRRGGBBAA}. */
    public int[] renderPyramidRgba(MapPyramid.Frame frame, int zoom, int x, int y) {
        int n = MapPyramid.TILE_SIZE;
        int[] px = new int[n * n];
        // Block x depends only on the column, so the 256 column positions are computed once
        // instead of 65,536 times.
        long[] columns = new long[n];
        for (int col = 0; col < n; col++) {
            columns[col] = frame.blockX(zoom, x, col);
        }
        for (int row = 0; row < n; row++) {
            long bz = frame.blockZ(zoom, y, row);
            for (int col = 0; col < n; col++) {
                px[row * n + col] = raster.pixelAt(columns[col], bz);
            }
        }
        return px;
    }

    /** PNG bytes of a pyramid tile; empty tiles are cached too, as the shared placeholder. */
    public byte[] pyramidTilePng(MapPyramid.Frame frame, int zoom, int x, int y) {
        // The key includes the frame record's string, which lists minX, minZ, size and maxZoom.
        // Tiles cut from an outgrown frame are therefore never returned for the new frame.
        String key = frame + "/" + zoom + "/" + x + "/" + y;
        long revision = raster.revision();
        synchronized (pyramidCache) {
            if (pyramidRevision != revision) {
                pyramidCache.clear();
                pyramidRevision = revision;
            }
            byte[] hit = pyramidCache.get(key);
            if (hit != null) return hit;
        }
        // Unlike tileBase64, the empty placeholder is cached here too. A raster revision change
        // clears it with everything else, so newly drawn terrain still shows.
        byte[] png = hasData(frame, zoom, x, y)
                ? PngEncoder.encodeRgba(MapPyramid.TILE_SIZE, MapPyramid.TILE_SIZE, renderPyramidRgba(frame, zoom, x, y))
                : EMPTY_PYRAMID_TILE;
        synchronized (pyramidCache) {
            if (pyramidRevision == revision) pyramidCache.put(key, png);
        }
        // Cached arrays and the shared empty array are handed to every caller as they are, not
        // copied.
        return png;
    }
}

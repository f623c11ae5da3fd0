/*
 * Maps a dimension's discovered chunk area onto a square, block-aligned frame and describes the
 * tile pyramid cut from it. frameFor turns inclusive chunk bounds into half-open block bounds. It
 * keeps the previous frame while those bounds still fit inside it; otherwise it doubles a
 * power-of-two side until the extent fits, centres the area and snaps the origin to a 32-block
 * boundary. frameOf derives the deepest zoom from the side. Frame then converts tile indexes and
 * pixel offsets into block coordinates for rendering. dimensionId and declaration turn a world
 * name and a frame into the id and descriptive map a tiled web map consumes.
 */
package dev.evvelix.hytale.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The world-anchored tile pyramid: a square frame of blocks, split into {@value #TILE_SIZE}-pixel
 * tiles at every zoom level.
 *
 * <p>A dimension's {@linkplain Frame frame} is kept as long as everything discovered still fits
 * it; only when the discovered area outgrows it is a larger frame built.
 */
public final class MapPyramid {

    /** Edge length of one pyramid tile, in pixels. */
    public static final int TILE_SIZE = 256;

    /** Smallest square side, in blocks. */
    public static final int MIN_SIDE = TILE_SIZE * 8;
    /**
     * 256 × 16,384 = 4,194,304 blocks. frameFor stops doubling here, which gives maxZoom 15,
     * against maxZoom 4 for MIN_SIDE (2,048 blocks).
     */
    public static final int MAX_SIDE = TILE_SIZE * 16_384;
    /**
     * Used only as the last check in dimensionId: an ASCII letter or digit, then up to 63 letters,
     * digits, '_', '.', ':' or '-', so an id is 1 to 64 characters.
     */
    private static final Pattern DIMENSION_ID = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.:-]{0,63}$");

    /**
     * A block-aligned square map frame.
     * Block ranges use half-open horizontal bounds: min inclusive, max exclusive.
     */
    public record Frame(int minX, int minZ, int size, int maxZoom) {

        /**
         * Exclusive edge computed in int arithmetic, e.g. minX -1024 and size 2048 give 1024, so
         * the last block inside is 1023.
         */
        public int maxX() { return minX + size; }

        public int maxZ() { return minZ + size; }

        /** One tile's edge length at {@code zoom}, in blocks. */
        public int span(int zoom) { return size >> zoom; }

        /** The {@code (zoom, x, y)} is inside this frame's tile grid. */
        public boolean isValidTile(int zoom, int x, int y) {
            // Zoom runs from 0 to maxZoom inclusive.
            if (zoom < 0 || zoom > maxZoom) return false;
            // At zoom z the grid is 2^z by 2^z tiles, each span(z) blocks wide, so every zoom
            // level covers exactly size blocks per axis.
            int tiles = 1 << zoom;
            return x >= 0 && y >= 0 && x < tiles && y < tiles;
        }

        /** Block x at tile {@code (zoom, x)} pixel column {@code px} (0..TILE_SIZE-1). Arithmetic is
         * widened to long. */
        public long blockX(int zoom, int x, int px) {
            int span = span(zoom);
            // The multiply comes before the divide so fractional block steps are not lost. Size
            // 2048, zoom 0: span 2048 and px 100 give 100×2048/256 = 800 blocks past minX. At zoom
            // 4, span is 128, so px 100 gives 50 and each block fills two pixels.
            return minX + (long) x * span + ((long) px * span) / TILE_SIZE;
        }

        /**
         * Same mapping as blockX, along z, using tile row y and pixel row py.
         */
        public long blockZ(int zoom, int y, int py) {
            int span = span(zoom);
            return minZ + (long) y * span + ((long) py * span) / TILE_SIZE;
        }

        public boolean contains(long blockX, long blockZ) {
            // Half-open on both axes: minX and minZ are inside, maxX() and maxZ() are not.
            return blockX >= minX && blockX < maxX() && blockZ >= minZ && blockZ < maxZ();
        }
    }

    private MapPyramid() {}

    /** Origin on a chunk boundary with room around it. */
    public static Frame defaultFrame() {
        // With side 2048 this covers blocks -1024..1023 on both axes, centred on the origin, at
        // maxZoom 4.
        return frameOf(-1024, -1024, MIN_SIDE);
    }

    /**
     * Builds the frame for a cumulative chunk bounds set, returning {@code previous}
     * unchanged when what is already discovered still fits it.
     */
    public static Frame frameFor(int[] bounds, Frame previous) {
        // Without bounds, an existing frame is kept; otherwise the default one is built.
        if (bounds == null) return previous != null ? previous : defaultFrame();
        // Bounds are inclusive chunk coordinates {minCx, maxCx, minCz, maxCz}, turned into
        // half-open block ranges. For example, {-3, 4, 0, 0} gives x -96..160 and z 0..32.
        long minBx = (long) bounds[0] * MapGeometry.CHUNK_SIZE;
        long maxBx = (bounds[1] + 1L) * MapGeometry.CHUNK_SIZE;
        long minBz = (long) bounds[2] * MapGeometry.CHUNK_SIZE;
        long maxBz = (bounds[3] + 1L) * MapGeometry.CHUNK_SIZE;
        // Keeping the old frame while the area fits keeps every tile address stable, so cached and
        // already served tiles stay valid.
        if (previous != null
                && minBx >= previous.minX() && minBz >= previous.minZ()
                && maxBx <= previous.maxX() && maxBz <= previous.maxZ()) {
            return previous;
        }
        // The square must cover the wider of the two axes.
        long extent = Math.max(maxBx - minBx, maxBz - minBz);
        // Doubling from 2048 keeps side a power-of-two multiple of TILE_SIZE, which frameOf relies
        // on. For example, an extent of 5,000 gives 2048 → 4096 → 8192.
        long side = MIN_SIDE;
        while (side < extent && side < MAX_SIDE) side *= 2;
        // Centre the discovered extent, then snap the origin down to a 32-block chunk boundary.
        long padX = (side - (maxBx - minBx)) / 2;
        // Example: side 2048 with x width 256 gives padX 896 and ox = -96 - 896 = -992; z width 32
        // gives padZ 1008, floored to 992, so oz = -992. If the extent exceeds MAX_SIDE, the pad
        // is negative and is clamped to 0, so the origin is the discovered minimum.
        long padZ = (side - (maxBz - minBz)) / 2;
        long ox = minBx - Math.floorDiv(Math.max(0L, padX), MapGeometry.CHUNK_SIZE) * MapGeometry.CHUNK_SIZE;
        long oz = minBz - Math.floorDiv(Math.max(0L, padZ), MapGeometry.CHUNK_SIZE) * MapGeometry.CHUNK_SIZE;
        // The cast to int holds because side never exceeds MAX_SIDE.
        return frameOf(clampInt(ox), clampInt(oz), (int) side);
    }

    private static Frame frameOf(int minX, int minZ, int side) {
        // MIN_SIDE gives factor 8, which has 3 trailing zeros, so maxZoom is 4. At maxZoom, span
        // is side / (2 × factor) = 128 blocks, i.e. two pixels per block for any side.
        int factor = side / TILE_SIZE;
        // factor is a power of two, so maxZoom = log2(factor) + 1.
        int maxZoom = Integer.numberOfTrailingZeros(factor) + 1;
        return new Frame(minX, minZ, side, maxZoom);
    }

    private static int clampInt(long v) {
        // Limits the origin to [-2^30, 2^30 - 1].
        return (int) Math.max(-(1L << 30), Math.min((1L << 30) - 1, v));
    }

    /** A dimension id derived from the world name, or "default" when none can be made. */
    public static String dimensionId(String worldName) {
        if (worldName == null || worldName.isBlank()) return "default";
        // The name is trimmed, and every character outside the allowed set, including spaces and
        // non-ASCII letters, becomes '_'. For example, "My World" becomes "My_World".
        String id = worldName.trim().replaceAll("[^A-Za-z0-9_.:-]", "_");
        // The trimmed non-blank name is never empty, so charAt(0) exists. A leading
        // non-alphanumeric character gets a "w" prefix, e.g. "_foo" becomes "w_foo".
        if (!Character.isLetterOrDigit(id.charAt(0)) || id.charAt(0) > 0x7f) id = "w" + id;
        // Truncation happens after the prefix, so the result fits the 64-character limit.
        if (id.length() > 64) id = id.substring(0, 64);
        return DIMENSION_ID.matcher(id).matches() ? id : "default";
    }

    /** The dimension declaration for this frame. */
    public static Map<String, Object> declaration(String id, String name, Frame frame) {
        // The LinkedHashMap keeps the top-level keys in insertion order. The nested Map.of maps
        // are immutable and have no fixed iteration order.
        Map<String, Object> dim = new LinkedHashMap<>();
        dim.put("id", id);
        // A missing or blank display name falls back to the id.
        dim.put("name", name != null && !name.isBlank() ? name : id);
        dim.put("axes", Map.of(
                "horizontal", Map.of("field", "x", "direction", "right"),
                "vertical", Map.of("field", "z", "direction", "down")));
        // These bounds are half-open, like Frame: max is maxX()/maxZ(), one past the last block.
        dim.put("bounds", Map.of(
                "horizontal", Map.of("min", frame.minX(), "max", frame.maxX()),
                "vertical", Map.of("min", frame.minZ(), "max", frame.maxZ())));
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("type", "tiled");
        source.put("tileSize", TILE_SIZE);
        source.put("minZoom", 0);
        // Zoom 0..maxZoom matches exactly the range Frame.isValidTile accepts.
        source.put("maxZoom", frame.maxZoom());
        dim.put("source", source);
        return dim;
    }
}

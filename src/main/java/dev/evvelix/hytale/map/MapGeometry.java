/*
 * Fixed constants and pure arithmetic that relate zoom levels, tiles, pixels, chunks and block
 * coordinates. A tile is always 128 pixels wide, and each zoom step below 4 doubles the blocks per
 * pixel, so tileBlocks and blocksPerPixel drive every other conversion. Tile rows grow with Z,
 * while pixel rows inside a tile run downward from high Z; pixelBlockZ and locate invert each
 * other on this point.
 */
package dev.evvelix.hytale.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fixed zoom-pyramid arithmetic shared by all map surfaces.
 *
 * Everything here is pure math and constants — no game types, no I/O.
 *
 * Pixel orientation: pixel column 0 is the LOW block X, and pixel row 0 (the top of a
 * tile) is the HIGH block Z.
 */
public final class MapGeometry {

    /** Pixels per tile edge at every zoom 0..4. */
    public static final int TILE_PIXELS = 128;
    /** Top zoom; one block per pixel. */
    public static final int MAX_ZOOM = 4;
    /** Blocks per chunk edge. */
    public static final int CHUNK_SIZE = 32;
    /** World height in blocks. */
    public static final int WORLD_HEIGHT = 320;

    /** Floor for the overview extent: at least ±2048 out from the world origin. */
    public static final int MIN_EXTENT = 4096;

    private MapGeometry() {}

    public static boolean isValidZoom(int zoom) {
        return zoom >= 0 && zoom <= MAX_ZOOM;
    }

    /** Blocks per tile edge at {@code zoom}: 2048 at zoom 0 halving per level to 128 at zoom 4. */
    public static int tileBlocks(int zoom) {
        // 128 shifted left by 4 - zoom; for example, zoom 2 gives 128 << 2 = 512 blocks.
        return TILE_PIXELS << (MAX_ZOOM - zoom);
    }

    /** Blocks per pixel at {@code zoom}: 16, 8, 4, 2, 1 from zoom 0 to 4. */
    public static int blocksPerPixel(int zoom) {
        return 1 << (MAX_ZOOM - zoom);
    }

    /** Lowest block X covered by tile column {@code x}. */
    public static long tileMinX(int zoom, int x) {
        // Multiplies in long so large tile indexes at zoom 0 cannot overflow an int.
        return (long) x * tileBlocks(zoom);
    }

    /** Lowest block Z covered by tile row {@code y}. */
    public static long tileMinZ(int zoom, int y) {
        return (long) y * tileBlocks(zoom);
    }

    /** Lowest block X (left edge) of pixel column {@code px} within tile {@code x}. */
    public static long pixelBlockX(int zoom, int x, int px) {
        return tileMinX(zoom, x) + (long) px * blocksPerPixel(zoom);
    }

    /** Lowest block Z of pixel row {@code py} within tile {@code y}; row 0 is the tile's high-Z edge. */
    public static long pixelBlockZ(int zoom, int y, int py) {
        // Counts back from the tile's top Z edge: at zoom 4 in tile y = 0, row 0 covers block 127
        // and row 127 covers block 0.
        return tileMinZ(zoom, y) + tileBlocks(zoom) - (long) (py + 1) * blocksPerPixel(zoom);
    }

    /**
     * Pixel address of a world block position. Returns {@code {tileX, tileY, px, py}}:
     * tile columns count up with +X and tile rows count up with +Z. Pixels clamp to the
     * tile; the row is top-down, so high Z lands in the top row.
     */
    public static int[] locate(int zoom, double blockX, double blockZ) {
        int size = tileBlocks(zoom);
        int bpp = blocksPerPixel(zoom);
        // Floor rather than truncation puts negative positions in the tile below zero: blockX -1
        // at zoom 4 is tile -1, px 127.
        int tileX = (int) Math.floor(blockX / size);
        int tileY = (int) Math.floor(blockZ / size);
        int px = (int) Math.floor((blockX - (double) tileX * size) / bpp);
        int pyFromBottom = (int) Math.floor((blockZ - (double) tileY * size) / bpp);
        // Flips the row so high Z sits at the top; block Z 0 at zoom 4 gives pyFromBottom 0 and py
        // 127.
        int py = (TILE_PIXELS - 1) - pyFromBottom;
        return new int[] { tileX, tileY, Math.min(px, TILE_PIXELS - 1), Math.max(0, Math.min(py, TILE_PIXELS - 1)) };
    }

    /** Chunk coordinate containing the given block coordinate (floor division). */
    public static int chunkOf(long block) {
        return (int) Math.floorDiv(block, CHUNK_SIZE);
    }

    /** Inclusive chunk-coordinate range {@code [first, last]} a tile at {@code zoom} spans on one axis. */
    public static int[] chunkRange(long minBlock, int zoom) {
        // The last block is minBlock + tileBlocks - 1, so a zoom-4 tile starting at block 0 spans
        // chunks 0 through 3.
        return new int[] { chunkOf(minBlock), chunkOf(minBlock + tileBlocks(zoom) - 1) };
    }

    /**
     * Overview extent in blocks: at least {@link #MIN_EXTENT}, and twice the farthest
     * rastered block (the map is centered on (0,0)), rounded up to whole zoom-0 tiles.
     * Capped at {@code 2^26}.
     */
    public static int extentFor(int maxAbsBlock) {
        // Example: maxAbsBlock 3000 needs 6000, which rounds up to three zoom-0 tiles of 2048, or
        // 6144; an empty world gets 4096.
        long needed = Math.max(MIN_EXTENT, 2L * Math.max(0, maxAbsBlock));
        long step = tileBlocks(0);
        long rounded = ((needed + step - 1) / step) * step;
        // The cap keeps the result within range for the int cast.
        return (int) Math.min(rounded, 1L << 26);
    }

    /**
     * The {@code map/info} wire shape. {@code mapSizeX}/{@code mapSizeZ} are the
     * symmetric extent; the {@code axes} block gives X = horizontal/right and
     * Z = vertical/down.
     */
    public static Map<String, Object> mapInfo(boolean enabled, int extent) {
        // LinkedHashMap keeps the keys in insertion order when the map is iterated.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("enabled", enabled);
        info.put("mapBlockSize", TILE_PIXELS);
        info.put("maxZoom", MAX_ZOOM);
        info.put("mapSizeX", extent);
        // mapSizeY is the fixed world height and does not depend on the extent.
        info.put("mapSizeY", WORLD_HEIGHT);
        info.put("mapSizeZ", extent);
        info.put("axes", Map.of(
                "horizontal", Map.of("field", "x", "direction", "right"),
                "vertical", Map.of("field", "z", "direction", "down")));
        return info;
    }
}

/*
 * Job 5 and the raster's rules: the map cache file's round trip and what it refuses, negative
 * chunk coordinates, bounds and retainOnly.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkRasterTest {

    /**
     * One chunk's worth of pixels, all the same colour, for chunks whose content only has to
     * compare equal.
     */
    private static int[] filled(int colour) {
        int[] pixels = new int[ChunkRaster.CELLS];
        Arrays.fill(pixels, colour);
        return pixels;
    }

    @Test
    void savedRasterLoadsBackOnlyForItsWorldAndOnlyWhole(@TempDir Path dir) throws IOException {
        ChunkRaster raster = new ChunkRaster();
        // Negative coordinates on different axes check that the key round-trips through the file
        // for both signs.
        raster.put(-3, 7, filled(0x102030FF), 99);
        raster.put(2, -1, filled(0x405060FF), 99);
        Path file = dir.resolve("worldmap.bin");
        raster.save(file, "world-1");
        // A save clears the dirty flag, so an unchanged raster is not written again.
        assertFalse(raster.isDirty());

        ChunkRaster loaded = new ChunkRaster();
        assertEquals(2, loaded.load(file, "world-1"));
        assertArrayEquals(filled(0x102030FF), loaded.get(-3, 7).pixels());
        // The saved time of 99 is not restored: every loaded chunk comes back with renderedAt 0.
        assertEquals(0, loaded.get(-3, 7).renderedAt());
        // The file names the world it was saved for, and load returns -1 for any other world
        // instead of a chunk count.
        assertEquals(-1, new ChunkRaster().load(file, "world-2"));

        byte[] bytes = Files.readAllBytes(file);
        // A file cut in half must fail as a whole: load returns -1 and leaves no partly read
        // chunks in the raster.
        Files.write(file, Arrays.copyOf(bytes, bytes.length / 2));
        ChunkRaster corrupt = new ChunkRaster();
        assertEquals(-1, corrupt.load(file, "world-1"));
        assertEquals(0, corrupt.size());
    }

    @Test
    void negativeCoordinatesFindTheirChunkAndCell() {
        long key = ChunkRaster.key(1, -1);
        // x fills the high 32 bits and z the low 32 bits as an unsigned value, so z -1 becomes
        // 0xFFFFFFFF and x 1 becomes 0x00000001.
        assertEquals(0x00000001FFFFFFFFL, key);
        assertEquals(1, ChunkRaster.keyX(key));
        assertEquals(-1, ChunkRaster.keyZ(key));

        ChunkRaster raster = new ChunkRaster();
        int[] pixels = new int[ChunkRaster.CELLS];
        // Cells are stored row by row, z times 32 plus x. Block x -2 lies in chunk -1 (blocks
        // -32..-1) at local 30, and block z -1 at local 31.
        pixels[31 * 32 + 30] = 7; // local (30, 31)
        raster.put(-1, -1, pixels, 0);
        assertEquals(7, raster.pixelAt(-2, -1));
        // Block -33 falls in chunk -2, which is not stored, so pixelAt gives 0.
        assertEquals(0, raster.pixelAt(-33, -1));
    }

    @Test
    void boundsAndRetainOnlyFollowTheStoredChunks() {
        ChunkRaster raster = new ChunkRaster();
        assertNull(raster.bounds());
        raster.put(-2, 3, filled(1), 0);
        raster.put(4, -1, filled(1), 0);
        // Bounds are in chunk coordinates in the order minX, maxX, minZ, maxZ, and null while no
        // chunk is stored.
        assertArrayEquals(new int[] { -2, 4, -1, 3 }, raster.bounds());
        assertEquals(160, raster.maxAbsBlock()); // chunk 4 ends at block 160

        long revision = raster.revision();
        Set<Long> keep = Set.of(ChunkRaster.key(-2, 3));
        // retainOnly returns how many chunks it removed; the second call removes none and leaves
        // the revision alone, so it rises once only.
        assertEquals(1, raster.retainOnly(keep));
        assertEquals(0, raster.retainOnly(keep));
        assertEquals(revision + 1, raster.revision());
        assertArrayEquals(new int[] { -2, -2, 3, 3 }, raster.bounds());
    }
}

/*
 * The map arithmetic: locate against the pixel's block, the overview extent and map info, a
 * pyramid frame kept while the area fits and grown once it does not, and dimension ids.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MapGeometryTest {

    @Test
    void locateFindsThePixelWhoseBlocksHoldThePosition() {
        // Every zoom is tried with blocks on both sides of zero and on both sides of a 128
        // boundary.
        for (int zoom = 0; zoom <= MapGeometry.MAX_ZOOM; zoom++) {
            int bpp = MapGeometry.blocksPerPixel(zoom);
            for (int block : new int[] { -2049, -1, 0, 127, 128, 3000 }) {
                // locate gives four values: the first and third feed pixelBlockX and the second
                // and fourth feed pixelBlockZ, which give the first block of that pixel.
                int[] at = MapGeometry.locate(zoom, block, block);
                long x = MapGeometry.pixelBlockX(zoom, at[0], at[2]);
                long z = MapGeometry.pixelBlockZ(zoom, at[1], at[3]);
                // A pixel spans bpp blocks from its first block, so the block must lie in that
                // half-open range.
                assertTrue(x <= block && block < x + bpp, "x at zoom " + zoom + ", block " + block);
                assertTrue(z <= block && block < z + bpp, "z at zoom " + zoom + ", block " + block);
            }
        }
    }

    @Test
    void extentCoversTwiceTheFarthestBlockInWholeTiles() {
        // 0 still gets 4096; 3000 doubled is 6000, rounded up to 6144; Integer.MAX_VALUE is held
        // at 1 << 26 without overflowing.
        assertEquals(4096, MapGeometry.extentFor(0));
        assertEquals(6144, MapGeometry.extentFor(3000));
        assertEquals(1 << 26, MapGeometry.extentFor(Integer.MAX_VALUE));
        // mapInfo hands the extent back unchanged as mapSizeZ.
        assertEquals(6144, MapGeometry.mapInfo(true, 6144).get("mapSizeZ"));
    }

    @Test
    void frameIsKeptWhileTheAreaFitsAndGrownOnceItDoesNot() {
        // Chunks -1..0 on both axes are blocks -32..31, which get the smallest frame: origin
        // -1024, 2048 blocks a side, top zoom 4.
        MapPyramid.Frame frame = MapPyramid.frameFor(new int[] { -1, 0, -1, 0 }, null);
        assertEquals(new MapPyramid.Frame(-1024, -1024, 2048, 4), frame);
        // Chunks -32..31 are blocks -1024..1023, exactly the frame, so the same frame object comes
        // back.
        assertSame(frame, MapPyramid.frameFor(new int[] { -32, 31, -32, 31 }, frame));
        // Chunk 32 reaches block 1055, past the frame, so the size doubles to 4096 with one more
        // zoom and the frame still covers -1024 through 1055.
        MapPyramid.Frame grown = MapPyramid.frameFor(new int[] { -32, 32, 0, 0 }, frame);
        assertEquals(4096, grown.size());
        assertEquals(5, grown.maxZoom());
        assertTrue(grown.contains(-1024, 0) && grown.contains(1055, 0));
    }

    @Test
    void dimensionIdsAreSafeNamesOfTheWorld() {
        // Names are trimmed with spaces turned to underscores; a leading underscore gets a "w" in
        // front, a blank name gives "default", and long names are cut to 64 characters.
        assertEquals("My_World", MapPyramid.dimensionId(" My World "));
        assertEquals("w_foo", MapPyramid.dimensionId("_foo"));
        assertEquals("default", MapPyramid.dimensionId(" "));
        assertEquals(64, MapPyramid.dimensionId("a".repeat(70)).length());
    }
}

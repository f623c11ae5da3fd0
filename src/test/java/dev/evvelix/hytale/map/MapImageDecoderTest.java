/*
 * The decoder's rules: indices packed LSB-first across byte boundaries, images that do not hold
 * together, and the per-channel average over each block's patch of pixels.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MapImageDecoderTest {

    @Test
    void readsIndicesAcrossByteBoundaries() {
        // 5-bit values 1, 2, 3, 31 packed LSB-first.
        byte[] packed = { 0x41, (byte) 0x8C, 0x0F };
        assertEquals(1, MapImageDecoder.readIndex(packed, 5, 0));
        assertEquals(2, MapImageDecoder.readIndex(packed, 5, 1));
        assertEquals(3, MapImageDecoder.readIndex(packed, 5, 2));
        assertEquals(31, MapImageDecoder.readIndex(packed, 5, 3));
    }

    @Test
    void imagesThatDoNotHoldTogetherGiveNull() {
        byte[] ones = new byte[128];
        Arrays.fill(ones, (byte) 0xFF);
        assertNull(MapImageDecoder.toChunkPixels(32, 32, new int[] { 1 }, 1, ones)); // index past the palette
        assertNull(MapImageDecoder.toChunkPixels(32, 32, new int[] { 1, 2 }, 1, new byte[127])); // short data
    }

    @Test
    void averagesEachChannelOverABlocksPatch() {
        // 64×64 pixels: each block is a 2×2 patch, and only pixel (0, 0) has colour 1.
        byte[] data = new byte[64 * 64 / 8];
        data[0] = 1;
        int[] pixels = MapImageDecoder.toChunkPixels(64, 64, new int[] { 0, 0xFF8040FF }, 1, data);
        assertEquals(0x3F20103F, pixels[0]);
        assertEquals(0, pixels[1]);
    }
}

/*
 * Turns a palette-indexed chunk image of any size into the 32×32 per-block color array that the
 * raster stores. readIndex extracts one packed palette index from an LSB-first bit stream, and
 * toChunkPixels maps each block to a rectangle of image pixels and averages each color channel
 * over it. Inputs are checked first, and any inconsistent size or out-of-range index returns null
 * rather than a partial array.
 */
package dev.evvelix.hytale.map;

/**
 * Decodes chunk column images into one average color per block.
 *
 * A chunk column comes as {@code width × height} pixels with a palette of colors;
 * pixel {@code i} is the palette entry selected by the {@code bitsPerIndex}-bit field
 * at bit offset {@code i * bitsPerIndex} in {@code data} (values packed LSB-first into
 * consecutive bytes; a value may span byte boundaries).
 *
 * Kept free of any game type so the logic is unit-testable.
 */
public final class MapImageDecoder {
    private MapImageDecoder() {}

    /**
     * Read the {@code index}th {@code bits}-bit unsigned value from a packed buffer
     * (LSB-first, consecutive bytes).
     */
    static int readIndex(byte[] packed, int bits, int index) {
        // Example: with 5 bits, index 3 starts at bit 15, which is byte 1 at offset 7; the first
        // pass takes 1 bit, and the next takes the remaining 4 from byte 2.
        long bitPos = (long) index * bits;
        int byteIndex = (int) (bitPos >>> 3);
        int bitOffset = (int) (bitPos & 7);
        int value = 0;
        int filled = 0;
        int remaining = bits;
        while (remaining > 0) {
            int take = Math.min(8 - bitOffset, remaining);
            // take is at most 8, so the shift that builds the mask stays small.
            int mask = (1 << take) - 1;
            int chunk = (packed[byteIndex] & 0xFF) >>> bitOffset & mask;
            // Each later byte supplies higher bits, shifted above the ones already filled.
            value |= chunk << filled;
            filled += take;
            remaining -= take;
            byteIndex++;
            bitOffset = 0;
        }
        return value;
    }

    /**
     * Decode a column image to one color per block: an {@code int[1024]}, area-averaged
     * per channel from each block's pixel patch.
     * Returns null on any structural inconsistency.
     */
    public static int[] toChunkPixels(int imageWidth, int imageHeight, int[] palette, int bitsPerIndex, byte[] data) {
        if (palette == null || data == null || palette.length == 0
                || imageWidth < 1 || imageHeight < 1 || bitsPerIndex < 1 || bitsPerIndex > 16) {
            return null;
        }
        final int blocks = MapGeometry.CHUNK_SIZE;
        // Byte count rounded up: a 16×16 image at 4 bits needs 128 bytes. The check keeps
        // readIndex from reading past the end of data.
        long requiredBytes = (((long) imageWidth * imageHeight * bitsPerIndex) + 7) / 8;
        if (data.length < requiredBytes) {
            return null;
        }
        int[] out = new int[blocks * blocks];
        for (int blockZ = 0; blockZ < blocks; blockZ++) {
            // Rows are split across the 32 blocks by integer division, and Math.max guarantees at
            // least one row, so n is never zero. Example: height 16 gives blocks 0 and 1 both row
            // 0, and block 2 row 1.
            int y0 = blockZ * imageHeight / blocks;
            int y1 = Math.max(y0 + 1, (blockZ + 1) * imageHeight / blocks);
            for (int blockX = 0; blockX < blocks; blockX++) {
                int x0 = blockX * imageWidth / blocks;
                int x1 = Math.max(x0 + 1, (blockX + 1) * imageWidth / blocks);
                long r = 0, g = 0, b = 0, a = 0;
                int n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int idx = readIndex(data, bitsPerIndex, y * imageWidth + x);
                        if (idx >= palette.length) {
                            return null;
                        }
                        int c = palette[idx];
                        // Palette colors are read as RGBA from the high byte down; each channel is
                        // averaged on its own and repacked in the same order.
                        r += c >>> 24 & 0xFF;
                        g += c >>> 16 & 0xFF;
                        b += c >>> 8 & 0xFF;
                        a += c & 0xFF;
                        n++;
                    }
                }
                out[blockZ * blocks + blockX] = (int) ((r / n << 24) | (g / n << 16) | (b / n << 8) | (a / n));
            }
        }
        return out;
    }

}

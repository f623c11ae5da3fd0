/*
 * Stand-in for the Hytale server API: one chunk's map image as the world-map generator sends it,
 * a palette of colours packed 0xRRGGBBAA and one palette index per pixel, packed LSB-first.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

/** A palette-indexed chunk image. */
public final class MapImage {

    /** Pixels per row. */
    public final int width;
    /** Rows. */
    public final int height;
    /** Colours, packed 0xRRGGBBAA. */
    public final int[] palette;
    /** Bits of one palette index. */
    public final int bitsPerIndex;
    /** Pixel {@code i}'s index at bit {@code i * bitsPerIndex}, LSB-first in consecutive bytes. */
    public final byte[] packedIndices;

    /** An image of the given size, palette and packed indices. */
    public MapImage(int width, int height, int[] palette, int bitsPerIndex, byte[] packedIndices) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.bitsPerIndex = bitsPerIndex;
        this.packedIndices = packedIndices;
    }
}

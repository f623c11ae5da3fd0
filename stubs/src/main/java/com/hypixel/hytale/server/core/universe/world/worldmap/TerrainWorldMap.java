/*
 * Stand-in for the Hytale server's world-map generator: draws each chunk from the stand-in
 * world's terrain as a palette image. The palette holds the chunk's distinct colours, packed
 * 0xRRGGBBAA, and the indices are packed LSB-first at the fewest bits that hold them.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Draws a world's map from its terrain. */
public final class TerrainWorldMap implements IWorldMap {

    @Override
    public CompletableFuture<WorldMap> generate(World world, int width, int height, LongSet chunks) {
        Map<Long, MapImage> images = new HashMap<>();
        for (long index : chunks) {
            images.put(index, draw(world, (int) (index >> 32), (int) index, width, height));
        }
        return CompletableFuture.completedFuture(new WorldMap(images));
    }

    private static MapImage draw(World world, int chunkX, int chunkZ, int width, int height) {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        int[] indices = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = world.blockColour(chunkX * 32 + x * 32 / width, chunkZ * 32 + y * 32 / height);
                indices[y * width + x] = palette.computeIfAbsent(argb << 8 | argb >>> 24, c -> palette.size());
            }
        }
        int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        byte[] packed = new byte[(indices.length * bits + 7) / 8];
        for (int i = 0; i < indices.length; i++) {
            for (int b = 0; b < bits; b++) {
                int bit = i * bits + b;
                packed[bit >>> 3] |= (byte) ((indices[i] >>> b & 1) << (bit & 7));
            }
        }
        int[] colours = palette.keySet().stream().mapToInt(Integer::intValue).toArray();
        return new MapImage(width, height, colours, bits, packed);
    }
}

/*
 * Stand-in for the Hytale server API: a batch of chunk map images a world-map generator drew.
 */
package com.hypixel.hytale.server.core.universe.world.map;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import java.util.Map;

/** Drawn chunk images by chunk index. */
public final class WorldMap {

    private final Map<Long, MapImage> chunks;

    /** A map of the given chunk images. */
    public WorldMap(Map<Long, MapImage> chunks) {
        this.chunks = chunks;
    }

    /** The images by chunk index. */
    public Map<Long, MapImage> getChunks() {
        return chunks;
    }
}

/*
 * Stand-in for the Hytale server API: a world whose terrain is an image, one pixel per block,
 * centred on block (0, 0), its top row the lowest Z. Every 32×32 cell of the image is a saved
 * chunk; no chunk is loaded and no player is on. Its world map is drawn from the terrain.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.worldmap.TerrainWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapSettings;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.awt.image.BufferedImage;

/** A world of the server. */
public final class World {

    private final String name;
    private final WorldConfig config;
    private final BufferedImage terrain;
    private final WorldMapManager mapManager =
            new WorldMapManager(new WorldMapSettings(1.0F), new TerrainWorldMap());
    private final ChunkStore chunkStore;

    /** The world {@code name} with {@code config}, whose terrain is {@code terrain}. */
    public World(String name, WorldConfig config, BufferedImage terrain) {
        this.name = name;
        this.config = config;
        this.terrain = terrain;
        LongArrayList saved = new LongArrayList();
        int minX = -terrain.getWidth() / 2;
        int minZ = -terrain.getHeight() / 2;
        for (int cx = Math.floorDiv(minX, 32); cx <= Math.floorDiv(minX + terrain.getWidth() - 1, 32); cx++) {
            for (int cz = Math.floorDiv(minZ, 32); cz <= Math.floorDiv(minZ + terrain.getHeight() - 1, 32); cz++) {
                saved.add(ChunkStore.indexOf(cx, cz));
            }
        }
        chunkStore = new ChunkStore(saved);
    }

    /** The world's name. */
    public String getName() {
        return name;
    }

    /** The world's configuration. */
    public WorldConfig getWorldConfig() {
        return config;
    }

    /** The world's map manager. */
    public WorldMapManager getWorldMapManager() {
        return mapManager;
    }

    /** The world's chunks. */
    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    /** Players in the world: none in this stand-in. */
    public int getPlayerCount() {
        return 0;
    }

    /** The colour of the top block at ({@code x}, {@code z}), 0xAARRGGBB, or 0 outside the terrain. */
    public int blockColour(int x, int z) {
        int px = x + terrain.getWidth() / 2;
        int pz = z + terrain.getHeight() / 2;
        boolean inside = px >= 0 && pz >= 0 && px < terrain.getWidth() && pz < terrain.getHeight();
        return inside ? terrain.getRGB(px, pz) : 0;
    }
}

/*
 * Stand-in for the Hytale server API: a world-map generator, which draws chunks' map images.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.concurrent.CompletableFuture;

/** Draws a world's map. */
public interface IWorldMap {

    /** Draws each of {@code chunks} as a {@code width × height} image. */
    CompletableFuture<WorldMap> generate(World world, int width, int height, LongSet chunks);
}

/*
 * Stand-in for the Hytale server API: a world's map manager, holding its map settings and its
 * generator; the generator can be switched off.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

/** A world's map. */
public final class WorldMapManager {

    private final WorldMapSettings settings;
    private volatile IWorldMap generator;

    /** A manager with {@code settings} and {@code generator}. */
    public WorldMapManager(WorldMapSettings settings, IWorldMap generator) {
        this.settings = settings;
        this.generator = generator;
    }

    /** The generator, or null while the world map is off. */
    public IWorldMap getGenerator() {
        return generator;
    }

    /** Sets the generator; null switches the world map off. */
    public void setGenerator(IWorldMap generator) {
        this.generator = generator;
    }

    /** The map settings. */
    public WorldMapSettings getWorldMapSettings() {
        return settings;
    }
}

/*
 * Stand-in for the Hytale server API: a world's map settings.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

/** How a world's map is drawn. */
public final class WorldMapSettings {

    private final float imageScale;

    /** Settings with {@code imageScale}: 1.0 draws 32 pixels a chunk edge. */
    public WorldMapSettings(float imageScale) {
        this.imageScale = imageScale;
    }

    /** The image scale. */
    public float getImageScale() {
        return imageScale;
    }
}

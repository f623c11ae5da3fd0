/*
 * Stand-in for the Hytale server API: a world's configuration, its id and seed.
 */
package com.hypixel.hytale.server.core.universe.world;

import java.util.UUID;

/** A world's configuration. */
public final class WorldConfig {

    private final UUID uuid;
    private final long seed;

    /** The configuration of the world with id {@code uuid} and {@code seed}. */
    public WorldConfig(UUID uuid, long seed) {
        this.uuid = uuid;
        this.seed = seed;
    }

    /** The world's id. */
    public UUID getUuid() {
        return uuid;
    }

    /** The world's seed. */
    public long getSeed() {
        return seed;
    }
}

/*
 * Stand-in for the Hytale server API: the server's universe, holding the default world that the
 * host sets.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

/** All worlds of the server. */
public final class Universe {

    private static final Universe INSTANCE = new Universe();

    private volatile World defaultWorld;

    private Universe() {}

    /** The server's universe. */
    public static Universe get() {
        return INSTANCE;
    }

    /** The default world, or null before one is set up. */
    public World getDefaultWorld() {
        return defaultWorld;
    }

    /** Makes {@code world} the default world (null: none). */
    public void setDefaultWorld(World world) {
        defaultWorld = world;
    }
}

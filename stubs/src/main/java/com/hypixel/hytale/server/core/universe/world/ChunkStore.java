/*
 * Stand-in for the Hytale server API: a world's chunk store, with the indexes of its loaded chunks
 * (none in this stand-in) and, through its loader, of its saved ones. A chunk index packs chunk X
 * into the high 32 bits and chunk Z into the low 32.
 */
package com.hypixel.hytale.server.core.universe.world;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/** A world's chunks. */
public final class ChunkStore {

    /** Reads the saved chunks. */
    public interface Loader {
        /** The indexes of every saved chunk. */
        LongList getIndexes();
    }

    private final Loader loader;

    /** A store whose saved chunks are {@code saved} and which has none loaded. */
    public ChunkStore(LongList saved) {
        this.loader = () -> saved;
    }

    /** The index of chunk ({@code x}, {@code z}). */
    public static long indexOf(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The indexes of the loaded chunks: none, as no player is on. */
    public LongSet getChunkIndexes() {
        return LongSets.EMPTY_SET;
    }

    /** The loader of saved chunks. */
    public Loader getLoader() {
        return loader;
    }
}

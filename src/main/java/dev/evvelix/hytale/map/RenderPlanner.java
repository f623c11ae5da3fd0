/*
 * Chooses the next chunks to draw as a list of chunk keys. First come undrawn chunks whose full
 * 3×3 neighbourhood is known, nearest to chunk (0,0) first. Then, with any budget left, drawn
 * chunks whose image is old enough are refreshed. Membership is tested with ChunkRaster.key, and
 * render age comes from ChunkRaster entries.
 */
package dev.evvelix.hytale.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Picks which chunks to (re)render so the mapped area grows as the world is explored.
 *
 * <p>Known chunks that have not been drawn yet come first; leftover budget goes to drawn, loaded
 * chunks whose image has grown older than the refresh interval.
 *
 * <p><b>Interior gating:</b> a chunk is rendered only when it and all eight neighbours are in the
 * relevant set, so chunks on the edge of the known area are left alone.
 */
public final class RenderPlanner {

    private RenderPlanner() {}

    /** Whether the chunk column and all eight neighbours are present in {@code set}. */
    public static boolean isInterior(Set<Long> set, int cx, int cz) {
        // The 3×3 block includes the chunk itself, so a chunk absent from set is never interior.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!set.contains(ChunkRaster.key(cx + dx, cz + dz))) return false;
            }
        }
        return true;
    }

    /**
     * @param existing known chunks: saved ones plus those seen loaded.
     * @param loaded chunks loaded in the live world right now.
     * @param worldIdle true when no player is online; only then are undrawn chunks outside the
     *     loaded area planned too.
     */
    public static List<Long> plan(Set<Long> existing, Set<Long> loaded, ChunkRaster raster,
                                  long nowMillis, long refreshAfterMillis, int limit, boolean worldIdle) {
        List<Long> missing = new ArrayList<>();
        for (Long key : existing) {
            int cx = ChunkRaster.keyX(key), cz = ChunkRaster.keyZ(key);
            // A raster entry means the chunk is already drawn; those go to the refresh pass
            // instead.
            if (raster.get(key) != null || !isInterior(existing, cx, cz)) continue;
            // While players are online, an undrawn chunk must also be interior to the loaded set,
            // which keeps new drawing to the loaded area.
            if (worldIdle || isInterior(loaded, cx, cz)) missing.add(key);
        }
        // Nearest to (0,0) first: the map fills outward from the origin.
        missing.sort(Comparator.comparingLong(RenderPlanner::distanceSquared));

        List<Long> out = new ArrayList<>(Math.min(limit, missing.size()));
        for (Long key : missing) {
            // With limit 64 and 70 undrawn chunks, the 64 nearest are returned and no refresh is
            // planned.
            if (out.size() >= limit) return out;
            out.add(key);
        }
        // Leftover budget refreshes loaded chunks drawn at least refreshAfterMillis ago.
        for (Long key : loaded) {
            if (out.size() >= limit) break;
            ChunkRaster.Entry e = raster.get(key);
            // With a refresh interval of 300,000 ms, a chunk drawn at time t becomes eligible from
            // t + 300,000.
            if (e != null && nowMillis - e.renderedAt() >= refreshAfterMillis
                    && isInterior(loaded, ChunkRaster.keyX(key), ChunkRaster.keyZ(key))) {
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Chunk coordinates are widened to long before squaring. List.sort is stable, so chunks at
     * equal distance keep their scan order.
     */
    private static long distanceSquared(long key) {
        long x = ChunkRaster.keyX(key), z = ChunkRaster.keyZ(key);
        return x * x + z * z;
    }
}

/*
 * The planner's rules: interior gating, the loaded area while players are on, nearest first, the
 * limit, and the refresh of old loaded chunks.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RenderPlannerTest {

    /** Chunks from..to on both axes. */
    private static Set<Long> square(int from, int to) {
        Set<Long> keys = new HashSet<>();
        for (int x = from; x <= to; x++) {
            for (int z = from; z <= to; z++) keys.add(ChunkRaster.key(x, z));
        }
        return keys;
    }

    @Test
    void plansInteriorChunksNearestFirstUpToTheLimit() {
        // Chunks -3..3 exist, but only the -2..2 square, whose chunks all have existing
        // neighbours, is planned; the outer ring is left undrawn.
        Set<Long> existing = square(-3, 3);
        // The raster is empty, so every interior chunk is new; with the last argument true the
        // loaded set puts no limit on the plan.
        assertEquals(square(-2, 2), new HashSet<>(RenderPlanner.plan(existing, Set.of(), new ChunkRaster(), 0, 1_000, 100, true)));
        // A limit of 5 keeps the centre first and then the four chunks one step from it.
        List<Long> plan = RenderPlanner.plan(existing, Set.of(), new ChunkRaster(), 0, 1_000, 5, true);
        assertEquals(ChunkRaster.key(0, 0), plan.get(0));
        assertEquals(Set.of(ChunkRaster.key(0, 0), ChunkRaster.key(1, 0), ChunkRaster.key(-1, 0),
                ChunkRaster.key(0, 1), ChunkRaster.key(0, -1)), new HashSet<>(plan));
    }

    @Test
    void whilePlayersAreOnOnlyTheLoadedInteriorIsDrawn() {
        Set<Long> existing = square(-3, 3);
        // Loaded chunks 0..2 leave (1, 1) as the only loaded chunk with all its neighbours loaded,
        // so with the last argument false only it is drawn.
        Set<Long> loaded = square(0, 2);
        assertEquals(List.of(ChunkRaster.key(1, 1)), RenderPlanner.plan(existing, loaded, new ChunkRaster(), 0, 1_000, 100, false));
        // With the last argument true the loaded set is ignored and all 25 interior chunks of the
        // existing area are planned.
        assertEquals(25, RenderPlanner.plan(existing, loaded, new ChunkRaster(), 0, 1_000, 100, true).size());
    }

    @Test
    void leftoverBudgetRefreshesLoadedChunksOnceTheyAreOld() {
        Set<Long> area = square(-1, 1);
        ChunkRaster raster = new ChunkRaster();
        // The only interior chunk of the -1..1 area is already drawn at time 500, and the refresh
        // age is 1000.
        raster.put(0, 0, new int[ChunkRaster.CELLS], 500);
        // At 1499 the chunk is 999 old and the plan stays empty; at 1500 it is exactly 1000 old
        // and is drawn again.
        assertEquals(List.of(), RenderPlanner.plan(area, area, raster, 1_499, 1_000, 10, false));
        assertEquals(List.of(ChunkRaster.key(0, 0)), RenderPlanner.plan(area, area, raster, 1_500, 1_000, 10, false));
    }
}

/*
 * Jobs 2 and 4 through the plug-in in the stand-in server: the map service's status, the chunks
 * it draws and the ones that failed, its save when stopped mid-batch, and the pyramid tiles and
 * dimension declaration it serves.
 */
package dev.evvelix.hytale.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;

import dev.evvelix.hytale.TestWorlds;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldMapServiceTest {

    /**
     * Each test gets its own data folder, so no map cache from another test is loaded.
     */
    @TempDir
    Path dir;

    @AfterEach
    void removeWorld() {
        // The Universe is shared by every test, so the default world is cleared for the next one.
        Universe.get().setDefaultWorld(null);
    }

    /**
     * Starts the plug-in over the given world, waits until the status leaves "starting", stops it
     * and returns the status it ended with.
     */
    private String statusWith(World world) throws Exception {
        Universe.get().setDefaultWorld(world);
        PluginHost host = PluginHost.start(dir);
        WorldMapService map = TestWorlds.mapService(host);
        TestWorlds.await(() -> !map.status().equals("starting"));
        host.shutdown();
        return map.status();
    }

    @Test
    void statusTellsAMissingWorldFromADisabledMap() throws Exception {
        // No default world gives the waiting status, and a world whose map generator is null gives
        // the disabled one.
        assertEquals("waiting for the default world", statusWith(null));
        World world = TestWorlds.world("w");
        world.getWorldMapManager().setGenerator(null);
        assertEquals("world map is disabled on this world", statusWith(world));
    }

    @Test
    void drawsTheInteriorChunksInTheTerrainsColours() throws Exception {
        Universe.get().setDefaultWorld(TestWorlds.world("w"));
        PluginHost host = PluginHost.start(dir);
        ChunkRaster raster = TestWorlds.mapService(host).raster();
        TestWorlds.await(() -> raster.size() == 4);
        host.shutdown();
        // One block in each of the four drawn chunks, among them the corners (-32, -32) and (31,
        // 0), is checked against the terrain colour.
        for (int[] block : new int[][] { { -32, -32 }, { -1, 31 }, { 31, 0 }, { 5, -17 } }) {
            assertEquals(TestWorlds.rgba(block[0], block[1]), raster.pixelAt(block[0], block[1]));
        }
        // Chunk -2 belongs to the outer ring of the 96-block world.
        assertNull(raster.get(-2, 0)); // the edge ring stays undrawn
    }

    @Test
    void aChunkThatFailedWaitsBeforeItIsAskedForAgain() throws Exception {
        World world = TestWorlds.world("w");
        // The generator is wrapped so that chunk (0, 0) is dropped from every result and each
        // request that includes it is counted.
        IWorldMap terrain = world.getWorldMapManager().getGenerator();
        long failing = ChunkRaster.key(0, 0);
        AtomicInteger asked = new AtomicInteger();
        world.getWorldMapManager().setGenerator((w, width, height, chunks) -> {
            if (chunks.contains(failing)) asked.incrementAndGet();
            return terrain.generate(w, width, height, chunks).thenApply(drawn -> {
                drawn.getChunks().remove(failing);
                return drawn;
            });
        });
        Universe.get().setDefaultWorld(world);
        PluginHost host = PluginHost.start(dir);
        ChunkRaster raster = TestWorlds.mapService(host).raster();
        // The other three interior chunks still arrive.
        TestWorlds.await(() -> raster.size() == 3);
        Thread.sleep(500); // several batch pauses
        host.shutdown();
        // Within half a second of batch pauses the failed chunk was asked for only once.
        assertEquals(1, asked.get());
        assertNull(raster.get(failing));
    }

    @Test
    void aStopWhileABatchIsAwaitedStillSavesTheMap() throws Exception {
        // 36 interior chunks, so a second batch follows the first; it never finishes.
        World world = new World("w", new WorldConfig(UUID.randomUUID(), 7L),
                new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB));
        // 256 blocks give 8 chunks a side; the first batch is generated and every later one
        // returns a future that is never completed.
        IWorldMap terrain = world.getWorldMapManager().getGenerator();
        AtomicInteger batches = new AtomicInteger();
        world.getWorldMapManager().setGenerator((w, width, height, chunks) -> batches.getAndIncrement() == 0
                ? terrain.generate(w, width, height, chunks) : new CompletableFuture<>());
        Universe.get().setDefaultWorld(world);
        PluginHost host = PluginHost.start(dir);
        // Waiting for the second request ensures the stop comes while its future is still pending.
        TestWorlds.await(() -> batches.get() == 2);
        host.shutdown();
        // The cache file is named worldmap- plus the dimension id plus .bin.
        assertTrue(Files.isRegularFile(dir.resolve("worldmap-w.bin")));
    }

    @Test
    void declaresTheDimensionAndCutsPyramidTilesFromTheDrawnMap() throws Exception {
        Universe.get().setDefaultWorld(TestWorlds.world("My World"));
        PluginHost host = PluginHost.start(dir);
        WorldMapService map = TestWorlds.mapService(host);
        TestWorlds.await(() -> map.raster().size() == 4);
        host.shutdown();
        assertEquals("My_World", map.dimensionId());
        MapPyramid.Frame frame = map.frame();
        // Chunks -1..0 are centred in the smallest frame, which has 2 pixels a block at zoom 4.
        assertEquals(new MapPyramid.Frame(-1024, -1024, 2048, 4), frame);
        Map<String, Object> declaration = map.declaration();
        // The bounds run from the frame origin to the origin plus its size on both axes, -1024 to
        // 1024.
        assertEquals(Map.of("horizontal", Map.of("min", -1024, "max", 1024),
                "vertical", Map.of("min", -1024, "max", 1024)), declaration.get("bounds"));
        // The declared top zoom matches the frame's.
        assertEquals(4, ((Map<?, ?>) declaration.get("source")).get("maxZoom"));
        // Tile (4, 8, 7) starts at block (0, -128); pixel (10, 222) is block (5, -17).
        BufferedImage tile = ImageIO.read(new ByteArrayInputStream(map.tiles().pyramidTilePng(frame, 4, 8, 7)));
        assertEquals(TestWorlds.argb(5, -17), tile.getRGB(10, 222));
        assertEquals(0, tile.getRGB(10, 0)); // block z -128 is not drawn
    }
}

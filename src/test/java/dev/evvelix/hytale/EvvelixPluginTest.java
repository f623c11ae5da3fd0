/*
 * Job 1: the stand-in host loads the plug-in from manifest.json, its start draws the map, its
 * shutdown saves the map cache, and the next start loads it.
 */
package dev.evvelix.hytale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.Universe;

import dev.evvelix.hytale.map.ChunkRaster;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvvelixPluginTest {

    @AfterEach
    void removeWorld() {
        Universe.get().setDefaultWorld(null);
    }

    @Test
    void startDrawsTheMapAndShutdownSavesTheCacheThatTheNextStartLoads(@TempDir Path dir) throws Exception {
        Universe.get().setDefaultWorld(TestWorlds.world("Test World"));
        Path data = dir.resolve("data");
        PluginHost host = PluginHost.start(data);
        ChunkRaster drawn = TestWorlds.mapService(host).raster();
        TestWorlds.await(() -> drawn.size() == 4);
        host.shutdown();
        assertTrue(Files.isRegularFile(data.resolve("worldmap-Test_World.bin")));

        PluginHost again = PluginHost.start(data);
        ChunkRaster loaded = TestWorlds.mapService(again).raster();
        TestWorlds.await(() -> loaded.size() == 4);
        again.shutdown();
        // Loaded chunks carry renderedAt 0, drawn ones the time they were drawn.
        assertEquals(0, loaded.get(-1, 0).renderedAt());
        assertArrayEquals(drawn.get(-1, 0).pixels(), loaded.get(-1, 0).pixels());
    }
}

/*
 * Test help for the stand-in server: a small world whose terrain colour tells each block's
 * position, the plug-in's map service once the stand-in host has started it, and a wait for the
 * map thread.
 */
package dev.evvelix.hytale;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import dev.evvelix.hytale.map.WorldMapService;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Worlds and waits for the tests. */
public final class TestWorlds {

    private TestWorlds() {}

    /**
     * A world of 96×96 blocks, -48..47 on each axis: chunks -2..1 are saved, and -1..0 on both
     * axes are the interior ones that get drawn. Block (x, z) has colour {@link #argb}.
     */
    public static World world(String name) {
        BufferedImage terrain = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        for (int z = -48; z < 48; z++) {
            for (int x = -48; x < 48; x++) {
                terrain.setRGB(x + 48, z + 48, argb(x, z));
            }
        }
        return new World(name, new WorldConfig(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), 7L), terrain);
    }

    /** The terrain colour of block (x, z), 0xAARRGGBB, distinct within any chunk. */
    public static int argb(int x, int z) {
        return 0xFF000080 | (x & 0xFF) << 16 | (z & 0xFF) << 8;
    }

    /** The same colour as the raster holds it, 0xRRGGBBAA. */
    public static int rgba(int x, int z) {
        return argb(x, z) << 8 | argb(x, z) >>> 24;
    }

    /** The map service of the plug-in that {@code host} started. */
    public static WorldMapService mapService(PluginHost host) {
        return ((EvvelixPlugin) host.plugin()).mapService();
    }

    /** Waits up to 10 s for {@code condition}. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the map thread");
            Thread.sleep(20);
        }
    }
}

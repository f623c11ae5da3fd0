/*
 * Plays the server's part with the stand-in in stubs/: sets up a world from a terrain PNG, loads
 * the plug-in through the stand-in host with a data folder beside the output folder, waits until
 * the map is drawn, prints the identify payload and the map info as JSON, writes every tile that
 * has data as a PNG file named by zoom, x and y, and shuts the plug-in down.
 */
package dev.evvelix.hytale.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.plugin.PluginHost;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import dev.evvelix.hytale.EvvelixPlugin;
import dev.evvelix.hytale.map.MapGeometry;
import dev.evvelix.hytale.map.MapPyramid;
import dev.evvelix.hytale.map.MapTiles;
import dev.evvelix.hytale.map.WorldMapService;
import dev.evvelix.hytale.protocol.GameProfile;
import dev.evvelix.hytale.protocol.IdentifyPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import javax.imageio.ImageIO;

/** Runs the plug-in's world map over a terrain image. */
public final class MapExample {

    private MapExample() {}

    /** Arguments: the terrain PNG and the output folder. */
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(out);
        String name = "default";
        WorldConfig config = new WorldConfig(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), 1L);
        Universe.get().setDefaultWorld(new World(name, config, ImageIO.read(Path.of(args[0]).toFile())));

        PluginHost host = PluginHost.start(out.resolveSibling(out.getFileName() + "-data"));
        WorldMapService map = ((EvvelixPlugin) host.plugin()).mapService();
        while (!map.isReady()) Thread.sleep(100);
        int drawn;
        do {
            drawn = map.raster().size();
            Thread.sleep(1_000);
        } while (drawn != map.raster().size());

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        System.out.println(gson.toJson(IdentifyPayload.build(GameProfile.stampedVersion(), "1.0", map.declaration())));
        int extent = MapGeometry.extentFor(map.raster().maxAbsBlock());
        System.out.println(gson.toJson(MapGeometry.mapInfo(true, extent)));

        MapTiles tiles = map.tiles();
        MapPyramid.Frame frame = map.frame();
        for (int zoom = 0; zoom <= frame.maxZoom(); zoom++) {
            for (int x = 0; x < 1 << zoom; x++) {
                for (int y = 0; y < 1 << zoom; y++) {
                    if (!tiles.hasData(frame, zoom, x, y)) continue;
                    Files.write(out.resolve("pyramid-" + zoom + "-" + x + "-" + y + ".png"), tiles.pyramidTilePng(frame, zoom, x, y));
                }
            }
        }
        for (int zoom = 0; zoom <= MapGeometry.MAX_ZOOM; zoom++) {
            // Tiles cover -extent/2 .. extent/2 on each axis.
            int half = (extent / 2 + MapGeometry.tileBlocks(zoom) - 1) / MapGeometry.tileBlocks(zoom);
            for (int x = -half; x < half; x++) {
                for (int y = -half; y < half; y++) {
                    if (!tiles.hasData(zoom, x, y)) continue;
                    Files.write(out.resolve("tile-" + zoom + "-" + x + "-" + y + ".png"),
                            Base64.getDecoder().decode(tiles.tileBase64(zoom, x, y)));
                }
            }
        }
        host.shutdown();
    }
}

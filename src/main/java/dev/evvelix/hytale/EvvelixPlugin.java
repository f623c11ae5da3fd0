/*
 * The plug-in's start, named as Main in manifest.json. The server creates it and calls setup,
 * start and shutdown: setup makes the data folder and the world-map service over it, start runs
 * the service and shutdown stops it, which saves the map cache.
 */
package dev.evvelix.hytale;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import dev.evvelix.hytale.map.WorldMapService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The Evvelix plug-in for the Hytale server. */
public final class EvvelixPlugin extends JavaPlugin {

    private WorldMapService mapService;

    /** Made by the server with the plug-in's init data. */
    public EvvelixPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        try {
            Files.createDirectories(getDataDirectory());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mapService = new WorldMapService(this, getDataDirectory());
    }

    @Override
    protected void start() {
        mapService.start();
    }

    @Override
    protected void shutdown() {
        mapService.stop();
    }

    /** The world-map service, or null before setup. */
    public WorldMapService mapService() {
        return mapService;
    }
}

/*
 * Stand-in for the Hytale server: loads the plug-in as the server does. It reads manifest.json
 * from the class path, creates the class its Main names with a JavaPluginInit that carries the
 * data folder, calls setup then start, and shutdown when asked.
 */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Hosts the plug-in on the class path. */
public final class PluginHost {

    private final JavaPlugin plugin;

    private PluginHost(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads the manifest's Main with {@code dataDirectory} as its data folder, sets it up and starts it. */
    public static PluginHost start(Path dataDirectory) throws IOException, ReflectiveOperationException {
        JsonObject manifest;
        try (InputStream in = PluginHost.class.getResourceAsStream("/manifest.json")) {
            if (in == null) throw new IOException("no manifest.json on the class path");
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
        return new PluginHost(plugin);
    }

    /** The loaded plug-in. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** Shuts the plug-in down. */
    public void shutdown() {
        plugin.shutdown();
    }
}

/*
 * Stand-in for the Hytale server API: the base of a Java plug-in. The server creates the plug-in
 * with its init data, then calls setup, start and, when it stops, shutdown. The logger prints to
 * the console under the plug-in's name.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;
import java.util.logging.Level;

/** A plug-in the server loads from a jar. */
public abstract class JavaPlugin {

    /** One log call at a chosen level. */
    public interface LogCall {
        /** Logs {@code message}. */
        void log(String message);
    }

    /** The plug-in's logger: one line a message on the console's error stream. */
    public static final class PluginLogger {
        private final String name;

        private PluginLogger(String name) {
            this.name = name;
        }

        /** A log call at {@code level}. */
        public LogCall at(Level level) {
            return message -> System.err.println(level + " [" + name + "] " + message);
        }
    }

    private final JavaPluginInit init;
    private final PluginLogger logger;

    /** A plug-in made with the server's init data. */
    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(getClass().getSimpleName());
    }

    /** The plug-in's logger. */
    public PluginLogger getLogger() {
        return logger;
    }

    /** The plug-in's data folder. */
    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    /** Called once after the plug-in is created. */
    protected void setup() {}

    /** Called once after setup, when the server starts the plug-in. */
    protected void start() {}

    /** Called once when the server stops the plug-in. */
    protected void shutdown() {}
}

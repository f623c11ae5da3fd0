/*
 * Stand-in for the Hytale server API: what the server hands a plug-in it creates.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Init data of a Java plug-in: its data folder. */
public record JavaPluginInit(Path dataDirectory) {}

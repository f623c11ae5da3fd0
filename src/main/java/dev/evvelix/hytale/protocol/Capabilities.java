/*
 * Builds the ordered capability list sent in the identify handshake: one name-only entry per
 * action and event, then a game.profile entry whose parameters come from GameProfile, then an
 * optional map entry. Every entry is a fresh insertion-ordered map, so callers get a mutable list
 * that serializes in a stable order.
 */
package dev.evvelix.hytale.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the connector's action and event registries to the manifest the {@code identify} handshake
 * advertises.
 */
public final class Capabilities {

    /**
     * Every action this connector dispatches.
     */
    public static final List<String> ACTIONS = List.of(
        "players.list", "players.get", "players.location", "players.inventory",
        "players.teleport", "items.list", "items.give", "entities.list", "locations.list",
        "chat.send", "console.execute", "moderation.kick", "moderation.ban", "moderation.unban",
        "moderation.listBans", "server.shutdown");

    /**
     * Every event this connector can emit.
     */
    public static final List<String> EVENTS = List.of(
        "events.player-connected", "events.player-disconnected", "events.chat-message",
        "events.player-death", "events.entity-killed", "events.log");

    public static final String GAME_PROFILE = "game.profile";
    public static final String MAP = "map";

    private Capabilities() {}

    /**
     * Full manifest advertised in the identify request. Includes the game profile and, when a map
     * dimension is given, the {@code map} capability carrying it.
     */
    public static List<Map<String, Object>> manifest(String rawGameVersion, Map<String, Object> mapDimension) {
        // Order is fixed: actions, then events, then profile, then map. With no dimension the list
        // has 16 + 6 + 1 = 23 entries; with one it has 24.
        List<Map<String, Object>> out = new ArrayList<>();
        for (String a : ACTIONS) out.add(named(a));
        for (String e : EVENTS) out.add(named(e));
        Map<String, Object> profile = named(GAME_PROFILE);
        profile.put("parameters", GameProfile.parameters(rawGameVersion));
        out.add(profile);
        // A null dimension drops the map capability entirely rather than advertising it with empty
        // dimensions.
        if (mapDimension != null) {
            Map<String, Object> map = named(MAP);
            Map<String, Object> params = new LinkedHashMap<>();
            // The single dimension is wrapped in a one-element list, so the dimensions array built
            // here always has exactly one entry.
            params.put("dimensions", List.of(mapDimension));
            map.put("parameters", params);
            out.add(map);
        }
        return out;
    }

    /**
     * LinkedHashMap keeps "name" first when callers later add keys such as "parameters".
     */
    private static Map<String, Object> named(String name) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name);
        return c;
    }
}

/*
 * Stand-in for the Hytale server API: the NPC role registry. The host registers each role's
 * builder under its name; a role's index is its place in the registry.
 */
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.server.npc.asset.builder.BuilderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The NPC roles the server knows. */
public final class NPCPlugin {

    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<BuilderInfo> roles = new ArrayList<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    private NPCPlugin() {}

    /** The server's NPC plug-in. */
    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** Registers the builder of role {@code roleName} and returns its index. */
    public synchronized int registerRole(String roleName, BuilderInfo info) {
        roles.add(info);
        indexes.put(roleName, roles.size() - 1);
        return roles.size() - 1;
    }

    /** The index of role {@code roleName}, or -1 for an unknown role. */
    public synchronized int getIndex(String roleName) {
        return indexes.getOrDefault(roleName, -1);
    }

    /** The builder registered at {@code index}, or null where there is none. */
    public synchronized BuilderInfo getRoleBuilderInfo(int index) {
        return index >= 0 && index < roles.size() ? roles.get(index) : null;
    }
}

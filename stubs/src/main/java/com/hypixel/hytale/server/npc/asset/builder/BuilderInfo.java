/*
 * Stand-in for the Hytale server API: a registered asset builder, such as a role's BuilderRole.
 */
package com.hypixel.hytale.server.npc.asset.builder;

/** Holds one registered builder. */
public final class BuilderInfo {

    private final Object builder;

    /** Info over {@code builder}. */
    public BuilderInfo(Object builder) {
        this.builder = builder;
    }

    /** The builder. */
    public Object getBuilder() {
        return builder;
    }
}

/*
 * Stand-in for the Hytale server API: the builder of an NPC role, with the display names and
 * short description its asset gives.
 */
package com.hypixel.hytale.server.npc.role.builders;

/** Builds an NPC role. */
public final class BuilderRole {

    private final String[] displayNames;
    private final String shortDescription;

    /** A role builder with the given display names and short description (either may be null). */
    public BuilderRole(String[] displayNames, String shortDescription) {
        this.displayNames = displayNames;
        this.shortDescription = shortDescription;
    }

    /** The role's display names. */
    public String[] getDisplayNames() {
        return displayNames;
    }

    /** The role's short description. */
    public String getShortDescription() {
        return shortDescription;
    }
}

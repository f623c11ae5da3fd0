/*
 * The naming rules RoleNames builds on: the translation keys of a role's name, the role's bases
 * (its key with trailing _Part segments cut one at a time), a variant name made from a base's
 * translated name and the rest of the key, and the key itself turned into words.
 */
package dev.evvelix.hytale.util;

import java.util.ArrayList;
import java.util.List;

/** Role-name keys and names. */
public final class Catalog {

    private Catalog() {}

    /** Candidate translation keys of the role's name, most specific first. */
    public static List<String> roleNameKeys(String role) {
        return List.of("server.npcRoles." + role + ".name", "server.npcRoles." + role);
    }

    /** The role's key with its trailing {@code _Part} segments cut one at a time, longest first. */
    public static List<String> roleBaseCandidates(String role) {
        List<String> bases = new ArrayList<>();
        for (int cut = role.lastIndexOf('_'); cut > 0; cut = role.lastIndexOf('_', cut - 1)) {
            bases.add(role.substring(0, cut));
        }
        return bases;
    }

    /** The base's translated name with the rest of the role's key in words: {@code Skeleton (Frost Archer)}. */
    public static String variantName(String baseName, String base, String role) {
        String rest = humanise(role.substring(base.length()));
        return rest.isEmpty() ? baseName : baseName + " (" + rest + ")";
    }

    /** The key as words: {@code Zombie_Burnt} gives {@code Zombie Burnt}. */
    public static String humanise(String role) {
        return role.replaceAll("_+", " ").trim();
    }
}

/*
 * Turns a raw NPC role key into a display name, an optional description and a tag saying which
 * fallback produced the name. resolve first calls translate, then looks up the role's builder
 * through the NPC plugin, then translates base candidates from Catalog to build a variant name,
 * and finally humanises the key. Each later step runs only while the name is still null or empty.
 * translate is shared by the first and third steps, and nothing is kept between calls.
 */
package dev.evvelix.hytale.util;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderInfo;
import com.hypixel.hytale.server.npc.role.builders.BuilderRole;

/**
 * Resolves a raw role-name key ({@code "Zombie_Burnt"}) to a human-friendly
 * display name, description and source category.
 * <p>
 * The name is a fallback chain:
 * <ol>
 *   <li><b>Translation</b> &mdash; the role's candidate translation keys through
 *       the Message factory.</li>
 *   <li><b>BuilderRole.getDisplayNames()</b> &mdash; the first engine display name;
 *       the role's short description is taken from the builder as well.</li>
 *   <li><b>Variant</b> &mdash; the first base candidate of the role that resolves
 *       via translation, combined with the role key into a variant name.</li>
 *   <li><b>Humanise</b> &mdash; the humanised raw key.</li>
 * </ol>
 */
public final class RoleNames {

    private RoleNames() {
    }

    /** How a display name was resolved. */
    public enum Source {
        /** Translation hit for the role itself. */
        TRANSLATION,
        /** Engine {@code BuilderRole.getDisplayNames()[0]}. */
        BUILDER,
        /** Base-role translation turned into a variant name. */
        VARIANT,
        /** Humanised raw key. */
        HUMANISED,
    }

    /**
     * The source is never null on return, because every assignment of a name also sets its source
     * and the humanise step covers everything left. The description stays null when the builder
     * lookup fails or gives no short description.
     */
    public record Resolved(String name, String description, Source source) {
    }

    /**
     * Resolve a raw role key to a display name + optional description.
     */
    public static Resolved resolve(String roleName) {
        String name = translate(roleName);
        Source source = (name != null) ? Source.TRANSLATION : null;
        String description = null;

        // One getRoleBuilderInfo lookup serves description + (if needed) displayNames.
        try {
            NPCPlugin npc = NPCPlugin.get();
            BuilderInfo info = npc == null ? null : npc.getRoleBuilderInfo(npc.getIndex(roleName));
            if (info != null) {
                if (info.getBuilder() instanceof BuilderRole br) {
                    String[] displayNames = br.getDisplayNames();
                    // The builder's name is used only when translation missed, but the description
                    // below is read either way, so a translated name can still carry the builder's
                    // description.
                    if (name == null && displayNames != null && displayNames.length > 0
                            && displayNames[0] != null && !displayNames[0].isEmpty()) {
                        name = displayNames[0];
                        source = Source.BUILDER;
                    }
                    String desc = br.getShortDescription();
                    if (desc != null && !desc.isEmpty()) {
                        description = desc;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (name == null || name.isEmpty()) {
            // Candidates whose translation misses are skipped. The first one that translates wins,
            // and if none does, the loop ends with the name still unset.
            for (String base : Catalog.roleBaseCandidates(roleName)) {
                String baseName = translate(base);
                if (baseName == null) continue;
                name = Catalog.variantName(baseName, base, roleName);
                source = Source.VARIANT;
                break;
            }
        }

        // This also catches an empty string returned by variantName, so the result always holds a
        // name.
        if (name == null || name.isEmpty()) {
            name = Catalog.humanise(roleName);
            source = Source.HUMANISED;
        }
        return new Resolved(name, description, source);
    }

    /** Convenience: just the display name. */
    public static String displayName(String roleName) {
        return resolve(roleName).name();
    }

    /** Run each candidate translation key of the role through the Message factory; {@code null} if none resolves. */
    public static String translate(String roleName) {
        // Keys are tried in the order Catalog returns them. An exception or a miss on one key only
        // moves on to the next, and null comes back only after every key fails.
        for (String key : Catalog.roleNameKeys(roleName)) {
            try {
                String resolved = MessageUtil.formatMessageToPlainString(
                        Message.translation(key).getFormattedMessage());
                if (resolved == null) continue;
                resolved = resolved.trim();
                if (resolved.isEmpty() || resolved.equals(key)) continue; // unresolved key echoed back
                return resolved;
            } catch (Exception ignored) {
                // keep trying other candidate keys
            }
        }
        return null;
    }
}

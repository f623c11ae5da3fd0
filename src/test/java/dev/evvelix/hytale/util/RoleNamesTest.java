/*
 * Job 10 and the catalogue's rules: a role's display name from its translation, its builder, a
 * base role's translation, or its key, through the server's translations and role registry.
 */
package dev.evvelix.hytale.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.util.MessageUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderInfo;
import com.hypixel.hytale.server.npc.role.builders.BuilderRole;

import java.util.List;
import org.junit.jupiter.api.Test;

class RoleNamesTest {

    @Test
    void nameComesFromTranslationThenBuilderThenBaseRoleThenKey() {
        // The translation table and the role registry are static, so what these lines add stays
        // for the rest of the test run.
        MessageUtil.addTranslation("server.npcRoles.Trork_Chieftain.name", "Trork Chief");
        NPCPlugin.get().registerRole("Trork_Chieftain",
                new BuilderInfo(new BuilderRole(new String[] { "Chieftain" }, "Leads the camp")));
        NPCPlugin.get().registerRole("Kweebec_Elder", new BuilderInfo(new BuilderRole(new String[] { "Elder" }, null)));
        MessageUtil.addTranslation("server.npcRoles.Skeleton.name", "Skeleton");

        // Trork_Chieftain has both a translation and a builder. The translation supplies the name,
        // while the builder's short description is still returned.
        assertEquals(new RoleNames.Resolved("Trork Chief", "Leads the camp", RoleNames.Source.TRANSLATION),
                RoleNames.resolve("Trork_Chieftain"));
        assertEquals(new RoleNames.Resolved("Elder", null, RoleNames.Source.BUILDER), RoleNames.resolve("Kweebec_Elder"));
        // Skeleton_Frost_Archer has neither a translation nor a builder. Its base "Skeleton" is
        // translated, and the remaining words are appended in parentheses.
        assertEquals(new RoleNames.Resolved("Skeleton (Frost Archer)", null, RoleNames.Source.VARIANT),
                RoleNames.resolve("Skeleton_Frost_Archer"));
        // With nothing registered, the key itself becomes the name, with its underscores turned
        // into spaces.
        assertEquals("Zombie Burnt", RoleNames.displayName("Zombie_Burnt"));
        assertEquals(RoleNames.Source.HUMANISED, RoleNames.resolve("Zombie_Burnt").source());
    }

    @Test
    void catalogueGivesKeysBasesAndNames() {
        assertEquals("server.npcRoles.Fox.name", Catalog.roleNameKeys("Fox").get(0));
        // Bases come from dropping trailing segments one at a time, longest first. The full key
        // itself is never one of them.
        assertEquals(List.of("Skeleton_Frost", "Skeleton"), Catalog.roleBaseCandidates("Skeleton_Frost_Archer"));
        // A key with a leading underscore yields no base candidates.
        assertEquals(List.of(), Catalog.roleBaseCandidates("_Fox"));
        assertEquals("Fox", Catalog.variantName("Fox", "Fox", "Fox"));
        // Leading, trailing and doubled underscores all collapse, leaving single spaces between
        // words.
        assertEquals("Zombie Burnt", Catalog.humanise("_Zombie__Burnt_"));
    }
}

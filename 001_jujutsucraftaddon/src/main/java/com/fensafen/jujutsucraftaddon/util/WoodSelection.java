/*
 * Builds the ordered list of wood-technique choices and steps the player's selected slot forward
 * or backward through it. The list always holds the fixed slots 0, 1, 2, 3, 5, 6, 7 and SLOT, with
 * costs from AbilityRegistry. When a player is given, slot 20 (domain) and slot 21 (cancel) are
 * appended depending on AdvancementHelper and ChangeTechniqueTestProcedure, and slots 19 and 20
 * can jump straight to them. select hands the chosen entry to TechniqueDecideProcedure, passing
 * whether it is slot 21.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WoodSelection {
    public record Choice(int slot, String name, double cost, boolean physical) {
    }

    private WoodSelection() {
    }

    public static Choice choose(JujutsucraftModVariables.PlayerVariables vars, boolean backwards) {
        // Without a player, neither the domain entries nor the jump rules apply.
        return choose(null, vars, backwards);
    }

    public static Choice choose(ServerPlayer player,
            JujutsucraftModVariables.PlayerVariables vars, boolean backwards) {
        // List order is the cycling order; slot 4 is absent, so stepping forward from slot 3 goes
        // to slot 5.
        List<Choice> choices = new ArrayList<>(List.of(
                new Choice(0, name("attack1"), 0, true),
                new Choice(1, name("attack2"), 0, true),
                new Choice(2, name("attack3"), 0, true),
                new Choice(3, name("attack6"), 50, true),
                new Choice(5, "Planks Shooting",
                        AbilityRegistry.find("wood_shooting").vanillaCECost(), false),
                new Choice(6,
                        "Planks Shooting Barrage",
                        AbilityRegistry.find("wood_shooting_barrage")
                                .vanillaCECost(), false),
                new Choice(7, "Planks Slam",
                        AbilityRegistry.find("wood_slam")
                                .vanillaCECost(), false),
                new Choice(WoodFollowTechnique.SLOT, "Planks Follow",
                        AbilityRegistry.find(WoodFollowTechnique.ID)
                                .vanillaCECost(), false)));
        if (player != null) {
            if (AdvancementHelper.canUseDomainExpansion(player)
                    && !ChangeTechniqueTestProcedure.execute(player.m_9236_(), player.m_20185_(),
                            player.m_20186_(), player.m_20189_(), player, 948.0, 20.0))
                choices.add(new Choice(20, "Domain Expansion: Planks",
                        AbilityRegistry.find("wood_domain").vanillaCECost(), false));
            if (!ChangeTechniqueTestProcedure.execute(player.m_9236_(), player.m_20185_(),
                    player.m_20186_(), player.m_20189_(), player, 948.0, 21.0))
                choices.add(new Choice(21, name("cancel_domain"), 0, true));
            // Going forward from slot 19 selects the domain entry if present; from slot 20, either
            // direction selects the cancel entry if present, and otherwise normal stepping
            // follows.
            if (vars.PlayerSelectCurseTechnique == 19.0 && !backwards) {
                for (Choice choice : choices) {
                    if (choice.slot() == 20)
                        return choice;
                }
            }
            if (vars.PlayerSelectCurseTechnique == 20.0) {
                for (Choice choice : choices) {
                    if (choice.slot() == 21)
                        return choice;
                }
            }
        }
        int index = -1;
        for (int i = 0; i < choices.size(); i++) {
            // Slots are distinct, so at most one entry matches.
            if (choices.get(i).slot() == vars.PlayerSelectCurseTechnique)
                index = i;
        }
        // A slot not in the list, such as 4, resets to the first entry, or to the last when
        // stepping backwards and changes are allowed.
        if (index < 0)
            return choices.get(backwards && !vars.noChangeTechnique ? choices.size() - 1 : 0);
        // floorMod wraps at both ends, so backwards from slot 0 gives the last entry; with
        // noChangeTechnique set, the current entry is returned unchanged.
        if (!vars.noChangeTechnique)
            index = Math.floorMod(index + (backwards ? -1 : 1), choices.size());
        return choices.get(index);
    }

    private static String name(String key) {
        // Resolves a translatable "jujutsu.technique." key to its display text.
        return Component.m_237115_("jujutsu.technique." + key).getString();
    }

    public static void select(ServerPlayer player) {
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        if (vars == null)
            return;
        // The direction is backwards whenever player.m_6144_() is true.
        Choice choice = choose(player, vars, player.m_6144_());
        TechniqueDecideProcedure.execute(player, choice.slot() == 21, choice.physical(), choice.cost(), 948.0,
                choice.slot(), choice.name());
    }
}

/*
 * Builds the cycle of techniques for a player and moves the selection one step through it. choose
 * collects the native slots that pass their checks plus the four extension slots 30 to 33 from the
 * ability registry, then steps from the current selection. selectBar sends a native pick to
 * TechniqueDecideProcedure and an extension pick to applyExtension, followed by a sync.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class UroSkySelection {
    private UroSkySelection() {}
    public record Choice(int slot, String name, double cost, boolean physical, boolean passive) {}
    /**
     * Only slots 30 to 33 map to an id; any other slot gives null, which the other methods use to
     * tell native slots from extension slots.
     */
    public static String abilityId(int slot) {
        return slot == 30 ? "uro_sky_fold" : slot == 31 ? "uro_sky_pull" : slot == 32 ? "uro_sky_step" : slot == 33 ? "uro_sky_shatter" : null;
    }

    public static Choice choose(ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars, boolean backwards) {
        List<Choice> choices = new ArrayList<>();
        // The array order is the cycle order, so the extension slots sit between slot 10 and slots
        // 20 and 21.
        for (int slot : new int[]{0,1,2,10,30,31,32,33,20,21}) {
            String id = abilityId(slot);
            if (id != null) {
                AbilityRegistry.Ability definition = AbilityRegistry.find(id);
                // Slot 32 has a fixed cost of 1; the other extension slots scale the registry base
                // cost by the configured multiplier, so base 50 with multiplier 1.5 costs 75.
                choices.add(new Choice(slot, definition.displayName(), slot == 32 ? 1D : definition.vanillaCECost()*GameChangeManager.getCECostMult(id), false, false));
            } else if ((slot != 20 || AdvancementHelper.canUseDomainExpansion(player))
                    && !ChangeTechniqueTestProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, 38, slot)) {
                // Slot 20 is also gated on the domain expansion check. Native names come from
                // translation keys: slots 0 to 2 map to attack1 to attack3, and slot 21 takes the
                // cancel key.
                String name = slot <= 2 ? "jujutsu.technique.attack"+(slot+1) : slot == 10 ? "jujutsu.technique.uro10" : slot == 20 ? "effect.domain_expansion" : "jujutsu.technique.cancel_domain";
                // Slots 0 to 2 and 21 are physical and only 21 is passive; slot 10 costs 200, slot
                // 20 costs 1000 and the rest cost 0.
                choices.add(new Choice(slot, Component.m_237115_(name).getString(), slot == 10 ? 200D : slot == 20 ? 1000D : 0D, slot <= 2 || slot == 21, slot == 21));
            }
        }
        int index = -1;
        // index stays -1 when the current selection is not in the list, for example after its slot
        // stopped passing the checks.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).slot() == vars.PlayerSelectCurseTechnique) index = i;
        // The list is never empty because the four extension slots are always added; an absent
        // selection falls back to the first entry, or to the last when cycling backwards with
        // changes allowed.
        if (index < 0) return choices.get(backwards && !vars.noChangeTechnique ? choices.size()-1 : 0);
        // floorMod wraps both ways: with 10 choices, index 0 backwards gives 9 and index 9
        // forwards gives 0. With noChangeTechnique set, the current choice is returned unchanged.
        if (!vars.noChangeTechnique) index = Math.floorMod(index + (backwards ? -1 : 1), choices.size());
        return choices.get(index);
    }

    /**
     * Needs an extension choice, since abilityId of a native slot is null. The origin cost is the
     * unscaled registry cost, while cost keeps the scaled value from choose.
     */
    public static void applyExtension(JujutsucraftModVariables.PlayerVariables vars, Choice choice) {
        vars.PlayerSelectCurseTechnique = choice.slot();
        vars.PlayerSelectCurseTechniqueName = choice.name();
        vars.PlayerSelectCurseTechniqueCost = choice.cost();
        vars.PlayerSelectCurseTechniqueCostOrgin = AbilityRegistry.find(abilityId(choice.slot())).vanillaCECost();
        vars.PhysicalAttack = false; vars.PassiveTechnique = false; vars.noChangeTechnique = false;
        vars.OverlayCost = Component.m_237115_("jujutsu.overlay.cost").getString();
        vars.OverlayCursePower = Component.m_237115_("jujutsu.overlay.curse_power").getString();
    }

    public static void selectBar(ServerPlayer player) {
        var vars = CtRadialService.variables(player);
        // Sneaking cycles backwards.
        Choice choice = choose(player, vars, player.m_6144_());
        if (abilityId(choice.slot()) == null) {
            TechniqueDecideProcedure.execute(player, choice.passive(), choice.physical(), choice.cost(), 38, choice.slot(), choice.name());
        } else {
            applyExtension(vars, choice);
            // applyExtension only edits the variables object, so the change is synced here.
            vars.syncPlayerVariables(player);
        }
    }
}

/*
 * Replaces and extends the key-press step that cycles a player's selected technique slot. Each
 * HEAD handler matches one technique id, usually together with the InfusedDomain flag or an
 * advancement. It then cancels the original body, steps PlayerSelectCurseTechnique forward, or
 * backward when m_6144_ is true, maps the new slot to a name, a cost and passive and physical
 * flags, and passes these to TechniqueDecideProcedure. Slots are stepped by one with wrap between
 * 0 and 21, through an ordered array, or around a list of active slots. The TAIL handler rewrites
 * the stored selection name and grants lasting effects, and the RETURN handler scales the stored
 * cost by game rules.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.FixPower;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handlers are static to match the static execute they inject into. The class is abstract because
 * Mixin merges its members into the target class and never instantiates it.
 */
@Mixin(value = KeyChangeTechniqueOnKeyPressedProcedure.class, priority = 1_000_000)
public abstract class KeyChangeTechniqueOnKeyPressedProcedureMixin {

    /**
     * Returns true only for a ServerPlayer that holds the jujutsucraftaddon:extension_technique
     * advancement. Any other entity gets false, so the handlers that need this check return
     * without cancelling and leave the key press to other handlers or the original body.
     */
    private static boolean jjku$hasExtensionUnlocked(Entity entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            return AdvancementHelper.hasAdvancement(serverPlayer, "jujutsucraftaddon:extension_technique");
        }
        return false;
    }

    /**
     * Returns the next slot after current in the array's own order, with no sorting. Forward gives
     * the first entry greater than current; backward scans from the end and gives the first entry
     * smaller than current. With no such entry it wraps to the first or last entry. Example with
     * {0,1,2,5,6}: forward from 2 gives 5, forward from 6 wraps to 0, backward from 5 gives 2, and
     * backward from 0 wraps to 6. Current need not be in the array: forward from 3 also gives 5.
     * For a non-empty array the result is always an entry.
     */
    private static double jjku$advanceOrderedSlot(double current, boolean backwards, double[] order) {
        // An empty array has no entry to wrap to, so current comes back unchanged.
        if (order.length == 0) return current;

        if (backwards) {
            for (int i = order.length - 1; i >= 0; i--) {
                if (order[i] < current) return order[i];
            }
            return order[order.length - 1];
        } else {
            for (double slot : order) {
                if (slot > current) return slot;
            }
            return order[0];
        }
    }

    /**
     * Exact double equality is enough because every slot here is a whole number. Callers use this
     * to tell whether a locked selection is still in the current list.
     */
    private static boolean jjku$containsSlot(double[] activeSlots, double slot) {
        for (double activeSlot : activeSlots) {
            if (activeSlot == slot) return true;
        }
        return false;
    }

    /**
     * Moves by position in the list, so the list's own order sets the cycle even where it is not
     * value order. The list builders put the domain slot last, so it follows the highest extension
     * slot. When current is not in the list, the value-based step of jjku$advanceOrderedSlot picks
     * an entry instead, so a non-empty list always yields one of its entries.
     */
    private static double jjku$advanceActiveSlot(double current, boolean backwards, double[] activeSlots) {
        if (activeSlots.length == 0) return current;

        for (int i = 0; i < activeSlots.length; i++) {
            if (activeSlots[i] == current) {
                // Adding activeSlots.length before the modulo keeps the backward index
                // non-negative. With 9 entries, backward from index 0 gives (0-1+9)%9 = 8, the
                // last entry, and forward from index 8 gives (8+1)%9 = 0.
                int nextIndex = backwards
                        ? (i - 1 + activeSlots.length) % activeSlots.length
                        : (i + 1) % activeSlots.length;
                return activeSlots[nextIndex];
            }
        }

        // Current slot is not in the list: move to the next/previous slot by value.
        return jjku$advanceOrderedSlot(current, backwards, activeSlots);
    }

    /**
     * Builds the cycle order for technique 9: basic slots 0 to 2, optional slots 4 and 5, slots 6
     * and 10, extension slots 22 to 29, and one domain slot last. With neither held item and no
     * domain effect it yields 14 entries ending in 20. With both items it yields 16.
     */
    private static double[] jjku$tsukumoActiveSlots(Entity entity, boolean hasDomain) {
        List<Double> slots = new ArrayList<>();
        slots.add(0d);
        slots.add(1d);
        slots.add(2d);
        // Slots 4 and 5 are offered only while the entity's m_21205_ stack matches GARUDA_ITEM or
        // GARUDA_ITEM_BALL through m_150930_, so the list can change between presses. A selected 4
        // that has left the list steps by value in jjku$advanceActiveSlot, forward to 6 or
        // backward to 2.
        if (entity instanceof LivingEntity living && living.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM.get())) slots.add(4d);
        if (entity instanceof LivingEntity living && living.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM_BALL.get())) slots.add(5d);
        slots.add(6d);
        slots.add(10d);

        // Slots 22 to 29 are the extension entries that jjku$tsukumoSelection names.
        slots.add(22d);
        slots.add(23d);
        slots.add(24d);
        slots.add(25d);
        slots.add(26d);
        slots.add(27d);
        slots.add(28d);
        slots.add(29d);

        // Exactly one domain slot is offered: 21 while the domain effect is active, otherwise 20.
        // This matches the hasDomain tests in each name mapping.
        slots.add((double) (hasDomain ? 21 : 20));

        return jjku$toSlotArray(slots);
    }

    /**
     * Same layout as the technique 9 list, but fixed: slots 0, 1, 2, 5, 6, 10, then 22 to 27, then
     * the single domain slot, 13 entries in all.
     */
    private static double[] jjku$nanamiActiveSlots(boolean hasDomain) {
        List<Double> slots = new ArrayList<>();
        slots.add(0d);
        slots.add(1d);
        slots.add(2d);
        slots.add(5d);
        slots.add(6d);
        slots.add(10d);

        slots.add(22d);
        slots.add(23d);
        slots.add(24d);
        slots.add(25d);
        slots.add(26d);
        slots.add(27d);

        slots.add((double) (hasDomain ? 21 : 20));

        return jjku$toSlotArray(slots);
    }

    /**
     * Unboxes the list into a primitive array in list order, which is the order
     * jjku$advanceActiveSlot cycles through.
     */
    private static double[] jjku$toSlotArray(List<Double> slots) {
        double[] array = new double[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            array[i] = slots.get(i);
        }
        return array;
    }

    /**
     * Handles techniques 28 and 78 when InfusedDomain is set, with no advancement check. It offers
     * slots 0 to 2, 5, 6, 15 and the live domain slot, and walks between them by one.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$angelExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity returns without cancelling, so the original body still runs for it.
        if (entity == null) return;

        // When a capability is absent, orElse supplies a fresh default object, so the checks below
        // see that object's default field values.
        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        // Either technique field counts, whether or not it is the active one. The technique passed
        // on later is the one SecondTechnique picks.
        boolean isAngel = jjcVars.PlayerCurseTechnique == 28 || jjcVars.PlayerCurseTechnique == 78
                || jjcVars.PlayerCurseTechnique2 == 28 || jjcVars.PlayerCurseTechnique2 == 78;

        // Without both conditions the press is left to other handlers or the original body.
        if (!addonVars.InfusedDomain || !isAngel) return;
        // Once cancelled, the original slot logic does not run for this press, so this method
        // alone must produce the selection.
        ci.cancel();

        // p_skill1 is the active technique id: PlayerCurseTechnique2 when SecondTechnique is set,
        // otherwise PlayerCurseTechnique. It goes to both the per-slot test and
        // TechniqueDecideProcedure.
        double p_skill1 = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        double p_selectNumber = jjcVars.PlayerSelectCurseTechnique;
        // The first step happens here, before the loop and without wrap, so the loop first tests
        // the slot after the current one. From 0 with m_6144_ true the start is -1, which matches
        // no branch; the loop's step then gives -2 and the wrap sets 21. Without the domain effect
        // 21 matches nothing, so the next step reaches 20. With noChangeTechnique set, the current
        // slot is tested first.
        if (!jjcVars.noChangeTechnique) p_selectNumber += entity.m_6144_() ? -1 : 1;

        String name = "-----";
        boolean p_passive = false;
        boolean p_physical = false;
        double cost = 0.0D;
        // Read once per press; it decides whether 20 or 21 is the live domain entry for the whole
        // search.
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // Each slot that names a technique is first checked with ChangeTechniqueTestProcedure. The
        // loop stops on the first slot for which that check returns false, and that slot is passed
        // on. A true result resets the name and keeps stepping. If 25 passes end without a break,
        // the last stepped value and the last name are passed on as they are.
        for (int i = 0; i < 25; i++) {
            // Only the two flags are cleared each pass. cost keeps the value of the last matched
            // slot when a pass matches nothing.
            p_passive = false;
            p_physical = false;
            // Slots 0 to 2 name the basic attacks by key suffix slot+1: slot 0 uses
            // jujutsu.technique.attack1 and slot 2 uses attack3. Math.round turns the double into
            // a whole number, so the key has no decimal part.
            if (p_selectNumber >= 0.0 && p_selectNumber <= 2.0) {
                name = Component.m_237115_("jujutsu.technique.attack" + Math.round(p_selectNumber + 1.0D)).getString();
                p_physical = true;
                cost = 0.0D;
            } else if (p_selectNumber == 5.0) {
                name = "§eExtension: Jacob's Ladder - Execute";
                cost = 600.0D;
            } else if (p_selectNumber == 6.0) {
                name = "§eExtension: Technique Extinguishment";
                cost = 450.0D;
            } else if (p_selectNumber == 15.0) {
                name = "§eJacob's Ladder";
                cost = 700.0D;
            } else if (p_selectNumber == 20.0 && !hasDomain) {
                name = Component.m_237115_("effect.domain_expansion").getString();
                cost = 1000.0D;
            } else if (p_selectNumber == 21.0 && hasDomain) {
                name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
                p_physical = true;
                p_passive = true;
                cost = 0.0D;
            }

            // Only a named slot is tested. An unnamed slot leaves name at the dash value and
            // simply steps on.
            if (!name.equals("-----")) {
                if (!ChangeTechniqueTestProcedure.execute(world, x, y, z, entity, p_skill1, p_selectNumber)) break;
                name = "-----";
            }

            // Steps in the same direction as the first step and folds the result back into 0 to
            // 21: 22 becomes 0 and -1 becomes 21. Example forward from 4: the first step gave 5,
            // which names the first extension at cost 600. If the test returns false the loop
            // stops on 5; if it returns true the walk goes on to 6 at cost 450.
            p_selectNumber += entity.m_6144_() ? -1 : 1;
            if (p_selectNumber < 0) p_selectNumber = 21;
            else if (p_selectNumber > 21) p_selectNumber = 0;
        }

        // Called exactly once per press with the final slot, name, cost and flags, whatever ended
        // the loop.
        TechniqueDecideProcedure.execute(entity, p_passive, p_physical, cost, p_skill1, p_selectNumber, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$jinichiExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 22 when InfusedDomain is set, with no advancement check. The first
        // step uses the ordered array; later passes walk by one with wrap between 0 and 21 until a
        // slot names a technique.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        boolean isJinichi = jjcVars.PlayerCurseTechnique == 22 || jjcVars.PlayerCurseTechnique2 == 22;
        // Without both the flag and technique 22 in either field, the press is left uncancelled.
        if (!addonVars.InfusedDomain || !isJinichi) return;

        ci.cancel();

        // Active technique id, passed unchanged to TechniqueDecideProcedure.
        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        // Its array order, not value order, decides the forward and backward steps; it lists the
        // slots in value order, so 19 steps forward to the domain slot 20.
        double[] orderedSlots = new double[] {
                0d, 1d, 2d,
                5d, 6d, 7d,
                8d, 10d, 11d,
                13d, 18d, 19d,
                20d, 21d,
                22d, 23d, 24d, 25d, 26d, 27d
        };

        // m_6144_ sets the direction of the array step. The loop reads it again for its own steps.
        boolean backwards = entity.m_6144_();
        double select = jjcVars.PlayerSelectCurseTechnique;
        if (!jjcVars.noChangeTechnique) {
            // Array entries 6, 13, 18 and 22 to 27 have no branch in the loop, so a step landing
            // on them goes on by one. Forward from 5: the array gives 6, which is unnamed, and the
            // loop's +1 gives 7 at cost 500. Forward from 11: the array gives 13, 14 to 18 are
            // unnamed, and 19 is chosen. Forward from 21: the array gives 22, which is unnamed,
            // and the next step passes 21 and wraps to 0.
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;

        boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // orderedSlots only chooses where the search starts; from there the loop steps by 1. Slots
        // 0 to 2 always match and the wrap keeps values in 0 to 21, so a match comes within 22
        // passes; 60 only bounds the loop.
        for (int i = 0; i < 60; i++) {
            // Every field is cleared on each pass, so a slot that names nothing leaves name at the
            // dash value, which the break test relies on.
            name = "-----";
            passive = false;
            physical = false;
            cost = 0.0D;

            // Basic attacks: slot s uses key jujutsu.technique.attack(s+1), rounded so the key
            // carries no decimal part.
            if (select >= 0.0D && select <= 2.0D) {
                name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
                physical = true;
            } else if (select == 5.0D) {
                name = Component.m_237115_("jujutsu.technique.jinichi5").getString();
                cost = 120.0D;
            } else if (select == 7.0D) {
                name = Component.m_237115_("jujutsu.technique.jinichi7").getString();
                cost = 500.0D;
            } else if (select == 8.0D) {
                name = Component.m_237115_("jujutsu.technique.jinichi8").getString();
                cost = 220.0D;
            } else if (select == 10.0D) {
                name = Component.m_237115_("jujutsu.technique.jinichi10").getString();
                cost = 800.0D;
            } else if (select == 11.0D) {
                name = "§6Extension: Maximum Technique - Nuclear Fist Machinegun";
                cost = 900.0D;
            } else if (select == 19.0D) {
                name = Component.m_237115_("effect.sukuna_effect").getString();
                physical = true;
                passive = true;
            } else if (select == 20.0D && !hasDomain) {
                name = Component.m_237115_("effect.domain_expansion").getString();
                cost = 1000.0D;
            } else if (select == 21.0D && hasDomain) {
                name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
                physical = true;
                passive = true;
            }

            // The first named slot wins. The dash value is the only marker of an empty slot, so no
            // branch may set name to it.
            if (!"-----".equals(name)) break;
            // Steps by one, not through orderedSlots, and folds the result into 0 to 21: 22
            // becomes 0 and -1 becomes 21.
            select += entity.m_6144_() ? -1.0D : 1.0D;
            if (select < 0.0D) {
                select = 21.0D;
            } else if (select > 21.0D) {
                select = 0.0D;
            }
        }

        // Called once, with whatever slot the loop stopped on.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$rantaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 45 when InfusedDomain is set, following the pattern of
        // jjku$jinichiExtensionSelection: an array step first, then a walk by one until a slot is
        // named.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        boolean isRanta = jjcVars.PlayerCurseTechnique == 45 || jjcVars.PlayerCurseTechnique2 == 45;
        // Needs both the flag and technique 45 in either field; otherwise nothing is cancelled.
        if (!addonVars.InfusedDomain || !isRanta) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        // Array order, not value order, sets the first step, and 22 to 27 come before 20 and 21.
        // Forward from 18 gives 22, the first entry above 18. 22 has no branch, so the walk's next
        // step passes 21 and wraps to 0, and slot 0 is chosen. Backward from 22 scans from the end
        // and gives 21. Entries 6, 8, 13 and 18 name nothing and are walked past.
        double[] orderedSlots = new double[] {
                0d, 1d, 2d,
                5d, 6d,
                8d, 10d, 11d,
                13d, 18d,
                22d, 23d, 24d, 25d, 26d, 27d,
                20d, 21d
        };

        boolean backwards = entity.m_6144_();
        double select = jjcVars.PlayerSelectCurseTechnique;
        if (!jjcVars.noChangeTechnique) {
            // Skipped when noChangeTechnique is set, so the current slot is tested as it is.
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;

        boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // Bounded at 60 passes, more than the 22 that a full lap of 0 to 21 needs.
        for (int i = 0; i < 60; i++) {
            name = "-----";
            passive = false;
            physical = false;
            cost = 0.0D;

            if (select >= 0.0D && select <= 2.0D) {
                //Basic Attacks
                name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
                physical = true;
            } else if (select == 5.0D) {
                cost = 100.0D;
                name = Component.m_237115_("item.jujutsucraft.tooth").getString();
            } else if (select == 10.0D) {
                name = Component.m_237115_("item.jujutsucraft.eye").getString();
                cost = 400.0D;
            } else if (select == 11.0D) {
                //Hunter's Dash Movement Technique
                name = "§cExtension: Hunter Dash";
                cost = 220.0D;
            } else if (select == 20.0D && !hasDomain) {
                //Domain Expansion
                name = "Domain Expansion: Ranta Zenin";
                cost = 1250.0D;
            } else if (select == 21.0D && hasDomain) {
                name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
                physical = true;
                passive = true;
            }

            // Stops on the first named slot. Backward from 0 without the domain effect: the array
            // gives 21, which is unnamed, and the step gives 20, the domain at cost 1250.
            if (!"-----".equals(name)) break;
            // Same step and wrap as the walk in the technique 22 handler.
            select += entity.m_6144_() ? -1.0D : 1.0D;
            if (select < 0.0D) {
                select = 21.0D;
            } else if (select > 21.0D) {
                select = 0.0D;
            }
        }

        // Called once per press for this technique.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$projectionExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 19 when InfusedDomain is set. It uses the walk-by-one scheme of the
        // technique 28 handler, but stops on the first named slot without a per-slot test, within
        // 32 passes.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        boolean isProjection = jjcVars.PlayerCurseTechnique == 19 || jjcVars.PlayerCurseTechnique2 == 19;

        // Needs the flag and technique 19 in either field.
        if (!addonVars.InfusedDomain || !isProjection) return;
        ci.cancel();

        double p_skill1 = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        double p_selectNumber = jjcVars.PlayerSelectCurseTechnique;
        // The first step is taken here without wrap. From 0 with m_6144_ true the start is -1,
        // which names nothing, and the loop's step to -2 wraps to 21.
        if (!jjcVars.noChangeTechnique) p_selectNumber += entity.m_6144_() ? -1 : 1;

        String name = "-----";
        boolean p_passive = false;
        boolean p_physical = false;
        double cost = 0.0D;

        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // 32 passes exceed the 22 values a full lap covers, and slots 0 to 2 always match, so the
        // loop breaks before the bound.
        for (int i = 0; i < 32; i++) {
            name = "-----";
            p_passive = false;
            p_physical = false;
            cost = 0.0D;

            // The named slots are 0 to 2, 5, 7, 10 to 14 and the live domain slot; all others are
            // walked past.
            if (p_selectNumber >= 0.0 && p_selectNumber <= 2.0) {
                name = Component.m_237115_("jujutsu.technique.attack" + Math.round(p_selectNumber + 1.0D)).getString();
                p_physical = true;
            } else if (p_selectNumber == 5.0) {
                // Slot 5 is passive and costs 40.
                name = Component.m_237115_("effect.projection_sorcery").getString();
                p_passive = true;
                cost = 40.0D;
            } else if (p_selectNumber == 7.0) {
                name = Component.m_237115_("jujutsu.technique.top_speed").getString();
                cost = 300.0D;
            } else if (p_selectNumber == 10.0) {
                name = Component.m_237115_("jujutsu.technique.air_explode").getString();
                cost = 125.0D;
            } else if (p_selectNumber == 11.0) {
                name = "§eExtension: Frame Impact";
                cost = 160.0D;
            } else if (p_selectNumber == 12.0) {
                name = "§eExtension: Frame Dash";
                cost = 220.0D;
            } else if (p_selectNumber == 13.0) {
                name = "§eExtension: 24 Frame Barrage";
                cost = 360.0D;
            } else if (p_selectNumber == 14.0) {
                name = "§6Extension: Limitless Acceleration";
                cost = 700.0D;
            } else if (p_selectNumber == 20.0 && !hasDomain) {
                name = Component.m_237115_("entity.jujutsucraft.entity_time_cell_moon_palace").getString();
                cost = 1250.0D;
            } else if (p_selectNumber == 21.0 && hasDomain) {
                name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
                p_physical = true;
                p_passive = true;
            }

            // Example forward from 7: the start is 8, which is unnamed, as is 9, and 10 names the
            // air explosion at cost 125. Backward from 20 without the domain effect: 19 down to 15
            // are unnamed, and 14 is chosen at cost 700.
            if (!"-----".equals(name)) break;

            // Steps in the same direction as the start and folds the result into 0 to 21.
            p_selectNumber += entity.m_6144_() ? -1 : 1;
            if (p_selectNumber < 0) p_selectNumber = 21;
            else if (p_selectNumber > 21) p_selectNumber = 0;
        }

        // Called once, with the slot the loop stopped on.
        TechniqueDecideProcedure.execute(entity, p_passive, p_physical, cost, p_skill1, p_selectNumber, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$moduleYujiSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 21 for entities whose persistent data has the module_yuji flag, with
        // no InfusedDomain check. Slots 0 to 16 all carry a name, so only the domain pair can be
        // passed over.
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        // m_128471_ reads the module_yuji flag from the entity's persistent data. Technique 21 may
        // sit in either field.
        boolean isModuleYuji = ((jjcVars.PlayerCurseTechnique == 21 || jjcVars.PlayerCurseTechnique2 == 21) && entity.getPersistentData().m_128471_("module_yuji"));
        if (!isModuleYuji) return;

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        // Value-ordered list of the 19 slots this mode offers. Both the first step and the loop
        // move through it, so slots 17 to 19 are never chosen.
        double[] orderedSlots = new double[] { 0d, 1d, 2d, 3d, 4d, 5d, 6d, 7d, 8d, 9d, 10d, 11d, 12d, 13d, 14d, 15d, 16d, 20d, 21d };

        boolean backwards = entity.m_6144_();
        double select = jjcVars.PlayerSelectCurseTechnique;
        // A slot outside the array also steps by value: forward from 18 gives 20, and backward
        // from 18 gives 16.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0;

        // Runs length+1 = 20 passes, one more than the 19 entries, so every entry is tried.
        // Exactly one of 20 and 21 names nothing, so a break always comes first.
        for (int i = 0; i <= orderedSlots.length; i++) {
            name = "-----";
            passive = false;
            physical = false;
            cost = 0;

            // Labels here are not slot+1: slot 1 uses attack3 and slot 2 uses attack5.
            if (select == 0) {
                name = Component.m_237115_("jujutsu.technique.attack1").getString();
                physical = true;
            } else if (select == 1) {
                name = Component.m_237115_("jujutsu.technique.attack3").getString();
                physical = true;
            } else if (select == 2) {
                name = Component.m_237115_("jujutsu.technique.attack5").getString();
                physical = true;
            } else if (select == 3) {
                name =  Component.m_237115_("jujutsu.technique.itadori1").getString();
                physical = true;
            } else if (select == 4) {
                name = Component.m_237115_("jujutsu.technique.dismantle").getString();
                cost = 50;
            } else if (select == 5) {
                name = Component.m_237115_("jujutsu.technique.cleave").getString();
                physical = true;
                cost = 50;
            } else if (select == 6) {
                name = Component.m_237115_("jujutsu.technique.open").getString();
                cost = 100;
            } else if (select == 7) {
                name = Component.m_237115_("jujutsu.technique.choso3").getString();
                cost = 200;
            } else if (select == 8) {
                name = Component.m_237115_("jujutsu.technique.choso5").getString();
                passive = true;
                cost = 100;
            } else if (select == 9) {
                name = Component.m_237115_("jujutsu.technique.choso4").getString();
                cost = 100;
            } else if (select == 10) {
                name = Component.m_237115_("jujutsu.technique.choso1").getString();
                cost = 120;
            } else if (select == 11) {
                name = Component.m_237115_("jujutsu.technique.choso2").getString();
                passive = true;
                cost = 25;
            } else if (select == 12) {
                name = Component.m_237115_("jujutsu.technique.choso6").getString();
                cost = 400;
            } else if (select == 13) {
                name = "§cCombo: Dismantle I";
                cost = 50;
            } else if (select == 14) {
                name = "§cCombo: Dismantle II";
                physical = true;
                cost = 130;
            } else if (select == 15) {
                name = "§4Finisher: Dismantle III";
                physical = true;
                cost = 170;
            } else if (select == 16) {
                name = Component.m_237115_("effect.jujutsucraft.deep_concentration").getString();
                physical = true;
                cost = 1000;
            } else if (select == 20 && !hasDomain) {
                name = Component.m_237115_("effect.domain_expansion").getString();
                cost = 1250;
            } else if (select == 21 && hasDomain) {
                name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
                physical = true;
                passive = true;
            }

            if (!"-----".equals(name)) break;
            // Later passes step through the array, not by one. Forward from 16 with the domain
            // effect: 20 names nothing, and the step gives 21, which cancels the domain. Without
            // the effect, forward from 20 gives 21, which names nothing, and the next step wraps
            // to 0.
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        // Here the decision is passed on before cancelling. Both happen before the handler
        // returns, so the original body is skipped either way.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
        ci.cancel();
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$tsukumoSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 9 when InfusedDomain is set and the extension advancement is held. The
        // slot moves around a list built on each press, and then one branch chain names it. No
        // loop is needed, because the chosen slot is always a list entry and every entry has a
        // branch.
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean isTsukumo = jjcVars.PlayerCurseTechnique == 9 || jjcVars.PlayerCurseTechnique2 == 9;
        if (!isTsukumo) return;

        JujutsucraftaddonModVariables.PlayerVariables tsukumoAddonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        boolean tsukumoExtension = tsukumoAddonVars.InfusedDomain;
        // Both the flag and the advancement are needed. jjku$hasExtensionUnlocked is false for
        // anything that is not a ServerPlayer.
        if (!(tsukumoExtension && jjku$hasExtensionUnlocked(entity))) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // hasDomain is computed before the list, so the list carries only the live domain slot.
        double[] activeSlots = jjku$tsukumoActiveSlots(entity, hasDomain);
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        // Example with no items and no domain effect, a list of 14: forward from 29 gives 20,
        // forward from 20 gives 0, and backward from 0 gives 20.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        // The chain follows the list: each entry it can hold has a branch, so name does not stay
        // at the dash value here.
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 4.0D) {
            name = Component.m_237115_("jujutsu.technique.attack7").getString();
            physical = true;
            cost = 50.0D;
        } else if (select == 5.0D) {
            name = Component.m_237115_("jujutsu.technique.shoot").getString();
            cost = 500.0D;
        } else if (select == 6.0D) {
            name = Component.m_237115_("entity.jujutsucraft.garuda").getString();
            cost = 75.0D;
        } else if (select == 10.0D) {
            name = Component.m_237115_("effect.star_rage").getString();
            passive = true;
        } else if (select == 22.0D) {
            name = "§bExtension: Mass Punch";
            physical = true;
            cost = 60.0D;
        } else if (select == 23.0D) {
            name = "§bExtension: Ground Breaker";
            cost = 90.0D;
        } else if (select == 24.0D) {
            name = "§bExtension: Massless Dash";
            physical = true;
            cost = 70.0D;
        } else if (select == 25.0D) {
            name = "§bExtension: Garuda Strike";
            cost = 130.0D;
        } else if (select == 26.0D) {
            name = "§3Extension: Infinite Mass Slam";
            cost = 170.0D;
        } else if (select == 27.0D) {
            name = "§3Maximum: Gravitational Collapse";
            cost = 260.0D;
        } else if (select == 28.0D) {
            name = "§3Maximum: Star Rage Overload";
            cost = 320.0D;
        } else if (select == 29.0D) {
            name = "§cExtension: Garuda Cannonball";
            cost = 190.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("jujutsu.technique.tsukumo_domain").getString();
            cost = 1250.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }
        // Called exactly once per press for this technique.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$takabaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 17 when InfusedDomain is set and the extension advancement is held,
        // and cycles a fixed nine-entry list.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        boolean isTakaba = jjcVars.PlayerCurseTechnique == 17 || jjcVars.PlayerCurseTechnique2 == 17;
        if (!addonVars.InfusedDomain || !isTakaba) return;
        // The advancement is checked after the flag and technique test. Failing it leaves the
        // press uncancelled.
        if (!jjku$hasExtensionUnlocked(entity)) return;
        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        // Nine entries in cycle order, with the live domain slot last. Example without the domain
        // effect: forward from 25 gives 20, forward from 20 gives 0, and backward from 0 gives 20.
        double[] activeSlots = hasDomain
                ? new double[] {0d, 1d, 2d, 5d, 22d, 23d, 24d, 25d, 21d}
                : new double[] {0d, 1d, 2d, 5d, 22d, 23d, 24d, 25d, 20d};
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        // A slot outside the list, such as 10, steps by value: forward to 22, backward to 5.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 5.0D) {
            name = Component.m_237115_("jujutsu.technique.takaba1").getString();
            cost = 100.0D;
        } else if (select == 22.0D) {
            name = "§bExtension: Fanta Splash";
            cost = 150.0D;
        } else if (select == 23.0D) {
            name = "§bExtension: Boogie Bomb";
            cost = 250.0D;
        } else if (select == 24.0D) {
            name = "§bExtension: Doctor's Checkup";
            cost = 100.0D;
        } else if (select == 25.0D) {
            name = "§bExtension: Confetti Domain";
            cost = 300.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("effect.domain_expansion").getString();
            cost = 1250.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }
        // Called once per press with the slot chosen above.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$nanamiSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 13 when InfusedDomain is set and the extension advancement is held. It
        // cycles the list from jjku$nanamiActiveSlots and then may grant the OVERTIME effect.
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean isNanami = jjcVars.PlayerCurseTechnique == 13 || jjcVars.PlayerCurseTechnique2 == 13;
        if (!isNanami) return;

        JujutsucraftaddonModVariables.PlayerVariables nanamiAddonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        boolean nanamiExtension = nanamiAddonVars.InfusedDomain;
        // Needs the flag and the advancement together. Otherwise the press is left uncancelled and
        // no effect is granted here.
        if (!(nanamiExtension && jjku$hasExtensionUnlocked(entity))) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // 13 entries. Without the domain effect the order runs 0, 1, 2, 5, 6, 10, 22 to 27, then
        // 20, so forward from 27 gives 20 and forward from 20 wraps to 0.
        double[] activeSlots = jjku$nanamiActiveSlots(hasDomain);
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        // A slot off the list steps by value: forward from 7 gives 10, and backward from 7 gives
        // 6.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 5.0D) {
            name = Component.m_237115_("jujutsu.technique.nanami1").getString();
            passive = true;
            cost = 25.0D;
        } else if (select == 6.0D) {
            name = Component.m_237115_("jujutsu.technique.attack9").getString();
            physical = true;
            cost = 100.0D;
        } else if (select == 10.0D) {
            name = Component.m_237115_("jujutsu.technique.nanami2").getString();
            cost = 300.0D;
        } else if (select == 22.0D) {
            name = "§6Extension: Line Segment";
            physical = true;
            cost = 65.0D;
        } else if (select == 23.0D) {
            name = "§6Extension: Ratio Break";
            cost = 75.0D;
        } else if (select == 24.0D) {
            name = "§6Extension: Overtime Slash";
            physical = true;
            cost = 110.0D;
        } else if (select == 25.0D) {
            name = "§eExtension: Ratio Bind";
            cost = 90.0D;
        } else if (select == 26.0D) {
            name = "§eExtension: Collapse Barrage";
            cost = 140.0D;
        } else if (select == 27.0D) {
            name = "§eMaximum: Overtime Ratio";
            cost = 220.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("jujutsu.technique.nanami_domain").getString();
            cost = 1000.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }

        // The effect grant below comes after the selection is passed on, so it runs on every press
        // that reaches this point.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);

        // Outside daytime, grant Overtime if it is not already active.
        if (!(world instanceof Level level && level.m_46461_())) {
            // A world that is not a Level counts as not daytime here. The effect is granted only
            // when the entity lacks OVERTIME and m_5776_ on its level is false, so a press does
            // not replace a running effect. It lasts 8400 ticks, 420 seconds at 20 ticks per
            // second, at amplifier 2, with the ambient and visible flags false.
            if (!(entity instanceof LivingEntity overtimeHolder && overtimeHolder.m_21023_(JujutsucraftaddonModMobEffects.OVERTIME.get()))
                    && entity instanceof LivingEntity nanamiEntity && !nanamiEntity.m_9236_().m_5776_())
                nanamiEntity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.OVERTIME.get(), 8400, 2, false, false));
        }
    }

    /**
     * Ten entries: 0, 1, 2, 5, 6, 10, 30, 31, 33, then the live domain slot. Slot 32 is not
     * offered.
     */
    private static double[] jjku$sukunaActiveSlots(boolean hasDomain) {
        List<Double> slots = new ArrayList<>();
        slots.add(0d);
        slots.add(1d);
        slots.add(2d);
        slots.add(5d);
        slots.add(6d);
        slots.add(10d);
        // Slots 30, 31 and 33 carry the literal extension names in jjku$sukunaExtensionSelection.
        slots.add(30d);
        slots.add(31d);
        slots.add(33d);

        slots.add((double) (hasDomain ? 21 : 20));

        return jjku$toSlotArray(slots);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$sukunaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 1 when InfusedDomain is set and the extension advancement is held, and
        // cycles the ten-entry list.
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean isSukuna = jjcVars.PlayerCurseTechnique == 1 || jjcVars.PlayerCurseTechnique2 == 1;
        if (!isSukuna) return;

        JujutsucraftaddonModVariables.PlayerVariables sukunaAddonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        boolean sukunaExtension = sukunaAddonVars.InfusedDomain;
        if (!(sukunaExtension && jjku$hasExtensionUnlocked(entity))) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

        // Example without the domain effect: forward from 10 gives 30, forward from 33 gives 20,
        // and forward from 20 wraps to 0; backward from 30 gives 10.
        double[] activeSlots = jjku$sukunaActiveSlots(hasDomain);
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        // A slot off the list steps by value. Forward from 32 gives 33. Backward from 32 gives 20,
        // because the scan starts at the domain entry at the end of the list.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 5.0D) {
            name = Component.m_237115_("jujutsu.technique.dismantle").getString();
            cost = 50.0D;
        } else if (select == 6.0D) {
            name = Component.m_237115_("jujutsu.technique.cleave").getString();
            cost = 75.0D;
        } else if (select == 10.0D) {
            name = Component.m_237115_("jujutsu.technique.cleave_web").getString();
            cost = 100.0D;
        } else if (select == 30.0D) {
            name = "§c§lCleave Rush";
            physical = true;
            cost = 120.0D;
        } else if (select == 31.0D) {
            name = "§c§lClose-Range Dismantle";
            cost = 150.0D;
        } else if (select == 33.0D) {
            name = "§c§lDismantle Net";
            cost = 200.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("jujutsu.technique.malevolent_shrine").getString();
            cost = 1000.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }

        // Called once per press with the slot chosen above.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    // Slots 7-18 select the shikigami.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$megumiExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Runs for technique 6 when InfusedDomain is set and the extension advancement is held. A
        // null entity returns without cancelling.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean isMegumi = jjcVars.PlayerCurseTechnique == 6 || jjcVars.PlayerCurseTechnique2 == 6;
        if (!addonVars.InfusedDomain || !isMegumi) return;
        if (!jjku$hasExtensionUnlocked(entity)) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        // 21 entries: value order up to 19, then 30, 33, 37, and the live domain slot last.
        // Example without the domain effect: forward from 19 gives 30, forward from 37 gives 20,
        // and forward from 20 wraps to 0; backward from 4 gives 2.
        double[] activeSlots = hasDomain
                ? new double[] {0d, 1d, 2d, 4d, 7d, 8d, 9d, 10d, 11d, 12d, 13d, 14d, 15d, 16d, 17d, 18d, 19d, 30d, 33d, 37d, 21d}
                : new double[] {0d, 1d, 2d, 4d, 7d, 8d, 9d, 10d, 11d, 12d, 13d, 14d, 15d, 16d, 17d, 18d, 19d, 30d, 33d, 37d, 20d};
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        if (!jjcVars.noChangeTechnique) {
            // Slots 3, 5 and 6 are not in the list. An unlocked selection on 5 steps by value,
            // forward to 7 or backward to 4, and a locked one falls back to 0.
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 4.0D) {
            name = Component.m_237115_("jujutsu.technique.cancel").getString();
            passive = true;
            physical = true;
            cost = 0.0D;
        } else if (select >= 7.0D && select <= 18.0D) {
            // Math.round turns the whole-number double into a switch index. Each value from 7 to
            // 18 has its own case and cost, from 125 for 12 up to 1000 for 18.
            int idx = (int) Math.round(select);
            switch (idx) {
                case 7:
                    name = Component.m_237115_("entity.jujutsucraft.divine_dog_totality").getString();
                    cost = 400.0D;
                    break;
                case 8:
                    name = Component.m_237115_("entity.jujutsucraft.nue").getString();
                    cost = 250.0D;
                    break;
                case 9:
                    name = Component.m_237115_("entity.jujutsucraft.great_serpent").getString();
                    cost = 300.0D;
                    break;
                case 10:
                    name = Component.m_237115_("entity.jujutsucraft.toad").getString();
                    cost = 150.0D;
                    break;
                case 11:
                    name = Component.m_237115_("entity.jujutsucraft.max_elephant").getString();
                    cost = 750.0D;
                    break;
                case 12:
                    name = Component.m_237115_("entity.jujutsucraft.rabbit_escape").getString();
                    cost = 125.0D;
                    break;
                case 13:
                    name = Component.m_237115_("entity.jujutsucraft.round_deer").getString();
                    cost = 600.0D;
                    break;
                case 14:
                    name = Component.m_237115_("entity.jujutsucraft.piercing_ox").getString();
                    cost = 400.0D;
                    break;
                case 15:
                    name = Component.m_237115_("entity.jujutsucraft.tiger_funeral").getString();
                    cost = 400.0D;
                    break;
                case 16:
                    name = "§b§lPiercing Water";
                    cost = 200.0D;
                    break;
                case 17:
                    name = Component.m_237115_("entity.jujutsucraft.merged_beast_agito").getString();
                    cost = 600.0D;
                    break;
                case 18:
                    name = Component.m_237115_("entity.jujutsucraft.eight_handled_sword_divergent_sila_divine_general_mahoraga").getString();
                    cost = 1000.0D;
                    break;
                default:
                    name = "-----";
                    break;
            }
        } else if (select == 19.0D) {
            name = Component.m_237115_("entity.jujutsucraft.nue_totality").getString();
            cost = 500.0D;
        } else if (select == 30.0D) {
            name = "§2§lShadow Transport";
            cost = 200.0D;
        } else if (select == 33.0D) {
            name = "§2§lShadow Stalk";
            cost = 150.0D;
        } else if (select == 37.0D) {
            name = "§2§lShadow Jutsu";
            cost = 200.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("effect.domain_expansion").getString();
            cost = 1250.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }
        // Called once per press with the slot chosen above.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$mahitoExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Handles technique 15 when InfusedDomain is set and the extension advancement is held,
        // and cycles a fixed nine-entry list.
        if (entity == null) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean isMahito = jjcVars.PlayerCurseTechnique == 15 || jjcVars.PlayerCurseTechnique2 == 15;
        if (!addonVars.InfusedDomain || !isMahito) return;
        if (!jjku$hasExtensionUnlocked(entity)) return;

        ci.cancel();

        double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        boolean hasDomain = entity instanceof LivingEntity living
                && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        // Cycle order 0, 1, 2, 5, 30 to 33, then the live domain slot. Forward from 33 gives the
        // domain slot, and from there it wraps to 0.
        double[] activeSlots = hasDomain
                ? new double[] {0d, 1d, 2d, 5d, 30d, 31d, 32d, 33d, 21d}
                : new double[] {0d, 1d, 2d, 5d, 30d, 31d, 32d, 33d, 20d};
        double select;
        boolean backwards = entity.m_6144_();
        select = jjcVars.PlayerSelectCurseTechnique;
        // A slot off the list steps by value: forward from 10 gives 30, and backward from 10 gives
        // 5.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceActiveSlot(select, backwards, activeSlots);
        } else if (!jjku$containsSlot(activeSlots, select)) {
            select = activeSlots[0];
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;
        if (select >= 0.0D && select <= 2.0D) {
            name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
            physical = true;
        } else if (select == 5.0D) {
            name = Component.m_237115_("jujutsu.technique.idle_transfiguration").getString();
            cost = 150.0D;
        } else if (select == 30.0D) {
            name = "§d§lSoul Clone";
            cost = 200.0D;
        } else if (select == 31.0D) {
            name = "§d§lSoul Burst";
            cost = 150.0D;
        } else if (select == 32.0D) {
            name = "§d§lInstant Arms";
            cost = 200.0D;
        } else if (select == 33.0D) {
            name = "§d§lPolymorphic";
            cost = 400.0D;
        } else if (select == 20.0D && !hasDomain) {
            name = Component.m_237115_("effect.domain_expansion").getString();
            cost = 1000.0D;
        } else if (select == 21.0D && hasDomain) {
            name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
            physical = true;
            passive = true;
        }
        // Called once per press with the slot chosen above.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
    }

    /**
     * Runs at the end of the original body and adjusts what is stored after it. It calls FixPower,
     * grants lasting effects for some technique and clan pairs, and renames the stored selection
     * for some traits, subraces and clans. It also grants effects tied to technique 13, technique
     * -1 and cursed spirits. Each rename writes PlayerSelectCurseTechniqueName and syncs, so later
     * checks that fetch the capability again see the renamed value.
     */
    @Inject(method = "execute", at = @At("TAIL"), cancellable = true, remap = false)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            ci.cancel();
            return;
        }

        // FixPower runs before every check below.
        FixPower.execute(world, entity);

        // When the second technique is 2, the clan string is Gojo, the JJKU_OVERPOWERED_STUFF rule
        // read through m_46207_ is true, GOJO_IMBUED_POWER is absent and m_5776_ on the level is
        // false, GOJO_IMBUED_POWER is added with duration -1 and amplifier 1. The technique 1
        // pair, with clan Sukuna and SUKUNA_POWERS, is tried only when the second technique is not
        // 2.
        if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 2) {
            if (!(entity instanceof LivingEntity living && living.m_21023_(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get()))
                    && ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Gojo")
                    && world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)
                    && entity instanceof LivingEntity targ && !targ.m_9236_().m_5776_())
                targ.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get(), -1, 1, false, false));
        } else if (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 1)
                && !(entity instanceof LivingEntity livingEntity5
                && livingEntity5.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get()))
                && ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Sukuna")
                && world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)
                && entity instanceof LivingEntity targ && !targ.m_9236_().m_5776_()) {
            // Same duration and amplifier as the technique 2 grant. The missing-effect test keeps
            // repeat presses from replacing it.
            targ.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get(), -1, 1, false, false));
        }

        // Read once here. Most later checks fetch the capability again instead of reusing these.
        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        // A null stored name becomes empty, so the equals test below cannot fail on null.
        String selName = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName;
        if (selName == null) selName = "";
        // With TraitCursedQueen, a stored attack2 label is replaced by the rika4 label and synced.
        // The later clone rename excludes TraitCursedQueen, so the two never both apply.
        if (selName.equals(Component.m_237115_("jujutsu.technique.attack2").getString()) && addonVars.TraitCursedQueen)
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                capability.PlayerSelectCurseTechniqueName = Component.m_237115_("jujutsu.technique.rika4").getString();
                capability.syncPlayerVariables(entity);
            });
        String curSel = jjcVars.PlayerSelectCurseTechniqueName;
        if (curSel == null) curSel = "";
        // Applies only to a ServerPlayer of subrace Death Painting and clan Itadori that holds
        // both the soul_research and enchained advancements. The stored name is then compared with
        // the malevolent_shrine, dismantle and cleave labels in turn, and the else-if chain
        // replaces at most one of them.
        if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Subrace).equals("Death Painting") && (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Itadori")
                && entity instanceof ServerPlayer player && (AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:soul_research") && AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:enchained"))) {
            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName.equals(Component.m_237115_("jujutsu.technique.malevolent_shrine").getString())) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    capability.PlayerSelectCurseTechniqueName = "Jujutsu Kaisen";
                    capability.syncPlayerVariables(entity);
                });
            } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName.equals(Component.m_237115_("jujutsu.technique.dismantle").getString())) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    // The dismantle label gives way to the text from key dialoguesoul1, and the
                    // cleave label to dialoguesoul2.
                    capability.PlayerSelectCurseTechniqueName = Component.m_237115_("dialoguesoul1").getString();
                    capability.syncPlayerVariables(entity);
                });
            } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName.equals(Component.m_237115_("jujutsu.technique.cleave").getString())) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    capability.PlayerSelectCurseTechniqueName = Component.m_237115_("dialoguesoul2").getString();
                    capability.syncPlayerVariables(entity);
                });
            }
        }

        // For clan Itadori without the module_yuji flag, and with technique 21 in either field,
        // slots 22 to 25 get fixed literal names. The test is on the slot number, not on the
        // stored name, so it overrides whatever name was stored for those slots.
        if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans).equals("Itadori") && !entity.getPersistentData().m_128471_("module_yuji")) {
            double selectNum = jjcVars.PlayerSelectCurseTechnique;
            if (jjcVars.PlayerCurseTechnique2 == 21 || jjcVars.PlayerCurseTechnique == 21) {
                if (selectNum == 22) {
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                        JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                        capability.PlayerSelectCurseTechniqueName = "Soul Dismantle";
                        capability.syncPlayerVariables(entity);
                    });
                } else if (selectNum == 23) {
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                        JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                        capability.PlayerSelectCurseTechniqueName = "Soul Cleave";
                        capability.syncPlayerVariables(entity);
                    });
                } else if (selectNum == 24) {
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                        JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                        capability.PlayerSelectCurseTechniqueName = "Soul Cleave: SpiderWeb";
                        capability.syncPlayerVariables(entity);
                    });
                } else if (selectNum == 25) {
                    entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                        JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                        capability.PlayerSelectCurseTechniqueName = "Domain Expansion: Itadori Shrine";
                        capability.syncPlayerVariables(entity);
                    });
                }
            }
        }

        // Needs InfusedDomain, neither TraitCursedQueen nor TraitSwordMaster, and a stored attack2
        // label. The second technique then picks the clone name: 15, 24 or 23. The three tests are
        // separate ifs on one field, so at most one of them matches.
        if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain && !addonVars.TraitCursedQueen && !addonVars.TraitSwordMaster && (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName.equals(Component.m_237115_("jujutsu.technique.attack2").getString())) {
            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    capability.PlayerSelectCurseTechniqueName = "Mahito Clone";
                    capability.syncPlayerVariables(entity);
                });
            }
            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 24) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    capability.PlayerSelectCurseTechniqueName = "Ice Clone";
                    capability.syncPlayerVariables(entity);
                });
            }
            if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 23)
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
                    capability.PlayerSelectCurseTechniqueName = "Bug Clones";
                    capability.syncPlayerVariables(entity);
                });
        }

        // The condition reads as: not (daytime by m_46461_ or second technique other than 13). So
        // OVERTIME is granted when the second technique is 13 and the world is not a Level in
        // daytime, and only when the effect is absent and m_5776_ on the level is false. Duration
        // 8400 and amplifier 2 match the grant in jjku$nanamiSelection.
        if (!((world instanceof Level level && level.m_46461_())
                || ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                             .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != 13))
                && !(entity instanceof LivingEntity livingEntity8 && livingEntity8.m_21023_(JujutsucraftaddonModMobEffects.OVERTIME.get()))
                && entity instanceof LivingEntity target && !target.m_9236_().m_5776_()) {
            target.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.OVERTIME.get(), 8400, 2, false, false));
        }

        // Second technique -1 grants the f_19605_ effect at amplifier 2 with duration -1 when it
        // is absent. Cursed spirits are handled only otherwise: persistent CursedSpirit equal to
        // 1, CurseUser equal to 0, and the JJKU_CURSED_SPIRIT_RCT rule false.
        if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == -1) {
            if (!(entity instanceof LivingEntity living && living.m_21023_(MobEffects.f_19605_)) && entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
                target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
        } else if (entity.getPersistentData().m_128459_("CursedSpirit") == 1 && entity.getPersistentData().m_128459_("CurseUser") == 0
                && !world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT)) {
            // Subrace Disaster Curses gets amplifier 3, and any other cursed spirit gets amplifier
            // 2. In both cases an existing f_19605_ effect is left as it is.
            if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Subrace.equals("Disaster Curses")) {
                if (!(entity instanceof LivingEntity living && living.m_21023_(MobEffects.f_19605_)) && entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 3, false, false));
            } else {
                if (!(entity instanceof LivingEntity livingEntity10 && livingEntity10.m_21023_(MobEffects.f_19605_)) && entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
            }
        }
    }

    /**
     * Runs where the original body returns and scales the stored PlayerSelectCurseTechniqueCost
     * for entities that carry SUKUNA_EFFECT or SIX_EYES. Entities that are not living, null
     * included, fail the instanceof test and are skipped.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"),
            remap = false
    )
    private static void modifyCurseTechniqueCost(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
        if (!(entity instanceof LivingEntity livingEntity)) return;

        livingEntity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) variables;
            // The SUKUNA_EFFECT scale reads the JJKU_SUKUNA_LEVEL rule in tenths. With cost 200
            // and rule 15, round(200*15/10) = 300; rule 10 leaves the cost unchanged, and rule 0
            // makes it 0.
            if (livingEntity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                double newCost = Math.round(capability.PlayerSelectCurseTechniqueCost * world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_LEVEL) / 10d);
                capability.PlayerSelectCurseTechniqueCost = newCost;
                capability.syncPlayerVariables(entity);
            }
            // The SIX_EYES scale uses JJKU_SIX_EYES_LEVEL as a whole multiplier, with no tenths:
            // cost 300 and rule 2 give 600. It reads the cost after the first scale. With both
            // effects, cost 1000, JJKU_SUKUNA_LEVEL 5 and JJKU_SIX_EYES_LEVEL 2 give 500 and then
            // 1000.
            if (livingEntity.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
                // Math.round gives a long, which is stored back as a whole-number double. Each
                // scale syncs on its own.
                double newCost = Math.round(capability.PlayerSelectCurseTechniqueCost * world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_SIX_EYES_LEVEL));
                capability.PlayerSelectCurseTechniqueCost = newCost;
                capability.syncPlayerVariables(entity);
            }
        });
    }

    /**
     * Runs only for active technique 777, chosen by SecondTechnique, with no flag or advancement
     * check. Slots 0 to 8 all carry fixed labels and zero cost, so the loop ends on its first pass
     * whenever the slot is in range.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$adminGojoSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        double activeCT = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        if (activeCT != 777) return;

        // Forward from 8 wraps to 0, and backward from 0 wraps to 8.
        double[] orderedSlots = new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

        boolean backwards = entity.m_6144_();
        double select = jjcVars.PlayerSelectCurseTechnique;
        // A locked slot outside 0 to 8, such as 15, names nothing on the first pass. The loop's
        // array step then moves it forward to 0 or backward to 8.
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;

        // length+1 passes, of which at most two are used: one for an out-of-range slot and one for
        // its replacement.
        for (int i = 0; i <= orderedSlots.length; i++) {
            name = "-----"; passive = false; physical = false; cost = 0.0D;

            if (select == 0.0D) {
                name = "§7✦ None";
            } else if (select == 1.0D) {
                name = "§b✦ Attack"; physical = true;
            } else if (select == 2.0D) {
                name = "§b✦ Knockback Attack"; physical = true;
            } else if (select == 3.0D) {
                name = "§b✦ Barrage Attack"; physical = true;
            } else if (select == 4.0D) {
                name = "§b✦ Blue Burst [Toggle Z]";
            } else if (select == 5.0D) {
                name = "§5✦ Purple Meteor Rain [Toggle Z]";
            } else if (select == 6.0D) {
                name = "§c✦ Cursed Technique Reversal: Red x6";
            } else if (select == 7.0D) {
                name = "§6✦ Hollow Purple: 1000%";
            } else if (select == 8.0D) {
                name = "§5✦ Domain Expansion: Unlimited Void";
            }

            if (!"-----".equals(name)) break;
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        // Passes 777 as the technique id and then cancels the original body.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, activeCT, select, name);
        ci.cancel();
    }

    /**
     * Runs only for active technique 888, using the scheme of jjku$adminGojoSelection over slots 0
     * to 6. Every slot is named, and only slot 0 is physical and free.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$adminSetSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        double activeCT = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        if (activeCT != 888) return;

        // Forward from 6 wraps to 0, and backward from 0 wraps to 6. A locked slot above 6 steps
        // forward to 0 or backward to 6.
        double[] orderedSlots = new double[] { 0, 1, 2, 3, 4, 5, 6 };

        boolean backwards = entity.m_6144_();
        double select = jjcVars.PlayerSelectCurseTechnique;
        if (!jjcVars.noChangeTechnique) {
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        String name = "-----";
        boolean passive = false;
        boolean physical = false;
        double cost = 0.0D;

        // Every slot from 0 to 6 has a name, so at most two passes run, as in the 777 handler.
        for (int i = 0; i <= orderedSlots.length; i++) {
            name = "-----"; passive = false; physical = false; cost = 0.0D;

            if (select == 0.0D) {
                name = "§6✦ Teleport Strike"; physical = true;
            } else if (select == 1.0D) {
                name = "§c✦ CE Bomb"; cost = 100.0D;
            } else if (select == 2.0D) {
                name = "§b✦ Time Freeze"; cost = 150.0D;
            } else if (select == 3.0D) {
                name = "§a✦ Heal Zone"; cost = 50.0D;
            } else if (select == 4.0D) {
                name = "§5✦ Void Slash"; cost = 200.0D;
            } else if (select == 5.0D) {
                name = "§4✦ Entity Nuke"; cost = 500.0D;
            } else if (select == 6.0D) {
                name = "§3✦ Barrier Shield"; cost = 100.0D;
            }

            if (!"-----".equals(name)) break;
            select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
        }

        // Passes 888 as the technique id and then cancels the original body.
        TechniqueDecideProcedure.execute(entity, passive, physical, cost, activeCT, select, name);
        ci.cancel();
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void tailDebug(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
    }
}

package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Applies the player's selected addon Trait (stored in
 * {@link JujutsucraftaddonModVariables.PlayerVariables#Trait}).
 */
public class ApplyAddonTraitProcedure {

    public static void execute(Entity entity) {
        if (entity == null)
            return;

        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftaddonModVariables.PlayerVariables vars =
                    (JujutsucraftaddonModVariables.PlayerVariables) capability;

            // Mirror the active trait into the boolean flags used by other code.
            vars.TraitVesselOne = false;
            vars.TraitCursedQueen = false;
            vars.TraitSwordMaster = false;
            // Everything is cleared before the name is compared, so switching traits leaves no
            // stale flag. A null or unknown Trait ends with all three flags false and a bonus of
            // 0, because equals on a null argument returns false.
            vars.BlackFlashBonusChance = 0.0D;

            if ("Vessel One".equals(vars.Trait)) {
                vars.TraitVesselOne = true;
                vars.BlackFlashBonusChance = 0.25D;
            } else if ("Cursed Queen".equals(vars.Trait)) {
                vars.TraitCursedQueen = true;
            } else if ("Sword Master".equals(vars.Trait)) {
                vars.TraitSwordMaster = true;
                // Give a Sword Master Sword if the player has none
                giveSwordMasterSword(entity);
            }

            // Syncing here covers the flags and bonus set above. applyTraitByName then receives
            // the raw name, including names with no flag of their own, such as "The Honored One".
            vars.syncPlayerVariables(entity);

            // Apply the trait's effects
            if (entity instanceof LivingEntity living) {
                RespawnedEffectStartedappliedProcedure.applyTraitByName(living, vars.Trait);
            }

            // The Honored One also grants Six Eyes
            if ("The Honored One".equals(vars.Trait)) {
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjcCapability -> {
                    JujutsucraftModVariables.PlayerVariables jjcVars = (JujutsucraftModVariables.PlayerVariables) jjcCapability;
                    // The flag is written and synced only when it is not yet set, so repeated
                    // calls cause no extra sync.
                    if (!jjcVars.FlagSixEyes) {
                        jjcVars.FlagSixEyes = true;
                        jjcVars.syncPlayerVariables(entity);
                    }
                });
            }

            if (entity instanceof ServerPlayer serverPlayer) {
                awardTraitAdvancement(serverPlayer, vars.Trait);
            }
        });
    }

    /**
     * Only two trait names map to advancement ids. A null player, a null name or any other name
     * returns without awarding anything.
     */
    private static void awardTraitAdvancement(ServerPlayer player, String traitName) {
        if (player == null || traitName == null) return;
        ResourceLocation advId;
        if ("The Honored One".equals(traitName)) {
            advId = new ResourceLocation("jujutsucraftaddon:are_you_satoru_gojo");
        } else if ("The Fallen One".equals(traitName)) {
            advId = new ResourceLocation("jujutsucraftaddon:ultimate_power");
        } else {
            return;
        }

        Advancement advancement = player.f_8924_.m_129889_().m_136041_(advId);
        // If the lookup for the id returns null, nothing is awarded.
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // When progress is not already complete, each criterion name from m_8219_ is passed to
        // m_135988_, so the whole advancement is granted in one call.
        if (!progress.m_8193_()) {
            for (String criterion : progress.m_8219_()) {
                player.m_8960_().m_135988_(advancement, criterion);
            }
        }
    }

    /**
     * Only players pass, and only when m_5776_ is false. If m_36063_ finds the sword already in
     * the inventory, nothing is given. Otherwise m_36054_ tries to insert a new one, and when it
     * returns false the stack goes to m_36176_ instead.
     */
    private static void giveSwordMasterSword(Entity entity) {
        if (!(entity instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        ItemStack kit = new ItemStack(JujutsucraftaddonModItems.SWORD_MASTER_SWORD.get());
        if (player.m_150109_().m_36063_(kit)) return;
        if (!player.m_150109_().m_36054_(kit)) {
            player.m_36176_(kit, false);
        }
    }
}

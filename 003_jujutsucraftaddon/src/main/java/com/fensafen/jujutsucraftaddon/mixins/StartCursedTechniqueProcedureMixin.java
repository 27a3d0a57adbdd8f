/*
 * Hooks the start of a cursed technique for server-side players at both ends of the original
 * procedure. The head handler can block or replace the start. It stops Jacob's Ladder while its
 * base cooldown tag is positive and turns the angel extensions into a charge start or the
 * extinguishment procedure. It also sends Attack 2 or Sword Master: Cuts to Evening Moon for
 * holders of the Sword Master trait. The tail handler runs only when the head did not cancel, and
 * after a Jacob's Ladder use it sets that base cooldown and two cooldown effects in the player's
 * persistent data and effects.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AngelExtinguishmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SwordMasterEveningMoonProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepta el inicio de técnica:
 * - Angel Jacob's Ladder / Jacob's Ladder - Execute: respetar su propio CD y el de los MobEffects.
 * - Attack 2 y Sword Master base (Evening Moon): lógica especial con el rasgo Sword Master.
 */
@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public abstract class StartCursedTechniqueProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjku$traitMovesOnlyOnAttack2(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Client-side calls and non-players pass straight through to the original procedure.
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_)
            return;

        var addon   = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        var jjc     = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        String sel  = jjc.PlayerSelectCurseTechniqueName == null ? "" : jjc.PlayerSelectCurseTechniqueName;
        // Removes the yellow formatting code so the name checks below match with or without
        // highlighting. The Attack 2 check still uses the raw name.
        String selPlain = sel.replace("§e", "");

        // A technique value of 28 or 78 in either slot counts as the angel line.
        boolean angelLine = jjc.PlayerCurseTechnique == 28.0 || jjc.PlayerCurseTechnique == 78.0
                || jjc.PlayerCurseTechnique2 == 28.0 || jjc.PlayerCurseTechnique2 == 78.0;
        if (angelLine && selPlain.equals("Jacob's Ladder")) {
            var ab = player.getPersistentData();
            // A missing tag reads as 0, so a player who has never used the move is not blocked.
            int cd = ab.m_128451_("jjku_angel_jacob_base_cd");
            if (cd > 0) {
                ci.cancel();
                return;
            }
        }

        // The extensions need 28 in the second slot specifically; 78, or 28 in the first slot, is
        // not enough.
        boolean angelActive = jjc.PlayerCurseTechnique2 == 28.0;
        if (angelActive) {
            if (selPlain.equals("Extension: Jacob's Ladder - Execute")) {
                int extCd = player.getPersistentData().m_128451_("jjku_angel_jacob_cd");
                if (extCd <= 0 && !player.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                        && !player.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                        && !player.m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())) {
                    // Only starts a charge that is not already running, so repeated presses do not
                    // reset the tick counter to 0.
                    if (!player.getPersistentData().m_128471_("jjku_angel_jacob_charge_active")) {
                        player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", true);
                        player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
                    }
                }
                // Cancels even when a cooldown blocked the charge, so the original start never
                // runs for this name.
                ci.cancel();
                return;
            }
            if (selPlain.equals("Extension: Technique Extinguishment")) {
                AngelExtinguishmentProcedure.execute(world, x, y, z, player);
                ci.cancel();
                return;
            }
        }

        // Compares the raw name, §e included, against the translated Attack 2 text.
        boolean isAttack2 = sel.equals(Component.m_237115_("jujutsu.technique.attack2").getString());
        boolean isSwordMasterMove = sel.equals("Sword Master: Cuts");

        if (!isAttack2 && !isSwordMasterMove)
            return;

        // Without the trait, the original procedure runs unchanged for these moves.
        if (addon.TraitSwordMaster) {
            SwordMasterEveningMoonProcedure.tryUse(player);
            ci.cancel();
        }
    }

    /**
     * Runs after the original body. A cancel in the head handler returns before the end, so this
     * does not run then.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jjku$angelJacobCooldownAfterUse(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_)
            return;

        var jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean angelLine = jjc.PlayerCurseTechnique == 28.0 || jjc.PlayerCurseTechnique == 78.0
                || jjc.PlayerCurseTechnique2 == 28.0 || jjc.PlayerCurseTechnique2 == 78.0;
        if (!angelLine)
            return;

        String sel = jjc.PlayerSelectCurseTechniqueName == null ? "" : jjc.PlayerSelectCurseTechniqueName;
        String selPlain = sel.replace("§e", "");
        if (!selPlain.equals("Jacob's Ladder"))
            return;
        // Applies only when the original left the stored skill value at 2815, so a blocked or
        // different start sets no cooldown.
        if (player.getPersistentData().m_128459_("skill") != 2815)
            return;

        var ab = player.getPersistentData();
        // 100 ticks, the same as both effects below. The head handler refuses Jacob's Ladder while
        // this is above 0.
        ab.m_128405_("jjku_angel_jacob_base_cd", 100);
        // Both effects are non-ambient and hidden. While they last, they also block the Execute
        // extension's charge start in the head handler.
        player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0, false, false));
        player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
    }
}

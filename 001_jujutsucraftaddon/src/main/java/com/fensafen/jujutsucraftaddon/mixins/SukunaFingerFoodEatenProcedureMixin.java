package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.CongratulationsProcedure;
import com.fensafen.jujutsucraftaddon.procedures.FingerEatedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RejectProcedure;
import com.fensafen.jujutsucraftaddon.util.SukunaFingerChance;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SukunaFingerFoodEatenProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over {@code SukunaFingerFoodEatenProcedure}. For Itadori and Megumi the base procedure still
 * runs, after the addon's only-one-Sukuna and rare-finger game rules, the audit log, quest tracking
 * and the per-finger CE bonus. Everyone else is handled here: creative players always become the
 * vessel, players without a fitting technique are refused, and the rest roll a chance built from
 * their clan, trait and subrace.
 */
@Mixin(value = SukunaFingerFoodEatenProcedure.class, priority = 1000000)
public abstract class SukunaFingerFoodEatenProcedureMixin {

    @Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity also cancels the base procedure, so the base procedure never runs for one.
        if (entity == null) {
            ci.cancel();
            return;
        }
        // A fresh default instance is used when the capability is absent, so the branches below
        // still have values to read.
        JujutsucraftModVariables.PlayerVariables jjc = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        // ---- Itadori / Megumi: the base procedure runs unless one of these checks cancels it ----
        if (SukunaFingerChance.isItadoriOrMegumi(jjc)) {
            // True while the body item is not a Sukuna finger yet, i.e. on the first finger.
            boolean wrongFinger = jjc.BodyItem.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get();
            // On the client side this only gates the base procedure: a first finger is cancelled
            // and later fingers pass through. None of the rules, logging, quest or bonus below
            // apply on this side.
            if (world.m_5776_()) {
                if (wrongFinger)
                    ci.cancel();
                return;
            }
            GameRules rules = world.m_6106_().m_5470_();
            boolean creative = entity instanceof Player p && p.m_150110_().f_35937_;
            JujutsucraftaddonModVariables.MapVariables map = JujutsucraftaddonModVariables.MapVariables
                    .get(world);
            // Read once here; it also decides whether the Sukuna marker is set at the end.
            boolean onlyOne = rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_ONLY_ONE_SUKUNA);
            // With only one Sukuna allowed, a first finger is refused once a Sukuna exists;
            // outside creative the finger is handed back.
            if (wrongFinger && onlyOne && map.Sukuna != 0.0) {
                ci.cancel();
                // The refund is a new one-finger stack. A non-player entity gets neither a refund
                // nor the message.
                if (entity instanceof Player player) {
                    if (!creative)
                        net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                                new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get()));
                    player.m_5661_(Component.m_237113_("\u00a74\u00a7n\u00a7lYou can't do this"), false);
                }
                return;
            }
            // Rare fingers: outside creative the first finger only takes with the clan's chance.
            if (wrongFinger && !creative
                    && rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_RARE_SUKUNA_FINGERS)
                    && Math.random() >= SukunaFingerChance.firstFinger(
                            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
                                    null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans)) {
                // Cancel before failRoll so the base procedure never runs after a failed roll.
                // Math.random() is in [0, 1), so a chance of 0.3 passes about 30% of the time, 0
                // always fails and 1 always passes.
                ci.cancel();
                failRoll(world, x, y, z, entity);
                return;
            }
            // This hook runs at the head, so the body item still shows the state before this
            // finger. The base procedure runs after this hook returns without cancelling.
            com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.log(
                    com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.Category.VESSEL, entity,
                    wrongFinger ? "BECAME_SUKUNA_VESSEL" : "ATE_SUKUNA_FINGER", "path=JJC (Itadori/Megumi)");
            // CE bonus on the first finger and while fewer than 20 fingers are held.
            if (wrongFinger || jjc.BodyItem.m_41613_() < 20.0)
                addCePerFinger(entity);
            // Server players only; counts one for each finger that gets past the checks above.
            if (entity instanceof ServerPlayer serverPlayer)
                com.fensafen.jujutsucraftaddon.util.quest.QuestEngine.track(serverPlayer,
                        com.fensafen.jujutsucraftaddon.util.quest.QuestDefs.ObjectiveType.EAT_FINGER, 1);
            // Set on every finger that gets this far while the rule is on, not only the first.
            // With the rule off the marker is left alone.
            if (onlyOne) {
                map.Sukuna = 1.0;
                map.syncData(world);
            }
            // Returning without cancelling lets the base procedure run.
            return;
        }

        // ---- Creative players always become the vessel ----
        if (entity instanceof Player player && player.m_150110_().f_35937_) {
            // Creative skips the count limit, the technique gate and the roll, and gets no CE
            // bonus on this path.
            ci.cancel();
            FingerEatedProcedure.execute(world, x, y, z, entity);
            com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.log(
                    com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.Category.VESSEL, entity,
                    "BECAME_SUKUNA_VESSEL", "path=creative (auto-succeed)");
            return;
        }

        // ---- Everyone else: finger count limit, technique gate, then the roll ----
        if (jjc.BodyItem.m_41613_() > 20) {
            // More than 20 is cancelled with no message and no refund; exactly 20 still goes on.
            ci.cancel();
            return;
        }
        // Either slot can qualify: the second technique being 6, 21 or 1, or the first being 1.
        boolean ctValidForVessel = jjc.PlayerCurseTechnique2 == 6 || jjc.PlayerCurseTechnique2 == 21
                || jjc.PlayerCurseTechnique2 == 1 || jjc.PlayerCurseTechnique == 1;
        if (!ctValidForVessel) {
            // No fitting technique: "Nuh Uh" on the server side, then the congratulations procedure.
            ci.cancel();
            if (entity instanceof Player player0 && !player0.m_9236_().m_5776_())
                player0.m_5661_(Component.m_237113_("Nuh Uh"), false);
            // This runs on both sides, unlike the message above.
            CongratulationsProcedure.execute(world, x, y, z);
            return;
        }
        // The success chance comes from the player's clan, trait and subrace.
        ci.cancel();
        // The cancel above covers both outcomes, so the base procedure never runs for these
        // players.
        JujutsucraftaddonModVariables.PlayerVariables addon = entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Expected as a fraction. The log shows it as a percentage with the default locale's
        // decimal separator, so 0.125 becomes "12.50%".
        double chance = SukunaFingerChance.rollPath(addon);
        String path = "clan " + addon.Clans + ", trait " + addon.Trait + ", subrace " + addon.Subrace;
        if (Math.random() < chance) {
            FingerEatedProcedure.execute(world, x, y, z, entity);
            // Server side only: 60 ticks at amplifier 1, with the ambient and visible flags off.
            if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_())
                living.m_7292_(new MobEffectInstance(
                        JujutsucraftaddonModMobEffects.SUKUNA_SPAWNING.get(), 60, 1, false, false));
            com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.log(
                    com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.Category.VESSEL, entity,
                    "BECAME_SUKUNA_VESSEL", "path=" + path + " (rolled " + String.format("%.2f", chance * 100)
                            + "%)");
            // One bonus per success here; the gate above already limits this path to 20 or fewer
            // fingers held.
            addCePerFinger(entity);
        } else {
            // Failed roll: punishment effects and the reject procedure.
            failRoll(world, x, y, z, entity);
        }
    }

    /** Failed-roll punishment: HAHAHAHA, slowness and blindness for 120 ticks, then
     * {@link RejectProcedure}. */
    private static void failRoll(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Effects are applied only on the server side, but RejectProcedure below runs in either
        // case. 120 ticks is 6 seconds at 20 ticks per second, and amplifier 254 is level 255.
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.HAHAHAHA.get(), 120, 254, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 254, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 120, 254, false, false));
        }
        RejectProcedure.execute(world, x, y, z, entity);
    }

    /** Adds the configured per-finger CE bonus to the player's curse power change, if positive. */
    private static void addCePerFinger(Entity entity) {
        double ceDelta = com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager
                .getSukunaFingerCePerFinger();
        // A zero or negative setting adds nothing, and nothing happens without the capability. The
        // setting is read on each call, so a change applies to the next finger.
        if (ceDelta > 0.0)
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        cap.PlayerCursePowerChange += ceDelta;
                        cap.syncPlayerVariables(entity);
                    });
    }
}

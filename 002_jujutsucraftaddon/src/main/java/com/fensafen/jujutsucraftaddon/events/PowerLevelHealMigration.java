/*
 * Performs a one-time repair of a player's curse-power values on login and respawn, and removes
 * one effect every time it runs. A persistent-data flag, HEAL_FLAG, records that the repair has
 * run; once it is set, later calls only remove the effect. Players who count as heavenly
 * restricted have all three power values set to 0. Other players whose maximum is 30 or less have
 * each value raised to at least 100. Changed values are pushed with syncPlayerVariables.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class PowerLevelHealMigration {

    private static final String HEAL_FLAG = "jjkuPowerLevelHealed_v1";

    private static final double HEAL_FLOOR = 100.0D;

    /**
     * A maximum of exactly 30 still counts as stuck, while 30.5 does not.
     */
    private static final double STUCK_MAX_THRESHOLD = 30.0D;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        MinecraftServer server = sp.m_20194_();
        if (server != null) {
            // The m_213877_ check inside the task skips a player for whom it is true by the time
            // the task runs.
            server.execute(() -> {
                if (!sp.m_213877_()) heal(sp);
            });
        } else {
            heal(sp);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn calls heal directly, without going through server.execute.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        heal(sp);
    }

    private static void heal(ServerPlayer sp) {
        if (sp == null) return;
        try {
            if (sp.getPersistentData().m_128471_(HEAL_FLAG)) {
                // Already migrated: only remove the strength effect
                stripDamageBoost(sp);
                return;
            }

            // When the capability is missing, nothing in this lambda runs, yet the flag is still
            // set below, so that player is not repaired on later logins.
            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .ifPresent(jjc -> {
                    boolean hasPhysicalGiftedAdv = false;
                    // When f_8924_ is null, the advancement check is skipped and only the
                    // technique test remains.
                    if (sp.f_8924_ != null) {
                        Advancement advancement = sp.f_8924_.m_129889_()
                            .m_136041_(new ResourceLocation("jujutsucraft:completely_physically_gifted"));
                        hasPhysicalGiftedAdv = advancement != null &&
                            sp.m_8960_().m_135996_(advancement).m_8193_();
                    }
                    // A player counts as restricted when the advancement is done, or when the
                    // technique is -1 and the former power is 0.
                    boolean isHeavenlyRestriction = hasPhysicalGiftedAdv ||
                        (jjc.PlayerCurseTechnique == -1.0 && jjc.PlayerCursePowerFormer == 0.0);

                    if (isHeavenlyRestriction) {
                        // A sync is sent only when at least one of the three values is non-zero.
                        if (jjc.PlayerCursePower != 0.0 || jjc.PlayerCursePowerMAX != 0.0 || jjc.PlayerCursePowerFormer != 0.0) {
                            jjc.PlayerCursePower = 0.0;
                            jjc.PlayerCursePowerMAX = 0.0;
                            jjc.PlayerCursePowerFormer = 0.0;
                            try { jjc.syncPlayerVariables(sp); } catch (Throwable ignored) {}
                        }
                        sp.getPersistentData().m_128379_(HEAL_FLAG, true);
                        stripDamageBoost(sp);
                        // This return leaves only the lambda, so the effect removal and flag write
                        // after ifPresent run again.
                        return;
                    }

                    boolean stuck = jjc.PlayerCursePowerMAX <= STUCK_MAX_THRESHOLD;
                    // When the maximum is above 30 nothing changes, but the flag is still set
                    // below, so this check does not run again.
                    if (!stuck) return;

                    double oldMax = jjc.PlayerCursePowerMAX;
                    double oldFormer = jjc.PlayerCursePowerFormer;
                    double oldCurr = jjc.PlayerCursePower;

                    // Each value is raised on its own: 5/20/50 (current/max/former) becomes
                    // 100/100/100, while a former value of 150 stays at 150.
                    jjc.PlayerCursePowerMAX = Math.max(jjc.PlayerCursePowerMAX, HEAL_FLOOR);
                    jjc.PlayerCursePowerFormer = Math.max(jjc.PlayerCursePowerFormer, HEAL_FLOOR);
                    jjc.PlayerCursePower = Math.max(jjc.PlayerCursePower, HEAL_FLOOR);

                    // A failed sync is ignored, and the raised values stay on the capability
                    // object.
                    try { jjc.syncPlayerVariables(sp); } catch (Throwable ignored) {}

                    JujutsucraftaddonMod.LOGGER.info(
                        "[JJKU-HEAL] Repaired {} — CE {}/{}/{} -> {}/{}/{}",
                        sp.m_36316_().getName(),
                        (int)oldCurr, (int)oldMax, (int)oldFormer,
                        (int)jjc.PlayerCursePower, (int)jjc.PlayerCursePowerMAX,
                        (int)jjc.PlayerCursePowerFormer);
                    sp.m_5661_(
                        Component.m_237113_("§a§l[JJKU-FIX] §aYour CE has been restored (old disable-power-level bug fix applied)."),
                        false);
              });

            // Reached on every path after the lambda, so the effect is removed and the flag set
            // even when nothing was repaired.
            stripDamageBoost(sp);

            sp.getPersistentData().m_128379_(HEAL_FLAG, true);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error(
                "[JJKU-HEAL] Heal migration failed for {}", sp.m_36316_().getName(), t);
        }
    }

    private static void stripDamageBoost(ServerPlayer sp) {
        try {
            if (sp.m_21023_(MobEffects.f_19600_)) {
                sp.m_21195_(MobEffects.f_19600_);
            }
        } catch (Throwable ignored) {}
    }
}

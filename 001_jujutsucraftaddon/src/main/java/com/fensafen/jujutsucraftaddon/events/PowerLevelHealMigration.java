/*
 * Repairs cursed-energy fields once per player on login (queued on the server thread) and on
 * respawn, gated by a persistent boolean. On the first pass, Heavenly Restriction players get
 * current, max and former CE zeroed. Other players whose max is at most 30 have all three raised
 * to at least 100, with a log line and a chat message. Every pass, including ones after the flag
 * is set, removes the MobEffects.f_19600_ effect. Any throwable is caught and logged per player.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class PowerLevelHealMigration {

    /**
     * Once this flag is true, heal no longer reads the capability and only strips the effect.
     */
    private static final String HEAL_FLAG = "jjkuPowerLevelHealed_v1";

    private static final double HEAL_FLOOR = 100.0D;

    /**
     * The test is inclusive: a max of exactly 30 is repaired, while 30.5 is not.
     */
    private static final double STUCK_MAX_THRESHOLD = 30.0D;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        MinecraftServer server = sp.m_20194_();
        if (server != null) {
            server.execute(() -> {
                // Skips players removed before the queued task runs.
                if (sp.m_213877_()) return;
                heal(sp);
            });
        } else {
            heal(sp);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Respawn runs heal directly, without queuing it on the server thread.
        heal(sp);
    }

    private static void heal(ServerPlayer sp) {
        if (sp == null) return;
        try {

            // The flag is checked before anything else, so repairs happen at most once per player.
            if (sp.getPersistentData().m_128471_(HEAL_FLAG)) {
                stripDamageBoost(sp);
                return;
            }

            sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        JujutsucraftModVariables.PlayerVariables jjc =
                                (JujutsucraftModVariables.PlayerVariables) capability;

                        // No technique and no former CE marks a Heavenly Restriction player, who keeps zero CE
                        boolean isHeavenlyRestriction =
                                jjc.PlayerCurseTechnique == -1.0D && jjc.PlayerCursePowerFormer == 0.0D;
                        if (isHeavenlyRestriction) {

                            // Former is already 0 by the condition above, so in practice this
                            // syncs only when current or max is non-zero.
                            if (jjc.PlayerCursePower != 0.0D
                                    || jjc.PlayerCursePowerMAX != 0.0D
                                    || jjc.PlayerCursePowerFormer != 0.0D) {
                                jjc.PlayerCursePower = 0.0D;
                                jjc.PlayerCursePowerMAX = 0.0D;
                                jjc.PlayerCursePowerFormer = 0.0D;
                                try { jjc.syncPlayerVariables(sp); } catch (Throwable ignored) {}
                            }
                            sp.getPersistentData().m_128379_(HEAL_FLAG, true);
                            stripDamageBoost(sp);
                            return;
                        }

                        // For example, max 20, current 5 and former 20 become 100/100/100. Former
                        // 300 with max 20 keeps 300, since each field only rises to the floor. A
                        // max of 150 is left untouched.
                        boolean stuck = jjc.PlayerCursePowerMAX <= STUCK_MAX_THRESHOLD;
                        if (stuck) {
                            double oldMax = jjc.PlayerCursePowerMAX;
                            double oldFormer = jjc.PlayerCursePowerFormer;
                            double oldCurr = jjc.PlayerCursePower;
                            jjc.PlayerCursePowerMAX = Math.max(jjc.PlayerCursePowerMAX, HEAL_FLOOR);
                            jjc.PlayerCursePowerFormer = Math.max(jjc.PlayerCursePowerFormer, HEAL_FLOOR);
                            jjc.PlayerCursePower = Math.max(jjc.PlayerCursePower, HEAL_FLOOR);
                            // Sync failures are swallowed so that logging, the message and the
                            // flag still follow.
                            try { jjc.syncPlayerVariables(sp); } catch (Throwable ignored) {}
                            JujutsucraftaddonMod.LOGGER.info(
                                    "[JJKU-HEAL] Repaired {} — CE {}/{}/{} -> {}/{}/{}",
                                    sp.m_36316_().getName(),
                                    (int) oldCurr, (int) oldMax, (int) oldFormer,
                                    (int) jjc.PlayerCursePower, (int) jjc.PlayerCursePowerMAX, (int) jjc.PlayerCursePowerFormer);
                            sp.m_5661_(Component.m_237113_(
                                    "§a§l[JJKU-FIX] §aYour CE has been restored (old disable-power-level bug fix applied)."),
                                    false);
                        }
                    });
            // This runs for every player not yet flagged, whether or not a repair happened.
            stripDamageBoost(sp);
            sp.getPersistentData().m_128379_(HEAL_FLAG, true);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error(
                    "[JJKU-HEAL] Heal migration failed for {}", sp.m_36316_().getName(), t);
        }
    }

    /**
     * Removes the effect only if present; any failure is ignored so it cannot abort heal.
     */
    private static void stripDamageBoost(ServerPlayer sp) {
        try {
            if (sp.m_21023_(MobEffects.f_19600_)) {
                sp.m_21195_(MobEffects.f_19600_);
            }
        } catch (Throwable ignored) {}
    }
}

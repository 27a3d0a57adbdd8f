/*
 * Gives extra behaviour to players whose jujutsucraft technique in either slot is 6 and whose
 * addon InfusedDomain flag is set, as checked by isMegumiWithExtension. Their hits are scaled
 * through ExtensionDamageCoordinator by a 1.15 factor and marked with particles. On the server,
 * every tenth tick the tick handler refreshes an effect and spawns particles, timing itself with
 * MahoragaPerformance.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ExtensionDamageCoordinator;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MegumiExtensionEvents {

    /**
     * How this factor combines with any other bonus is decided inside
     * ExtensionDamageCoordinator.applyMultiplier, not here.
     */
    private static final float MEGUMI_DOMAIN_DAMAGE_BONUS = 1.15F;

    @SubscribeEvent
    public static void onMegumiDealDamage(LivingHurtEvent event) {
        // The m_7639_ entity of the damage source must be a player who passes the technique and
        // InfusedDomain check; every other hit is left alone.
        if (!(event.getSource().m_7639_() instanceof Player player))
            return;
        if (!isMegumiWithExtension(player))
            return;

        ExtensionDamageCoordinator.applyMultiplier(event, player, MEGUMI_DOMAIN_DAMAGE_BONUS);

        // Particles appear only when the attacker's level is a ServerLevel, spawned 1.0 above the
        // victim's position.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(
                    ParticleTypes.f_123746_,
                    event.getEntity().m_20185_(),
                    event.getEntity().m_20186_() + 1.0,
                    event.getEntity().m_20189_(),
                    5, 0.3, 0.3, 0.3, 0.05);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The timer starts only for a non-null player whose level is not m_5776_; otherwise 0 is
        // passed. The finally block reports it on every path, early returns included.
        long perfStarted = event.player == null || event.player.m_9236_().m_5776_() ? 0L : MahoragaPerformance.start();
        try {
        // The phase check sits inside the try so that START-phase calls are still reported to
        // MahoragaPerformance.
        if (event.phase != TickEvent.Phase.END)
            return;
        Player player = event.player;
        if (player.m_9236_().m_5776_())
            return;
        if (!(player instanceof ServerPlayer))
            return;
        // From here on, only ticks divisible by 10 continue, and the later checks pick sub-cycles:
        // at tick 30 only the two particle bursts run, at tick 40 the effect is refreshed with the
        // first burst, and at tick 60 all three happen.
        if (player.f_19797_ % 10 != 0)
            return;
        if (!isMegumiWithExtension(player))
            return;

        int tickCount = player.f_19797_;
        if (tickCount % 20 == 0) {
            // The 25-tick duration outlasts the 20-tick refresh gap, so the effect is renewed
            // before it runs out for as long as the player qualifies.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
        }
        if (tickCount % 10 == 0) {
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(
                        ParticleTypes.f_123762_,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        3, 0.3, 0.05, 0.3, 0.005);
                if (tickCount % 30 == 0) {
                    level.m_8767_(
                            ParticleTypes.f_123746_,
                            player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                            2, 0.2, 0.3, 0.2, 0.02);
                }
            }
        }
        } finally {
            MahoragaPerformance.event("MegumiExtensionEvents", perfStarted);
        }
    }

    private static boolean isMegumiWithExtension(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null)
            return false;

        boolean isMegumi = vars.PlayerCurseTechnique == 6
                || vars.PlayerCurseTechnique2 == 6;
        if (!isMegumi)
            return false;

        // Any exception while reading the addon capability counts as having no extension, so both
        // handlers skip the player.
        try {
            JujutsucraftaddonModVariables.PlayerVariables addonVars = (com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PlayerVariables) player
                    .getCapability(com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
                            null)
                    .orElse(null);
            return addonVars != null && addonVars.InfusedDomain;
        } catch (Exception e) {
            return false;
        }
    }
}

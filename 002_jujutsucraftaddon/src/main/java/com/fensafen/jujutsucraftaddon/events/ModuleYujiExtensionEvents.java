/*
 * Scales damage from qualifying player attackers on the server. An attacker qualifies with
 * technique 21 in either slot, the module_yuji flag and InfusedDomain set. The +25% is applied
 * first, and the Black Flash check then reads the already-raised amount. The burst cooldown is
 * kept as an absolute game time in the attacker's persistent data, so it survives between events
 * without any per-player field here.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.BlackFlashProcedure;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Module Yuji: passive for technique 21 attackers with {@code module_yuji} set and InfusedDomain active.
 *
 *   - 25% extra damage on every hit.
 *   - Hits of 4+ damage fire a Black Flash burst (x1.6 damage), at most once every 40 ticks.
 */
@Mod.EventBusSubscriber
public class ModuleYujiExtensionEvents {

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player attacker)) return;
        if (attacker.m_9236_().m_5776_()) return;

        JujutsucraftModVariables.PlayerVariables jjcVars = attacker
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either technique slot holding 21 is enough.
        if (jjcVars.PlayerCurseTechnique != 21 && jjcVars.PlayerCurseTechnique2 != 21) return;
        if (!attacker.getPersistentData().m_128471_("module_yuji")) return;

        JujutsucraftaddonModVariables.PlayerVariables addonVars = attacker
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        if (!addonVars.InfusedDomain) return;

        // +25% damage passive
        event.setAmount(event.getAmount() * 1.25f);

        // Black Flash burst limited by a game-time cooldown
        long gameTime = attacker.m_9236_().m_46467_();
        // This is the earliest game time a burst may fire; a missing key reads as 0, so the first
        // qualifying hit fires.
        long nextBurst = attacker.getPersistentData().m_128454_("jjku_module_yuji_bf_cd");
        // The 4.0 threshold is tested after the +25%, so a raw 3.2 hit (3.2 × 1.25 = 4.0)
        // qualifies; a raw 4 becomes 5, then 8.
        if (attacker instanceof ServerPlayer && gameTime >= nextBurst && event.getAmount() >= 4.0f) {
            // A burst at game time 1000 blocks further bursts until time 1040.
            attacker.getPersistentData().m_128356_("jjku_module_yuji_bf_cd", gameTime + 40L); // 2s CD
            // Fire Black Flash burst
            event.setAmount(event.getAmount() * 1.6f);
            BlackFlashProcedure.execute(attacker.m_9236_(), attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), attacker);
            attacker.m_5661_(
                    Component.m_237113_("§c§l[Extension] §rBlack Flash Burst!"), true);
        }
    }
}

/*
 * Keeps two pieces of server-player state in line. On each tick it lowers the base value of
 * attribute f_22281_ to at most 25. At login it rewrites three persistent-data team flags from the
 * PlayerProfession value. resyncTeamFlags is public, so other code can run it again.
 */
package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class PowerLevelGuardEvents {

    public static final double MAX_PLAYER_ATTACK_DAMAGE = 25.0D;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handling only the END phase keeps the clamp from running twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        AttributeInstance atk = sp.m_21051_(Attributes.f_22281_);
        if (atk == null) return;
        // Clamp the base attack damage to the cap
        if (atk.m_22115_() > MAX_PLAYER_ATTACK_DAMAGE) {
            atk.m_22100_(MAX_PLAYER_ATTACK_DAMAGE);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        MinecraftServer server = sp.m_20194_();
        if (server != null) {
            // Hands the resync to server.execute and checks m_213877_ inside the task, so a player
            // for whom that is true when the task runs is skipped.
            server.execute(() -> {
                if (sp != null && !sp.m_213877_()) resyncTeamFlags(sp);
            });
        } else {
            resyncTeamFlags(sp);
        }
    }

    public static void resyncTeamFlags(ServerPlayer sp) {
        // All three flags are cleared first, so a flag from an earlier profession cannot stay set.
        sp.getPersistentData().m_128379_("JujutsuSorcerer", false);
        sp.getPersistentData().m_128379_("CurseUser", false);
        sp.getPersistentData().m_128379_("CursedSpirit", false);

        JujutsucraftModVariables.PlayerVariables jjc = sp.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).orElse(new JujutsucraftModVariables.PlayerVariables());

        double prof = jjc.PlayerProfession;

        // A value of -2 sets CursedSpirit and CurseUser, -1 sets CursedSpirit only and 1 sets
        // CurseUser only. Any other value, 0 included, sets JujutsuSorcerer.
        if (prof == -2.0D) {
            sp.getPersistentData().m_128379_("CursedSpirit", true);
            sp.getPersistentData().m_128379_("CurseUser", true);
        } else if (prof == -1.0D) {
            sp.getPersistentData().m_128379_("CursedSpirit", true);
        } else if (prof == 1.0D) {
            sp.getPersistentData().m_128379_("CurseUser", true);
        } else {
            sp.getPersistentData().m_128379_("JujutsuSorcerer", true);
        }
    }
}

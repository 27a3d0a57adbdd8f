package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.entity.MoonDregsEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When the player's active technique is no longer Moon Dregs, the MoonDregsEntity
 * summons belonging to that player are despawned.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class MoonDregsTechniqueSwitchEvents {

    /**
     * This is a double because the technique values it is compared against are doubles.
     */
    private static final double CT_MOON_DREGS = 35;
    private MoonDregsTechniqueSwitchEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Once-per-second cadence.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs only on ticks that are a multiple of 20, which is once a second at 20 ticks per
        // second.
        if ((player.f_19797_ % 20) != 0) return;

        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // SecondTechnique picks which slot counts as the active technique.
        double activeCt = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (activeCt == CT_MOON_DREGS) return;

        // Not Moon Dregs → despawn any owned MoonDregsEntity within a 256-block inflated box.
        final String ownerUuid = player.m_20149_();
        // The player's box is grown by 256 blocks on each side. Owned summons farther away are not
        // found and stay alive.
        for (MoonDregsEntity md : player.m_284548_().m_6443_(MoonDregsEntity.class,
                player.m_20191_().m_82400_(256.0),
                e -> ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
            md.m_146870_();
        }
    }
}

/*
 * Asks one player's client to play the mahito_extra_arms animation on that player's entity id,
 * gives the player two 100-tick (5 s) effects, and sprays particles one block above the feet. The
 * packet goes only over this player's own connection.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.network.NetworkDirection;

public class MahitoInstantArmsProcedure {

	public static void execute(ServerPlayer player) {
		// Returns for a null player or a level that is not a ServerLevel; the pattern also binds
		// level for the particle call.
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// Trigger the extra arms animation (client-side)
		JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
				new ExtensionAnimPlayPacket("mahito_extra_arms", player.m_19879_()),
				player.f_8906_.f_9742_,
				NetworkDirection.PLAY_TO_CLIENT);

		// Short window of amplified melee power (5s)
		player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 100, 2, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0, false, false));

		// Visual flurry
		level.m_8767_(ParticleTypes.f_235898_,
				player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
				15, 0.5, 0.8, 0.5, 0.05);
	}
}

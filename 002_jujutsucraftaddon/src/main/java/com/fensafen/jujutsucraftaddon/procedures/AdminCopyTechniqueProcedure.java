package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Copies Cursed Technique from the nearest living entity within 5 blocks.
 * Sets CurseTechnique to match the target.
 */
public class AdminCopyTechniqueProcedure {
	/**
	 * Only the closest entity's technique is copied. An entity with no readable value aborts the
	 * copy before the player's own technique is touched.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null) return;
		// Server-only. The entity query and particle broadcast below both need a ServerLevel, so a
		// client-side call does nothing.
		if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

		// Scan for living entities within 5 blocks (excluding self)
		List<LivingEntity> nearbyEntities = serverLevel.m_6443_(
			LivingEntity.class,
			player.m_20191_().m_82400_(5.0),
			e -> e != player
		);

		if (nearbyEntities.isEmpty()) {
			player.m_5661_(Component.m_237113_("§cNo target found within 5 blocks."), false);
			return;
		}

		// Find the closest entity
		LivingEntity target = nearbyEntities.stream()
			.min((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player)))
			.orElse(null);

		// The list is non-empty here, so min() always finds a value and this check never returns.
		if (target == null) return;

		// Get the target's CurseTechnique; entities without the capability yield -1
		double targetCT = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.map(capability -> capability.PlayerCurseTechnique)
			.orElse(-1.0);

		// Apply the copied technique to the admin
		final int copiedTechnique = (int) targetCT;

		// The cast truncates toward zero, so 3.7 becomes 3. The -1 sentinel stays negative and is
		// rejected, but a value between -1 and 0 becomes 0 and passes.
		if (copiedTechnique < 0) {
			player.m_5661_(Component.m_237113_("§cTarget has no readable Cursed Technique."), false);
			return;
		}

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(capability -> {
				capability.PlayerCurseTechnique = copiedTechnique;
				capability.syncPlayerVariables(player);
			});

		player.m_5661_(Component.m_237113_("§bCopied Cursed Technique §e" + copiedTechnique + "§b from §e" + target.m_7755_().getString()), false);

		// Visual feedback
		double px = player.m_20185_();
		// Particles are centred one block above the feet.
		double py = player.m_20186_() + 1;
		double pz = player.m_20189_();

		serverLevel.m_8767_(ParticleTypes.f_123809_, px, py, pz, 40, 0.5, 0.8, 0.5, 0.3);
		serverLevel.m_8767_(ParticleTypes.f_123810_, px, py + 0.5, pz, 20, 0.4, 0.6, 0.4, 0.1);
	}
}

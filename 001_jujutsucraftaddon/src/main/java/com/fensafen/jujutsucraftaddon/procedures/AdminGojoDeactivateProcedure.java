/*
 * Turns Admin Gojo mode off for a server player by undoing the mode's state in a fixed order. It
 * resets the state manager, discards this owner's tagged Blues, clears the 777 technique value,
 * resets awakening, flight and moveset, clears the persistent-data flags and clears the
 * canonical-ability state. execute and cleanup share one path and differ only in whether the
 * player gets a message.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Deactivates Admin Gojo mode for a player.
 * Cleans up blues, the technique slot, awakening state, flight, moveset and the mode flags.
 */
public class AdminGojoDeactivateProcedure {
	/**
	 * Full cleanup followed by an overlay message to the player.
	 */
	public static void execute(Entity entity) {
		executeInternal(entity, true);
	}

	/**
	 * The same cleanup with no message.
	 */
	public static void cleanup(Entity entity) {
		executeInternal(entity, false);
	}

	private static void executeInternal(Entity entity, boolean notify) {
		if (entity == null) return;
		if (!(entity instanceof ServerPlayer player)) return;

		if (!(player.m_9236_() instanceof ServerLevel serverWorld)) return;

		AdminGojoStateManager.reset(player);

		// Remove admin blues
		String ownerUUID = player.m_20149_();
		Vec3 pos = player.m_20182_();
		// Discards every live entity tagged adminBlue with this player's UUID within 100 blocks on
		// each axis.
		List<Entity> adminBlues = serverWorld.m_6443_(Entity.class,
			new AABB(pos.f_82479_ - 100, pos.f_82480_ - 100, pos.f_82481_ - 100,
				pos.f_82479_ + 100, pos.f_82480_ + 100, pos.f_82481_ + 100),
			e -> e.getPersistentData().m_128471_("adminBlue") && ownerUUID.equals(e.getPersistentData().m_128461_("OWNER_UUID")) && e.m_6084_());
		for (Entity blue : adminBlues) {
			blue.m_146870_();
		}

		// Clear the Admin Gojo technique (777) from whichever slot holds it
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// Clears only one slot: the second slot when SecondTechnique is set and that slot
			// holds 777, otherwise the primary slot if it holds 777. Each branch syncs the
			// variables back to the player.
			if (cap.SecondTechnique && cap.PlayerCurseTechnique2 == 777.0) {
				cap.PlayerCurseTechnique2 = 0.0;
				cap.syncPlayerVariables(player);
			} else if (cap.PlayerCurseTechnique == 777.0) {
				cap.PlayerCurseTechnique = 0.0;
				cap.syncPlayerVariables(player);
			}
		});

		// CT Reset
		com.fensafen.jujutsucraftaddon.util.CtRerollHelper.resetAwakeningState(player);

		// Flight
		if (!player.m_7500_() && !player.m_5833_()) {
			// Clears both flight ability fields and sends the updated abilities, but only when
			// both player checks above are false.
			player.m_150110_().f_35936_ = false;
			player.m_150110_().f_35935_ = false;
			player.m_6885_();
		}

		// Moveset reset
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// Moveset is set to 0 whatever moveset was active.
			cap.Moveset = 0;
			cap.syncPlayerVariables(player);
		});

		// Cleanup mode flag
		player.getPersistentData().m_128379_("adminGojoActive", false);
		// Clearing adminGojoHolding also makes any pending auto-release timer from the burst
		// procedure skip its release.
		player.getPersistentData().m_128379_("adminGojoHolding", false);
		player.getPersistentData().m_128379_("adminGojoPurpleRain", false);
		player.getPersistentData().m_128405_("adminGojoPurpleRainTicks", 0);
		AdminGojoCanonicalAbilitiesProcedure.clearCanonicalState(player);

		// The message goes to the overlay (the true argument) and is skipped on the cleanup path.
		if (notify && !player.m_9236_().m_5776_()) {
			player.m_5661_(Component.m_237113_("\u00a7c\u00a7l\u2726 Admin Gojo \u00a7r\u00a77\u2014 Deactivated"), true);
		}
	}
}

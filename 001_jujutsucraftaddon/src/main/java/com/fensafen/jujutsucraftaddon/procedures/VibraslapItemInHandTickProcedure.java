package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.TodoGlowMessage;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

/**
 * While a Technique 20 user holds the Vibraslap in either hand, sends that player the ids
 * of the entities that should glow for them, and clears the glow again once the
 * Vibraslap is put away or the technique no longer applies.
 */
public class VibraslapItemInHandTickProcedure {

	/** Marks players that were sent a glow set, so it can be cleared later. */
	private static final String GLOW_ACTIVE = "jjku_todo_glow_active";

	/**
	 * Last target-id set sent to each player. The whole set is resent only when it changes.
	 */
	private static final Map<ServerPlayer, int[]> LAST_SENT = new WeakHashMap<>();

	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (!(entity instanceof ServerPlayer player) || world.m_5776_())
			return;
		if (!(player.m_21205_().m_150930_(JujutsucraftaddonModItems.VIBRASLAP.get())
				|| player.m_21206_().m_150930_(JujutsucraftaddonModItems.VIBRASLAP.get()))) {
			clearGlow(player);
			return;
		}
		// only the hand currently being ticked, so two held Vibraslaps don't double the work
		if (player.m_21205_() != itemstack && player.m_21206_() != itemstack)
			return;

		// only Technique 20 users get the targets
		JujutsucraftModVariables.PlayerVariables vars = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean canStart = vars.PlayerCurseTechnique == 20
				|| vars.PlayerCurseTechnique2 == 20;
		if (!canStart) {
			clearGlow(player);
			return;
		}

		// refresh every 10 ticks, staggered per player by entity id
		if ((entity.m_9236_().m_46467_() + player.m_19879_()) % 10L != 0)
			return;

		double range = TodoSwapHelper.vibraslapRange();
		int[] current = TodoSwapHelper.findDirectTargetIds(entity, range).stream()
				.mapToInt(Integer::intValue).toArray();
		// Arrays.equals is false against a missing entry, so the first refresh after holding
		// always sends, even an empty set. It also compares order, so the same targets in a new
		// order are resent.
		if (Arrays.equals(current, LAST_SENT.get(player))) {
			return; // unchanged since last send
		}
		PacketDistributor.PacketTarget t = PacketDistributor.PLAYER.with(() -> player);
		JujutsucraftaddonMod.PACKET_HANDLER.send(t, new TodoGlowMessage(current)); // full set
		LAST_SENT.put(player, current);
		// Kept in persistent data so clearGlow knows an empty set is still owed.
		player.getPersistentData().m_128379_(GLOW_ACTIVE, true);
	}

	private static void clearGlow(ServerPlayer player) {
		// Forget the last set before the flag check, so the next time the Vibraslap is held the
		// full set is sent again even if unchanged.
		LAST_SENT.remove(player);
		if (!player.getPersistentData().m_128471_(GLOW_ACTIVE))
			return;
		PacketDistributor.PacketTarget t = PacketDistributor.PLAYER.with(() -> player);
		JujutsucraftaddonMod.PACKET_HANDLER.send(t, new TodoGlowMessage(new int[0]));
		// Clearing the flag means the empty set is sent once, not on every tick the Vibraslap
		// stays away.
		player.getPersistentData().m_128473_(GLOW_ACTIVE);
	}
}

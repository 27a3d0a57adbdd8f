/*
 * Adds three behaviours for players of technique 20. A mob under an unexpired fake-clap marker
 * cannot retarget onto the caster. An active multi-swap chain advances once per server tick. A
 * non-lethal hit that drops a player with InfusedDomain set below half health uses up a pendant to
 * stun nearby enemies. Markers and the rescue cooldown are kept in entity persistent data as
 * game-time deadlines. Each handler catches any Throwable and logs it, so a failure never
 * propagates out of the event.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.TodoMultiSwapProcedure;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PendantTodoAoiItemIsDroppedByPlayerProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Todo (technique 20) extensions: fake-clap distraction, multi-swap chain
 * ticking and the pendant rescue while the {@code InfusedDomain} capability
 * field is set.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TodoExtensionEvents {

	/**
	 * Persistent-data key holding the game time before which another rescue is refused; each
	 * rescue sets it 1200 ticks ahead.
	 */
	private static final String NBT_PENDANT_NEXT = "jjku_todo_pendant_next";
	private static final int PENDANT_COOLDOWN = 1200;
	/**
	 * Size per axis of the box around the player that the stun scans.
	 */
	private static final double PENDANT_BOX = 16.0;

	/**
	 * While a fake-clap distraction is active on a mob, cancels its retarget onto
	 * the caster. Expired markers are cleared.
	 */
	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		try {
			LivingEntity distracted = event.getEntity();
			// Client-side targeting is ignored; the markers are read only on the server.
			if (distracted == null || distracted.m_9236_().m_5776_())
				return;
			LivingEntity newTarget = event.getNewTarget();
			if (newTarget == null)
				return;
			// A missing deadline reads as 0. The marker stays active up to and including its
			// deadline tick, because the check below is strictly greater-than.
			long until = distracted.getPersistentData().m_128454_("jjku_todo_fakeclap_until");
			if (distracted.m_9236_().m_46467_() > until) {
				// Only a marker that was set is cleared, so unmarked mobs cause no writes.
				if (until != 0) {
					distracted.getPersistentData().m_128473_("jjku_todo_fakeclap_until");
					distracted.getPersistentData().m_128473_("jjku_todo_fakeclap_by");
				}
				return;
			}
			String casterUuid = distracted.getPersistentData().m_128461_("jjku_todo_fakeclap_by");
			// Only a retarget onto the recorded caster is blocked; any other target change goes
			// through.
			if (casterUuid.isEmpty() || !casterUuid.equals(newTarget.m_20149_()))
				return;
			event.setCanceled(true);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler TodoExtensionEvents.onChangeTarget failed (crash prevented)", t);
		}
	}

	/** Advances an active multi-swap chain each server tick. */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Timing starts before the phase check, so the finally block records every server-side
		// call, including early returns.
		long perfStart = (event.player == null || event.player.m_9236_().m_5776_())
				? 0L : MahoragaPerformance.start();
		try {
			if (event.phase != TickEvent.Phase.END)
				return;
			Player player = event.player;
			if (player == null || player.m_9236_().m_5776_())
				return;
			if (TodoMultiSwapProcedure.hasActiveChain(player)) {
				TodoMultiSwapProcedure.tickChain(player);
			}
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler TodoExtensionEvents.onPlayerTick failed (crash prevented)", t);
		} finally {
			MahoragaPerformance.event("TodoExtensionEvents", perfStart);
		}
	}

	/**
	 * When a hit would leave a Todo player with the extension active below half
	 * health without killing them, consumes one pendant from the inventory, drops
	 * a pendant and stuns nearby enemies. Gated by a cooldown.
	 */
	@SubscribeEvent
	public static void onPendantRescue(LivingDamageEvent event) {
		try {
			if (!(event.getEntity() instanceof Player player))
				return;
			if (!(player.m_9236_() instanceof ServerLevel level))
				return;

			// Zero or negative damage never triggers a rescue.
			if (event.getAmount() <= 0f)
				return;

			// Lethal hits are not rescued. Example: max 20, health 14 and 5 damage leave 9, which
			// is under 10, so the hit qualifies; 15 damage leaves -1, so the method returns.
			float resultingHp = player.m_21223_() - event.getAmount();
			if (resultingHp <= 0f)
				return;
			if (resultingHp >= player.m_21233_() * 0.5f)
				return;

			long now = level.m_46467_();
			// During the cooldown nothing happens, even with pendants in the inventory.
			if (now < player.getPersistentData().m_128454_(NBT_PENDANT_NEXT))
				return;

			if (!jjku$isTodoExtensionActive(player))
				return;

			int slot = jjku$findPendantSlot(player);
			if (slot < 0)
				return;

			// One pendant is taken from the first matching slot, then the cooldown is set to now +
			// 1200; the incoming damage itself is left unchanged.
			player.m_150109_().m_8020_(slot).m_41774_(1);
			player.m_150109_().m_6596_();
			player.getPersistentData().m_128356_(NBT_PENDANT_NEXT, now + PENDANT_COOLDOWN);

			// Drop a pendant item at the player's position
			ItemEntity drop = new ItemEntity(level, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
					new ItemStack((ItemLike) JujutsucraftModItems.PENDANT_TODO_AOI.get()));
			// A 10-tick pickup delay keeps the dropped pendant from being picked back up at once.
			drop.m_32010_(10);
			level.m_7967_(drop);

			jjku$pendantStun(level, player);

			player.m_5661_(Component.m_237113_("§e§lPendant §6drops — everything nearby freezes!"), true);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler TodoExtensionEvents.onPendantRescue failed (crash prevented)", t);
		}
	}

	/**
	 * Runs the upstream pendant procedure around the player, sparing spectators
	 * and entities that aren't valid enemies via a temporary flag.
	 */
	private static void jjku$pendantStun(ServerLevel level, Player player) {
		Vec3 center = player.m_20182_();
		List<Entity> nearby = MahoragaPerformance.scan("TodoExtensionEvents", level.m_6443_(Entity.class, AABB.m_165882_(center, PENDANT_BOX, PENDANT_BOX, PENDANT_BOX), e -> true));
		for (Entity e : nearby) {
			// Spectators and living entities that fail the enemy filter are flagged; non-living
			// entities are never flagged.
			boolean spare = (e instanceof Player p && p.m_5833_()) || (e instanceof LivingEntity le && !AwakeningTargetFilter.isValidEnemyTarget(player, le));
			if (spare) {
				e.getPersistentData().m_128379_("flag_pendant", true);
			}
		}
		// The flag is removed from every scanned entity in finally, even when the procedure
		// throws, so no entity keeps it afterwards.
		try {
			PendantTodoAoiItemIsDroppedByPlayerProcedure.execute(level, center.f_82479_, center.f_82480_, center.f_82481_, player);
		} finally {
			for (Entity e : nearby) {
				e.getPersistentData().m_128473_("flag_pendant");
			}
		}
	}

	private static boolean jjku$isTodoExtensionActive(Player player) {
		// Missing capabilities fall back to default variables instead of failing. Either technique
		// slot equal to 20 qualifies, and the InfusedDomain field then decides.
		JujutsucraftModVariables.PlayerVariables jjcVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 20.0 && jjcVars.PlayerCurseTechnique2 != 20.0)
			return false;
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
	}

	private static int jjku$findPendantSlot(Player player) {
		// Returns the first slot holding a pendant, or -1 if none does.
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			if (player.m_150109_().m_8020_(i).m_150930_(JujutsucraftModItems.PENDANT_TODO_AOI.get()))
				return i;
		}
		return -1;
	}
}

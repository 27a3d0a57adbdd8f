package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.WaterWalkingOnKeyPressedProcedure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes Water Walking DEFAULT-ON while keeping it disableable. The
 * server-side toggle is the gamerule jjkuWaterWalking — an existing world
 * gets it set to true once, yet a player or admin running
 * /gamerule jjkuWaterWalking false must NOT be overridden by a server
 * restart. Both are satisfied by a one-time per-world marker: on the FIRST
 * load of a world (marker absent) we write gamerule true; we never touch the
 * gamerule again for that world.
 *
 * Fall damage is also cancelled for a player with water walking on who
 * lands on water.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class WaterWalkingDefaultEvents {

	/**
	 * This is the key the Marker is stored under in the overworld's saved data. Renaming it makes
	 * every existing world look unseeded, which writes the gamerule true once more.
	 */
	private static final String DATA_NAME = "jjku_water_walking_default";

	/** SavedData marker: present once this world has already been seeded. */
	private static final class Marker extends SavedData {
		/**
		 * This is set once and never cleared; it is persisted through m_7176_.
		 */
		private boolean done;

		private static Marker load(CompoundTag tag) {
			Marker m = new Marker();
			m.done = tag.m_128471_("done");
			return m;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			tag.m_128379_("done", done);
			return tag;
		}
	}

	private WaterWalkingDefaultEvents() {}

	@SubscribeEvent
	public static void onLevelLoad(LevelEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Gamerules are global (stored on the overworld); seed once there.
		if (level.m_46472_() != Level.f_46428_) return;

		Marker m = level.m_8895_().m_164861_(
				Marker::load, Marker::new, DATA_NAME);
		if (m.done) return; // already seeded: leave whatever gamerule value it has
		// The marker is set and marked dirty before the existing-world check. A brand-new world is
		// therefore also recorded as seen, and this handler never writes its gamerule later.
		m.done = true;
		m.m_77762_();
		if (!level.m_7654_().m_129910_().m_5996_()
				.m_6535_()) return; // only an already-initialized (existing) world is seeded

		level.m_46469_()
				.m_46170_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK)
				.m_46246_(true, level.m_7654_());
		// A static flag carries the request from level load to server start. It is reset after one
		// save, so a later load in the same process saves again only if it seeds again.
		saveConfigOnStart = true; // the server config is written once the server has started
		JujutsucraftaddonMod.LOGGER.info(
				"[JJKUR] Gamerule jjkuWaterWalking set to true once for this existing world (new default); later /gamerule changes are kept.");
	}

	private static boolean saveConfigOnStart;

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStarted(ServerStartedEvent event) {
		if (!saveConfigOnStart) return;
		saveConfigOnStart = false;
		// LOWEST so the other server-start handlers have run before saving.
		ServerConfigRegistry.save();
	}

	/**
	 * HIGHEST lets the cancel happen before lower-priority fall handlers see the event. Only a
	 * liquid block whose fluid has the water tag counts, so a lava landing still deals damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof Player player)) return;
		if (!WaterWalkingOnKeyPressedProcedure.isOn(player)) return;
		BlockState below = player.m_9236_().m_8055_(player.m_20097_());
		if (below.m_60734_() instanceof LiquidBlock
				&& below.m_60819_().m_205070_(FluidTags.f_13131_)) {
			event.setCanceled(true);
		}
	}
}

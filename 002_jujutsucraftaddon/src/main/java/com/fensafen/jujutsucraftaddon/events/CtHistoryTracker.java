/*
 * Records each player's curse technique (CT) in CtHistoryStorage. The storage is always fetched
 * from the overworld, so every dimension uses the same store. The tick handler samples the CT
 * every 20 ticks and only calls onCtChange when the rounded value differs from the last value
 * cached in the player's persistent data. Login always reports the current CT and seeds that
 * cache, and logout puts the player's current name into the store's known-player map.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.CtHistoryStorage;
import com.fensafen.jujutsucraftaddon.util.CtNames;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks each player's CT assignments into CtHistoryStorage.
 * The player's CT capability is polled and a new entry is written only when
 * the CT value differs from the last recorded sample, which is cached in the
 * player's persistent NBT.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class CtHistoryTracker {
	private CtHistoryTracker() {}

	/**
	 * This key lives in the player's persistent data, so the last recorded CT survives between
	 * sessions.
	 */
	private static final String LAST_CT_NBT = "jjkur_last_tracked_ct";
	private static final int CHECK_INTERVAL = 20; // sample every 20 ticks per player

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer sp)) return;
		// This uses the player's own tick counter, so players are sampled on different ticks,
		// about once per second at 20 ticks per second.
		if (sp.f_19797_ % CHECK_INTERVAL != 0) return;

		Level level = sp.m_9236_();
		if (!(level instanceof ServerLevel sl)) return;
		ServerLevel overworld = sp.f_8924_.m_129783_();
		if (overworld == null) return;

		var pv = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The value is rounded before it is compared, so 20.6 counts as 21, and a change from 21.0
		// to 21.3 is not recorded.
		int current = (int) Math.round(pv.PlayerCurseTechnique);
		// When the key is absent, Integer.MIN_VALUE is used, so the first sample always differs
		// and gets recorded.
		int lastTracked = sp.getPersistentData().m_128441_(LAST_CT_NBT)
			? sp.getPersistentData().m_128451_(LAST_CT_NBT)
			: Integer.MIN_VALUE;
		if (current == lastTracked) return;
		CtHistoryStorage store = CtHistoryStorage.get(overworld);
		store.onCtChange(sp.m_20148_(), sp.m_36316_().getName(),
			current, CtNames.nameOf(current));
		// The cache is written only after the store call, so the next sample with the same CT
		// returns early.
		sp.getPersistentData().m_128405_(LAST_CT_NBT, current);
	}

	/** Records the current CT at login and seeds the cached last-tracked value. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		ServerLevel overworld = sp.f_8924_.m_129783_();
		if (overworld == null) return;
		var pv = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Unlike the tick handler, login does not compare with the cached value, so onCtChange is
		// called on every login.
		int current = (int) Math.round(pv.PlayerCurseTechnique);
		CtHistoryStorage store = CtHistoryStorage.get(overworld);
		store.onCtChange(sp.m_20148_(), sp.m_36316_().getName(),
			current, CtNames.nameOf(current));
		sp.getPersistentData().m_128405_(LAST_CT_NBT, current);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		ServerLevel overworld = sp.f_8924_.m_129783_();
		if (overworld == null) return;
		CtHistoryStorage store = CtHistoryStorage.get(overworld);
		// The known-player map is changed in place, and the entry is keyed by UUID with the
		// player's current name.
		store.knownPlayers().put(sp.m_20148_(), sp.m_36316_().getName());
	}
}

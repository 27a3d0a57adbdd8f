package com.fensafen.jujutsucraftaddon.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side view of nearby domain casters.
 * A caster = a living entity (player or mob) currently under the DomainExpansion MobEffect. Also batches
 * cast-start cutin pulses arriving within ~250ms and caches per-caster domain broadcasts.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class DomainClientState {
	private DomainClientState() {}

	private static final double SCAN_RADIUS = 60;
	private static final long AGG_WINDOW_MS = 250;
	/**
	 * How long an activation pulse stays valid without a resend.
	 */
	private static final long ACTIVATION_TTL_MS = 2000;
	private static final long DOMAIN_HEARTBEAT_TTL_MS = 3000;

	private static List<LivingEntity> casters = List.of();

	private static final Map<Integer, Long> activationStart = new HashMap<>();

	public record DomainInfo(int casterId, double x, double y, double z, double radius, boolean barrierless, int domainType, long lastUpdate, long openedAt, long closingStart) {
		/** 0..1 collapse progress once domain has broadcast false; 0 while active. */
		public float closingProgress(long now) {
			if (closingStart <= 0) return 0f;
			// Example: closingStart 1000 and now 1350 give 350/700 = 0.5.
			return Mth.m_14036_((now - closingStart) / (float) CLOSING_MS, 0f, 1f);
		}
	}
	/** Best-effort cache of per-caster domain broadcasts. Not a sync guarantee. */
	private static final Map<Integer, DomainInfo> activeDomains = new HashMap<>();

	/** Nearest-first batch of casters awaiting the cutin; null when nothing new. */
	private static List<LivingEntity> pendingCutin = null;

	/** Casters collected during the current aggregation window, in arrival order. */
	private static final List<LivingEntity> incoming = new ArrayList<>();
	private static long windowDeadline = 0L;

	/** Duration of a domain's closing animation. */
	public static final long CLOSING_MS = 700;

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		// Without a world or player all caster, pulse and domain state is discarded.
		if (player == null || mc.f_91073_ == null) { clearState(); return; }
		// While paused nothing is pruned, so entries older than their TTL are removed on the first
		// tick after unpausing.
		if (mc.m_91104_()) return;
		long now = Util.m_137550_();

		List<LivingEntity> fresh = new ArrayList<>(mc.f_91073_.m_6443_(
				LivingEntity.class,
				player.m_20191_().m_82400_(SCAN_RADIUS),
				e -> e.m_6084_() && e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())));
		fresh.sort(Comparator.comparingDouble(c -> c.m_20280_(player)));
		// Sorting alone can leave another entity at distance 0 ahead of the local player, so the
		// player is moved to index 0 explicitly.
		if (fresh.remove(player)) fresh.add(0, player);
		casters = List.copyOf(fresh);
		// Activation pulses expire 2000 ms after the last resend, so getActivationStart falls back
		// to -1 for casters that stopped sending.
		activationStart.values().removeIf(start -> now - start > ACTIVATION_TTL_MS);
		// Closing records are also dropped here, 3000 ms after the false broadcast, which is well
		// after the 700 ms collapse finishes.
		activeDomains.values().removeIf(info -> now - info.lastUpdate() > DOMAIN_HEARTBEAT_TTL_MS);

		// The batch is flushed on the first tick at or after the deadline; with pulses at t=0 and
		// t=200 both land in one batch flushed after t=250.
		if (!incoming.isEmpty() && now >= windowDeadline) {
			List<LivingEntity> batch = new ArrayList<>(incoming);
			incoming.clear();
			// Entities can die or unload during the window, so they are filtered out before
			// sorting.
			batch.removeIf(e -> e == null || !e.m_6084_());
			if (!batch.isEmpty()) {
				batch.sort(Comparator.comparingDouble(c -> c.m_20280_(player)));
				if (batch.remove(player)) batch.add(0, player);
				// An earlier batch that was never consumed is replaced; an empty batch leaves
				// pendingCutin untouched.
				pendingCutin = List.copyOf(batch);
			}
		}
	}

	/** Receive a cast-start pulse from a caster's activation packet. */
	public static void receiveCutin(int entityId) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		Entity e = mc.f_91073_.m_6815_(entityId);
		if (!(e instanceof LivingEntity living) || !living.m_6084_()) return;
		// The timestamp is refreshed even when the caster is already queued, but the entity is
		// added to the window only once.
		activationStart.put(entityId, Util.m_137550_()); // refresh activation time on every resend
		for (LivingEntity cached : incoming) {
			if (cached.m_19879_() == entityId) return;
		}
		// Only the first pulse of a window sets the deadline, so later pulses cannot extend it.
		if (incoming.isEmpty()) windowDeadline = Util.m_137550_() + AGG_WINDOW_MS;
		incoming.add(living);
	}

	/** Best-effort domain broadcast for live tracking. */
	public static void receiveDomainState(int casterId, boolean active, double x, double y, double z, double radius, boolean barrierless, int domainType) {
		DomainInfo prev = activeDomains.get(casterId);
		if (!active) {
			// Only the first false starts the collapse, so repeated false broadcasts do not
			// restart the timer.
			if (prev != null && prev.closingStart() == 0L) {
				// Active→false: start collapse timer (record is cleared after the heartbeat TTL).
				activeDomains.put(casterId, new DomainInfo(prev.casterId(),
						prev.x(), prev.y(), prev.z(), prev.radius(), prev.barrierless(), prev.domainType(),
						Util.m_137550_(), prev.openedAt(), Util.m_137550_()));
			}
			return;
		}
		// openedAt is kept across heartbeats of an open domain; a domain reactivated while closing
		// gets a new openedAt.
		long openedAt = prev != null && prev.closingStart() == 0L ? prev.openedAt() : Util.m_137550_();
		activeDomains.put(casterId, new DomainInfo(casterId, x, y, z, radius, barrierless, domainType, Util.m_137550_(), openedAt, 0L));
	}

	/**
	 * Returns a copy, so callers cannot alter the cache.
	 */
	public static Map<Integer, DomainInfo> getActiveDomains() { return new HashMap<>(activeDomains); }

	/** Nearest-first caster list, local player first. */
	public static List<LivingEntity> getCasters() { return List.copyOf(casters); }

	/** Returns and clears the pending batch. Returns null if nothing fresh. */
	public static List<LivingEntity> consumeCutinStart() {
		List<LivingEntity> fresh = pendingCutin;
		pendingCutin = null;
		return fresh;
	}

	/** -1 if this caster has no recent activation pulse. */
	public static long getActivationStart(int entityId) {
		return activationStart.getOrDefault(entityId, -1L);
	}

	public static Map<Integer, Long> getActiveCutins() { return new HashMap<>(activationStart); }

	/** Gojo by cursed technique for players, by entity type id for mobs. */
	public static boolean isGojo(LivingEntity e) {
		if (e == null) return false;
		if (e instanceof Player p) {
			// A player without the capability is judged by a freshly constructed PlayerVariables.
			JujutsucraftModVariables.PlayerVariables jjc = e.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
			return jjc.PlayerCurseTechnique == 2 || jjc.PlayerCurseTechnique2 == 2;
		}
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
		// Substring match on the registry path, so any entity type whose path contains "gojo"
		// counts.
		return key != null && key.m_135815_().contains("gojo");
	}

	public static boolean isSukuna(LivingEntity e) {
		if (e == null) return false;
		if (e instanceof Player p) {
			JujutsucraftModVariables.PlayerVariables jjc = e.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
			return jjc.PlayerCurseTechnique == 1 || jjc.PlayerCurseTechnique2 == 1;
		}
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
		return key != null && key.m_135815_().contains("sukuna");
	}

	/** Any Gojo among the given casters. */
	public static boolean anyGojoCaster(List<LivingEntity> list) {
		for (LivingEntity e : list) if (e != null && isGojo(e)) return true;
		return false;
	}

	private static void clearState() {
		casters = List.of();
		activationStart.clear();
		activeDomains.clear();
		pendingCutin = null;
		incoming.clear();
		windowDeadline = 0L;
	}
}

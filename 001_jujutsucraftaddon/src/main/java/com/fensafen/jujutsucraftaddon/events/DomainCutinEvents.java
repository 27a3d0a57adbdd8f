package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.DomainCutinMessage;
import com.fensafen.jujutsucraftaddon.network.DomainStateMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side cut-in trigger: when a player STARTS charging a Domain, send a
 * DomainCutinMessage to the player and every client tracking them.
 *
 * "Just started" detection: we remember, per player UUID, the last server-tick at which
 * we saw a charge signal. Once no signal has been seen for more than SESSION_GRACE_TICKS,
 * the session ends, and the next signal starts a new one (and sends the cut-in again).
 *
 * Additionally, while the domain MobEffect is active, we send a DomainStateMessage (centre,
 * radius, barrierless flag and domain type) to nearby clients when it opens and every
 * STATE_SYNC_INTERVAL ticks afterwards, and a closing message once it ends.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class DomainCutinEvents {
	private DomainCutinEvents() {}

	/**
	 * Ticks without a charge signal after which a charging session is considered over; the
	 * cut-in is sent once per session, not per tick.
	 */
	private static final int SESSION_GRACE_TICKS = 60;

	/** How often (ticks) to re-broadcast live domain state once the effect is active. */
	private static final int STATE_SYNC_INTERVAL = 10;

	/**
	 * These maps are static and shared by all players, keyed by UUID. Logout clears every entry
	 * for the player.
	 */
	private static final Set<UUID> active = new HashSet<>();
	private static final Map<UUID, Integer> lastSeen = new HashMap<>();
	/** Players currently inside an active domain (the MobEffect itself), for state re-sync. */
	private static final Set<UUID> domainOpen = new HashSet<>();
	/**
	 * Per player, the domain centre captured when the domain opened (the player may keep
	 * moving inside it).
	 */
	private static final Map<UUID, double[]> openCenter = new HashMap<>();

	/**
	 * Called when a player is charging a domain. The first call of a session stores the
	 * player's position as the domain centre and sends the cut-in, unless a domain is
	 * already open.
	 */
	public static void onDomainCharging(ServerPlayer sp) {
		UUID id = sp.m_20148_();
		// lastSeen is refreshed on every call. An unbroken stream of charge signals therefore
		// stays one session and sends one cut-in.
		lastSeen.put(id, sp.f_19797_);
		// New session? (first charge ever stored or the grace period ended the last one)
		if (active.add(id)) {
			// If the player already has a domain open, no snapshot and no cut-in.
			if (sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
				// The session is still marked active here. No cut-in follows until the signals
				// stop for longer than the grace period.
				return;
			} else {
				// Snapshot the domain position before the cast runs.
				CompoundTag pd = sp.getPersistentData();
				// This centre is read back when the domain opens and by the domain-end cleanup.
				pd.m_128347_("x_pos_doma", sp.m_20185_());
				pd.m_128347_("y_pos_doma", sp.m_20186_());
				pd.m_128347_("z_pos_doma", sp.m_20189_());
			}
			JujutsucraftaddonMod.PACKET_HANDLER.send(
					PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
					new DomainCutinMessage(sp.m_19879_()));
		}
	}

	/** Cleanup + periodic state re-sync (see class doc). */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp))
			return;
		UUID id = sp.m_20148_();
		if (active.contains(id)) {
			// With no stored tick the gap counts as 0, so the session is kept.
			int seen = lastSeen.getOrDefault(id, sp.f_19797_);
			// If last seen at tick 100, the session ends at tick 161 without a new signal.
			if (sp.f_19797_ - seen > SESSION_GRACE_TICKS || sp.f_19797_ < seen) {
				active.remove(id);
				lastSeen.remove(id);
			}
		}

		// Domain state re-sync: sent on the tick the domain opens and every
		// STATE_SYNC_INTERVAL ticks while it stays open; a close message when it ends.
		boolean open = sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean wasOpen = domainOpen.contains(id);
		// The opening tick sends regardless of the interval. After that, only ticks divisible by
		// 10 send.
		if (open && (!wasOpen || sp.f_19797_ % STATE_SYNC_INTERVAL == 0)) {
			domainOpen.add(id);
			CompoundTag pd = sp.getPersistentData();
			JujutsucraftaddonModVariables.PlayerVariables jjkuVars =
					sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// Per-player radius when a domain type is set, otherwise the shared world radius.
			double radius = (jjkuVars.DomainType != 0)
					? jjkuVars.RadiusDomain
					: JujutsucraftModVariables.MapVariables.get(sp.m_9236_()).DomainExpansionRadius;
			MobEffectInstance eff = sp.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			// Barrierless if the effect's amplifier is above 0 or the player's flag is set.
			boolean barrierless = (eff != null && eff.m_19564_() > 0) || jjkuVars.BarrierlessDomain;
			// Barrierless domains reach nine times the radius; never below 8.
			double effRadius = Math.max(8, barrierless ? radius * 9 : radius);
			double[] c = openCenter.get(id);
			// The centre is fixed at the first sync and reused by every later sync and by the
			// close message.
			if (c == null) {
				double px = pd.m_128459_("x_pos_doma"), py = pd.m_128459_("y_pos_doma"), pz = pd.m_128459_("z_pos_doma");
				// Fall back to the player's CURRENT position if no centre was stored or the
				// stored one lies well outside the domain's reach.
				boolean stale = (px == 0.0 && py == 0.0 && pz == 0.0)
						|| sp.m_20275_(px, py, pz) > effRadius * effRadius * 1.1;
				c = stale ? new double[]{sp.m_20185_(), sp.m_20186_(), sp.m_20189_()}
						  : new double[]{px, py, pz};
				openCenter.put(id, c);
			}
			double cx = c[0], cy = c[1], cz = c[2];
			// Send reach is effRadius × 1.2 + 64. At effRadius 8 that is 73.6 blocks.
			JujutsucraftaddonMod.PACKET_HANDLER.send(
					PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(cx, cy, cz,
							effRadius * 1.2 + 64, sp.m_9236_().m_46472_())),
					new DomainStateMessage(sp.m_19879_(), true, cx, cy, cz, effRadius,
							barrierless, (int) jjkuVars.DomainType));
		} else if (!open && wasOpen) {
			domainOpen.remove(id);
			// Tell all clients within 500 blocks of the centre to close it, not just the
			// ones currently tracking this player.
			double[] last = openCenter.remove(id);
			// With no recorded centre, the close is sent around the player's current position.
			double ex = last != null ? last[0] : sp.m_20185_();
			double ey = last != null ? last[1] : sp.m_20186_();
			double ez = last != null ? last[2] : sp.m_20189_();
			JujutsucraftaddonMod.PACKET_HANDLER.send(
					PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(ex, ey, ez, 500,
							sp.m_9236_().m_46472_())),
					new DomainStateMessage(sp.m_19879_(), false, 0, 0, 0, 0, false, 0));
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clearing here also drops domainOpen, so no close message is sent for a domain still open
		// at logout.
		UUID id = event.getEntity().m_20148_();
		active.remove(id);
		lastSeen.remove(id);
		domainOpen.remove(id);
		openCenter.remove(id);
	}
}

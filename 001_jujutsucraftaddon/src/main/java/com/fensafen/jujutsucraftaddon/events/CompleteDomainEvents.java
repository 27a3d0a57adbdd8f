package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.DomainBlockSweep;
import com.fensafen.jujutsucraftaddon.util.SukunaFormUtil;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Complete Domain Expansion (Sukuna signature, WIP-testing stage).
 *
 * While a domain is open and the gate below holds, the player gets a short effect and an aura of
 * particles around them, and a one-time chat announcement per domain.
 *
 * GATE (all must hold):
 *   - DomainType = 4 (Complete)
 *   - Sukuna form OR vessel form (SukunaFormUtil.isSukunaForm/isVessel)
 *   - at least FINGERS_REQUIRED fingers (SukunaFormUtil.fingerCount)
 *   - "jujutsucraft:skill_sukuna" advancement (AdvancementHelper)
 *
 * When the domain ends, the shared world domain radius is restored from this player's backup and,
 * if leftover domain blocks remain, a cleanup domain entity is spawned at the domain centre.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class CompleteDomainEvents {

	private CompleteDomainEvents() {}

	/** Number of fingers needed for the Complete Domain aura. */
	public static final int FINGERS_REQUIRED = 20;

	private static final String MSG_FLAG = "jjkuCompleteDomainAnnounced";

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		// Client-side ticks are ignored; the radius restore, cleanup spawn and aura are server
		// work.
		if (player.m_9236_().m_5776_()) return;
		// Runs every 10 ticks
		if (player.f_19797_ % 10 != 0) return;

		// Domain end: when this player's domain effect drops, put the shared world-radius
		// setting back to the value backed up for this player.
		boolean domainActive = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		// The flag is updated before the end branch runs. The cleanup below therefore fires only
		// on the first check after the effect drops, not on every later check.
		boolean wasActive = player.getPersistentData().m_128471_("jjkuDomainWasActive");
		if (wasActive != domainActive) {
			player.getPersistentData().m_128379_("jjkuDomainWasActive", domainActive);
		}
		if (!domainActive) {
			if (wasActive) {
				ServerLevel lvl = (ServerLevel) player.m_9236_();
				// The backup is removed once restored. A later domain end without a new backup
				// leaves the world radius alone.
				if (player.getPersistentData().m_128441_("jjkuRadiusBackup")) {
					JujutsucraftModVariables.MapVariables.get(lvl).DomainExpansionRadius =
							player.getPersistentData().m_128459_("jjkuRadiusBackup");
					player.getPersistentData().m_128473_("jjkuRadiusBackup");
				}
				if (DomainBlockSweep.hasLeftoverBlocks(lvl, player)) {
					double cx = player.getPersistentData().m_128459_("x_pos_doma");
					double cy = player.getPersistentData().m_128459_("y_pos_doma");
					double cz = player.getPersistentData().m_128459_("z_pos_doma");
					// An absent centre key reads as 0. An all-zero centre counts as unset, and the
					// player's current position is used instead.
					if (cx == 0 && cy == 0 && cz == 0) {
						cx = player.m_20185_(); cy = player.m_20186_(); cz = player.m_20189_();
					}
					// Anti-stacking: if a DomainExpansionEntity is already near this same spot,
					// don't spawn a redundant cleanup entity on top of it.
					boolean janitorPresent = !lvl.m_45976_(
							DomainExpansionEntityEntity.class,
							new AABB(cx - 4, cy - 4, cz - 4, cx + 4, cy + 4, cz + 4))
							.isEmpty();
					if (!janitorPresent) {
						EntityType<?> cleanupType =
								(EntityType<?>) ForgeRegistries.ENTITY_TYPES
										.getValue(new ResourceLocation("jujutsucraft", "domain_expansion_entity"));
						// The registry may have no such type; then no cleanup entity is spawned.
						if (cleanupType != null) {
							Entity cleanup = cleanupType.m_20615_(lvl);
							if (cleanup != null) {
								cleanup.m_7678_(cx, cy, cz, 0.0F, 0.0F);
								cleanup.getPersistentData().m_128347_("x_pos", cx);
								cleanup.getPersistentData().m_128347_("y_pos", cy);
								cleanup.getPersistentData().m_128347_("z_pos", cz);
								// A default PlayerVariables stands in when the capability is
								// absent, so the radius read below still works.
								JujutsucraftaddonModVariables.PlayerVariables addonVarsEnd =
										player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
												.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
								// The larger of the world and per-player radius, plus 3 and
								// rounded. For example, 22.4 gives a sizer of 25.
								double endRange = Math.max(JujutsucraftModVariables.MapVariables.get(lvl).DomainExpansionRadius,
										addonVarsEnd.RadiusDomain);
								cleanup.getPersistentData().m_128347_("DomainExpansionSizer", Math.round(endRange + 3.0D));
								lvl.m_7967_(cleanup);
							}
						}
					}
				}
			}
			// Clearing the flag while no domain is open lets the next qualifying domain announce
			// again.
			if (player.getPersistentData().m_128471_(MSG_FLAG)) {
				player.getPersistentData().m_128473_(MSG_FLAG);
			}
			return;
		}

		// All four gate checks must pass. Any failure ends this check with no effect, aura or
		// message.
		if (!SukunaFormUtil.isSukunaForm(player) && !SukunaFormUtil.isVessel(player)) return;
		if (SukunaFormUtil.fingerCount(player) < FINGERS_REQUIRED) return;
		JujutsucraftaddonModVariables.PlayerVariables jjkuVars =
				player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (jjkuVars.DomainType != 4) return;
		if (!AdvancementHelper.hasAdvancement(player, "jujutsucraft:skill_sukuna")) return;

		// A 15-tick duration outlasts the 10-tick check interval, so the effect stays continuous
		// while the gate holds.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 15, 1, false, false));

		ServerLevel level = (ServerLevel) player.m_9236_();
		// The flag makes the announcement once per domain; it is cleared in the end branch above.
		if (!player.getPersistentData().m_128471_(MSG_FLAG)) {
			player.getPersistentData().m_128379_(MSG_FLAG, true);
			player.m_5661_(Component.m_237113_("§5Complete Domain §7— Sukuna × Megumi §8[WIP]"), false);
		}

		double radius = 10;

		for (int i = 0; i < 14; i++) {
			double ang = level.f_46441_.m_188500_() * Math.PI * 2;
			// The square root of a uniform sample spreads points evenly over the disc's area.
			// Without it they would crowd the centre. A sample of 0.25 gives r = 5.
			double r = Math.sqrt(level.f_46441_.m_188500_()) * radius;
			double px = player.m_20185_() + Math.cos(ang) * r;
			double pz = player.m_20189_() + Math.sin(ang) * r;
			level.m_8767_(ParticleTypes.f_123765_, px, player.m_20186_() + 0.15, pz, 1, 0.1, 0.02, 0.1, 0.01);
		}
		for (int i = 0; i < 4; i++) {
			double ang = level.f_46441_.m_188500_() * Math.PI * 2;
			// These particles form a ring between 2 and 10 blocks from the player, never inside 2.
			double r = 2 + level.f_46441_.m_188500_() * (radius - 2);
			level.m_8767_(ParticleTypes.f_123755_,
					player.m_20185_() + Math.cos(ang) * r, player.m_20186_() + 0.3,
					player.m_20189_() + Math.sin(ang) * r, 1, 0.15, 0.4, 0.15, 0.01);
		}
	}
}

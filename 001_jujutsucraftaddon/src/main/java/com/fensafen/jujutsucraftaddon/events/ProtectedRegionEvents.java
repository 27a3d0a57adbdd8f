package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Enforces the JJK no-go zone rules. Inside the region, the following are blocked:
 * <ul>
 *   <li>Spawning of any JujutsuCraft entity (incl. projectile abilities, summons, mobs)</li>
 *   <li>Damage where the victim, the direct source or the owner of the damage is inside the region</li>
 *   <li>Block breaking, placing, and exploding (from any JJK source) inside the radius</li>
 * </ul>
 * Players may still walk through / observe, and players already inside are not kicked out.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ProtectedRegionEvents {
	private static final String INSIDE_TAG = "jjkur_safespot_inside";
	private static final int BUFFER_BLOCKS = 25;

	/* ────────── Spawning ────────── */

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntitySpawn(EntityJoinLevelEvent event) {
		Entity e = event.getEntity();
		if (e == null) return;
		Level level = event.getLevel();
		if (level.m_5776_()) return;

		// Players are always allowed to enter / exist inside the region.
		if (e instanceof Player) return;

		// Players return before this test, so a player-typed entity never reaches the region
		// check.
		if (!isJujutsuCraftEntity(e)) return;

		if (ProtectedRegionRegistry.isProtected(level, e.m_20185_(), e.m_20186_(), e.m_20189_())) {
			event.setCanceled(true);
			return;
		}

		// A JJK projectile spawned outside the region is still cancelled if its owner stands inside.
		if (e instanceof Projectile proj) {
			Entity owner = proj.m_19749_();
			// A null owner lets the projectile through. Only JujutsuCraft projectiles reach this
			// check.
			if (owner != null && ProtectedRegionRegistry.isProtected(level, owner.m_20185_(), owner.m_20186_(), owner.m_20189_())) {
				event.setCanceled(true);
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMobNaturalSpawn(MobSpawnEvent.FinalizeSpawn event) {
		Mob mob = event.getEntity();
		if (mob == null) return;
		if (!isJujutsuCraftEntity(mob)) return;
		Level level = mob.m_9236_();
		if (level.m_5776_()) return;
		if (ProtectedRegionRegistry.isProtected(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_())) {
			event.setSpawnCancelled(true);
		}
	}

	/* ────────── Damage ────────── */

	// Cancels damage when the victim, the direct source or the owner is inside the region.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (shouldBlockDamage(event.getEntity(), event.getSource())) {
			event.setCanceled(true);
			// Only the attacking player is notified, never the victim. LivingHurtEvent repeats the
			// notification, and the throttle in notifyPlayer keeps it from doubling.
			if (event.getSource().m_7639_() instanceof Player p) notifyPlayer(p);
		}
	}

	// Same check again at the hurt stage.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (shouldBlockDamage(event.getEntity(), event.getSource())) {
			event.setCanceled(true);
			if (event.getSource().m_7639_() instanceof Player p) notifyPlayer(p);
		}
	}

	private static boolean shouldBlockDamage(LivingEntity victim, DamageSource src) {
		// A null victim or source never blocks damage.
		if (victim == null || src == null) return false;
		Level level = victim.m_9236_();
		if (level.m_5776_()) return false;

		// These two damage types are always let through.
		if (src.m_276093_(DamageTypes.f_286979_) || src.m_276093_(DamageTypes.f_268724_)) return false;

		Entity direct   = src.m_7640_();
		Entity owner    = src.m_7639_();

		boolean victimInside = ProtectedRegionRegistry.isProtected(level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
		boolean directInside = direct != null && ProtectedRegionRegistry.isProtected(level, direct.m_20185_(), direct.m_20186_(), direct.m_20189_());
		// A null direct source or owner counts as outside, so only the entities present decide.
		boolean ownerInside  = owner  != null && ProtectedRegionRegistry.isProtected(level, owner.m_20185_(),  owner.m_20186_(),  owner.m_20189_());

		// Block whenever any participant is inside the region, even if the others are outside.
		return victimInside || directInside || ownerInside;
	}

	/* ────────── Projectiles ────────── */

	// Already covered by onEntitySpawn for new projectiles, but cancel impacts within the zone too
	// (e.g. an owner could spawn a projectile then walk in — keep it from detonating inside).
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		Projectile proj = event.getProjectile();
		if (proj == null) return;
		if (!isJujutsuCraftEntity(proj)) return;
		Level level = proj.m_9236_();
		if (level.m_5776_()) return;
		if (ProtectedRegionRegistry.isProtected(level, proj.m_20185_(), proj.m_20186_(), proj.m_20189_())) {
			event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
			proj.m_146870_();
		}
	}

	/* ────────── Block edits ────────── */

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		Player p = event.getPlayer();
		// Breaks with no player attached are not handled here and go through.
		if (p == null) return;
		Level level = p.m_9236_();
		if (level.m_5776_()) return;
		BlockPos pos = event.getPos();
		if (!ProtectedRegionRegistry.isProtected(level, pos)) return;
		// Creative-mode operators are exempt.
		if (isAdmin(p)) return;
		event.setCanceled(true);
		notifyPlayer(p);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		// Level accessors that are not a Level are skipped, along with placements that have no
		// placer entity.
		if (!(event.getLevel() instanceof Level level)) return;
		if (level.m_5776_()) return;
		BlockPos pos = event.getPos();
		if (!ProtectedRegionRegistry.isProtected(level, pos)) return;
		Entity placer = event.getEntity();
		if (placer == null) return;
		// Block JJK-entity-placed and player-placed blocks.
		if (isJujutsuCraftEntity(placer)) {
			event.setCanceled(true);
			return;
		}
		if (placer instanceof Player p) {
			if (isAdmin(p)) return;
			event.setCanceled(true);
			notifyPlayer(p);
		}
	}

	/* ────────── Explosions ────────── */

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		Level level = event.getLevel();
		if (level == null || level.m_5776_()) return;
		// Determine the responsible entity. Only JJK entities and players with a technique are clipped.
		Entity source = event.getExplosion().m_252906_();
		if (source == null) source = event.getExplosion().m_253049_();
		// Non-JujutsuCraft mobs and players without a technique are never clipped, even inside the
		// region.
		boolean jjkSource = source != null && (isJujutsuCraftEntity(source)
				|| (source instanceof Player p && hasActiveCt(p)));
		if (!jjkSource) return;
		// Only the blocks and entities inside the region are dropped. The explosion still affects
		// everything outside.
		event.getAffectedBlocks().removeIf(bp -> ProtectedRegionRegistry.isProtected(level, bp));
		event.getAffectedEntities().removeIf(en ->
				ProtectedRegionRegistry.isProtected(level, en.m_20185_(), en.m_20186_(), en.m_20189_()));
	}

	/* ────────── Enforcement: kick JJK CT/domain out of the zone ────────── */

	/**
	 * Per-tick enforcement: while a player stands inside the zone, Cursed Energy, charge and any
	 * active domain are cleared; a domain held within the buffer around the zone is punished.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		long perfStart = (event.player == null || event.player.m_9236_().m_5776_())
				? 0L : MahoragaPerformance.start();
		// The finally block records timing even on the early returns; perfStart stays 0 when
		// timing was not started.
		try {
			// Forge fires this handler for both tick phases; only END does work, so effects are
			// not applied twice per tick.
			if (event.phase != TickEvent.Phase.END) return;

			Player p = event.player;
			if (p == null) return;
			if (p.m_9236_().m_5776_()) return;

			// ── Inner safe-zone: full lockdown. CE wiped, domain wiped, debuffs stamped. ──
			boolean inside = ProtectedRegionRegistry.isProtected(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
			if (inside) {
				p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
					boolean dirty = false;
					// Values that are already zero or negative are left alone, and a sync is sent
					// only when something changed.
					if (vars.PlayerCursePower > 0)  { vars.PlayerCursePower = 0;  dirty = true; }
					if (vars.PlayerCharge > 0)      { vars.PlayerCharge = 0;      dirty = true; }
					if (dirty) vars.syncPlayerVariables(p);
				});

				// Active domain → instantly snuff it.
				if (p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
					p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());

				// BROKEN BRAIN — re-applied whenever it is missing.
				if (!p.m_21023_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get())) {
					// Checked every tick but re-added only when missing, so the 200-tick duration
					// runs down between re-applications. Amplifier 4 is level 5.
					p.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(),
							200, 4, false, false, true)); // showParticles=false, showIcon=true
				}
				// BRAIN_DAMAGE upstream effect — also sticky.
				if (!p.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
					p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(),
							200, 4, false, false, true));
				}

				// Keep BrainDamage at least 5 while inside.
				p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(av -> {
					// This is a floor, not an increment: values already above 5.0 are kept.
					if (av.BrainDamage < 5.0) {
						av.BrainDamage = 5.0;
						av.syncPlayerVariables(p);
					}
				});
			}

			// ── Buffer-radius punishment: holding a domain near the zone → BRAIN DAMAGE ──
			// If the player is OUTSIDE the inner zone but within the buffer AND has an
			// active domain expansion, wipe the domain and apply a heavy debuff stack.
			if (!inside && ProtectedRegionRegistry.isInBufferZone(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
					BUFFER_BLOCKS)) {
				// The debuff stack and the 20.0 damage land once per domain, because the domain is
				// removed in the same tick and the check fails afterwards. This only runs outside
				// the inner zone; inside, the domain is removed without punishment.
				if (p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
					p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
					// Heavy multi-effect debuff stack.
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19604_, 600, 0, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19610_, 200, 0, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_216964_, 400, 0, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19613_, 400, 2, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19597_, 400, 3, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19599_, 400, 3, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19615_, 200, 2, false, true, true));
					p.m_7292_(new MobEffectInstance(
							MobEffects.f_19612_, 400, 2, false, true, true));
					// Direct HP damage on top of the effects.
					p.m_6469_(p.m_269291_().m_269425_(), 20.0f);
					p.m_5661_(Component.m_237113_(
							"\u00a74\u00a7l\u2620 BRAIN DAMAGE \u00a7r\u00a7c\u2014 you used a domain within 25 blocks of a safe spot!"), false);
				}
			}

			// ── Every 10 ticks: zone marker effects ──
			if (p.m_9236_().m_46467_() % 10 != 0) return;

			// The flag in persistent data marks the inside/outside transition, so the entry
			// message and the leaving rollback each run once per crossing, not every 10 ticks.
			// Both are seen up to 9 ticks late because of the gate above.
			boolean wasInside = p.getPersistentData().m_128471_(INSIDE_TAG);
			if (inside) {
				// Refresh the zone effects.
				p.m_7292_(new MobEffectInstance(
						JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
						40, 0, false, false, false));
				p.m_7292_(new MobEffectInstance(
						JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
						40, 0, false, false, false));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, false, false, false));
				if (!wasInside) {
					p.getPersistentData().m_128379_(INSIDE_TAG, true);
					p.m_5661_(Component.m_237113_(
							"\u00a7a\u26e8 You entered a JJK Safe Spot \u2014 \u00a7binvulnerable\u00a7a, \u00a7bnight vision\u00a7a, abilities disabled."), true);
				}
			} else if (wasInside) {
				// Leaving — full rollback (JJK + zone effects + Broken Brain + BrainDamage reset).
				p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
				p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
				p.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
				p.m_21195_(MobEffects.f_19611_);
				// Clear Broken Brain and reset BrainDamage.
				p.m_21195_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
				p.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
				p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(av -> {
					if (av.BrainDamage > 0.0) {
						av.BrainDamage = 0.0;
						av.syncPlayerVariables(p);
					}
				});
				// Sweep all *harmful* MobEffects.
				List<MobEffect> toRemove = new ArrayList<>();
				// Harmful effects are gathered first and removed after the loop, so the collection
				// being iterated is not changed mid-loop.
				for (MobEffectInstance inst : p.m_21220_()) {
					if (inst.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
						toRemove.add(inst.m_19544_());
				}
				for (MobEffect eff : toRemove) p.m_21195_(eff);

				p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
					// CE was zeroed on entry. Refill now.
					vars.PlayerCursePower = vars.PlayerCursePowerMAX;
					vars.syncPlayerVariables(p);
				});

				if (p.m_6060_()) p.m_20095_();

				p.getPersistentData().m_128379_(INSIDE_TAG, false);
				p.m_5661_(Component.m_237113_(
						"\u00a7a\u2714 You left the Safe Spot \u2014 \u00a7babilities re-enabled\u00a7a, \u00a7bCE refilled\u00a7a, \u00a7bdebuffs cleared\u00a7a."), true);
			}
		} finally {
			MahoragaPerformance.event("ProtectedRegionEvents", perfStart);
		}
	}

	/* ────────── Helpers ────────── */

	private static boolean isAdmin(Player p) {
		if (p instanceof ServerPlayer sp) {
			// Op level 2+ AND in creative mode.
			return sp.m_20310_(2) && sp.f_8941_.m_9290_() == GameType.CREATIVE;
		}
		return false;
	}

	private static boolean hasActiveCt(Player p) {
		var vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.PlayerCurseTechnique > 0 || vars.PlayerCurseTechnique2 > 0;
	}

	private static void notifyPlayer(Player p) {
		if (p.m_9236_().m_5776_()) return;
		// Throttle to once every ~3 seconds to avoid chat / action-bar spam.
		long now = p.m_9236_().m_46467_();
		long last = p.getPersistentData().m_128454_("jjkur_safespot_msg_tick");
		// 60 ticks is about 3 seconds at 20 ticks per second. For example, with last = 100, the
		// next message can appear at tick 161.
		if (now - last > 60) {
			p.getPersistentData().m_128356_("jjkur_safespot_msg_tick", now);
			p.m_5661_(Component.m_237113_(
					"\u00a7c\u26a0 JJK abilities are disabled inside this safe spot."), true);
		}
	}

	private static boolean isJujutsuCraftEntity(Entity e) {
		if (e == null) return false;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
		if (key == null) return false;
		// All JujutsuCraft entities live under the "jujutsucraft" namespace.
		return key.m_135827_().equals("jujutsucraft");
	}

	/* ────────── Post-respawn cleanup ────────── */

	/**
	 * Strips the Broken Brain debuff and resets a BrainDamage value of 5 or more when the player
	 * respawns outside the safe-spot zone. Runs at LOWEST priority.
	 *
	 * <p>When the player spawns inside the zone, the debuff and value are left alone so the
	 * next player tick re-establishes them.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		Player p = event.getEntity();
		if (p == null) return;
		if (p.m_9236_().m_5776_()) return;

		// LOWEST priority means this runs after other respawn handlers.
		boolean inside = ProtectedRegionRegistry.isProtected(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
		if (inside) {
			// Don't touch persistent state when in the zone — the player tick handles it.
			return;
		}

		// Outside: clear the persistence marker, drop the debuff, drop the sentinel value.
		if (p.getPersistentData().m_128471_(INSIDE_TAG)) {
			// Clearing the flag here means the next player tick takes neither branch, so the
			// leaving rollback (including the CE refill) does not run after a respawn outside.
			p.getPersistentData().m_128379_(INSIDE_TAG, false);
		}
		p.m_21195_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
		p.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
		p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(av -> {
			// The 5.0 threshold matches the floor set each tick inside the zone. Change both
			// together, or a respawn will leave the zone value in place.
			if (av.BrainDamage >= 5.0) {
				av.BrainDamage = 0.0;
				av.syncPlayerVariables(p);
			}
		});
	}
}

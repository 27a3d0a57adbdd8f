package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.BlackHoleChargingEntity;
import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Extension Technique – Over Load, forced Self-Destruct.
 *
 * The user loses control of the technique: a black hole forms above them,
 * pulls in every nearby entity, crushes whatever reaches its core, then
 * detonates and finally deals massive true damage to the user as well.
 *
 * This mechanic never deducts cursed energy.
 */
public class TsukumoOverloadSelfDestructProcedure {

	/**
	 * Set to true at the start of every self-destruct. Nothing in this class ever clears it.
	 */
	public static final String NBT_SELF_DESTRUCT = "jjku_overload_selfdestruct";

	/** AoE pull radius in blocks. */
	private static final double SUCK_RADIUS = 30.0;
	/** Distance at which entities are crushed. */
	private static final double KILL_RADIUS = 3.5;
	/** Typeless damage dealt to crushed entities. */
	private static final float CRUSH_DAMAGE = 150.0f;
	/** Finishing blast damage to everyone in radius. */
	private static final float RING_DAMAGE = 1000.0f;
	/** Damage to the caster himself. */
	private static final float CASTER_DAMAGE = 1000.0f;
	/** Number of pull steps, one every 2 ticks. */
	private static final int SUCK_STEPS = 60;
	/** Ticks before the black hole starts pulling. */
	private static final int START_DELAY = 8;
	/** Black hole 3D scale (large, for final blast). */
	private static final float HOLE_SCALE = 8.0f;
	/** Height above caster where the black hole coalesces. */
	private static final double HOLE_HEIGHT = 5.0;

	public static void execute(ServerPlayer player) {
		// The whole sequence runs only on the server. A client-side level does nothing.
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		// Mark self-destruct active
		player.getPersistentData().m_128379_(NBT_SELF_DESTRUCT, true);

		// ── Forced animation broadcast to all tracking players ──
		ExtensionAnimPlayPacket.sendToTrackers(player, "yuki_overload");

		// ── Sounds ──
		double px = player.m_20185_(), py = player.m_20186_(), pz = player.m_20189_();
		sl.m_6263_(null, px, py, pz, JujutsucraftaddonModSounds.TSUKUMOAWAKEN.get(),
				SoundSource.PLAYERS, 2.0f, 0.4f);
		sl.m_6263_(null, px, py, pz, JujutsucraftaddonModSounds.INFINITEMASS.get(),
				SoundSource.PLAYERS, 2.5f, 0.3f);
		sl.m_6263_(null, px, py, pz, SoundEvents.f_11860_,
				SoundSource.PLAYERS, 1.5f, 0.4f);

		player.m_5661_(
				Component.m_237113_("\u00a74\u00a7lCONTROL LOST! \u00a7r\u00a7cThe Star Rage is consuming you..."), false);

		// ── Spawn black hole above caster ──
		double hx = px, hy = py + HOLE_HEIGHT, hz = pz;
		Vec3 holeCenter = new Vec3(hx, hy, hz);

		// The hole stays null if creation failed, so every later use checks for null first.
		Blackhole3dEntity hole = JujutsucraftaddonModEntities.BLACKHOLE_3D.get().m_20615_(sl);
		if (hole != null) {
			hole.m_7678_(hx, hy, hz, 0.0f, 0.0f);
			hole.setRenderScale(HOLE_SCALE);
			sl.m_7967_(hole);
		}

		// Switch to prepare state once the start delay has passed
		JujutsucraftaddonMod.queueServerWork(START_DELAY, () -> {
			if (hole != null && hole.m_6084_()) hole.setState(1);
		});

		// ── Suck phase: pull everything in toward the black hole ──
		for (int step = 0; step < SUCK_STEPS; step++) {
			// Each step captures its own index. Strength is 0.75 + s * 0.005: step 0 gives 0.75
			// and step 59 gives 1.045, so the pull ranges from about 0.56 to 0.78 per step.
			final int s = step;
			// Step s runs at tick 8 + 2s, so the 60 steps cover ticks 8 to 126. The blast at 130
			// and the cleanup at 144 both fall after the last pull.
			JujutsucraftaddonMod.queueServerWork(START_DELAY + step * 2, () -> {
				// Once the caster has been removed, each remaining step does nothing, including
				// the pull.
				if (player.m_213877_()) return;

				// Keep caster trapped
				player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 6, false, false));

				// Suck all valid targets toward the black hole
				suckAndKill(sl, player, holeCenter, 0.75 + s * 0.005);

				// Black hole absorption particles
				if (s % 5 == 0) {
					sl.m_8767_(ParticleTypes.f_123789_, hx, hy, hz, 24, 4.0, 3.0, 4.0, 0.6);
					sl.m_8767_(ParticleTypes.f_235898_, hx, hy - 2.0, hz, 8, 2.0, 1.5, 2.0, 0.05);
				}

				// Escalating rumble + charge sounds
				if (s % 10 == 0) {
					sl.m_6263_(null, hx, hy, hz, SoundEvents.f_12208_.m_203334_(),
							SoundSource.PLAYERS, 1.2f, 0.5f + s * 0.006f);
					sl.m_6263_(null, hx, hy, hz, JujutsucraftaddonModSounds.INFINITEMASS.get(),
							SoundSource.PLAYERS, 1.0f, 0.35f);
				}
			});
		}

		// ── Finishing blast (shortly after the suck phase ends) ──
		JujutsucraftaddonMod.queueServerWork(130, () -> {
			if (hole != null && hole.m_6084_()) hole.setState(2);

			sl.m_8767_(ParticleTypes.f_123747_, hx, hy, hz, 6, 0.8, 0.8, 0.8, 0.0);
			sl.m_8767_(ParticleTypes.f_123812_, hx, hy, hz, 4, 1.5, 1.5, 1.5, 0.0);
			sl.m_6263_(null, hx, hy, hz, SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0f, 0.5f);
			sl.m_6263_(null, hx, hy, hz, JujutsucraftaddonModSounds.PURPLEXPLODE.get(), SoundSource.PLAYERS, 2.0f, 0.4f);

			// Big AoE blast to everyone nearby
			if (!player.m_213877_()) {
				// The blast uses a 10-block box rather than SUCK_RADIUS, with the same filter. The
				// caster is passed as the excluded entity, so the caster is not hit here.
				List<Entity> nearby = sl.m_6249_(player,
						new AABB(holeCenter, holeCenter).m_82400_(10.0),
						TsukumoOverloadSelfDestructProcedure::suckable);
				for (Entity e : nearby) {
					if (e instanceof LivingEntity le)
						TsukumoExtensionTechniqueHelper.trueDamage(le, player, RING_DAMAGE);
				}
			}
		});

		// ── Caster damage + cleanup (14 ticks after finishing blast) ──
		JujutsucraftaddonMod.queueServerWork(144, () -> {
			// Remove black hole
			if (hole != null && !hole.m_213877_()) hole.m_146870_();

			// The black hole is removed before this check, so it goes away even when the caster is
			// already dead or removed.
			if (player.m_213877_() || !player.m_6084_()) return;

			// Apply self-damage
			player.m_5661_(Component.m_237113_("\u00a74The Star Rage tears through your body..."), false);
			TsukumoExtensionTechniqueHelper.trueDamage(player, player, CASTER_DAMAGE);

			// Overload ends here only if the caster survives the CASTER_DAMAGE hit.
			if (player.m_6084_()) {
				player.m_5661_(Component.m_237113_("\u00a76You barely survived your own Star Rage..."), false);
				TsukumoExtensionTechniqueHelper.endOverloadAfterSelfDestruct(player);
			}
		});
	}

	/**
	 * Entities eligible for the self-destruct black hole.
	 */
	private static boolean suckable(Entity ent) {
		// Excludes dead entities, spectators, both black hole entity types, hanging decorations,
		// and mobs whose m_21525_() is true.
		return ent.m_6084_()
				&& !ent.m_5833_()
				&& !(ent instanceof Blackhole3dEntity)
				&& !(ent instanceof BlackHoleChargingEntity)
				&& !(ent instanceof HangingEntity)
				&& !(ent instanceof Mob mob && mob.m_21525_());
	}

	/**
	 * Pull all targets toward the fixed hole center. Crush those within KILL_RADIUS.
	 */
	private static void suckAndKill(ServerLevel sl, ServerPlayer caster, Vec3 center, double strength) {
		// The caster is the excluded entity, so the caster is never pulled or crushed.
		List<Entity> targets = sl.m_6249_(caster,
				new AABB(center, center).m_82400_(SUCK_RADIUS),
				TsukumoOverloadSelfDestructProcedure::suckable);

		for (Entity e : targets) {
			Vec3 dir = center.m_82546_(e.m_20182_());
			double dist = dir.m_82553_();

			// A target inside the core is crushed again on every pull step it stays there. Living
			// entities take CRUSH_DAMAGE each time; anything else is discarded.
			if (dist < KILL_RADIUS) {
				sl.m_8767_(ParticleTypes.f_123747_,
						e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 1, 0.1, 0.1, 0.1, 0.0);
				if (e instanceof LivingEntity le) {
					TsukumoExtensionTechniqueHelper.trueDamage(le, caster, CRUSH_DAMAGE);
				} else {
					e.m_146870_();
				}
			} else {
				Vec3 pull = TechniqueVectorHelper.normalizeOrFallback(dir, new Vec3(0.0, 1.0, 0.0))
						.m_82490_(0.75 * strength);
				// Keeps a quarter of the current velocity and adds the pull. At strength 0.75, the
				// pull adds 0.5625 toward the centre.
				e.m_20256_(e.m_20184_().m_82490_(0.25).m_82549_(pull));
				if (e instanceof LivingEntity le) le.f_19864_ = true;
				else e.f_19812_ = true;
				e.f_19789_ = 0.0f;
			}
		}
	}
}

/*
 * Defines a short-lived, AI-less wood piece that a wood shot scatters when it bursts, and that
 * flies and damages enemies in its path. The static spawn methods create one piece per lattice
 * index, split the damage budget evenly and sync the burst origin, size and time to clients in one
 * tag. Each server tick moves the piece by the velocity saved from the previous tick, then sweeps
 * the path between its old and new centre for enemies. Each contact goes through the shared hit
 * tracker, whose begin and end calls bracket a single attack. Pieces are removed when their
 * lifetime runs out or their owner is gone, dead, in another level or inactive, and are also
 * removed right after being loaded from a save.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveWoodOwner;
import com.fensafen.jujutsucraftaddon.util.WoodFragmentHits;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Small wood piece scattered by a wood burst; tracks which targets it has already hit. */
public final class WoodFragmentEntity extends PathfinderMob {
	private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(WoodFragmentEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(WoodFragmentEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<CompoundTag> BURST = SynchedEntityData.m_135353_(WoodFragmentEntity.class, EntityDataSerializers.f_135042_);
	private UUID ownerUuid;
	private double rawDamage;
	private UUID excludedTarget;
	/**
	 * Per-piece hit bookkeeping, shared by the sweep in contact and by the public native-hit
	 * checks.
	 */
	private final WoodFragmentHits hits = new WoodFragmentHits();
	/**
	 * Client-only interpolation target and remaining steps, set by the position update override
	 * and used in tick.
	 */
	private Vec3 clientTarget;
	private int clientSteps;

	public WoodFragmentEntity(EntityType<? extends WoodFragmentEntity> entityType, Level level) {
		super(entityType, level);
		// Disables AI and vanilla gravity, because tick applies its own gravity and drag.
		m_21557_(true); m_20242_(true);
	}

	public static AttributeSupplier.Builder attributes() {
		return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 4.0D)
				.m_22268_(Attributes.f_22279_, 0D).m_22268_(Attributes.f_22281_, 1D)
				.m_22268_(JujutsucraftModAttributes.SIZE.get(), 1D);
	}

	@Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(SIZE, 0.2F); f_19804_.m_135372_(LIFE, 40); f_19804_.m_135372_(BURST, new CompoundTag()); }
	public float side() { return f_19804_.m_135370_(SIZE); } public int lifetime() { return f_19804_.m_135370_(LIFE); }
	/**
	 * 16384 is 128 squared, so the piece renders out to 128 blocks.
	 */
	@Override public boolean m_6783_(double distance) { return distance <= 16384D; }
	/**
	 * Grows the culling box by half a cube's space diagonal (side times root 3 over 2), so a
	 * rotated cube is never culled early.
	 */
	@Override public AABB m_6921_() { return m_20191_().m_82400_(side() * Math.sqrt(3D) * .5D); }
	public Vec3 burstOrigin() { var tag = f_19804_.m_135370_(BURST); return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")); }
	public float burstSize() { return f_19804_.m_135370_(BURST).m_128457_("Size"); }
	public long burstTime() { return f_19804_.m_135370_(BURST).m_128454_("Time"); }
	public boolean slamPiece() { return f_19804_.m_135370_(BURST).m_128471_("Slam"); }
	public double rawDamage() { return rawDamage; }
	public boolean ownedBy(UUID owner) { return owner.equals(ownerUuid); }
	@Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(side(), side()); }
	/**
	 * Refreshes the hitbox when the synced size changes, because dimensions are derived from
	 * side().
	 */
	@Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (SIZE.equals(key)) m_6210_(); }
	/**
	 * Stores the server position and sets one step, so the next client tick snaps straight to it.
	 */
	@Override public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) { clientTarget = new Vec3(x, y, z); clientSteps = 1; m_146922_(yaw); m_146926_(pitch); }

	/** Fibonacci spherical lattice, deterministic for a given index and count. */
	public static Vec3 direction(int index, int count) {
		// The golden angle in radians spreads points evenly. For index 0 of 10, y = 1 - 2*0.5/10 =
		// 0.9, radius = sqrt(0.19) ≈ 0.436 and theta = 0.
		double y = 1D - 2D * (index + .5D) / count; double radius = Math.sqrt(1D - y * y); double theta = index * 2.399963229728653D;
		return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
	}

	public static void spawn(ServerLevel level, WoodShootingEntity source, Vec3 flight, LivingEntity owner) {
		int count = (int) WoodTechnique.value("wood.fragments.count");
		double budget = WoodTechnique.value("wood.fragments.damage_total") * WoodShootingMath.power(source.charge());
		// Uses the default ability name and skill number, with no target excluded.
		spawn(level, source, flight, owner, budget, count, "wood_shooting", 94805, null);
	}

	/**
	 * Spawns count pieces that split the damage budget evenly.
	 * The excluded target is never hit by these pieces.
	 */
	public static void spawn(ServerLevel level, WoodShootingEntity source, Vec3 flight, LivingEntity owner,
							 double budget, int count, String ability, int skill, UUID excludedTarget) {
		// A count of zero spawns nothing, so budget / count is never reached with a zero divisor.
		for (int i = 0; i < count; i++) {
			var piece = new WoodFragmentEntity(JujutsucraftaddonModEntities.WOOD_FRAGMENT.get(), level);
			piece.ownerUuid = owner.m_20148_();
			// Each piece gets an equal share; a budget of 100 over 8 pieces gives 12.5 raw damage
			// each.
			piece.rawDamage = budget / count;
			piece.excludedTarget = excludedTarget;
			var burst = new CompoundTag();
			burst.m_128347_("X", source.m_20185_()); burst.m_128347_("Y", source.m_20186_()); burst.m_128347_("Z", source.m_20189_());
			burst.m_128350_("Size", source.side()); burst.m_128356_("Time", level.m_46467_());
			if (source instanceof WoodSlamEntity) burst.m_128379_("Slam", true);
			piece.f_19804_.m_135381_(BURST, burst);
			// i % 3 cycles the side through 0.12, 0.17 and 0.22 of the source's side.
			piece.f_19804_.m_135381_(SIZE, (float) (source.side() * (.12D + .10D * (i % 3) / 2D)));
			piece.f_19804_.m_135381_(LIFE, (int) WoodTechnique.value("wood.fragments.life"));
			Vec3 lattice = direction(i, count);
			// Starts each piece slightly out from the burst centre along its lattice direction, at
			// 0.2 of the source side.
			piece.m_146884_(source.m_20182_().m_82549_(lattice.m_82490_(source.side() * .2D)));
			// Charge scales speed linearly: charge 0 gives 0.7x the configured speed, and charge 5
			// gives 1.0x.
			double speed = WoodTechnique.value("wood.fragments.speed") * (.7D + .3D * source.charge() / 5D);
			// Adds a small push along the normalized flight direction so the spray leans forward.
			piece.m_20256_(lattice.m_82490_(speed).m_82549_(flight.m_82541_().m_82490_(.08D)));
			// Slam chips override the size, lifetime and velocity set above and are made
			// invulnerable.
			if (source instanceof WoodSlamEntity slam) {
				piece.m_20225_(true);
				piece.f_19804_.m_135381_(SIZE, (float) WoodTechnique.value("wood.slam.chip_size"));
				piece.f_19804_.m_135381_(LIFE, slam.debrisTicks());
				CompoundTag impact = slam.impactData();
				// Keep slam chips just above the impact ground level.
				Vec3 position = piece.m_20182_();
				piece.m_6034_(position.f_82479_, Math.max(position.f_82480_, impact.m_128459_("GroundY") + .025D), position.f_82481_);
				// Slam velocity replaces the lattice-plus-flight velocity with a fixed outward
				// speed plus upward lift.
				piece.m_20256_(lattice.m_82490_(WoodTechnique.value("wood.slam.chip_speed"))
						.m_82520_(0D, WoodTechnique.value("wood.slam.chip_lift"), 0D));
			}
			piece.m_146922_(i * 137.50777F);
			SetRangedAmmoProcedure.execute(owner, piece);
			MobEffectInstance strength = source.m_21124_(MobEffects.f_19600_);
			// Removes any strength effect first so a piece carries only the source's amplifier,
			// kept indefinitely and hidden.
			piece.m_21195_(MobEffects.f_19600_);
			if (strength != null) piece.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strength.m_19564_(), false, false));
			piece.getPersistentData().m_128359_("jjkur_gc_carrier_ability", ability);
			piece.getPersistentData().m_128347_("skill", skill);
			piece.getPersistentData().m_128347_("cnt6", source.charge());
			// These persistent flags and numbers are read by the attack procedures that contact
			// invokes.
			piece.getPersistentData().m_128379_("attack", false);
			piece.getPersistentData().m_128379_("noEffect", true);
			level.m_7967_(piece);
		}
	}

	private LivingEntity owner() {
		return ownerUuid == null ? null : PlanksSteveWoodOwner.resolve((ServerLevel) m_9236_(), ownerUuid);
	}

	private boolean enemy(Entity target) {
		// Excludes null targets and the excluded target, then owner-less pieces, the owner itself,
		// other wood shots and fragments, allies, and any target on the owner's team.
		LivingEntity owner = owner(); if (target == null || target.m_20148_().equals(excludedTarget)) return false;
		return owner != null && target != owner && !(target instanceof WoodShootingEntity) && !(target instanceof WoodFragmentEntity)
				&& !owner.m_7307_(target) && (owner.m_5647_() == null || !owner.m_5647_().equals(target.m_5647_()));
	}

	/** Server-side check whether this piece may still hit the target. */
	public boolean nativeTargetAllowed(Entity target) { return !m_9236_().m_5776_() && enemy(target) && hits.allows(target.m_20148_()); }

	/** Records a hit on the target if it is an enemy that this piece may still hit. */
	public boolean consumeNativeHit(LivingEntity target) { return enemy(target) && hits.consume(target.m_20148_()); }

	private void contact(Vec3 previous, Vec3 current) {
		// The hit radius grows with half the piece's side, so larger chips reach further.
		double radius = WoodTechnique.value("wood.fragments.hit_radius") + side() * .5D;
		// Finds candidates in the box around the swept segment, then tests each one precisely
		// against its own inflated box.
		for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, new AABB(previous, current).m_82400_(radius),
				e -> e.m_6084_() && !e.m_5833_() && enemy(e))) {
			AABB box = target.m_20191_().m_82400_(radius);
			double fraction = WoodShootingMath.intersection(new double[]{previous.f_82479_, previous.f_82480_, previous.f_82481_},
					new double[]{current.f_82479_, current.f_82480_, current.f_82481_}, new double[]{box.f_82288_, box.f_82289_, box.f_82290_},
					new double[]{box.f_82291_, box.f_82292_, box.f_82293_});
			// A non-finite fraction means the segment misses the box; begin refuses targets this
			// piece may not hit.
			if (!Double.isFinite(fraction) || !hits.begin(target.m_20148_())) continue;
			// The finally block ensures end runs even if an attack procedure throws, so the
			// tracker is never left open.
			try {
				if (!LogicAttackProcedure.execute(m_9236_(), this, target));
				else {
					// Range is at least 1 so narrow targets are still reached by the range attack.
					getPersistentData().m_128347_("Damage", rawDamage); getPersistentData().m_128347_("Range", Math.max(1D, target.m_20205_() + .2D));
					getPersistentData().m_128347_("knockback", .15D); getPersistentData().m_128347_("effectConfirm", 2D);
					Vec3 victim = target.m_20191_().m_82399_(); float before = target.m_21223_();
					RangeAttackProcedure.execute(m_9236_(), victim.f_82479_, victim.f_82480_, victim.f_82481_, this);
					// Debug logging only runs when the jjkur.wood.visible system property is true.
					if (Boolean.getBoolean("jjkur.wood.visible"))
						JujutsucraftaddonMod.LOGGER.info("W01b FRAGMENT piece={} target={} raw={} before={} after={} delta={}", m_19879_(),
							target.m_19879_(), rawDamage, before, target.m_21223_(), before - target.m_21223_());
				}
			} finally { hits.end(); }
		}
	}

	@Override public void m_8119_() {
		// Saves the velocity and zeroes it before the base tick so vanilla movement does not move
		// the piece a second time.
		Vec3 previous = m_20184_(); m_20256_(Vec3.f_82478_); super.m_8119_();
		if (m_9236_().m_5776_()) {
			// Clients only interpolate toward the last server position and skip all collision and
			// damage logic.
			if (clientSteps > 0 && clientTarget != null) { m_146884_(m_20182_().m_165921_(clientTarget, 1D / clientSteps)); clientSteps--; }
			return;
		}
		LivingEntity owner = owner(); if (f_19797_ >= lifetime() || !m_6084_() || owner == null || !owner.m_6084_()
				|| owner.m_9236_() != m_9236_() || !PlanksSteveWoodOwner.active(owner)) { m_146870_(); return; }
		// Records the centre before moving, so contact sweeps the exact path travelled this tick.
		Vec3 start = m_20191_().m_82399_(); m_6478_(MoverType.SELF, previous);
		// Near-stationary pieces skip the sweep and cannot hit anything.
		if (previous.m_82556_() > 1.0E-8D) contact(start, m_20191_().m_82399_());
		// On ground, horizontal speed keeps 0.7 and vertical speed drops to zero; in the air,
		// gravity is subtracted, then 0.98 drag applies.
		if (m_20096_()) m_20256_(previous.m_82542_(.7D, 0D, .7D));
		else m_20256_(previous.m_82520_(0D, -WoodTechnique.value("wood.fragments.gravity"), 0D).m_82490_(.98D));
		// Marks the velocity change so it is sent to clients.
		f_19864_ = true;
	}
	@Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
	/**
	 * Pieces loaded from saved data are discarded at once, so fragments never persist across a
	 * reload.
	 */
	@Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146870_(); }
}

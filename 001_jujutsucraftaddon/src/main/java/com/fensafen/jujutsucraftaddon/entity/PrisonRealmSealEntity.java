package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PrisonRealmSeal;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Transient controller entity that plays out the seal grab around a target:
 * flies from the holder's hand to a point just in front of the target, keeps
 * the target pinned and stunned, then finishes the seal (or aborts and returns
 * the cube when the target or holder is lost).
 *
 * Once the seal reaches {@link #SHUT} on the client, the target id is put into
 * {@link #HIDDEN}; it is taken out again when the seal is removed.
 */
public class PrisonRealmSealEntity extends Entity {

	public static final int FLY = 6;
	public static final int OPEN = 10;
	public static final int FORM = 20;
	public static final int GRAB = 44;
	public static final int THREADS = 51;
	public static final int BIND = 60;
	public static final int CLOSE = 100;
	public static final int EYES = 113;
	public static final int FOLD_LAST = 158;
	public static final int RISE = 161;
	public static final int SLIT = 164;
	public static final int SLIT_CLOSE = 198;
	public static final int SHUT = 228;
	public static final int SHRINK = 236;
	public static final int SHRINK_T = 12;
	public static final int DROP = 248;
	public static final int LAND = 254;
	public static final int GREY = 260;
	public static final int GREY_T = 8;
	public static final int END = 270;
	public static final int LOBE = 83;
	public static final int LOBE_T = 17;
	public static final double LAND_DIST = 1.8;

	/** target ids whose grab arm/cube is hidden on the client */
	public static final Set<Integer> HIDDEN = new HashSet<>();

	/**
	 * Keyed by entity id, which exists only within one session. Only the client branch of the tick
	 * and seal removal touch this set.
	 */
	private static final EntityDataAccessor<Integer> DATA_TARGET =
			SynchedEntityData.m_135353_(PrisonRealmSealEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<ItemStack> DATA_CUBE =
			SynchedEntityData.m_135353_(PrisonRealmSealEntity.class, EntityDataSerializers.f_135033_);
	private static final EntityDataAccessor<Boolean> DATA_GOJO =
			SynchedEntityData.m_135353_(PrisonRealmSealEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Integer> DATA_HOLDER =
			SynchedEntityData.m_135353_(PrisonRealmSealEntity.class, EntityDataSerializers.f_135028_);

	public float[] clientShape;
	private Vec3 from = Vec3.f_82478_, land = Vec3.f_82478_, pin = Vec3.f_82478_;
	private boolean finished, aiOff;
	private UUID targetUuid, holderUuid;
	private boolean quest;
	private WeakReference<Entity> holderRef;

	/** size of the target relative to a player-sized hitbox, clamped to [0.35, 4] */
	public static float sizeScale(Entity target) {
		// Geometric mean of the height and width ratios. A 1.8 × 0.6 hitbox gives 1.0; a 3.6 × 1.2
		// hitbox gives 2.0.
		return Mth.m_14036_(Mth.m_14116_(target.m_20206_() / 1.8F * (target.m_20205_() / 0.6F)), 0.35F, 4.0F);
	}

	public PrisonRealmSealEntity(EntityType<? extends PrisonRealmSealEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		this.m_20242_(true);
		this.m_20331_(true);
	}

	/** Spawn a seal for {@code target}, grabbed by {@code holder}, carrying {@code cube}. Call server-side. {@code quest} = quest seal (no cube is handed back on abort). */
	public static void start(Entity holder, LivingEntity target, ItemStack cube, boolean gojo, boolean quest) {
		PrisonRealmSealEntity seal = new PrisonRealmSealEntity(JujutsucraftaddonModEntities.PRISON_REALM_SEAL.get(), target.m_9236_());
		seal.quest = quest;
		Vec3 start = holder.m_146892_().m_82549_(holder.m_20154_().m_82490_(0.6)).m_82520_(0, -0.4, 0);
		Vec3 ground = target.m_20182_();
		// land on the holder's side of the target, so the arm swings in from the front
		Vec3 anchor = ground.m_82520_(0, target.m_20206_() * 0.55, 0);
		Vec3 toward = new Vec3(start.f_82479_ - anchor.f_82479_, 0, start.f_82481_ - anchor.f_82481_);
		// When the start is within 0.01 blocks horizontally of the anchor there is no usable
		// direction, so the target's facing is used instead.
		if (toward.m_82556_() < 1.0E-4) {
			toward = Vec3.m_82498_(0, target.m_146908_());
		} else {
			toward = toward.m_82541_();
		}

		seal.from = start;
		// size-aware reach
		double reach = Math.max(LAND_DIST * sizeScale(target), target.m_20205_() * 0.5 + 1.5);
		seal.land = target.m_20182_().m_82549_(toward.m_82490_(reach));
		// The pin is the target's position at the moment of the grab. Every tick pulls it back
		// here.
		seal.pin = target.m_20182_();
		seal.targetUuid = target.m_20148_();
		seal.holderUuid = holder.m_20148_();
		seal.holderRef = new WeakReference<>(holder);
		seal.m_146884_(start);

		seal.f_19804_.m_135381_(DATA_TARGET, target.m_19879_());
		seal.f_19804_.m_135381_(DATA_HOLDER, holder.m_19879_());
		seal.f_19804_.m_135381_(DATA_CUBE, cube);
		seal.f_19804_.m_135381_(DATA_GOJO, gojo);
		target.m_9236_().m_7967_(seal);
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(DATA_TARGET, -1);
		this.f_19804_.m_135372_(DATA_CUBE, ItemStack.f_41583_);
		this.f_19804_.m_135372_(DATA_GOJO, false);
		this.f_19804_.m_135372_(DATA_HOLDER, -1);
	}

	/** preview: bind a target + cube on this seal */
	public void preview(int targetId, ItemStack cube) {
		this.f_19804_.m_135381_(DATA_TARGET, targetId);
		this.f_19804_.m_135381_(DATA_CUBE, cube);
	}

	public void previewHolder(int holderId) {
		this.f_19804_.m_135381_(DATA_HOLDER, holderId);
	}

	public void previewGojo(boolean gojo) {
		this.f_19804_.m_135381_(DATA_GOJO, gojo);
	}

	public int targetId() {
		return this.f_19804_.m_135370_(DATA_TARGET);
	}

	public ItemStack cube() {
		return this.f_19804_.m_135370_(DATA_CUBE);
	}

	public boolean gojo() {
		return this.f_19804_.m_135370_(DATA_GOJO);
	}

	public int holderId() {
		return this.f_19804_.m_135370_(DATA_HOLDER);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_()) {
			// Added every tick from SHUT onward; a set makes the repeats harmless. The client
			// returns here and never runs the finish or abort logic.
			if (this.f_19797_ >= SHUT) {
				HIDDEN.add(this.targetId());
			}
			return;
		}
		// Keeps a seal that has already finished or aborted from handing out the cube or finishing
		// a second time before removal.
		if (this.finished) {
			return;
		}

		// Only the cube, target and AI flag are saved to disk, so a reloaded seal has no holder. It
		// aborts on its first server tick and drops the cube where it stands.
		LivingEntity target = null;
		if (this.targetUuid != null) {
			Entity e = this.m_20194_().m_6846_().m_11259_(this.targetUuid);
			if (e == null && this.m_9236_() instanceof ServerLevel sl) {
				e = sl.m_8791_(this.targetUuid);
			}
			if (e instanceof LivingEntity living) {
				target = living;
			}
		}
		// A holder that is not a player is found only through the weak reference.
		Entity holder = this.holderUuid == null ? null : this.m_20194_().m_6846_().m_11259_(this.holderUuid);
		if (holder == null && this.holderRef != null) {
			holder = this.holderRef.get();
		}
		if (holder != null && holder.m_213877_()) {
			holder = null;
		}

		if (target == null || holder == null || target.m_213877_() || !target.m_6084_() || target.m_9236_() != this.m_9236_()) {
			this.abort(holder, target);
			return;
		}

		// lock the target in place + keep it down
		if (target instanceof Mob mob && !mob.m_21525_()) {
			mob.m_21557_(true);
			this.aiOff = true;
		}
		// Reapplied every tick as a 10-tick effect, so the stun outlasts the seal by at most 10
		// ticks.
		target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 10, 0, false, false));
		target.m_20256_(Vec3.f_82478_);
		target.f_19864_ = true;
		// Compared squared: the target is snapped back only once it drifts more than 0.5 blocks
		// from the pin.
		if (target.m_20182_().m_82557_(this.pin) > 0.25) {
			target.m_6021_(this.pin.f_82479_, this.pin.f_82480_, this.pin.f_82481_);
		}
		// This only ever switches the flag on; nothing in the tick switches it back off.
		if (!this.gojo() && PrisonRealmSeal.isGojo(target)) {
			this.f_19804_.m_135381_(DATA_GOJO, true);
		}

		// fly out to the grab point over the first 6 ticks, then hold
		int t = this.f_19797_;
		if (t <= FLY) {
			// Linear flight: tick 0 is at the hand, tick 3 halfway, tick 6 at the landing point.
			// After that the seal stays put.
			this.m_146884_(this.from.m_82549_(this.land.m_82546_(this.from).m_82490_(t / (double) FLY)));
		}

		if (t == OPEN) {
			this.sound(SoundEvents.f_215740_, 0.6F);
		}
		if (t == GRAB) {
			this.sound(SoundEvents.f_11745_, 0.5F);
		}
		if (t == CLOSE) {
			this.sound(SoundEvents.f_215753_, 0.5F);
		}

		// Fires once, at the LAND tick.
		if (t == LAND) {
			this.landImpact();
		}

		if (t >= END) {
			this.finished = true;
			if (this.aiOff && target instanceof Mob mob) {
				mob.m_21557_(false);
			}
			// A quest seal whose target is not a player falls through to the holder branch. A
			// holder that is not a player gets no finish call; the seal is just removed.
			if (this.quest && target instanceof ServerPlayer sp) {
				PrisonRealmSeal.finishQuestSeal(sp, this.gojo());
			} else if (holder instanceof ServerPlayer player) {
				PrisonRealmSeal.finishSeal(player, target, this.cube().m_41777_(), this.gojo(), this.m_20182_());
			}
			this.m_146870_();
		}
	}

	/** Crack effect on the ground under the pinned spot: block-break progress on the base block and its
	 *  solid horizontal neighbours, plus block dust and a landing sound. Skipped when the base is air. */
	private void landImpact() {
		if (!(this.m_9236_() instanceof ServerLevel sl)) {
			return;
		}
		// Sampled 0.2 below the pin so it hits the block the target stands on rather than the air
		// at its feet.
		BlockPos base = BlockPos.m_274561_(this.pin.f_82479_, this.pin.f_82480_ - 0.2, this.pin.f_82481_);
		BlockState ground = sl.m_8055_(base);
		if (ground.m_60795_()) {
			return;
		}
		sl.m_6801_(this.m_19879_(), base, 5);
		// each side needs its own breaker id so the crack overlays don't replace each other
		int n = 1;
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos side = base.m_121945_(d);
			if (!sl.m_8055_(side).m_60795_()) {
				// Negative ids cannot clash with the base's positive id. For entity id 100 the
				// sides get -801 to -804.
				sl.m_6801_(-(this.m_19879_() * 8 + n), side, 2);
			}
			n++;
		}
		sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
				this.pin.f_82479_, this.pin.f_82480_ + 0.05, this.pin.f_82481_, 14, 0.25, 0.02, 0.25, 0.12);
		sl.m_5594_(null, base.m_7494_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0F, 0.5F);
	}

	private void sound(SoundEvent sound, float pitch) {
		this.m_9236_().m_5594_(
				null, this.m_20183_(), sound, SoundSource.PLAYERS, 1.2F, pitch);
	}

	/** Target or holder lost: stop locking the target, return the cube. */
	private void abort(Entity holder, LivingEntity target) {
		this.finished = true;
		if (this.aiOff && target instanceof Mob mob) {
			mob.m_21557_(false);
		}
		// Removed even when the target is gone, so the entry does not outlive the seal.
		if (this.targetUuid != null) {
			PrisonRealmSeal.SEALING.remove(this.targetUuid);
		}
		ItemStack cube = this.cube().m_41777_();
		// Nothing is returned for an empty cube or a quest seal. A lost or non-player holder gets
		// the cube dropped at the seal's position.
		if (!cube.m_41619_() && !this.quest) {
			if (holder instanceof ServerPlayer player) {
				PrisonRealmSeal.giveBack(player, cube);
			} else {
				this.m_9236_().m_7967_(new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), cube));
			}
		}
		this.m_146870_();
	}

	@Override
	public void m_142036_() {
		// seal gone: the target's arm and cube are no longer hidden
		HIDDEN.remove(this.targetId());
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.f_19804_.m_135381_(DATA_CUBE, ItemStack.m_41712_(tag.m_128469_("Cube")));
		if (tag.m_128403_("Target")) {
			this.targetUuid = tag.m_128342_("Target");
		}
		this.aiOff = tag.m_128471_("AiOff");
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Only the cube, target and AI flag are written, so the holder, quest flag and flight points
		// do not survive a reload.
		tag.m_128365_("Cube", this.cube().m_41739_(new CompoundTag()));
		if (this.targetUuid != null) {
			tag.m_128362_("Target", this.targetUuid);
		}
		tag.m_128379_("AiOff", this.aiOff);
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}

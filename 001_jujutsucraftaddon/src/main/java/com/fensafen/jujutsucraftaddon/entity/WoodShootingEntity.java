/*
 * A charged wooden cube that hovers in front of its owner while held, then flies in a straight
 * line once fired. held() spawns it bound to an owner, and follow() is called repeatedly during
 * charging to update size, spin and position. fire()/launch() write attack parameters into
 * persistent data and publish a trajectory tag through synced data. Each server update validates
 * the owner, then either checks that the hold is still valid or advances the flight with swept
 * collision through contact(). A hit, an exhausted range or death ends in shatter(). Clients draw
 * from the synced trajectory and owner id, smoothing size and spin locally.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveWoodOwner;
import com.fensafen.jujutsucraftaddon.util.WoodShootingMath;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class WoodShootingEntity extends PathfinderMob{
	private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> FIRED = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Float> CHARGE = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SPIN = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ANGLE = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * Holds launch origin, per-tick velocity and start game time, so clients can extrapolate the
	 * flight without per-tick position updates.
	 */
	private static final EntityDataAccessor<CompoundTag> TRAJECTORY = SynchedEntityData.m_135353_(WoodShootingEntity.class, EntityDataSerializers.f_135042_);
	/**
	 * Server-only owner key, resolved again on every update; while it is null the first server
	 * update removes the shot.
	 */
	private UUID ownerUuid;
	/**
	 * Per-tick velocity; its length is the most distance fly() covers in one update.
	 */
	private Vec3 flight = Vec3.f_82478_;
	/**
	 * Distance budget left before the shot shatters on its own.
	 */
	private double remaining;
	/**
	 * Tick count at launch; fly() holds still until two ticks have passed.
	 */
	private int launchTick;
	/**
	 * Last position received from the server, approached over clientSteps ticks.
	 */
	private Vec3 clientTarget;
	private int clientSteps;
	/**
	 * Client-only smoothing state; previous and current values are kept so rendering can
	 * interpolate by partial tick.
	 */
	private float previousVisualSize = 0.6F;
	private float visualSize = 0.6F;
	private float visualSpin;
	private double previousVisualAngle;
	private double visualAngle;

	public WoodShootingEntity(EntityType<? extends WoodShootingEntity> type, Level level){
		super(type, level);
		this.m_21557_(true);
		this.m_20242_(true);
		this.f_19794_ = true;
	}

	public static AttributeSupplier.Builder attributes(){
		// The SIZE attribute stays at 1; the visible and collision size comes from the synced SIZE
		// value that side() reads.
		return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 400).m_22268_(Attributes.f_22279_, 0).m_22268_(Attributes.f_22281_, 1).m_22268_(JujutsucraftModAttributes.SIZE.get(), 1);
	}

	@Override
	protected void m_8097_(){
		super.m_8097_();
		// -1 marks "no owner" until setOwner runs; the empty TRAJECTORY tag is what visualPosition
		// treats as not yet launched.
		this.f_19804_.m_135372_(OWNER, -1);
		this.f_19804_.m_135372_(FIRED, false);
		this.f_19804_.m_135372_(CHARGE, 0F);
		this.f_19804_.m_135372_(SIZE, 0.6F);
		this.f_19804_.m_135372_(SPIN, 0F);
		this.f_19804_.m_135372_(ANGLE, 0F);
		this.f_19804_.m_135372_(TRAJECTORY, new CompoundTag());
	}

	/**
	 * Must run on the server because the level is cast to ServerLevel. Owner, tag and first
	 * placement are set before the entity is added, so it enters the world already in position.
	 */
	public static WoodShootingEntity held(LivingEntity player){
		WoodShootingEntity shot = new WoodShootingEntity(JujutsucraftaddonModEntities.WOOD_SHOOTING.get(), player.m_9236_());
		shot.setOwner(player);
		shot.getPersistentData().m_128359_("jjkur_gc_carrier_ability", "wood_shooting");
		shot.follow(player, 0);
		((ServerLevel)player.m_9236_()).m_7967_(shot);
		return shot;
	}

	public void follow(LivingEntity player, double charge){
		// Size and spin are each blended between their min and max config values by charge;
		// appearance() runs first so that anchor(), which reads side(), uses the new size.
		appearance(charge, WoodShootingMath.blend(WoodTechnique.value("wood.shooting.size_min"), WoodTechnique.value("wood.shooting.size_max"), charge), WoodShootingMath.blend(WoodTechnique.value("wood.shooting.spin_min"), WoodTechnique.value("wood.shooting.spin_max"), charge));
		this.m_146884_(this.anchor(player, 1F));
	}

	protected void setOwner(LivingEntity player){
		this.ownerUuid = player.m_20148_();
		// UUID is for server lookups, the numeric id is synced so clients can find the owner for
		// visualPosition.
		this.f_19804_.m_135381_(OWNER, player.m_19879_());
		SetRangedAmmoProcedure.execute(player, this);
	}

	protected void appearance(double charge, double size, double spin){
		this.f_19804_.m_135381_(CHARGE, (float)charge);
		this.f_19804_.m_135381_(SIZE, (float)size);
		this.f_19804_.m_135381_(SPIN, (float)spin);
	}

	public Vec3 anchor(Entity owner, float partialTick){
		return this.anchor(owner, partialTick, this.side());
	}

	/**
	 * Point ahead of the owner along its view direction at distance plus 0.9 times the size.
	 * Example: size 2 and eye height 1.62 give lift max(0, 1.732 - 1.62 + 0.15) = 0.262; size 0.6
	 * gives a negative value, so lift is 0.
	 */
	public Vec3 anchor(Entity owner, float partialTick, double size){
		// Lift large cubes so their circumscribing sphere stays above the owner's feet.
		double lift = Math.max(0D, size * Math.sqrt(3D) * 0.5D - owner.m_20192_() + 0.15D);
		return owner.m_20299_(partialTick).m_82549_(owner.m_20252_(partialTick).m_82490_(WoodTechnique.value("wood.shooting.distance") + size * 0.9D)).m_82520_(0, lift, 0);
	}

	public void fire(LivingEntity player, double charge){
		// Damage is the ability's base damage times power(charge); velocity is the normalized look
		// direction scaled by a speed blended by charge.
		this.launch(player, charge, AbilityRegistry.find("wood_shooting").vanillaDamage() * WoodShootingMath.power(charge), player.m_20154_().m_82541_().m_82490_(WoodShootingMath.blend(WoodTechnique.value("wood.shooting.speed_min"), WoodTechnique.value("wood.shooting.speed_max"), charge)), true);
	}

	protected void launch(LivingEntity player, double charge, double damage, Vec3 velocity, boolean checkAnchor){
		// These persistent keys are read by the shared attack and block-destroy procedures called
		// from hitTarget() and impact(), so they must be set before any impact.
		this.getPersistentData().m_128347_("cnt6", charge);
		this.getPersistentData().m_128347_("Damage", damage);
		this.getPersistentData().m_128347_("Range", this.side() * 2);
		// Knockback jumps from 0.1 to 1 once charge reaches 2.
		this.getPersistentData().m_128347_("knockback", charge >= 2 ? 1 : 0.1);
		this.getPersistentData().m_128347_("effectConfirm", 2);
		this.getPersistentData().m_128379_("attack", true);
		this.getPersistentData().m_128347_("BlockRange", this.side() * 0.75);
		this.getPersistentData().m_128347_("BlockDamage", 18D * WoodShootingMath.power(charge));
		this.getPersistentData().m_128379_("noParticle", true);
		this.getPersistentData().m_128379_("noEffect", true);
		this.getPersistentData().m_128379_("ExtinctionBlock", true);
		this.remaining = WoodTechnique.value("wood.shooting.range");
		this.flight = velocity;
		CompoundTag path = new CompoundTag();
		path.m_128347_("X", this.m_20185_());
		path.m_128347_("Y", this.m_20186_());
		path.m_128347_("Z", this.m_20189_());
		path.m_128347_("VX", this.flight.f_82479_);
		path.m_128347_("VY", this.flight.f_82480_);
		path.m_128347_("VZ", this.flight.f_82481_);
		// Start is two ticks ahead, matching fly(), which does not move the shot until tickCount
		// passes launchTick + 1.
		path.m_128356_("Start", this.m_9236_().m_46467_() + 2);
		this.f_19804_.m_135381_(TRAJECTORY, path);
		this.f_19804_.m_135381_(FIRED, true);
		this.launchTick = this.f_19797_;
		if(this.m_9236_() instanceof ServerLevel server){
			server.m_5594_(null, this.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2F, 0.55F);
			server.m_5594_(null, this.m_20183_(), SoundEvents.f_12630_, SoundSource.PLAYERS, 0.6F, 0.7F);
		}
		// Sweeps from the owner's eye to the held spot with radius 0, so a shot held inside a wall
		// or a target hits at once instead of skipping past it.
		Contact contact = checkAnchor ? this.contact(player.m_146892_(), this.m_20182_(), player, 0) : null;
		if(contact != null) this.impact(contact);
	}

	@Override
	public boolean m_6783_(double distance){
		// The argument is compared with 128 squared, so it is a squared distance.
		return distance <= 128 * 128;
	}

	@Override
	public AABB m_6921_(){
		// Grown by half the cube's diagonal plus three ticks of flight, so fast, large shots are
		// not culled while their drawn position runs ahead of the box.
		return this.m_20191_().m_82400_(this.side() * Math.sqrt(3D) * 0.5D + this.flightStep().m_82553_() * 3D);
	}

	public Vec3 flightStep(){
		// Before launch the tag is empty and all three components read as 0.
		CompoundTag trajectory = this.f_19804_.m_135370_(TRAJECTORY);
		return new Vec3(trajectory.m_128459_("VX"), trajectory.m_128459_("VY"), trajectory.m_128459_("VZ"));
	}

	public Vec3 launchOrigin(){
		CompoundTag trajectory = this.f_19804_.m_135370_(TRAJECTORY);
		return new Vec3(trajectory.m_128459_("X"), trajectory.m_128459_("Y"), trajectory.m_128459_("Z"));
	}

	public long launchTime(){
		return this.f_19804_.m_135370_(TRAJECTORY).m_128454_("Start");
	}

	/**
	 * Before launch it follows the owner using the smoothed size. After launch it is origin plus
	 * velocity times elapsed ticks. Example: Start 1002, game time 1004, partial 0.5 gives 2.5
	 * steps. Times before Start clamp to 0.
	 */
	public Vec3 visualPosition(float partialTick){
		if(!this.fired() || this.f_19804_.m_135370_(TRAJECTORY).m_128456_()){
			Entity owner = this.visualOwner();
			return owner == null ? this.m_20182_() : this.anchor(owner, partialTick, this.visualSize(partialTick));
		}
		double ticks = Math.max(0D, (double)this.m_9236_().m_46467_() + partialTick - this.launchTime());
		return this.launchOrigin().m_82549_(this.flightStep().m_82490_(ticks));
	}

	public Entity visualOwner(){
		return this.m_9236_().m_6815_(this.f_19804_.m_135370_(OWNER));
	}

	public boolean fired(){
		return this.f_19804_.m_135370_(FIRED);
	}

	public float side(){
		return this.f_19804_.m_135370_(SIZE);
	}

	public float charge(){
		return this.f_19804_.m_135370_(CHARGE);
	}

	public float visualSize(float partialTick){
		return Mth.m_14179_(partialTick, this.previousVisualSize, this.visualSize);
	}

	public float spin(float partialTick){
		// Clients use the locally accumulated angle; the server adds one partial step of SPIN to
		// the synced ANGLE.
		return this.m_9236_().m_5776_() ? (float)(this.previousVisualAngle + (this.visualAngle - this.previousVisualAngle) * partialTick) : this.f_19804_.m_135370_(ANGLE) + this.f_19804_.m_135370_(SPIN) * partialTick;
	}

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport){
		this.clientTarget = new Vec3(x, y, z);
		// The requested step count is ignored; one step makes the next client update jump straight
		// to the received position.
		this.clientSteps = 1;
		this.m_146922_(yaw);
		this.m_146926_(pitch);
	}

	@Override
	public void m_8119_(){
		// Velocity is cleared before the base update so built-in movement never shifts the shot;
		// all motion comes from follow() or fly().
		this.m_20256_(Vec3.f_82478_);
		super.m_8119_();
		if(this.m_9236_().m_5776_()){
			this.previousVisualSize = this.visualSize;
			// Moves halfway toward the target each tick, e.g. from 0.6 toward 2: 1.3, then 1.65,
			// then 1.825.
			this.visualSize += (this.side() - this.visualSize) * 0.5F;
			this.visualSpin += (this.f_19804_.m_135370_(SPIN) - this.visualSpin) * 0.5F;
			this.previousVisualAngle = this.visualAngle;
			this.visualAngle += this.visualSpin;
			if(this.clientSteps > 0 && this.clientTarget != null){
				this.m_146884_(this.m_20182_().m_165921_(this.clientTarget, 1 / (double)this.clientSteps));
				this.clientSteps--;
			}
			return;
		}
		if(!this.m_6084_()){
			// A shot that has died still breaks apart with fragments and effects rather than just
			// vanishing.
			this.shatter();
			return;
		}
		// Wrapping keeps the stored angle bounded so float precision does not degrade over long
		// holds.
		this.f_19804_.m_135381_(ANGLE, (this.f_19804_.m_135370_(ANGLE) + this.f_19804_.m_135370_(SPIN)) % 36000F);
		LivingEntity owner = this.ownerUuid == null ? null : PlanksSteveWoodOwner.resolve((ServerLevel)this.m_9236_(), this.ownerUuid);
		// Losing the owner, or the owner becoming inactive, removes the shot silently without
		// fragments.
		if(owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_() || !PlanksSteveWoodOwner.active(owner)){
			this.m_146870_();
			return;
		}
		if(!this.fired()){
			if(owner instanceof ServerPlayer player ? !this.holdingValid(player) : !this.holdingValid(owner)) this.m_146870_();
		}else{
			if(owner instanceof ServerPlayer player) this.fly(player);
			else this.fly(owner);
		}
	}

	/**
	 * The ServerPlayer overloads only forward to the LivingEntity versions, so subclasses can
	 * override either type.
	 */
	public void follow(ServerPlayer owner, double charge){
		this.follow((LivingEntity)owner, charge);
	}

	protected boolean holdingValid(ServerPlayer owner){
		return this.holdingValid((LivingEntity)owner);
	}

	protected void fly(ServerPlayer owner){
		this.fly((LivingEntity)owner);
	}

	protected boolean holdingValid(LivingEntity owner){
		if(owner instanceof PlanksSteveEntity steve) return steve.owns(this);
		// Non-Steve owners need the cursed technique effect and this exact skill value to keep
		// holding.
		return owner.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) && owner.getPersistentData().m_128459_("skill") == 94805;
	}

	protected void fly(LivingEntity owner){
		if(this.f_19797_ <= this.launchTick + 1) return;
		// Capping by remaining makes the last step stop exactly at the range limit. Example:
		// remaining 1.5 and speed 3 gives a move of 1.5, remaining becomes 0, and the shot
		// shatters.
		double distance = Math.min(this.flight.m_82553_(), this.remaining);
		Vec3 end = this.m_20182_().m_82549_(this.flight.m_82541_().m_82490_(distance));
		Contact contact = this.contact(this.m_20182_(), end, owner, this.side() * Math.sqrt(3D) * 0.5D);
		if(contact != null){
			this.impact(contact);
			return;
		}
		this.m_146884_(end);
		this.remaining -= distance;
		if(this.remaining <= 0) this.shatter();
	}

	/**
	 * A contact with neither target nor wall means flight stopped at the edge of unloaded chunks.
	 */
	protected record Contact(Vec3 position, LivingEntity target, boolean wall){
	}

	protected Contact contact(Vec3 from, Vec3 to, LivingEntity owner, double radius){
		// Splits the path into pieces of at most 8 blocks and tests them in order, so the earliest
		// piece that hits wins. Example: a 20-block path gives 3 pieces.
		int steps = Math.max(1, (int)Math.ceil(from.m_82554_(to) / 8D));
		for(int i = 0; i < steps; i++){
			Vec3 start = from.m_165921_(to, i / (double)steps);
			Vec3 end = from.m_165921_(to, (i + 1) / (double)steps);
			// Stops at the start of the piece instead of querying unloaded terrain.
			if(!this.chunksLoaded(start, radius) || !this.chunksLoaded(end, radius)) return new Contact(start, null, false);
			double first = Double.POSITIVE_INFINITY;
			boolean wall = false;
			LivingEntity target = null;
			AABB sweep = new AABB(start, end).m_82400_(radius);
			for(VoxelShape shape : this.m_9236_().m_186434_(this, sweep))
				for(AABB box : shape.m_83299_()){
					// Boxes are inflated by the radius so the path can be tested as a line; the
					// result is used as the fraction along the piece, and a non-finite value means
					// no hit.
					double value = intersection(start, end, box.m_82400_(radius));
					if(value < first){
						first = value;
						wall = true;
						target = null;
					}
				}
			// Excludes the owner, this shot, other wood shots and fragments, and anything the
			// shared attack logic rejects. An entity must be strictly earlier than a wall to win,
			// so ties go to the wall.
			for(LivingEntity candidate : this.m_9236_().m_6443_(LivingEntity.class, sweep, entity -> entity != owner && entity != this && entity.m_6084_() && !entity.m_5833_() && !(entity instanceof WoodShootingEntity) && !(entity instanceof WoodFragmentEntity) && LogicAttackProcedure.execute(this.m_9236_(), this, entity))){
				double value = intersection(start, end, candidate.m_20191_().m_82400_(radius));
				if(value < first){
					first = value;
					target = candidate;
					wall = false;
				}
			}
			if(Double.isFinite(first)) return new Contact(start.m_165921_(end, first), target, wall);
		}
		return null;
	}

	private static double intersection(Vec3 from, Vec3 to, AABB box){
		return WoodShootingMath.intersection(new double[]{from.f_82479_, from.f_82480_, from.f_82481_}, new double[]{to.f_82479_, to.f_82480_, to.f_82481_}, new double[]{box.f_82288_, box.f_82289_, box.f_82290_}, new double[]{box.f_82291_, box.f_82292_, box.f_82293_});
	}

	private boolean chunksLoaded(Vec3 position, double radius){
		// Block coordinates shifted right by 4 become chunk coordinates; every chunk column
		// touched by the cube of half-size radius must be present.
		BlockPos min = BlockPos.m_274446_(position.m_82520_(-radius, -radius, -radius));
		BlockPos max = BlockPos.m_274446_(position.m_82520_(radius, radius, radius));
		for(int x = min.m_123341_() >> 4; x <= max.m_123341_() >> 4; x++)
			for(int z = min.m_123343_() >> 4; z <= max.m_123343_() >> 4; z++)
				if(!this.m_9236_().m_7726_().m_5563_(x, z)) return false;
		return true;
	}

	protected void impact(Contact contact){
		this.m_146884_(contact.position());
		if(contact.target() != null) this.hitTarget(contact.target());
		// Blocks are broken only on a real wall or target hit, so stopping at unloaded chunks does
		// no block damage.
		if(contact.wall() || contact.target() != null)
			BlockDestroyAllDirectionProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), this);
		this.shatter();
	}

	protected void hitTarget(LivingEntity target){
		Vec3 center = target.m_20191_().m_82399_();
		// The area attack is centred on the target's box and uses the Range and Damage values
		// written in launch().
		RangeAttackProcedure.execute(this.m_9236_(), center.f_82479_, center.f_82480_, center.f_82481_, this);
	}

	protected void spawnFragments(ServerLevel server, LivingEntity owner){
		WoodFragmentEntity.spawn(server, this, this.flight, owner);
	}

	protected void shatter(){
		if(this.m_9236_() instanceof ServerLevel server){
			LivingEntity owner = this.ownerUuid == null ? null : PlanksSteveWoodOwner.resolve(server, this.ownerUuid);
			// Fragments spawn only when the owner still resolves, is alive and is in the same
			// level; particles and sounds play regardless.
			if(owner != null && owner.m_6084_() && owner.m_9236_() == this.m_9236_()) this.spawnFragments(server, owner);
			// Particle counts are fixed while spread scales with side().
			server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()), this.m_20185_(), this.m_20186_(), this.m_20189_(), 36, this.side() * 0.6, this.side() * 0.4, this.side() * 0.6, 0.16);
			server.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 12, this.side() * 0.5, 0.4, this.side() * 0.5, 0.05);
			server.m_5594_(null, this.m_20183_(), SoundEvents.f_12630_, SoundSource.PLAYERS, 1.8F, 0.55F);
			server.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 0.7F);
		}
		this.m_146870_();
	}

	@Override
	public boolean m_6087_(){
		// Only a fired shot can be targeted or damaged; while held, damage is refused before the
		// base handling.
		return this.fired();
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount){
		return this.fired() && super.m_6469_(source, amount);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_(){
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void m_7378_(CompoundTag tag){
		super.m_7378_(tag);
		// Shots loaded from saved data are removed at once, since owner and flight state are not
		// stored.
		this.m_146870_();
	}
}

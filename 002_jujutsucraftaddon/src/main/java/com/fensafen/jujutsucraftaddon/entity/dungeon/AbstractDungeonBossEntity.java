/*
 * Shared base for GeckoLib-animated boss mobs. The constructor builds a progress-style boss bar
 * whose colour comes from getBossBarColor, and m_8024_ sets the bar's progress from m_21223_ over
 * m_21233_. The same colour picks the tier of permanent effects that onBossSpawn grants. Each
 * m_6075_ tick clears the synced ANIMATION request, keeps UseCursedTechnique at 1, reapplies
 * faction flags through DungeonBossSupport, and then calls executeAI, which subclasses fill with
 * their own procedure. Three animation controllers share the animationprocedure field:
 * procedurePredicate fills it from ANIMATION, and movementPredicate stops while it names an
 * animation.
 */
package com.fensafen.jujutsucraftaddon.entity.dungeon;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Abstract base class for all dungeon boss entities.
 * Provides common GeckoLib animation handling, boss bar management, and JJK
 * integration.
 * Each boss extends this and only needs to provide its texture and gear.
 */
public abstract class AbstractDungeonBossEntity extends Monster implements GeoEntity {

	/**
	 * These keys are defined once on this base class, so all subclasses use the same three keys.
	 * Their starting values are set in m_8097_.
	 */
	public static final EntityDataAccessor<Boolean> SHOOT = SynchedEntityData.m_135353_(AbstractDungeonBossEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Carries an animation name; the value "undefined" means no request is pending. Both m_6075_
	 * and procedurePredicate reset it to "undefined".
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData
			.m_135353_(AbstractDungeonBossEntity.class, EntityDataSerializers.f_135030_);
	// Base texture name for GeckoLib rendering (e.g., "choso", "dagon1")
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(AbstractDungeonBossEntity.class,
			EntityDataSerializers.f_135030_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Created in the constructor. The player, health and name hooks below keep it updated.
	 */
	private final ServerBossEvent bossEvent;
	/**
	 * A latch set by attackingPredicate when a swing starts. lastSwing holds the level time of
	 * that moment.
	 */
	private boolean swinging;
	private long lastSwing;
	/**
	 * Holds the name of the animation the procedure controller is playing, or "empty" when none
	 * is. While it is not "empty", movementPredicate stops.
	 */
	public String animationprocedure = "empty";
	/**
	 * The last animation started by procedurePredicate. It tells a new request apart from one that
	 * is already playing.
	 */
	String prevAnim = "empty";

	public AbstractDungeonBossEntity(EntityType<? extends AbstractDungeonBossEntity> type, Level world) {
		super(type, world);
		f_21364_ = 50;
		m_21557_(false);
		m_274367_(0.6f);
		m_21530_();

		// getBossBarColor is dispatched to the subclass from this constructor, before the
		// subclass's own constructor body runs. An override therefore must not depend on fields
		// the subclass sets there; the overrides shown return constants. The name captured here is
		// refreshed later by m_6593_.
		this.bossEvent = new ServerBossEvent(
				this.m_5446_(),
				getBossBarColor(),
				BossEvent.BossBarOverlay.PROGRESS);
		this.bossEvent.m_8321_(true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(SHOOT, false);
		this.f_19804_.m_135372_(ANIMATION, "undefined");
		// getDefaultTexture is also dispatched to the subclass here, which gives TEXTURE a
		// starting name such as "choso".
		this.f_19804_.m_135372_(TEXTURE, getDefaultTexture());
	}

	/**
	 * Returns the default texture name (without path or extension).
	 * Subclasses must implement this to specify their texture.
	 * 
	 * @return texture name like "choso", "dagon1"
	 */
	protected abstract String getDefaultTexture();

	public String getTexture() {
		return this.f_19804_.m_135370_(TEXTURE);
	}

	public void setTexture(String texture) {
		this.f_19804_.m_135381_(TEXTURE, texture);
	}

	/**
	 * Side a boss stands on in the base mod's AI, kept in its persistent data flags by
	 * DungeonBossSupport.applyFactionFlags.
	 */
	public enum NpcFaction {
		SORCERER, CURSE_USER, CURSED_SPIRIT
	}

	/**
	 * Returns the boss's faction. Override for another one. Default is SORCERER.
	 */
	protected NpcFaction getFaction() {
		return NpcFaction.SORCERER;
	}

	/**
	 * Returns the boss bar color. Override for different colors.
	 * Default is PURPLE.
	 */
	protected BossEvent.BossBarColor getBossBarColor() {
		return BossEvent.BossBarColor.PURPLE;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		// Priority 1 reach is the boss's width squared plus the target's width. For example, a
		// 0.6-wide boss and target give 0.6 × 0.6 + 0.6 = 0.96.
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return this.f_25540_.m_20205_() * this.f_25540_.m_20205_() + entity.m_20205_();
			}
		});
		// Priority 2 moves faster, at 1.4, and uses a fixed reach of 4.0 whatever the sizes.
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.4, true) {
			@Override
			protected double m_6639_(LivingEntity entity) {
				return 4.0D;
			}
		});
		// Targeting first retaliates against attackers at priority 3, then falls back to the
		// nearest Player at priority 4.
		this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
		this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Player.class, true));
		this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 1.0D));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		this.f_21345_.m_25352_(9, new FloatGoal(this));
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public double m_6049_() {
		return -0.35D;
	}

	@Override
	public net.minecraft.sounds.SoundEvent m_7975_(DamageSource ds) {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
	}

	@Override
	public net.minecraft.sounds.SoundEvent m_5592_() {
		return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
	}

	// ==================== Boss Bar Management ====================

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Each player passed in here is handed to the boss event. m_6452_ below hands the player
		// to the matching call, m_6539_, so the two stay paired.
		this.bossEvent.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		this.bossEvent.m_6539_(player);
	}

	@Override
	public void m_8024_() {
		super.m_8024_();
		// Progress is the ratio m_21223_ / m_21233_. For example, 150 / 600 = 0.25.
		this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
	}

	@Override
	public void m_6593_(@Nullable Component name) {
		super.m_6593_(name);
		// Rereads m_5446_ after super so a renamed boss shows its new name on the bar, not the one
		// captured in the constructor.
		this.bossEvent.m_6456_(this.m_5446_());
	}

	// ==================== Spawning ====================

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
			MobSpawnType reason, @Nullable SpawnGroupData spawnDataIn, @Nullable CompoundTag dataTag) {
		SpawnGroupData retval = super.m_6518_(world, difficulty, reason, spawnDataIn, dataTag);

		// Effects are applied after the base initialisation, and the base result is returned
		// unchanged.
		onBossSpawn();
		return retval;
	}

	// ==================== JJK AI Integration ====================

	@Override
	public void m_6075_() {
		// A request set on the server was sent at the end of the previous tick; clear it here so
		// the same request can be synced again.
		if (!this.m_9236_().m_5776_() && !this.f_19804_.m_135370_(ANIMATION).equals("undefined")) {
			this.f_19804_.m_135381_(ANIMATION, "undefined");
		}
		// The base tick runs after the ANIMATION reset and before the flag and AI work below.
		super.m_6075_();
		// Keep JJK NBT alive - if it reverts to 0, re-enable technique access
		if (this.getPersistentData().m_128459_("UseCursedTechnique") == 0) {
			// This is checked every tick, so a 0 written elsewhere lasts at most until this boss's
			// next tick.
			this.getPersistentData().m_128347_("UseCursedTechnique", 1);
		}
		// Reapplied every tick with the subclass's getFaction value.
		DungeonBossSupport.applyFactionFlags(this, getFaction());

		// Call the subclass-specific AI tick procedure
		executeAI(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
	}

	/**
	 * Call the subclass-specific JJK AI tick procedure.
	 * Each boss overrides this to call its own procedure class.
	 * 
	 * @param world The level accessor
	 * @param x     Entity X position
	 * @param y     Entity Y position
	 * @param z     Entity Z position
	 */
	protected void executeAI(LevelAccessor world, double x, double y, double z) {
		// Subclasses override this with their specific JJK AI procedure
	}

	/**
	 * Called when the boss spawns. Applies permanent effects whose strength
	 * depends on the boss bar color.
	 */
	protected void onBossSpawn() {
		// Only WHITE, YELLOW and RED add effects, so any other colour, including the default
		// PURPLE, leaves the boss with none. Amplifiers count from 0, so 9 means level X.
		BossEvent.BossBarColor color = getBossBarColor();
		if (color == BossEvent.BossBarColor.WHITE) {
			this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 1, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 9, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 4, false, false));
		} else if (color == BossEvent.BossBarColor.YELLOW) {
			// YELLOW raises WHITE's three amplifiers to 2, 14 and 6, and adds f_19607_ at
			// amplifier 0.
			this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 2, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 14, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 6, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
		} else if (color == BossEvent.BossBarColor.RED) {
			// RED is the highest tier: amplifiers 3, 18 and 9, plus f_19607_, plus f_19605_ at
			// amplifier 1.
			this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 18, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
			this.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 1, false, false));
		}
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	// ==================== GeckoLib Animation ====================

	private PlayState movementPredicate(AnimationState<AbstractDungeonBossEntity> event) {
		// Returns STOP while a procedure animation is named, so the movement loop doesn't compete
		// with it.
		if (this.animationprocedure.equals("empty")) {
			// The boss counts as standing when it is not moving and limb swing lies strictly
			// between -0.15 and 0.15. A swing of 0.1 leads to death, guard or idle, while 0.2
			// falls through to sprint or walk.
			if (!event.isMoving() && event.getLimbSwingAmount() > -0.15f && event.getLimbSwingAmount() < 0.15f) {
				// Death is tested before guard, so a boss that matches both plays death.
				if (this.m_21224_())
					return event.setAndContinue(RawAnimation.begin().thenPlay("death"));
				else if (this.m_21254_())
					return event.setAndContinue(RawAnimation.begin().thenLoop("guard"));
				else
					return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
			}
			if (this.m_20142_())
				return event.setAndContinue(RawAnimation.begin().thenLoop("sprint"));
			return event.setAndContinue(RawAnimation.begin().thenLoop("walk"));
		}
		return PlayState.STOP;
	}

	private PlayState attackingPredicate(AnimationState<AbstractDungeonBossEntity> event) {
		float swingProgress = this.m_21324_(event.getPartialTick());
		// Latches only once per swing. Later frames of the same swing don't refresh lastSwing.
		if (swingProgress > 0 && !this.swinging) {
			this.swinging = true;
			this.lastSwing = this.m_9236_().m_46467_();
		}
		// The latch lasts 7 ticks of level time: a swing latched at time 100 clears once the time
		// reaches 107.
		if (this.swinging && this.lastSwing + 7L <= this.m_9236_().m_46467_()) {
			this.swinging = false;
		}
		// punch_right starts only when the controller has stopped, so a punch already playing is
		// not restarted partway through.
		if (this.swinging && event.getController().getAnimationState() == AnimationController.State.STOPPED) {
			event.getController().forceAnimationReset();
			return event.setAndContinue(RawAnimation.begin().thenPlay("punch_right"));
		}
		return PlayState.CONTINUE;
	}

	private PlayState procedurePredicate(AnimationState<AbstractDungeonBossEntity> event) {
		// Takes a pending synced request and resets ANIMATION to "undefined", so the same name is
		// not picked up again on the next frame.
		String syncedAnim = this.f_19804_.m_135370_(ANIMATION);
		if (!syncedAnim.equals("undefined")) {
			this.animationprocedure = syncedAnim;
			this.f_19804_.m_135381_(ANIMATION, "undefined");
		}
		if (!this.animationprocedure.equals("empty") && !this.animationprocedure.equals("undefined")) {
			// A name that differs from prevAnim restarts the controller and plays the animation
			// once.
			if (!this.animationprocedure.equals(prevAnim)) {
				event.getController().forceAnimationReset();
				event.getController().setAnimation(RawAnimation.begin().thenPlay(this.animationprocedure));
				prevAnim = this.animationprocedure;
				return PlayState.CONTINUE;
			} else {
				// The same name with the controller stopped means the one-shot has ended. Both
				// fields return to "empty", which re-enables movementPredicate and lets the same
				// name be requested again.
				if (event.getController().getAnimationState() == AnimationController.State.STOPPED) {
					this.animationprocedure = "empty";
					prevAnim = "empty";
					return PlayState.STOP;
				}
			}
		}
		return PlayState.CONTINUE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// All three controllers use a transition time of 1 tick. The procedure controller takes
		// over from movement through the shared animationprocedure field.
		data.add(new AnimationController<>(this, "movement", 1, this::movementPredicate));
		data.add(new AnimationController<>(this, "attacking", 1, this::attackingPredicate));
		data.add(new AnimationController<>(this, "procedure", 1, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public static void init() {
	}
}

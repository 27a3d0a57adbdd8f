package com.fensafen.jujutsucraftaddon.entity.boss;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;

import javax.annotation.Nullable;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.LogicSwordProcedure;
import net.mcreator.jujutsucraft.procedures.SupremeMartialSolutionRightClickedInAirProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class SukunaHeianBossEntity extends AbstractWindBossEntity {
	private boolean hitenLost;

	// Schwere Attacke: Sperr- und Stoss-Tick, Anhebung und ihre Trefferfenster.
	private record HeavyMove(String id, int lockTick, int shockTick, double lift, Strike... strikes) {}

	private static final String[] PUNCH_COMBO = {
			"jjc_punch_right", "jjc_punch_left", "jjc_punch_right",
			"jjc_punch_left"
	};
	private boolean jjcRight;

	/**
	 * This is read once from a system property when the class loads, so it cannot be switched
	 * while the game is running.
	 */
	private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
	@Nullable
	private Vec3 fireAim;

	private void slamImpact(ServerLevel level, LivingEntity victim, int hitIndex, String id) {
		// Each impact deals 20% of the move's ability damage, so 50 gives 10.
		damageTargetInCombo(victim, abilityDamage(id) * 0.20F, 0.0);
		if (hitIndex == 3 || id.equals("boss_sukuna_heian_air_combo"))
			sayMaybe(level, "treffer", 0.5);
		setVictimMotion(victim, new Vec3(0.0, -2.0, 0.0));
		// The impact lies under the victim at the lower of the two heights. A victim at y 70 and a
		// boss at y 64 give an impact at y 64.
		Vec3 at = new Vec3(victim.m_20185_(), Math.min(victim.m_20186_(), m_20186_()), victim.m_20189_());
		BlockPos pos = BlockPos.m_274446_(at);
		BlockState ground = level.m_8055_(pos.m_7495_());
		if (!ground.m_60795_()) {
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), at.f_82479_,
					at.f_82480_ + 0.1, at.f_82481_, 120, 1.6, 0.1, 1.6, 0.35);
			for (int i = 0; i < 6; i++) {
				double angle = f_19796_.m_188500_() * Math.PI * 2.0;
				BossDebrisEntity.spawn(level, ground,
						at.m_82520_(Math.cos(angle) * 0.6, 0.2, Math.sin(angle) * 0.6),
						new Vec3(Math.cos(angle) * 0.3, 0.45 + f_19796_.m_188500_() * 0.35,
								Math.sin(angle) * 0.3), 0.3F);
			}
		}
		level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 3,
				0.6, 0.1, 0.6, 0.0);
		level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_SHOCK_HIT.get(),
				at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
		jjcStrike(level, at.m_82520_(0.0, 0.6, 0.0), false);
		// Pitch rises by 0.05 per hit, so hit 3 plays at 0.95.
		playJjcSound(level, pos, "strong_hit", 2.0F, 0.8F + hitIndex * 0.05F);
		playJjcSound(level, pos, "stone_crash", 1.6F, 0.9F);
		level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.7F);
		// Bildschirmwackeln, nimmt mit der Entfernung zum Aufschlag ab.
		for (ServerPlayer player : level.m_45976_(ServerPlayer.class,
				new AABB(at, at).m_82400_(24.0))) {
			double dist = player.m_20182_().m_82554_(at);
			// Strength falls linearly from 3 at the impact to 0 at 26 blocks, so 13 blocks gives
			// 1.5. Corners of the 24-block box lie beyond 26 blocks and are clamped to 0.
			CinematicQuestHelper.screenShake(player,
					(float) (3.0 * Math.max(0.0, 1.0 - dist / 26.0)), 8);
		}
		if (FIGHT_LOG)
			System.out.println("BossFight headSlam Stoss " + hitIndex + " "
					+ victim.m_6095_().m_147048_() + " bei " + pos.m_123344_() + " gameTime="
					+ level.m_46467_());
	}

	// Sound aus dem jujutsucraft-Namensraum, nur falls registriert.
	private static void playJjcSound(ServerLevel level, BlockPos pos, String name, float volume,
			float pitch) {
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS
				.getValue(new ResourceLocation("jujutsucraft", name));
		// An unregistered name is skipped silently.
		if (sound != null)
			level.m_5594_(null, pos, sound, SoundSource.HOSTILE, volume, pitch);
	}

	/**
	 * The action must be a key in HEAVY_MOVES, or move.id() is called on null.
	 */
	private BossMove heavyMove(String action, double score) {
		HeavyMove move = HEAVY_MOVES.get(action);
		return new BossMove(action, clipTicks(action), move.id(), false, score);
	}

	// Zwei Griff-Schichten, die nur laufen, solange die jeweilige Hand eine Waffe haelt.
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		super.registerControllers(controllers);
		controllers.add(gripController("grip_main_right", EquipmentSlot.MAINHAND));
		controllers.add(gripController("grip_lower_left", EquipmentSlot.OFFHAND));
	}

	private AnimationController<SukunaHeianBossEntity> gripController(String clip,
			EquipmentSlot slot) {
		RawAnimation grip = RawAnimation.begin().thenLoop(clip);
		// The clip name is also used as the controller name, so the two names must differ.
		return new AnimationController<>(this, clip, 0, state -> m_6844_(slot).m_41619_()
				? PlayState.STOP : state.setAndContinue(grip));
	}

	@Override
	protected String firstClip(String action) {
		// Any action not listed here uses its own name as its clip.
		return switch (action) {
			case "sukuna_shrine", "domain_expansion1" -> "jjc_domain_expansion1";
			case "sukuna_dismantle" -> "jjc_sword_to_right";
			case "sukuna_cleave" -> "jjc_sword_to_left";
			case "sukuna_fuga" -> "jjc_open";
			case "sukuna_combo1" -> "jjc_combo1";
			case "sukuna_combo2" -> "jjc_combo2";
			case "sukuna_combo3" -> "jjc_combo3";
			case "jjc_attack", "jjc_barrage" -> armed("jjc_punch_right");
			case "jjc_knockback" -> LogicSwordProcedure.execute(this) ? "jjc_sword_to_right" : "jjc_kick_right";
			case "world_dismantle" -> "jjc_domain_expansion1";
			case "mahoraga_stones" -> "jjc_punch_right";
			case "dash" -> "jjc_step_front";
			case "teleport_strike" -> "jjc_step_front";
			case "dismantle_net" -> "net_cast_boss";
			case "cleave_release" -> "radial_release_boss";
			case "throw_rocks" -> "pickup_block_left";
			case "air_combo" -> "jjc_kick_right";
			case "debris_drop" -> "jjc_sword_to_right";
			case "phase3_intro" -> "stagger";
			case "lose_arms" -> "stagger";
			case "final_blow" -> "kneel_final";
			case "hiten_spear" -> "roar";
			case "weapon_lightning" -> "weapon_arm_up";
			case "phase_scene" -> "kneel_not_bad";
			case "backstep" -> "jjc_backstep";
			case "guard", "reverse_cursed_technique" -> "jjc_guard";
			case "divine_flame" -> "divine_flame_bow_boss";
			case "got_hit", "got_hit2" -> "stagger";
			// This must stay equal to the first clip that four_arm_combo selects.
			case "four_arm_combo" -> PUNCH_COMBO[0];
			case "run_grab" -> "sprint";
			case "head_slam", "leg_slam" -> "jjc_both_arm_front";
			case "cleave_rush" -> "sprint";
			case "cross_cleave" -> "dismantle_boss";
			case "cleave_to_flame" -> "dismantle_boss";
			case "dismantle_fan" -> "dismantle_boss";
			default -> action;
		};
	}

	@Override
	protected void tickActiveAction(ServerLevel level, String action, int tick,
			@Nullable LivingEntity target) {
		if (FIGHT_LOG && tick == 1)
			System.out.println("BossFight start " + action + " dist="
					+ (target == null ? -1.0 : Math.round(m_20270_(target) * 10.0F) / 10.0)
					+ " hp=" + Math.round(m_21223_()) + "/" + Math.round(m_21233_())
					+ " gameTime=" + level.m_46467_());
		// Heavy moves are looked up first, so an action listed in HEAVY_MOVES never reaches any of
		// the handlers below, even if one of them uses the same name.
		HeavyMove heavy = HEAVY_MOVES.get(action);
		if (heavy != null) {
			tickHeavyMove(level, action, heavy, tick);
			return;
		}
		if (action.equals("weapon_lightning")) {
			tickLightning(level, target, tick);
			return;
		}
		if (action.equals("phase_scene")) {
			tickPhaseScene(level, tick);
			return;
		}
		if (action.equals("hiten_spear")) {
			tickHitenSpear(level, target, tick);
			return;
		}
		if (action.equals("phase3_intro")) {
			tickPhase3Intro(level, tick);
			return;
		}
		if (action.equals("lose_arms")) {
			tickLoseArms(level, tick);
			return;
		}
		if (action.equals("final_blow")) {
			tickFinal(level, tick);
			return;
		}
		// There is no return here, so after the tick-1 extras the shrine still falls through to
		// the JJC_SKILLS lookup and the switch. The toss is skipped once hitenLost is set.
		if (action.equals("sukuna_shrine")) {
			if (tick == 1 && !hitenLost)
				tossHiten(level, null);
			if (tick == 1)
				say(level, "domain", 0);
		}
		if (action.equals("mahoraga_stones")) {
			tickStones(level, target, tick);
			return;
		}
		if (action.equals("throw_rocks")) {
			tickBlockThrow(level, target, tick);
			return;
		}
		if (action.equals("air_combo")) {
			tickAirCombo(level, target, tick);
			return;
		}
		if (action.equals("debris_drop")) {
			tickDebrisDrop(level, target, tick);
			return;
		}
		// Fuga ends here only when tickFourFugas returns true. Otherwise it falls through to the
		// JJC_SKILLS lookup and the switch.
		if (action.equals("sukuna_fuga") && tickFourFugas(level, tick))
			return;
		// Abwechselnd rechts und links; die Barrage schlaegt immer, sonst meist ein Tritt.
		if ((action.equals("jjc_attack") && tick == 1)
				|| (action.equals("jjc_barrage") && tick % 4 == 1)) {
			// The side is flipped before it is read. Starting from false, the first strike is
			// always on the right. The barrage picks a new clip on ticks 1, 5, 9 and so on and
			// always punches. A plain attack punches 25% of the time and kicks otherwise. Neither
			// returns here.
			jjcRight = !jjcRight;
			String side = jjcRight ? "right" : "left";
			String clip = action.equals("jjc_barrage") || f_19796_.m_188501_() < 0.25F
					? "jjc_punch_" + side
					: "jjc_kick_" + side;
			selectActionClip(armed(clip));
		}
		Double jjcSkill = JJC_SKILLS.get(action);
		if (jjcSkill != null) {
			tickJjcSkill(action, jjcSkill, tick);
			return;
		}
		switch (action) {
			case "run_grab" -> tickRunGrab(level, target, tick);
			case "head_slam", "leg_slam" -> tickHeadSlam(level, tick);
			case "jjc_step_back", "jjc_step_left", "jjc_step_right" -> tickDodge(action, tick);
			case "dash" -> tickDash(target, tick);
			case "teleport_strike" -> tickTeleportStrike(level, target, tick);
			case "dismantle_net" -> tickDismantleNet(level, target, tick);
			case "cleave_release" -> tickCleaveRelease(level, tick);
			case "cleave_grab_boss" -> tickCleaveGrab(level, tick);
			case "roar" -> {
				if (tick == 12)
					level.m_5594_(null, m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE,
							1.4F, 0.7F);
			}
			case "backstep" -> tickBackstep(tick);
			case "domain_expansion1" -> {
				if (tick == 1)
					level.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE,
							1.1F, 0.65F);
				if (tick == 28)
					openBossDomain(true);
			}
			case "four_arm_combo" -> {
				// Alle 10 Ticks der naechste Schlag der Folge.
				int part = Math.min(3, tick / 10);
				String clip = armed(PUNCH_COMBO[part]);
				if (tick % 10 == 0 && tick < 40)
					selectActionClip(clip);
				tickMelee(level, clip, tick % 10, "boss_sukuna_heian_combo", true);
			}
			case "cleave_rush" -> {
				// Anlauf bis nahe ans Ziel, danach der Schlag.
				if (tick < 20 && target != null
						&& m_20270_(target) > tuning("boss.heian.cleave_rush_stop_distance", 2.8)) {
					Vec3 direction = Vec3.m_82498_(0.0F, m_146908_()).m_82490_(0.55);
					m_20334_(direction.f_82479_, m_20184_().f_82480_, direction.f_82481_);
					f_19812_ = true;
				}
				if (tick == 20)
					selectActionClip(armed("jjc_punch_right"));
				if (tick >= 20)
					tickMelee(level, armed("jjc_punch_right"), tick - 20, "boss_sukuna_heian_cleave_rush", false);
			}
			case "world_dismantle" -> {
				// The first 36 ticks are only wind-up. ca counts from tick 37. The seals appear at
				// ca 12, 20 and 28, and the dismantle starts at ca 30 with its own tick 0.
				if (tick <= 36) {
					if (tick == 4)
						say(level, "world", 30);
					break;
				}
				int ca = tick - 36;
				if (ca == 1) {
					selectActionClip("world_cut_boss");
					level.m_5594_(null, m_20183_(), SoundEvents.f_215772_, SoundSource.HOSTILE,
							1.2F, 0.7F);
				}
				if (ca == 12 || ca == 20 || ca == 28) {
					Vec3 seal = contactPoint("world_cut_boss", "lower_hand_left", ca);
					BossCleaveVisualEntity.spawn(level, seal, m_146908_(), 90.0F, 0.0F, 0.16F);
				}
				if (ca == 38)
					speak(8);
				if (ca >= 30)
					tickDismantle(level, ca - 30, target, true);
			}
			case "divine_flame" -> {
				if (tick == 1) {
					fireAim = null;
					level.m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE,
							1.0F, 0.65F);
				}
				// The aim is fixed at tick 20 and fired at tick 26. Movement after tick 20 is
				// covered only by the prediction. The reset on tick 1 stops an aim from an earlier
				// cast being reused.
				if (tick == 20 && target != null) {
					fireAim = predictedAim(target, 5.0);
				}
				// Flammen entlang der gespannten Sehne.
				if (tick >= 8 && tick <= 25 && tick % 3 == 0) {
					Vec3 bow = contactPoint("divine_flame_bow_boss", "main_hand_left", tick);
					Vec3 draw = contactPoint("divine_flame_bow_boss", "main_hand_right", tick);
					for (int i = 0; i <= 6; i++) {
						Vec3 point = draw.m_165921_(bow, i / 6.0);
						level.m_8767_(
								(SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_FLAME
										.get(),
								point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
						if (i % 3 == 0)
							level.m_8767_((SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_FIRE_SPARK
									.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0,
									0.0, 0.0);
					}
				}
				// Ohne Ziel fliegt der Pfeil 40 Bloecke in Blickrichtung.
				if (tick == 26) {
					Vec3 hand = contactPoint("divine_flame_bow_boss", "main_hand_left", tick);
					BossTechniqueProjectile.shoot(this, hand,
							fireAim != null
									? fireAim
									: hand.m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(40.0)),
							true, "boss_sukuna_heian_furnace");
				}
			}
			case "reverse_cursed_technique" -> {
				if (tick == 7) {
					// The heal is applied once, on tick 7 only.
					m_5634_((float) tuning("boss.heian.rct_heal", 180.0));
					level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 2.0,
							m_20189_(), 8, 0.4, 0.7, 0.4, 0.005);
					level.m_5594_(null, m_20183_(), SoundEvents.f_144243_,
							SoundSource.HOSTILE, 0.8F, 0.8F);
				}
			}
			case "jjc_punch_right", "jjc_punch_left", "jjc_kick_right", "jjc_kick_left",
			"jjc_sword_to_right", "jjc_sword_to_left" -> tickMelee(level, action, tick,
					"boss_sukuna_heian_attack", false);
			case "dismantle_boss" -> tickDismantle(level, tick, target, false);
			case "cross_cleave" -> tickCrossCleave(level, tick, target);
			case "cleave_to_flame" -> tickCleaveToFlame(level, tick, target);
			case "dismantle_fan" -> tickDismantleFan(level, tick, target);
			case "cleave_storm_boss" -> tickCleaveStorm(level, tick);
			case "cleave_spiderweb_boss" -> tickSpiderweb(level, tick);
			default -> {
			}
		}
	}

	private void tickLightning(ServerLevel level, @Nullable LivingEntity target, int tick) {
		// Without a target the move does nothing. The boss faces the target's eyes before the
		// procedure runs.
		if (tick == 8 && target != null) {
			m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
			SupremeMartialSolutionRightClickedInAirProcedure.execute(level, this);
			if (FIGHT_LOG)
				System.out.println("BossFight lightning dist=" + Math.round(m_20270_(target))
						+ " gameTime=" + level.m_46467_());
		}
	}

	private void tickStones(ServerLevel level, @Nullable LivingEntity target, int tick) {
		// Rocks come only on odd ticks up to twice the count. With the default of 9 that is ticks
		// 1, 3, ... 17, so nine rocks. Ticks 1, 5, 9 punch right and ticks 3, 7, 11 punch left.
		if (tick % 2 != 1 || tick > tuning("boss.heian.stone_count", 9.0) * 2)
			return;
		if (target != null)
			m_7618_(EntityAnchorArgument.Anchor.EYES,
					target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
		selectActionClip(tick % 4 == 1 ? "jjc_punch_right" : "jjc_punch_left");
		// Zufaelliger Startpunkt vor dem Boss, seitlich und nach oben gestreut.
		double yaw = Math.toRadians(m_146908_() + 90.0F + Mth.m_216263_(f_19796_, -45.0, 45.0));
		double pitch = Math.toRadians(m_146909_() + Mth.m_216263_(f_19796_, -45.0, 0.0));
		// The spawn distance is 2 blocks plus the boss's width, measured from its position.
		double distance = 2.0F + m_20205_();
		Mob rock = (Mob) ((EntityType) JujutsucraftModEntities.ROCK_FRAGMENT.get()).m_20615_(level);
		if (rock == null)
			return;
		rock.m_7678_(
				m_20185_() + Math.cos(yaw) * Math.cos(pitch) * distance,
				m_20186_() + m_20206_() * 0.75 - Math.sin(pitch) * distance,
				m_20189_() + Math.sin(yaw) * Math.cos(pitch) * distance,
				f_19796_.m_188501_() * 360.0F, 0.0F);
		// The maximum is set before the current health, so the health of 15 is not capped by the
		// rock's default maximum.
		AttributeInstance health = rock.m_21051_(Attributes.f_22276_);
		if (health != null)
			health.m_22100_(15.0);
		rock.m_21153_(15.0F);
		AttributeInstance size = rock.m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get());
		if (size != null)
			size.m_22100_(0.75);
		launchJjcObject(rock);
		level.m_7967_(rock);
		level.m_5594_(null, m_20183_(), SoundEvents.f_12558_, SoundSource.HOSTILE, 2.0F, 0.75F);
		level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0F, 0.5F);
		if (FIGHT_LOG)
			System.out.println("BossFight stein tick=" + tick + " gameTime=" + level.m_46467_());
	}

	private void tickDash(@Nullable LivingEntity target, int tick) {
		if (tick > 5 || target == null)
			return;
		// Speed is (distance - 2.5) / 4, clamped between 0 and the tuned cap. At 6.5 blocks that
		// gives 1.0, at 2.5 blocks or closer it gives 0, and far away it uses the cap of 1.6. It
		// runs only on ticks up to 5.
		double speed = Math.min(tuning("boss.heian.dash_speed", 1.6),
				Math.max(0.0, m_20270_(target) - 2.5) / 4.0);
		Vec3 direction = Vec3.m_82498_(0.0F, m_146908_());
		m_20334_(direction.f_82479_ * speed, m_20184_().f_82480_, direction.f_82481_ * speed);
		f_19812_ = true;
	}

}

/*
 * Drives an unattended client-side capture run that creates a fresh creative world, sets up a
 * stone floor, a fixed camera and a husk target, and then casts techniques at the target once per
 * test case. The client tick handler is a stage machine (0 to 6) that counts ticks and hands each
 * piece of world work to the integrated server through server(). The hurt and damage handlers
 * count hits on the current target, and the GUI render handler saves PNG frames around each
 * release. All results go through log() to a measurement file, and finish() writes a final RESULT
 * or ERROR line and stops the client.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Disabled unless the test runner passes the explicit autocapture property.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodAutoCapture {
	/**
	 * True only when the jjkur.autocapture property is exactly "wood:shooting" and
	 * jjkur.wood.visible is not set true; every event handler returns at once otherwise.
	 */
	private static final boolean ENABLED = "wood:shooting".equals(System.getProperty("jjkur.autocapture", ""))
			&& !Boolean.getBoolean("jjkur.wood.visible");
	/**
	 * The millisecond suffix gives each JVM run its own world name, which is also the name of the
	 * output subfolder.
	 */
	private static final String WORLD = "WoodW01_" + System.currentTimeMillis();
	private static final boolean REVIEW = Boolean.getBoolean("jjkur.wood.review");
	/**
	 * CASES and HOLD are indexed together by pass and must stay the same length, 4 in review mode
	 * and 5 otherwise.
	 */
	private static final String[] CASES = WoodAutoCapture.REVIEW
			? new String[]{"Native_attack", "Wood_full", "Wood_wall", "Purple_full"}
			:new String[]{"Wood_low", "Wood_medium", "Wood_full", "Wood_wall", "Purple_full"};
	/**
	 * Ticks the technique key is held before release; for example, non-review Wood_low releases at
	 * age 5 and Purple_full at age 160.
	 */
	private static final int[] HOLD = WoodAutoCapture.REVIEW ? new int[]{5, 40, 40, 160} : new int[]{5, 20, 40, 40, 160};
	/**
	 * Names of PNGs already taken, so that the several render frames in one tick produce only one
	 * file per name; its size goes into the final line.
	 */
	private static final Set<String> SAVED = new HashSet<>();
	/**
	 * Count of PNG writes still pending on the background executor; stage 5 waits for it to reach
	 * zero.
	 */
	private static final AtomicInteger WRITES = new AtomicInteger();
	/**
	 * pass indexes CASES, age counts ticks inside stage 3, and stage 6 means finished; these are
	 * read from the server thread and the render thread as well.
	 */
	private static volatile int pass, age, stage;
	private static int wait;
	private static long started;
	private static volatile Husk target;
	private static volatile float before;
	private static volatile double fullWood, fullPurple;
	private static volatile int peakFragments;
	private static volatile double peakPurpleCharge;
	private static volatile boolean failed;
	/**
	 * Filled by the hurt and damage handlers on the server thread and reset by prepare() at the
	 * start of each pass.
	 */
	private static int hurtEvents, damageEvents;
	private static double damageSum;
	private static Path output;
	private static ArmorStand camera;

	private WoodAutoCapture() {
	}

	private static boolean woodCase() {
		return CASES[pass].startsWith("Wood_");
	}

	private static boolean purpleCase() {
		return CASES[pass].equals("Purple_full");
	}

	private static boolean wallCase() {
		return CASES[pass].equals("Wood_wall");
	}

	/**
	 * Reads the player UUID on the client and looks that player up again on the server thread, so
	 * work runs later and asynchronously, after the caller has already moved stage on; with no
	 * server or client player, work is silently dropped.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.m_91092_();
		if (server == null || mc.f_91074_ == null)
			return;
		UUID id = mc.f_91074_.m_20148_();
		server.execute(() -> {
			ServerPlayer player = server.m_6846_().m_11259_(id);
			if (player != null)
				work.accept(player);
		});
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			// The first enabled tick mutes sound, creates the output folder and starts creating
			// the world with seed 4801, then returns; later ticks return at the null check below
			// until the level, player and server exist.
			if (started == 0) {
				started = System.currentTimeMillis();
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0D);
				mc.f_91066_.m_92169_();
				output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture")).toAbsolutePath().resolve(WORLD);
				Files.createDirectories(output);
				LevelSettings settings = new LevelSettings("Wood W01 Test", GameType.CREATIVE, false, Difficulty.NORMAL, true,
						new GameRules(), WorldDataConfiguration.f_244649_);
				mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4801L, false, false),
						access -> access.m_175515_(Registries.f_256729_)
								.m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
				return;
			}
			// Stops the whole run if it has taken more than ten minutes since the first tick.
			if (System.currentTimeMillis() - started > 600_000) {
				finish(mc, "TIMEOUT stage=" + stage);
				return;
			}
			if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null)
				return;
			if (camera != null)
				frameCamera(mc);
			// Runs 50 ticks after the world is loaded: it lays a stone floor from x -12..12 and z
			// -12..50 at y 62 and places the player at 0.5 63 0.5.
			if (stage == 0 && ++wait >= 50) {
				mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
				mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
				mc.f_91074_.f_108617_.m_246623_("time set noon");
				mc.f_91074_.f_108617_.m_246623_("fill -12 62 -12 12 62 50 minecraft:stone");
				mc.f_91074_.f_108617_.m_246623_("tp @s 0.5 63 0.5 0 0");
				// Re-enable vanilla mob spawning in the mod's map settings and game rule.
				server(mc, player -> {
					var variables = net.mcreator.jujutsucraft.network.JujutsucraftModVariables.MapVariables
							.get(player.m_284548_());
					variables.config_doVanillaMobSpawning = true;
					variables.syncData(player.m_284548_());
					player.m_284548_().m_46469_()
							.m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
							.m_46246_(false, player.m_284548_().m_7654_());
				});
				// The armor stand is only used as the view entity and is not spawned into the
				// level here; frameCamera() pins it every tick.
				camera = new ArmorStand(mc.f_91073_, 12, 67, -9);
				frameCamera(mc);
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0D);
				stage = 1;
				wait = 0;
				return;
			}
			if (stage == 1 && ++wait >= 30) {
				// prepare() runs on the server thread 30 ticks after the previous stage, which
				// includes each return from stage 4.
				server(mc, WoodAutoCapture::prepare);
				stage = 2;
				wait = 0;
				return;
			}
			if (stage == 2 && ++wait >= 25) {
				mc.f_91065_.m_93076_().m_93795_(false);
				server(mc, player -> {
					// The fallback value 0 applies only when no target exists; otherwise before is
					// read again after health is reset, so the damage delta starts from 1024.
					before = target == null ? 0 : target.m_21223_();
					// Reset the target's effects and health immediately before the measured cast begins.
					if (target != null) {
						target.m_21219_();
						target.m_21153_(1024.0F);
						target.f_19802_ = 0;
						before = target.m_21223_();
						log("TARGET " + CASES[pass] + " armor=" + target.m_21230_() + " hp=" + before);
					}
					// Gives the player a hidden Strength effect with no end, whose amplifier is
					// logged below.
					player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
					KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(), player);
					log("START " + CASES[pass] + " hp=" + before + " skill=" + player.getPersistentData().m_128459_("skill"));
					log("PLAYER_STRENGTH " + CASES[pass] + " amplifier="
							+ player.m_21124_(MobEffects.f_19600_).m_19564_());
					if (woodCase()) {
						var cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
						log("COOLDOWN " + CASES[pass] + " ticks=" + (cooldown == null ? 0 : cooldown.m_19557_()));
						// A wood pass is invalid unless the cooldown effect lasts exactly the
						// vanilla cooldown ticks registered for wood_shooting and the wood
						// technique reports that it is casting.
						if (cooldown == null || cooldown.m_19557_() != AbilityRegistry.find("wood_shooting").vanillaCooldownTicks()
								|| !WoodTechnique.isCasting(player))
							failed = true;
					} else if (!purpleCase()) {
						// Reached only by Native_attack in review mode: the native attack must be
						// admitted (skill value 200 plus the cursed technique effect) while the
						// wood technique stays idle.
						boolean admitted = player.getPersistentData().m_128459_("skill") == 200
								&& player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
						log("START_CONTROL nativeAttackAdmitted=" + admitted + " woodCasting=" + WoodTechnique.isCasting(player));
						if (!admitted || WoodTechnique.isCasting(player))
							failed = true;
					}
				});
				stage = 3;
				age = 0;
				return;
			}
			// Samples peak fragment counts and Purple charges every tick of the hold, because
			// these entities may be gone by the time measure() runs.
			if (stage == 3) {
				age++;
				server(mc, player -> {
					peakFragments = Math.max(peakFragments, player.m_284548_()
							.m_45976_(WoodFragmentEntity.class, player.m_20191_().m_82400_(128)).size());
					if (purpleCase())
						for (PurpleEntity purple : player.m_284548_().m_45976_(PurpleEntity.class, player.m_20191_().m_82400_(256)))
							peakPurpleCharge = Math.max(peakPurpleCharge, purple.getPersistentData().m_128459_("cnt6"));
				});
				// Logs each nearby WoodShootingEntity or PurpleEntity with its charge and attack
				// values, then releases the key.
				if (age == HOLD[pass])
					server(mc, player -> {
						log("RELEASE " + CASES[pass] + " cnt6=" + player.getPersistentData().m_128459_("cnt6"));
						for (LivingEntity carrier : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64),
								entity -> entity instanceof WoodShootingEntity || entity instanceof PurpleEntity)) {
							var strength = carrier.m_21124_(MobEffects.f_19600_);
							log("CARRIER " + CASES[pass] + " type=" + carrier.m_6095_() + " charge=" + carrier.getPersistentData().m_128459_("cnt6")
									+ " strength=" + (strength == null ? -1 : strength.m_19564_())
									+ " attack=" + carrier.m_21133_(Attributes.f_22281_)
									+ " attackBase=" + carrier.m_21051_(Attributes.f_22281_).m_22115_());
						}
						KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
					});
				// Try to recast shortly after release; the recast has to be blocked.
				if (woodCase() && age == HOLD[pass] + 10)
					server(mc, player -> {
						KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
								player.m_20189_(), player);
						boolean blocked = !WoodTechnique.isCasting(player);
						KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
						log("RECAST " + CASES[pass] + " blocked=" + blocked);
						if (!blocked)
							failed = true;
					});
				// Measuring 55 ticks after release gives projectiles time to land; for example,
				// with HOLD 40 the recast test runs at age 50 and the measurement at age 95.
				if (age >= HOLD[pass] + 55) {
					server(mc, player -> measure());
					stage = 4;
					wait = 0;
				}
				return;
			}
			// The 20-tick gap lets the queued measure() run before pass moves on, because it reads
			// CASES[pass].
			if (stage == 4 && ++wait >= 20) {
				// Cycle every configured pass, then fall through to final assertions.
				if (++pass >= CASES.length) {
					stage = 5;
					wait = 0;
				} else {
					stage = 1;
					wait = 0;
				}
				return;
			}
			// Waits until every queued PNG write has ended, then 30 more ticks; woodGreater needs
			// Purple to have dealt some damage, so wood=40 and purple=25 gives true while purple=0
			// gives false.
			if (stage == 5 && WRITES.get() == 0 && ++wait >= 30) {
				boolean greater = fullWood > fullPurple && fullPurple > 0;
				finish(mc, "RESULT wood=" + fullWood + " purple=" + fullPurple + " woodGreater=" + greater + " invalid=" + failed);
			}
		} catch (Exception exception) {
			failed = true;
			JujutsucraftaddonMod.LOGGER.error("Wood capture failed", exception);
			finish(mc, "ERROR " + exception);
		}
	}

	/**
	 * Previous-tick position and rotation fields are set to the same values as the current ones,
	 * so the view does not drift between frames.
	 */
	private static void frameCamera(Minecraft mc) {
		camera.m_6034_(12, 67, -9);
		camera.f_19854_ = 12;
		camera.f_19855_ = 67;
		camera.f_19856_ = -9;
		// Aims from (12, 67, -9) at (0.5, 65, 14): dx=-11.5 and dz=23 give a yaw of atan2(11.5,
		// 23), about 26.6 degrees, and because the target point is below, the pitch comes out
		// positive.
		Vec3 toward = new Vec3(0.5, 65, 14).m_82546_(camera.m_146892_());
		float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
		float pitch = (float) Math.toDegrees(Math.atan2(-toward.f_82480_, Math.hypot(toward.f_82479_, toward.f_82481_)));
		camera.m_146922_(yaw);
		camera.f_19859_ = yaw;
		camera.m_5616_(yaw);
		camera.f_20886_ = yaw;
		camera.m_146926_(pitch);
		camera.f_19860_ = pitch;
		mc.m_91118_(camera);
		mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
	}

	/**
	 * Discards the previous pass's husk so that only one target exists, clears the player's
	 * effects and resets the skill value before the technique variables are set.
	 */
	private static void prepare(ServerPlayer player) {
		if (target != null)
			target.m_146870_();
		player.m_21219_();
		player.getPersistentData().m_128347_("skill", 0.0D);
		// Non-wood passes force technique 2 with full cursed power; Purple_full selects 15 and
		// Native_attack selects 0.
		if (!woodCase()) {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
				variables.PlayerCurseTechnique = 2;
				variables.PlayerCurseTechnique2 = 2.0;
				variables.SecondTechnique = false;
				variables.PlayerSelectCurseTechnique = purpleCase() ? 15.0 : 0.0;
				variables.PlayerCursePowerMAX = 10000;
				variables.PlayerCursePower = 10000;
				variables.noChangeTechnique = true;
				variables.syncPlayerVariables(player);
			});
		}
		// Wood passes call SetWoodProcedure first and then override the selection and power, so
		// these values win over anything it sets.
		if (woodCase()) {
			SetWoodProcedure.set(player);
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
				variables.SecondTechnique = false;
				variables.PlayerSelectCurseTechnique = 5.0;
				variables.noChangeTechnique = true;
				variables.PlayerCursePowerMAX = 10000;
				variables.PlayerCursePower = 10000;
				variables.syncPlayerVariables(player);
			});
		}
		target = EntityType.f_20458_.m_20615_(player.m_284548_());
		if (target == null) {
			failed = true;
			log("INVALID target creation");
			return;
		}
		// The target stands 32 blocks down the z axis from the player's spawn, inside the stone
		// floor's z range.
		target.m_7678_(0.5, 63, 32.5, 0, 0);
		target.m_21557_(true);
		target.m_20242_(true);
		// Health is raised to 1024 and two further attributes are zeroed, so the health delta
		// reflects the raw hit.
		target.m_21051_(Attributes.f_22276_).m_22100_(1024);
		target.m_21051_(Attributes.f_22284_).m_22100_(0);
		target.m_21051_(Attributes.f_22285_).m_22100_(0);
		target.m_21153_(1024);
		player.m_284548_().m_7967_(target);
		// The x -4..4, y 63..72 plane at z=20 lies between player and target; it is stone only for
		// Wood_wall and air otherwise, which clears a wall left by an earlier pass.
		player.m_284548_().m_7654_().m_129892_()
				.m_230957_(player.m_20203_().m_81325_(4),
						"fill -4 63 20 4 72 20 " + (wallCase() ? "minecraft:stone" : "minecraft:air"));
		// Per-pass peaks and counters reset here, on the same server thread that updates them.
		peakFragments = 0;
		peakPurpleCharge = 0;
		hurtEvents = damageEvents = 0;
		damageSum = 0;
		log("PREPARE " + CASES[pass] + " target=" + target.m_19879_() + " hp=" + target.m_21223_());
	}

	/**
	 * A target that was removed invalidates the pass instead of producing a delta.
	 */
	private static void measure() {
		if (target == null || target.m_213877_()) {
			failed = true;
			log("INVALID " + CASES[pass] + " target removed");
			return;
		}
		// For example, before=1024 and an after value of 1000 give a delta of 24.
		double damage = before - target.m_21223_();
		log("MEASURE " + CASES[pass] + " before=" + before + " after=" + target.m_21223_() + " delta=" + damage
				+ " fragments=" + peakFragments);
		log("HIT_SUM " + CASES[pass] + " hurtEvents=" + hurtEvents + " damageEvents=" + damageEvents
				+ " damageSum=" + damageSum + " hpDelta=" + damage + " noGravity=" + target.m_20068_());
		if (CASES[pass].equals("Wood_full"))
			fullWood = damage;
		if (purpleCase()) {
			fullPurple = damage;
			log("PURPLE_CARRIER fullCharge=" + peakPurpleCharge);
			if (peakPurpleCharge < 6)
				failed = true;
		}
		// Open wood passes need a positive delta, at least one fragment seen, exactly one damage
		// event, and a delta matching the summed event amounts within 0.001.
		if (woodCase() && (!wallCase()) && (damage <= 0 || peakFragments == 0 || damageEvents != 1
				|| Math.abs(damage - damageSum) > 0.001))
			failed = true;
		// The wall pass must still spawn fragments but record no damage event and no health loss.
		if (wallCase() && (damage != 0 || peakFragments == 0 || damageEvents != 0))
			failed = true;
	}

	/**
	 * Lowest priority logs the amount after other listeners have acted; only the current target on
	 * the server side is counted.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		if (!ENABLED || event.getEntity() != target || event.getEntity().m_9236_().m_5776_())
			return;
		hurtEvents++;
		log("HURT " + CASES[pass] + " index=" + hurtEvents + " amount=" + event.getAmount()
				+ " type=" + event.getSource().m_19385_() + " " + sourceDetails(event.getSource().m_7640_()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent event) {
		if (!ENABLED || event.getEntity() != target || event.getEntity().m_9236_().m_5776_())
			return;
		damageEvents++;
		// damageSum is compared with the health delta in measure() to check that each recorded
		// damage event really reached health.
		damageSum += event.getAmount();
		log("DAMAGE " + CASES[pass] + " index=" + damageEvents + " amount=" + event.getAmount()
				+ " healthPre=" + target.m_21223_()
				+ " type=" + event.getSource().m_19385_() + " " + sourceDetails(event.getSource().m_7640_()));
	}

	/**
	 * Non-living sources, null included, are printed as they are; living carriers also show their
	 * persistent charge, life and damage values.
	 */
	private static String sourceDetails(Entity source) {
		if (!(source instanceof LivingEntity carrier))
			return "direct=" + source;
		var strength = carrier.m_21124_(MobEffects.f_19600_);
		return "direct=" + carrier.m_6095_() + " id=" + carrier.m_19879_()
				+ " pdDamage=" + carrier.getPersistentData().m_128459_("Damage")
				+ " charge=" + carrier.getPersistentData().m_128459_("cnt6")
				+ " life=" + carrier.getPersistentData().m_128459_("cnt_life")
				+ " attackBase=" + carrier.m_21051_(Attributes.f_22281_).m_22115_()
				+ " strength=" + (strength == null ? -1 : strength.m_19564_())
				+ " passive=" + carrier.getPersistentData().m_128459_("PASSIVE_POWERFIX");
	}

	@SubscribeEvent
	public static void frame(RenderGuiEvent.Post event) {
		if (!ENABLED || stage != 3 || output == null)
			return;
		// relative is age minus HOLD, so with HOLD 40 frames are saved at held ages 0, 4, ... 36,
		// at release offsets 0 to 12, and at offsets 20 and 35.
		int relative = age - HOLD[pass];
		if (!((age % 4 == 0 && relative < 0) || (relative >= 0 && relative <= 12) || relative == 20 || relative == 35))
			return;
		// Held frames are named by age and released frames by offset, for example
		// Wood_full_RELEASE_5.png.
		String name = CASES[pass] + "_" + (relative < 0 ? "HELD_" + age : "RELEASE_" + relative) + ".png";
		if (!SAVED.add(name))
			return;
		// The screenshot is taken on the render thread, and the file is written on the Util
		// executor so rendering is not blocked.
		NativeImage image = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_());
		WRITES.incrementAndGet();
		Util.m_183992_().execute(() -> {
			try {
				image.m_85066_(output.resolve(name));
			} catch (Exception exception) {
				failed = true;
				log("PNG_ERROR " + exception);
			} finally {
				// The image is closed and the pending count is lowered even when the write fails,
				// so stage 5 is not left waiting.
				image.close();
				WRITES.decrementAndGet();
			}
		});
	}

	/**
	 * Synchronized because the client thread, the server thread and the PNG executor all append to
	 * the same file; a failed write marks the run failed.
	 */
	private static synchronized void log(String line) {
		JujutsucraftaddonMod.LOGGER.info("W01 {}", line);
		try {
			Files.writeString(output.resolve("WoodMeasurements.log"), line + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception exception) {
			failed = true;
			JujutsucraftaddonMod.LOGGER.error("Wood log write failed", exception);
		}
	}

	/**
	 * Setting stage 6 first makes finish() act only once, even if a timeout and an exception both
	 * arrive, and it leaves the stage machine and frame capture idle.
	 */
	private static void finish(Minecraft mc, String result) {
		if (stage == 6)
			return;
		stage = 6;
		log(result + " pngs=" + SAVED.size() + " world=" + WORLD);
		mc.m_91395_();
	}
}

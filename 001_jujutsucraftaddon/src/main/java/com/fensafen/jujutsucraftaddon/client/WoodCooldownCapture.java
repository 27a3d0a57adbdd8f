/*
 * Runs an automated in-game measurement of the three wood abilities when the client is launched
 * with the matching system properties. It creates a fresh survival world, then drives each
 * scenario on the server by calling the technique key press and release procedures for the owner.
 * A stage counter shared by the client and server tick handlers orders the run: settle and set
 * game rules, prepare the floor and target, wait for steady client frames, cast and recast, then
 * pause before the next scenario. Cooldown, cursed energy, damage and leftover entities are
 * appended to a log file, and any broken expectation sets the shared failure flag. Full-hold cases
 * are also screenshotted from a fixed side camera and from the owner's view, and the client stops
 * only after every image write has finished.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodBarrageTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSlamTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Subscribes the static handlers on the client side only; the server tick handler still reaches
 * the integrated server through the lifecycle hooks.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodCooldownCapture {
	/**
	 * Both properties must be set, otherwise every event handler returns at its first check and
	 * nothing else happens.
	 */
	private static final boolean ENABLED = "wood:cooldown".equals(System.getProperty("jjkur.autocapture", "")) && Boolean.getBoolean("jjkur.wood.cooldowntest");
	private static final boolean REGRESSION = Boolean.getBoolean("jjkur.wood.cdregression");
	/**
	 * The millisecond timestamp gives each run its own save and output folder, prefixed
	 * WoodCDRegression_ when the regression property is set.
	 */
	private static final String WORLD = (REGRESSION ? "WoodCDRegression_" : "WoodCD_") + System.currentTimeMillis();
	private static final Scenario[] CASES = cases();
	/**
	 * Counts screenshots captured but not yet written; the client waits for it to reach zero
	 * before stopping.
	 */
	private static final AtomicInteger WRITES = new AtomicInteger();
	/**
	 * File names already taken, so each scenario, perspective and phase is captured at most once;
	 * its size is reported as pngs in the result line.
	 */
	private static final Set<String> IMAGES = new HashSet<>();
	private static volatile Path output;
	/**
	 * Shared by both threads: 0 settle, 1 prepare, 2 wait for client readiness, 3 run the case, 4
	 * pause, 6 finished or aborted, 7 result logged. These fields are volatile because the client
	 * thread and the integrated server thread both read and write them.
	 */
	private static volatile int stage;
	/**
	 * Index into CASES of the running scenario; it equals CASES.length after the last case.
	 */
	private static volatile int pass;
	/**
	 * now is the server game time of the latest tick; the other markers hold game times of case
	 * events and stay -1 until the event happens.
	 */
	private static volatile long now, pressed = -1, released = -1, ended = -1;
	private static volatile long recast = -1, recastEnd = -1, egoPrepared = -1;
	/**
	 * ready is set by the frame handler after a steady warm-up, egoReady by the client tick once
	 * the owner is seen back at the start point; the rest track progress within one case.
	 */
	private static volatile boolean failed, ready, measured, secondMeasured, secondary, releasedSecond, egoReady;
	/**
	 * Taken from the local player on the client and used by the server handler to look up the
	 * matching ServerPlayer.
	 */
	private static volatile UUID owner;
	/**
	 * target takes the first cast; secondTarget replaces it for the first-person recast of
	 * photographed cases.
	 */
	private static Husk target, secondTarget;
	private static ArmorStand camera;
	/**
	 * began stays 0 until the world is created; readySince and readyLast are nanoTime stamps of
	 * the warm-up streak's start and latest frame.
	 */
	private static long began, readySince, readyLast, warmupFrames;
	/**
	 * Server ticks counted while waiting in stages 0, 1 and 4.
	 */
	private static int wait;
	/**
	 * Health of the first target right after spawning, the baseline for both damage lines.
	 */
	private static float originalHP;

	private WoodCooldownCapture() {
	}

	// Builds the scenario list: hold lengths, cooldown factors and empty-CE cases per ability
	private static Scenario[] cases() {
		// Slot is 5 plus the ability index, so shooting uses 5, barrage 6 and slam 7; prepare
		// writes it as the selected technique.
		ArrayList<Scenario> out = new ArrayList<>();
		String[] abilities = { "wood_shooting", "wood_shooting_barrage", "wood_slam" };
		// Regression runs only the three 40-tick, factor 1 cases, all of which are photographed.
		if (REGRESSION) {
			for (int i = 0; i < abilities.length; i++)
				out.add(new Scenario(abilities[i], 5 + i, 40, 1, false));
			return out.toArray(Scenario[]::new);
		}
		// The full run has nine hold cases (0, 20 and 40 ticks per ability), six 20-tick cases at
		// factors 0.5 and 0, and three empty-CE cases, 18 in all.
		for (int i = 0; i < abilities.length; i++)
			for (int hold : new int[] { 0, 20, 40 })
				out.add(new Scenario(abilities[i], 5 + i, hold, 1, false));
		for (float multiplier : new float[] { .5f, 0 })
			for (int i = 0; i < abilities.length; i++)
				out.add(new Scenario(abilities[i], 5 + i, 20, multiplier, false));
		// Empty-CE cases use hold 0 because the press is expected to be refused on the spot.
		for (int i = 0; i < abilities.length; i++)
			out.add(new Scenario(abilities[i], 5 + i, 0, 1, true));
		return out.toArray(Scenario[]::new);
	}

	private static Scenario test() {
		return CASES[pass];
	}

	private static String scene() {
		return test().name();
	}

	/**
	 * The owner counts as casting while any of the three technique helpers reports an active cast.
	 */
	private static boolean casting(ServerPlayer p) {
		return WoodTechnique.isCasting(p) || WoodBarrageTechnique.casting(p) || WoodSlamTechnique.casting(p);
	}

	private static double ce(ServerPlayer p) {
		// Falls back to -1 when the base mod's player capability is absent.
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.PlayerCursePower).orElse(-1.0);
	}

	private static boolean cooldown(ServerPlayer p) {
		return p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
	}

	/**
	 * Returns 0 when the cooldown effect is missing, so a zero here alone does not prove absence;
	 * cooldown() makes that distinction.
	 */
	private static int cd(ServerPlayer p) {
		MobEffectInstance effect = p.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		return effect == null ? 0 : effect.m_19557_();
	}

	private static int command(ServerPlayer p, String text) {
		// Runs the command from the owner's source at permission level 4 and returns the command's
		// result count, which prepare logs as fill counts.
		return p.m_284548_().m_7654_().m_129892_().m_230957_(p.m_20203_().m_81325_(4).m_81324_(), text);
	}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		// Acts once per client tick, in the end phase.
		if (!ENABLED || event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		try {
			// The first enabled tick only sets up: it creates the output folder, applies the muted
			// sound and 30 frame limit reported in the CONFIG line, saves options and creates a
			// new survival world with a fixed seed, then returns.
			if (began == 0) {
				began = System.currentTimeMillis();
				output = Path.of(System.getProperty("jjkur.wood.output", "build/WoodCapture")).toAbsolutePath().resolve(WORLD);
				Files.createDirectories(output);
				minecraft.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
				minecraft.f_91066_.m_232035_().m_231514_(30);
				minecraft.f_91066_.m_92169_();
				LevelSettings settings = new LevelSettings("Wood Native Cooldown Test", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
						WorldDataConfiguration.f_244649_);
				minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4803L, false, false),
						access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
				log("CONFIG scenes=" + CASES.length + " regression=" + REGRESSION + " fixtureRevision=loaded_chunks_sync fixtureArmor=0 fixtureToughness=0"
						+ " holds=" + (REGRESSION ? "40" : "0,20,40") + " factors=" + (REGRESSION ? "1" : "1,0.5,0") + " muted=true fpsLimit=30 world=" + WORLD);
				return;
			}
			// After 25 minutes from the start, an unfinished run is marked failed and moved to
			// stage 6 so it still shuts down.
			if (System.currentTimeMillis() - began > 25 * 60_000L && stage < 6) {
				failed = true;
				log("TIMEOUT stage=" + stage);
				stage = 6;
			}
			// Nothing else runs until the client player, client level and integrated server all
			// exist.
			if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null)
				return;
			if (owner == null)
				owner = minecraft.f_91074_.m_20148_();
			// Reads the volatile pass once so the bounds check and the array read use the same
			// index.
			int index = pass;
			if (index < CASES.length) {
				Scenario current = CASES[index];
				// In the first-person part of a photographed case the owner is the camera;
				// egoReady is set only when the client sees the owner within 0.01 of (0.5, 63,
				// 0.5) after the server's teleport, and the server waits for it before recasting.
				if (secondary && current.pictures()) {
					minecraft.m_91118_(minecraft.f_91074_);
					minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
					if (!egoReady && egoPrepared >= 0 && recast < 0 && Math.abs(minecraft.f_91074_.m_20186_() - 63) < .01
							&& Math.abs(minecraft.f_91074_.m_20185_() - .5) < .01 && Math.abs(minecraft.f_91074_.m_20189_() - .5) < .01) {
						egoReady = true;
						log("EGO_CLIENT_SYNC " + current.name() + " clientTime=" + minecraft.f_91073_.m_46467_() + " serverTime=" + now + " clientY="
								+ minecraft.f_91074_.m_20186_() + " clientX=" + minecraft.f_91074_.m_20185_() + " clientZ=" + minecraft.f_91074_.m_20189_());
					}
				} else {
					// Fixed side camera aimed at the firing lane
					if (camera == null)
						camera = new ArmorStand(minecraft.f_91073_, 34, 89, 13);
					// Sets two other position fields per axis equal to the stand's current
					// coordinates on every tick.
					camera.f_19854_ = camera.f_19790_ = camera.m_20185_();
					camera.f_19855_ = camera.f_19791_ = camera.m_20186_();
					camera.f_19856_ = camera.f_19792_ = camera.m_20189_();
					// Aims at the lane centre x 0.5, z 13, at y 84 for slot 7 and y 68 otherwise.
					// From the stand at x 34, z 13 the direction has dx -33.5 and dz 0, so yaw is
					// atan2(33.5, 0) = 90 degrees.
					Vec3 center = new Vec3(.5, current.slot == 7 ? 84 : 68, 13);
					Vec3 direction = center.m_82546_(camera.m_146892_());
					float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
					float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_()));
					camera.m_146922_(yaw);
					camera.f_19859_ = yaw;
					camera.m_5616_(yaw);
					camera.f_20886_ = yaw;
					camera.m_146926_(pitch);
					camera.f_19860_ = pitch;
					minecraft.m_91118_(camera);
					minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
				}
			}
			// The stop waits until every pending PNG write has finished; moving to stage 7 keeps
			// this from running twice.
			if (stage == 6 && WRITES.get() == 0) {
				stage = 7;
				log("RESULT invalid=" + failed + " scenes=" + pass + " pngs=" + IMAGES.size() + " world=" + WORLD);
				minecraft.m_91395_();
			}
		} catch (Exception error) {
			// Any client exception marks the run failed and ends it.
			fail("CLIENT_ERROR", error);
			stage = 6;
		}
	}

	/**
	 * Lowest priority runs this after other handlers of the same phase, so the START and END
	 * snapshots bracket the tick's other work on the owner.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void serverTick(TickEvent.ServerTickEvent event) {
		if (!ENABLED || owner == null || stage >= 6)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		ServerPlayer player = server.m_6846_().m_11259_(owner);
		if (player == null)
			return;
		// Game time of the owner's level, the clock for every wait and event marker.
		now = player.m_284548_().m_46467_();
		if (event.phase == TickEvent.Phase.START) {
			// Only the pre-tick snapshot is taken in the start phase; all stage logic runs in the
			// end phase.
			if (stage == 3)
				snapshot(player, "START");
			return;
		}
		try {
			// Waits 50 server ticks after the owner is known before changing rules.
			if (stage == 0 && ++wait >= 50) {
				command(player, "gamerule doMobSpawning false");
				command(player, "gamerule doDaylightCycle false");
				command(player, "gamerule mobGriefing false");
				command(player, "time set noon");
				JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
				map.config_doVanillaMobSpawning = true;
				map.syncData(player.m_284548_());
				player.m_284548_().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false, server);
				stage = 1;
				wait = 0;
			} else if (stage == 1 && ++wait >= 20) {
				// Each case prepares 20 ticks after entering stage 1, then waits in stage 2 until
				// the client sets ready.
				prepare(player);
				stage = 2;
				wait = 0;
			} else if (stage == 2 && ready) {
				start(player);
			} else if (stage == 3) {
				advance(player);
			} else if (stage == 4 && ++wait >= 20) {
				// After 20 pause ticks the next pass starts from stage 1; after the last one the
				// run ends at stage 6.
				if (++pass == CASES.length)
					stage = 6;
				else {
					stage = 1;
					wait = 0;
				}
			}
			// Post-tick snapshot, also taken on the tick when start has just moved the stage to 3.
			if (stage == 3)
				snapshot(player, "END");
		} catch (Exception error) {
			fail("SERVER_ERROR", error);
			stage = 6;
		}
	}

	/**
	 * Resets the owner, world and tracking fields for the current scenario and spawns a new
	 * target; a bad floor or position throws, which serverTick turns into a failed, ended run.
	 */
	private static void prepare(ServerPlayer player) {
		// Earlier targets are discarded so only the new probe stands in the lane.
		if (target != null)
			target.m_146870_();
		if (secondTarget != null)
			secondTarget.m_146870_();
		secondTarget = null;
		player.m_21219_();
		player.getPersistentData().m_128347_("skill", 0);
		SetWoodProcedure.set(player);
		// Selects the scenario's slot, locks technique changes and gives 10,000 of 10,000 cursed
		// energy, or 0 for empty-CE cases.
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> {
			v.SecondTechnique = false;
			v.PlayerCurseTechnique2 = 0;
			v.PlayerSelectCurseTechnique = test().slot;
			v.noChangeTechnique = true;
			v.PhysicalAttack = false;
			v.PassiveTechnique = false;
			v.PlayerCursePowerMAX = 10_000;
			v.PlayerCursePower = test().insufficient ? 0 : 10_000;
			v.syncPlayerVariables(player);
		});
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> {
			v.Output = 0;
			v.syncPlayerVariables(player);
		});
		// All three multipliers go back to 1 first so an earlier case's factor never carries over;
		// only the case's ability then gets its cooldown factor.
		for (String ability : new String[] { "wood_shooting", "wood_shooting_barrage", "wood_slam" }) {
			GameChangeManager.setCooldownMult(ability, 1);
			GameChangeManager.setCECostMult(ability, 1);
		}
		GameChangeManager.setCooldownMult(test().ability, test().mult);
		// Requests chunks x -1 to 4 and z -7 to 2, 6 by 10 = 60 chunks covering blocks x -16 to 79
		// and z -112 to 47, which contains the bedrock fill from x -8 to 75 and z -105 to 45.
		for (int x = -1; x <= 4; x++)
			for (int z = -7; z <= 2; z++)
				player.m_284548_().m_6325_(x, z);
		int floor = command(player, "fill -8 62 -105 75 62 45 minecraft:bedrock");
		// Clears a lane 5 wide and 43 high from z -2 to 30, past the target at z 25.5.
		int air = command(player, "fill -2 63 -2 2 105 30 minecraft:air");
		player.m_143403_(GameType.SURVIVAL);
		player.m_21153_(player.m_21233_());
		player.m_36324_().m_38705_(20);
		player.m_6021_(.5, 63, .5);
		player.m_146922_(0);
		player.m_146926_(0);
		player.m_20256_(Vec3.f_82478_);
		// The run continues only with bedrock under the start point and the owner standing at y
		// 63.
		boolean bedrock = player.m_284548_().m_8055_(new BlockPos(0, 62, 0)).m_60713_(Blocks.f_50752_);
		log("FLOOR " + scene() + " time=" + now + " loadedChunks=60 fillCount=" + floor + " airCount=" + air + " bedrock=" + bedrock + " serverY=" + player.m_20186_());
		if (!bedrock || Math.abs(player.m_20186_() - 63) > .01)
			throw new IllegalStateException("Private test floor or native owner setup unavailable");
		target = probe(player);
		originalHP = target.m_21223_();
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
		// Every event marker returns to -1 and every flag to false so advance treats the case as
		// fresh.
		egoPrepared = recastEnd = recast = ended = released = pressed = -1;
		egoReady = secondMeasured = false;
		measured = releasedSecond = secondary = ready = false;
		warmupFrames = readyLast = readySince = 0;
		AbilityRegistry.Ability ability = AbilityRegistry.find(test().ability);
		// expected is round(base times factor); a base of 200 ticks logs 100 at factor 0.5 and 0
		// at factor 0.
		log("PREPARE " + scene() + " time=" + now + " ability=" + test().ability + " slot=" + test().slot + " hold=" + test().hold + " factor="
				+ GameChangeManager.getCooldownMult(test().ability) + " base=" + ability.vanillaCooldownTicks() + " expected="
				+ Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(test().ability)) + " cost=" + ability.vanillaCECost() + " costFactor="
				+ GameChangeManager.getCECostMult(test().ability) + " insufficient=" + test().insufficient + " target=" + target.m_19879_() + " hp=" + originalHP
				+ " armor=" + target.m_21133_(Attributes.f_22284_) + " toughness=" + target.m_21133_(Attributes.f_22285_) + " ownerMode=SURVIVAL");
	}

	// Spawns a motionless, armorless target dummy down the firing lane
	private static Husk probe(ServerPlayer player) {
		Husk husk = new Husk(EntityType.f_20458_, player.m_284548_());
		husk.m_21557_(true);
		husk.m_20242_(true);
		husk.m_21051_(Attributes.f_22276_).m_22100_(1024);
		husk.m_21051_(Attributes.f_22284_).m_22100_(0);
		husk.m_21051_(Attributes.f_22285_).m_22100_(0);
		husk.m_21153_(1024);
		husk.m_7678_(.5, 63, 25.5, 0, 0);
		player.m_284548_().m_7967_(husk);
		return husk;
	}

	/**
	 * Presses the technique key once, moves to stage 3 and checks the outcome; empty-CE cases end
	 * here.
	 */
	private static void start(ServerPlayer player) {
		log("INPUT " + scene() + " time=" + now + " ceBefore=" + ce(player));
		double before = ce(player);
		KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		pressed = now;
		stage = 3;
		log("START " + scene() + " time=" + now + " ceBefore=" + before + " ceAfter=" + ce(player) + " spent=" + (before - ce(player)) + " casting=" + casting(player)
				+ " skill=" + player.getPersistentData().m_128459_("skill") + " cd=" + cd(player) + " cdPresent=" + cooldown(player));
		// A refused press must leave no cast, no cooldown and unchanged cursed energy; the case
		// then ends without a recast or damage reading.
		if (test().insufficient) {
			if (casting(player) || cooldown(player) || ce(player) != before)
				failed = true;
			KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
			log("REJECTED " + scene() + " time=" + now + " reason=insufficient_ce");
			log("CASE_END " + scene() + " time=" + now + " refused=true remaining=0 fragments=0 drops=0");
			stage = 4;
			wait = 0;
			return;
		}
		// Without a cast no release is scheduled and the flag marks the run invalid.
		if (!casting(player)) {
			failed = true;
			log("INVALID_START " + scene());
			return;
		}
		// A second press during the active cast must be ignored.
		blocked(player, "active");
		// A zero hold releases on the same tick as the press.
		if (test().hold == 0)
			release(player, false);
	}

	/**
	 * The first release stamps released for advance's timing; the recast release only sets
	 * releasedSecond.
	 */
	private static void release(ServerPlayer player, boolean second) {
		KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
		if (second)
			releasedSecond = true;
		else
			released = now;
		log((second ? "RECAST_RELEASE " : "RELEASE ") + scene() + " time=" + now + " cnt6=" + player.getPersistentData().m_128459_("cnt6"));
	}

	// Presses the technique key again and checks that nothing changed
	private static void blocked(ServerPlayer player, String phase) {
		// Compares cursed energy and the cursed technique effect instance by reference, so a press
		// that replaces the effect with a new instance counts as a change even with equal values.
		double before = ce(player);
		MobEffectInstance engine = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		boolean unchanged = before == ce(player) && engine == player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		log("BLOCKED " + scene() + " time=" + now + " phase=" + phase + " unchanged=" + unchanged + " ceBefore=" + before + " ceAfter=" + ce(player)
				+ " cd=" + cd(player) + " cdPresent=" + cooldown(player));
		if (!unchanged)
			failed = true;
		// During the cooldown the probe press is released again at once; in the active phase the
		// hold timer does the release.
		if (phase.equals("countdown"))
			KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
	}

	private static void advance(ServerPlayer player) {
		// For a 20-tick hold pressed at tick 1000, the release happens on tick 1020.
		if (released < 0 && now - pressed >= test().hold)
			release(player, false);
		if (ended < 0 && !casting(player)) {
			ended = now;
			log("CAST_END " + scene() + " time=" + now + " cd=" + cd(player) + " cdPresent=" + cooldown(player)
					+ " skill=" + player.getPersistentData().m_128459_("skill"));
		}
		// The first damage reading is taken 140 ticks after the cast ends.
		if (ended >= 0 && !measured && now >= ended + 140) {
			damage(player, false);
			measured = true;
		}
		if (ended >= 0 && recast < 0) {
			// While the cooldown runs, ignored presses are tested on the first tick after the cast
			// ends and whenever 2 or fewer ticks remain.
			if (cooldown(player)) {
				if (now == ended + 1 || cd(player) <= 2)
					blocked(player, "countdown");
			} else {
				// Photographed cases need the first damage reading before the cooldown ends; then
				// they swap in a fresh target, teleport the owner back and switch to first person,
				// waiting for the client before recasting.
				if (test().pictures()) {
					if (!measured) {
						failed = true;
						log("INVALID_EARLY_RECAST " + scene());
						return;
					}
					if (egoPrepared < 0) {
						target.m_146870_();
						secondTarget = probe(player);
						egoPrepared = now;
						egoReady = false;
						secondary = true;
						int tp = command(player, "tp @s 0.5 63 0.5 0 0");
						log("EGO_SETUP " + scene() + " time=" + now + " tpResult=" + tp
								+ " serverY=" + player.m_20186_() + " cd=" + cd(player)
								+ " cdPresent=" + cooldown(player) + " ce=" + ce(player));
						return;
					}
					// The recast waits for the client's confirmation and at least one tick after
					// the teleport.
					if (!egoReady || now <= egoPrepared)
						return;
				} else
					player.m_146922_(180);
				double before = ce(player);
				boolean beforePresent = cooldown(player);
				int beforeTicks = cd(player);
				// The recast comes on the first tick without cooldown, with its cursed energy
				// spend logged.
				KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
				recast = now;
				log("RECAST " + scene() + " time=" + now + " beforeCdPresent=" + beforePresent + " beforeCd=" + beforeTicks
						+ " ceBefore=" + before + " ceAfter=" + ce(player) + " spent=" + (before - ce(player))
						+ " casting=" + casting(player) + " fullHold=" + test().pictures());
				if (!casting(player))
					failed = true;
				// Unphotographed recasts are released at once; photographed ones are held until
				// the 40-tick release below.
				if (!test().pictures())
					release(player, true);
			}
		}
		if (recast >= 0 && !releasedSecond && now >= recast + 40)
			release(player, true);
		if (recast >= 0 && recastEnd < 0 && !casting(player)) {
			recastEnd = now;
			log("RECAST_END " + scene() + " time=" + now + " cd=" + cd(player));
		}
		// The case ends 140 ticks after the recast ends, and only after the first damage reading.
		if (recastEnd >= 0 && now >= recastEnd + 140 && measured) {
			if (test().pictures() && !secondMeasured) {
				damage(player, true);
				secondMeasured = true;
			}
			// Counts wood projectiles, fragments and item drops within 200 blocks of the owner's
			// box; any left over fails the run.
			int entities = player.m_284548_().m_45976_(WoodShootingEntity.class, player.m_20191_().m_82400_(200)).size();
			int fragments = player.m_284548_().m_45976_(WoodFragmentEntity.class, player.m_20191_().m_82400_(200)).size();
			int drops = player.m_284548_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(200)).size();
			log("CASE_END " + scene() + " time=" + now + " remaining=" + entities + " fragments=" + fragments + " drops=" + drops);
			if (entities != 0 || fragments != 0 || drops != 0)
				failed = true;
			stage = 4;
			wait = 0;
		}
	}

	/**
	 * Both readings use originalHP as the baseline; the second target comes from the same probe
	 * setup as the first.
	 */
	private static void damage(ServerPlayer player, boolean second) {
		Husk husk = second ? secondTarget : target;
		log("DAMAGE " + scene() + " perspective=" + (second ? "EGO" : "SIDE") + " target=" + husk.m_19879_() + " before=" + originalHP
				+ " after=" + husk.m_21223_() + " delta=" + (originalHP - husk.m_21223_()) + " armor=" + husk.m_21133_(Attributes.f_22284_)
				+ " toughness=" + husk.m_21133_(Attributes.f_22285_) + " time=" + now);
	}

	/**
	 * Logs one line of cast, cooldown, combat cooldown, key and energy state; primary stays true
	 * until the recast.
	 */
	private static void snapshot(ServerPlayer player, String phase) {
		MobEffectInstance cooldownEffect = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		MobEffectInstance combatEffect = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		log("TICK " + scene() + " time=" + now + " phase=" + phase + " primary=" + (recast < 0) + " cast=" + casting(player)
				+ " engine=" + player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) + " cdPresent=" + (cooldownEffect != null)
				+ " cd=" + (cooldownEffect == null ? 0 : cooldownEffect.m_19557_()) + " amp=" + (cooldownEffect == null ? -1 : cooldownEffect.m_19564_())
				+ " combatPresent=" + (combatEffect != null) + " combat=" + (combatEffect == null ? 0 : combatEffect.m_19557_())
				+ " press=" + player.getPersistentData().m_128471_("PRESS_Z") + " skill=" + player.getPersistentData().m_128459_("skill")
				+ " cnt6=" + player.getPersistentData().m_128459_("cnt6") + " ce=" + ce(player) + " serverY=" + player.m_20186_());
	}

	@SubscribeEvent
	public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
		// Overrides the view only in stage 3 of photographed cases, and in their first-person part
		// only for slot 7.
		if (!ENABLED || pass >= CASES.length || stage != 3 || !test().pictures())
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || secondary && test().slot != 7)
			return;
		Vec3 center = null;
		// Prefers the first fired projectile found; otherwise the last unfired one, and a
		// fragment's burst origin only when no projectile is present.
		for (Entity value : minecraft.f_91073_.m_104735_()) {
			if (value instanceof WoodShootingEntity entity) {
				center = entity.visualPosition((float) event.getPartialTick());
				if (entity.fired())
					break;
				continue;
			}
			if (center == null && value instanceof WoodFragmentEntity entity)
				center = entity.burstOrigin();
		}
		if (center == null)
			return;
		Vec3 direction = center.m_82546_(event.getCamera().m_90583_());
		// Same yaw formula as the side camera; atan2 of the negated height difference gives the
		// pitch toward the centre.
		event.setYaw((float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_)));
		event.setPitch((float) Math.toDegrees(Math.atan2(-direction.f_82480_, direction.m_165924_())));
	}

	@SubscribeEvent
	public static void frame(RenderGuiEvent.Post event) {
		if (!ENABLED || output == null || pass >= CASES.length)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null)
			return;
		// In stage 2 this only measures a warm-up streak of frames.
		if (stage == 2) {
			// Waits for a stretch of uninterrupted, in-sync frames before the case starts
			long imageTime = System.nanoTime();
			// An open screen or overlay, a pause, or a client clock more than 2 ticks from the
			// server resets the streak.
			if (minecraft.f_91080_ != null || minecraft.m_91265_() != null || minecraft.m_91104_() || Math.abs(minecraft.f_91073_.m_46467_() - now) > 2) {
				readyLast = 0;
				return;
			}
			// A gap of over 100 ms between frames starts a new streak.
			if (readyLast == 0 || imageTime - readyLast > 100_000_000L) {
				readySince = imageTime;
				warmupFrames = 0;
			}
			readyLast = imageTime;
			warmupFrames++;
			long warmup = imageTime - readySince;
			// Needs 4 seconds and 80 frames; at the 30 frame limit a steady client reaches about
			// 120 frames in 4 seconds, while one under 20 fps needs longer than 4 seconds.
			if (!ready && warmup >= 4_000_000_000L && warmupFrames >= 80) {
				ready = true;
				log("READY " + scene() + " frames=" + warmupFrames + " elapsedMs=" + (warmup / 1_000_000L)
						+ " fps=" + (warmupFrames * 1_000_000_000D / warmup));
			}
			return;
		}
		if (stage != 3 || !test().pictures())
			return;
		String perspective = secondary ? "EGO" : "SIDE";
		String phase = null;
		Entity source = null;
		for (Entity value : minecraft.f_91073_.m_104735_()) {
			if (value instanceof WoodShootingEntity entity) {
				// Fired projectiles are FLIGHT, or IMPACT for a slam whose phase is not 1; held
				// ones are HELD_LATE from a charge of 4.5.
				phase = entity.fired() ? entity instanceof WoodSlamEntity slam && slam.phase() != 1 ? "IMPACT" : "FLIGHT" : entity.charge() >= 4.5 ? "HELD_LATE" : "HELD";
				source = entity;
				if (phase.equals("FLIGHT"))
					break;
			} else if (source == null && value instanceof WoodFragmentEntity) {
				phase = "IMPACT";
				source = value;
			}
		}
		if (phase == null)
			return;
		double visualTime = minecraft.f_91073_.m_46467_() + event.getPartialTick();
		// Skips flight frames within half a tick of launch.
		if (phase.equals("FLIGHT") && source instanceof WoodShootingEntity local && visualTime - local.launchTime() < .5)
			return;
		// Only slams and fragments carry an impact time; other sources give -1.
		long impactTime = source instanceof WoodSlamEntity slam ? slam.impactData().m_128454_("Time") : source instanceof WoodFragmentEntity piece ? piece.burstTime() : -1;
		// An impact shot waits until 10 ticks after the impact time.
		if (phase.equals("IMPACT") && visualTime - impactTime < 10)
			return;
		String name = scene() + "_" + perspective + "_" + phase + ".png";
		// Names such as wood_slam_hold40_mult1.0_SIDE_IMPACT.png are claimed once, so later frames
		// of the same phase are skipped.
		if (!IMAGES.add(name))
			return;
		log("SCREEN " + scene() + " file=" + name + " perspective=" + perspective + " phase=" + phase + " entity=" + source.m_19879_()
				+ " clientTime=" + minecraft.f_91073_.m_46467_() + " serverTime=" + now + " camera=" + minecraft.m_91288_().getClass().getSimpleName()
				+ " cameraPos=" + minecraft.f_91063_.m_109153_().m_90583_() + " cameraPitch=" + minecraft.f_91063_.m_109153_().m_90589_()
				+ " cameraYaw=" + minecraft.f_91063_.m_109153_().m_90590_() + " lookOverride=" + (!secondary || test().slot == 7)
				+ " clientOwnerY=" + minecraft.f_91074_.m_20186_() + " impactTime=" + impactTime + " pt=" + event.getPartialTick());
		// The frame is captured here and written on a background executor; the counter rises
		// before submission so the client tick cannot stop in between, and the finally block
		// closes the image and lowers the counter even when writing fails.
		NativeImage image = Screenshot.m_92279_(minecraft.m_91385_());
		WRITES.incrementAndGet();
		Util.m_183992_().execute(() -> {
			try {
				image.m_85066_(output.resolve(name));
			} catch (Exception write) {
				fail("PNG_ERROR", write);
			} finally {
				image.close();
				WRITES.decrementAndGet();
			}
		});
	}

	/**
	 * Synchronized because the client thread, the server thread and background image writes all
	 * log; each line goes to the mod logger and is appended to the measurement file in the output
	 * folder.
	 */
	private static synchronized void log(String text) {
		JujutsucraftaddonMod.LOGGER.info("WCD {}", text);
		try {
			Files.writeString(output.resolve("WoodCooldownMeasurements.log"), text + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (Exception error) {
			failed = true;
			JujutsucraftaddonMod.LOGGER.error("Wood cooldown log failed", error);
		}
	}

	private static void fail(String message, Exception error) {
		failed = true;
		log(message + " " + error);
	}

	private record Scenario(String ability, int slot, int hold, float mult, boolean insufficient) {
		/**
		 * Scenario("wood_shooting", 5, 20, .5f, false) gives wood_shooting_hold20_mult0.5, and a
		 * factor of 1 prints as mult1.0.
		 */
		String name() {
			return ability + "_hold" + hold + "_mult" + mult + (insufficient ? "_ce_empty" : "");
		}

		// Only full-hold, unscaled cases with enough CE are photographed
		boolean pictures() {
			return mult == 1 && hold == 40 && !insufficient;
		}
	}
}

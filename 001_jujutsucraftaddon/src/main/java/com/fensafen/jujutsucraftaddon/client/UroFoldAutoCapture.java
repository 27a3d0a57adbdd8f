/*
 * Runs an unattended client test of the Fold technique as a stage machine counted in ticks. It
 * creates a fresh world, builds a fixture, casts the technique, sends a skeleton's arrow at the
 * player and checks that a style-1 UroSkySurfaceEntity records contact with that arrow. Client
 * tick handlers move between stages and hand work to the integrated server through server();
 * volatile fields carry results back across the two threads. Each pass saves screenshots through a
 * Session whose writer thread stores PNGs and a frames.csv, while a server level-tick handler
 * collects trajectory rows. After the last pass, fixture scenes test freezing and removal, and
 * finish writes the status and trajectory files once.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldWorldMesh;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseTimeline;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side Fold capture harness, enabled by the {@code jjkur.autocapture=uro:fold} system property.
 * It creates a test world, casts the technique, shoots an arrow at the player, records frames and
 * live trajectory rows, and then checks the cleanup paths.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroFoldAutoCapture {
	/**
	 * Holds only static state and event handlers, so instances are never made.
	 */
	private UroFoldAutoCapture() {
	}

	/**
	 * Each handler returns at once unless the property is exactly "uro:fold" and neither of the
	 * other two capture flags is set, so only one capture mode runs per launch.
	 */
	private static final boolean ENABLED =
			"uro:fold".equals(System.getProperty("jjkur.autocapture", ""))
					&& !Boolean.getBoolean("jjkur.a145capture")
					&& !Boolean.getBoolean("jjkur.a146capture");
	private static final boolean POSE_SNAPSHOTS = Boolean.getBoolean("jjkur.a144poseSnapshots");
	private static final boolean GRASS_AIR = Boolean.getBoolean("jjkur.a144grassAir");
	/**
	 * Client ticks after contact that each paused snapshot shows, in order; poseSnapshot adds the
	 * current entry to contactTick, and frame moves to the next entry after each capture.
	 */
	private static final int[] SNAPSHOT_TICKS = new int[] {1, 3, 4, 7, 9, 14, 23, 36, 42};
	/**
	 * The millisecond suffix makes every launch create a new save, and the same name is reused in
	 * each session folder.
	 */
	private static final String WORLD =
			(GRASS_AIR ? "a144_r1_grass_air_" : "a144_fold_") + System.currentTimeMillis();
	/**
	 * Written on the server thread in the grass fixture and read there and on the client, so it is
	 * volatile; 65.0 matches the y the concrete layout stands the player on.
	 */
	private static volatile double fixtureGroundY = 65.0;
	/**
	 * Stage machine: 0 setup, 1 settle, 2 capture pass, 3 judge pass, 4 wait before the next pass,
	 * 5 to 8 cleanup fixtures.
	 */
	private static int stage;
	private static int wait;
	private static int pass;
	private static long started;
	/**
	 * Server level time of the current cast; Long.MIN_VALUE means no cast yet, and stage 2 and
	 * frame both wait for it.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	private static volatile boolean prepared;
	private static boolean shot;
	private static boolean finished;
	private static boolean readyFrame;
	private static boolean grassMeshValidated;
	private static boolean originalPauseOnLostFocus;
	/**
	 * Ids of the skeleton and its arrow in the server level; -1 means none, which keeps
	 * serverTrace idle.
	 */
	private static volatile int attackerId = -1;
	private static volatile int arrowId = -1;
	private static volatile float hpBefore;
	private static volatile float hpAfter;
	private static volatile float hpLast;
	/**
	 * hpLast and hpMin are updated on every server tick in serverTrace, and healthDrop latches any
	 * fall, so a hit that is later healed still fails the pass.
	 */
	private static volatile float hpMin;
	private static volatile boolean healthDrop;
	/**
	 * Contact tick of the first accepted sheet in this pass; Long.MIN_VALUE means the arrow was
	 * never accepted, which stage 3 treats as a failure.
	 */
	private static volatile long acceptedTick = Long.MIN_VALUE;
	/**
	 * View entity for the side pass only; null on later passes, which turns frameSide into a
	 * no-op.
	 */
	private static ArmorStand camera;
	private static Session session;
	private static UroSkySurfaceEntity snapshotScene;
	private static Screen previousScreen;
	private static long savedClientTick;
	private static int snapshotIndex;
	private static int snapshotWarmFrames;
	private static boolean snapshotsStarted;
	private static boolean snapshotsComplete;
	private static boolean windowHidden;
	private static final List<String> results = new ArrayList<>();
	/**
	 * Filled on the server thread and joined on the client in finish, hence a concurrent queue.
	 */
	private static final ConcurrentLinkedQueue<String> trajectory = new ConcurrentLinkedQueue<>();
	/**
	 * Cleanup fixture state, written inside server tasks and read by later ones and by the client
	 * stage check.
	 */
	private static volatile UroSkySurfaceEntity cleanupScene;
	private static volatile Entity cleanupArrow;
	private static volatile Vec3 cleanupAnchor;
	private static volatile Vec3 cleanupOwnerStart;
	private static volatile boolean cleanupComplete;

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Acts once per client tick, at its end.
		if (!ENABLED || finished || event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			// First tick only: saves and overrides options, checks the window and code sources,
			// then asks for the world to be created; later ticks wait for it to load.
			if (started == 0) {
				started = System.currentTimeMillis();
				originalPauseOnLostFocus = mc.f_91066_.f_92126_;
				// Turned off so the run keeps going without focus; finish restores the saved
				// value.
				mc.f_91066_.f_92126_ = false;
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.m_91268_().m_166447_(1280, 720);
				if (POSE_SNAPSHOTS) {
					// The snapshot mode needs a window that was hidden from creation; if it is
					// already visible the run stops here and goes to finish through the catch
					// below.
					if (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE)
							!= GLFW.GLFW_FALSE) {
						throw new IllegalStateException("Capture window must be hidden at creation");
					}
					JujutsucraftaddonMod.LOGGER
							.info("A144 window hidden at creation, master muted");
				}
				JujutsucraftaddonMod.LOGGER.info(
						"A144 client pid={} master={} maxHeapMiB={} pausedSnapshots={}",
						ProcessHandle.current().pid(),
						mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_(),
						Runtime.getRuntime().maxMemory() / 1024 / 1024, POSE_SNAPSHOTS);
				JujutsucraftaddonMod.LOGGER.info(
						"A144 runtime sources capture={} helper={} values={}",
						UroFoldAutoCapture.class.getProtectionDomain().getCodeSource()
								.getLocation(),
						UroTechniqueHelper.class.getProtectionDomain().getCodeSource()
								.getLocation(),
						ValueRegistry.class.getProtectionDomain().getCodeSource()
								.getLocation());
				// In snapshot mode every listed class must come from the same build folder, so a
				// run that mixes builds stops before any world is made.
				if (POSE_SNAPSHOTS) {
					for (Class<?> source : new Class<?>[] {
							UroFoldAutoCapture.class, UroTechniqueHelper.class,
							UroSkySurfaceEntity.class, UroSkyAnimation.class,
							ValueRegistry.class, JujutsucraftaddonMod.class
					}) {
						String location = source.getProtectionDomain().getCodeSource().getLocation()
								.toExternalForm()
								.replace('\\', '/');
						if (!location.contains("/uro-anime/a144/isolated-build/")) {
							throw new IllegalStateException("A144 mixed runtime source: "
									+ source.getName() + " " + location);
						}
					}
				}
				// Survival, normal difficulty, a fixed seed 14259 and the preset passed in, so
				// each run starts from the same terrain.
				LevelSettings settings = new LevelSettings("A144 Fold Autotest", GameType.SURVIVAL, false,
						Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
				mc.m_231466_().m_233157_(WORLD, settings,
						new WorldOptions(14259L, false, false), access -> access.m_175515_(
								Registries.f_256729_).m_246971_(WorldPresets.f_226438_)
								.m_203334_().m_247748_());
			}
			// Ten-minute limit for the whole run, counted from the first tick.
			if (System.currentTimeMillis() - started > 600_000L) {
				finish(mc, "timeout stage=" + stage);
				return;
			}
			// Waits until a level, a local player and an integrated server all exist; the world
			// load started above completes over several ticks.
			if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;
			// Forty ticks after load, commands freeze time and weather and lay out the arena.
			if (stage == 0 && ++wait >= 40) {
				mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
				mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
				mc.f_91074_.f_108617_.m_246623_("time set noon");
				mc.f_91074_.f_108617_.m_246623_("weather clear");
				// Without the grass flag, a gray concrete floor at y 64 spans x and z from -24 to
				// 24 and the player is sent to 0 65 0.
				if (!GRASS_AIR) {
					mc.f_91074_.f_108617_
							.m_246623_("fill -24 64 -24 24 64 24 minecraft:gray_concrete");
					// x takes -10, -6, -2, 2, 6 and z takes -10, -2, 6, giving 15 yellow U shapes;
					// for x = -10, z = -10 the sides run at x -10 and -7 from z -10 to -4, joined
					// along z -4.
					for (int x = -10; x <= 6; x += 4) {
						for (int z = -10; z <= 6; z += 8) {
							mc.f_91074_.f_108617_.m_246623_("fill " + x + " 64 " + z + " " + x
									+ " 64 " + (z + 6) + " minecraft:yellow_concrete");
							mc.f_91074_.f_108617_.m_246623_("fill " + (x + 3) + " 64 " + z + " "
									+ (x + 3) + " 64 " + (z + 6) + " minecraft:yellow_concrete");
							mc.f_91074_.f_108617_.m_246623_("fill " + x + " 64 " + (z + 6) + " "
									+ (x + 3) + " 64 " + (z + 6)
									+ " minecraft:yellow_concrete");
						}
					}
					mc.f_91074_.f_108617_.m_246623_("tp @s 0 65 0 0 0");
				}
				mc.f_91074_.f_108617_.m_246623_(
						"advancement grant @s only jujutsucraftaddon:extension_technique");
				// Server side: map and game-rule changes, the player flag, the optional grass
				// fixture and the skeleton; prepared is set only after the skeleton is added, so
				// stage 1 cannot start a cast without it.
				server(mc, player -> {
					JujutsucraftModVariables.MapVariables map =
							JujutsucraftModVariables.MapVariables.get(player.m_284548_());
					map.config_doVanillaMobSpawning = true;
					map.syncData(player.m_284548_());
					player.m_284548_().m_46469_()
							.m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
							.m_46246_(false, player.m_284548_().m_7654_());
					player.m_20242_(true);
					// Grass fixture: reads the heightmap top at 0,0, covers an 11 by 11 square
					// (121 cells) at that height, then places the player two blocks above it and
					// zeroes the vector.
					if (GRASS_AIR) {
						player.m_284548_().m_6325_(0, 0);
						fixtureGroundY = player.m_284548_().m_6924_(
								Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
						for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
							// Java's % keeps the sign, so negative sums give -1 or -2 and get the
							// third block; for example x = -5, z = -5 gives -10 % 3 = -1.
							Block decoration = (x + z) % 3 == 0 ? Blocks.f_50111_
									: (x + z) % 3 == 1 ? Blocks.f_50112_ : Blocks.f_50034_;
							player.m_284548_().m_7731_(new BlockPos(x, (int) fixtureGroundY, z),
									decoration.m_49966_(), 3);
						}
						player.f_8924_.m_129892_().m_230957_(
								player.m_20203_(), "tp @s 0 " + (fixtureGroundY + 2.0)
										+ " 0 0 0");
						player.m_20256_(Vec3.f_82478_);
						player.f_19864_ = true;
						JujutsucraftaddonMod.LOGGER.info(
								"A144R1 generated grass groundY={} ownerFootY={} gap={} decorations=121",
								fixtureGroundY, player.m_20186_(), player.m_20186_() - fixtureGroundY);
					}
					// The skeleton is placed 18 blocks along +z at the player's standing height,
					// facing 180 degrees, and gets a head item before it is added to the level.
					Skeleton attacker = EntityType.f_20524_.m_20615_(player.m_284548_());
					if (attacker == null) throw new IllegalStateException("Skeleton creation failed");
					attacker.m_7678_(0.0, GRASS_AIR ? fixtureGroundY + 2.0 : 65.0, 18.0, 180.0F, 0.0F);
					attacker.m_21557_(true);
					attacker.m_20242_(true);
					attacker.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
					if (!player.m_284548_().m_7967_(attacker))
						throw new IllegalStateException("Skeleton rejected");
					// Stored so the stage 2 shot can look the skeleton up again on a later server
					// tick.
					attackerId = attacker.m_19879_();
					prepared = true;
				});
				stage = 1;
				wait = 0;
				return;
			}
			// Waits 400 more ticks after the server confirms preparation before the first cast.
			if (stage == 1 && prepared && ++wait >= 400) {
				begin(mc);
				return;
			}
			if (stage == 2 && castTick != Long.MIN_VALUE) {
				// Client level time minus the server's cast tick; the shot, acceptance checks and
				// pass end are timed from this.
				long age = mc.f_91073_.m_46467_() - castTick;
				// The side camera keeps following the sheet while the pass runs.
				if (pass == 0) frameSide(mc);
				// shot is set on the client before the task runs, so the shot is sent only once
				// per pass even if the task fails.
				if (age >= 70 && !shot) {
					shot = true;
					server(mc, player -> {
						Entity entity =
								player.m_284548_().m_6815_(attackerId);
						// A missing or dead skeleton ends the shot with no arrowId, so
						// acceptedTick stays unset and stage 3 reports an invalid test.
						if (!(entity instanceof Skeleton attacker) || !attacker.m_6084_()) {
							JujutsucraftaddonMod.LOGGER.error("A144 attacker missing");
							return;
						}
						// Health counters restart from the moment of the shot, so serverTrace
						// measures damage from this arrow only.
						hpBefore = player.m_21223_();
						hpAfter = hpBefore;
						hpLast = hpBefore;
						hpMin = hpBefore;
						healthDrop = false;
						attacker.m_6504_(player, 1.0F);
						// Finds the arrow the skeleton just made: the first AbstractArrow within 4
						// blocks of its box whose owner is that skeleton.
						AbstractArrow arrow = player.m_284548_()
								.m_6443_(AbstractArrow.class,
										attacker.m_20191_().m_82400_(4.0),
										candidate -> candidate.m_19749_() == attacker)
								.stream().findFirst().orElse(null);
						if (arrow == null) {
							JujutsucraftaddonMod.LOGGER.error("A144 Skeleton produced no arrow");
							return;
						}
						// The arrow is moved to x 0, z 18 and given the vector (0, 0, -1.4), so
						// every pass sends it toward the player the same way.
						arrow.m_6034_(0.0D, player.m_20188_(), 18.0D);
						arrow.m_20242_(true);
						arrow.m_20334_(0.0D, 0.0D, -1.4D);
						arrow.f_19864_ = true;
						arrowId = arrow.m_19879_();
						JujutsucraftaddonMod.LOGGER.info("A144 shot pass={} attacker={} arrow={} hp={} windowAge={}",
								pass, attackerId, arrowId, player.m_21223_(),
								player.m_284548_().m_46467_() - castTick);
					});
				}
				// From 71 to 135 ticks after the cast, each client tick checks the server for a
				// sheet owned by the player that has taken this arrow.
				if (age >= 71 && age <= 135) {
					server(mc, player -> {
						hpAfter = player.m_21223_();
						for (Entity entity : player.m_284548_().m_8583_()) {
							// The acceptedTick test keeps the first match only; begin resets it
							// for the next pass.
							if (entity instanceof UroSkySurfaceEntity sheet
									&& sheet.style() == 1
									&& sheet.ownerId() == player.m_19879_()
									&& sheet.contactEntityId() == arrowId
									&& acceptedTick == Long.MIN_VALUE) {
								acceptedTick = sheet.contactTick();
								Entity arrow = player.m_284548_().m_6815_(arrowId);
								if (GRASS_AIR) {
									// In the grass fixture the player stands two blocks above the
									// ground, so the sheet must sit exactly on fixtureGroundY and
									// 2.0 below the player, within 1e-4.
									double gap = player.m_20186_() - sheet.m_20186_();
									if (Math.abs(gap - 2.0D) > 1.0E-4D
											|| Math.abs(sheet.m_20186_() - fixtureGroundY) > 1.0E-4D) {
										throw new IllegalStateException(
												"R1 airborne ground anchor mismatch: " + gap);
									}
									JujutsucraftaddonMod.LOGGER.info(
											"A144R1 accepted pass={} ownerFootY={} anchorY={} gap={}",
											pass, player.m_20186_(), sheet.m_20186_(), gap);
								}
								JujutsucraftaddonMod.LOGGER.info(
										"A144 accepted pass={} tick={} hpBefore={} hpAfter={} arrow={} position={} velocity={} protects={} times={}/{}/{}",
										pass, acceptedTick, hpBefore, hpAfter, arrowId,
										arrow == null ? null : arrow.m_20182_(),
										arrow == null ? null : arrow.m_20184_(),
										arrow != null && UroTechniqueHelper.protects(arrow, player),
										sheet.foldBuildTicks(), sheet.foldVisualTicks(),
										sheet.foldTrailTicks());
							}
						}
					});
				}
				// At 160 ticks the session stops taking frames; its writer saves what is queued
				// and then sets complete, which stage 3 waits for.
				if (age >= 160) {
					session.close();
					stage = 3;
				}
				return;
			}
			if (stage == 3 && session.complete) {
				results.add("pass=" + pass + " folder=" + session.folder + " accepted=" + acceptedTick
						+ " hpBefore=" + hpBefore + " hpAfter=" + hpAfter + " frames="
						+ session.number + " drops=" + session.drops + " errors=" + session.errors
						+ " hpMin=" + hpMin + " healthDrop=" + healthDrop);
				JujutsucraftaddonMod.LOGGER.info("A144 {}", results.get(results.size() - 1));
				// A pass fails if the arrow was never accepted, if health ended lower than at the
				// shot, or if any drop was seen in between.
				if (acceptedTick == Long.MIN_VALUE || hpAfter < hpBefore || healthDrop) {
					finish(mc, "invalid projectile test");
					return;
				}
				if (GRASS_AIR && !grassMeshValidated) {
					finish(mc, "missing grass coverage validation");
					return;
				}
				// The grass run has passes 0 and 1; the default run also does pass 2.
				if (pass < (GRASS_AIR ? 1 : 2)) {
					pass++;
					camera = null;
					// Gives the view back to the player, clears the technique and removes the
					// cooldown effect, so begin can cast again after stage 4's 100-tick wait.
					mc.m_91118_(mc.f_91074_);
					server(mc, player -> {
						UroTechniqueHelper.clear(player);
						player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
						player.m_20256_(Vec3.f_82478_);
					});
					stage = 4;
					wait = 0;
					return;
				}
				// Last pass done: spawns a fixture arrow 3 up and 4 along +z from the player,
				// builds a fixture scene in contact with it, records both start positions and
				// gives the player a small x vector.
				stage = 5;
				wait = 0;
				server(mc, player -> {
					cleanupArrow = EntityType.f_20548_.m_20615_(player.m_284548_());
					if (cleanupArrow == null) throw new IllegalStateException("Cleanup fixture arrow missing");
					cleanupArrow.m_146884_(player.m_20182_().m_82520_(0.0D, 3.0D, 4.0D));
					cleanupArrow.m_20242_(true);
					player.m_284548_().m_7967_(cleanupArrow);
					cleanupScene = fixtureScene(player);
					cleanupAnchor = cleanupScene.m_20182_();
					cleanupOwnerStart = player.m_20182_();
					player.m_20334_(0.06D, 0.0D, 0.0D);
					player.f_19864_ = true;
				});
				return;
			}
			// After 8 ticks the scene must be exactly where it started while the player moved at
			// least 0.05; then the technique value is set to 0 for the next check.
			if (stage == 5 && ++wait >= 8) {
				stage = 6;
				wait = 0;
				server(mc, player -> {
					boolean frozen = cleanupScene.m_20182_().equals(cleanupAnchor);
					if (!frozen || player.m_20182_().m_82554_(cleanupOwnerStart) < 0.05D)
						throw new IllegalStateException("Anchor freeze fixture failed");
					JujutsucraftaddonMod.LOGGER.info(
							"A144 cleanup frozenAnchor={} ownerMoved={} afterContact=true",
							frozen, player.m_20182_().m_82554_(cleanupOwnerStart));
					player.m_20256_(Vec3.f_82478_);
					player.f_19864_ = true;
					CtRadialService.variables(player).PlayerCurseTechnique = 0.0D;
				});
				return;
			}
			// After the technique change the fixture scene must be removed; the value 38 is put
			// back and a new fixture gets a 40-tick NEUTRALIZATION effect.
			if (stage == 6 && ++wait >= 8) {
				stage = 7;
				wait = 0;
				server(mc, player -> {
					if (!cleanupScene.m_213877_()) throw new IllegalStateException("CT switch tail leak");
					JujutsucraftaddonMod.LOGGER.info("A144 cleanup ctSwitch=true afterContact=true");
					CtRadialService.variables(player).PlayerCurseTechnique = 38.0D;
					cleanupScene = fixtureScene(player);
					player.m_7292_(new MobEffectInstance(
							JujutsucraftModMobEffects.NEUTRALIZATION.get(), 40, 0, false, false));
				});
				return;
			}
			// The neutralized scene must be removed; then a new fixture must be removed by
			// clearAll, and the grass run also removes one as UNLOADED_TO_CHUNK to test tracking.
			if (stage == 7 && ++wait >= 8) {
				stage = 8;
				wait = 0;
				server(mc, player -> {
					if (!cleanupScene.m_213877_()) throw new IllegalStateException("Neutralization tail leak");
					JujutsucraftaddonMod.LOGGER.info("A144 cleanup neutralization=true afterContact=true");
					player.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
					cleanupScene = fixtureScene(player);
					UroTechniqueHelper.clearAll();
					if (!cleanupScene.m_213877_()) throw new IllegalStateException("ClearAll tail leak");
					JujutsucraftaddonMod.LOGGER.info("A144 cleanup clearAll=true afterContact=true");
					if (GRASS_AIR) {
						cleanupScene = fixtureScene(player);
						cleanupScene.m_142467_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
						JujutsucraftaddonMod.LOGGER.info(
								"A144R1 unload fixture removed={} tracked={}",
								cleanupScene.m_213877_(),
								UroSkySurfaceEntity.trackedFoldScenes());
					}
					// The fixture arrow is discarded last, because every fixtureScene call above
					// uses it as the contact.
					cleanupArrow.m_146870_();
					cleanupComplete = true;
				});
				return;
			}
			// Eight ticks later, the grass run also requires no tracked fold scenes to remain
			// before the run ends as complete.
			if (stage == 8 && cleanupComplete && ++wait >= 8) {
				if (GRASS_AIR && UroSkySurfaceEntity.trackedFoldScenes() != 0) {
					throw new IllegalStateException("R1 unload scene reference leaked");
				}
				if (GRASS_AIR) {
					JujutsucraftaddonMod.LOGGER.info("A144R1 unload cleanup=true tracked=0");
				}
				JujutsucraftaddonMod.LOGGER.info("A144 cleanup clientCaches={}",
						UroFoldWorldMesh.cachedScenes());
				finish(mc, "complete");
				return;
			}
			// Pass gap: 100 ticks after the reset in stage 3, the next pass begins.
			if (stage == 4 && ++wait >= 100) begin(mc);
		} catch (RuntimeException | IOException error) {
			JujutsucraftaddonMod.LOGGER.error("A144 Fold capture failed", error);
			finish(mc, error.toString());
		}
	}

	/**
	 * Builds a Fold scene from the player's eye position and look vector with 3.0 and 2.5 and a
	 * time 43 ticks ahead, then marks contact with the fixture arrow at tick value 5; the stage 5
	 * to 8 checks only look at whether it moves or is removed.
	 */
	private static UroSkySurfaceEntity fixtureScene(ServerPlayer player) {
		UroSkySurfaceEntity scene = UroSkySurfaceEntity.createFold(player, player.m_146892_(),
				player.m_20154_(), 3.0D, 2.5D, player.m_284548_().m_46467_() + 43L, 0);
		scene.contact(cleanupArrow, cleanupArrow.m_20182_(), 5);
		return scene;
	}

	@SubscribeEvent
	public static void serverTrace(TickEvent.LevelTickEvent event) {
		if (!ENABLED || finished || event.phase != TickEvent.Phase.END || stage != 2
				|| arrowId < 0 || !(event.level instanceof ServerLevel level)) {
			return;
		}
		// Health is tracked every server tick, not only in the 71 to 135 window, so a short hit
		// and heal is still caught.
		for (ServerPlayer owner : level.m_6907_()) {
			float hp = owner.m_21223_();
			// A fall of more than 1e-5 below the previous tick latches healthDrop.
			healthDrop |= hp < hpLast - 1.0E-5F;
			hpMin = Math.min(hpMin, hp);
			hpLast = hp;
		}
		Entity arrow = level.m_6815_(arrowId);
		if (arrow == null) return;
		UroSkySurfaceEntity scene = null;
		// Only the first style-1 scene whose contact is this arrow is used.
		for (Entity entity : level.m_8583_()) {
			if (entity instanceof UroSkySurfaceEntity candidate
					&& candidate.style() == 1
					&& candidate.contactEntityId() == arrowId) {
				scene = candidate;
				break;
			}
		}
		if (scene == null) return;
		long age = level.m_46467_() - scene.contactTick();
		// Rows are written only for the contact tick and the 10 ticks after it.
		if (age < 0 || age > 10) return;
		Entity owner = level.m_6815_(scene.ownerId());
		Vec3 v = arrow.m_20184_();
		// Columns follow the trajectory.csv header written in finish: pass, tick, contact, age,
		// position, vector, its length, protects and the arrow flag.
		String row = String.format(Locale.ROOT,
				"%d,%d,%d,%d,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%s,%s",
				pass, level.m_46467_(), scene.contactTick(), age, arrow.m_20185_(), arrow.m_20186_(),
				arrow.m_20189_(), v.f_82479_, v.f_82480_, v.f_82481_, v.m_82553_(),
				owner != null && UroTechniqueHelper.protects(arrow, owner),
				arrow.f_19794_);
		trajectory.add(row);
		JujutsucraftaddonMod.LOGGER.info("A144 live trajectory {}", row);
	}

	/**
	 * Resets per-pass state, sets the camera for the pass, opens a new capture folder and casts on
	 * the server; stage 2 then waits for castTick from that task.
	 */
	private static void begin(Minecraft mc) throws IOException {
		grassMeshValidated = false;
		shot = false;
		readyFrame = false;
		acceptedTick = Long.MIN_VALUE;
		arrowId = -1;
		castTick = Long.MIN_VALUE;
		snapshotScene = null;
		snapshotsStarted = false;
		snapshotsComplete = false;
		snapshotIndex = 0;
		snapshotWarmFrames = 0;
		mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		// Later passes are first person from the player: pass 1 pitch 70 (ego_down), pass 2 pitch
		// 0 (ego_horizon); the copy keeps the previous value equal.
		if (pass > 0) {
			mc.f_91074_.m_146926_(pass == 1 ? 70.0F : 0.0F);
			mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
		}
		if (pass == 0) {
			// Pass 0 views through an armor stand that this code never adds to the level, used
			// only as the view entity.
			camera = new ArmorStand(mc.f_91073_, 10.0, 68.0, 8.0);
			frameSide(mc);
			mc.m_91118_(camera);
		}
		session = new Session(mc.f_91069_.toPath().resolve("jjkur_captures")
				.resolve("fold_" + WORLD + "_" + (pass == 0 ? "side" : pass == 1 ? "ego_down" : "ego_horizon")));
		// Stage 2 is set before the cast task runs; the stage 2 branch does nothing until castTick
		// arrives.
		stage = 2;
		server(mc, player -> {
			// Technique values and the addon flag are set and synced before the key procedure
			// runs, so the cast sees them.
			JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
			vars.PlayerCurseTechnique = 38.0D;
			vars.SecondTechnique = false;
			vars.PlayerCursePower = 10_000.0D;
			vars.PlayerSelectCurseTechnique = 30.0D;
			vars.PassiveTechnique = false;
			vars.PhysicalAttack = false;
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
					.ifPresent(addon -> {
						addon.InfusedDomain = true;
						addon.syncPlayerVariables(player);
					});
			vars.syncPlayerVariables(player);
			// hpAfter starts equal to hpBefore, so the health test in stage 3 cannot fail from a
			// stale value.
			hpBefore = player.m_21223_();
			hpAfter = hpBefore;
			KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(),
					player.m_20186_(), player.m_20189_(), player);
			castTick = player.m_284548_().m_46467_();
			JujutsucraftaddonMod.LOGGER.info("A144 cast pass={} tick={} hp={} attacker={}",
					pass, castTick, hpBefore, attackerId);
		});
	}

	/**
	 * Once the contact is old enough, opens a pausing screen and pins the client level time to the
	 * next requested snapshot tick so that each captured frame shows that tick.
	 */
	@SubscribeEvent
	public static void poseSnapshot(TickEvent.RenderTickEvent event) {
		// Runs at the start of each render tick, only in snapshot mode.
		if (!ENABLED || !POSE_SNAPSHOTS || finished || event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Hides the window once and keeps it hidden for the rest of the run.
		if (!windowHidden) {
			GLFW.glfwHideWindow(mc.m_91268_().m_85439_());
			windowHidden = true;
		}
		if (stage != 2 || snapshotsComplete) return;
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		if (!snapshotsStarted) {
			snapshotScene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
					mc.f_91074_.m_20191_().m_82400_(64.0),
					scene -> scene.style() == 1
							&& scene.ownerId() == mc.f_91074_.m_19879_()
							&& scene.contactEntityId() == arrowId)
					.stream().findFirst().orElse(null);
			if (snapshotScene == null || snapshotScene.contactTick() == Long.MIN_VALUE) {
				return;
			}
			// Paused sampling starts only 6 client ticks after contact, once live frames have
			// covered the start.
			if (mc.f_91073_.m_46467_() - snapshotScene.contactTick() < 6) return;
			savedClientTick = mc.f_91073_.m_46467_();
			previousScreen = mc.f_91080_;
			snapshotsStarted = true;
			// The opened screen reports true and draws nothing, so the world is rendered unchanged
			// below it.
			mc.m_91152_(new Screen(Component.m_237119_()) {
				@Override
				public boolean m_7043_() {
					return true;
				}

				@Override
				public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
				}
			});
			JujutsucraftaddonMod.LOGGER.info(
					"A144 dev-only paused snapshots pass={} contact={} firstClientAge={}",
					pass, snapshotScene.contactTick(), savedClientTick - snapshotScene.contactTick());
		}
		// Every render tick sets the client time to the pending sample and runs the animation tick
		// once, so the frame captured later shows that exact tick.
		mc.f_91073_.m_104637_(snapshotScene.contactTick() + SNAPSHOT_TICKS[snapshotIndex]);
		UroSkyAnimation.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	/**
	 * Puts back the saved client time and screen once; finish also calls it, so a run that ends
	 * mid-sampling does not stay paused.
	 */
	private static void resumeSnapshots(Minecraft mc) {
		if (!snapshotsStarted || snapshotsComplete) return;
		if (mc.f_91073_ != null) mc.f_91073_.m_104637_(savedClientTick);
		mc.m_91152_(previousScreen);
		snapshotsComplete = true;
	}

	/**
	 * Places the side camera 8.5 along +x, 8 up and 8.5 along -z from the sheet, or from the
	 * player before any sheet exists, and aims it at that point.
	 */
	private static void frameSide(Minecraft mc) {
		if (camera == null) return;
		UroSkySurfaceEntity sheet = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
				mc.f_91074_.m_20191_().m_82400_(64.0),
				scene -> scene.style() == 1)
				.stream().findFirst().orElse(null);
		Vec3 center = sheet == null ? mc.f_91074_.m_20182_() : sheet.m_20182_();
		Vec3 position = center.m_82520_(8.5, 8.0, -8.5);
		camera.m_146884_(position);
		// The extra position, yaw and pitch fields get the same values as the pose, so no copy is
		// left behind.
		camera.f_19854_ = position.f_82479_;
		camera.f_19855_ = position.f_82480_;
		camera.f_19856_ = position.f_82481_;
		Vec3 aim = center.m_82546_(camera.m_146892_());
		// Yaw is atan2(-dx, dz); with aim about (-8.5, -8 minus the eye height, 8.5) it gives
		// atan2(8.5, 8.5) = 45 degrees, and pitch is positive, looking down over a horizontal
		// 12.02.
		float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
		float pitch = (float) Math.toDegrees(Math.atan2(-aim.f_82480_,
				Math.hypot(aim.f_82479_, aim.f_82481_)));
		camera.m_146922_(yaw);
		camera.f_19859_ = yaw;
		camera.m_5616_(yaw);
		camera.f_20886_ = yaw;
		camera.m_146926_(pitch);
		camera.f_19860_ = pitch;
	}

	@SubscribeEvent
	public static void frame(RenderGuiEvent.Pre event) {
		// Captures only during a pass, after the cast tick is known.
		if (!ENABLED || finished || stage != 2 || session == null || castTick == Long.MIN_VALUE)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		// In sampling, two frames are skipped after each time change and the third is captured.
		if (POSE_SNAPSHOTS && snapshotsStarted && !snapshotsComplete) {
			if (++snapshotWarmFrames < 3) return;
		}
		long castAge = mc.f_91073_.m_46467_() - castTick;
		// Before 50 ticks nothing is saved; from 50 to 77 one ready frame is saved; from 78 every
		// GUI frame is saved.
		if (castAge < 78) {
			if (castAge < 50 || readyFrame) return;
			readyFrame = true;
		}
		UroSkySurfaceEntity sheet = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
				mc.f_91074_.m_20191_().m_82400_(64.0),
				scene -> scene.style() == 1)
				.stream().findFirst().orElse(null);
		// Partial tick is added so age has sub-tick precision; multiplying by 50 gives
		// milliseconds at 20 ticks per second.
		double now = mc.f_91073_.m_46467_() + mc.m_91296_();
		// With no sheet, age counts from the cast before acceptance (READY) and from acceptance
		// after it (END).
		double age = sheet == null ? acceptedTick == Long.MIN_VALUE ? now - castTick : now - acceptedTick
				: now - sheet.contactTick();
		String phase = sheet == null ? acceptedTick == Long.MIN_VALUE ? "READY" : "END"
				: UroFoldPoseTimeline.phase(age, sheet.foldGripTicks(), sheet.foldSwingTicks(),
						sheet.foldHoldTicks(), sheet.foldReturnTicks());
		// Vortex time starts when the grip part of the pose ends; negative means no vortex yet.
		double vortexAge = sheet == null ? -1.0D : age - sheet.foldGripTicks();
		// Grass run: 4 ticks into the vortex the mesh must have at least 20 decorated cells, and
		// its source area must match a regular polygon.
		if (GRASS_AIR && !grassMeshValidated && sheet != null && vortexAge >= 4.0D) {
			int decorated = UroFoldWorldMesh.decoratedCells(sheet);
			int cells = UroFoldWorldMesh.coveredCells(sheet);
			double area = UroFoldWorldMesh.sourceArea(sheet);
			int rim = (int) Math.round(sheet.foldGroundValue("rim_segments"));
			double radius = sheet.effectRadius();
			// Area of a regular polygon with rim sides and circumradius radius: 0.5 * n * r * r *
			// sin(2 pi / n); for n = 4 and r = 2 that is 0.5 * 4 * 4 * 1 = 8.
			double expected = 0.5D * rim * radius * radius
					* Math.sin(2.0D * Math.PI / rim);
			if (decorated < 20 || Math.abs(area - expected) > 1.0E-5D) {
				throw new IllegalStateException("R1 plant holes: decorated=" + decorated
						+ " area=" + area + " expected=" + expected);
			}
			grassMeshValidated = true;
			JujutsucraftaddonMod.LOGGER.info(
					"A144R1 mesh pass={} cells={} decorated={} sourceArea={} expectedArea={} triangles={} anchorY={}",
					pass, cells, decorated, area, expected, UroFoldWorldMesh.triangleCount(sheet),
					sheet.m_20186_());
		}
		// NONE before the vortex, BUILD during foldBuildTicks, PEAK until strong_ticks, then FADE.
		String vortex = sheet == null ? "NONE"
				: vortexAge < 0.0D ? "NONE"
				: vortexAge < sheet.foldBuildTicks() ? "BUILD"
				: vortexAge < sheet.foldGroundValue("strong_ticks") ? "PEAK" : "FADE";
		double clip = sheet == null ? -1.0D
				: UroSkyAnimation.clipTick(sheet, mc.m_91296_());
		Entity arrow = mc.f_91073_.m_6815_(arrowId);
		// The strokes column is always 0 here; the column order follows the frames.csv header in
		// Session.
		String row = String.format(Locale.ROOT,
				"%d,%d,%.3f,%s,%.3f,%.3f,%d,%.5f,%.5f,%.5f,%d,%s,%.3f,%s",
				mc.f_91073_.m_46467_(), sheet == null ? acceptedTick : sheet.contactTick(), age * 50.0D,
				phase, hpBefore, mc.f_91074_.m_21223_(), arrowId, arrow == null ? 0.0D : arrow.m_20185_(),
				arrow == null ? 0.0D : arrow.m_20186_(), arrow == null ? 0.0D : arrow.m_20189_(),
				0, vortex, clip, UroSkyAnimation.firstPersonScene(mc.f_91074_) != null);
		long readbackStart = System.nanoTime();
		// The readback is timed, and its duration is added to the row with the frame kind,
		// triangle count and cache count.
		NativeImage full = Screenshot.m_92279_(mc.m_91385_());
		row += "," + (snapshotsStarted && !snapshotsComplete ? "PAUSED_SAMPLE" : "LIVE") + ","
				+ (sheet == null ? 0 : UroFoldWorldMesh.triangleCount(sheet)) + ","
				+ UroFoldWorldMesh.cachedScenes() + ","
				+ System.nanoTime() + "," + (System.nanoTime() - readbackStart) / 1_000_000.0D;
		JujutsucraftaddonMod.LOGGER.debug("A144 frame pass={} phase={} ageMs={} readbackMs={}",
				pass, phase, age * 50.0D, (System.nanoTime() - readbackStart) / 1_000_000.0D);
		// A half-size image is filled from the readback; the session owns it once offer returns,
		// it is closed here if offer throws, and the full image is always closed.
		try {
			NativeImage half = new NativeImage(Math.max(1, full.m_84982_() / 2),
					Math.max(1, full.m_85084_() / 2), false);
			try {
				full.m_85034_(0, 0, full.m_84982_(), full.m_85084_(), half);
				session.offer(half, row);
			} catch (RuntimeException error) {
				half.close();
				throw error;
			}
		} finally {
			full.close();
		}
		// Each saved sample advances to the next entry; after the ninth, resumeSnapshots restores
		// time and screen.
		if (POSE_SNAPSHOTS && snapshotsStarted && !snapshotsComplete) {
			JujutsucraftaddonMod.LOGGER.info("A144 snapshot pass={} frame={} requestedTick={} actualMs={} phase={}",
					pass, session.number - 1, SNAPSHOT_TICKS[snapshotIndex], age * 50.0D, phase);
			snapshotWarmFrames = 0;
			if (++snapshotIndex >= SNAPSHOT_TICKS.length) resumeSnapshots(mc);
		}
	}

	/**
	 * Runs the action later on the integrated server thread, for the first listed player only, and
	 * does nothing when there are no players. Exceptions thrown there end the run through finish
	 * on the client thread.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
		// The lambda runs on the server thread; the stream yields the first player in list order.
		mc.m_91092_().execute(() -> {
			try {
				mc.m_91092_().m_6846_().m_11314_().stream().findFirst().ifPresent(action);
			} catch (RuntimeException error) {
				JujutsucraftaddonMod.LOGGER.error("A144 Fold server task failed", error);
				mc.execute(() -> finish(mc, error.toString()));
			}
		});
	}

	private static void finish(Minecraft mc, String status) {
		// Safe to call more than once; only the first call does the shutdown and writes files.
		if (finished) return;
		finished = true;
		resumeSnapshots(mc);
		// Closing lets the writer save pending frames and frames.csv on its own thread; nothing
		// here waits for it.
		if (session != null) session.close();
		mc.f_91066_.f_92126_ = originalPauseOnLostFocus;
		if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
		try {
			// Both result files go to the parent of the directory that holds jjkur_captures, with
			// results.csv-style lines joined by newlines.
			Path done = mc.f_91069_.toPath().toAbsolutePath().normalize().getParent()
					.resolve("autocapture_done.txt");
			Files.createDirectories(done.getParent());
			Files.writeString(done.getParent().resolve("trajectory.csv"),
					"pass,tick,contact,age,x,y,z,vx,vy,vz,speed,protected,noPhysics\n"
							+ String.join("\n", trajectory) + "\n",
					StandardCharsets.UTF_8);
			Files.writeString(done, "status=" + status + "\n"
					+ String.join("\n", results) + "\n", StandardCharsets.UTF_8);
		} catch (IOException error) {
			JujutsucraftaddonMod.LOGGER.error("A144 completion output failed", error);
		}
		// Runs last, after both files are written or the write failure is logged.
		mc.m_91395_();
	}

	/**
	 * One queued screenshot: its id becomes the PNG name and the first column of its CSV row.
	 */
	private record Frame(int id, NativeImage image, String row) {
	}

	/**
	 * Bounded frame queue with a writer thread for one pass; offer and close are called on the
	 * client thread, write runs on its own thread, and shared fields are guarded by the instance
	 * lock.
	 */
	private static final class Session {
		/**
		 * Caps pending frames by count and by 4 bytes per pixel; a 640 by 360 image is 921,600
		 * bytes, so 64 of them stay well under 192 MiB and the count limit is reached first.
		 */
		private static final int MAX_FRAMES = 64;
		private static final long MAX_BYTES = 192L * 1024L * 1024L;

		final Path folder;
		final ArrayDeque<Frame> queue = new ArrayDeque<>();
		final List<String> rows = new ArrayList<>();
		volatile boolean complete;
		volatile int drops;
		volatile int errors;
		int number;
		int outstanding;
		long bytes;
		boolean closed;

		/**
		 * Starts a daemon writer right away, so a stuck write cannot keep the game process alive.
		 */
		Session(Path folder) throws IOException {
			this.folder = folder;
			Files.createDirectories(folder);
			Thread writer = new Thread(this::write, "JJKUR-Fold-capture");
			writer.setDaemon(true);
			writer.start();
		}

		synchronized void offer(NativeImage image, String row) {
			long size = (long) image.m_84982_() * image.m_85084_() * 4L;
			// Ids are taken even for dropped frames, so gaps in the PNG names match DROP rows.
			int id = number++;
			// A closed session or a full queue drops the frame: the image is closed here and only
			// a CSV row is kept.
			if (closed || outstanding >= MAX_FRAMES || bytes + size > MAX_BYTES) {
				image.close();
				drops++;
				rows.add(id + "," + row + ",DROP," + drops);
				return;
			}
			queue.addLast(new Frame(id, image, row));
			bytes += size;
			outstanding++;
			notifyAll();
		}

		synchronized void close() {
			closed = true;
			notifyAll();
		}

		/**
		 * Takes frames under the lock, writes each PNG outside it so offer is not blocked, then
		 * updates the counters and row under the lock again.
		 */
		private void write() {
			try {
				while (true) {
					Frame frame;
					String status;
					synchronized (this) {
						while (queue.isEmpty() && !closed) wait();
						// Leaves only once closed and drained, so frames offered before close are
						// still written.
						if (queue.isEmpty() && closed) break;
						frame = queue.removeFirst();
						status = "OK";
					}
					try {
						frame.image.m_85066_(folder.resolve(String.format(Locale.ROOT, "f_%05d.png", frame.id)));
					} catch (IOException error) {
						errors++;
						status = "ERROR";
					} finally {
						frame.image.close();
					}
					synchronized (this) {
						bytes -= (long) frame.image.m_84982_() * frame.image.m_85084_() * 4L;
						outstanding--;
						rows.add(frame.id + "," + frame.row + "," + status + "," + drops);
					}
				}
				// Rows are added in write order, with drops mixed in, so they are sorted by their
				// leading id before frames.csv is saved.
				synchronized (this) {
					rows.sort(Comparator.comparingInt(row -> Integer.parseInt(row.substring(
							0, row.indexOf(',')))));
					Files.writeString(folder.resolve("frames.csv"),
							"frame,tick,contactTick,ms,phase,hpBefore,hpClient,arrow,x,y,z,strokes,vortex,clipTick,palActive,kind,triangles,caches,nanoTime,readbackMs,status,drops\n"
									+ String.join("\n", rows) + "\n",
							StandardCharsets.UTF_8);
				}
			} catch (InterruptedException error) {
				Thread.currentThread().interrupt();
				errors++;
			} catch (IOException error) {
				errors++;
			} finally {
				// Any frames left after an error are closed, and complete is always set so stage 3
				// can go on.
				synchronized (this) {
					while (!queue.isEmpty()) queue.removeFirst().image.close();
				}
				complete = true;
			}
		}
	}
}

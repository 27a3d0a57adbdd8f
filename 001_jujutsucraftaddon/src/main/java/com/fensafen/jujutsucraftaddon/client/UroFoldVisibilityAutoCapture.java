/*
 * Runs a scripted client-side capture. On the first client tick it configures the client and
 * creates a new world, and a stage counter then steps through fixture setup, four casting cases, a
 * forced-fallback frame and cleanup checks. Server-side steps are posted through server(), which
 * runs them on the integrated server thread against its first player, so fields written there are
 * volatile. Each case streams halved screenshots and CSV rows through a Session, pauses on five
 * posed snapshots, and compares framebuffer contents in onWorldPass. finish() records a status,
 * and completeWhenWritten() waits for every Session to drain before writing the summary files.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldWorldMesh;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseTimeline;
import com.fensafen.jujutsucraftaddon.util.UroFoldSpaceMath;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

/// Client-only fold visibility capture in a fresh world. Runs only when
/// jjkur.a145capture is set, jjkur.a146capture is not set and
/// jjkur.autocapture is "uro:fold". PNG encoding and file I/O happen on one
/// bounded worker thread.
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroFoldVisibilityAutoCapture {
	/**
	 * Evaluated once when the class loads, so the system properties must already be set by then.
	 * When false, every handler and onWorldPass return at once.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("jjkur.a145capture")
			&& !Boolean.getBoolean("jjkur.a146capture")
			&& "uro:fold".equals(System.getProperty("jjkur.autocapture", ""));
	/**
	 * Ticks after the contact tick that poseSnapshot pins the client clock to, taken in array
	 * order. The stage 3 check requires exactly this many samples per case.
	 */
	private static final int[] SNAPSHOT_TICKS = {4, 7, 15, 23, 36};
	/**
	 * Indexed by pass 0..3. Even passes use the side camera and odd passes the player's own view;
	 * passes 0 and 1 run on grass at x=0, passes 2 and 3 on concrete at x=96 (see centerX).
	 */
	private static final String[] CASE_NAMES = {
			"grass_side", "grass_ego", "concrete_side", "concrete_ego"
	};
	/**
	 * The millisecond timestamp taken at class load makes the world folder name differ between
	 * launches.
	 */
	private static final String WORLD =
			"a145_visibility_" + System.currentTimeMillis();
	/**
	 * One daemon worker, so queued image writes run in submission order and never keep the JVM
	 * alive. It is shut down only after every Session has completed.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "JJKUR-A145-image-writer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Every Session ever created, including the fallback one. finish() closes all of them and
	 * completeWhenWritten() waits on all of them.
	 */
	private static final List<Session> sessions = new ArrayList<>();
	/**
	 * One summary line per finished case, written to autocapture_done.txt.
	 */
	private static final List<String> results = new ArrayList<>();
	/**
	 * Rows are appended by serverTrace on the server thread and joined on the client thread at the
	 * end, so the queue must tolerate both threads.
	 */
	private static final ConcurrentLinkedQueue<String> trajectory = new ConcurrentLinkedQueue<>();
	/**
	 * One JsonObject per case that begin() started, in pass order.
	 */
	private static final JsonArray evidenceCases = new JsonArray();

	/**
	 * Stage values: 0 waits to build the fixture, 1 waits before the first cast, 2 runs a case, 3
	 * waits for its Session to drain, 4 pauses between cases, 5 waits for the fallback frame, 9
	 * leaves the fallback view, 6, 7 and 8 run the cleanup checks.
	 */
	private static int stage;
	/**
	 * Per-stage tick or frame counter. Every stage transition resets it to 0.
	 */
	private static int wait;
	private static int pass;
	/**
	 * Index into SNAPSHOT_TICKS of the sample being taken. snapshotWarmFrames counts GUI frames
	 * rendered for the current paused frame.
	 */
	private static int snapshotIndex;
	private static int snapshotWarmFrames;
	private static int fallbackFrames;
	/**
	 * Zero until the first END tick runs the one-time client and world setup.
	 */
	private static long started;
	/**
	 * Real client game time at the moment the pause began. resumeSnapshots puts the clock back to
	 * it.
	 */
	private static long savedClientTick;
	/**
	 * Server game time of the cast, or Long.MIN_VALUE before it is set. Stage 2 does nothing until
	 * the server action in begin() writes it.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	/**
	 * Contact tick of the first scene that registered the arrow. It is set only once per case,
	 * while it is still Long.MIN_VALUE.
	 */
	private static volatile long acceptedTick = Long.MIN_VALUE;
	/**
	 * Heightmap Y at column 0,0. The player, the Skeleton and the camera are all placed relative
	 * to it, and the concrete floor sits one below it.
	 */
	private static volatile double fixtureGroundY;
	private static volatile int attackerId = -1;
	private static volatile int arrowId = -1;
	private static volatile boolean prepared;
	/**
	 * Health tracking during flight. serverTrace sets healthDrop on any decrease from hpLast and
	 * lowers hpMin; begin() and the shot step reset the baseline.
	 */
	private static volatile boolean healthDrop;
	private static volatile boolean cleanupComplete;
	private static volatile boolean bendObserved;
	private static volatile float hpBefore;
	private static volatile float hpAfter;
	private static volatile float hpLast;
	private static volatile float hpMin;
	/**
	 * Guards the single shot per case.
	 */
	private static boolean shot;
	private static boolean finished;
	private static boolean readyFrame;
	private static boolean snapshotsStarted;
	private static boolean snapshotsComplete;
	/**
	 * True when the next paused frame is the control frame for the current tick. False means the
	 * sample frame, which also needs onWorldPass to capture.
	 */
	private static boolean snapshotControl;
	/**
	 * Set by onWorldPass once the current sample's before, after and mask images are queued.
	 */
	private static boolean worldCaptured;
	private static boolean originalPauseOnLostFocus;
	/**
	 * Set by frame() when the forced-fallback screenshot is queued. Stage 5 cannot exit without
	 * it.
	 */
	private static boolean fallbackObserved;
	/**
	 * Non-null once finish() has run. After that, tick only polls completeWhenWritten.
	 */
	private static String finalStatus;
	/**
	 * A standalone ArmorStand used only as the side-view camera entity. Null means the player's
	 * own view, and frameSide then does nothing.
	 */
	private static ArmorStand camera;
	private static Session session;
	private static Session fallbackSession;
	private static UroSkySurfaceEntity snapshotScene;
	private static Screen previousScreen;
	private static JsonObject caseEvidence;
	private static JsonObject sampleEvidence;
	/**
	 * Cleanup fixture state. The scene is rebuilt by fixtureScene for each check, and the anchor
	 * and owner start let stage 9 test that the scene stayed put while the owner moved.
	 */
	private static volatile UroSkySurfaceEntity cleanupScene;
	private static volatile Entity cleanupArrow;
	private static volatile Vec3 cleanupAnchor;
	private static volatile Vec3 cleanupOwnerStart;

	private UroFoldVisibilityAutoCapture() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// All work happens in the END phase, after the client tick has run.
		if (!ENABLED || finished || event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			if (started == 0L) {
				started = System.currentTimeMillis();
				originalPauseOnLostFocus = mc.f_91066_.f_92126_;
				// Turns off pausing on lost focus so the window keeps ticking while unfocused.
				// finish() restores the saved value.
				mc.f_91066_.f_92126_ = false;
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.f_91066_.m_232035_().m_231514_(30);
				mc.m_91268_().m_166447_(1280, 720);
				// The run requires a window that was created hidden. A visible one throws, and the
				// catch turns that into finish().
				if (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(),
						GLFW.GLFW_VISIBLE) != GLFW.GLFW_FALSE) {
					throw new IllegalStateException(
							"A145 window must be hidden at creation");
				}
				JujutsucraftaddonMod.LOGGER.info(
						"A145 client pid={} hidden=true master={} maxHeapMiB={} fps=30",
						ProcessHandle.current().pid(),
						mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_(),
						Runtime.getRuntime().maxMemory() / 1048576L);
				// Each listed class must come from a code source whose path contains the isolated
				// build folder. Any other location aborts the run before the world is created.
				for (Class<?> source : new Class<?>[] {
						UroFoldVisibilityAutoCapture.class,
						UroTechniqueHelper.class,
						UroSkySurfaceEntity.class,
						UroSkyAnimation.class,
						UroFoldSpaceMath.class,
						UroFoldSpaceDistortionEffect.class,
						ValueRegistry.class,
						JujutsucraftaddonMod.class
				}) {
					String location = source.getProtectionDomain().getCodeSource()
							.getLocation().toExternalForm().replace('\\', '/');
					if (!location.contains("/uro-anime/a145/isolated-build/")) {
						throw new IllegalStateException(
								"A145 mixed runtime source: " + source.getName()
										+ " " + location);
					}
					JujutsucraftaddonMod.LOGGER.info(
							"A145 isolated source {} {}", source.getName(), location);
				}
				LevelSettings settings = new LevelSettings("A145 Fold Visibility",
						GameType.SURVIVAL, false, Difficulty.NORMAL, true,
						new GameRules(), WorldDataConfiguration.f_244649_);
				// Fixed seed 14259 gives the same terrain every run, which fixtureGroundY and the
				// block fixtures rely on.
				mc.m_231466_().m_233157_(WORLD, settings,
						new WorldOptions(14259L, false, false),
						access -> access.m_175515_(Registries.f_256729_)
								.m_246971_(WorldPresets.f_226438_)
								.m_203334_().m_247748_());
			}
			if (finalStatus != null) {
				completeWhenWritten(mc);
				return;
			}
			// Hard timeout of 900,000 ms (15 minutes), measured from the first tick and reported
			// with the current stage.
			if (System.currentTimeMillis() - started > 900_000L) {
				finish(mc, "timeout stage=" + stage);
				return;
			}
			// Nothing after this point can run until the client world, the player and the
			// integrated server all exist.
			if (mc.f_91073_ == null || mc.f_91074_ == null
					|| mc.m_91092_() == null) return;

			// Stage 0 waits 40 ticks after the world is ready, then sends these command strings
			// through the player's connection before building the fixture on the server.
			if (stage == 0 && ++wait >= 40) {
				mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
				mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
				mc.f_91074_.f_108617_.m_246623_("time set noon");
				mc.f_91074_.f_108617_.m_246623_("weather clear");
				mc.f_91074_.f_108617_.m_246623_(
						"advancement grant @s only jujutsucraftaddon:extension_technique");
				// Runs on the server thread. It sets the mod's map and gamerule switches, reads
				// the ground height, builds both surfaces and spawns the first Skeleton. prepared
				// is set last so stage 1 never starts early.
				server(mc, player -> {
					JujutsucraftModVariables.MapVariables map =
							JujutsucraftModVariables.MapVariables.get(
									player.m_284548_());
					map.config_doVanillaMobSpawning = true;
					map.syncData(player.m_284548_());
					player.m_284548_().m_46469_().m_46170_(
							JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)
							.m_46246_(false, player.m_284548_().m_7654_());
					player.m_20242_(true);
					player.m_284548_().m_6325_(0, 0);
					fixtureGroundY = player.m_284548_().m_6924_(
							Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
					decoratePrivateGrass(player);
					buildPrivateConcrete(player);
					positionFixture(player, 0.0D);
					prepared = true;
					JujutsucraftaddonMod.LOGGER.info(
							"A145 private fresh flat grass groundY={} native=true trees=2 arrowLaneX=0 concreteX=96",
							fixtureGroundY);
				});
				stage = 1;
				wait = 0;
				return;
			}
			// 400 more ticks pass after the fixture is ready before the first cast.
			if (stage == 1 && prepared && ++wait >= 400) {
				begin(mc);
				return;
			}
			if (stage == 2 && castTick != Long.MIN_VALUE) {
				// Age is the client world time minus the server's cast tick. Both come from the
				// same integrated world clock.
				long age = mc.f_91073_.m_46467_() - castTick;
				// Side-view passes re-aim the camera every tick.
				if ((pass & 1) == 0) frameSide(mc);
				// The shot happens once, at age 70. serverTrace starts tracing only after arrowId
				// is set here.
				if (age >= 70L && !shot) {
					shot = true;
					server(mc, player -> {
						Entity entity =
								player.m_284548_().m_6815_(attackerId);
						if (!(entity instanceof Skeleton attacker)
								|| !attacker.m_6084_()) {
							throw new IllegalStateException(
									"A145 attacker missing");
						}
						// The health baseline is reset just before the shot, so healthDrop and
						// hpMin only reflect the arrow's flight.
						hpBefore = player.m_21223_();
						hpAfter = hpBefore;
						hpLast = hpBefore;
						hpMin = hpBefore;
						healthDrop = false;
						attacker.m_6504_(player, 1.0F);
						// Takes the first AbstractArrow within 4 blocks of the Skeleton whose
						// m_19749_ is the Skeleton. Without one the case fails.
						AbstractArrow arrow = player.m_284548_().m_6443_(
								AbstractArrow.class,
								attacker.m_20191_().m_82400_(4.0D),
								projectile -> projectile.m_19749_() == attacker)
								.stream().findFirst().orElse(null);
						if (arrow == null) {
							throw new IllegalStateException(
									"A145 Skeleton produced no arrow");
						}
						// Moves the arrow into the lane at x=centerX(), z=18, at the player's
						// m_20188_ height, and gives it velocity -1.4 along z. At 1.4 blocks per
						// tick, the 18 blocks to the player at z=0 take about 13 ticks.
						arrow.m_6034_(centerX(), player.m_20188_(), 18.0D);
						arrow.m_20242_(true);
						arrow.m_20334_(0.0D, 0.0D, -1.4D);
						arrow.f_19864_ = true;
						arrowId = arrow.m_19879_();
						JujutsucraftaddonMod.LOGGER.info(
								"A145 shot case={} attacker={} arrow={} hp={} windowAge={}",
								CASE_NAMES[pass], attackerId, arrowId, player.m_21223_(),
								player.m_284548_().m_46467_() - castTick);
					});
				}

				// Record the first accepted contact while the shot is in flight.
				if (age >= 71L && age <= 140L) {
					// Polled each tick from age 71 to 140. The Long.MIN_VALUE check keeps only the
					// first matching scene, and the return stops the scan after logging it.
					server(mc, player -> {
						hpAfter = player.m_21223_();
						for (Entity entity : player.m_284548_().m_8583_()) {
							if (entity instanceof UroSkySurfaceEntity scene
									&& scene.style() == 1
									&& scene.ownerId() == player.m_19879_()
									&& scene.contactEntityId() == arrowId
									&& acceptedTick == Long.MIN_VALUE) {
								acceptedTick = scene.contactTick();
								Entity arrow = player.m_284548_()
										.m_6815_(arrowId);
								JujutsucraftaddonMod.LOGGER.info(
										"A145 accepted case={} contact={} hpBefore={} hpAfter={} arrow={} pos={} velocity={} protected={} anchor={} foot={}",
										CASE_NAMES[pass], acceptedTick, hpBefore,
										hpAfter, arrowId,
										arrow == null ? null : arrow.m_20182_(),
										arrow == null ? null : arrow.m_20184_(),
										arrow != null
												&& UroTechniqueHelper.protects(
														arrow, player),
										scene.m_20182_(),
										player.m_20182_());
								return;
							}
						}
					});
				}
				// At age 160 the Session stops taking frames. Stage 3 then waits for its queued
				// writes to finish.
				if (age >= 160L) {
					session.close();
					stage = 3;
				}
				return;
			}
			// complete() also writes the Session's frames.csv on the first call that finds it
			// drained.
			if (stage == 3 && session.complete()) {
				String result = "case=" + CASE_NAMES[pass]
						+ " accepted=" + acceptedTick
						+ " hpBefore=" + hpBefore
						+ " hpAfter=" + hpAfter
						+ " hpMin=" + hpMin
						+ " healthDrop=" + healthDrop
						+ " realRightBend=" + bendObserved
						+ " frames=" + session.number
						+ " drops=" + session.drops
						+ " errors=" + session.errors;
				results.add(result);
				JujutsucraftaddonMod.LOGGER.info("A145 {}", result);
				// Any missing contact, health loss, missing right bend, incomplete snapshots,
				// wrong sample count, dropped frame or write error ends the whole run rather than
				// just this case.
				if (acceptedTick == Long.MIN_VALUE || healthDrop
						|| hpAfter < hpBefore || !bendObserved
						|| !snapshotsComplete
						|| caseEvidence.getAsJsonArray("samples").size()
								!= SNAPSHOT_TICKS.length
						|| session.drops != 0 || session.errors != 0) {
					finish(mc, "invalid technical case " + CASE_NAMES[pass]);
					return;
				}
				// Passes 0 to 2 move on to the next case. After pass 3 the run goes to the
				// fallback check.
				if (pass < 3) {
					pass++;
					camera = null;
					mc.m_91118_(mc.f_91074_);
					stage = 4;
					wait = 0;
					// pass is already incremented here, so centerX() gives the next case's lane.
					// For example, moving from pass 1 to pass 2 moves the fixture from x=0 to
					// x=96.
					server(mc, player -> {
						UroTechniqueHelper.clear(player);
						player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
						positionFixture(player, centerX());
					});
					return;
				}
				stage = 5;
				wait = 0;
				// Forces the effect's fallback path and views the fixture from the same side
				// offset as the side-view cases.
				UroFoldSpaceDistortionEffect.devForceFallback(true);
				camera = new ArmorStand(mc.f_91073_, centerX() + 8.5D,
						fixtureGroundY + 8.0D, -8.5D);
				frameSide(mc);
				mc.m_91118_(camera);
				fallbackSession = new Session(
						outputRoot(mc).resolve("fallback_probe"));
				sessions.add(fallbackSession);
				// The cleanup arrow is placed 3 up and 4 along z from the player. fixtureScene
				// needs it for the scene's contact, so it must exist before fixtureScene is
				// called.
				server(mc, player -> {
					cleanupArrow = EntityType.f_20548_
							.m_20615_(player.m_284548_());
					if (cleanupArrow == null) {
						throw new IllegalStateException(
								"A145 cleanup arrow missing");
					}
					cleanupArrow.m_146884_(player.m_20182_()
							.m_82520_(0.0D, 3.0D, 4.0D));
					cleanupArrow.m_20242_(true);
					player.m_284548_().m_7967_(cleanupArrow);
					cleanupScene = fixtureScene(player);
					cleanupAnchor = cleanupScene.m_20182_();
					cleanupOwnerStart = player.m_20182_();
					JujutsucraftaddonMod.LOGGER.info(
							"A145 fallback fixture scene={} anchor={} feet={} groundY={}",
							cleanupScene.m_19879_(), cleanupAnchor,
							cleanupOwnerStart, fixtureGroundY);
					// Pushes the owner along x so stage 9 can check that the owner moved at least
					// 0.05 while the scene's anchor did not.
					player.m_20334_(0.06D, 0.0D, 0.0D);
					player.f_19864_ = true;
				});
				return;
			}
			// Stage 4 waits 100 ticks before the next cast.
			if (stage == 4 && ++wait >= 100) {
				begin(mc);
				return;
			}
			// The ++wait runs on every stage 5 tick even when fallbackObserved is false. That is
			// what lets the stage 5 timeout below reach 120.
			if (stage == 5 && ++wait >= 10 && fallbackObserved) {
				stage = 9;
				wait = 0;
				UroFoldSpaceDistortionEffect.devForceFallback(false);
				// Return to the player's own view once the fallback frame is saved.
				camera = null;
				mc.m_91118_(mc.f_91074_);
				server(mc, player -> {
					player.m_20334_(0.06D, 0.0D, 0.0D);
					player.f_19864_ = true;
				});
				return;
			}
			// Runs 10 ticks after leaving the fallback view. The scene position must equal the
			// stored anchor exactly, while the owner must have moved at least 0.05 from its start.
			if (stage == 9 && ++wait >= 10) {
				stage = 6;
				wait = 0;
				server(mc, player -> {
					if (!cleanupScene.m_20182_().equals(cleanupAnchor)
							|| player.m_20182_().m_82554_(cleanupOwnerStart)
									< 0.05D) {
						throw new IllegalStateException(
								"A145 frozen anchor fixture failed");
					}
					JujutsucraftaddonMod.LOGGER.info(
							"A145 cleanup frozenAnchor=true ownerMoved={}",
							player.m_20182_().m_82554_(cleanupOwnerStart));
					// Stop the owner and switch the technique away for the CT switch check.
					player.m_20256_(Vec3.f_82478_);
					player.f_19864_ = true;
					CtRadialService.variables(player).PlayerCurseTechnique = 0.0D;
				});
				return;
			}
			// Reached only while stage 5 still waits for the fallback frame. The log includes the
			// effect's fallbackReason to explain why no frame was taken.
			if (stage == 5 && wait >= 120) {
				finish(mc, "fallback frame timeout; scene="
						+ (cleanupScene == null ? "null"
								: cleanupScene.m_19879_())
						+ " removed="
						+ (cleanupScene != null && cleanupScene.m_213877_())
						+ " reason="
						+ UroFoldSpaceDistortionEffect.fallbackReason());
				return;
			}
			// Eight ticks after the technique value is set to 0, the cleanup scene must report
			// m_213877_ true. Otherwise the run fails as a switch leak.
			if (stage == 6 && ++wait >= 8) {
				stage = 7;
				wait = 0;
				server(mc, player -> {
					if (!cleanupScene.m_213877_()) {
						throw new IllegalStateException(
								"A145 CT switch tail leak");
					}
					JujutsucraftaddonMod.LOGGER.info(
							"A145 cleanup ctSwitch=true afterContact=true");
					// Restores the technique value to 38 and builds a fresh scene. It then applies
					// NEUTRALIZATION for 40 ticks, which stage 7 checks against.
					CtRadialService.variables(player).PlayerCurseTechnique = 38.0D;
					// Fresh scene for the Neutralization cleanup check.
					cleanupScene = fixtureScene(player);
					player.m_7292_(new MobEffectInstance(
							JujutsucraftModMobEffects.NEUTRALIZATION.get(), 40, 0,
							false, false));
				});
				return;
			}
			// Stage 7 checks the neutralization scene after 8 ticks. It then builds a third scene,
			// which must report m_213877_ straight after UroTechniqueHelper.clearAll() within the
			// same server task.
			if (stage == 7 && ++wait >= 8) {
				stage = 8;
				wait = 0;
				server(mc, player -> {
					if (!cleanupScene.m_213877_()) {
						throw new IllegalStateException(
								"A145 Neutralization tail leak");
					}
					JujutsucraftaddonMod.LOGGER.info(
							"A145 cleanup neutralization=true afterContact=true");
					player.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
					cleanupScene = fixtureScene(player);
					UroTechniqueHelper.clearAll();
					if (!cleanupScene.m_213877_()) {
						throw new IllegalStateException(
								"A145 clearAll tail leak");
					}
					JujutsucraftaddonMod.LOGGER.info(
							"A145 cleanup clearAll=true afterContact=true");
					cleanupArrow.m_146870_();
					cleanupComplete = true;
				});
				return;
			}
			// Twelve client ticks after the server marks cleanup done, the client mesh cache, the
			// effect's targets and the tracked fold scenes must all be empty.
			if (stage == 8 && cleanupComplete && ++wait >= 12) {
				int caches = UroFoldWorldMesh.cachedScenes();
				JujutsucraftaddonMod.LOGGER.info(
						"A145 cleanup clientCaches={} targets={} tracked={} fallbackObserved={}",
						caches, UroFoldSpaceDistortionEffect.hasTargets(),
						UroSkySurfaceEntity.trackedFoldScenes(), fallbackObserved);
				if (caches != 0 || UroFoldSpaceDistortionEffect.hasTargets()
						|| UroSkySurfaceEntity.trackedFoldScenes() != 0) {
					throw new IllegalStateException(
							"A145 client/server scene cleanup leak");
				}
				if (!fallbackObserved) {
					throw new IllegalStateException(
							"A145 fallback fixture was not rendered");
				}
				finish(mc, "complete");
			}
		} catch (RuntimeException | IOException error) {
			JujutsucraftaddonMod.LOGGER.error("A145 capture failed", error);
			finish(mc, error.toString());
		}
	}

	/**
	 * Lanes are x=0 on grass for passes 0 and 1, and x=96 on concrete for passes 2 and 3. 96 is
	 * the middle of the concrete slab's 72..120 span.
	 */
	private static double centerX() {
		return pass < 2 ? 0.0D : 96.0D;
	}

	/**
	 * Repaints the ground layer in a disc of radius about 6.5 around 0,0 and adds two leaf-topped
	 * columns beside the lane.
	 */
	private static void decoratePrivateGrass(ServerPlayer player) {
		int ground = (int) fixtureGroundY;
		for (int x = -6; x <= 6; x++) {
			for (int z = -6; z <= 6; z++) {
				// Column x=0 is skipped so the lane between the player at z=0 and the Skeleton at
				// z=18 keeps its original blocks. The disc test drops (6,3), since 36+9=45>42, but
				// keeps (6,2), since 36+4=40.
				if (x == 0 || x * x + z * z > 42) continue;
				// The block cycles with (x+z) mod 3. For example, x=1, z=2 gives 0 and the first
				// block, while x=-1, z=0 gives floorMod(-1,3)=2 and the third.
				Block block = Math.floorMod(x + z, 3) == 0
						? Blocks.f_50111_
						: Math.floorMod(x + z, 3) == 1
						? Blocks.f_50112_ : Blocks.f_50034_;
				player.m_284548_().m_7731_(new BlockPos(x, ground, z),
						block.m_49966_(), 3);
			}
		}
		// Two structures, at (-3, z=3) and (3, z=4). Each has a three-block column from ground to
		// ground+2, topped by leaf blocks on layers 2 to 4.
		for (int x : new int[] {-3, 3}) {
			int z = x < 0 ? 3 : 4;
			for (int y = 0; y < 3; y++) {
				player.m_284548_().m_7731_(new BlockPos(x, ground + y, z),
						Blocks.f_49999_.m_49966_(), 3);
			}
			for (int y = 2; y <= 4; y++) {
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						// The column's own cell on layer 2 is left out of the leaf layer, and
						// layer 4 keeps only the centre and its four edge neighbours.
						if (dx == 0 && dz == 0 && y == 2) continue;
						if (y == 4 && Math.abs(dx) + Math.abs(dz) > 1) continue;
						player.m_284548_().m_7731_(
								new BlockPos(x + dx, ground + y, z + dz),
								Blocks.f_50050_.m_49966_().m_61124_(
										LeavesBlock.f_54419_, true), 3);
					}
				}
			}
		}
	}

	/**
	 * Lays a 49 by 49 slab one block below ground, over x 72..120 and z -24..24. It then draws a
	 * grid of second-block marks on the same layer.
	 */
	private static void buildPrivateConcrete(ServerPlayer player) {
		int floor = (int) fixtureGroundY - 1;
		for (int x = 72; x <= 120; x++) {
			for (int z = -24; z <= 24; z++) {
				player.m_284548_().m_7731_(new BlockPos(x, floor, z),
						Blocks.f_50497_.m_49966_(), 3);
			}
		}
		// Offsets run x = -10, -6, -2, 2, 6 and z = -10, -2, 6. That gives 15 marks, each made of
		// two 7-long strips along z at 96+x and 99+x, joined by a 4-wide bar at z+6.
		for (int x = -10; x <= 6; x += 4) {
			for (int z = -10; z <= 6; z += 8) {
				for (int dz = 0; dz <= 6; dz++) {
					player.m_284548_().m_7731_(new BlockPos(96 + x, floor, z + dz),
							Blocks.f_50494_.m_49966_(), 3);
					player.m_284548_().m_7731_(new BlockPos(99 + x, floor, z + dz),
							Blocks.f_50494_.m_49966_(), 3);
				}
				for (int dx = 0; dx <= 3; dx++) {
					player.m_284548_().m_7731_(new BlockPos(96 + x + dx, floor, z + 6),
							Blocks.f_50494_.m_49966_(), 3);
				}
			}
		}
	}

	/**
	 * The previous case's Skeleton and arrow are removed before anything is spawned, so each case
	 * has at most one of each. The player is then sent to (x, ground, 0) by a tp command string.
	 */
	private static void positionFixture(ServerPlayer player, double x) {
		Entity previous = player.m_284548_().m_6815_(attackerId);
		if (previous != null) previous.m_146870_();
		Entity previousArrow = player.m_284548_().m_6815_(arrowId);
		if (previousArrow != null) previousArrow.m_146870_();
		player.f_8924_.m_129892_().m_230957_(player.m_20203_(),
				"tp @s " + x + " " + fixtureGroundY + " 0 0 0");
		player.m_20256_(Vec3.f_82478_);
		player.f_19864_ = true;
		Skeleton attacker = EntityType.f_20524_.m_20615_(player.m_284548_());
		if (attacker == null) {
			throw new IllegalStateException("A145 Skeleton creation failed");
		}
		// The Skeleton stands at z=18 in the same lane with yaw 180. Its id is kept only once the
		// level accepts the entity.
		attacker.m_7678_(x, fixtureGroundY, 18.0D, 180.0F, 0.0F);
		attacker.m_21557_(true);
		attacker.m_20242_(true);
		attacker.m_8061_(EquipmentSlot.HEAD,
				new ItemStack(Items.f_42468_));
		if (!player.m_284548_().m_7967_(attacker)) {
			throw new IllegalStateException("A145 Skeleton rejected");
		}
		attackerId = attacker.m_19879_();
	}

	/**
	 * Resets every per-case field before the server action runs. stage becomes 2 here, but stage 2
	 * still waits for castTick from the server.
	 */
	private static void begin(Minecraft mc) throws IOException {
		shot = false;
		readyFrame = false;
		bendObserved = false;
		acceptedTick = Long.MIN_VALUE;
		arrowId = -1;
		castTick = Long.MIN_VALUE;
		snapshotScene = null;
		snapshotsStarted = false;
		snapshotsComplete = false;
		snapshotControl = true;
		worldCaptured = false;
		snapshotIndex = 0;
		snapshotWarmFrames = 0;
		// Leaves the original-frame mode off until the pause starts.
		UroFoldSpaceDistortionEffect.devOriginalFrame(false);
		mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		mc.f_91074_.m_146926_(0.0F);
		mc.f_91074_.f_19860_ = 0.0F;
		// Even passes place the side camera at center + (8.5, 8, -8.5). Odd passes view from the
		// player, who was just reset to pitch 0.
		if ((pass & 1) == 0) {
			camera = new ArmorStand(mc.f_91073_, centerX() + 8.5D,
					fixtureGroundY + 8.0D, -8.5D);
			frameSide(mc);
			mc.m_91118_(camera);
		} else {
			mc.m_91118_(mc.f_91074_);
		}
		// Throws IOException when the case folder cannot be made, and tick's catch turns that into
		// finish().
		session = new Session(outputRoot(mc).resolve(CASE_NAMES[pass]));
		sessions.add(session);
		caseEvidence = new JsonObject();
		caseEvidence.addProperty("surface", pass < 2 ? "grass" : "concrete");
		caseEvidence.addProperty("view", (pass & 1) == 0 ? "side" : "ego");
		caseEvidence.addProperty("ready", CASE_NAMES[pass] + "/ready.png");
		caseEvidence.add("samples", new JsonArray());
		evidenceCases.add(caseEvidence);
		stage = 2;
		// Sets fixed player variables and the addon flag, syncs both, then runs the key-press
		// procedure. castTick is written last, so the client only starts timing after the cast
		// call has returned.
		server(mc, player -> {
			JujutsucraftModVariables.PlayerVariables vars =
					CtRadialService.variables(player);
			vars.PlayerCurseTechnique = 38.0D;
			vars.SecondTechnique = false;
			vars.PlayerCursePower = 10000.0D;
			vars.PlayerSelectCurseTechnique = 30.0D;
			vars.PassiveTechnique = false;
			vars.PhysicalAttack = false;
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
					.ifPresent(addon -> {
						addon.InfusedDomain = true;
						addon.syncPlayerVariables(player);
					});
			vars.syncPlayerVariables(player);
			hpBefore = player.m_21223_();
			hpAfter = hpBefore;
			KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),
					player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
			castTick = player.m_284548_().m_46467_();
			JujutsucraftaddonMod.LOGGER.info(
					"A145 cast case={} tick={} skill=30 ct=38 hp={} attacker={}",
					CASE_NAMES[pass], castTick, hpBefore, attackerId);
		});
	}

	@SubscribeEvent
	public static void serverTrace(TickEvent.LevelTickEvent event) {
		// Runs only on server level END ticks during a case, once an arrow exists.
		if (!ENABLED || finished || event.phase != TickEvent.Phase.END
				|| stage != 2 || arrowId < 0
				|| !(event.level instanceof ServerLevel level)) return;
		// Health is tracked per tick for every player in the level. The 0.00001 margin ignores
		// float noise, so only a real decrease counts as a drop.
		for (ServerPlayer owner : level.m_6907_()) {
			float hp = owner.m_21223_();
			healthDrop |= hp < hpLast - 0.00001F;
			hpMin = Math.min(hpMin, hp);
			hpLast = hp;
		}
		Entity arrow = level.m_6815_(arrowId);
		// Tracing stops once the arrow no longer resolves.
		if (arrow == null) return;
		// Only the first style-1 scene contacted by this arrow is considered. Each branch returns
		// after it, and rows are written only for contact ages 0 to 10.
		for (Entity entity : level.m_8583_()) {
			if (!(entity instanceof UroSkySurfaceEntity scene)
					|| scene.style() != 1 || scene.contactEntityId() != arrowId) {
				continue;
			}
			long age = level.m_46467_() - scene.contactTick();
			if (age < 0L || age > 10L) return;
			Entity owner = level.m_6815_(scene.ownerId());
			Vec3 v = arrow.m_20184_();
			// From contact age 5, a protected arrow moving toward the owner's
			// right counts as a real bend.
			if (age >= 5L && !arrow.f_19794_ && owner != null
					&& UroTechniqueHelper.protects(arrow, owner)) {
				Vec3 look = owner.m_20154_();
				// Horizontal right of the look vector, (-lookZ, 0, lookX) normalised. Looking
				// toward +z, (0,0,1), this gives right = (-1,0,0).
				Vec3 ownerRight = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
				if (v.m_82526_(ownerRight) > 0.0D) bendObserved = true;
			}
			// Columns follow the trajectory.csv header written in completeWhenWritten.
			String row = String.format(Locale.ROOT,
					"%d,%d,%d,%d,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%s,%s",
					pass, level.m_46467_(), scene.contactTick(), age,
					arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(),
					v.f_82479_, v.f_82480_, v.f_82481_, v.m_82553_(),
					owner != null && UroTechniqueHelper.protects(arrow, owner),
					arrow.f_19794_);
			trajectory.add(row);
			JujutsucraftaddonMod.LOGGER.info("A145 live trajectory {}", row);
			return;
		}
	}

	/// Once the contact is at least 6 ticks old, pauses the world behind an
	/// empty screen and pins the client clock to each snapshot tick before
	/// the frame renders.
	@SubscribeEvent
	public static void poseSnapshot(TickEvent.RenderTickEvent event) {
		// The START phase is used so the pinned clock is in place before this frame renders.
		if (!ENABLED || finished || event.phase != TickEvent.Phase.START) return;
		Minecraft mc = Minecraft.m_91087_();
		// Outside the snapshot window the original-frame mode is forced off every frame, so it
		// cannot stay on after a case.
		if (stage != 2 || snapshotsComplete || finalStatus != null
				|| mc.f_91073_ == null || mc.f_91074_ == null) {
			UroFoldSpaceDistortionEffect.devOriginalFrame(false);
			return;
		}
		if (!snapshotsStarted) {
			// Looks within 64 blocks for the player's own style-1 scene contacted by the current
			// arrow. The pause waits until that contact is at least 6 ticks old.
			snapshotScene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
					mc.f_91074_.m_20191_().m_82400_(64.0D),
					scene -> scene.style() == 1
							&& scene.ownerId() == mc.f_91074_.m_19879_()
							&& scene.contactEntityId() == arrowId)
					.stream().findFirst().orElse(null);
			if (snapshotScene == null
					|| snapshotScene.contactTick() == Long.MIN_VALUE
					|| mc.f_91073_.m_46467_() - snapshotScene.contactTick()
					< 6L) return;
			savedClientTick = mc.f_91073_.m_46467_();
			previousScreen = mc.f_91080_;
			snapshotsStarted = true;
			// The anonymous screen answers true from m_7043_ and draws nothing. previousScreen is
			// restored by resumeSnapshots.
			mc.m_91152_(new Screen(Component.m_237119_()) {
				@Override
				public boolean m_7043_() {
					return true;
				}

				@Override
				public void m_88315_(GuiGraphics graphics, int x, int y,
						float partial) {
				}
			});
			startSample();
			JujutsucraftaddonMod.LOGGER.info(
					"A145 dev-only paused world case={} contact={} firstLiveAge={}",
					CASE_NAMES[pass], snapshotScene.contactTick(),
					savedClientTick - snapshotScene.contactTick());
		}
		// Control frames and sample frames are rendered in different effect modes, chosen by
		// snapshotControl.
		UroFoldSpaceDistortionEffect.devOriginalFrame(snapshotControl);
		// Pins the clock on every frame. For example, contact tick 1000 with snapshotIndex 2 gives
		// 1015.
		mc.f_91073_.m_104637_(snapshotScene.contactTick()
				+ SNAPSHOT_TICKS[snapshotIndex]);
		// A synthetic END tick lets UroSkyAnimation update against the pinned clock.
		UroSkyAnimation.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	/**
	 * Adds a new sample entry for the current index. Clearing worldCaptured lets onWorldPass
	 * capture again for this tick.
	 */
	private static void startSample() {
		sampleEvidence = new JsonObject();
		int tick = SNAPSHOT_TICKS[snapshotIndex];
		sampleEvidence.addProperty("tick", tick);
		sampleEvidence.addProperty("image",
				CASE_NAMES[pass] + "/" + sampleName(tick, "sample"));
		sampleEvidence.addProperty("control",
				CASE_NAMES[pass] + "/" + sampleName(tick, "control"));
		caseEvidence.getAsJsonArray("samples").add(sampleEvidence);
		worldCaptured = false;
	}

	private static String sampleName(int tick, String kind) {
		// Zero-pads the tick to two digits. For example, tick 7 and "sample" give t_07_sample.png.
		return String.format(Locale.ROOT, "t_%02d_%s.png", tick, kind);
	}

	/**
	 * Called from frame() after the last sample and from finish(). snapshotsComplete makes it a
	 * no-op on the second call.
	 */
	private static void resumeSnapshots(Minecraft mc) {
		UroFoldSpaceDistortionEffect.devOriginalFrame(false);
		if (!snapshotsStarted || snapshotsComplete) return;
		if (mc.f_91073_ != null) mc.f_91073_.m_104637_(savedClientTick);
		mc.m_91152_(previousScreen);
		snapshotsComplete = true;
	}

	/**
	 * Places the camera at center + (8.5, 8, -8.5) and writes the same values into
	 * f_19854_..f_19856_.
	 */
	private static void frameSide(Minecraft mc) {
		if (camera == null) return;
		Vec3 center = new Vec3(centerX(), fixtureGroundY, 0.0D);
		Vec3 position = center.m_82520_(8.5D, 8.0D, -8.5D);
		camera.m_146884_(position);
		camera.f_19854_ = position.f_82479_;
		camera.f_19855_ = position.f_82480_;
		camera.f_19856_ = position.f_82481_;
		// aim runs from m_146892_ to the centre. With dx=-8.5 and dz=8.5, the yaw is atan2(8.5,
		// 8.5) = 45 degrees, and the pitch is positive because the camera sits above the centre.
		Vec3 aim = center.m_82546_(camera.m_146892_());
		float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
		float pitch = (float) Math.toDegrees(Math.atan2(
				-aim.f_82480_, Math.hypot(aim.f_82479_, aim.f_82481_)));
		camera.m_146922_(yaw);
		camera.f_19859_ = yaw;
		camera.m_5616_(yaw);
		camera.f_20886_ = yaw;
		camera.m_146926_(pitch);
		camera.f_19860_ = pitch;
	}

	@SubscribeEvent
	public static void frame(RenderGuiEvent.Post event) {
		if (!ENABLED || finished || finalStatus != null) return;
		Minecraft mc = Minecraft.m_91087_();
		// Fallback stage. Any style-1 scene within 64 blocks counts as the fixture. The log runs
		// for the first 3 frames and then every 30th.
		if (stage == 5 && mc.f_91073_ != null && mc.f_91074_ != null) {
			UroSkySurfaceEntity fixture = mc.f_91073_.m_6443_(
					UroSkySurfaceEntity.class, mc.f_91074_.m_20191_().m_82400_(64.0D),
					scene -> scene.style() == 1).stream().findFirst().orElse(null);
			int triangles = fixture == null ? 0 : UroFoldWorldMesh.triangleCount(fixture);
			if (++fallbackFrames <= 3 || fallbackFrames % 30 == 0) {
				JujutsucraftaddonMod.LOGGER.info(
						"A145 waiting fallback frame={} clientTick={} scene={} contact={} triangles={} anchor={} cells={} cached={} reason={}",
						fallbackFrames, mc.f_91073_.m_46467_(),
						fixture == null ? -1 : fixture.m_19879_(),
						fixture == null ? Long.MIN_VALUE : fixture.contactTick(),
						triangles, fixture == null ? null : fixture.m_20182_(),
						fixture == null ? 0 : UroFoldWorldMesh.coveredCells(fixture),
						UroFoldWorldMesh.cachedScenes(),
						UroFoldSpaceDistortionEffect.fallbackReason());
			}
			// Contact age uses the partial tick, so it is fractional. It is -1 when no fixture is
			// present, which fails the age test below.
			double contactAge = fixture == null ? -1.0D
					: mc.f_91073_.m_46467_() + mc.getPartialTick() - fixture.contactTick();
			// Capture once the fold is built, the ground mesh exists and the
			// world pass was not applied this frame.
			if (!fallbackObserved && triangles > 0
					&& contactAge >= fixture.foldGripTicks()
							+ fixture.foldBuildTicks()
					&& !UroFoldSpaceDistortionEffect.appliedThisFrame()) {
				fallbackObserved = true;
				// The fallback Session is closed right after its single image is queued, so it
				// completes once that write finishes.
				fallbackSession.saveImage(Screenshot.m_92279_(mc.m_91385_()), "fallback.png");
				fallbackSession.close();
				JujutsucraftaddonMod.LOGGER.info(
						"A145 forced fallback worldApplied=false groundTriangles={} reason={}",
						triangles, UroFoldSpaceDistortionEffect.fallbackReason());
			}
			return;
		}
		// All other capture happens only while a case is running and after its cast.
		if (stage != 2 || session == null || castTick == Long.MIN_VALUE
				|| mc.f_91073_ == null || mc.f_91074_ == null) {
			return;
		}
		boolean paused = snapshotsStarted && !snapshotsComplete;
		// Let each paused sample render a few frames before it is stored.
		if (paused && ++snapshotWarmFrames < 3) return;
		long castAge = mc.f_91073_.m_46467_() - castTick;
		String alias = null;
		if (!paused) {
			// Live frames before cast age 78 are skipped, except one ready.png taken from age 50.
			// From age 78 on, every live frame is stored.
			if (castAge < 78L) {
				if (castAge < 50L || readyFrame) return;
				readyFrame = true;
				alias = "ready.png";
			}
		}
		UroSkySurfaceEntity scene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
				mc.f_91074_.m_20191_().m_82400_(64.0D),
				s -> s.style() == 1).stream().findFirst().orElse(null);
		// Age counts from the scene contact, or from the cast or accepted
		// contact when no scene is present.
		double now = mc.f_91073_.m_46467_() + mc.getPartialTick();
		// Age is in ticks and is written as age * 50, which is milliseconds at 50 ms per tick.
		double age = scene == null
				? (acceptedTick == Long.MIN_VALUE ? now - castTick
						: now - acceptedTick)
				: now - scene.contactTick();
		String phase = scene == null
				? (acceptedTick == Long.MIN_VALUE ? "READY" : "END")
				: UroFoldPoseTimeline.phase(age, scene.foldGripTicks(),
						scene.foldSwingTicks(), scene.foldHoldTicks(),
						scene.foldReturnTicks());
		Entity arrow = mc.f_91073_.m_6815_(arrowId);
		String kind = paused
				? (snapshotControl ? "PAUSED_CONTROL" : "PAUSED_SAMPLE")
				: "LIVE";
		if (paused) {
			alias = sampleName(SNAPSHOT_TICKS[snapshotIndex],
					snapshotControl ? "control" : "sample");
		}
		// Columns follow the frames.csv header. The Session adds the frame id in front and the
		// status and drop count after.
		String row = String.format(Locale.ROOT,
				"%d,%d,%.3f,%s,%.3f,%.3f,%d,%.5f,%.5f,%.5f,%.3f,"
						+ "%s,%s,%s,%.6f,%s",
				mc.f_91073_.m_46467_(),
				scene == null ? acceptedTick : scene.contactTick(),
				age * 50.0D,
				phase, hpBefore, mc.f_91074_.m_21223_(), arrowId,
				arrow == null ? 0.0D : arrow.m_20185_(),
				arrow == null ? 0.0D : arrow.m_20186_(),
				arrow == null ? 0.0D : arrow.m_20189_(),
				scene == null ? -1.0D
						: UroSkyAnimation.clipTick(scene,
								mc.getPartialTick()),
				UroSkyAnimation.firstPersonScene(mc.f_91074_) != null,
				kind,
				UroFoldSpaceDistortionEffect.appliedThisFrame(),
				UroFoldSpaceDistortionEffect.strengthThisFrame(),
				UroFoldSpaceDistortionEffect.fallbackReason().replace(',', ';'));
		// The full screenshot is always closed here. The half image passes to session.offer, which
		// closes it after writing or on a drop.
		NativeImage full = Screenshot.m_92279_(mc.m_91385_());
		try {
			NativeImage half = halfImage(full);
			session.offer(half, row, alias);
		} finally {
			full.close();
		}
		if (!paused) return;
		JujutsucraftaddonMod.LOGGER.info(
				"A145 snapshot case={} kind={} tick={} clock={} clip={} worldApplied={}",
				CASE_NAMES[pass], kind, SNAPSHOT_TICKS[snapshotIndex], now,
				scene == null ? -1.0D
						: UroSkyAnimation.clipTick(scene, mc.getPartialTick()),
				UroFoldSpaceDistortionEffect.appliedThisFrame());
		// Each snapshot tick takes two stored frames, control then sample. After the sample,
		// onWorldPass must already have captured, or the run ends.
		snapshotWarmFrames = 0;
		if (snapshotControl) {
			snapshotControl = false;
			return;
		}
		if (!worldCaptured) {
			finish(mc, "missing world-pass readback at tick "
					+ SNAPSHOT_TICKS[snapshotIndex]);
			return;
		}
		snapshotControl = true;
		// After the fifth sample the pause ends and the live clock returns. Otherwise the next
		// tick's sample entry starts.
		if (++snapshotIndex >= SNAPSHOT_TICKS.length) resumeSnapshots(mc);
		else startSample();
	}

	/**
	 * Called with the scene's pre-effect and post-effect render targets. Capture happens only on
	 * the sample frame's third warm frame, once per sample, and only for snapshotScene.
	 */
	public static void onWorldPass(UroSkySurfaceEntity scene,
			RenderLevelStageEvent event, Matrix4f viewProjection,
			Matrix4f inverse, RenderTarget original, RenderTarget main) {
		if (!ENABLED || finished || finalStatus != null || stage != 2
				|| !snapshotsStarted || snapshotsComplete || snapshotControl
				|| snapshotWarmFrames < 2 || worldCaptured
				|| session == null) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || scene != snapshotScene) return;
		NativeImage before = null;
		NativeImage after = null;
		NativeImage mask = null;
		FloatBuffer depth = null;
		FloatBuffer mainDepth = null;
		// The active texture unit and the 2D binding are saved and restored in finally, because
		// the depth reads rebind GL_TEXTURE0.
		int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		try {
			before = rawImage(original);
			after = rawImage(main);
			int width = original.f_83915_;
			int height = original.f_83916_;
			// Both targets must match in size, because the same pixel and depth indices are used
			// for both.
			if (main.f_83915_ != width || main.f_83916_ != height) {
				throw new IllegalStateException("A145 world targets have different dimensions");
			}
			// Each target's m_83980_ texture is read as DEPTH_COMPONENT floats, width*height of
			// them, into off-heap buffers freed in finally.
			depth = MemoryUtil.memAllocFloat(width * height);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, original.m_83980_());
			GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
					GL11.GL_FLOAT, depth);
			mainDepth = MemoryUtil.memAllocFloat(width * height);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.m_83980_());
			GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT,
					GL11.GL_FLOAT, mainDepth);
			// The mask is half size, with a minimum of 1. For example, 1280x720 gives a 640x360
			// mask.
			int halfWidth = Math.max(1, width / 2);
			int halfHeight = Math.max(1, height / 2);
			mask = new NativeImage(halfWidth, halfHeight, false);
			Vec3 cameraPosition = event.getCamera().m_90583_();
			Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
			AABB ownerBox = owner == null ? null
					: owner.m_20191_().m_82377_(0.35D, 0.20D, 0.35D);
			Vector4f point = new Vector4f();
			double fieldDiff = 0.0D;
			double outsideDiff = 0.0D;
			double ownerDiff = 0.0D;
			double ownerMaxDiff = 0.0D;
			double skyDiff = 0.0D;
			double depthMaxDiff = 0.0D;
			int fieldPixels = 0;
			int outsidePixels = 0;
			int changed = 0;
			int blackBefore = 0;
			int blackAfter = 0;
			int alphaMin = 255;
			int ownerPixels = 0;
			int skyPixels = 0;
			int depthMismatchPixels = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int a = before.m_84985_(x, y);
					int b = after.m_84985_(x, y);
					// Image row y pairs with depth row height-1-y, since the depth buffer is
					// indexed bottom-up.
					int glY = height - 1 - y;
					alphaMin = Math.min(alphaMin, (b >>> 24) & 255);
					// Channels are read as red in the low byte, then green and blue. Alpha is the
					// top byte and must be 255 for every pixel.
					int redDiff = Math.abs((a & 255) - (b & 255));
					int greenDiff = Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255));
					int blueDiff = Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255));
					double meanDiff = (redDiff + greenDiff + blueDiff) / 3.0D;
					float sceneDepth = depth.get(glY * width + x);
					float postDepth = mainDepth.get(glY * width + x);
					// Depth is compared bit for bit with no tolerance, matching the
					// depthMismatchMeasure string in the evidence.
					if (Float.floatToIntBits(sceneDepth)
							!= Float.floatToIntBits(postDepth)) {
						depthMismatchPixels++;
					}
					depthMaxDiff = Math.max(depthMaxDiff,
							Math.abs((double) sceneDepth - postDepth));
					// Depth at or above 0.999999 counts as sky. Other pixels are tested against
					// the owner box after unprojection.
					if (sceneDepth >= 0.999999F) {
						skyPixels++;
						skyDiff += meanDiff;
					} else if (ownerBox != null && sceneDepth >= 0.0F) {
						// Pixel centre and depth become NDC in -1..1. For example, x=0 at width
						// 1280 gives 0.5/1280*2-1 ≈ -0.99922. The inverse matrix and the divide by
						// w give a camera-relative point, and adding the camera position gives
						// world coordinates.
						point.set(((float) x + 0.5F) / width * 2.0F - 1.0F,
								((float) glY + 0.5F) / height * 2.0F - 1.0F,
								sceneDepth * 2.0F - 1.0F,
								1.0F);
						inverse.transform(point);
						if (Float.isFinite(point.w) && Math.abs(point.w) > 0.000001F) {
							point.div(point.w);
							if (ownerBox.m_82393_(point.x + cameraPosition.f_82479_,
									point.y + cameraPosition.f_82480_,
									point.z + cameraPosition.f_82481_)) {
								ownerPixels++;
								ownerDiff += meanDiff;
								ownerMaxDiff = Math.max(ownerMaxDiff,
										Math.max(redDiff, Math.max(
												greenDiff, blueDiff)));
							}
						}
					}
				}
			}
			// The field statistics use one full-resolution pixel per mask pixel, (2px+1, 2py+1),
			// clamped to the image. For example, px=639 at width 1280 reads x=1279.
			for (int py = 0; py < halfHeight; py++) {
				for (int px = 0; px < halfWidth; px++) {
					int x = Math.min(width - 1, px * 2 + 1);
					int pngY = Math.min(height - 1, py * 2 + 1);
					int glY = height - 1 - pngY;
					float sceneDepth = depth.get(glY * width + x);
					boolean inField = false;
					if (sceneDepth >= 0.0F && sceneDepth < 0.999999F) {
						point.set(((float) x + 0.5F) / width * 2.0F - 1.0F,
								((float) glY + 0.5F) / height * 2.0F - 1.0F,
								sceneDepth * 2.0F - 1.0F,
								1.0F);
						inverse.transform(point);
						if (Float.isFinite(point.w) && Math.abs(point.w) > 0.000001F) {
							point.div(point.w);
							double worldX = point.x + cameraPosition.f_82479_;
							double worldY = point.y + cameraPosition.f_82480_;
							double worldZ = point.z + cameraPosition.f_82481_;
							double spatial = UroFoldSpaceMath.spatialWeight(
									worldX - scene.m_20185_(),
									worldY - scene.m_20186_(),
									worldZ - scene.m_20189_(),
									scene.foldWorldValue("radius"),
									scene.foldWorldValue("core_radius"),
									scene.foldWorldValue("peak_radius"),
									scene.foldWorldValue("height_min"),
									scene.foldWorldValue("height_max"),
									scene.foldWorldValue("height_fade"));
							// A pixel is in the field when the fold's spatial weight exceeds 0.05
							// and the point is outside the owner's box.
							inField = spatial > 0.05D
									&& (ownerBox == null || !ownerBox.m_82393_(
											worldX, worldY, worldZ));
						}
					}
					int a = before.m_84985_(x, pngY);
					int b = after.m_84985_(x, pngY);
					double diff = (Math.abs((a & 255) - (b & 255))
							+ Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255))
							+ Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255))) / 3.0D;
					if (inField) {
						fieldPixels++;
						fieldDiff += diff;
						// A field pixel counts as changed when its mean channel difference is at
						// least 8 of 255, matching changedThreshold.
						if (diff >= 8.0D) changed++;
					} else {
						outsidePixels++;
						outsideDiff += diff;
					}
					// Black means all three channels are at most 3, matching blackThreshold. These
					// counts are fractions of the half-resolution pixel count.
					if ((a & 255) <= 3 && ((a >>> 8) & 255) <= 3 && ((a >>> 16) & 255) <= 3) blackBefore++;
					if ((b & 255) <= 3 && ((b >>> 8) & 255) <= 3 && ((b >>> 16) & 255) <= 3) blackAfter++;
					// The mask is white inside the field and opaque black outside it.
					mask.m_84988_(px, py, inField ? 0xFFFFFFFF : 0xFF000000);
				}
			}
			int tick = SNAPSHOT_TICKS[snapshotIndex];
			int pixels = halfWidth * halfHeight;
			String beforeName = sampleName(tick, "world_before");
			String afterName = sampleName(tick, "world_after");
			String maskName = sampleName(tick, "field_mask");
			sampleEvidence.addProperty("worldBefore",
					CASE_NAMES[pass] + "/" + beforeName);
			sampleEvidence.addProperty("worldAfter",
					CASE_NAMES[pass] + "/" + afterName);
			sampleEvidence.addProperty("fieldMask",
					CASE_NAMES[pass] + "/" + maskName);
			// Mean differences are divided by 255, so they fall in 0..1. An empty region reports 0
			// instead of dividing by zero.
			sampleEvidence.addProperty("fieldMeanAbsDiff",
					fieldPixels == 0 ? 0.0D
							: fieldDiff / fieldPixels / 255.0D);
			sampleEvidence.addProperty("fieldChangedFraction",
					fieldPixels == 0 ? 0.0D
							: (double) changed / fieldPixels);
			sampleEvidence.addProperty("fieldPixels", fieldPixels);
			sampleEvidence.addProperty("outsideMeanAbsDiff",
					outsidePixels == 0 ? 0.0D
							: outsideDiff / outsidePixels / 255.0D);
			sampleEvidence.addProperty("ownerPixels", ownerPixels);
			sampleEvidence.addProperty("ownerMeanAbsDiff",
					ownerPixels == 0 ? 0.0D
							: ownerDiff / ownerPixels / 255.0D);
			sampleEvidence.addProperty("ownerMaxDiff", ownerMaxDiff / 255.0D);
			sampleEvidence.addProperty("skyPixels", skyPixels);
			sampleEvidence.addProperty("skyMeanAbsDiff",
					skyPixels == 0 ? 0.0D : skyDiff / skyPixels / 255.0D);
			sampleEvidence.addProperty("depthComparedPixels", width * height);
			sampleEvidence.addProperty("depthMismatchPixels", depthMismatchPixels);
			sampleEvidence.addProperty("depthMaxAbsDiff", depthMaxDiff);
			sampleEvidence.addProperty("alphaMin", alphaMin);
			sampleEvidence.addProperty("blackBeforeFraction", (double) blackBefore / pixels);
			sampleEvidence.addProperty("blackAfterFraction", (double) blackAfter / pixels);
			sampleEvidence.addProperty("worldApplied",
					UroFoldSpaceDistortionEffect.appliedThisFrame());
			sampleEvidence.addProperty("strength",
					UroFoldSpaceDistortionEffect.strengthThisFrame());
			sampleEvidence.addProperty("depthRestored",
					UroFoldSpaceDistortionEffect.depthRestoredThisFrame());
			JujutsucraftaddonMod.LOGGER.info(
					"A145 actual FBO readback case={} tick={} fieldPixels={} "
							+ "meanAbsDiff={} changedFraction={} outsideDiff={} alphaMin={} "
							+ "blackBefore={} blackAfter={}",
					CASE_NAMES[pass], tick, fieldPixels,
					fieldPixels == 0 ? 0.0D : fieldDiff / fieldPixels / 255.0D,
					fieldPixels == 0 ? 0.0D : (double) changed / fieldPixels,
					outsidePixels == 0 ? 0.0D : outsideDiff / outsidePixels / 255.0D,
					alphaMin,
					(double) blackBefore / pixels,
					(double) blackAfter / pixels);
			JujutsucraftaddonMod.LOGGER.info(
					"A145 actual full FBO protection case={} tick={} ownerPixels={} "
							+ "ownerMeanDiff={} ownerMaxChannelDiff={} skyPixels={} skyMeanDiff={} "
							+ "depthPixels={} depthMismatchPixels={} depthMaxDiff={}",
					CASE_NAMES[pass], tick, ownerPixels,
					ownerPixels == 0 ? 0.0D : ownerDiff / ownerPixels / 255.0D,
					ownerMaxDiff / 255.0D, skyPixels,
					skyPixels == 0 ? 0.0D : skyDiff / skyPixels / 255.0D,
					width * height, depthMismatchPixels, depthMaxDiff);
			// Both checks throw before any image is queued, so a failed sample leaves
			// worldCaptured false and frame() ends the run.
			if (alphaMin != 255) {
				throw new IllegalStateException("A145 actual main texture alpha=" + alphaMin);
			}
			if (fieldPixels < 20) {
				throw new IllegalStateException("A145 actual depth field mask too small: " + fieldPixels);
			}
			// Each saveImage takes over closing the image. The local is nulled so finally does not
			// close it a second time.
			session.saveImage(before, beforeName);
			before = null;
			session.saveImage(after, afterName);
			after = null;
			session.saveImage(mask, maskName);
			mask = null;
			worldCaptured = true;
		} catch (RuntimeException error) {
			JujutsucraftaddonMod.LOGGER.error("A145 world-pass evidence failed", error);
			finish(mc, error.toString());
		} finally {
			if (before != null) before.close();
			if (after != null) after.close();
			if (mask != null) mask.close();
			if (depth != null) MemoryUtil.memFree(depth);
			if (mainDepth != null) MemoryUtil.memFree(mainDepth);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
			GL13.glActiveTexture(previousActive);
		}
	}

	/**
	 * Allocates an image sized to the target and fills it from the m_83975_ texture. On failure it
	 * closes the image before rethrowing, so the caller gets either a filled image or nothing.
	 */
	private static NativeImage rawImage(RenderTarget target) {
		NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
		try {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.m_83975_());
			image.m_85045_(0, false);
			image.m_85122_();
			return image;
		} catch (RuntimeException error) {
			image.close();
			throw error;
		}
	}

	/**
	 * Scales the whole image into one half its size, with a minimum of 1 per side. The caller
	 * still owns and closes full.
	 */
	private static NativeImage halfImage(NativeImage full) {
		NativeImage half = new NativeImage(Math.max(1, full.m_84982_() / 2),
				Math.max(1, full.m_85084_() / 2), false);
		try {
			full.m_85034_(0, 0, full.m_84982_(), full.m_85084_(), half);
			return half;
		} catch (RuntimeException error) {
			half.close();
			throw error;
		}
	}

	/**
	 * Builds a fold at the player's m_146892_ and m_20154_ with arguments 3.0, 2.5 and the current
	 * tick + 43. It then registers cleanupArrow as its contact with 5, so cleanupArrow must
	 * already exist.
	 */
	private static UroSkySurfaceEntity fixtureScene(ServerPlayer player) {
		UroSkySurfaceEntity scene = UroSkySurfaceEntity.createFold(player,
				player.m_146892_(), player.m_20154_(), 3.0D, 2.5D,
				player.m_284548_().m_46467_() + 43L, 0);
		scene.contact(cleanupArrow, cleanupArrow.m_20182_(), 5);
		return scene;
	}

	/**
	 * Posts the action to the integrated server thread and runs it on the first player in the
	 * list, and does nothing when there is none. A RuntimeException is sent back to the client
	 * thread as finish().
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
		mc.m_91092_().execute(() -> mc.m_91092_().m_6846_().m_11314_().stream()
				.findFirst().ifPresent(player -> {
					try {
						action.accept(player);
					} catch (RuntimeException error) {
						JujutsucraftaddonMod.LOGGER.error(
								"A145 private fixture failed", error);
						mc.execute(() -> finish(mc, error.toString()));
					}
				}));
	}

	/**
	 * Output goes next to the folder in f_91069_. For example, /x/run gives /x/third-run.
	 */
	private static Path outputRoot(Minecraft mc) {
		return mc.f_91069_.toPath().toAbsolutePath().normalize()
				.getParent().resolve("third-run");
	}

	/**
	 * Only the first call sets the status. Later failures, timeouts or completions are ignored.
	 */
	private static void finish(Minecraft mc, String status) {
		if (finished || finalStatus != null) return;
		finalStatus = status;
		resumeSnapshots(mc);
		// Never leave the forced fallback on once the run ends.
		UroFoldSpaceDistortionEffect.devForceFallback(false);
		// Closing only stops new images from being accepted. Writes already queued still run, and
		// completeWhenWritten waits for them.
		for (Session capture : sessions) capture.close();
		mc.f_91066_.f_92126_ = originalPauseOnLostFocus;
		if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
		// If writes are still pending this returns at once, and tick keeps polling
		// completeWhenWritten.
		completeWhenWritten(mc);
	}

	/**
	 * Returns until every Session reports complete, which also makes each write its frames.csv.
	 * finished is then set, so the summary files are written only once.
	 */
	private static void completeWhenWritten(Minecraft mc) {
		for (Session capture : sessions) {
			if (!capture.complete()) return;
		}
		if (finished) return;
		finished = true;
		try {
			Path root = outputRoot(mc);
			Files.createDirectories(root);
			JsonObject evidence = new JsonObject();
			evidence.addProperty("status", finalStatus);
			evidence.addProperty("freshWorld", WORLD);
			evidence.addProperty("blackThreshold", 3);
			evidence.addProperty("changedThreshold", 8.0D / 255.0D);
			evidence.addProperty("meanAbsDiffScale", "0..1");
			evidence.addProperty("ownerMaxDiffMeasure",
					"maximum absolute RGB channel difference, 0..1");
			evidence.addProperty("ownerSkyDepthResolution",
					"full actual FBO; field mask is half resolution");
			evidence.addProperty("depthMismatchMeasure",
					"unequal Float.floatToIntBits; no tolerance");
			evidence.addProperty("worldAlphaMeasuredFromTexture", true);
			evidence.addProperty("fallbackObserved", fallbackObserved);
			evidence.add("cases", evidenceCases);
			Files.writeString(root.resolve("evidence.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(evidence)
							+ "\n", StandardCharsets.UTF_8);
			// Rows keep the order in which serverTrace added them.
			Files.writeString(root.resolve("trajectory.csv"),
					"pass,tick,contact,age,x,y,z,vx,vy,vz,speed,protected,noPhysics\n"
							+ String.join("\n", trajectory) + "\n",
					StandardCharsets.UTF_8);
			Files.writeString(root.resolve("autocapture_done.txt"),
					"status=" + finalStatus + "\n" + String.join("\n", results)
							+ "\n", StandardCharsets.UTF_8);
		} catch (IOException error) {
			JujutsucraftaddonMod.LOGGER.error("A145 completion output failed", error);
		}
		// Every Session is drained at this point, so no image write is still queued when the
		// worker is shut down.
		IO.shutdown();
		JujutsucraftaddonMod.LOGGER.info(
				"A145 all image writers finished status={}", finalStatus);
		mc.m_91395_();
	}

	/**
	 * Bounded image writer for one folder. At most 64 writes may be in flight and at most 192 MiB
	 * reserved, counted as width*height*4. A 640x360 frame is 921,600 bytes, while a 1280x720
	 * world image is 3,686,400 bytes, so the byte cap stops those at 54.
	 */
	private static final class Session {
		private static final int MAX_OUTSTANDING = 64;
		private static final long MAX_BYTES = 192L * 1024L * 1024L;

		final Path folder;
		final List<String> rows = new ArrayList<>();
		volatile int drops;
		volatile int errors;
		int number;
		int outstanding;
		long bytes;
		boolean closed;
		boolean csvWritten;

		Session(Path folder) throws IOException {
			this.folder = folder;
			Files.createDirectories(folder);
		}

		/**
		 * The frame id is taken even when the image is dropped, so ids stay in submission order. A
		 * drop adds a DROP row and closes the image at once.
		 */
		synchronized void offer(NativeImage image, String row, String alias) {
			int id = number++;
			if (!reserve(image)) {
				drops++;
				rows.add(id + "," + row + ",DROP," + drops);
				image.close();
				return;
			}
			// The worker writes f_NNNNN.png and the optional alias copy from the same image. In
			// the lambda, this is the Session, so the row and release share the Session's lock.
			IO.execute(() -> {
				String status = "OK";
				try {
					image.m_85066_(folder.resolve(
							String.format(Locale.ROOT, "f_%05d.png", id)));
					if (alias != null) image.m_85066_(folder.resolve(alias));
				} catch (IOException error) {
					errors++;
					status = "ERROR";
				} finally {
					image.close();
					synchronized (this) {
						// The drop count recorded on a written row is the total at the moment the
						// write finished.
						rows.add(id + "," + row + "," + status + "," + drops);
						release(image);
					}
				}
			});
		}

		/**
		 * Like offer, but it adds no CSV row. It is used for the world-pass images and the
		 * fallback frame.
		 */
		synchronized void saveImage(NativeImage image, String name) {
			if (!reserve(image)) {
				drops++;
				image.close();
				return;
			}
			IO.execute(() -> {
				try {
					image.m_85066_(folder.resolve(name));
				} catch (IOException error) {
					errors++;
				} finally {
					image.close();
					synchronized (this) {
						release(image);
					}
				}
			});
		}

		/**
		 * The caller holds the lock. A closed Session, 64 writes in flight, or a byte total above
		 * MAX_BYTES refuses the image.
		 */
		private boolean reserve(NativeImage image) {
			long size = (long) image.m_84982_() * image.m_85084_() * 4L;
			if (closed || outstanding >= MAX_OUTSTANDING
					|| bytes + size > MAX_BYTES) return false;
			bytes += size;
			outstanding++;
			return true;
		}

		/**
		 * Subtracts the same width*height*4 that reserve added for this image.
		 */
		private void release(NativeImage image) {
			bytes -= (long) image.m_84982_() * image.m_85084_() * 4L;
			outstanding--;
		}

		synchronized void close() {
			closed = true;
		}

		/**
		 * True only once the Session is closed and nothing is in flight. The first such call sorts
		 * rows numerically by their leading frame id, so 9 comes before 10, and writes frames.csv.
		 * A failed CSV write adds to errors but still returns true.
		 */
		synchronized boolean complete() {
			if (!closed || outstanding != 0) return false;
			if (!csvWritten) {
				csvWritten = true;
				rows.sort(Comparator.comparingInt(
						row -> Integer.parseInt(row.substring(0, row.indexOf(',')))));
				try {
					Files.writeString(folder.resolve("frames.csv"),
							"frame,tick,contactTick,ms,phase,hpBefore,hpClient,"
									+ "arrow,x,y,z,clipTick,palActive,kind,"
									+ "worldApplied,strength,fallback,status,drops\n"
									+ String.join("\n", rows) + "\n",
							StandardCharsets.UTF_8);
				} catch (IOException error) {
					errors++;
				}
			}
			return true;
		}
	}
}

/*
 * When two system properties enable it, runs a scripted, windowless capture of the Uro Pull
 * technique and then shuts the client down. It creates its own singleplayer world and builds a
 * fixture of a player, six Husk targets and two floor areas. It then runs six cases in order: two
 * surfaces, each seen from three views. The client-tick state machine drives the stages, and the
 * server thread traces the player and targets each tick while render hooks grab same-frame
 * before/after texture pairs and every GUI frame. Images go to one background writer through a
 * per-case Session. Once every Session has drained, JSON evidence is written and the run ends.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroPullGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroPullWorldMesh;
import com.fensafen.jujutsucraftaddon.client.shader.UroPullSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.mixins.UroDevMixinGate;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;
import com.fensafen.jujutsucraftaddon.util.UroPullVisualGeometry;
import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Subscribed on the client side only, yet serverTrace and damage still receive the integrated
 * server's level-tick and damage events, which run on the server thread; every volatile field
 * below is shared across that thread boundary.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroPullAutoCapture {
	/**
	 * Both conditions must hold: the boolean property set to true and the autocapture property
	 * equal to the exact string; otherwise every handler returns at its first check and nothing
	 * else in the class runs.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("jjkur.a148capture") && "uro:pull".equals(System.getProperty("jjkur.autocapture", ""));
	/**
	 * The timestamp gives each run a fresh save folder; privateWorld, serverTrace and damage
	 * compare the server's save path against saves/WORLD and refuse or ignore anything else.
	 */
	private static final String WORLD = "a148_pull_" + System.currentTimeMillis();
	/**
	 * The index into this array is pass: passes 0 to 2 run on grass at x=0, passes 3 to 5 on
	 * concrete at x=96, and pass % 3 picks the view (0 side, 1 opponent, 2 ego).
	 */
	private static final String[] CASES = {"grass_side", "grass_opponent", "grass_ego", "concrete_side", "concrete_opponent", "concrete_ego"};
	/**
	 * Index-parallel with ALIASES and SAVED; index 0 is only ever captured in stage 2 before the
	 * cast, because phaseIndex returns 1 to 5 or -1.
	 */
	private static final String[] PHASES = {"READY", "GRIP", "PULL_EARLY", "PULL_MID", "PULL_END", "TAIL"};
	private static final String[] ALIASES = {"ready.png", "grip.png", "pull_early.png", "pull_mid.png", "pull_end.png", "tail.png"};
	/**
	 * A single daemon thread keeps PNG writes and pair measurement off the render thread in
	 * submission order and cannot keep the JVM alive; completeWhenWritten shuts it down.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "JJKUR-A148-image-writer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Holds every case's Session so finish can close them all and completeWhenWritten can wait
	 * until each one has drained its writes.
	 */
	private static final List<Session> SESSIONS = new ArrayList<>();
	private static final JsonArray CASE_EVIDENCE = new JsonArray();
	private static final JsonArray SOURCES = new JsonArray();
	/**
	 * Concurrent because the server thread appends trace rows while the client thread joins them
	 * in writeCheckpoint.
	 */
	private static final ConcurrentLinkedQueue<String> TRAJECTORY = new ConcurrentLinkedQueue<>();
	/**
	 * Guarded by synchronizing on the list itself; it is rebuilt by positionFixture and read by
	 * nativeCast and serverTrace on the server thread, by damage, and by verifyCase on the client
	 * thread.
	 */
	private static final List<TargetProbe> TARGETS = new ArrayList<>();
	/**
	 * Stage 0 waits for the world, 1 waits for the fixture, 2 captures the READY frame and
	 * triggers the cast, 3 traces and captures, 4 waits for writers and verifies, 5 waits before
	 * the next case.
	 */
	private static volatile int stage;
	private static volatile int pass;
	/**
	 * Counts client ticks inside stages 0, 1 and 5 and is reset whenever the stage advances, so
	 * each wait starts from zero.
	 */
	private static int wait;
	private static long started;
	/**
	 * Long.MIN_VALUE means no cast yet in this case; serverTrace, damage, the render hooks and
	 * stage 3 all ignore work until nativeCast stores the real tick.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	/**
	 * Starts at 42 and is replaced by the scene's own visual_ticks at cast; frame uses it to stop
	 * sampling at ceil(value)+2 and to decide when resolved.png is due.
	 */
	private static volatile double nativeVisualTicks = 42.0D;
	private static volatile double groundY;
	/**
	 * Set on the server thread when the fixture is built; stage 1 does not start counting its 180
	 * ticks until it becomes true.
	 */
	private static volatile boolean prepared;
	/**
	 * Set by the reposition lambda on the server thread after the cooldown check passes; stage 5
	 * waits on it before starting the next case.
	 */
	private static volatile boolean readyToReposition;
	private static volatile boolean landed;
	private static volatile boolean cooldownObserved;
	private static volatile boolean cooldownExpired;
	private static volatile boolean originalNoGravity;
	private static volatile boolean endNoGravity;
	/**
	 * initialHp through cooldownInitialDuration are written on the server thread during the cast
	 * and trace and are read by verifyCase on the client thread once the case ends.
	 */
	private static volatile float initialHp;
	private static volatile float minimumHp;
	private static volatile float endHp;
	private static volatile float fallDamageTaken;
	private static volatile double startY;
	private static volatile double maximumY;
	private static volatile Vec3 actualCenter;
	private static volatile double ceBefore;
	private static volatile double ceAfter;
	private static volatile double ceAtEnd;
	private static volatile int cooldownMaximum;
	private static volatile int cooldownInitialDuration;
	private static volatile boolean finished;
	private static boolean originalPauseOnLostFocus;
	private static boolean resolvedSaved;
	private static boolean hiddenObserved;
	/**
	 * Non-null once finish has run; from then on tick only polls completeWhenWritten, and every
	 * capture hook returns early.
	 */
	private static volatile String finalStatus;
	/**
	 * session, caseEvidence and phaseEvidence belong to the current case only; beginCase replaces
	 * them, while SESSIONS and CASE_EVIDENCE keep the older ones.
	 */
	private static Session session;
	private static JsonObject caseEvidence;
	/**
	 * Handshake between render hooks: onTerrainPass fills pendingTerrainPair, onPullPass folds it
	 * into pendingPair for one phase, and frame consumes pendingPair only if all three came from
	 * the same rendered frame.
	 */
	private static JsonObject pendingPair;
	private static JsonObject pendingTerrainPair;
	private static JsonArray phaseEvidence;
	/**
	 * -1 means no pair is pending; otherwise it holds the phase index that pendingPair was
	 * captured for.
	 */
	private static int pendingPairPhase = -1;
	/**
	 * One flag per phase, reset in beginCase; a phase is saved once per case, and verifyCase
	 * reports any phase still false as missing.
	 */
	private static final boolean[] SAVED = new boolean[PHASES.length];
	/**
	 * True for the side and opponent views; only then does cameraSetup override the camera
	 * position and angles.
	 */
	private static boolean externalCamera;
	/**
	 * Looked up once by reflection and reused on later camera events.
	 */
	private static Method cameraPosition;

	private UroPullAutoCapture() {
	}

	/**
	 * Drives the whole capture from the client tick; any RuntimeException or IOException raised
	 * here ends the run through finish instead of propagating.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase is handled, so each step runs once per client tick, after that tick's
		// game logic.
		if (!ENABLED || finished || event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		try {
			// started == 0 marks the very first enabled tick, when the client is configured and
			// the world is created.
			if (started == 0L) {
				started = System.currentTimeMillis();
				// The old pause-on-lost-focus value is kept so finish can restore it; turning it
				// off stops the game pausing while the window is hidden.
				originalPauseOnLostFocus = mc.f_91066_.f_92126_;
				mc.f_91066_.f_92126_ = false;
				// Master volume is set to zero and the frame-rate option to 60, the value the log
				// line and checkpoint report; the window call uses the 1280 by 720 size that the
				// checkpoint records as frame size.
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.f_91066_.m_232035_().m_231514_(60);
				mc.m_91268_().m_166447_(1280, 720);
				// The window must already be hidden at this point; otherwise the run stops before
				// any world is made, and the result is recorded as hiddenAtCreation.
				hiddenObserved = GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE;
				if (!hiddenObserved) {
					throw new IllegalStateException("A148 requires a window hidden at creation");
				}
				// Each listed class must be loaded from a code location whose path contains a
				// fixed isolated-build directory; the first mismatch aborts, and the accepted
				// locations are kept in SOURCES for the evidence file.
				for (Class<?> source : new Class<?>[] {UroPullAutoCapture.class, UroTechniqueHelper.class, UroSkySurfaceEntity.class, UroSkyAnimation.class, UroPullWorldMesh.class, UroPullSpaceDistortionEffect.class, UroPullGripMesh.class, UroPullVisualGeometry.class, ValueRegistry.class, UroDevMixinGate.class, JujutsucraftaddonMod.class}) {
					String location = source.getProtectionDomain().getCodeSource().getLocation().toExternalForm().replace('\\', '/');
					if (!location.contains("/uro-anime/a148/private/isolated-build/")) {
						throw new IllegalStateException("A148 mixed runtime classes: " + source.getName() + " " + location);
					}
					JsonObject item = new JsonObject();
					item.addProperty("class", source.getName());
					item.addProperty("location", location);
					SOURCES.add(item);
				}
				JujutsucraftaddonMod.LOGGER.info("A148 own client pid={} hidden=true master={} maxHeapMiB={} fps=60", ProcessHandle.current().pid(), mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_(), Runtime.getRuntime().maxMemory() / 1024L / 1024L);
				// The run refuses to start when a world is already loaded, so it only ever drives
				// the world it creates itself.
				if (mc.f_91073_ != null) {
					throw new IllegalStateException("A148 refuses an already loaded world");
				}
				// Creates a new survival world on normal difficulty with a fixed seed and a preset
				// taken from the registry; later ticks wait for it to load.
				LevelSettings settings = new LevelSettings("A148 Pull Capture", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
				mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(14859L, false, false), access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
			}
			// After finish, each tick only checks whether the writers have drained, and stops the
			// client once they have.
			if (finalStatus != null) {
				completeWhenWritten(mc);
				return;
			}
			// 900,000 ms is a 15-minute limit on the whole run; the status records which stage was
			// reached.
			if (System.currentTimeMillis() - started > 900_000L) {
				finish(mc, "timeout stage=" + stage);
				return;
			}
			// The run waits while the level, the local player or the integrated server is still
			// absent, as it is during world loading.
			if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) {
				return;
			}
			// Visibility is checked again on every tick, not only at start, so a window that
			// appears later also ends the run.
			if (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) != GLFW.GLFW_FALSE) {
				throw new IllegalStateException("A148 private capture window became visible");
			}
			// Throws when the server's save is not this run's folder; the catch below turns that
			// into finish.
			privateWorld(mc);

			// Forty ticks after the world is ready, chat commands freeze mob spawning, daylight
			// and weather and grant one advancement.
			if (stage == 0 && ++wait >= 40) {
				mc.f_91074_.f_108617_.m_246623_("gamerule doMobSpawning false");
				mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
				mc.f_91074_.f_108617_.m_246623_("gamerule doWeatherCycle false");
				mc.f_91074_.f_108617_.m_246623_("time set noon");
				mc.f_91074_.f_108617_.m_246623_("weather clear");
				mc.f_91074_.f_108617_.m_246623_("advancement grant @s only jujutsucraftaddon:extension_technique");
				// The fixture is built on the server thread; stage and wait are advanced here on
				// the client at once, but stage 1 then waits for prepared.
				server(mc, player -> {
					JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(player.m_284548_());
					map.config_doVanillaMobSpawning = true;
					map.syncData(player.m_284548_());
					((net.minecraft.world.level.GameRules.BooleanValue) (Object) player.m_284548_().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA)).m_46246_(false, player.m_284548_().m_7654_());
					player.m_284548_().m_6325_(0, 0);
					// groundY is the heightmap top at column 0,0; teleports, target spawns, both
					// floors and both camera placements are all offset from it.
					groundY = player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
					JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
					// Technique 38 with 10000 power is what nativeCast later checks for and draws
					// the 150 power cost from.
					vars.PlayerCurseTechnique = 38.0D;
					vars.SecondTechnique = false;
					vars.PlayerCursePowerMAX = 10000.0D;
					vars.PlayerCursePower = 10000.0D;
					vars.syncPlayerVariables(player);
					decorateGrass(player);
					buildConcrete(player);
					positionFixture(player);
					prepared = true;
				});
				stage = 1;
				wait = 0;
			} else if (stage == 1 && prepared && ++wait >= 180) {
				beginCase(mc);
			} else if (stage == 3 && castTick != Long.MIN_VALUE) {
				long age = mc.f_91073_.m_46467_() - castTick;
				if (age >= 180L) {
					session.close();
					stage = 4;
				}
			} else if (stage == 4 && session.complete()) {
				verifyCase(mc);
				if (pass == CASES.length - 1) {
					finish(mc, "complete");
				} else {
					// pass is advanced before the server lambda runs, so positionFixture and
					// centerX already use the next case; after pass 2 the next centerX is 96 and
					// the player moves onto concrete.
					pass++;
					castTick = Long.MIN_VALUE;
					readyToReposition = false;
					stage = 5;
					wait = 0;
					server(mc, player -> {
						// The next case may only start once the cooldown effect has run out.
						if (player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
							throw new IllegalStateException("A148 reposition before real cooldown expiration");
						}
						// Removes the previous targets, teleports the player and spawns six fresh
						// targets for the new pass.
						positionFixture(player);
						readyToReposition = true;
					});
				}
			} else if (stage == 5 && readyToReposition && ++wait >= 100) {
				beginCase(mc);
			}
		} catch (RuntimeException | IOException error) {
			JujutsucraftaddonMod.LOGGER.error("A148 capture failed", error);
			finish(mc, error.toString());
		}
	}

	/**
	 * Passes 0 to 2 use x=0 on the grass; passes 3 to 5 use x=96, the middle of the concrete area
	 * from 72 to 120.
	 */
	private static double centerX() {
		return pass < 3 ? 0.0D : 96.0D;
	}

	/**
	 * Resets every per-case flag and measurement, opens a Session in a folder named after the
	 * case, and moves to stage 2 so the next GUI frame becomes READY and triggers the cast.
	 */
	private static void beginCase(Minecraft mc) throws IOException {
		Arrays.fill(SAVED, false);
		resolvedSaved = false;
		pendingPair = null;
		pendingTerrainPair = null;
		pendingPairPhase = -1;
		castTick = Long.MIN_VALUE;
		fallDamageTaken = 0.0F;
		cooldownObserved = false;
		cooldownExpired = false;
		landed = false;
		cooldownMaximum = 0;
		actualCenter = null;
		// The Session constructor creates the folder and can throw IOException, which tick's catch
		// turns into finish.
		session = new Session(outputRoot(mc).resolve(CASES[pass]));
		SESSIONS.add(session);
		caseEvidence = new JsonObject();
		caseEvidence.addProperty("name", CASES[pass]);
		caseEvidence.addProperty("surface", pass < 3 ? "grass" : "concrete");
		// Example: pass 4 gives 4 % 3 = 1, the opponent view on concrete.
		caseEvidence.addProperty("view", pass % 3 == 0 ? "side" : pass % 3 == 1 ? "opponent" : "ego");
		caseEvidence.addProperty("visualTicks", 42);
		caseEvidence.addProperty("mechanicalImpulseTick", 0);
		caseEvidence.addProperty("captureKind", "LIVE native cast; phase aliases use actual render clocks");
		phaseEvidence = new JsonArray();
		caseEvidence.add("samples", phaseEvidence);
		CASE_EVIDENCE.add(caseEvidence);
		// The ego view (pass % 3 == 2) uses first person with no camera override; the other two
		// use third person, and cameraSetup repositions them.
		externalCamera = pass % 3 != 2;
		mc.f_91066_.m_92157_(externalCamera ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
		// Makes the player the camera entity again; cameraSetup later throws if the camera entity
		// is anyone else.
		mc.m_91118_(mc.f_91074_);
		stage = 2;
	}

	/**
	 * Runs the real key-press procedure on the server thread and records baselines around it;
	 * castTick is stored last, so the trace and damage hooks only start once those baselines
	 * exist.
	 */
	private static void nativeCast(Minecraft mc) {
		server(mc, player -> {
			originalNoGravity = player.m_20068_();
			// Refuses a player that already has no gravity or that the other two checks flag as
			// protected or flying, so the gravity and landing checks later start from a known
			// state.
			if (originalNoGravity || player.m_20147_() || player.m_150110_().f_35935_) {
				throw new IllegalStateException("A148 refuses protected/flying Uro fixture");
			}
			JujutsucraftModVariables.PlayerVariables vars = CtRadialService.variables(player);
			// Every case must start with the same technique and no second technique; a change
			// between passes aborts the run.
			if (vars.PlayerCurseTechnique != 38.0D || vars.SecondTechnique) {
				throw new IllegalStateException("A148 fixture changed technique between casts");
			}
			// Selects slot 31 and clears the passive and physical flags before the cast; the
			// addon-side flag is set and synced separately.
			vars.PlayerSelectCurseTechnique = 31.0D;
			vars.PassiveTechnique = false;
			vars.PhysicalAttack = false;
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(addon -> {
				addon.InfusedDomain = true;
				addon.syncPlayerVariables(player);
			});
			vars.syncPlayerVariables(player);

			// HP, height and position are captured before the cast so minimumHp and maximumY
			// measure change from this point.
			initialHp = player.m_21223_();
			minimumHp = initialHp;
			endHp = initialHp;
			startY = player.m_20186_();
			maximumY = startY;
			actualCenter = player.m_20182_();
			// Each target records its position, HP and inward direction to the player before the
			// cast moves anything.
			synchronized (TARGETS) {
				for (TargetProbe target : TARGETS) {
					target.begin(player);
				}
			}
			ceBefore = vars.PlayerCursePower;
			TRAJECTORY.add(row(player.m_284548_().m_46467_(), 0L, "uro_before_native", player, player.m_21223_(), 0.0D, 0.0D));

			// Casts through the same procedure a key press would use, at the player's current
			// position.
			KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
			// The scene must be style 4, owned by this player and started on this exact game tick
			// within 64 blocks; any other case aborts, so a leftover scene from an earlier pass
			// cannot be picked.
			UroSkySurfaceEntity nativeScene = player.m_284548_().m_6443_(UroSkySurfaceEntity.class,
							player.m_20191_().m_82400_(64.0D), scene -> scene.style() == 4 && scene.ownerId() == player.m_19879_() && scene.castStart() == player.m_284548_().m_46467_())
					.stream().findFirst().orElseThrow(() -> new IllegalStateException("A148 native visual scene absent"));
			// The scene's own visual_ticks replaces the 42 default and then bounds sampling in
			// frame.
			nativeVisualTicks = nativeScene.pullVisualValue("visual_ticks");
			ceAfter = vars.PlayerCursePower;
			ceAtEnd = ceAfter;
			synchronized (TARGETS) {
				for (TargetProbe target : TARGETS) {
					target.afterNative(player);
				}
			}
			// Reads the cooldown effect's duration right after the cast, or 0 when the effect is
			// absent.
			cooldownInitialDuration = player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) ? player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_() : 0;
			cooldownMaximum = cooldownInitialDuration;
			cooldownObserved = cooldownInitialDuration > 0;
			// A cooldown other than 160 ticks, or a power drop that differs from exactly 150 by
			// more than 1e-9, aborts the run.
			if (cooldownInitialDuration != 160) {
				throw new IllegalStateException("A148 native JJC cooldown is " + cooldownInitialDuration);
			}
			if (Math.abs((ceBefore - ceAfter) - 150.0D) > 1.0E-9D) {
				throw new IllegalStateException("A148 actual native cast CE delta is " + (ceBefore - ceAfter));
			}
			// Setting castTick here opens the server trace, damage tracking, the render hooks and
			// the 180-tick timer in tick.
			castTick = player.m_284548_().m_46467_();
			TRAJECTORY.add(row(castTick, 0L, "uro_native_cast", player, player.m_21223_(), 0.0D, 0.0D));
			JujutsucraftaddonMod.LOGGER.info("A148 native cast case={} tick={} ct=38 slot=31 hp={} noGravityBefore={} ceBefore={} ceAfter={}", CASES[pass], castTick, initialHp, originalNoGravity, ceBefore, ceAfter);
		});
	}

	/**
	 * Traces each server tick during stage 3 after the cast, for this run's save only, and records
	 * extremes for the player and each target.
	 */
	@SubscribeEvent
	public static void serverTrace(TickEvent.LevelTickEvent event) {
		if (!ENABLED || finished || finalStatus != null || stage != 3 || castTick == Long.MIN_VALUE || event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
			return;
		}
		// Events from any level whose save path is not this run's world are ignored rather than
		// treated as errors.
		if (!level.m_7654_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().equals(Minecraft.m_91087_().f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD))) {
			return;
		}
		try {
		for (ServerPlayer owner : level.m_6907_()) {
			// age counts server ticks since castTick, so the tick of the cast itself is 0.
			long age = level.m_46467_() - castTick;
			minimumHp = Math.min(minimumHp, owner.m_21223_());
			endHp = owner.m_21223_();
			ceAtEnd = CtRadialService.variables(owner).PlayerCursePower;
			maximumY = Math.max(maximumY, owner.m_20186_());
			// endNoGravity holds the last seen value; verifyCase fails the case if it is still
			// true, meaning gravity was never restored.
			endNoGravity = owner.m_20068_();
			boolean cd = owner.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
			if (cd) {
				cooldownMaximum = Math.max(cooldownMaximum, owner.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_());
			}
			// cooldownExpired turns true only after the effect has been seen and then found absent
			// at age above 0; an effect that never appears can never count as expired.
			cooldownObserved |= cd;
			if (cooldownObserved && !cd && age > 0L) {
				cooldownExpired = true;
			}
			// landed only counts after 12 ticks, once m_20096_ reports true for the player, so
			// being on the ground at the start does not pass the check.
			if (age > 12L && owner.m_20096_()) {
				landed = true;
			}
			TRAJECTORY.add(row(level.m_46467_(), age, "uro", owner, owner.m_21223_(), 0.0D, 0.0D));
			synchronized (TARGETS) {
				for (TargetProbe probe : TARGETS) {
					probe.observe(owner, age);
				}
			}
		}
		} catch (RuntimeException error) {
			// Errors here occur on the server thread, so finish is posted to the client thread
			// instead of being called directly.
			JujutsucraftaddonMod.LOGGER.error("A148 private native trace failed", error);
			Minecraft mc = Minecraft.m_91087_();
			mc.execute(() -> finish(mc, "A148 native trace: " + error));
		}
	}

	/**
	 * Adds up the player's fall damage and each target's damage while stage 3 is tracing, for this
	 * run's world only.
	 */
	@SubscribeEvent
	public static void damage(LivingDamageEvent event) {
		if (!ENABLED || finished || stage != 3 || castTick == Long.MIN_VALUE || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!level.m_7654_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().equals(Minecraft.m_91087_().f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD))) {
			return;
		}
		// Only fall-type damage to a server player counts toward fallDamageTaken; negative amounts
		// are clamped to zero.
		if (event.getEntity() instanceof ServerPlayer && event.getSource().m_276093_(DamageTypes.f_268671_)) {
			fallDamageTaken += Math.max(0.0F, event.getAmount());
		}
		synchronized (TARGETS) {
			for (TargetProbe probe : TARGETS) {
				// Targets are matched by entity id; the last damaging source and tick overwrite
				// earlier ones, while the amounts accumulate.
				if (probe.id == event.getEntity().m_19879_()) {
					probe.finalDamage += Math.max(0.0F, event.getAmount());
					probe.damageSource = event.getSource().m_19385_();
					probe.damageTick = level.m_46467_();
				}
			}
		}
	}

	/**
	 * Builds one JSON trace line for an entity; power and cooldown fields are added only for
	 * server players, so target rows omit them.
	 */
	private static String row(long tick, long age, String role, Entity entity, float hp, double inward, double displacement) {
		Vec3 v = entity.m_20184_();
		JsonObject out = new JsonObject();
		out.addProperty("pass", pass);
		out.addProperty("tick", tick);
		out.addProperty("castAge", age);
		out.addProperty("role", role);
		out.addProperty("id", entity.m_19879_());
		out.add("position", point(entity.m_20182_()));
		out.add("velocity", point(v));
		out.addProperty("hp", hp);
		out.addProperty("noGravity", entity.m_20068_());
		out.addProperty("fallDistance", entity.f_19789_);
		out.addProperty("inwardDot", inward);
		out.addProperty("inwardDisplacement", displacement);
		if (entity instanceof ServerPlayer player) {
			out.addProperty("ce", CtRadialService.variables(player).PlayerCursePower);
			out.addProperty("cooldownPresent", player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
			out.addProperty("cooldownDuration", player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) ? player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_() : 0);
		}
		return out.toString();
	}

	/**
	 * Maps a scene's age to phase 1 to 5, or -1 outside the visual window or for a missing,
	 * wrong-style or removed scene; READY (0) never comes from here.
	 */
	private static int phaseIndex(UroSkySurfaceEntity scene, float partialTick) {
		if (scene == null || scene.style() != 4 || scene.m_213877_()) {
			return -1;
		}
		// Age includes the partial tick, so the phase can change between two frames of the same
		// game tick.
		double age = (double) (scene.m_9236_().m_46467_() - scene.castStart()) + partialTick;
		double grip = scene.pullVisualValue("grip_ticks");
		double pull = scene.pullVisualValue("pull_ticks");
		if (age < 0.0D || age >= scene.pullVisualValue("visual_ticks")) {
			return -1;
		}
		// Example with grip 10, pull 18, tail_start 36 and visual 42: age 5 gives 1, age 14 gives
		// 2 (below 16), age 20 gives 3 (below 28), age 30 gives 4, age 38 gives 5, and age 42
		// gives -1.
		if (age < grip) {
			return 1;
		}
		if (age < grip + pull / 3.0D) {
			return 2;
		}
		if (age < grip + pull) {
			return 3;
		}
		if (age < scene.pullVisualValue("tail_start")) {
			return 4;
		}
		return 5;
	}

	/**
	 * Saves the native curved real-block terrain as a standalone identical-frame pair.
	 */
	public static void onTerrainPass(UroSkySurfaceEntity scene, RenderLevelStageEvent event, int beforeTexture, int afterTexture) {
		if (!ENABLED || finished || finalStatus != null || stage != 3 || session == null || castTick == Long.MIN_VALUE || pendingTerrainPair != null || pendingPair != null) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Only scenes owned by the local player are captured, so another entity's scene cannot
		// supply frames.
		if (mc.f_91074_ == null || scene.ownerId() != mc.f_91074_.m_19879_()) {
			return;
		}
		int phase = phaseIndex(scene, event.getPartialTick());
		// Phases already saved, and frames outside the phase window, produce no pair.
		if (phase < 1 || SAVED[phase]) {
			return;
		}
		NativeImage before = null;
		NativeImage after = null;
		try {
			// A texture id of zero or below means the renderer supplied no texture, which ends the
			// run.
			if (beforeTexture <= 0 || afterTexture <= 0) {
				throw new IllegalStateException("A148 missing isolated terrain GPU textures");
			}
			before = readTexture(beforeTexture);
			after = readTexture(afterTexture);
			JsonObject pair = new JsonObject();
			pair.addProperty("kind", "identical native frame before/after ONLY real-block-texture curved terrain");
			pair.addProperty("phase", PHASES[phase]);
			pair.addProperty("sceneId", scene.m_19879_());
			pair.addProperty("gameTime", scene.m_9236_().m_46467_());
			pair.addProperty("partialTick", event.getPartialTick());
			pair.addProperty("castAge", (double) (scene.m_9236_().m_46467_() - scene.castStart()) + event.getPartialTick());
			pair.addProperty("width", after.m_84982_());
			pair.addProperty("height", after.m_85084_());
			pair.add("renderDiagnostics", diagnostics(scene));
			// Example: phase 2 gives stem pull_early, so the files are
			// pull_early_terrain_before.png and pull_early_terrain_after.png in the case folder.
			String stem = ALIASES[phase].replace(".png", "");
			String original = stem + "_terrain_before.png";
			String combined = stem + "_terrain_after.png";
			pair.addProperty("original", CASES[pass] + "/" + original);
			pair.addProperty("combined", CASES[pass] + "/" + combined);
			// The session now owns both images and closes them either when it drops them or after
			// writing them.
			session.saveWorldPair(before, after, pair, original, combined);
			// The locals are cleared so the finally block does not close images the writer thread
			// still uses.
			before = null;
			after = null;
			// Held for onPullPass in the same frame, which checks the frame match and nests it
			// under the world pair.
			pendingTerrainPair = pair;
		} catch (RuntimeException error) {
			finish(mc, "A148 terrain pair: " + error);
		} finally {
			if (before != null) {
				before.close();
			}
			if (after != null) {
				after.close();
			}
		}
	}

	/**
	 * Saves the same-frame world images before and after the Pull pass, joined with the pending terrain pair.
	 */
	public static void onPullPass(UroSkySurfaceEntity scene, RenderLevelStageEvent event, int originalTexture, int combinedTexture, boolean applied, String reason) {
		if (!ENABLED || finished || finalStatus != null || stage != 3 || session == null || castTick == Long.MIN_VALUE) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || scene.ownerId() != mc.f_91074_.m_19879_()) {
			return;
		}
		int phase = phaseIndex(scene, event.getPartialTick());
		// pendingPair must be empty, so only one world pair waits for frame at a time.
		if (phase < 1 || SAVED[phase] || pendingPair != null) {
			return;
		}
		NativeImage before = null;
		NativeImage after = null;
		try {
			if (originalTexture <= 0 || combinedTexture <= 0) {
				throw new IllegalStateException("A148 missing same-frame GPU textures " + reason);
			}
			before = readTexture(originalTexture);
			after = readTexture(combinedTexture);
			JsonObject pair = new JsonObject();
			pair.addProperty("kind", "identical native world frame before/after Pull world-depth + block terrain + hand grip");
			pair.addProperty("phase", PHASES[phase]);
			pair.addProperty("gameTime", scene.m_9236_().m_46467_());
			pair.addProperty("partialTick", event.getPartialTick());
			pair.addProperty("castAge", (double) (scene.m_9236_().m_46467_() - scene.castStart()) + event.getPartialTick());
			pair.addProperty("nativeCastAge", (double) (scene.m_9236_().m_46467_() - castTick) + event.getPartialTick());
			pair.addProperty("sceneId", scene.m_19879_());
			pair.addProperty("scenePhase", scene.phase());
			pair.addProperty("sceneCastStart", scene.castStart());
			pair.addProperty("scenePhaseStart", scene.phaseStart());
			pair.addProperty("width", after.m_84982_());
			pair.addProperty("height", after.m_85084_());
			pair.addProperty("applied", applied);
			pair.addProperty("reason", reason);
			pair.add("renderDiagnostics", diagnostics(scene));
			pair.addProperty("visualTicks", scene.pullVisualValue("visual_ticks"));
			pair.addProperty("gripTicks", scene.pullVisualValue("grip_ticks"));
			pair.addProperty("pullTicks", scene.pullVisualValue("pull_ticks"));
			pair.addProperty("tailStart", scene.pullVisualValue("tail_start"));
			// A terrain pair is only attached when its scene, game time and partial tick (within
			// 1e-7) match this frame; a mismatch aborts rather than pairing different frames.
			if (pendingTerrainPair != null) {
				if (pendingTerrainPair.get("sceneId").getAsInt() != scene.m_19879_()
					|| pendingTerrainPair.get("gameTime").getAsLong() != scene.m_9236_().m_46467_()
					|| Math.abs(pendingTerrainPair.get("partialTick").getAsDouble() - event.getPartialTick()) > 1.0E-7D) {
					throw new IllegalStateException("A148 isolated terrain pair crossed render frames");
				}
				pair.add("terrainPair", pendingTerrainPair);
				pendingTerrainPair = null;
			}
			String stem = ALIASES[phase].replace(".png", "");
			String original = stem + "_world_original.png";
			String combined = stem + "_world_combined.png";
			pair.addProperty("original", CASES[pass] + "/" + original);
			pair.addProperty("combined", CASES[pass] + "/" + combined);
			// The measured statistics are added to this same pair object later, when
			// Session.complete merges them.
			session.saveWorldPair(before, after, pair, original, combined);
			before = null;
			after = null;
			// frame takes this pair only if it renders the same phase in the same frame; otherwise
			// the phase stays unsaved and later frames can try again.
			pendingPair = pair;
			pendingPairPhase = phase;
		} catch (RuntimeException error) {
			finish(Minecraft.m_91087_(), "A148 world pair: " + error);
		} finally {
			if (before != null) {
				before.close();
			}
			if (after != null) {
				after.close();
			}
		}
	}

	/**
	 * Runs on the writer thread and compares two equally sized images pixel by pixel; the loops
	 * take their bounds from the second image, so the first must be at least as large.
	 */
	private static JsonObject measureWorldPair(NativeImage before, NativeImage after) {
		JsonObject pair = new JsonObject();
		long changed = 0L;
		long centerPixels = 0L;
		long nearBlack = 0L;
		long originalBlack = 0L;
		long introducedBlack = 0L;
		long alphaChanged = 0L;
		int centerMax = 0;
		int alphaMin = 255;
		int originalAlphaMin = 255;
		int alphaMax = 0;
		double sum = 0.0D;
		double centerSum = 0.0D;
		for (int y = 0; y < after.m_85084_(); y++) {
			for (int x = 0; x < after.m_84982_(); x++) {
				int a = before.m_84985_(x, y);
				int b = after.m_84985_(x, y);
				// The three low bytes are treated as colour channels and the top byte as alpha;
				// maximum is the largest single-channel difference and diff is their average.
				int maximum = Math.max(Math.abs((a & 255) - (b & 255)), Math.max(Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255)), Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255))));
				double diff = (Math.abs((a & 255) - (b & 255)) + Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255)) + Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255))) / 3.0D;
				sum += diff;
				// A pixel counts as changed when some channel differs by 8 or more; example:
				// channel differences of 2, 9 and 0 give maximum 9, which counts, and diff 3.67.
				if (maximum >= 8) {
					changed++;
				}
				int aa = (a >>> 24) & 255;
				int ab = (b >>> 24) & 255;
				alphaMin = Math.min(alphaMin, ab);
				originalAlphaMin = Math.min(originalAlphaMin, aa);
				alphaMax = Math.max(alphaMax, Math.abs(aa - ab));
				if (aa != ab) {
					alphaChanged++;
				}
				// Near-black means all three colour channels are 3 or below; introducedBlack
				// counts pixels that are near-black only after the pass.
				boolean blackA = (a & 255) <= 3 && ((a >>> 8) & 255) <= 3 && ((a >>> 16) & 255) <= 3;
				boolean blackB = (b & 255) <= 3 && ((b >>> 8) & 255) <= 3 && ((b >>> 16) & 255) <= 3;
				if (blackA) {
					originalBlack++;
				}
				if (blackB) {
					nearBlack++;
				}
				if (blackB && !blackA) {
					introducedBlack++;
				}
				// Both axes are divided by the height, so the centre area is a circle of radius
				// 0.065 × height; at 720 pixels high that is about 46.8 pixels.
				double cx = (x + 0.5D - after.m_84982_() * 0.5D) / after.m_85084_();
				double cy = (y + 0.5D - after.m_85084_() * 0.5D) / after.m_85084_();
				if (Math.hypot(cx, cy) <= 0.065D) {
					centerPixels++;
					centerMax = Math.max(centerMax, maximum);
					centerSum += diff;
				}
			}
		}
		long pixels = (long) after.m_84982_() * after.m_85084_();
			pair.addProperty("changedPixels", changed);
			// The mean difference is divided by the pixel count and by 255, giving a value from 0
			// to 1.
			pair.addProperty("meanRgbDifference", sum / pixels / 255.0D);
			pair.addProperty("centerPixels", centerPixels);
			pair.addProperty("centerMaxDifferenceByte", centerMax);
			// Dividing by at least 1 keeps the centre mean finite when no pixel falls in the
			// circle.
			pair.addProperty("centerMeanDifference", centerSum / Math.max(1L, centerPixels) / 255.0D);
			pair.addProperty("alphaMin", alphaMin);
			pair.addProperty("originalAlphaMin", originalAlphaMin);
			pair.addProperty("alphaMaxDifferenceByte", alphaMax);
			pair.addProperty("alphaChangedPixels", alphaChanged);
			pair.addProperty("nearBlackFraction", (double) nearBlack / pixels);
			pair.addProperty("originalNearBlackPixels", originalBlack);
			pair.addProperty("introducedNearBlackPixels", introducedBlack);
		return pair;
	}

	/**
	 * Runs after the GUI has drawn, so each sample includes the HUD; it samples every frame of
	 * stages 2 and 3, saves phase aliases and, on the first stage-2 frame, triggers the cast.
	 */
	@SubscribeEvent
	public static void frame(RenderGuiEvent.Post event) {
		if (!ENABLED || finished || finalStatus != null || session == null || (stage != 2 && stage != 3)) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			return;
		}
		try {
		// nativeAge is -1 before the cast; otherwise it is game ticks since castTick plus the
		// partial tick.
		double nativeAge = castTick == Long.MIN_VALUE ? -1.0D : (double) (mc.f_91073_.m_46467_() - castTick) + mc.getPartialTick();
		// Sampling stops two ticks after the visual ends; example: 42 visual ticks means no frames
		// after age 44.
		if (stage == 3 && nativeAge > Math.ceil(nativeVisualTicks) + 2.0D) {
			return;
		}
		UroSkySurfaceEntity scene = mc.f_91073_.m_6443_(UroSkySurfaceEntity.class,
				mc.f_91074_.m_20191_().m_82400_(64.0D),
				s -> s.style() == 4 && s.ownerId() == mc.f_91074_.m_19879_()).stream().findFirst().orElse(null);
		// When the scene is gone, the cast age stands in for the scene age, so the sample still
		// has a castAge.
		double age = scene == null ? nativeAge : (double) (mc.f_91073_.m_46467_() - scene.castStart()) + mc.getPartialTick();
		// In stage 2 the frame is always READY; afterwards the phase comes from the scene and is
		// -1 without one.
		int phase = stage == 2 ? 0 : phaseIndex(scene, mc.getPartialTick());
		String alias = phase < 0 || SAVED[phase] ? null : ALIASES[phase];
		if (phase > 0 && alias != null) {
			// A phase after READY keeps its alias only if a pending pair for that phase exists; a
			// pair from a different frame aborts instead.
			if (pendingPair == null || pendingPairPhase != phase) {
				alias = null;
			} else if (pendingPair.get("gameTime").getAsLong() != mc.f_91073_.m_46467_()
				|| Math.abs(pendingPair.get("partialTick").getAsDouble() - mc.getPartialTick()) > 1.0E-7D
				|| Math.abs(pendingPair.get("castAge").getAsDouble() - age) > 1.0E-7D
				|| pendingPair.get("sceneId").getAsInt() != scene.m_19879_()) {
				throw new IllegalStateException("A148 world pair crossed render frames");
			}
		}
		JsonObject sample = new JsonObject();
		sample.addProperty("pass", pass);
		sample.addProperty("frame", session.number);
		sample.addProperty("kind", "LIVE");
		sample.addProperty("gameTime", mc.f_91073_.m_46467_());
		sample.addProperty("partialTick", mc.getPartialTick());
		sample.addProperty("castAge", age);
		sample.addProperty("nativeCastAge", nativeAge);
		sample.addProperty("sceneId", scene == null ? -1 : scene.m_19879_());
		sample.addProperty("scenePhase", scene == null ? -1 : scene.phase());
		sample.addProperty("sceneCastStart", scene == null ? Long.MIN_VALUE : scene.castStart());
		sample.addProperty("scenePhaseStart", scene == null ? Long.MIN_VALUE : scene.phaseStart());
		sample.addProperty("palClipTick", scene == null ? -1.0D : UroSkyAnimation.clipTick(scene, mc.getPartialTick()));
		sample.addProperty("palActive", UroSkyAnimation.firstPersonScene(mc.f_91074_) != null);
		// The ego view reads a different pose from the render state; a pose only counts as
		// rendered if it is from this render frame and has the body and both arm bones.
		boolean ego = pass % 3 == 2;
		UroCaptureRenderState.PoseSnapshot actualPose = scene == null ? null : UroCaptureRenderState.pose(scene.m_19879_(), ego);
		boolean actualPal = actualPose != null && actualPose.frameId() == UroCaptureRenderState.frameId()
			&& actualPose.bones().containsKey("body") && actualPose.bones().containsKey("leftArm") && actualPose.bones().containsKey("rightArm");
		sample.addProperty("actualPalRendered", actualPal);
		sample.addProperty("renderFrameId", UroCaptureRenderState.frameId());
		sample.addProperty("poseFrameId", actualPose == null ? -1L : actualPose.frameId());
		if (actualPose != null) {
			sample.add("actualPalBones", new com.google.gson.Gson().toJsonTree(actualPose.bones()));
		}
		// Each frame overwrites the case's visualTicks with the value read at cast, replacing the
		// 42 written in beginCase.
		caseEvidence.addProperty("visualTicks", nativeVisualTicks);
		sample.addProperty("cameraEntityIsPlayer", mc.m_91288_() == mc.f_91074_);
		sample.add("camera", point(mc.f_91063_.m_109153_().m_90583_()));
		sample.add("renderDiagnostics", diagnostics(scene));
		sample.addProperty("phase", phase < 0 ? "TRANSITION" : PHASES[phase]);
		// Once a phase is saved it is marked in SAVED and the pending pair is cleared; frames
		// without an alias are still written, just not under a phase name.
		if (alias != null) {
			sample.addProperty("filename", CASES[pass] + "/" + alias);
			if (phase > 0 && pendingPairPhase == phase && pendingPair != null) {
				sample.add("worldPair", pendingPair);
			}
			phaseEvidence.add(sample);
			SAVED[phase] = true;
			pendingPair = null;
			pendingPairPhase = -1;
		}
		// resolved.png is taken once, on the first frame at least one tick after the visual ends
		// with no scene present.
		if (stage == 3 && scene == null && nativeAge >= Math.ceil(nativeVisualTicks) + 1.0D && !resolvedSaved) {
			alias = "resolved.png";
			resolvedSaved = true;
		}
		// Every sampled frame goes to the session, which numbers it and writes it, or records a
		// drop if its limits are reached.
		session.offer(readMain(), sample, alias);
		// The READY frame is taken before the cast; stage 3 is set before nativeCast queues its
		// server work, so the next frames are already phase frames.
		if (stage == 2) {
			stage = 3;
			nativeCast(mc);
		}
		} catch (RuntimeException error) {
			finish(mc, "A148 frame: " + error);
		}
	}

	/**
	 * Collects the mesh and effect counters for the given scene; the scene-specific fields read
	 * zero when there is no scene.
	 */
	private static JsonObject diagnostics(UroSkySurfaceEntity scene) {
		JsonObject out = new JsonObject();
		out.addProperty("triangles", scene == null ? 0 : UroPullWorldMesh.triangleCount(scene));
		out.addProperty("coveredCells", scene == null ? 0 : UroPullWorldMesh.coveredCells(scene));
		out.addProperty("sourceArea", scene == null ? 0.0D : UroPullWorldMesh.sourceArea(scene));
		out.addProperty("cachedScenes", UroPullWorldMesh.cachedScenes());
		out.addProperty("strength", UroPullSpaceDistortionEffect.strengthThisFrame());
		out.addProperty("applied", UroPullSpaceDistortionEffect.appliedThisFrame());
		out.addProperty("fallbackReason", UroPullSpaceDistortionEffect.fallbackReason());
		out.addProperty("depthRestored", UroPullSpaceDistortionEffect.depthRestoredThisFrame());
		out.addProperty("hasTargets", UroPullSpaceDistortionEffect.hasTargets());
		out.add("worldMesh", new com.google.gson.Gson().toJsonTree(UroPullSpaceDistortionEffect.diagnostics()));
		UroFoldGripMesh.Built built = UroPullSpaceDistortionEffect.builtThisFrame();
		if (built != null) {
			out.add("hands", new com.google.gson.Gson().toJsonTree(built.hands()));
			out.addProperty("gripVertices", built.mesh().vertices().size());
		}
		return out;
	}

	/**
	 * A null vector stays null, so positions not yet known appear as null values in the JSON.
	 */
	private static JsonObject point(Vec3 p) {
		if (p == null) {
			return null;
		}
		JsonObject out = new JsonObject();
		out.addProperty("x", p.f_82479_);
		out.addProperty("y", p.f_82480_);
		out.addProperty("z", p.f_82481_);
		return out;
	}

	/**
	 * Reads the texture id that the main render target reports, which readTexture downloads at the
	 * target's size.
	 */
	private static NativeImage readMain() {
		return readTexture(Minecraft.m_91087_().m_91385_().m_83975_());
	}

	/**
	 * Downloads a GPU texture into a new image sized to the main render target and returns it; the
	 * caller then owns it and must close it.
	 */
	private static NativeImage readTexture(int textureId) {
		Minecraft mc = Minecraft.m_91087_();
		// The active unit and its 2D binding are saved first so the finally block can put both
		// back.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		NativeImage image = new NativeImage(mc.m_91385_().f_83915_, mc.m_91385_().f_83916_, false);
		try {
			// Download the texture through unit 0; the previous binding is restored afterwards.
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			// Reads mip level 0 into the image; a further in-place call on the image follows
			// before it is returned.
			image.m_85045_(0, false);
			image.m_85122_();
			return image;
		} catch (RuntimeException error) {
			// On failure the image is closed here because no caller will receive it.
			image.close();
			throw error;
		} finally {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL13.glActiveTexture(active);
		}
	}

	/**
	 * During stages 2 and 3 of the side and opponent views, places the camera at a fixed point and
	 * aims it at a spot in front of the fixture.
	 */
	@SubscribeEvent
	public static void cameraSetup(ViewportEvent.ComputeCameraAngles event) {
		if (!ENABLED || finished || finalStatus != null || !externalCamera || stage < 2 || stage > 3) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		try {
		if (mc.m_91288_() != mc.f_91074_) {
			throw new IllegalStateException("A148 external view must preserve real player camera ownership");
		}
		// Example: for the side view on grass the camera sits at (13, groundY+9, -8) and looks at
		// (0, groundY+1.8, 4), so aim is (-13, -7.2, 12); yaw is atan2(13, 12) ≈ 47.3° and pitch
		// is atan2(7.2, 17.69) ≈ 22.1°.
		Vec3 position = pass % 3 == 0 ? new Vec3(centerX() + 13.0D, groundY + 9.0D, -8.0D) : new Vec3(centerX() + 0.0D, groundY + 1.8D, 10.5D);
		Vec3 aim = new Vec3(centerX(), groundY + (pass % 3 == 0 ? 1.8D : 1.0D), 4.0D).m_82546_(position);
		event.setYaw((float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)));
		event.setPitch((float) Math.toDegrees(Math.atan2(-aim.f_82480_, Math.hypot(aim.f_82479_, aim.f_82481_))));
		if (cameraPosition == null) {
			// The position method is looked up by name and opened for access, since it cannot be
			// called directly.
			cameraPosition = Camera.class.getDeclaredMethod("setPosition", double.class, double.class, double.class);
			cameraPosition.setAccessible(true);
		}
		cameraPosition.invoke(event.getCamera(), position.f_82479_, position.f_82480_, position.f_82481_);
		} catch (ReflectiveOperationException | RuntimeException error) {
			finish(mc, "A148 rendering camera: " + error);
		}
	}

	/**
	 * Runs on the server thread; it removes the previous targets, teleports the player to the
	 * case's centre, and spawns six fresh Husks 4 and 6 blocks along +z.
	 */
	private static void positionFixture(ServerPlayer player) {
		// A player left with no gravity from the previous cast stops the run rather than starting
		// a new case in that state.
		if (player.m_20068_()) {
			throw new IllegalStateException("A148 previous cast did not restore gravity");
		}
		synchronized (TARGETS) {
			for (TargetProbe probe : TARGETS) {
				// Old targets are looked up by id and removed when still present; the list is
				// cleared either way.
				Entity previous = player.m_284548_().m_6815_(probe.id);
				if (previous != null) {
					previous.m_146870_();
				}
			}
			TARGETS.clear();
		}
		// The teleport is a server command that places the player at (centerX, groundY, 0) facing
		// 0 0.
		player.f_8924_.m_129892_().m_230957_(player.m_20203_(), "tp @s " + centerX() + " " + groundY + " 0 0 0");
		player.m_20256_(Vec3.f_82478_);
		player.f_19864_ = true;
		// Offsets are x then z: three targets at z=4 and three at z=6, at x -1, 0 and +1 from the
		// centre.
		for (double[] place : new double[][] {{-1.0D, 4.0D}, {0.0D, 4.0D}, {1.0D, 4.0D}, {-1.0D, 6.0D}, {0.0D, 6.0D}, {1.0D, 6.0D}}) {
			Husk target = EntityType.f_20458_.m_20615_(player.m_284548_());
			if (target == null) {
				throw new IllegalStateException("A148 Husk creation failed");
			}
			target.m_7678_(centerX() + place[0], groundY, place[1], 180.0F, 0.0F);
			target.m_21557_(false);
			// The always-true filter removes every goal from both selectors, so the targets do not
			// move on their own and any motion comes from the cast.
			target.f_21345_.m_262460_(goal -> true);
			target.f_21346_.m_262460_(goal -> true);
			target.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
			// Maximum and current health are set to 1000 where the attribute exists; noDamage
			// later requires health never to drop below the starting value.
			AttributeInstance maximum = target.m_21051_(Attributes.f_22276_);
			if (maximum != null) {
				maximum.m_22100_(1000.0D);
			}
			target.m_21153_(1000.0F);
			// The tag names the pass, so each case's targets can be told apart.
			target.m_20049_("a148_case_" + pass);
			if (!player.m_284548_().m_7967_(target)) {
				throw new IllegalStateException("A148 Husk rejected");
			}
			synchronized (TARGETS) {
				TARGETS.add(new TargetProbe(target));
			}
		}
	}

	/**
	 * Places scattered blocks at the ground level on the grass area, leaving a clear disc around
	 * the fixture, plus two block columns each topped with a diamond of another block.
	 */
	private static void decorateGrass(ServerPlayer player) {
		int floor = (int) groundY;
		for (int x = -18; x <= 18; x++) {
			for (int z = -18; z <= 18; z++) {
				// The radius-7 disc around (0,2) stays clear; elsewhere a block goes where
				// (13x+7z) mod 16 is 0. Example: at x=0 only z=-16, 0 and 16 qualify, and z=0 is
				// inside the disc.
				if (Math.hypot(x, z - 2D) > 7.0D && ((x * 13 + z * 7) & 15) == 0) {
					player.m_284548_().m_7731_(new BlockPos(x, floor, z), ((x + z) & 1) == 0 ? Blocks.f_50111_.m_49966_() : Blocks.f_50034_.m_49966_(), 3);
				}
			}
		}
		// The columns stand at x=-12 and x=12 on z=10, five blocks tall from the ground level.
		for (int x : new int[] {-12, 12}) {
			for (int y = 0; y < 5; y++) {
				player.m_284548_().m_7731_(new BlockPos(x, floor + y, 10), Blocks.f_49999_.m_49966_(), 3);
			}
			for (int dx = -2; dx <= 2; dx++) {
				for (int dz = -2; dz <= 2; dz++) {
					for (int y = 3; y <= 6; y++) {
						// A Manhattan radius of 3 trims the corners of the 5 by 5 square, on each
						// layer from 3 to 6 above the ground.
						if (Math.abs(dx) + Math.abs(dz) <= 3) {
							player.m_284548_().m_7731_(new BlockPos(x + dx, floor + y, 10 + dz), Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the ground layer (groundY-1) under x 72 to 120 and z -24 to 24 with one block, then
	 * lays a pattern of a second block centred on x=96.
	 */
	private static void buildConcrete(ServerPlayer player) {
		int floor = (int) groundY - 1;
		for (int x = 72; x <= 120; x++) {
			for (int z = -24; z <= 24; z++) {
				player.m_284548_().m_7731_(new BlockPos(x, floor, z), Blocks.f_50497_.m_49966_(), 3);
			}
		}
		// Offsets x = -10, -6, -2, 2, 6 and z = -10, -2, 6 give 15 shapes; each is two 7-block
		// lines three apart joined by a 4-block row at their far end.
		for (int x = -10; x <= 6; x += 4) {
			for (int z = -10; z <= 6; z += 8) {
				for (int dz = 0; dz <= 6; dz++) {
					player.m_284548_().m_7731_(new BlockPos(96 + x, floor, z + dz), Blocks.f_50494_.m_49966_(), 3);
					player.m_284548_().m_7731_(new BlockPos(99 + x, floor, z + dz), Blocks.f_50494_.m_49966_(), 3);
				}
				for (int dx = 0; dx <= 3; dx++) {
					player.m_284548_().m_7731_(new BlockPos(96 + x + dx, floor, z + 6), Blocks.f_50494_.m_49966_(), 3);
				}
			}
		}
	}

	/**
	 * Runs on the client once the session has drained; it writes the case's owner, target and
	 * phase evidence, checkpoints it, and aborts the run if any check fails.
	 */
	private static void verifyCase(Minecraft mc) {
		List<String> missing = new ArrayList<>();
		for (int i = 0; i < SAVED.length; i++) {
			if (!SAVED[i]) {
				missing.add(PHASES[i]);
			}
		}
		caseEvidence.addProperty("castTick", castTick);
		caseEvidence.addProperty("frames", session.number);
		caseEvidence.addProperty("drops", session.drops);
		caseEvidence.addProperty("errors", session.errors);
		JsonObject owner = new JsonObject();
		owner.addProperty("initialHp", initialHp);
		owner.addProperty("minHp", minimumHp);
		owner.addProperty("endHp", endHp);
		owner.addProperty("startY", startY);
		owner.addProperty("maxY", maximumY);
		owner.addProperty("initialNoGravity", originalNoGravity);
		owner.addProperty("endNoGravity", endNoGravity);
		owner.addProperty("fallDamageTaken", fallDamageTaken);
		owner.addProperty("landed", landed);
		owner.addProperty("cooldownObserved", cooldownObserved);
		owner.addProperty("cooldownExpired", cooldownExpired);
		owner.addProperty("cooldownMaximum", cooldownMaximum);
		owner.addProperty("cooldownInitialDuration", cooldownInitialDuration);
		owner.addProperty("ceBefore", ceBefore);
		owner.addProperty("ceAfter", ceAfter);
		owner.addProperty("ceAtEnd", ceAtEnd);
		owner.addProperty("actualCeSpent", ceBefore - ceAfter);
		caseEvidence.add("player", owner);
		caseEvidence.add("nativeCastPosition", point(actualCenter));
		JsonArray targets = new JsonArray();
		// The three flags start true and each target can only clear them, so an empty target list
		// passes all three.
		boolean allPulled = true;
		boolean noLaunch = true;
		boolean noDamage = true;
		synchronized (TARGETS) {
			for (TargetProbe probe : TARGETS) {
				targets.add(probe.json());
				// A pull counts only if both the highest inward speed and the furthest inward move
				// exceed 0.01 blocks.
				allPulled &= probe.inwardVelocityMax > 0.01D && probe.inwardDisplacement > 0.01D;
				// Any rise above the start height or upward velocity of 1e-4 or more counts as a
				// launch.
				noLaunch &= (probe.maxY - probe.start.f_82480_) < 0.0001D && probe.maxPositiveVy < 0.0001D;
				noDamage &= probe.minHp == probe.startHp && probe.finalDamage == 0.0F;
			}
		}
		caseEvidence.add("targets", targets);
		caseEvidence.addProperty("allTargetsPulled", allPulled);
		caseEvidence.addProperty("allTargetsNotLaunched", noLaunch);
		caseEvidence.addProperty("noTargetDamage", noDamage);
		// Entry 0 is the READY sample, which has no pair; entries are checked by list position,
		// and positions 2 to 4 must show changed terrain pixels.
		for (int i = 1; i < phaseEvidence.size(); i++) {
			JsonObject sample = phaseEvidence.get(i).getAsJsonObject();
			if (!sample.has("worldPair")) {
				throw new IllegalStateException("A148 phase missing actual world pair");
			}
			JsonObject pair = sample.getAsJsonObject("worldPair");
			if (sample.get("gameTime").getAsLong() != pair.get("gameTime").getAsLong()
				|| sample.get("sceneId").getAsInt() != pair.get("sceneId").getAsInt()
				|| Math.abs(sample.get("partialTick").getAsDouble() - pair.get("partialTick").getAsDouble()) > 1.0E-7D) {
				throw new IllegalStateException("A148 phase pair is not the identical world frame");
			}
			// These statistics only exist because Session.complete has merged them in before this
			// runs; a pair whose measurement failed lacks them and aborts here.
			if (pair.get("alphaChangedPixels").getAsLong() != 0L || pair.get("introducedNearBlackPixels").getAsLong() != 0L) {
				throw new IllegalStateException("A148 world pair changed alpha or introduced black");
			}
			if (pass % 3 == 2 && pair.get("centerMaxDifferenceByte").getAsInt() != 0) {
				throw new IllegalStateException("A148 ego middle changed by Pull effect");
			}
			if (!pair.has("terrainPair")) {
				throw new IllegalStateException("A148 isolated terrain evidence missing");
			}
			JsonObject terrain = pair.getAsJsonObject("terrainPair");
			if (terrain.get("gameTime").getAsLong() != sample.get("gameTime").getAsLong()
				|| terrain.get("sceneId").getAsInt() != sample.get("sceneId").getAsInt()
				|| Math.abs(terrain.get("partialTick").getAsDouble() - sample.get("partialTick").getAsDouble()) > 1.0E-7D) {
				throw new IllegalStateException("A148 isolated terrain evidence not same native frame");
			}
			if (terrain.get("alphaChangedPixels").getAsLong() != 0L || terrain.get("introducedNearBlackPixels").getAsLong() != 0L) {
				throw new IllegalStateException("A148 terrain changed alpha or introduced black");
			}
			if (i >= 2 && i <= 4 && terrain.get("changedPixels").getAsLong() <= 0L) {
				throw new IllegalStateException("A148 actual terrain pixels absent during Pull");
			}
		}
		// The checkpoint is written before the final checks, so a failing case still leaves its
		// evidence on disk.
		writeCheckpoint(mc, "in-progress");
		if (!missing.isEmpty() || !resolvedSaved || session.drops != 0 || session.errors != 0
				|| !allPulled || !noLaunch || !noDamage || fallDamageTaken > 0.0F || minimumHp < initialHp
				|| !landed || endNoGravity || !cooldownObserved || !cooldownExpired) {
			throw new IllegalStateException("A148 invalid case " + CASES[pass] + " missing=" + missing
					+ " resolved=" + resolvedSaved + " pulled=" + allPulled + " notLaunched=" + noLaunch
					+ " noDamage=" + noDamage + " fall=" + fallDamageTaken + " cooldown=" + cooldownObserved + "/" + cooldownExpired
					+ " drops/errors=" + session.drops + "/" + session.errors);
		}
		JujutsucraftaddonMod.LOGGER.info("A148 valid case={} phases=6 frames={} targetsPulled={} notLaunched={} cooldownExpired={}",
				CASES[pass], session.number, allPulled, noLaunch, cooldownExpired);
	}

	/**
	 * Runs an action on the server thread for the first listed player, checking on both threads
	 * that the server and save are still this run's.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
		IntegratedServer ownServer = mc.m_91092_();
		privateWorld(mc);
		ownServer.execute(() -> {
			try {
				if (mc.m_91092_() != ownServer) {
					throw new IllegalStateException("A148 server changed");
				}
				privateWorld(mc);
				// With no player on the server the action is skipped and nothing reports it.
				ownServer.m_6846_().m_11314_().stream().findFirst().ifPresent(action);
			} catch (RuntimeException error) {
				JujutsucraftaddonMod.LOGGER.error("A148 private fixture failed", error);
				// A failure on the server thread is posted back to the client thread, where finish
				// runs.
				mc.execute(() -> finish(mc, error.toString()));
			}
		});
	}

	/**
	 * Throws unless an integrated server is running and its save folder, as an absolute normalized
	 * path, equals saves/WORLD under the game directory.
	 */
	private static void privateWorld(Minecraft mc) {
		IntegratedServer server = mc.m_91092_();
		if (server == null) {
			throw new IllegalStateException("A148 requires private singleplayer");
		}
		Path expected = mc.f_91069_.toPath().toAbsolutePath().normalize().resolve("saves").resolve(WORLD).normalize();
		Path actual = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
		if (!actual.equals(expected)) {
			throw new IllegalStateException("A148 fixture refused another save: " + actual);
		}
	}

	private static Path outputRoot(Minecraft mc) {
		// Example: a game directory of /a/b/c gives /a/capture as the output root.
		return mc.f_91069_.toPath().toAbsolutePath().normalize().getParent().getParent().resolve("capture");
	}

	/**
	 * Rewrites all three evidence files in full from the collected state, each time it is called;
	 * an IOException becomes IllegalStateException.
	 */
	private static void writeCheckpoint(Minecraft mc, String status) {
		try {
			JsonObject evidence = new JsonObject();
			evidence.addProperty("status", status);
			evidence.addProperty("world", WORLD);
			evidence.addProperty("hiddenAtCreation", hiddenObserved);
			evidence.addProperty("master", mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
			evidence.addProperty("fps", mc.f_91066_.m_232035_().m_231551_());
			evidence.addProperty("pid", ProcessHandle.current().pid());
			evidence.addProperty("frameSize", "1280x720 unfiltered full framebuffer, original GPU alpha");
			evidence.addProperty("worldPairs", "same-frame before/after actual Pull pass including depth warp/real-texture terrain/grip; HUD is later");
			evidence.add("classSources", SOURCES);
			evidence.add("cases", CASE_EVIDENCE);
			Path root = outputRoot(mc);
			Files.createDirectories(root);
			Files.writeString(root.resolve("evidence.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(evidence) + "\n", StandardCharsets.UTF_8);
			Files.writeString(root.resolve("server_trace.jsonl"), String.join("\n", TRAJECTORY) + "\n", StandardCharsets.UTF_8);
			// Rows are joined in Session order, one case after another, into a single frames file
			// for the whole run.
			List<String> allFrames = new ArrayList<>();
			for (Session capture : SESSIONS) {
				allFrames.addAll(capture.rows);
			}
			Files.writeString(root.resolve("live_frames.jsonl"), String.join("\n", allFrames) + "\n", StandardCharsets.UTF_8);
		} catch (IOException error) {
			throw new IllegalStateException("A148 evidence write failed", error);
		}
	}

	/**
	 * Runs at most once: it records the status, closes every Session so no new work is queued,
	 * restores the camera entity and the pause setting, then attempts completion.
	 */
	private static void finish(Minecraft mc, String status) {
		if (finished || finalStatus != null) {
			return;
		}
		finalStatus = status;
		for (Session capture : SESSIONS) {
			capture.close();
		}
		if (mc.f_91074_ != null) {
			mc.m_91118_(mc.f_91074_);
		}
		mc.f_91066_.f_92126_ = originalPauseOnLostFocus;
		// If writes are still queued this returns early, and tick keeps calling
		// completeWhenWritten until they drain.
		completeWhenWritten(mc);
	}

	private static void completeWhenWritten(Minecraft mc) {
		// Every Session must have closed and emptied its queue before anything is written.
		for (Session capture : SESSIONS) {
			if (!capture.complete()) {
				return;
			}
		}
		if (finished) {
			return;
		}
		// Set before writing, so a write failure is only logged and the run still ends.
		finished = true;
		try {
			writeCheckpoint(mc, finalStatus);
			Files.writeString(outputRoot(mc).resolve("autocapture_done.txt"), "status=" + finalStatus + "\ncases=" + CASE_EVIDENCE.size() + "\nfinished=" + Instant.now() + "\n", StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException error) {
			JujutsucraftaddonMod.LOGGER.error("A148 completion write failed", error);
		}
		// The writer thread is shut down only after every session has drained, so no queued image
		// is lost; the last call then ends the client, as the log line before it says.
		IO.shutdown();
		JujutsucraftaddonMod.LOGGER.info("A148 writers complete status={}; own client stopping", finalStatus);
		mc.m_91395_();
	}

	/**
	 * Tracks one Husk by entity id across a cast: baselines at begin, the velocity right after the
	 * cast, then per-tick extremes; TARGETS' lock guards every use.
	 */
	private static final class TargetProbe {
		final int id;
		Vec3 start;
		Vec3 end;
		Vec3 inward;
		Vec3 nativeImpulse;
		float startHp;
		float minHp;
		float endHp;
		float finalDamage;
		/**
		 * inwardVelocityMax and inwardDisplacement are maxima of projections onto inward, so
		 * moving away from the player never raises them.
		 */
		double inwardVelocityMax;
		double inwardDisplacement;
		double maxY;
		double maxAbsDeltaY;
		double maxPositiveVy;
		/**
		 * Long.MIN_VALUE marks that no damage has been recorded for this target.
		 */
		long damageTick = Long.MIN_VALUE;
		String damageSource = "none";

		TargetProbe(Husk target) {
			this.id = target.m_19879_();
			this.start = target.m_20182_();
			this.end = start;
		}

		void begin(ServerPlayer owner) {
			Entity entity = owner.m_284548_().m_6815_(id);
			if (!(entity instanceof Husk target) || !target.m_6084_()) {
				throw new IllegalStateException("A148 target missing before cast " + id);
			}
			start = target.m_20182_();
			end = start;
			startHp = target.m_21223_();
			minHp = startHp;
			endHp = startHp;
			// inward is the horizontal unit vector from the target to the player; example: a
			// target at (1, g, 4) and the player at (0, g, 0) give (-1, 0, -4)/√17 ≈ (-0.243, 0,
			// -0.970).
			inward = owner.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
			finalDamage = 0.0F;
			inwardVelocityMax = 0.0D;
			inwardDisplacement = 0.0D;
			maxY = start.f_82480_;
			maxAbsDeltaY = 0.0D;
			maxPositiveVy = 0.0D;
		}

		/**
		 * Runs right after the key procedure in the same server task, so the velocity read here is
		 * what the cast set before any tick moves the target.
		 */
		void afterNative(ServerPlayer owner) {
			Entity entity = owner.m_284548_().m_6815_(id);
			if (entity == null) {
				throw new IllegalStateException("A148 target missing at native impulse " + id);
			}
			nativeImpulse = entity.m_20184_();
			// The impulse's inward projection and upward part count toward the pull and launch
			// checks.
			inwardVelocityMax = Math.max(inwardVelocityMax, nativeImpulse.m_82526_(inward));
			maxPositiveVy = Math.max(maxPositiveVy, nativeImpulse.f_82480_);
			TRAJECTORY.add(row(owner.m_284548_().m_46467_(), 0L, "target_native_impulse", entity, startHp, nativeImpulse.m_82526_(inward), 0.0D));
		}

		/**
		 * Called every traced server tick; the target must still be a Husk, or the trace fails and
		 * the run ends.
		 */
		void observe(ServerPlayer owner, long age) {
			Entity entity = owner.m_284548_().m_6815_(id);
			if (!(entity instanceof Husk target)) {
				throw new IllegalStateException("A148 target vanished during trace " + id);
			}
			minHp = Math.min(minHp, target.m_21223_());
			endHp = target.m_21223_();
			end = target.m_20182_();
			double dot = target.m_20184_().m_82526_(inward);
			// moved is the inward projection of the total move since begin; example: moving from
			// (1, g, 4) to (0.8, g, 3.2) gives about 0.82.
			double moved = end.m_82546_(start).m_82526_(inward);
			inwardVelocityMax = Math.max(inwardVelocityMax, dot);
			inwardDisplacement = Math.max(inwardDisplacement, moved);
			maxY = Math.max(maxY, end.f_82480_);
			maxAbsDeltaY = Math.max(maxAbsDeltaY, Math.abs(end.f_82480_ - start.f_82480_));
			maxPositiveVy = Math.max(maxPositiveVy, target.m_20184_().f_82480_);
			TRAJECTORY.add(row(owner.m_284548_().m_46467_(), age, "target", target, target.m_21223_(), dot, moved));
		}

			JsonObject json() {
				JsonObject out = new JsonObject();
				out.addProperty("id", id);
				out.addProperty("startHp", startHp);
				out.addProperty("minHp", minHp);
				out.addProperty("endHp", endHp);
				out.addProperty("actualFinalDamage", finalDamage);
				out.addProperty("damageSource", damageSource);
				out.addProperty("damageTick", damageTick);
				out.add("start", point(start));
				out.add("end", point(end));
				out.add("inwardUnit", point(inward));
				out.add("nativeImpulse", point(nativeImpulse));
				out.addProperty("inwardVelocityMax", inwardVelocityMax);
				out.addProperty("inwardDisplacement", inwardDisplacement);
				out.addProperty("startY", start.f_82480_);
				out.addProperty("maxY", maxY);
				out.addProperty("maxAbsDeltaY", maxAbsDeltaY);
				out.addProperty("maxPositiveVy", maxPositiveVy);
				return out;
			}
	}

	/**
	 * Pairs a world pair's metadata object with its measured statistics until Session.complete
	 * copies the statistics into it.
	 */
	private record PairStatistics(JsonObject metadata, JsonObject statistics) {
	}

	/**
	 * One case's output folder and write queue; the client thread queues work, the shared writer
	 * thread completes it, and bookkeeping runs under the Session's own lock.
	 */
	private static final class Session {
		/**
		 * Limits on writes in flight: 256 jobs and 512 MiB of raw pixels. A 1280×720 frame is
		 * 3,686,400 bytes, so the byte limit caps the queue at about 145 frames first.
		 */
		private static final int QUEUE_LIMIT = 256;
		private static final long BYTE_LIMIT = 512L * 1024L * 1024L;
		final Path folder;
		final List<String> rows = new ArrayList<>();
		final List<PairStatistics> measurements = new ArrayList<>();
		/**
		 * drops and errors are read outside the lock, by verifyCase and by rows, and errors is
		 * also raised on the writer thread.
		 */
		volatile int drops;
		volatile int errors;
		/**
		 * number gives the next frame index; dropped frames use one too, so the file names keep
		 * gaps where drops happened.
		 */
		int number;
		int outstanding;
		long bytes;
		boolean closed;
		boolean written;

		Session(Path folder) throws IOException {
			this.folder = folder;
			Files.createDirectories(folder);
		}

		/**
		 * Gives the frame an index, then either records a DROP row at once and closes the image,
		 * or queues a job that writes f_NNNNN.png, plus the alias copy when given.
		 */
		synchronized void offer(NativeImage image, JsonObject sample, String alias) {
			int frame = number++;
			String row = sample.toString();
			if (!reserve(image)) {
				drops++;
				JsonObject failed = sample.deepCopy();
				failed.addProperty("status", "DROP");
				rows.add(failed.toString());
				image.close();
				return;
			}
			// The byte count is computed before the job starts, because the job closes the image
			// before the count is taken back.
			long size = (long) image.m_84982_() * image.m_85084_() * 4L;
			IO.execute(() -> {
				String status = "OK";
				try {
					image.m_85066_(folder.resolve(String.format(Locale.ROOT, "f_%05d.png", frame)));
					if (alias != null) {
						image.m_85066_(folder.resolve(alias));
					}
				} catch (IOException | RuntimeException error) {
					errors++;
					status = "ERROR";
				} finally {
					image.close();
					// The result row and the freed count are updated under the Session's lock, so
					// complete sees a consistent outstanding count.
					synchronized (this) {
						JsonObject result = JsonParser.parseString(row).getAsJsonObject();
						result.addProperty("status", status);
						result.addProperty("drops", drops);
						rows.add(result.toString());
						bytes -= size;
						outstanding--;
					}
				}
			});
		}

		/**
		 * Queues one before/after pair for measuring and writing, or counts a drop and closes both
		 * images when the session is closed or full.
		 */
		synchronized void saveWorldPair(NativeImage before, NativeImage after, JsonObject pair, String original, String combined) {
			long size = ((long) before.m_84982_() * before.m_85084_() + (long) after.m_84982_() * after.m_85084_()) * 4L;
			if (closed || outstanding >= QUEUE_LIMIT || bytes + size > BYTE_LIMIT) {
				drops++;
				before.close();
				after.close();
				return;
			}
			bytes += size;
			outstanding++;
			IO.execute(() -> {
				JsonObject statistics = null;
				try {
					// Statistics are computed before the PNG writes, so a pair whose write then
					// fails still keeps its statistics.
					statistics = measureWorldPair(before, after);
					before.m_85066_(folder.resolve(original));
					after.m_85066_(folder.resolve(combined));
				} catch (IOException | RuntimeException error) {
					errors++;
				} finally {
					before.close();
					after.close();
					synchronized (this) {
						if (statistics != null) {
							measurements.add(new PairStatistics(pair, statistics));
						}
						bytes -= size;
						outstanding--;
					}
				}
			});
		}

		/**
		 * Called only from offer, which holds the lock; a false result leaves the counters
		 * unchanged.
		 */
		private boolean reserve(NativeImage image) {
			long size = (long) image.m_84982_() * image.m_85084_() * 4L;
			if (closed || outstanding >= QUEUE_LIMIT || bytes + size > BYTE_LIMIT) {
				return false;
			}
			bytes += size;
			outstanding++;
			return true;
		}

		/**
		 * Closing only stops new work; jobs already queued still run to the end.
		 */
		synchronized void close() {
			closed = true;
		}

		/**
		 * Returns true only once the session is closed and nothing is outstanding; the first such
		 * call merges pair statistics and writes frames.jsonl, and later calls just return true.
		 */
		synchronized boolean complete() {
			if (!closed || outstanding != 0) {
				return false;
			}
			if (!written) {
				written = true;
				// The statistics are added to the same metadata objects the case evidence holds,
				// so verifyCase sees them without copying.
				for (PairStatistics measured : measurements) {
					for (Map.Entry<String, JsonElement> entry : measured.statistics().entrySet()) {
						measured.metadata().add(entry.getKey(), entry.getValue());
					}
				}
				// Dropped rows are added immediately and written rows later, so sort by frame before writing.
				rows.sort(Comparator.comparingInt(row -> JsonParser.parseString(row).getAsJsonObject().get("frame").getAsInt()));
				try {
					Files.writeString(folder.resolve("frames.jsonl"), String.join("\n", rows) + "\n", StandardCharsets.UTF_8);
				} catch (IOException error) {
					errors++;
				}
			}
			return true;
		}
	}
}

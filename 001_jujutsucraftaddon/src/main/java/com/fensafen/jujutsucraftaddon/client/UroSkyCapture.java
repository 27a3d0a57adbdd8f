/*
 * Records rendering diagnostics for two client-side capture modes, driven by chat commands and by
 * a hook that runs before the HUD is drawn each frame. The Uro sky mode keeps a short ring of
 * screenshots from before a release. When the player's own sheet releases or makes contact, it
 * saves the frames at fixed offsets, plus raw render-target buffers collected by beginFrame and
 * the onMain/onCompositor/onFallback hooks. All Uro disk work is chained onto one serial future,
 * and the final task builds a contact sheet. The JJKUR Thin Ice mode instead runs a TibSession,
 * which queues half-size frames for four writer threads and a finisher thread that writes
 * frames.csv and a preview sheet.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroSkyCapture {
	/**
	 * Offsets in ticks from the release tick that are saved to disk. writeContact's grid is 4 by
	 * 2, so it fits exactly these eight, and drawLabel has a glyph case for every character of
	 * their labels.
	 */
	private static final int[] FRAME_TICKS = {-10, -5, 0, 1, 2, 4, 8, 12};
	/**
	 * Upper bound on thumbnail size. writeContact also uses CONTACT_HEIGHT to place labels, so
	 * changing it moves the labels.
	 */
	private static final int CONTACT_WIDTH = 320;
	private static final int CONTACT_HEIGHT = 180;
	/**
	 * Pre-release screenshots, one per tick, trimmed to the newest 16. When a release is found,
	 * each is saved or closed.
	 */
	private static final ArrayDeque<Frame> BEFORE = new ArrayDeque<>();
	/**
	 * Replaced rather than cleared in clear(), so save tasks already queued keep adding to the
	 * list they captured.
	 */
	private static List<Thumbnail> contact = new ArrayList<>();
	/**
	 * Each disk task is appended with thenRunAsync, so Uro writes run one after another in queue
	 * order.
	 */
	private static CompletableFuture<Void> writes = CompletableFuture.completedFuture(null);
	private static ClientLevel level;
	private static boolean armed;
	/**
	 * Long.MIN_VALUE means no release has been seen since arming.
	 */
	private static long releaseTick = Long.MIN_VALUE;
	private static long lastFrameTick = Long.MIN_VALUE;
	private static Path directory;
	/**
	 * Stage whose buffers the render hooks are filling during the current tick; it is null when
	 * nothing is being collected.
	 */
	private static StageFrame pending;
	/**
	 * Once a release is found and directory is set, queueBuffers owns this stage and closes it;
	 * until then clear() must close it.
	 */
	private static StageFrame heldStage;
	private static boolean heldCaptured;
	private static boolean impactCaptured;
	/**
	 * Set only through the strength command, which limits it to 0–96; it starts at 48.
	 */
	private static float strengthPx = 48f;
	/**
	 * tibArmed waits for a sheet to appear, tibSession is the running session, and lastTibSession
	 * is kept so armCapture can refuse while it is still saving.
	 */
	private static boolean tibArmed;
	private static TibSession tibSession;
	private static TibSession lastTibSession;

	private UroSkyCapture() {
	}

	public static float strengthPx() {
		return strengthPx;
	}

	@SubscribeEvent
	public static void register(RegisterClientCommandsEvent event) {
		// Builds /uro_sky_capture with arm, off and strength <px>; the float argument rejects
		// values outside 0 to 96.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("uro_sky_capture")
				           .then(Commands.m_82127_("arm").executes(context -> arm()))
				           .then(Commands.m_82127_("off").executes(context -> off()))
				           .then(Commands.m_82127_("strength").then(Commands.m_82129_("px", FloatArgumentType.floatArg(
						           0f,
						           96f
				           )).executes(context -> setStrength(FloatArgumentType.getFloat(context, "px")))));
		event.getDispatcher().register(root);
		// /jjkur_capture arms through UroSceneCapture, and /jjkur_capture stop stops both that and
		// any Thin Ice session.
		event.getDispatcher().register(Commands.m_82127_("jjkur_capture")
				           .executes(context -> armCapture()).then(Commands.m_82127_("stop").executes(
						           context -> stopCapture())));
	}

	/**
	 * Ends any armed or running Thin Ice session first. Then, if the last session's writer and
	 * finisher threads have not set completed, it returns 0 without arming.
	 */
	private static int armCapture() {
		if (tibArmed || tibSession != null)
			stopTib();
		if (lastTibSession != null && !lastTibSession.completed) {
			chat("JJKUR capture is still saving queued frames. Please wait before arming again.");
			return 0;
		}
		return UroSceneCapture.arm();
	}

	private static int stopCapture() {
		UroSceneCapture.stop();
		return stopTib();
	}

	/**
	 * Discards any running session without keeping it as lastTibSession, so devTibComplete reports
	 * false until the next session finishes.
	 */
	static int armTib() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null)
			return 0;
		if (tibSession != null)
			tibSession.finish();
		tibSession = null;
		lastTibSession = null;
		tibArmed = true;
		chat("JJKUR capture armed for the next Thin Ice charge.");
		return 1;
	}

	/**
	 * finish() only signals the writer threads; frames already queued are still written in the
	 * background, and the session is kept in lastTibSession for completion checks.
	 */
	private static int stopTib() {
		tibArmed = false;
		if (tibSession != null) {
			tibSession.finish();
			lastTibSession = tibSession;
		}
		tibSession = null;
		chat("JJKUR capture stopped; queued frames are being saved.");
		return 1;
	}

	/**
	 * True only after a session's finisher has run its finally block, which happens whether output
	 * succeeded or failed.
	 */
	static boolean devTibComplete() {
		return lastTibSession != null && lastTibSession.completed;
	}

	private static int setStrength(float px) {
		strengthPx = px;
		chat(String.format(Locale.ROOT, "Uro sky strength: %.1f px at 1080p.", px));
		return 1;
	}

	/**
	 * Clears first, so re-arming always drops earlier buffers, even when there is no world or
	 * player and 0 is returned.
	 */
	private static int arm() {
		Minecraft minecraft = Minecraft.m_91087_();
		clear();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null)
			return 0;
		level = minecraft.f_91073_;
		armed = true;
		chat("Uro sky capture armed for your next Thin Ice release or Sky Fold contact.");
		return 1;
	}

	private static int off() {
		clear();
		chat("Uro sky capture disabled.");
		return 1;
	}

	/**
	 * Decides, at most once per level tick, whether this render should collect stage buffers. Only
	 * sheets owned by the local player count. HELD_ is taken once while the sheet is held, and
	 * T+01_ once on the tick right after contact (style 1) or right after phase 2 begins.
	 */
	public static void beginFrame(UroSkySurfaceEntity sheet) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (!armed || minecraft.f_91073_ != level || minecraft.f_91074_ == null ||
			    sheet.ownerId() != minecraft.f_91074_.m_19879_())
			return;
		long tick = level.m_46467_();
		// A second call in the same tick keeps the stage already opened, so later hooks in that
		// frame add to it.
		if (pending != null && pending.tick == tick)
			return;
		// A stale pending stage that is not the held one is never saved, so its images are freed
		// here.
		if (pending != null && pending != heldStage)
			pending.close();
		pending = null;
		// Held condition: style 1 sheets count in phase 1; other styles count once charge reaches
		// 0.2, and phase 2 excludes both.
		if (!heldCaptured && sheet.phase() != 2 &&
			    (sheet.style() == 1 ? sheet.phase() == 1 : sheet.charge() >= 0.2f)) {
			pending = new StageFrame(tick, "HELD_");
			heldStage = pending;
			heldCaptured = true;
		} else if (!impactCaptured &&
			           (sheet.style() == 1 ? sheet.contactEntityId() >= 0 && tick == sheet.contactTick() + 1L :
					            sheet.phase() == 2 && tick == sheet.phaseStart() + 1L)) {
			// Example: with contactTick 500, only tick 501 matches, giving the files T+01_*.png.
			pending = new StageFrame(tick, "T+01_");
			impactCaptured = true;
		}
	}

	/**
	 * Reads the main target once per stage; the containsKey guard stops a second call in the same
	 * tick from overwriting or leaking the first image.
	 */
	public static void onMainBefore(RenderTarget main) {
		StageFrame stage = pending;
		if (stage == null || stage.images.containsKey("main_pre_post"))
			return;
		try {
			stage.images.put("main_pre_post", rawImage(main));
		} catch (RuntimeException error) {
			stage.note = "raw read failed: " + error;
		}
	}

	/**
	 * Used when the compositor path is not taken. It records the main target and replaces the note
	 * with the reason, the strength and the GL state.
	 */
	public static void onFallbackFrame(RenderTarget main, String reason, float px) {
		StageFrame stage = pending;
		if (stage == null)
			return;
		onMainBefore(main);
		stage.note = "simplified look: yes (" + reason + ")\nstrength_1080p_px=" + px + "\n" + targetInfo(
				"main",
				main
		) + "\n" + glInfo();
	}

	/**
	 * Reads the three compositor targets once per stage; uro_swap is stored last, so its presence
	 * marks the set as done.
	 */
	public static void onCompositorFrame(RenderTarget main, RenderTarget mask, RenderTarget accents, RenderTarget swap,
	                                     float scaledPx) {
		StageFrame stage = pending;
		if (stage == null || stage.images.containsKey("uro_swap"))
			return;
		try {
			stage.images.put("uro_mask", rawImage(mask));
			stage.images.put("uro_accents", rawImage(accents));
			stage.images.put("uro_swap", rawImage(swap));
			stage.note = "simplified look: no\nshader=jujutsucraftaddon:uro_sky + uro_sky_copy\nstrength_1080p_px=" +
				             strengthPx + "\nstrength_frame_px=" + scaledPx + "\n" + targetInfo("main", main) + "\n" +
				             targetInfo("uro_mask", mask) + "\n" + targetInfo("uro_accents", accents) + "\n" +
				             targetInfo("uro_swap", swap) + "\n" + glInfo();
		} catch (RuntimeException error) {
			stage.note = "raw read failed: " + error;
		}
	}

	/**
	 * One-line description of a render target: framebuffer id, attachment ids and viewport size.
	 */
	private static String targetInfo(String name, RenderTarget target) {
		return name + " fbo=" + target.f_83920_ + " color=" + target.m_83975_() + " depth=" +
				       target.m_83980_() + " viewport=" + target.f_83915_ + "x" + target.f_83916_;
	}

	/**
	 * Snapshot of the GL blend and depth state at the moment of the call, written into
	 * buffers.txt.
	 */
	private static String glInfo() {
		return "blend=" + GL11.glIsEnabled(GL11.GL_BLEND) + " srcRGB=" + GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB) + " dstRGB=" +
				       GL11.glGetInteger(GL14.GL_BLEND_DST_RGB) + " depthTest=" + GL11.glIsEnabled(GL11.GL_DEPTH_TEST) + " depthMask=" +
				       GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
	}

	/**
	 * Reads the target into a new image the size of its viewport. The image is closed before
	 * rethrowing so its native memory is not kept, and the finally call on the target runs whether
	 * or not reading fails.
	 */
	private static NativeImage rawImage(RenderTarget target) {
		NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
		target.m_83956_();
		try {
			image.m_85045_(0, false);
			image.m_85122_();
			return image;
		} catch (RuntimeException error) {
			image.close();
			throw error;
		} finally {
			target.m_83963_();
		}
	}

	/**
	 * Turns the mask into a viewable image: red above 128 goes to the low channel, red below 128
	 * to the third byte, and green's distance from 128 to the second byte, with alpha kept.
	 */
	private static NativeImage falseColour(NativeImage raw) {
		NativeImage display = new NativeImage(raw.m_84982_(), raw.m_85084_(), false);
		try {
			for (int y = 0; y < raw.m_85084_(); y++)
				for (int x = 0; x < raw.m_84982_(); x++) {
					int pixel = raw.m_84985_(x, y);
					int red = pixel & 255;
					int green = pixel >>> 8 & 255;
					int alpha = pixel >>> 24 & 255;
					// Example: red 200 gives positive 144 and negative 0; green 100 gives vertical
					// 56. Red 255 gives at most 254, so no clamp is needed above.
					int positive = Math.max(0, (red - 128) * 2);
					int negative = Math.min(255, Math.max(0, (128 - red) * 2));
					int vertical = Math.min(255, Math.abs(green - 128) * 2);
					display.m_84988_(x, y, alpha << 24 | negative << 16 | vertical << 8 | positive);
				}
			return display;
		} catch (RuntimeException error) {
			display.close();
			throw error;
		}
	}

	/**
	 * Runs before the HUD every frame. The scene and Thin Ice hooks run first, even when Uro
	 * capture is not armed.
	 */
	@SubscribeEvent
	public static void beforeHud(RenderGuiEvent.Pre event) {
		UroSceneCapture.beforeThinIceFrame();
		captureTibFrame();
		if (!armed)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		// Leaving or changing the world cancels the capture and frees every buffered image.
		if (minecraft.f_91073_ != level || minecraft.f_91074_ == null) {
			clear();
			return;
		}
		long now = level.m_46467_();
		// Capture at most once per game tick.
		if (now == lastFrameTick)
			return;
		lastFrameTick = now;
		// The pending stage belongs to this frame only if it was opened in this same tick; in
		// every case pending is reset, so hooks cannot add to it later.
		StageFrame stage = pending != null && pending.tick == now ? pending : null;
		pending = null;
		if (stage != null) {
			try {
				stage.images.put("final_pre_hud", rawImage(minecraft.m_91385_()));
			} catch (RuntimeException error) {
				stage.note += "\nfinal raw read failed: " + error;
			}
		}
		// Before release, each tick either finds the released sheet or adds one screenshot to
		// BEFORE.
		if (releaseTick == Long.MIN_VALUE) {
			// Looks for the player's sheet within 64 around the player's bounding box that has
			// made contact by now (style 1) or reached phase 2.
			UroSkySurfaceEntity released = level.m_6443_(
					UroSkySurfaceEntity.class,
					minecraft.f_91074_.m_20191_().m_82400_(64.0),
					surface -> surface.ownerId() == minecraft.f_91074_.m_19879_() && (
							           surface.style() == 1 ? surface.contactEntityId() >= 0 &&
								                                  surface.contactTick() <= now : surface.phase() == 2)
			).stream().findFirst().orElse(null);
			if (released != null) {
				// Release time comes from the sheet, not from now, so a release found late still
				// gets correct offsets.
				releaseTick = released.style() == 1 ? released.contactTick() : released.phaseStart();
				try {
					directory = createDirectory(minecraft.f_91069_.toPath());
					// The held stage is written before any frames, so its buffers come first in
					// the serial chain.
					if (heldStage != null)
						queueBuffers(heldStage);
					// Example: releaseTick 1000 found at now 1000 leaves BEFORE holding ticks
					// 984–999. Ticks 990 and 995 are saved as T-10 and T-05; the rest are closed.
					while (!BEFORE.isEmpty()) {
						Frame frame = BEFORE.removeFirst();
						int relative = (int) (frame.tick - releaseTick);
						if (wanted(relative))
							queueSave(frame.image, frame.stage, relative);
						else
							frame.image.close();
					}
					// The current tick is handled after the buffered ones; at now 1000 it is saved
					// as T+00.
					int relative = (int) (now - releaseTick);
					if (wanted(relative))
						capture(relative, stage);
				} catch (IOException exception) {
					JujutsucraftaddonMod.LOGGER.error("Uro sky capture could not start", exception);
					clear();
					chat("Uro sky capture failed to create its folder.");
				}
			} else {
				// screenshot() returns null only after clearing the capture, so returning here
				// stops quietly.
				NativeImage image = screenshot();
				if (image == null)
					return;
				BEFORE.addLast(new Frame(now, image, null));
				while (BEFORE.size() > 16)
					BEFORE.removeFirst().image.close();
			}
			return;
		}
		// Example: releaseTick 1000 at now 1004 gives relative 4, which is saved; 1003 is skipped.
		int relative = (int) (now - releaseTick);
		if (wanted(relative))
			capture(relative, stage);
		// At relative 12 the last frame is queued and the contact sheet follows.
		if (relative >= 12)
			finish();
	}

	/**
	 * Feeds the running Thin Ice session one half-size frame per HUD render, so several frames can
	 * share a tick. It starts the session on the first frame where it is armed and a sheet exists,
	 * and ends it on timeout, on an error or on a level change.
	 */
	private static void captureTibFrame() {
		if (!tibArmed && tibSession == null)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			stopTib();
			return;
		}
		// Only style 0 sheets owned by the player are used; the first one found is taken.
		UroSkySurfaceEntity sheet = mc.f_91073_.m_6443_(
				UroSkySurfaceEntity.class,
				mc.f_91074_.m_20191_().m_82400_(64.0),
				candidate -> candidate.style() == 0 && candidate.ownerId() == mc.f_91074_.m_19879_()
		).stream().findFirst().orElse(null);
		// A folder failure disarms the session, so it is not retried every frame.
		if (tibSession == null) {
			if (!tibArmed || sheet == null)
				return;
			try {
				tibSession = new TibSession(mc, createTibDirectory(mc.f_91069_.toPath()));
				chat("JJKUR Thin Ice capture started.");
			} catch (IOException error) {
				JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice capture folder failed", error);
				tibArmed = false;
				chat("JJKUR capture could not create its folder.");
				return;
			}
		}
		TibSession session = tibSession;
		// The session is tied to the level it started in; switching levels stops it.
		if (session.level != mc.f_91073_) {
			stopTib();
			return;
		}
		// strike() ignores every call after the first, so the strike data is fixed from the first
		// tick it appears.
		if (sheet != null && sheet.tibStrikeTick() != Long.MIN_VALUE)
			session.strike(sheet);
		long tick = mc.f_91073_.m_46467_();
		// After a hit, capture runs until holdTicks + 40 ticks have passed; with the default 76
		// that is 116 ticks.
		if (session.hitTick != Long.MIN_VALUE && tick - session.hitTick >= session.holdTicks + 40L) {
			session.finish();
			lastTibSession = session;
			tibSession = null;
			tibArmed = false;
			return;
		}
		// Without any hit, the session ends after 240 ticks.
		if (session.hitTick == Long.MIN_VALUE && tick - session.startedTick > 240L) {
			session.finish();
			lastTibSession = session;
			tibSession = null;
			tibArmed = false;
			chat("JJKUR capture ended without a Thin Ice impact.");
			return;
		}
		NativeImage image = screenshot();
		if (image == null) {
			stopTib();
			return;
		}
		try {
			// Half of each side, never below 1 pixel; a 1920×1080 frame gives 960×540.
			int w = Math.max(1, image.m_84982_() / 2);
			int h = Math.max(1, image.m_85084_() / 2);
			NativeImage half = new NativeImage(w, h, false);
			try {
				image.m_85034_(0, 0, image.m_84982_(), image.m_85084_(), half);
				// A negative targetId means no target was given at the strike, so position columns
				// stay empty.
				Entity target = session.targetId < 0 ? null : mc.f_91073_.m_6815_(session.targetId);
				session.offer(half, tick, mc.m_91296_(), session.phase(tick), target, mc.f_91074_);
			} catch (RuntimeException error) {
				half.close();
				throw error;
			}
		} catch (RuntimeException error) {
			// The half image is closed by the inner catch, and the full screenshot in finally, so
			// neither leaks when the copy or offer fails.
			JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice frame copy failed", error);
			stopTib();
		} finally {
			image.close();
		}
	}

	/**
	 * Creates jjkur_captures/tib_<stamp>, adding -1 to -99 when a folder with that name exists,
	 * and throws after 100 names are taken.
	 */
	private static Path createTibDirectory(Path gameDirectory) throws IOException {
		Path root = gameDirectory.resolve("jjkur_captures");
		Files.createDirectories(root);
		String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).format(LocalDateTime.now());
		for (int i = 0; i < 100; i++) {
			Path candidate = root.resolve("tib_" + stamp + (i == 0 ? "" : "-" + i));
			if (!Files.exists(candidate))
				return Files.createDirectory(candidate);
		}
		throw new IOException("Too many captures in one second");
	}

	/**
	 * Position and velocity of an entity, read at offer time on the client thread, so writer
	 * threads never touch the entity.
	 */
	private record Vec3Values(double x, double y, double z, double vx, double vy, double vz) {
		String csv() {
			return String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f", x, y, z, vx, vy, vz);
		}
	}

	/**
	 * One queued frame. bytes is the size counted against MAX_BYTES, and droppedAtOffer is the
	 * drop count when it was queued.
	 */
	private record TibFrame(int number, long tick, float partial, String phase, NativeImage image, Vec3Values target,
	                        Vec3Values owner, long bytes, long droppedAtOffer) {
	}

	/**
	 * number lets rows finished out of order by parallel writers be sorted back.
	 */
	private record TibResult(int number, String csv) {
	}

	/**
	 * Producer/consumer session. The client thread offers frames; writers hold them until a strike
	 * is known, then write them; the finisher writes the summary after every writer exits. All
	 * shared queue state is guarded by the session monitor.
	 */
	private static final class TibSession {
		private static final int MAX_FRAMES = 256;
		/**
		 * Limit of 640 MiB of image data queued and not yet written.
		 */
		private static final long MAX_BYTES = 640L << 20;
		private static final int PREVIEW_W = 160;
		private static final int PREVIEW_H = 90;
		private final ClientLevel level;
		private final Path folder;
		private final long startedTick;
		private final ArrayDeque<TibFrame> queue = new ArrayDeque<>();
		private final List<Thumbnail> previews = new ArrayList<>();
		/**
		 * Four writers pull from one queue, so PNG files can finish in any order.
		 */
		private final Thread[] writers = new Thread[4];
		private final List<TibResult> rows = new ArrayList<>();
		private long bytes;
		private volatile long dropped;
		private volatile long writeErrors;
		private volatile boolean completed;
		/**
		 * Frames queued or being written; it is capped at MAX_FRAMES and falls when a write ends.
		 */
		private int outstanding;
		private int frameNumber;
		/**
		 * Defaults used for phase names until strike() copies the sheet's own values.
		 */
		private int holdTicks = 76, crackTicks = 5, shatterTicks = 67, ringTicks = 8;
		private volatile int targetId = -1;
		private volatile long hitTick = Long.MIN_VALUE;
		private boolean closed;

		/**
		 * Starts the writers and the finisher at once; the finisher blocks in join until finish()
		 * lets the writers drain and exit. They are daemon threads, so they do not keep the JVM
		 * running.
		 */
		private TibSession(Minecraft mc, Path folder) {
			this.level = mc.f_91073_;
			this.folder = folder;
			this.startedTick = level.m_46467_();
			for (int i = 0; i < writers.length; i++) {
				writers[i] = new Thread(this::writeAll, "JJKUR-TIB-capture-" + i);
				writers[i].setDaemon(true);
				writers[i].start();
			}
			Thread finisher = new Thread(this::finishOutput, "JJKUR-TIB-capture-finish");
			finisher.setDaemon(true);
			finisher.start();
		}

		/**
		 * Records the strike once and wakes writers, which wait for a hit before writing anything.
		 */
		private synchronized void strike(UroSkySurfaceEntity sheet) {
			if (hitTick != Long.MIN_VALUE)
				return;
			hitTick = sheet.tibStrikeTick();
			holdTicks = sheet.tibHoldTicks();
			crackTicks = sheet.tibCrackTick();
			shatterTicks = sheet.tibShatterTick();
			ringTicks = sheet.tibRingTicks();
			targetId = sheet.tibTargetId();
			notifyAll();
		}

		/**
		 * Example with defaults: age 0–4 CONTACT, 5–66 CRACK, 67–75 SHATTER, 76–83 RING, 84 and
		 * later POST. The checks run in this order, so the thresholds are expected to increase.
		 */
		private String phase(long tick) {
			if (hitTick == Long.MIN_VALUE)
				return "CHARGE";
			long age = tick - hitTick;
			if (age < crackTicks)
				return "CONTACT";
			if (age < shatterTicks)
				return "CRACK";
			if (age < holdTicks)
				return "SHATTER";
			return age < holdTicks + ringTicks ? "RING" : "POST";
		}

		/**
		 * Queues the frame, or drops and closes it when the frame count or byte limit would be
		 * passed. Caller ownership of the image always ends here.
		 */
		private synchronized void offer(NativeImage image, long tick, float partial, String phase, Entity target,
		                                Entity owner) {
			// Numbers are taken before the limit check, so dropped frames leave gaps in the f_
			// file sequence.
			int number = frameNumber++;
			long size = 4L * image.m_84982_() * image.m_85084_();
			// Example: a 960×540 frame costs 2,073,600 bytes, so about 323 of them fill 640 MiB;
			// but MAX_FRAMES stops the queue at 256 first.
			if (outstanding >= MAX_FRAMES || bytes + size > MAX_BYTES) {
				dropped++;
				image.close();
				return;
			}
			Vec3Values values = target == null ? null : new Vec3Values(
					target.m_20185_(),
					target.m_20186_(),
					target.m_20189_(),
					target.m_20184_().f_82479_,
					target.m_20184_().f_82480_,
					target.m_20184_().f_82481_
			);
			Vec3Values ownerValues = owner == null ? null : new Vec3Values(
					owner.m_20185_(),
					owner.m_20186_(),
					owner.m_20189_(),
					owner.m_20184_().f_82479_,
					owner.m_20184_().f_82480_,
					owner.m_20184_().f_82481_
			);
			queue.addLast(new TibFrame(
					number,
					tick,
					partial,
					phase,
					image,
					values,
					ownerValues,
					size,
					dropped
			));
			bytes += size;
			outstanding++;
			notifyAll();
		}

		/**
		 * After this, writers drain what is left even without a hit, then return.
		 */
		private synchronized void finish() {
			closed = true;
			notifyAll();
		}

		/**
		 * Writer loop. It takes frames under the lock and writes them outside it. bytes and
		 * outstanding are always restored in finally and waiters are woken, so offer can accept
		 * again after a failed write.
		 */
		private void writeAll() {
			try {
				while (true) {
					TibFrame frame;
					synchronized (this) {
						// Frames that come before the strike stay queued, so their time stamps can
						// be measured from hitTick.
						while (!closed && (hitTick == Long.MIN_VALUE || queue.isEmpty()))
							wait();
						// Reached only when closed; an empty queue then means this writer is done.
						if (queue.isEmpty())
							return;
						frame = queue.removeFirst();
					}
					try {
						TibResult result = writeOne(frame);
						synchronized (this) {
							rows.add(result);
						}
					} catch (IOException | RuntimeException error) {
						synchronized (this) {
							writeErrors++;
						}
						JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice frame write failed", error);
					} finally {
						// The writer owns the image from removeFirst on and closes it whether the
						// write succeeded or not.
						frame.image.close();
						synchronized (this) {
							bytes -= frame.bytes;
							outstanding--;
							notifyAll();
						}
					}
				}
			} catch (InterruptedException error) {
				Thread.currentThread().interrupt();
				JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice capture interrupted", error);
			}
		}

		/**
		 * Runs after every writer has returned. join orders the writers' updates to rows and
		 * previews before this thread reads them, so no lock is needed here.
		 */
		private void finishOutput() {
			try {
				for (Thread writer : writers)
					writer.join();
				// Rows come back in completion order; sorting by frame number restores capture
				// order.
				rows.sort(Comparator.comparingInt(TibResult::number));
				try (BufferedWriter csv = Files.newBufferedWriter(
						folder.resolve("frames.csv"),
						StandardCharsets.UTF_8
				)) {
					csv.write(
							"frame,gameTick,msSinceT0,phase,targetX,targetY,targetZ,targetVelX,targetVelY,targetVelZ,ownerX,ownerY,ownerZ,ownerVelX,ownerVelY,ownerVelZ,status,droppedCumulative\n");
					for (TibResult row : rows)
						csv.write(row.csv);
					// Trailer rows: frame -1 carries the total drops and -2 the number of failed
					// writes.
					csv.write("-1,,,DROPPED,,,,,,,,,,,,,DROPPED," + dropped + "\n");
					csv.write("-2,,,WRITE_ERRORS,,,,,,,,,,,,,ERROR," + writeErrors + "\n");
				}
				writeTibContact();
				Minecraft.m_91087_().execute(() -> UroSkyCapture.chat(
						"JJKUR capture saved to " + folder.toAbsolutePath().normalize() + " (dropped " + dropped +
								", errors " + writeErrors + ")."));
			} catch (InterruptedException error) {
				Thread.currentThread().interrupt();
				JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice capture interrupted", error);
			} catch (IOException | RuntimeException error) {
				JujutsucraftaddonMod.LOGGER.error("JJKUR Thin Ice capture output failed", error);
				Minecraft.m_91087_().execute(() -> UroSkyCapture.chat("JJKUR capture failed; see the log."));
			} finally {
				// Set in finally, so armCapture and devTibComplete see completion even after a
				// failure.
				completed = true;
			}
		}

		/**
		 * Burns a label into the frame, saves it as f_<number>.png, turns every eighth frame into
		 * a preview and returns its CSV row.
		 */
		private TibResult writeOne(TibFrame frame) throws IOException {
			// Example: a frame 3 ticks after the hit with partial 0.5 gives (3 + 0.5) × 50 = 175
			// ms; frames before the hit give negative values.
			long ms = hitTick == Long.MIN_VALUE ? Long.MIN_VALUE : Math.round(
					(frame.tick - hitTick + frame.partial) * 50.0);
			String stamp = String.format(
					Locale.ROOT,
					"F%d T%d %sMS %s",
					frame.number,
					frame.tick,
					ms == Long.MIN_VALUE ? "?" : Long.toString(ms),
					frame.phase
			);
			stamp(frame.image, stamp);
			frame.image.m_85066_(folder.resolve(String.format(Locale.ROOT, "f_%05d.png", frame.number)));
			// Frames 0, 8, 16 and so on become previews.
			if (frame.number % 8 == 0)
				preview(frame);
			String values = frame.target == null ? ",,,,," : frame.target.csv();
			String ownerValues = frame.owner == null ? ",,,,," : frame.owner.csv();
			return new TibResult(
					frame.number,
					frame.number + "," + frame.tick + "," + (ms == Long.MIN_VALUE ? "" : ms) + "," + frame.phase + "," +
							values + "," + ownerValues + ",OK," + frame.droppedAtOffer + "\n"
			);
		}

		/**
		 * Shrinks the frame to 160×90 and keeps at most 24 previews.
		 */
		private void preview(TibFrame frame) {
			try (NativeImage small = new NativeImage(PREVIEW_W, PREVIEW_H, false)) {
				frame.image.m_85034_(0, 0, frame.image.m_84982_(), frame.image.m_85084_(), small);
				int[] pixels = new int[PREVIEW_W * PREVIEW_H];
				for (int y = 0; y < PREVIEW_H; y++)
					for (int x = 0; x < PREVIEW_W; x++)
						pixels[y * PREVIEW_W + x] = small.m_84985_(x, y);
				Thumbnail item = new Thumbnail(frame.number, PREVIEW_W, PREVIEW_H, pixels);
				synchronized (this) {
					// The first 24 previews are appended. After that, slots 4–23 are reused in
					// turn and slots 0–3 keep the earliest frames. Example: frame 192 gives 192/8
					// = 24, 24 % 20 = 4, so it goes to slot 8.
					if (previews.size() < 24)
						previews.add(item);
					else
						previews.set(4 + frame.number / 8 % 20, item);
				}
			}
		}

		/**
		 * Writes kontaktbogen.png, four previews per row, ordered by frame number, which Thumbnail
		 * holds in its tick field.
		 */
		private void writeTibContact() throws IOException {
			previews.sort(Comparator.comparingInt(Thumbnail::tick));
			int columns = 4;
			// Rounds up and never goes below one row: 24 previews give 6 rows, and none still
			// gives one empty row.
			int rows = Math.max(1, (previews.size() + columns - 1) / columns);
			try (NativeImage sheet = new NativeImage(columns * PREVIEW_W, rows * PREVIEW_H, false)) {
				sheet.m_84997_(0, 0, sheet.m_84982_(), sheet.m_85084_(), 0xFF101018);
				for (int i = 0; i < previews.size(); i++) {
					Thumbnail p = previews.get(i);
					for (int y = 0; y < PREVIEW_H; y++)
						for (int x = 0; x < PREVIEW_W; x++)
							sheet.m_84988_(
									i % columns * PREVIEW_W + x,
									i / columns * PREVIEW_H + y,
									p.pixels[y * PREVIEW_W + x]
							);
				}
				sheet.m_85066_(folder.resolve("kontaktbogen.png"));
			}
		}

		/**
		 * Draws the label on a dark strip 9 pixels high at the top left. Each character is a 3×5
		 * cell with a 4-pixel step, starting at x 3 and y 2.
		 */
		private static void stamp(NativeImage image, String label) {
			// The strip covers the label plus a margin but never goes wider than the image.
			int width = Math.min(image.m_84982_(), label.length() * 4 + 6);
			image.m_84997_(0, 0, width, 9, 0xFF080B16);
			// Characters that would reach past the right edge are skipped instead of drawing out
			// of bounds.
			for (int i = 0; i < label.length() && i * 4 + 5 < image.m_84982_(); i++) {
				String glyph = glyph(label.charAt(i));
				for (int row = 0; row < 5; row++)
					for (int col = 0; col < 3; col++)
						if (glyph.charAt(row * 3 + col) == '1')
							image.m_84988_(3 + i * 4 + col, 2 + row, 0xFFFFFFFF);
			}
		}

		/**
		 * Each string holds 15 cells for 5 rows of 3, read as row × 3 + col, where '1' is a lit
		 * pixel; characters without a case draw as blank.
		 */
		private static String glyph(char c) {
			return switch (c) {case '0' -> "111101101101111";
				case '1' -> "010110010010111";
				case '2' -> "111001111100111";
				case '3' -> "111001111001111";
				case '4' -> "101101111001001";
				case '5' -> "111100111001111";
				case '6' -> "111100111101111";
				case '7' -> "111001001001001";
				case '8' -> "111101111101111";
				case '9' -> "111101111001111";
				case 'A' -> "010101111101101";
				case 'C' -> "111100100100111";
				case 'D' -> "110101101101110";
				case 'E' -> "111100110100111";
				case 'F' -> "111100110100100";
				case 'G' -> "111100101101111";
				case 'H' -> "101101111101101";
				case 'I' -> "111010010010111";
				case 'K' -> "101101110101101";
				case 'M' -> "101111111101101";
				case 'N' -> "101111111111101";
				case 'O' -> "111101101101111";
				case 'P' -> "111101111100100";
				case 'R' -> "110101110101101";
				case 'S' -> "111100111001111";
				case 'T' -> "111010010010010";
				case '-' -> "000000111000000";
				case '?' -> "111001011000010";
				default -> "000000000000000";};
		}
	}

	/**
	 * Linear check against FRAME_TICKS; eight entries, so a loop is enough.
	 */
	private static boolean wanted(int relative) {
		for (int tick : FRAME_TICKS)
			if (tick == relative)
				return true;
		return false;
	}

	/**
	 * A failed screenshot has already cleared the capture, so nothing is queued.
	 */
	private static void capture(int relative, StageFrame stage) {
		NativeImage image = screenshot();
		if (image != null)
			queueSave(image, stage, relative);
	}

	/**
	 * Any failure clears the Uro capture state and tells the player, including when the Thin Ice
	 * or auto-frame path called it.
	 */
	private static NativeImage screenshot() {
		try {
			return Screenshot.m_92279_(Minecraft.m_91087_().m_91385_());
		} catch (RuntimeException exception) {
			JujutsucraftaddonMod.LOGGER.error("Uro sky capture could not read framebuffer", exception);
			clear();
			chat("Uro sky capture could not read the frame.");
			return null;
		}
	}

	/**
	 * Writes the current frame to the given file, creating missing parent folders;
	 * try-with-resources skips closing when the screenshot is null.
	 */
	public static void saveAutoFrame(Path file) throws IOException {
		try (NativeImage frame = screenshot()) {
			if (frame == null)
				throw new IOException("Uro framebuffer capture failed");
			Files.createDirectories(file.getParent());
			frame.m_85066_(file);
		}
	}

	/**
	 * Copies directory and contact into locals, so a later clear() that resets them does not
	 * change where this task writes.
	 */
	private static void queueSave(NativeImage image, StageFrame stage, int relative) {
		Path folder = directory;
		List<Thumbnail> thumbnails = contact;
		// The task catches its own errors, so one failed frame does not stop the frames queued
		// after it.
		writes = writes.thenRunAsync(() -> {
			try {
				save(image, stage, relative, folder, thumbnails);
			} catch (IOException | RuntimeException exception) {
				JujutsucraftaddonMod.LOGGER.error("Uro sky capture failed at T{}", relative, exception);
			}
		}, Util.m_183992_());
	}

	/**
	 * Saves one frame and adds its thumbnail. It takes ownership of image, and try-with-resources
	 * closes it on every path.
	 */
	private static void save(NativeImage image, StageFrame stage, int relative, Path folder,
	                         List<Thumbnail> thumbnails) throws
	                                                     IOException {
		try (image) {
			// Example: -10 gives T-10.png, 0 gives T+00.png and 4 gives T+04.png.
			Path target = folder.resolve(String.format(Locale.ROOT, "T%+03d.png", relative));
			image.m_85066_(target);
			// Only the impact stage is written here; the held stage is written earlier by
			// queueBuffers.
			if (stage != null && "T+01_".equals(stage.prefix))
				saveBuffers(stage, folder);
			int width = Math.min(CONTACT_WIDTH, image.m_84982_());
			int height = Math.min(CONTACT_HEIGHT, image.m_85084_());
			NativeImage preview = new NativeImage(width, height, false);
			try {
				image.m_85034_(0, 0, image.m_84982_(), image.m_85084_(), preview);
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						pixels[y * width + x] = preview.m_84985_(x, y);
				thumbnails.add(new Thumbnail(relative, width, height, pixels));
			} finally {
				preview.close();
			}
		}
	}

	/**
	 * Queues the held stage's buffers on the same serial chain, ahead of the frames queued after
	 * it.
	 */
	private static void queueBuffers(StageFrame stage) {
		Path folder = directory;
		writes = writes.thenRunAsync(() -> {
			try {
				saveBuffers(stage, folder);
			} catch (IOException | RuntimeException error) {
				JujutsucraftaddonMod.LOGGER.error("Uro sky raw buffers failed", error);
			}
		}, Util.m_183992_());
	}

	/**
	 * Writes every collected image under the stage prefix, a false-colour view of the mask when
	 * one exists, and a buffers.txt with the tick and note. The stage is closed in finally.
	 */
	private static void saveBuffers(StageFrame stage, Path folder) throws IOException {
		try {
			for (Map.Entry<String, NativeImage> entry : stage.images.entrySet())
				entry.getValue().m_85066_(folder.resolve(stage.prefix + entry.getKey() + ".png"));
			// The mask exists only when the compositor path ran; the fallback path writes no
			// false-colour file.
			NativeImage mask = stage.images.get("uro_mask");
			if (mask != null) {
				try (NativeImage display = falseColour(mask)) {
					display.m_85066_(folder.resolve(stage.prefix + "uro_mask_falsecolor.png"));
				}
			}
			Files.writeString(folder.resolve(stage.prefix + "buffers.txt"),
					"frame_tick=" + stage.tick + "\n" + stage.note + "\n", StandardCharsets.UTF_8);
		} finally {
			stage.close();
		}
	}

	/**
	 * Queues the contact sheet after all pending saves, then resets state. directory is still set
	 * when clear() runs, so clear() leaves the held stage for its queued task to close.
	 */
	private static void finish() {
		if (directory != null) {
			Path folder = directory;
			List<Thumbnail> thumbnails = contact;
			writes = writes.thenRunAsync(() -> writeContact(folder, thumbnails), Util.m_183992_());
		}
		clear();
	}

	/**
	 * Runs on the write chain after every save task for this capture, so thumbnails is complete
	 * and is not changed by other tasks.
	 */
	private static void writeContact(Path folder, List<Thumbnail> thumbnails) {
		if (thumbnails.isEmpty())
			return;
		thumbnails.sort(Comparator.comparingInt(Thumbnail::tick));
		// 1320 = 8 + 4 × 328 and 408 = 8 + 2 × 200, a grid of eight 320×180 cells with gaps and
		// room for labels.
		int width = 1320, height = 408;
		try (NativeImage sheet = new NativeImage(width, height, false)) {
			sheet.m_84997_(0, 0, width, height, 0xFF101018);
			for (int index = 0; index < thumbnails.size(); index++) {
				Thumbnail frame = thumbnails.get(index);
				// Example: index 5 is placed at column 1, row 1, so ox = 336 and oy = 208.
				int ox = 8 + index % 4 * 328, oy = 8 + index / 4 * 200;
				for (int y = 0; y < frame.height; y++)
					for (int x = 0; x < frame.width; x++)
						sheet.m_84988_(ox + x, oy + y, frame.pixels[y * frame.width + x]);
				// Example: -10 gives T-10 and 12 gives T+12, unlike the zero-padded file names.
				String label = String.format(Locale.ROOT, "T%+d", frame.tick);
				drawLabel(sheet, ox + 2, oy + CONTACT_HEIGHT + 4, label);
			}
			sheet.m_85066_(folder.resolve("contact_sheet.png"));
			Minecraft.m_91087_().execute(() -> chat(
					"Uro sky capture saved to " + folder.toAbsolutePath().normalize()));
		} catch (IOException exception) {
			JujutsucraftaddonMod.LOGGER.error("Uro sky contact sheet failed", exception);
			Minecraft.m_91087_().execute(() -> chat("Uro sky frames saved; contact sheet failed."));
		}
	}

	/**
	 * Draws 3×5 glyphs with a 4-pixel step. Only the characters used in FRAME_TICKS labels have
	 * cases; any other character leaves a blank cell.
	 */
	private static void drawLabel(NativeImage image, int x, int y, String label) {
		int cursor = x;
		for (int i = 0; i < label.length(); i++) {
			String glyph = switch (label.charAt(i)) {case 'T' -> "111010010010010";
				case '+' -> "000010111010000";
				case '-' -> "000000111000000";
				case '1' -> "010110010010111";
				case '2' -> "111001111100111";
				case '4' -> "101101111001001";
				case '5' -> "111100111001111";
				case '8' -> "111101111101111";
				case '0' -> "111101101101111";
				default -> "000000000000000";};
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 3; col++)
					if (glyph.charAt(row * 3 + col) == '1')
						image.m_84988_(cursor + col, y + row, 0xFFFFFFFF);
			cursor += 4;
		}
	}

	/**
	 * Creates screenshots/uro_sky/<stamp>, adding -1 to -99 when a folder with that name exists,
	 * and throws after 100 names are taken.
	 */
	private static Path createDirectory(Path gameDirectory) throws IOException {
		Path root = gameDirectory.resolve("screenshots").resolve("uro_sky");
		Files.createDirectories(root);
		String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).format(LocalDateTime.now());
		for (int i = 0; i < 100; i++) {
			Path candidate = root.resolve(i == 0 ? stamp : stamp + "-" + i);
			if (!Files.exists(candidate))
				return Files.createDirectory(candidate);
		}
		throw new IOException("Too many Uro captures in one second");
	}

	/**
	 * Resets all Uro capture state and frees every image it still owns. Thin Ice sessions are not
	 * touched.
	 */
	private static void clear() {
		for (Frame frame : BEFORE)
			frame.image.close();
		BEFORE.clear();
		// The held stage is skipped here because the next check decides its owner.
		if (pending != null && pending != heldStage)
			pending.close();
		// A set directory means queueBuffers has already queued the held stage and will close it
		// itself.
		if (heldStage != null && directory == null)
			heldStage.close();
		// A fresh list, so tasks still queued keep the old list.
		contact = new ArrayList<>();
		armed = false;
		level = null;
		directory = null;
		pending = null;
		heldStage = null;
		heldCaptured = false;
		impactCaptured = false;
		releaseTick = Long.MIN_VALUE;
		lastFrameTick = Long.MIN_VALUE;
	}

	/**
	 * Does nothing when there is no player, so the background threads that post here via execute
	 * are safe to call after leaving a world.
	 */
	private static void chat(String message) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ != null)
			minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_(message));
	}

	/**
	 * Raw buffers for one tick. The LinkedHashMap keeps files in the order they were read, and
	 * close() frees every image.
	 */
	private static final class StageFrame {
		private final long tick;
		private final String prefix;
		private final Map<String, NativeImage> images = new LinkedHashMap<>();
		private String note = "simplified look: no";

		private StageFrame(long tick, String prefix) {
			this.tick = tick;
			this.prefix = prefix;
		}

		private void close() {
			for (NativeImage image : images.values())
				image.close();
			images.clear();
		}
	}

	/**
	 * A pre-release screenshot with the level tick it was taken on.
	 */
	private record Frame(long tick, NativeImage image, StageFrame stage) {
	}

	/**
	 * tick holds the relative tick for Uro thumbnails and the frame number for Thin Ice previews;
	 * both sheets sort by it.
	 */
	private record Thumbnail(int tick, int width, int height, int[] pixels) {
	}
}

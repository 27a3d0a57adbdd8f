/*
 * Records the client's rendered frames around the local player's own sky-surface scenes and saves
 * them, with per-frame metadata, to a folder under the game directory. Arming notes which scenes
 * already exist. After that, each render-tick end either adds a half-size frame to a short rolling
 * prebuffer or, once a new own scene with a known origin appears, opens a Session. The Session
 * takes the prebuffer frames inside its window and every later frame. Style-0 scenes are handed to
 * UroSkyCapture.armTib instead. A Session queues PNG writes on one writer thread and on finishing
 * writes frames.csv, a 3x3 contact sheet and capture-info.txt, sharing its fields with that thread
 * under the Session lock.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldPoseTimeline;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.blaze3d.platform.NativeImage;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroSceneCapture {
	/**
	 * Prebuffer frames whose tick is below the current tick minus this are evicted; at tick 100,
	 * frames from tick 91 and earlier go.
	 */
	private static final long PREBUFFER_TICKS = 8L;
	private static final int PREBUFFER_FRAMES = 512;
	private static final int MISSING_FRAME_LIMIT = 512;
	/**
	 * 192 MiB; a 1920x1080 framebuffer halves to 960x540, which is 2,073,600 bytes per frame, so
	 * about 97 frames fit before this cap evicts.
	 */
	private static final long PREBUFFER_BYTES = 192L * 1024L * 1024L;
	/**
	 * Owns the images of its frames; each one is closed when removed, either here or when handed
	 * to a Session that later closes it.
	 */
	private static final ArrayDeque<Frame> BEFORE = new ArrayDeque<>();
	/**
	 * Image-less copies of frames evicted by the count or byte cap while still inside the tick
	 * window, so a Session can log them as DROP_PREBUFFER rows.
	 */
	private static final ArrayDeque<Frame> MISSING_BEFORE = new ArrayDeque<>();
	/**
	 * Entity ids of own scenes present at arm time; nextScene skips them so an already running
	 * scene cannot trigger a capture.
	 */
	private static final Set<Integer> PRECEDING_SCENES = new HashSet<>();
	/**
	 * Running sum of bytes() over BEFORE, kept in step on every add and remove.
	 */
	private static long beforeBytes;
	private static long armedTick;
	/**
	 * Zero means no earlier frame, which makes the next fps value NaN.
	 */
	private static long previousFrameNanos;
	private static long aggregatedMissingFrames;
	/**
	 * Sentinels for the tick range of losses beyond MISSING_FRAME_LIMIT; min and max narrow them
	 * as losses arrive.
	 */
	private static long aggregatedMissingFrom = Long.MAX_VALUE;
	private static long aggregatedMissingTo = Long.MIN_VALUE;
	/**
	 * Level seen at arm time; frame stops everything when the client's level no longer matches it.
	 */
	private static ClientLevel armedLevel;
	private static boolean armed;
	private static Session current;
	/**
	 * The finished session, kept so status getters and arm can see whether its writer has
	 * completed.
	 */
	private static Session last;

	private UroSceneCapture() {}

	/**
	 * Returns 1 when armed and 0 otherwise. Arming while recording stops that session, which then
	 * sits in last uncompleted, so the call is refused with a chat message until its writer is
	 * done.
	 */
	static int arm() {
		if (current != null) stop();
		if (last != null && !last.completed) {
			chat("JJKUR capture is still saving queued frames. Please wait before arming again.");
			return 0;
		}
		// Clears any prebuffer and scene set left from an earlier arm that never triggered.
		stop();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return 0;
		armedLevel = mc.f_91073_;
		// Scenes whose origin lies before this tick can never trigger this capture.
		armedTick = mc.f_91073_.m_46467_();
		previousFrameNanos = 0L;
		last = null;
		// Folds still waiting for contact (style 1 with contactTick at Long.MIN_VALUE) are left
		// out, so their later contact can still start a capture.
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof UroSkySurfaceEntity scene && scene.ownerId() == mc.f_91074_.m_19879_()
					&& (scene.style() != 1 || scene.contactTick() != Long.MIN_VALUE)) {
				PRECEDING_SCENES.add(scene.m_19879_());
			}
		}
		armed = true;
		chat("JJKUR capture armed for your next Thin Ice, Sky Fold contact, Sky Shatter or Sky Pull.");
		return 1;
	}

	/**
	 * Disarms and frees the prebuffer; a running session is finished as "stopped", and its output
	 * is written later on its writer thread.
	 */
	static void stop() {
		armed = false;
		armedLevel = null;
		clearBefore();
		PRECEDING_SCENES.clear();
		if (current != null) {
			current.finish("stopped");
			last = current;
			current = null;
		}
	}

	public static boolean armed() { return armed; }
	public static boolean active() { return current != null; }
	public static boolean completed() { return last != null && last.completed; }
	public static Path outputDirectory() {
		return current != null ? current.folder : last == null ? null : last.folder;
	}
	/**
	 * Includes prebuffer losses a session counted through aggregatePrebufferLosses.
	 */
	public static long droppedFrames() {
		Session session = current != null ? current : last;
		return session == null ? 0L : session.dropped;
	}
	public static long writeErrors() {
		Session session = current != null ? current : last;
		return session == null ? 0L : session.errors;
	}

	/**
	 * Performs the same style-0 check as frame without reading a frame: it disarms, frees the
	 * prebuffer and hands over to UroSkyCapture.armTib.
	 */
	static void beforeThinIceFrame() {
		Minecraft mc = Minecraft.m_91087_();
		if (!armed || current != null || mc.f_91073_ != armedLevel || mc.f_91074_ == null) return;
		UroSkySurfaceEntity trigger = nextScene(mc);
		if (trigger != null && trigger.style() == 0) {
			armed = false;
			clearBefore();
			UroSkyCapture.armTib();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { stop(); }

	/**
	 * Lowest priority and the END phase make this run after the other handlers of the same render
	 * tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void frame(TickEvent.RenderTickEvent event) {
		// Returns early when neither armed nor recording; the && binds tighter than the ||.
		if (event.phase != TickEvent.Phase.END || !armed && current == null) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91073_ != armedLevel) {
			stop();
			return;
		}
		long tick = mc.f_91073_.m_46467_();
		float partial = mc.getPartialTick();
		long nanos = System.nanoTime();
		// Frames per second from the gap between consecutive calls; a 16,666,667 ns gap gives
		// 60.0, and the max(1) guards a zero gap.
		double fps = previousFrameNanos == 0L ? Double.NaN : 1_000_000_000.0 / Math.max(1L, nanos - previousFrameNanos);
		previousFrameNanos = nanos;
		try {
			if (current == null) {
				UroSkySurfaceEntity trigger = nextScene(mc);
				if (trigger != null && trigger.style() == 0) {
					armed = false;
					clearBefore();
					UroSkyCapture.armTib();
					return;
				}
				if (trigger == null) {
					// A fold without contact yet is tracked during prebuffering so its frames
					// already carry pose data.
					UroSkySurfaceEntity pending = pendingFold(mc);
					Frame frame = readFrame(mc, pending, tick, partial, fps);
					BEFORE.addLast(frame);
					beforeBytes += frame.bytes();
					while (!MISSING_BEFORE.isEmpty() && MISSING_BEFORE.peekFirst().tick < tick - PREBUFFER_TICKS) {
						MISSING_BEFORE.removeFirst();
					}
					// Evicts oldest first until the window, count and byte limits all hold.
					while (!BEFORE.isEmpty() && (BEFORE.peekFirst().tick < tick - PREBUFFER_TICKS
							|| BEFORE.size() > PREBUFFER_FRAMES || beforeBytes > PREBUFFER_BYTES)) {
						Frame old = BEFORE.removeFirst();
						beforeBytes -= old.bytes();
						old.image.close();
						// Only frames lost to the count or byte cap while still in the window are
						// kept as metadata; frames evicted for age are simply gone.
						if (old.tick >= tick - PREBUFFER_TICKS) {
							MISSING_BEFORE.addLast(old.withoutImage());
							// Beyond the limit, losses are only counted and their tick range
							// widened.
							while (MISSING_BEFORE.size() > MISSING_FRAME_LIMIT) {
								Frame missing = MISSING_BEFORE.removeFirst();
								aggregatedMissingFrames++;
								aggregatedMissingFrom = Math.min(aggregatedMissingFrom, missing.tick);
								aggregatedMissingTo = Math.max(aggregatedMissingTo, missing.tick);
							}
						}
					}
					return;
				}
				current = new Session(mc.f_91073_, trigger, createDirectory(mc.f_91069_.toPath(), trigger.style()));
				armed = false;
				// The session decides whether these aggregated losses touch its window.
				current.aggregatePrebufferLosses(aggregatedMissingFrames, aggregatedMissingFrom, aggregatedMissingTo);
				while (!MISSING_BEFORE.isEmpty()) {
					Frame missing = MISSING_BEFORE.removeFirst();
					// Folds keep 5 ticks before contact, others start at cast start; with contact
					// at tick 200, frames from tick 195 onward are kept.
					if (missing.tick >= current.origin - (current.style == 1 ? 5L : 0L)) {
						current.offer(missing);
					}
				}
				while (!BEFORE.isEmpty()) {
					Frame old = BEFORE.removeFirst();
					beforeBytes -= old.bytes();
					if (old.tick >= current.origin - (current.style == 1 ? 5L : 0L)) {
						current.offer(old);
					} else {
						old.image.close();
					}
				}
				chat("JJKUR " + current.name + " capture started.");
			}
			Session session = current;
			// Age in ticks relative to the scene origin, with the partial tick added.
			double age = (double) (tick - session.origin) + partial;
			// Non-fold scenes end when the scene is removed; the timeout is a safety net.
			if (session.style == 1 && tick - session.origin > 45L) {
				complete("complete");
				return;
			}
			// Non-fold scenes still get the frame on which removal is seen, and its phase becomes
			// END.
			session.offer(readFrame(mc, session.scene, tick, partial, fps));
			if (session.style != 1 && session.scene.m_213877_()) {
				complete("complete");
			} else if (session.style != 1 && age > session.timeoutAge) {
				complete("scene-timeout");
			}
		} catch (IOException | RuntimeException e) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR Uro scene capture failed", e);
			stop();
			chat("JJKUR capture failed; see the log.");
		}
	}

	/**
	 * Normal end: the session is finished and parked in last, and clearing armedLevel leaves frame
	 * idle until the next arm.
	 */
	private static void complete(String reason) {
		current.finish(reason);
		last = current;
		current = null;
		armedLevel = null;
		clearBefore();
	}

	/**
	 * Picks the own, live scene not seen at arm time whose origin is known and lies between
	 * armedTick and the current tick, preferring the earliest origin; on equal origins the first
	 * one met is kept.
	 */
	private static UroSkySurfaceEntity nextScene(Minecraft mc) {
		UroSkySurfaceEntity best = null;
		long earliest = Long.MAX_VALUE;
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof UroSkySurfaceEntity scene && !scene.m_213877_() && scene.ownerId() == mc.f_91074_.m_19879_()
					&& !PRECEDING_SCENES.contains(scene.m_19879_())) {
				long origin = scene.style() == 1 ? scene.contactTick() : scene.castStart();
				// Skips styles other than 0, 1, 3 and 4, unknown origins, origins outside the
				// range, and origins not strictly earlier than the best so far.
				if (scene.style() != 1
						&& scene.style() != 3
						&& scene.style() != 4
						&& scene.style() != 0 || origin == Long.MIN_VALUE
						|| origin < armedTick || origin > mc.f_91073_.m_46467_() || origin >= earliest) continue;
				earliest = origin;
				best = scene;
			}
		}
		return best;
	}

	/**
	 * Finds the player's own fold scene whose contact tick is not known yet,
	 * so prebuffered frames can already track it.
	 */
	private static UroSkySurfaceEntity pendingFold(Minecraft mc) {
		// Only the first match in entity iteration order is returned.
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof UroSkySurfaceEntity scene && !scene.m_213877_() && scene.ownerId() == mc.f_91074_.m_19879_()
					&& scene.style() == 1 && scene.contactTick() == Long.MIN_VALUE) {
				return scene;
			}
		}
		return null;
	}

	/**
	 * Grabs the framebuffer, downsizes it to half, and pairs it with scene metadata; the source is
	 * always closed, while the half image is closed here only on failure and otherwise belongs to
	 * the returned Frame.
	 */
	private static Frame readFrame(Minecraft mc, UroSkySurfaceEntity scene, long tick, float partial, double fps) {
		boolean ego = mc.m_91288_() == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
		UroCaptureRenderState.PoseSnapshot pose = scene == null ? null : UroCaptureRenderState.pose(scene.m_19879_(), ego);
		UroCaptureRenderState.BonePose local = pose == null ? null : pose.bones().get("body");
		// Pose data counts only when the body bone has a rotation and the snapshot's frame id
		// equals the current render frame id; otherwise yaw stays NaN and is written as an empty
		// field.
		boolean pal = local != null && local.rotation() != null && pose.frameId() == UroCaptureRenderState.frameId();
		double yaw = pal ? Math.toDegrees(local.rotation().getY()) : Double.NaN;
		UroCaptureRenderState.WorldReport world = scene == null || scene.m_213877_() ? null : UroCaptureRenderState.world(scene);
		boolean worldPass = world != null && world.applied();
		String reason = world == null ? "scene-inactive" : world.fallback();
		NativeImage source = Screenshot.m_92279_(mc.m_91385_());
		try {
			// Math.max keeps each side at least 1 pixel; 1920x1080 becomes 960x540.
			NativeImage half = new NativeImage(Math.max(1, source.m_84982_() / 2), Math.max(1, source.m_85084_() / 2), false);
			try {
				source.m_85034_(0, 0, source.m_84982_(), source.m_85084_(), half);
				return new Frame(half, tick, partial, scene == null ? -1 : scene.m_19879_(),
						scene == null ? -1 : scene.phase(), scene == null || scene.m_213877_(), yaw, pal, worldPass,
						reason, fps, UroCaptureRenderState.frameId(), pal ? pose.frameId() : -1L,
						world == null ? -1L : world.frameId(), ego, world == null ? null : world.phase());
			} catch (RuntimeException failed) {
				half.close();
				throw failed;
			}
		} finally {
			source.close();
		}
	}

	/**
	 * Creates jjkur_captures/<name>_<yyyyMMdd-HHmmss>, trying suffixes -1 to -99 when that folder
	 * exists, and throws after 100 taken names.
	 */
	private static Path createDirectory(Path gameDirectory, int style) throws IOException {
		Path root = gameDirectory.resolve("jjkur_captures");
		Files.createDirectories(root);
		String prefix = name(style) + "_" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
			.format(LocalDateTime.now());
		for (int i = 0; i < 100; i++) {
			Path folder = root.resolve(i == 0 ? prefix : prefix + "-" + i);
			if (!Files.exists(folder)) return Files.createDirectory(folder);
		}
		throw new IOException("Too many captures in one second");
	}

	/**
	 * Style 1 maps to fold, 3 to shatter and every other value to pull.
	 */
	private static String name(int style) {
		return style == 1 ? "fold"
				: style == 3 ? "shatter" : "pull";
	}

	/**
	 * Closes every buffered image and resets the byte count and loss aggregates to their empty
	 * values.
	 */
	private static void clearBefore() {
		while (!BEFORE.isEmpty()) BEFORE.removeFirst().image.close();
		MISSING_BEFORE.clear();
		aggregatedMissingFrames = 0;
		aggregatedMissingFrom = Long.MAX_VALUE;
		aggregatedMissingTo = Long.MIN_VALUE;
		beforeBytes = 0L;
	}

	/**
	 * Posts only when a player exists, so it is a no-op at the title screen.
	 */
	private static void chat(String message) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ != null) mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(message));
	}

	/**
	 * One capture run. Rows, bytes and outstanding are shared between the render thread, which
	 * offers frames, and the writer thread, which completes them, and are only touched under this
	 * object's lock.
	 */
	private static final class Session {
		/**
		 * At 960x540 the 512 MiB budget would hold about 258 frames, so this count limit is
		 * reached first at that size.
		 */
		private static final int MAX_OUTSTANDING = 256;
		private static final int PREVIEW_WIDTH = 320;
		private static final int PREVIEW_HEIGHT = 180;
		// Memory budget for frames queued for writing.
		private static final long MAX_BYTES = 512L * 1024L * 1024L;
		final UroSkySurfaceEntity scene;
		final int style;
		final long origin;
		final String name;
		final Path folder;
		final ClientLevel level;
		final int grip;
		final int swing;
		final int hold;
		final int back;
		final double pullGrip;
		final double pullTicks;
		final double pullTail;
		final double timeoutAge;
		final double[] previewAges;
		final Preview[] previews;
		final List<Row> rows = new ArrayList<>();
		final ExecutorService writer;
		/**
		 * Next frame id; dropped frames use up ids too, so ids stay contiguous across the CSV.
		 */
		int number;
		int outstanding;
		long firstTick = Long.MAX_VALUE;
		long lastTick = Long.MIN_VALUE;
		long bytes;
		/**
		 * Volatile because the writer thread and the render thread both read these counters.
		 */
		volatile long dropped;
		volatile long errors;
		long aggregateLosses;
		long aggregateFrom = Long.MAX_VALUE;
		long aggregateTo = Long.MIN_VALUE;
		volatile boolean completed;
		/**
		 * Once set, offer drops every frame, so nothing is submitted to the writer after its
		 * shutdown.
		 */
		boolean closed;

		Session(ClientLevel level, UroSkySurfaceEntity scene, Path folder) {
			this.level = level;
			this.scene = scene;
			this.folder = folder;
			style = scene.style();
			name = UroSceneCapture.name(style);
			origin = style == 1 ? scene.contactTick() : scene.castStart();
			grip = scene.foldGripTicks();
			swing = scene.foldSwingTicks();
			hold = scene.foldHoldTicks();
			back = scene.foldReturnTicks();
			pullGrip = scene.pullVisualValue("grip_ticks");
			pullTicks = scene.pullVisualValue("pull_ticks");
			pullTail = scene.pullVisualValue("tail_start");
			// Shatter uses the larger of the scene's own and the configured maximum rise and windup times.
			double visualEnd = style == 3
					? Math.max(scene.shatterVisualValue("rise_ticks") + scene.shatterVisualValue("windup_ticks") + 12.0,
							ValueRegistry.find("uro.shatter.rise_ticks").max()
									+ ValueRegistry.find("uro.shatter.windup_ticks").max() + 12.0)
					: scene.pullVisualValue("visual_ticks");
			// For example, a pull with visual_ticks 30 times out at age 70; a shatter with scene
			// values 10 and 8 but configured maxima 20 and 16 gets max(30, 48) + 40 = 88.
			timeoutAge = visualEnd + 40.0;
			// Target ages for the nine contact-sheet tiles; fold targets start 5 ticks before
			// contact.
			previewAges = style == 1
					? new double[] {-5.0, 0.0, 2.0, 5.0, 8.0, 12.0, 20.0, 30.0, 45.0}
					: new double[] {0.0, 3.0, 6.0, 12.0, 18.0, 24.0, 30.0, 40.0, 60.0};
			previews = new Preview[previewAges.length];
			// One daemon thread, so PNG writes and the final output run in submission order and do
			// not keep the JVM alive.
			writer = Executors.newSingleThreadExecutor(task -> {
				Thread thread = new Thread(task, "JJKUR-" + name + "-capture-writer");
				thread.setDaemon(true);
				return thread;
			});
		}

		/**
		 * Folds take their phase from age alone; other scenes prefer removal, then the rendered
		 * phase, then age thresholds for pulls (with grip 4, pull 6, tail 20: age 3 GRIP, 7 PULL,
		 * 15 HOLD, 25 TAIL), else the scene phase number.
		 */
		String phase(Frame frame) {
			double age = (double) (frame.tick - origin) + frame.partial;
			if (style == 1) return UroFoldPoseTimeline.phase(age, grip, swing, hold, back);
			if (frame.sceneId != scene.m_19879_() || frame.phase < 0) return age < 0 ? "READY" : "UNTRACKED";
			if (frame.removed) return "END";
			if (frame.renderedPhase != null) return frame.renderedPhase;
			if (style == 4) {
				return age < pullGrip ? "GRIP" : age < pullGrip + pullTicks ? "PULL"
						: age < pullTail ? "HOLD" : "TAIL";
			}
			return switch (frame.phase) {
				case 0 -> "FORMING";
				case 1 -> "HELD";
				case 2 -> "BREAKING";
				default -> "CLOSING";
			};
		}

		/**
		 * Builds the CSV row from the frame at once, then either drops the frame or reserves its
		 * bytes and queues a PNG write; fields from another scene's frame are blanked or set to
		 * -1.
		 */
		synchronized void offer(Frame frame) {
			int id = number++;
			String phase = phase(frame);
			double age = (double) (frame.tick - origin) + frame.partial;
			firstTick = Math.min(firstTick, frame.tick);
			lastTick = Math.max(lastTick, frame.tick);
			boolean ownFrame = frame.sceneId == scene.m_19879_();
			String csv = id + "," + frame.tick + "," + decimal(frame.partial) + "," + decimal(age)
					+ "," + phase + "," + scene.m_19879_() + "," + (ownFrame ? decimal(frame.yaw) : "")
					+ "," + (ownFrame && frame.pal) + "," + (ownFrame && frame.world)
					+ "," + csv(ownFrame ? frame.fallback : "scene-inactive") + "," + decimal(frame.fps)
					+ "," + frame.frameId + "," + (ownFrame ? frame.poseFrameId : -1L) + ","
					+ (ownFrame ? frame.worldFrameId : -1L) + "," + (frame.ego ? "EGO" : "WORLD");
			// Image-less prebuffer records, a closed session, a full queue or an exceeded byte
			// budget all drop the frame; the row ends with DROP_PREBUFFER or DROP and the new
			// cumulative drop count.
			if (frame.image == null || closed || outstanding >= MAX_OUTSTANDING || bytes + frame.bytes() > MAX_BYTES) {
				dropped++;
				rows.add(new Row(id, csv + (frame.image == null ? ",DROP_PREBUFFER," : ",DROP,") + dropped));
				if (frame.image != null) frame.image.close();
				return;
			}
			// The reservation is released by the writer task once the image is written and closed.
			bytes += frame.bytes();
			outstanding++;
			long reservedBytes = frame.bytes();
			// Drop counter as it was when this frame was queued.
			long droppedAtOffer = dropped;
			writer.execute(() -> {
				String status = "OK";
				try {
					// Frame id 42 becomes f_00042.png.
					frame.image.m_85066_(folder.resolve(String.format(Locale.ROOT, "f_%05d.png", id)));
					preview(frame, age, phase);
				} catch (IOException | RuntimeException e) {
					errors++;
					status = "ERROR";
					JujutsucraftaddonMod.LOGGER.error("JJKUR {} frame write failed", name, e);
				} finally {
					// The image is closed whether the write succeeded or not, and the row is added
					// even on error.
					frame.image.close();
					synchronized (Session.this) {
						rows.add(new Row(id, csv + "," + status + "," + droppedAtOffer));
						bytes -= reservedBytes;
						outstanding--;
					}
				}
			});
		}

		/**
		 * Idempotent; the output task queues behind all pending frame writes on the single thread,
		 * so their rows are present when frames.csv is written, and shutdown lets queued tasks
		 * finish.
		 */
		synchronized void finish(String reason) {
			if (closed) return;
			closed = true;
			writer.execute(() -> {
				try {
					// Dropped rows are added right away while written rows arrive later, so
					// sorting by id restores frame order.
					rows.sort(Comparator.comparingInt(Row::number));
					try (BufferedWriter output = Files.newBufferedWriter(folder.resolve("frames.csv"), StandardCharsets.UTF_8)) {
						output.write("frame,gameTick,partialTick,relativeTick,phase,sceneId,poseYawDegrees,palActive,worldPass,fallbackReason,fps,renderFrameId,poseFrameId,worldFrameId,posePerspective,status,droppedCumulative\n");
						for (Row row : rows) output.write(row.csv + "\n");
					}
					writeContact();
					Files.writeString(folder.resolve("capture-info.txt"), "scene=" + name + "\noriginTick=" + origin
							+ "\nstatus=" + reason + "\nframes=" + number + "\ndropped=" + dropped
							+ "\nwriteErrors=" + errors + "\nfirstRenderedTick=" + firstTick
							+ "\nlastRenderedTick=" + lastTick + "\nsceneTimeoutAge=" + timeoutAge
							+ "\nprebufferAggregatedMissing=" + aggregateLosses
							+ "\nprebufferAggregateFromTick=" + aggregateFrom
							+ "\nprebufferAggregateToTick=" + aggregateTo
							+ "\nframeResolution=half of the final framebuffer"
							+ "\nfps=instantaneous final-render-frame rate including capture overhead"
							+ "\nfoldWindow=contact tick -5 through +45 inclusive; only actually rendered frames can be saved\n",
							StandardCharsets.UTF_8);
					// Chat is posted to the client thread because this code runs on the writer
					// thread.
					Minecraft.m_91087_().execute(() -> chat("JJKUR capture saved to " + folder.toAbsolutePath().normalize()
							+ " (dropped " + dropped + ", errors " + errors + ")."));
				} catch (IOException | RuntimeException e) {
					errors++;
					JujutsucraftaddonMod.LOGGER.error("JJKUR {} capture output failed", name, e);
					Minecraft.m_91087_().execute(() -> chat("JJKUR capture output failed; see the log."));
				} finally { completed = true; }
			});
			writer.shutdown();
		}

		/**
		 * Counts all aggregated losses once their latest tick reaches the window start; with fold
		 * contact at 200, losses up to tick 197 count, up to tick 190 do not.
		 */
		void aggregatePrebufferLosses(long count, long from, long to) {
			long windowStart = origin - (style == 1 ? 5 : 0);
			if (count == 0L || to < windowStart) return;
			aggregateLosses = count;
			aggregateFrom = from;
			aggregateTo = to;
			dropped += count;
		}

		/**
		 * Runs on the writer thread, the only one touching previews. The frame goes to the nearest
		 * target age (the earlier index on ties) and replaces a stored preview only when strictly
		 * closer to that target.
		 */
		private void preview(Frame frame, double age, String phase) {
			int nearest = 0;
			for (int i = 1; i < previewAges.length; i++) {
				if (Math.abs(age - previewAges[i]) < Math.abs(age - previewAges[nearest])) nearest = i;
			}
			Preview old = previews[nearest];
			if (old != null && Math.abs(old.age - previewAges[nearest]) <= Math.abs(age - previewAges[nearest])) return;
			// Pixels are copied into an array so the temporary image can be closed right away.
			try (NativeImage small = new NativeImage(PREVIEW_WIDTH, PREVIEW_HEIGHT, false)) {
				frame.image.m_85034_(0, 0, frame.image.m_84982_(), frame.image.m_85084_(), small);
				int[] pixels = new int[PREVIEW_WIDTH * PREVIEW_HEIGHT];
				for (int y = 0; y < PREVIEW_HEIGHT; y++)
					for (int x = 0; x < PREVIEW_WIDTH; x++) pixels[y * PREVIEW_WIDTH + x] = small.m_84985_(x, y);
				previews[nearest] = new Preview(age, phase, pixels);
			}
		}

		private void writeContact() throws IOException {
			// 180 image rows plus room for the 5-pixel label placed 4 rows below the image.
			int tileHeight = 194;
			try (NativeImage image = new NativeImage(PREVIEW_WIDTH * 3, tileHeight * 3, false)) {
				// Tiles without a preview stay this background colour.
				image.m_84997_(0, 0, image.m_84982_(), image.m_85084_(), 0xFF101018);
				for (int i = 0; i < previews.length; i++) {
					Preview preview = previews[i];
					if (preview == null) continue;
					// Row-major 3x3 placement; index 5 lands at x 640, y 194.
					int ox = (i % 3) * PREVIEW_WIDTH;
					int oy = (i / 3) * tileHeight;
					for (int y = 0; y < PREVIEW_HEIGHT; y++)
						for (int x = 0; x < PREVIEW_WIDTH; x++) image.m_84988_(ox + x, oy + y, preview.pixels[y * PREVIEW_WIDTH + x]);
					label(image, ox + 4, oy + PREVIEW_HEIGHT + 4,
							String.format(Locale.ROOT, "T%+.2f %s", preview.age, preview.phase));
				}
				image.m_85066_(folder.resolve("kontaktbogen.png"));
			}
		}
	}

	/**
	 * Six decimals in the root locale; NaN and infinities become an empty field.
	 */
	private static String decimal(double value) {
		return Double.isFinite(value) ? String.format(Locale.ROOT, "%.6f", value) : "";
	}

	/**
	 * Quotes the value, doubles inner quotes and turns line breaks into spaces so each row stays
	 * on one line.
	 */
	private static String csv(String value) {
		return "\"" + value.replace("\"", "\"\"").replace('\n', ' ').replace('\r', ' ') + "\"";
	}

	/**
	 * Draws 3x5 glyphs with a 4-pixel advance, setting only the white pixels; unknown characters
	 * leave a gap.
	 */
	private static void label(NativeImage image, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++) {
			String glyph = glyph(text.charAt(i));
			for (int py = 0; py < 5; py++) {
				for (int px = 0; px < 3; px++) {
					if (glyph.charAt(py * 3 + px) == '1') image.m_84988_(x + i * 4 + px, y + py, 0xFFFFFFFF);
				}
			}
		}
	}

	/**
	 * Each glyph is 15 characters read row by row, three per row, where '1' marks a lit pixel.
	 */
	private static String glyph(char c) {
		return switch (c) {
			case '0' -> "111101101101111"; case '1' -> "010110010010111"; case '2' -> "111001111100111";
			case '3' -> "111001111001111"; case '4' -> "101101111001001"; case '5' -> "111100111001111";
			case '6' -> "111100111101111"; case '7' -> "111001001001001"; case '8' -> "111101111101111";
			case '9' -> "111101111001111"; case '+' -> "000010111010000"; case '-' -> "000000111000000";
			case '.' -> "000000000000010"; case 'F' -> "111100110100100"; case 'O' -> "111101101101111";
			case 'L' -> "100100100100111"; case 'D' -> "110101101101110"; case 'B' -> "110101110101110";
			case 'R' -> "110101110101101"; case 'I' -> "111010010010111"; case 'T' -> "111010010010010";
			case 'N' -> "101111111111101"; case 'G' -> "111100101101111"; case 'E' -> "111100110100111";
			case 'P' -> "111101111100100"; case 'U' -> "101101101101111"; case 'S' -> "111100111001111";
			case 'H' -> "101101111101101"; case 'W' -> "101101111111101"; case 'K' -> "101101110101101";
			case 'M' -> "101111111101101"; case 'A' -> "010101111101101"; case 'C' -> "111100100100111";
			default -> "000000000000000";
		};
	}

	/**
	 * A null image marks a metadata-only record of a frame lost from the prebuffer.
	 */
	private record Frame(NativeImage image, long tick, float partial, int sceneId, int phase, boolean removed,
			double yaw, boolean pal, boolean world, String fallback, double fps, long frameId,
			long poseFrameId, long worldFrameId, boolean ego, String renderedPhase) {
		/**
		 * Four bytes per pixel; the long cast keeps width times height from overflowing int.
		 */
		long bytes() { return image == null ? 0L : image.m_84982_() * (long) image.m_85084_() * 4L; }
		Frame withoutImage() {
			return new Frame(null, tick, partial, sceneId, phase, removed, yaw, pal, world, fallback, fps,
					frameId, poseFrameId, worldFrameId, ego, renderedPhase);
		}
	}
	/**
	 * Number is the frame id used to sort rows before writing.
	 */
	private record Row(int number, String csv) {}
	private record Preview(double age, String phase, int[] pixels) {}
}

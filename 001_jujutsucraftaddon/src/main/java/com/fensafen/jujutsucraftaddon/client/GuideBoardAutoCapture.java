/*
 * Runs an automated screenshot pass over the guide board, driven by a client-tick stage machine
 * and a render-tick capture handler that share static state. The first tick mutes sound, creates
 * an output folder and starts a fresh creative world. Later ticks walk through the stages: settle
 * in the world, resize the window for each entry in SIZES, open the board, then replay scripted
 * scroll and click input one step at a time. Each step sets pendingShot and a tick delay, and the
 * frame handler saves the framebuffer as a PNG once that delay reaches zero. Any failed check sets
 * invalid, and finish logs a single result line.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.GuideBoardData;
import com.fensafen.jujutsucraftaddon.client.screens.GuideBoardScreen;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Automated screenshot run of the guide board, enabled through the jjkur.autocapture system property. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class GuideBoardAutoCapture {
	/**
	 * The property must match exactly; with the empty default every handler returns immediately.
	 */
	private static final boolean ENABLED =
			"wood:guide".equals(System.getProperty("jjkur.autocapture", ""));
	/**
	 * The world name is fixed once per JVM start, so each run creates a differently named world.
	 */
	private static final String WORLD = "GuideBoard_" + System.currentTimeMillis();
	private static final int[][] SIZES = {{1920, 1080}, {1280, 720}};
	/**
	 * Layout in reference units (half the window size). Before scrolling, list i starts at
	 * LIST_GAP + i * LIST_STEP.
	 */
	private static final int LIST_STEP = 142, LIST_GAP = 6, LIST_W = 136;
	private static final int CARD_X = 68, CARD_TOP = 46;
	private static final int BANNER_STEP = 76;

	private record Step(String shot, Consumer<GuideBoardScreen> action) {}
	private static final List<Step> STEPS = new ArrayList<>();

	/**
	 * Zero means setup has not run; the first tick sets it, and the timeout is measured from it.
	 */
	private static long started;
	private static int stage; // 9 = finished
	/**
	 * Ticks still to skip. The frame handler also waits for zero, so this doubles as the delay
	 * before each capture.
	 */
	private static int wait;
	private static int size;
	private static int step;
	private static int shots;
	/**
	 * Only ever set, never cleared, so one failure anywhere marks the whole run.
	 */
	private static boolean invalid;
	/**
	 * Hand-off from tick to frame. While it is set, tick only counts down wait and starts nothing
	 * new.
	 */
	private static String pendingShot;
	private static Path output;

	private GuideBoardAutoCapture() {}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END || stage == 9) return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			if (started == 0L) {
				started = System.currentTimeMillis();
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.f_91066_.f_92126_ = false;
				mc.m_91301_().m_120588_(TutorialSteps.NONE);
				mc.f_91066_.m_92169_();
				output = Path.of(System.getProperty(
						"jjkur.guide.output", "build/GuideCapture/Capture")).toAbsolutePath();
				Files.createDirectories(output);
				boolean hidden = GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE;
				log("START hidden=" + hidden + " master=" + mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
				LevelSettings settings = new LevelSettings(
						"Guide Board Test", GameType.CREATIVE, false, Difficulty.PEACEFUL,
						true, new GameRules(), WorldDataConfiguration.f_244649_);
				mc.m_231466_().m_233157_(WORLD, settings,
						new WorldOptions(0x12C1L, false, false),
						access -> access.m_175515_(Registries.f_256729_)
								.m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
				return;
			}
			// The five-minute wall-clock limit includes world creation and loading.
			if (System.currentTimeMillis() - started > 5L * 60_000L) {
				invalid = true;
				finish(mc, "TIMEOUT stage=" + stage + " size=" + size + " step=" + step);
				return;
			}
			// No countdown happens until the world and player exist.
			if (mc.f_91073_ == null || mc.f_91074_ == null) return;
			if (wait > 0) { wait--; return; }
			if (pendingShot != null) return;

			switch (stage) {
				// Stage 0 runs once, after joining, and gives the world 60 ticks to settle.
				// endSize re-enters at stage 1 for each later size.
				case 0 -> { stage = 1; wait = 60; }
				case 1 -> {
					GLFW.glfwSetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
					mc.m_91268_().m_166447_(SIZES[size][0], SIZES[size][1]);
					stage = 2;
					wait = 20;
				}
				case 2 -> {
					GuideBoardData.Board board = GuideBoardData.get();
					if (board == null) { invalid = true; finish(mc, "BOARD_NULL"); return; }
					log("SIZE " + label() + " framebuffer=" + mc.m_91268_().m_85441_()
							+ "x" + mc.m_91268_().m_85442_() + " gui=" + mc.m_91268_().m_85445_()
							+ "x" + mc.m_91268_().m_85446_()
							+ " guiScale=" + mc.m_91268_().m_85449_()
							+ " lists=" + board.lists().size());
					mc.m_91300_().m_94919_();
					mc.m_91152_(new GuideBoardScreen(null, board));
					buildSteps(board);
					step = 0;
					stage = 3;
					wait = 20;
				}
				case 3 -> {
					// All steps for this size are done, so check Escape handling and move on.
					if (step >= STEPS.size()) { endSize(mc); return; }
					if (!(mc.f_91080_ instanceof GuideBoardScreen screen)) {
						invalid = true;
						finish(mc, "SCREEN_LOST step=" + step + " screen=" + mc.f_91080_);
						return;
					}
					mc.m_91300_().m_94919_();
					// step advances before the action runs, so failure logs report the next index.
					Step s = STEPS.get(step++);
					s.action().accept(screen);
					pendingShot = s.shot();
					wait = 12;
				}
				default -> {}
			}
		} catch (Exception ex) {
			invalid = true;
			JujutsucraftaddonMod.LOGGER.error("Guide capture failed", ex);
			finish(mc, "EXCEPTION " + ex);
		}
	}

	private static void endSize(Minecraft mc) {
		if (mc.f_91080_ instanceof GuideBoardScreen screen) {
			screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			boolean first = mc.f_91080_ == screen;
			screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			log("ESC " + label() + " firstKeepsBoard=" + first + " secondClosesBoard=" + (mc.f_91080_ == null));
			invalid |= !first || mc.f_91080_ != null;
		}
		if (++size >= SIZES.length) finish(mc, "DONE");
		else { stage = 1; wait = 10; }
	}

	/**
	 * Steps run in order on the same live screen, and each one starts from the state the previous
	 * one left. Step 03 first scrolls 80 notches back to undo step 02.
	 */
	private static void buildSteps(GuideBoardData.Board board) {
		STEPS.clear();
		int lists = board.lists().size();
		int common = indexOf(board, "common"), admin = indexOf(board, "admin");
		STEPS.add(new Step("01_board_start", s -> {}));
		STEPS.add(new Step("02_board_right", s -> wheel(s, freeX(), freeY(), -1, 80)));
		STEPS.add(new Step("03_common_list_scrolled", s -> {
			wheel(s, freeX(), freeY(), 1, 80);
			int right = LIST_GAP + common * LIST_STEP + LIST_W + LIST_GAP;
			// Ceiling of the overshoot over 40-unit notches. With refW 960 and common at index 7:
			// right = 6 + 994 + 136 + 6 = 1142, and (1142 - 960 + 39) / 40 = 5 notches.
			int notches = Math.max(0, (right - refW() + 39) / 40);
			wheel(s, freeX(), freeY(), -1, notches);
			// Subtracts the scroll actually applied, capped at the maximum scroll. With 8 lists
			// that cap is 6 + 1136 - 960 = 182, so x = 6 + 994 - 182 + 68 = 886.
			int x = LIST_GAP + common * LIST_STEP
					- Math.min(notches * 40, Math.max(0, LIST_GAP + lists * LIST_STEP - refW()))
					+ CARD_X;
			wheel(s, x, refH() / 2, -1, 12);
		}));
		STEPS.add(new Step("04_detail_banner_start", s -> {
			wheel(s, freeX(), freeY(), 1, 80);
			click(s, CARD_X + 6, CARD_TOP + 36);
		}));
		STEPS.add(new Step("05_detail_admin_commands_top", s -> {
			// Escape leaves the detail opened in step 04, and the full scroll puts the board at
			// maximum scroll, which listX assumes.
			s.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
			wheel(s, freeX(), freeY(), -1, 80);
			int listX = LIST_GAP + admin * LIST_STEP
					- Math.max(0, LIST_GAP + lists * LIST_STEP - refW());
			click(s, listX + CARD_X, 130);
		}));
		STEPS.add(new Step("06_detail_admin_commands_scrolled", s -> wheel(s, refW() / 2, refH() / 2, -1, 15)));
		STEPS.add(new Step("07_detail_admin_commands_end", s -> wheel(s, refW() / 2, refH() / 2, -1, 400)));
	}

	/**
	 * A missing key throws; tick catches it and finishes with EXCEPTION.
	 */
	private static int indexOf(GuideBoardData.Board board, String key) {
		for (int i = 0; i < board.lists().size(); i++)
			if (board.lists().get(i).key().equals(key)) return i;
		throw new IllegalStateException("Guide list missing: " + key);
	}

	/**
	 * Half the window size, floored at 1 so guiScale never divides by zero.
	 */
	private static int refW() { return Math.max(1, Minecraft.m_91087_().m_91268_().m_85443_() / 2); }
	private static int refH() { return Math.max(1, Minecraft.m_91087_().m_91268_().m_85444_() / 2); }
	private static double guiScale(GuideBoardScreen s) { return s.f_96543_ / (double) refW(); }
	private static int freeX() { return refW() / 2; }
	private static int freeY() { return refH() - 11; }

	/**
	 * Sends count wheel events at the reference point scaled into screen units, calling
	 * finishScrolling before each one.
	 */
	private static void wheel(GuideBoardScreen s, int x, int y, double delta, int count) {
		for (int i = 0; i < count; i++) {
			s.finishScrolling();
			s.m_6050_(x * guiScale(s), y * guiScale(s), delta);
		}
	}

	/**
	 * Left-button press and release at the same scaled point.
	 */
	private static void click(GuideBoardScreen s, int x, int y) {
		s.m_6375_(x * guiScale(s), y * guiScale(s), 0);
		s.m_6348_(x * guiScale(s), y * guiScale(s), 0);
	}

	private static String label() { return SIZES[size][0] + "x" + SIZES[size][1]; }

	/**
	 * Lowest priority so the capture runs after other render-tick handlers at END.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void frame(TickEvent.RenderTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END || pendingShot == null || wait > 0 || output == null) return;
		Minecraft mc = Minecraft.m_91087_();
		String name = label() + "_" + pendingShot + ".png";
		// Cleared before capturing, so a failed capture is logged once and not retried.
		pendingShot = null;
		try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
			// A size mismatch marks the run invalid, but the PNG is still written.
			boolean sizeOk = image.m_84982_() == SIZES[size][0] && image.m_85084_() == SIZES[size][1];
			invalid |= !sizeOk;
			image.m_85066_(output.resolve(name));
			shots++;
			log("PNG " + name + " " + image.m_84982_() + "x" + image.m_85084_()
					+ " sizeOk=" + sizeOk
					+ " screen=" + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getSimpleName()));
		} catch (Exception ex) {
			invalid = true;
			log("PNG_ERROR " + name + " " + ex);
		}
	}

	/**
	 * Writes to the logger and appends to GuideCapture.log. A failed file write is only logged, so
	 * the capture run continues.
	 */
	private static synchronized void log(String line) {
		JujutsucraftaddonMod.LOGGER.info("GUIDE {}", line);
		try {
			Files.writeString(output.resolve("GuideCapture.log"), line + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ex) {
			JujutsucraftaddonMod.LOGGER.error("Guide capture log write failed", ex);
		}
	}

	/**
	 * Stage 9 makes finish run only once, and tick ignores every later event.
	 */
	private static void finish(Minecraft mc, String result) {
		if (stage == 9) return;
		stage = 9;
		log("GUIDE RESULT " + result + " pngs=" + shots + " invalid=" + invalid + " world=" + WORLD);
		mc.m_91395_();
	}
}

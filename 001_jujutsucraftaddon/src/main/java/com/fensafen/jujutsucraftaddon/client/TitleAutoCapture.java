/*
 * Drives a scripted walkthrough of the title menu on the client and saves screenshots; it runs
 * only when the jjkur.autocapture system property equals "wood:title". The client-tick handler
 * advances a state machine held in `stage`: 0 waits for the title screen, 1 resizes the window, 2
 * applies the GUI scale, 3 runs a step's action and 4 queues that step's shot, while 9 is
 * terminal. `wait` counts down ticks between moves. The render-tick handler takes the queued
 * screenshot once `wait` reaches zero and accumulates TitleScene frame timings. The step list is
 * replayed once per SIZES row, and finish writes a summary line.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.title.TitleScene;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class TitleAutoCapture {
   /**
    * Read once when the class loads, so setting the property later has no effect; an absent
    * property becomes "", which never matches.
    */
   private static final boolean ENABLED = "wood:title"
      .equals(System.getProperty("jjkur.autocapture", ""));
   /**
    * Each row holds width, height and GUI scale. label() drops the scale suffix when it is 2, so
    * the rows are named "1920x1080", "1152x648" and "1920x1080s4".
    */
   private static final int[][] SIZES = new int[][]{{1920, 1080, 2}, {1152, 648, 2}, {1920, 1080, 4}};
   /**
    * Filled once by build() on the first enabled tick, then replayed unchanged for every size.
    */
   private static final List<TitleAutoCapture.Step> STEPS = new ArrayList<>();
   private static long started;
   private static int stage;
   /**
    * Ticks left before tick moves on; frame also refuses to capture while this is above zero.
    */
   private static int wait;
   private static int size;
   private static int step;
   private static int shots;
   /**
    * Sticky for the whole run and reported in the summary. Only the timeout and uncaught
    * exceptions end the run early; a failed click, scale mismatch or wrong image size just sets
    * it.
    */
   private static boolean invalid;
   /**
    * Hand-off from tick to frame: tick sets a name and frame clears it after capturing. While it
    * is non-null tick does nothing, so each queued shot is taken before the next step runs.
    */
   private static String pendingShot;
   private static Path output;
   /**
    * Sum of TitleScene.lastSceneNanos over frames rendered from stage 3 onward; finish divides it
    * by sceneCount.
    */
   private static long sceneNanos;
   private static long sceneCount;
   /**
    * Starts at MAX_VALUE so the first sample replaces it; with no shots taken the summary reports
    * MAX_VALUE.
    */
   private static int fpsMin = Integer.MAX_VALUE;
   private static int fpsSum;
   private static int fpsCount;

   private TitleAutoCapture() {
   }

   /**
    * A null shot means the step takes no screenshot; a non-null act runs first, then `ticks` ticks
    * pass before the shot is queued.
    */
   private static void add(String shot, int ticks, Consumer<Minecraft> act) {
      STEPS.add(new TitleAutoCapture.Step(shot, ticks, act));
   }

   /**
    * For example, series("idle", 24, 3) adds idle_000 through idle_023, three ticks apart, with no
    * action.
    */
   private static void series(String prefix, int count, int ticks) {
      for (int i = 0; i < count; i++) {
         add(String.format("%s_%03d", prefix, i), ticks, null);
      }
   }

   /**
    * Order matters because each action expects the screen left by the step before it:
    * "gui.proceed" only exists after the multiplayer click. Escapes return to the title before the
    * next menu button is clicked. The final escape leaves the mods screen, so the end-of-list
    * check can find a TitleScreen.
    */
   private static void build() {
      add("idle_a", 40, null);
      series("idle", 24, 3);
      add("single_000a", 1, mc -> click(mc, "menu.singleplayer"));
      series("single_a", 16, 3);
      series("single_b", 44, 4);
      add("create_world", 8, mc -> click(mc, "selectWorld.create"));
      add("single_list", 8, TitleAutoCapture::escape);
      add("single_esc", 3, TitleAutoCapture::escape);
      add("back1_a", 3, null);
      add("back1_b", 12, null);
      // Clears f_92083_ for one tick before the multiplayer click, with no screenshot.
      add(null, 1, mc -> mc.f_91066_.f_92083_ = false);
      add("multi_safety", 6, mc -> click(mc, "menu.multiplayer"));
      add("multi_join", 3, mc -> click(mc, "gui.proceed"));
      series("multi_a", 30, 4);
      series("multi_b", 12, 12);
      add("multi_esc", 3, TitleAutoCapture::escape);
      add("back2_a", 3, null);
      add("back2_b", 12, null);
      add("eye_000a", 1, mc -> click(mc, "menu.options"));
      series("eye_a", 26, 2);
      series("eye_b", 16, 8);
      // Fires only the Forge pre-click event at 95% of the screen width and half its height,
      // without a real click, then waits 40 ticks.
      add("eye_turn", 40, mc -> pressEvent(mc, mc.f_91080_, mc.f_91080_.f_96543_ * 0.95, mc.f_91080_.f_96544_ * 0.5));
      add("eye_sub", 10, mc -> click(mc, "options.video"));
      add(null, 4, TitleAutoCapture::escape);
      add("eye_esc", 3, TitleAutoCapture::escape);
      add("back3_a", 3, null);
      add("back3_b", 16, null);
      add("mods", 12, mc -> click(mc, "fml.menu.mods"));
      add(null, 8, TitleAutoCapture::escape);
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      // Only the END phase does work, and stage 9 stops everything.
      if (ENABLED && event.phase == TickEvent.Phase.END && stage != 9) {
         Minecraft mc = Minecraft.m_91087_();
         try {
            // The first enabled tick is setup only. It builds the script, mutes master volume,
            // changes and saves options, writes fake saves, then returns, so stage 0 starts on the
            // next tick.
            if (started == 0L) {
               started = System.currentTimeMillis();
               build();
               mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);
               mc.f_91066_.f_92126_ = false;
               mc.f_91066_.f_263744_ = false;
               mc.f_91066_.m_231817_().m_231514_(false);
               mc.f_91066_.m_92169_();
               fakeSaves(mc);
               // This must be set before the first log call, because log resolves its file inside
               // output.
               output = Path.of(System.getProperty("jjkur.menu.output", "build/MenuCapture/Capture")).toAbsolutePath();
               Files.createDirectories(output);
               log(
                  "START hidden="
                     + (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE)
                     + " master="
                     + mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_()
               );
               return;
            }

            // 600000 ms is ten minutes of wall-clock time since setup.
            if (System.currentTimeMillis() - started > 600000L) {
               invalid = true;
               finish(mc, "TIMEOUT stage=" + stage + " size=" + size + " step=" + step);
               return;
            }

            if (wait > 0) {
               wait--;
               return;
            }

            // A shot is still queued for frame to take.
            if (pendingShot != null) {
               return;
            }

            switch (stage) {
               case 0:
                  // Stays in stage 0 while m_91265_ returns non-null.
                  if (mc.m_91265_() != null) {
                     return;
                  }

                  // Replaces any other screen with a fresh TitleScreen, then waits 40 ticks.
                  if (!(mc.f_91080_ instanceof TitleScreen)) {
                     log("ERSTE SEITE " + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getName()));
                     mc.m_91152_(new TitleScreen());
                  }

                  stage = 1;
                  wait = 40;
                  break;
               case 1:
                  // Removes the window decoration and applies the row's size; the 5-tick wait lets
                  // the resize settle before the scale is set.
                  GLFW.glfwSetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
                  mc.m_91268_().m_166447_(SIZES[size][0], SIZES[size][1]);
                  stage = 2;
                  wait = 5;
                  break;
               case 2:
                  // After m_5741_ the window's reported scale is compared with the request; a
                  // mismatch is logged and marked invalid, but the run continues.
                  mc.f_91066_.m_231928_().m_231514_(SIZES[size][2]);
                  mc.m_5741_();
                  if (mc.m_91268_().m_85449_() != SIZES[size][2]) {
                     invalid = true;
                     log("SKALA FALSCH " + mc.m_91268_().m_85449_() + " statt " + SIZES[size][2]);
                  }

                  step = 0;
                  stage = 3;
                  wait = 20;
                  log("SIZE " + label());
                  break;
               case 3:
                  // The last step for this size has run: return to the title if needed and move to
                  // the next row, finishing with DONE after the third.
                  if (step >= STEPS.size()) {
                     if (!(mc.f_91080_ instanceof TitleScreen)) {
                        invalid = true;
                        log("ENDE NICHT AUF TITEL " + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getName()));
                        mc.m_91152_(new TitleScreen());
                     }

                     if (++size >= SIZES.length) {
                        finish(mc, "DONE");
                        return;
                     }

                     stage = 1;
                     wait = 10;
                     break;
                  }

                  TitleAutoCapture.Step s = STEPS.get(step);
                  // Action errors are caught per step, so the script goes on; the step still waits
                  // and its shot is still taken.
                  if (s.act != null) {
                     try {
                        s.act.accept(mc);
                     } catch (RuntimeException ex) {
                        invalid = true;
                        log("ACT_ERROR step=" + step + " shot=" + s.shot + " " + ex);
                        JujutsucraftaddonMod.LOGGER.error("Title capture step failed", ex);
                     }
                  }

                  // The wait comes after the action, so the shot shows the screen s.ticks ticks
                  // after the action ran.
                  wait = s.ticks;
                  stage = 4;
                  break;
               case 4:
                  // A null shot leaves pendingShot null, so nothing is captured and the next step
                  // follows.
                  pendingShot = STEPS.get(step).shot;
                  step++;
                  stage = 3;
            }
         } catch (Exception ex) {
            // Any other failure, including I/O during setup, ends the run.
            invalid = true;
            JujutsucraftaddonMod.LOGGER.error("Title capture failed", ex);
            finish(mc, "EXCEPTION " + ex);
         }
      }
   }

   /**
    * Writes a level.dat into saves/TitleTest1 to TitleTest3 so the world list has entries.
    * Existing folders are reused and their level.dat is overwritten.
    */
   private static void fakeSaves(Minecraft mc) throws IOException {
      for (int i = 1; i <= 3; i++) {
         Path dir = mc.f_91069_.toPath().resolve("saves").resolve("TitleTest" + i);
         Files.createDirectories(dir);
         CompoundTag data = new CompoundTag();
         data.m_128359_("LevelName", "Test World " + i);
         data.m_128405_("DataVersion", 3465);
         data.m_128405_("version", 19133);
         // i hours before now (i * 3600000 ms), so the three worlds always sort in the same order.
         data.m_128356_("LastPlayed", System.currentTimeMillis() - i * 3600000L);
         data.m_128405_("GameType", 0);
         CompoundTag version = new CompoundTag();
         version.m_128405_("Id", 3465);
         version.m_128359_("Name", "1.20.1");
         version.m_128359_("Series", "main");
         version.m_128344_("Snapshot", (byte)0);
         data.m_128365_("Version", version);
         CompoundTag root = new CompoundTag();
         root.m_128365_("Data", data);
         NbtIo.m_128944_(root, dir.resolve("level.dat").toFile());
      }
   }

   /**
    * Does nothing when no screen is open; the log records the screen before and after.
    */
   private static void escape(Minecraft mc) {
      if (mc.f_91080_ != null) {
         String from = mc.f_91080_.getClass().getSimpleName();
         // Escape goes straight to the open screen.
         mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
         log("ESC from " + from + " -> " + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getSimpleName()));
      }
   }

   /**
    * Returns the first Button with f_93624_ set whose message is translatable with exactly this
    * key. Literal-text buttons never match, and null means none was found.
    */
   private static AbstractWidget find(Screen screen, String key) {
      for (GuiEventListener child : screen.m_6702_()) {
         if (child instanceof Button b && b.f_93624_ && b.m_6035_().m_214077_() instanceof TranslatableContents tc && tc.m_237508_().equals(key)) {
            return b;
         }
      }

      return null;
   }

   /**
    * A missing screen or button marks the run invalid and skips the click. Otherwise the widget
    * centre is taken in GUI units and the mouse handler fields get centre times scale: a centre of
    * 100,50 at scale 2 gives 200,100. The Forge pre event, m_6375_ and m_6348_ then receive the
    * unscaled centre.
    */
   private static void click(Minecraft mc, String key) {
      Screen screen = mc.f_91080_;
      AbstractWidget target = screen == null ? null : find(screen, key);
      if (target == null) {
         invalid = true;
         log("CLICK " + key + " MISSING screen=" + (screen == null ? "null" : screen.getClass().getSimpleName()));
      } else {
         double cx = target.m_252754_() + target.m_5711_() / 2.0;
         double cy = target.m_252907_() + target.m_93694_() / 2.0;
         double s = mc.m_91268_().m_85449_();
         // These private fields are set by name through reflection.
         ObfuscationReflectionHelper.setPrivateValue(MouseHandler.class, mc.f_91067_, cx * s, "f_91507_");
         ObfuscationReflectionHelper.setPrivateValue(MouseHandler.class, mc.f_91067_, cy * s, "f_91508_");
         pressEvent(mc, screen, cx, cy);
         boolean ok = screen.m_6375_(cx, cy, 0);
         screen.m_6348_(cx, cy, 0);
         log(
            "CLICK "
               + key
               + " @"
               + target.m_252754_()
               + ","
               + target.m_252907_()
               + " ok="
               + ok
               + " -> "
               + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getSimpleName())
               + " state="
               + TitleScene.state()
         );
      }
   }

   private static void pressEvent(Minecraft mc, Screen screen, double x, double y) {
      ForgeHooksClient.onScreenMouseClickedPre(screen, x, y, 0);
   }

   private static String label() {
      return SIZES[size][0] + "x" + SIZES[size][1] + (SIZES[size][2] == 2 ? "" : "s" + SIZES[size][2]);
   }

   /**
    * LOWEST priority puts it after higher-priority subscribers of the same event.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void frame(TickEvent.RenderTickEvent event) {
      if (ENABLED && event.phase == TickEvent.Phase.END && output != null) {
         Minecraft mc = Minecraft.m_91087_();
         // Timing is collected from stage 3 on, so setup and resizing frames are not counted.
         if (stage >= 3 && stage != 9) {
            sceneNanos += TitleScene.lastSceneNanos;
            sceneCount++;
         }

         // pendingShot is cleared before the capture, so a failed capture is not retried and tick
         // can move on.
         if (pendingShot != null && wait <= 0) {
            String name = label() + "_" + pendingShot + ".png";
            pendingShot = null;
            int fps = mc.m_260875_();
            fpsMin = Math.min(fpsMin, fps);
            fpsSum += fps;
            fpsCount++;

            // A size mismatch marks the run invalid, but the file is still written;
            // try-with-resources closes the image.
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
               boolean sizeOk = image.m_84982_() == SIZES[size][0] && image.m_85084_() == SIZES[size][1];
               invalid |= !sizeOk;
               image.m_85066_(output.resolve(name));
               shots++;
               log(
                  "PNG "
                     + name
                     + " sizeOk="
                     + sizeOk
                     + " screen="
                     + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getSimpleName())
                     + " state="
                     + TitleScene.state()
                     + " fps="
                     + fps
                     + " gui="
                     + mc.m_91268_().m_85445_()
                     + "x"
                     + mc.m_91268_().m_85446_()
               );
            } catch (Exception ex) {
               invalid = true;
               log("PNG_ERROR " + name + " " + ex);
            }
         }
      }
   }

   /**
    * Each line goes to the mod logger and is appended to TitleCapture.log in output. A failed file
    * write is only logged.
    */
   private static synchronized void log(String line) {
      JujutsucraftaddonMod.LOGGER.info("TITLECAP {}", line);

      try {
         Files.writeString(
            output.resolve("TitleCapture.log"),
            line + System.lineSeparator(),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND
         );
      } catch (Exception ex) {
         JujutsucraftaddonMod.LOGGER.error("Title capture log write failed", ex);
      }
   }

   /**
    * The stage 9 check makes a second call do nothing, so a timeout or exception after DONE cannot
    * write a second summary.
    */
   private static void finish(Minecraft mc, String result) {
      // stage 9 marks a finished run
      if (stage != 9) {
         stage = 9;
         if (TitleScene.failed()) {
            invalid = true;
         }

         // Average per frame in milliseconds: for example, 3,000,000,000 ns over 1500 frames gives
         // 2.00 ms; zero frames give 0.
         double ms = sceneCount == 0L ? 0.0 : sceneNanos / 1000000.0 / sceneCount;
         log(String.format(
            "TITLE RESULT %s pngs=%d invalid=%s fpsAvg=%.1f fpsMin=%d sceneMsAvg=%.2f frames=%d",
            result,
            shots,
            invalid,
            fpsCount == 0 ? 0.0 : fpsSum / (double)fpsCount,
            fpsMin,
            ms,
            sceneCount
         ));
         mc.m_91395_();
      }
   }

   private record Step(String shot, int ticks, Consumer<Minecraft> act) {
   }
}

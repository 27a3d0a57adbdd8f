/*
 * When the jjkur.autocapture property enables it, a client tick handler drives a scripted test of
 * copied and owned techniques on the integrated server and logs what it sees to a file. On the
 * first tick it creates a survival world. After that, each tick advances a stage machine through
 * several steps: granting the Okkotsu technique, a Rika press and release probe, a domain copy
 * cycling check, then every Case in turn (prepare, settle, press, release, sample). Work on the
 * server side is queued with server.execute and finds the player again by UUID, while key presses
 * are sent as packets and also applied locally. Stage 9 is terminal and is reached through finish,
 * on completion, after a 420-second timeout or on any exception.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ExtensionTechniqueSelectionHelper;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class CopyCastAutoTest {
	/**
	 * Read once at class load; any other property value leaves every tick a no-op.
	 */
	private static final boolean ENABLED = "wood:copytest".equals(System.getProperty("jjkur.autocapture", ""));
	/**
	 * The launch time in milliseconds gives each run a new world name.
	 */
	private static final String WORLD = "CopyTest_" + System.currentTimeMillis();
	/**
	 * Each Case holds a name, a technique (5 takes the copy path, 2 becomes Gojo, anything else
	 * Sukuna in prepare), the slot passed to selectSlot, and how many ticks to hold before
	 * release. For example, copy_red_hold releases on tick 40 with 40 * 50 = 2000 ms.
	 */
	private static final Case[] CASES = {
			new Case("copy_red_tap", 5, 30, 2), new Case("copy_red_hold", 5, 30, 40),
			new Case("copy_blue_tap", 5, 31, 2), new Case("copy_dismantle_tap", 5, 32, 2),
			new Case("copy_cleave_tap", 5, 33, 2),
			new Case("owner_red_tap", 2, 7, 2), new Case("owner_red_hold", 2, 7, 40),
			new Case("owner_blue_tap", 2, 6, 2), new Case("owner_dismantle_tap", 1, 5, 2),
			new Case("owner_cleave_tap", 1, 6, 2)
	};

	/**
	 * Zero means the first enabled tick has not run yet.
	 */
	private static long started;
	/**
	 * Stages run in the order 0, 1, 11, 12, 13, then 2, 30, 3, 4 for each case, with 9 as the
	 * terminal stage.
	 */
	private static int stage;
	/**
	 * Number of whole ticks still to skip before the stage logic runs again.
	 */
	private static int wait;
	private static int index;
	/**
	 * A per-stage tick counter that stages 12, 30 and 4 reset and advance.
	 */
	private static int caseTick;
	/**
	 * Set on the first tick; log resolves its file against it.
	 */
	private static Path output;

	private CopyCastAutoTest() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Acting only in the END phase gives one step per client tick.
		if (!ENABLED || event.phase != TickEvent.Phase.END || stage == 9)
			return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			// The first tick mutes audio, adjusts options, creates the output folder and requests
			// the world, then returns so the later stages wait for the world to load.
			if (started == 0L) {
				started = System.currentTimeMillis();
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.f_91066_.f_92126_ = false;
				mc.m_91301_().m_120588_(TutorialSteps.NONE);
				mc.f_91066_.m_92169_();
				output = Path.of(System.getProperty("jjkur.menu.output", "build/MenuCapture/Capture")).toAbsolutePath();
				Files.createDirectories(output);
				LevelSettings settings = new LevelSettings("Copy Test", GameType.SURVIVAL, false,
						Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.f_244649_);
				// A fixed seed (4804) keeps runs comparable.
				mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4804L, false, false),
						access -> access.m_175515_(Registries.f_256729_)
								.m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
				return;
			}
			// 420000 ms is 7 minutes counted from the first tick, so the time spent loading the
			// world also counts.
			if (System.currentTimeMillis() - started > 420_000L) {
				finish(mc, "TIMEOUT stage=" + stage + " index=" + index);
				return;
			}
			// Stages wait until both the level and the player exist.
			if (mc.f_91073_ == null || mc.f_91074_ == null)
				return;
			// A pending wait uses up the whole tick.
			if (wait > 0) {
				wait--;
				return;
			}
			MinecraftServer server = mc.m_91092_();
			UUID id = mc.f_91074_.m_20148_();
			switch (stage) {
			case 0 -> { stage = 1; wait = 60; }
			case 1 -> {
				// Runs on the server thread and looks the player up by UUID, because the client
				// player is a separate object.
				server.execute(() -> {
					ServerPlayer sp = server.m_6846_().m_11259_(id);
					if (sp == null)
						return;
					// Permission level 4 lets the commands below run.
					CommandSourceStack src = sp.m_20203_().m_81325_(4).m_81324_();
					String name = sp.m_36316_().getName();
					server.m_129892_().m_230957_(src, "jjkuCT Okkotsu " + name);
					server.m_129892_().m_230957_(src,
							"advancement grant " + name + " only jujutsucraft:skill_rika_control");
					sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerCursePower = 5000.0D;
						cap.syncPlayerVariables(sp);
					});
					ExtensionTechniqueSelectionHelper.selectSlot(sp, 10.0D);
				});
				// Stage 11 runs after 40 idle ticks.
				stage = 11; wait = 40;
			}
			case 11 -> {
				log("RIKA select=" + select(mc.f_91074_) + " name=" + selectName(mc.f_91074_));
				// Sending the packet and also calling pressAction updates the server and the
				// client alike; (0, 0) is the press and (1, ms) is the release.
				JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(0, 0));
				KeyStartTechniqueMessage.pressAction(mc.f_91074_, 0, 0);
				stage = 12; caseTick = 0;
			}
			case 12 -> {
				caseTick++;
				// Releases after 20 ticks with 1000 ms, which is 20 * 50.
				if (caseTick == 20) {
					JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(1, 1000));
					KeyStartTechniqueMessage.pressAction(mc.f_91074_, 1, 1000);
				}
				if (caseTick % 5 == 0) {
					// Copied into a local so the lambda logs the tick at which it was queued.
					int t = caseTick;
					server.execute(() -> {
						ServerPlayer sr = server.m_6846_().m_11259_(id);
						if (sr != null)
							log("RIKA t=" + t + " owned=" + YutaRingHelper.hasOwnedRika(sr) + " " + state(sr)
									+ " cnt2=" + sr.getPersistentData().m_128459_("cnt2"));
					});
				}
				// Ends the probe after 70 ticks.
				if (caseTick >= 70)
					stage = 13;
			}
			case 13 -> {
				server.execute(() -> {
					ServerPlayer sp0 = server.m_6846_().m_11259_(id);
					log("RIKA real out=" + (sp0 != null && YutaRingHelper.hasOwnedRika(sp0))
							+ " located=" + (sp0 != null && LocateRikaProcedure.execute(sp0.m_9236_(), sp0)));
				});
				// Queued after the logging task, so on the server's queue it runs after that task.
				server.execute(() -> domainTest(server, id));
				stage = 2; wait = 40;
			}
			case 2 -> {
				// Once every case has run, the run finishes with DONE.
				if (index >= CASES.length) {
					finish(mc, "DONE");
					return;
				}
				Case c = CASES[index];
				server.execute(() -> prepare(server, id, c));
				caseTick = 0;
				stage = 30;
			}
			case 30 -> {
				// Give the prepared selection 30 ticks to settle before pressing.
				caseTick++;
				// Logs ticks 1-3 and every tenth tick, comparing the client and server selection
				// and the bar slots.
				ServerPlayer sw = server.m_6846_().m_11259_(id);
				if (sw != null && (caseTick <= 3 || caseTick % 10 == 0))
					log("WAIT t=" + caseTick + " C select=" + select(mc.f_91074_) + " " + selectName(mc.f_91074_)
							+ " | S select=" + select(sw) + " " + selectName(sw)
							+ " bar=" + Arrays.toString(YutaCopyStorage.barSlots(sw)));
				if (caseTick >= 30) { caseTick = 0; stage = 3; }
			}
			case 3 -> {
				Case c = CASES[index];
				log("=== " + c.name() + " select=" + select(mc.f_91074_) + " name=" + selectName(mc.f_91074_));
				JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(0, 0));
				KeyStartTechniqueMessage.pressAction(mc.f_91074_, 0, 0);
				// caseTick is already 0, because stage 30 reset it.
				stage = 4;
			}
			case 4 -> {
				Case c = CASES[index];
				caseTick++;
				// The release comes when caseTick equals hold, and the duration is reported as
				// hold * 50 ms; a tap with hold 2 releases on tick 2 with 100 ms.
				if (caseTick == c.hold()) {
					JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyStartTechniqueMessage(1, c.hold() * 50));
					KeyStartTechniqueMessage.pressAction(mc.f_91074_, 1, c.hold() * 50);
					log("RELEASE t=" + caseTick);
				}
				// Samples densely for ticks 1-6, then every fifth tick.
				if (caseTick <= 6 || caseTick % 5 == 0)
					sample(mc, server, id);
				// The case ends hold + 60 ticks after the press: 62 ticks for a tap, 100 for a
				// 40-tick hold.
				if (caseTick >= c.hold() + 60) {
					index++;
					stage = 2;
				}
			}
			default -> {
			}
			}
		} catch (Exception ex) {
			// Any exception ends the run, with its text as the result.
			JujutsucraftaddonMod.LOGGER.error("Copy test failed", ex);
			finish(mc, "EXCEPTION " + ex);
		}
	}

	/**
	 * Returns -1 when the player has no variables capability.
	 */
	private static double select(Player p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.PlayerSelectCurseTechnique).orElse(-1.0D);
	}

	private static String selectName(Player p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.PlayerSelectCurseTechniqueName).orElse("?");
	}

	private static void sample(Minecraft mc, MinecraftServer server, UUID id) {
		ServerPlayer sp = server.m_6846_().m_11259_(id);
		if (sp == null)
			return;
		// Puts the client and server views of the same tick side by side.
		log(String.format(Locale.ROOT, "t=%d | C %s | S %s", caseTick, state(mc.f_91074_), state(sp)));
	}

	/**
	 * Missing NBT keys read as 0 or false; cd is "-" when there is no cooldown effect.
	 */
	private static String state(Player p) {
		CompoundTag d = p.getPersistentData();
		double ce = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.PlayerCursePower).orElse(-1.0D);
		return String.format(Locale.ROOT,
				"skill=%.0f eff=%s pz=%s c1=%.0f c6=%.1f ce=%.0f cd=%s pos=%.1f,%.1f,%.1f",
				d.m_128459_("skill"),
				p.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
				d.m_128471_("PRESS_Z"), d.m_128459_("cnt1"), d.m_128459_("cnt6"), ce,
				p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
						? String.valueOf(p.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_()) : "-",
				p.m_20185_(), p.m_20186_(), p.m_20189_());
	}

	private static void prepare(MinecraftServer server, UUID id, Case c) {
		ServerPlayer sp = server.m_6846_().m_11259_(id);
		if (sp == null)
			return;
		// Clears effects and the skill tag so the state of one case does not carry into the next.
		sp.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		sp.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		sp.getPersistentData().m_128347_("skill", 0.0D);
		// Only owner cases switch technique by command; 2 maps to Gojo and every other value to
		// Sukuna.
		if (c.ct() != 5) {
			server.m_129892_().m_230957_(sp.m_20203_().m_81325_(4).m_81324_(),
					"advancement grant " + sp.m_36316_().getName() + " everything");
			String ctName = c.ct() == 2 ? "Gojo" : "Sukuna";
			server.m_129892_().m_230957_(
					sp.m_20203_().m_81325_(4).m_81324_(),
					"jjkuCT " + ctName + " " + sp.m_36316_().getName());
		}
		sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.PlayerCursePower = 5000.0D;
			cap.syncPlayerVariables(sp);
		});
		if (c.ct() == 5) {
			ensureRikaAndCopies(sp);
			log("PREP rika=" + YutaRingHelper.hasOwnedRika(sp) + " bar="
					+ Arrays.toString(YutaCopyStorage.barSlots(sp)));
		}
		if (c.ct() == 5) {
			JujutsucraftModVariables.PlayerVariables v = sp.getCapability(
					JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			// Logs the technique fields and whether the copy for the case's slot is empty.
			log("PREP ct1=" + v.PlayerCurseTechnique + " ct2=" + v.PlayerCurseTechnique2
					+ " second=" + v.SecondTechnique + " noChange=" + v.noChangeTechnique
					+ " copyEmpty=" + YutaCopyStorage.copyForBarSlot(sp, c.slot()).m_41619_());
		}
		// Only the cases with slot 30 (copy_red_tap and copy_red_hold) go through R cycling.
		if (c.ct() == 5 && c.slot() == 30) {
			// Start from slot 4 and press R until a bar slot is selected.
			ExtensionTechniqueSelectionHelper.selectSlot(sp, 4.0D);
			// At most six R presses, stopping as soon as a bar slot is selected.
			for (int i = 0; i < 6 && !YutaCopyStorage.isBarSlot(select(sp)); i++) {
				KeyChangeTechniqueOnKeyPressedProcedure.execute(
						sp.m_9236_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp);
				log("PREP R -> select=" + select(sp) + " " + selectName(sp));
			}
		}
		// The final selection is applied in every case, including after the R cycling above.
		ExtensionTechniqueSelectionHelper.selectSlot(sp, c.slot());
		log("PREP after selectSlot(" + c.slot() + ") select=" + select(sp) + " " + selectName(sp));
	}

	/**
	 * Builds a copied technique item carrying the skill id, the COOLDOWN_TICKS value and a display
	 * name in its tag.
	 */
	private static ItemStack copy(double skill, double cost, String name) {
		ItemStack stack = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
		stack.m_41784_().m_128347_("skill", skill);
		stack.m_41784_().m_128347_("COOLDOWN_TICKS", cost);
		stack.m_41784_().m_128359_("jjku_copy_name", name);
		return stack;
	}

	private static void ensureRikaAndCopies(ServerPlayer sp) {
		if (!YutaRingHelper.hasRing(sp))
			YutaRingHelper.giveRing(sp);
		IItemHandler storage = YutaCopyStorage.storage(sp);
		// Copies are stored only when slot 19 is empty, so repeated calls do not store them twice.
		if (storage != null && storage.getStackInSlot(19).m_41619_()) {
			YutaCopyStorage.store(sp, copy(207, 500, "Red"));
			YutaCopyStorage.store(sp, copy(206, 200, "Blue"));
			YutaCopyStorage.store(sp, copy(105, 100, "Dismantle"));
			YutaCopyStorage.store(sp, copy(106, 200, "Cleave"));
		}
	}

	/**
	 * Lists the copy names in slots 19-22, then the name in slot 29, the domain slot.
	 */
	private static String storageText(ServerPlayer sp) {
		IItemHandler storage = YutaCopyStorage.storage(sp);
		if (storage == null)
			return "no ring";
		StringBuilder sb = new StringBuilder();
		for (int i = 19; i < 23; ++i)
			sb.append(storage.getStackInSlot(i).m_41784_().m_128461_("jjku_copy_name")).append(',');
		return sb + " domain=" + storage.getStackInSlot(29).m_41784_().m_128461_("jjku_copy_name");
	}

	private static void domainTest(MinecraftServer server, UUID id) {
		ServerPlayer sp = server.m_6846_().m_11259_(id);
		if (sp == null)
			return;
		ensureRikaAndCopies(sp);
		log("DOMAIN start " + storageText(sp) + " domainCopyEmpty="
				+ YutaCopyStorage.domainCopy(sp).m_41619_());
		// Cycle once while the domain slot is still empty.
		YutaCopyStorage.cycleDomainCopy(sp, false);
		log("DOMAIN B with empty slot " + storageText(sp) + " domainCopyEmpty="
				+ YutaCopyStorage.domainCopy(sp).m_41619_());
		// The cast requires the storage to be modifiable.
		IItemHandlerModifiable storage = (IItemHandlerModifiable) YutaCopyStorage.storage(sp);
		storage.setStackInSlot(29, copy(220, 300, "Void"));
		log("DOMAIN placed " + storageText(sp) + " domainCopy="
				+ YutaCopyStorage.domainCopy(sp).m_41784_()
						.m_128461_("jjku_copy_name") + " bar="
				+ Arrays.toString(YutaCopyStorage.barSlots(sp)));
		// Five B cycles and then five Shift+B cycles, logging the storage after each one.
		for (int i = 0; i < 5; ++i) {
			YutaCopyStorage.cycleDomainCopy(sp, false);
			log("DOMAIN B " + storageText(sp));
		}
		for (int i = 0; i < 5; ++i) {
			YutaCopyStorage.cycleDomainCopy(sp, true);
			log("DOMAIN Shift+B " + storageText(sp));
		}
		// Clear the test copy from the domain slot.
		storage.setStackInSlot(29, ItemStack.f_41583_);
		log("DOMAIN cleaned " + storageText(sp));
	}

	/**
	 * Synchronized because both client and server tasks call it; each call appends one line,
	 * creating the file if needed, and a failed write is only logged.
	 */
	private static synchronized void log(String line) {
		JujutsucraftaddonMod.LOGGER.info("COPYTEST {}", line);
		try {
			Files.writeString(output.resolve("CopyTest.log"), line + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ex) {
			JujutsucraftaddonMod.LOGGER.error("Copy test log write failed", ex);
		}
	}

	private static void finish(Minecraft mc, String result) {
		// The guard keeps only the first result, even if several paths reach finish.
		if (stage == 9)
			return;
		stage = 9;
		log("RESULT " + result);
		mc.m_91395_();
	}

	private record Case(String name, int ct, int slot, int hold) {
	}
}

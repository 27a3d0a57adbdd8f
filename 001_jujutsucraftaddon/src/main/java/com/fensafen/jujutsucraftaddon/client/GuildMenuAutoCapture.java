/*
 * Drives an unattended screenshot run of the clan menu on the client, active only when the
 * jjkur.autocapture system property holds the exact value checked in ENABLED. The client tick
 * handler walks a staged state machine: it creates a creative world, has the integrated server
 * build a sample clan through setupGuild, and waits until the client cache shows that data. Then,
 * for each entry of SIZES, it resizes the window and opens the menu on every SHOTS tab, clicking a
 * button where one is named. tick and frame share the static fields: tick sets pendingShot and
 * stalls until frame, on a later render tick, saves the framebuffer as a PNG and clears it. Each
 * step is appended to GuildCapture.log, and finish writes one result line with the PNG count and
 * whether any check failed.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanLevel;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.network.ClanClientCache;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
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

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class GuildMenuAutoCapture {
	/**
	 * Read once at class load, so setting the property later in the session has no effect; with
	 * the default empty string both handlers return at once.
	 */
	private static final boolean ENABLED = "wood:guild".equals(System.getProperty("jjkur.autocapture", ""));
	/**
	 * The millisecond suffix gives each run its own world name, which finish also logs.
	 */
	private static final String WORLD = "GuildMenu_" + System.currentTimeMillis();
	/**
	 * Each size yields one full pass over SHOTS, so a complete run writes 3 × 12 = 36 PNGs.
	 */
	private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {1152, 648}};
	/**
	 * section is the tab index handed to the menu; click is a button label to press before
	 * capture, null for none, and the empty label selects the last visible button with empty text.
	 */
	private record Shot(String name, int section, String click) {}
	private static final Shot[] SHOTS = {
			new Shot("01_home", 0, null), new Shot("02_members", 1, null), new Shot("02b_members_banned", 1, "Banned (2)"), new Shot("02c_members_rank_choice", 1, ""),
			new Shot("03_ranks", 2, null), new Shot("03b_ranks_edit", 2, "Edit"), new Shot("04_land", 3, null), new Shot("05_rules", 4, null),
			new Shot("06_diplomacy", 5, null), new Shot("07_emblem", 6, null), new Shot("08_settings", 7, null), new Shot("08b_settings_disband_confirm", 7, "Disband clan")
	};
	/**
	 * Sixty-four characters laid out as eight rows of eight, passed unchanged to
	 * ClanManager.setBanner; the CACHE log line later reports the length the client received.
	 */
	private static final String EMBLEM =
			"...aa..." +
			"..a99a.." +
			".a9229a." +
			"a922229a" +
			"a922229a" +
			".a9229a." +
			"..a99a.." +
			"...aa...";
	/**
	 * Zero until the first handled tick, which sets up options and the world; the 420 s timeout
	 * counts from here.
	 */
	private static long started;
	/**
	 * Position in the state machine: 0 to 6 are working stages, and 9 means finished and makes
	 * tick and finish do nothing more.
	 */
	private static int stage;
	/**
	 * Ticks still to skip; frame also refuses to capture while this is above zero, so the delay
	 * set by stage 6 holds back the screenshot too.
	 */
	private static int wait;
	private static int size;
	/**
	 * Index into SHOTS, not the menu tab number, which comes from the chosen Shot.
	 */
	private static int section;
	private static int shots;
	/**
	 * Failure flag that is only ever raised: by a timeout, a lost screen, a missing button, a
	 * wrong PNG size or an exception, and reported only in the result line.
	 */
	private static boolean invalid;
	private static String pendingShot;
	private static Path output;
	/**
	 * Written on the server thread by the task queued in stage 1 and read on the client thread,
	 * hence volatile.
	 */
	private static volatile String setupResult;
	private static boolean setupLogged;

	private GuildMenuAutoCapture() {}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase is handled, so each game tick advances the machine by at most one
		// step.
		if (!ENABLED || event.phase != TickEvent.Phase.END || stage == 9) return;
		Minecraft mc = Minecraft.m_91087_();
		try {
			if (started == 0L) {
				started = System.currentTimeMillis();
				mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0D);
				mc.f_91066_.f_92126_ = false;
				mc.m_91301_().m_120588_(TutorialSteps.NONE);
				mc.f_91066_.m_92169_();
				// Resolved to an absolute path and created before the first log call, since log
				// writes its file into this directory.
				output = Path.of(System.getProperty("jjkur.guild.output", "build/GuildCapture/Capture")).toAbsolutePath();
				Files.createDirectories(output);
				log("START hidden=" + (GLFW.glfwGetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE)
						+ " master=" + mc.f_91066_.m_246669_(SoundSource.MASTER).m_231551_());
				LevelSettings settings = new LevelSettings("Guild Menu Test", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
				// World creation is only requested here; the following ticks wait at the null
				// checks below until both fields tested there are set.
				mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(4802L, false, false),
						access -> access.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
				return;
			}
			// 420 000 ms is seven minutes from the first tick, so world creation counts against
			// the limit too.
			if (System.currentTimeMillis() - started > 420_000L) {
				invalid = true;
				finish(mc, "TIMEOUT stage=" + stage + " size=" + size + " section=" + section);
				return;
			}
			if (mc.f_91073_ == null || mc.f_91074_ == null) return;
			if (wait > 0) {
				wait--;
				return;
			}
			// Holds the machine until frame has saved the last requested shot.
			if (pendingShot != null) return;
			switch (stage) {
				case 0 -> {
					stage = 1;
					wait = 60;
				}
				case 1 -> {
					MinecraftServer server = mc.m_91092_();
					if (server == null) {
						invalid = true;
						finish(mc, "NO_SERVER");
						return;
					}
					UUID owner = mc.f_91074_.m_20148_();
					// setupGuild issues commands and edits clan data, so it is queued on the
					// server thread; stage 2 polls setupResult instead of blocking.
					server.execute(() -> setupResult = setupGuild(server, owner));
					stage = 2;
					wait = 10;
				}
				case 2 -> {
					if (setupResult != null && !setupLogged) {
						setupLogged = true;
						log("SETUP " + setupResult);
					}
					ClanData clan = ClanClientCache.getCurrentClan();
					// Moves on only after the server task has reported and the cache shows every
					// section the shots need: five rules, five members (owner plus four added
					// players), an ally and a ban; until then stage 2 repeats every tick.
					if (setupResult != null && clan != null
							&& clan.getRuleCount() >= 5 && !clan.getAlliedClans().isEmpty()
							&& clan.getMemberCount() >= 5 && !clan.getBannedPlayers().isEmpty()) {
						log("CACHE name=" + clan.getClanName() + " tag=" + clan.getClanTag()
								+ " level=" + clan.getClanLevel() + " xp=" + clan.getClanXp()
								+ " members=" + clan.getMemberCount() + " rules=" + clan.getRuleCount()
								+ " claims=" + clan.getClaimedChunkCount() + "/" + clan.getClaimLimit()
								+ " allies=" + clan.getAlliedClans().size()
								+ " requests=" + clan.getIncomingAllyRequests().size()
								+ " war=" + clan.getWarOpponentName()
								+ " banned=" + clan.getBannedPlayers().size()
								+ " emblem=" + clan.getBannerPattern().length());
						stage = 3;
						wait = 20;
					}
				}
				case 3 -> {
					mc.m_91152_(null);
					GLFW.glfwSetWindowAttrib(mc.m_91268_().m_85439_(), GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
					mc.m_91268_().m_166447_(SIZES[size][0], SIZES[size][1]);
					// Stage 3 runs once per entry of SIZES, so section restarts at zero for each
					// size.
					section = 0;
					stage = 4;
					wait = 20;
				}
				case 4 -> {
					// After the last shot of a size, the next size follows after ten ticks; after
					// the third, finish ends the run with DONE.
					if (section >= SHOTS.length) {
						mc.m_91152_(null);
						size++;
						if (size >= SIZES.length) finish(mc, "DONE");
						else { stage = 3; wait = 10; }
						return;
					}
					if (section == 0) {
						log("SIZE " + label() + " framebuffer="
								+ mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_()
								+ " gui=" + mc.m_91268_().m_85445_() + "x"
								+ mc.m_91268_().m_85446_()
								+ " guiScale=" + mc.m_91268_().m_85449_());
					}
					JujutsuMenuScreen.clanOnly = true;
					JujutsuMenuScreen.initialTab = SHOTS[section].section();
					mc.m_91152_(new JujutsuMenuScreen());
					stage = 5;
					wait = 30;
				}
				case 5 -> {
					// If anything replaced the menu during the 30-tick wait, the run stops rather
					// than capturing the wrong screen.
					if (!(mc.f_91080_ instanceof JujutsuMenuScreen screen)) {
						invalid = true;
						finish(mc, "SCREEN_LOST shot=" + SHOTS[section].name() + " screen=" + mc.f_91080_);
						return;
					}
					Shot shot = SHOTS[section];
					String clicked = "";
					if (shot.click() != null) {
						clicked = " click=" + click(screen, shot.click());
						// click reports a missing button as a result ending in MISSING; the run
						// continues but is marked invalid.
						invalid |= clicked.endsWith("MISSING");
					}
					log("OPEN " + label() + " " + shot.name() + " inside=" + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH + "x" + JujutsuMenuScreen.getContentHeight() + clicked);
					stage = 6;
					// After a click, 12 ticks pass before stage 6 so the screen can react; without
					// one, stage 6 runs on the next tick.
					wait = shot.click() != null ? 12 : 0;
				}
				case 6 -> {
					mc.m_91300_().m_94919_();
					mc.f_91065_.m_93076_().m_93795_(false);
					// section advances before the capture, but label() depends only on size, which
					// cannot change until frame has cleared pendingShot.
					pendingShot = SHOTS[section].name();
					section++;
					stage = 4;
					// This wait also delays frame, so each PNG is taken at least two ticks after
					// stage 6 ran.
					wait = 2;
				}
			}
		} catch (Exception ex) {
			// Any exception from a stage ends the whole run instead of retrying that stage.
			invalid = true;
			JujutsucraftaddonMod.LOGGER.error("Guild capture failed", ex);
			finish(mc, "EXCEPTION " + ex);
		}
	}

	/**
	 * Returns a one-line report of each step's outcome; early returns end it with NO_PLAYER,
	 * NO_CLAN or OTHER_CLAN_FAILED, and exceptions are appended rather than thrown, so stage 2
	 * always receives a non-null result.
	 */
	private static String setupGuild(MinecraftServer server, UUID ownerId) {
		StringBuilder sb = new StringBuilder();
		try {
			ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
			if (owner == null) return "NO_PLAYER";
			CommandSourceStack src = owner.m_20203_();
			String[] commands = {
					"clan create Tokyo High", "clan settings tag TJH", "clan settings color 138 60 220",
					"clan settings friendlyfire off",
					"clan settings rules add Respect every member of the clan.",
					"clan settings rules add No stealing from clan chests or claimed land.",
					"clan settings rules add Help your allies in a war when they ask for it.",
					"clan settings rules add Raids start every Saturday at 8 PM, bring your best gear and food for the night.",
					"clan settings rules add Ask an officer before you claim new land."
			};
			// Each command is labeled by its second word, e.g. clan create Tokyo High becomes
			// /create=…, so all settings commands share the label /settings.
			for (String c : commands) sb.append('/').append(c.split(" ")[1]).append('=')
					.append(server.m_129892_().m_230957_(src, c)).append(' ');
			ClanData clan = ClanManager.getPlayerClan(ownerId);
			if (clan == null) return sb + "NO_CLAN";
			String id = clan.getClanId();
			String[] names = {"Megumi_F", "Nobara_K", "Yuji_I", "Maki_Z"};
			UUID[] fake = new UUID[names.length];
			for (int i = 0; i < names.length; i++) {
				// Name-based UUIDs are deterministic, so these four added players get the same IDs
				// on every run.
				fake[i] = UUID.nameUUIDFromBytes(("guildcap:" + names[i]).getBytes(StandardCharsets.UTF_8));
				// && skips acceptInvite when the invite fails, so the logged value is true only if
				// both calls succeed.
				boolean in = ClanManager.invitePlayer(id, ownerId, fake[i]) && ClanManager.acceptInvite(id, fake[i], names[i]);
				sb.append(names[i]).append('=').append(in).append(' ');
			}
			sb.append("leader=").append(clan.promoteToLeader(ownerId, fake[0])).append(" officer=")
					.append(clan.setMemberRank(fake[1], "officer")).append(' ');
			sb.append("ban=")
					.append(ClanManager.banMember(id, ownerId, UUID.nameUUIDFromBytes("guildcap:Mahito_X".getBytes(StandardCharsets.UTF_8)), "Mahito_X")).append(',')
					.append(ClanManager.banMember(id, ownerId, UUID.nameUUIDFromBytes("guildcap:Jogo_V".getBytes(StandardCharsets.UTF_8)), "Jogo_V")).append(' ');
			// Grants the XP that totalXpForLevel gives for level 6 plus 180 more.
			ClanManager.grantClanXp(server, clan, ClanLevel.totalXpForLevel(6) + 180L);
			String dim = owner.m_9236_().m_46472_().m_135782_().toString();
			int cx = owner.m_146902_().f_45578_, cz = owner.m_146902_().f_45579_;
			// Eight offsets around the owner's current chunk; for each, the first letter of the
			// result's enum name is appended, so claims= is followed by eight characters in this
			// order.
			int[][] claims = {{0,0},{1,0},{-1,0},{0,1},{1,1},{0,-1},{-1,-1},{2,1}};
			sb.append("claims=");
			for (int[] o : claims) sb.append(ClanManager.claimChunk(ownerId, dim, cx + o[0], cz + o[1]).name().charAt(0));
			sb.append(" emblem=").append(ClanManager.setBanner(ownerId, EMBLEM)).append(' ');
			UUID kyotoOwner = UUID.nameUUIDFromBytes("guildcap:Gakuganji".getBytes(StandardCharsets.UTF_8));
			UUID friendOwner = UUID.nameUUIDFromBytes("guildcap:Todo".getBytes(StandardCharsets.UTF_8));
			UUID curseOwner = UUID.nameUUIDFromBytes("guildcap:Kenjaku".getBytes(StandardCharsets.UTF_8));
			ClanData kyoto = ClanManager.createClan(kyotoOwner, "Gakuganji", "Kyoto", "KYO");
			ClanData friends = ClanManager.createClan(friendOwner, "Todo", "Best Pals", "BFF");
			ClanData curses = ClanManager.createClan(curseOwner, "Kenjaku", "Curses", "SBY");
			// All three other clans must exist before the diplomacy calls below, which use their
			// IDs.
			if (kyoto == null || friends == null || curses == null) return sb + "OTHER_CLAN_FAILED";
			// One pending incoming request, one accepted ally and one war opponent.
			sb.append("request=").append(ClanManager.proposeAlliance(kyoto.getClanId(), kyotoOwner, id)).append(" ally=")
					.append(ClanManager.proposeAlliance(friends.getClanId(), friendOwner, id)
							&& ClanManager.acceptAlliance(id, ownerId, friends.getClanId())).append(" war=")
					.append(ClanManager.declareWar(server, id, ownerId, curses.getClanId()));
			ClanManager.updateSettings(clan);
			// The sync to the owner is sent after every change above, so it carries the finished
			// clan.
			ClanSyncPacket.sendToPlayer(owner);
			ClanManager.broadcastEmblems(server);
		} catch (Exception ex) {
			JujutsucraftaddonMod.LOGGER.error("Guild capture setup failed", ex);
			sb.append("EXCEPTION ").append(ex);
		}
		return sb.toString();
	}

	/**
	 * Picks a visible Button whose text equals label: the first match for a non-empty label, but
	 * the last for an empty one, since the loop breaks only on non-empty labels.
	 */
	private static String click(JujutsuMenuScreen screen, String label) {
		AbstractWidget target = null;
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof Button b && b.f_93624_ && b.m_6035_().getString().equals(label)) {
				target = b;
				if (!label.isEmpty()) break;
			}
		}
		if (target == null) return label + " MISSING";
		// Widget coordinates are multiplied by RENDER_SCALE; e.g. a button at x 100 with width 60
		// is aimed at (100 + 30) × RENDER_SCALE.
		double cx = (target.m_252754_() + target.m_5711_() / 2.0) * JujutsuMenuScreen.RENDER_SCALE;
		double cy = (target.m_252907_() + target.m_93694_() / 2.0) * JujutsuMenuScreen.RENDER_SCALE;
		// Both calls go to the screen itself, at the same point with button 0, in this order.
		screen.m_6375_(cx, cy, 0);
		screen.m_6348_(cx, cy, 0);
		return "'" + label + "'@" + target.m_252754_() + "," + target.m_252907_();
	}

	private static String label() { return SIZES[size][0] + "x" + SIZES[size][1]; }

	/**
	 * LOWEST priority runs this after other subscribers of the same render-tick event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void frame(TickEvent.RenderTickEvent event) {
		if (!ENABLED || event.phase != TickEvent.Phase.END || pendingShot == null || wait > 0 || output == null) return;
		Minecraft mc = Minecraft.m_91087_();
		String name = label() + "_" + pendingShot + ".png";
		// pendingShot is cleared before the attempt, so a failed capture is logged and skipped
		// rather than retried, and tick resumes either way.
		pendingShot = null;
		try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
			// A mismatch with the requested size only marks the run invalid; the file is still
			// written under that size's label.
			boolean sizeOk = image.m_84982_() == SIZES[size][0] && image.m_85084_() == SIZES[size][1];
			invalid |= !sizeOk;
			image.m_85066_(output.resolve(name));
			shots++;
			log("PNG " + name + " " + image.m_84982_() + "x" + image.m_85084_() + " sizeOk=" + sizeOk
					+ " screen=" + (mc.f_91080_ == null ? "null" : mc.f_91080_.getClass().getSimpleName()));
		} catch (Exception ex) {
			invalid = true;
			log("PNG_ERROR " + name + " " + ex);
		}
	}

	/**
	 * synchronized keeps each line appended whole if log is called from two threads; a failed
	 * write goes to the game log and never stops the run.
	 */
	private static synchronized void log(String line) {
		JujutsucraftaddonMod.LOGGER.info("GUILDCAP {}", line);
		try {
			Files.writeString(output.resolve("GuildCapture.log"), line + System.lineSeparator(),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ex) {
			JujutsucraftaddonMod.LOGGER.error("Guild capture log write failed", ex);
		}
	}

	/**
	 * Logs the result line at most once, then calls m_91395_ on the client.
	 */
	private static void finish(Minecraft mc, String result) {
		// Stage 9 marks the run as finished.
		if (stage == 9) return;
		stage = 9;
		log("GUILD RESULT " + result + " pngs=" + shots + " invalid=" + invalid + " world=" + WORLD);
		mc.m_91395_();
	}
}

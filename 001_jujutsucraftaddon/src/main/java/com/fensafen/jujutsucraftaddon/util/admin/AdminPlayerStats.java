/*
 * Serves an admin GUI on the server side, letting an operator view and edit the stats and
 * inventory backups of another online player. Each client packet enters through handle, which
 * wraps handleChecked. handleChecked checks permission, resolves the target by UUID, refuses
 * inventory actions for dead targets or targets in the Heian form, dispatches by action number,
 * and answers with a freshly built stats tag. Replies are sent only to the admin, as kind 0
 * (player list), 1 (stats page) or 2 (backup detail). Stats are read from two capabilities and the
 * PlayerPersisted compound, and every applied change passes through audit.
 */
package com.fensafen.jujutsucraftaddon.util.admin;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.events.HpCapEvents;
import com.fensafen.jujutsucraftaddon.events.SkillTreeBuffEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsC2SMessage;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsS2CMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.util.HeianGear;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Admin tool: view and edit a player's stats and inventory backups (server side).
 *
 * Every change is audit-logged (ADMIN category) with a before -> after value.
 */
public final class AdminPlayerStats {

	/** Persistent key of the flat admin max HP bonus. */
	public static final String HP_KEY = "jjku_admin_hp";
	/** Persistent key of the admin damage bonus in percent. */
	public static final String DMG_KEY = "jjku_admin_dmg_pct";

	/** Safety clamp for SET actions (admin input must not create nonsense values). */
	private record Range(String label, double min, double max) {
	}

	/**
	 * Clamp bounds for each numeric stat key; the keys also decide which stats set() accepts as
	 * numbers, and they must match the cases in current() and apply(). For "rebirth", set()
	 * replaces this max with RebirthManager.getMaxRebirthLevel() at runtime.
	 */
	private static final Map<String, Range> RANGES = Map.of(
			"hp", new Range("Bonus max HP", 0, 1000),
			"dmg", new Range("Bonus damage %", -100, 1000),
			"level", new Range("Level", 0, 1000),
			"fame", new Range("Fame", 0, 1_000_000_000),
			"ce", new Range("Base CE", 0, 10_000_000),
			"sp", new Range("Skill points", 0, 1_000_000_000),
			"rebirth", new Range("Rebirth", 0, 7),
			"bf", new Range("Black Flash mastery", 0, 10_000));

	/** Stat key -> the command root whose literal children are the choices (read at runtime). */
	private static final Map<String, String> CHOICE_COMMANDS =
			Map.of("ct", "jjkuCT", "clan", "jjkuClan", "trait", "jjkuChangeTrait");

	/**
	 * Static-only helper; never instantiated.
	 */
	private AdminPlayerStats() {
	}

	/** The admin HP bonus of a player (0 = not set). */
	public static double hpBonus(Player p) {
		// putOrRemove deletes the key when the value is 0, so an absent key and a zero bonus read
		// the same here.
		return p.getPersistentData().m_128469_("PlayerPersisted").m_128459_(HP_KEY);
	}

	/** The admin damage bonus of a player in percent (0 = not set). */
	public static double damagePercent(Player p) {
		return p.getPersistentData().m_128469_("PlayerPersisted").m_128459_(DMG_KEY);
	}

	/** Opens the admin GUI for an OP - target == null opens the player list. */
	public static void open(ServerPlayer admin, @Nullable ServerPlayer target) {
		// The "open" flag is set only here, so the client can tell a first opening from the reply
		// packets sent by handleChecked, which never set it.
		CompoundTag data = target == null ? playerList(admin.f_8924_) : stats(target);
		data.m_128379_("open", true);
		send(admin, target == null ? 0 : 1, data);
	}

	// ---- packet entry --------------------------------------------------------------------

	public static void handle(ServerPlayer admin, AdminPlayerStatsC2SMessage m) {
		// Any Throwable from capabilities, commands or the backup store is caught here. It is
		// logged with its stack trace and the admin gets a chat notice instead of the error
		// reaching the packet handler.
		try {
			handleChecked(admin, m);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKU admin] player-stats action {} by {} failed",
					m.action, admin.m_36316_().getName(), t);
			admin.m_213846_(Component.m_237113_("\u00a7c[JJKU] The admin action failed - see the server log."));
		}
	}

	private static void handleChecked(ServerPlayer admin, AdminPlayerStatsC2SMessage m) {
		// The permission check runs first, for every action number, because the packet arrives
		// from the client and may be sent without the GUI ever having been opened.
		if (!admin.m_20310_(2)) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKU admin] Non-OP {} sent a player-stats packet (action {}) - ignored",
					admin.m_36316_().getName(), m.action);
			admin.m_213846_(Component.m_237113_("\u00a7c[JJKU] You don't have permission to use the player admin menu."));
			return;
		}
		// Action 0 only lists players and needs no target.
		if (m.action == 0) {
			send(admin, 0, playerList(admin.f_8924_));
			return;
		}
		// The target is looked up again by UUID on every packet; a null UUID counts as offline.
		ServerPlayer target = m.target == null ? null : admin.f_8924_.m_6846_().m_11259_(m.target);
		// Edits only apply to online players, so a missing target (or one that fails the second
		// check) sends the admin back to the list page with a note.
		if (target == null || target.m_9232_()) {
			CompoundTag data = playerList(admin.f_8924_);
			data.m_128359_("msg", "That player is offline (changes only work while the player is online).");
			send(admin, 0, data);
			return;
		}
		String msg = null;
		String gotoPage = null;
		// Inventory actions (give/restore) need a living target that is not in the Heian form.
		boolean touchesInventory = m.action == 4 || m.action == 5;
		// Sends the stats page with a message and changes nothing while the target is not alive.
		if (touchesInventory && !target.m_6084_()) {
			CompoundTag data = stats(target);
			data.m_128359_("msg", name(target) + " is dead. Wait until they respawn.");
			send(admin, 1, data);
			return;
		}
		// While HeianGear reports the form active, inventory edits are refused and the stats page
		// is shown with a message.
		if (touchesInventory && HeianGear.isActive(target)) {
			CompoundTag data = stats(target);
			data.m_128359_("msg", name(target) + " is in the Heian form. Wait until it ends "
					+ "(their own gear comes back then).");
			send(admin, 1, data);
			return;
		}
		// Action numbers: 1 refresh, 2 set a stat, 3 backup detail, 4 give from backup, 5 restore,
		// 6 back up now. Every branch except 3 falls through to the fresh stats packet below.
		switch (m.action) {
			case 1 -> { // REFRESH - just re-open below
			}
			case 2 -> msg = set(admin, target, m.key, m.value);
			case 3 -> { // BACKUP_DETAIL goes out as its own packet
				// Returns early because sendBackup sends its own packet: kind 2, or a kind 1
				// fallback when the backup is gone.
				sendBackup(admin, target, m.backupId);
				return;
			}
			case 4 -> msg = give(admin, target, m.backupId, m.slot);
			case 5 -> {
				msg = restore(admin, target, m.backupId);
				gotoPage = "BACKUPS"; // the restore saved a BEFORE_RESTORE backup first
			}
			case 6 -> {
				// Saved with reason "ADMIN"; the audit detail is empty, so the audit line ends
				// right after the action name.
				InventoryBackupStore.backup(target, "ADMIN");
				audit(admin, target, "BACKUP_NOW", "");
				msg = "Saved the current inventory of " + name(target) + ".";
			}
			default -> msg = "Unknown action.";
		}
		// Rebuilt after the action so the client sees the values as they are after apply and sync.
		CompoundTag data = stats(target);
		if (msg != null) {
			data.m_128359_("msg", msg);
		}
		// "goto" tells the client which page to show.
		if (gotoPage != null) {
			data.m_128359_("goto", gotoPage);
		}
		send(admin, 1, data);
	}

	// ---- data building -------------------------------------------------------------------

	private static CompoundTag playerList(MinecraftServer server) {
		// One tag per online player with uuid and name, ordered ignoring case; for example
		// "alice", "Bob", "carol".
		ListTag list = new ListTag();
		server.m_6846_().m_11314_().stream()
				.sorted(Comparator.comparing((ServerPlayer p) -> p.m_36316_().getName(), String.CASE_INSENSITIVE_ORDER))
				.forEach(p -> {
					CompoundTag t = new CompoundTag();
					t.m_128362_("uuid", p.m_20148_());
					t.m_128359_("name", p.m_36316_().getName());
					list.add(t);
				});
		CompoundTag data = new CompoundTag();
		data.m_128365_("players", list);
		return data;
	}

	/**
	 * Builds the stats page snapshot. The editable values use the same keys as RANGES. The
	 * read-only extras are ce_max, max_hp, rebirth_max, bf_cap and gojo_only.
	 */
	private static CompoundTag stats(ServerPlayer t) {
		// jjc and addon fall back to default variable objects when a capability is absent, so a
		// missing capability shows default values instead of failing.
		JujutsucraftModVariables.PlayerVariables jjc = jjc(t);
		JujutsucraftaddonModVariables.PlayerVariables add = addon(t);
		CompoundTag data = new CompoundTag();
		data.m_128362_("uuid", t.m_20148_());
		data.m_128359_("name", name(t));
		data.m_128379_("six_eyes", jjc.FlagSixEyes);
		data.m_128347_("hp", hpBonus(t));
		data.m_128347_("dmg", damagePercent(t));
		data.m_128347_("level", jjc.PlayerLevel);
		data.m_128347_("fame", jjc.PlayerFame);
		data.m_128347_("ce", jjc.PlayerCursePowerFormer);
		data.m_128347_("ce_max", jjc.PlayerCursePowerMAX);
		data.m_128347_("sp", add.sp);
		data.m_128347_("rebirth", add.rebirthLevel);
		data.m_128347_("bf", add.blackflashmastery);
		// Shown as the technique name plus its number; for technique 2 this is "<name> (2)".
		data.m_128359_("ct", NewTabButtonMessage.getCTName(jjc.PlayerCurseTechnique)
				+ " (" + (int) jjc.PlayerCurseTechnique + ")");
		data.m_128359_("clan", add.Clans);
		// A stored trait equal to the quoted string "Y" (quotes included) is shown as None.
		data.m_128359_("trait", "\"Y\"".equals(add.Trait) ? "None" : add.Trait);
		data.m_128347_("max_hp", t.m_21233_());
		data.m_128405_("rebirth_max", RebirthManager.getMaxRebirthLevel());
		// BF mastery cap from gamerule jjkuBlackFlashMasteryCap (at least 1).
		data.m_128405_("bf_cap", bfCap(t));
		data.m_128379_("gojo_only", t.f_8924_.m_129900_().m_46207_(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES));
		// One "<key>_choices" list per choice stat, for example "clan_choices", taken from the
		// live command tree.
		for (var c : CHOICE_COMMANDS.entrySet()) {
			ListTag names = new ListTag();
			for (String n : choices(t.f_8924_, c.getValue())) {
				names.add(StringTag.m_129297_(n));
			}
			data.m_128365_(c.getKey() + "_choices", names);
		}
		// backup summaries, newest first
		ListTag backups = new ListTag();
		ListTag entries = InventoryBackupStore.entries(t);
		// Only id, time, reason and item count are copied. Item data stays on the server until
		// action 3 asks for one backup.
		for (int i = entries.size() - 1; i >= 0; i--) {
			CompoundTag e = entries.m_128728_(i);
			CompoundTag meta = new CompoundTag();
			meta.m_128356_("id", e.m_128454_("id"));
			meta.m_128356_("time", e.m_128454_("time"));
			meta.m_128359_("reason", e.m_128461_("reason"));
			meta.m_128405_("count", e.m_128451_("count"));
			backups.add(meta);
		}
		data.m_128365_("backups", backups);
		return data;
	}

	/**
	 * Sends one backup with its items, trimming the item data when it is too large for a single
	 * packet.
	 */
	private static void sendBackup(ServerPlayer admin, ServerPlayer t, long id) {
		CompoundTag e = InventoryBackupStore.entry(t, id);
		// The entry can be gone if the store has rotated it out; the admin then lands on the
		// backups page with a note.
		if (e == null) {
			CompoundTag data = stats(t);
			data.m_128359_("msg", "Backup not found (it may have rotated out).");
			data.m_128359_("goto", "BACKUPS");
			send(admin, 1, data);
			return;
		}
		CompoundTag data = new CompoundTag();
		data.m_128362_("uuid", t.m_20148_());
		data.m_128359_("name", name(t));
		data.m_128356_("id", id);
		data.m_128356_("time", e.m_128454_("time"));
		data.m_128359_("reason", e.m_128461_("reason"));
		ListTag inv = e.m_128437_("inv", 10);
		// Trimming starts when either check exceeds its limit: the first against
		// MAX_BACKUP_PAYLOAD, the second against the measured NBT byte length from wireSize.
		if (inv.m_263179_() > MAX_BACKUP_PAYLOAD || wireSize(inv) > MAX_BACKUP_WIRE) {
			// Too large for one packet: only slot, item id, count and a short custom name go over
			// the wire.
			ListTag slim = new ListTag();
			for (int i = 0; i < inv.size(); i++) {
				CompoundTag full = inv.m_128728_(i);
				CompoundTag c = new CompoundTag();
				c.m_128344_("Slot", full.m_128445_("Slot"));
				c.m_128359_("id", full.m_128461_("id"));
				c.m_128344_("Count", full.m_128445_("Count"));
				String customName = full.m_128469_("tag").m_128469_("display").m_128461_("Name");
				// An empty name means there is no custom name. Names of 512 characters or more are
				// dropped, so only short names survive trimming.
				if (!customName.isEmpty() && customName.length() < 512) {
					CompoundTag display = new CompoundTag();
					display.m_128359_("Name", customName);
					CompoundTag tag = new CompoundTag();
					tag.m_128365_("display", display);
					c.m_128365_("tag", tag);
				}
				slim.add(c);
			}
			inv = slim;
			// Lets the client show that the item details were cut down.
			data.m_128379_("trimmed", true);
		}
		data.m_128365_("inv", inv);
		send(admin, 2, data);
	}

	// ---- actions -------------------------------------------------------------------------

	/** Returns the status message of a SET (clamped by the range, applied + audited). */
	private static String set(ServerPlayer admin, ServerPlayer t, String key, String raw) {
		// Checked in order: Six Eyes toggle, then command-backed choices, then the numeric stats
		// in RANGES.
		if ("six_eyes".equals(key)) {
			return setSixEyes(admin, t, raw);
		}
		if (CHOICE_COMMANDS.containsKey(key)) {
			return runChoice(admin, t, key, raw);
		}
		Range r = RANGES.get(key);
		if (r == null) {
			return "Unknown stat: " + key;
		}
		double v;
		// Input is trimmed first. Both parse failures and non-finite values are rejected before
		// anything changes; for example "1e400" parses to Infinity and is refused.
		try {
			v = Double.parseDouble(raw.trim());
		} catch (NumberFormatException e) {
			return "Not a number: " + raw;
		}
		if (!Double.isFinite(v)) {
			return "Not a number: " + raw;
		}
		// Worked example: key "hp" with input 1500 is clamped to 1000. Key "rebirth" with input
		// 3.7 and a runtime max of 7 stays 3.7 after clamping and becomes 3 after the floor below.
		double max = "rebirth".equals(key) ? RebirthManager.getMaxRebirthLevel() : r.max();
		double val = Mth.m_14008_(v, r.min(), max);
		if ("rebirth".equals(key)) {
			val = Math.floor(val); // rebirth is an integer level
		}
		// Read before apply so the audit and the message can show before -> after.
		double before = current(t, key);
		apply(t, key, val);
		audit(admin, t, "SET " + key, fmt(before) + " -> " + fmt(val));
		// The note appears whenever clamping or flooring changed the input; for example 3.7 -> 3
		// reports the allowed range.
		String note = val != v ? " (allowed " + fmt(r.min()) + ".." + fmt(max) + ")" : "";
		return r.label() + " of " + name(t) + ": " + fmt(before) + " \u2192 " + fmt(val) + note + hint(t, key, val);
	}

	/**
	 * Mirrors the numeric keys of RANGES; any other key reads as 0.
	 */
	private static double current(ServerPlayer t, String key) {
		JujutsucraftModVariables.PlayerVariables jjc = jjc(t);
		JujutsucraftaddonModVariables.PlayerVariables add = addon(t);
		return switch (key) {
			case "hp" -> hpBonus(t);
			case "dmg" -> damagePercent(t);
			case "level" -> jjc.PlayerLevel;
			case "fame" -> jjc.PlayerFame;
			case "ce" -> jjc.PlayerCursePowerFormer;
			case "sp" -> add.sp;
			case "rebirth" -> add.rebirthLevel;
			case "bf" -> add.blackflashmastery;
			default -> 0;
		};
	}

	private static void apply(ServerPlayer t, String key, double v) {
		switch (key) {
			// After the bonus is stored, the buff and HP-cap handlers recompute it. Current health
			// is then lowered to the new max when it is above it, so lowering the bonus never
			// leaves health above max.
			case "hp" -> {
				putOrRemove(t, HP_KEY, v);
				SkillTreeBuffEvents.apply(t);
				HpCapEvents.enforce(t);
				if (t.m_21223_() > t.m_21233_()) {
					t.m_21153_(t.m_21233_());
				}
			}
			// The damage bonus is only stored; 0 removes the key.
			case "dmg" -> putOrRemove(t, DMG_KEY, v);
			// If the capability is absent, ifPresent skips the write and nothing changes.
			// syncPlayerVariables pushes the new values to the client.
			case "level", "fame", "ce" -> t.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						if ("level".equals(key)) {
							cap.PlayerLevel = v;
						} else if ("fame".equals(key)) {
							cap.PlayerFame = v;
						} else {
							cap.PlayerCursePowerFormer = v;
							// Max CE follows the base CE scaled by the level.
							cap.PlayerCursePowerMAX = v * Math.round((2 + cap.PlayerLevel) / 1.1d);
							// Keeps current CE from staying above the new max when the max
							// shrinks.
							cap.PlayerCursePower = Math.min(cap.PlayerCursePower, cap.PlayerCursePowerMAX);
						}
						cap.syncPlayerVariables(t);
					});
			// SP and Black Flash mastery live in the addon capability, not the JJC one.
			case "sp", "bf" -> t.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						if ("sp".equals(key)) {
							cap.sp = v;
						} else {
							cap.blackflashmastery = v;
						}
						cap.syncPlayerVariables(t);
					});
			// The value was already clamped and floored in set(), so the int cast drops nothing.
			case "rebirth" -> RebirthManager.setRebirthLevel(t, (int) v);
			default -> {
			}
		}
	}

	/**
	 * Extra text appended to a SET status message, based on the values after apply.
	 */
	private static String hint(ServerPlayer t, String key, double v) {
		return switch (key) {
			// Reads max HP after apply, so it reflects the buff and cap handlers.
			case "hp" -> " Max HP now " + fmt(t.m_21233_()) + "."
					+ (HpCapEvents.reached(t)
					? " Max HP is capped at " + HpCapEvents.cap(t.m_9236_().m_46469_()) + " HP total (gamerule jjkuHPCap, hard limit 300), more has no effect."
					: "");
			case "level" -> " Note: fame can raise the level again and JJC grade advancements may override it.";
			case "ce" -> " Max CE now " + fmt(jjc(t).PlayerCursePowerMAX) + ".";
			// Example: with a cap of 500, setting 800 adds the respawn note, while 400 adds
			// nothing.
			case "bf" -> v > bfCap(t)
					? " Note: respawn caps it to " + bfCap(t) + " (gamerule jjkuBlackFlashMasteryCap)."
					: "";
			default -> "";
		};
	}

	/**
	 * Six Eyes on/off through the FlagSixEyes capability flag; OFF additionally removes the Six
	 * Eyes effect and quietly revokes the Six Eyes advancement.
	 */
	private static String setSixEyes(ServerPlayer admin, ServerPlayer t, String raw) {
		// Only "true", in any letter case, turns Six Eyes on; any other text, "yes" included,
		// turns it off.
		boolean on = "true".equalsIgnoreCase(raw.trim());
		boolean before = jjc(t).FlagSixEyes;
		t.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.FlagSixEyes = on;
			cap.syncPlayerVariables(t);
		});
		String note;
		if (on) {
			note = " The effect appears within 5 seconds.";
			// Technique number 2 is the only one this warning does not apply to.
			if (t.f_8924_.m_129900_().m_46207_(JujutsucraftaddonModGameRules.JJKU_GOJO_ONLY_SIX_EYES)
					&& jjc(t).PlayerCurseTechnique != 2) {
				note += " Warning: gamerule jjkuGojoOnlySixEyes is on, non-Gojo players lose it again.";
			}
			note += " A CT reroll removes it.";
		} else {
			// OFF also removes the effect. The revoke command runs from the target's own command
			// source, so @s refers to the target.
			t.m_21195_(JujutsucraftModMobEffects.SIX_EYES.get());
			t.f_8924_.m_129892_().m_230957_(
					t.m_20203_().m_81324_().m_81325_(4),
					"advancement revoke @s only jujutsucraft:advancement_six_eyes");
			// Warns when the trait "The Honored One" would turn Six Eyes back on at the next
			// respawn.
			note = "The Honored One".equals(addon(t).Trait)
					? " Warning: the trait 'The Honored One' turns Six Eyes back on at the next respawn - change the trait too."
					: "";
		}
		// Logged as booleans, for example "false -> true".
		audit(admin, t, "SET six_eyes", before + " -> " + on);
		return "Six Eyes of " + name(t) + ": " + (before ? "ON" : "OFF") + " \u2192 " + (on ? "ON" : "OFF") + "." + note;
	}

	/**
	 * raw is spliced into a command string, so it is first required to be exactly one of the
	 * literals listed under the root command. The match is case-sensitive.
	 */
	private static String runChoice(ServerPlayer admin, ServerPlayer t, String key, String raw) {
		String root = CHOICE_COMMANDS.get(key);
		if (!choices(admin.f_8924_, root).contains(raw)) {
			return "Unknown choice: " + raw;
		}
		// The command reports its success through the Brigadier callback.
		boolean[] ok = {false};
		CommandNode<CommandSourceStack> node = rootNode(admin.f_8924_, root);
		// Uses the node's real name, which can differ in case from the configured root when
		// rootNode matched without case.
		String label = node != null ? node.getName() : root;
		// Runs with the admin's command source plus a result callback. The text looks like: <root>
		// <choice> "<player name>".
		admin.f_8924_.m_129892_().m_230957_(
				admin.m_20203_()
						.m_81334_((ctx, success, result) -> {
							if (success) {
								ok[0] = true;
							}
						}),
				label + " " + raw + " \"" + name(t) + "\""); // the player name is passed quoted
		// Without a success callback nothing is audited, and the admin is pointed to the command's
		// own chat output.
		if (!ok[0]) {
			return "/" + root + " " + raw + " failed for " + name(t) + " - see the chat message.";
		}
		audit(admin, t, "RUN /" + root, raw);
		return "Ran /" + root + " " + raw + " for " + name(t) + "."
				+ ("ct".equals(key) ? " The full reroll cleanup ran (Six Eyes, trait and base HP are reset)." : "");
	}

	/**
	 * Gives one stack from a backup slot to the target; the backup entry itself is not modified.
	 */
	private static String give(ServerPlayer admin, ServerPlayer t, long id, int slot) {
		CompoundTag e = InventoryBackupStore.entry(t, id);
		if (e == null) {
			return "Backup not found (it may have rotated out).";
		}
		ItemStack s = InventoryBackupStore.stackAt(e, slot);
		if (s.m_41619_()) {
			return "That slot is empty.";
		}
		// The description comes from s, because copy is the stack handed to the inventory and may
		// shrink there.
		String desc = s.m_41613_() + "x " + s.m_41786_().getString();
		ItemStack copy = s.m_41777_();
		t.m_150109_().m_36054_(copy);
		// Whatever part is still left in copy after the inventory call is passed on to the drop
		// call.
		if (!copy.m_41619_()) {
			t.m_36176_(copy, false);
		}
		// Sync the target's open container after the change.
		t.f_36095_.m_38946_();
		audit(admin, t, "GIVE_FROM_BACKUP", desc + " (backup " + id + ", slot " + slot + ")");
		t.m_213846_(Component.m_237113_("\u00a7a[JJKU] An admin gave you " + desc + " from an inventory backup."));
		return "Gave " + desc + " to " + name(t) + ".";
	}

	/**
	 * The store reports false for a missing backup. An IOException from the BEFORE_RESTORE save
	 * aborts the restore, and the message reports that nothing was changed.
	 */
	private static String restore(ServerPlayer admin, ServerPlayer t, long id) {
		try {
			if (!InventoryBackupStore.restore(t, id)) {
				return "Backup not found (it may have rotated out).";
			}
		} catch (IOException e) {
			JujutsucraftaddonMod.LOGGER.error("[JJKU admin] BEFORE_RESTORE backup of {} failed - restore aborted",
					name(t), e);
			return "Could not save the current inventory first, so nothing was changed. See the server log.";
		}
		// Formatted in the server's default time zone and locale.
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(idTime(t, id)));
		audit(admin, t, "RESTORE_INVENTORY", "backup " + id);
		t.m_213846_(Component.m_237113_("\u00a7e[JJKU] An admin restored your inventory from a backup."));
		return "Restored the inventory of " + name(t) + " from " + when + ". The previous inventory was saved first (BEFORE_RESTORE).";
	}

	private static long idTime(ServerPlayer t, long id) {
		CompoundTag e = InventoryBackupStore.entry(t, id);
		// Falls back to the id itself when the entry can no longer be found.
		return e == null ? id : e.m_128454_("time");
	}

	// ---- command tree introspection ------------------------------------------------------

	/** The root node of a command - falls back to a case-insensitive name match. */
	@Nullable
	private static CommandNode<CommandSourceStack> rootNode(MinecraftServer server, String root) {
		// Exact name first; otherwise the first top-level command whose name matches ignoring
		// case, so "jjkuct" would find "jjkuCT".
		CommandNode<CommandSourceStack> top = server.m_129892_().m_82094_().getRoot();
		CommandNode<CommandSourceStack> node = top.getChild(root);
		if (node == null) {
			for (CommandNode<CommandSourceStack> c : top.getChildren()) {
				if (c.getName().equalsIgnoreCase(root)) {
					return c;
				}
			}
		}
		return node;
	}

	/**
	 * The choice literals directly under a root command, read from the live command tree
	 * (follows a redirect if the node itself has no children).
	 */
	private static List<String> choices(MinecraftServer server, String root) {
		CommandNode<CommandSourceStack> node = rootNode(server, root);
		// A redirect is followed only one level, and only when the node itself has no children.
		if (node != null && node.getChildren().isEmpty() && node.getRedirect() != null) {
			node = node.getRedirect();
		}
		List<String> out = new ArrayList<>();
		if (node != null) {
			for (CommandNode<CommandSourceStack> c : node.getChildren()) {
				// Argument nodes are skipped; only fixed literal words count as choices.
				if (c instanceof LiteralCommandNode<?>) {
					out.add(c.getName());
				}
			}
		}
		// With no choices the GUI buttons stay empty, and runChoice rejects every value for this
		// root.
		if (out.isEmpty()) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKU admin] /{} has no choices on this server (node {}); the admin menu buttons stay empty",
					root, node == null ? "missing" : node.getName());
		}
		// Sorted ignoring case so the button order is stable.
		out.sort(String.CASE_INSENSITIVE_ORDER);
		return out;
	}

	// ---- helpers -------------------------------------------------------------------------

	// Size limits for a full backup detail packet; above them the item data is trimmed.
	private static final int MAX_BACKUP_PAYLOAD = 900_000;
	private static final int MAX_BACKUP_WIRE = 1_000_000;

	/** Uncompressed byte size of the tag when written as NBT (Integer.MAX_VALUE on failure). */
	private static int wireSize(Tag tag) {
		// Counts the bytes NBT would write for the wrapped tag into a null stream, so no buffer is
		// kept.
		CompoundTag wrapper = new CompoundTag();
		wrapper.m_128365_("t", tag);
		try (DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream())) {
			NbtIo.m_128941_(wrapper, out);
			return out.size();
		} catch (IOException impossible) {
			// Returning Integer.MAX_VALUE forces the trimmed path in sendBackup.
			return Integer.MAX_VALUE;
		}
	}

	/** The BF mastery cap from gamerule jjkuBlackFlashMasteryCap, at least 1. */
	private static int bfCap(ServerPlayer t) {
		// A gamerule value of 0 or below gives 1.
		return Math.max(1, t.f_8924_.m_129900_().m_46215_(JujutsucraftaddonModGameRules.JJKU_BF_MASTERY_CAP));
	}

	/** Set or (v == 0) delete a persisted-data double - keeps the Forge persisted data clean. */
	private static void putOrRemove(Player p, String key, double v) {
		CompoundTag root = p.getPersistentData();
		// 10 is the NBT compound type id; a missing PlayerPersisted entry, or one of another type,
		// is replaced with an empty compound.
		if (!root.m_128425_("PlayerPersisted", 10)) {
			root.m_128365_("PlayerPersisted", new CompoundTag());
		}
		CompoundTag persisted = root.m_128469_("PlayerPersisted");
		// Zero deletes the key instead of storing 0.0; hpBonus and damagePercent read both cases
		// as 0.
		if (v == 0) {
			persisted.m_128473_(key);
		} else {
			persisted.m_128347_(key, v);
		}
	}

	/**
	 * The fallback object is not attached to the player, so it serves reads only. Writes always go
	 * through getCapability().ifPresent.
	 */
	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer t) {
		return t.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	private static JujutsucraftaddonModVariables.PlayerVariables addon(ServerPlayer t) {
		return t.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
	}

	private static String name(ServerPlayer p) {
		return p.m_36316_().getName();
	}

	private static String fmt(double v) {
		// Whole numbers print without decimals, for example 1000.0 -> "1000"; others use two
		// decimals, 12.345 -> "12.35". The 1e15 bound keeps the long cast in range.
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v);
	}

	private static void audit(ServerPlayer admin, ServerPlayer t, String what, String detail) {
		// Produces lines such as "<admin> -> <target>: SET hp 0 -> 50" in both the server log and
		// the audit log.
		String line = name(admin) + " -> " + name(t) + ": " + what + (detail.isEmpty() ? "" : " " + detail);
		JujutsucraftaddonMod.LOGGER.info("[JJKU admin] {}", line);
		JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, admin, "PLAYER_STATS", line);
	}

	private static void send(ServerPlayer admin, int kind, CompoundTag data) {
		// Goes only to the requesting admin.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> admin),
				new AdminPlayerStatsS2CMessage(kind, data));
	}
}

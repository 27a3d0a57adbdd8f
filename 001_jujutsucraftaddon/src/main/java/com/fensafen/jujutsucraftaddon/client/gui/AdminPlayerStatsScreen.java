/*
 * The screen is driven entirely by server replies. receive stores each reply through show and
 * rebuilds the widgets, and the rebuild runs m_7856_ again, which lays out one page from kind,
 * page and data. Buttons either send an AdminPlayerStatsC2SMessage and wait for the next reply, or
 * flip page between stats and backups locally and rebuild without contacting the server. m_7856_
 * fills the shared lines list and the render method draws it, so the text always matches the
 * widgets of the last rebuild.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsC2SMessage;
import com.fensafen.jujutsucraftaddon.network.AdminPlayerStatsS2CMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Admin menu for a player's stats and inventory backups (/jjkuchangeplayerstats). It shows the
 * last reply of the server: the player list (kind LIST), one player's stats or backups (kind
 * STATS) or one backup's items (kind BACKUP). Every button sends an AdminPlayerStatsC2SMessage
 * and the server answers with the page to show.
 */
public class AdminPlayerStatsScreen extends Screen {
	/**
	 * Vertical step between rows: a 20-pixel widget plus a 2-pixel gap.
	 */
	private static final int ROW = 22;
	/**
	 * The stats the server sets from typed input, with their labels. ct, clan and trait take one
	 * of the server's choice words (key + "_choices"), which their ">" button fills in one by one.
	 */
	private static final String[] KEYS = {"hp", "dmg", "level", "fame", "ce", "sp", "rebirth", "bf", "ct", "clan", "trait"};
	/**
	 * Matched to KEYS by index, so both arrays must keep the same length and order.
	 */
	private static final String[] LABELS = {"Bonus max HP", "Bonus damage %", "Level", "Fame", "Base CE", "Skill points", "Rebirth", "Black Flash mastery", "CT", "Clan", "Trait"};

	private int kind;
	private CompoundTag data;
	/**
	 * Which part of a STATS reply is shown: "STATS" or "BACKUPS".
	 */
	private String page = "STATS";
	/**
	 * Text rows with their y position, rebuilt on every layout and drawn by the render method.
	 */
	private final List<Line> lines = new ArrayList<>();

	private record Line(String text, int y) {
	}

	/**
	 * Private constructor, so receive is the only way to open the screen.
	 */
	private AdminPlayerStatsScreen(int kind, CompoundTag data) {
		super(Component.m_237113_("Player Admin"));
		this.show(kind, data);
	}

	/**
	 * A reply updates the open admin screen. Only a reply marked "open" opens a new one.
	 */
	public static void receive(int kind, CompoundTag data) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ instanceof AdminPlayerStatsScreen screen) {
			screen.show(kind, data);
			// Rebuilding the widgets runs m_7856_ again, so the page reflects the reply just
			// stored.
			screen.m_232761_();
		} else if (data.m_128471_("open")) {
			mc.m_91152_(new AdminPlayerStatsScreen(kind, data));
		}
	}

	private void show(int kind, CompoundTag data) {
		// Coming from the player list, a stats reply starts on the stats page; a "goto" from the
		// server picks the page.
		if (kind == AdminPlayerStatsS2CMessage.STATS && this.kind != AdminPlayerStatsS2CMessage.STATS)
			this.page = "STATS";
		// The reset check above compares against the previous kind, so it must run before
		// this.kind is overwritten. For example, LIST followed by STATS starts on the stats page,
		// while STATS followed by STATS keeps whichever page was shown.
		if (data.m_128441_("goto"))
			this.page = data.m_128461_("goto");
		this.kind = kind;
		this.data = data;
	}

	private UUID target() {
		// With no "uuid" in the reply the target is null, as on the player list page.
		return this.data.m_128403_("uuid") ? this.data.m_128342_("uuid") : null;
	}

	private void send(int action, String key, String value, long backupId, int slot) {
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AdminPlayerStatsC2SMessage(action, this.target(), key, value, backupId, slot));
	}

	@Override
	protected void m_7856_() {
		// Clearing is needed because every rebuild calls this method again.
		this.lines.clear();
		// Centres a 300-pixel-wide column; y starts below the title at 8 and the message at 20.
		int left = this.f_96543_ / 2 - 150;
		int y = 44;
		if (this.kind == AdminPlayerStatsS2CMessage.LIST) {
			ListTag players = this.data.m_128437_("players", 10);
			for (int i = 0; i < players.size(); i++) {
				CompoundTag p = players.m_128728_(i);
				UUID uuid = p.m_128342_("uuid");
				// Each button captures its own uuid, so the stats request names that player
				// directly instead of going through target().
				this.m_142416_(Button.m_253074_(Component.m_237113_(p.m_128461_("name")), e -> {
					JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AdminPlayerStatsC2SMessage(AdminPlayerStatsC2SMessage.STATS, uuid, "", "", 0, 0));
				}).m_252987_(left, y, 300, 20).m_253136_());
				y += ROW;
			}
			this.m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), e -> this.send(AdminPlayerStatsC2SMessage.LIST, "", "", 0, 0)).m_252987_(left, y + 6, 300, 20).m_253136_());
		} else if (this.kind == AdminPlayerStatsS2CMessage.STATS && "BACKUPS".equals(this.page)) {
			this.lines.add(new Line("Backups of " + this.data.m_128461_("name"), y - 12));
			ListTag backups = this.data.m_128437_("backups", 10);
			for (int i = 0; i < backups.size(); i++) {
				CompoundTag b = backups.m_128728_(i);
				long id = b.m_128454_("id");
				// The label sits 6 pixels lower so its text lines up with the buttons of the same
				// row.
				this.lines.add(new Line(b.m_128461_("reason") + " - " + b.m_128451_("count") + " stacks", y + 6));
				this.m_142416_(Button.m_253074_(Component.m_237113_("View"), e -> this.send(AdminPlayerStatsC2SMessage.VIEW_BACKUP, "", "", id, 0)).m_252987_(left + 160, y, 68, 20).m_253136_());
				this.m_142416_(Button.m_253074_(Component.m_237113_("Restore"), e -> this.send(AdminPlayerStatsC2SMessage.RESTORE, "", "", id, 0)).m_252987_(left + 232, y, 68, 20).m_253136_());
				y += ROW;
			}
			this.m_142416_(Button.m_253074_(Component.m_237113_("Backup now"), e -> this.send(AdminPlayerStatsC2SMessage.BACKUP_NOW, "", "", 0, 0)).m_252987_(left, y + 6, 146, 20).m_253136_());
			// Switches page locally and rebuilds; no request goes to the server.
			this.m_142416_(Button.m_253074_(Component.m_237113_("Stats"), e -> {
				this.page = "STATS";
				this.m_232761_();
			}).m_252987_(left + 154, y + 6, 146, 20).m_253136_());
		} else if (this.kind == AdminPlayerStatsS2CMessage.STATS) {
			this.lines.add(new Line(this.data.m_128461_("name") + " - max HP " + (int) this.data.m_128459_("max_hp"), y - 12));
			for (int i = 0; i < KEYS.length; i++) {
				String key = KEYS[i];
				// Tag type 8 is a string tag, shown as it is. Anything else is read as a number,
				// so 5.0 shows as "5" and 2.5 as "2.5".
				String current = this.data.m_128425_(key, 8) ? this.data.m_128461_(key) : format(this.data.m_128459_(key));
				this.lines.add(new Line(LABELS[i] + ": " + current, y + 6));
				ListTag choices = this.data.m_128437_(key + "_choices", 8);
				// The field is narrowed from 80 to 58 pixels when choices exist, to make room for
				// the ">" button at left + 220.
				EditBox field = new EditBox(this.f_96547_, left + 160, y + 1, choices.isEmpty() ? 80 : 58, 18, Component.m_237113_(LABELS[i]));
				field.m_94199_(64);
				this.m_142416_(field);
				if (!choices.isEmpty())
					this.m_142416_(Button.m_253074_(Component.m_237113_(">"), e -> field.m_94144_(next(choices, field.m_94155_()))).m_252987_(left + 220, y, 20, 20).m_253136_());
				// The typed text is sent unparsed. The server decides what the value means.
				this.m_142416_(Button.m_253074_(Component.m_237113_("Set"), e -> this.send(AdminPlayerStatsC2SMessage.SET, key, field.m_94155_(), 0, 0)).m_252987_(left + 244, y, 56, 20).m_253136_());
				y += ROW;
			}
			boolean sixEyes = this.data.m_128471_("six_eyes");
			// The button sends the opposite of the state shown when the page was built.
			this.m_142416_(Button.m_253074_(Component.m_237113_("Six Eyes: " + (sixEyes ? "ON" : "OFF")), e -> this.send(AdminPlayerStatsC2SMessage.SET, "six_eyes", String.valueOf(!sixEyes), 0, 0)).m_252987_(left, y, 300, 20).m_253136_());
			y += ROW;
			this.m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), e -> this.send(AdminPlayerStatsC2SMessage.STATS, "", "", 0, 0)).m_252987_(left, y, 96, 20).m_253136_());
			this.m_142416_(Button.m_253074_(Component.m_237113_("Backups"), e -> {
				this.page = "BACKUPS";
				this.m_232761_();
			}).m_252987_(left + 102, y, 96, 20).m_253136_());
			this.m_142416_(Button.m_253074_(Component.m_237113_("Players"), e -> this.send(AdminPlayerStatsC2SMessage.LIST, "", "", 0, 0)).m_252987_(left + 204, y, 96, 20).m_253136_());
		} else {
			long id = this.data.m_128454_("id");
			this.lines.add(new Line("Backup of " + this.data.m_128461_("name") + " (" + this.data.m_128461_("reason") + ")" + (this.data.m_128471_("trimmed") ? " - trimmed" : ""), y - 12));
			ListTag inv = this.data.m_128437_("inv", 10);
			for (int i = 0; i < inv.size(); i++) {
				CompoundTag item = inv.m_128728_(i);
				// Masking turns the signed byte into 0 to 255, so a stored -1 reads as slot 255.
				int slot = item.m_128445_("Slot") & 255;
				String name = item.m_128469_("tag").m_128469_("display").m_128461_("Name");
				// Falls back to the item id when no custom display name is stored.
				this.lines.add(new Line(slot + ": " + item.m_128445_("Count") + "x " + (name.isEmpty() ? item.m_128461_("id") : name), y + 6));
				this.m_142416_(Button.m_253074_(Component.m_237113_("Give"), e -> this.send(AdminPlayerStatsC2SMessage.GIVE_ITEM, "", "", id, slot)).m_252987_(left + 232, y, 68, 20).m_253136_());
				y += ROW;
			}
			this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), e -> {
				this.page = "BACKUPS";
				this.send(AdminPlayerStatsC2SMessage.STATS, "", "", 0, 0);
			}).m_252987_(left, y + 6, 300, 20).m_253136_());
		}
	}

	/**
	 * The server's choice after the typed text, in the server's order (case-insensitive), or the
	 * first one after the last.
	 */
	private static String next(ListTag choices, String typed) {
		// For example, with choices [a, b, c], typed "b" gives "c", "c" wraps to "a", and empty
		// text gives "a". It is only called when the list is non-empty, because the ">" button is
		// added only then.
		for (int i = 0; i < choices.size(); i++)
			if (choices.m_128778_(i).compareToIgnoreCase(typed) > 0)
				return choices.m_128778_(i);
		return choices.m_128778_(0);
	}

	private static String format(double value) {
		// A whole number drops its decimal part, for example 12.0 becomes "12"; any other value
		// keeps it.
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		int left = this.f_96543_ / 2 - 150;
		guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, -1);
		// The server's status message is drawn under the title only when present.
		String msg = this.data.m_128461_("msg");
		if (!msg.isEmpty())
			guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(msg), this.f_96543_ / 2, 20, -256);
		for (Line line : this.lines)
			guiGraphics.m_280056_(this.f_96547_, line.text(), left, line.y(), -1, false);
		// Widgets are drawn last, so they sit on top of the text rows.
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
	}
}

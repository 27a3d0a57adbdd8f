/*
 * Admin screen where an operator sets per-technique damage multipliers and sends them to the
 * server. Render and the click handler each rebuild the same search-filtered list from TECHNIQUES
 * and walk the same row layout from scrollOffset, so drawing and hit-testing must change together.
 * The +/- boxes edit pendingValues and add the id to touched. Reset All marks every id. Save All
 * sends one AdminDamageConfigMessage per touched id. The wheel only moves scrollOffset; its upper
 * bound is applied on the next render.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AdminDamageConfigMessage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class AdminDamageScreen extends Screen {

	/**
	 * The awakening_damage entry is built and then filtered out, so it never gets a row, a pending
	 * value or a message; ids are the keys of pendingValues and what is sent to the server.
	 */
	private static final List<TechniqueEntry> TECHNIQUES = List.of(
			new TechniqueEntry("sukuna_dismantle", "Sukuna", "Dismantle"),
			new TechniqueEntry("sukuna_cleave", "Sukuna", "Cleave"),
			new TechniqueEntry("sukuna_open", "Sukuna", "Open"),
			new TechniqueEntry("sukuna_domain", "Sukuna", "Malevolent Shrine"),
			new TechniqueEntry("gojo_red", "Gojo", "Red"),
			new TechniqueEntry("gojo_blue", "Gojo", "Blue"),
			new TechniqueEntry("gojo_purple", "Gojo", "Hollow Purple"),
			new TechniqueEntry("gojo_domain", "Gojo", "Unlimited Void"),
			new TechniqueEntry("domain_global", "General", "Domain Global"),
			new TechniqueEntry("black_flash", "General", "Black Flash"),
			new TechniqueEntry("awakening_damage", "General", "Awakening Damage"))
			.stream()
			.filter(e -> !"awakening_damage".equals(e.id()))
			.toList();

	/**
	 * Insertion order follows TECHNIQUES. Every value starts at 1.0 and is not read from the
	 * server, so Save All sends only rows changed here or by Reset All.
	 */
	private final Map<String, Float> pendingValues = new LinkedHashMap<>();
	/**
	 * Ids changed by the +/- boxes or Reset All; it is never cleared, so pressing Save All again
	 * resends the same rows.
	 */
	private final Set<String> touched = new HashSet<>();
	private EditBox searchBox;
	/**
	 * Index of the first drawn row in the filtered list, not a pixel offset.
	 */
	private int scrollOffset = 0;

	private static final int ENTRY_HEIGHT = 22;
	/**
	 * Pixel y of the first group header; the list height is measured from here.
	 */
	private static final int LIST_TOP_Y = 58;

	/**
	 * Seeds every technique at 1.0 so getOrDefault and merge always find a value.
	 */
	public AdminDamageScreen() {
		super(Component.m_237113_("Admin - Damage Multipliers"));
		for (TechniqueEntry e : TECHNIQUES) {
			pendingValues.put(e.id(), 1.0f);
		}
	}

	/**
	 * The three buttons are 70 px wide at 75 px steps, leaving 5 px gaps, and sit 26 px above
	 * f_96544_, inside the 32 px the list keeps free below it.
	 */
	@Override
	protected void m_7856_() {
		searchBox = new EditBox(f_96547_, f_96543_ / 2 - 100, 20, 200, 18, Component.m_237113_("Search..."));
		searchBox.m_257771_(Component.m_237113_("Search technique..."));
		m_142416_(searchBox);

		m_142416_(Button.m_253074_(Component.m_237113_("Save All"), b -> saveAll())
				.m_252987_(f_96543_ / 2 - 110, f_96544_ - 26, 70, 20).m_253136_());

		m_142416_(Button.m_253074_(Component.m_237113_("Reset All"), b -> resetAll())
				.m_252987_(f_96543_ / 2 - 35, f_96544_ - 26, 70, 20).m_253136_());

		m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
				.m_252987_(f_96543_ / 2 + 40, f_96544_ - 26, 70, 20).m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(g);
		g.m_280509_(0, 0, f_96543_, f_96544_, 0xAA000000);
		g.m_280137_(f_96547_, "Admin - Damage Multipliers", f_96543_ / 2, 6, 0xFFFF4444);

		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// If the level-2 check fails, only this notice and the widgets are drawn, so no rows or
		// +/- boxes appear.
		if (player == null || !player.m_20310_(2)) {
			g.m_280137_(f_96547_, "Requires OP (level 2)", f_96543_ / 2, f_96544_ / 2, 0xFFFF4444);
			super.m_88315_(g, mouseX, mouseY, partialTick);
			return;
		}

		// A row matches when the lowercased query is empty or is found in its name or group; the
		// click handler repeats this exactly.
		String filter = searchBox.m_94155_().toLowerCase();
		List<TechniqueEntry> filtered = TECHNIQUES.stream()
				.filter(e -> filter.isEmpty()
						|| e.name().toLowerCase().contains(filter)
						|| e.group().toLowerCase().contains(filter))
				.toList();

		// 32 px are kept free at the bottom for the button row.
		int listH = f_96544_ - LIST_TOP_Y - 32;
		// Smallest offset from which the remaining rows and their 13 px group headers fit in listH.
		int maxScroll = Math.max(0, filtered.size() - 1);
		// Starts at 13 for the header the top row always gets, since drawing begins with lastGroup
		// empty. Example with f_96544_ 240: listH is 150; walking back over all ten rows, used
		// reaches 136 at index 5 (two General rows, a Gojo header, three Gojo rows) and 158 at
		// index 4, so maxScroll is 5.
		int used = 13;
		for (int i = filtered.size() - 1; i >= 0; i--) {
			used += ENTRY_HEIGHT;
			// A group change between row i and the row below it adds that lower row's header.
			if (i < filtered.size() - 1 && !filtered.get(i).group().equals(filtered.get(i + 1).group()))
				used += 13;
			if (used > listH)
				break;
			maxScroll = i;
		}
		// Also pulls back an offset pushed too far by the wheel, or one left too high after the
		// search shrinks the list.
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

		int y = LIST_TOP_Y;
		String lastGroup = "";
		// A row is drawn only when it fits, with its header, above the bottom limit.
		for (int i = scrollOffset; i < filtered.size() && y < LIST_TOP_Y + listH; i++) {
			TechniqueEntry e = filtered.get(i);
			if (y + (e.group().equals(lastGroup) ? 0 : 13) + ENTRY_HEIGHT > LIST_TOP_Y + listH)
				break;
			if (!e.group().equals(lastGroup)) {
				g.m_280509_(10, y, f_96543_ - 10, y + 13, 0x88220022);
				g.m_280056_(f_96547_, "- " + e.group() + " -", 14, y + 3, 0xFFFF8866, false);
				y += 13;
				lastGroup = e.group();
			}

			float mult = pendingValues.getOrDefault(e.id(), 1.0f);
			boolean rowHover = mouseX >= 10 && mouseX < f_96543_ - 10 && mouseY >= y && mouseY < y + ENTRY_HEIGHT;
			g.m_280509_(10, y, f_96543_ - 10, y + ENTRY_HEIGHT, rowHover ? 0x88221122 : 0x44110011);

			g.m_280056_(f_96547_, e.name(), 14, y + 7, 0xFFFFCCCC, false);
			// Green above 1.0, red below it, grey at exactly 1.0.
			int color = mult > 1f ? 0xFF88FF88 : mult < 1f ? 0xFFFF8888 : 0xFFCCCCCC;
			g.m_280056_(f_96547_, String.format("%.1fx", mult), f_96543_ - 78, y + 7, color, false);

			// The minus box spans 12 px from f_96543_ - 72 and the plus box 12 px from f_96543_ -
			// 56, each inset 4 px top and bottom; the click handler tests the same bounds.
			boolean decH = mouseX >= f_96543_ - 72 && mouseX < f_96543_ - 60 && mouseY >= y + 4 && mouseY < y + ENTRY_HEIGHT
					- 4;
			g.m_280509_(f_96543_ - 72, y + 4, f_96543_ - 60, y + ENTRY_HEIGHT - 4, decH ? 0xFF442222 : 0xFF221111);
			g.m_280056_(f_96547_, "-", f_96543_ - 69, y + 7, 0xFFFFAAAA, false);

			boolean incH = mouseX >= f_96543_ - 56 && mouseX < f_96543_ - 44 && mouseY >= y + 4 && mouseY < y + ENTRY_HEIGHT
					- 4;
			g.m_280509_(f_96543_ - 56, y + 4, f_96543_ - 44, y + ENTRY_HEIGHT - 4, incH ? 0xFF224422 : 0xFF112211);
			g.m_280056_(f_96547_, "+", f_96543_ - 53, y + 7, 0xFFAAFFAA, false);

			y += ENTRY_HEIGHT;
		}

		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only button 0 is tested against the rows; other buttons, and clicks outside the boxes,
		// fall through to super.
		if (button == 0) {
			String filter = searchBox.m_94155_().toLowerCase();
			List<TechniqueEntry> filtered = TECHNIQUES.stream()
					.filter(e -> filter.isEmpty()
							|| e.name().toLowerCase().contains(filter)
							|| e.group().toLowerCase().contains(filter))
					.toList();

			int listH = f_96544_ - LIST_TOP_Y - 32;
			int y = LIST_TOP_Y;
			String lastGroup = "";

			// Same walk as render, using the offset from the last render, so a click lands on the
			// row drawn under it; headers only advance y here.
			for (int i = scrollOffset; i < filtered.size() && y < LIST_TOP_Y + listH; i++) {
				TechniqueEntry e = filtered.get(i);
				if (y + (e.group().equals(lastGroup) ? 0 : 13) + ENTRY_HEIGHT > LIST_TOP_Y + listH)
					break;
				if (!e.group().equals(lastGroup)) {
					y += 13;
					lastGroup = e.group();
				}

				if (mouseX >= f_96543_ - 72 && mouseX < f_96543_ - 60 && mouseY >= y + 4 && mouseY < y + ENTRY_HEIGHT - 4) {
					touched.add(e.id());
					// Rounds the sum to one decimal so float drift does not build up, then floors
					// at 0.1: 0.2 goes to 0.1, and 0.1 stays 0.1 because the 0.0 result is raised
					// back.
					pendingValues.merge(e.id(), -0.1f, (a, b) -> Math.max(0.1f, Math.round((a + b) * 10f) / 10f));
					return true;
				}

				if (mouseX >= f_96543_ - 56 && mouseX < f_96543_ - 44 && mouseY >= y + 4 && mouseY < y + ENTRY_HEIGHT - 4) {
					touched.add(e.id());
					// Same rounding with a ceiling of 5.0, so 4.9 becomes 5.0 and 5.0 stays.
					pendingValues.merge(e.id(), 0.1f, (a, b) -> Math.min(5.0f, Math.round((a + b) * 10f) / 10f));
					return true;
				}

				y += ENTRY_HEIGHT;
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// A positive delta lowers the offset. The cast truncates, so a delta under 1 moves
		// nothing. Only the floor of 0 is kept here.
		scrollOffset = Math.max(0, scrollOffset - (int) delta);
		return true;
	}

	/**
	 * Sends one message per technique changed on this screen.
	 */
	private void saveAll() {
		Minecraft mc = Minecraft.m_91087_();
		// Repeats the level-2 check, so nothing is sent when it fails, even though the button was
		// pressed.
		if (mc.f_91074_ == null || !mc.f_91074_.m_20310_(2))
			return;
		// Walks in TECHNIQUES order; the values stay in pendingValues after sending.
		for (Map.Entry<String, Float> e : pendingValues.entrySet()) {
			if (!touched.contains(e.getKey()))
				continue;
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AdminDamageConfigMessage(e.getKey(), e.getValue()));
		}
	}

	private void resetAll() {
		// Marks every id, including rows hidden by the search, so the next Save All sends 1.0 for
		// all of them.
		touched.addAll(pendingValues.keySet());
		for (String key : pendingValues.keySet()) {
			pendingValues.put(key, 1.0f);
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private record TechniqueEntry(String id, String group, String name) {
	}
}

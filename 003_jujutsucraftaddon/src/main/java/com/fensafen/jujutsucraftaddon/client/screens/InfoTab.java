/*
 * Draws a read-only guide page as five stacked cards of fixed help text. drawCustom hands each
 * section's title, accent colour and entries to drawSection. drawSection measures the wrapped
 * height, paints the card through drawCard, writes the entries with drawWrapped, and returns the y
 * just below the card. The next section starts at that y plus 8px. After drawing, maxY is replaced
 * with the measured content height so the tab's bounds follow the text.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class InfoTab extends JJKTab
{
	private static final Component TITLE = Component.m_237113_("Guide");

	public InfoTab(Minecraft minecraft, JujutsuMenuScreen menu,
				   JJKTabType tabType, int index, int page)
	{
		// maxY starts at 548 only as an initial bound; each drawCustom call overwrites it with the
		// measured height.
		super(minecraft, menu, tabType, index, page, Items.f_42517_.m_7968_(), TITLE, true);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		this.maxY = 548;
	}

	@Override
	public void addWidgets() {}

	@Override
	protected void drawCustom(GuiGraphics g, int x, int y)
	{
		// Cards span the inner width less 8px on each side but never go below 140px, so a very
		// narrow window gets a card wider than its margins allow.
		int w = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
		int contentX = x + 8;
		int currentY = y + 8;

		currentY = this.drawSection(g, contentX, currentY, w, "Keybinds", 0xFF56EBC7, List.of(
				"J opens the JJKU main menu.",
				"C now routes to the RCT Loadout tab instead of the old radial wheel.",
				". still opens the altar selector or altar shortcut. F keeps World Slash. B remains animation/passive as configured."
		));

		currentY = this.drawSection(g, contentX, currentY + 8, w, "Main Menu Layout", 0xFFCBB2FF, List.of(
				"Combat Systems covers Black Flash, domain clash, binding vows and specializations.",
				"RCT Loadout replaces the old ugly wheel with explicit toggles and shield modes.",
				"Utility Systems, Cursed Tools and Profession Paths flatten the old Second Page chain into first-class tabs."
		));

		currentY = this.drawSection(g, contentX, currentY + 8, w, "Legacy and Revamp", 0xFF00AA00, List.of(
				"Legacy traits still exist, but they now have codex text, storage rules and guaranteed roll flow.",
				"Revamp build traits remain separate from legacy traits. One defines the revamp specialization, the other is the legacy profile item.",
				"If you reroll clan or trait, check both codex tabs again before spending more coins."
		));

		currentY = this.drawSection(g, contentX, currentY + 8, w, "Cursed Tools and Professions", 0xFFFF3300, List.of(
				"Cursed Tools now exposes the old Yorozu submenu directly and fixes the dead CE Vision button.",
				"Profession Paths exposes blacksmith element picks and warrior unlocks directly from the main menu.",
				"Only blocked actions stay disabled: missing profession, missing route, missing mastery or missing held item."
		));

		currentY = this.drawSection(g, contentX, currentY + 8, w, "Recommended Player Loop", 0xFF56EBC7, List.of(
				"1. Roll or equip clan and trait.",
				"2. Pick specialization, vows and RCT loadout.",
				"3. Tune utility/HUD if needed.",
				"4. Run contracts, spend coins, and revisit the codex tabs after each pivot."
		));

		// Height is the last card's bottom minus the start y plus 8px padding, floored at the
		// visible inner height.
		this.maxY = Math.max(JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT, currentY - y + 8);
	}

	private int drawSection(GuiGraphics g, int x, int y, int w, String title, int color,
							List<String> lines)
	{
		// Height allows 18px for the title and, per entry, at least two 10px rows (more when it
		// wraps further) plus the 2px gap.
		int h = 18;
		// Example: three entries that each wrap to one row give 18 + 3 × (2 × 10 + 2) = 84px, so
		// an empty row is reserved under every short entry.
		for (String line : lines)
			h += Math.max(2, this.minecraft.f_91062_.m_92923_(Component.m_237113_(line), w - 20).size()) * 10 + 2;
		this.drawCard(g, x, y, w, h, title, color);
		int lineY = y + 18;
		for (String line : lines)
			lineY = this.drawWrapped(g, line, x + 10, lineY, w - 20, 0xFFEFEFEF) + 2;
		return y + h;
	}

	private void drawCard(GuiGraphics g, int x, int y, int w, int h, String title, int accent)
	{
		// Painted as body fill, border, 12px header band, then the 3px accent stripe, so the
		// stripe lies over both header and body on the left edge.
		g.m_280509_(x, y, x + w, y + h, 0xFF10141B);
		g.m_280637_(x, y, w, h, 0xFF333333);
		g.m_280509_(x, y, x + w, y + 12, 0xFF191919);
		g.m_280509_(x, y, x + 3, y + h, accent);
		JujutsuMenuScreen.drawGlowString(g, this.minecraft.f_91062_, Component.m_237113_(title), x + 8, y + 3, 0xFFE8E9F1);
	}

	private int drawWrapped(GuiGraphics g, String text, int x, int y, int width, int color)
	{
		// Wraps with the same font call as the measurement in drawSection. It returns the y below
		// the last row at 10px per row, or y itself when there are no rows.
		List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
		int drawY = y;
		for (FormattedCharSequence l : lines)
		{
			JujutsuMenuScreen.drawGlowString(g, this.minecraft.f_91062_, l, x, drawY, color);
			drawY += 10;
		}
		return drawY;
	}
}

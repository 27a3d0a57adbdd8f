/*
 * Draws an awakening gauge on the left side of the HUD before each GUI render, unless there is no
 * player, the client state is 0, or the player's curse technique is listed in hasOwnUltimate. Fill
 * and glow are kept in static fields between frames and eased toward their targets. Text labels
 * and countdowns come from AwakeningPresentation and the addon's player capability. Every colour
 * switches between two palettes chosen by isSukunaAwakening.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class AwakeningBar {
	/**
	 * These persist between frames so the bar animates. They are reset to 0 when the bar is hidden
	 * by a missing player or state 0, but kept when a technique with its own gauge hides it.
	 */
	private static float displayedFill = 0f;
	private static float displayedGlow = 0f;

	private AwakeningBar() {
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Pre event) {
		Minecraft mc = Minecraft.m_91087_();
		Player player = mc.f_91074_;
		if (player == null) {
			displayedFill = 0f;
			displayedGlow = 0f;
			return;
		}

		int state = AwakeningPresentation.getClientState(player);
		if (state == 0) {
			displayedFill = 0f;
			displayedGlow = 0f;
			return;
		}

		// The technique id is read from the base mod's player capability, and a default
		// PlayerVariables is used when the capability is absent.
		int ct = (int) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
		// techniques with their own ultimate gauge don't show this bar
		if (hasOwnUltimate(ct)) {
			return;
		}

		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		GuiGraphics gui = event.getGuiGraphics();
		Font font = Objects.requireNonNull(mc.f_91062_);
		int posX = 10;
		int barW = 16;
		long time = player.m_9236_().m_46467_();
		int guiHeight = event.getWindow().m_85446_();

		// The bar is 132 pixels tall and vertically centred. With a GUI height of 240, centerY is
		// 120 and startY is 54, so the bar spans 54 to 186.
		int contentHeight = 66 * 2;
		int centerY = guiHeight / 2;
		int startY = centerY - (contentHeight / 2);
		int barH = contentHeight;

		int barX = posX;
		int barY = startY;
		int width = barW;
		int height = barH;
		int bottom = barY + height;
		// The panel reaches 6 pixels left of the bar, 10 above, 92 past its right edge for the
		// text column, and 24 below.
		int panelLeft = barX - 6;
		int panelTop = barY - 10;
		int panelRight = barX + width + 92;
		int panelBottom = bottom + 24;
		boolean active = vars.awakening.active;
		// Ready needs all three conditions: not active, the cooldown end at or before the current
		// game time, and charge of at least 100. Cooldown is the not-active case whose end is
		// still ahead, so ready and cooldown never both hold.
		boolean ready = !active && vars.awakening.cooldownUntilGameTime <= time && vars.awakening.charge >= 100.0;
		boolean cooldown = !active && vars.awakening.cooldownUntilGameTime > time;
		boolean sukuna = isSukunaAwakening(player, vars);
		float targetFill = AwakeningPresentation.getTargetFill(player);
		// ease the displayed values toward their targets
		displayedFill += (targetFill - displayedFill) * 0.18f;
		// Each frame closes 18% of the fill gap and 12% of the glow gap. Rising from 0 toward a
		// fill of 1.0, the shown fill goes 0.18, then 0.3276. The glow target is 1.0 when active
		// or ready, else 0.35.
		displayedGlow += ((active || ready ? 1.0f : 0.35f) - displayedGlow) * 0.12f;

		// fillH is clamped to 0..height. For example, a shown fill of 0.5 with height 132 gives 66
		// pixels.
		int fillH = Math.max(0, Math.min(height, Math.round(height * displayedFill)));
		int bg = sukuna ? 1779959816 : 1778914078;
		int fill = active
				? (sukuna ? -2281424 : -9444865)
				: (ready
				? (sukuna ? -29696 : -10133)
				: (sukuna ? -3399648 : -7614465));
		int border = ready
				? (sukuna ? -1862300672 : -1862281109)
				: (active
				? (sukuna ? -1862320064 : -1871587585)
				: (sukuna ? 1087124275 : 1088286463));
		int title = sukuna ? -2241332 : -1574657;
		int statusColor = ready
				? (sukuna ? -29696 : -10133)
				: (active
				? (sukuna ? -43691 : -9444865)
				: (sukuna ? -6655888 : -6638908));
		int countdown = active
				? (sukuna ? -26215 : -3868929)
				: (sukuna ? -6721424 : -6641992);
		int panel = sukuna ? -1978530295 : -1979313638;
		int panelEdge = sukuna ? 1715083034 : 1714445684;
		int glow = sukuna ? 0x3A0F10 : 1790828;

		if (ready) {
			// The sine term runs from 0 to 2, so pulse swings between 60 and 140 with game time.
			// That stays under the 255 cap and becomes the border's alpha byte over a fixed
			// colour.
			int pulse = 60 + (int) (40 * (1 + Math.sin(time * 0.25)));
			border = sukuna ? (Math.min(255, pulse) << 24 | 0xFF3300) : (Math.min(255, pulse) << 24 | 0xFFD86B);
		}

		// The glow alpha is displayedGlow clamped to 0..1 times 120, so it settles near 42 at the
		// 0.35 target and 120 at full. It replaces the top byte of the palette's glow colour.
		int glowAlpha = (int) (Mth.m_14036_(displayedGlow, 0.0f, 1.0f) * 120.0f);
		glow = (glowAlpha << 24) | (glow & 0x00FFFFFF);

		gui.m_280509_(panelLeft, panelTop, panelRight, panelBottom, panel);
		gui.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, panelEdge);
		gui.m_280509_(panelLeft, panelBottom - 2, panelRight, panelBottom, panelEdge);
		gui.m_280509_(panelLeft - 1, panelTop, panelLeft, panelBottom, glow);
		gui.m_280509_(panelRight, panelTop, panelRight + 1, panelBottom, glow);
		gui.m_280509_(barX, barY, barX + width, bottom, bg);
		gui.m_280509_(barX + 2, barY + 2, barX + width - 2, bottom - 2, 0x24000000);
		// The marks are measured up from the bottom. With height 132 they land 33, 66 and 99
		// pixels above it.
		for (int markPct : new int[]{25, 50, 75}) {
			int markY = bottom - (height * markPct / 100);
			gui.m_280509_(barX, markY, barX + width, markY + 1, 0x50FFFFFF);
		}
		// The fill grows upward inside a one-pixel inset, with a lighter strip up to three pixels
		// tall along its top edge.
		if (fillH > 0) {
			gui.m_280509_(barX + 1, bottom - fillH, barX + width - 1, bottom - 1, fill);
			gui.m_280509_(barX + 2, bottom - fillH, barX + width - 2, Math.min(bottom - fillH + 3, bottom - 1), 0x40FFFFFF);
		}

		// Four one-pixel rectangles outline the bar just outside its area, drawn after the fill so
		// they stay on top.
		gui.m_280509_(barX - 1, barY - 1, barX + width + 1, barY, border);
		gui.m_280509_(barX - 1, bottom, barX + width + 1, bottom + 1, border);
		gui.m_280509_(barX - 1, barY - 1, barX, bottom + 1, border);
		gui.m_280509_(barX + width, barY - 1, barX + width + 1, bottom + 1, border);

		int textX = barX + width + 8;
		gui.m_280614_(font, text("AWAKENING"), textX, startY - 2, title, true);

		String selectedName = AwakeningPresentation.getSelectedLabel(player);
		gui.m_280614_(font, text(selectedName), textX, startY + 14, sukuna ? -2248544 : -6038018, false);
		// While active, the percentage comes from the target fill; otherwise it comes from the
		// stored charge. Flooring means 99.9 shows as 99%.
		double percent = active ? targetFill * 100.0 : vars.awakening.charge;
		gui.m_280614_(font, text((int) Math.floor(percent) + "%"), textX, startY + 30, 0xFFFFFFFF, false);

		String status = AwakeningPresentation.getStatusLabel(player);
		gui.m_280614_(font, text(status), textX, startY + 46, statusColor, false);

		if (active) {
			// Remaining ticks are clamped to zero and converted at 20 per second, rounding up, so
			// 21 ticks shows 2s.
			long remainingTicks = Math.max(0L, vars.awakening.activeUntilGameTime - time);
			int seconds = (int) Math.ceil(remainingTicks / 20.0);
			gui.m_280614_(font, text(seconds + "s left"), textX, startY + 62, countdown, false);
		} else if (cooldown) {
			long remainingTicks = Math.max(0L, vars.awakening.cooldownUntilGameTime - time);
			int seconds = (int) Math.ceil(remainingTicks / 20.0);
			gui.m_280614_(font, text("CD " + seconds + "s"), textX, startY + 62, countdown, false);
		} else {
			gui.m_280614_(font, text("V / Shift+V"), textX, startY + 62, sukuna ? -8759208 : -8679518, false);
		}
		// The phase word is chosen in the order active, ready, cooldown, and otherwise charge.
		gui.m_280614_(font, text(active ? "Drain" : (ready ? "Primed" : (cooldown ? "Recover" : "Charge"))), textX, startY + 78, sukuna ? -4684154 : -6504485, false);
	}

	/**
	 * While active with a non-empty id, the id alone decides, by containing "sukuna". Otherwise
	 * the selected label is matched against three names, and a null label gives false.
	 */
	private static boolean isSukunaAwakening(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		if (vars.awakening.active && !vars.awakening.activeAwakeningId.isEmpty()) {
			return vars.awakening.activeAwakeningId.contains("sukuna");
		}

		String selected = AwakeningPresentation.getSelectedLabel(player);
		return selected != null && (selected.equals("Kingly Presence") || selected.equals("Malevolent Shrine") || selected.equals("Heian Apex"));
	}

	/**
	 * Ids listed here make the render handler return before drawing anything. Every other id falls
	 * to the default false.
	 */
	private static boolean hasOwnUltimate(int ct) {
		//noinspection DuplicateBranchesInSwitch
		return switch (ct) {
			case 1 -> true;
			case 4 -> true;
			case 6 -> true;
			case 9 -> true;
			case 10 -> true;
			case 12 -> true;
			case 16 -> true;
			case 18 -> true;
			case 19 -> true;
			case 24 -> true;
			case 30 -> true;
			case 35 -> true;
			case 36 -> true;
			case 39 -> true;
			default -> false;
		};
	}

	@Nonnull
	private static Component text(String value) {
		return Component.m_237113_(Objects.requireNonNullElse(value, ""));
	}
}

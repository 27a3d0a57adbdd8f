/*
 * Draws a target readout panel, faded by an alpha, on the client after each GUI render event. It
 * draws only when the local player's synced state has Six Eyes active, AdminGojoTargetClientState
 * holds a target, m_6815_ gives non-null for that target's entity id, and
 * SixEyesActivationPresentation.hudAlpha() is above zero. buildLines turns the target record into
 * text rows, fit shortens each row to the panel, and withAlpha scales every colour by that alpha.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.AdminGojoClientSync;
import com.fensafen.jujutsucraftaddon.client.AdminGojoTargetClientState;
import com.fensafen.jujutsucraftaddon.client.cutscene.SixEyesActivationPresentation;
import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;
import com.fensafen.jujutsucraftaddon.network.AdminGojoTargetInfoMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AdminGojoSixEyesHud {
	/**
	 * Text limit in pixels: with text starting at x + 7 in the 188 px panel, this leaves 7 px on
	 * the right.
	 */
	private static final int MAX_LINE_WIDTH = 174;

	private AdminGojoSixEyesHud() {
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null || minecraft.f_91073_ == null)
			return;

		AdminGojoStateSyncMessage.PlayerState state = AdminGojoClientSync.state(player.m_20148_());
		AdminGojoTargetInfoMessage.TargetInfo target = AdminGojoTargetClientState.current();
		if (state == null || !state.sixEyesActive() || target == null || !target.hasTarget()
				|| minecraft.f_91073_.m_6815_(target.entityId()) == null)
			return;

		float alpha = SixEyesActivationPresentation.hudAlpha();
		if (alpha <= 0f)
			return;

		List<String> lines = buildLines(target);
		int width = 188;
		int lineHeight = 10;
		// 13 px for the title plus 10 px per line; with no effects there are ten lines, so the
		// panel is 113 px tall.
		int height = 13 + lines.size() * lineHeight;
		int x = event.getWindow().m_85445_() - width - 12;
		int y = 18;
		// Each colour's alpha scales with hudAlpha: at 1.0 the border gets 210 and the text 235,
		// at 0.5 they get 105 and 118.
		int border = withAlpha(0xC8EAFB, Math.round(210f * alpha));
		int panel = withAlpha(0x08131D, Math.round(72f * alpha));
		int text = withAlpha(0xE2F7FF, Math.round(235f * alpha));
		int dim = withAlpha(0x9CCFE8, Math.round(205f * alpha));

		event.getGuiGraphics().m_280509_(x, y, x + width, y + height, panel);
		// The border covers the top and left edges, plus only a 22 px segment at the bottom-right.
		event.getGuiGraphics().m_280509_(x, y, x + width, y + 1, border);
		event.getGuiGraphics().m_280509_(x, y, x + 1, y + height, border);
		event.getGuiGraphics().m_280509_(x + width - 22, y + height - 1, x + width, y + height, border);

		event.getGuiGraphics().m_280056_(minecraft.f_91062_, "SIX EYES > TARGET", x + 7, y + 4, border, false);
		for (int index = 0; index < lines.size(); index++) {
			// The first line, the target name, uses the brighter text colour; all later lines use
			// dim.
			event.getGuiGraphics().m_280056_(minecraft.f_91062_, fit(minecraft, lines.get(index)), x + 7,
					y + 15 + index * lineHeight, index == 0 ? text : dim, false);
		}
	}

	private static List<String> buildLines(AdminGojoTargetInfoMessage.TargetInfo target) {
		List<String> lines = new ArrayList<>();
		lines.add(target.name());
		// Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
		lines.add(String.format(Locale.ROOT, "Distance: %.1f m", target.distance()));
		lines.add(String.format(Locale.ROOT, "Health: %.1f / %.1f", target.health(), target.maxHealth()));
		// A negative cursed energy is shown as N/A instead of numbers.
		lines.add(target.cursedEnergy() < 0f ? "Curse Energy: N/A"
				: String.format(Locale.ROOT, "Curse Energy: %.0f / %.0f", target.cursedEnergy(),
				target.maxCursedEnergy()));
		lines.add("Technique: " + valueOrNone(target.activeTechnique()));
		// Each effect after the first gets its own indented line, so the panel height grows with
		// the effect count.
		if (target.activeEffects().isEmpty()) {
			lines.add("Effects: None");
		} else {
			lines.add("Effects: " + target.activeEffects().get(0));
			for (int index = 1; index < target.activeEffects().size(); index++) {
				lines.add("  > " + target.activeEffects().get(index));
			}
		}
		lines.add(String.format(Locale.ROOT, "Speed: %.2f m/s", target.speed()));
		lines.add("Entity ID: " + target.entityId());
		lines.add("Status: " + valueOrNone(target.targetStatus()));
		lines.add("Infinity Exception: " + valueOrNone(target.infinityException()));
		return lines;
	}

	/**
	 * Null or blank strings are shown as "None".
	 */
	private static String valueOrNone(String value) {
		return value == null || value.isBlank() ? "None" : value;
	}

	private static String fit(Minecraft minecraft, String value) {
		if (minecraft.f_91062_.m_92895_(value) <= MAX_LINE_WIDTH)
			return value;
		// Cuts to 9 px below the limit so the appended "..." still fits within it.
		return minecraft.f_91062_.m_92834_(value, MAX_LINE_WIDTH - 9) + "...";
	}

	private static int withAlpha(int rgb, int alpha) {
		// Clamps alpha to 0..255 and ORs it into the top byte; rgb must hold only the low 24 bits,
		// as every caller here passes.
		return (Math.max(0, Math.min(255, alpha)) << 24) | rgb;
	}
}

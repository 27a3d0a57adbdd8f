/*
 * Replaces the vanilla hotbar with a nine-slot skill hotbar that the technique-hotbar modifier key
 * toggles on and off on the client. Each client tick watches for the modifier's press edge and
 * asks the server for a fresh snapshot when the active technique changes, when the cached one is
 * stale, or about once a second while shown. The tick also pins the vanilla selected slot and
 * recomputes the highlighted skill slot. Number keys 1-9 send a press message with phase 0, then
 * on release a phase 1 message with the held milliseconds. Rendering reads the cached snapshot tag
 * from TechniqueHotbarSystemManager through its "slotN…" keys, and all state is static and shared
 * by the tick, input and render handlers.
 */
package com.fensafen.jujutsucraftaddon.hotbar;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModKeyMappings;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.TechniqueHotbarUseMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class TechniqueHotbarClientEvents {
	/**
	 * Texture of the vanilla hotbar: the region at (0,0) of size 182x22 is the bar, and the region
	 * at (0,22) of size 24x22 is the selection frame.
	 */
	private static final ResourceLocation WIDGETS_LOCATION = new ResourceLocation("minecraft",
			"textures/gui/widgets.png");
	/**
	 * Maps a slot index to the time its number key went down, in milliseconds; an entry means the
	 * key is held, and entries are removed on release, toggle-off or reset.
	 */
	private static final Map<Integer, Long> ACTIVE_NUMBER_KEYS = new HashMap<>();

	private static boolean overlayEnabled;
	private static boolean modifierWasDown;
	/**
	 * NaN means no technique seen yet, so the first tick with a player always requests a sync.
	 */
	private static double lastTechniqueId = Double.NaN;
	/**
	 * Vanilla selected slot to hold fixed while the overlay is on; -1 means none remembered.
	 */
	private static int rememberedVanillaSlot = -1;
	private static int selectedSkillSlot = -1;
	/**
	 * Counts ticks since the last periodic sync while the overlay is enabled.
	 */
	private static int heldSyncTicker;
	/**
	 * Time of the last sync request, used for the 120 ms throttle in requestSync.
	 */
	private static long lastSyncRequestAt;

	private TechniqueHotbarClientEvents() {
	}

	/**
	 * True only when the overlay is toggled on, no screen is open and a local player exists.
	 */
	public static boolean isOverlayVisible() {
		Minecraft minecraft = Minecraft.m_91087_();
		return overlayEnabled && minecraft != null && minecraft.f_91080_ == null && minecraft.f_91074_ != null;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Client ticks fire in both phases; work only at END so it runs once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// With no player, as after leaving a world, the toggle is cleared and held keys send their
		// releases. The technique id becomes NaN so the next world syncs at once.
		if (player == null) {
			resetClientState(true);
			lastTechniqueId = Double.NaN;
			modifierWasDown = false;
			return;
		}

		boolean modifierDown = JujutsucraftaddonModKeyMappings.TECHNIQUE_HOTBAR_MODIFIER.m_90857_();
		// Toggles only on the rising edge, so holding the key flips once. modifierWasDown is still
		// updated while a screen is open, so a key held through closing a screen does not toggle.
		if (minecraft.f_91080_ == null && modifierDown && !modifierWasDown) {
			toggleOverlay(player);
		}
		modifierWasDown = modifierDown;

		double techniqueId = TechniqueHotbarSystemManager.resolveActiveTechniqueId(player);
		// Ids are doubles compared with a 0.0001 tolerance; a change from 1.0 to 2.0 triggers a
		// request. If the throttle drops it, the outdated-snapshot check below retries while the
		// overlay is on.
		if (Double.isNaN(lastTechniqueId) || Math.abs(lastTechniqueId - techniqueId) > 0.0001D) {
			requestSync();
			lastTechniqueId = techniqueId;
		}

		if (!overlayEnabled) {
			rememberedVanillaSlot = -1;
			heldSyncTicker = 0;
			return;
		}

		if (rememberedVanillaSlot < 0) {
			rememberedVanillaSlot = player.m_150109_().f_35977_;
		}
		heldSyncTicker++;
		// Undoes any change to the vanilla selected slot each tick, so number keys used for skills
		// do not switch the held item.
		if (rememberedVanillaSlot >= 0 && player.m_150109_().f_35977_ != rememberedVanillaSlot) {
			player.m_150109_().f_35977_ = rememberedVanillaSlot;
		}

		// Twenty ticks is about one second; the request still passes through the 120 ms throttle.
		if (heldSyncTicker >= 20 || isSnapshotOutdated(techniqueId)) {
			heldSyncTicker = 0;
			requestSync();
		}

		selectedSkillSlot = resolveHighlightedSlot(player,
				TechniqueHotbarSystemManager.getClientCachedSnapshotView(),
				selectedSkillSlot);
	}

	@SubscribeEvent
	public static void onKeyInput(InputEvent.Key event) {
		// Presses are ignored while hidden, but releases go through, so a key pressed while
		// visible still sends its release after a screen opens.
		if (!isOverlayVisible() && event.getAction() != GLFW.GLFW_RELEASE) {
			return;
		}
		int slot = numberKeyToSlot(event.getKey());
		if (slot < 0) {
			return;
		}
		// GLFW_REPEAT matches neither branch, and the containsKey check stops a second press from
		// resending before release.
		if (event.getAction() == GLFW.GLFW_PRESS && !ACTIVE_NUMBER_KEYS.containsKey(slot)) {
			ACTIVE_NUMBER_KEYS.put(slot, System.currentTimeMillis());
			JujutsucraftaddonModNetworkHandler.sendToServer(new TechniqueHotbarUseMessage(slot, 0, 0));
		} else if (event.getAction() == GLFW.GLFW_RELEASE) {
			// remove returns null when no press was recorded, so no unmatched release is sent.
			// Example: press at 1000 ms and release at 1350 ms gives heldMs 350; the max clamps a
			// backward clock to 0.
			Long start = ACTIVE_NUMBER_KEYS.remove(slot);
			if (start != null) {
				int heldMs = (int) Math.max(0L, System.currentTimeMillis() - start);
				JujutsucraftaddonModNetworkHandler.sendToServer(
						new TechniqueHotbarUseMessage(slot, 1, heldMs));
			}
		}
	}

	@SubscribeEvent
	public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
		// Cancelling wheel scrolling keeps the vanilla slot from changing while skills are shown.
		if (isOverlayVisible()) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
		// Checks the toggle rather than isOverlayVisible, so the vanilla hotbar and item name stay
		// hidden even with a screen open.
		if (!overlayEnabled) {
			return;
		}
		ResourceLocation overlayId = event.getOverlay().id();
		if (VanillaGuiOverlay.HOTBAR.id().equals(overlayId)
				|| VanillaGuiOverlay.ITEM_NAME.id().equals(overlayId)) {
			event.setCanceled(true);
		}
	}

	/** Draws the skill hotbar over the HUD, where the vanilla hotbar it hides stood. */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		renderOverlay(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_());
	}

	/**
	 * Draws nothing unless visible. The order is shell, slots, cursed energy bar, then label, so
	 * the label and icons sit over the bar texture.
	 */
	public static void renderOverlay(GuiGraphics graphics, int width, int height) {
		if (!isOverlayVisible())
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null)
			return;

		CompoundTag snap = TechniqueHotbarSystemManager.getClientCachedSnapshotView();
		double currentTechniqueId = TechniqueHotbarSystemManager.resolveActiveTechniqueId(player);
		// Without a technique the empty bar is drawn with no highlight (-1) and a notice.
		if (!snap.m_128471_("hasTechnique")) {
			renderVanillaHotbarShell(graphics, width, height, -1);
			drawHotbarMessage(graphics, minecraft, width, height, "Nenhuma tecnica ativa.");
			return;
		}
		// A snapshot for a different technique than the player now has is not drawn; a waiting
		// notice shows until the sync arrives.
		if (Math.abs(snap.m_128459_("activeTechniqueId") - currentTechniqueId) > 0.0001D) {
			renderVanillaHotbarShell(graphics, width, height, -1);
			drawHotbarMessage(graphics, minecraft, width, height, "Sincronizando skills...");
			return;
		}

		int highlightSlot = resolveHighlightedSlot(player, snap, selectedSkillSlot);
		// Written back so the tick and render paths keep the same highlight.
		selectedSkillSlot = highlightSlot;
		renderVanillaHotbarShell(graphics, width, height, highlightSlot);

		for (int i = 0; i < 9; i++) {
			renderSkillSlot(graphics, minecraft, width, height, snap, i, i == highlightSlot);
		}

		renderCursedEnergyDisplay(graphics, minecraft, player, width, height);

		String label = highlightSlot >= 0 && isSlotConfigured(snap, highlightSlot)
				? fallback(snap.m_128461_("slot" + highlightSlot + "Name"), "Skill")
				: "Hotbar de skills ativa";
		drawHotbarMessage(graphics, minecraft, width, height, label);
	}

	private static void renderVanillaHotbarShell(GuiGraphics graphics, int width, int height, int highlightSlot) {
		int centerX = width / 2;
		// The 182-pixel bar is centred, so it starts 91 pixels left of centre.
		int hotbarX = centerX - 91;
		int hotbarY = height - 22;
		graphics.m_280168_().m_85836_();
		// Pushes the bar back in depth so icons drawn later appear on top; push and pop keep the
		// shift from leaking.
		graphics.m_280168_().m_252880_(0.0F, 0.0F, -90.0F);
		graphics.m_280218_(WIDGETS_LOCATION, hotbarX, hotbarY, 0, 0, 182, 22);
		if (highlightSlot >= 0) {
			// The frame is one pixel left and up of its slot at a 20-pixel pitch; slot 3 gives
			// hotbarX + 59.
			graphics.m_280218_(WIDGETS_LOCATION, hotbarX - 1 + highlightSlot * 20, hotbarY - 1, 0, 22, 24, 22);
		}
		graphics.m_280168_().m_85849_();
	}

	private static void renderSkillSlot(GuiGraphics graphics, Minecraft minecraft, int width, int height,
			CompoundTag snap, int slot, boolean selected) {
		// Icon position inside the bar: with width 320, slot 0 gives x 72, three pixels right of
		// the bar at 69, and y is three pixels below the bar top.
		int slotX = width / 2 - 90 + slot * 20 + 2;
		int slotY = height - 19;
		// Unconfigured slots show a black square, a dash and a grey slot number.
		if (!isSlotConfigured(snap, slot)) {
			graphics.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0xFF000000);
			graphics.m_280056_(minecraft.f_91062_, "-", slotX + 6, slotY + 4, 0xFFA0A0A0, false);
			graphics.m_280056_(minecraft.f_91062_, Integer.toString(slot + 1), slotX + 11, slotY + 10, 0xFFA0A0A0,
					false);
			return;
		}

		TechniqueHotbarIconResolver.SkillIcon icon = TechniqueHotbarIconResolver.resolve(
				snap.m_128461_("slot" + slot + "Name"),
				snap.m_128471_("slot" + slot + "Passive"),
				snap.m_128471_("slot" + slot + "Physical"),
				snap.m_128459_("slot" + slot + "SelectNumber"),
				snap.m_128459_("slot" + slot + "TechniqueId"));

		// Draws the whole texture, scaled from its own size down to 16x16.
		graphics.m_280411_(icon.texture(), slotX, slotY, 16, 16, 0.0F, 0.0F, icon.textureWidth(),
				icon.textureHeight(),
				icon.textureWidth(), icon.textureHeight());

		// A held key darkens the whole icon; any other unselected slot gets a 4-pixel strip at the
		// bottom; the selected slot gets neither.
		if (ACTIVE_NUMBER_KEYS.containsKey(slot)) {
			graphics.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0x42000000);
		} else if (!selected) {
			graphics.m_280509_(slotX, slotY + 12, slotX + 16, slotY + 16, 0x34000000);
		}
		graphics.m_280056_(minecraft.f_91062_, Integer.toString(slot + 1), slotX + 11, slotY + 10, 0xFFFFFFFF, false);
	}

	private static void drawHotbarMessage(GuiGraphics graphics, Minecraft minecraft, int width, int height,
			String text) {
		String label = compactLabel(text);
		// Text width plus 12 pixels of padding, capped at the 182-pixel bar width; the box sits
		// just above the bar.
		int boxWidth = Math.min(182, minecraft.f_91062_.m_92895_(label) + 12);
		int x = width / 2 - boxWidth / 2;
		int y = height - 38;
		graphics.m_280509_(x, y, x + boxWidth, y + 12, 0x90000000);
		graphics.m_280137_(minecraft.f_91062_, label, width / 2, y + 2, 0xFFFFFFFF);
	}

	private static void renderCursedEnergyDisplay(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player, int width, int height) {
		// Falls back to default variables when the capability is absent.
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		double currentCe = Math.max(0.0D, vars.PlayerCursePower);
		// Uses the largest of current, MAX and Former, so the fill never exceeds full; current 150
		// with MAX 100 gives a maximum of 150.
		double maxCe = Math.max(currentCe, Math.max(vars.PlayerCursePowerMAX, vars.PlayerCursePowerFormer));
		int barWidth = 88;
		int boxX = width / 2 - 91;
		// Rows of hearts: max health plus absorption over 20, rounded up, at least one.
		int heartRows = Math.max(1, Mth.m_14167_((player.m_21233_() + player.m_6103_()) / 20.0F));
		// Moves up 10 pixels per extra heart row, at most four rows; 60 health gives 3 rows, so
		// boxY is height - 72.
		int boxY = height - 52 - Math.min(4, Math.max(0, heartRows - 1)) * 10;
		// The inner width is 82; 50 of 200 gives round(20.5) = 21. A near-zero maximum draws no
		// fill and avoids dividing by zero.
		int fillWidth = maxCe <= 0.0001D ? 0 : (int) Math.round((barWidth - 6) * Math.min(1.0D, currentCe / maxCe));
		String label = "CE " + trimDouble(currentCe) + "/" + trimDouble(maxCe);
		graphics.m_280509_(boxX, boxY, boxX + barWidth, boxY + 12, 0x90000000);
		graphics.m_280509_(boxX + 3, boxY + 8, boxX + barWidth - 3, boxY + 10, 0xFF242424);
		if (fillWidth > 0) {
			graphics.m_280509_(boxX + 3, boxY + 8, boxX + 3 + fillWidth, boxY + 10, 0xFFF49733);
		}
		graphics.m_280056_(minecraft.f_91062_, label, boxX + 4, boxY + 1, 0xFFFFFFFF, false);
	}

	private static boolean isSnapshotOutdated(double techniqueId) {
		CompoundTag snap = TechniqueHotbarSystemManager.getClientCachedSnapshotView();
		return !snap.m_128471_("hasTechnique")
				|| Math.abs(snap.m_128459_("activeTechniqueId") - techniqueId) > 0.0001D;
	}

	/**
	 * Requests within 120 ms of the last one are dropped, not queued.
	 */
	private static void requestSync() {
		long now = System.currentTimeMillis();
		if (now - lastSyncRequestAt < 120L) {
			return;
		}
		lastSyncRequestAt = now;
		JujutsucraftaddonModNetworkHandler.sendToServer(new TechniqueHotbarSyncRequestMessage());
	}

	private static void toggleOverlay(LocalPlayer player) {
		overlayEnabled = !overlayEnabled;
		if (overlayEnabled) {
			// Enabling remembers the current vanilla slot, picks a highlight without the old one,
			// asks for a sync and shows an action-bar notice.
			rememberedVanillaSlot = player.m_150109_().f_35977_;
			heldSyncTicker = 0;
			selectedSkillSlot = resolveHighlightedSlot(player,
					TechniqueHotbarSystemManager.getClientCachedSnapshotView(),
					-1);
			requestSync();
			player.m_5661_(Component.m_237113_("Hotbar de skills ativada."), true);
		} else {
			// Disabling first sends releases for held keys so the server sees each started skill
			// end.
			releaseActiveSkillKeys();
			rememberedVanillaSlot = -1;
			heldSyncTicker = 0;
			selectedSkillSlot = -1;
			player.m_5661_(Component.m_237113_("Hotbar de skills desativada."), true);
		}
	}

	private static void releaseActiveSkillKeys() {
		if (ACTIVE_NUMBER_KEYS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Copies and clears before sending, so the map is empty no matter what the sends do.
		Map<Integer, Long> copy = new HashMap<>(ACTIVE_NUMBER_KEYS);
		ACTIVE_NUMBER_KEYS.clear();
		for (Map.Entry<Integer, Long> entry : copy.entrySet()) {
			int heldMs = (int) Math.max(0L, now - entry.getValue());
			JujutsucraftaddonModNetworkHandler.sendToServer(
					new TechniqueHotbarUseMessage(entry.getKey(), 1, heldMs));
		}
	}

	/**
	 * With clearToggle false the overlay flag is kept; the one shown caller passes true.
	 */
	private static void resetClientState(boolean clearToggle) {
		if (clearToggle) {
			overlayEnabled = false;
		}
		modifierWasDown = false;
		releaseActiveSkillKeys();
		rememberedVanillaSlot = -1;
		heldSyncTicker = 0;
		selectedSkillSlot = -1;
	}

	/**
	 * Priority: the slot matching the player's selected technique, then the fallback if it is
	 * still configured, then the first configured slot, else -1.
	 */
	private static int resolveHighlightedSlot(LocalPlayer player, CompoundTag snap, int fallbackSlot) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		int selectedByTechnique = findMatchingSlot(snap, vars.PlayerSelectCurseTechnique);
		if (selectedByTechnique >= 0) {
			return selectedByTechnique;
		}
		if (fallbackSlot >= 0 && isSlotConfigured(snap, fallbackSlot)) {
			return fallbackSlot;
		}
		for (int i = 0; i < 9; i++) {
			if (isSlotConfigured(snap, i)) {
				return i;
			}
		}
		return -1;
	}

	private static int findMatchingSlot(CompoundTag snap, double selectNumber) {
		for (int i = 0; i < 9; i++) {
			// The first slot within 0.0001 wins when several share a select number.
			if (isSlotConfigured(snap, i) && Math.abs(snap.m_128459_("slot" + i + "SelectNumber") - selectNumber) < 0.0001D) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSlotConfigured(CompoundTag snap, int slot) {
		// The bounds check keeps lookups to slots 0-8; a missing key reads as false.
		return slot >= 0 && slot < 9 && snap.m_128471_("slot" + slot + "Configured");
	}

	private static int numberKeyToSlot(int key) {
		// Only the top-row digit keys map to slots; any other key gives -1.
		return switch (key) {
			case GLFW.GLFW_KEY_1 -> 0;
			case GLFW.GLFW_KEY_2 -> 1;
			case GLFW.GLFW_KEY_3 -> 2;
			case GLFW.GLFW_KEY_4 -> 3;
			case GLFW.GLFW_KEY_5 -> 4;
			case GLFW.GLFW_KEY_6 -> 5;
			case GLFW.GLFW_KEY_7 -> 6;
			case GLFW.GLFW_KEY_8 -> 7;
			case GLFW.GLFW_KEY_9 -> 8;
			default -> -1;
		};
	}

	private static String compactLabel(String label) {
		if (label == null || label.isBlank()) {
			return "-";
		}
		// "Domain Expansion:  Infinite Void" becomes "Domain Infinite Void". Text over 32
		// characters keeps 29 and adds "...", which makes 32.
		String cleaned = label
				.replace("Domain Expansion:", "Domain")
				.replace("Extension:", "Ext")
				.replace("Technique:", "Tech")
				.replaceAll("\\s+", " ")
				.trim();
		if (cleaned.length() <= 32) {
			return cleaned;
		}
		return cleaned.substring(0, 29) + "...";
	}

	private static String trimDouble(double value) {
		// Near-whole values print as integers, so 100.00001 gives "100"; others get two decimals
		// with a dot, so 12.5 gives "12.50".
		if (Math.abs(value - Math.rint(value)) < 0.0001D) {
			return Integer.toString((int) Math.rint(value));
		}
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String fallback(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}
}

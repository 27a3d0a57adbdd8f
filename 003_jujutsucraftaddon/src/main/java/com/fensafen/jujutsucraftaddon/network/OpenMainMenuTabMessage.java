/*
 * Server-to-client command to open the mod's main menu on a chosen tab. On the server, open calls
 * m_6915_ when the player's two menu fields differ, then sends the tab id to that player alone.
 * The client handler resolves the id to a JJKTab class, passes it to JujutsuMenuScreen.requestTab,
 * and then shows a new JujutsuMenuScreen, in that order.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.client.screens.AbilityTab;
import com.fensafen.jujutsucraftaddon.client.screens.ClanCodexTab;
import com.fensafen.jujutsucraftaddon.client.screens.CombatRevampTab;
import com.fensafen.jujutsucraftaddon.client.screens.CursedToolsTab;
import com.fensafen.jujutsucraftaddon.client.screens.JJKTab;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.ProfessionPathTab;
import com.fensafen.jujutsucraftaddon.client.screens.ProgressionTab;
import com.fensafen.jujutsucraftaddon.client.screens.RCTLoadoutTab;
import com.fensafen.jujutsucraftaddon.client.screens.RerollShopTab;
import com.fensafen.jujutsucraftaddon.client.screens.TechniqueHotbarTab;
import com.fensafen.jujutsucraftaddon.client.screens.TraitCodexTab;
import com.fensafen.jujutsucraftaddon.client.screens.UtilitySystemsTab;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class OpenMainMenuTabMessage {
	private final String tabId;

	public OpenMainMenuTabMessage(String tabId) {
		// "ability" is the fallback for a null id, and resolveTab maps it to AbilityTab through
		// its default branch.
		this.tabId = tabId == null ? "ability" : tabId;
	}

	public static void encode(OpenMainMenuTabMessage message, FriendlyByteBuf buffer) {
		buffer.m_130070_(message == null ? "ability" : message.tabId);
	}

	public static OpenMainMenuTabMessage decode(FriendlyByteBuf buffer) {
		return new OpenMainMenuTabMessage(buffer.m_130277_());
	}

	public static void handle(OpenMainMenuTabMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			if (!context.getDirection().getReceptionSide().isClient()) return;
			OpenMainMenuTabMessage.handleClient(message == null ? "ability" : message.tabId);
		});
		context.setPacketHandled(true);
	}

	public static void open(ServerPlayer player, String tabId) {
		if (player == null) return;
		if (player.f_36096_ != player.f_36095_) player.m_6915_();
		JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> player), new OpenMainMenuTabMessage(tabId));
	}

	@OnlyIn(Dist.CLIENT)
	private static void handleClient(String tabId) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft == null) return;
		// The tab request goes in before the new screen is passed to m_91152_. A null Minecraft
		// instance skips both steps.
		JujutsuMenuScreen.requestTab(OpenMainMenuTabMessage.resolveTab(tabId));
		minecraft.m_91152_(new JujutsuMenuScreen());
	}

	@OnlyIn(Dist.CLIENT)
	private static Class<? extends JJKTab> resolveTab(String tabId) {
		// Ids are trimmed and lower-cased with Locale.ROOT, so " Combat " selects CombatRevampTab.
		// Null, empty and unknown ids such as "xyz" fall to AbilityTab.
		String id = tabId == null ? "" : tabId.trim().toLowerCase(Locale.ROOT);
		return switch (id) {
			case "progression" -> ProgressionTab.class;
			case "combat" -> CombatRevampTab.class;
			case "rct" -> RCTLoadoutTab.class;
			case "hotbar" -> TechniqueHotbarTab.class;
			case "utility" -> UtilitySystemsTab.class;
			case "tools" -> CursedToolsTab.class;
			case "profession" -> ProfessionPathTab.class;
			case "trait" -> TraitCodexTab.class;
			case "clan" -> ClanCodexTab.class;
			case "shop" -> RerollShopTab.class;
			default -> AbilityTab.class;
		};
	}
}

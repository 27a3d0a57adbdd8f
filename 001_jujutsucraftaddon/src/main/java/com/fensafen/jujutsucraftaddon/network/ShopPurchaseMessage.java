package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.ShopSystem;

import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client when the player clicks a purchase button.
 * The server checks the lock (jjkuShopEnabled) and hands the purchase to ShopSystem.
 * A short per-player rate limit prevents rapid double-click spam.
 */
public class ShopPurchaseMessage {

    private final String itemId;

    public ShopPurchaseMessage(String itemId) { this.itemId = itemId; }

    public static void encode(ShopPurchaseMessage message, FriendlyByteBuf buffer) {
        // Item ids are capped at 64 characters, and decode uses the same cap.
        buffer.m_130072_(message.itemId, 64);
    }

    public static ShopPurchaseMessage decode(FriendlyByteBuf buffer) {
        return new ShopPurchaseMessage(buffer.m_130136_(64));
    }

    public static void handle(ShopPurchaseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Per-player rate limit: a buy can't land more than once per 250 ms.
            long now = net.minecraft.Util.m_137550_();
            long lastTry = player.getPersistentData().m_128454_("jjku_shop_purchase_cd");
            // A negative difference (stored stamp ahead of now) also passes and resets the stamp.
            // Example: tries at 1000 ms and 1100 ms, and the second is dropped. A try at 1250 ms
            // passes.
            if (now - lastTry < 0 || now - lastTry >= 250) {
                // The stamp is set before the shop gate, so a rejected try while the shop is
                // locked still starts the cooldown.
                player.getPersistentData().m_128356_("jjku_shop_purchase_cd", now);
            } else {
                return; // still cooling down
            }

            // GameRule gate: the shop can be locked globally.
            var grs = player.m_284548_().m_46469_();
            if (!grs.m_46207_(com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§c⛓ The shop is locked. (jjkuShopEnabled = false)"), true);
                return;
            }

            // A false return gives one combined message, covering both too few coins and an
            // unknown item.
            if (!com.fensafen.jujutsucraftaddon.util.ShopSystem.purchase(player, message.itemId)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cNot enough Cursed Coins, or item not found."), true);
            }
        });
        context.setPacketHandled(true);
    }
}

/*
 * Asks the server to buy one item by id; the server refuses while the shop game rule is off and
 * otherwise leaves the purchase to ShopSystem, showing an action-bar message when it fails.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.ShopSystem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ShopPurchaseMessage {
    private final String itemId;

    public ShopPurchaseMessage(String itemId) {
        this.itemId = itemId;
    }

    /**
     * The id is written as a UTF string and read back by decode with the matching default-length
     * read.
     */
    public static void encode(ShopPurchaseMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.itemId);
    }

    public static ShopPurchaseMessage decode(FriendlyByteBuf buffer) {
        return new ShopPurchaseMessage(buffer.m_130277_());
    }

    public static void handle(ShopPurchaseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // The shop game rule is read from the sender's current level on every request, so
            // turning it off blocks purchases right away.
            if (!player.m_284548_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED)) {
                player.m_5661_(Component.m_237113_("§c\u26D3 The shop is locked. (jjkuShopEnabled = false)"), true);
                return;
            }

            // A false result produces a single message that covers both an unknown id and too few
            // coins; on success nothing is shown here.
            if (!ShopSystem.purchase(player, message.itemId)) {
                player.m_5661_(Component.m_237113_("§cNot enough Cursed Coins, or item not found."), true);
            }
        });
        context.setPacketHandled(true);
    }
}

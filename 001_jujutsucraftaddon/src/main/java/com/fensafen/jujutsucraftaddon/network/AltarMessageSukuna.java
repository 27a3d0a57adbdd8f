/*
 * Moves one int page from client to server and, on the server thread, passes it with the key
 * "Sukuna" to CtRadialExtras.legacy for the sender. The handler compares the PRESS_Z persistent
 * flag before and after that call. It runs KeyStartTechniqueOnKeyReleasedProcedure only when the
 * flag went from false to true. Registration at common setup binds buffer, the buffer constructor
 * and handler to the mod's channel.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.CtRadialExtras;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AltarMessageSukuna {
    /**
     * The single payload value. It is written and read as one 4-byte int, so buffer and the buffer
     * constructor must match.
     */
    private final int page;

    public AltarMessageSukuna(int page) {
        this.page = page;
    }

    public AltarMessageSukuna(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageSukuna message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle simply forward to buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageSukuna message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageSukuna decode(FriendlyByteBuf buffer) {
        return new AltarMessageSukuna(buffer);
    }

    public static void handler(AltarMessageSukuna message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets queue work, yet the packet is marked handled either way.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Taken before pressAction, so that only a PRESS_Z newly set by this packet starts
                // the technique. A flag that was already true does not.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageSukuna message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        // A null sender, or one that is not a ServerPlayer, falls through silently.
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Sukuna", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageSukuna.class,
                AltarMessageSukuna::buffer,
                AltarMessageSukuna::new,
                AltarMessageSukuna::handler);
    }
}

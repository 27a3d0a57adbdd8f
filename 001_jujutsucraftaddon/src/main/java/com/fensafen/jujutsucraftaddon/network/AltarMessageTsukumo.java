/*
 * Carries a page number from client to server and passes it, with the fixed name "Tsukumo", to
 * CtRadialExtras.legacy for the sender. On the server thread the handler samples the sender's
 * PRESS_Z persistent flag before and after that call. KeyStartTechniqueOnKeyReleasedProcedure runs
 * only when the flag changed from false to true during the call. registerMessage adds the class to
 * the mod's channel at common setup using buffer, the buffer constructor and handler.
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
public final class AltarMessageTsukumo {
    /**
     * Page chosen on the client, sent as a single int and handed on unchanged.
     */
    private final int page;

    public AltarMessageTsukumo(int page) {
        this.page = page;
    }

    public AltarMessageTsukumo(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    /**
     * Encoder: one int, read back by the FriendlyByteBuf constructor in the same order.
     */
    public static void buffer(AltarMessageTsukumo message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * Thin wrapper over buffer; decode and handle likewise wrap the constructor and handler.
     */
    public static void encode(AltarMessageTsukumo message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageTsukumo decode(FriendlyByteBuf buffer) {
        return new AltarMessageTsukumo(buffer);
    }

    public static void handle(AltarMessageTsukumo message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void handler(AltarMessageTsukumo message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets in any direction other than client to server are only marked handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer serverPlayer = context.getSender();
                // PRESS_Z before the press; false when there is no sender. Example: false then
                // true after pressAction starts the technique; true before never does.
                boolean cursedReleased = serverPlayer != null && serverPlayer.getPersistentData().m_128471_("PRESS_Z");
                // A null sender reaches pressAction, whose instanceof test turns it into a no-op.
                pressAction(serverPlayer, message.page);
                // Start the technique if this press switched PRESS_Z on.
                if (serverPlayer != null && !cursedReleased && serverPlayer.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(serverPlayer);
                }
            });
        }
        // Set on the network thread at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    /**
     * Skips null and any Player that is not a ServerPlayer.
     */
    public static void pressAction(Player entity, int page) {
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Tsukumo", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageTsukumo.class, AltarMessageTsukumo::buffer, AltarMessageTsukumo::new, AltarMessageTsukumo::handler);
    }
}

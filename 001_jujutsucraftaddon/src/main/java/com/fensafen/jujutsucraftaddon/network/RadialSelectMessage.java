/*
 * The client tells the server which radial entry was picked, identified by request, kind, slot and
 * extraId, plus a cast flag. Fields are written in that order and read back through the chained
 * constructor, whose arguments are evaluated left to right. On PLAY_TO_SERVER the handler queues
 * CtRadialService.select with the sender. Other directions and missing senders are ignored.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.CtRadialService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RadialSelectMessage {
    private final int request;
    private final int kind;
    private final int slot;
    private final String extraId;
    private final boolean cast;

    public RadialSelectMessage(int request, int kind, int slot, String extraId, boolean cast) {
        this.request = request;
        this.kind = kind;
        this.slot = slot;
        this.extraId = extraId;
        this.cast = cast;
    }

    public RadialSelectMessage(FriendlyByteBuf buffer) {
        this(
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130136_(128),
            buffer.readBoolean()
        );
    }

    public static void buffer(RadialSelectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.request);
        buffer.m_130130_(message.kind);
        buffer.m_130130_(message.slot);
        // The 128 passed to m_130072_ here matches the limit passed to m_130136_ when reading, and
        // the one used for extraId in RadialEntriesMessage.
        buffer.m_130072_(message.extraId, 128);
        buffer.writeBoolean(message.cast);
    }

    public static void handler(RadialSelectMessage message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                if (context.getSender() != null) {
                    // No field is checked here; all five values are passed as received to
                    // CtRadialService.select.
                    CtRadialService.select(context.getSender(), message.request, message.kind, message.slot, message.extraId, message.cast);
                }
            });
        }
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
            RadialSelectMessage.class,
            RadialSelectMessage::buffer,
            RadialSelectMessage::new,
            RadialSelectMessage::handler
        );
    }
}

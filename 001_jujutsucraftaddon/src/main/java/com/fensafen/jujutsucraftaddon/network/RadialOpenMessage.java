/*
 * The client asks the server to open the radial menu, sending a request number and whether the
 * player is sneaking. The buffer constructor chains to the main constructor, and left-to-right
 * argument evaluation reads the int before the boolean, matching buffer. The handler acts only on
 * PLAY_TO_SERVER and calls CtRadialService.open on the server thread.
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
public final class RadialOpenMessage {
    private final int request;
    private final boolean sneaking;

    public RadialOpenMessage(int request, boolean sneaking) {
        this.request = request;
        this.sneaking = sneaking;
    }

    public RadialOpenMessage(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void buffer(RadialOpenMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.request);
        buffer.writeBoolean(message.sneaking);
    }

    public static void handler(RadialOpenMessage message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                // The sender is checked inside the queued task, so a message without a player is
                // dropped silently. It is still marked handled either way.
                if (context.getSender() != null) {
                    CtRadialService.open(context.getSender(), message.request, message.sneaking);
                }
            });
        }
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
            RadialOpenMessage.class,
            RadialOpenMessage::buffer,
            RadialOpenMessage::new,
            RadialOpenMessage::handler
        );
    }
}

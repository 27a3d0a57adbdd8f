/*
 * Carries the list of radial menu entries from server to client, along with a request number and
 * the selected slot. Integers go through m_130130_ and come back through m_130242_. Strings use
 * m_130072_ and m_130136_, with a limit of 512 for names and 128 for extra ids. The handler acts
 * only on PLAY_TO_CLIENT and queues CtRadialClient.receive on the client dist.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.CtRadialClient;
import com.fensafen.jujutsucraftaddon.util.CtRadialEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RadialEntriesMessage {
    public final int request;
    public final int selectedSlot;
    public final List<CtRadialEntry> entries;

    public RadialEntriesMessage(int request, int selectedSlot, List<CtRadialEntry> entries) {
        this.request = request;
        this.selectedSlot = selectedSlot;
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the message. It throws on a null list or a null element.
        this.entries = List.copyOf(entries);
    }

    public RadialEntriesMessage(FriendlyByteBuf buffer) {
        this.request = buffer.m_130242_();
        this.selectedSlot = buffer.m_130242_();
        int size = buffer.m_130242_();
        // The count is checked before allocating, and a negative value or one above 128 aborts
        // decoding. Senders must therefore keep to at most 128 entries, because buffer does not
        // check this.
        if (size < 0 || size > 128) throw new IllegalArgumentException("Invalid radial entry count");
        List<CtRadialEntry> parsed = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, which keeps this read order in step with the
            // write order in buffer.
            parsed.add(new CtRadialEntry(
                buffer.m_130242_(),
                buffer.m_130136_(512),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130136_(128)
            ));
        }
        this.entries = List.copyOf(parsed);
    }

    public static void buffer(RadialEntriesMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.request);
        buffer.m_130130_(message.selectedSlot);
        buffer.m_130130_(message.entries.size());
        // Each entry is written as slot, name, cost, the flags physical, passive and selectOnly,
        // then kind and extraId. For three entries the header count is 3 and this block repeats
        // three times.
        for (CtRadialEntry entry : message.entries) {
            buffer.m_130130_(entry.slot());
            buffer.m_130072_(entry.name(), 512);
            buffer.writeDouble(entry.cost());
            buffer.writeBoolean(entry.physical());
            buffer.writeBoolean(entry.passive());
            buffer.writeBoolean(entry.selectOnly());
            buffer.m_130130_(entry.kind());
            buffer.m_130072_(entry.extraId(), 128);
        }
    }

    public static void handler(RadialEntriesMessage message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CtRadialClient.receive(message)));
        }
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
            RadialEntriesMessage.class,
            RadialEntriesMessage::buffer,
            RadialEntriesMessage::new,
            RadialEntriesMessage::handler
        );
    }
}

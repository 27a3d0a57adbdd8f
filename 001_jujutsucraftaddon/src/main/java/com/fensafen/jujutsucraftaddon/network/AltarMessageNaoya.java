/*
 * Sends one int page to the server, where the sender and page are passed with the key "Naoya" to
 * CtRadialExtras.legacy on the server thread. Before that call the handler records the PRESS_Z
 * persistent flag. If the call turned the flag on, it then runs
 * KeyStartTechniqueOnKeyReleasedProcedure. Registration at common setup binds buffer, the buffer
 * constructor and handler.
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
public final class AltarMessageNaoya {
    /**
     * The whole payload. buffer and the buffer constructor write and read it as one int in
     * matching order.
     */
    private final int page;

    public AltarMessageNaoya(int page) {
        this.page = page;
    }

    public AltarMessageNaoya(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageNaoya message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle are thin aliases for buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageNaoya message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageNaoya decode(FriendlyByteBuf buffer) {
        return new AltarMessageNaoya(buffer);
    }

    public static void handler(AltarMessageNaoya message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets queue work. The packet is marked handled regardless.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Read before pressAction runs. For example, false here and true after the call
                // starts the technique, and true here means it is skipped.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageNaoya message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        // A null sender, or one that is not a ServerPlayer, is ignored.
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Naoya", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageNaoya.class,
                AltarMessageNaoya::buffer,
                AltarMessageNaoya::new,
                AltarMessageNaoya::handler);
    }
}

/*
 * Carries one int page from client to server and, on the server thread, passes it with the key
 * "Mahoraga" to CtRadialExtras.legacy for the sending player. The handler reads the PRESS_Z flag
 * in the player's persistent data before that call, and runs
 * KeyStartTechniqueOnKeyReleasedProcedure only when the call turned the flag on. Registration at
 * common setup binds buffer, the buffer constructor and handler to the mod's channel.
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
public final class AltarMessageMahoraga {
    /**
     * The only payload value. buffer writes it as a 4-byte int and the buffer constructor reads it
     * back in the same order.
     */
    private final int page;

    public AltarMessageMahoraga(int page) {
        this.page = page;
    }

    public AltarMessageMahoraga(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageMahoraga message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle only forward to buffer, the buffer constructor and handler.
     * Registration uses those three directly.
     */
    public static void encode(AltarMessageMahoraga message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageMahoraga decode(FriendlyByteBuf buffer) {
        return new AltarMessageMahoraga(buffer);
    }

    public static void handler(AltarMessageMahoraga message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets do anything, but the packet is marked handled in every
        // case.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // The flag is read before pressAction so that the check below can tell whether
                // this packet newly set PRESS_Z. For example, false before and true after starts
                // the technique, while true before skips it.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
            }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageMahoraga message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Mahoraga", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageMahoraga.class,
                AltarMessageMahoraga::buffer,
                AltarMessageMahoraga::new,
                AltarMessageMahoraga::handler);
    }
}

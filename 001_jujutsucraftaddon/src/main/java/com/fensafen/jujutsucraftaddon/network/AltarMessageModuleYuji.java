/*
 * Moves one int page from client to server and, on the server thread, hands it with the key
 * "ModuleYuji" to CtRadialExtras.legacy for the sender. The handler checks the PRESS_Z persistent
 * flag before and after that call, and starts KeyStartTechniqueOnKeyReleasedProcedure only on a
 * false-to-true change. At common setup, buffer, the buffer constructor and handler are registered
 * with the mod's channel.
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
public final class AltarMessageModuleYuji {
    /**
     * The single payload field. It is written and read as a 4-byte int, so buffer and the buffer
     * constructor must stay in step.
     */
    private final int page;

    public AltarMessageModuleYuji(int page) {
        this.page = page;
    }

    public AltarMessageModuleYuji(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public static void buffer(AltarMessageModuleYuji message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * encode, decode and handle just delegate to buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageModuleYuji message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageModuleYuji decode(FriendlyByteBuf buffer) {
        return new AltarMessageModuleYuji(buffer);
    }

    public static void handler(AltarMessageModuleYuji message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets from the server side are ignored, but setPacketHandled still runs for them.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // This snapshot comes before pressAction, so a PRESS_Z that was already true does
                // not start the technique again. Only a false-to-true change caused by this packet
                // does.
                boolean wasKeyPressed = player != null && player.getPersistentData().m_128471_("PRESS_Z");
                pressAction(player, message.page);
                if (player != null && !wasKeyPressed && player.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
                }
            });
        }
        context.setPacketHandled(true);
    }

    public static void handle(AltarMessageModuleYuji message, Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void pressAction(Player entity, int page) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // A null sender, or one that is not a ServerPlayer, falls through with no effect.
            CtRadialExtras.legacy(serverPlayer, "ModuleYuji", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageModuleYuji.class,
                AltarMessageModuleYuji::buffer,
                AltarMessageModuleYuji::new,
                AltarMessageModuleYuji::handler);
    }
}

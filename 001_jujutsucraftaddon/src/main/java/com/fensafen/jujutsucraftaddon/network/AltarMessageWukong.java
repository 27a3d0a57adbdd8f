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

/**
 * Registered on the mod bus, so registerMessage runs during common setup.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AltarMessageWukong {
    /**
     * Radial page from the client, forwarded untouched to CtRadialExtras.legacy with the "Wukong"
     * key.
     */
    private final int page;

    public AltarMessageWukong(int page) {
        this.page = page;
    }

    public AltarMessageWukong(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    /**
     * Single-int payload. The write here and the read in the buffer constructor must match.
     */
    public static void buffer(AltarMessageWukong message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * Delegating aliases. Registration references only buffer, the buffer constructor and handler.
     */
    public static void encode(AltarMessageWukong message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageWukong decode(FriendlyByteBuf buffer) {
        return new AltarMessageWukong(buffer);
    }

    public static void handle(AltarMessageWukong message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void handler(AltarMessageWukong message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets are acted on.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            context.enqueueWork(() -> {
                ServerPlayer serverPlayer = context.getSender();
                // Captured before pressAction so the post-press check fires only on an off-to-on
                // change of PRESS_Z. A null sender yields false.
                boolean cursedReleased = serverPlayer != null && serverPlayer.getPersistentData().m_128471_("PRESS_Z");
                pressAction(serverPlayer, message.page);
                // Start the technique if this press switched PRESS_Z on.
                if (serverPlayer != null && !cursedReleased && serverPlayer.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(serverPlayer);
                }
            });
        }
        // Marked handled whether or not the work was queued.
        context.setPacketHandled(true);
    }

    public static void pressAction(Player entity, int page) {
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Wukong", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageWukong.class, AltarMessageWukong::buffer, AltarMessageWukong::new, AltarMessageWukong::handler);
    }
}

/*
 * Carries a page number from client to server and passes it, with the fixed name "Three", to
 * CtRadialExtras.legacy for the sending player. The handler reads the player's PRESS_Z persistent
 * flag before and after that call on the server thread. It runs
 * KeyStartTechniqueOnKeyReleasedProcedure only when the flag went from false to true.
 * registerMessage adds the class to the mod's channel at common setup, with buffer as encoder, the
 * buffer constructor as decoder and handler as handler.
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
public final class AltarMessageThree {
    /**
     * Page index picked on the client; it travels as one int and is passed on as is.
     */
    private final int page;

    public AltarMessageThree(int page) {
        this.page = page;
    }

    public AltarMessageThree(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    /**
     * Writes exactly one int, which must match the single readInt in the FriendlyByteBuf
     * constructor.
     */
    public static void buffer(AltarMessageThree message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * Delegates to buffer; registerMessage passes buffer itself, as do decode and handle with
     * their targets.
     */
    public static void encode(AltarMessageThree message, FriendlyByteBuf buffer) {
        buffer(message, buffer);
    }

    public static AltarMessageThree decode(FriendlyByteBuf buffer) {
        return new AltarMessageThree(buffer);
    }

    public static void handle(AltarMessageThree message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        handler(message, contextSupplier);
    }

    public static void handler(AltarMessageThree message, java.util.function.Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only client-to-server packets do any work; in other directions the packet is still
        // marked handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            // The body runs later on the main server thread, where player data is read and
            // changed.
            context.enqueueWork(() -> {
                ServerPlayer serverPlayer = context.getSender();
                // Snapshot of PRESS_Z before the press, false with no sender; e.g. false here and
                // true after pressAction starts the technique, true here never does.
                boolean cursedReleased = serverPlayer != null && serverPlayer.getPersistentData().m_128471_("PRESS_Z");
                // Called even with a null sender; pressAction's instanceof test makes that a
                // no-op.
                pressAction(serverPlayer, message.page);
                // Start the technique if this press switched PRESS_Z on.
                if (serverPlayer != null && !cursedReleased && serverPlayer.getPersistentData().m_128471_("PRESS_Z")) {
                    KeyStartTechniqueOnKeyReleasedProcedure.execute(serverPlayer);
                }
            });
        }
        context.setPacketHandled(true);
    }

    /**
     * Any Player that is not a ServerPlayer, including null, is ignored.
     */
    public static void pressAction(Player entity, int page) {
        if (entity instanceof ServerPlayer serverPlayer) {
            CtRadialExtras.legacy(serverPlayer, "Three", page);
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageThree.class, AltarMessageThree::buffer, AltarMessageThree::new, AltarMessageThree::handler);
    }
}

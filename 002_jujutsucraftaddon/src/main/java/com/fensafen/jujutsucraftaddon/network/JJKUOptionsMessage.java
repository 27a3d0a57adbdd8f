/*
 * Client-to-server message that stores the sender's GUI scale and theme in the addon's player
 * variables capability, then syncs them back. Both values are clamped on the server before saving.
 * registerMessage adds the message to the channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JJKUOptionsMessage {
    private final float guiScale;
    private final int guiTheme;

    public JJKUOptionsMessage(FriendlyByteBuf buffer) {
        this.guiScale = buffer.readFloat();
        this.guiTheme = buffer.readInt();
    }

    public JJKUOptionsMessage(float guiScale, int guiTheme) {
        this.guiScale = guiScale;
        this.guiTheme = guiTheme;
    }

    /**
     * Float then int. The buffer constructor reads in this same order.
     */
    public static void buffer(JJKUOptionsMessage message, FriendlyByteBuf buffer) {
        buffer.writeFloat(message.guiScale);
        buffer.writeInt(message.guiTheme);
    }

    public static void handler(JJKUOptionsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            Player player = context.getSender();
            if (player == null) return;

            // Validate and clamp values
            float validatedScale = Math.max(0.75f, Math.min(1.5f, message.guiScale));
            // With the scale clamp just above, scale stays in 0.75 to 1.5 and theme in 0 to 5. A
            // scale of 2.0 becomes 1.5 and 0.5 becomes 0.75. A theme of 7 becomes 5 and -1 becomes
            // 0.
            int validatedTheme = Math.max(0, Math.min(5, message.guiTheme));

            // If the capability is absent, ifPresent skips the block, so nothing is saved or
            // synced.
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(
                    playerVariables -> {
                        playerVariables.GuiScale = validatedScale;
                        playerVariables.GuiTheme = validatedTheme;
                        // Synced after both fields are set, so the client gets the clamped values
                        // rather than the ones it sent.
                        playerVariables.syncPlayerVariables(player);
                    }
            );
        });
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(JJKUOptionsMessage.class, JJKUOptionsMessage::buffer, JJKUOptionsMessage::new, JJKUOptionsMessage::handler);
    }
}

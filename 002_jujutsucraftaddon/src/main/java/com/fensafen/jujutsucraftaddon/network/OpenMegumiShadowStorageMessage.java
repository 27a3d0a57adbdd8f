/*
 * Client-to-server request, with no body, to open the shadow storage menu. On the server, the
 * handler reads the sender's curse technique from the jujutsucraft player variables and refuses
 * with a message unless it equals 6.0. Otherwise it opens MegumiShadowStorageMenu through
 * NetworkHooks, giving the client the player's block position as extra data. registerMessage adds
 * the message to the channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.world.inventory.MegumiShadowStorageMenu;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenMegumiShadowStorageMessage {

    public OpenMegumiShadowStorageMessage() {}

    public OpenMegumiShadowStorageMessage(FriendlyByteBuf buffer) {}

    /**
     * The body is empty on both sides: nothing is written here, and the buffer constructor reads
     * nothing.
     */
    public static void buffer(OpenMegumiShadowStorageMessage message, FriendlyByteBuf buffer) {}

    public static void handler(OpenMegumiShadowStorageMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // When the capability is missing, a freshly constructed PlayerVariables is checked
            // instead, so that object's default technique value decides.
            JujutsucraftModVariables.PlayerVariables jjcVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());

            if (jjcVars.PlayerCurseTechnique2 != 6.0) {
                // The refusal goes only to the sender, and the method returns before any menu
                // opens.
                player.m_5661_(Component.m_237113_("§cOnly Megumi CT can use Shadow Storage"), true);
                return;
            }

            // The position is read once, so the server menu and the client's extra data carry the
            // same coordinates.
            BlockPos pos = player.m_20183_();
            // The consumer passed last writes the position into the open-screen data sent to the
            // client. It must stay in step with the buffer built below for the server-side menu.
            NetworkHooks.openScreen(player, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237113_("Shadow Storage");
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player playerEntity) {
                    // The server menu gets a new buffer holding the same position the client
                    // receives, so both sides build the menu from identical data.
                    return new MegumiShadowStorageMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos));
                }
            }, (Consumer<FriendlyByteBuf>) buf -> buf.m_130064_(pos));
        });
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(OpenMegumiShadowStorageMessage.class, OpenMegumiShadowStorageMessage::buffer, OpenMegumiShadowStorageMessage::new, OpenMegumiShadowStorageMessage::handler);
    }
}

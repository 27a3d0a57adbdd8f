/*
 * Lets a Nanami user pick Ratio Technique extension moves from a client menu by sending a page
 * number that the server handles in pressAction. The packet carries one int through buffer and the
 * decoding constructor. handler queues the work. pressAction checks the technique with isNanami
 * and the InfusedDomain flag with isExtensionEnabled, then selects slots 23–27 or presses the
 * domain key, and it names the chosen move through getMoveName.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionDomainKeyOnPressedProcedure;
import com.fensafen.jujutsucraftaddon.util.ExtensionTechniqueSelectionHelper;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageNanami {

    private final int page;

    public AltarMessageNanami(int page) {
        this.page = page;
    }

    public AltarMessageNanami(FriendlyByteBuf buf) {
        this.page = buf.readInt();
    }

    public static void buffer(AltarMessageNanami msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    /**
     * ctx.get() is called again inside the lambda; the sender lookup happens when the queued work
     * runs.
     */
    public static void handler(AltarMessageNanami msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> pressAction(ctx.get().getSender(), msg.page));
        ctx.get().setPacketHandled(true);
    }

    public static void pressAction(Player player, int page) {
        // Null senders and one side of the world are dropped before any check that would message
        // the player.
        if (player == null || player.m_9236_().m_5776_()) return;
        if (!isNanami(player)) {
            player.m_5661_(Component.m_237113_("Nanami extension is only available for Nanami users."), true);
            return;
        }
        // Page 5 skips the extension check so the domain key works with the extension off; every
        // other page, valid or not, needs the extension and otherwise gets a prompt.
        if (page != 5 && !isExtensionEnabled(player)) {
            player.m_5661_(Component.m_237113_("Enable Ratio Technique extension first."), true);
            return;
        }

        // Pages 0–4 map in order to slots 23–27. Unknown pages return from the default branch, so
        // they get no confirmation message.
        switch (page) {
            case 0 -> // Ratio Break
                    ExtensionTechniqueSelectionHelper.selectSlot(player, 23);
            case 1 -> // Overtime Slash
                    ExtensionTechniqueSelectionHelper.selectSlot(player, 24);
            case 2 -> // Ratio Bind
                    ExtensionTechniqueSelectionHelper.selectSlot(player, 25);
            case 3 -> // Collapse Barrage
                    ExtensionTechniqueSelectionHelper.selectSlot(player, 26);
            case 4 -> // Overtime Ratio
                    ExtensionTechniqueSelectionHelper.selectSlot(player, 27);
            case 5 -> // Domain key, allowed without the extension
                    ExtensionDomainKeyOnPressedProcedure.execute(player.m_9236_(), player);
            default -> {
                return;
            }
        }
        // Page 5 also reaches this point, and the bound of 4 keeps the domain key from printing a
        // "selected." line.
        if (page <= 4) {
            player.m_5661_(Component.m_237113_(getMoveName(page) + " selected."), true);
        }
    }

    private static boolean isNanami(Player player) {
        JujutsucraftModVariables.PlayerVariables jjcVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either technique slot holding 13.0 qualifies, so Nanami as the second technique also
        // passes.
        return jjcVars.PlayerCurseTechnique == 13.0 || jjcVars.PlayerCurseTechnique2 == 13.0;
    }

    private static boolean isExtensionEnabled(Player player) {
        // A player with no addon capability counts as not enabled, because of the false fallback.
        return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> cap.InfusedDomain)
                .orElse(false);
    }

    /**
     * pressAction only calls this with 0 through 4, and the labels match the slot comments above;
     * any other number gets the generic label.
     */
    private static String getMoveName(int page) {
        return switch (page) {
            case 0 -> "Ratio Break";
            case 1 -> "Overtime Slash";
            case 2 -> "Ratio Bind";
            case 3 -> "Collapse Barrage";
            case 4 -> "Overtime Ratio";
            default -> "Nanami extension move";
        };
    }

    /**
     * Registers the Nanami packet with the mod's network channel during common setup, pairing
     * buffer, the decoding constructor and handler.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageNanami.class, AltarMessageNanami::buffer, AltarMessageNanami::new, AltarMessageNanami::handler);
    }
}

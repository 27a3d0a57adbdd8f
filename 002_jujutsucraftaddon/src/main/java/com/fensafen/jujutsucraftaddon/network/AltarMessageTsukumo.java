/*
 * Carries a single page number from client to server and, on the server thread, turns it into a
 * Tsukumo extension action: pages 0 to 7 pick a technique slot through
 * ExtensionTechniqueSelectionHelper, and page 8 runs ExtensionDomainKeyOnPressedProcedure. The
 * handler queues pressAction, which first requires a Tsukumo technique and, except for page 7, the
 * addon's InfusedDomain flag, then dispatches and shows a status message. registerMessage ties the
 * encoder, decoder and handler together during common setup, so the int written by buffer must
 * match the one read by the buffer constructor.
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
public class AltarMessageTsukumo {

    /**
     * Page index chosen on the client; only 0 to 8 do anything, and any other value falls to the
     * default branch and returns silently.
     */
    private final int page;

    public AltarMessageTsukumo(int page) {
        this.page = page;
    }

    public AltarMessageTsukumo(FriendlyByteBuf buf) {
        this.page = buf.readInt();
    }

    public static void buffer(AltarMessageTsukumo msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.page);
    }

    public static void handler(AltarMessageTsukumo msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read inside the queued task, and pressAction returns on a null player, so
        // a packet with no sender does nothing.
        ctx.get().enqueueWork(() -> pressAction(ctx.get().getSender(), msg.page));
        ctx.get().setPacketHandled(true);
    }

    public static void pressAction(Player player, int page) {
        if (player == null || player.m_9236_().m_5776_()) return;

        if (!isTsukumo(player)) {
            player.m_5661_(Component.m_237113_(
                    "Tsukumo extension is only available for Tsukumo users."),
                    true);
            return;
        }

        // Page 7 stays selectable without the extension being enabled
        if (page != 7 && !isExtensionEnabled(player)) {
            player.m_5661_(Component.m_237113_(
                    "Enable Star Rage extension first."),
                    true);
            return;
        }

        switch (page) {
            // Each page maps to slot page + 22, so page 0 selects 22.0 and page 7 selects 29.0.
            case 0 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 22.0);
            case 1 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 23.0);
            case 2 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 24.0);
            case 3 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 25.0);
            case 4 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 26.0);
            case 5 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 27.0);
            case 6 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 28.0);
            case 7 -> ExtensionTechniqueSelectionHelper.selectSlot(player, 29.0);

            // Page 8 skips slot selection and gets no confirmation message below.
            case 8 -> ExtensionDomainKeyOnPressedProcedure.execute(player.m_9236_(), player);

            default -> {
                return;
            }
        }

        // Only pages 0 to 8 get here because default returns first; this check leaves page 8 out.
        if (page <= 7) {
            player.m_5661_(Component.m_237113_(
                    getMoveName(page) + " selected."),
                    true);
        }
    }

    private static boolean isTsukumo(Player player) {
        var vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        // Technique value 9 in either the first or the second slot counts, and a missing
        // capability falls back to a fresh PlayerVariables.
        return vars.PlayerCurseTechnique == 9
                || vars.PlayerCurseTechnique2 == 9;
    }

    private static boolean isExtensionEnabled(Player player) {
        // Reads InfusedDomain from the addon's own capability and treats a missing capability as
        // disabled.
        return player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.InfusedDomain)
                .orElse(false);
    }

    private static String getMoveName(int page) {
        return switch (page) {
            case 0 -> "Mass Punch";
            case 1 -> "Ground Breaker";
            case 2 -> "Massless Dash";
            case 3 -> "Garuda Strike";
            case 4 -> "Infinite Mass Slam";
            case 5 -> "Gravitational Collapse";
            case 6 -> "Star Rage Overload";
            case 7 -> "Garuda Cannonball";
            // Only reached for pages outside 0 to 7, which pressAction never passes here.
            default -> "Tsukumo extension move";
        };
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                AltarMessageTsukumo.class,
                AltarMessageTsukumo::buffer,
                AltarMessageTsukumo::new,
                AltarMessageTsukumo::handler
        );
    }
}

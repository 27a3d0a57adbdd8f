/*
 * Serves the Module Yuji combo menu on the server: the client sends a page number and pressAction
 * turns it into a slot selection, a skill id, or a direct attack with cooldowns. buffer and the
 * FriendlyByteBuf constructor carry that single int. handler queues pressAction on the work
 * thread. Every page needs the player to pass isModuleYuji first; unlisted pages, including 25–29,
 * get an "unknown action" message.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.BlackFlashBarrageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionDomainKeyOnPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.YujiSoulStrikeProcedure;
import com.fensafen.jujutsucraftaddon.util.ExtensionTechniqueSelectionHelper;
import com.fensafen.jujutsucraftaddon.util.RadialBarHelper;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageModuleYuji {

    /**
     * Final, so a decoded message keeps the page it arrived with; it is sent as one int.
     */
    private final int page;

    public AltarMessageModuleYuji(int page) {
        this.page = page;
    }

    public AltarMessageModuleYuji(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
    }

    public static void buffer(AltarMessageModuleYuji message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * Runs pressAction later on the work queue and marks the packet handled at once; a missing
     * sender reaches pressAction as null and is dropped there.
     */
    public static void handler(AltarMessageModuleYuji message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> pressAction(context.getSender(), message.page));
        context.setPacketHandled(true);
    }

    /**
     * The side check returns before any capability is read or any message is sent, so only one
     * side acts on the press.
     */
    public static void pressAction(Player player, int page) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;

        // A failed eligibility check is reported to the player rather than ignored, unlike the
        // silent gates in the Megumi handler.
        if (!isModuleYuji(player)) {
            player.m_5661_(Component.m_237113_("Module Yuji combo menu is only available for Module Yuji."), true);
            return;
        }

        switch (page) {
            case 20 -> {
                // Slot 14: Dismantle Combo I.
                ExtensionTechniqueSelectionHelper.selectSlot(player, 14);
                player.m_5661_(Component.m_237113_("Dismantle Combo I selected."), true);
            }
            case 21 -> {
                // Slot 15: Dismantle Combo II.
                ExtensionTechniqueSelectionHelper.selectSlot(player, 15);
                player.m_5661_(Component.m_237113_("Dismantle Combo II selected."), true);
            }
            case 22 -> {
                // Slot 16: Dismantle Combo III.
                ExtensionTechniqueSelectionHelper.selectSlot(player, 16);
                player.m_5661_(Component.m_237113_("Dismantle Combo III selected."), true);
            }
            case 23 -> {
                // Non-server players fall through silently here instead of reaching the default
                // message. On the server, the slot is selected before the procedure runs, and the
                // two cooldowns are 60 and 160 ticks.
                if (player instanceof ServerPlayer serverPlayer) {
                    RadialBarHelper.selectOnly(player, 9, "Soul Strike", 0.0, false, false);
                    YujiSoulStrikeProcedure.execute(serverPlayer);
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 160));
                }
            }
            case 24 -> {
                if (player instanceof ServerPlayer serverPlayer) {
                    // Same pattern as Soul Strike with slot 10 and longer cooldowns of 80 and 200
                    // ticks.
                    RadialBarHelper.selectOnly(player, 10, "Black Flash Barrage", 0.0, false, false);
                    BlackFlashBarrageProcedure.execute(serverPlayer);
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 80));
                    player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200));
                }
            }
            case 30 -> {
                // Pages 30–34 each store a fixed skill id (2103, 2108, 2109, 2110, 2116) in the
                // "skill" persistent double and select radial slots 5, 6, 7, 8 and 11; for
                // example, page 32 writes 2109.0 and selects Supernova in slot 7.
                player.getPersistentData().m_128347_("skill", 2103.0);
                RadialBarHelper.selectOnly(player, 5, "Divergent Fist", 0.0, false, false);
                player.m_5661_(Component.m_237113_("Divergent Fist selected."), true);
            }
            case 31 -> {
                player.getPersistentData().m_128347_("skill", 2108.0);
                RadialBarHelper.selectOnly(player, 6, "Flowing Red Scale", 0.0, false, false);
                player.m_5661_(Component.m_237113_("Flowing Red Scale selected."), true);
            }
            case 32 -> {
                player.getPersistentData().m_128347_("skill", 2109.0);
                RadialBarHelper.selectOnly(player, 7, "Supernova", 0.0, false, false);
                player.m_5661_(Component.m_237113_("Supernova selected."), true);
            }
            case 33 -> {
                player.getPersistentData().m_128347_("skill", 2110.0);
                RadialBarHelper.selectOnly(player, 8, "Slicing Exorcism", 0.0, false, false);
                player.m_5661_(Component.m_237113_("Slicing Exorcism selected."), true);
            }
            case 34 -> {
                player.getPersistentData().m_128347_("skill", 2116.0);
                RadialBarHelper.selectOnly(player, 11, "Deep Concentration", 0.0, false, false);
                player.m_5661_(Component.m_237113_("Deep Concentration selected."), true);
            }
            // The domain key shares the eligibility gate with the rest of the menu but gives no
            // chat confirmation of its own.
            case 15 -> ExtensionDomainKeyOnPressedProcedure.execute(player.m_9236_(), player);
            default -> player.m_5661_(Component.m_237113_("Unknown Module Yuji action."), true);
        }
    }

    /**
     * True only when either technique slot holds 21.0 and the persistent "module_yuji" flag is
     * set; a player with the technique but no flag is refused.
     */
    private static boolean isModuleYuji(Player player) {
        JujutsucraftModVariables.PlayerVariables jjcVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        boolean hasYujiCt = jjcVars.PlayerCurseTechnique == 21.0 || jjcVars.PlayerCurseTechnique2 == 21.0;
        return hasYujiCt && player.getPersistentData().m_128471_("module_yuji");
    }

    /**
     * Adds this message to the mod's network registration during common setup, with the encoder,
     * the decoding constructor and the handler.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageModuleYuji.class, AltarMessageModuleYuji::buffer, AltarMessageModuleYuji::new, AltarMessageModuleYuji::handler);
    }
}

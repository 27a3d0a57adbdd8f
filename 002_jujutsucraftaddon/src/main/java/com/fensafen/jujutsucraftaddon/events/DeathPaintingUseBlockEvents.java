package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocks use of the death painting and cursed womb items for players who lack CT 21 or are Cursed
 * Spirits.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class DeathPaintingUseBlockEvents {

    /**
     * Fires whenever a player right-clicks an item in hand.
     * We cancel it for the death painting and cursed womb items unless the player
     * has Yuji Itadori's CT (PlayerCurseTechnique or PlayerCurseTechnique2 == 21)
     * and is not a Cursed Spirit (IsCursedSpirit == false).
     * The denial message is only sent from the server side.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (player == null) return;

        ItemStack stack = event.getItemStack();
        // Every other item returns early and is never restricted.
        if (!isDeathPaintingItem(stack)) return;

        // Only players with CT 21 who are not Cursed Spirits may use these items.
        if (hasYujiCt(player) && !isCursedSpirit(player)) return;

        // Banned item for this player — cancel the right-click.
        event.setCanceled(true);
        // Cancelled at HIGHEST priority, so lower-priority handlers that skip cancelled events
        // never see the click. FAIL is the reported result.
        event.setCancellationResult(InteractionResult.FAIL);
        if (!player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237113_("§cNah uh"), true);
        }
    }

    private static boolean hasYujiCt(LivingEntity entity) {
        if (entity == null) return false;
        var pv = entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Either slot qualifies. The comparison is exact on the double, so 21.0 passes and 21.4
        // does not. A missing capability falls back to a new PlayerVariables.
        return pv.PlayerCurseTechnique == 21 || pv.PlayerCurseTechnique2 == 21;
    }

    private static boolean isCursedSpirit(LivingEntity entity) {
        if (entity == null) return false;
        // A missing addon capability falls back to a new PlayerVariables and uses its
        // IsCursedSpirit value.
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).IsCursedSpirit;
    }

    private static boolean isDeathPaintingItem(ItemStack stack) {
        // Null and empty stacks are never restricted.
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is never restricted.
        if (key == null) return false;
        String id = key.toString();
        return "jujutsucraft:death_painting".equals(id)
            || "jujutsucraftaddon:cursed_womb".equals(id);
    }
}

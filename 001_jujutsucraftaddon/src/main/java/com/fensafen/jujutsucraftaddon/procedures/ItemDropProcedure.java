/*
 * Stops the YUTA_RING item from being tossed on the server. The toss event is cancelled, and
 * YutaRingHelper.returnRingOrReplace gets a copy of the stack unless the player is dead. The
 * public two-argument execute passes no event, so its calls never intercept and never hand the
 * ring back.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handler on the Forge event bus.
 */
@Mod.EventBusSubscriber
public class ItemDropProcedure {

    @SubscribeEvent
    public static void onGemDropped(ItemTossEvent event) {
        execute(event, event.getPlayer(), event.getEntity().m_32055_());
    }

    public static void execute(Entity entity, ItemStack itemstack) {
        execute(null, entity, itemstack);
    }

    private static void execute(@Nullable Event event, Entity entity, ItemStack itemstack) {
        if (entity == null) return;
        if (itemstack == null || itemstack.m_41720_() != JujutsucraftaddonModItems.YUTA_RING.get()) return;

        if (!(entity instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;

        boolean intercepted = false;
        // ItemTossEvent is cancelled outright. Any other event that carries a result is denied
        // instead.
        if (event instanceof ItemTossEvent && event.isCancelable()) {
            event.setCanceled(true);
            intercepted = true;
        } else if (event != null && event.hasResult()) {
            event.setResult(Event.Result.DENY);
            intercepted = true;
        }

        // A dead player's toss is still intercepted, but no ring is handed back.
        if (player.m_21224_()) return;
        // A copy is passed so the helper gets its own stack, not the one in the cancelled toss.
        if (intercepted) YutaRingHelper.returnRingOrReplace(player, itemstack.m_41777_());
    }
}

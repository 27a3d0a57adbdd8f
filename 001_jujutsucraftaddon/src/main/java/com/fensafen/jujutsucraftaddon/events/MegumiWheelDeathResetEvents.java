/*
 * On a player's death, strips the stored data from wheel items in two of that player's containers
 * when either technique slot holds 6, leaving only a DistributionItem entry. onDeath checks the
 * player type and technique, then hands each container to wipe, which edits the matching stacks in
 * place.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.MahoragaAdaptation;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On death of a player with technique 6, resets the data of every wheel item in
 * the inventory and ender chest, keeping only the "DistributionItem" entry.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class MegumiWheelDeathResetEvents {
    private MegumiWheelDeathResetEvents() {}

    /**
     * LOWEST priority lets every other death handler run first, and because receiveCanceled is
     * left false, a death cancelled by an earlier handler never reaches this wipe.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (vars.PlayerCurseTechnique != 6 && vars.PlayerCurseTechnique2 != 6) return;

        wipe(player.m_150109_());
        wipe(player.m_36327_());
    }

    private static void wipe(Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!MahoragaAdaptation.wheel(stack) || !stack.m_41782_()) continue;
            CompoundTag old = stack.m_41783_();
            CompoundTag keep = new CompoundTag();
            if (old.m_128441_("DistributionItem")) {
                keep.m_128365_("DistributionItem", old.m_128423_("DistributionItem"));
            }
            // Example: a tag holding DistributionItem plus other keys ends up with
            // DistributionItem alone, while a tag without it is replaced by null instead of an
            // empty tag.
            stack.m_41751_(keep.m_128456_() ? null : keep);
        }
    }
}

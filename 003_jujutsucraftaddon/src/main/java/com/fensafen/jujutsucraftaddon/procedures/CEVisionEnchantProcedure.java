/*
 * Charges a player 500 SP to put the CE Vision enchantment on the item in their main hand. It
 * reads the player-variables capability, refuses with a chat message when SP is short or the hand
 * is empty, then enchants, deducts SP, syncs, plays a pickup sound and confirms.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEnchantments;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class CEVisionEnchantProcedure {

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;

        // Get player variables
        JujutsucraftaddonModVariables.PlayerVariables playerVariables = entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Fixed price: with 750 SP the cast leaves 250, while 499 SP is refused.
        double costToCastEnchant = 500.0;
        // Check if player's sp is greater than or equal to cost
        if (playerVariables.sp < costToCastEnchant) {
            // Failure exits happen before the item or SP is touched, so a refused cast changes
            // nothing.
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("Not Enough SP"), false);
            return;
        }

        // Get the item in the player's main hand
        ItemStack itemStack = (entity instanceof LivingEntity livingEntity) ? livingEntity.m_21205_() : ItemStack.f_41583_;
        // A non-living entity falls back to the empty stack, so it also stops here.
        if (itemStack.m_41619_()) {
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("Hold the item that should receive CE Vision."), false);
            return;
        }

        // Apply CE Vision to the held item
        itemStack.m_41663_(JujutsucraftaddonModEnchantments.CE_VISION.get(), 1);

        // Deduct sp and sync
        double remainingSP = playerVariables.sp - costToCastEnchant;
        // The deduction is written only if the capability exists, and the sync call pushes the new
        // value out.
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(capability -> {
                    capability.sp = remainingSP;
                    capability.syncPlayerVariables(entity);
                });

        // Play sound
        if (world instanceof Level level) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.experience_orb.pickup"));
            // The server broadcasts the sound to nearby players, and the other side plays it
            // locally only.
            if (!level.m_5776_()) {
                level.m_5594_(null, BlockPos.m_274561_(x, y, z), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
            } else {
                level.m_7785_(x, y, z, sound, SoundSource.NEUTRAL, 1.0F, 1.0F, false);
            }
        }

        // Sent only when the level check passes, matching the failure messages.
        if (entity instanceof Player player && !player.m_9236_().m_5776_())
            player.m_5661_(Component.m_237113_("CE Vision applied successfully"), false);
    }
}

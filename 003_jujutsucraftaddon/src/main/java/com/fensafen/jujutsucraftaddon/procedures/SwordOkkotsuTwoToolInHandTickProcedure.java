/*
 * Runs each tick for an item held by an entity in Passive Copy Mode whose stack has a positive
 * skill tag. It binds a cursed technique number to the item and then hands it to the holder. While
 * the stack's CT tag is zero, it is filled from skill / 100, floored. Later ticks copy CT into
 * PlayerCurseTechnique2 and sync it, grant Manifestation and consume one matching item from a
 * player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class SwordOkkotsuTwoToolInHandTickProcedure {
    public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
        if (entity == null)
            return;
        if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Mode).equals("Passive Copy Mode")
                && itemstack.m_41784_().m_128459_("skill") > 0) {
            if (itemstack.m_41784_().m_128459_("CT") == 0) {
                // For example, skill 1523 gives CT 15. Any skill below 100 gives CT 0, so this
                // branch repeats every tick and the else branch never runs.
                itemstack.m_41784_().m_128347_("CT", Math.floor(itemstack.m_41784_().m_128459_("skill") / 100));
            } else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != itemstack.m_41784_().m_128459_("CT")) {
                double _setval = itemstack.m_41784_().m_128459_("CT");
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.PlayerCurseTechnique2 = _setval;
                    capability.syncPlayerVariables(entity);
                });
                // Server side only: 300 ticks at amplifier 1, not ambient and not visible.
                if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
                    _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.MANIFESTATION.get(), 300, 1, false, false));
                if (entity instanceof Player _player) {
                    // Removes at most one item of the held stack's type, also checking the
                    // inventory menu's crafting slots.
                    _player.m_150109_().m_36022_(p -> itemstack.m_41720_() == p.m_41720_(), 1, _player.f_36095_.m_39730_());
                }
            }
        }
    }
}

/*
 * Spends 400 SP from the addon player capability to lower the CursePower number on the main-hand
 * item's tag by one. A player without enough SP is told so instead, and the message is only sent
 * from the server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ImbueNegativeProcedure
{
    public static void execute(final Entity entity) {
        if (entity == null) {
            return;
        }
        // A missing capability is read through a fresh default PlayerVariables, so this test then
        // uses that default's sp.
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp >= 400.0) {
            // CursePower on the main-hand stack's tag reads as 0 when it is unset. The step is
            // refused, at no cost, once the value is -10 or below, so it stops at -10.
            if (((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") <= -10.0) {
                return;
            }
            ((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128347_("CursePower", ((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") - 1.0);
            // The decrement has already been written, so CursePower -3 becomes -4, and 1000 SP
            // becomes 600. The new value is then stored and synced to the client.
            final double newSp = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp - 400.0;
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.sp = newSp;
                capability.syncPlayerVariables(entity);
            });
        }
        else if (entity instanceof Player) {
            final Player _player = (Player)entity;
            // The client-side check keeps the chat line from being shown twice. The false flag
            // sends it to chat rather than the action bar.
            if (!_player.m_9236_().m_5776_()) {
                _player.m_5661_(Component.m_237113_("Not Enough SP"), false);
            }
        }
    }
}

/*
 * The mirror of the negative imbue: each accepted call raises CursePower on the main-hand item's
 * tag by one and costs 400 SP. If SP is below 400, a player gets a server-side warning.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ImbuePositiveProcedure
{
    public static void execute(final Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp >= 400.0) {
            // The strict < 10 caps the value at 10. From 9 a call gives 10 and charges 400. At 10
            // or above nothing changes, no SP is taken and no message is sent.
            if (((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") < 10.0) {
                ((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128347_("CursePower", ((entity instanceof LivingEntity) ? ((LivingEntity)entity).m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") + 1.0);
                // The SP is read again after the tag write. For example, 450 SP leaves 50.
                final double newSp = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp - 400.0;
                entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.sp = newSp;
                    capability.syncPlayerVariables(entity);
                });
            }
        }
        else if (entity instanceof Player) {
            final Player _player = (Player)entity;
            // The message is sent only from the logical server, into chat, not the action bar.
            if (!_player.m_9236_().m_5776_()) {
                _player.m_5661_(Component.m_237113_("Not Enough SP"), false);
            }
        }
    }
}

/*
 * Consumes one health scroll when it is used. On the server it reapplies an effect with its
 * amplifier raised by one, re-syncs the player's capability variables and messages the player. It
 * then removes one matching scroll from the inventory on either side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HealthScrollRightclickedProcedure {
    public static void execute(Entity entity) {
        if (entity == null)
            return;
        // The effect is added only on the server, and a duration of -1 makes it permanent. The new
        // amplifier is the current one plus one, so 2 becomes 3. With no effect present the
        // amplifier starts at 1, not 0.
        if (entity instanceof LivingEntity _entity2 && !_entity2.m_9236_().m_5776_()) {
            // Raise the current health boost amplifier by one
            _entity2.m_7292_(new MobEffectInstance(MobEffects.f_19616_,
                    -1,
                    ((entity instanceof LivingEntity _livEnt4 && _livEnt4.m_21023_(MobEffects.f_19616_))
                            ? _livEnt4
                            .m_21124_(MobEffects.f_19616_).m_19564_()
                            : 0) + 1,
                    false, false));
        }
        {
            // This reads HealthAttribute and stores the same value back, so the only result is the
            // syncPlayerVariables call. If the capability is absent, nothing is written or synced.
            double _setval = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).HealthAttribute;
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null).ifPresent(capability -> {
                        capability.HealthAttribute = _setval;
                        capability.syncPlayerVariables(entity);
                    });
        }
        if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
            _player.m_5661_(
                    Component.m_237113_("Added Health Points"),
                    false);
        // There is no client-side check here, so this runs on both sides. The predicate matches
        // any stack whose item equals the scroll's item, and the count of 1 removes a single item.
        if (entity instanceof Player _player)
            _player.m_150109_().m_36022_(
                    p -> new ItemStack(JujutsucraftaddonModItems.HEALTH_SCROLL.get())
                            .m_41720_() == p.m_41720_(),
                    1,
                    _player.f_36095_.m_39730_());
    }
}

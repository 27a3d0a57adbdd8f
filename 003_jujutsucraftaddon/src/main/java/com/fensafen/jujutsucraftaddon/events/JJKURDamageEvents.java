/*
 * Boosts hurt damage by 15% for attackers with the "Vessel One" trait while their black flash
 * counter is positive, and uses up one count per hurt event.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JJKURDamageEvents {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker))
            return;

        // The counter drops on every hurt event the attacker causes while it is positive, whatever
        // the trait. A counter of 3 therefore covers the attacker's next three hurt events.
        if (attacker.getPersistentData().m_128451_("jjkur_blackflash_ticks") > 0) {
            attacker.getPersistentData().m_128405_("jjkur_blackflash_ticks",
                    attacker.getPersistentData().m_128451_("jjkur_blackflash_ticks") - 1);
            JujutsucraftaddonModVariables.PlayerVariables vars = attacker
                    .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

            if ("Vessel One".equals(vars.Trait)) {
                // Vessel One deals 15% more damage while black flash ticks remain
                event.setAmount(event.getAmount() * 1.15f);
            }
        }
    }
}

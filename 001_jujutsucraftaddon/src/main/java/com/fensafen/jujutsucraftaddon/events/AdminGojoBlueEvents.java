/*
 * On every living tick on the server side, each entity is routed to at most one Admin Gojo Blue
 * routine: ring Blue first, then giant Blue, then the legacy canonical Blue flag. Any Throwable
 * from a routine is logged with the entity's UUID and the entity is removed with m_146870_.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTwoStageBlueProcedure;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side ticking for Admin Gojo Blue entities: ring Blue, giant Blue and
 * the legacy canonical Blue core. An entity whose tick fails is discarded.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class AdminGojoBlueEvents {
    private AdminGojoBlueEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks return here, so none of the Blue routines ever run there.
        if (event.getEntity().m_9236_().m_5776_())
            return;

        try {
            if (AdminGojoTwoStageBlueProcedure.isRingBlue(event.getEntity())) {
                AdminGojoTwoStageBlueProcedure.tickRingBlue(event.getEntity());
                // This return makes ring Blue exclusive. An entity that is both ring and giant
                // only gets tickRingBlue.
                return;
            }
            boolean giantBlue = AdminGojoTwoStageBlueProcedure.isGiantBlue(event.getEntity());
            boolean legacyCanonicalBlue = event.getEntity().getPersistentData()
                    .m_128471_("jjku_admin_gojo_canonical_blue");
            // Every entity that is neither giant Blue nor flagged legacy canonical Blue leaves
            // here, so most living entities do no further work.
            if (!giantBlue && !legacyCanonicalBlue)
                return;

            // Giant Blue takes precedence when both the giant check and the legacy flag are true.
            if (giantBlue) {
                AdminGojoTwoStageBlueProcedure.tickGiantBlue(event.getEntity());
            } else {
                AdminGojoCanonicalAbilitiesProcedure.tickBlueCore(event.getEntity());
            }
        } catch (Throwable throwable) {
            JujutsucraftaddonMod.LOGGER.error("Admin Gojo Blue server tick failed for entity {}",
                    event.getEntity().m_20148_(), throwable);
            // The entity is removed after logging, so one that throws does not tick again.
            event.getEntity().m_146870_();
        }
    }
}

/*
 * Lowers damage taken by a server player who has the Yuta technique, an owned Rika and an
 * adaptation copy, and then advances per-source adaptation progress. Progress values are kept in
 * one compound in the player's persistent data, keyed by the attacking technique, domain or damage
 * message id. Mahoraga's tuning values and a config strength feed MahoragaAdaptMath to give both
 * the reduction and the gain.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class YutaCopiedAdaptation {

    private static final String TAG = "jjkuYutaAdapt";

    private YutaCopiedAdaptation() {}

    private static double mahoraga(String suffix) {
        String k = "mahoraga.adapt." + suffix;
        // Reads the Mahoraga tuning value and falls back to that key's registered default.
        return GameChangeManager.getValue(k, ValueRegistry.find(k).def());
    }

    // Adaptation key: the direct or causing entity's technique or domain number,
    // else the damage source's message id.
    private static String key(DamageSource source) {
        // The direct entity is checked before the causing entity, so a projectile's own technique
        // number takes precedence.
        for (Entity e : new Entity[]{source.m_7640_(), source.m_7639_()}) {
            if (e == null) continue;
            double skill = e.getPersistentData().m_128459_("skill");
            // Only technique numbers above 100 count, and only when the entity is not flagged as a
            // plain attack.
            if (skill > 100.0 && !e.getPersistentData().m_128471_("attack"))
                return "skill" + Math.round(skill);
            double domain = e.getPersistentData().m_128459_("skill_domain");
            if (domain > 0.0)
                return "domain" + Math.round(domain);
        }
        return source.m_19385_();
    }

    /**
     * LOWEST priority runs this after the other listeners, so it scales the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer yuta) || event.getAmount() <= 0)
            return;
        DamageSource source = event.getSource();
        // Damage with no causing entity, or self-inflicted damage, never adapts.
        if (source.m_7639_() == null || source.m_7639_() == yuta)
            return;
        if (source.m_269533_(TagKey.m_203882_(
                Registries.f_268580_, new ResourceLocation("forge:animation"))))
            return;

        if (!YutaRingHelper.hasYutaCt(yuta) || !YutaRingHelper.hasOwnedRika(yuta)
                || !YutaCopyStorage.hasAdaptationCopy(yuta))
            return;

        double strength = ServerConfigRegistry.getDouble("Misc Tuning.yuta_copy_adapt_strength");
        if (strength <= 0) return;

        // strength scales BOTH the damage reduction and the adaptation gain, so
        // the knob dials the whole feature (0 or less turns it off entirely).
        // Same formula as Mahoraga but with a step a tenth the size.
        CompoundTag root = yuta.getPersistentData();
        CompoundTag adapt = root.m_128469_(TAG);
        String key = key(source);
        double frac = adapt.m_128459_(key);
        double fraction = MahoragaAdaptMath.fraction(frac, 1.0,
                mahoraga("damage_fraction"));
        // Worked example: a fraction of 0.6 at strength 1 gives a multiplier of 1 - 0.4 = 0.6, and
        // at strength 0.5 it gives 1 - 0.2 = 0.8.
        event.setAmount((float) (event.getAmount() * (1.0 - (1.0 - fraction) * strength)));

        // Worked example: a damage_step of 0.5 at strength 1 gives a step of 0.05.
        double step = mahoraga("damage_step") / 10.0 * strength;
        double next = MahoragaAdaptMath.advance(frac, step, 1.0);
        // When progress is unchanged, nothing is written and no message is sent.
        if (next == frac)
            return;
        adapt.m_128347_(key, next);
        // The compound is put back because a missing tag comes back as a new, unattached compound.
        root.m_128365_(TAG, adapt);
        // Progress at zero before this hit means adaptation has just begun; otherwise reaching 1.0
        // marks completion.
        if (frac <= 0.0)
            yuta.m_5661_(Component.m_237115_("jujutsu.message.adaptation_start")
                    .m_130946_(" - " + key), false);
        else if (next >= 1.0)
            yuta.m_5661_(Component.m_237115_("jujutsu.message.adaptation_complete")
                    .m_130946_(" - " + key), false);
    }
}

/*
 * Starts a JJC animation on a living entity. It writes anim1 and anim2 into the base values of two
 * ANIMATION attributes, then hits the caster for 0.001 using the "jujutsucraft:start_animation"
 * damage type. The caster's f_19802_ is set to 0 for that hit and put back afterwards. Any
 * exception is caught and logged with the animation values and the caster's name.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class JJKURAnimHelper {

    @Nonnull
    private static final ResourceLocation START_ANIMATION_ID = new ResourceLocation("jujutsucraft", "start_animation");

    private JJKURAnimHelper() {}

    public static void playAnimation(LevelAccessor world, LivingEntity caster, double anim1) {
        // The single-value form sets the second animation attribute to 0.0.
        playAnimation(world, caster, anim1, 0.0D);
    }

    public static void playAnimation(LevelAccessor world, LivingEntity caster, double anim1, double anim2) {
        // Does nothing when world is not a Level or when m_5776_ is true.
        if (!(world instanceof Level level) || level.m_5776_()) return;
        try {
            Attribute attr1 = Objects.requireNonNull(JujutsucraftModAttributes.ANIMATION_1.get());
            Attribute attr2 = Objects.requireNonNull(JujutsucraftModAttributes.ANIMATION_2.get());
            AttributeInstance anim1Instance = caster.m_21051_(attr1);
            AttributeInstance anim2Instance = caster.m_21051_(attr2);
            // Each base value is set only when the attribute map has that attribute and the
            // instance is non-null, so a missing attribute is skipped without an error.
            if (caster.m_21204_().m_22171_(attr1) && anim1Instance != null) anim1Instance.m_22100_(anim1);
            if (caster.m_21204_().m_22171_(attr2) && anim2Instance != null) anim2Instance.m_22100_(anim2);
            Registry<DamageType> reg = level.m_9598_().m_175515_(Registries.f_268580_);
            ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, START_ANIMATION_ID);
            // A damage type missing from the level's registry gives null here, and the code then
            // logs a warning instead of dealing the hit.
            Holder.Reference<DamageType> holder = reg.m_203636_(key).orElse(null);
            if (holder != null) {
                // The saved value is put back after the hit, so the trigger leaves the caster's
                // f_19802_ as it was.
                int savedTime = caster.f_19802_;
                caster.f_19802_ = 0;
                caster.m_6469_(new DamageSource(holder), 0.001F);
                caster.f_19802_ = savedTime;
            } else JujutsucraftaddonMod.LOGGER.warn("Missing damage type {} for animation trigger", (Object) START_ANIMATION_ID);
        } catch (Exception exception) {
            JujutsucraftaddonMod.LOGGER.error("Failed to trigger JJC animation {} / {} for {}", (Object)anim1, (Object)anim2, (Object)caster.m_7755_().getString(), (Object)exception);
        }
    }
}

/*
 * Spends 1000 SP from the entity's capability to raise the base value of attribute f_22281_ by one
 * point, up to 25. The SP check runs first and fails with a sound and a message; the cap check
 * then stops without cost or sound. Only a successful upgrade writes both the attribute and the
 * capability, syncs it and plays the success sound. Chat messages go only to a Player whose
 * level's m_5776_ flag is clear.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class DamageUpgradeProcedure {

    /**
     * The chat texts below hold 1000 and 25 as literal strings, separate from these constants.
     */
    private static final double COST = 1000.0;
    private static final double MAX_DAMAGE = 25.0;

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;

        // A missing capability yields a new PlayerVariables, so sp is then that object's default.
        double sp = ((JujutsucraftaddonModVariables.PlayerVariables) entity
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).sp;

        // Exactly 1000 SP is enough; 999.9 fails.
        if (sp < COST) {
            playFail(world, x, y, z);
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("You Need 1000 SP for Damage Upgrade!"), false);
            return;
        }

        // Non-living entities and entities without the attribute reach the else branch and pay
        // nothing.
        if (entity instanceof LivingEntity living && living.m_21204_().m_22171_(Attributes.f_22281_)) {
            AttributeInstance damageAttribute = living.m_21051_(Attributes.f_22281_);
            if (damageAttribute == null) return;

            double current = damageAttribute.m_22115_();
            // At or above 25, no SP is spent and no sound plays.
            if (current >= MAX_DAMAGE) {
                if (entity instanceof Player player && !player.m_9236_().m_5776_())
                    player.m_5661_(Component.m_237113_("Damage is already at Max (25)."), false);
                return;
            }

            // Adds one point, clamped to 25: 10 becomes 11, and 24.5 becomes 25 while still
            // costing the full 1000.
            double upgraded = Math.min(MAX_DAMAGE, current + 1.0);

            // The capability update below runs whether or not this second lookup returns an
            // attribute to write.
            AttributeInstance refreshedAttribute = living.m_21051_(Attributes.f_22281_);
            if (refreshedAttribute != null) refreshedAttribute.m_22100_(upgraded);
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
                // The new SP comes from the value read at the start: 2500 becomes 1500.
                vars.sp = sp - COST;
                vars.DamageAttribute = upgraded;
                vars.syncPlayerVariables(entity);
            });

            playSuccess(world, x, y, z);
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("Upgraded Damage Attribute!"), false);
        } else {
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("Attack Damage Attribute not found."), false);
        }
    }

    /**
     * Both sound helpers use the x, y, z passed in: the block position when m_5776_ is clear,
     * exact coordinates otherwise, with the unqualified sound names resolving in the minecraft
     * namespace.
     */
    private static void playSuccess(LevelAccessor world, double x, double y, double z) {
        if (world instanceof Level level) {
            if (!level.m_5776_()) level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1.0f, 1.0f);
            else level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1.0f, 1.0f, false);
        }
    }

    private static void playFail(LevelAccessor world, double x, double y, double z) {
        if (world instanceof Level level) {
            if (!level.m_5776_()) level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1.0f, 1.0f);
            else level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1.0f, 1.0f, false);
        }
    }
}

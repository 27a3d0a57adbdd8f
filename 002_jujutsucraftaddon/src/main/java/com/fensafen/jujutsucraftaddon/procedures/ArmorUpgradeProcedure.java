package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class ArmorUpgradeProcedure {

    private static final double COST = 200.0d;
    private static final double MAX_ARMOR = 20.0d;

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;

        // orElse supplies a fresh PlayerVariables when the capability is absent, so sp is read
        // from a default instance. In that case the later ifPresent write does nothing.
        double sp = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp;

        // Any amount under 200, for example 199.9, fails here and nothing is spent.
        if (sp < COST) {
            playFail(world, x, y, z);
            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("You Need 200 SP for Armor Upgrade!"), false);
            return;
        }

        // The attribute is both checked with m_22171_ and fetched with m_21051_, and each failure
        // path ends with the same "not found" message.
        if (entity instanceof LivingEntity living && living.m_21204_().m_22171_(Attributes.f_22284_)) {
            var armorAttribute = living.m_21051_(Attributes.f_22284_);
            if (armorAttribute == null) {
                if (entity instanceof Player player && !player.m_9236_().m_5776_())
                    player.m_5661_(Component.m_237113_("Armor Attribute not found."), false);
                return;
            }

            double current = armorAttribute.m_22115_();
            if (current >= MAX_ARMOR) {
                if (entity instanceof Player player && !player.m_9236_().m_5776_())
                    player.m_5661_(Component.m_237113_("Armor is already at Max (20)."), false);
                return;
            }

            // Example: a value of 7 becomes 8, and 19.5 becomes 20 because min(20, 20.5) is 20.
            // Values already at or above 20 returned earlier.
            double upgraded = Math.min(MAX_ARMOR, current + 1.0d);
            armorAttribute.m_22100_(upgraded);

            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                // Example: 350 SP becomes 150. This write happens only after the attribute has
                // changed, so a missing attribute or full armor costs no SP.
                variables.sp = sp - COST;
                variables.ArmorAttribute = upgraded;
                variables.syncPlayerVariables(entity);
            });

            playSuccess(world, x, y, z);

            if (entity instanceof Player player && !player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237113_("Upgraded Armor Attribute!"), false);
            return;
        }

        // Reached when the entity is not a LivingEntity or the m_22171_ check fails.
        if (entity instanceof Player player && !player.m_9236_().m_5776_())
            player.m_5661_(Component.m_237113_("Armor Attribute not found."), false);
    }

    /**
     * playSuccess and playFail differ only in the sound id. When m_5776_ is false, the sound goes
     * through m_5594_ at the block position of x, y, z; otherwise m_7785_ plays it at the exact
     * coordinates. A LevelAccessor that is not a Level gets no sound.
     */
    private static void playSuccess(LevelAccessor world, double x, double y, double z) {
        if (world instanceof Level level) {
            if (!level.m_5776_()) {
                level.m_5594_(null, BlockPos.m_274561_(x, y, z),
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")),
                    SoundSource.NEUTRAL, 1, 1);
            } else {
                level.m_7785_(x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")),
                    SoundSource.NEUTRAL, 1, 1, false);
            }
        }
    }

    private static void playFail(LevelAccessor world, double x, double y, double z) {
        if (world instanceof Level level) {
            if (!level.m_5776_()) {
                level.m_5594_(null, BlockPos.m_274561_(x, y, z),
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")),
                    SoundSource.NEUTRAL, 1, 1);
            } else {
                level.m_7785_(x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")),
                    SoundSource.NEUTRAL, 1, 1, false);
            }
        }
    }
}

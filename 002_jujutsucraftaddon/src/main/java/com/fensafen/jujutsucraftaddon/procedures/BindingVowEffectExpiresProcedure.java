/*
 * Handles the end of a binding vow. A jujutsucraft:miwa_kasumi entity has its main hand replaced,
 * then any living entity on a level where m_5776_() is false gets two vanilla effects. Next the
 * jjkuOutput 0 @s command runs as the entity, and last BINDING_VOW_COOLDOWN is applied.
 * Client-side calls apply neither the effects nor the command.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class BindingVowEffectExpiresProcedure {
    public static void execute(Entity entity) {
        if (entity == null) return;
        // The registry key of the entity's type is compared as a string, so only that exact type
        // matches.
        if (ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString().equals("jujutsucraft:miwa_kasumi") && entity instanceof LivingEntity) {
            // The main hand is replaced with a copy of ItemStack.f_41583_ whose count is set to 1.
            ItemStack _setstack = ItemStack.f_41583_.m_41777_();
            _setstack.m_41764_(1);
            ((LivingEntity) entity).m_21008_(InteractionHand.MAIN_HAND, _setstack);
            if (entity instanceof Player _player)
                _player.m_150109_().m_6596_();
        }

        if (entity instanceof LivingEntity _livingEntity && !_livingEntity.m_9236_().m_5776_()) {
            // MobEffectInstance takes effect, duration in ticks, amplifier, ambient and visible.
            // Here f_19613_ lasts 2000 ticks at amplifier 9 (level 10) and is not visible.
            _livingEntity.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19613_, 2000, 9, false, false));
        }

        if (entity instanceof LivingEntity _livingEntity && !_livingEntity.m_9236_().m_5776_()) {
            _livingEntity.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 2000, 0, false, false));
        }

        Entity entity2 = entity;
        MinecraftServer server2 = entity2.m_20194_();
        if (!entity2.m_9236_().m_5776_() && server2 != null) {
            ServerLevel serverLevel2 = (ServerLevel) entity2.m_9236_();
            // The command runs with permission level 4, with the entity as its source, so @s
            // targets it.
            server2.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity2.m_20182_(), entity2.m_20155_(), serverLevel2, 4, entity2.m_7755_().getString(), entity2.m_5446_(), server2, entity2), "jjkuOutput 0 @s");
        }
        if (entity instanceof LivingEntity _livingEntity && !_livingEntity.m_9236_().m_5776_()) {
            // At 20 ticks per second, 12000 ticks is 600 seconds, so the cooldown lasts ten
            // minutes.
            _livingEntity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get(), 12000, 0, false, false));
        }
    }
}

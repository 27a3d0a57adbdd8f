/*
 * Handles the end of an effect on an entity. Miwa Kasumi, matched by registry id, has her main
 * hand emptied. Then, on the server only, the entity gets two vanilla effects for 2000 ticks and
 * runs "jjkuOutput 0 @s" as itself. It ends by applying BINDING_VOW_COOLDOWN for 12000 ticks.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.RegistryIdSafety;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BindingVowEffectExpiresProcedure {

    public static void execute(Entity entity) {
        if (entity == null) {
            return;
        }

        // When Miwa Kasumi loses the effect, clear her main hand.
        if (RegistryIdSafety.idOf(entity).equals("jujutsucraft:miwa_kasumi")) {
            if (entity instanceof LivingEntity living) {
                // The replacement is a copy of the empty stack, so the hand ends up holding
                // nothing.
                ItemStack replacement = ItemStack.f_41583_.m_41777_();
                replacement.m_41764_(1);
                living.m_21008_(InteractionHand.MAIN_HAND, replacement);
                if (living instanceof Player player) {
                    player.m_150109_().m_6596_();
                }
            }
        }

        if (entity instanceof LivingEntity living) {
            // Effects are added only when the level is not client-side, so the client never
            // applies them on its own.
            if (!(living.m_9236_().m_5776_())) {
                // Amplifier 9 is effect level 10, lasting 2000 ticks, about 100 seconds at 20
                // ticks per second, with ambient and visible both false.
                living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 2000, 9, false, false));
            }
        }

        if (entity instanceof LivingEntity living) {
            if (!(living.m_9236_().m_5776_())) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 2000, 0, false, false));
            }
        }

        {
            Entity _ent = entity;
            MinecraftServer minecraftServer = _ent.m_20194_();
            // The command source uses the entity's position, rotation, name and permission level
            // 4, so @s resolves to this entity; it is skipped on the client or when there is no
            // server.
            if (!_ent.m_9236_().m_5776_() && minecraftServer != null) {
                ServerLevel serverLevel = (ServerLevel) _ent.m_9236_();
                minecraftServer.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), serverLevel, 4,
                        _ent.m_7755_().getString(), _ent.m_5446_(), minecraftServer, _ent), "jjkuOutput 0 @s");
            }
        }

        if (entity instanceof LivingEntity living) {
            if (!(living.m_9236_().m_5776_())) {
                // The cooldown is applied last and lasts 12000 ticks, which is 600 seconds at 20
                // ticks per second.
                living.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get(), 12000, 0, false, false));
            }
        }
    }
}

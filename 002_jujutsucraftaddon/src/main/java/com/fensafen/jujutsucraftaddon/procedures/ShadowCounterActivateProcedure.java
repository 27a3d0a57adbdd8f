/*
 * Arms the Shadow Counter buff on a living entity, on the server side only. It refuses when the
 * buff or its cooldown is already active, or during domain expansion or neutralization. Otherwise
 * it charges 60 cursed energy through the player variables capability when the entity has one. On
 * success it adds a hidden 30-tick buff, spawns particles and a sound at the entity, and shows
 * players an action-bar note. The cooldown it checks is the one ShadowCounterExpiresProcedure
 * grants.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * エンティティに Shadow Counter バフを付与する。
 */
public class ShadowCounterActivateProcedure {

    /**
     * Buff length in ticks: 30 ticks is 1.5 seconds at 20 ticks per second.
     */
    private static final int DURATION = 30;
    /**
     * An entity holding less than 60 is refused with a message, and nothing else changes.
     */
    private static final double CE_COST = 60;

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        // Client-side calls stop here, so the energy charge and the effect are applied once, by
        // the server.
        if (world.m_5776_()) return;

        // Entities that can't hold effects are rejected before any cost is taken.
        if (!(entity instanceof LivingEntity livingEntity)) return;

        // 既に Shadow Counter 状態ならスキップ
        if (livingEntity.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get())) return;
        // クールダウン中ならスキップ
        if (livingEntity.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_COUNTER_CD.get())) return;
        // 領域展開中は使用不可
        if (livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        // Neutralization 中は使用不可
        if (livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.NEUTRALIZATION.get())) return;

        // CE 消費
        var capHolder = entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // An entity without the capability skips the cost entirely and still gets the buff.
        if (capHolder.isPresent()) {
            // The fallback instance would only be used on an empty optional, which isPresent has
            // already ruled out.
            var cap = capHolder.orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
            if (cap.PlayerCursePower < CE_COST) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                }
                return;
            }
            // Example: 100 energy becomes 40. The sync call comes after the subtraction, so it
            // sends the reduced value.
            cap.PlayerCursePower -= CE_COST;
            cap.syncPlayerVariables(entity);
        }

        // Shadow Counter 効果付与
        livingEntity.m_7292_(new MobEffectInstance(
            JujutsucraftaddonModMobEffects.SHADOW_COUNTER.get(), DURATION, 0, false, false));

        // エフェクト（影っぽいパーティクル + 軽いサウンド）
        if (world instanceof ServerLevel serverLevel) {
            // Effects are centred on the entity's feet position, with the particles raised 1 and
            // 0.5 blocks.
            double px = entity.m_20185_();
            double py = entity.m_20186_();
            double pz = entity.m_20189_();
            serverLevel.m_8767_(ParticleTypes.f_123746_, px, py + 1, pz,
                8, 0.3, 0.3, 0.3, 0.05);
            serverLevel.m_8767_(ParticleTypes.f_123762_, px, py + 0.5, pz,
                6, 0.4, 0.2, 0.4, 0.02);
            serverLevel.m_5594_(null, entity.m_20183_(),
                SoundEvents.f_215768_, SoundSource.PLAYERS, 0.4f, 1.5f);
        }

        // The true flag shows the text on the action bar instead of in chat.
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("§5§lShadow Counter §7ready..."), true);
        }
    }
}

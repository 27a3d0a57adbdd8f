/*
 * Dashes a server player to the nearest living target in front of them and fires the base mod's
 * Cleave at it. After telling the client to play the rush animation, it picks a target and
 * teleports beside it. Three ticks later it freezes the target; at five ticks it sets the skill
 * fields, runs CleaveProcedure under SukunaExecGuard and applies cooldowns. With no target, the
 * player is only launched along the look vector, and the cooldowns follow after five ticks.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CleaveProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * Cleave Rush.
 * 突进至前方敌人身边，然后发射 Cleave。
 */
public class SukunaCleaveRushProcedure {

    public static void execute(ServerPlayer player) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // The animation packet goes only to this player's own connection and carries the player's
        // entity id.
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
            new ExtensionAnimPlayPacket("sukuna_cleave_rush", player.m_19879_()),
            player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        Vec3 look = player.m_20154_();
        Vec3 eye  = player.m_146892_();

        // 找前方范围内最近的敌人
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(12.0),
            t -> t != player && t.m_6084_() && !t.m_5833_());

        // A dot product above 0.5 between the look vector and the normalized direction to the
        // target's mid-height keeps only targets within about 60 degrees of where the player
        // looks; the nearest by squared distance wins.
        LivingEntity target = targets.stream()
            .filter(t -> {
                Vec3 toTarget = t.m_20182_().m_82520_(0, t.m_20206_() / 2.0, 0).m_82546_(eye).m_82541_();
                return look.m_82526_(toTarget) > 0.5;
            })
            .min(Comparator.comparingDouble(t -> t.m_20280_(player)))
            .orElse(null);

        if (target == null) {
            player.m_20256_(look.m_82490_(2.0));
            // Marking the player as hurt forces the new velocity to be synced to the client.
            player.f_19864_ = true;
            JujutsucraftaddonMod.queueServerWork(5, () -> {
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40));
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 140));
            });
            return;
        }

        // 冲刺到目标身边
        Vec3 targetPos = target.m_20182_();
        Vec3 dirToTarget = targetPos.m_82546_(player.m_20182_()).m_82541_();
        // Example: a player at (0,64,0) and a target at (6,64,0) give direction (1,0,0) and a
        // landing spot of (4.5,64,0).
        Vec3 grabPos = targetPos.m_82546_(dirToTarget.m_82490_(1.5)); // 停在目标前方1.5格
        player.m_6021_(grabPos.f_82479_, grabPos.f_82480_, grabPos.f_82481_);
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());

        JujutsucraftaddonMod.queueServerWork(3, () -> {
            // Both entities are checked again because three ticks have passed; the target's motion
            // is then zeroed and it gets a 15-tick amplifier-9 effect.
            if (!player.m_6084_() || !target.m_6084_()) return;
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 9, false, false));
        });

        JujutsucraftaddonMod.queueServerWork(5, () -> {
            if (!player.m_6084_()) return;
            // 面向目标，发射 Cleave (skill=106, cnt1=5)
            if (target.m_6084_()) {
                player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            }
            // The guard and the cnt1 and skill values are set only around this call; cnt1 is reset
            // afterward, but skill stays at 106.
            com.fensafen.jujutsucraftaddon.util.SukunaExecGuard.set(true);
            player.getPersistentData().m_128347_("cnt1", 5);
            player.getPersistentData().m_128347_("skill", 106);
            CleaveProcedure.execute(level, player);
            player.getPersistentData().m_128347_("cnt1", 0);
            com.fensafen.jujutsucraftaddon.util.SukunaExecGuard.set(false);
            // If the player died before tick five, the task returns early and no cooldown is
            // applied.
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40));
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 140));
        });
    }
}

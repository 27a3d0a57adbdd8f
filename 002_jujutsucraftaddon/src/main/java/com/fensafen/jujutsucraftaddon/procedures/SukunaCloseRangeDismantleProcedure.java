/*
 * Fires three Dismantle shots in a spread from close range. execute finds the nearest living
 * target inside a forward cone within 10 blocks and teleports to 2 blocks short of it, or launches
 * the player forward if there is none. It then queues shots at ticks 3, 5 and 7. Each shot goes
 * through fireDismantle, which briefly rotates the player to the given angles, runs
 * DismantleProcedure under SukunaExecGuard with cnt1 and skill set, and restores the rotation. The
 * last task restores the facing recorded after the dash and applies cooldowns.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * Close-Range Dismantle.
 * 近距离连续 Dismantle：前方扇形射击。
 * 3发 Dismantle 向前发射（每发间隔2tick）。
 */
public class SukunaCloseRangeDismantleProcedure {

    // 临时转到给定朝向发射一次 Dismantle，然后恢复原朝向
    private static void fireDismantle(ServerPlayer player, ServerLevel level,
                                       float yaw, float pitch) {
        float origYaw = player.m_146908_();
        float origPitch = player.m_146909_();
        // The rotation is swapped only around the DismantleProcedure call, so the shot uses the
        // given angles while the player's facing is unchanged once this method returns.
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        com.fensafen.jujutsucraftaddon.util.SukunaExecGuard.set(true);
        player.getPersistentData().m_128347_("cnt1", 4);
        // cnt1 and the guard are cleared again after the call, but skill is left at 105.
        player.getPersistentData().m_128347_("skill", 105);
        // The shot is passed the player's current position coordinates.
        DismantleProcedure.execute(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        player.getPersistentData().m_128347_("cnt1", 0);
        com.fensafen.jujutsucraftaddon.util.SukunaExecGuard.set(false);
        player.m_146922_(origYaw);
        player.m_146926_(origPitch);
    }

    public static void execute(ServerPlayer player) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
            new ExtensionAnimPlayPacket("sukuna_close_dismantle", player.m_19879_()),
            player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        Vec3 look = player.m_20154_();
        Vec3 eye  = player.m_146892_();

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(10.0),
            t -> t != player && t.m_6084_() && !t.m_5833_());

        LivingEntity target = targets.stream()
            .filter(t -> {
                // This is the same cone test as Cleave Rush: a dot product above 0.5 keeps targets
                // within about 60 degrees of the look direction.
                Vec3 toTarget = t.m_20182_().m_82520_(0, t.m_20206_() / 2.0, 0).m_82546_(eye).m_82541_();
                return look.m_82526_(toTarget) > 0.5;
            })
            .min(Comparator.comparingDouble(t -> t.m_20280_(player)))
            .orElse(null);

        // 若有目标，拉近距离（近距离保持 2格）
        if (target != null) {
            Vec3 targetPos = target.m_20182_();
            Vec3 dirToTarget = targetPos.m_82546_(player.m_20182_()).m_82541_();
            // Example: a player at (0,64,0) and a target at (8,64,0) land the player at (6,64,0).
            Vec3 dashPos = targetPos.m_82546_(dirToTarget.m_82490_(2.0)); // 停在目标前2格
            player.m_6021_(dashPos.f_82479_, dashPos.f_82480_, dashPos.f_82481_);
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        } else {
            // 无目标：向面朝方向冲刺
            player.m_20256_(look.m_82490_(2.5));
            // Marking the player as hurt makes the new velocity sync to the client.
            player.f_19864_ = true;
        }

        // These are recorded after the dash and lookAt, so with a target they hold the facing
        // toward it, not the facing at activation.
        float origYaw = player.m_146908_();
        float origPitch = player.m_146909_();

        // 三连 Dismantle：左偏、正中、右偏
        JujutsucraftaddonMod.queueServerWork(3, () -> {
            if (!player.m_6084_()) return;
            // Each task turns the player toward a still-living target again before firing, since
            // it may have moved in the two ticks between shots.
            if (target != null && target.m_6084_()) player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            float yaw = player.m_146908_(); float pitch = player.m_146909_();
            // Example: yaw 90 and pitch 0 fire this shot at yaw 65, pitch -15; the last shot then
            // uses yaw 115, pitch 15.
            fireDismantle(player, level, yaw - 25, pitch - 15); // 左上
        });
        JujutsucraftaddonMod.queueServerWork(5, () -> {
            if (!player.m_6084_()) return;
            if (target != null && target.m_6084_()) player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            fireDismantle(player, level, player.m_146908_(), player.m_146909_()); // 正中
        });
        JujutsucraftaddonMod.queueServerWork(7, () -> {
            if (!player.m_6084_()) return;
            if (target != null && target.m_6084_()) player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            float yaw = player.m_146908_(); float pitch = player.m_146909_();
            fireDismantle(player, level, yaw + 25, pitch + 15); // 右下
            // This final reset undoes the lookAt turns made by the queued tasks; if the player
            // dies before tick 7, neither this reset nor the cooldowns happen.
            player.m_146922_(origYaw);
            player.m_146926_(origPitch);
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200));
        });
    }
}

/*
 * Moves the attacking entity to a point two blocks from the target along the target's yaw
 * direction, at the target's height. Both entities must be living. The move is dropped if spawn
 * protection refuses block changes by the attacker at the landing block or the block above it.
 * Server players also get a connection-level teleport so their client matches.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TeleportAttackProcedure {
    public static void execute(Entity entity, Entity sourceentity) {
        if (entity == null || sourceentity == null) {
            return;
        }

        double teleportDistance = 2;
        double newX, newY, newZ;
        double targetYaw;

        if (entity instanceof LivingEntity targetLivingEntity && sourceentity instanceof LivingEntity) {
            targetYaw = entity.m_146908_();    //получаем угол поворота цели
            // With yaw 0 the offset is (0, 2), two blocks toward +Z. With yaw 90 it is (-2, 0),
            // two blocks toward -X.
            double offsetX = -Math.sin(Math.toRadians(targetYaw)) * teleportDistance;
            double offsetZ = Math.cos(Math.toRadians(targetYaw)) * teleportDistance;

            newX = entity.m_20185_() + offsetX;
            newY = entity.m_20186_();
            newZ = entity.m_20189_() + offsetZ;

            BlockPos anchorPos = BlockPos.m_274561_(newX, newY, newZ);
            // The landing block and the block above it are both checked.
            if (!JjkuSpawnProtectionService.canModifyBlock(sourceentity.m_9236_(), anchorPos, sourceentity)
                    || !JjkuSpawnProtectionService.canModifyBlock(sourceentity.m_9236_(), anchorPos.m_7494_(), sourceentity)) {
                return;
            }

            //логика телепортации
            sourceentity.m_6021_(newX, newY, newZ);

            if (sourceentity instanceof ServerPlayer serverPlayer){
                serverPlayer.f_8906_.m_9774_(newX, newY, newZ, sourceentity.m_146908_(), sourceentity.m_146909_());
            }
        }
    }
}

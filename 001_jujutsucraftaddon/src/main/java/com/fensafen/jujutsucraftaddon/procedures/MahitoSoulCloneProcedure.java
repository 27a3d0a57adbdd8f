/*
 * Summons two Mahito entities beside the player after a sound and a flash. Each spawn point lies
 * two blocks to one side of where the player looks. Each clone that spawns is tagged in persistent
 * data with the player's UUID text, friend_num and a soul-clone marker, turned to the player's yaw
 * and marked by a particle burst. A last burst marks the player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Summons 2 Mahito soul-clones beside the player. They inherit the player's
 * OWNER_UUID and friend_num so they are friendly.
 */
public class MahitoSoulCloneProcedure {

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        serverLevel.m_5594_(null, player.m_20183_(),
                JujutsucraftaddonModSounds.ITADORIVSMAHITO.get(),
                SoundSource.PLAYERS, 1.4f, 1.0f);
        serverLevel.m_8767_(
                JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
                player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(),
                1, 0, 0, 0, 0);

        // Spawn two clones to the player's left and right.
        Vec3 look = player.m_20154_();
        // (-z, 0, x) is the look vector turned a quarter circle in the horizontal plane, so pitch
        // is ignored. For example, looking along +x, (1,0,0) becomes (0,0,1), scaled to (0,0,2),
        // which puts the clones at z+2 and z-2.
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_().m_82490_(2.0);
        Vec3[] spawnPoints = new Vec3[] {
                player.m_20182_().m_82549_(right),
                player.m_20182_().m_82546_(right)
        };

        for (Vec3 spawnPos : spawnPoints) {
            // The point is floored to a block position, so a clone appears in the block holding
            // its point rather than at the exact offset.
            Entity clone = JujutsucraftModEntities.MAHITO.get().m_262496_(
                    serverLevel,
                    BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
                    MobSpawnType.MOB_SUMMONED);
            // A failed spawn is skipped with no retry and no particles, so fewer than two clones
            // can appear.
            if (clone == null)
                continue;

            // Friendly to the player.
            clone.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            clone.getPersistentData().m_128347_("friend_num", player.m_19879_());
            // Marks the entity as a soul clone.
            clone.getPersistentData().m_128379_("jjku_mahito_soul_clone", true);
            clone.m_146922_(player.m_146908_());

            serverLevel.m_8767_(
                    JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
                    spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_,
                    15, 0.4, 0.6, 0.4, 0.06);
        }

        // This burst runs after the loop whether or not any clone appeared.
        serverLevel.m_8767_(
                JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                10, 0.5, 0.8, 0.5, 0.04);
    }
}

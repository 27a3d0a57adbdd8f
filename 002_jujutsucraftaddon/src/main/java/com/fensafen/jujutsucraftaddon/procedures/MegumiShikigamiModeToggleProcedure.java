/*
 * Flips a per-entity shikigami mode flag stored as a double in the entity's persistent data.
 * Players get chat messages, and particles and sounds play when the world is a ServerLevel.
 * isActive reads the same flag.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Megumi Shikigami Mode Toggle (Modo Shikigami).
 *
 * Este procedimiento solo hace toggle del estado y feedback visual/sonoro.
 */
public class MegumiShikigamiModeToggleProcedure {

    /**
     * Only exactly 1.0 means on, and any other value means off. Turning the mode off writes 0.0
     * rather than removing the key.
     */
    public static final String MODE_KEY = "jjku_shikigami_mode";

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        // Nothing is written, sent or played when world.m_5776_() is true.
        if (world.m_5776_()) return;

        // The exact comparison matches the 1.0 written by the ON branch. A stored 0.5 would read
        // as off and be overwritten with 1.0.
        boolean currentlyActive = entity.getPersistentData().m_128459_(MODE_KEY) == 1.0;

        if (currentlyActive) {
            // Desactivar modo
            entity.getPersistentData().m_128347_(MODE_KEY, 0.0);

            // Non-player entities still toggle, but they get no message.
            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237113_("§7Shikigami Mode: §cOFF"), false);
            }

            // Feedback visual y sonoro al desactivar
            if (world instanceof ServerLevel serverLevel) {
                // Effects need a ServerLevel; on any other LevelAccessor only the flag and the
                // messages change.
                serverLevel.m_8767_(
                        ParticleTypes.f_123762_,
                        entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(),
                        10, 0.4, 0.3, 0.4, 0.02);

                serverLevel.m_5594_(null, entity.m_20183_(),
                        SoundEvents.f_11738_, SoundSource.PLAYERS, 0.6f, 1.2f);
            }

        } else {
            // Activar modo
            entity.getPersistentData().m_128347_(MODE_KEY, 1.0);

            if (entity instanceof Player player) {
                player.m_5661_(Component.m_237113_("§5§lShikigami Mode: §aON"), false);
                player.m_5661_(Component.m_237113_("§7Shikigami receive enhanced abilities!"), false);
            }

            // Feedback visual y sonoro al activar
            if (world instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(
                        ParticleTypes.f_123746_,
                        entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(),
                        15, 0.5, 0.5, 0.5, 0.06);

                serverLevel.m_8767_(
                        ParticleTypes.f_123809_,
                        entity.m_20185_(), entity.m_20186_() + 1.5, entity.m_20189_(),
                        20, 0.5, 0.5, 0.5, 0.10);

                serverLevel.m_5594_(null, entity.m_20183_(),
                        SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8f, 0.8f);

                serverLevel.m_5594_(null, entity.m_20183_(),
                        SoundEvents.f_215762_, SoundSource.PLAYERS, 0.5f, 0.6f);
            }
        }
    }

    /**
     * Verifica si el modo shikigami está activo en la entidad.
     */
    public static boolean isActive(Entity entity) {
        // Uses the same exact-1.0 test as execute; a null entity counts as inactive.
        return entity != null && entity.getPersistentData().m_128459_(MODE_KEY) == 1.0;
    }
}

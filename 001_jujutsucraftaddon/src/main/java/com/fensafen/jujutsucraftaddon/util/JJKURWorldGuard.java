/*
 * Guards block edits: every write goes through canModify, which refuses null inputs and positions
 * that ProtectedRegionRegistry reports as protected. clearPlaced uses the same guarded write to
 * undo temporary blocks. The remaining helpers convert between block states and registry id
 * strings, falling back to air whenever a lookup cannot succeed.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class JJKURWorldGuard {
    private JJKURWorldGuard() {
    }

    public static boolean canModify(LevelAccessor world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // Only a Level is checked against the registry, so any other LevelAccessor implementation
        // is allowed through.
        if (world instanceof Level level && ProtectedRegionRegistry.isProtected(level, pos)) {
            return false;
        }
        return true;
    }

    public static boolean safeSetBlock(LevelAccessor world, BlockPos pos, BlockState state, int flags) {
        if (!canModify(world, pos)) {
            return false;
        }
        // The flags are passed through unchanged, and the result is the world's own return value.
        return world.m_7731_(pos, state, flags);
    }

    public static boolean safeDestroyBlock(LevelAccessor world, BlockPos pos, boolean dropBlock) {
        if (!canModify(world, pos)) {
            return false;
        }
        return world.m_46961_(pos, dropBlock);
    }

    /**
     * Replaces with air every listed position that still holds {@code placed}. Does
     * nothing if the level is no longer the server's current instance for its dimension.
     */
    public static void clearPlaced(ServerLevel level, List<BlockPos> positions, Block placed) {
        // The level must be the very instance the server currently holds for its dimension key.
        // Otherwise the call returns without touching anything.
        if (level.m_7654_().m_129880_(level.m_46472_()) != level) return;
        for (BlockPos pos : positions) {
            // Positions whose block has changed since placement are left alone. Protected
            // positions are skipped silently by safeSetBlock, using flags 3.
            if (level.m_8055_(pos).m_60713_(placed)) {
                safeSetBlock(level, pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    public static String blockIdOrAir(LevelAccessor world, BlockPos pos) {
        // A null input or an unregistered block both give "minecraft:air".
        if (world == null || pos == null) return "minecraft:air";
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(world.m_8055_(pos).m_60734_());
        return key == null ? "minecraft:air" : key.toString();
    }

    public static BlockState blockStateFromIdOrAir(String id) {
        try {
            // Ids are lowercased with Locale.ROOT, so "Minecraft:Stone" becomes "minecraft:stone".
            // A null or blank id becomes air, as does a null registry lookup.
            String normalized = id == null || id.isBlank() ? "minecraft:air" : id.toLowerCase(Locale.ROOT);
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(normalized));
            return (block == null ? Blocks.f_50016_ : block).m_49966_();
        } catch (RuntimeException ignored) {
            return Blocks.f_50016_.m_49966_();
        }
    }

}

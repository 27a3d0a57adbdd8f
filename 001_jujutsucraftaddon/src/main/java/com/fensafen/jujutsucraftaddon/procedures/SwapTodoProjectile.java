package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.Comparator;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SwapTodoProjectile {

    public static boolean execute(Entity entity, LevelAccessor world, double radius) {
        if (entity == null || !(world instanceof ServerLevel)) return false;

        // When m_6144_() is false, a return move stored within the last 10 seconds takes priority
        // over picking a new target.
        if (!entity.m_6144_() && SwapTodo.completePendingSwap(entity)) {
            spendCursedEnergy(entity);
            return true;
        }

        // Swap with the nearest projectile-swap target inside the radius.
        SwapTodo.SwapResult result = world.m_6443_(Entity.class, entity.m_20191_().m_82400_(Math.max(0, radius)),
                        candidate -> TodoSwapHelper.isProjectileSwapTarget(entity, candidate)).stream()
                .sorted(Comparator.comparingDouble(entity::m_20280_))
                .findFirst()
                .map(target -> SwapTodo.swap(entity, target))
                .orElse(SwapTodo.SwapResult.NONE);

        // STARTED only sends the target to the caster and leaves a return pending, so it counts as
        // success but costs nothing yet.
        if (result == SwapTodo.SwapResult.COMPLETED) {
            spendCursedEnergy(entity);
        }
        return result != SwapTodo.SwapResult.NONE;
    }

    /**
     * Subtracts a flat 50 CE and clamps at zero, so 30 CE drops to 0.
     */
    private static void spendCursedEnergy(Entity entity) {
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerCap -> {
            playerCap.PlayerCursePower = Math.max(0, playerCap.PlayerCursePower - 50.0);
            playerCap.syncPlayerVariables(entity);
        });
    }
}

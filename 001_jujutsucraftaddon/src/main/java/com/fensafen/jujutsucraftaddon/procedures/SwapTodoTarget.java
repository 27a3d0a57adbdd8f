package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SwapTodoTarget {

    /** Marks Todo's own counter-swap redirects so they cannot recursively counter-swap again. */
    private static final String COUNTER_REDIRECT_KEY = "jjku_todo_counter_redirect";

    /**
     * Repeats the checks in execute and adds the redirect flag, so callers can test first without
     * swapping or spending CE.
     */
    public static boolean canCounter(Entity todo, LevelAccessor world, Entity attacker) {
        return todo != null
                && world instanceof ServerLevel
                && !todo.getPersistentData().m_128471_(COUNTER_REDIRECT_KEY)
                && TodoSwapHelper.isAttackSwapTarget(todo, attacker)
                && !TodoSwapHelper.isSwapOnCooldown(todo);
    }

    /** Swaps Todo with the attacker and redirects the original damage onto the attacker. */
    public static boolean counter(Entity todo, LevelAccessor world, Entity attacker, DamageSource originalDamageSource, double originalAmount) {
        if (todo != null && todo.getPersistentData().m_128471_(COUNTER_REDIRECT_KEY)) return false;

        Entity redirectedTarget = execute(todo, world, attacker);
        if (redirectedTarget == null) return false;

        redirect(todo, redirectedTarget, originalDamageSource, originalAmount);
        return true;
    }

    /**
     * Returns the entity to redirect damage to, or null if no swap happened. That lets counter
     * skip the damage step on failure.
     */
    public static Entity execute(Entity todo, LevelAccessor world, Entity attacker) {
        if (todo == null || !(world instanceof ServerLevel) || !TodoSwapHelper.isAttackSwapTarget(todo, attacker)) return null;
        if (TodoSwapHelper.isSwapOnCooldown(todo)) return null;

        if (!SwapTodo.swapInstant(todo, attacker)) return null;
        spendCursedEnergy(todo);
        TodoSwapHelper.startSwapCooldown(todo);
        return attacker;
    }

    private static void redirect(Entity todo, Entity attacker, DamageSource originalDamageSource, double originalAmount) {
        // Skips zero or negative amounts, self-redirects and the client side. In those cases the
        // swap still stands and counter still returns true.
        if (attacker == null || attacker == todo || originalDamageSource == null || originalAmount <= 0 || attacker.m_9236_().m_5776_()) return;

        // The finally block clears the flag even if the damage call throws. Otherwise the attacker
        // could never counter again.
        attacker.getPersistentData().m_128379_(COUNTER_REDIRECT_KEY, true);
        try {
            attacker.m_6469_(originalDamageSource, (float) originalAmount);
        } finally {
            attacker.getPersistentData().m_128473_(COUNTER_REDIRECT_KEY);
        }
    }

    /**
     * With a multiplier of 1.5 the cost is 75, so 60 CE clamps to 0.
     */
    private static void spendCursedEnergy(Entity todo) {
        // Base cost scaled by the active game-change CE multiplier.
        double cost = 50.0 * GameChangeManager.getCECostMult("todo_boogie_woogie");
        todo.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerCap -> {
            playerCap.PlayerCursePower = Math.max(0, playerCap.PlayerCursePower - cost);
            playerCap.syncPlayerVariables(todo);
        });
    }
}

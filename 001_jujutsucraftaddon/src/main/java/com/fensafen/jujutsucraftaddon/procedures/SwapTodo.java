package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JJKURCursedEnergy;
import com.fensafen.jujutsucraftaddon.util.JJKURTargeting;
import com.fensafen.jujutsucraftaddon.util.TodoPairSelection;
import com.fensafen.jujutsucraftaddon.util.TodoPointManager;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Todo's Boogie Woogie position swaps.
 * <p>
 * CE is only deducted when a swap actually completes; a swap that finds no
 * valid target consumes nothing.</p>
 */
public class SwapTodo {

    /**
     * NONE means nothing moved and nothing is charged. STARTED means the target was pulled to the
     * caster and a return move is pending, with no charge. COMPLETED means the caster moved, and
     * only this result is charged.
     */
    public enum SwapResult {
        NONE,
        STARTED,
        COMPLETED
    }

    private static final String PENDING_KEY       = "jjku_todo_swap_pending";
    private static final String PENDING_UNTIL_KEY = "jjku_todo_swap_pending_until";
    /**
     * 10 s × 20 ticks = 200 ticks in which a later non-sneaking press can complete the return
     * move.
     */
    private static final long   PENDING_DURATION_TICKS = 10L * 20L;

    /**
     * Duration of the {@code BROKEN_BRAIN} and {@code BRAIN_DAMAGE} backlash applied
     * when either swapped entity carries a negative Cursed Energy charge (30s).
     */
    private static final int BACKLASH_DURATION_TICKS = 600;

    public static boolean execute(Entity entity, LevelAccessor world, double radius) {
        return execute(entity, world, radius, true);
    }

    /**
     * Order matters: cooldown (pair mode checks its own), then extension pair mode, then completing a pending return, then a
     * fresh hand swap. With consumeCE false no cooldown is ever started either, since
     * spendCursedEnergy starts it.
     */
    public static boolean execute(Entity entity, LevelAccessor world, double radius, boolean consumeCE) {
        if (entity == null || !(world instanceof ServerLevel)) return false;
        if (!TodoSwapHelper.isTodoExtensionActive(entity) && TodoSwapHelper.isSwapOnCooldown(entity)) return false;

        // ── Extension targeting ───────────────────────────────
        // While Todo's extension is active, swaps go through pair selection.
        if (TodoSwapHelper.isTodoExtensionActive(entity)) {
            return pairSelectSwap(entity, radius, consumeCE);
        }

        // A sneaking press skips the pending return so it can start a new direct move instead.
        if (!entity.m_6144_() && completePendingSwap(entity)) {
            if (consumeCE) spendCursedEnergy(entity);
            return true;
        }

        // ── Hand-mode logic ───────────────────────────────
        for (Entity target : TodoSwapHelper.findDirectTargets(entity, radius)) {
            SwapResult result = swap(entity, target);
            if (result != SwapResult.NONE) {
                // A STARTED swap reports success but spends no CE and starts no cooldown.
                if (consumeCE && result == SwapResult.COMPLETED) spendCursedEnergy(entity);
                return true;
            }
        }
        return false;
    }

    /**
     * Pair mode: a sneaking press MARKS the looked-at entity (no CE); a normal press
     * swaps the marked entity with the one aimed at, or Todo with it when nothing
     * different is marked. CE is spent only for a successful swap.
     */
    public static boolean pairSelectSwap(Entity entity, double radius, boolean consumeCE) {
        return pairSelectSwap(entity, radius, consumeCE, entity.m_6144_());
    }

    /**
     * Pair mode, explicit-intent overload. {@code markOnly} forces this press to be a
     * MARK (look at any swap-eligible entity, no swap and no CE). When {@code false}
     * the press is a normal pair/instant swap.
     */
    public static boolean pairSelectSwap(Entity entity, double radius, boolean consumeCE, boolean markOnly) {
        if (entity == null) return false;
        // Marking ignores the cooldown; only real swaps are gated by it.
        if (!markOnly && TodoSwapHelper.isSwapOnCooldown(entity)) return false;
        Entity looked = JJKURTargeting.lookedAtEntity(entity, radius, e -> TodoSwapHelper.isDirectSwapTarget(entity, e));

        if (markOnly) {
            // ── MARK mode ──
            // Mark whatever swap-eligible entity the crosshair is on; no swap,
            // no cooldown, no CE. A miss tells the player nothing was hit.
            if (looked == null) { notifyPlayer(entity, "jujutsucraftaddon.todo.pair.point_miss"); return false; }
            TodoPairSelection.mark(entity, looked);
            notifyPlayer(entity, "jujutsucraftaddon.todo.pair.marked", looked.m_5446_());
            return false;
        }

        Entity second = looked;
        if (second == null) return false;

        Entity first = TodoPairSelection.getMarked(entity);
        // This is a reference comparison, so aiming at the already-marked entity falls through to
        // instant mode.
        if (first != null && first != second) {
            // ── PAIR mode: a second eligible target distinct from the marked first ──
            // Capture the marked point before clearing the selection so its marker
            // can be removed after a successful swap.
            UUID markedPointId = TodoPairSelection.getMarkedPointId(entity);
            // The selection is cleared before the swap, so a failed pair swap still drops the mark
            // while leaving its point marker in place.
            TodoPairSelection.clear(entity);
            if (!swapInstant(entity, first, second)) return false;
            if (markedPointId != null && entity instanceof ServerPlayer sp) {
                TodoPointManager.removePoint(sp, markedPointId);
            }
            notifyPlayer(entity, "jujutsucraftaddon.todo.pair.swapped");
        } else {
            // ── INSTANT mode: no marker, or re-targeted the already-marked entity ──
            // Swap Todo directly with whatever he's aiming at. Marker (if any) is
            // left in place.
            if (!swapInstant(entity, second)) return false;
        }
        if (consumeCE) spendCursedEnergy(entity);
        return true;
    }

    /** Sends a translatable boogie-woogie alert to a player entity (no-op otherwise). */
    private static void notifyPlayer(Entity entity, String key, Object... args) {
        if (entity instanceof Player p) {
            p.m_5661_(Component.m_237110_(key, args), false);
        }
    }

    /**
     * Sneaking moves the caster straight to the target's position; otherwise the
     * target is moved to the caster and the target's position is remembered for a
     * delayed return move.
     */
    public static SwapResult swap(Entity caster, Entity target) {
        // Both entities must share the same level object; a cross-dimension target gives NONE.
        if (caster == null || target == null || caster.m_9236_() != target.m_9236_()) return SwapResult.NONE;
        if (TodoSwapHelper.isSwapOnCooldown(caster)) return SwapResult.NONE;

        if (!TodoSwapHelper.canSwapEntityNow(caster)) return SwapResult.NONE;
        if (!TodoSwapHelper.canSwapEntityNow(target)) return SwapResult.NONE;

        TodoSwapHelper.prepareItemTarget(target);
        // Backlash is applied for both outcomes, including the STARTED branch that moves only the
        // target.
        applyNegativeChargeBacklash(caster, caster, target);
        Vec3 targetPos = target.m_20182_();
        if (caster.m_6144_()) { // Sneaking: caster moves straight to the target's position.
            // A stale pending destination is dropped so a later press cannot reuse it.
            clearPendingSwap(caster); teleport(caster, targetPos); return SwapResult.COMPLETED;
        }
        // The target's position is read before the target is moved; the later press sends the
        // caster there.
        rememberPendingSwap(caster, targetPos); // Otherwise: 10s window for the delayed return move.
        teleport(target, caster.m_20182_());
        return SwapResult.STARTED;
    }

    /** Swaps Todo with the target. No CE is spent here; the caller decides whether to charge it. */
    public static boolean swapInstant(Entity caster, Entity target) { return swapInstant(caster, caster, target); }

    /** Swaps {@code caster} with {@code target}; the cooldown is checked on the {@code actor} who invoked it. */
    public static boolean swapInstant(Entity actor, Entity caster, Entity target) {
        if (actor == null || caster == null || target == null || caster.m_9236_() != target.m_9236_()) return false;
        if (TodoSwapHelper.isSwapOnCooldown(actor)) return false;
        if (!TodoSwapHelper.canSwapEntityNow(caster)) return false;
        if (!TodoSwapHelper.canSwapEntityNow(target)) return false;
        TodoSwapHelper.prepareItemTarget(caster);
        TodoSwapHelper.prepareItemTarget(target);
        applyNegativeChargeBacklash(actor, caster, target);
        // Both positions are captured before either teleport; otherwise the second move would read
        // the first one's new position.
        Vec3 casterPos = caster.m_20182_();
        Vec3 targetPos = target.m_20182_();
        teleport(target, casterPos);
        teleport(caster, targetPos);
        return true;
    }

    // ── Instant mode ──────────────────────────
    /**
     * Swaps instantly with the first direct target that can be swapped; no pair
     * mark, no CE. Returns {@code false} when no target could be swapped.
     */
    public static boolean executeInstant(Entity entity, LevelAccessor world, double radius) {
        if (entity == null || !(world instanceof ServerLevel)) return false;
        if (TodoSwapHelper.isSwapOnCooldown(entity)) return false;
        for (Entity target : TodoSwapHelper.findDirectTargets(entity, radius)) {
            if (swapInstant(entity, target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean completePendingSwap(Entity caster) {
        if (!hasActivePendingSwap(caster)) return false;
        // clearPendingSwap removes only the two flags, so "4", "5" and "6" stay in persistent data
        // after this read.
        Vec3 delayedDest = new Vec3(caster.getPersistentData().m_128459_("4"), caster.getPersistentData().m_128459_("5"), caster.getPersistentData().m_128459_("6"));
        clearPendingSwap(caster);
        teleport(caster, delayedDest);
        return true;
    }

    private static boolean hasActivePendingSwap(Entity caster) {
        if (!caster.getPersistentData().m_128471_(PENDING_KEY)) return false;
        long endsAt = caster.getPersistentData().m_128454_(PENDING_UNTIL_KEY);
        // The comparison is strictly greater: a press on exactly the end tick still completes.
        // Expired entries are cleared lazily here.
        if (caster.m_9236_().m_46467_() > endsAt) { clearPendingSwap(caster); return false; }
        return true;
    }

    private static void rememberPendingSwap(Entity caster, Vec3 dest) {
        caster.getPersistentData().m_128347_("4", dest.f_82479_);
        caster.getPersistentData().m_128347_("5", dest.f_82480_);
        caster.getPersistentData().m_128347_("6", dest.f_82481_);
        caster.getPersistentData().m_128379_(PENDING_KEY, true);
        // For example, at game time 1000 the return stays available through tick 1200.
        caster.getPersistentData().m_128356_(PENDING_UNTIL_KEY, caster.m_9236_().m_46467_() + PENDING_DURATION_TICKS);
    }

    /** Removes any pending delayed return swap from the caster's persistent data. */
    private static void clearPendingSwap(Entity caster) {
        caster.getPersistentData().m_128473_(PENDING_KEY);
        caster.getPersistentData().m_128473_(PENDING_UNTIL_KEY);
    }

    /**
     * Swapping with an entity carrying a negative Cursed Energy charge is backlash:
     * the swap still goes through, but the acting player gets {@code BROKEN_BRAIN}
     * + {@code BRAIN_DAMAGE}, both at amplifier 1 for 30s. Server side only.
     */
    private static void applyNegativeChargeBacklash(Entity actor, Entity first, Entity second) {
        if (!(actor instanceof Player player) || player.m_9236_().m_5776_()) return;
        // Either charge below zero triggers it; a charge of exactly 0 does not.
        if (JJKURCursedEnergy.getCharge(first) >= 0 && JJKURCursedEnergy.getCharge(second) >= 0) return;
        // Amplifier 1 is level II; both effects are non-ambient with particles hidden.
        player.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(), BACKLASH_DURATION_TICKS, 1, false, false));
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), BACKLASH_DURATION_TICKS, 1, false, false));
    }

    private static void spendCursedEnergy(Entity entity) {
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(playerCap -> {
                // A flat 50 clamped at 0, so 30 CE becomes 0. Entities without the capability pay
                // nothing but still get the cooldown below.
                playerCap.PlayerCursePower = Math.max(0, playerCap.PlayerCursePower - 50.0);
                playerCap.syncPlayerVariables(entity);
            });
        // Start the Boogie Woogie swap cooldown.
        TodoSwapHelper.startSwapCooldown(entity);
    }

    private static void teleport(Entity entity, Vec3 position) {
        entity.m_8127_();
        entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        if (entity instanceof ServerPlayer player) {
            // Server players also get the move sent through their connection, keeping their
            // current yaw and pitch.
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, entity.m_146908_(), entity.m_146909_());
        }
    }

}

package com.fensafen.jujutsucraftaddon.bindingvow;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A single Binding Vow: an upside paid for with a tracked downside.
 *
 * Vows are looked up by id through {@link BindingVowRegistry}. Most hooks have default
 * implementations; a vow overrides only what it needs.
 */
public interface BindingVow {

    /** Registry id (snake_case), e.g. "heavenly_restriction". */
    String id();

    /** Player-facing name of the vow. */
    Component displayName();

    /** Player-facing description of the vow. */
    Component description();

    /** Per-vow colour. */
    int themeColor();

    /** Called when the vow is sworn, and again on login / respawn re-apply. */
    void applyOnActivate(ServerPlayer player);

    /** Called when the vow is released or broken. */
    void applyOnDeactivate(ServerPlayer player);

    /** Optional per-tick hook, driven by BindingVowEvents through BindingVowManager.tickAll. */
    default void tick(ServerPlayer player) {
    }

    /** Category of the vow. Defaults to SELF. */
    default VowCategory category() {
        // Vows that do not override this report SELF.
        return VowCategory.SELF;
    }

    /**
     * Mutual exclusion by id: conflictsWith("a") means this vow cannot be taken while
     * vow "a" is active (the manager checks both directions).
     */
    default boolean conflictsWith(String otherId) {
        // The manager tests both directions, so one side declaring the conflict is enough to keep
        // two vows apart.
        return false;
    }

    /** Minimum grade tier required to swear this vow (0=IV, 6=Special). */
    default int minGradeTier() {
        // This is compared against SorcererGradeUtil.getGradeTier, so the default of 0 means there
        // is no grade gate.
        return 0;
    }

    /** CT ids this vow is incompatible with. An active vow is broken when the player's CT lands in this set. */
    default Set<Integer> blockedCTs() {
        // Blocked wins over allowed: a CT in both sets is rejected. A non-stackable vow that
        // becomes blocked is broken on the next 40-tick scan.
        return Set.of();
    }

    /**
     * CT ids this vow is eligible for. Empty set = no whitelist; the vow fits every CT except those
     * in {@link #blockedCTs()}. A non-empty set restricts the vow to exactly those CT ids.
     */
    default Set<Integer> allowedCTs() {
        // A CT id is tested with contains, so a whitelist of {3} lets only CT 3 through.
        return Set.of();
    }

    /** False = the vow is exempt from the slot cap. */
    default boolean countsAgainstSlots() {
        // Exempt vows still go through the conflict, advancement, grade, race and CT gates.
        return true;
    }

    /** Advancement id that must be earned before this vow can be sworn. Null = always available. */
    default String requiredAdvancement() {
        // A null value skips the advancement check entirely.
        return null;
    }

    /** Whether this vow can be stacked multiple times. */
    default boolean isStackable() {
        // Stackable vows skip the comma list. has() reads getStackLevel, toggle never adds their
        // id, and the CT scan skips them.
        return false;
    }

    /** Current stack size for a player. */
    default int getStackLevel(Player player) {
        // With this default, has() reports false for a stackable vow that does not override it.
        return 0;
    }

    /** Maximum allowed stack. */
    default int getMaxStack() {
        // toggle refuses another stack once getStackLevel reaches this value.
        return 1;
    }
}

/*
 * Operator tools that read and edit one target player's awakening state in the player-variables
 * capability: charge, selected mode, cooldown, running awakening, Yuki overload counters and the
 * cached unlock flag, plus the matching unlock advancements. Each handler resolves the player from
 * the "player" argument and changes data.awakening inside the capability lambda. It then calls
 * AwakeningSystem.syncLegacyMirror and data.syncPlayerVariables last, so both work from the
 * changed fields. Handlers that change what may be unlocked call
 * AwakeningSelector.getUnlockedForCurrentCt on the same data before those syncs. Replies go to the
 * command source or to the target player's own chat.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningDefinition;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningRegistry;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningSelector;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Befehle fuer Ops (Permission-Level 2).
@Mod.EventBusSubscriber
public class JjkuAwakeningCommand {
    /**
     * Granted first by grantAwakeningAdvancement for every technique, and revoked after the Gojo
     * unlock by revokeAwakeningAdvancement.
     */
    private static final ResourceLocation ROOT_ADVANCEMENT =
            new ResourceLocation("jujutsucraftaddon", "awakening");
    /**
     * Fallback unlock advancement used when the current technique has no awakening definitions;
     * resetAllCommand revokes it whatever the player's technique is.
     */
    private static final ResourceLocation GOJO_UNLOCK_ADVANCEMENT =
            new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");
    private JjkuAwakeningCommand() {}
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
    }

    private static boolean requiresOp(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /**
     * Prints the target's state to whoever ran the command, not to the target, and always returns
     * 1.
     */
    private static int infoCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        return info(context.getSource(), target);
    }

    /**
     * Grants the advancements, refreshes the selector's unlock data and then reports, in that
     * order; the boolean from the grant only decides whether the report starts with the
     * granted-advancement line.
     */
    private static int unlockCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        boolean grantedAdvancement = grantAwakeningAdvancement(target);
        refreshUnlock(target);
        reportUnlockState(context.getSource(), target, grantedAdvancement);
        return 1;
    }

    /**
     * Revokes both fixed advancements, then resets state with resetUnlockCache true, so
     * unlockCache ends false, unlike resetStateCommand which keeps it; the reply goes to the
     * command source.
     */
    private static int resetAllCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        revokeAwakeningAdvancement(target);
        resetState(target, true);
        reply(context.getSource(), target.getGameProfile().getName()
                + ": awakening charge, cooldown and Star Rage Overload progress were reset. Star Rage Overload stays locked until its progress is done again. Every other awakening comes back right away, because the matching technique unlocks it.");
        return 1;
    }

    /**
     * Stores the integer as is into charge, with no clamping in this method, so 150 stays 150; the
     * confirmation goes to the target player, not to the command source.
     */
    private static int gaugeCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        int value = IntegerArgumentType.getInteger(context, "value");
        target.getCapability(playerCap())
                .ifPresent(data -> {
                    data.awakening.charge = value;
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                });
        send(target, "Awakening gauge set to " + value + "%");
        return 1;
    }

    /**
     * The argument is one-based and the stored index zero-based: 3 becomes index 2, while 0 or any
     * negative value is clamped to index 0. The echoed message shows the raw argument, so an
     * argument of 0 reports "mode set to 0" while info later shows Mode 1.
     */
    private static int modeCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        int value = IntegerArgumentType.getInteger(context, "value");
        target.getCapability(playerCap())
                .ifPresent(data -> {
                    data.awakening.selectedIndex = Math.max(0, value - 1);
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                });
        send(target, "Awakening mode set to " + value);
        return 1;
    }

    /**
     * Grants the advancements before filling charge to 100 and clearing the cooldown, and reads
     * the selected awakening only after the capability lambda, so the reply reflects the data just
     * written.
     */
    private static int readyCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        grantAwakeningAdvancement(target);
        target.getCapability(playerCap())
                .ifPresent(data -> {
                    data.awakening.charge = 100d;
                    data.awakening.cooldownUntilGameTime = 0;
                    AwakeningSelector.getUnlockedForCurrentCt(target, data);
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                });
        AwakeningDefinition selected = selected(target);
        reply(context.getSource(), selected != null
                ? target.getGameProfile().getName() + ": " + selected.displayName()
                        + " is ready (100%, no cooldown)."
                // Ohne entsperrte Awakening nennen wir den Grund.
                : target.getGameProfile().getName() + ": charge set to 100%, but "
                        + ctLabel(target) + " has no unlocked awakening.");
        return 1;
    }

    /**
     * Tops charge up to at least 100, then calls AwakeningSystem.handleKeyPress for the target;
     * wasActive is read before that call so activationResult can tell an awakening that was
     * already running from one this call started.
     */
    private static int activateCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        grantAwakeningAdvancement(target);
        boolean wasActive = target.getCapability(playerCap())
                .map(data -> {
                    // Math.max keeps a higher charge: 130 stays 130, 40 becomes 100.
                    data.awakening.charge = Math.max(100d, data.awakening.charge);
                    AwakeningSelector.getUnlockedForCurrentCt(target, data);
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                    return data.awakening.active;
                }).orElse(false);
        AwakeningSystem.handleKeyPress(target);
        reply(context.getSource(), activationResult(target, wasActive));
        return 1;
    }

    /**
     * Ends and clears the awakening state but passes resetUnlockCache false, so a cached unlock
     * survives; advancements are left untouched.
     */
    private static int resetStateCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        resetState(target, false);
        send(target, "Awakening state reset");
        return 1;
    }

    /**
     * Writes fixed values into the three Yuki counters and sets the overload flag, then calls the
     * unlock selection before syncing. The target gets two messages: the actionbar line and a chat
     * line.
     */
    private static int yukiFillCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        target.getCapability(playerCap())
                .ifPresent(data -> {
                    data.awakening.yukiMobsKilled = 100;
                    data.awakening.yukiDamageTaken = 10_000;
                    data.awakening.yukiBlackFlashes = 3;
                    data.awakening.yukiOverloadUnlocked = true;
                    AwakeningSelector.getUnlockedForCurrentCt(target, data);
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                });
        // Sichtbare Bestaetigung in der Actionbar.
        target.displayClientMessage(Component.literal("§6§lStar Rage Overload §r§eunlocked! §7(Awakening key)"), true);
        send(target, "Yuki Overload filled");
        return 1;
    }

    /**
     * Counterpart of yukiFillCommand: zeroes the three counters and clears the flag, with the same
     * selection call and syncs; only a chat message is sent.
     */
    private static int yukiResetCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = getPlayer(context, "player");
        target.getCapability(playerCap())
                .ifPresent(data -> {
                    data.awakening.yukiMobsKilled = 0;
                    data.awakening.yukiDamageTaken = 0;
                    data.awakening.yukiBlackFlashes = 0;
                    data.awakening.yukiOverloadUnlocked = false;
                    AwakeningSelector.getUnlockedForCurrentCt(target, data);
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(target);
                });
        send(target, "Yuki Overload reset");
        return 1;
    }

    /**
     * Runs the unlock selection for the player's current technique, then pushes the player
     * variables.
     */
    private static void refreshUnlock(ServerPlayer player) {
        player.getCapability(playerCap())
                .ifPresent(data -> {
                    AwakeningSelector.getUnlockedForCurrentCt(player, data);
                    data.syncPlayerVariables(player);
                });
    }

    private static void reportUnlockState(CommandSourceStack source, ServerPlayer target, boolean grantedAdvancement) {
        // Erklaert dem Aufrufer den Freischaltstatus jeder Awakening der aktuellen Technik.
        String name = target.getGameProfile().getName();
        if (grantedAdvancement) {
            reply(source, name + ": granted the matching unlock advancement.");
        }
        // Definitions come from the technique the player has now; an empty list ends the report
        // with a single line and skips the per-awakening lines.
        var definitions = AwakeningRegistry.getForCt(AwakeningSelector.getCurrentCt(target));
        if (definitions.isEmpty()) {
            reply(source, name + ": " + ctLabel(target)
                    + " has no awakening, so there is nothing to unlock.");
            return;
        }
        JujutsucraftaddonModVariables.PlayerVariables data =
                target.getCapability(playerCap()).orElse(null);
        for (AwakeningDefinition definition : definitions) {
            // Missing capability data makes every definition count as locked, so the locked text
            // is sent for each one.
            boolean unlocked = data != null && definition.isUnlocked(target, data);
            reply(source, unlocked
                    ? name + ": " + definition.displayName()
                            + " is already unlocked by the technique. "
                            + (definition.requiresCharge()
                                    ? "It needs 100% charge (20 Black Flashes), then the Awakening key."
                                    : "Press the Awakening key to use it.")
                    : name + ": " + definition.displayName()
                            + " is still locked behind its own progress. For Star Rage Overload use"
                            + " /jjkuAwakening yukiOverload fill " + name + ".");
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: missing data, an awakening already
     * running before the key press, one running now, no selected awakening, a pending cooldown,
     * and finally a generic refusal.
     */
    private static String activationResult(ServerPlayer target, boolean wasActive) {
        String name = target.getGameProfile().getName();
        JujutsucraftaddonModVariables.PlayerVariables data =
                target.getCapability(playerCap()).orElse(null);
        if (data == null) return name + ": no awakening data.";
        if (wasActive) return name + ": an awakening was already running, nothing new started.";
        if (data.awakening.active) {
            // The registry may not know the active id; then the raw id is printed instead of a
            // display name.
            var definition = AwakeningRegistry.get(data.awakening.activeAwakeningId);
            return name + ": " + (definition == null ? data.awakening.activeAwakeningId : definition.displayName())
                    + " activated.";
        }
        if (selected(target) == null) {
            return name + ": not activated, " + ctLabel(target)
                    + " has no unlocked awakening.";
        }
        long cooldown = data.awakening.cooldownUntilGameTime - target.level().getGameTime();
        // Remaining ticks become whole seconds rounded up at 20 ticks per second: 1 tick gives 1s,
        // 20 gives 1s, 21 gives (21+19)/20 = 2s.
        if (cooldown > 0) return name + ": not activated, cooldown has " + ((cooldown + 19) / 20) + "s left.";
        // Reached when none of the earlier checks applies; the message names possible causes that
        // this method does not itself test.
        return name + ": not activated (Vow of Restraint, or the player is sneaking).";
    }

    /**
     * Null when the capability is absent or the selector returns no awakening.
     */
    private static AwakeningDefinition selected(ServerPlayer player) {
        return player.getCapability(playerCap())
                .map(data -> AwakeningSelector.getSelected(player, data))
                .orElse(null);
    }

    private static String ctLabel(ServerPlayer player) {
        int ct = AwakeningSelector.getCurrentCt(player);
        String mapped = CtNames.nameOf(ct);
        // When CtNames returns exactly "CT n" it is shown alone; any other name gets the number
        // appended, so "X" for technique 7 becomes "X (CT 7)".
        return mapped.equals("CT " + ct) ? mapped : mapped + " (CT " + ct + ")";
    }

    private static void reply(CommandSourceStack source, String message) {
        // Passing false keeps the message to this source and does not broadcast it to other
        // operators.
        source.sendSuccess(() -> text(message), false);
    }

    /**
     * Ends any running awakening through endActiveWithoutReward while the old data still holds it,
     * then swaps in a fresh AwakeningData, so every other awakening field returns to its default.
     */
    private static void resetState(ServerPlayer player, boolean resetUnlockCache) {
        player.getCapability(playerCap())
                .ifPresent(data -> {
                    AwakeningSystem.endActiveWithoutReward(player, data);
                    boolean unlocked = data.awakening.unlockCache;
                    data.awakening = new JujutsucraftaddonModVariables.AwakeningData();
                    // The cache survives only when it was true and resetUnlockCache is false:
                    // (true, false) keeps true, every other pair gives false.
                    data.awakening.unlockCache = !resetUnlockCache && unlocked;
                    AwakeningSystem.syncLegacyMirror(data);
                    data.syncPlayerVariables(player);
                });
    }

    /**
     * Revokes only the Gojo unlock and the root advancement; unlock advancements of other
     * techniques are left as they are.
     */
    private static void revokeAwakeningAdvancement(ServerPlayer player) {
        revoke(player, GOJO_UNLOCK_ADVANCEMENT);
        revoke(player, ROOT_ADVANCEMENT);
    }

    /**
     * Uses |= rather than a short-circuit so every advancement is processed. The result is true
     * when at least one id was found on the server, even if that advancement was already complete,
     * because grant reports that the advancement exists, not that something new was awarded.
     */
    private static boolean grantAwakeningAdvancement(ServerPlayer player) {
        boolean granted = grant(player, ROOT_ADVANCEMENT);
        for (ResourceLocation unlockId : getUnlockAdvancementsForCurrentCt(player)) {
            granted |= grant(player, unlockId);
        }
        return granted;
    }

    /**
     * Collects each definition's unlock advancement for the current technique in registry order,
     * dropping duplicates; a definition with a null unlock advancement throws
     * NullPointerException. With no definitions the Gojo unlock is returned, so the set is never
     * empty.
     */
    @Nonnull
    private static Set<ResourceLocation> getUnlockAdvancementsForCurrentCt(ServerPlayer player) {
        var definitions = AwakeningRegistry.getForCt(AwakeningSelector.getCurrentCt(player));
        Set<ResourceLocation> unlocks = new LinkedHashSet<>();
        for (AwakeningDefinition definition : definitions) {
            unlocks.add(Objects.requireNonNull(definition.unlockAdvancement()));
        }

        if (unlocks.isEmpty()) {
            unlocks.add(GOJO_UNLOCK_ADVANCEMENT);
        }
        return unlocks;
    }

    /**
     * An id unknown to the server returns false and awards nothing; otherwise each remaining
     * criterion is awarded and the result is true even if none remained.
     */
    private static boolean grant(ServerPlayer player, ResourceLocation advancementId) {
        var advancement = player.server.getAdvancements()
                .getAdvancement(Objects.requireNonNull(advancementId));
        if (advancement == null) return false;
        var progress = player.getAdvancements().getOrStartProgress(advancement);
        for (String criteria : progress.getRemainingCriteria()) {
            player.getAdvancements().award(advancement, Objects.requireNonNull(criteria));
        }
        return true;
    }

    /**
     * Counterpart of grant: takes back each completed criterion; an id unknown to the server is
     * ignored.
     */
    private static void revoke(ServerPlayer player, ResourceLocation advancementId) {
        var advancement = player.server.getAdvancements()
                .getAdvancement(Objects.requireNonNull(advancementId));
        if (advancement == null) return;
        var progress = player.getAdvancements().getOrStartProgress(advancement);
        for (String criteria : progress.getCompletedCriteria()) {
            player.getAdvancements().revoke(advancement, Objects.requireNonNull(criteria));
        }
    }

    /**
     * Throws CommandSyntaxException when no online player matches the named argument.
     */
    private static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context,
            String argument) throws CommandSyntaxException {
        return EntityArgument.getPlayer(Objects.requireNonNull(context), safe(argument));
    }

    /**
     * Chat message to the player; false sends it to chat, not the actionbar.
     */
    private static void send(ServerPlayer player, String message) {
        player.displayClientMessage(text(message), false);
    }

    /**
     * System message to the command source, used by info for each line.
     */
    private static void send(CommandSourceStack source, String message) {
        source.sendSystemMessage(text(message));
    }

    /**
     * Sends one line per field to the source; times are remaining ticks floored at 0 and the gauge
     * is floored to a whole percent, so 99.7 shows 99%. Without the capability nothing is sent,
     * yet 1 is still returned.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        player.getCapability(playerCap())
                .ifPresent(data -> {
                    long now = player.level().getGameTime();
                    send(source, "Unlocked: " + data.awakening.unlockCache);
                    send(source, "Gauge: " + (int) Math.floor(data.awakening.charge) + "%");
                    // selectedIndex is zero-based, so it is shown plus one to match the mode
                    // argument.
                    send(source, "Mode: " + (data.awakening.selectedIndex + 1));
                    send(source, "Active Id: " + data.awakening.activeAwakeningId);
                    // With activeUntilGameTime 1200 and game time 1000 this shows 200t; once game
                    // time passes 1200 it shows 0t.
                    send(source, "Active: " + Math.max(0, data.awakening.activeUntilGameTime - now) + "t");
                    send(source, "Cooldown: "
                            + Math.max(0, data.awakening.cooldownUntilGameTime - now) + "t");
                    send(source, "Phase: " + data.awakening.phase);
                });
        return 1;
    }

    /**
     * Throws NullPointerException if the capability field is still null when a handler runs,
     * instead of passing null to getCapability.
     */
    @Nonnull
    private static Capability<JujutsucraftaddonModVariables.PlayerVariables> playerCap() {
        return Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY);
    }

    @Nonnull
    private static <T> ArgumentType<T> nn(@Nonnull ArgumentType<T> type) {
        return Objects.requireNonNull(type);
    }

    @Nonnull
    private static Component text(String value) {
        // Null text becomes an empty literal through safe.
        return Component.literal(safe(value));
    }

    @Nonnull
    private static String safe(String value) {
        return Objects.requireNonNullElse(value, "");
    }
}

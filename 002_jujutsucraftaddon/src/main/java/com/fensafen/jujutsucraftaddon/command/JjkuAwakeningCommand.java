/*
 * Provides the operator command tree /jjkuAwakening for inspecting and editing a player's
 * awakening state. Each subcommand resolves a target player and then changes the awakening fields
 * in that player's capability, the related advancements, or both. After every change
 * syncPlayerVariables is called so the client sees the new values. Status messages from info go to
 * the sender, while every other subcommand messages the target player.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningDefinition;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningRegistry;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningSelector;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin command set for the JJKUCraft Awakening System.
 *
 * <p>Root: /jjkuAwakening</p>
 */
@Mod.EventBusSubscriber
public class JjkuAwakeningCommand {

    /**
     * Root advancement that is granted before any per-technique unlock advancement and revoked
     * last when the player is locked.
     */
    private static final ResourceLocation ROOT_ADVANCEMENT =
            new ResourceLocation("jujutsucraftaddon", "awakening");
    private static final ResourceLocation GOJO_UNLOCK_ADVANCEMENT =
            new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");
    private static final ResourceLocation SUKUNA_UNLOCK_ADVANCEMENT =
            new ResourceLocation("jujutsucraftaddon", "sukuna_awakening_unlock");

    /**
     * Only the static registration is used, so instances are not needed.
     */
    private JjkuAwakeningCommand() {
    }

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // Every subcommand ends with a player selector; gauge and mode also take a bounded integer
        // before it, so a value outside 0-100 or 1-2 is rejected at parse time.
        event.getDispatcher().register(
                (LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("jjkuAwakening")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("info")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> info(ctx.getSource(), getPlayer(ctx, "player")))))
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = getPlayer(ctx, "player");
                                            grantAwakeningAdvancement(target);
                                            // If the player has no capability, ifPresent skips the
                                            // change, yet the message is still sent and the
                                            // command returns 1.
                                            target.getCapability(playerCap(), null).ifPresent(vars -> {
                                                vars.awakening.unlockCache = true;
                                                vars.syncPlayerVariables(target);
                                            });
                                            send(target, "Awakening unlocked");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("lock")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = getPlayer(ctx, "player");
                                            // Advancements are revoked first, then resetState with
                                            // lockToo true clears the data and also forces
                                            // unlockCache to false.
                                            revokeAwakeningAdvancement(target);
                                            resetState(target, true);
                                            send(target, "Awakening locked and reset");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("gauge")
                                .then(Commands.m_82129_("value", nn(IntegerArgumentType.integer(0, 100)))
                                        .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                                .executes(ctx -> {
                                                    ServerPlayer target = getPlayer(ctx, "player");
                                                    int value = IntegerArgumentType.getInteger(ctx, "value");
                                                    target.getCapability(playerCap(), null).ifPresent(vars -> {
                                                        // Sets charge directly; on this path the unlock flag
                                                        // and the cooldown are left as they are.
                                                        vars.awakening.charge = value;
                                                        vars.syncPlayerVariables(target);
                                                    });
                                                    send(target, "Awakening gauge set to " + value + "%");
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82129_("value", nn(IntegerArgumentType.integer(1, 2)))
                                        .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                                .executes(ctx -> {
                                                    ServerPlayer target = getPlayer(ctx, "player");
                                                    int value = IntegerArgumentType.getInteger(ctx, "value");
                                                    target.getCapability(playerCap(), null).ifPresent(vars -> {
                                                        // Converts the 1-based mode the user types into the
                                                        // 0-based selectedIndex, e.g. 2 becomes 1; Math.max
                                                        // keeps it at least 0 even though the argument
                                                        // already starts at 1.
                                                        vars.awakening.selectedIndex = Math.max(0, value - 1);
                                                        vars.syncPlayerVariables(target);
                                                    });
                                                    send(target, "Awakening mode set to " + value);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("ready")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = getPlayer(ctx, "player");
                                            grantAwakeningAdvancement(target);
                                            target.getCapability(playerCap(), null).ifPresent(vars -> {
                                                vars.awakening.unlockCache = true;
                                                // Fills the gauge and sets cooldownUntilGameTime to
                                                // 0, so any remaining cooldown is treated as over,
                                                // but unlike activate it does not trigger the
                                                // awakening.
                                                vars.awakening.charge = 100.0;
                                                vars.awakening.cooldownUntilGameTime = 0L;
                                                vars.syncPlayerVariables(target);
                                            });
                                            send(target, "Awakening prepared at 100%");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("activate")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = getPlayer(ctx, "player");
                                            grantAwakeningAdvancement(target);
                                            target.getCapability(playerCap(), null).ifPresent(vars -> {
                                                vars.awakening.unlockCache = true;
                                                // Raises charge to at least 100 without lowering a
                                                // higher value, e.g. 120 stays 120 and 40 becomes
                                                // 100.
                                                vars.awakening.charge = Math.max(100.0, vars.awakening.charge);
                                                vars.syncPlayerVariables(target);
                                            });
                                            // Runs after the capability update so that
                                            // handleKeyPress sees the unlocked, fully charged
                                            // state; the message says only "attempted" because the
                                            // command does not check the result.
                                            AwakeningSystem.handleKeyPress(target);
                                            send(target, "Awakening activation attempted");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", nn(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = getPlayer(ctx, "player");
                                            resetState(target, false);
                                            send(target, "Awakening state reset");
                                            return 1;
                                        }))));
    }

    /**
     * Reads the data and sends one line per field to the command sender. The gauge is floored, so
     * 99.9 shows as 99%. Active and cooldown show the ticks left until their end times, clamped at
     * 0 so an end time already in the past shows 0t. Returns 1 even when the capability is missing
     * and nothing is printed.
     */
    private static int info(CommandSourceStack source, ServerPlayer target) {
        target.getCapability(playerCap(), null).ifPresent(vars -> {
            // Current level game time, in ticks, used as "now" for both remaining-time values.
            long now = target.m_9236_().m_46467_();
            send(source, "Unlocked: " + vars.awakening.unlockCache);
            send(source, "Gauge: " + (int) Math.floor(vars.awakening.charge) + "%");
            send(source, "Mode: " + (vars.awakening.selectedIndex + 1));
            send(source, "Active Id: " + vars.awakening.activeAwakeningId);
            send(source, "Active: " + Math.max(0L, vars.awakening.activeUntilGameTime - now) + "t");
            send(source, "Cooldown: " + Math.max(0L, vars.awakening.cooldownUntilGameTime - now) + "t");
            send(source, "Phase: " + vars.awakening.phase);
        });
        return 1;
    }

    /**
     * Replaces the whole AwakeningData with a fresh instance, so charge, mode, active id, timers
     * and phase all take that class's defaults. The earlier unlock flag is kept only when lockToo
     * is false, e.g. unlocked true with lockToo false stays true, while lockToo true always gives
     * false.
     */
    private static void resetState(ServerPlayer target, boolean lockToo) {
        target.getCapability(playerCap(), null).ifPresent(vars -> {
            boolean unlocked = vars.awakening.unlockCache;
            vars.awakening = new JujutsucraftaddonModVariables.AwakeningData();
            vars.awakening.unlockCache = !lockToo && unlocked;
            vars.syncPlayerVariables(target);
        });
    }

    /**
     * Grants the root advancement first, then each unlock advancement for the player's current
     * technique.
     */
    private static void grantAwakeningAdvancement(ServerPlayer target) {
        grant(target, ROOT_ADVANCEMENT);
        for (ResourceLocation unlockId : getUnlockAdvancementsForCurrentCt(target)) {
            grant(target, unlockId);
        }
    }

    /**
     * Revokes both known unlock advancements whatever the current technique is, and the root
     * advancement last.
     */
    private static void revokeAwakeningAdvancement(ServerPlayer target) {
        revoke(target, GOJO_UNLOCK_ADVANCEMENT);
        revoke(target, SUKUNA_UNLOCK_ADVANCEMENT);
        revoke(target, ROOT_ADVANCEMENT);
    }

    /**
     * Collects the unlock advancement ids of every awakening defined for the player's current
     * technique. The LinkedHashSet drops duplicates and keeps the registry's order. When no
     * definitions exist the set is empty, and both the Gojo and Sukuna unlocks are used in their
     * place, so grantAwakeningAdvancement always grants at least one unlock.
     */
    @Nonnull
    private static Set<ResourceLocation> getUnlockAdvancementsForCurrentCt(ServerPlayer target) {
        List<AwakeningDefinition> definitions = AwakeningRegistry.getForCt(AwakeningSelector.getCurrentCt(target));
        Set<ResourceLocation> unlocks = new LinkedHashSet<>();
        for (AwakeningDefinition definition : definitions) {
            // A definition with a null unlock advancement throws here and aborts the whole
            // command.
            unlocks.add(Objects.requireNonNull(definition.unlockAdvancement()));
        }
        if (unlocks.isEmpty()) {
            unlocks.add(GOJO_UNLOCK_ADVANCEMENT);
            unlocks.add(SUKUNA_UNLOCK_ADVANCEMENT);
        }
        return unlocks;
    }

    /**
     * Looks up the advancement by id and returns quietly if the server does not know it. Otherwise
     * it takes the player's progress and awards, one by one, each criterion listed by m_8219_.
     */
    private static void grant(ServerPlayer target, ResourceLocation id) {
        Advancement advancement = target.f_8924_.m_129889_().m_136041_(Objects.requireNonNull(id));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = target.m_8960_().m_135996_(advancement);
        for (String criteria : progress.m_8219_()) {
            target.m_8960_().m_135988_(advancement, Objects.requireNonNull(criteria));
        }
    }

    /**
     * Works like grant in reverse: each criterion listed by m_8220_ is revoked, and an unknown id
     * is skipped without error.
     */
    private static void revoke(ServerPlayer target, ResourceLocation id) {
        Advancement advancement = target.f_8924_.m_129889_().m_136041_(Objects.requireNonNull(id));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = target.m_8960_().m_135996_(advancement);
        for (String criteria : progress.m_8220_()) {
            target.m_8960_().m_135998_(advancement, Objects.requireNonNull(criteria));
        }
    }

    /**
     * Resolves the named selector argument to exactly one player; failure throws
     * CommandSyntaxException, which ends the command before any state changes.
     */
    private static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        return EntityArgument.m_91474_(Objects.requireNonNull(ctx), safe(name));
    }

    /**
     * Sends to the target player's own chat, not to the sender.
     */
    private static void send(ServerPlayer player, String text) {
        player.m_5661_(text(text), false);
    }

    /**
     * Sends to whoever ran the command; used only by info.
     */
    private static void send(CommandSourceStack source, String text) {
        source.m_243053_(text(text));
    }

    /**
     * Throws if the capability field is still null, which fails the running command instead of
     * passing null to getCapability.
     */
    @Nonnull
    private static Capability<JujutsucraftaddonModVariables.PlayerVariables> playerCap() {
        return Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY);
    }

    /**
     * Null check applied to each argument type as the tree is built.
     */
    @Nonnull
    private static <T> ArgumentType<T> nn(@Nonnull ArgumentType<T> type) {
        return Objects.requireNonNull(type);
    }

    @Nonnull
    private static Component text(String value) {
        return Component.m_237113_(safe(value));
    }

    /**
     * Maps a null string to "", so text and getPlayer never receive null.
     */
    @Nonnull
    private static String safe(String value) {
        return Objects.requireNonNullElse(value, "");
    }
}

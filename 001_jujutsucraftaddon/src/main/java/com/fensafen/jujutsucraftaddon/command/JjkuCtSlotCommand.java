/*
 * Registers an operator-only command that reads and edits a player's three CT save slots, which
 * are held on the mod's player-variables capability. The register method builds the command tree,
 * and each branch reads its parsed arguments and passes them to one action: show and describe for
 * reading, and setSlot, clearSlot and setUnlockCount for writing. Each writing action changes the
 * capability fields, calls syncPlayerVariables with the target, then reports to the sender and
 * writes an audit entry. The unlocked count and the slot contents are separate fields, so locking
 * a slot leaves its CT in place.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin command that lets operators inspect, set, and clear any player's 3 CT save slots.
 *
 * <p>Capability fields: {@code CTSaveSlots} (unlocked slot count, 0–3) and {@code CTSlot1/2/3}
 * (CT id) plus matching {@code CTSlotNName} strings.
 *
 * <p>Permission: 2 (cheats).
 *
 * <p>Usage:
 * <ul>
 *   <li>{@code /jjkuctslot <player>} \u2014 show all 3 slots + unlocked count.</li>
 *   <li>{@code /jjkuctslot <player> set <slot 1..3> <ctId -1..999>} \u2014 plant CT id and resolve
 *       display name from {@link CtNames}; raises the unlocked count to the slot if lower.</li>
 *   <li>{@code /jjkuctslot <player> clear <slot>} \u2014 reset slot to empty (id 0, name "None").</li>
 *   <li>{@code /jjkuctslot <player> unlock <count 0..3>} \u2014 set {@code CTSaveSlots} count
 *       directly (does NOT reset slot contents).</li>
 * </ul>
 *
 * <p>Registered on {@code RegisterCommandsEvent} via {@code @Mod.EventBusSubscriber}.
 */
@Mod.EventBusSubscriber
public class JjkuCtSlotCommand {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The integer argument types enforce the slot, ctId and count bounds at parse time, so the
        // actions only ever receive 1..3, -1..999 and 0..3. Out-of-range input is rejected before
        // any handler runs.
        event.getDispatcher().register(
            Commands.m_82127_("jjkuctslot")
                .requires(s -> s.m_6761_(2))
                // /jjkuctslot <player>
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        // The player argument resolves to a single online player. Each branch
                        // reads it again from its own context because the executes lambdas are
                        // separate.
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                        show(ctx.getSource(), target);
                        return 1;
                    })
                    // /jjkuctslot <player> set <slot> <ctId>
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 3))
                            .then(Commands.m_82129_("ctId", IntegerArgumentType.integer(-1, 999))
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ctIdSuggestions(), b))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    // Any value in -1..999 is accepted here, not only the
                                    // suggested ones.
                                    int ctId = IntegerArgumentType.getInteger(ctx, "ctId");
                                    setSlot(ctx.getSource(), target, slot, ctId);
                                    return 1;
                                }))))
                    // /jjkuctslot <player> clear <slot>
                    .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 3))
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                clearSlot(ctx.getSource(), target, slot);
                                return 1;
                            })))
                    // /jjkuctslot <player> unlock <count>
                    .then(Commands.m_82127_("unlock")
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 3))
                            .executes(ctx -> {
                                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                int count = IntegerArgumentType.getInteger(ctx, "count");
                                setUnlockCount(ctx.getSource(), target, count);
                                return 1;
                            })))));
    }

    // ------------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------------

    private static void show(CommandSourceStack src, ServerPlayer target) {
        // If the target has no capability attached, ifPresent skips the block and the sender gets
        // no output.
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                src.m_288197_(() -> Component.m_237113_(
                    "\u00a76\u00a7l=== CT Save Slots: " + target.m_7755_().getString() + " ==="), false);
                src.m_288197_(() -> Component.m_237113_(
                    "\u00a77Unlocked: \u00a7e" + cap.CTSaveSlots + " / 3"), false);
                // A slot shows as unlocked when its number is at or below CTSaveSlots: with
                // CTSaveSlots = 2, slots 1 and 2 are unlocked and slot 3 is locked, whatever they
                // hold. The stored ids are doubles and are truncated to int for display.
                describe(src, 1, (int) cap.CTSlot1, cap.CTSlot1Name, cap.CTSaveSlots >= 1);
                describe(src, 2, (int) cap.CTSlot2, cap.CTSlot2Name, cap.CTSaveSlots >= 2);
                describe(src, 3, (int) cap.CTSlot3, cap.CTSlot3Name, cap.CTSaveSlots >= 3);
            });
    }

    /**
     * Prints one line per slot. Id 0 is shown as empty without a lookup, any other id is printed
     * with the name CtNames.nameOf gives it, and a null or empty stored name becomes a dash.
     */
    private static void describe(CommandSourceStack src, int slot, int ctId, String name, boolean unlocked) {
        // Resolve the name to display for this slot from its CT id and stored label.
        name = CtNames.slotDisplayName(ctId, name);
        String lockMark = unlocked ? "\u00a7a[unlocked]" : "\u00a7c[locked]";
        String ctLabel = (ctId == 0) ? "\u00a78empty" : "\u00a7e" + ctId + " \u00a77(" + CtNames.nameOf(ctId) + ")";
        String stored = (name == null || name.isEmpty()) ? "\u00a78\u2014" : "\u00a7f" + name;
        src.m_288197_(() -> Component.m_237113_(
            "\u00a77Slot " + slot + ": " + lockMark
            + "  CT=" + ctLabel
            + "  name=" + stored), false);
    }

    /**
     * The stored name is always CtNames.nameOf(ctId), computed once before the capability is read,
     * so the name field matches the id that is written.
     */
    private static void setSlot(CommandSourceStack src, ServerPlayer target, int slot, int ctId) {
        String ctName = CtNames.nameOf(ctId);
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                switch (slot) {
                    case 1 -> { cap.CTSlot1 = ctId; cap.CTSlot1Name = ctName; }
                    case 2 -> { cap.CTSlot2 = ctId; cap.CTSlot2Name = ctName; }
                    case 3 -> { cap.CTSlot3 = ctId; cap.CTSlot3Name = ctName; }
                    // This branch cannot be reached from parsed input, because the slot argument
                    // is bounded to 1..3.
                    default -> {}
                }
                // Raises the unlocked count but never lowers it. Setting slot 3 when CTSaveSlots
                // is 1 makes it 3, while setting slot 1 when it is 3 leaves it at 3, so a freshly
                // planted slot never shows as locked.
                if (cap.CTSaveSlots < slot) cap.CTSaveSlots = slot;
                cap.syncPlayerVariables(target);
            });
        // The sender's confirmation, the target's message and the audit entry all carry the
        // resolved name next to the raw id.
        src.m_288197_(() -> Component.m_237113_(
            "\u00a7a[JJKU] Slot " + slot + " on \u00a7f" + target.m_7755_().getString()
            + "\u00a7a set to \u00a7e" + ctId + " \u00a77(" + ctName + ")"), true);
        target.m_213846_(Component.m_237113_(
            "\u00a76An admin planted \u00a7e" + ctName + "\u00a76 into your CT save slot " + slot + "."));
        JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, src.m_81373_(), "CT_SLOT_SET",
                "target=" + target.m_7755_().getString()
                        + " slot=" + slot + " ct=" + ctId + " (" + ctName + ")");
    }

    private static void clearSlot(CommandSourceStack src, ServerPlayer target, int slot) {
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                switch (slot) {
                    // Clearing writes id 0, which describe renders as empty, and the literal name
                    // None. The unlocked count is left as it is, so a cleared slot can still show
                    // as unlocked.
                    case 1 -> { cap.CTSlot1 = 0.0; cap.CTSlot1Name = "None"; }
                    case 2 -> { cap.CTSlot2 = 0.0; cap.CTSlot2Name = "None"; }
                    case 3 -> { cap.CTSlot3 = 0.0; cap.CTSlot3Name = "None"; }
                    default -> {}
                }
                cap.syncPlayerVariables(target);
            });
        src.m_288197_(() -> Component.m_237113_(
            "\u00a7c[JJKU] Cleared slot " + slot + " on \u00a7f" + target.m_7755_().getString()), true);
        JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, src.m_81373_(), "CT_SLOT_CLEAR",
                "target=" + target.m_7755_().getString() + " slot=" + slot);
    }

    private static void setUnlockCount(CommandSourceStack src, ServerPlayer target, int count) {
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                // Overwrites the count directly, so it can also lower it. Lowering from 3 to 1
                // only marks slots 2 and 3 as locked in show, and their ids and names stay stored.
                cap.CTSaveSlots = count;
                cap.syncPlayerVariables(target);
            });
        src.m_288197_(() -> Component.m_237113_(
            "\u00a7a[JJKU] Unlocked slots on \u00a7f" + target.m_7755_().getString()
            + "\u00a7a set to \u00a7e" + count + "/3"), true);
        JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, src.m_81373_(), "CT_SLOT_UNLOCK",
                "target=" + target.m_7755_().getString() + " unlocked=" + count);
    }

    /** Tab-completion candidates for the {@code <ctId>} argument. */
    private static List<String> ctIdSuggestions() {
        // Offers -1 through 48 in order (50 entries), then 948, 100 and 999, for 53 strings in
        // all. These are only tab hints.
        List<String> out = new ArrayList<>();
        for (int i = -1; i <= 48; i++) out.add(String.valueOf(i));
        out.add(String.valueOf(948));
        out.add("100");
        out.add(String.valueOf(999));
        return out;
    }
}

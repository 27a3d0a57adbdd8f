/*
 * Builds the jjkuSecondCT command with one literal child for each ID returned by techniqueIds,
 * plus a remove child. Each child's name is CtNames.nameOf(id) with every non-alphanumeric
 * character stripped. give sets SecondAllowed and SecondTechnique on the target's player-variables
 * capability and syncs it. remove clears only SecondAllowed. Both methods then message the target
 * and the source and write an ADMIN entry to JjkuAuditLog.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /jjkuSecondCT commands: grant {@code SecondAllowed} and set
 * {@code SecondTechnique} to a specific technique ID, then sync the capability.
 * One sub-command per technique, named after the technique with all
 * non-alphanumeric characters stripped.
 *
 * <pre>
 *   /jjkuSecondCT &lt;TechniqueName&gt; &lt;Player&gt;  ; gives that second technique
 *   /jjkuSecondCT remove &lt;Player&gt;            ; clears second technique
 * </pre>
 */
@Mod.EventBusSubscriber
public final class JjkuSecondCtCommand {
    /**
     * All members are static, so the class is never instantiated.
     */
    private JjkuSecondCtCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("jjkuSecondCT")
                .requires(s -> s.m_6761_(2));

        // Each loop pass declares a fresh id, so each literal's lambda captures its own technique
        // ID rather than the last value of the loop.
        for (int id : techniqueIds()) {
            String name = CtNames.nameOf(id);
            // The regex keeps only ASCII letters and digits, so a name such as "A B-C" becomes the
            // literal ABC.
            root.then(Commands.m_82127_(name.replaceAll("[^A-Za-z0-9]", ""))
                    .then(Commands.m_82129_("Player", EntityArgument.m_91466_())
                            .executes(ctx -> give(ctx.getSource(), EntityArgument.m_91474_(ctx, "Player"), id))));
        }
        root.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("Player", EntityArgument.m_91466_())
                        .executes(ctx -> remove(ctx.getSource(), EntityArgument.m_91474_(ctx, "Player")))));

        event.getDispatcher().register(root);
    }

    /**
     * Returns IDs 1 through 48 followed by 948 and 999, 50 entries in all, in that order.
     */
    private static List<Integer> techniqueIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= 48; i++) ids.add(i);
        ids.add(948);
        ids.add(999);
        return ids;
    }

    private static int give(CommandSourceStack source, ServerPlayer target, int id) {
        String name = CtNames.nameOf(id);
        // If the capability is absent nothing is changed, yet the messages and audit entry below
        // still go out and the result is still 1.
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    cap.SecondAllowed = true;
                    cap.SecondTechnique = id;
                    // The sync comes after both fields are set, so one sync carries the new flag
                    // and the new technique ID together.
                    cap.syncPlayerVariables(target);
                });
        target.m_5661_(Component.m_237113_("§aYou received a second technique: §f" + name), false);
        source.m_288197_(() -> Component.m_237113_("§a" + target.m_7755_().getString()
                + " now has the second technique §f" + name + " §7(CT " + id + ")"), true);
        JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, source.m_81373_(), "JJKU_SECOND_CT_COMMAND",
                source.m_81368_() + " gave second technique " + name + " (CT " + id + ") to "
                        + target.m_7755_().getString());
        return 1;
    }

    private static int remove(CommandSourceStack source, ServerPlayer target) {
        target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    // SecondTechnique keeps its previous ID; only the SecondAllowed flag is
                    // cleared before syncing.
                    cap.SecondAllowed = false;
                    cap.syncPlayerVariables(target);
                });
        target.m_5661_(Component.m_237113_("§eYour second technique was removed."), false);
        source.m_288197_(() -> Component.m_237113_("§e" + target.m_7755_().getString()
                + " no longer has a second technique"), true);
        // Removals are logged under the same action key as grants, and the message text tells the
        // two apart.
        JjkuAuditLog.log(JjkuAuditLog.Category.ADMIN, source.m_81373_(), "JJKU_SECOND_CT_COMMAND",
                source.m_81368_() + " removed the second technique of " + target.m_7755_().getString());
        return 1;
    }
}

/*
 * Adds a permission-gated yujiTest command that edits and inspects the Yuji quest state of the
 * player who runs it. stage sets the quest stage and the technique, then asks YujiQuestSystem to
 * resync derived progress. max does the same with every unlock flag and full power, and ce refills
 * power only. info prints the stage and the timed buff entries kept in the player's persistent
 * data, and reset deletes those entries. Each capability write is followed by syncPlayerVariables,
 * and the derived sync runs only after both capabilities are written.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class YujiTestCommand {

    /**
     * Private constructor: the class is used only through its static members, which Forge calls
     * without an instance.
     */
    private YujiTestCommand() {}

    /**
     * Sends plain literal text to the given player only. requireNonNull makes a null message fail
     * at once instead of later.
     */
    private static void msg(ServerPlayer player, String text) {
        player.m_5661_(Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(text))), false);
    }

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // Every subcommand acts on the entity running it, not on a selector. When that entity is
        // not a ServerPlayer, for example from the console, the subcommand returns 0 and changes
        // nothing. The requires check on the root covers all five subcommands.
        event.getDispatcher().register(Commands.m_82127_("yujiTest")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("stage")
                        .then(Commands.m_82129_("stage", Objects.requireNonNull(IntegerArgumentType.integer(0, 20)))
                                .executes(ctx -> {
                                    Entity entity = ctx.getSource().m_81373_();
                                    if (entity instanceof ServerPlayer player) {
                                        int stage = IntegerArgumentType.getInteger(ctx, "stage");
                                        // If the capability is absent, ifPresent skips these
                                        // writes without error, yet the message and return 1 below
                                        // still happen. InfusedDomain is set to true for every
                                        // stage, 0 included.
                                        player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                                            vars.YujiQuestStage = stage;
                                            vars.InfusedDomain = true;
                                            vars.syncPlayerVariables(player);
                                        });
                                        // Sets the primary technique to 21.0 only when neither
                                        // slot already holds it. For example, primary 5.0 with
                                        // secondary 21.0 stays as it is, while 5.0 and 7.0 becomes
                                        // 21.0 and 7.0.
                                        player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                                            if (vars.PlayerCurseTechnique != 21.0 && vars.PlayerCurseTechnique2 != 21.0) {
                                                vars.PlayerCurseTechnique = 21.0;
                                                vars.syncPlayerVariables(player);
                                            }
                                        });
                                        // Called after both capability blocks, so whatever it
                                        // reads already holds the values written above.
                                        YujiQuestSystem.syncDerivedProgress(player);
                                        msg(player, "Yuji stage set to " + stage + " - all flags synced");
                                        return 1;
                                    }
                                    return 0;
                                })))
                .then(Commands.m_82127_("max")
                        .executes(ctx -> {
                            Entity entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                                    // Unlike the stage branch, this overwrites the primary
                                    // technique even when the second slot already holds 21.0, and
                                    // it sets power to 10000.0.
                                    vars.PlayerCurseTechnique = 21.0;
                                    vars.PlayerCursePower = 10000.0;
                                    vars.syncPlayerVariables(player);
                                });
                                player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                                    // 20.0 is the top of the range the stage subcommand accepts.
                                    // All eight unlock flags plus InfusedDomain are set in one
                                    // pass and synced once.
                                    vars.YujiQuestStage = 20.0;
                                    vars.InfusedDomain = true;
                                    vars.YujiCeFlowUnlocked = true;
                                    vars.YujiDivergentUnlocked = true;
                                    vars.YujiCounterUnlocked = true;
                                    vars.YujiBlackFlashUnlocked = true;
                                    vars.YujiZoneUnlocked = true;
                                    vars.YujiBloodUnlocked = true;
                                    vars.YujiHybridUnlocked = true;
                                    vars.YujiFullMasteryUnlocked = true;
                                    vars.syncPlayerVariables(player);
                                });
                                YujiQuestSystem.syncDerivedProgress(player);
                                msg(player, "Yuji FULL MASTERY unlocked - Stage 20, 10000 CE, all flags");
                                return 1;
                            }
                            return 0;
                        }))
                .then(Commands.m_82127_("ce")
                        .executes(ctx -> {
                            Entity entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                // Only power changes, and no addon quest field is touched, so no
                                // derived sync runs here.
                                player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                                    vars.PlayerCursePower = 10000.0;
                                    vars.syncPlayerVariables(player);
                                });
                                msg(player, "CE refilled to 10000");
                                return 1;
                            }
                            return 0;
                        }))
                .then(Commands.m_82127_("info")
                        .executes(ctx -> {
                            Entity entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                int stage = YujiQuestSystem.getQuestStage(player);
                                // Every timer below is an absolute value compared with gameTime
                                // and counts as active while gameTime <= the stored value,
                                // inclusive. For example, gameTime 1000 with a flash surge until
                                // 1060 prints 60t left, and at 1060 it still prints 0t left.
                                long gameTime = player.m_9236_().m_46467_();
                                CompoundTag pd = player.getPersistentData();
                                msg(player, "=== Yuji Debug Info ===");
                                msg(player, "Stage: " + stage + " | Extension: " + YujiQuestSystem.isYujiExtensionActive(player));
                                msg(player, "BF Mastery: " + YujiQuestSystem.getYujiBlackFlashMastery(stage) + "x");
                                // Combo, chain and flow counts are printed even when their timers
                                // have expired, so a non-zero count next to (expired) is expected
                                // output.
                                long comboExpire = pd.m_128454_("jjku_yuji_combo_expire");
                                int comboHits = pd.m_128451_("jjku_yuji_combo_hits");
                                msg(player, "Heavy Hands: " + comboHits + " hits" + (gameTime <= comboExpire ? " (active)" : " (expired)"));
                                long flashSurge = pd.m_128454_("jjku_yuji_flash_surge_until");
                                msg(player, "Flash Surge: " + (gameTime <= flashSurge ? (flashSurge - gameTime) + "t left" : "inactive"));
                                int bfChain = pd.m_128451_("jjku_yuji_bf_chain_count");
                                long bfChainExpire = pd.m_128454_("jjku_yuji_bf_chain_expire");
                                msg(player, "BF Chain: " + bfChain + "x" + (gameTime <= bfChainExpire ? " (active)" : " (expired)"));
                                long comboLink = pd.m_128454_("jjku_yuji_combo_link_until");
                                msg(player, "Combo Link: " + (gameTime <= comboLink ? (comboLink - gameTime) + "t left (-CD)" : "inactive"));
                                long hybridUntil = pd.m_128454_("jjku_yuji_hybrid_until");
                                msg(player, "Hybrid Flow: " + (gameTime <= hybridUntil ? (hybridUntil - gameTime) + "t left" : "inactive"));
                                long flowUntil = pd.m_128454_("jjku_yuji_flow_until");
                                int flowStacks = pd.m_128451_("jjku_yuji_flow_stacks");
                                msg(player, "Flow State: " + flowStacks + " stacks" + (gameTime <= flowUntil ? " (active)" : " (expired)"));
                                return 1;
                            }
                            return 0;
                        }))
                .then(Commands.m_82127_("reset")
                        .executes(ctx -> {
                            Entity entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                CompoundTag pd = player.getPersistentData();
                                // Removes eleven persistent-data keys, including divergent_next
                                // and last_action, which info never prints. Capability values such
                                // as the stage and the unlock flags are left unchanged.
                                pd.m_128473_("jjku_yuji_combo_hits");
                                pd.m_128473_("jjku_yuji_combo_expire");
                                pd.m_128473_("jjku_yuji_flash_surge_until");
                                pd.m_128473_("jjku_yuji_bf_chain_count");
                                pd.m_128473_("jjku_yuji_bf_chain_expire");
                                pd.m_128473_("jjku_yuji_combo_link_until");
                                pd.m_128473_("jjku_yuji_flow_stacks");
                                pd.m_128473_("jjku_yuji_divergent_next");
                                pd.m_128473_("jjku_yuji_hybrid_until");
                                pd.m_128473_("jjku_yuji_flow_until");
                                pd.m_128473_("jjku_yuji_last_action");
                                msg(player, "All Yuji buff states reset");
                                return 1;
                            }
                            return 0;
                        }))
        );
    }
}

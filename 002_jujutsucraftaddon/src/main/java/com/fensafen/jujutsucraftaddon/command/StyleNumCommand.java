/*
 * Registers a permission-gated command, jjkuFightingStyle, whose subcommands each apply one named
 * fighting style to a target given as an entity selector. Forge calls registerCommand when
 * commands are registered, and it builds a single Brigadier tree. The root holds nineteen literal
 * style names, and each name is followed by a required argument called Player. Every leaf lambda
 * follows the same path: take the source's level and entity, pass the level and the full command
 * context to one Set…Style class, and return 0. The lambdas share no state, so each run stands
 * alone.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.styles.SetChosoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetGetoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetGojoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetHanamiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetJinichiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetJogoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetKashimoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetMakiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetMegumiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetMeiMeiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetNanamiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetNaoyaStyle;
import com.fensafen.jujutsucraftaddon.styles.SetNormalStyle;
import com.fensafen.jujutsucraftaddon.styles.SetShinjukuYujiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetSukunaStyle;
import com.fensafen.jujutsucraftaddon.styles.SetTodoStyle;
import com.fensafen.jujutsucraftaddon.styles.SetTojiFull;
import com.fensafen.jujutsucraftaddon.styles.SetYujiStyle;
import com.fensafen.jujutsucraftaddon.styles.SetYutaStyle;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class StyleNumCommand {
    /**
     * Runs when Forge fires RegisterCommandsEvent and adds the whole tree to that event's
     * dispatcher in one register call, so all nineteen style branches are added together.
     */
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The requires predicate sits on the root, so it gates every style branch below it. Only
        // the argument nodes carry executes, so a style name typed without a selector is an
        // incomplete command. To add a style, copy one .then branch, change the literal and the
        // setter call, and import the class. requireNonNull makes registration fail at once if the
        // argument type were null.
        event.getDispatcher().register(Commands.m_82127_("jjkuFightingStyle").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("Maki").then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                    // Taken from the command source on every run, so the setter gets the source's
                    // level, not necessarily the level the selected target is in.
                    Level world = arguments.getSource().getUnsidedLevel();
                    Entity entity2 = arguments.getSource().m_81373_();
                    if (entity2 == null && world instanceof ServerLevel) {
                        ServerLevel servLevel = (ServerLevel) world;
                        Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);
                    }
                    // The setter gets the level and the whole CommandContext rather than a
                    // resolved entity. Any lookup of the target inside it therefore has to use the
                    // argument name Player given on the node above.
                    SetMakiStyle.execute(world, arguments);
                    // The dispatcher gets 0 as the result in every branch, whatever the setter
                    // did.
                    return 0;
                })))
                .then(Commands.m_82127_("Yuji")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);
                            }
                            // Brigadier matches a literal against the whole word, so Yuji here and
                            // YujiShinjuku further down never take each other's input.
                            SetYujiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Sukuna")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);
                            }
                            // Which setter runs depends only on the literal matched. Reordering
                            // these .then branches changes no behaviour because the lambdas share
                            // nothing.
                            SetSukunaStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Gojo")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Literal matching is case-sensitive, so the word must be typed as
                            // Gojo; gojo does not reach this setter.
                            SetGojoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Kashimo")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // If the setter throws, the exception leaves the lambda before the
                            // return below, so the dispatcher gets that exception instead of 0.
                            SetKashimoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Jogo")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Same level-plus-context hand-off as the other branches; nothing in
                            // this lambda checks what SetJogoStyle did.
                            SetJogoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("YujiShinjuku")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // The command word is YujiShinjuku while the setter class is
                            // SetShinjukuYujiStyle. The two put the words in different orders, so
                            // search for both when tracing this style.
                            SetShinjukuYujiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Normal")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Normal takes the same path as the named styles. This lambda clears
                            // nothing before the call, so anything that must be removed from an
                            // earlier style has to happen inside SetNormalStyle.
                            SetNormalStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Hanami")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            // Each branch builds its own argument node named Player, so that name
                            // has to stay the same in every copy for the setters to find their
                            // target by one name.
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            SetHanamiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Jinichi")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Jinichi uses the same source-level lookup; the value passed on does
                            // not depend on where the selected player stands.
                            SetJinichiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("MeiMei")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // MeiMei is matched as one camel-case word, so a space or underscore
                            // in the typed name would not reach this setter.
                            SetMeiMeiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Todo")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // By the time this lambda runs, the permission predicate on the root
                            // has already passed; the branch itself adds no further check.
                            SetTodoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Nanami")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // The level and the context are the only inputs this file gives the
                            // setter; no value computed here beyond these is handed on.
                            SetNanamiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Choso")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // The command word Choso and the class SetChosoStyle use the same
                            // spelling.
                            SetChosoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Yuta")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // The Player argument is required, so a command that leaves out the
                            // selector is incomplete and this lambda never runs without one.
                            SetYutaStyle.execute(world, arguments);
                            return 0;
                        })))

                .then(Commands.m_82127_("Geto")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // The same two values go to SetGetoStyle; no branch passes an object
                            // to any other branch.
                            SetGetoStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Naoya")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Naoya is handled exactly like the other style words, with its own
                            // separate lambda instance.
                            SetNaoyaStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("Megumi")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;
                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // Megumi is one of nineteen literals under the root; each imported
                            // setter is called from exactly one branch.
                            SetMegumiStyle.execute(world, arguments);
                            return 0;
                        })))
                .then(Commands.m_82127_("TojiFull")
                        .then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity2 = arguments.getSource().m_81373_();
                            if (entity2 == null && world instanceof ServerLevel) {
                                ServerLevel servLevel = (ServerLevel) world;

                                Player fakePlayer = FakePlayerFactory.getMinecraft(servLevel);

                            }
                            // TojiFull is the only branch whose setter class lacks the Style
                            // suffix; the literal is that class name with the Set prefix removed.
                            SetTojiFull.execute(world, arguments);
                            return 0;
                        })))
        );
    }
}

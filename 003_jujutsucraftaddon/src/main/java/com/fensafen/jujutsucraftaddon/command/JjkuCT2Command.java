/*
 * Builds two roots, jjkuCT2 and jjkuct2, that set a player's second technique from the entries in
 * TechniqueSelectionCatalog. Each entry gets literal aliases from its button label, its display
 * name and, for five technique ids, one extra name. Every alias is stripped to letters and digits
 * and added both as written and in lowercase. Running an alias with a Player target passes the
 * entry's id, display name and unlock-policy flag to SecondTechniqueSupport.storeSecondTechnique,
 * then sends a failure or success message to the command source.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.SecondTechniqueSupport;
import com.fensafen.jujutsucraftaddon.selection.TechniqueSelectionCatalog;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuCT2Command {
   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      event.getDispatcher().register(buildRoot("jjkuCT2"));
      // Each root is built by its own buildRoot call, so the two trees are separate copies with
      // the same aliases.
      event.getDispatcher().register(buildRoot("jjkuct2"));
   }

   private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String root) {
      LiteralArgumentBuilder<CommandSourceStack> builder = Commands.m_82127_(root)
         .requires(s -> s.m_6761_(2));
      // A fresh set for each root, so alias claims never carry over between jjkuCT2 and jjkuct2.
      Set<String> registeredAliases = new LinkedHashSet<>();

      for (TechniqueSelectionCatalog.Entry currentEntry : TechniqueSelectionCatalog.entries()) {
         for (String alias : aliasesFor(currentEntry)) {
            // Each alias is registered only once, for the first entry that claims it.
            if (registeredAliases.add(alias)) {
               builder.then(
                  Commands.m_82127_(alias)
                     .then(
                        Commands.m_82129_("Player", EntityArgument.m_91466_())
                           .executes(arguments -> {
                              // The lambda captures currentEntry, so each alias node stores the
                              // values of the entry it was built for.
                              ServerPlayer player = EntityArgument.m_91474_(arguments, "Player");
                              boolean stored = SecondTechniqueSupport.storeSecondTechnique(
                                 player, currentEntry.techniqueId(), currentEntry.displayName(), currentEntry.usesCustomUnlockPolicy()
                              );
                              // On failure an error message is sent and 0 is returned. On success
                              // the feedback is sent with the broadcast flag off and 1 is
                              // returned.
                              if (!stored) {
                                 arguments.getSource()
                                    .m_81352_(
                                       Component.m_237113_("Nao foi possivel salvar a 2a tecnica para " + player.m_36316_().getName() + ".")
                                    );
                                 return 0;
                              } else {
                                 arguments.getSource()
                                    .m_288197_(
                                       () -> Component.m_237113_("2a tecnica de " + player.m_36316_().getName() + ": " + currentEntry.displayName()),
                                       false
                                    );
                                 return 1;
                              }
                           })
                     )
               );
            }
         }
      }

      return builder;
   }

   private static Set<String> aliasesFor(TechniqueSelectionCatalog.Entry entry) {
      LinkedHashSet<String> aliases = new LinkedHashSet<>();
      addAlias(aliases, entry.buttonLabel());
      addAlias(aliases, entry.displayName());
      // Technique ids are doubles, so they are rounded to int to select a case, for example 25.0
      // becomes 25 and adds SmallpoxDeity.
      switch ((int)Math.round(entry.techniqueId())) {
         case -99:
            addAlias(aliases, "NonSorcerer");
            break;
         case 25:
            addAlias(aliases, "SmallpoxDeity");
            break;
         case 47:
            addAlias(aliases, "CrystalCurse");
            break;
         case 100:
            addAlias(aliases, "Wukong");
            break;
         case 121:
            addAlias(aliases, "AbyssalGravity");
            break;
         default:
            break;
      }

      return aliases;
   }

   private static void addAlias(Set<String> aliases, String rawValue) {
      String sanitized = sanitize(rawValue);
      // Values that sanitize to blank add no alias. For example, "Smallpox Deity!" yields
      // "SmallpoxDeity" and "smallpoxdeity".
      if (!sanitized.isBlank()) {
         aliases.add(sanitized);
         // When the sanitized value is already lowercase, this second add finds it in the set and
         // changes nothing.
         aliases.add(sanitized.toLowerCase(Locale.ROOT));
      }
   }

   private static String sanitize(String rawValue) {
      // A null value becomes an empty string, which addAlias then skips.
      return rawValue == null ? "" : rawValue.replaceAll("[^A-Za-z0-9]", "");
   }
}

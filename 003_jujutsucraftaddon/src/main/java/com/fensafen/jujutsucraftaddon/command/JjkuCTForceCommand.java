/*
 * Registers jjkuCTForce and its lowercase twin jjkuctforce. Each is a permission-level-2 root with
 * one literal child per custom technique, followed by a Player selector. Every child calls
 * CustomTechniqueCommandSetSupport.apply with the full command context, that technique's id
 * constant, a display name and false, then returns 1. Several techniques have extra literals, such
 * as Zeus/zeus or the four Darkness and AbyssalGravity spellings, that pass identical arguments
 * and so act as spelling aliases. Adding a technique takes one more then branch here, and both
 * roots pick it up because they share buildRoot.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.AbyssalGravityTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AshMenagerieTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CarrionRequiemTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CatacombMoldTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueCommandSetSupport;
import com.fensafen.jujutsucraftaddon.procedures.GallowsWeaveTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.GilgameshGateOfBabylonTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.IdolOfHungerTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SacredTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SharinganTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TengenTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.UdyrTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ZeusTechniqueProcedure;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuCTForceCommand {
   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      event.getDispatcher().register(buildRoot("jjkuCTForce"));
      // The lowercase root gets the same subtree, so its child literals keep their mixed case;
      // only the root name differs.
      event.getDispatcher().register(buildRoot("jjkuctforce"));
   }

   private static LiteralArgumentBuilder<CommandSourceStack> buildRoot(String root) {
      // Brigadier matches literals case-sensitively, so each lowercase spelling must be its own
      // literal with its own duplicated branch.
      return Commands.m_82127_(root).requires(s -> s.m_6761_(2))
         .then(
            Commands.m_82127_("Zeus")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Zeus and zeus pass the same ZEUS_CT_ID and display name, so either
                        // spelling gives the same result.
                        CustomTechniqueCommandSetSupport.apply(arguments, ZeusTechniqueProcedure.ZEUS_CT_ID, "Zeus: Thunderfall Burst", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("zeus")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The return value is fixed at 1 and does not depend on what apply does.
                        CustomTechniqueCommandSetSupport.apply(arguments, ZeusTechniqueProcedure.ZEUS_CT_ID, "Zeus: Thunderfall Burst", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("CarrionRequiem")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Carrion Requiem has only this mixed-case literal, so it must be typed
                        // exactly as CarrionRequiem under both roots.
                        CustomTechniqueCommandSetSupport.apply(arguments, CarrionRequiemTechniqueProcedure.CT_ID, "Carrion Requiem: Scavenger Murder", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("GallowsWeave")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Gallows Weave, like the next several techniques, has a single literal
                        // and no lowercase alias.
                        CustomTechniqueCommandSetSupport.apply(arguments, GallowsWeaveTechniqueProcedure.CT_ID, "Gallows Weave: Cutting Thread", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("CatacombMold")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, CatacombMoldTechniqueProcedure.CT_ID, "Catacomb Mold: Ravenous Spores", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("IdolOfHunger")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The literal IdolOfHunger maps to the display name "Idol of Hunger: Idol
                        // Bite", so the chosen name does not have to match the literal's spelling.
                        CustomTechniqueCommandSetSupport.apply(arguments, IdolOfHungerTechniqueProcedure.CT_ID, "Idol of Hunger: Idol Bite", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("AshMenagerie")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, AshMenagerieTechniqueProcedure.CT_ID, "Ash Menagerie: Cinder Wolf", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Udyr")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The display name is the string passed here, not something read from
                        // UdyrTechniqueProcedure, so a rename has to be made in this call.
                        CustomTechniqueCommandSetSupport.apply(arguments, UdyrTechniqueProcedure.CT_ID, "Udyr: Wilding Claw Stance", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Sharingan")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, SharinganTechniqueProcedure.CT_ID, "Sharingan: Mirror Copy", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Gilgamesh")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The literal Gilgamesh uses
                        // GilgameshGateOfBabylonTechniqueProcedure.CT_ID with a display name
                        // starting "Gate of Babylon", so the shown name differs from the literal.
                        CustomTechniqueCommandSetSupport.apply(arguments, GilgameshGateOfBabylonTechniqueProcedure.CT_ID, "Gate of Babylon: Gate Shot", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Tengen")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Tengen and tengen form another case pair with identical arguments.
                        CustomTechniqueCommandSetSupport.apply(arguments, TengenTechniqueProcedure.CT_ID, "Tengen: Barrier Mode", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("tengen")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, TengenTechniqueProcedure.CT_ID, "Tengen: Barrier Mode", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Darkness")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Darkness, darkness, AbyssalGravity and abyssalgravity all pass
                        // AbyssalGravityTechniqueProcedure.CT_ID and "Darkness: Black World".
                        // Changing one of the four without the others makes the spellings
                        // disagree.
                        CustomTechniqueCommandSetSupport.apply(arguments, AbyssalGravityTechniqueProcedure.CT_ID, "Darkness: Black World", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("darkness")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, AbyssalGravityTechniqueProcedure.CT_ID, "Darkness: Black World", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("AbyssalGravity")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The AbyssalGravity literals keep the "Darkness: Black World" name, so
                        // the display name is the same whichever literal is used.
                        CustomTechniqueCommandSetSupport.apply(arguments, AbyssalGravityTechniqueProcedure.CT_ID, "Darkness: Black World", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("abyssalgravity")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        CustomTechniqueCommandSetSupport.apply(arguments, AbyssalGravityTechniqueProcedure.CT_ID, "Darkness: Black World", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("Sacred")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // Sacred and sacred use SacredTechniqueProcedure.CT_ID with a display name
                        // whose wording differs from the literal.
                        CustomTechniqueCommandSetSupport.apply(arguments, SacredTechniqueProcedure.CT_ID, "Sagrado: Manifestar Excalibur", false);
                        return 1;
                     })
               )
         )
         .then(
            Commands.m_82127_("sacred")
               .then(
                  Commands.m_82129_("Player", EntityArgument.m_91466_())
                     .executes(arguments -> {
                        // The final branch closes the chain, and the finished builder is returned
                        // for registration under each root.
                        CustomTechniqueCommandSetSupport.apply(arguments, SacredTechniqueProcedure.CT_ID, "Sagrado: Manifestar Excalibur", false);
                        return 1;
                     })
               )
         );
   }
}

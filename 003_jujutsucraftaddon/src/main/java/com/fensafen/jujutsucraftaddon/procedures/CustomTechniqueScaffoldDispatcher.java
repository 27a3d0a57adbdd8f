/*
 * Sends a custom technique cast to its procedure, chosen by the entity's persistent "skill" value.
 * Each technique owns a half-open band 100 wide, from 11200 up to 12300. A value outside every
 * band clears the cast through CustomTechniqueScaffoldSupport. A null entity does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CustomTechniqueScaffoldDispatcher {
   public CustomTechniqueScaffoldDispatcher() {
   }

   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
      if (entity != null) {
         double rawSkill = entity.getPersistentData().m_128459_("skill");
         // The bands match the unlock policy ids scaled by 100: for example, skill 11250 falls in
         // [11200, 11300) and runs Carrion Requiem, id 112.
         if (rawSkill >= 11200.0 && rawSkill < 11300.0) {
            CarrionRequiemTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11300.0 && rawSkill < 11400.0) {
            GallowsWeaveTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11400.0 && rawSkill < 11500.0) {
            CatacombMoldTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11500.0 && rawSkill < 11600.0) {
            IdolOfHungerTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11600.0 && rawSkill < 11700.0) {
            AshMenagerieTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11700.0 && rawSkill < 11800.0) {
            UdyrTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11800.0 && rawSkill < 11900.0) {
            SharinganTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 11900.0 && rawSkill < 12000.0) {
            GilgameshGateOfBabylonTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 12000.0 && rawSkill < 12100.0) {
            TengenTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 12100.0 && rawSkill < 12200.0) {
            AbyssalGravityTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else if (rawSkill >= 12200.0 && rawSkill < 12300.0) {
            SacredTechniqueProcedure.executeNative(world, x, y, z, entity);
         } else {
            // Anything not caught above lands here, for example 12300, 11199 or 0 (the value read
            // when no "skill" key is set).
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
         }
      }
   }
}

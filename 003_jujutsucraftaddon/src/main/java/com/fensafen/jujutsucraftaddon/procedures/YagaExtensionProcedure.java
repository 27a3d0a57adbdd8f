/*
 * When the entity has the addon's InfusedDomain flag set and its PlayerCurseTechnique2 value is
 * 33, this finds every other entity within 64 blocks of the given point on a server level and
 * visits them nearest first. Living entities from the jujutsucraft namespace whose type id
 * mentions doll or panda get three short effects, but only if their stored owner UUID matches the
 * caller's UUID. Both capability reads fall back to fresh default variables when the capability is
 * absent.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class YagaExtensionProcedure {
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
      if (entity != null
         && ((JujutsucraftaddonModVariables.PlayerVariables)entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain
         )
       {
         if (((JujutsucraftModVariables.PlayerVariables)entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .orElse(new JujutsucraftModVariables.PlayerVariables()))
                  .PlayerCurseTechnique2
               == 33.0) {
            // Entity queries and effect changes run only on the server side; on other levels the
            // call does nothing.
            if (world instanceof ServerLevel) {
               Vec3 center = new Vec3(x, y, z);

               // Nearby entities within 64 blocks, closest first
               for (Entity target : (List<Entity>) (List) world.m_6443_(Entity.class, new AABB(center, center).m_82400_(64.0), e -> true).stream()
                  .sorted(Comparator.comparingDouble(e -> e.m_20238_(center)))
                  .toList()) {
                  if (target != entity) {
                     if (target instanceof LivingEntity living) {
                        // A type with no registry key cannot be matched by name, so it is skipped.
                        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
                        if (key != null) {
                           String type = key.toString();
                           // Plain substring checks: for example, an id in the jujutsucraft
                           // namespace whose path contains doll or panda anywhere passes.
                           if (type.contains("jujutsucraft:") && (type.contains("doll") || type.contains("panda"))) {
                              // The entity is saved into an empty tag so its ForgeData compound
                              // can be read; the live persistent data is checked as well.
                              CompoundTag dataIndex = new CompoundTag();
                              target.m_20240_(dataIndex);
                              // Only buff cursed corpses owned by this entity
                              if (entity.m_20149_().equals(dataIndex.m_128469_("ForgeData").m_128461_("OWNER_UUID"))
                                 || entity.m_20149_().equals(target.getPersistentData().m_128461_("OWNER_UUID"))) {
                                 // Each effect lasts 40 ticks at amplifier 1 (level II) with no
                                 // particles, so it stays up only while this is called again.
                                 living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 1, false, false));
                                 living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false));
                                 living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, false, false));
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}

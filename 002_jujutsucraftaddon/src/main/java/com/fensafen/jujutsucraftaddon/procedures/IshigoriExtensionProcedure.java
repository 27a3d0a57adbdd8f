/*
 * Runs an area strike for an entity whose addon variables have InfusedDomain set. It first
 * switches a selected "Granite Blast" technique to "Granite Blast: Scatter". When that variant is
 * selected, the cooldown is over and "skill" is positive, it damages the living entities in front
 * of the caster within about 12 blocks. A persistent-data counter spaces out the strikes, so the
 * method expects to be called repeatedly.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class IshigoriExtensionProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return;
        if (!entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain) return;

        String tech = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName;
        // Only the base name is rewritten, and the change is synced to the client.
        if ("Granite Blast".equals(tech)) {
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.PlayerSelectCurseTechniqueName = "Granite Blast: Scatter";
                capability.syncPlayerVariables(entity);
            });
        }

        // The value is read again because the rename above changed it; with the stale value, the
        // first call after the switch would return here.
        tech = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName;
        if (!"Granite Blast: Scatter".equals(tech)) return;

        // While positive, the counter drops by one per call. After a strike sets it to 10, the
        // next ten calls only count it down, and the eleventh can strike again.
        double cooldown = entity.getPersistentData().m_128459_("jjku_ishigori_scatter_cd");
        if (cooldown > 0) {
            entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", cooldown - 1);
            return;
        }
        // Reads "skill" from the ForgeData compound of the entity's freshly saved data. A value of
        // zero or below aborts without resetting the cooldown.
        if (new Object() {
            public double getValue() {
                CompoundTag dataIndex = new CompoundTag();
                entity.m_20240_(dataIndex);
                return dataIndex.m_128469_("ForgeData").m_128459_("skill");
            }
        }.getValue() <= 0) return;

        entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", 10.0);
        Vec3 look = living.m_20154_().m_82541_();
        Vec3 center = new Vec3(x, y + 1.0, z);
        // The box grows 12 blocks each way from the centre, so its corners reach past 12. Targets
        // are sorted nearest first by squared distance.
        List<Entity> targets = world.m_6443_(Entity.class, new AABB(center, center).m_82400_(12), entity2 -> entity2 instanceof LivingEntity && entity2 != entity).stream()
                .sorted(Comparator.comparingDouble(entity2 -> entity2.m_20238_(center)))
                .toList();
        for (Entity target : targets) {
            Vec3 toTarget = TechniqueVectorHelper.normalizeOrFallback(target.m_20182_().m_82546_(center), new Vec3(1.0, 0.0, 0.0));
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // them. Below 0.35, about 70 degrees off the look direction, the target is skipped.
            if (look.m_82526_(toTarget) < 0.35) continue;
            float ishigoriDamage = 25.0f;
            double ishigoriMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.ishigori_granite_blast");
            // The base of 25 is scaled only by a positive multiplier other than 1: a multiplier of
            // 1.5 gives 37.5, and zero or a negative value leaves 25.
            if (ishigoriMultiplier > 0 && ishigoriMultiplier != 1.0) {
                ishigoriDamage = (float) (ishigoriDamage * ishigoriMultiplier);
            }
            target.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), ishigoriDamage);
            if (world instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + Mth.m_216263_(RandomSource.m_216327_(), 0.0, 2.0), target.m_20189_(), 2, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }
}

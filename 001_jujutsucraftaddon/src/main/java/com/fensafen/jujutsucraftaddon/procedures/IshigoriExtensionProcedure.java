/*
 * Acts only on living entities that carry the addon's InfusedDomain flag. After swapping the
 * technique name, each call with Scatter selected either counts down a per-entity cooldown kept in
 * persistent data, or, once it is zero and skill is positive, fires. Firing re-arms the cooldown
 * and hurts living entities in a box around a point one block above the caster that lie roughly in
 * front of the look vector. Cooldown, radius, damage and multiplier come from GameChangeManager,
 * and each has a fallback when the configured value is not positive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ishigori advanced branch (requires InfusedDomain):
 *
 * Step 1: a selected Granite Blast is switched to Granite Blast: Scatter.
 * Step 2: while a skill is active, Scatter damages enemies in front of the caster, on a cooldown.
 */
public class IshigoriExtensionProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return;

	        // A missing capability is read as a default PlayerVariables.
	        if (!(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
	                .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) return;

        String tech = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName;
	        if ("Granite Blast".equals(tech)) {
	            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
	                capability.PlayerSelectCurseTechniqueName = "Granite Blast: Scatter";
	                capability.syncPlayerVariables(entity);
	            });
	        }

	        // The name is read again so that a swap made above can fire in this same call.
	        tech = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
	                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName;
	        if (!"Granite Blast: Scatter".equals(tech)) return;

	        // The countdown drops by one per call and does not fire meanwhile. With the default
	        // 10, the blast fires once, then ten calls only count down, so it fires every eleventh
	        // call.
	        double cooldown = entity.getPersistentData().m_128459_("jjku_ishigori_scatter_cd");
	        if (cooldown > 0) {
	            entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", cooldown - 1.0D);
	            return;
	        }

	        // Only cast while a skill is active
	        if (entity.getPersistentData().m_128459_("skill") <= 0) return;

        // Config: cooldown (ticks)
        int ishigoriCd = GameChangeManager.getValueInt("ishigori_blast_cd", 10);
        // A zero or negative config value would remove the delay, so it falls back to 10.
        if (ishigoriCd <= 0) ishigoriCd = 10;
        // The cooldown is armed before the protected-region check, so a cast blocked there still
        // waits out the full delay.
        entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", ishigoriCd);

        // Protected regions are only checked when the level is a ServerLevel.
        if (world instanceof ServerLevel slProt && ProtectedRegionRegistry.isProtected(slProt, x, y, z)) return;

        // Direction
        Vec3 look = living.m_20154_().m_82541_();

        // Aim point
        Vec3 center = new Vec3(x, y + 1.0D, z);
        // For a caster that is not a player, caster stays null and the enemy filter is skipped.
        // Any other living entity in range is then a target.
        Player caster = entity instanceof Player pl ? pl : null;

        // Scatter range from Game Change.
        double radius = GameChangeManager.getValue("ishigori_granite_blast_radius", 12.0D);
        if (radius <= 0) radius = 12.0D;
        // The box is inflated by the radius on every axis. With 12, this gives a 24-block cube
        // centred one block above the given position, not a sphere.
        AABB box = new AABB(center, center).m_82400_(radius);

        // Targets are sorted nearest first by squared distance to the centre. This only sets the
        // order in which they are hit.
        List<Entity> targets = world.m_6443_(Entity.class, box, e ->
                    e instanceof LivingEntity && e != entity &&
                                (caster == null || AwakeningTargetFilter.isValidEnemyTarget(caster, (LivingEntity) e))
        ).stream().sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).toList();

        for (Entity te : targets) {
            // The direction runs from the centre to the target's position, with (1,0,0) given as
            // the fallback direction.
            Vec3 to = TechniqueVectorHelper.normalizeOrFallback(te.m_20182_().m_82546_(center), new Vec3(1, 0, 0));
            double dot = look.m_82526_(to);
            // With both vectors at unit length, the dot product is the cosine of the angle between
            // them. A cosine of 0.35 keeps targets within about 69.5 degrees of the look
            // direction.
            if (dot < 0.35D) continue;

	            double baseDmg = GameChangeManager.getValue("ishigori_blast_dmg", 12.0D);
                // A non-positive configured damage falls back to 12. The multiplier applies only
                // when it is positive and not 1, so 12 with a multiplier of 1.5 becomes 18.
                float dmg = baseDmg > 0.0D ? (float) baseDmg : 12.0f;
                double mult = GameChangeManager.getDamageMult("ishigori_granite_blast");
                if (mult > 0.0D && mult != 1.0D) dmg = (float) (dmg * mult);
	            // The damage type jujutsucraft:damage_curse is resolved from the registry, and the
	            // source is built with no attacking entity.
	            DamageSource ds = new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_)
	                        .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse"))));
	            te.m_6469_(ds, dmg);

            if (world instanceof ServerLevel sl) {
                // Sends two particles at a random height of 0 to 2 blocks above the target's feet.
                sl.m_8767_(ParticleTypes.f_123813_, te.m_20185_(), te.m_20186_() + Mth.m_216263_(RandomSource.m_216327_(), 0, 2), te.m_20189_(), 2, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }
}

/*
 * For a living entity whose addon InfusedDomain flag is set, switches a selected "Granite Blast"
 * technique to "Granite Blast: Scatter". While Scatter is selected, it strikes living entities
 * within 12 blocks that lie in front of the look direction. A countdown in the entity's persistent
 * data drops by one per call and blocks the strike until it reaches zero. Striking also needs a
 * positive "skill" value in the saved ForgeData, and it resets the countdown to 10. Each struck
 * target takes 25 damage of the jujutsucraft:damage_curse type, and particles appear when the
 * level is a server level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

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
		// Entities that are not living, or that lack the flag, stop here. The pattern variable
		// _living is used later for the look vector.
		if (!(entity instanceof LivingEntity _living
				&& ((JujutsucraftaddonModVariables.PlayerVariables) entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain))
			return;

		String tech = ((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName;
		if ("Granite Blast".equals(tech)) {
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(mod -> {
				mod.PlayerSelectCurseTechniqueName = "Granite Blast: Scatter";
				mod.syncPlayerVariables(entity);
			});
		}

		// The technique name is read again after the rename, so the switch and the first strike
		// attempt can happen in the same call.
		tech = ((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName;
		if ("Granite Blast: Scatter".equals(tech)) {
			// A missing key reads as 0. After a strike sets 10, the next ten calls only count down
			// from 10 to 0, and the eleventh call can strike.
			double cooldown = entity.getPersistentData().m_128459_("jjku_ishigori_scatter_cd");
			if (cooldown > 0) {
				entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", cooldown - 1.0);
				return;
			}
			// The skill value comes from a full save of the entity, read under ForgeData. A value
			// of zero or less, or a missing one, skips the strike and leaves the countdown at 0,
			// so the check runs again on the next call.
			if (!((new Object() {
				public double getValue() {
					CompoundTag tag = new CompoundTag();
					entity.m_20240_(tag);
					return tag.m_128469_("ForgeData").m_128459_("skill");
				}
			}.getValue()) <= 0)) {
				entity.getPersistentData().m_128347_("jjku_ishigori_scatter_cd", 10.0);
				Vec3 look = _living.m_20154_().m_82541_();
				Vec3 origin = new Vec3(x, y + 1.0, z);
				// The box is the origin grown by 12 in every direction, so its corners reach
				// beyond 12 blocks. Targets are sorted nearest first, yet every one that passes
				// the cone test is hit.
				List<Entity> targets = world.m_6443_(Entity.class, new AABB(origin, origin).m_82400_(12.0),
						e -> e instanceof LivingEntity && e != entity).stream()
						.sorted(Comparator.comparingDouble(e -> e.m_20238_(origin))).toList();
				for (Entity target : targets) {
					Vec3 toTarget = target.m_20182_().m_82546_(origin).m_82541_();
					// Both vectors are unit length, so the dot product is the cosine of the angle
					// between them. A threshold of 0.35 keeps targets within about 69.5 degrees of
					// the look direction.
					if (look.m_82526_(toTarget) < 0.35) {
						continue;
					}
					// The damage type is looked up by key from the registry on every hit, and the
					// lookup throws if that key is not registered.
					target.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_)
							.m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
									new ResourceLocation("jujutsucraft:damage_curse")))),
							25.0f);
					// Two particles go to a random height 0 to 2 above the target's position, with
					// a spread of 0.2 on each axis.
					if (world instanceof ServerLevel _level) {
						_level.m_8767_(ParticleTypes.f_123813_,
								target.m_20185_(),
								target.m_20186_() + Mth.m_216263_(RandomSource.m_216327_(), 0.0, 2.0),
								target.m_20189_(), 2, 0.2, 0.2, 0.2, 0.02);
					}
				}
			}
		}
	}
}

/*
 * Summons a Blue entity at the spot the caster is looking at, up to 20 blocks away. It links the
 * summon to the caster through shared random tags and the caster's UUID, and sets its skill data
 * and size. The summon also gets a never-ending Blue effect and a never-ending Strength effect at
 * the caster's own Strength level. Nothing happens on the client side or for a null caster.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class GojoProcedureBlueProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world instanceof ServerLevel _level) {
			// The ray starts at the caster's eye and runs 20 blocks along the view direction,
			// stopping at block outlines and passing through fluids. The same ray is cast three
			// times, once each for the hit block's x, y and z.
			Entity entitytospawn = JujutsucraftModEntities.BLUE.get()
					.m_262496_(_level,
							BlockPos.m_274561_(
									entity.m_9236_().m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(20)), ClipContext.Block.OUTLINE,
											ClipContext.Fluid.NONE, entity))
											.m_82425_().m_123341_(),
									entity.m_9236_().m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(20)), ClipContext.Block.OUTLINE,
											ClipContext.Fluid.NONE, entity))
											.m_82425_().m_123342_(),
									entity.m_9236_().m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(20)), ClipContext.Block.OUTLINE,
											ClipContext.Fluid.NONE, entity))
											.m_82425_().m_123343_()),
							MobSpawnType.MOB_SUMMONED);
			if (entitytospawn != null) {
				// A random float in [0,1) times 360 gives a yaw anywhere in the 0–360 degree
				// range.
				entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
				if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BLUE_EFFECT.get(), -1, 1, false, false));
				// The caster gets fresh random values on each cast, and the summon copies them.
				// Later code can then match this summon to its caster, while older summons keep
				// the values from their own casts.
				entity.getPersistentData().m_128347_("NameRanged", (Math.random()));
				entity.getPersistentData().m_128347_("friend_num", (Math.random()));
				entitytospawn.getPersistentData().m_128347_("friend_num", (entity.getPersistentData().m_128459_("friend_num")));
				entitytospawn.getPersistentData().m_128347_("NameRanged_ranged", (entity.getPersistentData().m_128459_("NameRanged")));
				entitytospawn.getPersistentData().m_128347_("skill", 206);
				entitytospawn.getPersistentData().m_128347_("cnt6", 5);
				entitytospawn.getPersistentData().m_128347_("blue", 1);
				entitytospawn.getPersistentData().m_128379_("Player", true);
				entitytospawn.getPersistentData().m_128379_("flag_start", true);
				entitytospawn.getPersistentData().m_128359_("OWNER_UUID", (entity.m_20149_()));
				entitytospawn.getPersistentData().m_128359_("PlayerName", (entity.m_20149_()));
				{
					// The cast's size attribute base is set to 10 only when the entity has that
					// attribute; the lookup returns null otherwise.
					AttributeInstance _retval = ((LivingEntity) entitytospawn).m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
					if (_retval != null) {
						_retval.m_22100_(10);
					}
				}
				if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
					// Example: a caster with Strength II (amplifier 1) gives the summon amplifier
					// 1. A caster without Strength gives amplifier 0, which is Strength I.
					MobEffectInstance _sei = entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_) : null;
					int _ampSrc = _sei != null ? _sei.m_19564_() : 0;
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, _ampSrc, false, false));
				}
			}
		}
	}
}

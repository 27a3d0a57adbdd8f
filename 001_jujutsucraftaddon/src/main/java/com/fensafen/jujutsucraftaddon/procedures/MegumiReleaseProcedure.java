/*
 * Summons a buffed Mahoraga-type entity at the given position and hinders nearby enemies. The
 * spawn step only runs in a server level. It resizes the entity and multiplies its attack and max
 * health by six. It also refills health, gives it an endless hidden effect, sets its speed and
 * tags it "Buffed". All living entities within 15 blocks except the caster, filtered as enemies
 * when the caster is a player, then get two short hidden effects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JjcCompat;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class MegumiReleaseProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world instanceof ServerLevel _lvl && ProtectedRegionRegistry.isProtected(_lvl, x, y, z))
			return;
		{
			if (world instanceof ServerLevel _level) {
				// The spawn point is the block containing (x, y, z). A null result skips every
				// buff but still runs the area effects below.
				Entity entitytospawn = JjcCompat.spawnMahoragaCompat(_level, BlockPos.m_274561_(x, y, z),
						MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					{
						AttributeInstance _ai = ((LivingEntity) entitytospawn)
								.m_21051_(ForgeRegistries.ATTRIBUTES
										.getValue(new ResourceLocation("jujutsucraft:size")));
						// The size attribute is looked up by registry name and is only set when
						// the spawned entity carries it.
						if (_ai != null)
							_ai.m_22100_((double) 2);
					}
					if (entitytospawn instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(Attributes.f_22281_)) {
						AttributeInstance _att = _livEnt.m_21051_(Attributes.f_22281_);
						// Reads the current base before overwriting it, so base attack 10 becomes
						// 60. Running this on an already buffed entity would multiply again.
						double _baseVal = 0;
						if (entitytospawn instanceof LivingEntity _livEnt2 && _livEnt2.m_21204_().m_22171_(Attributes.f_22281_)) {
							AttributeInstance _baseAtt = _livEnt2.m_21051_(Attributes.f_22281_);
							if (_baseAtt != null)
								_baseVal = _baseAtt.m_22115_();
						}
						if (_att != null)
							_att.m_22100_(_baseVal * (double) 6);
					}
					if (entitytospawn instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance _att = _livEnt.m_21051_(Attributes.f_22276_);
						double _baseVal = 0;
						if (entitytospawn instanceof LivingEntity _livEnt2 && _livEnt2.m_21204_().m_22171_(Attributes.f_22276_)) {
							AttributeInstance _baseAtt = _livEnt2.m_21051_(Attributes.f_22276_);
							if (_baseAtt != null)
								_baseVal = _baseAtt.m_22115_();
						}
						if (_att != null)
							_att.m_22100_(_baseVal * (double) 6);
					}
					// Runs after the max-health change, so health is filled to the new,
					// six-times-larger maximum.
					if (entitytospawn instanceof LivingEntity)
						((LivingEntity) entitytospawn).m_21153_(entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1f);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 3, (false), (false)));
					if (entitytospawn instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(Attributes.f_22279_)) {
						AttributeInstance _att = _livEnt.m_21051_(Attributes.f_22279_);
						if (_att != null)
							_att.m_22100_(0.4);
					}
					{
						Entity _ent = entitytospawn;
						// Stored in persistent data so other code can recognise this summon by the
						// "Buffed" flag.
						_ent.getPersistentData().m_128379_("Buffed", true);
					}
				}
			}
		}

		Vec3 center = new Vec3(x, y, z);
		// A non-player caster leaves _caster null, which disables the enemy filter so every other
		// living entity in range is affected.
		Player _caster = entity instanceof Player _p ? _p : null;
		// A zero-size box inflated by 15 gives a 30-block cube centred on the position. Results
		// are ordered nearest-first by squared distance.
		List<Entity> _found = world.m_6443_(Entity.class, new AABB(center, center).m_82400_(15),
				e -> e instanceof LivingEntity _le && (e != entity && (_caster == null || AwakeningTargetFilter.isValidEnemyTarget(_caster, _le)))).stream()
				.sorted(Comparator.comparingDouble(_c -> _c.m_20238_(center))).toList();
		for (Entity entityiterator : _found) {
			// Each target gets a 60-tick effect and 40 ticks of slowness at amplifier 3, both with
			// hidden particles.
			if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, (false), (false)));
			if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, (false), (false)));
		}
	}
}

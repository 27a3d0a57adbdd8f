/*
 * Releases a summon at the given coordinates. On a server level, it spawns an entity through the
 * compat helper, enlarges it and raises its attributes, and heals it. It also gives it an effect
 * with a duration of -1 and writes a Buffed flag into its saved ForgeData. It then runs "kill" as
 * the calling entity. Finally, every other living entity in a 30-block cube around the coordinates
 * gets two short effects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JjcCompat;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class MegumiReleaseProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world instanceof ServerLevel serverLevel) {
			// On a null result the buff steps are skipped, but the kill and the area effects still
			// run.
			Entity entitytospawn = JjcCompat.spawnMahoragaCompat(serverLevel, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
			if (entitytospawn != null) {
				// This gives a random yaw from 0 up to 360.
				entitytospawn
						.m_146922_(world.m_213780_().m_188501_() * 360);
				// The size attribute is looked up by registry id, and it may not exist on this
				// entity, hence the null check.
				AttributeInstance _sizeAttr = ((LivingEntity) entitytospawn).m_21051_((Attribute) ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("jujutsucraft:size")));
				if (_sizeAttr != null)
				_sizeAttr.m_22100_(2);
				if (entitytospawn instanceof LivingEntity _toBuff && _toBuff.m_21204_().m_22171_(Attributes.f_22276_)) {
					// The base value is read and then multiplied, so the result is six times the
					// base, for example 20 becomes 120, rather than a compounding of earlier
					// modifiers.
					double _baseval = _toBuff.m_21051_(Attributes.f_22276_).m_22115_();
					_toBuff.m_21051_(Attributes.f_22276_).m_22100_(_baseval * 6);
				}
				if (entitytospawn instanceof LivingEntity _toBuff && _toBuff.m_21204_().m_22171_(Attributes.f_22281_)) {
					double _baseval = _toBuff.m_21051_(Attributes.f_22281_).m_22115_();
					_toBuff.m_21051_(Attributes.f_22281_).m_22100_(_baseval * 6);
				}
				// This comes after the attribute edits, so the value it reads from m_21233_
				// already includes them.
				if (entitytospawn instanceof LivingEntity _toHeal)
					_toHeal.m_21153_((float) ((entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
				if (entitytospawn instanceof LivingEntity _entity) {
					if (!_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 3, false, false));
				}
				if (entitytospawn instanceof LivingEntity _toBuff && _toBuff.m_21204_().m_22171_(Attributes.f_22279_)) {
					_toBuff.m_21051_(Attributes.f_22279_).m_22100_(0.4);
				}
						// The entity is saved to a tag, edited and loaded back. Loading must
						// happen last or the flag is lost.
						CompoundTag _mahoTag = new CompoundTag();
				entitytospawn.m_20240_(_mahoTag);

				// Mark the summon as buffed
				CompoundTag _forgeData = _mahoTag.m_128469_("ForgeData");
				_forgeData.m_128379_("Buffed", true);
				// The tag may have been freshly created when ForgeData was absent, so it is put
				// back explicitly.
				_mahoTag.m_128365_("ForgeData", _forgeData);
				entitytospawn.m_20258_(_mahoTag);
			}
			{
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
					// With no arguments, "kill" targets the command source, so the caller is
					// killed. It runs at permission level 4 from the caller's position, rotation
					// and name.
					_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), (ServerLevel) _ent.m_9236_(), 4,
							_ent.m_7755_().getString(), _ent.m_5446_(), Objects.requireNonNull(_ent.m_9236_().m_7654_()), _ent), "kill");
				}
			}
		}
		{
			// This block sits outside the ServerLevel check and centers on the given coordinates,
			// not on the caller.
			Vec3 _center = new Vec3(x, y, z);
			List<Entity> _entfound = world
					.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(15), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
			for (Entity entityiterator : _entfound) {
				// Only the caller is skipped, so the new summon also receives these effects when
				// it is inside the box.
				if (entityiterator == entity)
					continue;
				if ((entityiterator instanceof LivingEntity _entity) && (!_entity.m_9236_().m_5776_())) {
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
					// Slowness lasts 40 ticks at amplifier 3, and the other effect lasts 60 ticks.
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false));
				}
			}
		}
	}
}

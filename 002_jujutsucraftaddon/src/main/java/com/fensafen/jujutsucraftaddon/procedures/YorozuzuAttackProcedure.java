/*
 * With a chance of about one in 300 per call, spawns a needle for every other entity within 15
 * blocks of the given point, marks the caller as each needle's owner, and then hands off to
 * ProcedureCompat.techniqueNeedle. Each needle is set up by repeated read-modify-write passes over
 * its saved NBT, which fill its ForgeData with the owner UUID, the caller's friend_num under two
 * keys, a skill id and two random values. After that it gets effects and has its health refilled.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.compat.ProcedureCompat;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class YorozuzuAttackProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// 0.0033333334 is the float value of 1/300 widened to double, so about one call in 300
		// goes on.
		if (Math.random() < 0.0033333334140479565) {
			{
				Vec3 _center = new Vec3(x, y, z);
				// Inflating a zero-size box by 15 gives a 30-block cube centred on (x, y, z), and
				// results are sorted nearest first. toList fixes the list before any spawning, so
				// needles made in this loop are never iterated.
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(15), e -> true).stream().sorted((Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))).toList();
				for (Entity entityiterator : _entfound) {
					// The caller is skipped by identity. Every other entity, living or not, gets a
					// needle.
					if (entityiterator != entity) {
						// On a non-server LevelAccessor nothing spawns, but the compat call at the
						// end still runs.
						if (world instanceof ServerLevel _level) {
							// The needle is created at the target's block position and moved
							// below, so targets decide how many needles appear, not where they end
							// up.
							Entity entitytospawn = ((EntityType) JujutsucraftModEntities.NEEDLE.get()).m_262496_(_level, BlockPos.m_274561_(entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_()), MobSpawnType.MOB_SUMMONED);
							// A null spawn result skips this target.
							if (entitytospawn != null) {
								entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
								{
									// getCompound returns a detached empty tag when ForgeData is
									// missing, so the put back into nbtTagData is what attaches it
									// before the whole tag is loaded into the needle.
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									CompoundTag persistedTag = nbtTagData.m_128469_("ForgeData");
									persistedTag.m_128359_("OWNER_UUID", entity.m_20149_());
									nbtTagData.m_128365_("ForgeData", persistedTag);
									entitytospawn.m_20258_(nbtTagData);
								}
								{
									Entity _ent = entitytospawn;
									// Moves the needle to the procedure's own x plus an inclusive
									// offset of -2 to 2, keeping y and z, so the target's position
									// is not used.
									_ent.m_6021_((x + Mth.m_216271_(RandomSource.m_216327_(), -2, 2)), y, z);
									if (_ent instanceof ServerPlayer _serverPlayer)
										_serverPlayer.f_8906_.m_9774_((x + Mth.m_216271_(RandomSource.m_216327_(), -2, 2)), y, z, _ent.m_146908_(), _ent.m_146909_());
								}
								{
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									{
										// ForgeData already exists from the owner block, so the
										// child returned here is attached and this write lands
										// without a separate put.
										CompoundTag dataStorage = nbtTagData.m_128469_("ForgeData");
										// Reads the caller's ForgeData friend_num, which is 0.0
										// when the key is absent.
										double value = new Object() {
											public double getValue() {
												CompoundTag dataStorage = new CompoundTag();
												entity.m_20240_(dataStorage);
												CompoundTag persistedTag = dataStorage.m_128469_("ForgeData");
												return persistedTag.m_128459_("friend_num");
											}
										}.getValue();
										dataStorage.m_128347_("friend_num", value);
									}
									entitytospawn.m_20258_(nbtTagData);
								}
								{
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									{
										CompoundTag dataStorage = nbtTagData.m_128469_("ForgeData");
										// The same caller value is stored a second time under
										// friend_num2.
										double value = new Object() {
											public double getValue() {
												CompoundTag dataStorage = new CompoundTag();
												entity.m_20240_(dataStorage);
												CompoundTag persistedTag = dataStorage.m_128469_("ForgeData");
												return persistedTag.m_128459_("friend_num");
											}
										}.getValue();
										dataStorage.m_128347_("friend_num2", value);
									}
									entitytospawn.m_20258_(nbtTagData);
								}
								{
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									{
										CompoundTag dataStorage = nbtTagData.m_128469_("ForgeData");
										double value = (double) 2909;
										dataStorage.m_128347_("skill", value);
									}
									entitytospawn.m_20258_(nbtTagData);
								}
								// Lasts 10000 ticks. The amplifier keeps whatever level the needle
								// already has of this effect, or 0 if it has none.
								if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
									_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 10000,
											entitytospawn instanceof LivingEntity livingEntity
											&& livingEntity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
											? livingEntity.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()).m_19564_()
											: 0,
											(false), (false)));
								{
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									{
										CompoundTag dataStorage = nbtTagData.m_128469_("ForgeData");
										// Math.random gives a value in [0, 1), and each of the two
										// name keys gets its own independent draw.
										double value = Math.random();
										dataStorage.m_128347_("NameRanged_ranged", value);
									}
									entitytospawn.m_20258_(nbtTagData);
								}
								{
									CompoundTag nbtTagData = new CompoundTag();
									entitytospawn.m_20240_(nbtTagData);
									{
										CompoundTag dataStorage = nbtTagData.m_128469_("ForgeData");
										double value = Math.random();
										dataStorage.m_128347_("NameRanged", value);
									}
									entitytospawn.m_20258_(nbtTagData);
								}
								// A duration of -1 makes this effect infinite, here at amplifier
								// 3.
								if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
									_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, (false), (false)));
								// The amplifier mirrors the caller's own level of this effect, or
								// 0 if the caller is not living or lacks it.
								if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
									_entity.m_7292_(
											new MobEffectInstance(MobEffects.f_19600_, -1,
													entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_)
													? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
													: 0,
													(false), (false)));
								// Runs after all effects are applied, so the needle starts at full
								// maximum health.
								if (entitytospawn instanceof LivingEntity _entity)
									_entity.m_21153_((float) (entitytospawn instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1));
							}
						}
					}
				}
			}
			// Runs once per successful roll, after the loop, even when no needle was spawned.
			ProcedureCompat.techniqueNeedle(world, entity);
		}
	}
}

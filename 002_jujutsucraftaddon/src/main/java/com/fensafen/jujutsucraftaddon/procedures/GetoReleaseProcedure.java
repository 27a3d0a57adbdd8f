/*
 * Spawns a fixed set of allied mobs at one point, picked by the calling entity's
 * PlayerCurseTechnique value, and ties each mob to that entity. A value of 16 spawns one mob, 12
 * spawns three and 18 spawns four. Any other value, a null entity or a level that is not a
 * ServerLevel spawns nothing. Each mob goes through the same steps: spawn with MOB_SUMMONED,
 * random yaw, OWNER_UUID and friend_num copied from the caller into both its persistent data and
 * its serialized ForgeData, effects f_19600_ and f_19605_, then a new base for f_22276_. Only the
 * 16 branch also doubles f_22281_.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

public class GetoReleaseProcedure {
    /**
     * Returns nothing and reports no spawn count. The same x, y, z become one BlockPos for every
     * spawn, so all mobs from one call appear at the same position.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Each branch test below dereferences entity, so a null caller has to return before the
		// first capability lookup.
		if (entity == null)
			return;
		// If the entity has no such capability, the lookup falls back to a freshly built
		// PlayerVariables, so a non-player caller is compared using that default object instead of
		// failing. The double is compared exactly: 16.0 selects this branch, while 16.5 matches no
		// branch and nothing spawns.
		if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 16.0) {
			// Spawning needs a ServerLevel. On any other LevelAccessor this whole block is skipped
			// without notice.
			if (world instanceof ServerLevel _level) {
				// The spawn call may return null, and the check below then skips all setup for
				// that mob.
				Entity entitytospawn = JujutsucraftModEntities.MERGED_BEAST_AGITO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					// A value drawn through world.m_213780_() is scaled by 360F and passed to
					// m_146922_, so each summoned mob gets its own rotation.
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					// The caller's m_20149_ string is written under OWNER_UUID straight into the
					// mob's persistent data, and then written again below in the serialized copy.
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					// m_20240_ fills the empty tag from the mob. Its ForgeData compound is where
					// the code reads and writes the persistent keys.
					entitytospawn.m_20240_(compoundTag);

					// The ForgeData compound fetched by name is edited in place inside
					// compoundTag, so this write changes the tag that is handed to m_20258_ next.
					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					// Passing the edited tag back through m_20258_ applies it to the mob, so
					// OWNER_UUID arrives both from the direct write and from this reload.
					entitytospawn.m_20258_(compoundTag);

					// Effects are added only when m_5776_ on the mob's level returns false. The
					// pattern variable _entity exists only inside this if, which lets the later
					// blocks rebind the same name.
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						// The amplifier comes from the caller only when the caller is a
						// LivingEntity that has f_19600_. Otherwise the mob gets amplifier 0. For
						// example, a caller holding the effect at amplifier 3 gives the mob
						// amplifier 3.
						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						// The mob gets duration -1 with both boolean flags false. The caller's
						// amplifier is copied, but its duration is not.
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						// f_19605_ is given at a fixed amplifier of 2 with duration -1, whatever
						// the caller has.
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}

					// friend_num is read from the caller by serializing it into a throwaway tag
					// and reading that tag's ForgeData, then stored as a double on the mob. The
					// anonymous Object exists only to compute this value inline as an expression.
					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					// The mob is serialized a second time, after the OWNER_UUID reload and both
					// effect steps. compoundTag2 therefore carries that state before friend_num is
					// added to its ForgeData.
					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					// The caller is serialized again here. Nothing between the two reads changes
					// the caller, so both reads give the same friend_num.
					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					// Reloading compoundTag2 applies friend_num through the ForgeData path, in the
					// same way OWNER_UUID was handled above.
					entitytospawn.m_20258_(compoundTag2);
					// The attribute changes come after both reloads, so nothing later in this
					// method overwrites them. The has-attribute check on m_21204_() skips any mob
					// that lacks f_22276_.
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							// The base of f_22276_ becomes 1200 here, against 600 in every other
							// block. The result of m_21233_ is then passed to m_21153_ on the same
							// mob.
							health.m_22100_(1200);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22281_)) {
						AttributeInstance attack = _entity.m_21051_(Attributes.f_22281_);
						if (attack != null) {
							// Sets the base to twice the value read by m_22115_; for example, 10
							// becomes 20. Only this mob gets the doubling, and mobs without
							// f_22281_ are skipped by the check above.
							attack.m_22100_(attack.m_22115_() * 2);
						}
					}
				}
			}
		} else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 12.0) {
			// Technique 12 spawns three mobs one after another at the same point. Each block
			// checks the level type and the spawn result on its own, so one failed spawn does not
			// stop the others.
			if (world instanceof ServerLevel _level) {
				// The first of the three follows the same order as the 16 branch: f_19605_ is
				// added before compoundTag2 is taken.
				Entity entitytospawn = JujutsucraftModEntities.KASHIMO_HAJIME.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}

					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							// The base of f_22276_ is 600 here, and f_22281_ is not touched in any
							// block of this branch.
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// This second mob goes through the same steps as the first, with a different order
				// described below.
				Entity entitytospawn = JujutsucraftModEntities.URO_TAKAKO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					// Here friend_num goes into persistent data before the f_19600_ step rather
					// than after it. The two steps touch different data.
					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					// In this block compoundTag2 is taken before f_19605_ is added, unlike the two
					// earlier mobs, so the serialized copy does not yet include that effect.
					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					entitytospawn.m_20258_(compoundTag2);
					// f_19605_ is added only after the reload, so the reload cannot carry it in or
					// replace it.
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}

					// Same 600 base and the same m_21233_ to m_21153_ step as the first mob of
					// this branch.
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// The third mob adds f_19605_ after its reload, like the one before it.
				Entity entitytospawn = JujutsucraftModEntities.YOROZU.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					// friend_num reaches the mob a second time here through the ForgeData copy.
					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							// Each of the three mobs in this branch ends with a base of 600.
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
		} else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 18.0) {
			// Technique 18 spawns four mobs in a fixed order at the same point. Every block adds
			// f_19605_ after its reload and sets a base of 600.
			if (world instanceof ServerLevel _level) {
				Entity entitytospawn = JujutsucraftModEntities.JOGO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					// f_19600_ again copies the caller's amplifier, or uses 0 when the caller
					// lacks the effect.
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;
						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}
					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					// As with the last two mobs of the 12 branch, the reload happens before
					// f_19605_ is added.
					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// The second mob of this branch repeats the steps above unchanged.
				Entity entitytospawn = JujutsucraftModEntities.MAHITO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						// The amplifier is chosen from the caller at this moment, so each mob
						// reflects the caller's current amplifier.
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// The third mob repeats the same steps; a null spawn result skips only this block.
				Entity entitytospawn = JujutsucraftModEntities.DAGON.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					// friend_num is read from a fresh serialization of the caller each time it is
					// used.
					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							health.m_22100_(600);
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// The last of the four mobs, created only after the three blocks before it have
				// run.
				Entity entitytospawn = JujutsucraftModEntities.HANAMI.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entitytospawn != null) {
					entitytospawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entitytospawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());

					CompoundTag compoundTag = new CompoundTag();
					entitytospawn.m_20240_(compoundTag);

					compoundTag.m_128469_("ForgeData").m_128359_("OWNER_UUID", entity.m_20149_());
					entitytospawn.m_20258_(compoundTag);

					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						MobEffectInstance mobEffectInstance = null;

						if (entity instanceof LivingEntity _livingEntity && _livingEntity.m_21023_(MobEffects.f_19600_)) {
							mobEffectInstance = _livingEntity.m_21124_(MobEffects.f_19600_);
						}

						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(mobEffectInstance != null) ? mobEffectInstance.m_19564_() : 0, false, false));
					}

					entitytospawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag = new CompoundTag();
							entity.m_20240_(compoundTag);
							return compoundTag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					CompoundTag compoundTag2 = new CompoundTag();
					entitytospawn.m_20240_(compoundTag2);

					compoundTag2.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag compoundTag2 = new CompoundTag();
							entity.m_20240_(compoundTag2);
							return compoundTag2.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));

					// This final reload applies friend_num through ForgeData before the effect and
					// attribute steps.
					entitytospawn.m_20258_(compoundTag2);
					if (entitytospawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					}
					if (entitytospawn instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
						AttributeInstance health = _entity.m_21051_(Attributes.f_22276_);
						if (health != null) {
							health.m_22100_(600);
							// After this last refresh of the mob's f_22276_ value, the method
							// ends.
							_entity.m_21153_(_entity.m_21233_());
						}
					}
				}
			}
		}
	}
}

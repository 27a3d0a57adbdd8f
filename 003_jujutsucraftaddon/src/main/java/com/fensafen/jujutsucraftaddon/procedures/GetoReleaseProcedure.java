/*
 * Summons allied mobs at a position for an entity, choosing them by the PlayerCurseTechnique value
 * read from the jujutsucraft player-variables capability. Value 16 spawns one MERGED_BEAST_AGITO.
 * Value 12 spawns KASHIMO_HAJIME, URO_TAKAKO and YOROZU, and value 18 spawns JOGO, MAHITO, DAGON
 * and HANAMI; any other value spawns nothing. Each spawned mob goes through the same steps: random
 * facing, the summoner's UUID string under "OWNER_UUID", the summoner's "friend_num" copied over,
 * two effects with duration -1, and a fixed base value on attribute f_22276_ with health refilled
 * to it. Only the technique 16 ally also has its f_22281_ base doubled, and nothing spawns unless
 * the world is a ServerLevel.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

public class GetoReleaseProcedure {
	/**
	 * The entity argument is the summoner; every ally is tied back to it through its UUID string
	 * and its friend_num, and x, y, z is the single spawn point shared by all allies of one call.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A null summoner returns at once, because each branch reads its capability, UUID and tag
		// data.
		if (entity == null)
			return;
		// The capability is fetched again in each else-if test; when it is absent, a new
		// PlayerVariables is used instead, so the branch taken then depends on that object's
		// default PlayerCurseTechnique.
		if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 16) {
			// Spawning needs a ServerLevel; on any other LevelAccessor this whole block is skipped
			// and nothing is summoned.
			if (world instanceof ServerLevel _level) {
				// The mob is spawned with MobSpawnType.MOB_SUMMONED at the given coordinates; the
				// call can return null when the spawn fails, and in that case every setup step
				// below is skipped.
				Entity entityToSpawn = JujutsucraftModEntities.MERGED_BEAST_AGITO.get()
						.m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					// The random float is multiplied by 360F to get an angle, so for example a
					// roll of 0.25 gives 90.
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					// The owner link is written twice: straight into the persistent data here, and
					// again below through a fresh CompoundTag whose "ForgeData" child gets the
					// same key before the tag is passed back to the mob.
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						// The fresh tag is first filled from the mob itself, so the data passed
						// back holds the mob's other values along with the edited "ForgeData"
						// entry.
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					// Effect f_19600_ gets duration -1 and the summoner's own amplifier for that
					// effect, or 0 when the summoner is not a LivingEntity or lacks the effect; a
					// summoner at amplifier 3 gives 3. The two false arguments are
					// MobEffectInstance's ambient and visible flags.
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					// The second effect, f_19605_, always uses amplifier 2, whatever the summoner
					// has.
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					// friend_num is read by writing the summoner into a fresh tag and taking the
					// double under its "ForgeData" child; CompoundTag returns 0.0 when the key or
					// the child is missing, so a summoner without it gives its ally 0.
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						// The same friend_num, read from the summoner a second time, goes through
						// the tag round trip so that both paths carry it, as with OWNER_UUID.
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					// The base max health changes to 1200 and current health is raised to it.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(1200);
						// Health is set only after the base change, reading the resulting maximum;
						// setting it first would leave it capped at the mob's old maximum.
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
					// Only this technique 16 ally gets the attack change, and only when it carries
					// attribute f_22281_.
					if (entityToSpawn instanceof LivingEntity _live && _live.m_21204_().m_22171_(Attributes.f_22281_)) {
					    double attackValue = _live.m_21051_(Attributes.f_22281_).m_22115_(); // Current base ATTACK_DAMAGE value
					    // The base is doubled once per spawn, so a base of 10 becomes 20; only the
					    // base value is changed, not any modifiers on the attribute.
					    _live.m_21051_(Attributes.f_22281_).m_22100_(attackValue * 2);
					}
				}
			}
		} else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 12) {
			// Technique 12 runs three separate spawn blocks at the same point; a null spawn in one
			// block does not stop the blocks after it.
			if (world instanceof ServerLevel _level) {
				// KASHIMO_HAJIME gets the same owner, effect and friend_num steps as the technique
				// 16 ally, but has no attack change.
				Entity entityToSpawn = JujutsucraftModEntities.KASHIMO_HAJIME.get()
						.m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					// Base max health 600, half the technique 16 ally's value, and full health.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						// Refilled after the base is set, for the same ordering reason as the
						// technique 16 ally.
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// URO_TAKAKO gets the same values as the ally above, but its persistent friend_num
				// is written before the f_19600_ effect is applied rather than after it.
				Entity entityToSpawn = JujutsucraftModEntities.URO_TAKAKO.get()
						.m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					// Same amplifier rule as the other allies: it is copied from the summoner's
					// f_19600_, or 0 when the summoner has none.
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					{
						// This tag round trip happens after the effect is applied, so the tag
						// filled from the mob already includes it when it is passed back.
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					// The f_19605_ effect at amplifier 2 comes after both friend_num writes here,
					// unlike the blocks above where it follows them as well but the f_19600_
					// effect comes first.
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					// The base value of 600 matches the other technique 12 allies, with health
					// refilled after the base changes.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// YOROZU's block follows KASHIMO_HAJIME's step order exactly; only the spawned
				// entity type differs.
				Entity entityToSpawn = JujutsucraftModEntities.YOROZU.get()
						.m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					// friend_num again comes from the summoner's "ForgeData" child, or 0.0 when
					// the key is absent.
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num",
								(new Object() {
									public double getValue() {
										CompoundTag _tag = new CompoundTag();
										entity.m_20240_(_tag);
										return _tag.m_128469_("ForgeData").m_128459_("friend_num");
									}
								}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					// As in every block, the health step is skipped if the spawned mob is not a
					// LivingEntity or lacks attribute f_22276_.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
		} else if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 18) {
			// Technique 18 spawns four allies in the order JOGO, MAHITO, DAGON, HANAMI, each at
			// the same position with its own random facing roll.
			if (world instanceof ServerLevel _level) {
				// Each of these four blocks checks for ServerLevel and a null result on its own,
				// so one failed spawn leaves the rest unaffected.
				Entity entityToSpawn = JujutsucraftModEntities.JOGO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					// Every technique 18 ally gets a base of 600, half the technique 16 ally's
					// value, and none of them gets the attack doubling.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// MAHITO goes through the same steps in the same order as JOGO above.
				Entity entityToSpawn = JujutsucraftModEntities.MAHITO.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// DAGON is set up identically; its owner and friend_num values are read from the
				// same summoner, so all four allies share them.
				Entity entityToSpawn = JujutsucraftModEntities.DAGON.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					// The summoner is written into a new tag on every read, so each ally sees the
					// summoner's friend_num as it is at that moment.
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num",
								(new Object() {
									public double getValue() {
										CompoundTag _tag = new CompoundTag();
										entity.m_20240_(_tag);
										return _tag.m_128469_("ForgeData").m_128459_("friend_num");
									}
								}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
			if (world instanceof ServerLevel _level) {
				// HANAMI is the last ally spawned for technique 18.
				Entity entityToSpawn = JujutsucraftModEntities.HANAMI.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
					entityToSpawn.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128359_("OWNER_UUID", (entity.m_20149_()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1,
								(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)
										? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_()
										: 0),
								false, false));
					entityToSpawn.getPersistentData().m_128347_("friend_num", (new Object() {
						public double getValue() {
							CompoundTag _tag = new CompoundTag();
							entity.m_20240_(_tag);
							return _tag.m_128469_("ForgeData").m_128459_("friend_num");
						}
					}.getValue()));
					{
						CompoundTag _tag = new CompoundTag();
						entityToSpawn.m_20240_(_tag);
						_tag.m_128469_("ForgeData").m_128347_("friend_num", (new Object() {
							public double getValue() {
								CompoundTag _tag = new CompoundTag();
								entity.m_20240_(_tag);
								return _tag.m_128469_("ForgeData").m_128459_("friend_num");
							}
						}.getValue()));
						entityToSpawn.m_20258_(_tag);
					}
					if (entityToSpawn instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
					// The final step refills HANAMI to its new maximum once the base value of 600
					// has been set.
					if (entityToSpawn instanceof LivingEntity _livingEntity7 && _livingEntity7.m_21204_().m_22171_(Attributes.f_22276_)) {
						_livingEntity7.m_21051_(Attributes.f_22276_).m_22100_(600);
						_livingEntity7.m_21153_(_livingEntity7.m_21233_());
					}
				}
			}
		}
	}
}

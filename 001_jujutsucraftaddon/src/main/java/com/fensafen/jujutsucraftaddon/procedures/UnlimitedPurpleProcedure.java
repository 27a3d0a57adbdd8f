/*
 * Casts a purple attack for the caster. It plays two sounds, lifts the caster 25 blocks and runs
 * two summon commands that place a blue entity 25 blocks to one side and a red entity 25 blocks to
 * the other. Both entities are tagged with the caster's UUID and a random NameRanged value kept
 * per caster. A queued task later finds that red and blue near the cast point, summons a
 * jujutsucraft:purple between them and discards them. The caster then gets capability and
 * persistent-data penalties, and a caster that is not a GojoSatoruEntity also has its health set
 * to 40 and gets three 1200-tick effects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.BlueEntityEntity;
import com.fensafen.jujutsucraftaddon.entity.RedEntityEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class UnlimitedPurpleProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// NameRanged is created once per entity as a random double and reused on later casts, so
		// the summons and the purple all carry the same value; a stored 0 counts as unset and is
		// replaced.
		if (entity.getPersistentData().m_128459_("NameRanged") == 0) {
			entity.getPersistentData().m_128347_("NameRanged", Math.random());
		}
		double rangedGuid = entity.getPersistentData().m_128459_("NameRanged");
		// ownerUuid is captured once here and used both in the command NBT and in the owner
		// filters of the delayed task.
		String ownerUuid = entity.m_20149_();
		// Each sound is played through the level's broadcast call on the server side and as a
		// local sound on the client.
		if (world instanceof Level _level) {
			if (!_level.m_5776_()) {
				_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
						ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:aka2")),
						SoundSource.NEUTRAL, 1, 1);
			} else {
				_level.m_7785_(x, y, z,
						ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:aka2")),
						SoundSource.NEUTRAL, 1, 1, false);
			}
		}
		if (world instanceof Level _level) {
			if (!_level.m_5776_()) {
				_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
						ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:satorugojo")),
						SoundSource.NEUTRAL, 1, 1);
			} else {
				_level.m_7785_(x, y, z,
						ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:satorugojo")),
						SoundSource.NEUTRAL, 1, 1, false);
			}
		}
		// The caster is moved 25 above the given point; the ServerPlayer branch also updates the
		// player's connection with the same position and rotation.
		entity.m_6021_(x, y + 25, z);
		if (entity instanceof ServerPlayer _serverPlayer)
			_serverPlayer.f_8906_.m_9774_(x, (y + 25), z, entity.m_146908_(), entity.m_146909_());
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 600, (int) (5), (false), (false)));
		// summon blue on one side and red on the other, unless this owner's ones are already nearby
		if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
			// The unless-entity guard looks within 50 blocks for an entity whose ForgeData has
			// blue 1, this owner and this NameRanged, so repeated casts do not stack blues; the
			// command runs at permission level 4 from the caster's current position, and ~-25 ~2 ~
			// offsets the summon from there.
			entity.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(), entity.m_9236_() instanceof ServerLevel ? (ServerLevel) entity.m_9236_() : null, 4, (entity.m_7755_().getString()), entity.m_5446_(), entity.m_9236_().m_7654_(), entity),
					"execute as @s at @s unless entity @e[nbt={ForgeData:{blue:1d,OWNER_UUID:" + ownerUuid + ",NameRanged_ranged:" + rangedGuid + "}},distance=..50] run summon jujutsucraftaddon:blue_entity ~-25 ~2 ~ {ForgeData:{blue:1.0d,OWNER_UUID:" + ownerUuid + ",NameRanged_ranged:" + rangedGuid + "}}");
		}
		if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
			// Same pattern for red at +25 on x, so with the caster at x=100 the blue lands near
			// x=75 and the red near x=125.
			entity.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(), entity.m_9236_() instanceof ServerLevel ? (ServerLevel) entity.m_9236_() : null, 4, (entity.m_7755_().getString()), entity.m_5446_(), entity.m_9236_().m_7654_(), entity),
					"execute as @s at @s unless entity @e[nbt={ForgeData:{red:2d,OWNER_UUID:" + ownerUuid + ",NameRanged_ranged:" + rangedGuid + "}},distance=..50] run summon jujutsucraftaddon:red_entity ~25 ~2 ~ {ForgeData:{red:2.0d,OWNER_UUID:" + ownerUuid + ",NameRanged_ranged:" + rangedGuid + "}}");
		}
		if (world instanceof ServerLevel _serverLevel) {
			// later, merge the nearest red and blue into a purple unless one already exists
			JujutsucraftaddonMod.queueServerWork(80, () -> {
				// The task runs later, so it stops if the level no longer has a server.
				if (_serverLevel.m_7654_() == null) {
					return;
				}
				Vec3 center = new Vec3(x, y, z);
				// An existing jujutsucraft:purple within 150 of the cast point stops the merge, so
				// a second pending task adds no second purple; it must match this owner, or any
				// owner when ownerUuid is empty.
				List<Entity> purpleList = _serverLevel.m_6443_(Entity.class, new AABB(center, center).m_82400_(150), e -> {
					ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
					if (key != null && key.toString().equals("jujutsucraft:purple")) {
						if (ownerUuid.isEmpty()) {
							return true;
						}
						return ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"));
					}
					return false;
				});
				if (!purpleList.isEmpty()) {
					return;
				}
				// The nearest red and the nearest blue by squared distance to the cast point are
				// picked with the same owner filter; either may be null.
				RedEntityEntity redEntity = _serverLevel.m_6443_(RedEntityEntity.class, new AABB(center, center).m_82400_(150),
						e -> ownerUuid.isEmpty() || ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))).stream()
						.sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).findFirst().orElse(null);
				BlueEntityEntity blueEntity = _serverLevel.m_6443_(BlueEntityEntity.class, new AABB(center, center).m_82400_(150),
						e -> ownerUuid.isEmpty() || ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))).stream()
						.sorted(Comparator.comparingDouble(e -> e.m_20238_(center))).findFirst().orElse(null);
				double spawnX = x;
				double spawnY = y + 1;
				double spawnZ = z;
				// With both found, the purple spawns at their midpoint, for example red at x=125
				// and blue at x=75 give x=100; with only one found, at that one; with neither, one
				// block above the cast point.
				if (redEntity != null && blueEntity != null) {
					spawnX = (redEntity.m_20185_() + blueEntity.m_20185_()) / 2;
					spawnY = (redEntity.m_20186_() + blueEntity.m_20186_()) / 2;
					spawnZ = (redEntity.m_20189_() + blueEntity.m_20189_()) / 2;
				} else if (redEntity != null) {
					spawnX = redEntity.m_20185_();
					spawnY = redEntity.m_20186_();
					spawnZ = redEntity.m_20189_();
				} else if (blueEntity != null) {
					spawnX = blueEntity.m_20185_();
					spawnY = blueEntity.m_20186_();
					spawnZ = blueEntity.m_20189_();
				}
				// The game-rule integer is written into cnt6 with a .0d suffix, so a rule value of
				// 30 becomes cnt6:30.0d.
				int jjkuPurpleRange = _serverLevel.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_PURPLE_RANGE);
				String purpleCmd = "summon jujutsucraft:purple ~ ~ ~ {ForgeData:{BlockDamage:0.0d,BlockRange:0.0d,COOLDOWN_TICKS:10.0d,Damage:378000d,DomainAttack:0b,"
						+ "ExtinctionBlock:0b,attack:0b,NameRanged_ranged:" + rangedGuid + ",cnt1:0.0d,cnt3:0.0d,cnt6:" + jjkuPurpleRange + ".0d,"
						+ "OWNER_UUID:" + ownerUuid + ",cnt_brokenBrain:0.0d,Full:1.0d,Name_Ranged:0.821,cnt_target:0.0d,effect:0.0d,"
						+ "effectConfirm:0.0d,explode:1b,ignore:0b,knockback:0.0d,noEffect:0b,noParticle:0b,projectile_type:0.0d,skill:215.0d,"
						+ "swing:0b},Attributes:[{Name:\"minecraft:generic.max_health\",Base:20000.0d}],ActiveEffects:[{Id:5,Amplifier:20,Duration:-1,ShowParticles:false}]}";
				Vec3 spawnPos = new Vec3(spawnX, spawnY, spawnZ);
				// The command source sits at spawnPos so that ~ ~ ~ resolves there; it has no
				// entity and its output is suppressed.
				_serverLevel.m_7654_().m_129892_().m_230957_(
						new CommandSourceStack(CommandSource.f_80164_, spawnPos, Vec2.f_82462_, _serverLevel, 4, "", Component.m_237113_(""), _serverLevel.m_7654_(), null)
								.m_81324_(),
						purpleCmd);
				// Red and blue are discarded only after the purple command has run, and only on
				// the server side.
				if (redEntity != null && !redEntity.m_9236_().m_5776_()) {
					redEntity.m_146870_();
				}
				if (blueEntity != null && !blueEntity.m_9236_().m_5776_()) {
					blueEntity.m_146870_();
				}
			});
		}
		// The two capability updates are each synced separately; entities without the capability
		// skip both.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.OutputLevel = 1;
			capability.syncPlayerVariables(entity);
		});
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.BrainDamage = 4;
			capability.syncPlayerVariables(entity);
		});
		entity.getPersistentData().m_128347_("brokenBrain", 2);
		// GojoSatoruEntity casters skip the health and effect penalties below.
		if (!(entity instanceof GojoSatoruEntity)) {
			if (entity instanceof LivingEntity _entity)
				_entity.m_21153_(40);
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 1200, 1, (false), (false)));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get(), 1200, 1, (false), (false)));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 1200, 1, (false), (false)));
		}
	}
}

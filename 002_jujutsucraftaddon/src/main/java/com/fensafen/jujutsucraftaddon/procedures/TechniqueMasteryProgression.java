/*
 * Grants the World Slash unlock. Four nested checks must pass: the base mod's
 * PlayerCurseTechnique2 equals 1.0, Clans contains "Sukuna", BodyItem count is at least 19 with
 * TechniqueMastery at least 500, and the World Slash advancement is not yet done. When all pass,
 * it adds two effects on the server side and sets health to the m_21233_ value. It also writes SH,
 * OutputLevel and WorldSlash into the addon capability, syncing after each write, and sets two
 * ForgeData keys through an entity NBT round trip. It runs a command that gives the
 * cursed_technique effect and, for server players, awards every remaining advancement criterion.
 * That award makes the advancement check stop later calls for that player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementSafety;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Unlocks World Slash once the technique, Sukuna clan, body item count and
 * technique mastery requirements are met and the advancement is not yet done:
 * - Grants effects, heals to full and sets the World Slash variables
 * - Awards the World Slash advancement
 */
public class TechniqueMasteryProgression {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// When the capability is absent, orElse supplies a freshly built default object, so the
		// check reads default values instead of failing.
		if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 1.0) {
			if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.contains("Sukuna")) {
				// Both limits are inclusive: 19 body items with 500 mastery passes, but 18 items
				// fails whatever the mastery.
				if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null).orElse(new JujutsucraftModVariables.PlayerVariables())).BodyItem.m_41613_() >= 19 && (entity
						.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).TechniqueMastery >= 500) {
					// For a ServerPlayer the advancement is awarded at the end, so this guard
					// makes the grant happen once per player.
					if (!AdvancementSafety.isDone(entity, ("jujutsucraftaddon:world_slash_advancement"))) {
						// Both effects run 1000 ticks, at amplifiers 4 and 3, and only when not on
						// the client side.
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftaddonModMobEffects.WORLD_SLASH_EFFECT.get(), 1000, 4, false, false));
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftaddonModMobEffects.BINDING_VOW.get(), 1000, 3, false, false));
						if (entity instanceof LivingEntity _entity)
							_entity.m_21153_(entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1F);
						{
							double _setval = 4;
							// Each field write is wrapped in ifPresent and syncs on its own, so
							// three separate syncs go out; with no capability, nothing is written.
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.SH = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							double _setval = 5;
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.OutputLevel = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							boolean _setval = (boolean) (true);
							entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.WorldSlash = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						{
							// The flag is set by saving the whole entity to a tag, editing the
							// ForgeData compound and loading the tag back into the entity.
							CompoundTag dataIndex = new CompoundTag();
							entity.m_20240_(dataIndex);
							dataIndex.m_128469_("ForgeData").m_128379_("PRESS_Z", (true));
							entity.m_20258_(dataIndex);
						}
						{
							Entity _ent = entity;
							// Runs only on the server side with a non-null server. The source uses
							// permission level 4 and this entity as executor, so @s in the command
							// resolves to this entity.
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
								_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
										_ent.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent.m_9236_() : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent),
										("execute as @s run effect give @s jujutsucraft:cursed_technique"));
						}
						{
							// Repeats the full save and load round trip to store skill as 105,
							// reading a fresh tag so the earlier PRESS_Z write is included.
							CompoundTag dataIndex = new CompoundTag();
							entity.m_20240_(dataIndex);
							dataIndex.m_128469_("ForgeData").m_128347_("skill", 105);
							entity.m_20258_(dataIndex);
						}
						if (entity instanceof ServerPlayer _player) {
							// The advancement is looked up by the same id that the earlier guard
							// checks.
							Advancement _adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:world_slash_advancement"));
							AdvancementProgress _ap = _player.m_8960_().m_135996_(_adv);
							if (!_ap.m_8193_()) {
								// Awards each criterion still remaining, which completes the
								// advancement.
								for (String criteria : _ap.m_8219_())
									_player.m_8960_().m_135988_(_adv, criteria);
							}
						}
					}
				}
			}
		}
	}
}

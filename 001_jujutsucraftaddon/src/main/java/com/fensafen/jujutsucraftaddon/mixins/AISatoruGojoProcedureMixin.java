/*
 * Replaces the body of the school-days Gojo AI procedure, accepting either Gojo entity type: a
 * head injection cancels the call and runs this code instead. Each call keeps the entity standing
 * on liquid and runs a dying countdown that ends in an awakened revival. It also keeps long buffs
 * topped up and can point a Gojo at a nearby Sukuna. With a living target, at most one decision
 * per eleven calls picks a technique, first by fixed scripted triggers and then by random rolls,
 * and stores it as the persistent "skill" value with a cooldown effect. State passes between calls
 * only through persistent data keys and synced entity data flags.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.compat.ProcedureCompat;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.procedures.UnlimitedPurpleProcedure;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveProcedure;
import net.mcreator.jujutsucraft.procedures.AIDomainLogicProcedure;
import net.mcreator.jujutsucraft.procedures.AIGojoSchoolDaysProcedure;
import net.mcreator.jujutsucraft.procedures.AnimationResetProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.LogicCooldownCombatProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.WhenPlayerActiveTickInfinityProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIGojoSchoolDaysProcedure.class, priority = -10000)
public abstract class AISatoruGojoProcedureMixin {

	/**
	 * remap is off because the target method belongs to the mod's procedure class, not to the
	 * game.
	 */
	@Inject(at = @At("HEAD"), method = "execute", remap = false, cancellable = true)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// The original procedure is skipped entirely and replaced by the code below
		ci.cancel();
		// A null entity returns after the cancel, so nothing at all runs for it.
		if (entity == null)
			return;
		// isActive1 and isActive2 are the scripted triggers (low health or far target, and a
		// target's expiring domain), isDomain means a domain may open now, and isPurpleBusy marks
		// a purple sequence that started or is blocked, which suppresses the melee fallback.
		boolean isAdult = false;
		boolean isMelee = false;
		boolean isDomain = false;
		boolean isActive1 = false;
		boolean isActive2 = false;
		boolean isTargetSukuna = false;
		boolean isPurpleBusy = false;
		Entity Sukuna = null;
		// number is the chosen technique id, where 0 means none, and _second is its cooldown in
		// ticks; _num1 counts random rolls and _next marks the melee fallback.
		double number = 0;
		double _second = 0;
		double _num1 = 0;
		double _health = 0;
		double _distance = 0;
		boolean _next = false;
		// The whole AI is skipped while the entity is not alive or carries the addon's
		// BINDING_VOW_COOLDOWN effect.
		if (entity.m_6084_() && (entity instanceof LivingEntity _livEnt ? !_livEnt.m_21023_(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get()) : false)) {
			// noMoves holds for an adult Gojo under SOKA_MONA; school-days Gojo is exempt. It
			// still forces entry into technique selection below, but it skips the general active
			// procedure and the skill write-out.
			boolean noMoves = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get()) : false) && !(entity instanceof GojoSatoruSchoolDaysEntity);
			{
				// Liquid walking: if the block one below the feet is a LiquidBlock, the entity is
				// not in water and not moving upward, vertical speed is zeroed, it is marked on
				// ground and its y is set to _bp's y plus one.
				BlockPos _bp = entity.m_20183_().m_7495_();
				if ((world.m_8055_(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_() - 1, entity.m_20189_())).m_60734_() instanceof LiquidBlock) && entity.m_20069_() == false && entity.m_20184_().m_7098_() <= 0) {
					entity.m_20256_(entity.m_20184_().m_82542_(1, 0, 1));
					entity.m_6853_(true);
					entity.m_6034_(entity.m_20185_(), _bp.m_123342_() + 1, entity.m_20189_());
				}
			}
			// Dying phase of school-days Gojo: each call clears cnt_target, applies a 20-tick
			// f_19597_ at amplifier 99 and plays the death animation, then ends with the return
			// below, so no other AI runs while dying.
			if ((entity instanceof GojoSatoruSchoolDaysEntity) && (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_dying))) : false)) {
				entity.getPersistentData().m_128347_("cnt_target", 0);
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 99, false, false));
				if (!(entity instanceof GojoSatoruSchoolDaysEntity ? ((GojoSatoruSchoolDaysEntity) entity).animationprocedure : "").equals("death") && entity instanceof GojoSatoruSchoolDaysEntity) {
					((GojoSatoruSchoolDaysEntity) entity).setAnimation("death");
				}
				// cnt_dying grows by one per call, so the revival block first runs on the call
				// where it reaches 201.
				entity.getPersistentData().m_128347_("cnt_dying", (entity.getPersistentData().m_128459_("cnt_dying") + 1));
				if (entity.getPersistentData().m_128459_("cnt_dying") > 200) {
					// Revival turns DATA_dying off and DATA_awaking on, which later unlocks the
					// awakened buffs and the full technique set.
					if (entity instanceof GojoSatoruSchoolDaysEntity) {
						((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135381_(GojoSatoruSchoolDaysEntity.DATA_awaking, (boolean) (true));
					}
					if (entity instanceof GojoSatoruSchoolDaysEntity) {
						((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135381_(GojoSatoruSchoolDaysEntity.DATA_dying, (boolean) (false));
					}
					// Invulnerability is lifted by a data merge command run as the entity at
					// permission level 4, only on the server side and only when a server instance
					// exists.
					if (!entity.m_9236_().m_5776_() && entity.m_9236_() instanceof ServerLevel _level) {
						MinecraftServer _server = entity.m_20194_();
						if (_server != null)
							_server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(), _level, 4, entity.m_7755_().getString(), entity.m_5446_(), _server, entity), "data merge entity @s {Invulnerable:0b}");
					}
					// Removing f_19600_ matters because the buff block below adds it only when it
					// is missing. After revival it therefore comes back at the awakened amplifier
					// 26 rather than 20.
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(MobEffects.f_19600_);
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
					// Health is set to max health.
					if (entity instanceof LivingEntity _entity)
						_entity.m_21153_((float) (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1));
					// Animation, counters, flags and the selected skill are reset so the fight
					// resumes from a clean decision state.
					AnimationResetProcedure.execute(entity);
					entity.getPersistentData().m_128347_("cnt_x", 0);
					ResetCounterProcedure.execute(entity);
					entity.getPersistentData().m_128379_("GojoNoUseInfinity", false);
					entity.getPersistentData().m_128379_("flag1", false);
					entity.getPersistentData().m_128379_("flag2", false);
					entity.getPersistentData().m_128347_("cnt_target", 0);
					entity.getPersistentData().m_128347_("skill", 0);
					entity.getPersistentData().m_128347_("cnt6", 0);
					// Effects carried from the earlier fight, from both mods and vanilla, are
					// stripped along with the cooldown effects removed above.
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftaddonModMobEffects.MURASAKI_EFFECT.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(MobEffects.f_19620_);
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
					if (entity instanceof LivingEntity _entity)
						_entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
				}
				// Returns on every dying call, including the revival call, so normal AI resumes on
				// the next call.
				return;
			}
			if (!noMoves) {
				AIActiveProcedure.execute(world, x, y, z, entity);
			}
			// The infinity flag is forced on each call before the per-tick infinity procedure
			// runs.
			entity.getPersistentData().m_128379_("infinity", true);
			WhenPlayerActiveTickInfinityProcedure.execute(entity);
			// GojoNoUseInfinity handling keyed on cnt_target: above 50 the flag clears, from over
			// 3 up to 50 a 20-tick f_19597_ at amplifier 9 applies, and at 3 or less a Gojo
			// without a living target looks for Sukuna.
			if (entity.getPersistentData().m_128471_("GojoNoUseInfinity")) {
				if (entity.getPersistentData().m_128459_("cnt_target") > 50) {
					entity.getPersistentData().m_128379_("GojoNoUseInfinity", false);
				} else if (entity.getPersistentData().m_128459_("cnt_target") > 3) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
				} else {
					final Vec3 _center = new Vec3(x, y, z);
					// The search box is the call point inflated by 48 blocks in every direction.
					List<SukunaFushiguroEntity> _entfound = world.m_6443_(SukunaFushiguroEntity.class, new AABB(_center, _center).m_82400_(96 / 2d), e -> true);
					if (!((entity instanceof Mob _entity ? _entity.m_5448_() : null) instanceof LivingEntity) && !_entfound.isEmpty()) {
						// The nearest Sukuna by squared distance to the call coordinates becomes
						// the target; squared distance sorts in the same order as real distance.
						Sukuna = _entfound.stream().sorted(new Object() {
							Comparator<Entity> compareDistOf(double _x, double _y, double _z) {
								return Comparator.comparingDouble(_entcnd -> _entcnd.m_20275_(_x, _y, _z));
							}
						}.compareDistOf(x, y, z)).findFirst().orElse(null);
						if (entity instanceof Mob _entity && Sukuna instanceof LivingEntity _ent)
							_entity.m_6710_(_ent);
					}
				}
			}
			// isAdult gates domains, the direct purple sequence, the higher f_19600_ amplifier and
			// the melee fallback.
			isAdult = entity instanceof GojoSatoruEntity;
			isTargetSukuna = (entity instanceof Mob _entity ? _entity.m_5448_() : null) instanceof SukunaFushiguroEntity;
			// Long buffs use 2147483647 ticks and are added only when absent, so live instances
			// are never replaced. Awakened school-days Gojo gets f_19600_ and f_19591_ at
			// amplifier 26; others get f_19600_ at 29 when adult or 20 otherwise.
			if (!((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19600_) : false))) {
				if ((entity instanceof GojoSatoruSchoolDaysEntity)
						&& (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking))) : false)) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2147483647, 26, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 2147483647, 26, false, false));
				} else {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2147483647, isAdult ? 29 : 20, false, false));
				}
			}
			// f_19606_ at amplifier 3 and SIX_EYES at amplifier 4 are topped up the same way.
			if (!(entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19606_) : false)) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2147483647, 3, false, false));
			}
			if (!(entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()) : false)) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), 2147483647, 4, false, false));
			}
			// A ghost adult Gojo (DATA_ghost) is kept under f_19613_ for 60 ticks and is killed by
			// command once it carries UNSTABLE.
			if ((entity instanceof GojoSatoruEntity)
					&& (entity instanceof GojoSatoruEntity ? ((Boolean) (((GojoSatoruEntity) entity).m_20088_().m_135370_(GojoSatoruEntity.DATA_ghost))) : false)) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false));
				if ((entity instanceof LivingEntity _livingEntity8 && _livingEntity8.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) && !entity.m_9236_().m_5776_() && entity.m_9236_() instanceof ServerLevel _level) {
					MinecraftServer _server = entity.m_20194_();
					if (_server != null)
						_server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(), entity.m_20155_(), _level, 4, entity.m_7755_().getString(), entity.m_5446_(), _server, entity), "kill @s");
				}
			}
			// Combat branch: runs only while the mob has a living target; the else branch resets
			// state when there is none.
			if ((entity instanceof Mob _entity ? _entity.m_5448_() : null) instanceof LivingEntity) {
				// Retargeting Sukuna needs cnt_target above 150 with Sukuna as the current target.
				if (entity.getPersistentData().m_128459_("cnt_target") > 150 && isTargetSukuna) {
					// Make Sukuna target Gojo if it has no target of its own
					if (!(((entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) instanceof Mob _targetMob ? _targetMob.m_5448_() : null) instanceof LivingEntity)) {
						if (entity instanceof Mob _self) {
							Entity _ent = (entity instanceof Mob _entityM ? _entityM.m_5448_() : null);
							if (_ent instanceof Mob _mob)
								_mob.m_6710_(_self);
						}
					}
				}
				// isMelee is true when the target's main-hand item is INVERTED_SPEAR_OF_HEAVEN or
				// BLACK_ROPE. It lowers the roll threshold from 0.5 to 0.3, which raises the
				// chance of picking a technique from 50% to 70%.
				isMelee = ((entity instanceof Mob _mobEnt ? (Entity) _mobEnt.m_5448_() : null) instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()
						|| ((entity instanceof Mob _mobEnt ? (Entity) _mobEnt.m_5448_() : null) instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == JujutsucraftModItems.BLACK_ROPE.get();
				// A domain counts only for adult Gojo and only when LogicConfilmDomainProcedure
				// agrees.
				isDomain = LogicConfilmDomainProcedure.execute(world, x, y, z, entity) && isAdult;
				// cnt_x counts calls with a target. A decision runs once it exceeds 10 while skill
				// is 0, and the count then restarts. For example, counts 1 to 10 pass and the 11th
				// call decides.
				entity.getPersistentData().m_128347_("cnt_x", (entity.getPersistentData().m_128459_("cnt_x") + 1));
				if (entity.getPersistentData().m_128459_("cnt_x") > 10 && entity.getPersistentData().m_128459_("skill") == 0) {
					entity.getPersistentData().m_128347_("cnt_x", 0);
					// With Sukuna targeted and infinity in use, a Gojo wearing the decisive-battle
					// chestplate has its head cleared and switches to the Toji chestplate and
					// leggings. Players use armor indices 3, 2 and 1 for head, chest and legs;
					// other entities use equipment slots.
					if (!entity.getPersistentData().m_128471_("GojoNoUseInfinity") && isTargetSukuna) {
						if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41720_() == JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()) {
							if (entity instanceof Player _player) {
								_player.m_150109_().f_35975_.set(3, ItemStack.f_41583_);
								_player.m_150109_().m_6596_();
							} else if (entity instanceof LivingEntity _ent)
								_ent.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
							if (entity instanceof Player _player) {
								_player.m_150109_().f_35975_.set(2, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_CHESTPLATE.get()));
								_player.m_150109_().m_6596_();
							} else if (entity instanceof LivingEntity _ent)
								_ent.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_CHESTPLATE.get()));
							if (entity instanceof Player _player) {
								_player.m_150109_().f_35975_.set(1, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS.get()));
								_player.m_150109_().m_6596_();
							} else if (entity instanceof LivingEntity _ent)
								_ent.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS.get()));
						}
					}
					// _health is current over max health; for example, 30 of 100 gives 0.3, which
					// the 0.3 and 0.5 thresholds below compare against.
					_distance = ProcedureCompat.getDistance(world, entity);
					_health = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) / (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);
					// isActive1 applies only to adult or awakened Gojo. It holds when infinity is
					// off and the distance exceeds 32, or when flag1 is unset, health is under 0.3
					// and the entity is not adult or is within 32. The low-health case also
					// applies f_19612_ for 20 ticks.
					if (!(entity instanceof GojoSatoruSchoolDaysEntity)
							|| (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking))) : false)) {
						isActive1 = entity.getPersistentData().m_128471_("GojoNoUseInfinity") && _distance > 32;
						if (!entity.getPersistentData().m_128471_("flag1") && _health < 0.3 && (!isAdult || _distance < 32)) {
							if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
								_entity.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 20, 0, false, false));
							isActive1 = true;
						}
					}
					// isActive2 answers a target's domain. It needs no own domain chance, adult or
					// awakened Gojo within 24, the target holding DOMAIN_EXPANSION while this
					// entity does not, and 600 or fewer ticks left on the target's effect.
					if (!(isDomain)
							&& (!(entity instanceof GojoSatoruSchoolDaysEntity)
									|| (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking))) : false))
							&& _distance < 24) {
						if (((entity instanceof Mob _mobEnt ? (Entity) _mobEnt.m_5448_() : null) instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) : false)
								&& !((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) : false))) {
							MobEffectInstance _effDE = (entity instanceof Mob _mobEnt ? (Entity) _mobEnt.m_5448_() : null) instanceof LivingEntity _livEnt
									? _livEnt.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
									: null;
							if ((_effDE != null ? _effDE.m_19557_() : 0) <= 600) {
								isActive2 = true;
							}
						}
					}
					// By precedence this reads (LogicStart and (roll or eligible trigger)) or
					// isDomain or noMoves, so domain and noMoves states enter selection even when
					// LogicStartProcedure returns false.
					if (LogicStartProcedure.execute(entity) && (Math.random() > (isMelee ? 0.3 : 0.5) || ((isActive1 || isActive2)
							&& (!(entity instanceof GojoSatoruSchoolDaysEntity)
									|| (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)))
											: false))))
							|| (isDomain || noMoves)) {
						// Branches are tried in order: domain (20, 20 ticks), then one-time flag2
						// reaction, one-time flag1 purple, domain counter, isActive1, and finally
						// random rolls.
						if (isDomain) {
							number = 20;
							_second = 20;
						} else if (!(entity.getPersistentData().m_128471_("flag2"))
								&& ((entity instanceof GojoSatoruSchoolDaysEntity ? (entity instanceof GojoSatoruSchoolDaysEntity
										? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking))).booleanValue()
										: false) : _health < 0.5 && _distance < 16))) {
							{
								// flag2 needs awaking for school-days Gojo, or under 0.5 health
								// within 16 for adult. Once set, it blocks this branch until the
								// no-target branch sees health at 0.5 or more.
								entity.getPersistentData().m_128379_("flag2", true);
							}
							number = 7;
							_second = 250;
						} else if (!(entity.getPersistentData().m_128471_("flag1"))
								&& ((entity instanceof GojoSatoruSchoolDaysEntity ? entity instanceof GojoSatoruSchoolDaysEntity
										? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking))).booleanValue() && _health < 0.5 : false
										: _health < 0.3 && _distance < 40))) {
							// flag1 needs awakened school-days Gojo under 0.5 health, or adult
							// under 0.3 within 40. An adult already under f_19591_ is only marked
							// busy and flag1 stays unset, so it retries on a later decision.
							if ((entity instanceof GojoSatoruEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19591_) : false)) {
								isPurpleBusy = true;
							} else {
								{
									entity.getPersistentData().m_128379_("flag1", true);
								}
								// An adult without f_19591_ fires UnlimitedPurpleProcedure
								// directly, with the murasaki2 animation and a 240-tick WORLD_GOJO
								// effect, and leaves number at 0. School-days Gojo instead takes
								// technique 15 with 500 ticks.
								if (entity instanceof GojoSatoruEntity _gojo && !_gojo.m_21023_(MobEffects.f_19591_)) {
									isPurpleBusy = true;
									if (!_gojo.animationprocedure.equals("murasaki2")) {
										_gojo.setAnimation("murasaki2");
									}
									if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
										_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.WORLD_GOJO.get(), 240, 1, false, false));
									UnlimitedPurpleProcedure.execute(world, x, y, z, entity);
								} else {
									number = 15;
									_second = 500;
								}
							}
						} else if (isActive2
								&& (!(entity instanceof GojoSatoruSchoolDaysEntity)
										|| (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)))
												: false))) {
							// The domain counter reuses technique 7 with a 250-tick cooldown.
							number = 7;
							_second = 250;
						} else if (isActive1
								&& !(entity instanceof GojoSatoruSchoolDaysEntity
										&& !(entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)))
												: false))) {
							{
								// Clearing GojoNoUseInfinity stops the cnt_target rules at the top
								// from applying on later calls.
								entity.getPersistentData().m_128379_("GojoNoUseInfinity", false);
							}
							number = 15;
							_second = 500;
						} else {
							// Roll random techniques until one is usable, giving up after 96 tries
							_num1 = 0;
							// Each roll is Math.round(4 + r*16), an integer from 4 to 20; for
							// example, r = 0.2 gives 7.2, which rounds to 7. Only 6, 7, 15 and 20
							// can end the loop, other values roll again, and the 97th pass sets
							// number to 0.
							for (int index0 = 0; index0 < 128; index0++) {
								_num1 = _num1 + 1;
								if (_num1 > 96) {
									number = 0;
									break;
								}
								number = Math.round(4 + Math.random() * (20 - 4));
								// Non-awakened school-days Gojo never accepts 7 or 15; those rolls
								// just repeat.
								if (((entity instanceof GojoSatoruSchoolDaysEntity)
										&& !(entity instanceof GojoSatoruSchoolDaysEntity
												&& (entity instanceof GojoSatoruSchoolDaysEntity ? ((Boolean) (((GojoSatoruSchoolDaysEntity) entity).m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)))
														: false))
										&& (number == 7 || number == 15)) == false) {
									// 6 (100 ticks) is taken when NEUTRALIZATION is absent or at
									// amplifier 0.
									if (number == 6) {
										_second = 100;
										if (((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
												? (entity instanceof LivingEntity _entity ? _entity.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get()) : null).m_19564_() : 0) <= 0) {
											break;
										}
									} else if (number == 7) {
										// 7 (250 ticks) also needs a roll at or below 0.5, a
										// distance of 16 or less, that NEUTRALIZATION test and no
										// own DOMAIN_EXPANSION.
										_second = 250;
										if ((Math.random() > 0.5) == false && (_distance > 16) == false) {
											if ((((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
													? (entity instanceof LivingEntity _entity ? _entity.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get()) : null).m_19564_()
													: 0) <= 0)
													&& !((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) : false))) {
												break;
											}
										}
									} else if (number == 15) {
										// 15 (500 ticks) needs a non-Sukuna target at 8 or more, a
										// roll at or below 0.1, no NEUTRALIZATION amplifier and no
										// own domain.
										_second = 500;
										if ((isTargetSukuna) == false && (_distance < 8) == false) {
											if ((((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
													? (entity instanceof LivingEntity _entity ? _entity.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get()) : null).m_19564_()
													: 0) <= 0)
													&& ((Math.random() > 0.1) == false)
													&& !((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) : false))) {
												break;
											}
										}
									} else if (number == 20) {
										// 20 (20 ticks) is adult-only, when AIDomainLogicProcedure
										// returns false and either the target lacks SUKUNA_EFFECT
										// or a domain is confirmed.
										_second = 20;
										if ((isAdult) && !(AIDomainLogicProcedure.execute(world, x, y, z, entity))) {
											if (!((entity instanceof Mob _mobEnt ? (Entity) _mobEnt.m_5448_() : null) instanceof LivingEntity _livEnt
													&& _livEnt.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()))
													|| LogicConfilmDomainProcedure.execute(world, x, y, z, entity)) {
												break;
											}
										}
									}
								}
							}
						}
					}
					// With noMoves, nothing is written here even if a technique was picked.
					if (!(noMoves)) {
						// Close-range melee fallback when no technique was chosen
						_next = false;
						// Melee fallback: an adult Gojo with no technique and no purple in
						// progress takes technique 4 half the time. It also needs no combat
						// cooldown and a distance under 12, and it gets a 25-tick cooldown.
						if (!(isPurpleBusy) && !(entity instanceof GojoSatoruSchoolDaysEntity) && number == 0 && LogicCooldownCombatProcedure.execute(entity) == false && _distance < 12 && Math.random() < 0.5) {
							number = 4;
							_second = 25;
							_next = true;
						}
						// The choice is stored as skill = 200 + number, for example 207, which
						// blocks new decisions until skill returns to 0. The cooldown lasts
						// _second ticks and is COOLDOWN_TIME_COMBAT only for the melee fallback.
						if (number > 0) {
							ResetCounterProcedure.execute(entity);
							entity.getPersistentData().m_128347_("skill", Math.round(200 + number));
							if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
								_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 2147483647, 0, false, false));
							if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
								_entity.m_7292_(new MobEffectInstance(_next ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get() : JujutsucraftModMobEffects.COOLDOWN_TIME.get(), (int) _second, 0, false, false));
						} else {
							// With nothing chosen, ProcedureCompat.calculateAttack handles this
							// decision instead.
							ProcedureCompat.calculateAttack(world, entity);
						}
					}
					// Choosing technique 20 clears the head slot, even when noMoves held.
					if (number == 20) {
						if (entity instanceof Player _player) {
							_player.m_150109_().f_35975_.set(3, ItemStack.f_41583_);
							_player.m_150109_().m_6596_();
						} else if (entity instanceof LivingEntity _ent)
							_ent.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
					}
				}
			} else {
				// No-target branch: cnt_x restarts, and flag2 or flag1 clears once health is back
				// to at least 0.5 or 0.3, re-arming those one-time reactions.
				entity.getPersistentData().m_128347_("cnt_x", 0);
				_health = (entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) / (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);
				{
					if (_health >= 0.5) {
						entity.getPersistentData().m_128379_("flag2", false);
					}
				}
				{
					if (_health >= 0.3) {
						entity.getPersistentData().m_128379_("flag1", false);
					}
				}
			}
		}
	}
}

/*
 * Runs a stamped black-flash punch for players and mobs on top of the base mod's strong-attack
 * skill 2101, and tracks each cast until it ends. execute and castFromMob start a cast, record a
 * PunchState in ACTIVE keyed by UUID, and stamp the caster's persistent data with a cast id and
 * start tick; isStampedAttack compares that stamp with the recorded state. runNativeStrong wraps
 * each strong-attack tick in a thread-local marker, so hurtJjcMelee and the black-flash hooks act
 * only on the stamped caster's own strike. It, the player tick and the lifecycle events call
 * cleanup once the stamp stops matching.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackStrongProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicCooldownCombatProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiBlackFlashProcedure {
	/**
	 * SLOT is the technique-selection number this ability uses; execute requires it to be selected
	 * and puts the selection back on it after the native start.
	 */
	public static final int SLOT = 35; public static final String ABILITY_ID = "yuji_black_flash";
	/**
	 * Tunables read through value are this prefix plus a suffix, e.g.
	 * module_yuji.black_flash.debug_log.
	 */
	private static final String PREFIX = "module_yuji.black_flash.";
	/**
	 * This key and the next hold the cast's random id and start game tick in persistent data;
	 * isStampedAttack requires both to match the PunchState in ACTIVE.
	 */
	private static final String CAST_KEY = "jjku_yuji_black_flash_native_cast";
	private static final String STARTED_KEY = "jjku_yuji_black_flash_native_started";
	/**
	 * One PunchState per caster UUID, present from a successful start until cleanup, the only
	 * place that removes entries.
	 */
	private static final Map<UUID, PunchState> ACTIVE = new HashMap();
	/**
	 * Per-thread stack of hits being applied by hurtJjcMelee, linked through HitContext.previous;
	 * isHandlingHit walks it so a nested hurt is not treated as another stamped strike.
	 */
	private static final ThreadLocal<HitContext> CURRENT = new ThreadLocal();
	/**
	 * Caster whose AttackStrongProcedure tick is running inside runNativeStrong on this thread;
	 * isNativeStrike requires the attacker to be this exact entity.
	 */
	private static final ThreadLocal<Entity> NATIVE_STRONG = new ThreadLocal();
	/**
	 * Player whose native start is running inside execute; nativeStartEffectDuration reads it.
	 */
	private static final ThreadLocal<ServerPlayer> NATIVE_START = new ThreadLocal();
	private ModuleYujiBlackFlashProcedure(){}
	private static AbilityRegistry.Ability ability(){ return AbilityRegistry.find(ABILITY_ID); }
	public static boolean hasAbilityDefinition(){ return ability() != null; }
	/**
	 * Falls back when the stored value is NaN or infinite, otherwise clamps; e.g. debug_log stored
	 * as 3.0 becomes 1.0.
	 */
	private static double value(String key,double fallback,double min,double max){ double value=GameChangeManager.getValue(PREFIX+key,fallback); return Double.isFinite(value)?Mth.m_14008_(value,min,max):fallback; }
	/**
	 * Registry base CE cost times the configured multiplier, floored at zero; no registry entry
	 * gives 0.
	 */
	public static double configuredCeCost(){ AbilityRegistry.Ability ability=ability(); return ability==null?0.0:Math.max(0.0f,ability.vanillaCECost()*GameChangeManager.getCECostMult(ABILITY_ID)); }
	public static int configuredPunchTicks(){ return 18; }
	/**
	 * Example: a base cooldown of 100 ticks with a 1.5 multiplier rounds to 150; no registry entry
	 * gives 0.
	 */
	public static int configuredCooldownTicks(){ AbilityRegistry.Ability ability=AbilityRegistry.find(ABILITY_ID); return ability==null?0:Math.round(ability.vanillaCooldownTicks()*GameChangeManager.getCooldownMult(ABILITY_ID)); }
	/**
	 * A null caster, or any caster LogicStartProcedure refuses, is reported as cooling down.
	 */
	public static boolean isOnCooldown(ServerPlayer caster){ return caster==null||!LogicStartProcedure.execute(caster); }
	/**
	 * Logging stays on unless debug_log is configured below 0.5.
	 */
	private static void log(String message,Object...args){ if(value("debug_log",1.0,0.0,1.0)>=0.5) JujutsucraftaddonMod.LOGGER.info("[BlackFlash] "+message,args); }
	/**
	 * Labels a failed LogicStartProcedure call by checking conditions in a fixed order and
	 * returning the first that holds; it does not call LogicStartProcedure, and returns
	 * logic-start-false when none match.
	 */
	private static String logicStartReason(ServerPlayer caster){
		JujutsucraftModVariables.PlayerVariables vars=caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,null).orElse(null);
		if(caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return "CURSED_TECHNIQUE";
		if(vars==null) return "missing-capability";
		if(vars.PlayerCurseTechnique==0.0) return "no-primary-technique";
		// The combat cooldown only counts while the caster is in physical-attack mode.
		if(vars.PhysicalAttack&&caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) return "COOLDOWN_TIME_COMBAT";
		if(caster.m_21023_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get())) return "FALLING_BLOSSOM_EMOTION";
		if(caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) return "DOMAIN_AMPLIFICATION";
		if(caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) return "COOLDOWN_TIME";
		if(caster.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) return "UNSTABLE";
		if(caster.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) return "SIMPLE_DOMAIN";
		return "logic-start-false";
	}
	/**
	 * Formats an effect as amplifier and remaining ticks, or none when it is absent or the entity
	 * is not living.
	 */
	private static String effectState(Entity caster,MobEffect effect){ MobEffectInstance instance=caster instanceof LivingEntity living?living.m_21124_(effect):null; return instance==null?"none":"amp:"+instance.m_19564_()+",ticks:"+instance.m_19557_(); }
	/**
	 * Always returns false, so rejection paths can return its result directly; the long log line
	 * is built only when debug logging is on.
	 */
	public static boolean startRejected(Entity caster,String stage,String reason){
		if(value("debug_log",1.0,0.0,1.0)<0.5) return false;
		// Read null-tolerantly because execute calls this with a null caster.
		JujutsucraftModVariables.PlayerVariables vars=caster==null?null:caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,null).orElse(null);
		log("start-rejected stage={} reason={} caster={} skill={} select={} physical={} name={} ce={} cost={} technique={} combat={} ceCooldown={} unstable={} simpleDomain={} blossom={} amplification={}",stage,reason,caster==null?"null":caster.m_20148_(),caster==null?0.0:caster.getPersistentData().m_128459_("skill"),vars==null?null:vars.PlayerSelectCurseTechnique,vars==null?null:vars.PhysicalAttack,vars==null?null:vars.PlayerSelectCurseTechniqueName,vars==null?null:vars.PlayerCursePower,configuredCeCost(),effectState(caster,JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),effectState(caster,JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()),effectState(caster,JujutsucraftModMobEffects.COOLDOWN_TIME.get()),effectState(caster,JujutsucraftModMobEffects.UNSTABLE.get()),effectState(caster,JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()),effectState(caster,JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get()),effectState(caster,JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()));
		return false;
	}
	/**
	 * Returns true only after the base mod accepted skill 2101 and the state was recorded; every
	 * other exit returns false through startRejected, and exceptions are logged then rethrown.
	 */
	public static boolean execute(ServerPlayer caster){
		if(caster==null) return startRejected(null,"execute","missing-caster");
		if(caster.m_9236_().m_5776_()) return startRejected(caster,"execute","client-side");
		if(!caster.m_6084_()||caster.m_213877_()) return startRejected(caster,"execute","invalid-caster");
		if(caster.m_5833_()) return startRejected(caster,"execute","spectator");
		if(!ModuleYujiAbilitySystem.isModuleYujiActive(caster)) return startRejected(caster,"execute","inactive-technique");
		if(!hasAbilityDefinition()) return startRejected(caster,"execute","missing-ability");
		// A leftover entry whose stamp no longer matches, e.g. after the skill ended, is dropped
		// first, so only a still-running cast blocks a new start.
		if(ACTIVE.containsKey(caster.m_20148_())&&!isStampedAttack(caster)) cleanup(caster,"invalid-before-start");
		if(ACTIVE.containsKey(caster.m_20148_())) return startRejected(caster,"execute","active-cast");
		JujutsucraftModVariables.PlayerVariables vars=caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,null).orElse(null);
		// The cost is computed here but spent only after the native start succeeds.
		double cost=configuredCeCost(); if(vars==null) return startRejected(caster,"execute","missing-capability");
		if(vars.PlayerSelectCurseTechnique!=SLOT) return startRejected(caster,"execute","wrong-slot");
		if(!Double.isFinite(cost)||!Double.isFinite(vars.PlayerCursePower)) return startRejected(caster,"execute","invalid-ce");
		// Creative-mode players skip both this check and the spend below.
		if(!caster.m_7500_()&&vars.PlayerCursePower<cost) return startRejected(caster,"execute","insufficient-ce");
		if(caster.m_21205_().m_41782_()&&caster.m_21205_().m_41783_().m_128471_("used_item")) return startRejected(caster,"execute","used-item");
		// The outer value is kept so a nested start restores it in finally.
		long now=caster.m_9236_().m_46467_(); ServerPlayer previousStart=NATIVE_START.get(); NATIVE_START.set(caster);
		// Temporarily select slot 1 so the base mod's start logic runs skill 2101; the slot is restored in finally.
		try{
			// The key-change procedure must leave the selection at 1.0; if it moved, the start is
			// refused before anything is spent.
			vars.PlayerSelectCurseTechnique=1.0; vars.noChangeTechnique=true; KeyChangeTechniqueOnKeyPressedProcedure.execute(caster.m_9236_(),caster.m_20185_(),caster.m_20186_(),caster.m_20189_(),caster); if(vars.PlayerSelectCurseTechnique!=1.0) return startRejected(caster,"native-start","selection-changed");
			// logicStartReason is used only to describe the refusal.
			if(!LogicStartProcedure.execute(caster)) return startRejected(caster,"native-start",logicStartReason(caster));
			// PRESS_Z is set before StartCursedTechniqueProcedure; the start counts only if that
			// left skill at 2101 and applied CURSED_TECHNIQUE.
			caster.getPersistentData().m_128379_("PRESS_Z",true); StartCursedTechniqueProcedure.execute(caster.m_9236_(),caster.m_20185_(),caster.m_20186_(),caster.m_20189_(),caster); if(caster.getPersistentData().m_128459_("skill")!=2101.0) return startRejected(caster,"native-start","skill-not-2101"); if(!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return startRejected(caster,"native-start","missing-CURSED_TECHNIQUE");
			// The cast id and start tick written here are what isStampedAttack compares later; CE
			// is spent last, so every earlier refusal costs nothing.
			caster.getPersistentData().m_128347_("COOLDOWN_TICKS",configuredCooldownTicks()); PunchState state=new PunchState(caster,now,caster.m_9236_().m_46472_()); ACTIVE.put(caster.m_20148_(),state); caster.getPersistentData().m_128362_(CAST_KEY,state.castId); caster.getPersistentData().m_128356_(STARTED_KEY,now); if(!caster.m_7500_()) JJKURCEMath.safeSpendJJC(caster,cost); log("native-start caster={} cast={} skill=2101 ce={} cooldown={}",caster.m_20148_(),state.castId,cost,configuredCooldownTicks()); return true;
		}catch(RuntimeException|Error error){ startRejected(caster,"native-start","exception-"+error.getClass().getSimpleName()); throw error; } finally{
			// Runs on success, refusal and exception alike: restores the thread-local, returns the
			// selection to SLOT through the key-change procedure and syncs the variables.
			if(previousStart==null) NATIVE_START.remove(); else NATIVE_START.set(previousStart); vars.PlayerSelectCurseTechnique=SLOT; vars.noChangeTechnique=true; KeyChangeTechniqueOnKeyPressedProcedure.execute(caster.m_9236_(),caster.m_20185_(),caster.m_20186_(),caster.m_20189_(),caster); vars.syncPlayerVariables(caster);
		}
	}
	/**
	 * Starts a mob cast without the base start procedures: it faces the target, sets skill 2101
	 * and both effects itself, then records and stamps state like execute. It refuses for a dead
	 * or already-casting caster, or when LogicCooldownCombatProcedure returns true.
	 */
	public static boolean castFromMob(Mob caster,LivingEntity target){
		if(caster!=null&&target!=null&&!caster.m_9236_().m_5776_()&&caster.m_6084_()&&hasAbilityDefinition()&&!LogicCooldownCombatProcedure.execute(caster)&&!ACTIVE.containsKey(caster.m_20148_())){
			caster.m_7618_(EntityAnchorArgument.Anchor.EYES,target.m_20191_().m_82399_());
			caster.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
			ResetCounterProcedure.execute(caster);
			// CURSED_TECHNIQUE lasts Integer.MAX_VALUE ticks; the combat cooldown is at least 1
			// tick, so a configured 0 still applies it. Mobs spend no CE.
			CompoundTag data=caster.getPersistentData(); data.m_128347_("skill",2101.0); data.m_128347_("cnt6",5.0); caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),Integer.MAX_VALUE,0,false,false)); caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),Math.max(1,configuredCooldownTicks()),0,false,false)); long now=caster.m_9236_().m_46467_(); PunchState state=new PunchState(caster,now,caster.m_9236_().m_46472_()); ACTIVE.put(caster.m_20148_(),state); data.m_128362_(CAST_KEY,state.castId); data.m_128356_(STARTED_KEY,now); log("mob-start caster={} cast={}",caster.m_20148_(),state.castId); return true;
		}
		return false;
	}

	/**
	 * Mob counterpart of onPlayerTick: ends the cast once the stamp stops matching.
	 */
	public static void tickFromMob(LivingEntity caster){ if(ACTIVE.containsKey(caster.m_20148_())&&!isStampedAttack(caster)) cleanup(caster,"native-end"); }
	public static boolean isCasting(LivingEntity caster){ return ACTIVE.containsKey(caster.m_20148_()); }
	public static void cancel(LivingEntity caster){ cleanup(caster,"removed"); }
	// While a native start is running, finite effect durations are replaced by the configured cooldown.
	public static int nativeStartEffectDuration(int duration){ ServerPlayer caster=NATIVE_START.get(); return caster!=null&&duration!=Integer.MAX_VALUE?configuredCooldownTicks():duration; }
	/**
	 * An original true always passes through; otherwise it becomes a black flash only during the
	 * stamped strike with the caster's attack flag set.
	 */
	public static boolean nativeBlackFlashDecision(boolean original,Entity attacker){ return original||(isNativeStrike(attacker)&&attacker.getPersistentData().m_128471_("attack")); }
	/**
	 * Only players are cleaned up here; a mob's state is left to tickFromMob, runNativeStrong or
	 * the events.
	 */
	public static void onNativeAttackReplaced(Entity caster){ if(caster instanceof ServerPlayer player) cleanup(player,"native-replaced"); }
	/**
	 * Valid only for a living server-side caster that is alive, present, not a spectator, still on
	 * the module if a player, in its start dimension, at or after the start tick, and still
	 * carrying the same cast id, start tick, skill 2101 and CURSED_TECHNIQUE.
	 */
	public static boolean isStampedAttack(Entity attacker){
		if(!(attacker instanceof LivingEntity caster)||caster.m_9236_().m_5776_()) return false;
		PunchState state=ACTIVE.get(caster.m_20148_()); CompoundTag data=caster.getPersistentData();
		return state!=null&&caster.m_6084_()&&!caster.m_213877_()&&!caster.m_5833_()&&(!(caster instanceof Player player)||ModuleYujiAbilitySystem.isModuleYujiActive(player))&&state.dimension.equals(caster.m_9236_().m_46472_())&&caster.m_9236_().m_46467_()>=state.startedAt&&data.m_128403_(CAST_KEY)&&data.m_128342_(CAST_KEY).equals(state.castId)&&data.m_128454_(STARTED_KEY)==state.startedAt&&data.m_128459_("skill")==2101.0&&caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}
	public static void runNativeStrong(LevelAccessor world,double x,double y,double z,Entity caster){
		// Saves the outer value for nested calls. The first tick is logged when cnt1 is 0; on a
		// throw the failure is reported, the cast cleaned up and the error rethrown.
		Entity previous=NATIVE_STRONG.get(); NATIVE_STRONG.set(caster);
		try{ if(isStampedAttack(caster)&&caster.getPersistentData().m_128459_("cnt1")==0.0) log("native-tick caster={} skill={} pressed={}",caster.m_20148_(),caster.getPersistentData().m_128459_("skill"),caster.getPersistentData().m_128471_("PRESS_Z")); AttackStrongProcedure.execute(world,x,y,z,caster);
		}catch(RuntimeException|Error error){ reportTickFailure(caster,error); if(caster instanceof ServerPlayer player) cleanup(player,"native-error"); else if(caster instanceof LivingEntity living&&ACTIVE.containsKey(living.m_20148_())) cleanup(living,"native-error"); throw error;
		}finally{
			// After each tick, a player or mob whose stamp stopped matching is cleaned up; this is
			// how a finished punch ends its cast.
			if(previous==null)NATIVE_STRONG.remove(); else NATIVE_STRONG.set(previous);
			if(caster instanceof ServerPlayer player&&!isStampedAttack(caster)) cleanup(player,"native-end");
			else if(!(caster instanceof Player)&&caster instanceof LivingEntity living&&ACTIVE.containsKey(living.m_20148_())&&!isStampedAttack(living)) cleanup(living,"native-end");
		}
	}
	/**
	 * Logs a tick exception only for a player on the module who is casting or has SLOT selected.
	 */
	public static void reportTickFailure(Entity caster,Throwable error){
		if(caster instanceof ServerPlayer player&&ModuleYujiAbilitySystem.isModuleYujiActive(player)&&(ACTIVE.containsKey(player.m_20148_())||player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,null).map(v->v.PlayerSelectCurseTechnique==SLOT).orElse(false))) startRejected(caster,"tick","exception-"+error.getClass().getSimpleName());
	}
	/**
	 * True only for the caster of the tick running in runNativeStrong, with a valid stamp, and not
	 * while one of its own hits is already being applied.
	 */
	public static boolean isNativeStrike(Entity attacker){ return NATIVE_STRONG.get()==attacker&&isStampedAttack(attacker)&&!isHandlingHit(attacker); }
	/**
	 * Example: start 3 and end 6 accept ages 3 through 6, and nothing once attempted is true.
	 */
	public static boolean inHitWindow(long age,int start,int end,boolean attempted){ return !attempted&&age>=start&&age<=end; }
	/**
	 * Accepts targets within range and within 30 degrees of facing, i.e. cosine at least about
	 * 0.866; any non-finite input fails.
	 */
	public static boolean inMeleeCone(double distance,double cosine,double range){ return Double.isFinite(distance)&&Double.isFinite(cosine)&&Double.isFinite(range)&&distance>=0.0&&distance<=range&&cosine>=Math.cos(Math.toRadians(30.0)); }
	/**
	 * Takes the larger of damage and attack stat, times a multiplier clamped to 1.2..2.5 and a
	 * non-negative ability multiplier: damage 10, atk 12, multiplier 3, ability 1 gives 30.
	 * Non-positive or non-finite input gives 0; overflow caps at Float.MAX_VALUE.
	 */
	public static float scaledMeleeDamage(float damage,double effectiveAtk,double multiplier,double abilityMultiplier){ if(!Float.isFinite(damage)||damage<=0f)return 0f; if(!Double.isFinite(effectiveAtk)||!Double.isFinite(multiplier)||!Double.isFinite(abilityMultiplier))return 0f; double scaled=Math.max(damage,Math.max(0.0,effectiveAtk))*Mth.m_14008_(multiplier,1.2,2.5)*Math.max(0.0,abilityMultiplier); return Double.isFinite(scaled)?(float)Math.min(scaled,Float.MAX_VALUE):0f; }
	/**
	 * Max health times a fraction capped at 0.7, minus spent, never below 0: 20 health, fraction
	 * 1.0, spent 4 gives 10.
	 */
	public static float remainingPlayerBudget(float maxHealth,double fraction,float spent){ if(!Float.isFinite(maxHealth)||!Double.isFinite(fraction)||!Float.isFinite(spent))return 0f; return (float)Math.max(0.0,maxHealth*Mth.m_14008_(fraction,0.0,0.7)-Math.max(0f,spent)); }
	public static boolean isHandlingHit(Entity attacker){ for(HitContext context=CURRENT.get();context!=null;context=context.previous) if(context.caster==attacker) return true; return false; }
	/**
	 * For a stamped strike, marks the punch attempted, snapshots the quest total and pushes a
	 * HitContext so hurts raised inside are not seen as new strikes; it confirms only if a living
	 * target's health dropped. Other attackers get the plain hurt call.
	 */
	public static boolean hurtJjcMelee(Entity target,DamageSource source,float damage,Entity attacker){ if(!isNativeStrike(attacker)) return target.m_6469_(source,damage); LivingEntity caster=(LivingEntity)attacker; PunchState state=ACTIVE.get(caster.m_20148_()); state.attempted=true; state.questCountBeforeHit=questBlackFlashCount(caster); float before=target instanceof LivingEntity living?living.m_21223_():0f; HitContext previous=CURRENT.get(); CURRENT.set(new HitContext(caster,previous)); try{ boolean accepted=target.m_6469_(source,damage); state.confirmed|=target instanceof LivingEntity living&&living.m_21223_()<before; log("stamped-hit caster={} cast={} damage={} confirmed={}",caster.m_20148_(),state.castId,damage,state.confirmed); return accepted; }finally{if(previous==null)CURRENT.remove(); else CURRENT.set(previous);} }
	/**
	 * The addon's black-flash total, 0 without the capability.
	 */
	private static double questBlackFlashCount(LivingEntity caster){ return caster.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,null).map(v->v.YujiBlackFlashTotal).orElse(0.0); }
	/**
	 * Advances the quest only if the total is unchanged since the hit began, so a black flash
	 * already counted is not counted twice.
	 */
	public static void onNativeBlackFlashConfirmed(Entity attacker){ if(!isNativeStrike(attacker)) return; PunchState state=ACTIVE.get(attacker.m_20148_()); log("native-confirmed caster={} cast={}",attacker.m_20148_(),state.castId); if(attacker instanceof ServerPlayer caster){ if(questBlackFlashCount(caster)==state.questCountBeforeHit) YujiQuestSystem.onYujiBlackFlash(caster.m_9236_(),caster); } }
	public static boolean hurtMelee(Entity target,DamageSource source,float damage,boolean nativeBlackFlash,float probeHealthLost){ return target.m_6469_(source,damage); }
	/**
	 * At the end of each server player tick, a cast whose stamp stopped matching ends; a nonzero
	 * skill then is logged first, naming whether the stamp or the effect was lost.
	 */
	@SubscribeEvent public static void onPlayerTick(TickEvent.PlayerTickEvent event){ if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer caster))return; if(ACTIVE.containsKey(caster.m_20148_())&&!isStampedAttack(caster)) { if(caster.getPersistentData().m_128459_("skill")!=0.0) startRejected(caster,"tick",caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())?"invalid-cast-stamp":"missing-CURSED_TECHNIQUE"); cleanup(caster,"native-end"); } }
	/**
	 * Clears the stamp keys even when no state exists; a cast with no confirmed hit is logged as a
	 * miss before the cleanup line.
	 */
	private static void cleanup(LivingEntity caster,String reason){ PunchState state=ACTIVE.remove(caster.m_20148_()); caster.getPersistentData().m_128473_(CAST_KEY); caster.getPersistentData().m_128473_(STARTED_KEY); if(state==null) return; if(!state.confirmed) log("miss caster={} cast={} contactAttempted={} reason={}",caster.m_20148_(),state.castId,state.attempted,reason); log("cleanup caster={} cast={} reason={}",caster.m_20148_(),state.castId,reason); }
	/**
	 * Deaths are handled on the server side only.
	 */
	@SubscribeEvent public static void onDeath(LivingDeathEvent event){ if(!event.getEntity().m_9236_().m_5776_()) cleanup(event.getEntity(),"death"); }
	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event){ cleanup(event.getEntity(),"logout"); }
	@SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event){ cleanup(event.getEntity(),"dimension"); }
	/**
	 * Cleans up the pre-respawn player object, whose UUID holds the cast.
	 */
	@SubscribeEvent public static void onClone(PlayerEvent.Clone event){ cleanup(event.getOriginal(),"clone"); }
	/**
	 * States are copied to an array first because cleanup removes from ACTIVE during the loop;
	 * then this thread's thread-locals are cleared.
	 */
	@SubscribeEvent public static void onServerStopped(ServerStoppedEvent event){ for(PunchState state:ACTIVE.values().toArray(PunchState[]::new)) cleanup(state.caster,"server-stop"); CURRENT.remove(); NATIVE_STRONG.remove(); NATIVE_START.remove(); }
	private record HitContext(LivingEntity caster,HitContext previous){}
	/**
	 * A fresh random castId, plus start tick and dimension from the start; attempted, confirmed
	 * and the quest snapshot are updated by hurtJjcMelee.
	 */
	private static final class PunchState { final LivingEntity caster; final UUID castId=UUID.randomUUID(); final long startedAt; final ResourceKey<Level> dimension; boolean attempted; boolean confirmed; double questCountBeforeHit; PunchState(LivingEntity caster,long startedAt,ResourceKey<Level> dimension){this.caster=caster;this.startedAt=startedAt;this.dimension=dimension;} }
	public static void clearNativeProbe() { }
	public static boolean probeNativeBlackFlash(Entity target, DamageSource source, float damage, Entity attacker) { return target.m_6469_(source, damage); }
}

/*
 * Runs one Planks Steve entity's attack state machine. start checks a requested action against the
 * target, the start logic and cursed energy. tick then drives the action through charge and
 * release, or through a fixed-length swing, until finish or cancel sets it back to idle. While
 * idle, tick regenerates energy and, when asked, choose picks an action from distance and line of
 * sight. Ranged actions hold carrier entities in carriers, and formation keeps these following the
 * owner until they are fired.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodBarrageEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class PlanksSteveCombat {
    private final PlanksSteveEntity owner;
    /**
     * Index 0 is the single carrier for shooting, slam and follow; barrage fills the list in
     * firing order.
     */
    private final List<WoodShootingEntity> carriers=new ArrayList<>();
    private String action="idle";
    /**
     * age counts active ticks, releaseAge counts ticks since release, and nextBarrage indexes the
     * next barrage log to fire.
     */
    private int age,releaseAge,nextBarrage,barrageInterval=12;
    private boolean releasing,rightNext=true,followNext=true;
    /**
     * energy stays NaN until first written, and energy() reads NaN as a full tank.
     */
    private double charge,energy=Double.NaN;
    public PlanksSteveCombat(PlanksSteveEntity o){owner=o;}
    public String action(){return action;}
    public int age(){return age;}
    public boolean active(){return !action.equals("idle");}
    /**
     * Once idle, the combat owns no carrier.
     */
    public boolean owns(WoodShootingEntity carrier){return active()&&carriers.contains(carrier);}
    public double energy(){return Double.isNaN(energy)?tuning("ce_capacity"):energy;}
    public void energy(double value){energy=Math.max(0,Math.min(tuning("ce_capacity"),value));}
    private static double tuning(String key){return WoodTechnique.value("planks_steve."+key);}
    private boolean physical(){return action.equals("attack_right")||action.equals("attack_left")||action.equals("heavy_slam");}
    private String ability(){return switch(action){case "shooting"->"wood_shooting";case "barrage"->"wood_shooting_barrage";case "slam"->"wood_slam";case "follow"->"wood_follow";case "heavy_slam"->"planks_steve_heavy";default->"planks_steve_melee";};}
    /**
     * An enemy must be a living, present, non-spectator target in the same level. It can't be a
     * creative player, another Planks Steve, a wood shooting carrier or fragment, an ally or a
     * teammate, and the shared attack logic must accept it.
     */
    public boolean enemy(LivingEntity target){return target!=null&&target!=owner&&target.m_6084_()&&!target.m_213877_()&&target.m_9236_()==owner.m_9236_()
        &&!target.m_5833_()&&!(target instanceof Player player&&player.m_7500_())
        &&!(target instanceof PlanksSteveEntity)&&!(target instanceof WoodShootingEntity)&&!(target instanceof WoodFragmentEntity)
        &&!owner.m_7307_(target)&&(owner.m_5647_()==null||!owner.m_5647_().equals(target.m_5647_()))
        &&LogicAttackProcedure.execute(owner.m_9236_(),owner,target);}

    /**
     * Returns false with no state change unless it runs server side on a living, idle owner, for a
     * known action, with a visible enemy target. The physical-candidate flag is set only around
     * the start logic check, and finally resets it even if that check throws. Energy is paid up
     * front at vanilla cost times the configured multiplier; if the owner can't afford it, the
     * action goes back to idle.
     */
    public boolean start(String requested){
        if(owner.m_9236_().f_46443_||!owner.m_6084_()||active())return false;
        if(!List.of("attack_right","attack_left","heavy_slam","shooting","barrage","slam","follow").contains(requested))return false;
        if(!enemy(owner.m_5448_())||!owner.m_21574_().m_148306_(owner.m_5448_()))return false;
        boolean candidate=requested.startsWith("attack_")||requested.equals("heavy_slam");owner.physicalActionCandidate(candidate);boolean allowed;
        try{allowed=LogicStartProcedure.execute(owner);}finally{owner.physicalActionCandidate(false);}if(!allowed)return false;
        action=requested;double cost=AbilityRegistry.find(ability()).vanillaCECost()*GameChangeManager.getCECostMult(ability());if(energy()<cost){action="idle";return false;}energy=energy()-cost;
        // Resets every per-action counter so no earlier action's timing carries over.
        nextBarrage=0;releaseAge=0;age=0;charge=0;releasing=false;barrageInterval=(int)WoodTechnique.value("wood.barrage.interval");owner.barrageInterval(barrageInterval);faceTarget();owner.m_6858_(false);owner.m_21573_().m_26573_();
        // Physical actions only play their clip. Ranged ones play a charge clip and create held
        // carriers, and formation fills in barrage's carriers.
        if(physical()) owner.playClip(action); else { owner.playClip("planks_"+action+"_charge"); switch(action){case "shooting"->carriers.add(WoodShootingEntity.held(owner)); case "barrage"->formation(); case "slam"->carriers.add(WoodSlamEntity.held(owner)); case "follow"->carriers.add(WoodFollowEntity.held(owner)); default->{} } }
        refreshCooldown();return true;
    }

    public void tick(boolean chooseAutonomously){
        // Idle regen adds ce_regen times the global multiplier each tick, capped at capacity;
        // choose is skipped while the hurt clip plays.
        if(!active()){energy=Math.min(tuning("ce_capacity"),energy()+tuning("ce_regen")*GameChangeManager.getCeRegenMult());if(chooseAutonomously&&!owner.animationClip().equals("hurt"))choose();return;}
        if(owner.m_21023_(JujutsucraftModMobEffects.STUN.get())||owner.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())||owner.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())){cancel();return;}
        // A released follow storm keeps running even without a valid target.
        boolean followStorm=action.equals("follow")&&!carriers.isEmpty()&&carriers.get(0).fired();if(!followStorm&&!enemy(owner.m_5448_())){cancel();return;}age++;owner.m_21573_().m_26573_();Vec3 movement=owner.m_20184_();owner.m_20256_(new Vec3(0,movement.f_82480_,0));faceTarget();refreshCooldown();
        // Charging drains 2 energy per tick and cancels once fewer than 2 remain; release starts
        // the tick charge reaches 5.
        if(physical()){physicalTick();return;}if(!releasing){if(energy<2){cancel();return;}energy-=2;charge=WoodShootingMath.charge(charge,AbilityRegistry.find(ability()).vanillaChargeTime(),GameChangeManager.getChargeTimeMult(ability()),false);formation();if(charge>=5){releasing=true;releaseAge=0;owner.playClip("planks_"+action+"_release");}return;}
        // In ticks after release, shooting fires at 8 and ends at 23. Slam fires at 10 toward the
        // target's box centre and ends at 30.
        releaseAge++;formation();switch(action){case "shooting"->{if(releaseAge==8)carriers.get(0).fire(owner,charge);if(releaseAge>=23)finish();} case "slam"->{if(releaseAge==10)((WoodSlamEntity)carriers.get(0)).fire(owner,charge,owner.m_5448_().m_20191_().m_82399_());if(releaseAge>=30)finish();}
            // Barrage fires a log at releaseAge 6 and then every barrageInterval ticks, each log
            // taking an equal share of the damage and fragment budgets. A removed log is skipped
            // but still counted. With an interval of 12, logs leave at 6, 18, 30 and so on, and
            // the action can't end before tick 126.
            case "barrage"->{if(releaseAge>=6&&(releaseAge-6)%barrageInterval==0&&nextBarrage<carriers.size()){WoodBarrageEntity log=(WoodBarrageEntity)carriers.get(nextBarrage++);Vec3 look=owner.m_20154_();Vec3 right=new Vec3(look.f_82481_,0,-look.f_82479_).m_82541_();double total=WoodBarrageMath.budget(AbilityRegistry.find(ability()).vanillaDamage(),charge,WoodTechnique.value("wood.barrage.full_bonus"));if(!log.m_213877_())log.fire(owner,owner.m_5448_().m_20191_().m_82399_(),right,total/carriers.size(),total*WoodTechnique.value("wood.barrage.fragment_fraction")/carriers.size());}if(releaseAge>=6+10*barrageInterval&&nextBarrage==carriers.size())finish();}
            // Follow releases its storm at 8 and switches clip at 21. It ends only once the storm
            // reports it has finished, and the storm is then discarded.
            case "follow"->{WoodFollowEntity storm=(WoodFollowEntity)carriers.get(0);if(releaseAge==8&&!storm.m_213877_())storm.release(owner,charge);if(releaseAge==21)owner.playClip("planks_follow_storm");if(storm.finished()){storm.m_146870_();finish();}} default->cancel(); }
    }

    /**
     * Barrage adds held logs until the count derived from charge is reached, so a longer charge
     * can grow the formation. Every unfired carrier that is still present then keeps following the
     * owner.
     */
    private void formation(){if(action.equals("barrage")){int count=WoodBarrageMath.count(charge,(int)WoodTechnique.value("wood.barrage.count_min"),(int)WoodTechnique.value("wood.barrage.count_max"));while(carriers.size()<count)carriers.add(WoodBarrageEntity.held(owner,carriers.size(),charge));}carriers.forEach(carrier->{if(!carrier.fired()&&!carrier.m_213877_())carrier.follow(owner,charge);});}
    /**
     * When shooting, the aim point is raised to at least eye height so the aim never dips below
     * the eye line; head and body yaw are then set to the look yaw.
     */
    private void faceTarget(){LivingEntity target=owner.m_5448_();if(target==null)return;Vec3 aim=target.m_20191_().m_82399_();if(action.equals("shooting"))aim=new Vec3(aim.f_82479_,Math.max(owner.m_20188_(),aim.f_82480_),aim.f_82481_);owner.m_7618_(EntityAnchorArgument.Anchor.EYES,aim);owner.m_5616_(owner.m_146908_());owner.f_20883_=owner.m_146908_();}
    /**
     * This is reapplied on every active tick, so the cooldown keeps its full length until the
     * action ends; physical actions use the combat cooldown.
     */
    private void refreshCooldown(){MobEffect effect=physical()?JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get():JujutsucraftModMobEffects.COOLDOWN_TIME.get();owner.m_7292_(new MobEffectInstance(effect,WoodCooldown.duration(ability()),0,false,false));}
    /**
     * Damage lands on one contact tick: 9 for a swing, 19 for the heavy slam. The heavy slam hits
     * every visible enemy within a sphere of heavy_radius, since the box query alone covers a
     * cube. A swing hits only the current target within melee_reach. The action ends at age 19, or
     * 33 for the heavy slam.
     */
    private void physicalTick(){boolean heavy=action.equals("heavy_slam");int contact=heavy?19:9;if(age==contact){if(heavy){double radius=tuning("heavy_radius");for(LivingEntity target:owner.m_9236_().m_6443_(LivingEntity.class,owner.m_20191_().m_82400_(radius),this::enemy))if(owner.m_20280_(target)<=radius*radius&&owner.m_21574_().m_148306_(target))strike(target);}else{LivingEntity target=owner.m_5448_();double reach=tuning("melee_reach");if(enemy(target)&&owner.m_20280_(target)<=reach*reach&&owner.m_21574_().m_148306_(target))strike(target);}if(owner.m_9236_() instanceof ServerLevel server)server.m_5594_(null,owner.m_20183_(),heavy?SoundEvents.f_12630_:SoundEvents.f_12316_,SoundSource.HOSTILE,heavy?1.5F:.8F,.65F);}if(age>=(heavy?33:19))finish();}
    /**
     * Knockback is applied only when the damage helper reports a hit, and it pushes the target
     * away from the owner.
     */
    private void strike(LivingEntity target){boolean hit=JJKURDamageHelper.dealDamageObserved(target,owner.m_269291_().m_269333_(owner),AbilityRegistry.find(ability()).vanillaDamage(),owner,ability());if(hit)target.m_147240_(tuning(action.equals("heavy_slam")?"heavy_knockback":"melee_knockback"),owner.m_20185_()-target.m_20185_(),owner.m_20189_()-target.m_20189_());}

    /**
     * Against a visible target within melee reach, there is a 25% chance of a heavy slam,
     * otherwise swings alternate right and left, and that flag flips even when start fails. Beyond
     * reach, range thresholds pick barrage, shooting, or follow alternating with slam, and that
     * flag flips only on success. If nothing starts, it re-paths toward the target every 5 ticks,
     * at speed 1.2 beyond 12 blocks.
     */
    private void choose(){LivingEntity target=owner.m_5448_();if(!enemy(target)){owner.m_21573_().m_26573_();return;}double distance=owner.m_20270_(target);owner.m_6858_(distance>tuning("shooting_min_distance"));if(owner.m_21574_().m_148306_(target)){if(distance<=tuning("melee_reach")){String pick=owner.m_217043_().m_188501_()<.25?"heavy_slam":(rightNext?"attack_right":"attack_left");rightNext=!rightNext;if(start(pick))return;}String pick=distance>=tuning("barrage_min_distance")?"barrage":distance>=tuning("shooting_min_distance")?"shooting":distance<=tuning("follow_max_distance")&&followNext?"follow":"slam";if(start(pick)){if(pick.equals("follow")||pick.equals("slam"))followNext=!followNext;return;}}if(owner.f_19797_%5==0)owner.m_21573_().m_5624_(target,distance>12?1.2:1.0);}
    /**
     * Unlike cancel, this forgets the carriers without removing them.
     */
    private void finish(){carriers.clear();action="idle";owner.playClip("");}
    /**
     * Removes every carrier still present and goes back to idle; the clip is cleared only while
     * the owner is alive.
     */
    public void cancel(){carriers.forEach(carrier->{if(!carrier.m_213877_())carrier.m_146870_();});carriers.clear();action="idle";if(owner.m_6084_())owner.playClip("");}
}

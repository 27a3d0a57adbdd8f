/*
 * Works out which hostile ability entities a caster can shield allies from and prices that
 * protection by threat tier. It also records partial shields as timed markers, kept per level,
 * that scale later damage. cost gives a threat its price; mark stores a marker when the amount
 * paid falls short of that price; reduce, given incoming damage, scans the markers of the victim's
 * level and applies the strongest one that matches. Each mark and reduce call first prunes expired
 * markers, and unmark, clear and stop remove them by pair, by caster or all at once.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBloodShieldProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHomingSwarm;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModuleYujiSwarmProtection {
    private ModuleYujiSwarmProtection(){}
    private static final String PREFIX="module_yuji.homing_swarm.";
    /**
     * Pairs the threat's UUID with the caster's UUID, so several casters can each hold their own
     * marker on the same threat.
     */
    private record Key(UUID threat,UUID caster){}
    /**
     * factor multiplies damage, owner is the threat owner's UUID or null, radius limits which
     * allies are covered, and both expiry fields are absolute game times.
     */
    private record Mark(UUID owner,double factor,double radius,long expires,long ownerExpires){}
    // Pending damage reductions per level, keyed by threat and protecting caster.
    private static final Map<ServerLevel,Map<Key,Mark>> MARKS=new WeakHashMap<>();
    public static double value(String key,double fallback){return GameChangeManager.getValue(PREFIX+key,fallback);}
    /**
     * An entity type with no registered id yields an empty string, so the switches below take
     * their default branch.
     */
    public static String type(Entity e){ResourceLocation id=ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());return id==null?"":id.toString();}
    public static boolean nativeAbility(Entity e){return switch(type(e)){case "jujutsucraft:purple","jujutsucraft:red","jujutsucraft:blue","jujutsucraft:meteor","jujutsucraft:projectile_slash","jujutsucraft:entity_impact_wave"->true;default->false;};}
    public static boolean supported(Entity e){return nativeAbility(e)||ModuleYujiBloodShieldProcedure.isInterceptable(e);}
    /**
     * Tries the projectile owner, then the blood needle's stored owner, then an OWNER_UUID
     * persistent string; an empty or malformed string gives null instead of throwing.
     */
    public static Entity owner(ServerLevel level,Entity e){
        if(e instanceof Projectile p&&p.m_19749_()!=null)return p.m_19749_();
        if(e instanceof ModuleYujiBloodNeedleEntity n&&n.getOwnerId()!=null)return level.m_8791_(n.getOwnerId());
        try{String id=e.getPersistentData().m_128461_("OWNER_UUID");return id.isEmpty()?null:level.m_8791_(UUID.fromString(id));}catch(IllegalArgumentException invalid){return null;}
    }
    /**
     * True only for a present, supported entity that is not the caster's own, not owned by an ally
     * and not itself an ally; an entity whose owner can't be found passes the owner checks.
     */
    public static boolean hostile(LivingEntity caster,Entity e){
        if(e.m_213877_()||!supported(e))return false;
        Entity owner=owner((ServerLevel)caster.m_9236_(),e);
        return owner!=caster&&!(owner instanceof LivingEntity ownerAlly&&ModuleYujiBloodShieldProcedure.isAlly(caster,ownerAlly))
            &&!(e instanceof LivingEntity targetAlly&&ModuleYujiBloodShieldProcedure.isAlly(caster,targetAlly));
    }
    /**
     * Example: a purple whose cnt6 is 12, with the default charge limit of 10, rises from tier 2
     * to 3 and costs the huge default of 120; any configured cost is clamped to 1..1000.
     */
    public static int cost(ServerLevel level,Entity e){
        String type=type(e);int baseTier=switch(type){case "jujutsucraft:purple","jujutsucraft:red","jujutsucraft:blue","jujutsucraft:meteor","jujutsucraft:entity_impact_wave"->2;case "jujutsucraft:bullet_flame_projectile","jujutsucraft:bullet_cannon_projectile","jujutsucraft:projectile_slash"->1;default->-1;};
        // For arrows, damage is the larger of the stored Damage and base damage times speed.
        int tier=baseTier;double damage=e.getPersistentData().m_128459_("Damage");if(e instanceof AbstractArrow arrow)damage=Math.max(damage,arrow.m_36789_()*e.m_20184_().m_82553_());
        // Unknown entity types are classified by size and damage.
        if(tier<0){Entity owner=owner(level,e);if(!e.getPersistentData().m_128441_("Damage")&&!(e instanceof Projectile)&&owner!=null)damage=Math.max(damage,owner.getPersistentData().m_128459_("Damage"));AABB box=e.m_20191_();double diagonal=Math.sqrt(box.m_82362_()*box.m_82362_()+box.m_82376_()*box.m_82376_()+box.m_82385_()*box.m_82385_());
            // Size is the box's 3D diagonal, so a 1×2×2 box measures 3. Damage includes the
            // owner's Damage when the entity is not a projectile and carries none of its own.
            tier=ModuleYujiSwarmMath.protectTier(diagonal,damage,value("protect_medium_size",2),value("protect_large_size",6),value("protect_huge_size",32),value("protect_medium_damage",20),value("protect_large_damage",60),value("protect_huge_damage",160));
        }else{if(damage>=value("protect_huge_damage",160)||(tier==2&&e.getPersistentData().m_128459_("cnt6")>=value("protect_max_charge",10)))tier=3;}
        String key=switch(tier){case 0->"small";case 1->"medium";case 2->"large";default->"huge";};int defaultCost=switch(tier){case 0->3;case 1->12;case 2->60;default->120;};return Math.max(1,Math.min(1000,GameChangeManager.getValueInt(PREFIX+"protect_cost_"+key,defaultCost)));
    }
    /**
     * Records nothing unless 0 < reached < cost. A marker already held for the same pair is
     * replaced only by a smaller factor, so the strongest reduction stays. A threat that isn't a
     * native ability gets ownerExpires equal to now, which turns off the owner fallback in reduce.
     */
    public static void mark(LivingEntity caster,Entity threat,int reached,int cost,double radius){
        if(reached<=0||reached>=cost)return;ServerLevel level=(ServerLevel)caster.m_9236_();prune(level);Map<Key,Mark> marks=MARKS.computeIfAbsent(level,k->new LinkedHashMap<>());Key key=new Key(threat.m_20148_(),caster.m_20148_());
        double factor=ModuleYujiSwarmMath.protectFactor(reached,cost,value("protect_min_reduction",0),value("protect_reduction_curve",1));Mark previous=marks.get(key);if(previous!=null&&factor>=previous.factor)return;
        // Marker life is clamped to 1..400 ticks and the owner window to 0..80 ticks.
        Entity owner=owner(level,threat);long now=level.m_46467_();marks.put(key,new Mark(owner==null?null:owner.m_20148_(),factor,radius,now+Math.max(1,Math.min(400,(int)value("protect_marker_ticks",200))),nativeAbility(threat)?now+Math.max(0,Math.min(80,(int)value("protect_owner_ticks",40))):now));
        ModuleYujiHomingSwarm.log("protect-marker caster={} threat={} reached={} cost={} factor={}",caster.m_20148_(),threat.m_20148_(),reached,cost,factor);
        // Drop the oldest markers once the cap is exceeded.
        while(marks.size()>2048)marks.remove(marks.keySet().iterator().next());
    }
    public static void prune(ServerLevel level){Map<Key,Mark> marks=MARKS.get(level);if(marks!=null)marks.entrySet().removeIf(e->level.m_46467_()>=e.getValue().expires);}
    public static void unmark(LivingEntity caster,Entity threat){Map<Key,Mark> marks=MARKS.get((ServerLevel)caster.m_9236_());if(marks!=null)marks.remove(new Key(threat.m_20148_(),caster.m_20148_()));}
    /**
     * Drops this caster's markers in every level.
     */
    public static void clear(UUID caster){MARKS.values().forEach(marks->marks.keySet().removeIf(k->k.caster.equals(caster)));}
    public static void stop(){MARKS.clear();}
    /**
     * Uses the lowest factor among the markers that apply rather than their product, so matching
     * markers of 0.5 and 0.3 turn 10 damage into 3. A marker applies when its caster is an online,
     * living, non-spectating player within the radius of an allied victim, neither of them stands
     * in a protected region, and the hit's direct or causing entity is the threat or the owner
     * fallback holds.
     */
    public static float reduce(LivingEntity victim,DamageSource source,float amount){
        // Client levels and amounts of zero or less pass through unchanged.
        if(!(victim.m_9236_() instanceof ServerLevel level)||amount<=0)return amount;prune(level);Map<Key,Mark> marks=MARKS.get(level);if(marks==null||marks.isEmpty())return amount;
        Entity direct=source.m_7640_(),attacker=source.m_7639_();double factor=1;
        for(Map.Entry<Key,Mark> entry:marks.entrySet()){Key key=entry.getKey();Mark mark=entry.getValue();Entity casterEntity=level.m_8791_(key.caster);if(!(casterEntity instanceof ServerPlayer caster)||!caster.m_6084_()||caster.m_5833_()||victim.m_20280_(caster)>mark.radius*mark.radius||!ModuleYujiBloodShieldProcedure.isAlly(caster,victim)||ProtectedRegionRegistry.isProtected(level,victim.m_20185_(),victim.m_20186_(),victim.m_20189_())||ProtectedRegionRegistry.isProtected(level,caster.m_20185_(),caster.m_20186_(),caster.m_20189_()))continue;
            boolean exact=(direct!=null&&direct.m_20148_().equals(key.threat))||(attacker!=null&&attacker.m_20148_().equals(key.threat));
            // Shortly after a native ability is marked, the caster is also protected from its owner's direct hits.
            boolean fallback=victim==caster&&level.m_46467_()<mark.ownerExpires&&mark.owner!=null&&attacker!=null&&attacker.m_20148_().equals(mark.owner)&&(direct==null||direct==attacker);
            if(exact||fallback)factor=Math.min(factor,mark.factor);}
        if(factor<1)ModuleYujiHomingSwarm.log("protect-hurt victim={} direct={} attacker={} factor={} before={} after={}",victim.m_20148_(),direct==null?null:direct.m_20148_(),attacker==null?null:attacker.m_20148_(),factor,amount,amount*factor);
        return (float)(amount*factor);
    }
}

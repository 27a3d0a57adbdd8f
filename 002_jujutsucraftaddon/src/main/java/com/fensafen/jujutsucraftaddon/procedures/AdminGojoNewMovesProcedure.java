/*
 * Runs four player moves on the server: a held channel that fires purple bolts, a six-shot red
 * volley, a long kill sweep behind one oversized purple bolt, and a toggled area that kills living
 * entities around the player. Each entry point returns early for a null entity, for the world
 * check or for a caller that is not a ServerPlayer. Three of them refuse to fire while the
 * COOLDOWN_TIME effect is present. Delayed work goes through JujutsucraftaddonMod.queueServerWork,
 * one task per delayed tick, and state between calls lives in the player's persistent data and
 * effects. The meteor rain needs calls in order: onPurplePress sets a flag, tickPurpleRain must be
 * called every tick to fire, and onPurpleRelease or the 400-tick cap ends it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Admin Gojo moves: Purple Meteor Rain, Red Pistol, Nuke and Domain Expansion.
 */
public final class AdminGojoNewMovesProcedure {

    /**
     * Persistent-data flag marking an active Purple Meteor Rain channel. onPurplePress sets it,
     * stopPurpleRain clears it, and tickPurpleRain does nothing while it is false; the companion
     * int key adminGojoPurpleRainTicks is reset to 0 on both start and stop.
     */
    private static final String NBT_PURPLE_RAIN = "adminGojoPurpleRain";
    private static final double DOMAIN_RADIUS = 50.0;

    /**
     * The class exposes only static entry points and is never instantiated.
     */
    private AdminGojoNewMovesProcedure() {
    }

    // Silent, permission-level-4 command source placed at the given position.
    private static CommandSourceStack cmdAt(ServerLevel level, Vec3 pos) {
        // tickPurpleRain and executeNuke use this to run their summon commands from the spawn
        // point itself.
        return new CommandSourceStack(CommandSource.f_80164_, pos, Vec2.f_82462_, level, 4, "",
                Component.m_237113_(""), level.m_7654_(), null).m_81324_();
    }

    // -------- Purple Meteor Rain (press starts accelerating channel; release stops) --------

    public static void onPurplePress(LevelAccessor world, Entity entity) {
        // Guard pattern shared by every entry point: a null entity or a true world check returns
        // at once, and only ServerPlayer callers go further.
        if (entity == null || world.m_5776_())
            return;
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer) entity;
        // A second press while already channeling is ignored, so the tick counter and ramp are not
        // reset mid-channel.
        if (p.getPersistentData().m_128471_(NBT_PURPLE_RAIN))
            return;
        // stopPurpleRain applies COOLDOWN_TIME for 200 ticks, so a new channel can start only once
        // that effect is gone.
        if (p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            p.m_5661_(Component.m_237113_("\u00a7cOn cooldown!"), true);
            return;
        }
        // Starting only sets the flag and zeroes the counter; no bolt fires here, because every
        // volley comes from tickPurpleRain.
        p.getPersistentData().m_128379_(NBT_PURPLE_RAIN, true);
        p.getPersistentData().m_128405_("adminGojoPurpleRainTicks", 0);
        p.m_5661_(Component.m_237113_("\u00a75\u00a7l\u2726 Purple Meteor Rain \u00a7r\u00a77- Release to stop"), true);
        if (world instanceof ServerLevel sl)
            sl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12563_, SoundSource.PLAYERS,
                    2.0F, 1.5F);
    }

    public static void onPurpleRelease(LevelAccessor world, Entity entity) {
        if (entity == null || world.m_5776_())
            return;
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer) entity;
        // Release acts only when a channel is active, so a release without a press applies no
        // cooldown.
        if (p.getPersistentData().m_128471_(NBT_PURPLE_RAIN))
            stopPurpleRain(p);
    }

    // Deprecated alias for onPurplePress.
    @Deprecated
    public static void executePurpleMinigun(LevelAccessor world, Entity entity) {
        // Behaves exactly like onPurplePress, so existing callers still start the channel.
        onPurplePress(world, entity);
    }

    public static void stopPurpleRain(ServerPlayer p) {
        // Clearing the flag is what ends tickPurpleRain's work. The 200- and 100-tick cooldowns
        // are applied here, both on manual release and on the 400-tick cap.
        p.getPersistentData().m_128379_(NBT_PURPLE_RAIN, false);
        p.getPersistentData().m_128405_("adminGojoPurpleRainTicks", 0);
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0, false, false));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100, 0, false, false));
        p.m_5661_(Component.m_237113_("\u00a75\u2726 Purple Meteor Rain \u00a77- Stopped"), true);
    }

    // Per-tick step of the Purple Meteor Rain channel.
    public static void tickPurpleRain(ServerLevel serverLevel, ServerPlayer p) {
        // Returns without touching the counter when no channel is active, so it may be called for
        // every player each tick.
        if (!p.getPersistentData().m_128471_(NBT_PURPLE_RAIN))
            return;
        // The counter is incremented and stored before the cap check, so the 400th call stops the
        // channel and fires nothing.
        int ticks = p.getPersistentData().m_128451_("adminGojoPurpleRainTicks") + 1;
        p.getPersistentData().m_128405_("adminGojoPurpleRainTicks", ticks);
        if (ticks >= 400) {
            stopPurpleRain(p);
            return;
        } // hard cap: 20s

        // Fire rate and bolts per volley ramp up the longer the key is held.
        int interval, count;
        // Example: at tick 50 the chain gives interval 2 and count 1, so one bolt on each even
        // tick. From tick 300 on it gives four bolts every second tick.
        if (ticks < 40) { interval = 4; count = 1; }
        else if (ticks < 100) { interval = 2; count = 1; }
        else if (ticks < 200) { interval = 2; count = 2; }
        else if (ticks < 300) { interval = 2; count = 3; }
        else { interval = 2; count = 4; }
        // Ticks not divisible by the interval skip both the volley and the sound below.
        if (ticks % interval != 0)
            return;

        Vec3 look = p.m_20252_(1.0F).m_82541_();
        double yaw = Math.toRadians(p.m_146908_());
        // (rx, rz) is perpendicular to the yaw, and each bolt's sideways spread sx is applied
        // along it.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw); // player's right (for spread)
        // Worked example at tick 100: f = 0.5, speed = 3.75 and cnt6Val = 3.5. From tick 200 on, f
        // stays at 1, giving speed 4.5 and cnt6Val 6.0.
        double f = Math.min(1.0, ticks / 200.0);          // 0→1 over the first 200 ticks
        double speed = 3.0 + f * 1.5;                     // 3.0 → 4.5 bolt speed
        double cnt6Val = 1.0 + f * 5.0;                   // 1.0 → 6.0 bolt size

        for (int i = 0; i < count; i++) {
            double fwd = 1.5 + p.m_20205_();
            // At f = 0 the spawn scatter spans ±2 blocks sideways and ±1.5 vertically; at f = 1 it
            // spans ±4 and ±3.
            double sx = (Math.random() - 0.5) * 4.0 * (1.0 + f);     // spread widens with f
            double sy = (Math.random() - 0.5) * 3.0 * (1.0 + f);
            // The look vector gets a small random jitter per bolt and is renormalised, so speed
            // alone sets the velocity's magnitude.
            Vec3 dir = new Vec3(
                    look.f_82479_ + (Math.random() - 0.5) * 0.25,
                    look.f_82480_ + (Math.random() - 0.5) * 0.15,
                    look.f_82481_ + (Math.random() - 0.5) * 0.25).m_82541_();

            double y = Math.toRadians(p.m_146908_() + 90.0);
            double pt = Math.toRadians(p.m_146909_());
            // The spawn point lies fwd blocks out along a direction built from yaw + 90° and
            // pitch. It starts at three quarters of m_20206_ above the player's y, and the random
            // spread is added on top.
            double x_pos = p.m_20185_() + (Math.cos(y) * Math.cos(pt)) * fwd + rx * sx;
            double y_pos = p.m_20186_() + p.m_20206_() * 0.75 + (Math.sin(pt) * -1) * fwd + sy;
            double z_pos = p.m_20189_() + (Math.sin(y) * Math.cos(pt)) * fwd + rz * sx;

            // Bolt velocity.
            p.getPersistentData().m_128347_("x_power", dir.f_82479_ * speed);
            p.getPersistentData().m_128347_("y_power", dir.f_82480_ * speed);
            p.getPersistentData().m_128347_("z_power", dir.f_82481_ * speed);

            // Strength amplifier raises the bolt's health.
            int strAmplifier = 0;
            if (p.m_21023_(MobEffects.f_19600_)) {
                MobEffectInstance eff = p.m_21124_(MobEffects.f_19600_);
                strAmplifier = eff != null ? eff.m_19564_() : 0;
            }
            // Example: Strength amplifier 2 gives HP 480, while no effect or a null instance gives
            // 400. The same value goes into both Health and the max_health base in the summon tag.
            long HP = (long) (400 + strAmplifier * 40);

            // Spawn the bolt at the barrel point via /summon.
            String cmd = "summon jujutsucraft:purple " + x_pos + " " + y_pos + " " + z_pos + " {Health:" + HP
                    + "f,Attributes:[{Name:generic.max_health,Base:" + HP + "}],Rotation:[" + p.m_146908_() + "F,"
                    + p.m_146909_() + "F]}";
            // Running the command yields no entity handle, so the new bolt has to be found
            // afterwards by searching around its spawn point.
            serverLevel.m_7654_().m_129892_().m_230957_(cmdAt(serverLevel, new Vec3(x_pos, y_pos, z_pos)), cmd);

            // Find the freshly summoned bolt, make it a ranged shot and scale it.
            Vec3 anchor = new Vec3(x_pos, y_pos, z_pos);
            // Candidates come from a box 1 block around the anchor and are sorted nearest first,
            // so the bolt just summoned wins over older ones passing close by.
            List<Entity> near = serverLevel.m_6443_(Entity.class, new AABB(anchor, anchor).m_82400_(1.0), e -> true)
                    .stream().sorted(Comparator.comparingDouble(e -> e.m_20238_(anchor))).toList();
            for (Entity e : near) {
                // Only the nearest PurpleEntity whose NameRanged_ranged reads 0.0 is set up, and
                // the break limits each summon to at most one configured entity. If none matches,
                // the bolt keeps its summoned state.
                if (e instanceof PurpleEntity && e.getPersistentData().m_128459_("NameRanged_ranged") == 0.0) {
                    // Size, speed and velocity are set after SetRangedAmmo so they are not overwritten.
                    SetRangedAmmoProcedure.execute(p, e);
                    AttributeInstance sizeAttr = ((LivingEntity) e)
                            .m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get());
                    if (sizeAttr != null)
                        sizeAttr.m_22100_(8.0 * (0.5 + cnt6Val * 0.2)); // bolts grow with hold time
                    e.getPersistentData().m_128347_("cnt6", cnt6Val);
                    e.getPersistentData().m_128379_("explode", false);
                    e.getPersistentData().m_128347_("x_power", dir.f_82479_ * speed);
                    e.getPersistentData().m_128347_("y_power", dir.f_82480_ * speed);
                    e.getPersistentData().m_128347_("z_power", dir.f_82481_ * speed);
                    e.getPersistentData().m_128347_("cnt3", 1.0);
                    break;
                }
            }
            serverLevel.m_8767_(ParticleTypes.f_123799_, x_pos, y_pos, z_pos, 6, 0.5, 0.5, 0.5, 0.08);
        }
        // The sound plays on every multiple of 4. Because the interval is 4 or 2, any such tick
        // has already passed the volley check above.
        if (ticks % 4 == 0) {
            serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11705_,
                    SoundSource.PLAYERS, 0.6F, 1.2F + (float) (Math.random() * 0.4));
        }
    }

    // -------- Cursed Technique Reversal: Red Pistol --------

    public static void executeRedPistol(LevelAccessor world, Entity entity) {
        if (entity == null || world.m_5776_())
            return;
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer) entity;
        if (!(world instanceof ServerLevel))
            return;
        ServerLevel serverLevel = (ServerLevel) world;

        // The cooldown is applied at the end of this method, right after queueing. The six delayed
        // shots still fire, while a new press is refused for 120 ticks.
        if (p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            p.m_5661_(Component.m_237113_("\u00a7cOn cooldown!"), true);
            return;
        }

        p.m_5661_(Component.m_237113_("\u00a7c\u00a7l\u2726 Cursed Technique Reversal: Red \u00a7r\u00a77x6"), true);
        serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
                2.0F, 0.8F);

        // Fire 6 Reds, 2 ticks apart, fanned out sideways
        for (int i = 0; i < 6; i++) {
            // Copies the loop index so the lambda can capture it.
            final int idx = i;
            // Shot i runs i × 2 ticks later (0, 2, …, 10). Each task reads the player's current
            // look and position when it runs, so the fan follows the player's aim during the
            // volley.
            JujutsucraftaddonMod.queueServerWork(i * 2, () -> {
                // A shot is skipped if its owner died before its turn.
                if (!p.m_6084_())
                    return;

                Vec3 look = p.m_20154_();
                // The power stored on the player is exactly 3 × look, with no random jitter,
                // unlike the meteor rain.
                p.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0);
                p.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0);
                p.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0);

                double y = Math.toRadians(p.m_146908_() + 90);
                double pt = Math.toRadians(p.m_146909_());
                double bbw = 1.0F + p.m_20205_();
                // The fan is symmetric: idx 0 gives -0.12 and idx 5 gives +0.12. After the ×2
                // below, the shots sit between -0.24 and +0.24 blocks along the sideways vector.
                double spreadAngle = ((idx - 2.5) / 2.5) * 0.12;
                double rx = -Math.cos(Math.toRadians(p.m_146908_()));
                double rz = -Math.sin(Math.toRadians(p.m_146908_()));
                double x_pos = p.m_20185_() + (Math.cos(y) * Math.cos(pt)) * bbw + rx * spreadAngle * 2.0;
                double y_pos = p.m_20186_() + p.m_20206_() * 0.9 + (Math.sin(pt) * -1) * bbw;
                double z_pos = p.m_20189_() + (Math.sin(y) * Math.cos(pt)) * bbw + rz * spreadAngle * 2.0;

                // Strength potion: each amplifier level adds 500 HP.
                int strAmplifier = 0;
                if (p.m_21023_(MobEffects.f_19600_)) {
                    MobEffectInstance eff = p.m_21124_(MobEffects.f_19600_);
                    strAmplifier = eff != null ? eff.m_19564_() : 0;
                }
                // Example: Strength amplifier 1 gives 5500; without the effect each shot gets
                // 5000.
                final double HP = 5000 + strAmplifier * 500;

                // Spawned directly rather than by command, so the entity handle is available at
                // once. A null result skips setup, but the particles and sound below still play.
                Entity entityinstance = JujutsucraftModEntities.RED.get().m_262451_(
                        serverLevel, (CompoundTag) null, null,
                        BlockPos.m_274561_(x_pos, y_pos, z_pos),
                        MobSpawnType.MOB_SUMMONED, false, false);
                if (entityinstance != null) {
                    // Position and every rotation field (current, previous, body and head) are
                    // copied from the player, so the shot starts with the player's facing.
                    entityinstance.m_6034_(x_pos, y_pos, z_pos);
                    entityinstance.m_146922_(p.m_146908_());
                    entityinstance.m_146926_(p.m_146909_());
                    entityinstance.m_5618_(p.m_146908_());
                    entityinstance.m_5616_(p.m_146908_());
                    entityinstance.f_19859_ = p.m_146908_();
                    entityinstance.f_19860_ = p.m_146909_();
                    if (entityinstance instanceof LivingEntity le) {
                        le.f_20884_ = p.m_146908_();
                        le.f_20886_ = p.m_146908_();
                    }
                    // Make it the ranged form
                    SetRangedAmmoProcedure.execute(p, entityinstance);

                    if (entityinstance instanceof LivingEntity le) {
                        // The maximum is raised first so the health set below is not limited by a
                        // lower cap. Without the attribute, only health is set.
                        if (le.m_21204_().m_22171_(Attributes.f_22276_)) {
                            AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
                            if (maxHp != null)
                                maxHp.m_22100_(HP);
                        }
                        le.m_21153_((float) HP);
                        AttributeInstance sizeAttr = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
                        if (sizeAttr != null)
                            sizeAttr.m_22100_(15.0);
                    }

                    entityinstance.getPersistentData().m_128347_("cnt6", 8.0);
                }

                serverLevel.m_8767_(ParticleTypes.f_123745_, x_pos, y_pos, z_pos, 8, 0.3, 0.3, 0.3, 0.04);
                serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11705_,
                        SoundSource.PLAYERS, 0.5F, 0.6F);
            });
        }

        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120, 0, false, false));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60, 0, false, false));
    }

    // -------- 1000% Cursed Technique: Nuke (Hollow Purple mega) --------

    public static void executeNuke(LevelAccessor world, Entity entity) {
        if (entity == null || world.m_5776_())
            return;
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer) entity;
        if (!(world instanceof ServerLevel))
            return;
        ServerLevel serverLevel = (ServerLevel) world;

        if (p.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            p.m_5661_(Component.m_237113_("\u00a7cOn cooldown!"), true);
            return;
        }

        // The owner UUID is written into the summoned tag and also used by the kill filter, which
        // spares PurpleEntities carrying it.
        String ownerUuid = p.m_20149_();

        p.m_5661_(Component.m_237113_("\u00a76\u00a7l\u2622 1000% \u00a7r\u00a7f- \u00a7bHollow Purple!"), true);
        serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 3.0F, 0.6F);

        Vec3 look = p.m_20252_(1.0F).m_82541_();
        // The spawn point is ten blocks along the normalised look vector from m_20299_'s position,
        // and the kill sweep starts from this same point.
        Vec3 spawnPos = p.m_20299_(1.0F).m_82549_(look.m_82490_(10.0));

        // Give the Nuke a big size (jujutsucraft:size attribute).
        double nukeSize = 200.0;
        // NameRanged is drawn at random into [0, 1) only when it reads 0.0. It is stored on the
        // player, reused on later casts and written into the summoned tag.
        double nameRanged = p.getPersistentData().m_128459_("NameRanged");
        if (nameRanged == 0.0) {
            nameRanged = Math.random();
            p.getPersistentData().m_128347_("NameRanged", nameRanged);
        }

        // The tag sets ForgeData values, max health, size 200 and an effect up front, so no search
        // for the spawned entity follows, unlike the meteor rain.
        String cmd = "summon jujutsucraft:purple " +
                spawnPos.f_82479_ + " " + spawnPos.f_82480_ + " " + spawnPos.f_82481_ +
                " {ForgeData:{BlockDamage:0.0d,BlockRange:0.0d,COOLDOWN_TICKS:10.0d,Damage:999999d,DomainAttack:0b,ExtinctionBlock:0b,attack:0b,NameRanged_ranged:" + nameRanged
                + ",cnt1:0.0d,cnt3:0.0d,cnt6:600.0d,OWNER_UUID:" + ownerUuid
                + ",cnt_brokenBrain:0.0d,Full:1.0d,Name_Ranged:0.821,cnt_target:0.0d,effect:0.0d,effectConfirm:0.0d,explode:1b,ignore:0b,knockback:0.0d,noEffect:0b,noParticle:0b,projectile_type:0.0d,skill:215.0d,swing:0b}," +
                "Attributes:[{Name:\"minecraft:generic.max_health\",Base:999999.0d}," +
                "{Name:\"jujutsucraft:size\",Base:" + nukeSize + "d}]," +
                "ActiveEffects:[{Id:5,Amplifier:100,Duration:-1,ShowParticles:false}]," +
                "Rotation:[" + p.m_146908_() + "F," + p.m_146909_() + "F]}";
        serverLevel.m_7654_().m_129892_().m_230957_(cmdAt(serverLevel, spawnPos), cmd);

        // Sweep a kill zone along the look direction for 60s, advancing 0.5 blocks per tick.
        final Vec3 nukeDir = look;
        // Queues 1200 tasks, one per tick. Task t centres the zone at spawnPos + look × 0.5t, so
        // the last one sits 599.5 blocks out; the start and direction are fixed at cast time.
        final int totalTicks = 1200;
        for (int t = 0; t < totalTicks; t++) {
            final int tick = t;
            JujutsucraftaddonMod.queueServerWork(t, () -> {
                // Each task checks only that the caster is alive, so a dead caster ends the sweep
                // from that tick on.
                if (!p.m_6084_())
                    return;

                Vec3 nukePos = spawnPos.m_82549_(nukeDir.m_82490_(0.5 * tick));

                // Damage + kill every 5 ticks — AABB = nukeSize * 0.7 blocks each side
                if (tick % 5 == 0) {
                    // 200 × 0.7 = 140, so each check covers a cube 280 blocks wide.
                    double killRadius = nukeSize * 0.7;
                    // The filter excludes the caster, dead entities, and PurpleEntities whose
                    // OWNER_UUID equals this player's, so the nuke bolt itself is not caught by
                    // its own sweep.
                    List<LivingEntity> targets = serverLevel.m_6443_(
                            LivingEntity.class,
                            new AABB(nukePos.f_82479_ - killRadius, nukePos.f_82480_ - killRadius,
                                    nukePos.f_82481_ - killRadius, nukePos.f_82479_ + killRadius,
                                    nukePos.f_82480_ + killRadius, nukePos.f_82481_ + killRadius),
                            target -> target != p && target.m_6084_()
                                    && !(target instanceof PurpleEntity
                                            && ownerUuid.equals(target.getPersistentData().m_128461_("OWNER_UUID"))));
                    for (LivingEntity target : targets) {
                        target.f_19802_ = 0;
                        target.m_6469_(serverLevel.m_269111_().m_269425_(), Float.MAX_VALUE);
                        // If the damage call leaves the target alive, health is forced to 0 and
                        // m_6074_ is called as a fallback.
                        if (target.m_6084_()) {
                            target.m_21153_(0);
                            target.m_6074_();
                        }
                    }
                }

                // The particle spread is 0.3 × size = 60 blocks per axis, emitted on the same
                // 5-tick beat as the damage.
                if (tick % 5 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123799_, nukePos.f_82479_, nukePos.f_82480_, nukePos.f_82481_,
                            20, nukeSize * 0.3, nukeSize * 0.3, nukeSize * 0.3, 0.02);
                }
            });
        }

        // Initial burst at the spawn point
        serverLevel.m_8767_(ParticleTypes.f_123747_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                25, 3.0, 3.0, 3.0, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123799_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                100, 8.0, 8.0, 8.0, 0.2);
        serverLevel.m_8767_(ParticleTypes.f_123812_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                15, 5.0, 5.0, 5.0, 0.0);
        // Expanding ring every 4 ticks — 5 waves over 20 ticks
        for (int ring = 0; ring < 5; ring++) {
            // Ring r fires at tick 4r with radius 10 + 20r, giving 10, 30, 50, 70 and 90 blocks,
            // all centred on the fixed spawn point.
            final int r = ring;
            JujutsucraftaddonMod.queueServerWork(ring * 4, () -> {
                double radius = 10 + r * 20;
                for (int j = 0; j < 64; j++) {
                    // 64 steps of π/32 complete one full circle at the spawn height.
                    double angle = (Math.PI / 32) * j;
                    double px = spawnPos.f_82479_ + Math.cos(angle) * radius;
                    double pz = spawnPos.f_82481_ + Math.sin(angle) * radius;
                    serverLevel.m_8767_(ParticleTypes.f_123812_, px, spawnPos.f_82480_, pz,
                            1, 0.2, 0.5, 0.2, 0.0);
                }
                serverLevel.m_6263_(null, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 5.0F, 0.4F);
            });
        }

        // The 600-tick cooldown starts at cast time, while the sweep runs for 1200 ticks, so the
        // cooldown ends before the sweep does.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 600, 0, false, false));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 200, 0, false, false));
    }

    // -------- Domain Expansion: Unlimited Void --------

    public static void executeDomainExpansion(LevelAccessor world, Entity entity) {
        if (entity == null || world.m_5776_())
            return;
        if (!(entity instanceof ServerPlayer))
            return;
        ServerPlayer p = (ServerPlayer) entity;
        if (!(world instanceof ServerLevel))
            return;
        ServerLevel serverLevel = (ServerLevel) world;

        // Toggle: if a domain is already up, using the move again cancels it.
        if (p.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))) {
            // A second use while DOMAIN_EXPANSION is active cancels the domain instead of starting
            // it again.
            cancelDomain(p, serverLevel);
            return;
        }

        // Set up the domain state directly on the player.
        p.getPersistentData().m_128347_("skill_domain", 2.0);
        p.getPersistentData().m_128347_("select", 0.0);
        p.getPersistentData().m_128347_("skill", 0.0);
        p.getPersistentData().m_128379_("StartDomainAttack", true);
        p.getPersistentData().m_128379_("DomainAttack", false);
        p.getPersistentData().m_128379_("flag_domain", true);
        p.getPersistentData().m_128347_("x_pos_doma", p.m_20185_());
        p.getPersistentData().m_128347_("y_pos_doma", p.m_20186_() + 1.0);
        p.getPersistentData().m_128347_("z_pos_doma", p.m_20189_());
        // cancelDomain removes this flag again.
        p.getPersistentData().m_128379_("jjku_admin_domain_bypass", true);
        // The 600-tick effect is the domain's lifetime: each queued tick below returns once it is
        // gone.
        p.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()),
                600, 0, false, false));

        serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12563_,
                SoundSource.PLAYERS, 3.0F, 0.8F);
        serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11880_,
                SoundSource.PLAYERS, 2.0F, 0.6F);
        p.m_5661_(Component.m_237113_("\u00a75\u00a7l\u2726 Domain Expansion: \u00a7r\u00a7dUnlimited Void"), true);

        // Every tick for 600 ticks while the domain effect lasts: keep the technique at 777
        // and kill everything in range.
        for (int i = 0; i < 600; i++) {
            // Task i runs i ticks later; 600 tasks match the effect duration.
            final int wave = i;
            JujutsucraftaddonMod.queueServerWork(wave, () -> {
                if (!p.m_6084_()) { return; }
                if (!p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) { return; }
                p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
                    JujutsucraftModVariables.PlayerVariables v = (JujutsucraftModVariables.PlayerVariables) c;
                    // The technique value is rechecked every tick and written back, with a sync,
                    // only when it differs.
                    if ((int) v.PlayerCurseTechnique != 777) { v.PlayerCurseTechnique = 777; v.syncPlayerVariables(p); }
                });

                // Kill every living entity within 50 blocks, except those tagged adminBlue.
                Vec3 pos = p.m_20182_();
                // The box is ±50 horizontally and ±30 vertically around the player's current
                // position, not the stored centre. The m_20270_ ≤ 50 test then trims the box's
                // corners, and adminBlue entities are spared.
                List<LivingEntity> targets = serverLevel.m_6443_(
                        LivingEntity.class,
                        new AABB(pos.f_82479_ - 50, pos.f_82480_ - 30, pos.f_82481_ - 50,
                                pos.f_82479_ + 50, pos.f_82480_ + 30, pos.f_82481_ + 50),
                        t -> t != p && t.m_6084_() && !t.getPersistentData().m_128471_("adminBlue")
                                && t.m_20270_(p) <= 50);
                for (LivingEntity t : targets) {
                    t.f_19802_ = 0;
                    t.m_6469_(serverLevel.m_269111_().m_269425_(), Float.MAX_VALUE);
                    // The forced kill applies only when the target is still alive with positive
                    // health after the damage call.
                    if (t.m_6084_() && t.m_21223_() > 0) { t.m_21153_(0); t.m_6074_(); }
                }

                // Every tenth tick, particles mark the entities that were just hit.
                if (wave % 10 == 0) { // visual only
                    for (LivingEntity t : targets) {
                        serverLevel.m_8767_(ParticleTypes.f_123745_, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(),
                                8, 0.5, 0.5, 0.5, 0.05);
                        serverLevel.m_8767_(ParticleTypes.f_123760_, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(),
                                6, 0.4, 0.5, 0.4, 0.02);
                    }
                }
            });
        }

        // These cooldowns apply at activation; cancelDomain removes both again.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 600, 0, false, false));
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 200, 0, false, false));
    }

    // Ends the domain at once: removes the effect, resets the domain state and runs the
    // domain-end procedure. Removing the effect also stops the per-tick loop.
    public static void cancelDomain(ServerPlayer p, ServerLevel serverLevel) {
        // The effect is removed first, so every queued domain tick returns on its next run.
        p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        p.getPersistentData().m_128347_("skill_domain", 0);
        p.getPersistentData().m_128347_("select", 0);
        p.getPersistentData().m_128347_("skill", 0);
        p.getPersistentData().m_128379_("StartDomainAttack", false);
        p.getPersistentData().m_128379_("DomainAttack", false);
        p.getPersistentData().m_128379_("flag_domain", false);
        p.getPersistentData().m_128379_("onlyLiving", false);
        p.getPersistentData().m_128379_("Failed", false);
        p.getPersistentData().m_128347_("x_pos_doma", 0);
        p.getPersistentData().m_128347_("y_pos_doma", 0);
        p.getPersistentData().m_128347_("z_pos_doma", 0);
        p.getPersistentData().m_128473_("jjku_admin_domain_bypass"); // don't leak into later manual domains

        // Run the domain-end procedure right away.
        DomainExpansionEffectExpiresProcedure.execute(
                p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p);

        // Keep the technique at 777 and clear cooldowns so reactivation is instant.
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            JujutsucraftModVariables.PlayerVariables v = (JujutsucraftModVariables.PlayerVariables) c;
            // Unlike the per-tick check, this writes and syncs the value every time.
            v.PlayerCurseTechnique = 777;
            v.syncPlayerVariables(p);
        });
        p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());

        serverLevel.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 2.0F, 0.5F);
        p.m_5661_(Component.m_237113_("\u00A7c\u2726 Domain Cancelled"), true);
    }
}

package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One handler set for the entire feature. Checks the region registry and cancels
 * actions for entities/blocks/players inside any registered region.
 */
@Mod.EventBusSubscriber
public class ProtectedRegionEvents {

    /**
     * Persistent flag that records whether the player was inside a region at the last ten-tick
     * check. Comparing it with the current position is what makes the entry message and the exit
     * cleanup run once per crossing rather than on every check.
     */
    private static final String INSIDE_TAG = "jjkur_safespot_inside";

    /** Distance outside the safe spot within which using a domain causes brain damage. */
    private static final int BUFFER_BLOCKS = 25;

    /* ----------------------------------------------------------------------
       SPAWNS — block JJK entities from appearing inside protected AABBs.
       Vanilla mobs are pretty much always fine; only jujutsucraft entities get the check.
       ---------------------------------------------------------------------- */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (e == null) return;
        Level level = event.getLevel();
        if (level.m_5776_()) return;
        if (e instanceof Player) return;          // never block player spawns
        // Non-JJK entities are never cancelled here, so other mods' entities still spawn inside
        // regions.
        if (!isJujutsuCraftEntity(e)) return;     // only JJK mobs

        // If the spawn position is inside any protected region → cancel.
        if (ProtectedRegionRegistry.isProtected(level, e.m_20185_(), e.m_20186_(), e.m_20189_())) {
            event.setCanceled(true);
            return;
        }
        // A JJK projectile whose owner stands inside a protected region is blocked as well.
        if (e instanceof Projectile proj) {
            // The owner is checked even when the projectile itself spawns outside, so a JJK
            // projectile fired from inside is cancelled wherever it appears.
            Entity owner = proj.m_19749_();
            if (owner != null && ProtectedRegionRegistry.isProtected(level, owner.m_20185_(), owner.m_20186_(), owner.m_20189_())) {
                event.setCanceled(true);
            }
        }
    }

    /** Cancels finalized spawns of JJK mobs inside protected regions. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobNaturalSpawn(MobSpawnEvent.FinalizeSpawn event) {
        Mob mob = event.getEntity();
        if (mob == null) return;
        if (!isJujutsuCraftEntity(mob)) return;
        Level level = mob.m_9236_();
        if (level.m_5776_()) return;
        if (ProtectedRegionRegistry.isProtected(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_())) {
            event.setSpawnCancelled(true);
        }
    }

    /* ----------------------------------------------------------------------
       DAMAGE — cancelled when the victim, the direct attacker or its owner is inside a region.
       ---------------------------------------------------------------------- */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Both the attack and the hurt handler apply the same test. When both fire for one hit,
        // notifyPlayer sends only one message, because the second call lands on the same tick and
        // fails the more-than-60 check.
        if (shouldBlockDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            if (event.getSource().m_7639_() instanceof Player p) notifyPlayer(p);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (shouldBlockDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            if (event.getSource().m_7639_() instanceof Player p) notifyPlayer(p);
        }
    }

    /**
     * Applies to every entity type, not only JJK ones, and works in both directions. A victim
     * outside is protected when its attacker stands inside, and a victim inside is protected from
     * attackers outside.
     */
    private static boolean shouldBlockDamage(LivingEntity victim, DamageSource src) {
        if (victim == null || src == null) return false;
        Level level = victim.m_9236_();
        if (level.m_5776_()) return false;
        // These damage types always go through.
        if (src.m_276093_(DamageTypes.f_286979_)) return false;
        if (src.m_276093_(DamageTypes.f_268724_)) return false;
        // The two exempt types are tested before any region lookup, so they still reach victims
        // standing inside a region.
        Entity direct = src.m_7640_();                 // entity that dealt the hit (e.g. the projectile)
        Entity owner = src.m_7639_();                  // for projectiles, this gives owner
        // "Inside" = the victim itself is exactly inside.
        boolean victimInside = ProtectedRegionRegistry.isProtected(level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
        // Also block when the direct attacker or its owner stands inside.
        boolean directInside = direct != null && ProtectedRegionRegistry.isProtected(level, direct.m_20185_(), direct.m_20186_(), direct.m_20189_());
        boolean ownerInside = owner != null && ProtectedRegionRegistry.isProtected(level, owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        return victimInside || directInside || ownerInside;
    }

    /* ----------------------------------------------------------------------
       PROJECTILES — block impact damage when impact happens inside the region.
       ---------------------------------------------------------------------- */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile proj = event.getProjectile();
        if (proj == null) return;
        // Non-JJK projectiles still impact normally here. Their damage is stopped only by the
        // damage handlers.
        if (!isJujutsuCraftEntity(proj)) return;
        Level level = proj.m_9236_();
        if (level.m_5776_()) return;
        // Only the projectile's current position counts, not where it was fired from.
        if (ProtectedRegionRegistry.isProtected(level, proj.m_20185_(), proj.m_20186_(), proj.m_20189_())) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
            // Despawn so the projectile entity doesn't keep flying around inside.
            proj.m_146870_();
        }
    }

    /* ----------------------------------------------------------------------
       WORLD MANIPULATION — block, with admin-creative override.
       ---------------------------------------------------------------------- */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player p = event.getPlayer();
        if (p == null) return;
        Level level = p.m_9236_();
        if (level.m_5776_()) return;
        BlockPos pos = event.getPos();
        if (!ProtectedRegionRegistry.isProtected(level, pos)) return;
        // The admin check runs only after the position is known to be protected, so ordinary
        // breaks never pay for it.
        if (isAdmin(p)) return;
        event.setCanceled(true);
        notifyPlayer(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements reported through a non-Level accessor are ignored.
        if (!(event.getLevel() instanceof Level level)) return;
        if (level.m_5776_()) return;
        BlockPos pos = event.getPos();
        if (!ProtectedRegionRegistry.isProtected(level, pos)) return;
        Entity placer = event.getEntity();
        // A placement with no entity behind it is allowed.
        if (placer == null) return;
        // The JJK check comes before the Player check, so a JJK entity is refused even if it also
        // passes the admin test.
        if (isJujutsuCraftEntity(placer)) {
            // JJK entities may never place blocks inside a region.
            event.setCanceled(true);
            return;
        }
        // Placers that are neither JJK entities nor players are allowed.
        if (placer instanceof Player p) {
            if (isAdmin(p)) return;
            event.setCanceled(true);
            notifyPlayer(p);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level == null || level.m_5776_()) return;
        Entity source = event.getExplosion().m_252906_();
        if (source == null) {
            // Fall back to the indirect source of the explosion.
            source = event.getExplosion().m_253049_();
        }
        // Only JJK-sourced explosions are filtered. A player's explosion counts only while either
        // technique field is above zero. Explosions from any other source still affect protected
        // blocks and entities.
        boolean jjkSource = source != null
                && (isJujutsuCraftEntity(source)
                || (source instanceof Player p && hasActiveCt(p)));
        if (!jjkSource) return;
        // Keep protected blocks and entities out of the explosion.
        event.getAffectedBlocks().removeIf(bp -> ProtectedRegionRegistry.isProtected(level, bp));
        event.getAffectedEntities().removeIf(en -> ProtectedRegionRegistry.isProtected(level, en.m_20185_(), en.m_20186_(), en.m_20189_()));
    }

    /* ----------------------------------------------------------------------
       PLAYERS — inside a region: drain CE, strip domains, apply brain damage and cooldowns.
       On leaving: undo all of it, refill CE and clear debuffs.
       ---------------------------------------------------------------------- */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Restricting to one phase makes this body run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player p = event.player;
        if (p == null || p.m_9236_().m_5776_()) return;

        boolean inside = ProtectedRegionRegistry.isProtected(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
        if (inside) {
            p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                // Drain CE and charge completely.
                boolean dirty = false;
                if (vars.PlayerCursePower > 0) { vars.PlayerCursePower = 0; dirty = true; }
                if (vars.PlayerCharge > 0)     { vars.PlayerCharge = 0;     dirty = true; }
                // Syncs only when a value actually changed, so a player idling inside does not
                // trigger a sync every tick.
                if (dirty) vars.syncPlayerVariables(p);
            });
            // Domain Expansion is a mob effect — strip it.
            if (p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
                p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // Brain damage: keep the Broken Brain effect applied while inside.
            if (!p.m_21023_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get()))
                p.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get(), 200, 0, false, false, true));
            p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                // Acts as a floor. Values below 5.0 are raised, and higher values are left as they
                // are.
                if (cap.BrainDamage < 5.0) {
                    cap.BrainDamage = 5.0;
                    cap.syncPlayerVariables(p);
                }
            });
        }

        // Outside the region but within the buffer: punish an active domain expansion.
        if (!inside && ProtectedRegionRegistry.isInBufferZone(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), BUFFER_BLOCKS)) {
            // The penalty fires only while the domain effect is present. Since it is removed right
            // away, one activation is punished once.
            if (p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                // Heavy self-inflicted damage / vulnerability hit.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 600, 0, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 400, 0, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 400, 2, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400, 3, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 400, 3, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 2, false, true, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 400, 2, false, true, true));
                // A flat 20 damage in a single hit, on top of the effects above.
                p.m_6469_(p.m_269291_().m_269425_(), 20f);
                p.m_5661_(Component
                        .m_237113_("§4§l☠ BRAIN DAMAGE §r§c— you used a domain within " + BUFFER_BLOCKS + " blocks of a safe spot!"), false);
            }
        }

        // Everything below runs on one tick in ten. Entry and exit are therefore noticed up to
        // nine ticks late.
        if (p.m_9236_().m_46467_() % 10 != 0) return;  // ~2/sec maintenance only
        boolean wasInside = p.getPersistentData().m_128471_(INSIDE_TAG);
        if (inside) {
            // Keep the cooldowns applied so abilities stay locked.
            p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0, false, false, false));
            p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40, 0, false, false, false));
            // Night vision while inside. Refreshed every 10 ticks so it doesn't blink out.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, false, false, false));

            // The flag is set only on the first check inside, so the entry message appears once
            // per visit.
            if (!wasInside) {
                p.getPersistentData().m_128379_(INSIDE_TAG, true);
                p.m_5661_(
                        Component.m_237113_(
                                "§a⛨ You entered a JJK Safe Spot — §binvulnerable§a, §bnight vision§a, abilities disabled."),
                        true);
            }
        } else if (wasInside) {
            // Exiting region — undo all of the above and refill CE.
            p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            p.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            p.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
            // Remove the night vision granted inside.
            p.m_21195_(MobEffects.f_19611_);
            // Clear the brain damage effect and reset the variable.
            p.m_21195_(JujutsucraftaddonModMobEffects.BROKEN_BRAIN.get());
            p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                // Resets to 0 even if the value had been raised above 5.0 by something other than
                // this handler.
                if (cap.BrainDamage > 0) { cap.BrainDamage = 0; cap.syncPlayerVariables(p); }
            });
            // Remove all harmful effects so the player isn't stuck with leftovers from the region.
            List<MobEffect> toRemove = new ArrayList<>();
            // Effects are collected first and removed afterwards, so nothing is removed from the
            // effect collection while it is being iterated.
            for (MobEffectInstance inst : p.m_21220_()) {
                if (inst.m_19544_().m_19483_()
                        == MobEffectCategory.HARMFUL) {
                    toRemove.add(inst.m_19544_());
                }
            }
            // This removes every harmful effect present at exit, whatever its source, including
            // any applied outside the region.
            for (MobEffect eff : toRemove) p.m_21195_(eff);
            // Refill CE to max.
            p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                // Set to the maximum and synced unconditionally, even when the value is already
                // full.
                vars.PlayerCursePower = vars.PlayerCursePowerMAX;
                vars.syncPlayerVariables(p);
            });
            // Extinguish if burning.
            if (p.m_6060_()) p.m_20095_();
            // The flag is cleared only after all cleanup, so the exit branch runs once per
            // departure.
            p.getPersistentData().m_128379_(INSIDE_TAG, false);
            p.m_5661_(
                    Component.m_237113_(
                            "§a✔ You left the Safe Spot — §babilities re-enabled§a, §bCE refilled§a, §bdebuffs cleared§a."),
                    true);
        }
    }

    /* ----------------------------------------------------------------------
       HELPERS
       ---------------------------------------------------------------------- */
    private static boolean isAdmin(Player p) {
        // Both conditions must hold: permission level 2 and creative mode. A Player that is not a
        // ServerPlayer is never treated as admin.
        if (p instanceof ServerPlayer sp)
            return sp.m_20310_(2) && sp.f_8941_.m_9290_() == GameType.CREATIVE;
        return false;
    }

    private static boolean hasActiveCt(Player p) {
        // If the capability is missing, a fresh PlayerVariables is read instead, so the result
        // then depends on its default technique values.
        JujutsucraftModVariables.PlayerVariables vars = p
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return vars.PlayerCurseTechnique > 0 || vars.PlayerCurseTechnique2 > 0;
    }

    private static void notifyPlayer(Player p) {
        if (p.m_9236_().m_5776_()) return;
        // Throttle: at most one message / 3 seconds to avoid flooding.
        long now = p.m_9236_().m_46467_();
        // The throttle timestamp is per player and shared by every caller. A message needs
        // strictly more than 60 ticks since the last one: with the last at tick 100, tick 160 is
        // silent and tick 161 sends.
        long last = p.getPersistentData().m_128454_("jjkur_safespot_msg_tick");
        if (now - last > 60) {
            p.getPersistentData().m_128356_("jjkur_safespot_msg_tick", now);
            p.m_5661_(
                    Component.m_237113_(
                            "§c⚠ JJK abilities are disabled inside this safe spot."),
                    true);
        }
    }

    private static boolean isJujutsuCraftEntity(Entity e) {
        if (e == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Entity types without a registry key are never treated as JJK.
        if (key == null) return false;
        // The whole mod namespace is `jujutsucraft`; a single string check covers all entity types.
        return key.m_135827_().equals("jujutsucraft");
    }
}

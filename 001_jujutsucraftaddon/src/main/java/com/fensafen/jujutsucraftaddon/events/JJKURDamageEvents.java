package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SpawnedProcedure;
import com.fensafen.jujutsucraftaddon.util.BalanceDebug;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;
import com.fensafen.jujutsucraftaddon.util.admin.AdminPlayerStats;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityIdResolver;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Damage-related event handlers for JJKUR Addon.
 *
 * Features:
 * - Outgoing damage dials: per-ability game-change multiplier, Yuta's copied
 *   techniques, rebirth and rank bonuses, offensive skill-tree nodes, admin
 *   damage %, event boss multiplier, the "Vessel One" trait, and the
 *   blackflash tick countdown.
 * - Mob Difficulty: scales damage difficulty mobs deal to players.
 * - Cursed Points awarded on kills.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JJKURDamageEvents {

    /**
     * Any throwable from the handler is logged and swallowed, so a failure partway leaves the
     * amount as it stood at the throw.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        try {
            handleLivingHurt(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler JJKURDamageEvents.onLivingHurt failed (crash prevented)", t);
        }
    }
    /**
     * Mob Difficulty dial: difficulty mobs (or their summons / projectiles)
     * hitting a player deal the configured percentage of their damage.
     *
     * Runs at LOW priority so it scales the amount after normal-priority
     * handlers have adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurtMobDifficulty(LivingHurtEvent event) {
        // Same guard as onLivingHurt: a throw here leaves the amount unscaled by the dial.
        try {
            applyMobDifficulty(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler JJKURDamageEvents.onLivingHurtMobDifficulty failed (crash prevented)", t);
        }
    }

    /** True while the player has the Manifestation effect at amplifier 0. */
    private static boolean isCopyManifestation(Player player) {
        MobEffectInstance eff = player.m_21124_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
        // Only amplifier 0 counts. A higher amplifier of the same effect returns false.
        return eff != null && eff.m_19564_() == 0;
    }

    /** Scales damage to a player (or a player's summon) from a difficulty mob by the Mob Difficulty gamerule. */
    private static void applyMobDifficulty(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Level level = victim.m_9236_();
        if (level.m_5776_()) return;
        // The victim qualifies as a player or as anything whose owner chain ends at one, so a
        // player's summons get the dial too. A chain that resolves to null exempts the hit.
        if (!(chainRoot(level, victim) instanceof Player)) return;

        Entity source = event.getSource().m_7639_();
        // Falls back to the direct source when there is no causing entity.
        if (source == null) source = event.getSource().m_7640_();
        Entity attacker = chainRoot(level, source);
        if (!SpawnedProcedure.isDifficultyMob(attacker)) return;

        // Exempt mobs never get the dial.
        if (SpawnedProcedure.isMobDifficultyExempt(attacker)) return;

        int diffPct = JujutsucraftaddonModGameRules.getMobDifficulty(level);
        // Integer percent over 100.0f. At 150, 8.0 becomes 12.0; at 0 the hit deals 0. At exactly
        // 100 the amount is not touched.
        if (diffPct != 100) event.setAmount(event.getAmount() * diffPct / 100.0f);
    }

    /**
     * Walks a projectile owner / tamable owner / OWNER_UUID chain to its root
     * entity. Stops at a player or at an entity with no further owner.
     *
     * Bounded to a few hops so an ownership cycle can't loop forever; returns
     * null when the chain ends in a missing entity or exceeds the bound.
     */
    @Nullable
    static Entity chainRoot(Level level, @Nullable Entity e) {
        // hop runs 0..5, so at most six links are followed before giving up with null.
        for (int hop = 0; e != null && hop <= 5; hop++) {
            if (e instanceof Projectile p && p.m_19749_() != null) e = p.m_19749_();
            else if (e instanceof OwnableEntity o && o.m_269323_() != null) e = o.m_269323_();
            else {
                String owner = e.getPersistentData().m_128461_("OWNER_UUID");
                // An entity with no OWNER_UUID is the root, and so is any player, even one
                // carrying that tag.
                if (owner.isEmpty() || e instanceof Player) return e;
                // A lookup that finds nothing yields null, which ends the loop and returns null.
                e = GetEntityFromUUIDProcedure.execute(level, owner);
            }
        }
        return null;
    }

    private static void handleLivingHurt(LivingHurtEvent event) {
        // Only hits with a living causing entity.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;

        // Per-ability damage dial from the game-change settings. The explicit
        // technique key stamped on the attacker wins; otherwise the ability is
        // resolved from the direct source. The stamped key is consumed here.
        String explicitKey = attacker.getPersistentData().m_128461_("jjkur_technique_dmg_key");
        // Resolved before any other multiplier, so the game-change dial applies to the incoming
        // amount.
        String gcAbilityId = AbilityIdResolver.forDamage(attacker, event.getSource().m_7640_(), explicitKey);
        // Taken before every outgoing dial so the debug report can compare it with the final
        // amount.
        float gcBefore = event.getAmount();
        float gcMult = 1.0f;
        if (gcAbilityId != null) {
            gcMult = GameChangeManager.getDamageMult(gcAbilityId);
            if (gcMult != 1.0f) event.setAmount(event.getAmount() * gcMult);
        }
        // Removed whether or not an ability was resolved, so a stale key cannot carry into a later
        // hit.
        if (!explicitKey.isEmpty())
            attacker.getPersistentData().m_128473_("jjkur_technique_dmg_key");

        // Copy-CT dial: Yuta's copied abilities deal a configured fraction of
        // normal damage. Applies only with the YutaCTCopied flag or the
        // Manifestation effect, a current CT other than 5, and either a source
        // other than Yuta himself or a non-zero "skill" value.
        if (!YutaRingHelper.isFullRika(attacker) && !(attacker instanceof PartialRikaEntity)) {
            Entity root = chainRoot(attacker.m_9236_(), attacker);
            // Applies to Yuta's borrowed CT AND the Manifestation effect grant.
            if (root instanceof Player yuta && (yuta.getPersistentData().m_128471_("YutaCTCopied") || isCopyManifestation(yuta))) {
                if (CtRerollHelper.currentCt(yuta) != 5.0
                        && (event.getSource().m_7640_() != yuta || yuta.getPersistentData().m_128459_("skill") != 0.0)) {
                    double dial = ServerConfigRegistry.getDouble("Misc Tuning.yuta_copy_ct_damage");
                    event.setAmount(event.getAmount() * (float) dial);
                }
            }
        }

        // Rebirth-level damage bonus on every hit the player lands.
        if (attacker instanceof Player rbPlayer) {
            // A missing capability counts as rebirth level 0.
            int rbLvl = rbPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(c -> c.rebirthLevel).orElse(0);
            float rbBonus = RebirthManager.getDamageBonus(rbLvl);
            // Rebirth, rank and skill-tree factors multiply one after another, so they compound.
            // 10 damage with rebirth 0.1 and rank 0.2 gives 10 × 1.1 × 1.2 = 13.2.
            if (rbBonus > 0) event.setAmount(event.getAmount() * (1.0f + rbBonus));
        }

        // Rank damage bonus. Scales every hit the player lands.
        if (attacker instanceof ServerPlayer rankPlayer) {
            float rankBonus = RebirthManager.getRankDamageBonus(rankPlayer);
            if (rankBonus > 0) event.setAmount(event.getAmount() * (1.0f + rankBonus));
        }

        // Offensive-tree damage dial: root +5%, OD1 +5%, OD2 +10%,
        // OD3 +15%, mile +25% — all additive on the final outgoing hit.
        if (attacker instanceof Player skillPlayer) {
            Set<String> nodes = SkillTreeData.nodesOf(skillPlayer);
            float skillBonus = 0f;
            if (nodes.contains("off_root"))  skillBonus += 0.05f;
            if (nodes.contains("off_dmg_1")) skillBonus += 0.05f;
            if (nodes.contains("off_dmg_2")) skillBonus += 0.10f;
            if (nodes.contains("off_dmg_3")) skillBonus += 0.15f;
            if (nodes.contains("off_mile"))  skillBonus += 0.25f;
            // All five nodes sum to 0.60, so 10 becomes 16 before the other factors.
            if (skillBonus > 0) event.setAmount(event.getAmount() * (1.0f + skillBonus));
        }

        // Admin: Technique Damage % — on the player or their own summon/technique.
        if (chainRoot(attacker.m_9236_(), attacker) instanceof Player adminPlayer) {
            double pct = AdminPlayerStats.damagePercent(adminPlayer);
            if (pct != 0) {
                // Clamped at zero: +50 gives ×1.5, −50 halves the hit, and −150 gives 0 rather
                // than a negative amount.
                event.setAmount(event.getAmount() * (float) Math.max(0.0, 1.0 + pct / 100.0));
            }
        }
        // JJKU event random-player boss — a stamped boss hits harder.
        net.minecraft.nbt.CompoundTag bTag = attacker.getPersistentData();
        double bossMult = bTag.m_128459_("jjku_event_boss_dmg_mult");
        // An absent tag reads 0 and, like 1.0 or a negative value, leaves the amount unchanged.
        if (bossMult > 0 && bossMult != 1.0) event.setAmount((float) (event.getAmount() * bossMult));
        // JJKU trait: "Vessel One" — deals more damage (host-tunable).
        {
            // Entities without the capability fall back to a new default instance.
            JujutsucraftaddonModVariables.PlayerVariables tv = attacker.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            if ("Vessel One".equals(tv.Trait)) {
                double mult = ServerConfigRegistry.getDouble("Trait Bonuses.vessel_one_damage");
                if (mult > 0 && mult != 1.0) event.setAmount((float) (event.getAmount() * mult));
            }
        }
        net.minecraft.nbt.CompoundTag tag = attacker.getPersistentData();
        // Counts down once per hit this attacker lands, not per game tick, and stops at 0.
        int bfTicks = tag.m_128451_("jjkur_blackflash_ticks");
        if (bfTicks > 0) {
            tag.m_128405_("jjkur_blackflash_ticks", bfTicks - 1);
        }
        // Balance-debug hook: reports the resolved ability, the dial it applied,
        // the amount before it and the amount after all outgoing multipliers.
        BalanceDebug.damage(attacker, gcAbilityId, gcMult, gcBefore, event.getAmount());
    }

    /**
     * Cursed Points on kill: the credited player earns a host-configurable
     * amount depending on the victim (default, monster, strong, boss, player).
     */
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        try {
            handleEntityDeath(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler JJKURDamageEvents.onEntityDeath failed (crash prevented)", t);
        }
    }

    private static void handleEntityDeath(LivingDeathEvent event) {
        // Story-quest summons do not grant Cursed Points.
        if (StorySummons.isStorySummon(event.getEntity())) return;

        // Resolve the credited killer: the causing player, or otherwise the
        // owner player resolved from the victim.
        ServerPlayer player;
        // A causing ServerPlayer takes credit before any owner lookup on the victim.
        if (event.getSource().m_7639_() instanceof ServerPlayer directSp) {
            player = directSp;
        } else {
            Player resolved = KillCreditUtil.resolveOwnerPlayer(event.getEntity());
            // No resolved owner, or a non-server player, means no award.
            if (!(resolved instanceof ServerPlayer rsp)) return;
            player = rsp;
        }

        // Player Binding Vow: Poverty — kill Curse Points are not earned at all while active.
        if (BindingVowManager.has(player, "poverty")) return;

        int cp = ServerConfigRegistry.getInt("Cursed Points.kill_default");
        if (event.getEntity().m_6095_().m_20674_() == MobCategory.MONSTER) {
            cp = ServerConfigRegistry.getInt("Cursed Points.kill_monster");
        }
        // Later checks override earlier ones. The precedence is pvp, then the ≥100 and ≥50
        // thresholds, then monster, then default. A monster at 60 earns kill_strong.
        if (event.getEntity().m_21233_() >= 100) cp = ServerConfigRegistry.getInt("Cursed Points.kill_boss");
        else if (event.getEntity().m_21233_() >= 50) cp = ServerConfigRegistry.getInt("Cursed Points.kill_strong");
        if (event.getEntity() instanceof Player) cp = ServerConfigRegistry.getInt("Cursed Points.pvp_kill");
        // A dial set to 0 disables Curse Points from this source — grant nothing.
        if (cp <= 0) return;

        final int award = cp;
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            v.cursedPoints += award;
            // Runs only when the capability is present. Without it there is neither an award nor a
            // sync.
            v.syncPlayerVariables(player);
        });
    }
}

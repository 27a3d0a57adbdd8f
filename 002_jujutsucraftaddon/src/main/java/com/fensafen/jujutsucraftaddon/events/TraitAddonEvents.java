/*
 * Applies server-side trait and clan effects to players on every tick, and triggers a
 * trait-specific strike when a player hurts something. The hurt handler and the tick handler both
 * read the addon's player-variables capability, falling back to default values when it is absent.
 * The tick handler keeps movement-speed and attack-speed modifiers, the simple-domain boost and
 * deep concentration in step with the current trait and clan, adding or removing them as these
 * change. It also counts down per-player cooldowns and runs queued casts through keys in the
 * player's persistent NBT. The Jacob's Ladder charge-and-burst logic in handleAngelJacobCharge
 * runs once per tick from the tick handler and keeps its whole state in that same NBT.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AngelJacobLadderExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RespawnedEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TryVesselOneBlackFlashProcedure;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TraitAddonEvents {
    /**
     * Fixed identifier for the Inumaki movement-speed modifier, so the tick handler can test for
     * it and remove exactly that modifier on later ticks.
     */
    private static final UUID INUMAKI_SPEED_UUID = UUID.fromString("9d9fe224-1d63-44f7-aa6c-c8c3f8d2229b");
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The damage source's causing entity, which can be null or a non-player; only player
        // attackers go on.
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof Player) {
            Player player = (Player) attacker;
            // Client-side copies of the event return here, so the strike runs once, on the server.
            if (player.m_9236_().f_46443_)
                return;
            JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            // A null trait counts as empty, and surrounding spaces are trimmed, so both " Vessel
            // One " and "VesselOne" match below.
            String trait = vars.Trait == null ? "" : vars.Trait.trim();
            boolean isVesselOne = "Vessel One".equals(trait) || "VesselOne".equals(trait);
            if (!isVesselOne)
                return;
            Entity victim = event.getEntity();
            // The strike is placed at the victim's coordinates, not the attacker's, with the
            // attacker passed as the acting entity.
            TryVesselOneBlackFlashProcedure.execute(player.m_9236_(), victim.m_20185_(),
                    victim.m_20186_(), victim.m_20189_(), player);
        }
    }
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Forge fires this event at both START and END of each player tick; keeping END alone
        // makes every counter below step once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Player player = event.player;
        if (player == null)
            return;
        if (player.m_9236_().f_46443_)
            return;
        JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        String trait = vars.Trait == null ? "" : vars.Trait.trim();
        boolean isVesselOne = "Vessel One".equals(trait) || "VesselOne".equals(trait);
        boolean isRejectedZenin = "Rejected Zenin".equals(vars.Clans);
        boolean isInumakiClan = "Inumaki".equals(vars.Clans);
        boolean isKusakabeClan = "Kusakabe".equals(vars.Clans);
        // Writes and syncs the flag only when it differs from the trait, which avoids sending a
        // sync packet to the client every tick.
        if (vars.TraitVesselOne != isVesselOne)
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(capability -> {
                        JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                        cap.TraitVesselOne = isVesselOne;
                        cap.syncPlayerVariables(player);
                    });
        // Read here but only decremented near the end of the method, using this earlier value.
        int swordCd = player.getPersistentData().m_128451_("jjku_sm_moon_cd");
        if (isRejectedZenin && player.m_21023_((MobEffect) JujutsucraftaddonModMobEffects.BERSERK.get())) {
            // Caps output at 25 while Berserk lasts; for example 40.0 becomes 25.0, and 25.0 or
            // below is left unchanged.
            if (vars.OutputLevel > 25.0d) {
                double outputLevel = 25.0d;
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(capability -> {
                            JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                            cap.OutputLevel = outputLevel;
                            cap.syncPlayerVariables(player);
                        });
            }
        }
        AttributeInstance moveSpeed = player.m_21051_(Attributes.f_22279_);
        if (moveSpeed != null) {
            if (isInumakiClan) {
                // Added only when the fixed UUID is missing, so the +0.04 is never stacked; any
                // other clan removes it on the next tick.
                if (moveSpeed.m_22111_(INUMAKI_SPEED_UUID) == null)
                    moveSpeed.m_22125_(new AttributeModifier(INUMAKI_SPEED_UUID, "jjkur_inumaki_speed", 0.04d, AttributeModifier.Operation.ADDITION));
            } else {
                moveSpeed.m_22120_(INUMAKI_SPEED_UUID);
            }
        }
        // The flag makes the simple-domain extension happen once per effect instance instead of on
        // every tick it is active.
        boolean kusakabeBoosted = player.getPersistentData().m_128471_("jjku_kusakabe_sd_boosted");
        if (isKusakabeClan) {
            MobEffectInstance simpleDomain = player.m_21124_((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            if (simpleDomain != null) {
                if (!kusakabeBoosted) {
                    // Adds 160 ticks, capped at 1200; for example 300 left becomes 460, while 1100
                    // left becomes 1200 rather than 1260.
                    int boostedDuration = Math.min(1200, simpleDomain.m_19557_() + 160);
                    // Re-adding the effect with the same amplifier and the longer duration
                    // replaces the running instance.
                    player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), boostedDuration, simpleDomain.m_19564_(), false, false, true));
                    player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", true);
                }
            } else if (kusakabeBoosted) {
                // Cleared once the effect ends, so the next simple domain is extended again.
                player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", false);
            }
        } else if (kusakabeBoosted) {
            player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", false);
        }
        AttributeInstance atkSpd = player.m_21051_(Attributes.f_22283_);
        if (atkSpd != null)
            if (isVesselOne) {
                // A stored value of 0 or below means no original base has been saved yet, so the
                // current base is saved first.
                double base = player.getPersistentData().m_128459_("jjku_vessel_one_base_atkspd");
                if (base <= 0.0d) {
                    base = atkSpd.m_22115_();
                    player.getPersistentData().m_128347_("jjku_vessel_one_base_atkspd", base);
                }
                // Always set relative to the saved original, so repeated ticks do not keep raising
                // it; a saved 4.0 gives a base of 6.0, and the separate +2.0 modifier then also
                // applies.
                double newBase = base + 2.0d;
                if (atkSpd.m_22115_() != newBase)
                    atkSpd.m_22100_(newBase);
                // Uses the UUID shared with the respawn procedure, so a modifier already added
                // there is detected and not added twice.
                if (atkSpd.m_22111_(RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID) == null)
                    atkSpd.m_22125_(new AttributeModifier(RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID, "jjkur_vessel_one_atkspd", 2.0d, AttributeModifier.Operation.ADDITION));
            } else {
                double base = player.getPersistentData().m_128459_("jjku_vessel_one_base_atkspd");
                // Restores the saved base and zeroes the store, so a later Vessel One trait saves
                // a fresh original.
                if (base > 0.0d) {
                    atkSpd.m_22100_(base);
                    player.getPersistentData().m_128347_("jjku_vessel_one_base_atkspd", 0.0d);
                }
                // Removed on every non-Vessel tick; this is harmless when the modifier is absent.
                atkSpd.m_22120_(RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID);
            }
        if (isVesselOne) {
            MobEffectInstance cur = player.m_21124_((MobEffect) JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
            // Reapplied when the effect is missing, has a level other than 10, or has fewer than
            // 200 ticks left, so it stays effectively permanent.
            if (cur == null || cur.m_19564_() != 10 || cur.m_19557_() < 200)
                player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), 999999, 10, false, false, true));
            player.getPersistentData().m_128379_("jjku_vessel_deep_concentration_applied", true);
        } else {
            // The flag stays set while the trait lasts, so losing the trait removes Deep
            // Concentration once; clearing the flag afterwards keeps later ticks from removing the
            // effect again.
            if (player.getPersistentData().m_128471_("jjku_vessel_deep_concentration_applied") && player
                    .m_21023_((MobEffect) JujutsucraftModMobEffects.DEEP_CONCENTRATION.get()))
                player.m_21195_((MobEffect) JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
            player.getPersistentData().m_128379_("jjku_vessel_deep_concentration_applied", false);
        }
        // These three counters are forced back to 0 on every tick for non-spectator server
        // players.
        if (player instanceof ServerPlayer && !player.m_5833_()) {
            if (player.getPersistentData().m_128451_("jjku_sprint_speed_ticks") != 0)
                player.getPersistentData().m_128405_("jjku_sprint_speed_ticks", 0);
            if (player.getPersistentData().m_128451_("jjku_sneak_speed_ticks") != 0)
                player.getPersistentData().m_128405_("jjku_sneak_speed_ticks", 0);
            if (player.getPersistentData().m_128451_("jjku_jump_speed_ticks") != 0)
                player.getPersistentData().m_128405_("jjku_jump_speed_ticks", 0);
        }
        // Each cooldown below drops by one per tick and stops at 0; a value of 20 clears after 20
        // ticks.
        int angelExtCd = player.getPersistentData().m_128451_("jjku_angel_extinguish_cd");
        if (angelExtCd > 0)
            player.getPersistentData().m_128405_("jjku_angel_extinguish_cd", angelExtCd - 1);
        int angelJacobBaseCd = player.getPersistentData().m_128451_("jjku_angel_jacob_base_cd");
        if (angelJacobBaseCd > 0)
            player.getPersistentData().m_128405_("jjku_angel_jacob_base_cd", angelJacobBaseCd - 1);
        // Runs after the Jacob base cooldown has ticked but before the remaining cooldowns.
        handleAngelJacobCharge(player);
        int beamCd = player.getPersistentData().m_128451_("jjku_cq_beam_cd");
        if (beamCd > 0)
            player.getPersistentData().m_128405_("jjku_cq_beam_cd", beamCd - 1);
        if (swordCd > 0)
            player.getPersistentData().m_128405_("jjku_sm_moon_cd", swordCd - 1);
        int smDismantleCd = player.getPersistentData().m_128451_("jjku_sm_dismantle_cd");
        if (smDismantleCd > 0)
            player.getPersistentData().m_128405_("jjku_sm_dismantle_cd", smDismantleCd - 1);
        int smDismantleCastLeft = player.getPersistentData().m_128451_("jjku_sm_dismantle_cast_left");
        // Each queued cast fires one Dismantle at the player's position per tick, so a count of 3
        // yields casts on 3 consecutive ticks.
        if (smDismantleCastLeft > 0) {
            DismantleProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            player.getPersistentData().m_128405_("jjku_sm_dismantle_cast_left", smDismantleCastLeft - 1);
        }
        int cqReady = player.getPersistentData().m_128451_("CursedQueenCopyReady");
        if (cqReady == 1) {
            double lastSkill = player.getPersistentData().m_128459_("CursedQueenLastSkill");
            double currentSkill = player.getPersistentData().m_128459_("skill");
            // True only on the tick the "skill" value rises from 0 or below to above 0, so one
            // started skill triggers the copy once.
            boolean startedNow = (lastSkill <= 0.0d && currentSkill > 0.0d);
            // Stored every tick while the copy is ready, so the next tick compares against this
            // tick's value.
            player.getPersistentData().m_128347_("CursedQueenLastSkill", currentSkill);
            if (startedNow) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    JujutsucraftModVariables.PlayerVariables cap = (JujutsucraftModVariables.PlayerVariables) capability;
                    cap.PlayerCurseTechnique2 = 5.0D;
                    cap.syncPlayerVariables(player);
                });
                // Clearing the ready flag stops this block from running again until it is set once
                // more.
                player.getPersistentData().m_128405_("CursedQueenCopyReady", 0);
                player.getPersistentData().m_128379_("YutaCTCopied", false);
            }
        }
    }
    // Charges while Z is held, then fires a burst of Jacob's Ladder shots on release.
    private static void handleAngelJacobCharge(Player player) {
        // Charge is counted in ticks and capped at this value, so a full charge takes 40 ticks of
        // holding.
        int maxHold = 40;
        // After a burst ends this lock blocks everything until Z is released, so holding Z past
        // the last shot cannot start a new charge.
        if (player.getPersistentData().m_128471_("jjku_angel_jacob_lock")) {
            if (!player.getPersistentData().m_128471_("PRESS_Z"))
                player.getPersistentData().m_128379_("jjku_angel_jacob_lock", false);
            return;
        }
        int queuedBursts = player.getPersistentData().m_128451_("jjku_angel_jacob_burst_left");
        // A queued burst is checked before the cooldown and selection tests, so a burst already
        // started runs to the end even if those conditions change.
        if (queuedBursts > 0) {
            int wait = player.getPersistentData().m_128451_("jjku_angel_jacob_burst_wait");
            // With a wait of 2, two ticks pass before each further shot, so follow-up shots land
            // every third tick.
            if (wait > 0) {
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_wait", wait - 1);
                return;
            }
            int step = player.getPersistentData().m_128451_("jjku_angel_jacob_burst_step");
            double baseRatio = Math.max(0.0d, Math.min(1.0d, player.getPersistentData().m_128459_("jjku_angel_jacob_burst_ratio")));
            // Each follow-up shot is 0.1 weaker, with a floor of 0.25; after a full charge (ratio
            // 1.0) and four shots, the strengths run 1.0, 0.9, 0.8, 0.7.
            double shotRatio = Math.max(0.25d, Math.min(1.0d, baseRatio - step * 0.1d));
            // The shot is marked last when this is the final queued shot, and firing it sets the
            // lock and clears all burst state.
            boolean last = (queuedBursts <= 1);
            AngelJacobLadderExecuteProcedure.executeCharged(player.m_9236_(), player, shotRatio, true, last);
            if (last) {
                player.getPersistentData().m_128379_("jjku_angel_jacob_lock", true);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_left", 0);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_step", 0);
                player.getPersistentData().m_128347_("jjku_angel_jacob_burst_ratio", 0.0d);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_wait", 0);
            } else {
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_left", queuedBursts - 1);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_step", step + 1);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_wait", 2);
            }
            return;
        }
        // Any of these three effects cancels a charge in progress and wipes all burst state, so no
        // shot fires on release.
        if (player.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()) || player
                .m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) || player
                .m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())) {
            player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
            player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 0);
            player.getPersistentData().m_128405_("jjku_angel_jacob_burst_left", 0);
            player.getPersistentData().m_128405_("jjku_angel_jacob_burst_step", 0);
            player.getPersistentData().m_128347_("jjku_angel_jacob_burst_ratio", 0.0d);
            player.getPersistentData().m_128405_("jjku_angel_jacob_burst_wait", 0);
            return;
        }
        boolean active = player.getPersistentData().m_128471_("jjku_angel_jacob_charge_active");
        // Charging only proceeds while this flag is already true; this method only ever clears it.
        if (!active)
            return;
        String sel = "";
        JujutsucraftModVariables.PlayerVariables jjc = (JujutsucraftModVariables.PlayerVariables) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        if (jjc.PlayerSelectCurseTechniqueName != null)
            sel = jjc.PlayerSelectCurseTechniqueName;
        // Removes the "§e" formatting code so a highlighted technique name still matches the plain
        // name below.
        String selPlain = sel.replace("§e", "");
        // Switching to another technique cancels the charge without firing.
        if (!selPlain.equals("Extension: Jacob's Ladder - Execute")) {
            player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
            return;
        }
        boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
        int ticks = player.getPersistentData().m_128451_("jjku_angel_jacob_charge_ticks");
        if (pressing) {
            // The counter stops at 40, so holding longer adds nothing.
            int next = Math.min(maxHold, ticks + 1);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", next);
            if (player.m_9236_() instanceof ServerLevel) {
                ServerLevel sl = (ServerLevel)player.m_9236_();
                // One particle burst shows while charging, and a different pair appears every
                // other tick once fully charged.
                if (next < maxHold) {
                    sl.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 6, 0.28D, 0.4D, 0.28D, 0.01D);
                } else if (next % 2 == 0) {
                    sl.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1.1D, player.m_20189_(), 14, 0.35D, 0.45D, 0.35D, 0.02D);
                    sl.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1.1D, player.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
            return;
        }
        // Reached on the first tick after Z is released with some charge stored.
        if (ticks > 0) {
            double ratio = Math.max(0.0d, Math.min(1.0d, ticks / (double) maxHold));
            // One extra shot per half of the full charge: 10 ticks gives ratio 0.25 and 2 shots,
            // 20 ticks gives 0.5 and 3 shots, and 40 ticks gives 1.0 and 4 shots.
            int burstShots = 2 + (int)Math.floor(ratio * 2.0D);
            boolean onlyOne = (burstShots <= 1);
            AngelJacobLadderExecuteProcedure.executeCharged(player.m_9236_(), player, ratio, true, onlyOne);
            if (onlyOne) {
                player.getPersistentData().m_128379_("jjku_angel_jacob_lock", true);
            } else {
                // Queues the remaining shots with step 1, so the first follow-up is already 0.1
                // weaker than this one.
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_left", burstShots - 1);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_step", 1);
                player.getPersistentData().m_128347_("jjku_angel_jacob_burst_ratio", ratio);
                player.getPersistentData().m_128405_("jjku_angel_jacob_burst_wait", 2);
            }
        }
        // Charge state is reset on release whether or not a shot fired, so a release with zero
        // ticks simply ends the charge.
        player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
        player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
        player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 0);
    }
}

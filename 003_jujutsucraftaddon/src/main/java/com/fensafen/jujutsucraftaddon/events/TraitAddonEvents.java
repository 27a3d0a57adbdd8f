/*
 * Drives trait and clan passives for players from Forge events. When a player deals damage while
 * holding the Vessel One trait, a Black Flash attempt is made at the victim's position. At the end
 * of each server-side player tick, the handler reads the addon and base-mod capabilities and
 * corrects derived capability values. It then adds or removes attribute modifiers and effects to
 * match the current trait and clan, counts down tick cooldowns kept in the player's persistent
 * data, and advances the Jacob's Ladder charge.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AngelJacobLadderExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RespawnedEffectStartedappliedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SacredTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TryVesselOneBlackFlashProcedure;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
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
     * Fixed UUID identifies the Inumaki movement-speed modifier, so the tick handler can test for
     * it, add it and remove it by the same key.
     */
    private static final UUID INUMAKI_SPEED_UUID = UUID.fromString("9d9fe224-1d63-44f7-aa6c-c8c3f8d2229b");

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only a player attacker qualifies, and only when the world is not client side.
        if (event.getSource().m_7639_() instanceof Player player && !player.m_9236_().f_46443_) {
            JujutsucraftaddonModVariables.PlayerVariables vars =
                    player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

            // A null trait is treated as empty and surrounding spaces are trimmed, so " Vessel One
            // " and "VesselOne" both match.
            String trait = vars.Trait == null ? "" : vars.Trait.trim();
            boolean isVesselOne = "Vessel One".equals(trait) || "VesselOne".equals(trait);
            if (isVesselOne) {
                Entity victim = event.getEntity();
                // The victim's coordinates are passed, not the attacker's, so the Black Flash is
                // resolved where the hit landed.
                TryVesselOneBlackFlashProcedure.execute(
                        player.m_9236_(),
                        victim.m_20185_(),
                        victim.m_20186_(),
                        victim.m_20189_(),
                        player
                );
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so each passive and each cooldown step runs once per tick
        // rather than once per phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        // Client-side ticks are skipped, so capability writes and syncs come from the server.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        // These snapshots are used only for the decisions below; writes go through ifPresent on
        // the live capability, so nothing is written to a fallback default object.
        JujutsucraftaddonModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjcVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());

        String trait = vars.Trait == null ? "" : vars.Trait.trim();
        boolean isVesselOne = "Vessel One".equals(trait) || "VesselOne".equals(trait);
        boolean isSwordMaster = "Sword Master".equals(trait);
        boolean isRejectedZenin = "Rejected Zenin".equals(vars.Clans);
        boolean isInumakiClan = "Inumaki".equals(vars.Clans);
        boolean isKusakabeClan = "Kusakabe".equals(vars.Clans);

        // Sacred Technique name cleanup:
        // while the active technique is 122, refresh the selection name
        // when it is stale or broken.
        double activeCt = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
        // The technique id is a double, so it is compared to CT_ID within 1e-4 instead of with ==.
        // The id comes from the second slot when SecondTechnique is set, otherwise from the first.
        if (Math.abs(activeCt - SacredTechniqueProcedure.CT_ID) < 1.0E-4) {
            boolean sacredDomainActive = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            String sacredName = SacredTechniqueProcedure.resolveSkillName(jjcVars.PlayerSelectCurseTechnique, sacredDomainActive);
            // An empty resolved name writes nothing. Otherwise the name is replaced and synced
            // when it differs from the stored one or when the stored one is judged broken.
            if (!sacredName.isEmpty()
                    && (!sacredName.equals(jjcVars.PlayerSelectCurseTechniqueName)
                    || SacredTechniqueProcedure.shouldReplaceBrokenSelectionName(jjcVars.PlayerSelectCurseTechniqueName))) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                    cap.PlayerSelectCurseTechniqueName = sacredName;
                    cap.syncPlayerVariables(player);
                });
            }
        }

        // Mirrors the trait check into TraitVesselOne, writing and syncing only when the stored
        // flag disagrees, so there is no sync on every tick.
        if (vars.TraitVesselOne != isVesselOne) {
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                cap.TraitVesselOne = isVesselOne;
                cap.syncPlayerVariables(player);
            });
        }

        int swordCd = player.getPersistentData().m_128451_("jjku_sm_moon_cd");
        // The cooldown is in ticks. The action-bar message is shown every 5 ticks and rounds
        // seconds up: 45 ticks gives (45+19)/20 = 3s, and 40 ticks gives 2s.
        if (isSwordMaster && swordCd > 0 && swordCd % 5 == 0) {
            int secs = (swordCd + 19) / 20;
            player.m_5661_(Component.m_237113_("Sword Master CD: " + secs + "s"), true);
        }

        // Rejected Zenin: output level is capped at 25 while Berserk is active.
        if (isRejectedZenin && player.m_21023_(JujutsucraftaddonModMobEffects.BERSERK.get())) {
            // This only lowers the level. Values at or below 25 are left alone, so nothing is
            // synced while the level is already capped.
            if (vars.OutputLevel > 25.0) {
                final double level = 25.0;
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(cap -> {
                            cap.OutputLevel = level;
                            cap.syncPlayerVariables(player);
                        });
            }
        }

        // Inumaki native passive: permanent movement speed boost.
        AttributeInstance moveSpeed = player.m_21051_(Attributes.f_22279_);
        if (moveSpeed != null) {
            if (isInumakiClan) {
                // The modifier is looked up by its UUID first, so only one copy is ever added.
                // Removal in the other branch uses the same UUID.
                if (moveSpeed.m_22111_(INUMAKI_SPEED_UUID) == null) {
                    moveSpeed.m_22125_(new AttributeModifier(
                            INUMAKI_SPEED_UUID,
                            "jjkur_inumaki_speed",
                            0.04D,
                            AttributeModifier.Operation.ADDITION
                    ));
                }
            } else {
                moveSpeed.m_22120_(INUMAKI_SPEED_UUID);
            }
        }

        // Kusakabe native passive: Simple Domain duration is automatically extended.
        boolean kusakabeBoosted = player.getPersistentData().m_128471_("jjku_kusakabe_sd_boosted");
        // The boosted flag marks that the current Simple Domain has already been extended. It is
        // cleared once the effect is gone or the clan changes, so the next cast can be extended
        // again.
        if (isKusakabeClan) {
            MobEffectInstance simpleDomain = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            if (simpleDomain != null) {
                if (!kusakabeBoosted) {
                    // For example, 300 ticks left becomes 460, while 1100 becomes 1200 because of
                    // the cap.
                    int boostedDuration = Math.min(1200, simpleDomain.m_19557_() + 160); // +8s once, max 60s.
                    // Re-adding the effect replaces it with the same amplifier and the longer
                    // duration; the ambient and particle flags are off and the icon is shown.
                    player.m_7292_(new MobEffectInstance(
                            JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
                            boostedDuration,
                            simpleDomain.m_19564_(),
                            false,
                            false,
                            true
                    ));
                    player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", true);
                }
            } else if (kusakabeBoosted) {
                player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", false);
            }
        } else if (kusakabeBoosted) {
            player.getPersistentData().m_128379_("jjku_kusakabe_sd_boosted", false);
        }

        // Vessel One passive: raised attack speed; the original base value is saved so it can be restored.
        AttributeInstance atkSpd = player.m_21051_(Attributes.f_22283_);
        if (atkSpd != null) {
            if (isVesselOne) {
                // An absent key reads as 0, so a stored base of zero or less means none has been
                // saved yet. In that case the current base is captured before it is raised.
                double base = player.getPersistentData().m_128459_("jjku_vessel_one_base_atkspd");
                if (base <= 0.0D) {
                    base = atkSpd.m_22115_();
                    player.getPersistentData().m_128347_("jjku_vessel_one_base_atkspd", base);
                }

                // Example: a saved base of 4.0 gives a base of 6.0, and the separate +2.0 modifier
                // applies on top of that. The base is rewritten only when it differs, so repeated
                // ticks change nothing.
                double newBase = base + 2.0D;
                if (atkSpd.m_22115_() != newBase) {
                    atkSpd.m_22100_(newBase);
                }

                if (atkSpd.m_22111_(RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID) == null) {
                    atkSpd.m_22125_(new AttributeModifier(
                            RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID,
                            "jjkur_vessel_one_atkspd",
                            2.0D,
                            AttributeModifier.Operation.ADDITION
                    ));
                }
            } else {
                double savedBase = player.getPersistentData().m_128459_("jjku_vessel_one_base_atkspd");
                // The saved base is restored and the key zeroed, so the next Vessel One period
                // captures a fresh base. The modifier is then removed by its shared UUID.
                if (savedBase > 0.0D) {
                    atkSpd.m_22100_(savedBase);
                    player.getPersistentData().m_128347_("jjku_vessel_one_base_atkspd", 0.0D);
                }
                atkSpd.m_22120_(RespawnedEffectStartedappliedProcedure.VESSEL_ONE_ATKSPD_UUID);
            }
        }

        // Keep Vessel One passive permanent (Deep Concentration) while trait is equipped.
        if (isVesselOne) {
            MobEffectInstance cur = player.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
            // The effect is reapplied when it is missing, at a different amplifier, or has under
            // 200 ticks left, so the long duration is topped up before it can run out.
            if (cur == null || cur.m_19564_() != 10 || cur.m_19557_() < 200) {
                player.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(),
                        999999,
                        10,
                        false,
                        false,
                        true
                ));
            }
        } else if (player.m_21023_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get())) {
            // Deep Concentration is removed from players without the trait, whatever granted it.
            player.m_21195_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        }

        // Each ability cooldown below drops by one per tick and stops at 0. The Jacob's Ladder
        // cooldown is lowered here, before handleAngelJacobCharge reads it in the same tick.
        int angelJacobCd = player.getPersistentData().m_128451_("jjku_angel_jacob_cd");
        if (angelJacobCd > 0) {
            player.getPersistentData().m_128405_("jjku_angel_jacob_cd", angelJacobCd - 1);
        }

        int angelExtCd = player.getPersistentData().m_128451_("jjku_angel_extinguish_cd");
        if (angelExtCd > 0) {
            player.getPersistentData().m_128405_("jjku_angel_extinguish_cd", angelExtCd - 1);
        }

        int angelJacobBaseCd = player.getPersistentData().m_128451_("jjku_angel_jacob_base_cd");
        if (angelJacobBaseCd > 0) {
            player.getPersistentData().m_128405_("jjku_angel_jacob_base_cd", angelJacobBaseCd - 1);
        }

        handleAngelJacobCharge(player);

        int beamCd = player.getPersistentData().m_128451_("jjku_cq_beam_cd");
        if (beamCd > 0) {
            player.getPersistentData().m_128405_("jjku_cq_beam_cd", beamCd - 1);
        }

        // Uses the value read earlier in this tick, after the action-bar message was shown for it.
        if (swordCd > 0) {
            player.getPersistentData().m_128405_("jjku_sm_moon_cd", swordCd - 1);
        }

        // Cursed Queen copy reset: once a new skill starts while the copy is ready, set CT2 back to 5.
        int cqReady = player.getPersistentData().m_128451_("CursedQueenCopyReady");
        // While a copy is ready, the skill value is stored each tick so a rising edge can be
        // found. For example, last 0 and current 3 counts as a new start, while 3 followed by 4
        // does not.
        if (cqReady == 1) {
            double lastSkill = player.getPersistentData().m_128459_("CursedQueenLastSkill");
            double currentSkill = player.getPersistentData().m_128459_("skill");

            boolean startedNow = lastSkill <= 0 && currentSkill > 0;
            player.getPersistentData().m_128347_("CursedQueenLastSkill", currentSkill);

            // On a new start, the second slot is set to 5 and both the ready and copied flags are
            // cleared, so this branch runs once per copy.
            if (startedNow) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                    cap.PlayerCurseTechnique2 = 5.0;
                    cap.syncPlayerVariables(player);
                });
                player.getPersistentData().m_128405_("CursedQueenCopyReady", 0);
                player.getPersistentData().m_128379_("YutaCTCopied", false);
            }
        }
    }

    /**
     * Runs the charged Jacob's Ladder execute as a state machine over persistent-data keys.
     * Holding PRESS_Z raises the charge ticks toward 40 and fires partial shots every 4 ticks.
     * Reaching 40 fires a full shot and sets a lock, and releasing early also fires a full shot.
     * Each full shot sets the cooldown to 200.
     */
    private static void handleAngelJacobCharge(Player player) {
        int maxHold = 40;

        // While locked, nothing else runs. The lock clears on the first tick the key is seen
        // released, so a key held past full charge cannot restart a charge.
        if (player.getPersistentData().m_128471_("jjku_angel_jacob_lock")) {
            if (!player.getPersistentData().m_128471_("PRESS_Z")) {
                player.getPersistentData().m_128379_("jjku_angel_jacob_lock", false);
            }
            return;
        }

        int extCd = player.getPersistentData().m_128451_("jjku_angel_jacob_cd");
        // A pending cooldown or any of the three listed effects cancels a charge in progress and
        // resets its ticks and fire timer without firing.
        if (extCd > 0 || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                || player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
            player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
            player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 0);
            return;
        }

        boolean active = player.getPersistentData().m_128471_("jjku_angel_jacob_charge_active");
        // This handler never sets the active flag itself; it only advances a charge whose flag is
        // already set.
        if (!active) {
            return;
        }

        String sel = "";
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (jjc.PlayerSelectCurseTechniqueName != null) {
            sel = jjc.PlayerSelectCurseTechniqueName;
        }
        // The yellow formatting code is stripped before comparing, so the highlighted and plain
        // names both match. Any other selection cancels the charge without firing or setting a
        // cooldown.
        String selPlain = sel.replace("§e", "");
        if (!selPlain.equals("Extension: Jacob's Ladder - Execute")) {
            player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
            return;
        }

        boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
        int ticks = player.getPersistentData().m_128451_("jjku_angel_jacob_charge_ticks");
        int fireCd = player.getPersistentData().m_128451_("jjku_angel_jacob_fire_cd");

        // The fire timer is lowered before it is re-read below. After a shot sets it to 4, it
        // counts 3, 2, 1, 0, so the next partial shot comes 4 ticks later.
        if (fireCd > 0) {
            player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", fireCd - 1);
        }

        if (pressing) {
            int next = Math.min(maxHold, ticks + 1);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", next);

            int newCd = player.getPersistentData().m_128451_("jjku_angel_jacob_fire_cd");
            if (newCd <= 0) {
                // The ratio is the held fraction clamped to 0..1; for example, 10 ticks gives
                // 0.25. Partial shots pass false as the last argument, and full shots pass true.
                double ratio = Math.max(0.0D, Math.min(1.0D, next / (double) maxHold));
                AngelJacobLadderExecuteProcedure.executeCharged(player.m_9236_(), player, ratio, true, false);
                player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 4);
            }

            // At 40 ticks, this tick's partial shot, if due, is followed by a full-power one. All
            // charge state is then cleared and the lock is set.
            if (next >= maxHold) {
                AngelJacobLadderExecuteProcedure.executeCharged(player.m_9236_(), player, 1.0D, true, true);
                player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
                player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
                player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 0);
                player.getPersistentData().m_128405_("jjku_angel_jacob_cd", 200);
                player.getPersistentData().m_128379_("jjku_angel_jacob_lock", true);
            }
        } else {
            // Releasing after any charge fires at full power however long it was held; a single
            // tick still passes 1.0.
            if (ticks > 0) {
                AngelJacobLadderExecuteProcedure.executeCharged(player.m_9236_(), player, 1.0D, true, true);
                player.getPersistentData().m_128405_("jjku_angel_jacob_cd", 200);
            }
            player.getPersistentData().m_128379_("jjku_angel_jacob_charge_active", false);
            player.getPersistentData().m_128405_("jjku_angel_jacob_charge_ticks", 0);
            player.getPersistentData().m_128405_("jjku_angel_jacob_fire_cd", 0);
        }
    }
}

package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Race buffs and config-driven race values. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class RaceBuffs {

    private RaceBuffs() {}

    // ---- Stable attribute-modifier UUIDs (never change) ----
    private static final UUID INCARNATED_SPEED_UUID = UUID.fromString("8f1b0a2a-4f59-4f9c-9d9a-0b7f0c8d7f01");
    /**
     * Each id is both the add key and the lookup key in addOrRemove. Changing one means a modifier
     * already applied under the old id is no longer found or removed.
     */
    private static final UUID INCARNATED_DAMAGE_UUID = UUID.fromString("a4e2d6b4-8c9a-4d2f-9c4a-1e4b8a7b5f02");
    private static final UUID INCARNATED_ARMOR_UUID = UUID.fromString("d1f2a4b5-6c7d-4a3b-8f1e-9c0b1a2d3e03");
    private static final UUID INCARNATED_HP_UUID = UUID.fromString("c9a1b2c3-d4e5-4f6a-9b8c-7d6e5f4a3b04");
    private static final UUID INCARNATED_ATKSPD_UUID = UUID.fromString("b0c1d2e3-f4a5-4b6c-9d8e-7f6a5b4c3d05");

    // jjku-owned mastery baseline (last seen PlayerTechniqueUsedNumber)
    private static final String K_LAST_MASTERY = "jjkuRaceLastMastery";

    // ---- Race detection ----
    private static boolean hasFlag(Entity e, String key) {
        if (e == null)
            return false;
        // A flag counts if either read of the key says so. The numeric form must equal exactly 1,
        // so a stored 2 or 0.5 does not count.
        return e.getPersistentData().m_128471_(key) || e.getPersistentData().m_128459_(key) == 1d;
    }

    public static boolean isSorcerer(Entity e) { return hasFlag(e, "JujutsuSorcerer"); }
    public static boolean isCursedSpirit(Entity e) { return hasFlag(e, "CursedSpirit"); }
    /**
     * Excluding CursedSpirit keeps a CurseUser that is also a spirit from getting the incarnated
     * bonuses on top of regeneration.
     */
    public static boolean isIncarnated(Entity e) { return hasFlag(e, "CurseUser") && !hasFlag(e, "CursedSpirit"); }

    // ---- Server tick ----
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both phases, so this limits the work to one run per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Only server players are handled; client copies never touch attributes or capabilities
        // here.
        if (!(event.player instanceof ServerPlayer p)) return;

        // The work runs only when f_19797_ is a multiple of 20. The 51-tick regeneration below is
        // renewed before it expires, and each gap passes duration 50, where level I heals.
        if ((p.f_19797_ % 20) != 0) return;

        // Isolate racial perks
        try {
            // An exception skips the remaining race steps for this pass only. The catch logs it
            // and the next pass tries again.
            tickIncarnated(p);
            tickCursedSpirit(p);
            tickSorcerer(p);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("[JJKUR] RaceBuffs tick failed (crash prevented)", t);
        }
    }

    // Incarnated: flat attribute bonuses, gated by Enabled.
    private static void tickIncarnated(ServerPlayer p) {
        // A false value still goes through addOrRemove rather than returning early, so the bonuses
        // are stripped when the player stops being Incarnated or the config disables them.
        boolean on = isIncarnated(p) && cfg("race_incarnated_enabled", 1d) > 0;
        addOrRemove(p, Attributes.f_22279_, INCARNATED_SPEED_UUID, "jjku_incarnated_speed",     cfg("race_incarnated_speed", 0.02), on);
        addOrRemove(p, Attributes.f_22281_, INCARNATED_DAMAGE_UUID, "jjku_incarnated_damage",    cfg("race_incarnated_damage", 2.0), on);
        addOrRemove(p, Attributes.f_22284_, INCARNATED_ARMOR_UUID, "jjku_incarnated_armor",      cfg("race_incarnated_armor", 2.0),  on);
        addOrRemove(p, Attributes.f_22276_, INCARNATED_HP_UUID, "jjku_incarnated_hp",          cfg("race_incarnated_health", 4.0), on);
        addOrRemove(p, Attributes.f_22283_, INCARNATED_ATKSPD_UUID, "jjku_incarnated_atkspd",      cfg("race_incarnated_attack_speed", 0.1), on);
    }

    private static void addOrRemove(LivingEntity living, Attribute attribute, UUID id, String name, double amount,
            boolean enabled) {
        // An entity without this attribute is left alone.
        AttributeInstance inst = living.m_21051_(attribute);
        if (inst == null)
            return;
        // Target amount: 0 removes the modifier, anything else (incl. negative) applies it at face value.
        double want = (enabled && amount != 0.0) ? amount : 0.0;
        AttributeModifier existing = inst.m_22111_(id);
        double have = existing != null ? existing.m_22218_() : 0.0;
        // An exact match makes the per-second call a no-op. A changed config value fails the match
        // and the modifier is replaced.
        if (existing != null && have == want)
            return; // current modifier already matches the desired state
        if (existing == null && want == 0.0)
            return; // nothing to remove (desired state is "off")
        // Removing first keeps at most one modifier per id when the amount changes.
        inst.m_22120_(id);
        if (want != 0.0) {
            inst.m_22125_(
                    new AttributeModifier(id, name, want,
                            AttributeModifier.Operation.ADDITION));
        }
    }

    // Cursed Spirit: passive regeneration.
    private static void tickCursedSpirit(ServerPlayer p) {
        if (!isCursedSpirit(p))
            return;

        if (cfg("race_spirit_regen_enabled", 1d) <= 0)
            return;

        // With no capability present, a fresh PlayerVariables supplies its default CursedLevel.
        double cursedLevel = p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).CursedLevel;

        double per = cfg("race_spirit_regen_per_grade", 15000d);
        int maxAmp = (int) Math.round(cfg("race_spirit_regen_max_amplifier", 3d));
        int amp = 0;
        // When per is 0, the amplifier stays 0. Example: CursedLevel 40000 with per 15000 gives
        // floor(2.67) = 2, below the cap of 3, which is Regeneration III.
        if (per > 0)
            amp = (int) Math.floor(Math.max(0, cursedLevel) / per);
        amp = Math.max(0, Math.min(maxAmp, amp));

        // Ambient and visible are both false, so the effect shows no particles.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 51, amp, false, false));
    }

    // Sorcerer: passive CE gain + mastery bonus.
    private static void tickSorcerer(ServerPlayer p) {
        if (!isSorcerer(p))
            return;

        // Passive CE/sec
        double ceGain = cfg("race_sorcerer_ce_per_sec", 1d);
        if (ceGain > 0) {
            JujutsucraftModVariables.PlayerVariables vars = p
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            double cur = vars.PlayerCursePower;
            double max = vars.PlayerCursePowerMAX;
            // At or above max nothing is written. Example: cur 99.5, max 100, gain 1 gives 100,
            // not 100.5.
            if (cur < max) {
                double next = Math.min(max, cur + ceGain);
                p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                    cap.PlayerCursePower = next;
                    cap.syncPlayerVariables(p);
                });
            }
        }

        // Technique mastery bonus: grant a fraction of the natural growth since the last check.
        double bonus = cfg("race_sorcerer_mastery_bonus", 0.2d);
        if (bonus > 0) {
            JujutsucraftModVariables.PlayerVariables jjc = p
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            double now = jjc.PlayerTechniqueUsedNumber;
            // A baseline of 0 counts as unprimed, so the first pass only records the baseline and
            // grants nothing.
            double last = p.getPersistentData().m_128459_(K_LAST_MASTERY);
            double delta = now - last;
            boolean primed = last > 0;
            if (delta > 0 && primed) {
                // Example: last 100, now 110, bonus 0.2 gives extra 2, target 112. The baseline
                // becomes 112, so the bonus itself is not counted as growth next time.
                double extra = delta * bonus;
                if (extra > 0) {
                    double target = now + extra;
                    p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                        cap.PlayerTechniqueUsedNumber = target;
                        cap.syncPlayerVariables(p);
                    });
                    now = target;
                }
            }
            // The baseline is saved even when nothing was granted, so a drop in the count simply
            // resets it. While the bonus is 0 the baseline is not updated, so growth during that
            // time is rewarded once it is re-enabled.
            p.getPersistentData().m_128347_(K_LAST_MASTERY, now);
        }
    }

    // ---- Config reader ----
    public static double cfg(String key, double fallback) {
        try {
            double v = ServerConfigRegistry.getDouble("Races." + key);
            // Negative or unreadable values fall back to the default, so a configured value is
            // never below 0. A value of 0 is kept and disables that perk.
            return v >= 0 ? v : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    // ---- Tooltip description lines (built from the live config so they always match) ----
    public static String[] raceLines(String race) {
        // Null maps to "", which hits default and returns an empty array. Matching is on exact
        // display names.
        switch (race == null ? "" : race) {
            case "Jujutsu Sorcerer":
                return new String[] {
                        "+" + trim(cfg("race_sorcerer_ce_per_sec", 1.0)) + " cursed energy per second, even without a technique",
                        "+" + pct(cfg("race_sorcerer_mastery_bonus", 0.2)) + " technique mastery gain"
                };
            case "Cursed Spirit":
                return new String[] {
                        "Passive health regeneration that grows with your grade",
                        "Regeneration " + roman(1) + " at the start, up to "
                                + roman((int) Math.round(cfg("race_spirit_regen_max_amplifier", 3)) + 1) + " at high Cursed Level",
                        "Cannot use Reverse Cursed Technique"
                };
            case "Incarnated Sorcerer":
                return new String[] {
                        "+" + trim(cfg("race_incarnated_health", 4.0)) + " max health, +"
                                + trim(cfg("race_incarnated_damage", 2.0)) + " attack damage, +"
                                + trim(cfg("race_incarnated_armor", 2.0)) + " armor",
                        "Faster movement and attack speed",
                        "Gains cursed energy equal to 50% of the damage you deal"
                };
            default:
                return new String[0];
        }
    }

    private static String roman(int n) {
        switch (n) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            default: return String.valueOf(n);
        }
    }

    private static String pct(double frac) {
        double p = frac * 100.0;
        // Example: 0.2 gives "20%", 0.1234 gives "12.3%". Locale.ROOT keeps the decimal point a
        // dot.
        String s = (p == Math.floor(p)) ? String.valueOf((int) p) : String.format(Locale.ROOT, "%.1f", p);
        return s + "%";
    }

    private static String trim(double d) {
        // Example: 2.0 gives "2", 0.02 gives "0.02".
        return (d == Math.floor(d)) ? String.valueOf((int) d) : String.valueOf(d);
    }
}

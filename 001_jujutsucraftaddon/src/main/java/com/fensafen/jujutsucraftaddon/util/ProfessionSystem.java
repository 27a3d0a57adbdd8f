/*
 * Tracks a player's profession and experience, both stored in the addon PlayerVariables
 * capability, with tuning read from server config keys prefixed "Professions.". Levels 1 to 5 come
 * from BASE_THRESHOLDS multiplied by level_cost_mult. addExp raises ProfessionEXP on the server
 * only, syncs it, and announces any level-up. Per-level effect values and the display text are
 * computed from the same level, so the shown numbers match the effects.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ProfessionSystem {
    public static final int MAX_LEVEL = 5;

    private static final String CAT = "Professions.";
    /**
     * Each entry is the cumulative EXP needed to reach one level: index i unlocks level i + 1, and
     * index 0 is the floor of level 1.
     */
    private static final double[] BASE_THRESHOLDS = { 0, 300, 900, 2000, 4000 };

    private ProfessionSystem() {
    }

    /**
     * The index is clamped to the array, and a multiplier of zero or less falls back to 1. For
     * example, with a multiplier of 1.5, index 2 gives 1350.
     */
    private static double threshold(int i) {
        int idx = Math.max(0, Math.min(BASE_THRESHOLDS.length - 1, i));
        double mult = cfg("level_cost_mult", 1.0);
        if (mult <= 0)
            mult = 1.0;
        return BASE_THRESHOLDS[idx] * mult;
    }

    // ─────────── CONFIG ───────────

    public static double cfg(String key, double fallback) {
        // A negative config value, or any exception while reading it, returns the fallback. A
        // value of 0 is kept as it is.
        try {
            double v = ServerConfigRegistry.getDouble(CAT + key);
            return v >= 0 ? v : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    // ─────────── CAPABILITY ACCESS ───────────

    private static JujutsucraftaddonModVariables.PlayerVariables cap(Entity e) {
        // A missing capability gives a fresh default PlayerVariables, so reads return defaults and
        // any write to that object is lost.
        return e.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }

    /**
     * Quotes and surrounding whitespace are stripped; a null entity, a null value or an empty
     * string all give "None".
     */
    public static String professionOf(Entity e) {
        if (e == null) return "None";
        String raw = cap(e).Profession;
        if (raw == null) return "None";
        raw = raw.replace("\"", "").trim();
        return raw.isEmpty() ? "None" : raw;
    }

    public static String displayName(String prof) {
        return "Sage".equals(prof) ? "Jujutsu Sage" : prof;
    }

    // ─────────── LEVELING (EXP is only added server-side) ───────────

    public static int levelFor(double exp) {
        // The loop walks the thresholds in ascending order and stops at the first one not reached.
        // With a multiplier of 1 and 950 EXP: 300 is reached (level 2), 900 is reached (level 3),
        // 2000 is not, so the result is 3. Negative EXP stays at level 1.
        int lvl = 1;
        for (int i = 1; i < BASE_THRESHOLDS.length; i++) {
            if (exp >= threshold(i))
                lvl = i + 1;
            else
                break;
        }
        return lvl;
    }

    public static int levelOf(Entity e) {
        return e == null ? 1 : levelFor(cap(e).ProfessionEXP);
    }

    /**
     * Gives the EXP at which the given level begins: level 1 starts at 0 and level 3 at 900.
     * Levels below 1 clamp to index 0.
     */
    public static double levelFloor(int level) {
        return threshold(level - 1);
    }

    public static double nextThreshold(int level) {
        // A return value of -1 means there is no next level.
        return level >= MAX_LEVEL ? -1 : threshold(level);
    }

    public static double progressFraction(Entity e) {
        double exp = cap(e).ProfessionEXP;
        int lvl = levelFor(exp);
        if (lvl >= MAX_LEVEL)
            return 1.0;
        // For example, 1450 EXP is level 3, with a floor of 900 and a next threshold of 2000, so
        // the fraction is 550 / 1100 = 0.5.
        double floor = levelFloor(lvl), next = threshold(lvl), span = next - floor;
        return span <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (exp - floor) / span));
    }

    public static String progressText(Entity e) {
        double exp = cap(e).ProfessionEXP;
        int lvl = levelFor(exp);
        if (lvl >= MAX_LEVEL)
            return "MAX";
        // Both numbers are truncated, so 1450.7 EXP at level 3 shows as "1450 / 2000 EXP".
        return (int) Math.floor(exp) + " / " + (int) threshold(lvl) + " EXP";
    }

    public static void addExp(Entity e, double amount) {
        if (e == null || amount <= 0)
            return;
        // EXP is added only on the logical server, and only for an entity that has a profession.
        if (e.m_9236_().m_5776_())
            return;
        String prof = professionOf(e);
        if ("None".equals(prof))
            return;
        // The amount is scaled by exp_rate, and a configured rate of 0 stops the gain entirely.
        amount *= cfg("exp_rate", 1.0);
        if (amount <= 0)
            return;
        int before = levelFor(cap(e).ProfessionEXP);
        double target = cap(e).ProfessionEXP + amount;
        // The new total is written and synced only if the capability is present. The level is
        // computed before and after the change to detect a level-up.
        e.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.ProfessionEXP = target;
            vars.syncPlayerVariables(e);
        });
        int after = levelFor(target);
        // The level-up message goes only to players, and only when the level actually rose.
        if (after > before && e instanceof Player p) {
            p.m_5661_(Component.m_237113_("\u00A76\u272A Profession Level Up! \u00A7e" + displayName(prof) + " \u00A77Lv." + after), false);
        }
    }

    // ─────────── PER-LEVEL EFFECTS ───────────

    private static int idx(int level) {
        // Converts a level to an array index from 0 to 4, so out-of-range levels use the nearest
        // end of the table.
        return Math.max(0, Math.min(4, level - 1));
    }

    public static double warriorAntiHealChance(int level) {
        double[] b = new double[] { 0.02, 0.035, 0.05, 0.07, 0.10 };
        // For example, level 3 gives 0.05 times the multiplier, and the result is clamped to the
        // range 0 to 1.
        double c = b[idx(level)] * cfg("warrior_antiheal_mult", 1.0);
        return Math.max(0.0, Math.min(1.0, c));
    }

    public static double sageCursedMult(int level) {
        double[] b = new double[] { 2, 3, 4, 5, 6 };
        return b[idx(level)] * cfg("sage_cursed_gain_mult", 1.0);
    }

    public static double healerFatigueDiv(int level) {
        double[] b = new double[] { 1.5, 1.75, 2.0, 2.5, 3.0 };
        double div = b[idx(level)] * cfg("healer_fatigue_div_mult", 1.0);
        // A divisor of zero or less is replaced by 1, so the caller's division stays defined.
        return div <= 0 ? 1.0 : div;
    }

    public static double blacksmithChanceMult(int level) {
        // Level 1 gives 1.0, and with the default bonus of 0.15 per level, level 5 gives 1.6.
        return 1.0 + idx(level) * cfg("bs_level_bonus_per_level", 0.15);
    }

    public static double bsChance(String key, double base, int level) {
        // The config key, when set, overrides the base chance. For example, fire with base 0.10 at
        // level 5 gives 0.10 × 1.6 = 0.16, clamped to the range 0 to 1.
        double c = cfg(key, base) * blacksmithChanceMult(level);
        return Math.max(0.0, Math.min(1.0, c));
    }

    // ─────────── DISPLAY TEXT ───────────

    public static String howToLevel(String prof) {
        return switch (prof) {
            case "Warrior" -> "Level up: defeat strong enemies in melee.";
            case "Healer" -> "Level up: FULLY heal an ally (Sneak + RCT). Own RCT gives a little.";
            case "Sage" -> "Level up: defeat cursed spirits & sorcerers.";
            case "Blacksmith" -> "Level up: land element-empowered hits.";
            default -> "";
        };
    }

    public static String[] bonusLines(String prof, int level) {
        return switch (prof) {
            case "Warrior" -> new String[] {
                    "Anti-Heal on hit: " + pct(warriorAntiHealChance(level)),
                    "120% Mode via Black Flash (OutputLevel 5+)",
                    "Fist Technique tiers (unlock below)"
            };
            case "Healer" -> new String[] {
                    "Immune to Anti-Heal effects",
                    "RCT fatigue divided by " + trim(healerFatigueDiv(level)),
                    "Sneak + RCT: heal allies with real RCT - the cost hits you"
            };
            case "Sage" -> new String[] {
                    "Cursed-Level gain x" + trim(sageCursedMult(level)) + " per kill",
                    "+2 RCT mastery per heal command",
                    "Faster overall progression"
            };
            case "Blacksmith" -> new String[] {
                    "Element on-hit chance x" + trim(blacksmithChanceMult(level)),
                    "Pick an element below"
            };
            default -> new String[0];
        };
    }

    public static String[] elementLines(String element, int level) {
        // A null element or an unknown name gives an empty array.
        if (element == null)
            return new String[0];
        return switch (element) {
            case "Lightning" -> new String[] {
                    pct(bsChance("bs_lightning_chance", 0.05, level)) + " per hit: a Thunder Impact strikes the target."
            };
            case "Fire" -> new String[] {
                    pct(bsChance("bs_fire_chance", 0.10, level)) + " per hit: the target burns for 15s.",
                    "While it burns: Poison or Slowness, plus a homing flame bullet."
            };
            case "Earth" -> new String[] {
                    pct(bsChance("bs_earth_chance", 0.05, level)) + " per hit: a heavy second strike (double damage).",
                    "The recoil slows YOU for 5s - strongest hit, but risky."
            };
            case "Water" -> new String[] {
                    "EVERY hit slows the target (Slowness II, 3s). No luck needed.",
                    "The reliable one: no burst, but it always lands."
            };
            case "Wind" -> new String[] {
                    pct(bsChance("bs_wind_slash_chance", 0.50, level)) + " per hit: a flying slash flies off you.",
                    pct(bsChance("bs_wind_tornado_chance", 0.01, level)) + " per hit: a tornado spawns instead.",
                    "When YOU get hit: 5% chance the wind shoves you out of the way."
            };
            default -> new String[0];
        };
    }

    public static String elementShort(String element) {
        // A null element is treated as an empty string, so it reaches the default branch instead
        // of throwing.
        return switch (element == null ? "" : element) {
            case "Lightning" -> "Rare Thunder Impact strike";
            case "Fire" -> "Ignite + poison/slow + flame bullet";
            case "Earth" -> "Rare double damage, slows you";
            case "Water" -> "Slows on EVERY hit (reliable)";
            case "Wind" -> "Frequent flying slash, rare tornado";
            default -> "";
        };
    }

    private static String pct(double frac) {
        // Whole percentages are shown without decimals, and others with one decimal using the ROOT
        // locale. For example, 0.05 gives "5%" and 0.035 gives "3.5%".
        double p = frac * 100.0;
        String s = (p == Math.floor(p)) ? String.valueOf((int) p) : String.format(Locale.ROOT, "%.1f", p);
        return s + "%";
    }

    private static String trim(double d) {
        // Whole numbers lose their ".0": 2.0 gives "2", while 1.75 stays "1.75".
        return d == Math.floor(d) ? String.valueOf((int) d) : String.valueOf(d);
    }
}

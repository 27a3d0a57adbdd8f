/*
 * Builds a fixed, ordered table of tunable numeric settings when the class loads. Each setting has
 * a key, a display group and label, a default, a min and max, an integer flag, a unit and a
 * tooltip. The static initializer fills a registration-order list and a key map through add, and
 * the Admin Gojo helper turns one call into a fixed block of keys per prefix. Callers read the
 * table through getAll, find and getGroups. They pass raw numbers through clamp to bring them into
 * a setting's range, with rounding for integer settings.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Registry of adjustable values, including the admin Gojo shader profile entries,
// with lookup and clamping helpers.
public class ValueRegistry {

    /**
     * Immutable description of one setting. def, min and max are doubles even when isInt is true,
     * so an integer setting such as a tick count holds values like 20.0, and isInt only tells
     * clamp to round. unit and tooltip are display text and play no part in any computation here.
     * The record's generated equals and hashCode cover all nine components, so two entries that
     * differ only in tooltip are unequal.
     */
    public record Value(String key, String group, String displayName,
                        boolean isInt, double def, double min, double max,
                        String unit, String tooltip) { }

    /**
     * Holds every registered setting in the order add was called, which is the order getAll
     * exposes and getGroups walks. This field and BY_KEY are declared above the static block, so
     * Java runs their initializers first. Moving either declaration below the block would leave it
     * null while add runs, and loading the class would fail with an initializer error.
     */
    private static final List<Value> ALL = new ArrayList<>();
    /**
     * Key index used by find and clamp. If the same key were added twice, put would keep only the
     * later record while ALL would hold both. find and getAll would then disagree about that key.
     */
    private static final Map<String, Value> BY_KEY = new LinkedHashMap<>();

    /**
     * Single write path into the registry. It is private and reached only from the static block,
     * directly or through the Admin Gojo helpers, so the table is complete once class
     * initialization finishes. It checks nothing: a default outside min..max, a min above max or a
     * blank key would be stored exactly as passed.
     */
    private static void add(String key, String group, String displayName,
                            boolean isInt, double def, double min, double max,
                            String unit, String tooltip) {
        Value v = new Value(key, group, displayName, isInt, def, min, max, unit, tooltip);
        // Appending to the list and indexing by key in the same call keeps the two views in step
        // for each distinct key. Both structures are plain, unsynchronized collections, but they
        // are only written during class initialization, which the JVM runs once before any other
        // access.
        ALL.add(v);
        BY_KEY.put(key, v);
    }

    /**
     * Expands one Admin Gojo ability into fifteen settings under the group "Admin Gojo": nine
     * shader scalars followed by six colour channels, all keyed as prefix plus ".shader_…". The
     * numeric arguments become that profile's defaults, while min, max and unit are the same for
     * every profile. Example: prefix "admin_gojo.red" with label "Red" yields
     * "admin_gojo.red.shader_shell_radius", labelled "Red: Shell Radius". The five calls in the
     * static block therefore add seventy-five entries. Calling it twice with one prefix would
     * register every key twice.
     */
    private static void addAdminGojoShaderProfile(String prefix, String label,
                                                  double coreRadius, double shellRadius,
                                                  double distortionRadius, double distortion,
                                                  double ringSharpness, double coreDarkness,
                                                  int durationTicks,
                                                  int coreRed, int coreGreen, int coreBlue,
                                                  int shellRed, int shellGreen, int shellBlue) {
        // Integer flag with range 0–1 and default 1 for every profile; no argument feeds it.
        // Because isInt is true, clamp rounds any raw value to 0 or 1, so 0.4 becomes 0 and 0.6
        // becomes 1. Inputs like 5 or -3 are first bounded to 1 or 0.
        add(prefix + ".shader_enabled", "Admin Gojo", label + ": Spatial Shader", true, 1, 0, 1, "0/1",
                "Render the additional raymarched spatial layer for this ability (0 = off).");
        // The default comes from coreRadius. The 0.25 floor equals the smallest value any profile
        // passes, so Blue and Maximum Blue sit exactly on the lower bound and clamp can only raise
        // their core radius.
        add(prefix + ".shader_core_radius", "Admin Gojo", label + ": Core Radius", false,
                coreRadius, 0.25, 4.0, "blocks",
                "Radius of the independent raymarched core; it does not scale with the JJC entity.");
        // Default from shellRadius, which runs from 1.20 for Blue up to 4.80 for Maximum Red
        // across the profiles, well inside 0.25–32. clamp bounds this key on its own and never
        // compares it with the core radius.
        add(prefix + ".shader_shell_radius", "Admin Gojo", label + ": Shell Radius", false,
                shellRadius, 0.25, 32.0, "blocks",
                "Radius reached by the visible spatial ring or shell.");
        // Range 0.5–96 blocks with profile defaults between 3.2 and 7.5. Like every bound in this
        // table it belongs to this key alone; nothing here ties the distortion radius to the shell
        // radius.
        add(prefix + ".shader_distortion_radius", "Admin Gojo", label + ": Distortion Radius", false,
                distortionRadius, 0.5, 96.0, "blocks",
                "World radius in which the background may bend around the core.");
        // Fractional strength bounded to 0–3. The profiles pass 0.28 (Blue) up to 0.78 (Maximum
        // Blue). Since isInt is false, clamp keeps a raw 1.25 as 1.25 and turns 4 into 3.
        add(prefix + ".shader_distortion", "Admin Gojo", label + ": Distortion Strength", false,
                distortion, 0.0, 3.0, "x",
                "Strength of the background-space distortion (0 = no background bending).");
        // Bounded to 1–64 with profile defaults 12, 14, 18, 20 and 15. The floor of 1 means clamp
        // turns a raw 0 or any negative value into 1.
        add(prefix + ".shader_ring_sharpness", "Admin Gojo", label + ": Ring Sharpness", false,
                ringSharpness, 1.0, 64.0, "x",
                "Higher values draw a thinner, harder spatial ring.");
        // Unit-interval value: both Blue profiles pass 0.95 and the Red and Purple profiles pass
        // 0.0, which is the lower bound. clamp maps a raw 1.4 to 1.0 and a raw -0.2 to 0.0.
        add(prefix + ".shader_core_darkness", "Admin Gojo", label + ": Core Darkness", false,
                coreDarkness, 0.0, 1.0, "x",
                "Darkens the configured core color (1 = fully dark, 0 = full color).");
        // Default is hard-wired to 0 for every profile; no method parameter reaches it, so
        // changing a profile's disc default means changing this line for all of them. It is an
        // integer 0/1 flag, rounded like shader_enabled.
        add(prefix + ".shader_disc_enabled", "Admin Gojo", label + ": Accretion Disc", true,
                0, 0, 1, "0/1",
                "Draw a tinted accretion plane for this profile; Gojo effects default to off.");
        // durationTicks is an int widened to double for the record. Defaults run from 12 (Red) to
        // 1200 (Purple). Purple's default equals the upper bound, so clamp can only shorten it,
        // and a raw 0 comes back as 1.
        add(prefix + ".shader_duration_ticks", "Admin Gojo", label + ": Shader Duration", true,
                durationTicks, 1, 1200, "ticks",
                "Maximum lifetime of the cosmetic shader layer; the host entity may end it earlier.");
        // The six channel calls run in a fixed order, core red, green, blue then shell red, green,
        // blue. That order is what getAll shows for every profile, right after the duration entry.
        addColorChannel(prefix, label, "core", "Core", "Red", coreRed);
        addColorChannel(prefix, label, "core", "Core", "Green", coreGreen);
        addColorChannel(prefix, label, "core", "Core", "Blue", coreBlue);
        addColorChannel(prefix, label, "shell", "Shell", "Red", shellRed);
        addColorChannel(prefix, label, "shell", "Shell", "Green", shellGreen);
        addColorChannel(prefix, label, "shell", "Shell", "Blue", shellBlue);
    }

    /**
     * Builds one integer colour channel entry with range 0–255 and unit "RGB". keyPart goes into
     * the key and colorPart into the label and, lowercased, into the tooltip. channel appears as
     * given in the label and lowercased in the key. Example: ("admin_gojo.blue", "Blue", "core",
     * "Core", "Red", 2) registers "admin_gojo.blue.shader_core_color_red" with label "Blue: Core
     * Red", default 2 and tooltip "Red channel of the core shader color."
     */
    private static void addColorChannel(String prefix, String label, String keyPart,
                                        String colorPart, String channel, int defaultValue) {
        // Because the entry is integer-typed, clamp bounds then rounds: a raw 300 becomes 255, -4
        // becomes 0, 12.5 rounds up to 13, and 12.4 rounds down to 12.
        add(prefix + ".shader_" + keyPart + "_color_" + channel.toLowerCase(), "Admin Gojo",
                label + ": " + colorPart + " " + channel, true, defaultValue, 0, 255, "RGB",
                channel + " channel of the " + colorPart.toLowerCase() + " shader color.");
    }

    static {
        // Mahoraga adaptation (MahoragaAdaptation, YutaCopiedAdaptation)
        add("mahoraga.adapt.max_slots", "Mahoraga Adaptation", "Adaptation Slots", true, 50, 5, 800, "slots",
                "Different sources the wheel keeps progress for; a new source is not counted once all are taken.");
        // Fractional progress value, range 0.1–100 with default 1.0. Since isInt is false, clamp
        // returns 0.05 as 0.1 but keeps 2.75 unchanged.
        add("mahoraga.adapt.start_progress", "Mahoraga Adaptation", "Start Progress", false, 1.0, 0.1, 100.0, "progress",
                "Progress a technique, domain or melee key starts with on its first hit (complete at 100).");
        // Range 0.01–10 with default 0.1. The tooltip's completion point of 10 equals this key's
        // upper bound.
        add("mahoraga.adapt.damage_step", "Mahoraga Adaptation", "Damage Step", false, 0.1, 0.01, 10.0, "progress",
                "Progress a damage source gains per hit (complete at 10); Yuta's copy gains a tenth of it.");
        // Unit-interval share, default 0.2. clamp keeps any value between 0 and 1 as given, so
        // 0.333 stays 0.333, and a NaN input comes back as 0.2.
        add("mahoraga.adapt.damage_fraction", "Mahoraga Adaptation", "Adapted Damage", false, 0.2, 0.0, 1.0, "x",
                "Share of the damage still taken once a source is fully adapted; it falls to this linearly.");
        // Integer tick count from 1 to 200. A raw 0 or negative input comes out of clamp as 1, so
        // the interval read through clamp is never zero.
        add("mahoraga.adapt.tick_interval", "Mahoraga Adaptation", "Turn Interval", true, 20, 1, 200, "ticks",
                "Ticks between two passes that advance the started technique and domain keys.");
        add("mahoraga.adapt.technique_step", "Mahoraga Adaptation", "Technique Step", false, 5.0, 0.1, 100.0, "progress",
                "Progress a started technique or melee key gains each pass.");
        add("mahoraga.adapt.slow_step", "Mahoraga Adaptation", "Domain/Infinity Step", false, 1.0, 0.1, 100.0, "progress",
                "Progress a started domain or skill205-220 key gains each pass.");
        add("mahoraga.adapt.mastery_step_fraction", "Mahoraga Adaptation", "Mastery Step", false, 0.5, 0.0, 1.0, "x",
                "Scales the step of a key past 100 on its way to the mastery limit.");
        // The default of 1000 equals the upper bound, so clamp can only lower it. Any input above
        // 1000 returns 1000, and anything below 100 returns 100.
        add("mahoraga.adapt.mastery_limit", "Mahoraga Adaptation", "Mastery Limit", false, 1000.0, 100.0, 1000.0, "progress",
                "Progress stops here; Infinity (skill205) at 1000 grants the world-cut advancement.");
        // Three-way integer mode from 0 to 2. clamp rounds after bounding: 1.6 becomes 2, 0.49
        // becomes 0, and -1 becomes 0. A NaN input falls back to the default mode 1.
        add("mahoraga.adapt.single_focus", "Mahoraga Adaptation", "Single Focus", true, 1, 0, 2, "mode",
                "0 = every key adapts at once, 1 = one unfinished key per category, 2 = one in all.");
        // Integer tick length, 1–1200, default 100. The same range and default are used by the
        // environment effect entry below.
        add("mahoraga.adapt.infinity_neutralization_ticks", "Mahoraga Adaptation", "Infinity Neutralization", true,
                100, 1, 1200, "ticks",
                "Neutralization put on an Infinity user hit once Infinity is adapted.");
        add("mahoraga.adapt.environment_effect_ticks", "Mahoraga Adaptation", "Environment Effect", true,
                100, 1, 1200, "ticks",
                "Fire resistance or water breathing given when an adapted fire or drowning hit lands.");
        // Integer 0/1 flag defaulting to on, as does the wheel restore flag below. The cooldown
        // pause flag after it defaults to off.
        add("mahoraga.adapt.guard_on_adapted", "Mahoraga Adaptation", "Guard on Adapted Hit", true, 1, 0, 1, "0/1",
                "Play the guard sound, message and animation when an adapted hit still lands.");
        add("mahoraga.adapt.repair_empty_helmet", "Mahoraga Adaptation", "Restore Wheel", true, 1, 0, 1, "0/1",
                "Put a new wheel on an adapting Mahoraga whose head slot is empty.");
        // Integer 0/1 flag whose default is 0, unlike the two flags above it. clamp rounds any raw
        // value into 0 or 1.
        add("mahoraga.adapt.block_on_item_cooldown", "Mahoraga Adaptation", "Pause on Wheel Cooldown", true,
                0, 0, 1, "0/1",
                "Count no adaptation while the player's wheel item is on cooldown.");
        // Fractional volume from 0 to 2, so 0 is a legal value. The pitch entry that follows has a
        // floor of 0.5 instead.
        add("mahoraga.adapt.sound_volume", "Mahoraga Adaptation", "Sound Volume", false, 1.0, 0.0, 2.0, "x",
                "Volume of the wheel sound played when an adaptation completes.");
        add("mahoraga.adapt.sound_pitch", "Mahoraga Adaptation", "Sound Pitch", false, 1.0, 0.5, 2.0, "x",
                "Pitch of the wheel sound played when an adaptation completes.");
        // Integer 0/1 flag, default 0. As with every flag here, clamp rounds a raw 0.5 up to 1,
        // since Math.round rounds halves upward.
        add("mahoraga.adapt.debug_log", "Mahoraga Adaptation", "Debug Log", true, 0, 0, 1, "0/1",
                "Log every adaptation decision to the server log.");

        // Wood (WoodTechnique, its entities and Planks Steve)
        add("wood.shooting.size_min", "Wood Shooting", "Size (No Charge)", false, 0.6, 0.2, 4.0, "blocks",
                "Side of the held block at no charge.");
        // The range 0.6–8 overlaps the no-charge entry's 0.2–4. Each bound is checked against this
        // key alone, and clamp never compares the no-charge and full-charge sizes.
        add("wood.shooting.size_max", "Wood Shooting", "Size (Full Charge)", false, 4.0, 0.6, 8.0, "blocks",
                "Side of the held block at full charge.");
        add("wood.shooting.spin_min", "Wood Shooting", "Spin (No Charge)", false, 72.0, 0.0, 720.0, "deg/tick",
                "Spin of the block at no charge.");
        add("wood.shooting.spin_max", "Wood Shooting", "Spin (Full Charge)", false, 360.0, 0.0, 720.0, "deg/tick",
                "Spin of the block at full charge.");
        // Fractional distance with a floor of 0, so a held distance of exactly zero is accepted by
        // clamp.
        add("wood.shooting.distance", "Wood Shooting", "Hold Distance", false, 1.5, 0.0, 8.0, "blocks",
                "Distance of the held block in front of the eyes, plus 0.9 of its side.");
        add("wood.shooting.speed_min", "Wood Shooting", "Speed (No Charge)", false, 1.5, 0.2, 8.0, "blocks/tick",
                "Flight speed of a block fired at no charge.");
        add("wood.shooting.speed_max", "Wood Shooting", "Speed (Full Charge)", false, 3.0, 0.2, 8.0, "blocks/tick",
                "Flight speed of a block fired at full charge.");
        add("wood.shooting.range", "Wood Shooting", "Range", false, 64.0, 8.0, 256.0, "blocks",
                "Distance a fired block flies before it shatters.");
        // Integer piece count whose range starts at 0, so clamp accepts zero fragments. An input
        // of 60 comes back as 48.
        add("wood.fragments.count", "Wood Fragments", "Fragments", true, 12, 0, 48, "pieces",
                "Pieces a shattered shooting block bursts into.");
        // Fractional budget from 0 to 500 with default 48. Even though it counts damage it is not
        // integer-typed, so clamp keeps values such as 37.5 unrounded.
        add("wood.fragments.damage_total", "Wood Fragments", "Damage Budget", false, 48.0, 0.0, 500.0, "damage",
                "Damage shared by all fragments of one block, raised by the charge.");
        add("wood.fragments.life", "Wood Fragments", "Lifetime", true, 40, 1, 200, "ticks",
                "Ticks a shooting fragment lasts.");
        add("wood.fragments.speed", "Wood Fragments", "Speed", false, 0.5, 0.0, 3.0, "blocks/tick",
                "Burst speed of a fragment at full charge (70% at no charge).");
        add("wood.fragments.gravity", "Wood Fragments", "Gravity", false, 0.05, 0.0, 0.5, "blocks/tick²",
                "Downward speed a flying fragment gains each tick.");
        add("wood.fragments.hit_radius", "Wood Fragments", "Hit Radius", false, 0.3, 0.0, 2.0, "blocks",
                "Reach of a fragment's hit, added to half its size.");
        // The no-charge and full-charge log counts share the range 1–20, with defaults 2 and 10.
        // clamp treats them as separate keys, so a stored pair may come back with the no-charge
        // count higher.
        add("wood.barrage.count_min", "Wood Barrage", "Logs (No Charge)", true, 2, 1, 20, "logs",
                "Logs formed at no charge.");
        add("wood.barrage.count_max", "Wood Barrage", "Logs (Full Charge)", true, 10, 1, 20, "logs",
                "Logs formed at full charge.");
        add("wood.barrage.interval", "Wood Barrage", "Fire Interval", true, 12, 1, 40, "ticks",
                "Ticks between two logs being fired.");
        add("wood.barrage.range", "Wood Barrage", "Range", false, 64.0, 8.0, 128.0, "blocks",
                "Reach of the aim and of a target lock.");
        // Angle in degrees from 0 to 90, default 30. The slam entry later uses the identical range
        // and default under its own key.
        add("wood.barrage.aim_cone", "Wood Barrage", "Aim Cone", false, 30.0, 0.0, 90.0, "degrees",
                "Half angle around the look within which a target is locked.");
        add("wood.barrage.full_bonus", "Wood Barrage", "Full Charge Bonus", false, 0.5, 0.0, 5.0, "x",
                "Extra share of the ability damage at full charge.");
        add("wood.barrage.fragment_fraction", "Wood Barrage", "Splinter Share", false, 0.25, 0.0, 1.0, "x",
                "Share of the damage budget given to the splinters.");
        add("wood.barrage.fragments", "Wood Barrage", "Splinters", true, 4, 0, 24, "pieces",
                "Splinters each log bursts into.");
        add("wood.barrage.size_min", "Wood Barrage", "Size (No Charge)", false, 0.6, 0.2, 3.0, "blocks",
                "Side of a log at no charge.");
        add("wood.barrage.size_max", "Wood Barrage", "Size (Full Charge)", false, 1.2, 0.2, 3.0, "blocks",
                "Side of a log at full charge.");
        add("wood.barrage.speed", "Wood Barrage", "Speed", false, 1.5, 0.2, 8.0, "blocks/tick",
                "Speed of a log along its curved path.");
        // Integer lower bound on flight time, 1–100 ticks, default 10. clamp turns a raw 0 into 1.
        add("wood.barrage.flight_min_ticks", "Wood Barrage", "Shortest Flight", true, 10, 1, 100, "ticks",
                "A log's flight takes at least this long.");
        add("wood.barrage.arc_width", "Wood Barrage", "Arc Width", false, 3.0, 0.0, 12.0, "blocks",
                "Sideways push of a log's curve, so paired logs fly apart.");
        add("wood.slam.size_min", "Wood Slam", "Size (No Charge)", false, 2.0, 1.0, 7.0, "blocks",
                "Side of the held cube at no charge.");
        add("wood.slam.size_max", "Wood Slam", "Size (Full Charge)", false, 5.0, 1.0, 7.0, "blocks",
                "Side of the held cube at full charge.");
        add("wood.slam.spin_min", "Wood Slam", "Spin (No Charge)", false, 3.0, 0.0, 60.0, "deg/tick",
                "Turn of the cube at no charge.");
        add("wood.slam.spin_max", "Wood Slam", "Spin (Full Charge)", false, 9.0, 0.0, 60.0, "deg/tick",
                "Turn of the cube at full charge.");
        add("wood.slam.hold_rear", "Wood Slam", "Hold Behind", false, 1.0, 0.0, 6.0, "blocks",
                "Distance the held cube sits behind the caster.");
        add("wood.slam.hold_clearance", "Wood Slam", "Hold Clearance", false, 0.5, 0.0, 4.0, "blocks",
                "Gap between the eyes and the held cube's lowest corner.");
        add("wood.slam.range", "Wood Slam", "Range", false, 64.0, 8.0, 128.0, "blocks",
                "Reach of the aim and of a target lock.");
        add("wood.slam.aim_cone", "Wood Slam", "Aim Cone", false, 30.0, 0.0, 90.0, "degrees",
                "Half angle around the look within which a target is locked.");
        // Fractional damage with range 0–2000 and default 160, the widest damage range among the
        // wood entries.
        add("wood.slam.damage_base", "Wood Slam", "Damage", false, 160.0, 0.0, 2000.0, "damage",
                "Damage at the blast centre before the charge bonus.");
        add("wood.slam.radius_min", "Wood Slam", "Blast Radius (No Charge)", false, 4.0, 1.0, 16.0, "blocks",
                "Blast radius at no charge.");
        add("wood.slam.radius_max", "Wood Slam", "Blast Radius (Full Charge)", false, 8.0, 1.0, 24.0, "blocks",
                "Blast radius at full charge.");
        // Exponent bounded to 0.1–8, default 2. The floor keeps the exponent above zero after
        // clamp, so an input of 0 or -1 comes back as 0.1.
        add("wood.slam.falloff_exponent", "Wood Slam", "Damage Falloff", false, 2.0, 0.1, 8.0, "x",
                "Power of the damage falloff toward the blast edge; higher keeps more damage outward.");
        add("wood.slam.block_damage", "Wood Slam", "Block Damage", false, 24.0, 0.0, 200.0, "power",
                "Block breaking power at the blast, raised by the charge.");
        add("wood.slam.fragment_fraction", "Wood Slam", "Chip Damage Share", false, 0.25, 0.0, 1.0, "x",
                "Share of the slam damage given to its chips.");
        add("wood.slam.fragments", "Wood Slam", "Chips", true, 8, 0, 32, "pieces",
                "Damaging chips the blast throws out.");
        add("wood.slam.chip_size", "Wood Slam", "Chip Size", false, 0.3, 0.05, 1.0, "blocks",
                "Side of a slam chip.");
        add("wood.slam.chip_speed", "Wood Slam", "Chip Speed", false, 0.35, 0.0, 2.0, "blocks/tick",
                "Outward speed of a slam chip.");
        add("wood.slam.chip_lift", "Wood Slam", "Chip Lift", false, 0.3, 0.0, 2.0, "blocks/tick",
                "Upward speed added to a slam chip.");
        add("wood.slam.apex_lift", "Wood Slam", "Rise Height", false, 4.0, 0.0, 24.0, "blocks",
                "Height above the start the cube first rises to.");
        add("wood.slam.drop_height", "Wood Slam", "Drop Height", false, 8.0, 0.0, 32.0, "blocks",
                "Height above the target the cube falls from.");
        add("wood.slam.speed", "Wood Slam", "Speed", false, 2.0, 0.2, 8.0, "blocks/tick",
                "Speed of the cube along its flight curve.");
        add("wood.slam.flight_min_ticks", "Wood Slam", "Shortest Flight", true, 20, 1, 200, "ticks",
                "The cube's flight takes at least this long.");
        // Share bounded to 0.02–0.35, default 0.2. Together with the transfer default of 0.15 the
        // two defaults add up to 0.35 of the flight. Their upper bounds sum to 1.18, and clamp
        // checks each share separately.
        add("wood.slam.windup_fraction", "Wood Slam", "Windup Share", false, 0.2, 0.02, 0.35, "x",
                "Share of the flight spent rising over the caster.");
        add("wood.slam.transfer_fraction", "Wood Slam", "Transfer Share", false, 0.15, 0.02, 0.83, "x",
                "Share of the flight spent moving over the target before the drop.");
        // Exponent from 1 to 6, default 2. A raw 0.5 is raised to the floor of 1.
        add("wood.slam.fall_exponent", "Wood Slam", "Fall Acceleration", false, 2.0, 1.0, 6.0, "x",
                "Power of the drop; above 1 it starts slow and speeds up.");
        add("wood.slam.sound.volume", "Wood Slam", "Sound Volume", false, 1.0, 0.0, 1.5, "x",
                "Volume of the slam's sounds (0 mutes them).");
        add("wood.slam.debris_ticks", "Wood Slam", "Debris Lifetime", true, 100, 1, 400, "ticks",
                "Ticks the broken cube and its chips stay.");
        add("wood.slam.debris_fade_ticks", "Wood Slam", "Debris Fade", true, 20, 1, 100, "ticks",
                "Ticks the debris takes to fade out at the end.");
        add("wood.slam.debris_speed", "Wood Slam", "Debris Speed", false, 1.0, 0.0, 4.0, "x",
                "Launch speed of the broken cube's cells.");
        add("wood.slam.debris_gravity", "Wood Slam", "Debris Gravity", false, 0.075, 0.001, 0.5, "blocks/tick²",
                "Gravity on the broken cube's cells.");
        // Per-tick retention factor from 0.01 to 1, default 0.98. The upper bound of exactly 1 is
        // the largest value clamp lets through, so inputs such as 1.2 become 1.0.
        add("wood.slam.debris_drag", "Wood Slam", "Debris Drag", false, 0.98, 0.01, 1.0, "x",
                "Share of its sideways speed a cell keeps each tick.");
        add("wood.slam.look.cell_seam", "Wood Slam Effects", "Cell Seam", false, 0.04, 0.0, 0.12, "x",
                "Gap between the cube's cells.");
        add("wood.slam.look.cell_inset", "Wood Slam Effects", "Cell Inset", false, 0.12, 0.0, 0.24, "x",
                "Extra shrink of some cells at the cube's faces.");
        // Narrow fractional range of 0–0.025 blocks with default 0.01. Inputs in whole blocks,
        // such as 1, are cut to 0.025.
        add("wood.slam.look.cell_wobble", "Wood Slam Effects", "Cell Wobble", false, 0.01, 0.0, 0.025, "blocks",
                "Wobble of the cells within their gaps.");
        add("wood.slam.look.early_open", "Wood Slam Effects", "Impact Spread", false, 0.5, 0.0, 1.5, "blocks",
                "Outward push of the cells just after impact.");
        add("wood.slam.look.early_drop", "Wood Slam Effects", "Impact Sink", false, 0.3, 0.0, 1.5, "blocks",
                "Sink of the cells just after impact.");
        add("wood.slam.look.end_sink", "Wood Slam Effects", "End Sink", false, 0.2, 0.0, 0.4, "blocks",
                "Sink of the cells while the debris fades.");
        add("wood.slam.vfx.dust_count", "Wood Slam Effects", "Dust", true, 60, 0, 240, "particles",
                "Dust particles of the impact.");
        add("wood.slam.vfx.dust_scale", "Wood Slam Effects", "Dust Scale", false, 2.0, 1.0, 4.0, "x",
                "Size of the impact dust.");
        // Integer tick count with a raised floor of 4, range 4–30, default 20. clamp turns a raw 1
        // into 4, not 1.
        add("wood.slam.vfx.dust_ticks", "Wood Slam Effects", "Dust Lifetime", true, 20, 4, 30, "ticks",
                "Ticks the impact dust lasts.");
        add("wood.slam.vfx.dust_core_fraction", "Wood Slam Effects", "Core Dust Share", false, 0.4, 0.0, 1.0, "x",
                "Share of the dust that stays near the centre.");
        add("wood.slam.vfx.dust_core_radius", "Wood Slam Effects", "Core Dust Radius", false, 0.45, 0.0, 1.0, "x",
                "Reach of the core dust as a share of the blast radius.");
        add("wood.slam.vfx.end_dust_count", "Wood Slam Effects", "Settling Dust", true, 12, 0, 24, "particles",
                "Particles as the debris settles.");
        add("wood.slam.vfx.camera_degrees", "Wood Slam Effects", "Camera Shake", false, 2.5, 0.0, 10.0, "degrees",
                "Strength of the impact's camera shake.");
        add("wood.slam.vfx.camera_range", "Wood Slam Effects", "Shake Range", false, 2.5, 0.0, 6.0, "x",
                "Reach of the camera shake as a multiple of the blast radius.");
        add("wood.slam.vfx.camera_ticks", "Wood Slam Effects", "Shake Duration", true, 12, 1, 60, "ticks",
                "Ticks the camera shake lasts.");
        add("wood.slam.vfx.ring_ticks", "Wood Slam Effects", "Ring Duration", true, 14, 1, 60, "ticks",
                "Ticks the impact ring takes to spread.");
        add("wood.slam.vfx.ring_width", "Wood Slam Effects", "Ring Width", false, 0.35, 0.05, 2.0, "blocks",
                "Width of the impact ring.");
        add("wood.slam.vfx.ground_mark_ticks", "Wood Slam Effects", "Ground Mark", true, 40, 0, 400, "ticks",
                "Ticks the impact mark stays on the ground.");
        add("wood.slam.vfx.warning_opacity", "Wood Slam Effects", "Warning Opacity", false, 0.5, 0.0, 1.0, "x",
                "Opacity of the landing warning while the cube flies.");
        add("wood.slam.vfx.trail_particles", "Wood Slam Effects", "Trail Particles", true, 4, 0, 12, "particles",
                "Particles the flying cube leaves each tick.");
        add("wood.slam.vfx.trail_width", "Wood Slam Effects", "Trail Width", false, 0.3, 0.0, 2.0, "blocks",
                "Width of the flying cube's trail.");
        add("wood.follow.size_min", "Wood Follow", "Size (No Charge)", false, 0.6, 0.2, 4.0, "blocks",
                "Side of the held block at no charge.");
        add("wood.follow.size_max", "Wood Follow", "Size (Full Charge)", false, 2.0, 0.2, 4.0, "blocks",
                "Side of the held block at full charge.");
        add("wood.follow.hold_distance", "Wood Follow", "Hold Distance", false, 2.0, 0.0, 8.0, "blocks",
                "Distance of the held block in front of the eyes.");
        add("wood.follow.hold_forward_scale", "Wood Follow", "Hold Forward Scale", false, 0.5, 0.0, 2.0, "x",
                "Extra hold distance per block of size.");
        add("wood.follow.hold_side_gap", "Wood Follow", "Hold Side Gap", false, 0.5, 0.0, 4.0, "blocks",
                "Gap to the right of the caster.");
        add("wood.follow.hold_drop", "Wood Follow", "Hold Drop", false, 0.5, 0.0, 4.0, "blocks",
                "How far below the eyes the block is held.");
        add("wood.follow.floor_clearance", "Wood Follow", "Floor Clearance", false, 0.2, 0.0, 2.0, "blocks",
                "Least gap between the held block and the caster's feet.");
        add("wood.follow.radius_min", "Wood Follow", "Radius (No Charge)", false, 6.0, 1.0, 24.0, "blocks",
                "Radius of the storm around the caster at no charge.");
        add("wood.follow.radius_max", "Wood Follow", "Radius (Full Charge)", false, 12.0, 1.0, 32.0, "blocks",
                "Radius of the storm around the caster at full charge.");
        add("wood.follow.waves_min", "Wood Follow", "Waves (No Charge)", true, 3, 1, 12, "waves",
                "Waves of falling wood at no charge.");
        add("wood.follow.waves_max", "Wood Follow", "Waves (Full Charge)", true, 8, 1, 12, "waves",
                "Waves of falling wood at full charge.");
        add("wood.follow.wave_interval", "Wood Follow", "Wave Interval", true, 5, 1, 40, "ticks",
                "Ticks between two waves.");
        // Share of ability damage from 0 to 1, default 0.4. No full-charge counterpart is
        // registered in this group.
        add("wood.follow.damage_fraction_min", "Wood Follow", "Damage at No Charge", false, 0.4, 0.0, 1.0, "x",
                "Share of the ability damage at no charge, split over the waves.");
        add("wood.follow.rise_ticks", "Wood Follow", "Rise Time", true, 20, 1, 100, "ticks",
                "Ticks the block takes to rise into the cloud.");
        add("wood.follow.cloud_ticks", "Wood Follow", "Cloud Time", true, 10, 0, 100, "ticks",
                "Ticks the cloud gathers before the rain starts.");
        add("wood.follow.height", "Wood Follow", "Cloud Height", false, 12.0, 3.0, 48.0, "blocks",
                "Height of the cloud above the caster.");
        add("wood.follow.fall_speed", "Wood Follow", "Fall Speed", false, 0.5, 0.1, 4.0, "blocks/tick",
                "Speed of a falling piece.");
        add("wood.follow.piece_size", "Wood Follow", "Piece Size", false, 0.8, 0.1, 3.0, "blocks",
                "Side of a falling piece.");
        add("wood.follow.debris_ticks", "Wood Follow", "Debris Lifetime", true, 20, 1, 100, "ticks",
                "Ticks the chips of a landed piece stay.");
        add("wood.follow.warning_ticks", "Wood Follow", "Warning Time", true, 20, 0, 200, "ticks",
                "Ticks the ground warning ring shows after release.");
        add("wood.follow.warning_refresh_ticks", "Wood Follow", "Warning Refresh", true, 5, 1, 40, "ticks",
                "Ticks between two samples of the ground under the ring.");
        // Integer segment count, 8–48, default 32. A raw 100 returns 48, and a raw 12.5 rounds to
        // 13.
        add("wood.follow.warning_segments", "Wood Follow", "Warning Segments", true, 32, 8, 48, "segments",
                "Points the warning ring is drawn through.");
        add("wood.follow.warning_width", "Wood Follow", "Warning Width", false, 0.2, 0.0, 1.0, "blocks",
                "Width of the warning ring.");
        add("wood.follow.sound_volume", "Wood Follow", "Sound Volume", false, 1.0, 0.0, 2.0, "x",
                "Volume of the landing sounds.");
        add("wood.follow.rumble_volume", "Wood Follow", "Rumble Volume", false, 1.0, 0.0, 2.0, "x",
                "Volume of the rumble when the block has risen.");
        add("wood.follow.rumble_pitch", "Wood Follow", "Rumble Pitch", false, 0.6, 0.5, 2.0, "x",
                "Pitch of that rumble.");
        add("wood.follow.cell_seam", "Wood Follow Effects", "Cell Seam", false, 0.04, 0.0, 0.12, "x",
                "Gap between the cells of a piece.");
        add("wood.follow.cell_inset", "Wood Follow Effects", "Cell Inset", false, 0.12, 0.0, 0.24, "x",
                "Extra shrink of some cells at a piece's faces.");
        add("wood.follow.cell_wobble", "Wood Follow Effects", "Cell Wobble", false, 0.01, 0.0, 0.025, "blocks",
                "Wobble of the cells within their gaps.");
        add("wood.follow.cloud_depth", "Wood Follow Effects", "Cloud Depth", false, 3.0, 0.0, 8.0, "blocks",
                "Thickness of the cloud.");
        add("wood.follow.cloud_rotation", "Wood Follow Effects", "Cloud Rotation", false, 2.0, 0.0, 20.0, "deg/tick",
                "Turn of the cloud.");
        add("wood.follow.cloud_piece_size", "Wood Follow Effects", "Cloud Piece Size", false, 1.0, 0.1, 4.0, "blocks",
                "Side of a cloud piece.");
        add("wood.follow.cloud_turbulence", "Wood Follow Effects", "Cloud Turbulence", false, 0.4, 0.0, 3.0, "blocks",
                "Drift of the cloud pieces.");
        add("wood.follow.cloud_boil", "Wood Follow Effects", "Cloud Boil", false, 1.0, 0.0, 3.0, "x",
                "Bobbing and breathing of the cloud.");
        add("wood.follow.cloud_precharge_ticks", "Wood Follow Effects", "Cloud Pulse", true, 10, 0, 40, "ticks",
                "Ticks of the cloud's inward pulse before the rain.");
        // The default of 6 equals the upper bound of this 0–6 integer range, so clamp can only
        // lower it.
        add("wood.follow.cloud_collapse_ticks", "Wood Follow Effects", "Cloud Collapse", true, 6, 0, 6, "ticks",
                "Ticks the cloud sinks at the end of the rain.");
        add("wood.follow.rise_spin", "Wood Follow Effects", "Rise Spin", false, 12.0, 0.0, 60.0, "deg/tick",
                "Spin of the block while it rises.");
        add("wood.follow.fall_spin", "Wood Follow Effects", "Fall Spin", false, 9.0, 0.0, 60.0, "deg/tick",
                "Spin of the falling pieces.");
        add("wood.follow.visual_pieces", "Wood Follow Effects", "Cloud Pieces", true, 48, 1, 128, "pieces",
                "Pieces the cloud is drawn with.");
        add("wood.follow.rain_per_tick", "Wood Follow Effects", "Rain per Tick", true, 6, 1, 12, "pieces",
                "Harmless rain pieces started each tick.");
        add("wood.follow.finale_multiplier", "Wood Follow Effects", "Finale Rain", false, 2.0, 1.0, 4.0, "x",
                "Rain per tick multiplier while the cloud collapses.");
        add("wood.follow.rain_wind", "Wood Follow Effects", "Rain Wind", false, 0.3, 0.0, 0.65, "blocks",
                "Sideways drift of the rain.");
        add("wood.follow.rain_visual_scale", "Wood Follow Effects", "Rain Size", false, 1.0, 0.1, 3.0, "x",
                "Drawn size of the rain pieces.");
        add("wood.follow.streak_length", "Wood Follow Effects", "Streak Length", false, 2.0, 0.0, 8.0, "blocks",
                "Length of the streak behind a falling piece.");
        add("wood.follow.streak_width", "Wood Follow Effects", "Streak Width", false, 0.15, 0.0, 1.0, "blocks",
                "Width of that streak.");
        add("wood.follow.streak_segments", "Wood Follow Effects", "Streak Segments", true, 3, 1, 4, "segments",
                "Segments of that streak.");
        add("wood.follow.chip_count", "Wood Follow Effects", "Chips", true, 4, 0, 8, "chips",
                "Chips thrown up where a piece lands.");
        add("wood.follow.chip_size", "Wood Follow Effects", "Chip Size", false, 0.2, 0.0, 1.0, "blocks",
                "Side of a chip.");
        add("wood.follow.chip_speed", "Wood Follow Effects", "Chip Speed", false, 0.5, 0.0, 2.0, "blocks/tick",
                "Speed of a chip.");
        add("wood.follow.chip_gravity", "Wood Follow Effects", "Chip Gravity", false, 0.06, 0.01, 0.5, "blocks/tick²",
                "Gravity on a chip.");
        add("wood.follow.chip_air_ticks", "Wood Follow Effects", "Chip Air Time", true, 8, 1, 12, "ticks",
                "Ticks a chip stays in the air.");
        add("wood.follow.particle_count", "Wood Follow Effects", "Impact Particles", true, 8, 0, 16, "particles",
                "Particles where a piece lands.");
        add("wood.domain.interval", "Wood Domain", "Wave Interval", true, 20, 1, 100, "ticks",
                "Ticks between two waves of wood bolts at the targets inside.");
        add("wood.domain.flight_ticks", "Wood Domain", "Bolt Flight", true, 10, 1, 60, "ticks",
                "Ticks a bolt flies; its hit lands when it arrives.");
        // Integer count with a floor of 0, so zero shown bolts passes clamp unchanged.
        add("wood.domain.max_visuals", "Wood Domain", "Bolts Shown", true, 24, 0, 128, "bolts",
                "Most bolts shown at once; hits are not limited.");
        add("wood.domain.bolt_size", "Wood Domain", "Bolt Size", false, 0.85, 0.05, 4.0, "blocks",
                "Side of a bolt.");
        // One of the few ranges that extends below zero, from -60 to 60. clamp keeps the sign, so
        // -75 becomes -60 and -12 stays -12.
        add("wood.domain.bolt_spin", "Wood Domain", "Bolt Spin", false, 9.0, -60.0, 60.0, "deg/tick",
                "Spin of a bolt.");
        add("wood.domain.debris_ticks", "Wood Domain", "Bolt Debris", true, 8, 1, 16, "ticks",
                "Ticks of the splinter shower after a bolt lands.");
        add("wood.domain.pillars", "Wood Domain", "Pillars", true, 8, 0, 32, "pillars",
                "Wooden pillars placed around the domain.");
        // Integer height from 1 to 32 blocks, default 10. A fractional input like 10.5 rounds to
        // 11.
        add("wood.domain.arena_height", "Wood Domain", "Pillar Height", true, 10, 1, 32, "blocks",
                "Height of the pillars, kept inside the barrier.");
        // Integer 0/1 flag, default 1, in the "Wood Domain" group rather than under an effects
        // group.
        add("wood.domain.crossbeams", "Wood Domain", "Crossbeams", true, 1, 0, 1, "0/1",
                "Lay crossbeams across the domain (0 = off).");
        add("wood.vfx.ring_ticks", "Wood Effects", "Pulse Duration", true, 10, 1, 60, "ticks",
                "Ticks a launch or impact ring of a shot lasts.");
        add("wood.vfx.camera_degrees", "Wood Effects", "Camera Shake", false, 1.5, 0.0, 10.0, "degrees",
                "Strength of the camera shake near a shot's launch or impact.");
        add("wood.vfx.trail_length", "Wood Effects", "Trail Length", false, 4.0, 0.0, 16.0, "blocks",
                "Length of the trail behind a flying shot.");
        // Energy total registered as fractional (isInt false), range 100–20000, default 2000.
        // clamp will not round it.
        add("planks_steve.ce_capacity", "Planks Steve", "Cursed Energy", false, 2000.0, 100.0, 20000.0, "CE",
                "Cursed energy Planks Steve holds and pays his techniques from.");
        add("planks_steve.ce_regen", "Planks Steve", "Energy Regeneration", false, 2.0, 0.0, 50.0, "CE/tick",
                "Cursed energy regained each tick while idle.");
        add("planks_steve.melee_reach", "Planks Steve", "Punch Reach", false, 3.5, 1.0, 8.0, "blocks",
                "Distance within which he punches.");
        add("planks_steve.melee_knockback", "Planks Steve", "Punch Knockback", false, 0.6, 0.0, 4.0, "x",
                "Knockback of a punch.");
        add("planks_steve.heavy_radius", "Planks Steve", "Heavy Slam Radius", false, 4.0, 1.0, 12.0, "blocks",
                "Radius of the heavy slam.");
        add("planks_steve.heavy_knockback", "Planks Steve", "Heavy Slam Knockback", false, 1.5, 0.0, 4.0, "x",
                "Knockback of the heavy slam.");
        // This and the next two distance entries share the range 0–64 and have defaults 12, 24 and
        // 10. They are bounded independently and their relative order is not checked here.
        add("planks_steve.shooting_min_distance", "Planks Steve", "Shooting Distance", false, 12.0, 0.0, 64.0,
                "blocks", "From this distance on he shoots instead of slamming or calling the storm.");
        add("planks_steve.barrage_min_distance", "Planks Steve", "Barrage Distance", false, 24.0, 0.0, 64.0,
                "blocks", "From this distance on he fires a barrage instead of a single shot.");
        add("planks_steve.follow_max_distance", "Planks Steve", "Storm Distance", false, 10.0, 0.0, 64.0,
                "blocks", "Within this distance he may call the storm; past it he slams.");
        add("planks_steve.death.intro_ticks", "Planks Steve Death", "Intro", true, 10, 0, 100, "ticks",
                "Ticks before his body turns into the wood mass.");
        add("planks_steve.death.growth_ticks", "Planks Steve Death", "Growth", true, 20, 1, 100, "ticks",
                "Ticks the wood mass takes to grow.");
        add("planks_steve.death.hold_ticks", "Planks Steve Death", "Hold", true, 5, 0, 100, "ticks",
                "Ticks the grown mass holds before it bursts.");
        add("planks_steve.death.debris_ticks", "Planks Steve Death", "Debris", true, 40, 1, 200, "ticks",
                "Ticks the burst debris stays.");
        add("planks_steve.death.size", "Planks Steve Death", "Mass Size", false, 7.0, 2.0, 16.0, "blocks",
                "Side of the grown wood mass.");
        // Fractional radius in blocks, 0–64, default 20. A zero radius is accepted.
        add("planks_steve.death.radius", "Planks Steve Death", "Burst Radius", false, 20.0, 0.0, 64.0, "blocks",
                "Living things within it are left at 1 health by the burst.");
        add("planks_steve.death.debris_speed", "Planks Steve Death", "Debris Speed", false, 0.5, 0.0, 3.0, "x",
                "Launch speed of the burst debris.");
        add("planks_steve.death.gravity", "Planks Steve Death", "Debris Gravity", false, 0.075, 0.001, 0.5,
                "blocks/tick²", "Gravity on the burst debris.");
        add("planks_steve.death.shake", "Planks Steve Death", "Camera Shake", false, 4.0, 0.0, 10.0, "degrees",
                "Strength of the burst's camera shake.");
        add("planks_steve.death.sound_volume", "Planks Steve Death", "Sound Volume", false, 1.0, 0.0, 2.0, "x",
                "Volume of the death sounds.");

        // Uro (UroTechniqueHelper, UroThinIceMotion, UroTibHold, UroSkySurfaceEntity)
        add("uro.tib.dash_range", "Uro Thin Ice", "Dash Range", false, 10.0, 0.0, 32.0, "blocks",
                "Farthest the Thin Ice dash carries the player from where it began.");
        // Fractional diameter from 1 to 64, default 32. The no-charge diameter below shares the
        // same upper bound of 64.
        add("uro.tib.plane_size", "Uro Thin Ice", "Plane Size", false, 32.0, 1.0, 64.0, "blocks",
                "Full diameter of the ice plane; the glass burst scales against it.");
        // The default of 0.0 equals the lower bound, so clamp can only raise this value. The range
        // reaches 64, which is above the full-size default of 32, and clamp does not compare the
        // two keys.
        add("uro.tib.plane_size_min", "Uro Thin Ice", "Uncharged Plane Size", false,
                0.0, 0.0, 64.0, "blocks",
                "Plane diameter with no charge; it grows to the full size as the charge fills.");
        // Integer tick length with a floor of 0, so clamp accepts 0. The crack, shatter and flash
        // timings below also allow 0.
        add("uro.tib.impact_ticks", "Uro Thin Ice", "Impact Picture", true, 6, 0, 20, "ticks",
                "Length of the impact picture once the plane breaks (0 = none).");
        add("uro.tib.hold_ticks", "Uro Thin Ice", "Hold", true, 10, 1, 40, "ticks",
                "Ticks a struck target is held still, counted from the strike, before it is thrown.");
        add("uro.tib.throw_full_multiplier", "Uro Thin Ice", "Full Charge Throw", false,
                3.0, 1.0, 5.0, "x",
                "Throw speed at full charge; an uncharged cast throws at 1x.");
        // This and the next two entries are integer tick offsets in 0–20 with defaults 0, 3 and 6,
        // an increasing sequence. Each is bounded alone.
        add("uro.tib.crack_tick", "Uro Thin Ice", "Crack Start", true, 0, 0, 20, "ticks",
                "Tick after the strike at which the cracks begin.");
        add("uro.tib.crack_full_tick", "Uro Thin Ice", "Crack Network", true, 3, 0, 20, "ticks",
                "Tick after the strike at which the cracks cover the plane.");
        add("uro.tib.shatter_tick", "Uro Thin Ice", "Shatter", true, 6, 0, 20, "ticks",
                "Tick after the strike at which the plane bursts into glass.");
        add("uro.tib.ring_ticks", "Uro Thin Ice", "Ring", true, 8, 1, 40, "ticks",
                "Length of the ring that spreads once the hold ends.");
        add("uro.tib.flash_ticks", "Uro Thin Ice", "Flash", true, 4, 0, 20, "ticks",
                "Length of the flash at the strike.");
        add("uro.tib.freeze_ticks", "Uro Thin Ice", "Freeze Frame", true, 3, 0, 20, "ticks",
                "Length of the freeze frame at the strike.");
        add("uro.tib.shard_life", "Uro Thin Ice", "Shard Life", true, 18, 1, 60, "ticks",
                "Ticks the glass shards fly and fade after the burst.");
        add("uro.tib.dome_radius", "Uro Thin Ice", "Dome Radius", false, 44.0, 0.0, 128.0, "blocks",
                "Radius of the darkened dome around the strike.");
        add("uro.tib.dome_darkness", "Uro Thin Ice", "Dome Darkness", false, 0.88, 0.0, 1.0, "x",
                "How dark the dome gets (1 = black).");
        // Unit-interval strength with default 0.22. Zero is allowed by the range.
        add("uro.tib.shake_strength", "Uro Thin Ice", "Shake Strength", false, 0.22, 0.0, 1.0, "x",
                "Camera shake at the plane; it falls to half at 64 blocks (0 = none).");
        add("uro.tib.shake_ticks", "Uro Thin Ice", "Shake Length", true, 4, 0, 20, "ticks",
                "Length of the camera shake when the plane breaks (0 = none).");
        // Its key lacks the "uro.tib." prefix yet its group is "Uro Thin Ice". getGroups and any
        // per-group display follow the group string, not the key prefix.
        add("uro.camera_shake", "Uro Thin Ice", "Camera Shake", true, 1, 0, 1, "0/1",
                "Shake the camera when the plane breaks and when Sky Shatter strikes (0 = off).");
        add("uro.fold.window_ticks", "Uro Sky Fold", "Catch Window", true, 20, 1, 200, "ticks",
                "How long a Sky Fold waits for a projectile before it ends.");
        // Fractional angle spanning 10–360 degrees, default 120. A raw 0 comes back as 10.
        add("uro.fold.cone_deg", "Uro Sky Fold", "Catch Cone", false, 120.0, 10.0, 360.0, "degrees",
                "Width of the cone ahead of the player in which projectiles are caught.");
        add("uro.fold.react_ticks", "Uro Sky Fold", "Reaction Time", true, 10, 1, 40, "ticks",
                "A projectile is caught only if it would reach the player within these ticks.");
        add("uro.fold.threat_radius", "Uro Sky Fold", "Threat Radius", false, 2.0, 0.5, 8.0, "blocks",
                "How close to the player's box a projectile's path must pass to be caught.");
        add("uro.fold.grab_distance", "Uro Sky Fold", "Grab Distance", false, 1.0, 0.0, 4.0, "blocks",
                "The catch happens this far before the projectile's closest approach.");
        add("uro.fold.grab_width", "Uro Sky Fold", "Grip Width", false, 3.0, 0.5, 8.0, "blocks",
                "Width of the grip plane placed where the projectile is caught.");
        add("uro.fold.grab_height", "Uro Sky Fold", "Grip Height", false, 3.0, 0.5, 8.0, "blocks",
                "Height of the grip plane placed where the projectile is caught.");
        add("uro.fold.bend_ticks", "Uro Sky Fold", "Bend", true, 5, 1, 20, "ticks",
                "Ticks over which a caught projectile is turned aside.");
        // Same "uro.fold." key prefix as the Sky Fold entries above, but registered under a
        // different group, "Uro Fold FX". getGroups lists the two groups separately.
        add("uro.fold.ground_radius", "Uro Fold FX", "Ground Radius", false, 4.0, 1.0, 12.0, "blocks",
                "Radius of the folded ground disc.");
        add("uro.fold.ground_angle_deg", "Uro Fold FX", "Ground Twist", false,
                35.0, 0.0, 180.0, "degrees",
                "Largest twist of the ground, at the disc's centre.");
        // Integer cell count, 1–8. It is paired with an integer rim count of 3–64 below, whose
        // floor of 3 keeps a bounding polygon possible after clamp.
        add("uro.fold.ground_subdivisions", "Uro Fold FX", "Ground Cells", true, 4, 1, 8, "cells",
                "Mesh cells per block across the ground disc.");
        add("uro.fold.ground_rim_segments", "Uro Fold FX", "Ground Rim", true, 32, 3, 64, "sides",
                "Sides of the polygon that bounds the ground disc.");
        // Integer ticks from 0 to 10, default 2, so clamp permits no ghost lag at all.
        add("uro.fold.ground_ghost_delay_ticks", "Uro Fold FX", "Ghost Delay", true, 2, 0, 10, "ticks",
                "Lag of each of the two ghost copies of the ground.");
        add("uro.fold.ground_ghost_alpha", "Uro Fold FX", "Ghost Opacity", false, 0.6, 0.0, 1.0, "x",
                "Opacity of the first ghost copy; the second gets half.");
        add("uro.fold.ground_surface_offset", "Uro Fold FX", "Ground Offset", false,
                0.1, 0.0, 1.0, "blocks",
                "Height of the folded ground over the blocks; each ghost sits that much higher.");
        add("uro.fold.ground_strong_ticks", "Uro Fold FX", "Hold Until", true, 20, 1, 100, "ticks",
                "Tick after the build-up at which the fold starts to fade.");
        add("uro.fold.world_radius", "Uro Fold FX", "Space Radius", false, 6.0, 1.0, 24.0, "blocks",
                "Outer radius of the bent space around the fold.");
        add("uro.fold.world_angle_deg", "Uro Fold FX", "Space Twist", false,
                35.0, 0.0, 180.0, "degrees",
                "Largest twist of the bent space.");
        // Defaults 0.5, 2.5 and 6.0 for core, peak and outer radius rise in that order. Their
        // ranges overlap, from 0–8, 0.1–16 and 1–24, and clamp keeps each in its own range without
        // ordering them.
        add("uro.fold.world_core_radius", "Uro Fold FX", "Space Core", false, 0.5, 0.0, 8.0, "blocks",
                "Radius inside which the space is not bent; keep it below the peak.");
        add("uro.fold.world_peak_radius", "Uro Fold FX", "Space Peak", false, 2.5, 0.1, 16.0, "blocks",
                "Radius at which the bending is strongest; keep it below the space radius.");
        add("uro.fold.world_smear_angle_deg", "Uro Fold FX", "Smear Angle", false,
                12.0, 0.0, 90.0, "degrees",
                "Arc along which the bent picture is smeared.");
        add("uro.fold.world_samples", "Uro Fold FX", "Smear Samples", true, 6, 1, 12, "samples",
                "Samples taken along the smear.");
        // Range from -8 to 8 with default -1, so a negative height below the ground passes clamp
        // unchanged. The top entry after it is bounded to 0–16.
        add("uro.fold.world_height_min", "Uro Fold FX", "Space Bottom", false,
                -1.0, -8.0, 8.0, "blocks",
                "Lowest height over the ground that the bent space reaches.");
        add("uro.fold.world_height_max", "Uro Fold FX", "Space Top", false, 3.0, 0.0, 16.0, "blocks",
                "Highest height over the ground, raised by the player's height above it.");
        add("uro.fold.world_height_fade", "Uro Fold FX", "Space Fade", false, 1.0, 0.1, 8.0, "blocks",
                "Blocks over which the bending fades past the bottom and top.");
        add("uro.fold.world_fold_count", "Uro Fold FX", "Fold Count", true, 5, 0, 16, "folds",
                "Light and shadow folds drawn in the bent space.");
        add("uro.fold.world_fold_pitch", "Uro Fold FX", "Fold Pitch", false, 0.6, 0.0, 4.0, "x",
                "Spacing of the folds.");
        add("uro.fold.world_light", "Uro Fold FX", "Fold Light", false, 0.25, 0.0, 1.0, "x",
                "Brightening on the lit side of each fold.");
        add("uro.fold.world_shadow", "Uro Fold FX", "Fold Shadow", false, 0.3, 0.0, 1.0, "x",
                "Darkening on the shaded side of each fold.");
        add("uro.fold.world_glint", "Uro Fold FX", "Glint", false, 0.4, 0.0, 1.0, "x",
                "Strength of the glint along the fold crests.");
        add("uro.fold.world_glint_width", "Uro Fold FX", "Glint Width", false, 0.08, 0.01, 0.5, "x",
                "Width of the glint along the fold crests.");
        // Range from -4 to 8 with default 0. Negatives are allowed here as well, but with a
        // shallower floor than the space bottom's -8.
        add("uro.fold.world_air_min", "Uro Fold FX", "Air Bottom", false, 0.0, -4.0, 8.0, "blocks",
                "Lowest height over the ground of the visible air.");
        add("uro.fold.world_air_height", "Uro Fold FX", "Air Top", false, 3.0, 0.0, 16.0, "blocks",
                "Top of the visible air, raised by the player's height over the ground (0 = not raised).");
        add("uro.fold.world_air_fade", "Uro Fold FX", "Air Fade", false, 1.0, 0.1, 8.0, "blocks",
                "Blocks over which the air fades in at the bottom and out at the top.");
        add("uro.fold.world_air_strength", "Uro Fold FX", "Air Strength", false, 0.5, 0.0, 2.0, "x",
                "Opacity of the visible air.");
        add("uro.fold.world_air_pitch", "Uro Fold FX", "Air Wave Pitch", false, 0.8, 0.0, 4.0, "x",
                "Spacing of the waves in the air.");
        add("uro.fold.world_air_band_width", "Uro Fold FX", "Air Band Width", false,
                0.15, 0.0, 1.0, "x",
                "Width of the light bands in the air.");
        add("uro.fold.world_air_whitening", "Uro Fold FX", "Air Whitening", false, 0.2, 0.0, 1.0, "x",
                "How much the air bands whiten the picture.");
        add("uro.fold.world_air_bend", "Uro Fold FX", "Air Bend", false, 0.3, 0.0, 2.0, "x",
                "How much the air waves bend the picture.");
        // The unit "screen" marks a fraction of the screen, 0–0.5, default 0.1. The same range and
        // default recur for the other centre-clear entries.
        add("uro.fold.world_air_ego_clear", "Uro Fold FX", "Air Center Clear", false,
                0.1, 0.0, 0.5, "screen",
                "In first person the air is hidden this close to the screen centre.");
        add("uro.fold.grip_span", "Uro Fold FX", "Grip Span", false, 4.5, 1.0, 8.0, "blocks",
                "Span of the grip's two fans.");
        add("uro.fold.grip_depth", "Uro Fold FX", "Grip Depth", false, 1.8, 0.3, 4.0, "blocks",
                "How far the grip reaches out from the hands.");
        add("uro.fold.grip_fold_height", "Uro Fold FX", "Grip Folds", false, 0.38, 0.0, 0.8, "blocks",
                "Height of the folds in the grip.");
        add("uro.fold.grip_lag_ticks", "Uro Fold FX", "Grip Lag", false, 0.8, 0.1, 4.0, "ticks",
                "How far the grip's centre lags behind the hands.");
        // Integer pose ticks, start 3–20 with default 7 and end 4–40 with default 15. The
        // half-tick gap in the next tooltip is not checked by clamp, which looks at one key at a
        // time.
        add("uro.fold.grip_fade_start", "Uro Fold FX", "Grip Fade Start", true, 7, 3, 20, "ticks",
                "Pose tick at which the grip starts to fade.");
        add("uro.fold.grip_fade_end", "Uro Fold FX", "Grip Fade End", true, 15, 4, 40, "ticks",
                "Pose tick at which the grip is gone; at least half a tick after the start.");
        // Fractional pixel amount, 0–128, default 48, with the 1080-pixel height given in the
        // tooltip. The same range and default are repeated for the pull grip, the step mantle and
        // the shatter sheet.
        add("uro.fold.grip_strength_px", "Uro Fold FX", "Grip Distortion", false,
                48.0, 0.0, 128.0, "px",
                "Screen distortion of the grip, at 1080 pixels of height.");
        add("uro.fold.camera_yaw_deg", "Uro Fold FX", "Camera Turn", false, 30.0, 0.0, 90.0, "degrees",
                "Turn of the owner's camera while the fold pose plays.");
        add("uro.fold.ego_arm_forward_blocks", "Uro Fold FX", "First Person Arms", false,
                1.0, 0.0, 4.0, "blocks",
                "In first person, how far forward the arms reach during the pose.");
        add("uro.fold.visual_build_ticks", "Uro Fold FX", "Build-Up", true, 4, 1, 40, "ticks",
                "Ticks the fold takes to build up after the grip.");
        // Integer length from 2 to 200 with default 40. The build-up default of 4 stays far below
        // it, though both bounds reach 40 and a clamped pair can still meet.
        add("uro.fold.visual_ticks", "Uro Fold FX", "Fold Length", true, 40, 2, 200, "ticks",
                "Length of the fold after the grip; at least one tick past the build-up.");
        add("uro.fold.trail_ticks", "Uro Fold FX", "Trail", true, 9, 1, 40, "ticks",
                "Length of the caught projectile's trail.");
        // First of four integer pose phases, each with a floor of 1. Defaults are 3, 3, 3 and 5,
        // which totals 14 ticks.
        add("uro.fold.grip_ticks", "Uro Fold FX", "Pose Grip", true, 3, 1, 20, "ticks",
                "First pose phase: the hands grip the space.");
        add("uro.fold.swing_ticks", "Uro Fold FX", "Pose Swing", true, 3, 1, 20, "ticks",
                "Second pose phase: the arms swing the fold aside.");
        add("uro.fold.pose_hold_ticks", "Uro Fold FX", "Pose Hold", true, 3, 1, 20, "ticks",
                "Third pose phase: the arms hold.");
        add("uro.fold.return_ticks", "Uro Fold FX", "Pose Return", true, 5, 1, 20, "ticks",
                "Last pose phase: the arms return.");
        add("uro.pull.range", "Uro Sky Pull", "Range", false, 10.0, 1.0, 32.0, "blocks",
                "Length along the look of the cylinder in which enemies are pulled.");
        add("uro.pull.radius", "Uro Sky Pull", "Radius", false, 2.0, 0.5, 8.0, "blocks",
                "Radius of the cylinder in which enemies are pulled.");
        // Fractional speed in blocks per tick, 0–4, default 1.5. Zero passes clamp.
        add("uro.pull.impulse", "Uro Sky Pull", "Pull Speed", false, 1.5, 0.0, 4.0, "blocks/tick",
                "Pull speed, divided by the root of 1 + knockback resistance; never past the player.");
        // Integer scene length from 5 to 200, default 30. The grip, pull and tail-start defaults
        // of 4, 12 and 20 all fall inside it.
        add("uro.pull.visual_visual_ticks", "Uro Pull FX", "Length", true, 30, 5, 200, "ticks",
                "Length of the pull scene; the other timings are fitted inside it.");
        add("uro.pull.visual_grip_ticks", "Uro Pull FX", "Grip", true, 4, 0, 40, "ticks",
                "Ticks the hands take to grip the space.");
        add("uro.pull.visual_pull_ticks", "Uro Pull FX", "Pull", true, 12, 1, 60, "ticks",
                "Ticks the wave takes to travel toward the player.");
        // Integer tick from 1 to 200. With the defaults, grip 4 plus pull 12 gives 16, which is
        // under the default tail start of 20. clamp bounds each of these keys alone, so this sum
        // holds for the defaults only.
        add("uro.pull.visual_tail_start", "Uro Pull FX", "Tail Start", true, 20, 1, 200, "ticks",
                "Tick at which the scene starts to close; no earlier than grip plus pull.");
        add("uro.pull.visual_visual_radius", "Uro Pull FX", "Ground Radius", false,
                5.0, 1.0, 16.0, "blocks",
                "Radius of the rippling ground disc.");
        add("uro.pull.visual_wave_height", "Uro Pull FX", "Wave Height", false, 0.6, 0.0, 3.0, "blocks",
                "Height of the ground wave.");
        add("uro.pull.visual_wave_width", "Uro Pull FX", "Wave Width", false, 1.5, 0.1, 8.0, "blocks",
                "Width of the ground wave.");
        // Fractional value with an upper bound of 0.45 instead of 1, default 0.25. A raw 0.6 comes
        // back as 0.45.
        add("uro.pull.visual_compression", "Uro Pull FX", "Compression", false, 0.25, 0.0, 0.45, "x",
                "How far the ground is pushed together behind the wave.");
        add("uro.pull.visual_subdivisions", "Uro Pull FX", "Ground Cells", true, 4, 1, 8, "cells",
                "Mesh cells per block across the ground disc.");
        add("uro.pull.visual_rim_segments", "Uro Pull FX", "Ground Rim", true, 32, 3, 64, "sides",
                "Sides of the polygon that bounds the ground disc.");
        add("uro.pull.visual_surface_offset", "Uro Pull FX", "Ground Offset", false,
                0.1, 0.0, 1.0, "blocks",
                "Height of the rippling ground over the blocks.");
        add("uro.pull.visual_world_height_min", "Uro Pull FX", "Space Bottom", false,
                -1.0, -8.0, 8.0, "blocks",
                "Lowest height over the ground that the bent space reaches.");
        add("uro.pull.visual_world_height_max", "Uro Pull FX", "Space Top", false,
                3.0, 0.0, 16.0, "blocks",
                "Highest height over the ground that the bent space reaches.");
        add("uro.pull.visual_world_height_fade", "Uro Pull FX", "Space Fade", false,
                1.0, 0.1, 8.0, "blocks",
                "Blocks over which the bending fades past the bottom and top.");
        add("uro.pull.visual_grip_span", "Uro Pull FX", "Grip Span", false, 4.5, 1.0, 8.0, "blocks",
                "Span of the grip's two fans.");
        add("uro.pull.visual_grip_depth", "Uro Pull FX", "Grip Depth", false, 1.8, 0.3, 4.0, "blocks",
                "How far the grip reaches out from the hands.");
        add("uro.pull.visual_grip_fold_height", "Uro Pull FX", "Grip Folds", false,
                0.38, 0.0, 0.8, "blocks",
                "Height of the folds in the grip.");
        add("uro.pull.visual_grip_lag_ticks", "Uro Pull FX", "Grip Lag", false, 0.8, 0.1, 4.0, "ticks",
                "How far the grip's centre lags behind the hands.");
        add("uro.pull.visual_grip_strength_px", "Uro Pull FX", "Grip Distortion", false,
                48.0, 0.0, 128.0, "px",
                "Screen distortion of the grip, at 1080 pixels of height.");
        add("uro.pull.visual_center_clear", "Uro Pull FX", "Center Clear", false,
                0.1, 0.0, 0.5, "screen",
                "In first person the distortion is hidden this close to the screen centre.");
        // Start 0.5 (range 0–16) and end 4.0 (range 0–32) form an increasing pair by default. The
        // same pair of defaults appears under the step and shatter groups.
        add("uro.pull.visual_near_fade_start", "Uro Pull FX", "Near Fade Start", false,
                0.5, 0.0, 16.0, "blocks",
                "Closer to the camera than this the distortion is hidden.");
        add("uro.pull.visual_near_fade_end", "Uro Pull FX", "Near Fade End", false,
                4.0, 0.0, 32.0, "blocks",
                "From this far on the distortion shows in full.");
        add("uro.step.mantle_width", "Uro Sky Step", "Mantle Width", false, 1.2, 0.3, 2.4, "blocks",
                "Width of the mantle around the flying player.");
        add("uro.step.mantle_height", "Uro Sky Step", "Mantle Height", false, 2.0, 0.5, 4.0, "blocks",
                "Height of the mantle around the flying player.");
        // Integer form ticks 1–60 with default 18, next to grip ticks 0–40 with default 6. clamp
        // does not enforce the ordering that the grip tooltip describes.
        add("uro.step.visual_form_ticks", "Uro Sky Step", "Form", true, 18, 1, 60, "ticks",
                "Ticks the mantle takes to form; the flight pose starts then.");
        add("uro.step.visual_grip_ticks", "Uro Sky Step", "Grip", true, 6, 0, 40, "ticks",
                "Ticks the hands grip before the mantle spreads; below the form ticks.");
        add("uro.step.visual_refraction_px", "Uro Sky Step", "Refraction", false,
                48.0, 0.0, 128.0, "px",
                "Screen distortion of the mantle, at 1080 pixels of height.");
        add("uro.step.visual_patch_scale", "Uro Sky Step", "Patch Size", false, 1.0, 0.0, 1.6, "x",
                "Size of the mantle's patches (0 = hidden).");
        // Very narrow range, 0–0.012 blocks, default 0.01. Almost any raw input in whole blocks is
        // cut to 0.012.
        add("uro.step.visual_edge_width", "Uro Sky Step", "Edge Width", false,
                0.01, 0.0, 0.012, "blocks",
                "Width of the patches' edges.");
        add("uro.step.visual_idle_flutter", "Uro Sky Step", "Idle Flutter", false,
                0.03, 0.0, 0.15, "blocks",
                "Ripple of the mantle while the player stands still.");
        add("uro.step.visual_flight_flutter", "Uro Sky Step", "Flight Flutter", false,
                0.1, 0.0, 0.15, "blocks",
                "Ripple of the mantle at full speed.");
        add("uro.step.visual_wind_speed", "Uro Sky Step", "Wind Speed", false, 0.3, 0.0, 2.0, "x",
                "How fast the ripple moves over the mantle.");
        add("uro.step.visual_lean_degrees", "Uro Sky Step", "Lean", false, 20.0, 0.0, 90.0, "degrees",
                "Most the body leans forward in flight.");
        add("uro.step.visual_steer_degrees", "Uro Sky Step", "Steer", false, 10.0, 0.0, 90.0, "degrees",
                "Most the body sways into a turn in flight.");
        add("uro.step.visual_near_fade_start", "Uro Sky Step", "Near Fade Start", false,
                0.5, 0.0, 16.0, "blocks",
                "Closer to the camera than this the distortion is hidden.");
        add("uro.step.visual_near_fade_end", "Uro Sky Step", "Near Fade End", false,
                4.0, 0.0, 32.0, "blocks",
                "From this far on the distortion shows in full.");
        add("uro.step.visual_ego_center_clear", "Uro Sky Step", "Center Clear", false,
                0.1, 0.0, 0.5, "screen",
                "In first person the distortion is hidden this close to the screen centre.");
        // Default 20 equals the upper bound, and the wind-up entry below likewise has default 10
        // at its bound of 10. clamp can only lower either one.
        add("uro.shatter.rise_ticks", "Uro Sky Shatter", "Rise", true, 20, 1, 20, "ticks",
                "Ticks the player rises before the wind-up.");
        add("uro.shatter.windup_ticks", "Uro Sky Shatter", "Wind-Up", true, 10, 1, 10, "ticks",
                "Ticks between the end of the rise and the strike.");
        add("uro.shatter.rise", "Uro Sky Shatter", "Rise Height", false, 1.5, 0.0, 6.0, "blocks",
                "Height the player rises; a block overhead stops it sooner.");
        add("uro.shatter.radius", "Uro Sky Shatter", "Radius", false, 6.0, 1.0, 16.0, "blocks",
                "Radius of the cylinder below the player in which enemies are hit.");
        add("uro.shatter.visual_diameter", "Uro Sky Shatter", "Sheet Size", false,
                4.0, 1.0, 16.0, "blocks",
                "Diameter of the sheet of sky the player holds.");
        // Integer tick offsets from the cast, both 0–40, defaults 0 and 12.
        add("uro.shatter.visual_form_start", "Uro Shatter FX", "Form Start", true, 0, 0, 40, "ticks",
                "Tick after the cast at which the sheet starts to form.");
        add("uro.shatter.visual_form_full", "Uro Shatter FX", "Formed", true, 12, 0, 40, "ticks",
                "Tick after the cast at which the sheet is formed.");
        // This and the following strike offsets all use 0–12, with defaults 1, 3, 6, 8 and 10.
        // That keeps them at or below the scene length entry whose default and bound are both 12.
        add("uro.shatter.visual_crack_tick", "Uro Shatter FX", "Crack Start", true, 1, 0, 12, "ticks",
                "Tick after the strike at which the cracks begin.");
        add("uro.shatter.visual_crack_full_tick", "Uro Shatter FX", "Crack Network", true,
                3, 0, 12, "ticks",
                "Tick after the strike at which the cracks cover the sheet.");
        add("uro.shatter.visual_shatter_tick", "Uro Shatter FX", "Shatter", true, 6, 0, 12, "ticks",
                "Tick after the strike at which the sheet bursts into shards.");
        add("uro.shatter.visual_ring_tick", "Uro Shatter FX", "Ring", true, 8, 0, 12, "ticks",
                "Tick after the strike at which the ring spreads.");
        add("uro.shatter.visual_tail_tick", "Uro Shatter FX", "Tail", true, 10, 0, 12, "ticks",
                "Tick after the strike at which the scene starts to fade.");
        // Default 12 equals the upper bound of 0–12, the same bound given to each phase offset
        // above. No single phase can therefore pass through clamp larger than the scene length.
        add("uro.shatter.visual_visual_ticks", "Uro Shatter FX", "Length", true, 12, 0, 12, "ticks",
                "Ticks the scene lasts after the strike; the phases above fit inside it.");
        add("uro.shatter.visual_dome_height", "Uro Shatter FX", "Sheet Bow", false,
                0.35, 0.0, 2.0, "blocks",
                "How far the sheet's middle bows.");
        add("uro.shatter.visual_fold_height", "Uro Shatter FX", "Sheet Folds", false,
                0.12, 0.0, 1.0, "blocks",
                "Height of the ripples in the sheet.");
        add("uro.shatter.visual_grip_reach", "Uro Shatter FX", "Grip Reach", false,
                1.0, 0.0, 4.0, "blocks",
                "How far around each hand the sheet is pulled to it (0 = not gripped).");
        add("uro.shatter.visual_refraction_px", "Uro Shatter FX", "Refraction", false,
                48.0, 0.0, 128.0, "px",
                "Screen distortion of the sheet, at 1080 pixels of height.");
        add("uro.shatter.visual_plane_alpha", "Uro Shatter FX", "Sheet Opacity", false,
                0.2, 0.0, 1.0, "x",
                "Opacity of the whole sheet.");
        add("uro.shatter.visual_glass_alpha", "Uro Shatter FX", "Shard Opacity", false,
                0.35, 0.0, 1.0, "x",
                "Opacity of the shards.");
        add("uro.shatter.visual_glass_thickness", "Uro Shatter FX", "Shard Thickness", false,
                0.04, 0.0, 0.5, "blocks",
                "Thickness of the shards.");
        add("uro.shatter.visual_crack_width", "Uro Shatter FX", "Crack Width", false,
                0.04, 0.0, 0.5, "blocks",
                "Width of the cracks.");
        add("uro.shatter.visual_edge_width", "Uro Shatter FX", "Edge Width", false,
                0.02, 0.0, 0.5, "blocks",
                "Width of the shard and rim edges.");
        add("uro.shatter.visual_ring_width", "Uro Shatter FX", "Ring Width", false,
                0.12, 0.0, 1.0, "blocks",
                "Width of the ring.");
        add("uro.shatter.visual_shard_speed", "Uro Shatter FX", "Shard Speed", false,
                1.0, 0.0, 4.0, "x",
                "How far the shards fly.");
        add("uro.shatter.visual_shard_spin", "Uro Shatter FX", "Shard Spin", false, 1.0, 0.0, 8.0, "x",
                "How fast the shards spin.");
        add("uro.shatter.visual_center_clear", "Uro Shatter FX", "Center Clear", false,
                0.1, 0.0, 0.5, "screen",
                "In first person the distortion is hidden this close to the screen centre.");
        add("uro.shatter.visual_near_fade_start", "Uro Shatter FX", "Near Fade Start", false,
                0.5, 0.0, 16.0, "blocks",
                "Closer to the camera than this the distortion is hidden.");
        add("uro.shatter.visual_near_fade_end", "Uro Shatter FX", "Near Fade End", false,
                4.0, 0.0, 32.0, "blocks",
                "From this far on the distortion shows in full.");
        // Small fractional cap, 0–0.1, default 0.012, unit "x". It is one of the last Uro entries,
        // so getGroups meets "Uro Shatter FX" before "Admin Gojo".
        add("uro.shatter.visual_core_screen_cap", "Uro Shatter FX", "Line Width Cap", false,
                0.012, 0.0, 0.1, "x",
                "Widest a bright line may look on screen, per block of distance.");

        // Admin Gojo spatial shader profiles (AdminGojoSpatialVisuals)
        addAdminGojoShaderProfile("admin_gojo.blue", "Blue", 0.25, 1.20, 3.2, 0.28, 12.0, 0.95, 30,
                2, 8, 24, 28, 105, 255);
        // Shares the core radius 0.25, darkness 0.95 and core channels 2, 8, 24 with the first
        // Blue profile. Its shell, distortion radius, strength and duration are larger: 2.40
        // against 1.20, 7.0 against 3.2, 0.78 against 0.28, and 100 against 30 ticks.
        addAdminGojoShaderProfile("admin_gojo.blue_max", "Maximum Blue", 0.25, 2.40, 7.0, 0.78, 14.0, 0.95, 100,
                2, 8, 24, 36, 112, 255);
        // Core channels 255, 255, 255 are white and core darkness 0.0 is the bottom of its range.
        // The shell defaults to 255, 28, 36, and the duration of 12 ticks is the shortest of the
        // five profiles.
        addAdminGojoShaderProfile("admin_gojo.red", "Red", 0.30, 2.60, 4.0, 0.32, 18.0, 0.0, 12,
                255, 255, 255, 255, 28, 36);
        // Keeps Red's core radius 0.30, darkness 0.0 and white core. It widens the shell to 4.80,
        // the largest shell default, with distortion radius 7.0 and duration 30.
        addAdminGojoShaderProfile("admin_gojo.red_max", "Maximum Red", 0.30, 4.80, 7.0, 0.60, 20.0, 0.0, 30,
                255, 255, 255, 255, 20, 30);
        // Duration 1200 is the upper bound of the duration range. Its distortion radius of 7.5 is
        // the largest profile default, and its shell channels are 156, 42, 255. This is the final
        // add, so its fifteen entries close the list.
        addAdminGojoShaderProfile("admin_gojo.purple", "Purple", 0.35, 3.60, 7.5, 0.72, 15.0, 0.0, 1200,
                255, 255, 255, 156, 42, 255);

    }

    /**
     * Returns a read-only view over ALL; any add or set through it throws
     * UnsupportedOperationException. ALL changes only during class initialization, so the view's
     * contents stay fixed after that.
     */
    public static List<Value> getAll() { return Collections.unmodifiableList(ALL); }
    /**
     * Returns null both for a null key and for a key that was never registered, so callers cannot
     * tell the two apart. clamp treats both as an unknown setting.
     */
    public static Value find(String key) { return key == null ? null : BY_KEY.get(key); }

    /**
     * Recomputed on each call from the list. Group strings are compared exactly, so "Wood Slam"
     * and "Wood Slam Effects" are two groups and a change in case would create another.
     */
    public static List<String> getGroups() {
        // distinct keeps the first occurrence, so groups appear in the order their first entry was
        // added: "Mahoraga Adaptation" first and "Admin Gojo" last. Stream.toList returns an
        // unmodifiable list.
        return ALL.stream().map(Value::group).distinct().toList();
    }

    /**
     * Brings a raw number into one setting's bounds. The steps run in a set order: unknown key,
     * then NaN, then bounding, then rounding for integer settings. Example:
     * "mahoraga.adapt.single_focus" with 1.6 is bounded to 1.6 and rounded to 2.0, while
     * "wood.domain.bolt_spin" with -100 becomes -60.0.
     */
    public static double clamp(String key, double raw) {
        Value v = find(key);
        // A key that is not registered, or null, returns the input untouched. NaN or out-of-range
        // values then pass through unchanged.
        if (v == null) return raw;
        // Checked before bounding because Math.max and Math.min return NaN when one argument is
        // NaN. A NaN would otherwise come out of clamp. The default is returned without rounding,
        // which for integer settings here is already a whole number.
        if (Double.isNaN(raw)) return v.def();
        // Infinite inputs settle on a bound: Math.min(max, +∞) gives max, and -∞ ends up at min. A
        // min above max would make min win, since Math.max runs last.
        double c = Math.max(v.min(), Math.min(v.max(), raw));
        // Math.round works on the bounded value and returns a long, widened back to double. Halves
        // round up, so 2.5 becomes 3 and -2.5 becomes -2. Integer settings have whole-number
        // bounds, so rounding cannot leave the range.
        return v.isInt() ? Math.round(c) : c;
    }
}

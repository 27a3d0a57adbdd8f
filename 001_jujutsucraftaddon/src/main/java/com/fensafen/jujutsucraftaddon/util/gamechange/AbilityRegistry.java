/*
 * Builds a fixed, in-memory table of ability rows when the class is first initialized and answers
 * lookups against it. The field initializer creates the backing list. The static block then
 * appends each entry through add in source order, and after that the four public methods only read
 * the list. getAll exposes the whole table as a read-only view, getCharacters derives the distinct
 * character labels in first-seen order, find returns one row by exact id, and getByCharacter
 * filters by exact character label. Every query scans the list from the start, so results follow
 * the order in which entries are written below.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Static catalogue of abilities with their vanilla defaults. */
public class AbilityRegistry {

    /**
     * Immutable value holder for one table row. As a record it gets equals and hashCode over all
     * seven components, so two rows with identical values compare equal and rows that differ in
     * any component do not. Damage is a float so rows can carry fractional values such as 1.6,
     * while cooldown, CE cost and charge time are ints. find matches on id, and getCharacters and
     * getByCharacter group on character. No method here looks at displayName.
     */
    public record Ability(
        String id,
        String character,
        String displayName,
        float vanillaDamage,
        int vanillaCooldownTicks,
        int vanillaCECost,
        int vanillaChargeTime
    ) {}

    /**
     * Backing store for every row. It must be declared above the static block: Java runs static
     * initializers in textual order, so if this declaration moved beneath the block, add would
     * meet a null list and class initialization would fail. The list is private and is changed
     * only by add, which only the static block calls, so its contents are fixed once the class has
     * been initialized.
     */
    private static final List<Ability> ALL = new ArrayList<>();

    static {
        // Arguments go in the order id, character, display name, damage, cooldown ticks, CE cost,
        // charge time. For this row that gives vanillaDamage 18.0, vanillaCooldownTicks 20,
        // vanillaCECost 0 and vanillaChargeTime 0. The last three are all ints, so swapping two of
        // them still compiles and silently stores each value in the wrong component.
        add("planks_steve_melee", "Planks Steve", "Punch", 18f, 20, 0, 0);
        add("planks_steve_heavy", "Planks Steve", "Heavy Slam", 28f, 40, 0, 0);
        // Character labels are compared with exact string equality, so "Planks" here and "Planks
        // Steve" above are two separate groups. getByCharacter("Planks") returns the six rows from
        // wood_shooting to wood_speed_attack and none of the Planks Steve rows, even though one
        // label is a prefix of the other.
        add("wood_shooting", "Planks", "Planks Shooting", 192f, 200, 500, 40);
        add("wood_shooting_barrage", "Planks", "Planks Shooting Barrage", 80f, 375, 750, 40);
        add("wood_slam", "Planks", "Planks Slam", 160f, 500, 1000, 40);
        add("wood_follow", "Planks", "Planks Follow", 40f, 150, 300, 40);
        // Nothing checks one field against another. This row pairs damage 9.0 and cooldown 20 with
        // CE cost 1250 and charge 20, and the table keeps the values exactly as written.
        add("wood_domain", "Planks", "Domain Expansion: Planks", 9f, 20, 1250, 20);
        // Zero damage is stored as 0.0 like any other value. find returns this row normally, and
        // nothing in the table marks a zero as unset, so a caller cannot tell the two apart from
        // the record alone.
        add("wood_speed_attack", "Planks", "Speed Attack", 0f, 100, 50, 0);
        // The Radial Extras rows are grouped by this label. Their shared radial_ id prefix plays
        // no part: grouping reads only the character argument, never the id.
        add("radial_aura", "Radial Extras", "CT Aura", 0f, 40, 0, 0);
        add("radial_infinite_veil", "Radial Extras", "Infinite Veil", 0f, 200, 150, 0);
        add("radial_summon_ally", "Radial Extras", "Summon Ally", 0f, 300, 500, 0);
        add("radial_ground_breaker", "Radial Extras", "Ground Breaker", 0f, 80, 0, 0);
        add("radial_defensive_mode", "Radial Extras", "Defensive Mode", 0f, 200, 150, 0);
        add("radial_offensive_mode", "Radial Extras", "Offensive Mode", 0f, 200, 150, 0);
        add("radial_earth_wall", "Radial Extras", "Earth Wall", 0f, 100, 100, 0);
        add("radial_fire_blast", "Radial Extras", "Fire Blast", 0f, 80, 100, 0);
        add("radial_water_surge", "Radial Extras", "Water Surge", 0f, 100, 100, 0);
        add("radial_boomerang", "Radial Extras", "Boomerang", 0f, 80, 0, 0);
        add("radial_dismantle_cut", "Radial Extras", "Dismantle Cut", 0f, 40, 100, 0);
        // The Sukuna rows start here and run without a break. Because getCharacters keeps first
        // appearance, "Sukuna" is the fourth label it returns, after "Planks Steve", "Planks" and
        // "Radial Extras".
        add("sukuna_dismantle", "Sukuna", "Dismantle", 90f, 60, 50, 0);
        add("sukuna_dismantle_charge", "Sukuna", "Charged Dismantle", 250f, 100, 200, 60);
        add("sukuna_dismantle_combo", "Sukuna", "Dismantle Combo (3-hit)", 60f, 40, 60, 0);
        add("sukuna_dismantle_sweep", "Sukuna", "Dismantle Sweep", 100f, 50, 80, 0);
        add("sukuna_dismantle_net", "Sukuna", "Dismantle Net", 150f, 80, 270, 80);
        add("sukuna_close_dismantle", "Sukuna", "Close-Range Dismantle", 180f, 60, 100, 80);
        add("sukuna_cleave", "Sukuna", "Cleave", 120f, 60, 75, 0);
        add("sukuna_cleave_rush", "Sukuna", "Cleave Rush (multi-hit dash)", 90f, 40, 90, 0);
        add("sukuna_cleave_web", "Sukuna", "Cleave: Spider Web", 200f, 200, 250, 40);
        add("sukuna_open", "Sukuna", "Open (Divine Flame)", 200f, 100, 80, 0);
        add("sukuna_combo1", "Sukuna", "Sukuna Combo 1 (Hand)", 70f, 40, 50, 0);
        add("sukuna_combo2", "Sukuna", "Sukuna Combo 2 (Foot)", 80f, 50, 60, 0);
        add("sukuna_combo3", "Sukuna", "Sukuna Combo 3 (Knee)", 100f, 60, 80, 0);
        add("sukuna_furnace", "Sukuna", "Furnace (Cooking Pot)", 160f, 120, 250, 60);
        // Every numeric field is zero here. The row still takes a slot in getAll and in the Sukuna
        // group that getByCharacter returns.
        add("sukuna_finger_food", "Sukuna", "Finger Eating (Power Up)", 0f, 0, 0, 0);
        add("sukuna_world_cleave", "Sukuna", "World Cleave", 400f, 300, 500, 60);
        // This row stores cooldown 1200, charge time 200, damage 600.0 and CE cost 1500. int holds
        // such values with plenty of room; even the 12000 cooldown in the Kenjaku rows is far
        // below Integer.MAX_VALUE.
        add("sukuna_world_cleave_max", "Sukuna", "World Cleave Maximum", 600f, 1200, 1500, 200);
        add("sukuna_fuga", "Sukuna", "Fuga (Fire Breath)", 180f, 150, 200, 40);
        add("sukuna_malevolent_shrine", "Sukuna", "Malevolent Shrine (Domain)", 500f, 600, 1000, 0);
        // "Bosses" is one character label, and the display names in its rows refer to several
        // different figures. getByCharacter("Bosses") returns all of them together in table order,
        // from this row down to boss_void_devourer_gravity_mines, including the module_yuji_npc_
        // rows in between.
        add("boss_sukuna_heian_attack", "Bosses", "Heian Sukuna: Four-Arm Strike", 65f, 20, 0, 0);
        add("boss_sukuna_heian_cleave_spiderweb", "Bosses", "Heian Sukuna: Cleave: Spiderweb", 85f, 240, 100, 0);
        add("boss_sukuna_heian_dismantle", "Bosses", "Heian Sukuna: Great Dismantle", 85f, 90, 50, 0);
        add("boss_sukuna_heian_cleave_storm", "Bosses", "Heian Sukuna: Cleave Storm", 48f, 180, 90, 0);
        add("boss_void_devourer_attack", "Bosses", "Void Devourer: Left/Right Punch", 48f, 24, 0, 0);
        add("boss_void_devourer_barrage", "Bosses", "Void Devourer: Fist and Tentacle Barrage", 20f, 120, 0, 0);
        add("boss_void_devourer_soul_consume", "Bosses", "Void Devourer: Soul Consume", 24f, 260, 80, 0);
        add("boss_void_devourer_chain_sweep", "Bosses", "Void Devourer: Chain Sweep", 42f, 140, 0, 0);
        add("boss_void_devourer_chain_lance", "Bosses", "Void Devourer: Chain Lance", 54f, 160, 0, 0);
        add("boss_sukuna_heian_domain", "Bosses", "Heian Sukuna: Malevolent Shrine", 32f, 1200, 300, 0);
        add("boss_sukuna_heian_world_dismantle", "Bosses", "Heian Sukuna: World Dismantle", 180f, 360, 150, 0);
        add("boss_sukuna_heian_furnace", "Bosses", "Heian Sukuna: Divine Flame", 125f, 280, 110, 0);
        add("boss_sukuna_heian_combo", "Bosses", "Heian Sukuna: Four-Arm Combo", 42f, 120, 0, 0);
        add("boss_sukuna_heian_cleave_rush", "Bosses", "Heian Sukuna: Cleave Rush", 100f, 180, 65, 0);
        add("boss_sukuna_heian_cleave_grab", "Bosses", "Heian Sukuna: Grasping Cleave (Total)", 160f, 240, 90, 0);
        add("boss_sukuna_heian_rct", "Bosses", "Heian Sukuna: Reverse Cursed Technique", 0f, 360, 110, 0);
        add("boss_void_devourer_domain", "Bosses", "Void Devourer: Event Horizon", 28f, 1200, 300, 0);
        add("boss_void_devourer_blackhole", "Bosses", "Void Devourer: Singularity Shot", 40f, 110, 55, 0);
        add("boss_void_devourer_salvo", "Bosses", "Void Devourer: Singularity Salvo", 28f, 260, 120, 0);
        add("boss_void_devourer_tentacle_sling", "Bosses", "Void Devourer: Tentacle Sling", 75f, 180, 0, 0);
        // Rows with damage 0.0 sit among damaging ones in the same group. getByCharacter applies
        // no filter on the numbers, so a caller that wants only damaging rows has to filter the
        // returned list itself.
        add("boss_sukuna_heian_guard", "Bosses", "Heian Sukuna: Projectile Guard", 0f, 140, 0, 0);
        add("boss_sukuna_heian_backstep", "Bosses", "Heian Sukuna: Evasive Step", 0f, 120, 0, 0);
        add("boss_void_devourer_guard", "Bosses", "Void Devourer: Projectile Guard", 0f, 140, 0, 0);
        add("boss_void_devourer_backstep", "Bosses", "Void Devourer: Evasive Step", 0f, 120, 0, 0);
        add("boss_sukuna_heian_cross_cleave", "Bosses", "Heian Sukuna: Cross Cleave", 70f, 160, 70, 0);
        add("boss_sukuna_heian_cleave_flame", "Bosses", "Heian Sukuna: Cleave to Flame", 40f, 320, 140, 0);
        add("boss_sukuna_heian_heavy_slam", "Bosses", "Heian Sukuna: Heavy Slam", 120f, 100, 0, 0);
        add("boss_sukuna_heian_heavy_slam_right", "Bosses", "Heian Sukuna: Overhand Slam", 90f, 70, 0, 0);
        add("boss_sukuna_heian_uppercut", "Bosses", "Heian Sukuna: Rising Uppercut", 80f, 60, 0, 0);
        add("boss_sukuna_heian_four_arm_rush", "Bosses", "Heian Sukuna: Four-Arm Rush (Per Hit)", 34f, 110, 0, 0);
        add("boss_sukuna_heian_high_kick", "Bosses", "Heian Sukuna: High Kick", 85f, 60, 0, 0);
        add("boss_sukuna_heian_axe_kick", "Bosses", "Heian Sukuna: Axe Kick", 100f, 80, 0, 0);
        add("boss_sukuna_heian_spin_kick", "Bosses", "Heian Sukuna: Spin Kick", 75f, 70, 0, 0);
        add("boss_sukuna_heian_stomp", "Bosses", "Heian Sukuna: Stomp", 90f, 90, 0, 0);
        // A cooldown of 15 is among the smallest stored. No lower bound is enforced anywhere in
        // the class, so small or zero cooldowns are accepted exactly as written.
        add("boss_sukuna_heian_dodge", "Bosses", "Heian Sukuna: Dodge Step", 0f, 15, 0, 0);
        add("boss_sukuna_heian_run_grab", "Bosses", "Heian Sukuna: Running Grab (Total)", 130f, 80, 0, 0);
        add("boss_sukuna_heian_head_slam", "Bosses", "Heian Sukuna: Head Grab Slam", 110f, 120, 0, 0);
        add("boss_sukuna_heian_leg_slam", "Bosses", "Heian Sukuna: Leg Grab Slam", 110f, 120, 0, 0);
        add("boss_sukuna_heian_air_combo", "Bosses", "Heian Sukuna: Air Combo", 150f, 300, 0, 0);
        add("boss_sukuna_heian_debris_drop", "Bosses", "Heian Sukuna: Debris Drop", 50f, 240, 0, 0);
        add("boss_sukuna_heian_jjc_combo", "Bosses", "Heian Sukuna: JJC Sukuna Combo", 0f, 50, 0, 0);
        add("boss_sukuna_heian_jjc_attack", "Bosses", "Heian Sukuna: JJC Attack", 0f, 20, 0, 0);
        add("boss_sukuna_heian_jjc_knockback", "Bosses", "Heian Sukuna: JJC Knockback Attack", 0f, 60, 0, 0);
        add("boss_sukuna_heian_jjc_barrage", "Bosses", "Heian Sukuna: JJC Barrage Attack", 0f, 120, 0, 0);
        add("boss_sukuna_heian_weapon", "Bosses", "Heian Sukuna: Sword Swing", 80f, 40, 0, 0);
        add("boss_sukuna_heian_lightning", "Bosses", "Heian Sukuna: Sword Lightning", 0f, 200, 0, 0);
        add("boss_sukuna_heian_stone_throw", "Bosses", "Heian Sukuna: Mahoraga Stone Throw", 0f, 160, 0, 0);
        add("boss_sukuna_heian_dash", "Bosses", "Heian Sukuna: Dash", 0f, 30, 0, 0);
        add("boss_sukuna_heian_teleport", "Bosses", "Heian Sukuna: Teleport Strike", 70f, 160, 0, 0);
        add("boss_sukuna_heian_dismantle_net", "Bosses", "Heian Sukuna: Dismantle Net", 160f, 100, 0, 0);
        add("boss_sukuna_heian_cleave_release", "Bosses", "Heian Sukuna: Cleave Release", 200f, 200, 0, 0);
        add("boss_sukuna_heian_throw_rocks", "Bosses", "Heian Sukuna: Rock Throw", 180f, 100, 0, 0);
        add("boss_sukuna_heian_hiten_spear", "Bosses", "Heian Sukuna: Hiten Spear", 90f, 200, 0, 0);
        add("boss_void_devourer_collapse_pulse", "Bosses", "Void Devourer: Collapse Pulse", 45f, 220, 80, 0);
        add("boss_sukuna_heian_dismantle_fan", "Bosses", "Heian Sukuna: Dismantle Fan", 55f, 200, 80, 0);
        // These ids begin with module_yuji_npc_, yet the character argument is "Bosses". They
        // therefore join the Bosses group and are absent from getByCharacter("Yuji"), which
        // matches the label exactly and ignores the id.
        add("module_yuji_npc_attack", "Bosses", "Module Yuji: Attack", 0f, 20, 0, 0);
        add("module_yuji_npc_knockback", "Bosses", "Module Yuji: Knockback Attack", 0f, 60, 0, 0);
        add("module_yuji_npc_barrage", "Bosses", "Module Yuji: Barrage Attack", 0f, 120, 0, 0);
        add("module_yuji_npc_dismantle", "Bosses", "Module Yuji: Dismantle", 0f, 25, 0, 0);
        add("module_yuji_npc_cleave", "Bosses", "Module Yuji: Cleave", 0f, 50, 0, 0);
        add("module_yuji_npc_fuga", "Bosses", "Module Yuji: Fuga", 0f, 125, 0, 0);
        add("module_yuji_npc_sukuna_combo", "Bosses", "Module Yuji: Sukuna Combo", 0f, 25, 0, 0);
        add("module_yuji_npc_divergent_fist", "Bosses", "Module Yuji: Divergent Fist", 0f, 12, 0, 0);
        add("module_yuji_npc_four_attacks", "Bosses", "Module Yuji: 4 Consecutive Attacks", 0f, 25, 0, 0);
        add("module_yuji_npc_yuji_cleave", "Bosses", "Module Yuji: Yuji Cleave", 0f, 50, 0, 0);
        add("module_yuji_npc_piercing_blood", "Bosses", "Module Yuji: Piercing Blood", 0f, 50, 0, 0);
        add("module_yuji_npc_deep_concentration", "Bosses", "Module Yuji: Deep Concentration", 0f, 25, 0, 0);
        // The stored cooldown is 10 while CE cost and charge are 0. Each field is independent, so
        // a small cooldown implies nothing about the other values in the row.
        add("module_yuji_npc_domain", "Bosses", "Module Yuji: Domain Expansion", 0f, 10, 0, 0);
        add("module_yuji_npc_homing_streams", "Bosses", "Module Yuji: Homing Streams", 0f, 240, 0, 0);
        add("module_yuji_npc_homing_swarm", "Bosses", "Module Yuji: Homing Swarm", 0f, 400, 0, 0);
        add("boss_void_devourer_star_lances", "Bosses", "Void Devourer: Star Lances", 50f, 150, 60, 0);
        add("boss_void_devourer_gravity_mines", "Bosses", "Void Devourer: Gravity Mines", 35f, 260, 90, 0);
        // The Gojo rows begin here. getCharacters lists "Gojo" directly after "Bosses", because
        // distinct keeps encounter order and Gojo is the next new label in the list.
        add("gojo_blue", "Gojo", "Blue (Cursed Technique Lapse)", 8f, 100, 60, 0);
        add("gojo_blue_punch", "Gojo", "Blue Punch (Imbued Fist)", 60f, 30, 30, 0);
        add("gojo_blue_max", "Gojo", "Maximum: Blue", 20f, 300, 200, 30);
        add("gojo_blue_max_charge", "Gojo", "Maximum: Blue (Full Charge)", 250f, 350, 350, 100);
        add("gojo_blue_barrage", "Gojo", "Blue Barrage", 30f, 40, 80, 0);
        add("gojo_red", "Gojo", "Red (Cursed Technique Reversal)", 120f, 150, 100, 40);
        add("gojo_red_max", "Gojo", "Cursed Technique Reversal: Red", 600f, 600, 600, 100);
        add("gojo_hollow_purple", "Gojo", "Hollow Purple", 250f, 400, 200, 80);
        add("gojo_purple_max", "Gojo", "Maximum: Hollow Purple", 500f, 800, 500, 120);
        add("gojo_purple_combined", "Gojo", "Hollow Purple (Imbued)", 350f, 500, 400, 100);
        add("gojo_imaginary_mass", "Gojo", "Imaginary Mass", 250f, 400, 350, 80);
        add("gojo_anti_gravity", "Gojo", "Anti-Gravity Reversed", 0f, 200, 200, 0);
        add("gojo_anti_infinity", "Gojo", "Anti-Infinity Pierce", 0f, 200, 50, 30);
        // All four numbers are zero. find("gojo_infinity") still returns this record rather than
        // null, so a null result from find means only that no row has the id, never that a row's
        // values are empty.
        add("gojo_infinity", "Gojo", "Infinity", 0f, 0, 0, 0);
        add("gojo_unlimited_void", "Gojo", "Unlimited Void (Domain)", 300f, 600, 1000, 0);
        add("gojo_kuna", "Gojo", "Gojo's Kuna (cyclone)", 90f, 80, 80, 0);
        add("gojo_six_eyes_passive", "Gojo", "Six Eyes (Passive Read)", 0f, 0, 0, 0);
        add("gojo_school_days", "Gojo", "Gojo School Days (alt skin)", 100f, 80, 60, 0);
        add("gojo_kick", "Gojo", "Kick", 6f, 25, 50, 0);
        // The Yuji rows mix whole and fractional damage: 5.0 here, 1.6 for yuji_black_flash and
        // 0.4 for yuji_toxic_blood. The float component stores these as given; the table does not
        // scale or round them.
        add("yuji_ce_reinforcement", "Yuji", "Cursed Energy Reinforcement", 5f, 0, 2, 0);
        add("yuji_black_flash", "Yuji", "Black Flash", 1.6f, 200, 60, 0);
        add("yuji_divergent_fist", "Yuji", "Divergent Fist", 13f, 100, 12, 9);
        add("yuji_combo", "Yuji", "Combo Strike", 40f, 25, 0, 0);
        add("yuji_combo_4hit", "Yuji", "4-Consecutive Combo Finisher", 50f, 30, 0, 0);
        // Display names are free text and may carry notes in parentheses. Nothing in this class
        // parses them, and no lookup uses them.
        add("yuji_blood_shield", "Yuji", "Blood Shield (Deprecated)", 0f, 600, 200, 0);
        // This row pairs damage 1.8 with cooldown 2400, CE cost 400 and charge 16. The components
        // are independent, so a small damage value can sit beside a large cooldown.
        add("yuji_multi_piercing_blood", "Yuji", "Piercing Blood: Homing Streams", 1.8f, 2400, 400, 16);
        add("yuji_homing_swarm", "Yuji", "Piercing Blood: Homing Swarm", 1.0f, 1200, 350, 16);
        add("yuji_toxic_blood", "Yuji", "Toxic Blood (Side Effect)", 0.4f, 0, 0, 0);
        add("yuji_high_output_dismantle", "Yuji", "High-Output Dismantle", 2.2f, 240, 600, 16);
        add("yuji_dismantle_guard", "Yuji", "Deprecated: Dismantle Guard", 0f, 80, 60, 0);
        add("yuji_world_slash", "Yuji", "World Slash (Shrine)", 450f, 500, 800, 200);
        add("yuji_deep_concentration", "Yuji", "Deep Concentration (CE Surge)", 0f, 100, 0, 0);
        // The display name holds a non-ASCII arrow character. It is stored as an ordinary Java
        // string, and since lookups never read display names it affects no query.
        add("yuji_transform_sukuna", "Yuji", "Force Transform → Sukuna", 0f, 600, 1000, 60);
        add("yuji_piercing_blood", "Yuji", "Piercing Blood", 20f, 160, 22, 24);
        add("yuji_supernova", "Yuji", "Supernova (inherited)", 200f, 300, 250, 60);
        add("yuji_cleave_imbued", "Yuji", "Dismantle: Radial Release", 200f, 280, 18, 0);
        add("yuji_reverse_cursed_technique", "Yuji", "Reverse Cursed Technique", 0f, 360, 32, 60);
        add("yuji_shinjuku_aura", "Yuji", "Shinjuku-Arc Brutal Combat", 0f, 0, 0, 0);
        add("yuji_rampage", "Yuji", "Rampage (Berserker burst)", 60f, 200, 150, 0);
        add("yuji_soul_strike", "Yuji", "Soul Strike", 130f, 80, 100, 30);
        // The Megumi group begins here and runs to megumi_shadows. The row directly after it
        // carries a megumi_ id but a different character label.
        add("megumi_nue", "Megumi", "Nue (Lightning Bird)", 40f, 80, 50, 0);
        add("megumi_nue_lightning", "Megumi", "Nue Lightning (Bonded)", 60f, 80, 60, 0);
        add("megumi_great_serpent", "Megumi", "Great Serpent", 60f, 100, 80, 0);
        add("megumi_max_elephant", "Megumi", "Max Elephant", 100f, 150, 150, 0);
        add("megumi_round_deer", "Megumi", "Round Deer", 50f, 80, 80, 0);
        add("megumi_tiger_funeral", "Megumi", "Tiger Funeral", 90f, 120, 150, 0);
        add("megumi_piercing_ox", "Megumi", "Piercing Ox (Summon)", 70f, 100, 100, 0);
        add("megumi_toad", "Megumi", "Toad (Tongue Grapple)", 0f, 80, 50, 0);
        add("megumi_merged_beast_agito", "Megumi", "Merged Beast: Agito", 120f, 200, 250, 40);
        add("megumi_divine_dog", "Megumi", "Divine Dog (Totality)", 50f, 60, 40, 0);
        add("megumi_divine_rush", "Megumi", "Divine Rush (Dog Charge)", 80f, 80, 100, 0);
        add("megumi_orochi", "Megumi", "Orochi", 90f, 200, 200, 40);
        add("megumi_orochi_dominion", "Megumi", "Orochi Dominion (Cone)", 30f, 140, 200, 30);
        add("megumi_bull_stampede", "Megumi", "Bull Stampede", 110f, 150, 180, 30);
        add("megumi_rabbit_escape", "Megumi", "Rabbit Escape", 0f, 100, 30, 0);
        add("megumi_return_shadow", "Megumi", "Return Shadow (recall)", 0f, 100, 30, 0);
        add("megumi_shadow_jutsu", "Megumi", "Shadow Jutsu (Manji-style)", 0f, 100, 60, 0);
        add("megumi_shadow_stalk", "Megumi", "Shadow Stalk (teleport)", 0f, 80, 40, 0);
        add("megumi_shadow_transport", "Megumi", "Shadow Transport", 0f, 200, 100, 0);
        add("megumi_shadow_garden", "Megumi", "Shadow Garden (mini-domain)", 80f, 400, 400, 30);
        add("megumi_shadow_attack", "Megumi", "Shadow Attack (Dog AoE)", 70f, 60, 50, 0);
        add("megumi_shadow_barrage", "Megumi", "Shadow Barrage", 30f, 80, 80, 0);
        add("megumi_shikigami_mode", "Megumi", "Shikigami Mode Toggle", 0f, 0, 0, 0);
        add("megumi_max_meadow", "Megumi", "Max Shadow Garden", 300f, 400, 400, 60);
        add("megumi_chimera_garden", "Megumi", "Chimera Shadow Garden (Domain)", 350f, 800, 800, 0);
        add("megumi_shadows", "Megumi", "Ten Shadows (Roulette + HR Attack)", 0f, 0, 0, 0);
        // The id begins with megumi_, but the character is "Mahoraga". This row therefore opens
        // the Mahoraga group and is not returned by getByCharacter("Megumi"). Because "Mahoraga"
        // first appears on this row, it is also where that label takes its place in getCharacters.
        add("megumi_mahoraga", "Mahoraga", "Eight-Handled Mahoraga (Summon)", 200f, 600, 500, 0);
        add("mahoraga_jump_attack", "Mahoraga", "Adapted Jump Attack", 100f, 80, 100, 0);
        add("mahoraga_speed_attack", "Mahoraga", "Adapted Speed Attack", 90f, 60, 80, 0);
        add("mahoraga_overhead_attack", "Mahoraga", "Adapted Overhead Slam", 130f, 100, 120, 0);
        add("mahoraga_overhead_super", "Mahoraga", "Super Overhead Strike", 200f, 150, 200, 30);
        add("mahoraga_explode", "Mahoraga", "Adapted Explosion (Antifield)", 220f, 200, 250, 40);
        add("mahoraga_stone_throwing", "Mahoraga", "Adapted Stone Throw", 80f, 60, 50, 0);
        add("mahoraga_swimming", "Mahoraga", "Adapted Swimming", 0f, 0, 0, 0);
        add("mahoraga_cut_the_world", "Mahoraga", "Cut the World", 350f, 400, 600, 100);
        add("mahoraga_other_domain", "Mahoraga", "Mahoraga Sure-Hit Aura", 250f, 600, 800, 0);
        // The Choso rows begin here. The id choso_piercing_blood differs from yuji_piercing_blood,
        // so the two rows, which share the display name "Piercing Blood", are told apart by id.
        add("choso_blood_edge", "Choso", "Blood Edge (Convergence)", 45f, 40, 30, 0);
        add("choso_piercing_blood", "Choso", "Piercing Blood", 80f, 80, 60, 20);
        add("choso_supernova", "Choso", "Supernova", 200f, 300, 200, 60);
        add("choso_flowing_red", "Choso", "Flowing Red Scale", 0f, 100, 80, 0);
        add("choso_wing_king", "Choso", "Wing King", 120f, 200, 150, 40);
        add("choso_blood_meteor", "Choso", "Blood Meteor", 100f, 100, 100, 20);
        add("choso_blood_water_skill", "Choso", "Dagon-Style Water Skill", 80f, 80, 80, 0);
        add("choso_kechizu_poison", "Choso", "Kechizu Poison Stack", 30f, 100, 80, 0);
        add("choso_blood_burst", "Choso", "Blood Burst (multi-hit)", 50f, 60, 70, 0);
        add("choso_blood_shield", "Choso", "Blood Shield", 0f, 100, 100, 0);
        add("choso_blood_recover", "Choso", "Blood Recovery (regen)", 0f, 200, 50, 0);
        add("choso_arms", "Choso", "Choso Arms (Death Painting)", 75f, 0, 0, 0);
        add("choso_extension", "Choso", "Convergence Extension", 0f, 0, 0, 0);
        add("choso_death_painting_stack", "Choso", "Death Painting Stack Buff", 0f, 0, 0, 0);
        add("choso_blood_flying", "Choso", "Blood Flying (mobility)", 0f, 200, 100, 0);
        // A display name ending in "(all)" makes this an ordinary row like any other. Nothing in
        // the class treats it as standing for the other Choso rows or combines their values.
        add("choso_blood", "Choso", "Blood Manipulation (all)", 0f, 0, 0, 0);
        // The Mahito group begins here. Its rows follow the Choso ones directly, so in getAll they
        // come after every Choso row and in getCharacters "Mahito" follows "Choso".
        add("mahito_idle_transfig", "Mahito", "Idle Transfiguration", 100f, 120, 120, 0);
        add("mahito_polymorphic", "Mahito", "Polymorphic Soul Isomer", 150f, 300, 300, 60);
        add("mahito_soul_touch", "Mahito", "Soul Touch", 80f, 60, 50, 0);
        add("mahito_self_embodiment", "Mahito", "Self-Embodiment (Domain)", 400f, 1000, 1500, 0);
        add("mahito_attack_speed", "Mahito", "Soul Attack Speed Strike", 60f, 30, 30, 0);
        add("mahito_attack_overhead", "Mahito", "Soul Overhead Slam", 90f, 50, 50, 0);
        add("mahito_strong_attack", "Mahito", "Mahito Strong Attack", 150f, 100, 120, 30);
        add("mahito_hand3", "Mahito", "Multi-arm Strike (Hand 3)", 120f, 80, 100, 0);
        add("mahito_gun", "Mahito", "Mahito Soul Gun", 70f, 60, 70, 20);
        add("mahito_clone_gun", "Mahito", "Soul Clone Gun", 60f, 80, 80, 0);
        add("mahito_body_repel_single", "Mahito", "Body Repel (Single)", 110f, 60, 80, 0);
        add("mahito_body_repel_aoe", "Mahito", "Body Repel (AoE)", 90f, 100, 120, 30);
        add("mahito_instant_distorted", "Mahito", "Instant Distorted Killing", 200f, 600, 600, 60);
        add("mahito_instant_giant", "Mahito", "Instant Swelling (Giant)", 180f, 200, 250, 50);
        add("mahito_restore_size", "Mahito", "Restore Size (revert giant)", 0f, 0, 0, 0);
        add("mahito_soul_clone", "Mahito", "Soul Clone (Multiplicity)", 0f, 400, 350, 0);
        add("mahito_tiny", "Mahito", "Soul Tiny Form", 0f, 100, 100, 0);
        // The Hakari rows begin here. hakari_pachinko_full has CE cost 0 beside cooldown 600,
        // which again shows that each component is stored without reference to the others.
        add("hakari_jackpot", "Hakari", "Idle Death Gamble (Domain)", 200f, 600, 400, 0);
        add("hakari_chain", "Hakari", "Chain Strike", 110f, 100, 80, 0);
        add("hakari_pachinko", "Hakari", "Pachinko Burst", 60f, 30, 10, 0);
        add("hakari_pachinko_full", "Hakari", "Full Jackpot Pachinko Burst", 200f, 600, 0, 0);
        add("hakari_lottery", "Hakari", "Private Lottery", 0f, 200, 200, 0);
        add("hakari_takaba_kick", "Hakari", "Takaba Kick", 90f, 60, 60, 0);
        add("hakari_doors", "Hakari", "Doors (entry teleport / I/O)", 0f, 200, 80, 0);
        add("hakari_consecutive_effects", "Hakari", "Consecutive Domain Effects", 0f, 0, 0, 0);
        add("hakari_dance", "Hakari", "Hakari Dance (Bench Press buff)", 0f, 200, 100, 0);
        add("hakari_clan_buff", "Hakari", "Hakari Clan Energy", 0f, 0, 0, 0);
        // The Yuta group begins here. yuta_authentic_finishing, further down, carries cooldown
        // 1500, CE cost 1800 and charge 200, all held as plain ints.
        add("yuta_rika", "Yuta", "Rika Manifestation", 150f, 200, 200, 0);
        add("yuta_rika_partial", "Yuta", "Partial Rika Manifestation", 100f, 200, 200, 0);
        add("yuta_rika_full", "Yuta", "Full Rika Cannon", 250f, 400, 500, 60);
        add("yuta_rika_blast", "Yuta", "Rika Blast (small)", 70f, 50, 50, 0);
        add("yuta_copy", "Yuta", "Copy CT", 0f, 300, 100, 60);
        add("yuta_imitation", "Yuta", "Imitation 1 (CT mimicry)", 0f, 200, 100, 0);
        add("yuta_celestial_restraint", "Yuta", "Celestial Restraint", 120f, 200, 150, 40);
        add("yuta_pure_love", "Yuta", "Pure Love (Sword)", 180f, 100, 150, 0);
        add("yuta_attack_speed", "Yuta", "Yuta Attack Speed Strike", 60f, 30, 30, 0);
        add("yuta_strong_attack", "Yuta", "Yuta Strong Attack", 100f, 60, 60, 0);
        add("yuta_dhruv3_copy", "Yuta", "Copy Dhruv 3 (Hyper-shikigami)", 100f, 150, 150, 0);
        add("yuta_thin_ice_breaker", "Yuta", "Thin Ice Breaker (Uro borrow)", 90f, 100, 100, 30);
        add("yuta_authentic_finishing", "Yuta", "Authentic Finishing Slash", 600f, 1500, 1800, 200);
        add("yuta_true_authentic", "Yuta", "True & Authentic Mutual Love (Domain)", 450f, 1000, 1500, 0);
        // Every Maki row has CE cost 0. A zero here is a stored value like any other and is
        // returned as 0 by vanillaCECost.
        add("maki_gold_coin", "Maki", "Gold Coin Throw", 60f, 30, 0, 0);
        add("maki_full_form", "Maki", "Full Form (Heavenly)", 100f, 300, 0, 0);
        add("maki_split_soul", "Maki", "Split Soul Katana", 140f, 60, 0, 0);
        add("maki_playful_cloud", "Maki", "Playful Cloud Strike", 90f, 40, 0, 0);
        add("maki_button", "Maki", "Button Maki (gear swap)", 0f, 0, 0, 0);
        add("maki_ice_spear", "Maki", "Ice Spear (Toji-Loadout)", 80f, 60, 0, 0);
        add("maki_wooden_spear", "Maki", "Wooden Spear (Hanami)", 70f, 50, 0, 0);
        add("maki_physical", "Maki", "Physical Damage (all)", 0f, 0, 0, 0);
        add("nanami_weapon_air_swing", "Nanami", "7:3 Ratio Aerial Slash", 80f, 50, 50, 0);
        add("nanami_jump_attack", "Nanami", "Nanami Jump Attack", 80f, 60, 60, 0);
        add("nanami_4_consecutive", "Nanami", "Nanami 4-Consecutive Combo", 50f, 30, 0, 0);
        add("nanami_garagara", "Nanami", "Garagara (lightning trickster)", 100f, 80, 100, 0);
        // Every Toji row has CE cost 0, while some rows still have nonzero charge times, such as
        // 30 here and 60 for toji_domain_breaker.
        add("toji_isoh_throw", "Toji", "Inverted Spear Throw (ISOH)", 200f, 150, 0, 30);
        add("toji_split_soul", "Toji", "Split Soul Katana (Multi-Sword)", 140f, 60, 0, 0);
        add("toji_domain_breaker", "Toji", "Domain Breaker", 120f, 200, 0, 60);
        add("toji_chain_pull", "Toji", "Playful Cloud Chain Pull", 80f, 40, 0, 0);
        add("toji_rct_cut", "Toji", "RCT Cut (anti-heal)", 0f, 200, 0, 0);
        add("toji_playful_cloud", "Toji", "Playful Cloud (multiplier)", 40f, 80, 0, 0);
        // The Geto rows begin here and run without a break through geto_release. Kenjaku follows
        // as a separate label.
        add("geto_curse_manipulation", "Geto", "Curse Manipulation", 100f, 120, 100, 0);
        add("geto_uzumaki", "Geto", "Maximum: Uzumaki", 400f, 600, 500, 100);
        add("geto_uzumaki_mini", "Geto", "Mini Uzumaki", 200f, 300, 300, 60);
        add("geto_curse_summon", "Geto", "Summon Curse (Random)", 150f, 200, 200, 0);
        add("geto_curse_random_low", "Geto", "Spawn Random Low-Grade Curse", 100f, 100, 100, 0);
        add("geto_curse_random_med", "Geto", "Spawn Random Mid-Grade Curse", 200f, 200, 200, 0);
        add("geto_curse_random_high", "Geto", "Spawn Random High-Grade Curse", 350f, 400, 400, 0);
        add("geto_cancel_technique", "Geto", "Cancel Curse Manipulation", 0f, 100, 50, 0);
        add("geto_happy_set", "Geto", "Happy Set (Special CSet)", 150f, 200, 200, 30);
        add("geto_womb_profusion", "Geto", "Womb Profusion (Precursor)", 300f, 600, 800, 100);
        add("geto_release", "Geto", "Release Stored Curses", 200f, 300, 300, 0);
        // The Kenjaku rows hold some of the largest numbers in the table: cooldown 12000 and CE
        // cost 2000 for kenjaku_ct_steal, and cooldown 6000 for kenjaku_body_swap. Even added
        // together across many rows, values of this size stay far below Integer.MAX_VALUE.
        add("kenjaku_domain", "Kenjaku", "Maximum: Womb (Domain)", 500f, 1000, 2000, 300);
        add("kenjaku_body_swap", "Kenjaku", "Body Swap (Idle Transfig)", 0f, 6000, 1500, 200);
        add("kenjaku_ct_steal", "Kenjaku", "Steal CT (right-click)", 0f, 12000, 2000, 0);
        add("kenjaku_domain_summon", "Kenjaku", "Womb Domain Summon", 350f, 800, 1500, 100);
        add("kenjaku_ball", "Kenjaku", "Cursed Tool Throw (Ball)", 90f, 60, 80, 0);
        // Damage 0.0 and cooldown 0 sit beside CE cost 300. A zero in one field says nothing about
        // the others, so code that reads this table should check each component on its own.
        add("higuruma_extension", "Higuruma", "Sworn Judgement (Domain)", 0f, 0, 300, 0);
        add("higuruma_gavel", "Higuruma", "Thrown Gavel", 150f, 400, 0, 0);
        add("higuruma_get_gavel", "Higuruma", "Summon Gavel", 0f, 200, 100, 0);
        add("higuruma_gavel_jump", "Higuruma", "Gavel Jump Strike", 80f, 50, 50, 0);
        add("higuruma_gavel_throw_aoe", "Higuruma", "Gavel Throwing (multi-target)", 130f, 80, 80, 0);
        // Cooldown 0 with CE cost 60 and damage 50.0. The table stores a zero cooldown on a
        // damaging row without complaint.
        add("higuruma_gavel_long_continue", "Higuruma", "Long Gavel Continuous Strikes", 50f, 0, 60, 0);
        add("higuruma_gavel_big_strong", "Higuruma", "Big Gavel Strong Strike", 200f, 150, 200, 30);
        add("higuruma_gavel_big_overhead", "Higuruma", "Big Gavel Overhead Strike", 250f, 200, 250, 40);
        add("higuruma_judgement", "Higuruma", "Judgeman Trial", 0f, 600, 400, 60);
        add("higuruma_deadly_sentencing", "Higuruma", "Deadly Sentencing", 600f, 1200, 1500, 200);
        add("higuruma_extension_rename", "Higuruma", "Confiscation/Guilty Rename", 0f, 0, 0, 0);
        // The Kashimo rows begin here. kashimo_lightning, at the end of the group, has all numeric
        // fields zero but is still returned by find and getByCharacter.
        add("kashimo_thunder", "Kashimo", "Mythical Beast Amber", 130f, 90, 100, 0);
        add("kashimo_ant", "Kashimo", "Lightning Ant Form", 100f, 150, 200, 0);
        add("kashimo_defense", "Kashimo", "Lightning Cloak", 0f, 0, 0, 0);
        add("kashimo_speed_jump", "Kashimo", "Lightning Jump Attack", 80f, 50, 60, 0);
        add("kashimo_lightning_strike", "Kashimo", "Lightning Strike (single)", 100f, 60, 60, 0);
        add("kashimo_volume_up", "Kashimo", "Turn Up The Volume", 0f, 200, 200, 0);
        add("kashimo_ah", "Kashimo", "Ah! (Lightning sphere)", 110f, 80, 100, 0);
        add("kashimo_energy_wave", "Kashimo", "Lightning Energy Wave", 90f, 60, 70, 0);
        add("kashimo_kick", "Kashimo", "Kashimo Rotate Kick", 80f, 50, 50, 0);
        add("kashimo_otake_thunder", "Kashimo", "Otake Thunder", 110f, 80, 90, 0);
        add("kashimo_otake_flame", "Kashimo", "Otake Flame", 110f, 80, 90, 0);
        add("kashimo_lightning", "Kashimo", "Lightning (all)", 0f, 0, 0, 0);
        // The Naoya rows begin here. Frame Impact stores damage 12.0 against CE cost 160, and no
        // field is derived from another.
        add("naoya_frame_impact", "Naoya", "Frame Impact", 12f, 60, 160, 0);
        add("naoya_frame_dash", "Naoya", "Frame Dash", 90f, 80, 220, 0);
        add("naoya_projection_sorcery", "Naoya", "24 Frame Barrage", 200f, 140, 360, 0);
        add("naoya_limitless_acceleration", "Naoya", "Limitless Acceleration", 0f, 220, 300, 0);
        add("naoya_back_push_punch", "Naoya", "Back Push Punch", 100f, 70, 180, 0);
        add("naoya_speed_is_power", "Naoya", "Speed Is Power (passive proc)", 0f, 0, 0, 0);
        add("naoya_explode_air", "Naoya", "Air Explosion (Curse Form)", 130f, 100, 100, 30);
        add("naoya_attack_projection", "Naoya", "Projection Sorcery Attack", 80f, 60, 80, 0);
        add("naoya_tackle_flying", "Naoya", "Flying Tackle", 110f, 80, 80, 0);
        add("naoya_time_cell_moon", "Naoya", "Time Cell Moon Palace (Domain)", 250f, 600, 800, 60);
        add("naoya_high_speed_move", "Naoya", "High-Speed Movement", 0f, 100, 80, 0);
        add("naoya_buffs", "Naoya", "Naoya Awakening Buffs", 0f, 600, 0, 0);
        // The Reggie rows begin here, and the Hazenoki rows follow right after them as a separate
        // label.
        add("reggie_kitchen_knife", "Reggie", "Receipt: Kitchen Knife", 70f, 40, 50, 0);
        add("reggie_car", "Reggie", "Receipt: Car", 200f, 200, 250, 40);
        add("reggie_truck", "Reggie", "Receipt: Truck", 350f, 400, 500, 80);
        add("reggie_house", "Reggie", "Receipt: House", 500f, 800, 1000, 120);
        add("reggie_other_domain", "Reggie", "Reggie Domain", 250f, 600, 800, 0);
        add("reggie_bayer_knife", "Reggie", "Bayer Knife", 180f, 100, 120, 30);
        add("hazenoki_eye_5", "Hazenoki", "Hazenoki Eye Tier 5", 100f, 80, 80, 30);
        add("hazenoki_eye_10", "Hazenoki", "Hazenoki Eye Tier 10", 200f, 150, 150, 60);
        add("hazenoki_other_domain", "Hazenoki", "Hazenoki Domain", 250f, 600, 800, 0);
        add("hazenoki_bullet", "Hazenoki", "Bullet Curse Power", 90f, 0, 0, 0);
        // This row repeats the numbers of gojo_kick (6.0, 25, 50, 0) and the display name "Kick".
        // The id and character differ, so the two records are not equal under the record's equals,
        // and find tells them apart by id.
        add("miguel_kick", "Miguel", "Kick", 6f, 25, 50, 0);
        add("miguel_flying_kick", "Miguel", "Flying Kick", 15f, 100, 100, 0);
        // The Dabura rows begin here. dabura_domain stores cooldown 20 beside CE cost 1000, which
        // no check in this class relates.
        add("dabura_bullet", "Dabura", "Light: Bullet", 0f, 50, 100, 0);
        add("dabura_laser", "Dabura", "Light: Laser", 20f, 100, 200, 0);
        add("dabura_cage", "Dabura", "Light: Cage", 0f, 100, 200, 0);
        add("dabura_tower", "Dabura", "Light: Tower", 0f, 250, 500, 0);
        add("dabura_darkness", "Dabura", "Cursed Technique Reversal: Darkness", 6f, 250, 500, 0);
        add("dabura_combo1", "Dabura", "Light Combo 1", 15f, 150, 300, 0);
        add("dabura_combo2", "Dabura", "Light Combo 2", 0f, 50, 100, 0);
        add("dabura_kick", "Dabura", "Sub-light Speed Kick", 52f, 500, 1000, 0);
        add("dabura_domain", "Dabura", "Otherworld Between Darkness and Light (Domain)", 0f, 20, 1000, 0);
        // The Yorozu rows begin here and run without a break to yorozu_release, whose fields are
        // all zero.
        add("yorozu_overhead", "Yorozu", "Yorozu Overhead Slam", 90f, 60, 60, 0);
        add("yorozu_speed", "Yorozu", "Yorozu Speed Strike", 70f, 30, 30, 0);
        add("yorozu_jump", "Yorozu", "Yorozu Jump Strike", 80f, 50, 50, 0);
        add("yorozu_liquid_arrow", "Yorozu", "Liquid Metal Arrow", 110f, 80, 90, 30);
        add("yorozu_needle", "Yorozu", "Needle Construct", 80f, 50, 50, 0);
        add("yorozu_liquid_metal", "Yorozu", "Liquid Metal (chase blob)", 130f, 100, 100, 30);
        add("yorozu_insect_armor", "Yorozu", "Insect Armor", 0f, 200, 200, 0);
        add("yorozu_true_sphere", "Yorozu", "True Sphere", 250f, 300, 300, 60);
        add("yorozu_threefold", "Yorozu", "Threefold Affliction (Domain)", 350f, 800, 1000, 100);
        add("yorozu_attack", "Yorozu", "Yorozu Direct Attack", 100f, 60, 80, 0);
        add("yorozu_defense", "Yorozu", "Yorozu Defense Field", 0f, 200, 150, 0);
        add("yorozu_ultimate", "Yorozu", "Yorozu Ultimate Construct", 280f, 400, 400, 100);
        add("yorozu_release", "Yorozu", "Yorozu Release (revert)", 0f, 0, 0, 0);
        // The Inumaki rows begin here. inumaki_speech, at the end of the group, is an ordinary row
        // with all-zero numbers despite its "(all)" display name.
        add("inumaki_die", "Inumaki", "Die (Cursed Speech)", 500f, 600, 500, 0);
        add("inumaki_dont_move", "Inumaki", "Don't Move", 0f, 300, 200, 0);
        add("inumaki_blast_off", "Inumaki", "Blast Off", 200f, 200, 300, 0);
        add("inumaki_avoidance", "Inumaki", "Avoidance (dodge command)", 0f, 100, 50, 0);
        add("inumaki_explode", "Inumaki", "Explode", 250f, 300, 300, 0);
        add("inumaki_blast_away", "Inumaki", "Blast Away (Knockback)", 60f, 200, 150, 0);
        add("inumaki_crumble", "Inumaki", "Crumble Away", 200f, 400, 400, 0);
        add("inumaki_get_crushed", "Inumaki", "Get Crushed", 300f, 500, 500, 0);
        add("inumaki_speech_basic", "Inumaki", "Cursed Speech 1 (basic)", 80f, 100, 100, 0);
        add("inumaki_speech", "Inumaki", "Cursed Speech (all)", 0f, 0, 0, 0);
        // The Jogo rows begin here; the Hanami and Dagon groups follow directly after them.
        add("jogo_flame", "Jogo", "Flame Volcano", 110f, 100, 90, 0);
        add("jogo_ultimate", "Jogo", "Maximum: Meteor", 350f, 500, 800, 100);
        add("jogo_flame_2", "Jogo", "Jogo Flame 2 (rolling fire)", 80f, 60, 60, 0);
        add("jogo_ember_insects", "Jogo", "Ember Insects (swarm)", 50f, 100, 100, 30);
        add("jogo_flame_3", "Jogo", "Jogo Flame 3 (eruption)", 130f, 100, 100, 0);
        add("jogo_flame_4", "Jogo", "Jogo Flame 4 (extreme)", 170f, 150, 130, 30);
        add("jogo_chojuro_stone_hand", "Jogo", "Stone Hand (Chojuro borrow)", 110f, 80, 80, 0);
        add("jogo_coffin_iron_mountain", "Jogo", "Coffin of Iron Mountain (Domain)", 350f, 800, 1000, 120);
        add("jogo_flames", "Jogo", "Disaster Flames (all)", 0f, 0, 0, 0);
        add("hanami_cursed_plant", "Hanami", "Cursed Plant (Vines)", 140f, 150, 100, 40);
        add("hanami_wooden_ball", "Hanami", "Wooden Ball", 70f, 50, 50, 0);
        add("hanami_spear_3", "Hanami", "Hanami Spear 3 (heavy)", 150f, 120, 120, 30);
        add("hanami_flower_offering", "Hanami", "Flower Offering (Heal Plants)", 0f, 200, 100, 0);
        add("hanami_ceremonial_sea", "Hanami", "Ceremonial Sea of Light (Domain)", 350f, 800, 1000, 120);
        add("dagon_extension", "Dagon", "Horizon of the Captivating Skandha (Domain)", 200f, 400, 300, 0);
        add("dagon_fish_1", "Dagon", "Dagon Fish 1 (small swarm)", 60f, 60, 60, 0);
        add("dagon_fish_2", "Dagon", "Dagon Fish 2 (big swarm)", 100f, 100, 100, 30);
        add("dagon_death_swarm", "Dagon", "Death Swarm (mass curse)", 180f, 200, 200, 40);
        add("dagon_summon_bathynomus", "Dagon", "Summon Bathynomus", 130f, 250, 300, 0);
        add("dagon_extension_active", "Dagon", "Dagon Extension Bundle", 0f, 0, 0, 0);
        // The Tsukumo rows begin here. Fourteen consecutive rows share this label, and
        // getByCharacter("Tsukumo") returns them in this order.
        add("tsukumo_attack_overhead", "Tsukumo", "Star Overhead", 100f, 60, 60, 0);
        add("tsukumo_garuda_ball", "Tsukumo", "Garuda Ball (orbital)", 150f, 100, 130, 30);
        add("tsukumo_garuda_summon", "Tsukumo", "Summon Garuda (Star Vessel)", 200f, 250, 300, 0);
        add("tsukumo_star_rage", "Tsukumo", "Star Rage (Buff)", 0f, 200, 200, 0);
        add("tsukumo_star_rage_overload", "Tsukumo", "Star Rage Overload", 0f, 600, 800, 0);
        add("tsukumo_domain", "Tsukumo", "Tsukumo Domain Expansion", 350f, 800, 1000, 100);
        add("tsukumo_mass_punch", "Tsukumo", "Mass Punch (charged)", 200f, 100, 200, 60);
        add("tsukumo_garuda_strike", "Tsukumo", "Garuda Strike", 130f, 100, 130, 30);
        add("tsukumo_infinite_mass", "Tsukumo", "Infinite Mass (1G slam)", 280f, 400, 400, 80);
        add("tsukumo_massless_dash", "Tsukumo", "Massless Dash", 0f, 100, 80, 0);
        add("tsukumo_ground_breaker", "Tsukumo", "Ground Breaker", 200f, 200, 220, 40);
        add("tsukumo_grav_collapse", "Tsukumo", "Gravitational Collapse", 350f, 600, 800, 100);
        add("tsukumo_extension", "Tsukumo", "Tsukumo Extension Buffs", 0f, 0, 0, 0);
        add("tsukumo_charge", "Tsukumo", "Charge Abilities (all)", 0f, 0, 0, 0);
        // The Uro rows begin here. uro_sky_step stores CE cost 1, so small positive costs are kept
        // as written, just as zeros are.
        add("uro_counter", "Uro", "Space Distortion Counter", 0f, 0, 0, 0);
        add("uro_thin_ice_breaker", "Uro", "Thin Ice Breaker (signature)", 18f, 100, 200, 0);
        add("uro_sky_fold", "Uro", "Sky Fold", 0f, 200, 150, 0);
        add("uro_sky_pull", "Uro", "Sky Pull", 0f, 160, 150, 0);
        add("uro_sky_step", "Uro", "Sky Step", 0f, 40, 1, 0);
        add("uro_sky_shatter", "Uro", "Thin Ice: Sky Shatter", 18f, 120, 200, 0);
        // From here on, several labels have only one to six rows each, such as "Ranta" with one.
        // getCharacters lists each label once, however many rows it has.
        add("smallpox_stone", "Smallpox", "Smallpox Stone Throw", 60f, 50, 40, 0);
        add("smallpox_breath", "Smallpox", "Smallpox Deity Breath", 120f, 200, 200, 30);
        add("smallpox_graveyard_domain", "Smallpox", "Graveyard Domain", 300f, 600, 800, 80);
        add("smallpox_soul_explosion", "Smallpox", "Soul Explosion", 280f, 400, 400, 80);
        add("kurourushi_acid", "Kurourushi", "Kurourushi Acid", 110f, 80, 100, 0);
        add("kurourushi_domain", "Kurourushi", "Liquid Acid Curse Domain", 300f, 800, 1000, 100);
        add("ranta_eye", "Ranta", "Ranta Eye (Mind ability)", 80f, 100, 100, 0);
        add("rozetsu_hanako_hand", "Rozetsu", "Hanako Hand (small)", 80f, 60, 60, 0);
        add("rozetsu_hanako_hand2", "Rozetsu", "Hanako Hand 2 (big)", 130f, 100, 100, 30);
        add("rozetsu_shikigami_1", "Rozetsu", "Rozetsu Shikigami 1", 70f, 60, 60, 0);
        add("rozetsu_shikigami_2", "Rozetsu", "Rozetsu Shikigami 2", 90f, 80, 80, 0);
        add("rozetsu_shikigami_3", "Rozetsu", "Rozetsu Shikigami 3", 130f, 100, 100, 0);
        add("rozetsu_domain", "Rozetsu", "Rozetsu Domain", 300f, 600, 800, 80);
        add("ishigori_granite_blast_1", "Ishigori", "Granite Blast 1 (small)", 80f, 60, 60, 0);
        add("ishigori_granite_blast_2", "Ishigori", "Granite Blast 2 (big)", 150f, 100, 100, 30);
        add("ishigori_domain", "Ishigori", "Ishigori Domain", 300f, 600, 800, 80);
        // This row stores fractional-looking defaults as whole numbers: damage 12.0 and cooldown
        // 10. The "(multiplier)" note in the display name has no effect on how the row is stored
        // or looked up.
        add("ishigori_granite_blast", "Ishigori", "Granite Blast (multiplier)", 12f, 10, 0, 0);
        add("todo_overhead", "Todo", "Todo Overhead", 80f, 50, 30, 0);
        add("todo_jump", "Todo", "Todo Jump", 80f, 50, 30, 0);
        add("todo_boogie_woogie", "Todo", "Boogie Woogie (swap)", 0f, 100, 80, 0);
        add("todo_lariat", "Todo", "Lariat (clothes-line)", 130f, 80, 80, 0);
        add("todo_combo_4", "Todo", "Todo 4-Hit Combo", 50f, 30, 0, 0);
        // Charge 25 with CE cost 0. Charge time and CE cost are separate components, so either can
        // be zero while the other is not.
        add("todo_black_flash", "Todo", "Todo Black Flash", 80f, 50, 0, 25);
        add("todo_other_domain", "Todo", "Todo Domain", 250f, 600, 800, 0);
        add("uraume_ice_spear", "Uraume", "Uraume Ice Spear", 90f, 60, 70, 0);
        add("uraume_skill_1", "Uraume", "Uraume Skill 1 (frost wave)", 110f, 80, 80, 0);
        add("uraume_frost_calm", "Uraume", "Frost Calm (Slow Field)", 0f, 200, 150, 0);
        add("uraume_icefall", "Uraume", "Icefall", 150f, 150, 150, 30);
        add("uraume_charge", "Uraume", "Uraume Charge", 0f, 100, 0, 60);
        // The Angel rows begin here. angel_extinguishment has cooldown 0 but CE cost 450.
        add("angel_jacobs_ladder", "Angel", "Jacob's Ladder (Execute)", 250f, 300, 600, 60);
        add("angel_extinguishment", "Angel", "Technique Extinguishment", 0f, 0, 450, 0);
        add("takaba_fanta", "Takaba", "Fanta Splash (multiplier)", 6f, 0, 0, 0);
        add("wukong_attack", "Wukong", "Attack Damage (set + staff)", 0f, 0, 0, 0);
        // The label "Cursed Spirits" contains a space. getByCharacter needs that exact string, so
        // "CursedSpirits" or "cursed spirits" returns an empty list.
        add("cs_zonba", "Cursed Spirits", "Zonba", 60f, 60, 50, 0);
        add("cs_skeleton1", "Cursed Spirits", "Skeleton 1", 70f, 70, 60, 0);
        add("cs_skull", "Cursed Spirits", "Skull", 90f, 80, 80, 0);
        add("cs_scissors", "Cursed Spirits", "Scissors", 75f, 50, 50, 0);
        add("cs_energy_wave_2", "Cursed Spirits", "Energy Wave 2", 80f, 60, 70, 0);
        add("cs_tamamonomae_1", "Cursed Spirits", "Tamamonomae 1", 100f, 100, 100, 30);
        add("cs_tamamonomae_2", "Cursed Spirits", "Tamamonomae 2 (form)", 130f, 150, 150, 30);
        add("cs_fox_fire", "Cursed Spirits", "Fox Fire", 90f, 60, 70, 0);
        add("cs_piercing_ox_attack", "Cursed Spirits", "Piercing Ox Attack", 100f, 80, 80, 0);
        add("cs_mucus", "Cursed Spirits", "Mucus (slow trap)", 50f, 100, 100, 0);
        // The Combat rows begin here. None of them has a CE cost.
        add("combat_jump_strike", "Combat", "Combat Jump (no-CT)", 50f, 30, 0, 0);
        add("combat_tackle", "Combat", "Combat Tackle", 60f, 40, 0, 0);
        add("combat_overhead", "Combat", "Combat Overhead", 70f, 50, 0, 0);
        add("combat_speed_strike", "Combat", "Combat Speed Strike", 50f, 30, 0, 0);
        // The id air_combo lacks the combat_ prefix but still joins the Combat group, because
        // grouping reads only the character argument.
        add("air_combo", "Combat", "Air Combo", 17f, 60, 0, 0);
        // The Universal rows begin here and continue to the end of the static block. No new label
        // appears after this one.
        add("rct", "Universal", "Reverse Cursed Technique (Heal)", 0f, 200, 100, 0);
        add("simple_domain", "Universal", "Simple Domain", 0f, 100, 100, 0);
        add("simple_domain_max", "Universal", "Simple Domain Maximum", 0f, 200, 200, 30);
        add("domain_amplification", "Universal", "Domain Amplification", 0f, 200, 200, 0);
        add("universal_black_flash", "Universal", "Black Flash (Generic)", 50f, 40, 0, 20);
        add("universal_black_flash_charge", "Universal", "Charged Black Flash (Mastery)", 80f, 60, 0, 40);
        add("universal_throw_curse", "Universal", "Throw Curse (Geto-style)", 0f, 0, 100, 0);
        add("universal_ce_burst", "Universal", "Cursed Energy Burst", 0f, 100, 100, 0);
        add("universal_rct_burnout", "Universal", "RCT Burnout", 0f, 600, 200, 0);
        add("universal_rct_output_max", "Universal", "RCT Output Maximum", 0f, 200, 200, 0);
        add("universal_rct_mastery", "Universal", "RCT Mastery (Auto-Heal)", 0f, 0, 80, 0);
        add("universal_passive_keybind", "Universal", "Passive Toggle (CT passive)", 0f, 0, 0, 0);
        add("universal_counter", "Universal", "Counter (parry)", 0f, 60, 50, 0);
        add("universal_dash", "Universal", "Dash (movement)", 0f, 30, 20, 0);
        add("universal_water_walking", "Universal", "Water Walking", 0f, 0, 0, 0);
        add("universal_meditation", "Universal", "Meditation (CE Regen)", 0f, 0, 0, 0);
        add("universal_world_slash_quest", "Universal", "World Slash (Quest version)", 500f, 600, 800, 200);
        add("universal_world_slash_var", "Universal", "World Slash Variant (mid)", 350f, 400, 500, 100);
        add("simple_domain_vow", "Universal", "Simple Domain: Vow (multiplier)", 0f, 0, 0, 0);
        add("domain_global", "Universal", "Global Domain Multiplier", 0f, 0, 0, 0);
        add("black_flash_global", "Universal", "Global Black Flash Multiplier", 0f, 0, 0, 0);
        // This is the final call in the static block. The row is the last element of getAll and of
        // getByCharacter("Universal"), and "Universal" is the last label getCharacters returns.
        add("rct_cut_damage", "Universal", "RCT: Cut Damage", 0f, 0, 0, 0);
    }

    /**
     * Appends one record to ALL. The parameters map by position onto the record components: dmg to
     * vanillaDamage, cd to vanillaCooldownTicks, ce to vanillaCECost and charge to
     * vanillaChargeTime. The method does no validation and no duplicate check, so a repeated id
     * would be stored twice and find would return the earlier row.
     */
    private static void add(String id, String character, String displayName,
                            float dmg, int cd, int ce, int charge) {
        // Insertion order here defines the order seen by every query method, since each one
        // streams ALL from its start.
        ALL.add(new Ability(id, character, displayName, dmg, cd, ce, charge));
    }

    /**
     * Returns a read-only view of ALL rather than a copy, and a new wrapper is made on each call.
     * Calling add, remove or set through the view throws UnsupportedOperationException. Because
     * ALL is not written after class initialization, two calls see the same rows in the same
     * order.
     */
    public static List<Ability> getAll() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Derives the character labels from the rows each time it is called rather than storing them.
     * The result therefore always matches the table, at the cost of a full scan per call.
     */
    public static List<String> getCharacters() {
        // distinct keeps the first occurrence of each label in list order, so the result starts
        // "Planks Steve", "Planks", "Radial Extras", "Sukuna", "Bosses", "Gojo". Labels are
        // compared with equals, so a difference in case or spacing would count as a separate
        // character. Stream.toList returns an unmodifiable list. a.character reads the record's
        // private field directly, which the enclosing class is allowed to do, and it gives the
        // same value as a.character().
        return ALL.stream().map(a -> a.character).distinct().toList();
    }

    /**
     * Searches the rows in order by exact, case-sensitive id and returns the first match, or null
     * when nothing matches. For example, find("gojo_red") yields the row with damage 120.0 and
     * cooldown 150, while find("Gojo_Red") yields null.
     */
    public static Ability find(String id) {
        // equals is called on the stored id, which is a non-null literal in every row, with the
        // argument as its parameter. A null argument therefore compares false everywhere and the
        // method returns null instead of throwing. findFirst stops at the first hit, which is why
        // an earlier duplicate would win.
        return ALL.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns every row whose character equals the argument exactly, in table order. A label that
     * matches nothing gives an empty list, not null. For example, getByCharacter("Planks") gives
     * six rows starting with wood_shooting, while getByCharacter("planks") gives none.
     */
    public static List<Ability> getByCharacter(String character) {
        // As in find, equals is called on the stored label, so a null argument yields an empty
        // list rather than an exception. Stream.toList returns an unmodifiable list, so callers
        // cannot change the group they receive.
        return ALL.stream().filter(a -> a.character.equals(character)).toList();
    }
}

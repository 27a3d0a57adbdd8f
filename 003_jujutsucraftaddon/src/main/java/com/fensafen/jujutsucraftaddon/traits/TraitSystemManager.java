/*
 * Keeps a fixed registry of trait profiles and the per-player trait logic built on it: cleaning up
 * stored trait names, looking up profiles, rolling a weighted random trait, moving traits between
 * the active value and three storage slots, and returning per-trait numeric bonuses. Name-based
 * lookups pass through normalizeTraitName, so null, blank, quoted or compact spellings resolve the
 * same way. Player state lives in the JujutsucraftaddonModVariables capability, and each write is
 * synced before ApplyAddonTraitProcedure runs. populateSnapshot copies the current trait and all
 * three slots into a CompoundTag, using the same lookups.
 */
package com.fensafen.jujutsucraftaddon.traits;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ApplyAddonTraitProcedure;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class TraitSystemManager {

    /**
     * Rarity tiers, each pairing a label with a colour int; getRarityColor, getRarityLabel and the
     * snapshot read these fields directly.
     */
    public enum TraitRarity {
        NONE("None", 0xFFA0A0A0),
        RARE("Rare", 0xFF56EBC7),
        ELITE("Elite", 0xFFCBB2FF),
        MYTHIC("Mythic", 0xFF00AA00),
        LEGENDARY("Legendary", 0xFFFF3300);

        public final String label;
        public final int color;

        TraitRarity(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Immutable description of one trait. The constructor is private, so profiles come only from
     * the registration calls in this class or from the fallback built in getProfile.
     */
    public static final class TraitProfile {
        public final String id;
        public final String displayName;
        public final TraitRarity rarity;
        /**
         * Relative weight in rollTrait; zero or negative weights can never be rolled, which keeps
         * EMPTY and fallback profiles out of rolls.
         */
        public final double rollWeight;
        public final boolean storageLocked;
        public final String passiveSummary;
        public final String revampSummary;
        public final String pathSummary;
        public final String nextStep;

        private TraitProfile(String id, String displayName, TraitRarity rarity, double rollWeight, boolean storageLocked,
                String passiveSummary, String revampSummary, String pathSummary, String nextStep) {
            this.id = id;
            this.displayName = displayName;
            this.rarity = rarity;
            this.rollWeight = rollWeight;
            this.storageLocked = storageLocked;
            this.passiveSummary = passiveSummary;
            this.revampSummary = revampSummary;
            this.pathSummary = pathSummary;
            this.nextStep = nextStep;
        }
    }

    /**
     * Insertion-ordered, so getAllProfiles and rollTrait walk traits in registration order. It
     * must be declared before EMPTY: static fields initialize in textual order, and register would
     * otherwise write to a null map.
     */
    private static final Map<String, TraitProfile> PROFILES = new LinkedHashMap<>();
    /**
     * Sentinel for "no trait", stored under the key "". Callers test for it by identity (profile
     * == EMPTY), which works because getProfile returns this exact instance for every name that
     * normalizes to empty.
     */
    private static final TraitProfile EMPTY = register(new TraitProfile(
            "", "No Trait", TraitRarity.NONE, 0.0D, false,
            "No legacy trait passive active.",
            "No revamp synergy yet.",
            "Roll or equip a stored trait to define your profile.",
            "Open Trait Recommendation and roll or equip a saved slot."));

    static {
        // Registration order fixes the cumulative ranges in rollTrait. The weights below sum to
        // 96.0, so Gifted covers the first 8 of that range, Cursed the next 7, and so on.
        registerRollable("Gifted", TraitRarity.ELITE, 8.0D, false,
                "Balanced growth across speed, damage, armor and health.",
                "Small boost to BF, domain and contracts without hard commitment.",
                "Best for flexible hybrid builds.",
                "Use this to learn the systems before chasing a niche trait.");
        registerRollable("Cursed", TraitRarity.ELITE, 7.0D, false,
                "Steadier cursed output with a small all-round stat bump.",
                "Stronger offensive loop with mild extra contract value.",
                "Best for aggressive sorcerer builds.",
                "Push contracts and short fights to snowball faster.");
        registerRollable("Speedy", TraitRarity.RARE, 10.0D, false,
                "Movement-focused passive that helps spacing and timing windows.",
                "Better BF setup and safer engage/disengage pacing.",
                "Best for neutral-heavy melee or mobility play.",
                "Abuse movement to enter only on clean timing.");
        registerRollable("Strong", TraitRarity.RARE, 10.0D, false,
                "Simple raw-damage trait for direct combat pressure.",
                "Good generic value when you want faster kills.",
                "Best for straightforward duel or burst builds.",
                "Stack this with aggressive clans and quick contracts.");
        registerRollable("Resistant", TraitRarity.RARE, 10.0D, false,
                "Defensive passive that softens incoming punishment.",
                "Better for longer contract loops and anti-domain survival.",
                "Best for bruiser or learning-focused builds.",
                "Use it when you want safer practice windows.");
        registerRollable("Healthy", TraitRarity.RARE, 10.0D, false,
                "Extra staying power through max-health focused scaling.",
                "Safer burnout and better sustain across missions.",
                "Best for longer sessions and stable frontline play.",
                "Take longer fights and let the extra HP buy time.");
        registerRollable("Black Flash Prodigy", TraitRarity.MYTHIC, 5.0D, false,
                "Sharp timing instincts and explosive close-range pressure.",
                "Big BF chance and BF exp gains with a small damage push.",
                "Best with Itadori, fast melee and Black Flash chains.",
                "Build around consistent full-charge hits and protect your streak.");
        registerRollable("Domain Scholar", TraitRarity.MYTHIC, 5.0D, false,
                "Barrier theory specialist with cleaner clash control.",
                "Higher domain score and lighter burnout, especially in planned fights.",
                "Best with Gojo, Kusakabe, Higuruma and anti-domain play.",
                "Fight domains often and turn clashes into your growth loop.");
        registerRollable("Vow Artisan", TraitRarity.LEGENDARY, 2.4D, false,
                "Binding vows reward you harder and punish you less harshly.",
                "Extra value while vows are active plus shorter penalty windows.",
                "Best with Vowbound builds and risk-reward combat.",
                "Commit to vows early and keep the penalties under control.");
        registerRollable("Contract Broker", TraitRarity.ELITE, 7.2D, false,
                "Field operator trait built around contracts and account growth.",
                "Operations pay out more BF, domain exp and coins.",
                "Best for world-content farmers and progression loops.",
                "Chain contracts back to back and reinvest the coins in rerolls.");
        registerRollable("Iron Vessel", TraitRarity.MYTHIC, 4.8D, false,
                "Tankier vessel profile with heavier anti-burst resilience.",
                "Lower incoming damage and slightly safer burnout recovery.",
                "Best for frontline, sustain and anti-domain survival.",
                "Stay in the pocket and win the attrition war.");
        registerRollable("Soul Furnace", TraitRarity.MYTHIC, 4.6D, false,
                "Violent output trait that trades safety for pressure.",
                "Large damage gain and better BF pressure, but you take more damage.",
                "Best for glass-cannon melee or burst domains.",
                "End fights quickly before the extra risk catches up.");
        registerRollable("Vessel One", TraitRarity.LEGENDARY, 1.8D, false,
                "Special vessel trait with deep concentration and extra BF pressure.",
                "Huge close-range tempo, legacy black-flash proc chance and premium melee pacing.",
                "Best with high aggression and constant hand-to-hand pressure.",
                "Stay on target and let the chain build.");
        registerRollable("Cursed Queen", TraitRarity.LEGENDARY, 1.6D, false,
                "Premium sustain/copy trait with high all-round value.",
                "Strong contract growth, safer duels and broad build compatibility.",
                "Best for long sessions, hybrids and copied-technique play.",
                "Use contracts to scale and then outlast harder fights.");
        registerRollable("Sword Master", TraitRarity.ELITE, 6.2D, false,
                "Weapon specialist with a stronger melee-finisher profile.",
                "Higher direct damage and good synergy with melee clans.",
                "Best with cursed tools and close-range tempo.",
                "Run Cursed Tools and stay in striking distance.");
        registerRollable("The Honored One", TraitRarity.LEGENDARY, 1.2D, false,
                "Premium legacy jackpot trait with heavy stat growth and Six Eyes unlock.",
                "Dominant domain control and stable combat safety.",
                "Best with precision play, clean execution and premium clans.",
                "Commit to top-end domain and control loops immediately.");
        registerRollable("The Fallen One", TraitRarity.LEGENDARY, 1.2D, false,
                "Premium fallen profile with brutal offensive payoff.",
                "High damage and contract tempo for players who force momentum.",
                "Best with all-in melee, bursts and oppressive pacing.",
                "Take initiative and do not give the fight back.");
    }

    private TraitSystemManager() {
    }

    /**
     * Uses the id as the display name too, so a rolled profile's displayName looks up the same
     * profile again in getProfile.
     */
    private static TraitProfile registerRollable(String id, TraitRarity rarity, double weight, boolean storageLocked,
            String passiveSummary, String revampSummary, String pathSummary, String nextStep) {
        return register(new TraitProfile(id, id, rarity, weight, storageLocked, passiveSummary, revampSummary, pathSummary, nextStep));
    }

    /**
     * A second registration with the same id replaces the first in the map.
     */
    private static TraitProfile register(TraitProfile profile) {
        PROFILES.put(profile.id, profile);
        return profile;
    }

    /**
     * Returns EMPTY for names that normalize to "", the registered profile when one matches, and
     * otherwise a new unregistered profile. Matching is case-sensitive except for the three
     * compact spellings handled in normalizeTraitName, so "gifted" gets a fallback rather than
     * Gifted.
     */
    public static TraitProfile getProfile(String traitName) {
        String normalized = normalizeTraitName(traitName);
        if (normalized.isEmpty()) {
            return EMPTY;
        }
        TraitProfile profile = PROFILES.get(normalized);
        // The fallback keeps the normalized name as id and display name, is labelled Rare, and has
        // weight 0. A new instance is built on every call, so it never equals EMPTY and never
        // enters PROFILES.
        return profile != null ? profile : new TraitProfile(
                normalized,
                normalized,
                TraitRarity.RARE,
                0.0D,
                false,
                "Legacy trait imported without a codex entry.",
                "Revamp synergy not mapped yet.",
                "Play it as a neutral trait until it is specialized.",
                "Use the trait and report what should be expanded next.");
    }

    /**
     * Includes EMPTY as its first entry, since EMPTY is registered before any rollable trait.
     */
    public static Collection<TraitProfile> getAllProfiles() {
        return PROFILES.values();
    }

    /**
     * Returns "" for null, blank, and the placeholder values "none", "no trait" and "y"
     * (case-insensitive). Otherwise it returns the trimmed text with double quotes removed, e.g.
     * "\"Gifted\"" becomes "Gifted".
     */
    public static String normalizeTraitName(String traitName) {
        if (traitName == null) {
            return "";
        }
        String trimmed = traitName.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Quotes are stripped after trimming, so a value like "\" \"" only turns blank here and is
        // caught by the isBlank check.
        String cleaned = trimmed.replace("\"", "");
        if (cleaned.isBlank() || "none".equalsIgnoreCase(cleaned) || "no trait".equalsIgnoreCase(cleaned)
                || "y".equalsIgnoreCase(cleaned)) {
            return "";
        }
        // Map compact spellings to their display names.
        return switch (cleaned.toLowerCase(Locale.ROOT)) {
            case "vesselone" -> "Vessel One";
            case "cursedqueen" -> "Cursed Queen";
            case "swordmaster" -> "Sword Master";
            // Any other name keeps its original case, so lookups stay case-sensitive.
            default -> cleaned;
        };
    }

    /**
     * Reads the active trait from the capability. If the entity has no capability, a fresh
     * PlayerVariables is used and its Trait value is normalized like any other.
     */
    public static String getCurrentTrait(Entity entity) {
        if (entity == null) {
            return "";
        }
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return normalizeTraitName(vars.Trait);
    }

    /**
     * Only slots 1 to 3 exist; any other slot number reads as empty.
     */
    public static String getStoredTrait(Entity entity, int slot) {
        if (entity == null) {
            return "";
        }
        JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return normalizeTraitName(switch (slot) {
            case 1 -> vars.TraitSlot1;
            case 2 -> vars.TraitSlot2;
            case 3 -> vars.TraitSlot3;
            default -> "";
        });
    }

    /**
     * Resolves the name first so the stored value is canonical: EMPTY is written as "", and any
     * other profile is written as its display name. With a null entity the profile is still
     * returned but nothing is written or applied.
     */
    public static TraitProfile assignTrait(Entity entity, String traitName) {
        TraitProfile profile = getProfile(traitName);
        if (entity == null) {
            return profile;
        }
        String value = profile == EMPTY ? "" : profile.displayName;
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            cap.Trait = value;
            cap.syncPlayerVariables(entity);
        });
        // Runs after the capability write and sync above, so it is called once the new trait value
        // is in place.
        ApplyAddonTraitProcedure.execute(entity);
        return profile;
    }

    /**
     * Moves the active trait into a slot: the slot gets the display name, any trait already in
     * that slot is overwritten, and the active trait is cleared. Returns false and sends a chat
     * message when nothing is equipped.
     */
    public static boolean storeCurrentTrait(Player player, int slot) {
        if (player == null) {
            return false;
        }
        String currentTrait = getCurrentTrait(player);
        TraitProfile profile = getProfile(currentTrait);
        if (profile == EMPTY) {
            player.m_5661_(Component.m_237113_("Nenhuma trait equipada para guardar."), false);
            return false;
        }
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            switch (slot) {
                case 1 -> cap.TraitSlot1 = profile.displayName;
                case 2 -> cap.TraitSlot2 = profile.displayName;
                case 3 -> cap.TraitSlot3 = profile.displayName;
                default -> {
                }
            }
            // Clearing the active value makes storing a move rather than a copy; the following
            // ApplyAddonTraitProcedure call runs with no trait equipped.
            cap.Trait = "";
            cap.syncPlayerVariables(player);
        });
        ApplyAddonTraitProcedure.execute(player);
        player.m_5661_(Component.m_237113_(
                "Trait guardada no slot " + slot + ": " + profile.displayName + " [" + profile.rarity.label + "]"), false);
        return true;
    }

    /**
     * Copies a slot into the active trait through assignTrait. The slot keeps its value, and the
     * previously active trait is replaced without being saved anywhere. Empty or out-of-range
     * slots send a message and return false.
     */
    public static boolean equipStoredTrait(Player player, int slot) {
        if (player == null) {
            return false;
        }
        String storedTrait = getStoredTrait(player, slot);
        if (storedTrait.isEmpty()) {
            player.m_5661_(Component.m_237113_("Slot " + slot + " vazio."), false);
            return false;
        }
        TraitProfile profile = assignTrait(player, storedTrait);
        player.m_5661_(Component.m_237113_(
                "Trait equipada: " + profile.displayName + " [" + profile.rarity.label + "]"), false);
        // After the header line, the revamp summary and next-step hint are sent as two further
        // messages, in that order.
        player.m_5661_(Component.m_237113_(profile.revampSummary), false);
        player.m_5661_(Component.m_237113_(profile.nextStep), false);
        return true;
    }

    /**
     * Weighted pick over every registered profile. A null player yields EMPTY, and Gifted is the
     * fallback when no weight is positive or when the loop ends without a match.
     */
    public static TraitProfile rollTrait(Player player) {
        if (player == null) {
            return EMPTY;
        }
        // Negative weights are clamped to zero here and in the loop below, so the total and the
        // cumulative cursor always match.
        double totalWeight = 0.0D;
        for (TraitProfile profile : PROFILES.values()) {
            totalWeight += Math.max(0.0D, profile.rollWeight);
        }
        if (totalWeight <= 0.0D) {
            return getProfile("Gifted");
        }
        RandomSource random = player.m_217043_();
        // Scales the random value by the total weight. For a value of 0.5 the roll is 48.0; the
        // cursor passes 8, 15, 25, 35 and 45 and first reaches at least 48 at Healthy (55), so
        // Healthy is picked.
        double roll = random.m_188500_() * totalWeight;
        double cursor = 0.0D;
        for (TraitProfile profile : PROFILES.values()) {
            double weight = Math.max(0.0D, profile.rollWeight);
            // Skipping zero weights stops EMPTY (weight 0, registered first) from being returned
            // when the roll is exactly 0.
            if (weight <= 0.0D) {
                continue;
            }
            cursor += weight;
            if (roll <= cursor) {
                return profile;
            }
        }
        // Reached only if the roll ends up above the final cursor value.
        return getProfile("Gifted");
    }

    /**
     * Assigning by displayName works because registered rollable profiles use their id as display
     * name. A null player gets EMPTY, and assignTrait then writes nothing.
     */
    public static TraitProfile rollAndAssignTrait(Player player) {
        TraitProfile profile = rollTrait(player);
        assignTrait(player, profile.displayName);
        return profile;
    }

    public static boolean isStorageLocked(String traitName) {
        return false;
    }

    /**
     * These getters all go through getProfile, so unknown names report the fallback profile's text
     * with the Rare label and colour, and empty names report EMPTY's text.
     */
    public static int getRarityColor(String traitName) {
        return getProfile(traitName).rarity.color;
    }

    public static String getDisplayName(String traitName) {
        return getProfile(traitName).displayName;
    }

    public static String getRarityLabel(String traitName) {
        return getProfile(traitName).rarity.label;
    }

    public static String getPassiveSummary(String traitName) {
        return getProfile(traitName).passiveSummary;
    }

    public static String getRevampSummary(String traitName) {
        return getProfile(traitName).revampSummary;
    }

    public static String getPathSummary(String traitName) {
        return getProfile(traitName).pathSummary;
    }

    public static String getNextStep(String traitName) {
        return getProfile(traitName).nextStep;
    }

    /**
     * Any profile except EMPTY, including unregistered fallbacks, gets the same slot-safe text.
     */
    public static String getStorageSummary(String traitName) {
        TraitProfile profile = getProfile(traitName);
        if (profile == EMPTY) {
            return "No active trait. Roll one or equip a stored slot to define your legacy profile.";
        }
        return "Slot-safe trait. You can bank it and swap it back later.";
    }

    public static String buildRollRulesSummary() {
        return "Guaranteed weighted roll. One Trait Recommendation is consumed per roll. Any rolled trait can be stored in slots.";
    }

    /**
     * Each bonus table below switches on the normalized name, so compact or quoted spellings match
     * their canonical cases, and unlisted or empty names get the neutral value.
     */
    public static int getBlackFlashChanceBonus(String traitName) {
        return switch (normalizeTraitName(traitName)) {
            case "Black Flash Prodigy" -> 12;
            case "Vessel One" -> 8;
            case "Soul Furnace" -> 4;
            case "Gifted" -> 3;
            case "Speedy" -> 3;
            case "Cursed" -> 2;
            case "The Fallen One" -> 2;
            default -> 0;
        };
    }

    public static int getBlackFlashSuccessExpBonus(String traitName) {
        return switch (normalizeTraitName(traitName)) {
            case "Black Flash Prodigy" -> 3;
            case "Vessel One" -> 2;
            case "Gifted" -> 1;
            case "Contract Broker" -> 1;
            default -> 0;
        };
    }

    /**
     * Only Iron Vessel depends on openDomain: it gives 1 with openDomain and 2 without.
     */
    public static int getDomainScoreBonus(String traitName, boolean openDomain) {
        return switch (normalizeTraitName(traitName)) {
            case "Domain Scholar" -> 8;
            case "The Honored One" -> 6;
            case "Gifted" -> 2;
            case "Iron Vessel" -> openDomain ? 1 : 2;
            default -> 0;
        };
    }

    /**
     * Soul Furnace is the only positive entry, 10 with openDomain and 6 without; the other listed
     * traits return fixed negative values.
     */
    public static int getBurnoutAdjustment(String traitName, boolean openDomain) {
        return switch (normalizeTraitName(traitName)) {
            case "Domain Scholar" -> -30;
            case "Iron Vessel" -> -18;
            case "Healthy" -> -12;
            case "Soul Furnace" -> openDomain ? 10 : 6;
            default -> 0;
        };
    }

    /**
     * Factors above 1.0; 1.0 is neutral for unlisted traits.
     */
    public static float getOutgoingDamageMultiplier(String traitName) {
        return switch (normalizeTraitName(traitName)) {
            case "Strong" -> 1.06F;
            case "Sword Master" -> 1.08F;
            case "Soul Furnace" -> 1.10F;
            case "Black Flash Prodigy" -> 1.07F;
            case "The Fallen One" -> 1.07F;
            case "Cursed" -> 1.05F;
            case "Vessel One" -> 1.05F;
            case "Cursed Queen" -> 1.05F;
            default -> 1.0F;
        };
    }

    /**
     * Values below 1.0 for defensive traits; Soul Furnace and The Fallen One return 1.05, the only
     * values above neutral.
     */
    public static float getIncomingDamageMultiplier(String traitName) {
        return switch (normalizeTraitName(traitName)) {
            case "Resistant" -> 0.92F;
            case "Iron Vessel" -> 0.90F;
            case "The Honored One" -> 0.95F;
            case "Healthy" -> 0.95F;
            case "Gifted" -> 0.97F;
            case "Cursed Queen" -> 0.97F;
            case "Soul Furnace" -> 1.05F;
            case "The Fallen One" -> 1.05F;
            default -> 1.0F;
        };
    }

    /**
     * The result depends only on the trait name, and the same holds for the BF and domain
     * operation bonuses below.
     */
    public static int getOperationBonusCoins(String traitName, String opType) {
        return switch (normalizeTraitName(traitName)) {
            case "Contract Broker" -> 2;
            case "Cursed Queen" -> 1;
            default -> 0;
        };
    }

    public static int getOperationBonusBf(String traitName, String opType) {
        return switch (normalizeTraitName(traitName)) {
            case "Contract Broker" -> 2;
            case "Black Flash Prodigy" -> 1;
            default -> 0;
        };
    }

    public static int getOperationBonusDomain(String traitName, String opType) {
        return switch (normalizeTraitName(traitName)) {
            case "Contract Broker" -> 2;
            case "Domain Scholar" -> 1;
            default -> 0;
        };
    }

    /**
     * Vow Artisan is the only trait with a non-zero value.
     */
    public static int getVowPenaltyAdjustment(String traitName) {
        return switch (normalizeTraitName(traitName)) {
            case "Vow Artisan" -> -80;
            default -> 0;
        };
    }

    /**
     * Zero or negative vow counts return 1.0 before the name is checked, so every trait is neutral
     * without active vows.
     */
    public static float getVowDamageMultiplier(String traitName, int activeVows) {
        if (activeVows <= 0) {
            return 1.0F;
        }
        return switch (normalizeTraitName(traitName)) {
            // The per-vow part is 0.02 each, capped at 0.06: 1 vow gives about 1.06, 3 vows about
            // 1.10, and 5 vows stays at about 1.10 because of the cap.
            case "Vow Artisan" -> 1.04F + Math.min(0.06F, activeVows * 0.02F);
            default -> 1.0F;
        };
    }

    /**
     * Does nothing when either argument is null. Otherwise it writes one fixed set of keys, so the
     * tag has the same layout whatever the player's state.
     */
    public static void populateSnapshot(Player player, CompoundTag tag) {
        if (player == null || tag == null) {
            return;
        }
        String currentTrait = getCurrentTrait(player);
        String slot1 = getStoredTrait(player, 1);
        String slot2 = getStoredTrait(player, 2);
        String slot3 = getStoredTrait(player, 3);

        // For an empty current trait these resolve to EMPTY, so the tag gets "No Trait" and "None"
        // rather than blanks.
        tag.m_128359_("traitName", getDisplayName(currentTrait));
        tag.m_128359_("traitRarity", getRarityLabel(currentTrait));
        tag.m_128405_("traitColor", getRarityColor(currentTrait));
        tag.m_128359_("traitPassive", getPassiveSummary(currentTrait));
        tag.m_128359_("traitRevamp", getRevampSummary(currentTrait));
        tag.m_128359_("traitPath", getPathSummary(currentTrait));
        tag.m_128359_("traitNext", getNextStep(currentTrait));
        tag.m_128359_("traitStorage", getStorageSummary(currentTrait));
        tag.m_128359_("traitRollRules", buildRollRulesSummary());
        // Slot values are already normalized by getStoredTrait, so out-of-range or placeholder
        // values arrive here as "".
        putSlotSnapshot(tag, 1, slot1);
        putSlotSnapshot(tag, 2, slot2);
        putSlotSnapshot(tag, 3, slot3);
    }

    /**
     * Writes three keys per slot, e.g. traitSlot2, traitSlot2Rarity and traitSlot2Color.
     */
    private static void putSlotSnapshot(CompoundTag tag, int slot, String traitName) {
        String key = "traitSlot" + slot;
        // Empty slots are written explicitly as blank name and rarity, because getDisplayName("")
        // would give "No Trait". The colour written is the same value as TraitRarity.NONE.
        if (traitName.isEmpty()) {
            tag.m_128359_(key, "");
            tag.m_128359_(key + "Rarity", "");
            tag.m_128405_(key + "Color", 0xFFA0A0A0);
            return;
        }
        tag.m_128359_(key, getDisplayName(traitName));
        tag.m_128359_(key + "Rarity", getRarityLabel(traitName));
        tag.m_128405_(key + "Color", getRarityColor(traitName));
    }
}

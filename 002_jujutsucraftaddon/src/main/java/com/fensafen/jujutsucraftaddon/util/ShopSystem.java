/*
 * Holds the fixed shop catalogue and carries out purchases that spend the player's cursedPoints.
 * The static block fills an ordered list and an id map. purchase resolves the id, refuses the
 * SCROLLS category, checks the balance, deducts the cost, runs applyItem and then syncs the
 * player's variables. applyItem picks each effect by id string, so a new item also needs a
 * matching case there, or it hits the empty default and changes nothing. bumpCursedEnergy and
 * bumpMaxHealth are shared by several items.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registry + purchase handler for the shop system.
 */
public final class ShopSystem {
    private ShopSystem() {
    }

    /**
     * The catalogue in registration order, which is the order getAllItems and getByCategory
     * return.
     */
    private static final List<ShopItem> ALL_ITEMS = new ArrayList<>();
    /**
     * Id index for getItem. add writes to both collections, so a repeated id would leave two list
     * entries while the map keeps only the later item.
     */
    private static final Map<String, ShopItem> ITEM_MAP = new HashMap<>();

    static {
        // Consumables
        add("cons_healing_scroll", "Healing Scroll", "Full heal + regen 30s", 100, ShopItem.ShopCategory.CONSUMABLES);
        add("cons_ce_restore_scroll", "CE Restore Scroll", "Fully restore CE", 100, ShopItem.ShopCategory.CONSUMABLES);
        add("cons_speed_tonic", "Speed Tonic", "Speed III for 60s", 75, ShopItem.ShopCategory.CONSUMABLES);
        add("cons_power_tonic", "Power Tonic", "Strength III for 60s", 75, ShopItem.ShopCategory.CONSUMABLES);
        add("cons_meditation_incense", "Meditation Incense", "Grants meditation buff", 50, ShopItem.ShopCategory.CONSUMABLES);
        add("cons_battle_ration", "Battle Ration", "Restores hunger + saturation", 30, ShopItem.ShopCategory.CONSUMABLES);

        // Scrolls
        add("scroll_ct_reroll", "CT Reroll Ticket", "+1 CT Reroll", 250, ShopItem.ShopCategory.SCROLLS);
        add("scroll_clan_reroll", "Clan Reroll Ticket", "+1 Clan Reroll", 200, ShopItem.ShopCategory.SCROLLS);
        add("scroll_skill_reset", "Skill Reset Scroll", "Reset all skill tree nodes", 500, ShopItem.ShopCategory.SCROLLS);
        add("scroll_sp_5", "SP Scroll", "+5 Skill Points", 300, ShopItem.ShopCategory.SCROLLS);
        add("scroll_element_reset", "Element Scroll", "Reset element choice", 150, ShopItem.ShopCategory.SCROLLS);

        // Progression
        add("prog_rebirth_token", "Rebirth Token", "+500 Cursed Coins for rebirth", 1000, ShopItem.ShopCategory.PROGRESSION);
        add("prog_ce_boost_50", "CE Boost +50", "+50 Max CE permanently", 200, ShopItem.ShopCategory.PROGRESSION);
        add("prog_ce_boost_100", "CE Boost +100", "+100 Max CE permanently", 350, ShopItem.ShopCategory.PROGRESSION);
        add("prog_health_boost_2", "Health Boost +2", "+2 Max Hearts permanently", 250, ShopItem.ShopCategory.PROGRESSION);
        add("prog_blackflash_training", "Black Flash Training", "+0.5% Black Flash chance", 400, ShopItem.ShopCategory.PROGRESSION);

        // Equipment
        add("equip_training_weights", "Training Weights", "Temp speed debuff, stat gain", 100, ShopItem.ShopCategory.EQUIPMENT);
        add("equip_cursed_tool_frag", "Cursed Tool Fragment", "Fragment for cursed tools", 500, ShopItem.ShopCategory.EQUIPMENT);

        // Special
        add("special_name_color", "Name Color Scroll", "Changes your name color", 200, ShopItem.ShopCategory.SPECIAL);
        add("special_domain_trial", "Domain Trial Ticket", "Spawns training domain", 750, ShopItem.ShopCategory.SPECIAL);
    }

    private static void add(String id, String name, String desc, int cost, ShopItem.ShopCategory cat) {
        ShopItem item = new ShopItem(id, name, desc, cost, cat);
        ALL_ITEMS.add(item);
        ITEM_MAP.put(id, item);
    }

    public static List<ShopItem> getAllItems() {
        // A read-only view over the live list, not a copy.
        return Collections.unmodifiableList(ALL_ITEMS);
    }

    public static ShopItem getItem(String id) {
        // Null for an unknown id, which purchase treats as a failed purchase.
        return ITEM_MAP.get(id);
    }

    public static List<ShopItem> getByCategory(ShopItem.ShopCategory cat) {
        // Filters in catalogue order on every call; a category with no items gives an empty list.
        return ALL_ITEMS.stream().filter(i -> i.category() == cat).toList();
    }

    /**
     * Purchases an item for a player. Returns true on success.
     * Scroll items are [WIP] and cannot be purchased.
     */
    public static boolean purchase(ServerPlayer player, String itemId) {
        ShopItem item = getItem(itemId);
        if (item == null) return false;
        // Of the five categories, only SCROLLS fails the check below. A scroll id therefore gets
        // the warning message and returns false before any points are read or charged.
        ShopItem.ShopCategory cat = item.category();

        // WIP categories blocked until implemented
        if (cat != ShopItem.ShopCategory.CONSUMABLES && cat != ShopItem.ShopCategory.PROGRESSION
                && cat != ShopItem.ShopCategory.EQUIPMENT && cat != ShopItem.ShopCategory.SPECIAL) {
            // Keep shop breadth visible but prevent purchase until item is fully wired.
            player.m_5661_(Component.m_237113_("§e⚠ This category is [WIP] and not purchasable yet."), true);
            return false;
        }

        // The capability is read here only to check the balance; if it is absent, a fresh
        // PlayerVariables stands in for the check.
        JujutsucraftaddonModVariables.PlayerVariables cap = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Too few points returns false with no message and no change. A balance equal to the cost
        // is enough: 200 points buys a 200-cost item and leaves 0.
        if (cap.cursedPoints < item.cost()) return false;

        // Deduct, applyItem and sync run on the same capability object in this order. That way
        // every change applyItem makes to c, such as CE, HPCap or reroll counts, goes out in the
        // single syncPlayerVariables call; syncing earlier would send stale values.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            c.cursedPoints -= item.cost();
            applyItem(player, c, itemId);
            c.syncPlayerVariables(player);
        });

        player.m_5661_(Component.m_237113_("§aPurchased: " + item.name()), true);
        return true;
    }

    /**
     * Applies the item's effect by mutating cap in place and leaves syncing cap to purchase.
     * Changes to the base mod's variables are synced here through that mod's own capability.
     */
    private static void applyItem(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, String id) {
        switch (id) {
            case "cons_healing_scroll" -> {
                player.m_5634_(player.m_21233_());
                // 600 ticks is 30 seconds at 20 ticks per second, and amplifier 1 is the effect's
                // second level.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 1));
            }
            case "cons_ce_restore_scroll" -> {
                // CE is kept in two places: the base mod's PlayerCursePower, refilled to its max
                // and synced here, and this addon's CE, set to CECap and synced later by purchase.
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
                    jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
                    jjc.syncPlayerVariables(player);
                });
                cap.CE = cap.CECap;
            }
            // 1200 ticks is 60 seconds, and amplifier 2 is the third level, as both tonic
            // descriptions state.
            case "cons_speed_tonic" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 2));
            case "cons_power_tonic" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 2));
            // 1800 ticks is 90 seconds, at amplifier 0.
            case "cons_meditation_incense" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 1800, 0));
            case "cons_battle_ration" -> player.m_36324_().m_38707_(4, 2.4f);

            case "scroll_ct_reroll" -> cap.RerollsCT++;
            case "scroll_clan_reroll" -> cap.RerollsClan++;
            case "scroll_skill_reset" -> cap.skillTreeNodes = "";
            case "scroll_sp_5" -> {
                // The bonus total builds up in the player's persistent data under jjku_bonus_sp;
                // each use adds 5 to whatever is stored there.
                int current = player.getPersistentData().m_128451_("jjku_bonus_sp");
                player.getPersistentData().m_128405_("jjku_bonus_sp", current + 5);
            }
            case "scroll_element_reset" -> cap.Element = "\"None\"";

            // The token costs 1000 and gives back 500 here, so its net charge is 500 points.
            case "prog_rebirth_token" -> cap.cursedPoints += 500;
            case "prog_ce_boost_50" -> bumpCursedEnergy(player, cap, 50);
            case "prog_ce_boost_100" -> bumpCursedEnergy(player, cap, 100);
            // 4 health points equals the 2 hearts in the description, at two points per heart.
            case "prog_health_boost_2" -> bumpMaxHealth(player, cap, 4);
            case "prog_blackflash_training" -> {
                // Each purchase adds 0.5, and the clamp caps BFChance at 100: 99.8 plus 0.5 gives
                // 100.3, which is set to 100.
                cap.BFChance += 0.5D;
                if (cap.BFChance > 100.0D) cap.BFChance = 100.0D;
            }

            case "equip_training_weights" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6000, 0));
                // The weights give both the timed effect and a permanent +2 health through
                // bumpMaxHealth.
                bumpMaxHealth(player, cap, 2);
            }
            case "equip_cursed_tool_frag" -> {
                // The count is read, incremented and written back before the damage change, so the
                // message below shows the new total.
                int fragments = player.getPersistentData().m_128451_("jjku_tool_fragments") + 1;
                player.getPersistentData().m_128405_("jjku_tool_fragments", fragments);
                // Each fragment permanently raises base attack damage, capped at 11.
                AttributeInstance dmg = player.m_21051_(Attributes.f_22281_);
                if (dmg != null) {
                    double base = dmg.m_22115_();
                    // Adds 0.5 per fragment but never goes past 11: a base of 10.8 becomes 11. At
                    // 11 or more the base is left alone, while the fragment is still counted and
                    // paid for.
                    if (base < 11.0D) dmg.m_22100_(Math.min(11.0D, base + 0.5D));
                }
                player.m_5661_(Component.m_237113_("§eFragment #" + fragments + " forged into your strike."), false);
            }

            case "special_name_color" -> {
                // Math.random() is below 1, so the index runs from 0 to 8 over the nine presets;
                // the same colour can come up again.
                int[] preset = NAME_COLOR_PRESETS[(int) (Math.random() * NAME_COLOR_PRESETS.length)];
                cap.nameColorR = preset[0];
                cap.nameColorG = preset[1];
                cap.nameColorB = preset[2];
                player.m_5661_(Component.m_237113_("§dName color updated."), false);
            }
            case "special_domain_trial" -> {
                // Short lightweight domain-like boon package; no dimension creation.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 1200, 0));
                player.m_5661_(Component.m_237113_("§bDomain Trial active for 60s."), false);
            }
            // Every catalogue id has a case above, so only an id outside the catalogue reaches
            // this branch.
            default -> {}
        }
    }

    /**
     * Adds amount to the base mod's PlayerCursePowerFormer, recomputes the max from it and
     * PlayerLevel, refills current power to that max and syncs. This addon's CECap then grows by
     * the same amount.
     */
    private static void bumpCursedEnergy(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, int amount) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
            jjc.PlayerCursePowerFormer += amount;
            // Example: a Former of 100 plus 50 is 150. At PlayerLevel 8, (2 + 8) / 1.1 is about
            // 9.09, which rounds to 9, so the max becomes 1350.
            jjc.PlayerCursePowerMAX = jjc.PlayerCursePowerFormer * Math.round((2.0D + jjc.PlayerLevel) / 1.1D);
            jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
            jjc.syncPlayerVariables(player);
        });
        cap.CECap += amount;
    }

    private static void bumpMaxHealth(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, int deltaHp) {
        // Raises the base of the f_22276_ attribute by deltaHp and mirrors the new base in
        // HealthAttribute.
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        if (attr != null) {
            double newBase = attr.m_22115_() + deltaHp;
            attr.m_22100_(newBase);
            cap.HealthAttribute = newBase;
        }
        // HPCap is raised and deltaHp is passed to m_5634_ whether or not the attribute instance
        // exists.
        cap.HPCap += deltaHp;
        player.m_5634_(deltaHp);
    }

    /**
     * Nine RGB triples, each channel 0 to 255. It is declared after the static block, but only
     * applyItem reads it, and by then it is set.
     */
    private static final int[][] NAME_COLOR_PRESETS = {
        {0xFF, 0x55, 0x55}, {0xFF, 0xAA, 0x00}, {0xFF, 0xFF, 0x55},
        {0x55, 0xFF, 0x55}, {0x55, 0xFF, 0xFF}, {0x55, 0x55, 0xFF},
        {0xFF, 0x55, 0xFF}, {0xAA, 0x00, 0xAA}, {0xFF, 0xFF, 0xFF}
    };
}

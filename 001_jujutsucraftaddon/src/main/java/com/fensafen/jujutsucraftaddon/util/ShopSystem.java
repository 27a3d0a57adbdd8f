/*
 * Holds a static catalog of shop entries paid for with cursed points, a per-id icon lookup, and
 * the purchase flow. purchase finds an entry by id and checks the player's cursedPoints against
 * its cost. It then asks isMaxedOut whether a capped upgrade is already full, and only after that
 * deducts the cost, runs applyItem for that id and syncs the capability. Capped upgrades keep
 * running totals in the player's persistent data under jjku_shop_hp, jjku_shop_ce and
 * jjku_tool_fragments. isMaxedOut, bumpMaxHealth, bumpCursedEnergy and the fragment case all read
 * these totals, so each check and its matching clamp must use the same key and limit.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.events.HpCapEvents;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Curse Point Shop — static catalog and purchase logic.
 * Items cost cursed points.
 */
public final class ShopSystem {

    /**
     * Keeps entries in the order add was called, which is the order getAllItems and getByCategory
     * return.
     */
    private static final List<ShopItem> ALL_ITEMS = new ArrayList<>();
    /**
     * Indexes the same entry objects by id. A repeated id would appear twice in ALL_ITEMS, while
     * this map would keep only the later entry.
     */
    private static final Map<String, ShopItem> ITEM_MAP = new HashMap<>();

    static {
        // --- Scrolls ---
        add("scroll_ct_reroll",       "CT Reroll Ticket",    "+1 CT Reroll",                             250, ShopItem.ShopCategory.SCROLLS);
        // This static block runs before ICON_IDS below is initialized. That order works because
        // add touches only ALL_ITEMS and ITEM_MAP, which are declared above.
        add("scroll_clan_reroll",     "Clan Reroll Ticket",  "+1 Clan Reroll",                           200, ShopItem.ShopCategory.SCROLLS);
    }

    /**
     * Maps an entry id to a registry name string for its icon. An id not listed here gets a
     * default name in iconFor.
     */
    private static final Map<String, String> ICON_IDS = new HashMap<>();
    /**
     * Filled lazily by iconFor with one ItemStack per requested id and never cleared, so every
     * later call for that id returns the same stack instance.
     */
    private static final Map<String, ItemStack> ICON_CACHE = new HashMap<>();
    /**
     * Compared with the jjku_shop_hp total, which both health entries add to, in isMaxedOut and
     * bumpMaxHealth.
     */
    private static final int MAX_SHOP_HP = 40; // +40 HP cap
    private static final int MAX_SHOP_CE = 500;
    private static final int MAX_TOOL_FRAGMENTS = 10;

    static {
        ICON_IDS.put("cons_healing_scroll", "minecraft:golden_apple");
        ICON_IDS.put("cons_ce_restore_scroll", "minecraft:experience_bottle");
        ICON_IDS.put("cons_speed_tonic", "minecraft:sugar");
        ICON_IDS.put("cons_power_tonic", "minecraft:blaze_powder");
        ICON_IDS.put("cons_meditation_incense", "minecraft:candle");
        ICON_IDS.put("cons_battle_ration", "minecraft:cooked_beef");
        ICON_IDS.put("scroll_ct_reroll", "minecraft:writable_book");
        ICON_IDS.put("scroll_clan_reroll", "minecraft:book");
        ICON_IDS.put("scroll_skill_reset", "minecraft:redstone");
        ICON_IDS.put("scroll_sp_5", "minecraft:emerald");
        ICON_IDS.put("prog_rebirth_token", "minecraft:experience_bottle");
        ICON_IDS.put("prog_ce_boost_50", "minecraft:lapis_lazuli");
        ICON_IDS.put("prog_ce_boost_100", "minecraft:lapis_block");
        ICON_IDS.put("prog_health_boost_2", "minecraft:enchanted_golden_apple");
        ICON_IDS.put("prog_blackflash_training", "minecraft:firework_star");
        ICON_IDS.put("equip_training_weights", "minecraft:iron_boots");
        ICON_IDS.put("equip_cursed_tool_frag", "minecraft:netherite_scrap");
        ICON_IDS.put("special_name_color", "minecraft:name_tag");
        ICON_IDS.put("special_domain_trial", "minecraft:end_crystal");
        ICON_IDS.put("special_vow_slot_talisman", "jujutsucraftaddon:vow_slot_talisman");
    }

    private ShopSystem() {}

    /**
     * Registers one entry in both the ordered list and the id map. It is called only from the
     * static block.
     */
    private static void add(String id, String name, String desc, int cost, ShopItem.ShopCategory cat) {
        ShopItem item = new ShopItem(id, name, desc, cost, cat);
        ALL_ITEMS.add(item);
        ITEM_MAP.put(id, item);
    }

    /**
     * The result is a read-only view over the live list, not a snapshot.
     */
    public static List<ShopItem> getAllItems() {
        return Collections.unmodifiableList(ALL_ITEMS);
    }

    /**
     * Returns null for an unknown id, which purchase treats as a failed purchase.
     */
    public static ShopItem getItem(String id) {
        return ITEM_MAP.get(id);
    }

    /**
     * Scans the whole catalog on each call. The result keeps catalog order and cannot be modified,
     * because it comes from Stream.toList.
     */
    public static List<ShopItem> getByCategory(ShopItem.ShopCategory cat) {
        return ALL_ITEMS.stream().filter(i -> i.category() == cat).toList();
    }

    public static ItemStack iconFor(String id) {
        return ICON_CACHE.computeIfAbsent(id, k -> {
            String rid = ICON_IDS.getOrDefault(k, "minecraft:paper");
            Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(rid));
            // Swaps in a fixed item when the registry has no entry for the name or returns the
            // particular item compared here.
            if (it == null || it == Items.f_41852_) it = Items.f_42516_;
            return new ItemStack(it);
        });
    }

    /**
     * Lets purchase refuse before charging. Both health entries share the jjku_shop_hp total and
     * are also blocked once HpCapEvents.reached is true. Both CE boosts share jjku_shop_ce. Ids
     * with no case here are never blocked.
     */
    private static boolean isMaxedOut(ServerPlayer player, String id) {
        CompoundTag pd = player.getPersistentData();
        return switch (id) {
            case "prog_health_boost_2", "equip_training_weights" -> pd.m_128451_("jjku_shop_hp") >= MAX_SHOP_HP || HpCapEvents.reached(player);
            case "prog_ce_boost_50", "prog_ce_boost_100" -> pd.m_128451_("jjku_shop_ce") >= MAX_SHOP_CE;
            case "equip_cursed_tool_frag" -> pd.m_128451_("jjku_tool_fragments") >= MAX_TOOL_FRAGMENTS;
            // Stops sales once BFChance reaches 100. When the capability is absent the check
            // yields false.
            case "prog_blackflash_training" -> player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> vars.BFChance >= 100.0D)
                    .orElse(false);
            default -> false;
        };
    }

    /** Attempt to purchase an item. Returns true on success. */
    public static boolean purchase(ServerPlayer player, String itemId) {
        ShopItem item = getItem(itemId);
        if (item == null) return false;
        // This object serves only the cost check below. The deduction goes through the capability
        // callback further down.
        JujutsucraftaddonModVariables.PlayerVariables cap =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // The cost check comes first, so a player who cannot afford a maxed item gets a false
        // return and no message.
        if (cap.cursedPoints < item.cost()) return false;
        if (isMaxedOut(player, itemId)) {
            player.m_5661_(Component.m_237113_("§eAlready at maximum for this upgrade."), true);
            return false;
        }
        // Deducting, applying and syncing share one callback, so a single sync carries both the
        // spent points and whatever applyItem changed on c.
        player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            c.cursedPoints -= item.cost();
            applyItem(player, c, itemId);
            c.syncPlayerVariables(player);
        });
        player.m_5661_(Component.m_237113_("§aPurchased: " + item.name()), true);
        return true;
    }

    /**
     * Mutates the passed addon capability in place, and purchase syncs it afterwards. Cases that
     * change the base jujutsucraft capability sync that one themselves. An unknown id does
     * nothing.
     */
    private static void applyItem(ServerPlayer player,
                                  JujutsucraftaddonModVariables.PlayerVariables cap,
                                  String id) {
        switch (id) {
            // Consumables
            case "cons_healing_scroll" -> {
                // Heals by the amount the maximum-health getter returns, then adds an effect for
                // 600 ticks at amplifier 1.
                player.m_5634_(player.m_21233_());
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 1));
            }
            case "cons_ce_restore_scroll" -> {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
                    jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
                    jjc.syncPlayerVariables(player);
                });
                // Refills both pools: PlayerCursePower in the base mod goes to its max, and the
                // addon CE goes to CECap.
                cap.CE = cap.CECap;
            }
            case "cons_speed_tonic" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 2));
            case "cons_power_tonic" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 2));
            case "cons_meditation_incense" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 1800, 0));
            case "cons_battle_ration" -> player.m_36324_().m_38707_(4, 2.4f);
            // Scrolls
            case "scroll_ct_reroll"   -> cap.RerollsCT++;
            case "scroll_clan_reroll" -> cap.RerollsClan++;
            // Wipes the CSV of unlocked nodes. SkillTreeData.parseUnlocked turns an empty CSV into
            // an empty set, so totalSpentSP then reports zero spent.
            case "scroll_skill_reset" -> cap.skillTreeNodes = "";
            case "scroll_sp_5"        -> cap.skillTreeBonusSp += 5;
            // Progression
            case "prog_rebirth_token" -> player.m_6756_(1200);
            case "prog_ce_boost_50" -> bumpCursedEnergy(player, cap, 50);
            case "prog_ce_boost_100" -> bumpCursedEnergy(player, cap, 100);
            case "prog_health_boost_2" -> bumpMaxHealth(player, cap, 4);
            case "prog_blackflash_training" -> {
                // Adds half a point per purchase and clamps at 100, the same value at which
                // isMaxedOut stops sales. For example, 99.8 lands on 100.0, not 100.3.
                cap.BFChance += 0.5D;
                if (cap.BFChance > 100.0D) cap.BFChance = 100.0D;
            }
            case "equip_training_weights" -> {
                // 6000 ticks is five minutes. The health gain goes through bumpMaxHealth, so it
                // counts toward the same total as prog_health_boost_2.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6000, 0));
                bumpMaxHealth(player, cap, 2);
            }
            case "equip_cursed_tool_frag" -> {
                // The count is clamped to MAX_TOOL_FRAGMENTS here as well as being checked in
                // isMaxedOut, so the stored total never exceeds 10.
                int fragments = Math.min(MAX_TOOL_FRAGMENTS, player.getPersistentData().m_128451_("jjku_tool_fragments") + 1);
                player.getPersistentData().m_128405_("jjku_tool_fragments", fragments);
                AttributeInstance dmg =
                        player.m_21051_(Attributes.f_22281_);
                if (dmg != null) {
                    double base = dmg.m_22115_();
                    // Raises the dmg attribute's base by 0.5 but never past 6.0, and leaves a base
                    // at or above 6.0 unchanged. For example, 4.0 becomes 4.5 and 5.8 becomes 6.0.
                    if (base < 6.0D) dmg.m_22100_(Math.min(6.0D, base + 0.5D));
                }
                player.m_5661_(Component.m_237113_("§eFragment #" + fragments + " forged into your strike."), false);
            }
            // Special
            case "special_name_color" -> {
                // Math.random is below 1, so the index runs from 0 to length - 1. Any preset can
                // come up, including the one already set.
                int[] preset = NAME_COLOR_PRESETS[(int) (Math.random() * NAME_COLOR_PRESETS.length)];
                cap.nameColorR = preset[0];
                cap.nameColorG = preset[1];
                cap.nameColorB = preset[2];
                player.m_5661_(Component.m_237113_("§dName color updated."), false);
            }
            case "special_domain_trial" -> {
                // All five effects last 1200 ticks, matching the 60 seconds in the message.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 1200, 0));
                player.m_5661_(Component.m_237113_("§bDomain Trial active for 60s."), false);
            }
            case "special_vow_slot_talisman" -> {
                ItemStack talisman = new ItemStack(JujutsucraftaddonModItems.VOW_SLOT_TALISMAN.get());
                // The fallback call runs only when the first call returns false for the talisman
                // stack.
                if (!player.m_36356_(talisman)) {
                    player.m_36176_(talisman, false);
                }
            }
            default -> {}
        }
    }

    /**
     * Adds CE up to what remains under MAX_SHOP_CE. For example, with 480 bought, a 50 boost
     * applies min(50, 20) = 20 and stores 500. A total already at or above the cap applies 0 and
     * returns with nothing changed.
     */
    private static void bumpCursedEnergy(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, int amount) {
        int bought = player.getPersistentData().m_128451_("jjku_shop_ce");
        int applied = Math.min(amount, Math.max(0, MAX_SHOP_CE - bought));
        if (applied <= 0) return;
        player.getPersistentData().m_128405_("jjku_shop_ce", bought + applied);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
            jjc.PlayerCursePowerFormer += applied;
            // Rebuilds the max from the raised base times round((2 + PlayerLevel) / 1.1). At level
            // 9 that is round(10.0) = 10, so a base of 1000 gives 10000. The current pool is then
            // filled to the new max.
            jjc.PlayerCursePowerMAX = jjc.PlayerCursePowerFormer * (Math.round((2.0D + jjc.PlayerLevel) / 1.1D));
            jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
            jjc.syncPlayerVariables(player);
        });
        // The addon cap grows by the same clamped amount, not by the requested one.
        cap.CECap += applied;
    }

    /**
     * Same clamp pattern against MAX_SHOP_HP. For example, with 38 bought, a request of 4 applies
     * 2 and stores 40, after which isMaxedOut blocks both health entries.
     */
    private static void bumpMaxHealth(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables cap, int deltaHp) {
        int bought = player.getPersistentData().m_128451_("jjku_shop_hp");
        int applied = Math.min(deltaHp, Math.max(0, MAX_SHOP_HP - bought));
        if (applied <= 0) return;
        player.getPersistentData().m_128405_("jjku_shop_hp", bought + applied);
        AttributeInstance attr =
                player.m_21051_(Attributes.f_22276_);
        if (attr != null) {
            // Raises the attribute's base value and mirrors it into cap.HealthAttribute. HPCap
            // below still grows if the attribute lookup returns null.
            double newBase = attr.m_22115_() + applied;
            attr.m_22100_(newBase);
            cap.HealthAttribute = newBase;
        }
        cap.HPCap += applied;
        player.m_5634_(applied); // also heal by same amount
    }

    /**
     * Each row holds red, green and blue values from 0 to 255. The array is declared after the
     * static blocks, but it is only read during purchases, which happen after class initialization
     * has finished.
     */
    private static final int[][] NAME_COLOR_PRESETS = {
            {255,85,85},{255,170,0},{255,255,85},{85,255,85},{85,255,255},
            {85,85,255},{255,85,255},{170,0,170},{255,255,255}};
}

package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gear for the Heian form.
 *
 * <p>When the form begins, the worn legs/chest/head and the held item are stashed under the
 * player's persisted data. Granted gear carries a mark; {@link #end} removes marked items and
 * returns the stash. Login and respawn clean up anything a crash or quit left behind.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class HeianGear {

    private HeianGear() {}

    /** NBT flag on granted gear, so cleanup only removes items carrying it. */
    public static final String MARK = "jjku_heian_item";

    /**
     * The stash lives under "PlayerPersisted", which Forge carries across death, so a respawn can
     * still return it.
     */
    private static final String PREV_KEY = "jjku_heian_prev";

    /** Backs up the inventory and stashes the worn armor and held item. */
    public static void begin(Player p) {
        if (p.m_9236_().m_5776_()) {
            return;
        }
        // The backup is taken before anything moves.
        InventoryBackupStore.backup(p, "HEIAN_START");
        // A stash left from an earlier run is returned first so it is not overwritten.
        if (persisted(p).m_128441_(PREV_KEY)) {
            returnStored(p);
        }

        Inventory inv = p.m_150109_();
        CompoundTag prev = new CompoundTag();
        // Armor indices 1–3 are legs, chest and head; boots are neither stashed nor replaced.
        put(prev, "legs", inv.f_35975_.get(1));
        put(prev, "chest", inv.f_35975_.get(2));
        put(prev, "head", inv.f_35975_.get(3));
        put(prev, "main", inv.f_35974_.get(inv.f_35977_));
        // Empty stacks are not written; they load back as empty and are skipped.
        prev.m_128405_("slot", inv.f_35977_);
        persisted(p).m_128365_(PREV_KEY, prev);
    }

    /** True while the Heian form effect is on or a stash is pending. */
    public static boolean isActive(Player p) {
        // A pending stash counts as active even after the effect has ended.
        return p.m_21023_(JujutsucraftaddonModMobEffects.HEIAN_FORM.get())
                || persisted(p).m_128441_(PREV_KEY);
    }

    /** Marks worn Heian armor and a held Supreme Martial Solution as granted gear. */
    public static void markEquipped(Player p) {
        if (p.m_9236_().m_5776_()) {
            return;
        }
        Inventory inv = p.m_150109_();
        for (int i = 1; i <= 3; i++) {
            if (isHeianArmor(inv.f_35975_.get(i))) {
                inv.f_35975_.get(i).m_41784_().m_128379_(MARK, true);
            }
        }
        // the held weapon
        ItemStack main = inv.f_35974_.get(inv.f_35977_);
        if (main.m_41720_() == jjc("supreme_martial_solution")) {
            main.m_41784_().m_128379_(MARK, true);
        }
        inv.m_6596_();
    }

    /** Clears every marked item and returns the stashed gear. Safe to call when nothing was granted. */
    public static void end(Player p) {
        if (p.m_9236_().m_5776_()) {
            return;
        }
        InventoryBackupStore.backup(p, "HEIAN_END");
        Inventory inv = p.m_150109_();
        // Container indices 37–39 are the legs, chest and head slots.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // unmarked Heian armor in the legs/chest/head slots is removed as well
            boolean legacyArmorSlot = i >= 37 && i <= 39 && isHeianArmor(s);
            if (isMarked(s) || legacyArmorSlot) {
                // Marked items are cleared wherever they were moved in the inventory.
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // Granted gear must be cleared first, or the worn Heian armor would keep the slots full
        // and the stash would be given or dropped instead.
        returnStored(p);
        inv.m_6596_();
    }

    /**
     * A crash or quit can bypass {@link #end}; leftover gear or a pending stash is cleaned up on
     * login and respawn when the form is not active.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        reconcile(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        reconcile(event.getEntity());
    }

    private static void reconcile(Player p) {
        // Cleanup is skipped while the form effect runs, so a live form is never ended here.
        if (p.m_9236_().m_5776_() || p.m_21023_(JujutsucraftaddonModMobEffects.HEIAN_FORM.get())) {
            return;
        }
        boolean leftover = persisted(p).m_128441_(PREV_KEY);
        Inventory inv = p.m_150109_();
        for (int i = 0; !leftover && i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            leftover = isMarked(s);
        }
        if (leftover) {
            // Running end also writes a HEIAN_END backup.
            end(p);
        }
    }

    /**
     * Returns the stashed armor and held item and removes the stash. Items whose slot is taken are
     * added to the inventory or dropped.
     */
    private static void returnStored(Player p) {
        CompoundTag prev = persisted(p).m_128469_(PREV_KEY);
        // The stash is removed before anything is placed, so it is returned at most once. With no
        // stash, the empty tag returns nothing.
        persisted(p).m_128473_(PREV_KEY);

        Inventory inv = p.m_150109_();
        putBackArmor(p, inv, 1, prev, "legs");
        putBackArmor(p, inv, 2, prev, "chest");
        putBackArmor(p, inv, 3, prev, "head");
        ItemStack main = load(prev, "main");
        // A missing slot reads as 0.
        int slot = prev.m_128451_("slot");
        // back into the same hotbar slot if it is empty; otherwise give
        if (!main.m_41619_() && slot >= 0 && slot < inv.f_35974_.size()
                && inv.f_35974_.get(slot).m_41619_()) {
            inv.f_35974_.set(slot, main);
        } else {
            give(p, main);
        }
    }

    private static void putBackArmor(Player p, Inventory inv, int armorIndex, CompoundTag prev, String key) {
        ItemStack s = load(prev, key);
        if (s.m_41619_()) {
            return;
        }
        if (inv.f_35975_.get(armorIndex).m_41619_()) {
            inv.f_35975_.set(armorIndex, s);
        } else {
            give(p, s);
        }
    }

    private static void give(Player p, ItemStack s) {
        if (s.m_41619_()) {
            return;
        }
        // Adding takes what fits out of the stack; only the remainder is dropped.
        p.m_150109_().m_36054_(s);
        if (!s.m_41619_()) {
            p.m_36176_(s, false);
        }
    }

    private static boolean isMarked(ItemStack s) {
        return !s.m_41619_() && s.m_41783_() != null && s.m_41783_().m_128471_(MARK);
    }

    private static boolean isHeianArmor(ItemStack s) {
        Item item = s.m_41720_();
        return !s.m_41619_() && (item == jjc("clothes_decisive_battle_leggings")
                || item == JujutsucraftaddonModItems.SUKUNA_ARMOR_THREE_CHESTPLATE.get()
                || item == JujutsucraftaddonModItems.SUKUNA_ARMOR_THREE_HELMET.get());
    }

    /** Looks up a jujutsucraft item by registry path. */
    private static Item jjc(String path) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", path));
    }

    private static void put(CompoundTag tag, String key, ItemStack s) {
        if (!s.m_41619_()) {
            tag.m_128365_(key, s.m_41739_(new CompoundTag()));
        }
    }

    private static ItemStack load(CompoundTag tag, String key) {
        // 10 is the NBT compound type id.
        return tag.m_128425_(key, 10)
                ? ItemStack.m_41712_(tag.m_128469_(key)) : ItemStack.f_41583_;
    }

    /** The player's "PlayerPersisted" tag, created if missing. */
    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // A missing or non-compound entry is replaced with an empty compound.
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }
}

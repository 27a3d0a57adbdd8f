package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.GameChangePacket;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GameChangeScreen extends Screen {

    private EditBox searchBox;
    private double scrollOffset = 0;
    private ItemStack tipItem = null;

    private int storyRewardIndex = 0;
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;
    private int allItemsPage = 0;

    /** Registry id of the target picked in the mob or item picker. */
    private String createEntityId = "";
    private int entityPickerPage = 0;

    /** Entity types matching the search filter, cached for the filter
     *  string they were built from. */
    private List<EntityType<?>> entityTypesCache = null;
    private String entityTypesCacheFilter = null;

    /** Picker mode: 0 = mob, 1 = structure, 2 = item. */
    private int pickerMode = 0;

    /** Base64 NBT of the captured held item for the item target; empty
     *  when no NBT is attached. */
    private String createObjNbt = "";

    /** When true, capturing the held item also stores its NBT. */
    private boolean createServerMode = false;

    /**
     * Returns registered entity types whose registry id contains the search text, ignoring case.
     * The result is reused while the normalised search text is unchanged. An empty filter lists
     * every type.
     */
    private java.util.List<EntityType<?>> entityTypesFiltered() {
        // Normalising here makes "Zombie " and "zombie" share one cache entry. With no search box
        // the filter is empty.
        String f = searchBox != null ? searchBox.m_94155_().toLowerCase(Locale.ROOT).trim() : "";
        // The cache is keyed only on the filter string, so entity types registered after the first
        // build stay hidden until the filter changes.
        if (entityTypesCache != null && f.equals(entityTypesCacheFilter)) return entityTypesCache;
        java.util.List<EntityType<?>> out = new java.util.ArrayList<>();
        for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
            // This one type is always left out of the mob list.
            if (et == EntityType.f_20532_) continue;
            net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(et);
            if (k == null) continue;
            // This is a substring match on the full "namespace:path" id, so the namespace alone
            // also filters.
            if (!f.isEmpty() && !k.toString().toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(et);
        }
        // The cache is stored after the loop, so an earlier cached list is never half-overwritten.
        entityTypesCache = out;
        entityTypesCacheFilter = f;
        return out;
    }

    /** Item target picker: a paged grid of all registered items (filtered
     *  by the search box) plus a button that captures the held item. */
    private void renderItemTargetPicker(net.minecraft.client.gui.GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Target Item",
                "Type in the search box (top right) to filter. Click an item to target it.", contentY);
        java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = itemTargetPerPage();
        // Ceiling division with at least one page. For example, 45 items at 20 per page gives 3
        // pages, and 0 items still gives 1 page.
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        // The page is clamped during rendering because a narrower filter can shrink the page count
        // below the stored page.
        if (entityPickerPage >= pages) entityPickerPage = pages - 1;
        if (entityPickerPage < 0) entityPickerPage = 0;
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            ItemStack stack = new ItemStack(items.get(idx));
            g.m_280480_(stack, r[0] + 1, r[1] + 1);
            // The last hovered cell wins. tipItem stays set only if a cell is under the cursor
            // this frame.
            if (hov) tipItem = stack;
        }
        // Capture button; its label shows the held item and whether it carries NBT.
        int[] cap = itemHandCaptureRect(contentY);
        // Without a client player this falls back to the empty stack, so the label reads as "no
        // item held".
        ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : net.minecraft.world.item.ItemStack.f_41583_;
        boolean hasHeld = held != null && !held.m_41619_();
        // A tag that is present but empty counts as "no NBT".
        boolean hasHeldNbt = hasHeld && held.m_41783_() != null && !held.m_41783_().m_128456_();
        String capLabel = hasHeld
                ? "Use held: " + held.m_41786_().getString() + (hasHeldNbt ? " (+NBT)" : " (no NBT)")
                : "Hold an item in hand to capture it";
        inkButton(g, mx, my, cap, "capture", capLabel, hasHeld ? 0 : 3);
        drawPagerRow(g, mx, my, contentY, entityPickerPage, pages, total + " items");
    }

    /** Capture-held button rect, centred 30 px above the pager row. */
    private int[] itemHandCaptureRect(int contentY) {
        int[] prev = allItemsNavRect(0, contentY);
        int w = Math.min(250, contentRect()[2] - 18);
        int h = 16;
        return new int[]{ contentCx() - w / 2, prev[1] - 30, w, h };
    }

    /**
     * The page is not clamped here. This handler expects the render pass to have already clamped
     * entityPickerPage for the current filter.
     */
    private boolean handleItemTargetPickerClick(double mx, double my, int contentY) {
        java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = itemTargetPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, pickerCellRect(i, contentY))) {
                net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(items.get(idx));
                if (key != null) {
                    createEntityId = key.toString();
                    // A grid pick targets the bare item, so NBT from an earlier capture is
                    // dropped.
                    createObjNbt = "";
                    closeTargetPicker();
                }
                // The click is consumed even when the item has no registry key. The picker then
                // stays open.
                return true;
            }
        }
        // Capture the held item; its NBT is kept only in server mode.
        if (inRect(mx, my, itemHandCaptureRect(contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : net.minecraft.world.item.ItemStack.f_41583_;
            if (held != null && !held.m_41619_()) {
                net.minecraft.resources.ResourceLocation key =
                        ForgeRegistries.ITEMS.getKey(held.m_41720_());
                if (key != null) {
                    createEntityId = key.toString();
                    createObjNbt = createServerMode
                            ? GameChangeManager.nbtToBase64(held.m_41783_())
                            : "";
                    closeTargetPicker();
                }
            }
            // The click is consumed even with an empty hand, so it never falls through to other
            // buttons.
            return true;
        }
        // Nav row
        if (inRect(mx, my, allItemsNavRect(0, contentY))) {
            if (entityPickerPage > 0) entityPickerPage--;
            return true;
        }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) {
            if (entityPickerPage < pages - 1) entityPickerPage++;
            return true;
        }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) {
            closeTargetPicker();
            return true;
        }
        return false;
    }

    /**
     * pickerMode chooses the picker. Modes 1 and 2 return early, and any other value shows the mob
     * picker.
     */
    private void renderEntityPicker(net.minecraft.client.gui.GuiGraphics g, int mx, int my, int contentY) {
        // Structure picker mode.
        if (pickerMode == 1) {
            renderStructurePicker(g, mx, my, contentY);
            return;
        }
        // Item target picker mode.
        if (pickerMode == 2) {
            renderItemTargetPicker(g, mx, my, contentY);
            return;
        }
        heading(g, "Select Target Mob",
                "Type in the search box (top right) to filter. Click a mob to target it.", contentY);
        java.util.List<EntityType<?>> ents = entityTypesFiltered();
        int total = ents.size();
        int perPage = allItemsPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        if (entityPickerPage >= pages) entityPickerPage = pages - 1;
        if (entityPickerPage < 0) entityPickerPage = 0;
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            EntityType<?> et = ents.get(idx);
            net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(et);
            net.minecraft.world.item.SpawnEggItem egg =
                    net.minecraftforge.common.ForgeSpawnEggItem.fromEntityType(et);
            if (egg != null) {
                g.m_280480_(new ItemStack(egg), r[0] + 1, r[1] + 1);
            } else {
                // No spawn egg: show the first letter of the entity's path instead.
                String ch = (k != null && !k.m_135815_().isEmpty())
                        ? k.m_135815_().substring(0, 1).toUpperCase(Locale.ROOT) : "?";
                centeredAt(g, ch, r[0] + r[2] / 2, r[1] + 5, r[2], 0xFFEFE9DC);
            }
            // The tooltip is only shown for types with a registry key. Keyless types still get a
            // cell.
            if (hov && k != null) tip(true, "mob:" + k, k.toString());
        }
        // Same pager row as the all-items picker.
        drawPagerRow(g, mx, my, contentY, entityPickerPage, pages, total + " mobs");
    }

    /**
     * Dispatch must mirror renderEntityPicker, so that clicks hit the cells that were actually
     * drawn for the same mode.
     */
    private boolean handleEntityPickerClick(double mx, double my, int contentY) {
        if (pickerMode == 1) return handleStructurePickerClick(mx, my, contentY);
        if (pickerMode == 2) return handleItemTargetPickerClick(mx, my, contentY);
        java.util.List<EntityType<?>> ents = entityTypesFiltered();
        int total = ents.size();
        int perPage = allItemsPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, pickerCellRect(i, contentY))) {
                net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(ents.get(idx));
                if (k != null) {
                    createEntityId = k.toString();
                    closeTargetPicker();
                }
                return true;
            }
        }
        if (inRect(mx, my, allItemsNavRect(0, contentY))) {
            if (entityPickerPage > 0) entityPickerPage--; return true; }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) {
            if (entityPickerPage < pages - 1) entityPickerPage++; return true; }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) {
            closeTargetPicker();
            return true;
        }
        return false;
    }

    /**
     * The id prefix plus the row number keeps each stepper row's button ids distinct.
     */
    private void drawStoryStepper(GuiGraphics g, int mx, int my, int contentY, int row, String label, String val) {
        drawStepper(g, mx, my, storyRowY(row, contentY), "sstep" + row, label, val, "-500, -100, +100, +500");
    }


    /**
     * The two picker overlays are modal. While one is open, only its own controls respond, and any
     * other click returns false.
     */
    private boolean handleStoryRewardsClick(double mx, double my) {
        int contentY = contentRect()[1];
        List<QuestDefs.StoryQuest> list = storyList();
        // With no story quests nothing is clickable. The index is then clamped, because the list
        // can shrink between clicks.
        if (list.isEmpty()) return false;
        if (storyRewardIndex < 0) storyRewardIndex = 0;
        if (storyRewardIndex >= list.size()) storyRewardIndex = list.size() - 1;
        QuestDefs.StoryQuest q = list.get(storyRewardIndex);

        if (showItemPicker) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                net.minecraft.world.entity.player.Inventory inv = f_96541_.f_91074_.m_150109_();
                for (int slot = 0; slot < 36; slot++) {
                    if (inRect(mx, my, inventoryCellRect(slot, contentY))) {
                        ItemStack st = inv.m_8020_(slot);
                        if (!st.m_41619_()) {
                            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
                            if (key != null) {
                                // Field 30 is sent before field 31 when the quest has no reward
                                // entry yet. This creates the entry with the current CP/XP before
                                // the item is added.
                                if (GameChangeManager.getStoryReward(q.id) == null) {
                                    sendUpdate(30, q.id + "|" + storyEffCp(q) + "|" + storyEffXp(q), 0f);
                                }
                                // The inventory picker sends the slot's full stack count.
                                sendUpdate(31, q.id + "|" + key + "|" + st.m_41613_(), 0f);
                                showItemPicker = false;
                            }
                        }
                        return true;
                    }
                }
            }
            if (inRect(mx, my, pickerBackBtnRect(contentY))) {
                showItemPicker = false; return true;
            }
            return false;
        }
        if (showAllItemsPicker) {
            java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
            int total = items.size();
            int perPage = allItemsPerPage();
            int pages = Math.max(1, (total + perPage - 1) / perPage);
            int start = allItemsPage * perPage;
            for (int i = 0; i < perPage; i++) {
                int idx = start + i;
                if (idx >= total) break;
                if (inRect(mx, my, pickerCellRect(i, contentY))) {
                    net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(items.get(idx));
                    if (key != null) {
                        if (GameChangeManager.getStoryReward(q.id) == null) {
                            sendUpdate(30, q.id + "|" + storyEffCp(q) + "|" + storyEffXp(q), 0f);
                        }
                        // The all-items picker always adds a count of 1.
                        sendUpdate(31, q.id + "|" + key + "|1", 0f);
                        showAllItemsPicker = false; resetSearchHint();
                    }
                    return true;
                }
            }
            if (inRect(mx, my, allItemsNavRect(0, contentY))) { if (allItemsPage > 0) allItemsPage--; return true; }
            if (inRect(mx, my, allItemsNavRect(1, contentY))) { if (allItemsPage < pages - 1) allItemsPage++; return true; }
            if (inRect(mx, my, allItemsNavRect(2, contentY))) {
                showAllItemsPicker = false; resetSearchHint(); return true;
            }
            return false;
        }

        // fixedY is the unscrolled top, used to decide whether a click lies in the scrolling area
        // above the bottom buttons. contentY is shifted by the scroll for the scrolled controls.
        int fixedY = contentY;
        contentY -= (int) Math.round(scrollOffset);
        // A scrolled control that has moved under the bottom button bar must not take clicks meant
        // for that bar.
        boolean inView = my < storyBottomBtnRect(0, fixedY)[1] - 4;
        if (inView && inRect(mx, my, storyCycleBtnRect(0, contentY))) {
            // Stepping back wraps around. For example, index 0 with 5 quests becomes 4.
            storyRewardIndex = (storyRewardIndex - 1 + list.size()) % list.size(); return true;
        }
        if (inView && inRect(mx, my, storyCycleBtnRect(1, contentY))) {
            storyRewardIndex = (storyRewardIndex + 1) % list.size(); return true;
        }

        int cp = storyEffCp(q);
        int xp = storyEffXp(q);
        // Row 1 adjusts CP and row 2 adjusts XP. Each send carries both values, with the other
        // value unchanged.
        for (int btn = 0; inView && btn <= 3; btn++) {
            if (inRect(mx, my, storyStepRect(1, btn, contentY))) {
                // Values are floored at 0. For example, CP 50 with a -100 step sends 0.
                sendUpdate(30, q.id + "|" + Math.max(0, cp + stepDeltaCpXp(btn)) + "|" + xp, 0f);
                return true;
            }
            if (inRect(mx, my, storyStepRect(2, btn, contentY))) {
                sendUpdate(30, q.id + "|" + cp + "|" + Math.max(0, xp + stepDeltaCpXp(btn)), 0f);
                return true;
            }
        }

        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        // Delete buttons exist only for an existing reward entry. Field 32 sends the item's index
        // in ov.items.
        if (ov != null && inView) {
            for (int i = 0; i < ov.items.size(); i++) {
                if (inRect(mx, my, storyItemDelRect(i, contentY))) {
                    sendUpdate(32, q.id + "|" + i, 0f);
                    return true;
                }
            }
        }

        if (inRect(mx, my, storyBottomBtnRect(0, contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
            if (held != null && !held.m_41619_()) {
                net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(held.m_41720_());
                if (key != null) {
                    // This is the same order as in the pickers: field 30 first creates the entry,
                    // then field 31 adds the held stack with its count.
                    if (ov == null) {
                        sendUpdate(30, q.id + "|" + cp + "|" + xp, 0f);
                    }
                    sendUpdate(31, q.id + "|" + key + "|" + held.m_41613_(), 0f);
                }
            }
            return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(1, contentY))) {
            showItemPicker = true; return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(2, contentY))) {
            // Opening the item picker starts at page 0 with an empty, focused search box, so the
            // filter from the mob search does not carry over.
            showAllItemsPicker = true; allItemsPage = 0;
            if (searchBox != null) {
                searchBox.m_94144_("");
                searchBox.m_257771_(hint("Search items..."));
                searchBox.m_93692_(true);
                m_7522_(searchBox);
            }
            return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(3, contentY))) {
            sendUpdate(33, q.id, 0f);
            return true;
        }
        return false;
    }

    /**
     * Every change goes to the server as a field code plus a '|'-separated string. The float is
     * always 0 in this screen.
     */
    private void sendUpdate(int field, String abilityId, float value) {
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(field, abilityId, value));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

}

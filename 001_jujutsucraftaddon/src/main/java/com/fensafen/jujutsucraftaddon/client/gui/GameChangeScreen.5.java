package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GameChangeScreen extends Screen {

    /**
     * fieldId 0..5 is the field number each balance tab sends through sendUpdate. The Misc sliders
     * use 6..9, daily types use 10 and up, and Values sliders use 50, so negative ids never reach
     * sendUpdate.
     */
    public enum Tab {
        DAMAGE("Damage", 0),
        COOLDOWN("Cooldown", 1),
        CE_COST("CE Cost", 2),
        CHARGE_TIME("Charge", 3),
        BLACK_FLASH("Black Flash", 4),
        ANTI_INFINITY("Anti-Infinity", 5),
        VALUES("Values", -4),
        MISC("Misc", -1),
        DAILY_QUESTS("Daily Quests", -2),
        STORY_REWARDS("Story Rewards", -3);

        public final String label;
        public final int fieldId; // negative for non-balance tabs

        Tab(String label, int fieldId) {
            this.label = label;
            this.fieldId = fieldId;
        }
    }

    // Drag state — per-ability slider on balance tabs, or the Black Flash slider.
    private String draggingId = null;
    private int draggingField = -1;
    private boolean draggingGlobal = false;
    private int draggingMiscField = -1; // 6..9 → Misc tab slider fields
    private String draggingValueKey = null; // Values tab slider key

    // Content scrollbar drag state.
    private boolean draggingScroll = false;
    private double scrollOffset = 0.0;
    private double scrollTarget = 0.0;

    // Group rail scroll target and manually pinned group.
    private float groupRailTarget = 0.0f;
    private int pinnedGroup = -1; // manual choice: cleared when the content is scrolled

    // Per-ability list rows for the balance tabs, rebuilt via rebuildBalanceListCache.
    private List<AbilityListRow> cachedAbilityRows = List.of();
    private List<AbilityListRow> cachedChargeRows = List.of();

    private record AbilityListRow(AbilityRegistry.Ability ability, int y, int rowIndex, String header) {
    }

    // Attempts to grab a per-ability slider or reset button on the active balance tab.
    private boolean handlePerAbilityClick(double mx, double my, Tab tab) {
        if (outsideListContent(mx, my))
            return false;

        // Rebuilt before hit-testing so the row offsets match what was last laid out for the
        // current tab.
        rebuildBalanceListCache();

        int[] list = listRect();
        int leftX = list[0], width = list[2], top = list[1];

        List<AbilityListRow> rows = (tab == Tab.CHARGE_TIME) ? cachedChargeRows : cachedAbilityRows;
        for (AbilityListRow row : rows) {
            AbilityRegistry.Ability a = row.ability();
            // Row offsets are relative to the list top. The truncated scroll offset moves them up
            // as the content scrolls.
            int y = top - (int) (this.scrollOffset) + row.y();
            // Only the row under the cursor is considered.
            int[] r = abilityRowRect(leftX, y, width);
            if (!inRect(mx, my, r)) continue;
            int[] slider = abilitySliderRect(leftX, y, width);
            int sliderX = slider[0], sliderW = slider[2];

            if (inRect(mx, my, abilityResetRect(leftX, y, width))) {
                // At the default 1.0x the reset button does nothing, and the click goes on to the
                // slider test below.
                if (getMult(tab, a.id()) != 1.0f) {
                    sendUpdate(tab.fieldId, a.id(), 1.0f);
                    return true;
                }
            }
            if (sliderW > 0 && inRect(mx, my, slider)) {
                draggingId = a.id();
                draggingField = tab.fieldId;
                // The slider spans 0..3x. A click a third of the way across (t = 0.333) sets about
                // 1.0x.
                float t = (float) (mx - sliderX) / sliderW;
                float newVal = Mth.m_14036_(t * 3.0f, 0.0f, 3.0f);
                sendUpdate(tab.fieldId, a.id(), newVal);
                return true;
            }
        }
        return false;
    }

    /**
     * Black Flash chance defaults to 0.005, and its slider maps straight onto the 0..1 range.
     */
    private boolean handleBlackFlashClick(double mx, double my) {
        int[] content = contentRect();
        int top = content[1], height = content[3];
        int[] slider = blackFlashSliderRect(top, height);
        int sx = slider[0], sw = slider[2];

        // The reset button only works when the chance is more than 0.0001 away from the 0.005
        // default.
        if (Math.abs(GameChangeManager.getBlackFlashChance() - 0.005f) > 0.0001f) {
            if (inRect(mx, my, blackFlashResetRect(top, height))) {
                sendUpdate(4, "", 0.005f);
                return true;
            }
        }
        if (sw > 0 && inRect(mx, my, slider)) {
            draggingGlobal = true;
            draggingField = 4;
            float t = (float) (mx - sx) / sw;
            float newVal = Mth.m_14036_(t, 0.0f, 1.0f);
            sendUpdate(4, "", newVal);
            return true;
        }
        return false;
    }

    private boolean handleAntiInfinityClick(double mx, double my) {
        int top = contentRect()[1];
        if (inRect(mx, my, antiInfinityToggleRect(top, getContentHeight()))) {
            boolean newVal = !GameChangeManager.isAntiInfinityEnabled();
            // The toggle travels as a float field value: 1 for on, 0 for off.
            sendUpdate(5, "", newVal ? 1.0f : 0.0f);
            return true;
        }
        return false;
    }

    // Misc tab: 4 slider rows (fields 6..9), 48 px apart.
    private boolean handleMiscClick(double mx, double my) {
        // The first row starts 34 px below the content top, after the rounded scroll offset. Row i
        // sits i * 48 px lower, so field 8 is at firstY + 96.
        int firstY = contentRect()[1] - (int) Math.round(this.scrollOffset) + 34;
        for (int i = 0; i < 4; i++) {
            int field = 6 + i;
            int y = firstY + i * 48;
            int[] slider = miscSliderRect(y);
            int sx = slider[0], sw = slider[2];

            // Reset button takes priority over the slider hit-box.
            float curVal = miscGet(field);
            float defaultVal = miscDefault(field);
            if (Math.abs(curVal - defaultVal) > 0.001f && inRect(mx, my, miscResetRect(y))) {
                sendUpdate(field, "", defaultVal);
                return true;
            }
            if (inRect(mx, my, slider)) {
                draggingMiscField = field;
                float min = miscMin(field);
                float max = miscMax(field);
                float t = (float) (mx - sx) / sw;
                // Maps slider position onto the field's range. For field 7 (0..5000), t = 0.5
                // gives 2500.
                float newVal = Mth.m_14036_(min + t * (max - min), min, max);
                sendUpdate(field, "", newVal);
                return true;
            }
        }
        return false;
    }

    /**
     * Fields outside 6..9 read as 0.
     */
    private float miscGet(int field) {
        return switch (field) {
            case 6 -> GameChangeManager.getSixEyesCeReduction();
            case 7 -> GameChangeManager.getSukunaFingerCePerFinger();
            case 8 -> GameChangeManager.getSukunaFingerCostMult();
            case 9 -> GameChangeManager.getCeRegenMult();
            default -> 0.0f;
        };
    }

    private float miscDefault(int field) {
        return switch (field) {
            case 6 -> 1.0f; // Six Eyes CE reduction
            case 7 -> 0.0f; // Sukuna finger CE per finger
            case 8 -> 1.0f; // Sukuna finger cost mult
            case 9 -> 1.0f; // CE regen mult
            default -> 0.0f;
        };
    }

    private float miscMin(int field) {
        return 0.0f;
    }

    /**
     * The minimum is always 0, so the field range is 0..5000 for field 7, 0..5 for field 9 and
     * 0..3 for the others.
     */
    private float miscMax(int field) {
        return switch (field) {
            case 7 -> 5000.0f; // CE per finger
            case 9 -> 5.0f; // regen 0..5x
            default -> 3.0f;
        };
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // A scrollbar drag takes precedence over every slider drag.
        if (draggingScroll) {
            dragScrollTo(my);
            return true;
        }
        // Only fields 0..3 are per-ability. Field 4 is the Black Flash slider, handled below.
        if (draggingId != null && draggingField >= 0 && draggingField <= 3) {
            int[] list = listRect();
            // Only the horizontal slider position matters while dragging.
            int[] slider = abilitySliderRect(list[0], 0, list[2]);
            int sliderX = slider[0], sliderW = slider[2];
            if (sliderW <= 0)
                return true;
            float t = (float) (mx - sliderX) / sliderW;
            float newVal = Mth.m_14036_(t * 3.0f, 0.0f, 3.0f);
            // Snaps to the nearest half step when within 0.05. For example, 1.04 becomes 1.0,
            // while 1.06 stays as it is.
            for (float snap : new float[] { 0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f }) {
                if (Math.abs(newVal - snap) < 0.05f) {
                    newVal = snap;
                    break;
                }
            }
            sendUpdate(draggingField, draggingId, newVal);
            return true;
        }

        if (draggingGlobal && draggingField == 4) {
            int top = contentRect()[1];
            int[] slider = blackFlashSliderRect(top, getContentHeight());
            int sx = slider[0], sw = slider[2];
            if (sw <= 0)
                return true;
            float t = (float) (mx - sx) / sw;
            float newVal = Mth.m_14036_(t, 0.0f, 1.0f);
            // The first snap point within 0.015 wins. For example, 0.26 becomes 0.25.
            for (float snap : new float[] { 0.0f, 0.005f, 0.01f, 0.05f, 0.1f, 0.25f, 0.5f, 0.75f, 1.0f }) {
                if (Math.abs(newVal - snap) < 0.015f) {
                    newVal = snap;
                    break;
                }
            }
            sendUpdate(4, "", newVal);
            return true;
        }

        // Values tab slider drag.
        if (draggingValueKey != null) {
            ValueRegistry.Value v = ValueRegistry.find(draggingValueKey);
            if (v == null) return true;
            int[] list = listRect();
            int[] slider = valueSliderRect(list[0], 0, list[2]);
            int sliderX = slider[0], sliderW = slider[2];
            if (sliderW <= 0) return true;
            // The key travels as the id, and valueAt turns the cursor x into the value's own
            // range.
            sendUpdate(50, v.key(), valueAt(v, mx, sliderX, sliderW));
            return true;
        }

        // Misc tab slider drag, snapping to round values when close.
        if (draggingMiscField >= 6 && draggingMiscField <= 9) {
            // Row y 0 is used because only the horizontal slider geometry matters while dragging.
            int[] slider = miscSliderRect(0);
            int sx = slider[0], sw = slider[2];
            float t = (float) (mx - sx) / sw;
            float min = miscMin(draggingMiscField);
            float max = miscMax(draggingMiscField);
            float newVal = Mth.m_14036_(min + t * (max - min), min, max);
            if (draggingMiscField != 7) {
                // Snap points outside the field's range are skipped. Only field 9 (0..5) can snap
                // to 4 or 5.
                for (float snap : new float[] { 0f, 0.1f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 2.5f, 3f, 4f, 5f }) {
                    if (snap >= min && snap <= max && Math.abs(newVal - snap) < 0.05f) {
                        newVal = snap;
                        break;
                    }
                }
            } else {
                // Field 7 is measured in CE, so it snaps within 50 instead. For example, 1040
                // becomes 1000.
                for (float snap : new float[] { 0f, 100f, 250f, 500f, 1000f, 2000f, 3000f, 5000f }) {
                    if (Math.abs(newVal - snap) < 50f) {
                        newVal = snap;
                        break;
                    }
                }
            }
            sendUpdate(draggingMiscField, "", newVal);
            return true;
        }

        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // Releasing any button ends every kind of drag, so a later drag cannot move a slider that
        // was grabbed earlier.
        draggingId = null;
        draggingField = -1;
        draggingGlobal = false;
        draggingMiscField = -1;
        draggingValueKey = null;
        draggingScroll = false;
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the group rail, the wheel scrolls the rail instead of the content.
        if (hasGroupRail() && inRect(mx, my, groupRailRect())) {
            // One wheel notch moves the rail 26 px, the same distance as the content scroll below.
            groupRailTarget -= (float) delta * 13.0f * 2.0f;
            return true;
        }
        double max = maxScrollForActiveTab();
        // With nothing to scroll, the wheel is still consumed and the pinned group is kept.
        if (max > 0.0) {
            pinnedGroup = -1; // scrolling discards a manual group selection
            // 26 px per notch, clamped to 0..max. scrollOffset is left alone here.
            scrollTarget = Mth.m_14008_(scrollTarget - delta * 26.0, 0.0, max);
        }
        return true;
    }

    private static net.minecraft.resources.ResourceLocation dailyIcon(String questId) {
        // A null or empty quest id has no icon.
        if (questId == null || questId.isEmpty())
            return null;
        // ResourceLocation throws on characters it rejects in a path. Such ids get no icon, and
        // drawQuestIcon then draws nothing.
        try {
            return new net.minecraft.resources.ResourceLocation("jujutsucraftaddon",
                    "textures/gui/quests/daily/" + questId + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // Daily quests tab state.
    private int dailyDetailType = -1;
    private boolean showCustomList = false;
    private boolean showCustomCreate = false;
    private int createTypeOrdinal = 0;
    private int createTarget = 10;
    private int createCp = 150;
    private int createXp = 200;
    private int storyRewardIndex = 0;
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;
    private int allItemsPage = 0;
    private List<Item> allItemsCache = null;
    private String allItemsCacheFilter = null;
    private int createFilter = 0;
    private String createEntityId = "";
    private final List<CObj> createObjs = new ArrayList<>();
    private static final int CREATE_MAX_OBJS = 3;

    // One objective of a custom daily being created.
    private static final class CObj {
        final int type;
        final int target;
        final int filter;
        final String entityId;
        final String nbt;

        /**
         * Null entity id or NBT is stored as "", so later reads need no null checks.
         */
        CObj(int type, int target, int filter, String entityId, String nbt) {
            this.type = type;
            this.target = target;
            this.filter = filter;
            this.entityId = entityId == null ? "" : entityId;
            this.nbt = nbt == null ? "" : nbt;
        }
    }

    private boolean showEntityPicker = false;
    private int entityPickerPage = 0;
    private List<EntityType<?>> entityTypesCache = null;
    private String entityTypesCacheFilter = null;
    private int pickerMode = 0;
    private static final String[] KNOWN_STRUCTURES = { "jujutsucraft:broken_house_1", "jujutsucraft:gate_1",
            "jujutsucraft:graveyard_1", "jujutsucraft:graveyard_2", "jujutsucraft:graveyard_3",
            "jujutsucraft:gymnasium", "jujutsucraft:house_zenin", "jujutsucraft:kumiya_atelier",
            "jujutsucraft:mineshaft", "jujutsucraft:mineshaft_mesa", "jujutsucraft:parking", "jujutsucraft:reformatory",
            "jujutsucraft:school_1", "jujutsucraft:shopping_street", "jujutsucraft:temple_tower",
            "jujutsucraft:village_heian", "jujutsucraft:village_heisei", "jujutsucraft:wooden_temple" };
    private EditBox createNameBox;
    private EditBox createAdvBox;
    private EditBox createDescBox;
    private static final int SERVER_DESC_SHIFT = 56;
    private int editingServerIndex = -1;
    private String editingServerId = "";
    private String createObjNbt = "";
    private boolean showServerList = false;
    private boolean createServerMode = false;
    private boolean createRepeatable = false;
    private final List<ItemStack> createRewardItems = new ArrayList<>();

    // Row i of the daily quest type list: a centered card, 22 px per row.
    private int[] dailyRowRect(int i, int contentY) {
        // The card is at most 480 px wide and keeps 9 px of margin on each side in narrow content.
        // Rows start 36 px below contentY, under the heading.
        int cardW = Math.min(480, contentRect()[2] - 18);
        int cardX = contentCx() - cardW / 2;
        return new int[] { cardX, contentY + 36 + i * 22, cardW, 22 };
    }

    // ON/OFF pill at the right end of a daily row.
    private int[] dailyStatusPillRect(int index, int contentY) {
        int[] row = dailyRowRect(index, contentY);
        // The pill is 30x16, placed 4 px in from the row's right edge and 3 px down.
        return new int[] { row[0] + row[2] - 34, row[1] + 3, 30, 16 };
    }

    private void drawQuestIcon(GuiGraphics g, ResourceLocation icon, int x, int y, int size, boolean enabled) {
        if (icon == null)
            return;
        // Disabled types are drawn at 45% brightness. The texture is read as a 128x128 image.
        float shade = enabled ? 1.0f : 0.45f;
        InkUi.image(g, icon, x, y, size, size, 128, 128, shade, shade, shade, 1.0f);
    }

    private void renderDailyQuestsTab(GuiGraphics g, int mx, int my, int contentY) {
        // The sub-views are checked in the same order as in handleDailyQuestsClick, so clicks
        // reach the view that is drawn.
        if (dailyDetailType >= 0 && dailyDetailType < DailyType.VALUES.length) {
            renderDailyDetail(g, mx, my, contentY);
            return;
        }
        if (showCustomCreate) {
            renderCustomCreate(g, mx, my, contentY);
            return;
        }
        if (showServerList) {
            renderServerList(g, mx, my, contentY);
            return;
        }
        if (showCustomList) {
            renderCustomList(g, mx, my, contentY);
            return;
        }
        heading(g, "Daily Quests - Pool Configuration", "Enable/disable which quest types are included in the pool.",
                contentY);
        DailyType[] types = DailyType.VALUES;
        int[] c = contentRect();
        boolean inside = isInsideContent(mx, my);
        for (int i = 0; i < types.length; i++) {
            DailyType dt = types[i];
            boolean enabled = GameChangeManager.isDailyTypeEnabled(dt);
            int[] r = dailyRowRect(i, contentY);
            int rx = r[0], ry = r[1], rw = r[2], rh = r[3];
            // Skip rows outside the visible content area.
            if (ry + rh <= c[1] || ry >= c[1] + c[3])
                continue;
            float enter = rowEnter(i, types.length);
            enterPush(g, enter);
            boolean hot = inRect(mx, my, r) && inside;
            float hover = hoverProgress("daily:" + i, hot);
            if (hover > 0.0f) {
                g.m_280509_(rx, ry, rx + rw, ry + rh - 1, InkUi.alpha(-1515314, 0.07f * hover));
            }
            g.m_280509_(rx + 4, ry + rh - 1, rx + rw - 4, ry + rh, -14014942);
            int iconSize = 18;
            drawQuestIcon(g, dailyIcon(dt.questId), rx + 6, ry + (rh - iconSize) / 2, iconSize, enabled);
            int[] pill = dailyStatusPillRect(i, contentY);
            int target = GameChangeManager.getDailyTypeTarget(dt);
            int nameRight = pill[0] - 6;
            // A set per-day amount gets a side marker and an "xN" readout.
            if (target >= 0) {
                g.m_280509_(rx, ry + 2, rx + 2, ry + rh - 3, -2608609);
                String amount = "x" + target;
                textRight(g, amount, nameRight, ry + (rh - 8) / 2, -1647526);
                // The name is fitted into whatever width remains left of the "xN" text plus a 6 px
                // gap.
                nameRight -= f_96547_.m_92895_(amount) + 6;
            }
            int nameX = rx + 6 + iconSize + 6;
            g.m_280056_(f_96547_, fit(dt.displayName, nameRight - nameX), nameX, ry + (rh - 8) / 2,
                    enabled ? -1054244 : -5726324, false);
            inkButton(g, mx, my, pill, "pill:" + i, enabled ? "ON" : "OFF", enabled ? 0 : 1);
            enterPop(g, enter, rx, ry, rw, rh);
            if (hot) {
                if (inRect(mx, my, pill)) {
                    tip(true, "pill:" + i, dt.displayName,
                            "Puts this quest type in the daily pool or takes it out.");
                } else {
                    tip(true, "daily:" + i, dt.displayName, "Click to edit the amount per day.");
                }
            }
        }
        int[] rAllOn = dailyBottomBtnRect(0, contentY);
        int[] rAllOff = dailyBottomBtnRect(1, contentY);
        int[] rCustom = dailyBottomBtnRect(2, contentY);
        int[] rServer = dailyBottomBtnRect(3, contentY);
        inkButton(g, mx, my, rAllOn, "d-allon", "\u2713 All ON", 1);
        inkButton(g, mx, my, rAllOff, "d-alloff", "\u2717 All OFF", 1);
        inkButton(g, mx, my, rCustom, "d-custom", "Custom (" + GameChangeManager.getCustomDailies().size() + ")", 0);
        inkButton(g, mx, my, rServer, "d-server", "Server (" + GameChangeManager.getServerQuests().size() + ")", 0);
        boolean anyEnabled = false;
        for (DailyType dt : types) {
            if (GameChangeManager.isDailyTypeEnabled(dt)) {
                anyEnabled = true;
                break;
            }
        }
        // The warning goes below the Server button, which is the lowest button in both layouts.
        if (!anyEnabled) {
            centered(g, "No type active. Daily tab shows nothing.", rServer[1] + rServer[3] + 6, -1647526);
        }
    }

    private static boolean inRect(double mx, double my, int[] r) {
        // Right and bottom edges are exclusive, so a rect with zero width or height never matches.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // "Type xN + Type xN" summary of a custom daily's objectives.
    private static String customObjSummary(GameChangeManager.CustomDaily c) {
        // Objectives whose type ordinal is out of range show as "?". A full summary looks like
        // "Name x10 + ? x5".
        if (c == null || c.objectives == null || c.objectives.isEmpty())
            return "?";
        StringBuilder sb = new StringBuilder();
        for (GameChangeManager.CustomObjective o : c.objectives) {
            DailyType dt = o.typeOrdinal >= 0 && o.typeOrdinal < DailyType.VALUES.length
                    ? DailyType.VALUES[o.typeOrdinal] : null;
            if (sb.length() > 0)
                sb.append(" + ");
            sb.append(dt != null ? dt.displayName : "?").append(" x").append(o.target);
        }
        return sb.toString();
    }

    // Bottom buttons below the daily rows: one line of 4 when wide, else a 2x2 grid.
    private int[] dailyBottomBtnRect(int idx, int contentY) {
        // Buttons sit 8 px below the last type row, so they move with the number of daily types.
        int[] lastRow = dailyRowRect(DailyType.VALUES.length - 1, contentY);
        int btmY = lastRow[1] + lastRow[3] + 8;
        int contentW = contentRect()[2];
        int gap = 6;
        int bH = 18;
        int cx = contentCx();
        // Four 72 px buttons with 6 px gaps take 306 px, centered.
        if (contentW >= 320) {
            int bW = 72;
            int startX = cx - (bW * 4 + gap * 3) / 2;
            return new int[] { startX + idx * (bW + gap), btmY, bW, bH };
        }
        // Two columns, rows 22 px apart; idx 2 and 3 form the second row. With contentW 300, each
        // button is 138 px wide.
        int bW = (contentW - 18 - gap) / 2;
        int startX = cx - (bW * 2 + gap) / 2;
        return new int[] { startX + idx % 2 * (bW + gap), btmY + idx / 2 * (bH + 4), bW, bH };
    }

    private boolean handleDailyQuestsClick(double mx, double my) {
        DailyType[] types = DailyType.VALUES;
        int contentY = dailyContentY();
        if (dailyDetailType >= 0 && dailyDetailType < types.length) {
            return handleDailyDetailClick(mx, my, contentY, types[dailyDetailType]);
        }
        if (showCustomCreate) {
            return handleCustomCreateClick(mx, my, contentY);
        }
        if (showServerList) {
            return handleServerListClick(mx, my, contentY);
        }
        if (showCustomList) {
            return handleCustomListClick(mx, my, contentY);
        }
        for (int i = 0; i < types.length; i++) {
            int[] r = dailyRowRect(i, contentY);
            if (!inRect(mx, my, r))
                continue;
            // The pill toggles the type; the rest of the row opens its detail view.
            if (inRect(mx, my, dailyStatusPillRect(i, contentY))) {
                boolean cur = GameChangeManager.isDailyTypeEnabled(types[i]);
                // Daily type i is sent as field 10 + i, and the row toggles between 1 and 0.
                sendUpdate(10 + i, "", cur ? 0.0f : 1.0f);
            } else {
                dailyDetailType = i;
            }
            return true;
        }
        // All ON and All OFF send one update per type, not one batch.
        if (inRect(mx, my, dailyBottomBtnRect(0, contentY))) {
            for (int i = 0; i < types.length; i++) {
                sendUpdate(10 + i, "", 1.0f);
            }
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(1, contentY))) {
            for (int i = 0; i < types.length; i++) {
                sendUpdate(10 + i, "", 0.0f);
            }
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(2, contentY))) {
            showCustomList = true;
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(3, contentY))) {
            showServerList = true;
            return true;
        }
        return false;
    }
}

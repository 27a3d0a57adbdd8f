package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GameChangeScreen extends Screen {

    private boolean showCustomCreate = false;
    private int     createTypeOrdinal = 0;     // DailyType als Ordinal
    private int     createTarget      = 10;
    private int     createCp          = 150;
    private int     createXp          = 200;
    private int     createFilter      = 0;     // Untertyp-Index
    private String  createEntityId    = "";    // gewaehltes Ziel
    private final List<CObj> createObjs = new ArrayList<>();  // bis zu 3 Ziele
    /** Ein Custom-Quest-Ziel: Art + Menge plus die Untertyp-Wahl dieses Ziels. */
    private static final class CObj {
        /**
         * Immutable snapshot of one objective. Null entity id and NBT become "", so the payloads
         * never contain "null".
         */
        final int type, target, filter; final String entityId;
        final String nbt; // Item-NBT (leer = kein NBT)
        CObj(int type, int target, int filter, String entityId, String nbt) {
            this.type = type; this.target = target; this.filter = filter;
            this.entityId = entityId == null ? "" : entityId; this.nbt = nbt == null ? "" : nbt;
        }
    }
    private boolean showEntityPicker = false;
    private EditBox createNameBox;
    private EditBox createAdvBox;
    private EditBox createDescBox;
    /**
     * -1 means a new quest. A value of 0 or more selects the "Save"/"Edit" label and the
     * update-with-index path.
     */
    private int     editingServerIndex = -1;
    private String  editingServerId    = "";
    /** NBT des gewaehlten Ziels — wird beim Hinzufuegen eines Objectives mit uebernommen. */
    private String  createObjNbt = "";
    private boolean showServerList     = false;
    private boolean createServerMode   = false;
    /** Wiederholbar vs. einmalig (nur Server-Quests). */
    private boolean createRepeatable   = false;
    private final List<ItemStack> createRewardItems = new ArrayList<>();
    private static final int STEP_BTN_W = 24;
    private static final int STEP_GAP   = 3;
    private static final int STEP_BTN_H = 18;
    private static final int STEP_VAL_W = 52;   // Mittelkasten mit dem Zahlenwert
    private static final int STEP_LABEL_W = 46; // linke Spalte mit der Beschriftung
    private static final int STEP_COL_GAP = 4;
    /**
     * Total width of one stepper row: label 46 + gap 4 + four buttons 4*24 + four gaps 4*3 + value
     * box 52 = 210 px. Changing any STEP_ constant moves every stepper cell, and also the click
     * rects, because both use stepCell.
     */
    private static final int STEP_BLOCK_W   = STEP_LABEL_W + STEP_COL_GAP
            + 4 * STEP_BTN_W + 4 * STEP_GAP + STEP_VAL_W;

    /** Zelle einer Stepper-Zeile (0 = --, 1 = -, 2 = +, 3 = ++, 4 = Wertfeld, 5 = Beschriftung),
     *  mittig im Inhaltsbereich. */
    private int[] stepCell(int rowY, int btn) {
        // Centers the 210 px block on the content area, so blockX = contentCx() - 105.
        int blockX = contentCx() - STEP_BLOCK_W / 2;
        int btnsX  = blockX + STEP_LABEL_W + STEP_COL_GAP;
        return switch (btn) {
            case 0  -> new int[]{btnsX, rowY, STEP_BTN_W, STEP_BTN_H};
            case 1  -> new int[]{btnsX + STEP_BTN_W + STEP_GAP, rowY, STEP_BTN_W, STEP_BTN_H};
            // The order is "--" "-" value "+" "++". "+" starts after two buttons with their gaps
            // (54 px) plus the value box and one gap, at btnsX + 109. "++" starts at btnsX + 136
            // and ends at btnsX + 160.
            case 2  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP) + STEP_VAL_W + STEP_GAP,
                rowY, STEP_BTN_W, STEP_BTN_H};
            case 3  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP) + STEP_VAL_W + STEP_GAP
                + STEP_BTN_W + STEP_GAP, rowY, STEP_BTN_W, STEP_BTN_H};
            case 4  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP), rowY, STEP_VAL_W, STEP_BTN_H};
            case 5  -> new int[]{blockX, rowY, STEP_LABEL_W, STEP_BTN_H};
            default -> new int[]{0, 0, 0, 0};
        };
    }
    /** Zelle eines Step-Buttons der Wert-Zeile row. */
    private int[] createStepRect(int row, int btn, int contentY) {
        return stepCell(createRowY(row, contentY), btn);
    }
    /** +Objective / Last - nebeneinander in einer Zeile. */
    private int[] createAddObjBtnRect(int idx, int contentY) {
        // Half the content width minus an 18 px margin and the gap, capped at 110, so both buttons
        // plus the gap stay centered.
        int gap = 8, bH = 16, bW = Math.min(110, (contentRect()[2] - 18 - gap) / 2);
        // Server mode shifts the lower rows down to make room for the repeat switch and the
        // adv/description boxes. Objectives move by 52 px, items and actions by 56 px.
        int y = contentY + (createServerMode ? 154 : 102);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Y der Objective-Zusammenfassung. */
    private int createObjsSummaryY(int contentY) { return contentY + (createServerMode ? 173 : 118); }
    /** Item-Zeile: + Item from hand / last item -. */
    private int[] createItemBtnRect(int idx, int contentY) {
        int gap = 8, bH = 16, bW = Math.min(130, (contentRect()[2] - 18 - gap) / 2);
        int y = contentY + 168 + (createServerMode ? 56 : 0);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Aktions-Zeile: Create/Save und Cancel. */
    private int[] createActionBtnRect(int idx, int contentY) {
        int gap = 8, bH = 20, bW = Math.min(110, (contentRect()[2] - 18 - gap) / 2);
        int y = contentY + 188 + (createServerMode ? 56 : 0);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Kleiner Knopf im Standardstil (kind 1). */
    private void drawSmallBtn(GuiGraphics g, int mx, int my, int[] r, String id, String label) {
        inkButton(g, mx, my, r, id, label, 1);
    }

    /** Eine Wert-Zeile mit -- - Wert + ++ Knoepfen. */
    private void drawStepper(GuiGraphics g, int mx, int my, int rowY, String p,
                             String label, String value, String stepHint) {
        int[] vb = stepCell(rowY, 4);
        int[] lb = stepCell(rowY, 5);
        // (height - 8) / 2 centers an 8 px text line, which is 5 px for the 18 px row.
        g.m_280056_(f_96547_, fit(label, lb[2]), lb[0], rowY + (lb[3] - 8) / 2, 0xFFA89F8C, false);
        drawSmallBtn(g, mx, my, stepCell(rowY, 0), p + ":0", "--");
        drawSmallBtn(g, mx, my, stepCell(rowY, 1), p + ":1", "-");
        // Wert in einem dunklen Feld zwischen den Knoepfen.
        g.m_280509_(vb[0], vb[1], vb[0] + vb[2], vb[1] + vb[3], 0xFF0C0B0A);
        frame(g, vb[0], vb[1], vb[2], vb[3], 0xFF5A5246);
        centeredAt(g, value, vb[0] + vb[2] / 2, vb[1] + (vb[3] - 8) / 2, vb[2] - 4, 0xFFEFE9DC);
        drawSmallBtn(g, mx, my, stepCell(rowY, 2), p + ":2", "+");
        drawSmallBtn(g, mx, my, stepCell(rowY, 3), p + ":3", "++");
        // Tooltip mit den Schrittweiten beim Ueberfahren der Zeile.
        int[] row = new int[]{stepCell(rowY, 0)[0], rowY, stepCell(rowY, 3)[0] + STEP_BTN_W - stepCell(rowY, 0)[0], STEP_BTN_H};
        boolean over = inRect(mx, my, row);
        tip(over && isInsideContent(mx, my), p, label, "Steps: " + stepHint);
    }
    private void drawStepperRow(GuiGraphics g, int mx, int my, int contentY, int row,
                                String label, String value) {
        // These hint strings must match stepDelta: row 1 uses 1/5, and the other rows use 10/50.
        drawStepper(g, mx, my, createRowY(row, contentY), "cstep" + row, label, value,
                row == 1 ? "-5, -1, +1, +5" : "-50, -10, +10, +50");
    }
    private void drawChoiceBox(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF0C0B0A);
        frame(g, x, y, w, h, 0xFF5A5246);
    }

    private void renderCustomCreate(GuiGraphics g, int mx, int my, int contentY) {
        if (showEntityPicker) { renderEntityPicker(g, mx, my, contentY); return; }
        // ─── Pattern-Wahl (< Icon Name >) ─────────────────────────────────────
        String createHeader = createServerMode
                ? (editingServerIndex >= 0 ? "Edit Server Quest" : "New Server Quest") : "New Quest";
        centered(g, createHeader, contentY + 8, 0xFFE8E0CE);
        drawInputBg(g, createNameBox);   // Hintergrund des Namensfelds
        // The ordinal is clamped before indexing VALUES, so a stale ordinal cannot go out of
        // range.
        DailyType dt = DailyType.VALUES[clampOrdinal(createTypeOrdinal)];
        int[] pl = createPatternBtnRect(0, contentY), pr = createPatternBtnRect(1, contentY);
        int[] lay = selectorLayout(22, 0);
        g.m_280056_(f_96547_, "Pattern:", lay[0], pl[1] + (pl[3] - 8) / 2, 0xFFA89F8C, false);
        drawSmallBtn(g, mx, my, pl, "pat:0", "<");
        drawSmallBtn(g, mx, my, pr, "pat:1", ">");
        int boxX = pl[0] + pl[2] + 6, boxY = pl[1], boxH = pl[3], boxW = pr[0] - boxX - 6;
        drawChoiceBox(g, boxX, boxY, boxW, boxH);
        int isz = 14, ix = boxX + 3, iy = boxY + (boxH - isz) / 2;
        ResourceLocation dIcon = dailyIcon(dt.questId);
        drawQuestIcon(g, dIcon, ix, iy, isz, true);
        g.m_280056_(f_96547_, fit(dt.displayName, boxW - isz - 10), ix + isz + 3,
                boxY + (boxH - 8) / 2, 0xFFEFE9DC, false);

        // ─── Filter-Wahl (< Untertyp > + Counts:), nur bei mehreren Untertypen ─
        int fcount = QuestEngine.filterCount(clampOrdinal(createTypeOrdinal));
        if (fcount > 1) {
            int[] fbl = createFilterBtnRect(0, contentY);
            int[] fbr = createFilterBtnRect(1, contentY);
            drawSmallBtn(g, mx, my, fbl, "fil:0", "<");
            drawSmallBtn(g, mx, my, fbr, "fil:1", ">");
            int fbX = fbl[0] + fbl[2] + 6, fbY = fbl[1], fbH = fbl[3];
            int fbW = fbr[0] - fbX - 6;
            drawChoiceBox(g, fbX, fbY, fbW, fbH);
            // Gewaehltes Ziel (+NBT-Markierung) statt des Filternamens.
            boolean specMob = needsTargetPicker();
            // When a picker applies and a target is chosen, the box shows that target instead of
            // the filter name.
            String flabel = (specMob && !createEntityId.isEmpty())
                    ? shortEntityName(createEntityId) + (createObjNbt.isEmpty() ? "" : " +NBT")
                    : QuestEngine.filterLabel(clampOrdinal(createTypeOrdinal), createFilter);
            centeredAt(g, flabel, fbX + fbW / 2, fbY + (fbH - 8) / 2, fbW - 4, 0xFFEFE9DC);
            // The label sits in a 46 px space to the left of the "<" filter button.
            g.m_280056_(f_96547_, "Counts:", fbl[0] - 46, fbl[1] + (fbl[3] - 8) / 2, 0xFFA89F8C, false);
            if (specMob) {
                int[] pk = createMobPickRect(contentY);
                inkButton(g, mx, my, pk, "pick", createEntityId.isEmpty() ? "Pick" : "Swap", 0);
            }
        }

        drawStepperRow(g, mx, my, contentY, 1, "Amount:", String.valueOf(createTarget));

        // ─── Schalter Wiederholbar / Einmalig und Zusatzfelder (nur Server-Modus) ─
        if (createServerMode) {
            int[] rep = repeatBtnRect(contentY);
            inkButton(g, mx, my, rep, "repeat", createRepeatable ? "Repeat" : "Once",
                    createRepeatable ? 0 : 1);
            tip(inRect(mx, my, rep), "repeat", createRepeatable ? "Repeat" : "Once",
                    "Click to switch whether players can do this quest again.");
            drawInputBg(g, createAdvBox);
            drawInputBg(g, createDescBox);
        }

        // ─── Objectives: "+ Objective (N/3)" / "Last -" (bis zu 3 Ziele) ──────
        int[] addB = createAddObjBtnRect(0, contentY), rmB = createAddObjBtnRect(1, contentY);
        // Kind 3 is used here for every button whose action would currently do nothing.
        boolean full = createObjs.size() >= 3, hasO = !createObjs.isEmpty();
        inkButton(g, mx, my, addB, "addobj",
                full ? "Max 3" : "+ Objective (" + createObjs.size() + "/3)", full ? 3 : 1);
        inkButton(g, mx, my, rmB, "rmobj", hasO ? "Last -" : "(empty)", hasO ? 1 : 3);
        int summaryY = createObjsSummaryY(contentY);
        String summary = createObjsSummary();
        centered(g, summary, summaryY, hasO ? 0xFFEFE9DC : 0xFFA89F8C);
        // The hover band is 9 px tall, one text line at summaryY.
        boolean sHover = hasO && my >= summaryY && my < summaryY + 9 && isInsideContent(mx, my);
        tip(sHover, "objsummary", "Objectives", summary);

        // ─── Belohnungen: CP + XP/SP und Items aus der Hand ───────────────────
        drawStepperRow(g, mx, my, contentY, 2, "CP:", String.valueOf(createCp));
        drawStepperRow(g, mx, my, contentY, 3, createServerMode ? "SP:" : "XP:", String.valueOf(createXp));
        int[] itAdd = createItemBtnRect(0, contentY), itDel = createItemBtnRect(1, contentY);
        // Without a client or player an empty stack is used, so the label falls back to "Hold item
        // in hand".
        ItemStack chand = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
        boolean hasHeld = chand != null && !chand.m_41619_();
        boolean hasItems = !createRewardItems.isEmpty();
        inkButton(g, mx, my, itAdd, "itadd",
                hasHeld ? "+ Item from hand (" + createRewardItems.size() + ")" : "Hold item in hand",
                hasHeld ? 1 : 3);
        inkButton(g, mx, my, itDel, "itdel", hasItems ? "last item -" : "(no items)", hasItems ? 1 : 3);

        // ─── Create/Save ist gesperrt, solange ein Pflicht-Ziel fehlt ─────────
        int[] mk = createActionBtnRect(0, contentY), ca = createActionBtnRect(1, contentY);
        // This mirrors the check in handleCustomCreateClick. Keep the two in sync.
        boolean createBlocked = createObjs.isEmpty() && needsTargetPicker() && createEntityId.isEmpty();
        String mkLabel = createBlocked ? "Pick a target first"
                : (createServerMode && editingServerIndex >= 0) ? "✓ Save" : "✓ Create";
        inkButton(g, mx, my, mk, "cmake", mkLabel, createBlocked ? 3 : 2);
        inkButton(g, mx, my, ca, "ccancel", "Cancel", 1);
    }
    /** Wert je Step-Button (0 = --, 1 = -, 2 = +, 3 = ++). */
    private static int stepDelta(int row, int btn) {
        // Row 1 (Amount) gets fine steps. CP and XP/SP get coarse steps.
        int big = row == 1 ? 5 : 50, small = row == 1 ? 1 : 10;
        return switch (btn) {
            case 0 -> -big;
            case 1 -> -small;
            case 2 -> small;
            case 3 -> big;
            default -> 0;
        };
    }
    private void applyCreateDelta(int row, int delta) {
        switch (row) {
            // Amount is clamped to 1..100000, and CP and XP/SP to 0..1000000, so a large step at a
            // bound stops there. Rows other than 1 to 3 are ignored.
            case 1 -> createTarget = Math.max(1, Math.min(100000, createTarget + delta));
            case 2 -> createCp     = Math.max(0, Math.min(1000000, createCp + delta));
            case 3 -> createXp     = Math.max(0, Math.min(1000000, createXp + delta));
        }
    }
    private boolean handleCustomCreateClick(double mx, double my, int contentY) {
        if (showEntityPicker) return handleEntityPickerClick(mx, my, contentY);
        // Pattern cycles
        if (inRect(mx, my, createPatternBtnRect(0, contentY))) {
            createTypeOrdinal = cyclePattern(createTypeOrdinal, -1);
            createFilter      = 0;
            // The chosen target and its NBT belong to the old pattern, so they are cleared
            // together with the filter.
            createEntityId    = "";  createObjNbt = "";
            return true;
        }
        if (inRect(mx, my, createPatternBtnRect(1, contentY))) {
            createTypeOrdinal = cyclePattern(createTypeOrdinal, 1);
            createFilter      = 0;
            createEntityId    = "";  createObjNbt = "";
            return true;
        }
        // Filter / Untertyp cycles (nur bei Multi-Filter-Mustern)
        int fcount = QuestEngine.filterCount(clampOrdinal(createTypeOrdinal));
        if (fcount > 1) {
            if (inRect(mx, my, createFilterBtnRect(0, contentY))) {
                // Adding fcount keeps the left operand non-negative before %. Example: filter 0
                // with fcount 3 gives (0 - 1 + 3) % 3 = 2.
                createFilter   = (createFilter - 1 + fcount) % fcount;
                // A new subtype invalidates the picked target and its NBT.
                createEntityId = "";  createObjNbt = "";
                return true;
            }
            if (inRect(mx, my, createFilterBtnRect(1, contentY))) {
                createFilter   = (createFilter + 1) % fcount;
                createEntityId = "";  createObjNbt = "";
                return true;
            }
        }
        // Ziel per "Pick" oeffnet den Entity-Picker-Modus
        if (needsTargetPicker() && inRect(mx, my, createMobPickRect(contentY))) {
            openTargetPicker(isErkundenPattern() ? 1 : (isSammelnPattern() ? 2 : 0));
            return true;
        }
        // Step-Buttons (row 1 = Amount, 2 = CP, 3 = XP/SP)
        for (int row = 1; row <= 3; row++) {
            for (int btn = 0; btn <= 3; btn++) {
                if (inRect(mx, my, createStepRect(row, btn, contentY))) {
                    applyCreateDelta(row, stepDelta(row, btn));
                    return true;
                }
            }
        }
        // Repeat / Once switch (server mode only)
        if (createServerMode && inRect(mx, my, repeatBtnRect(contentY))) {
            createRepeatable = !createRepeatable;
            return true;
        }
        // Add objective (bis zu 3) — aktuelles Pattern (+ Ziel) einfrieren
        if (inRect(mx, my, createAddObjBtnRect(0, contentY))) {
            // The click is consumed even when nothing is added. Without a required target the
            // objective would be frozen with an empty id.
            if (needsTargetPicker() && createEntityId.isEmpty()) return true; // erst Pflicht-Ziel waehlen
            // The cap of 3 matches the "N/3" and "Max 3" labels in renderCustomCreate.
            if (createObjs.size() < 3) {
                // The entity id and NBT are kept only when the pattern uses a picker. Otherwise
                // leftover picker state would leak into the objective.
                String eid = needsTargetPicker() ? createEntityId : "";
                String nb  = needsTargetPicker() ? createObjNbt : "";
                createObjs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, nb));
            }
            return true;
        }
        // Remove last objective
        if (inRect(mx, my, createAddObjBtnRect(1, contentY))) {
            if (!createObjs.isEmpty()) createObjs.remove(createObjs.size() - 1);
            return true;
        }
        // Item-Zeile: + Item from hand (Hauptfaust, max 8) / Last -
        if (inRect(mx, my, createItemBtnRect(0, contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
            // At most 8 reward items. An empty or missing main-hand stack adds nothing. The click
            // is still consumed.
            if (held != null && !held.m_41619_() && createRewardItems.size() < 8)
                createRewardItems.add(held.m_41777_()); // Kopie mit erhaltener NBT
            return true;
        }
        if (inRect(mx, my, createItemBtnRect(1, contentY))) {
            if (!createRewardItems.isEmpty()) createRewardItems.remove(createRewardItems.size() - 1);
            return true;
        }
        // Action row
        if (inRect(mx, my, createActionBtnRect(0, contentY))) {
            // This is the same condition as createBlocked in renderCustomCreate, so the greyed
            // label and the refusal stay in step. Once any objective exists, the current selection
            // is not sent, so a missing target no longer matters.
            if (createObjs.isEmpty() && needsTargetPicker() && createEntityId.isEmpty()) return true; // Ziel pflicht
            if (createServerMode) {
                if (editingServerIndex >= 0) {
                    // Edit existing server quest
                    sendUpdate(42, buildServerQuestPayload(), editingServerIndex);
                } else {
                    // New server quest
                    sendUpdate(40, buildServerQuestPayload(), 0f);
                }
                // zurueck zur Server-Quest-Liste
                editingServerIndex = -1; editingServerId = "";
                createObjNbt = "";
                showCustomCreate = false; createServerMode = false; showServerList = true;
            } else {
                sendUpdate(23, buildCreatePayload(), 0f);
                showCustomCreate = false;
            }
            return true;
        }
        if (inRect(mx, my, createActionBtnRect(1, contentY))) {
            showCustomCreate = false;
            if (createServerMode) {
                // Cancel back to the server quest list
                createServerMode   = false;
                editingServerIndex = -1; editingServerId = "";
                createObjNbt = "";
                showServerList     = true;
            }
            return true;
        }
        return false;
    }

    /** Payload einer eigenen Quest: "cp;xp;objs;name;items". */
    private String buildCreatePayload() {
        // Ohne hinzugefuegte Objectives wird die aktuelle Auswahl als einziges Ziel gesendet.
        List<CObj> objs = new ArrayList<>(createObjs);
        // This is the same fallback as buildServerQuestPayload: with no added objectives, the
        // current selection is sent as the only objective.
        if (objs.isEmpty()) {
            String eid = needsTargetPicker() ? createEntityId : "";
            objs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, needsTargetPicker() ? createObjNbt : ""));
        }
        // objs: "type,target,filter,entityId", durch | getrennt
        StringBuilder sb = new StringBuilder();
        // This payload orders cp before xp. The server-quest payload sends xp before cp.
        sb.append(createCp).append(";").append(createXp).append(";");
        for (int i = 0; i < objs.size(); i++) {
            CObj o = objs.get(i);
            if (i > 0) sb.append("|");
            // Four fields per objective with no NBT. Example: cp 150, xp 200, one objective of
            // type 0, target 10, filter 0, no target, name "Foo", no items gives
            // "150;200;0,10,0,;Foo;".
            sb.append(o.type).append(",").append(o.target).append(",").append(o.filter)
              .append(",").append(o.entityId);
        }
        sb.append(";");
        // "|"/";" strippen — Name darf nicht die Payload-Struktur brechen
        String nm = createNameBox != null
                ? createNameBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        sb.append(nm).append(";");
        // Belohnungs-Items: "reg,count|reg,count..."
        boolean first = true;
        for (ItemStack st : createRewardItems) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            // Items without a registry key are skipped. The first flag is set only after an item
            // is written, so a skipped leading item leaves no stray "|".
            if (key == null) continue; // nicht registrierte Items ueberspringen
            if (!first) sb.append("|");
            // Only registry id and count go into the payload. The NBT of the copied reward stack
            // is not sent.
            sb.append(key).append(",").append(st.m_41613_());
            first = false;
        }
        return sb.toString();
    }

    /** Payload einer Server-Quest: "objs;xp;cp;adv;repeat;name;items;desc;editId". */
    private String buildServerQuestPayload() {
        // The adv field also loses ",", unlike name and description.
        String adv = createAdvBox != null ? createAdvBox.m_94155_().replace(";", "").replace("|", "").replace(",", "").trim() : "";
        String nm  = createNameBox != null ? createNameBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        String desc= createDescBox != null ? createDescBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        List<CObj> objs = new ArrayList<>(createObjs);
        if (objs.isEmpty()) {
            String eid = needsTargetPicker() ? createEntityId : "";
            String nb  = needsTargetPicker() ? createObjNbt : "";
            objs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, nb)); // aktuelle Auswahl als Ziel (ohne Add)
        }
        // Der Teil nach den Objectives ist fuer beide Versuche gleich.
        StringBuilder rest = new StringBuilder();
        // The rest has a fixed field order: xp, cp, adv, repeat (1/0), name, items, desc, editId.
        // The receiver relies on position, so empty fields still keep their ";".
        rest.append(";").append(createXp);
        rest.append(";").append(createCp);
        rest.append(";").append(adv);
        rest.append(";").append(createRepeatable ? "1" : "0");
        rest.append(";").append(nm);
        // Belohnungs-Items: "reg,count|reg,count" wie in buildCreatePayload
        rest.append(";");
        boolean first = true;
        for (ItemStack st : createRewardItems) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            if (key == null) continue; // nicht registrierte Items ueberspringen
            if (!first) rest.append("|");
            rest.append(key).append(",").append(st.m_41613_());
            first = false;
        }
        rest.append(";").append(desc);
        // Quest-ID nur beim Bearbeiten senden, sonst leer.
        rest.append(";").append(editingServerIndex >= 0 ? editingServerId : "");
        String restStr = rest.toString();
        // Versuch 1 — Objectives inklusive NBT.
        String full = buildObjToken(objs, true) + restStr;
        // The limit counts UTF-8 bytes, not characters, so non-ASCII names or NBT use up more of
        // the 8000.
        if (full.getBytes(StandardCharsets.UTF_8).length <= 8000) return full;
        // Versuch 2 — ueber 8000 Bytes: NBT aus allen Objectives entfernen und den Spieler informieren.
        if (f_96541_ != null && f_96541_.f_91074_ != null)
            f_96541_.f_91074_.m_213846_(Component.m_237113_("§e[Quest] NBT too long — item NBT was removed from all objectives. The quest saves the item type without an exact NBT requirement."));
        JujutsucraftaddonMod.LOGGER.warn("[GameChangeScreen] Server-Quest-Payload ueberschreitet 8000 B; NBT aus allen Objectives gestrichen.");
        // The fallback writes the same objectives with empty NBT fields. The rest string is reused
        // unchanged.
        return buildObjToken(objs, false) + restStr;
    }

    /** Objectives als "type,target,filter,entityId,nbt", durch | getrennt (nbt leer ohne withNbt). */
    private String buildObjToken(List<CObj> objs, boolean withNbt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objs.size(); i++) {
            CObj o = objs.get(i);
            if (i > 0) sb.append("|");
            sb.append(o.type).append(",").append(o.target).append(",").append(o.filter)
              .append(",").append(o.entityId).append(",").append(withNbt ? o.nbt : "");
        }
        return sb.toString();
    }
    /** Repeat-/Once-Schalter (nur Server-Modus). */
    private int[] repeatBtnRect(int contentY) {
        // Only drawn and clickable in server mode. At +101 it would overlap the objective row used
        // outside server mode, which sits at +102.
        int w = 96; return new int[]{ contentCx() - w / 2, contentY + 101, w, 16 };
    }
}

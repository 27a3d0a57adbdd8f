/*
 * Client screen for changing a cursed technique. It shows a random reroll button or a mythic roll
 * button, chosen by a mode string in the player's persistent data, plus Save and Load buttons for
 * three technique slots. Every button sends a CTChangerButtonMessage with an action id and the
 * menu's x, y, z to the server, and the screen itself changes no player data. Counts come from the
 * addon capability (RerollsCT, CTSaveSlots, slot fields) or from mythic changer items in the
 * inventory. After a confirmed roll, a per-tick animation cycles names from CT_NAMES until it
 * times out or the roll count drops, then shows the player's current technique name for a while.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.CTChangerButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CTChangerScreen extends AbstractContainerScreen<CTChangerMenu> {

    /**
     * Block position copied from the menu and passed unchanged in every button message.
     */
    private final int x;
    private final int y;
    private final int z;
    private final Player entity;

    /**
     * Roll animation state, written by startRollAnimation and advanced once per tick in m_181908_;
     * rendering only reads isRolling, displayText, rolledResult and resultShowTicks.
     */
    private boolean isRolling = false;
    private int rollTicksRemaining = 0;
    private static final int ROLL_TOTAL_TICKS = 6;

    /**
     * Roll count captured when the animation starts, -1 before the first roll; a later count below
     * it ends the animation early.
     */
    private int rollStartCount = -1;
    private int currentDisplayIndex = 0;
    private String rolledResult = "";
    private String displayText = "";
    private int rollCycleCounter = 0;
    private int resultShowTicks = 0;

    /**
     * Names shown only while the animation spins; the final result comes from currentResult, not
     * from this list.
     */
    private static final List<String> CT_NAMES = List.of(
        "Sukuna", "Limitless", "Ten Shadows", "Cursed Speech", "Blood Manipulation",
        "Boogie Woogie", "Star Rage", "Projection Sorcery", "Idle Transfiguration", "Disaster Flames",
        "Disaster Tides", "Ice Formation", "Cursed Spirit Manipulation", "Copy", "Construction",
        "Inverse", "Black Bird Manipulation", "Puppet Manipulation", "Shrine",
        "Piercing Blood", "Broom Broom", "Ratio Technique", "Comedian"
    );

    /**
     * Stays null when the mode is neither "random" nor "mythic", which refreshRollButton checks
     * before use.
     */
    private Button btnRoll;

    public CTChangerScreen(CTChangerMenu container, Inventory inventory, Component text) {
        super(container, inventory, text);
        this.x = container.x;
        this.y = container.y;
        this.z = container.z;
        this.entity = container.entity;
        // Panel size 220 by 200, used by the background fill and by the centering of the roll
        // text.
        this.f_97726_ = 220;
        this.f_97727_ = 200;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: the first call draws beneath the base render, and the last call runs
        // after it so it paints over the panel and widgets.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Translucent dark fill (alpha 0xCC) over the whole panel, then four one-pixel purple
        // strips along the top, bottom, left and right edges.
        guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xCC111122);
        guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + 1, 0xFF6644AA);
        guiGraphics.m_280509_(this.f_97735_, this.f_97736_ + this.f_97727_ - 1, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFF6644AA);
        guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + 1, this.f_97736_ + this.f_97727_, 0xFF6644AA);
        guiGraphics.m_280509_(this.f_97735_ + this.f_97726_ - 1, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFF6644AA);
        RenderSystem.disableBlend();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key code; the screen closes through the local player and returns true
        // so the base handler is not reached.
        if (keyCode == 256) {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_6915_();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Falls back to a fresh PlayerVariables with default values when the capability is absent,
        // so the labels still render.
        JujutsucraftaddonModVariables.PlayerVariables cap = this.entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("\u00a7l\u00a7bCursed Technique Changer"), 30, 8, 0xFFFFFF, true);

        String mode = getMode();

        if ("random".equals(mode)) {
            int rerolls = cap.RerollsCT;
            // Green above 5 rerolls, yellow for 1 to 5, red at 0 or below; for example, 3 rerolls
            // gives §e.
            String color = rerolls > 5 ? "\u00a7a" : (rerolls > 0 ? "\u00a7e" : "\u00a7c");
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(color + "Rerolls: \u00a7f" + rerolls), 30, 22, 0xFFFFFF, true);
        }

        if (isRolling) {
            int tw = this.f_96547_.m_92895_(displayText);
            // Centered in the 220-pixel panel: a name 100 pixels wide starts at x = (220 - 100) /
            // 2 = 60.
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("\u00a7b\u00a7l" + displayText), (this.f_97726_ - tw) / 2, 40, 0xFFFFFF, true);
        } else if (resultShowTicks > 0) {
            String rt = "\u2605 " + rolledResult + " \u2605";
            int tw = this.f_96547_.m_92895_(rt);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("\u00a76\u00a7l" + rt), (this.f_97726_ - tw) / 2, 40, 0xFFFFFF, true);
        }

        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("\u00a76Save Slots:"), 10, 100, 0xFFFFFF, true);

        for (int i = 0; i < 3; i++) {
            String slotName;
            if (i == 0) slotName = cap.CTSlot1Name;
            else if (i == 1) slotName = cap.CTSlot2Name;
            else slotName = cap.CTSlot3Name;
            // The slot's stored id and name both feed CtNames.slotDisplayName; a null, empty or
            // "None" result is shown as Empty.
            slotName = CtNames.slotDisplayName((int) (i == 0 ? cap.CTSlot1 : i == 1 ? cap.CTSlot2 : cap.CTSlot3), slotName);
            if (slotName == null || slotName.isEmpty() || "None".equals(slotName)) slotName = "Empty";
            // Slots unlock in order: a CTSaveSlots value of 2 unlocks slots 1 and 2 and leaves
            // slot 3 Locked. Rows sit at y 115, 140 and 165.
            boolean unlocked = cap.CTSaveSlots > i;
            String label = unlocked ? "\u00a7aSlot " + (i + 1) + ": \u00a7f" + slotName : "\u00a78Slot " + (i + 1) + ": \u00a7cLocked";
            guiGraphics.m_280614_(this.f_96547_, Component.m_237113_(label), 10, 115 + i * 25, 0xFFFFFF, true);
        }
    }

    private String getMode() {
        // Reads a string from persistent data; its value chooses which roll button m_7856_ builds.
        return this.entity.getPersistentData().m_128461_("JJKU_CTChangerMode");
    }

    @Override
    public void m_7856_() {
        super.m_7856_();
        // Set to 300, which is 100 past the 200-pixel panel height, so this label position falls
        // below the panel.
        this.f_97731_ = this.f_97727_ + 100;

        String mode = getMode();
        JujutsucraftaddonModVariables.PlayerVariables cap = this.entity
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        if ("random".equals(mode)) {
            String rollText = cap.RerollsCT > 0 ? "Roll (" + cap.RerollsCT + " left)" : "No Rerolls!";
            btnRoll = Button.m_253074_(Component.m_237113_(rollText), e -> {
                // The capability is read again on click because the count captured when the button
                // was built may be stale.
                var c = this.entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                if (c.RerollsCT <= 0) return;
                // Ask for confirmation; the roll request is only sent once confirmed.
                RerollConfirm.ct(CtRerollHelper.ownCt(entity), confirmed -> {
                    // Action id 0 asks the server to roll; the animation starts locally at once
                    // and can end as soon as the server's change is seen.
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(0, x, y, z));
                    startRollAnimation();
                    refreshRollButton();
                });
            }).m_252987_(this.f_97735_ + 50, this.f_97736_ + 55, 120, 20).m_253136_();
            // Disabled when no rerolls remain; refreshRollButton re-evaluates this on every tick.
            btnRoll.f_93623_ = cap.RerollsCT > 0;
            this.m_142416_(btnRoll);
        } else if ("mythic".equals(mode)) {
            int mythicCount = countMythicCtChangers();
            String rollText = mythicCount > 0 ? "Roll Legendary (" + mythicCount + " left)" : "No Mythic CT Changer!";
            btnRoll = Button.m_253074_(Component.m_237113_(rollText), e -> {
                // Counts the inventory again on click rather than trusting mythicCount from when
                // the button was built.
                int liveCount = countMythicCtChangers();
                if (liveCount <= 0) return;
                // Same confirmation step as the random mode.
                RerollConfirm.ct(CtRerollHelper.ownCt(entity), confirmed -> {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(0, x, y, z));
                    startRollAnimation();
                    refreshRollButton();
                });
            }).m_252987_(this.f_97735_ + 50, this.f_97736_ + 55, 120, 20).m_253136_();
            btnRoll.f_93623_ = mythicCount > 0;
            this.m_142416_(btnRoll);
        }
        for (int i = 0; i < 3; i++) {
            boolean unlocked = cap.CTSaveSlots > i;
            int slot = i;
            // Save actions use ids 10 to 12 and Load actions use 20 to 22, one per slot. The
            // buttons sit at y 111 + i*25, four pixels above each row's label, and are inactive
            // while the slot is locked.
            Button btnSave = Button.m_253074_(Component.m_237113_("Save"), e ->
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(10 + slot, x, y, z))
            ).m_252987_(this.f_97735_ + 130, this.f_97736_ + 111 + i * 25, 36, 16).m_253136_();
            btnSave.f_93623_ = unlocked;
            this.m_142416_(btnSave);
            Button btnLoad = Button.m_253074_(Component.m_237113_("Load"), e ->
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CTChangerButtonMessage(20 + slot, x, y, z))
            ).m_252987_(this.f_97735_ + 170, this.f_97736_ + 111 + i * 25, 36, 16).m_253136_();
            btnLoad.f_93623_ = unlocked;
            this.m_142416_(btnLoad);
        }
    }

    // Remaining rolls for the current mode; a drop means the server consumed one.
    private int rollCount() {
        if ("mythic".equals(getMode())) return countMythicCtChangers();
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.RerollsCT).orElse(0);
    }

    /**
     * Returns the player's technique name with each § formatting pair stripped by the regex. If
     * that name is null or empty, or an exception is thrown, it returns whatever displayText
     * currently holds.
     */
    private String currentResult() {
        try {
            JujutsucraftModVariables.PlayerVariables jjc = this.entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Resolve the name from the player's own CT id, with the selected technique name as fallback.
            int ctId = (int) CtRerollHelper.ownCt(entity);
            String n = CtNames.slotDisplayName(ctId, jjc.PlayerSelectCurseTechniqueName);
            if (n != null && !n.isEmpty()) return n.replaceAll("\u00a7.", "");
            return displayText;
        } catch (Exception e) {
            return displayText;
        }
    }

    private void startRollAnimation() {
        isRolling = true;
        // Snapshot of the roll count before the server answers, so m_181908_ can detect the drop.
        rollStartCount = rollCount();
        rollTicksRemaining = ROLL_TOTAL_TICKS;
        rollCycleCounter = 0;
        // Random start index from 0 to size minus 1; Math.random stays below 1.0, so the cast
        // never reaches the list size.
        currentDisplayIndex = (int) (Math.random() * CT_NAMES.size());
        resultShowTicks = 0;
        displayText = CT_NAMES.get(currentDisplayIndex);
    }

    private void refreshRollButton() {
        // No roll button exists outside the random and mythic modes.
        if (btnRoll == null) return;
        String mode = getMode();
        if ("mythic".equals(mode)) {
            int c = countMythicCtChangers();
            btnRoll.m_93666_(Component.m_237113_(c > 0 ? "Roll Legendary (" + c + " left)" : "No Mythic CT Changer!"));
            btnRoll.f_93623_ = c > 0;
            return;
        }
        var cap = this.entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        int r = cap.RerollsCT;
        btnRoll.m_93666_(Component.m_237113_(r > 0 ? "Roll (" + r + " left)" : "No Rerolls!"));
        btnRoll.f_93623_ = r > 0;
    }

    private int countMythicCtChangers() {
        int total = 0;
        // Sums stack counts across every inventory slot; for example, stacks of 3 and 1 mythic
        // changers give 4.
        for (int i = 0; i < entity.m_150109_().m_6643_(); i++) {
            ItemStack st = entity.m_150109_().m_8020_(i);
            if (!st.m_41619_() && st.m_41720_() == JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()) {
                total += st.m_41613_();
            }
        }
        return total;
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Relabels and re-enables the roll button each tick, so server-side changes to rerolls or
        // items show without reopening the screen.
        refreshRollButton();
        if (isRolling) {
            rollCycleCounter++;
            // With ROLL_TOTAL_TICKS at 6, elapsed runs from 0 to 5, so speed stays 1 and the shown
            // name advances every tick.
            int elapsed = ROLL_TOTAL_TICKS - rollTicksRemaining;
            int speed;
            if (elapsed < 8) speed = 1;
            else if (elapsed < 15) speed = 2;
            else if (elapsed < 22) speed = 3;
            else if (elapsed < 27) speed = 5;
            else speed = 7;

            if (rollCycleCounter >= speed) {
                rollCycleCounter = 0;
                // Wraps back to index 0 after the last name.
                currentDisplayIndex = (currentDisplayIndex + 1) % CT_NAMES.size();
                displayText = CT_NAMES.get(currentDisplayIndex);
            }

            rollTicksRemaining--;
            // Finish when the animation runs out or when the roll count drops
            // (the server consumed a roll).
            if (rollTicksRemaining <= 0 || rollCount() < rollStartCount) {
                isRolling = false;
                // Set to 40 and decremented at the end of this same tick, so the result stays up
                // for 39 further ticks.
                resultShowTicks = 40;
                rolledResult = currentResult();
                displayText = rolledResult;
            }
        } else if (resultShowTicks > 0) {
            // Keeps re-reading the result while it is shown, so a technique id synced after the
            // animation ended still replaces the earlier text.
            rolledResult = currentResult();
            displayText = rolledResult;
        }

        if (resultShowTicks > 0) {
            resultShowTicks--;
        }
    }
}

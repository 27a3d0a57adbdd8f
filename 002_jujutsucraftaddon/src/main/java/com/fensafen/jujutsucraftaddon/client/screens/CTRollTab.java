/*
 * Runs the cursed-technique roll tab: a ROLL button that plays a spinning name wheel, plus save
 * and load buttons for up to three technique slots. Every button sends a numeric id with the
 * player's integer position to the server and also passes the same arguments to the local handler.
 * tick() advances the spin, reads the chosen technique from the base mod's player capability when
 * the spin ends, and re-lays out the buttons. drawCustom reads the same animation fields and both
 * players' capability data to paint the panels, wheel and slot list.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * Cursed Technique Roll tab - spin a wheel to roll a random CT,
 * and manage CT loadout slots.
 */
public class CTRollTab extends JJKTab {

    private static final Component TITLE = Component.m_237115_("jjku.ct_roll_tab.title");

    /**
     * Names shown on the wheel for the animation only; the result comes from the player's
     * capability, not from where the wheel stops. The 45 entries set the modulus for wheel
     * indices.
     */
    private static final String[] CT_NAMES = {
        "Sukuna","Gojo","Fushiguro","Itadori","Okkotsu","Geto","Nanami","Mahito",
        "Jogo","Dagon","Hanami","Choso","Inumaki","Kugisaki","Todo","Maki",
        "Kashimo","Hakari","Higuruma","Takaba","Angel","Tsukumo","Yorozu","Uraume",
        "Mei Mei","Miguel","Nishimiya","Ishigori","Kurourushi","Dhruv","Yaga",
        "Ogi","Mahoraga","Kusakabe","Junpei","Chojuro","Naoya","Jinichi",
        "Reggie Star","Hazenoki","Ranta Zenin","Crystal Curse","Smallpox Deity",
        "Module Yuji","Takakouro"
    };

    /**
     * Length of a spin, counted in calls to tick().
     */
    private static final int ROLL_DURATION = 40;
    private boolean rolling = false;
    private int rollTicks = 0;
    private float spinOffset = 0f;
    private float spinSpeed = 0f;
    /**
     * Null means no result has been read yet; the wheel shows a prompt and the result line is
     * hidden.
     */
    private String rolledResult = null;
    /**
     * Counts ticks since the result appeared and drives its colour pulse.
     */
    private int resultTicks = 0;

    private Button rollButton;
    private Button saveSlot1;
    private Button saveSlot2;
    private Button saveSlot3;
    private Button loadSlot1;
    private Button loadSlot2;
    private Button loadSlot3;

    /**
     * The scroll bounds match the inside of the window, so the content area is exactly one window.
     */
    public CTRollTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42545_.m_7968_(), TITLE, false);
        minX = 0;
        minY = 0;
        maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override
    public Component getSubtitle() { return Component.m_237115_("jjku.ct_roll_tab.subtitle"); }

    @Override
    public Component getStatusText() {
        // With no local player the status line is empty text.
        LocalPlayer p = getPlayer();
        if (p == null) return Component.m_237119_();
        var addonVars = getAddonVars(p);
        return Component.m_237113_("Rerolls: " + addonVars.RerollsCT);
    }

    @Override
    public Component getHintText() { return Component.m_237115_("jjku.ct_roll_tab.hint"); }

    /**
     * Buttons are created at 0,0; layoutButtons places them and sets their state.
     */
    @Override
    public void addWidgets() {
        // Roll button
        rollButton = Button.m_253074_(Component.m_237113_("ROLL"), b -> { startRoll(); })
            .m_252987_(0, 0, 80, 22).m_253136_();
        addRenderableWidget(rollButton);

        // CT Slot buttons
        saveSlot1 = slotBtn("Save 1", 30);
        saveSlot2 = slotBtn("Save 2", 31);
        saveSlot3 = slotBtn("Save 3", 32);
        loadSlot1 = slotBtn("Load 1", 40);
        loadSlot2 = slotBtn("Load 2", 41);
        loadSlot3 = slotBtn("Load 3", 42);
        addRenderableWidget(saveSlot1); addRenderableWidget(saveSlot2); addRenderableWidget(saveSlot3);
        addRenderableWidget(loadSlot1); addRenderableWidget(loadSlot2); addRenderableWidget(loadSlot3);

        layoutButtons();
    }

    /**
     * Builds a 44 by 16 button that sends its id to the server and runs
     * NewTabButtonMessage.handleButtonAction locally with the same id and position. A click with
     * no player does nothing.
     */
    private Button slotBtn(String label, int id) {
        return Button.m_253074_(Component.m_237113_(label), b -> {
            if (minecraft == null || minecraft.f_91074_ == null) return;
            LocalPlayer p = minecraft.f_91074_;
            // The player's position is reduced to whole-number coordinates before being sent.
            int px = Mth.m_14107_(p.m_20185_());
            int py = Mth.m_14107_(p.m_20186_());
            int pz = Mth.m_14107_(p.m_20189_());
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(id, px, py, pz));
            NewTabButtonMessage.handleButtonAction(p, id, px, py, pz);
        }).m_252987_(0, 0, 44, 16).m_253136_();
    }

    /**
     * Starts a spin and sends id 50; this returns early without a player or with no rerolls left,
     * so no message is sent in those cases.
     */
    private void startRoll() {
        if (minecraft == null || minecraft.f_91074_ == null) return;
        var addon = getAddonVars(minecraft.f_91074_);
        if (addon.RerollsCT <= 0) return;
        rolling = true;
        rollTicks = 0;
        spinSpeed = 14f;
        // A random start in [0, 45) keeps each spin from opening on the same name.
        spinOffset = (float) (Math.random() * CT_NAMES.length);
        rolledResult = null;
        resultTicks = 0;
        // Send roll packet
        LocalPlayer p = minecraft.f_91074_;
        int px = Mth.m_14107_(p.m_20185_());
        int py = Mth.m_14107_(p.m_20186_());
        int pz = Mth.m_14107_(p.m_20189_());
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(50, px, py, pz));
        NewTabButtonMessage.handleButtonAction(p, 50, px, py, pz);
    }

    @Override
    public void tick() {
        super.tick();
        if (rolling) {
            rollTicks++;
            // The speed falls from 14 along an ease-out curve; at rollTicks 20, progress is 0.5,
            // easeOutCubic gives 0.875, and the speed is 14 × 0.125 = 1.75.
            float progress = (float) rollTicks / ROLL_DURATION;
            spinSpeed = 14f * (1f - easeOutCubic(progress));
            // At the last tick the curve gives speed 0, so this floor of 0.05 keeps the wheel
            // moving.
            spinSpeed = Math.max(spinSpeed, 0.05f);
            spinOffset += spinSpeed;
            if (rollTicks >= ROLL_DURATION) {
                rolling = false;
                // Read the newly selected CT from JJK variables
                if (minecraft != null && minecraft.f_91074_ != null) {
                    // The result is read only once the spin ends, so the name matches whatever the
                    // capability holds at that tick.
                    var jjc = minecraft.f_91074_.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                    String name = jjc.PlayerSelectCurseTechniqueName;
                    // The regex removes each section sign and the character after it, and an empty
                    // name becomes "???". Without a player, rolledResult stays null.
                    rolledResult = (name != null && !name.isEmpty()) ? name.replaceAll("§.", "") : "???";
                }
                resultTicks = 0;
            }
        }
        if (rolledResult != null) resultTicks++;

        // Re-laying out every tick keeps button states in step with the rerolls, spin state and
        // unlocked slots.
        layoutButtons();
    }

    private void layoutButtons() {
        // Returns until addWidgets has created the buttons.
        if (rollButton == null) return;
        // gx, gy place the window centred in the reference size; ix, iy are the content origin and
        // must match getScreenX and getScreenY.
        int gx = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int ix = gx + 9;
        int iy = gy + 50 + JujutsuMenuScreen.getContentTopInset();
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // Roll button centered horizontally
        rollButton.m_264152_(ix + (w - 80) / 2, iy + 60);
        LocalPlayer p = getPlayer();
        // Starts false so the ROLL button stays off with no player; otherwise it is on only
        // between spins with rerolls left.
        rollButton.f_93623_ = false;
        if (p != null) {
            rollButton.f_93623_ = !rolling && getAddonVars(p).RerollsCT > 0;
        }

        // Save/load slot buttons at bottom
        if (p != null) {
            var addon = getAddonVars(p);
            for (int i = 0; i < 3; i++) {
                // Slot i is open when CTSaveSlots exceeds i; with CTSaveSlots 2, slots 1 and 2
                // open and slot 3 stays off.
                boolean unlocked = addon.CTSaveSlots > i;
                var saveBtn = (i == 0) ? saveSlot1 : (i == 1) ? saveSlot2 : saveSlot3;
                var loadBtn = (i == 0) ? loadSlot1 : (i == 1) ? loadSlot2 : loadSlot3;
                int ry = iy + 120 + i * 20;
                saveBtn.m_264152_(ix + w / 2, ry);
                // The load button sits 48 to the right of the 44-wide save button, leaving a
                // 4-pixel gap; rows are 20 apart.
                loadBtn.m_264152_(ix + w / 2 + 48, ry);
                saveBtn.f_93623_ = unlocked;
                loadBtn.f_93623_ = unlocked;
            }
        }
    }

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        if (minecraft == null || minecraft.f_91074_ == null) return;
        LocalPlayer p = minecraft.f_91074_;
        var addon = getAddonVars(p);
        var jjc = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // === CT Roll Section ===
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, 28, 0xC0121821, 0xFF334055, 0xFF8B5CF6);
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("CURSED TECHNIQUE ROLL"), 12, 6, 0xFFF4E6BC);
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("Rerolls: " + addon.RerollsCT), 12, 18, 0xFFEFEFEF);
        String current = jjc.PlayerSelectCurseTechniqueName;
        if (current == null || current.isEmpty()) current = "None";
        current = current.replaceAll("§.", "");
        // The text is right-aligned by subtracting its width and a 12-pixel margin from the
        // content width.
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("Current: " + current), w - minecraft.f_91062_.m_92895_("Current: " + current) - 12, 18, 0xFF9AD0FF);

        // === Wheel area ===
        int wheelX = 14, wheelY = 36, wheelW = w - 28, wheelH = 22;
        JujutsuMenuScreen.renderPanel(g, wheelX - 2, wheelY - 2, wheelW + 4, wheelH + 4, 0xE0080810, 0xFF2A2A4A, 0xFF6644CC);

        // Selector arrows
        g.m_280509_(wheelX - 5, wheelY + wheelH / 2 - 2, wheelX - 1, wheelY + wheelH / 2 + 2, 0xFFFFD700);
        g.m_280509_(wheelX + wheelW + 1, wheelY + wheelH / 2 - 2, wheelX + wheelW + 5, wheelY + wheelH / 2 + 2, 0xFFFFD700);

        // Draw spinning CT names, clipped to the wheel area
        int absX = getScreenX();
        int absY = getScreenY();
        JujutsuMenuScreen.menuScissor(g, wheelX + absX, wheelY + absY, wheelX + wheelW + absX, wheelY + wheelH + absY);
        if (rolling) {
            int total = CT_NAMES.length;
            // Splits the offset into the centre index and the fraction of a step; spinOffset 47.3
            // gives off 2.3, centre 2 and frac 0.3.
            float off = spinOffset % total;
            int center = (int) off % total;
            float frac = off - (int) off;

            // Five names are drawn 14 pixels apart and moved up by frac × 14 so they scroll
            // smoothly; the 22-pixel clip shows mostly the centre one. Only the centre name is
            // drawn in full white.
            for (int d = -2; d <= 2; d++) {
                // The double modulo keeps negative indices in range: centre 0 with d = -2 gives
                // 43.
                int idx = ((center + d) % total + total) % total;
                String name = CT_NAMES[idx];
                int tx = wheelX + wheelW / 2 - minecraft.f_91062_.m_92895_(name) / 2;
                int ty = (int)(wheelY + wheelH / 2 - 4 + d * 14 - frac * 14);
                int color = (d == 0) ? 0xFFFFFFFF : 0x88BBBBBB;
                g.m_280056_(minecraft.f_91062_, name, tx, ty, color, true);
            }
        } else if (rolledResult != null) {
            // The pulse ranges from 0.4 to 1.0 and blends the result colour between the two
            // endpoints.
            float pulse = (float) Math.sin(resultTicks * 0.15) * 0.3f + 0.7f;
            int col = lerpColor(0xFF8B5CF6, 0xFFFFD700, pulse);
            JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_(rolledResult),
                wheelX + wheelW / 2 - minecraft.f_91062_.m_92895_(rolledResult) / 2, wheelY + wheelH / 2 - 4, col);
        } else {
            JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("Press ROLL to spin!"),
                wheelX + wheelW / 2 - minecraft.f_91062_.m_92895_("Press ROLL to spin!") / 2, wheelY + wheelH / 2 - 4, 0xFF888899);
        }
        g.m_280618_();

        // Result display
        if (rolledResult != null && !rolling) {
            String resultText = "You rolled: " + rolledResult;
            JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_(resultText),
                w / 2 - minecraft.f_91062_.m_92895_(resultText) / 2, 86, 0xFFFFD700);
        }

        // === CT Save Slots ===
        g.m_280509_(8, 96, w - 8, 97, 0x44FFFFFF);
        JujutsuMenuScreen.renderPanel(g, 4, 100, w - 8, 65, 0x98111822, 0xFF334055, 0xFF79D4B1);
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("CT SAVE SLOTS"), 12, 104, 0xFFF4E6BC);

        // A locked slot shows "Locked" whatever name is stored; an empty name in an open slot
        // shows "None".
        for (int i = 0; i < 3; i++) {
            boolean unlocked = addon.CTSaveSlots > i;
            String sn = (i == 0) ? addon.CTSlot1Name : (i == 1) ? addon.CTSlot2Name : addon.CTSlot3Name;
            if (sn == null || sn.isEmpty()) sn = "None";
            int ry = 118 + i * 16;
            String label = unlocked ? "Slot " + (i + 1) + ": " + sn : "Slot " + (i + 1) + ": Locked";
            JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_(label), 12, ry, unlocked ? 0xFFEFEFEF : 0xFF666688);
        }
    }

    /**
     * Same x offset as ix in layoutButtons; if one changes and the other does not, the wheel clip
     * drifts away from the drawn content.
     */
    private int getScreenX() {
        return (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2 + 9;
    }
    private int getScreenY() {
        return (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2 + 50 + JujutsuMenuScreen.getContentTopInset();
    }

    /**
     * Maps 0 to 0 and 1 to 1 with a fast start, which makes the spin slow down over time.
     */
    private static float easeOutCubic(float t) { return 1f - (1f - t) * (1f - t) * (1f - t); }
    /**
     * Blends each 8-bit ARGB channel linearly, so t 0 gives c1 and t 1 gives c2. t is not clamped.
     */
    private static int lerpColor(int c1, int c2, float t) {
        int a = (int)(((c1>>24)&0xFF) + (((c2>>24)&0xFF) - ((c1>>24)&0xFF)) * t);
        int r = (int)(((c1>>16)&0xFF) + (((c2>>16)&0xFF) - ((c1>>16)&0xFF)) * t);
        int g2 = (int)(((c1>>8)&0xFF) + (((c2>>8)&0xFF) - ((c1>>8)&0xFF)) * t);
        int b = (int)((c1&0xFF) + ((c2&0xFF) - (c1&0xFF)) * t);
        return (a<<24)|(r<<16)|(g2<<8)|b;
    }

    private LocalPlayer getPlayer() { return minecraft != null ? minecraft.f_91074_ : null; }

    /**
     * Without the capability this returns a new default PlayerVariables on each call, so its
     * values come from that object's defaults.
     */
    private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(LocalPlayer p) {
        return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }
}

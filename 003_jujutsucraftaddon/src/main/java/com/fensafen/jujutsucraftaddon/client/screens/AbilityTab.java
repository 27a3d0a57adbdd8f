/*
 * Draws a read-only Build Overview tab for the local player as four titled cards stacked down a
 * scrollable area. drawContents clips to the inner window, shifts the pose to the tab corner and
 * passes the scroll offsets as ints to drawCustom. drawCustom reads the addon and base-mod player
 * capabilities, the client-cached revamp snapshot tag and the player's clan, then hands them to
 * one helper per card. Text goes out through drawLine or drawWrapped, both of which use the
 * screen's glow-string drawing. The tab adds no widgets and does nothing on click.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ReturnFightingStyle;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;

public class AbilityTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Build Overview");
    /**
     * Every colour has an FF alpha byte in 0xAARRGGBB form, so panels and text are fully opaque.
     */
    private static final int PANEL_FILL = 0xFF10141B;
    private static final int PANEL_LINE = 0xFF333333;
    private static final int HEADER_FILL = 0xFF191919;
    private static final int BODY_TEXT = 0xFFEFEFEF;
    private static final int DIM_TEXT = 0xFF8D97AD;
    private static final int TITLE_TEXT = 0xFFE8E9F1;

    public AbilityTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42584_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // A height of 352 fits the last card: it starts at 8+276=284, is 60 tall and ends at 344,
        // leaving an 8-pixel bottom margin.
        this.maxY = 352;
        this.scrollX = 0.0D;
        this.scrollY = 0.0D;
    }

    @Override
    public void drawContents(GuiGraphics guiGraphics, int i, int j) {
        // Sets a clip region over the inner window starting at i,j; the m_280618_ call at the end
        // closes it after the pose is restored.
        guiGraphics.m_280588_(i, j, i + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, j + JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT);
        guiGraphics.m_280168_().m_85836_();
        // Translating by i,j makes drawCustom's coordinates relative to the tab corner; the
        // m_85836_ before and the m_85849_ after bracket that change.
        guiGraphics.m_280168_().m_252880_((float)i, (float)j, 0.0F);
        // The scroll offsets are doubles; Mth.m_14107_ turns them into the int origin that
        // drawCustom takes.
        this.drawCustom(guiGraphics, Mth.m_14107_(this.scrollX), Mth.m_14107_(this.scrollY));
        guiGraphics.m_280168_().m_85849_();
        guiGraphics.m_280618_();
    }

    /**
     * The tab is display-only, so there are no widgets to add.
     */
    @Override
    public void addWidgets() {
    }

    @Override
    protected void drawCustom(GuiGraphics guiGraphics, int originX, int originY) {
        // Nothing is drawn while there is no local player, because every card reads that player's
        // data.
        if (this.minecraft.f_91074_ == null) {
            return;
        }

        LocalPlayer player = this.minecraft.f_91074_;
        // If a capability is absent, a freshly constructed PlayerVariables takes its place, so the
        // cards read its values instead of failing.
        JujutsucraftaddonModVariables.PlayerVariables addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // String values read from this tag pass through safeText, so blank entries show fallback
        // text.
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        String clan = ClanSystemManager.getCurrentClan(player);
        int sectionX = originX + 8;
        int sectionY = originY + 8;
        // Cards span the inner width minus 8 pixels on each side, but are never narrower than 140;
        // e.g. an inner width of 300 gives 284.
        int sectionWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);

        // Card tops sit 0, 90, 190 and 276 below sectionY; each is the previous top plus its
        // height plus 8 (0+82+8, 90+92+8, 190+78+8), so changing a height means shifting every
        // later offset.
        this.drawCard(guiGraphics, sectionX, sectionY, sectionWidth, 82, "Identity", 0xFF56EBC7);
        this.drawIdentity(guiGraphics, addon, snap, clan, sectionX, sectionY, sectionWidth);

        this.drawCard(guiGraphics, sectionX, sectionY + 90, sectionWidth, 92, "Combat Snapshot", 0xFFCBB2FF);
        this.drawCombat(guiGraphics, snap, sectionX, sectionY + 90, sectionWidth);

        this.drawCard(guiGraphics, sectionX, sectionY + 190, sectionWidth, 78, "Progress and Resources", 0xFF00AA00);
        this.drawProgress(guiGraphics, addon, jjc, snap, player, sectionX, sectionY + 190, sectionWidth);

        this.drawCard(guiGraphics, sectionX, sectionY + 276, sectionWidth, 60, "Next Steps", 0xFF400040);
        this.drawNextSteps(guiGraphics, snap, sectionX, sectionY + 276, sectionWidth);
    }

    /**
     * Six lines at an 11-pixel pitch start 18 below the card top; the last lands at y+73, inside
     * the 82-pixel card.
     */
    private void drawIdentity(GuiGraphics guiGraphics, JujutsucraftaddonModVariables.PlayerVariables addon, CompoundTag snap, String clan, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        this.drawLine(guiGraphics, textX, textY, "Clan: " + ClanSystemManager.getDisplayName(clan) + " [" + ClanSystemManager.getRarityLabel(clan) + "]", BODY_TEXT);
        textY += 11;
        // Prefers the snapshot's traitName and falls back to the capability's Trait as it stands.
        this.drawLine(guiGraphics, textX, textY, "Trait: " + safeText(snap.m_128461_("traitName"), addon.Trait), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Build Trait: " + safeText(snap.m_128461_("specName"), "Neutral"), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Profession: " + safeText(addon.Profession, "No Profession"), BODY_TEXT);
        textY += 11;
        // The fighting style is computed live by ReturnFightingStyle.execute, not read from the
        // snapshot.
        this.drawLine(guiGraphics, textX, textY, "Style: " + safeText(ReturnFightingStyle.execute(this.minecraft.f_91074_), "None"), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Subrace: " + safeText(addon.Subrace, "Human") + " | Team: " + safeText(addon.Team, "Solo"), DIM_TEXT);
    }

    private void drawCombat(GuiGraphics guiGraphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        // These counters are integer reads from snap; Consistency is printed with a percent sign
        // exactly as stored.
        this.drawLine(guiGraphics, textX, textY, "Black Flash Lv. " + snap.m_128451_("bfLevel") + " | Chance " + snap.m_128451_("bfChanceValue") + " | Consistency " + snap.m_128451_("bfConsistency") + "%", BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Domain Lv. " + snap.m_128451_("domainLevel") + " | Shield " + safeText(snap.m_128461_("shieldModeLabel"), "Disabled"), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Contract: " + (snap.m_128471_("opAccepted") ? "Active" : "Idle") + " | Speed Preset " + safeText(snap.m_128461_("utilitySpeedLabel"), "100%"), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, safeText(snap.m_128461_("bfHint"), "Time your hits near full charge to stabilize Black Flash."), DIM_TEXT);
        // Wrapping to width - 20 keeps the same 10-pixel inset on the right as the text has on the
        // left.
        textY = this.drawWrapped(guiGraphics, safeText(snap.m_128461_("opsHint"), "If you want coins, traits and domain exp together, move into World Contracts next."), textX, textY + 11, width - 20, DIM_TEXT);
    }

    private void drawProgress(GuiGraphics guiGraphics, JujutsucraftaddonModVariables.PlayerVariables addon, JujutsucraftModVariables.PlayerVariables jjc, CompoundTag snap, LocalPlayer player, int x, int y, int width) {
        // Power Buff is the effect's amplifier plus one (amplifier 0 shows 1), or 0 when the
        // player lacks MobEffects.f_19600_.
        int childPower = player.m_21023_(MobEffects.f_19600_) ? player.m_21124_(MobEffects.f_19600_).m_19564_() + 1 : 0;
        int textX = x + 10;
        int textY = y + 18;
        this.drawLine(guiGraphics, textX, textY, "Cursed Level " + addon.CursedLevel + " | Fame " + jjc.PlayerFame + " | Coins " + snap.m_128451_("coins"), BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "RCT EXP " + addon.RCTCount + " | CT Mastery " + jjc.PlayerTechniqueUsedNumber + " | Shrine Mastery " + addon.TechniqueMastery, BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "Legacy BF Mastery " + addon.blackflashmastery + " | Power Buff " + childPower, BODY_TEXT);
        textY = this.drawWrapped(guiGraphics, "Permanent stat growth, spirit training and rebirth live in the next tab. This page is your live readout before committing to rerolls or build changes.", textX, textY + 11, width - 20, DIM_TEXT);
    }

    private void drawNextSteps(GuiGraphics guiGraphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        this.drawLine(guiGraphics, textX, textY, "1. Check Progression for permanent HP, CE and Speed growth.", BODY_TEXT);
        textY += 11;
        this.drawLine(guiGraphics, textX, textY, "2. Use Combat Systems when you are ready to lock vows, traits and domain stance.", BODY_TEXT);
        // The third step depends on the same opAccepted flag that the combat card shows as Active
        // or Idle.
        this.drawWrapped(guiGraphics, snap.m_128471_("opAccepted") ? "3. Your current contract is active. Finish it before rerolling clan, trait or utility presets." : "3. If your build is stable, open World Contracts for coins and progression loops.", textX, textY + 11, width - 20, DIM_TEXT);
    }

    /**
     * Paints in layers: background, outline, a 12-pixel header band, then a 3-pixel accent stripe
     * on the left edge, drawn last so it covers the header's left end; the title sits 3 pixels
     * into the header.
     */
    private void drawCard(GuiGraphics guiGraphics, int x, int y, int width, int height, String title, int accent) {
        guiGraphics.m_280509_(x, y, x + width, y + height, PANEL_FILL);
        guiGraphics.m_280637_(x, y, width, height, PANEL_LINE);
        guiGraphics.m_280509_(x, y, x + width, y + 12, HEADER_FILL);
        guiGraphics.m_280509_(x, y, x + 3, y + height, accent);
        this.drawLine(guiGraphics, x + 8, y + 3, title, TITLE_TEXT);
    }

    /**
     * Draws one line with no wrapping; callers use drawWrapped for text that may exceed the card
     * width.
     */
    private void drawLine(GuiGraphics guiGraphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    /**
     * Splits text into lines no wider than width with m_92923_, draws them 10 pixels apart and
     * returns the y just below the last one, e.g. three lines starting at 100 return 130.
     */
    private int drawWrapped(GuiGraphics guiGraphics, String text, int x, int y, int width, int color) {
        int drawY = y;
        List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
        for (FormattedCharSequence line : lines) {
            JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, line, x, drawY, color);
            drawY += 10;
        }
        return drawY;
    }

    /**
     * A null or whitespace-only value gives the fallback; any other value is returned unchanged.
     */
    private static String safeText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Clicks have no effect on this tab.
     */
    @Override
    public void mouseClicked(double x, double y, int button) {
    }
}

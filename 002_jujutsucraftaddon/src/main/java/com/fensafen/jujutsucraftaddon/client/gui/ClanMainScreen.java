/*
 * Draws the client-side clan panel: a create form when ClanClientCache has no current clan,
 * otherwise four tabs (overview, members, settings, ranks). Widgets are built in m_232761_ from
 * the cached clan, the selected tab and the scroll state. m_88315_ redraws text every frame from
 * the same cache, so the tab's render method must use the same row layout as the widget code.
 * Member actions, settings saves and rank additions go to the server as packets, while rule edits
 * change only the cached clan until Save is pressed. After a kick, promote or demote, the tick
 * countdown rebuilds the buttons a few ticks later.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;
import com.fensafen.jujutsucraftaddon.network.ClanClientCache;
import com.fensafen.jujutsucraftaddon.network.ClanRankUpdatePacket;
import com.fensafen.jujutsucraftaddon.network.ClanSettingsPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main Clan GUI.
 * Tabs: overview, members, settings (tag, color, friendly fire, rules) and ranks.
 */
public class ClanMainScreen extends Screen {

    /**
     * ARGB colours used by the render methods; the top byte is alpha.
     */
    private static final int BG = 0xE0101525;
    private static final int BORDER = 0x80334466;
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GOLD = 0xFFFFD700;
    private static final int TEXT_GRAY = 0xFFAABBCC;
    private static final int TEXT_HINT = 0xFF778899;

    /**
     * Formats the clan's creation time, given as epoch milliseconds, as day.month.year on the
     * overview tab.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Selected tab: 0 overview, 1 members, 2 settings, 3 ranks, matching tabNames and the render
     * switch; it survives rebuilds and is only changed by the tab buttons.
     */
    private int tab = 0;

    // Panel bounds (adaptive sizing)
    private int panelX, panelY, panelW, panelH;

    // Widgets for current tab
    private EditBox createNameField, createTagField;
    /**
     * Settings widgets are recreated on every rebuild; renderSettings reads the colour fields for
     * its preview and Save reads all of them, so they must exist before either uses them.
     */
    private EditBox settingsTagField, newRuleField;
    private EditBox settingsColorR, settingsColorG, settingsColorB;
    /**
     * Unsaved friendly-fire choice shown on the FF button; it reaches the server only through
     * Save.
     */
    private boolean settingsFF = false;
    /**
     * Index of the first rule shown on the settings tab, shared by m_232761_, renderSettings and
     * the scroll handler and kept between 0 and ruleCount - 1; switching tabs does not reset it.
     */
    private int settingsRulesScroll = 0;
    /**
     * True only while rebuildKeepingSettings runs, telling the settings branch to copy the old
     * field text instead of reloading it from the clan.
     */
    private boolean keepSettingsEdits = false;
    private EditBox inviteNameField;
    private EditBox newRankNameField;
    /**
     * Number of members skipped at the top of the members list; reset on init and on every tab
     * switch.
     */
    private int scrollOffset = 0;
    /**
     * Set to 6 by the member action buttons so the widgets are rebuilt from the cache after the
     * server has had a few ticks to answer.
     */
    private int rebuildDelayTicks = -1; // >=0 = delay, -1 = not scheduled

    public ClanMainScreen() {
        super(Component.m_237113_("Clan"));
    }

    @Override
    public void m_86600_() {
        // Trace for a value of 6: six ticks count it down to 0, and the seventh tick sets it back
        // to -1 and rebuilds, so one click causes exactly one rebuild.
        super.m_86600_();
        // Count down rebuild delay
        if (rebuildDelayTicks > 0) {
            // Values below zero fall through both branches, so nothing happens while no rebuild is
            // scheduled.
            rebuildDelayTicks--;
        } else if (rebuildDelayTicks == 0) {
            rebuildDelayTicks = -1;
            m_232761_(); // delay elapsed, rebuild widgets now
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Adaptive panel sizing
        panelW = Math.min(320, this.f_96543_ - 20);
        // The panel is capped at 320x240 and otherwise keeps a 10 px margin on each side: a screen
        // 200 wide gives panelW 180 and panelX 10, and one 427 wide gives panelW 320 and panelX
        // 53.
        panelH = Math.min(240, this.f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;
        // Resetting here means a resize or reopen starts the member list at the top, because its
        // rows and buttons move with the new panel position.
        scrollOffset = 0;

        // Panel bounds must be set before this call, because every widget position is computed
        // from panelX, panelY, panelW and panelH.
        m_232761_();
    }

    /**
     * Builds the widgets for the current state, reading the clan fresh from ClanClientCache each
     * time; the render methods draw the labels and rows these widgets sit on.
     */
    protected void m_232761_() {
        this.m_169413_();
        ClanData clan = ClanClientCache.getCurrentClan();

        // With no cached clan only the create form is built, and the tab field keeps whatever
        // value it had.
        if (clan == null) {
            // Create clan form
            createNameField = new EditBox(this.f_96547_, panelX + 10, panelY + 50,
                    panelW - 20, 18, Component.m_237113_("Clan Name"));
            // Name is limited to 24 characters and the tag to 5, matching the hint text in
            // renderNoClan.
            createNameField.m_94199_(24);
            createNameField.m_257771_(Component.m_237113_("Clan Name..."));
            this.m_142416_(createNameField);

            createTagField = new EditBox(this.f_96547_, panelX + 10, panelY + 80,
                    80, 18, Component.m_237113_("Tag"));
            createTagField.m_94199_(5);
            createTagField.m_257771_(Component.m_237113_("TAG"));
            this.m_142416_(createTagField);

            this.m_142416_(Button.m_253074_(Component.m_237113_("Create Clan"), btn -> {
                String name = createNameField.m_94155_().trim();
                String tag = createTagField.m_94155_().trim();
                // An empty name sends nothing and leaves the screen open, while an empty tag is
                // sent as an empty string.
                if (!name.isEmpty()) {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 0, name, tag));
                    // The close is queued with execute rather than run inside the click callback,
                    // so it happens after the button handler returns.
                    Minecraft.m_91087_().execute(() -> ClanMainScreen.this.m_7379_()); // Close GUI after creation
                }
            }).m_252987_(panelX + 100, panelY + 80, 100, 18).m_253136_());

        } else {
            // Tab bar - 4 tabs, always visible
            int tabW = panelW / 4;
            // Each tab is panelW / 4 wide, for example 80 px at full size, and sits 22 px above
            // the panel, outside its background.
            String[] tabNames = {"Overview", "Members", "Settings", "Ranks"};
            for (int i = 0; i < 4; i++) {
                final int idx = i;
                this.m_142416_(Button.m_253074_(Component.m_237113_(tabNames[i]), btn -> {
                    tab = idx;
                    scrollOffset = 0;
                    // Rebuilding right away swaps in the new tab's widgets, and scrollOffset is
                    // reset first so the members list starts at the top.
                    m_232761_();
                }).m_252987_(panelX + i * tabW, panelY - 22, tabW, 20).m_253136_());
            }

            // Tab-specific widgets
            if (tab == 1) {
                // Members tab - promote/demote buttons (owner only) + invite + kick
                UUID myId = Minecraft.m_91087_().f_91074_ != null ?
                        Minecraft.m_91087_().f_91074_.m_20148_() : null;
                // myId is null when there is no local player; then every permission check is false
                // and no action buttons appear.
                boolean amOwner = myId != null && clan.isOwner(myId);
                boolean canKick = myId != null && clan.hasPermission(myId, ClanPermission.KICK);

                // Per-member action buttons
                int btnY = panelY + 26;
                int memberIdx = 0;
                // This loop must walk the same map in the same way as renderMembers: same order,
                // same scrollOffset skip, 14 px rows and the same panelH - 52 cut-off. Otherwise
                // the buttons would no longer sit on the rows they act on.
                for (ClanMember m : clan.getMembers().values()) {
                    // Example with panelH 240: rows start at panelY + 26 and stop once y + 14
                    // passes panelY + 188, so at most 11 rows fit after the skipped members.
                    if (memberIdx < scrollOffset) { memberIdx++; continue; }
                    if (btnY + 14 > panelY + panelH - 52) break;
                    boolean isMe = myId != null && myId.equals(m.getPlayerId());
                    boolean targetIsOwner = clan.isOwner(m.getPlayerId());
                    boolean targetIsLeader = "leader".equals(m.getRankId());
                    String targetUuid = m.getPlayerId().toString();
                    // Buttons are placed right to left from this x, each one moving it left by its
                    // width plus a 2 px gap.
                    int buttonX = panelX + panelW - 12;

                    // Kick button - only show if player CAN kick this specific member
                    if (!isMe && !targetIsOwner && canKick) {
                        // Strict permission check: verify kicker has higher rank than target
                        ClanMember myMember = myId != null ? clan.getMember(myId) : null;
                        ClanRank myRank = myMember != null ? clan.getRank(myMember.getRankId()) : null;
                        ClanRank targetRank = clan.getRank(m.getRankId());
                        // Lower priority means higher authority, and equal priorities block the
                        // kick: with my priority 1 and the target's 2 the X appears, with 2 and 2
                        // it does not.
                        boolean canKickThis = myRank != null && targetRank != null &&
                                myRank.getPriority() < targetRank.getPriority(); // lower = higher

                        if (canKickThis) {
                            buttonX -= 28;
                            this.m_142416_(Button.m_253074_(Component.m_237113_("\u00A7cX"), btn -> {
                                // The target is sent as its UUID string, captured per row, so the
                                // button acts on the row it was built for even after scrolling.
                                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 4, targetUuid, ""));
                                // The list is not changed locally; the delayed rebuild redraws the
                                // buttons from whatever the cache holds by then.
                                rebuildDelayTicks = 6;
                            }).m_252987_(buttonX, btnY - 1, 26, 14).m_253136_());
                        }
                    }

                    // Promote button (owner only, non-owner, non-leader)
                    if (amOwner && !isMe && !targetIsOwner && !targetIsLeader) {
                        buttonX -= 18;
                        this.m_142416_(Button.m_253074_(Component.m_237113_("\u2191"), btn -> {
                            // Promote and demote cannot both show for one member, since promote
                            // requires a non-leader target and demote a leader target.
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 7, targetUuid, "leader"));
                            rebuildDelayTicks = 6;
                        }).m_252987_(buttonX, btnY - 1, 16, 14).m_253136_());
                    }

                    // Demote button (owner only, target is leader)
                    if (amOwner && !isMe && targetIsLeader) {
                        buttonX -= 18;
                        this.m_142416_(Button.m_253074_(Component.m_237113_("\u2193"), btn -> {
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 7, targetUuid, "member"));
                            rebuildDelayTicks = 6;
                        }).m_252987_(buttonX, btnY - 1, 16, 14).m_253136_());
                    }

                    btnY += 14;
                    memberIdx++;
                }

                // Invite widgets
                boolean canInvite = myId != null && clan.hasPermission(myId, ClanPermission.INVITE);
                // Invite widgets sit 30 px above the panel bottom, below the legend line
                // renderMembers draws at panelH - 52.
                if (canInvite) {
                    inviteNameField = new EditBox(this.f_96547_, panelX + 10,
                            panelY + panelH - 30, panelW - 120, 18, Component.m_237113_("Invite"));
                    inviteNameField.m_94199_(16);
                    inviteNameField.m_257771_(Component.m_237113_("Player name..."));
                    this.m_142416_(inviteNameField);

                    this.m_142416_(Button.m_253074_(Component.m_237113_("Invite"), btn -> {
                        String name = inviteNameField.m_94155_().trim();
                        if (!name.isEmpty()) {
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 1, name, ""));
                            // The field is cleared only after a non-blank name is sent.
                            inviteNameField.m_94144_("");
                        }
                    }).m_252987_(panelX + panelW - 105, panelY + panelH - 30, 95, 18).m_253136_());
                }

            } else if (tab == 2) {
                // Settings tab - full editor
                UUID myId = Minecraft.m_91087_().f_91074_ != null ?
                        Minecraft.m_91087_().f_91074_.m_20148_() : null;
                // Viewers without EDIT_SETTINGS still get the tag and colour fields filled with
                // the clan values; canEdit is passed to each field and also gates the FF, rule and
                // Save buttons.
                boolean canEdit = myId != null && clan.hasPermission(myId, ClanPermission.EDIT_SETTINGS);
                // Requires an existing tag field, so the first build after opening always reads
                // from the clan even if the flag is set.
                boolean keep = keepSettingsEdits && settingsTagField != null;
                String tagText = keep ? settingsTagField.m_94155_() : clan.getClanTag();
                String rText = keep ? settingsColorR.m_94155_() : String.valueOf(clan.getClanColorR());
                String gText = keep ? settingsColorG.m_94155_() : String.valueOf(clan.getClanColorG());
                String bText = keep ? settingsColorB.m_94155_() : String.valueOf(clan.getClanColorB());

                // Tag edit
                settingsTagField = new EditBox(this.f_96547_, panelX + 80, panelY + 30,
                        80, 16, Component.m_237113_("Tag"));
                settingsTagField.m_94199_(5);
                // The tag field, the colour fields and settingsFF are reloaded from the clan on
                // a rebuild. When adding, removing or scrolling rules rebuilds the screen, the
                // unsaved tag, colour and friendly-fire values are kept instead.
                settingsTagField.m_94144_(tagText);
                settingsTagField.m_94186_(canEdit);
                this.m_142416_(settingsTagField);

                // RGB color fields
                settingsColorR = new EditBox(this.f_96547_, panelX + 80, panelY + 52,
                        40, 16, Component.m_237113_("R"));
                settingsColorR.m_94199_(3);
                settingsColorR.m_94144_(rText);
                settingsColorR.m_94186_(canEdit);
                this.m_142416_(settingsColorR);

                settingsColorG = new EditBox(this.f_96547_, panelX + 130, panelY + 52,
                        40, 16, Component.m_237113_("G"));
                settingsColorG.m_94199_(3);
                settingsColorG.m_94144_(gText);
                settingsColorG.m_94186_(canEdit);
                this.m_142416_(settingsColorG);

                settingsColorB = new EditBox(this.f_96547_, panelX + 180, panelY + 52,
                        40, 16, Component.m_237113_("B"));
                settingsColorB.m_94199_(3);
                settingsColorB.m_94144_(bText);
                settingsColorB.m_94186_(canEdit);
                this.m_142416_(settingsColorB);

                // Friendly Fire toggle
                if (!keep) settingsFF = clan.isFriendlyFire();
                if (canEdit) {
                    this.m_142416_(Button.m_253074_(Component.m_237113_("FF: " + (settingsFF ? "ON" : "OFF")), btn -> {
                        settingsFF = !settingsFF;
                        // Only the button label is updated, with no rebuild, so the other fields
                        // keep their text.
                        btn.m_93666_(Component.m_237113_("FF: " + (settingsFF ? "ON" : "OFF")));
                    }).m_252987_(panelX + 80, panelY + 74, 80, 16).m_253136_());
                }

                // Rules display + add rule
                List<String> rulesList = clan.getRules();
                int rulesY = panelY + 98;
                int ri = settingsRulesScroll;
                // Each rule row is 14 px. With panelH 240 this loop places six X buttons starting
                // 2 px above the text rows renderSettings draws from panelY + 100, so the loops
                // stay row-aligned.
                while (ri < rulesList.size() && rulesY + 2 + 14 <= panelY + panelH - 55) {
                    final int ruleIndex = ri;
                    final int btnY = rulesY;
                    if (canEdit) {
                        this.m_142416_(Button.m_253074_(Component.m_237113_("X"), btn -> {
                            // The rule is removed from the cached clan only; the server sees the
                            // change when Save sends clan.getRules().
                            clan.removeRule(ruleIndex);
                            // Clamp scroll to valid range after removal
                            settingsRulesScroll = Math.max(0, Math.min(settingsRulesScroll, clan.getRuleCount() - 1));
                            rebuildKeepingSettings();
                        }).m_252987_(panelX + panelW - 30, btnY, 18, 12).m_253136_());
                    }
                    rulesY += 14;
                    ri++;
                }

                // The add form disappears once ten rules exist, matching the "/10" shown by
                // renderSettings.
                if (canEdit && rulesList.size() < 10) {
                    int addY = panelY + panelH - 48;
                    newRuleField = new EditBox(this.f_96547_, panelX + 10, addY,
                            panelW - 100, 16, Component.m_237113_("Rule"));
                    newRuleField.m_94199_(100);
                    newRuleField.m_257771_(Component.m_237113_("New rule..."));
                    this.m_142416_(newRuleField);

                    this.m_142416_(Button.m_253074_(Component.m_237113_("+ Add Rule"), btn -> {
                        String ruleText = newRuleField.m_94155_().trim();
                        if (!ruleText.isEmpty()) {
                            // Like removal, adding is local until Save; the rebuild keeps unsaved
                            // tag, colour and FF edits.
                            clan.addRule(ruleText);
                            newRuleField.m_94144_("");
                            rebuildKeepingSettings();
                        }
                    }).m_252987_(panelX + panelW - 85, addY, 75, 16).m_253136_());
                }

                // Save button
                if (canEdit) {
                    this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), btn -> {
                        // Text that is not a number falls back to the defaults below, so "abc" in
                        // R sends 255.
                        int r = safeParseInt(settingsColorR.m_94155_(), 255);
                        int g = safeParseInt(settingsColorG.m_94155_(), 215);
                        int b = safeParseInt(settingsColorB.m_94155_(), 0);
                        // The tag comes from the field, the rules and banner index from the cached
                        // clan, and the last five values are sent as the fixed constants shown.
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanSettingsPacket(
                                settingsTagField.m_94155_(), clan.getRules(),
                                r, g, b, clan.getBannerIndex(), settingsFF, false, 0, 0, 0, 0));
                    }).m_252987_(panelX + panelW - 70, panelY + panelH - 28, 60, 18).m_253136_());
                }

            } else if (tab == 3) {
                // Rank Editor tab
                UUID myId = Minecraft.m_91087_().f_91074_ != null ?
                        Minecraft.m_91087_().f_91074_.m_20148_() : null;
                boolean canEditRanks = myId != null && clan.hasPermission(myId, ClanPermission.EDIT_RANKS);

                // Without EDIT_RANKS the ranks tab has no widgets besides the tab bar, and
                // renderRanks only lists the ranks.
                if (canEditRanks) {
                    // Add rank form
                    newRankNameField = new EditBox(this.f_96547_, panelX + 10,
                            panelY + panelH - 30, panelW - 120, 18, Component.m_237113_("New Rank"));
                    newRankNameField.m_94199_(16);
                    newRankNameField.m_257771_(Component.m_237113_("New rank name..."));
                    this.m_142416_(newRankNameField);

                    this.m_142416_(Button.m_253074_(Component.m_237113_("Add Rank"), btn -> {
                        String name = newRankNameField.m_94155_().trim();
                        if (!name.isEmpty()) {
                            // No local rank is created; the new rank appears only when the cache's
                            // rank definitions change, since renderRanks reads them each frame.
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanRankUpdatePacket(
                                    (byte) 0, "", name, 0));
                            newRankNameField.m_94144_("");
                        }
                    }).m_252987_(panelX + panelW - 105, panelY + panelH - 30, 95, 18).m_253136_());
                }
            }

            // Bottom buttons (Disband/Leave) always visible in overview
            UUID myId = Minecraft.m_91087_().f_91074_ != null ?
                    Minecraft.m_91087_().f_91074_.m_20148_() : null;
            boolean isOwner = myId != null && clan.isOwner(myId);

            // Disband or Leave is built only on the overview tab, even though myId and isOwner are
            // computed for every tab.
            if (tab == 0) {
                if (isOwner) {
                    // The owner gets Disband in red and everyone else gets Leave; both close the
                    // screen the same way as clan creation.
                    this.m_142416_(Button.m_253074_(
                            Component.m_237113_("Disband").m_130938_(s -> s.m_178520_(0xFF4444)),
                            btn -> {
                                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 6, "", ""));
                                // Close GUI after disband
                                Minecraft.m_91087_().execute(() -> ClanMainScreen.this.m_7379_());
                            }
                    ).m_252987_(panelX + panelW - 75, panelY + panelH - 25, 65, 18).m_253136_());
                } else {
                    this.m_142416_(Button.m_253074_(Component.m_237113_("Leave"), btn -> {
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket((byte) 5, "", ""));
                        // Close GUI after leaving
                        Minecraft.m_91087_().execute(() -> ClanMainScreen.this.m_7379_());
                    }).m_252987_(panelX + panelW - 65, panelY + panelH - 25, 55, 18).m_253136_());
                }
            } // end tab == 0
        } // end else (in clan)
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // The clan is read again each frame, so drawn text follows cache updates while widgets
        // change only on a rebuild.
        ClanData clan = ClanClientCache.getCurrentClan();

        // Draw main panel background
        g.m_280509_(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, BORDER);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, BG);

        if (clan == null) {
            renderNoClan(g);
        } else {
            // There is no default case, so a tab value outside 0 to 3 draws only the panel and
            // widgets.
            switch (tab) {
                case 0 -> renderOverview(g, clan);
                case 1 -> renderMembers(g, clan);
                case 2 -> renderSettings(g, clan);
                case 3 -> renderRanks(g, clan);
            }
        }

        // Render all widgets
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderNoClan(GuiGraphics g) {
        // The title is centred on the panel; the other lines start 10 px in, next to the create
        // widgets placed at panelY + 50 and + 80.
        g.m_280137_(f_96547_, "You are not in a Clan", panelX + panelW / 2, panelY + 15, TEXT_GOLD);

        g.m_280056_(f_96547_, "Create a new Clan:", panelX + 10, panelY + 38, TEXT_GRAY, false);

        // Description area - only shown when not in a clan
        g.m_280056_(f_96547_, "Enter a name (max 24 chars) and", panelX + 10, panelY + 108, TEXT_HINT, false);
        g.m_280056_(f_96547_, "a short tag (max 5 chars) shown", panelX + 10, panelY + 118, TEXT_HINT, false);
        g.m_280056_(f_96547_, "before your name in chat.", panelX + 10, panelY + 128, TEXT_HINT, false);
        g.m_280056_(f_96547_, "Received an invite? Check your chat", panelX + 10, panelY + 148, TEXT_HINT, false);
        g.m_280056_(f_96547_, "for clickable [ACCEPT] / [DECLINE]", panelX + 10, panelY + 158, TEXT_HINT, false);
        g.m_280056_(f_96547_, "buttons, or use /clan accept <id>.", panelX + 10, panelY + 168, TEXT_HINT, false);
    }

    /**
     * A running y cursor places each block under the previous one, so a longer rules section
     * pushes the territory lines down.
     */
    private void renderOverview(GuiGraphics g, ClanData clan) {
        int y = panelY + 10;
        int cx = panelX + panelW / 2;

        // Clan name + tag
        String header = clan.getClanName();
        if (!clan.getClanTag().isEmpty()) {
            // A tag is added as a "[TAG] " prefix only when not empty.
            header = "[" + clan.getClanTag() + "] " + header;
        }
        // OR-ing a full alpha byte into the clan colour makes the header opaque whatever the top
        // byte of the stored colour is.
        g.m_280137_(f_96547_, header, cx, y, 0xFF000000 | clan.getClanColorRGB());
        y += 14;

        // Hint text below header
        g.m_280137_(f_96547_, "Your clan at a glance", cx, y, TEXT_HINT);
        y += 12;

        g.m_280509_(panelX + 10, y, panelX + panelW - 10, y + 1, BORDER);
        y += 8;

        // Stats
        g.m_280056_(f_96547_, "Members: " + clan.getMemberCount(), panelX + 15, y, TEXT_GRAY, false);
        y += 12;
        g.m_280056_(f_96547_, "Created: " + DATE_FMT.format(new Date(clan.getCreatedAt())),
                panelX + 15, y, TEXT_GRAY, false);
        y += 12;
        // The section-sign codes colour the value green for ON and red for OFF inside a white
        // line.
        String ffLabel = clan.isFriendlyFire() ? "\u00a7aON" : "\u00a7cOFF";
        g.m_280056_(f_96547_, "Friendly Fire: " + ffLabel, panelX + 15, y, TEXT_WHITE, false);
        g.m_280056_(f_96547_, "(can members hit each other?)", panelX + 160, y, TEXT_HINT, false);
        y += 16;

        // Rules
        List<String> rulesList = clan.getRules();
        if (!rulesList.isEmpty()) {
            g.m_280056_(f_96547_, "\u00a7eRules (" + rulesList.size() + "):", panelX + 15, y, TEXT_WHITE, false);
            y += 12;
            for (int ri = 0; ri < rulesList.size(); ri++) {
                // The check runs before each rule, not before each wrapped line. With five rules
                // and room for three, the fourth gets "... +2 more", counting itself and the rest.
                if (y + 10 > panelY + panelH - 30) {
                    g.m_280056_(f_96547_, "... +" + (rulesList.size() - ri) + " more",
                            panelX + 20, y, TEXT_GRAY, false);
                    break;
                }
                String ruleText = (ri + 1) + ". " + rulesList.get(ri);
                // Word wrap
                List<String> wrapped = wrapText(ruleText, panelW - 35);
                for (String line : wrapped) {
                    g.m_280056_(f_96547_, line, panelX + 20, y, TEXT_GRAY, false);
                    y += 10;
                }
            }
            y += 6;
        } else {
            g.m_280056_(f_96547_, "No rules set. Add them in Settings.", panelX + 15, y, TEXT_HINT, false);
            y += 14;
        }

        // Territory
        if (clan.hasTerritory()) {
            // The territory line has no y increase after it, as it is the last text drawn.
            g.m_280056_(f_96547_, "Territory: " + clan.getTerritoryX() + ", " + clan.getTerritoryY() +
                            ", " + clan.getTerritoryZ() + " (R:" + clan.getTerritoryRadius() + ")",
                    panelX + 15, y, TEXT_GRAY, false);
        } else {
            g.m_280056_(f_96547_, "No territory claimed.", panelX + 15, y, TEXT_HINT, false);
            y += 10;
            g.m_280056_(f_96547_, "Use /clan territory set <radius>",
                    panelX + 15, y, TEXT_HINT, false);
        }

        // Clan color preview
        g.m_280509_(panelX + panelW - 30, panelY + 10, panelX + panelW - 10, panelY + 26,
                0xFF000000 | clan.getClanColorRGB());
    }

    private void renderMembers(GuiGraphics g, ClanData clan) {
        g.m_280056_(f_96547_, "Members (" + clan.getMemberCount() + ")",
                panelX + 10, panelY + 8, TEXT_GOLD, false);

        g.m_280509_(panelX + 10, panelY + 20, panelX + panelW - 10, panelY + 21, BORDER);

        int y = panelY + 26;
        int idx = 0;
        // Walks the same map, skip and cut-off as the members branch of m_232761_, so each row
        // lines up with its action buttons.
        for (var entry : clan.getMembers().entrySet()) {
            if (idx < scrollOffset) { idx++; continue; }
            if (y + 14 > panelY + panelH - 52) break;

            ClanMember m = entry.getValue();
            ClanRank rank = clan.getRank(m.getRankId());
            // Falls back to the raw rank id when the clan has no definition for it.
            String rankName = rank != null ? rank.getName() : m.getRankId();

            boolean isOwner = clan.isOwner(m.getPlayerId());
            boolean isLeader = "leader".equals(m.getRankId());
            // The owner gets a filled star in gold, leaders an outlined star in green, everyone
            // else no prefix in white.
            String prefix = isOwner ? "\u2605 " : (isLeader ? "\u2606 " : "");
            int nameColor = isOwner ? TEXT_GOLD : (isLeader ? 0xFF55FF55 : TEXT_WHITE);

            g.m_280056_(f_96547_, prefix + m.getPlayerName(), panelX + 15, y, nameColor, false);

            // Position rank name to the LEFT of buttons (X and arrows) with clear separation
            String rankLabel = "[" + rankName + "]";
            // The label is right-aligned to end 80 px left of the panel's right edge. Kick plus
            // promote reach only 58 px in from that edge, which leaves a 22 px gap; a label 40 px
            // wide starts at panelX + panelW - 120.
            int rankX = panelX + panelW - 80 - f_96547_.m_92895_(rankLabel);
            g.m_280056_(f_96547_, rankLabel, rankX, y, TEXT_GRAY, false);

            y += 14;
            idx++;
        }

        // Button legend explaining promote/demote/kick
        UUID myId = Minecraft.m_91087_().f_91074_ != null ?
                Minecraft.m_91087_().f_91074_.m_20148_() : null;
        boolean amOwner = myId != null && clan.isOwner(myId);
        // Same y as the row cut-off, so the legend line sits just under the last possible member
        // row.
        int legendY = panelY + panelH - 52; // above invite widgets
        g.m_280509_(panelX + 10, legendY, panelX + panelW - 10, legendY + 1, BORDER);
        legendY += 3;
        if (amOwner) {
            g.m_280056_(f_96547_, "\u2191 Promote  \u2193 Demote  X Kick",
                    panelX + 10, legendY, TEXT_HINT, false);
        } else {
            g.m_280056_(f_96547_, "X Kick (higher rank required)",
                    panelX + 10, legendY, TEXT_HINT, false);
        }
    }

    private void renderSettings(GuiGraphics g, ClanData clan) {
        g.m_280056_(f_96547_, "Clan Settings", panelX + 10, panelY + 8, TEXT_GOLD, false);

        g.m_280509_(panelX + 10, panelY + 20, panelX + panelW - 10, panelY + 21, BORDER);

        // Tag
        g.m_280056_(f_96547_, "Tag:", panelX + 15, panelY + 34, TEXT_GRAY, false);
        g.m_280056_(f_96547_, "Shown as [TAG] in chat & nametag",
                panelX + 170, panelY + 34, TEXT_HINT, false);

        // RGB color
        g.m_280056_(f_96547_, "Color:", panelX + 15, panelY + 56, TEXT_GRAY, false);
        // The R, G, B labels sit above the fields built at panelY + 52.
        g.m_280056_(f_96547_, "R  G  B (0-255)", panelX + 80, panelY + 44, TEXT_HINT, false);

        // Color preview
        int r = safeParseInt(settingsColorR != null ? settingsColorR.m_94155_() : "255", 255);
        int green = safeParseInt(settingsColorG != null ? settingsColorG.m_94155_() : "215", 215);
        int b = safeParseInt(settingsColorB != null ? settingsColorB.m_94155_() : "0", 0);
        // Each channel is masked to 8 bits, so "300" shows as 44 in the preview, while Save sends
        // the parsed value itself.
        int previewColor = 0xFF000000 | ((r & 0xFF) << 16) | ((green & 0xFF) << 8) | (b & 0xFF);
        g.m_280509_(panelX + 230, panelY + 52, panelX + 250, panelY + 68, previewColor);

        // Friendly Fire hint
        g.m_280056_(f_96547_, "Allow members to damage each other",
                panelX + 170, panelY + 78, TEXT_HINT, false);

        // Rules
        List<String> rulesList = clan.getRules();
        g.m_280056_(f_96547_, "\u00a7eRules (" + rulesList.size() + "/10):",
                panelX + 15, panelY + 88, TEXT_WHITE, false);
        if (rulesList.isEmpty()) {
            g.m_280056_(f_96547_, "No rules yet. Add up to 10 rules.",
                    panelX + 15, panelY + 100, TEXT_HINT, false);
        }

        int rulesY = panelY + 100;
        int ri = settingsRulesScroll;
        // Starts at settingsRulesScroll and uses 14 px rows like the X-button loop, so each X sits
        // beside its rule.
        while (ri < rulesList.size() && rulesY + 14 <= panelY + panelH - 55) {
            g.m_280056_(f_96547_, (ri + 1) + ". " + rulesList.get(ri),
                    panelX + 15, rulesY + 1, TEXT_GRAY, false);
            rulesY += 14;
            ri++;
        }

        // Save hint
        g.m_280056_(f_96547_, "Don't forget to press Save!",
                panelX + 10, panelY + panelH - 26, TEXT_HINT, false);
    }

    private void renderRanks(GuiGraphics g, ClanData clan) {
        g.m_280056_(f_96547_, "Rank Editor", panelX + 10, panelY + 8, TEXT_GOLD, false);
        g.m_280509_(panelX + 10, panelY + 20, panelX + panelW - 10, panelY + 21, BORDER);

        g.m_280056_(f_96547_, "Manage clan ranks and permissions.", panelX + 10, panelY + 24, TEXT_HINT, false);
        g.m_280056_(f_96547_, "Lower priority = higher authority.", panelX + 10, panelY + 34, TEXT_HINT, false);

        int y = panelY + 48;

        // Header
        g.m_280056_(f_96547_, "Rank", panelX + 15, y, TEXT_GRAY, false);
        g.m_280056_(f_96547_, "Permissions", panelX + panelW - 80, y, TEXT_GRAY, false);
        y += 12;

        g.m_280509_(panelX + 10, y, panelX + panelW - 10, y + 1, BORDER);
        y += 4;

        // Each rank with permissions
        for (var entry : clan.getRankDefinitions().entrySet()) {
            // The rank list stops 60 px above the bottom so it does not run into the legend drawn
            // at panelH - 56.
            if (y + 14 > panelY + panelH - 60) break;

            ClanRank rank = entry.getValue();
            // Build permission string
            StringBuilder sb = new StringBuilder();
            for (ClanPermission p : rank.getPermissions()) {
                // Each permission is shown by its own key letter, in the order getPermissions()
                // returns them.
                sb.append(p.getKey());
            }
            String permStr = sb.toString();

            // Colours follow the rank's map key, not its display name: owner gold, leader green,
            // others white.
            int color = "owner".equals(entry.getKey()) ? TEXT_GOLD :
                        ("leader".equals(entry.getKey()) ? 0xFF55FF55 : TEXT_WHITE);

            g.m_280056_(f_96547_, rank.getName() + " (P:" + rank.getPriority() + ")",
                    panelX + 15, y, color, false);
            // Measuring the bracketed string right-aligns the permission letters 10 px from the
            // panel's right edge.
            g.m_280056_(f_96547_, "[" + permStr + "]",
                    panelX + panelW - 10 - f_96547_.m_92895_("[" + permStr + "]"), y, TEXT_GRAY, false);
            y += 14;
        }

        // Permission legend at bottom area (above add rank button at panelY+panelH-30)
        y = panelY + panelH - 56;
        g.m_280509_(panelX + 10, y, panelX + panelW - 10, y + 1, BORDER);
        y += 4;
        g.m_280056_(f_96547_, "Permission Keys:", panelX + 10, y, TEXT_GRAY, false);
        y += 10;
        g.m_280056_(f_96547_, "I=Invite  K=Kick  S=Edit Settings", panelX + 10, y, TEXT_HINT, false);
        y += 10;
        g.m_280056_(f_96547_, "R=Edit Ranks  T=Territory  L=Transfer", panelX + 10, y, TEXT_HINT, false);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Mouse scroll
        ClanData clan = ClanClientCache.getCurrentClan();
        // On the settings tab the wheel scrolls only the rules, and the event is consumed even
        // when the offset is already at a limit.
        if (tab == 2 && clan != null) {
            // Example: scroll 2 with delta 1 gives 1; a rebuild is done only when the value
            // changes, keeping unsaved edits.
            int newRulesScroll = Math.max(0, Math.min(settingsRulesScroll - (int) delta, clan.getRuleCount() - 1));
            if (newRulesScroll != settingsRulesScroll) {
                settingsRulesScroll = newRulesScroll;
                rebuildKeepingSettings();
            }
            return true;
        }
        int memberCount = clan != null ? clan.getMemberCount() : 0;
        int newOffset = Math.max(0, Math.min(scrollOffset - (int) delta, memberCount - 1));
        // The wheel delta is cast to int, so a fractional step such as 0.5 truncates to 0 and does
        // not scroll. A positive delta lowers the offset. The offset is clamped at 0 and at the
        // last member.
        if (newOffset != scrollOffset) {
            scrollOffset = newOffset;
            // Member action buttons are positioned by scroll offset, so rebuild them
            if (tab == 1) {
                m_232761_();
            }
        }
        // Returns true on every tab and with no clan, so the parent screen never receives the
        // scroll.
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false; // Don't pause game
    }

    // Utility
    private void rebuildKeepingSettings() {
        // The flag is true only for this synchronous rebuild, so later rebuilds, such as tab
        // switches, reload settings from the clan.
        keepSettingsEdits = true;
        m_232761_();
        keepSettingsEdits = false;
    }

    /**
     * Greedy wrap on single spaces: a word joins the current line while the line plus a space and
     * the word fits maxWidth, otherwise it starts a new line. A word wider than maxWidth on its
     * own is not broken.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            if (f_96547_.m_92895_(current + " " + word) > maxWidth) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                if (current.length() > 0) current.append(" ");
                current.append(word);
            }
        }
        // Adds the last line only if it has text.
        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    /**
     * The text is trimmed before parsing, and unparseable or empty text returns def; "-5" parses
     * to -5 and is returned as is.
     */
    private static int safeParseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}

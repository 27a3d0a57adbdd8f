/*
 * Client-side admin panel that lists every clan held in ClanAdminClientCache and lets the user
 * open one to rename it, delete it or remove its members. Each action goes to the server as a
 * ClanAdminPacket carrying an opcode byte and two strings. viewState chooses between the list and
 * detail views, and m_232761_ rebuilds every button and edit field for the current view from the
 * cache whenever the view, the selection, the scroll position or the cache changes. m_88315_ draws
 * the panel and text for the same view and repeats the row layout of m_232761_, so labels line up
 * with their buttons. Both views use scrollOffset as the index of the first row shown.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.network.ClanAdminClientCache;
import com.fensafen.jujutsucraftaddon.network.ClanAdminPacket;

import java.text.SimpleDateFormat;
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
 * Admin GUI: view and manage ALL clans on the server.
 *
 * Layout overview:
 *  - Header with "ADMIN" badge
 *  - Clan list (scrollable) showing name, tag, member count, and action buttons
 *  - Selecting a clan opens a detail/edit view with member management
 *
 * Rendered as a non-pausing Screen sized up to 380x280.
 */
public class ClanAdminScreen extends Screen {

    /**
     * Colours are packed ARGB, with alpha in the top byte. BG's 0xE0 alpha leaves the panel
     * slightly see-through, while the text colours are fully opaque.
     */
    private static final int BG = 0xE00A0A1A;
    private static final int BORDER = 0x80FF4444;
    private static final int BORDER_GRAY = 0x80334466;
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GOLD = 0xFFFFD700;
    private static final int TEXT_GRAY = 0xFFAABBCC;
    private static final int TEXT_GREEN = 0xFF55FF55;

    /**
     * The pattern renders as day.month.year. This one static instance is shared by every screen.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Panel geometry is computed in m_7856_ and then used as the origin for every widget and every
     * drawn line.
     */
    private int panelX, panelY, panelW, panelH;

    // State: 0 = clan list, 1 = clan detail
    private int viewState = 0;

    // Clan list scroll
    private int scrollOffset = 0;

    // Detail view state
    private String selectedClanId = null;
    /**
     * These fields are kept between rebuilds while the detail view is open, so text already typed
     * survives scrolling or other rebuilds. The list view sets them to null, so that opening a
     * clan loads its stored name and tag afresh.
     */
    private EditBox editNameField;
    private EditBox editTagField;

    public ClanAdminScreen() {
        super(Component.m_237113_("Clan Admin Panel"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is capped at 380x280 and keeps a 10 px margin on each side of smaller windows.
        // Example: a 300 px wide window gives panelW = min(380, 280) = 280 and panelX = (300 -
        // 280) / 2 = 10.
        panelW = Math.min(380, this.f_96543_ - 20);
        panelH = Math.min(280, this.f_96544_ - 20);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = (this.f_96544_ - panelH) / 2;
        scrollOffset = 0;

        // Request server data
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                new ClanAdminPacket((byte) 3, "", ""));

        // Widgets are built right away from whatever the cache already holds. They do not wait for
        // the server's answer to the request above.
        m_232761_();
    }

    protected void m_232761_() {
        this.m_169413_(); // clearWidgets

        List<ClanData> clans = ClanAdminClientCache.getAllClans();

        if (viewState == 0) {
            // ===== CLAN LIST VIEW =====
            editNameField = null;
            editTagField = null;
            // With panelH 280 the cut-off below is panelY + 245. Rows start at +30 and step 22 px,
            // so at most 9 clans fit: the row at +206 ends at 228, while the next one, at +228,
            // would end at 250.
            int y = panelY + 30;
            int idx = 0;
            for (ClanData clan : clans) {
                // Clans before scrollOffset are skipped but still counted, so idx stays the clan's
                // position in the full cache list.
                if (idx < scrollOffset) { idx++; continue; }
                // Stops before a 22 px row would reach the bottom 35 px kept for the Refresh button.
                if (y + 22 > panelY + panelH - 35) break;

                final String cId = clan.getClanId();
                int btnY = y;
                // The tag prefix is dropped when the tag is empty. Example: tag "ABC", name "Foo"
                // and 3 members give "[ABC] Foo (3 members)".
                String label = (clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "] ")
                        + clan.getClanName() + " (" + clan.getMemberCount() + " members)";

                this.m_142416_(Button.m_253074_(Component.m_237113_(label), btn -> {
                            selectedClanId = cId;
                            viewState = 1;
                            scrollOffset = 0;
                            m_232761_();
                        })
                        .m_252987_(panelX + 10, btnY, panelW - 80, 18)
                        .m_253136_());

                // Delete button for this clan
                this.m_142416_(Button.m_253074_(Component.m_237113_("X")
                                .m_130938_(s -> s.m_178520_(0xFF4444)), btn -> {
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                    new ClanAdminPacket((byte) 0, cId, ""));
                            // The row leaves the local cache without waiting for a fresh server
                            // list. The removal and the rebuild are queued through
                            // Minecraft.m_91087_().execute.
                            Minecraft.m_91087_().execute(() -> {
                                ClanAdminClientCache.getAllClans().removeIf(c -> c.getClanId().equals(cId));
                                m_232761_();
                            });
                        })
                        .m_252987_(panelX + panelW - 65, btnY, 55, 18)
                        .m_253136_());

                y += 22;
                idx++;
            }

            // Refresh button
            this.m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), btn -> {
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                new ClanAdminPacket((byte) 3, "", ""));
                        // The request is only sent here. The queued rebuild shows whatever the
                        // cache holds when it runs.
                        scrollOffset = 0;
                        Minecraft.m_91087_().execute(this::m_232761_);
                    })
                    .m_252987_(panelX + panelW - 75, panelY + panelH - 25, 65, 18)
                    .m_253136_());

        } else if (viewState == 1) {
            // ===== CLAN DETAIL VIEW =====
            ClanData clan = ClanAdminClientCache.getClanById(selectedClanId);
            // The clan id no longer resolves in the cache. Switching to viewState 0 before calling
            // m_232761_ again ends the recursion, because the list view never comes back to this
            // branch.
            if (clan == null) {
                // Clan was deleted, go back
                viewState = 0;
                m_232761_();
                return;
            }

            // Back button
            this.m_142416_(Button.m_253074_(Component.m_237113_("< Back"), btn -> {
                        viewState = 0;
                        scrollOffset = 0;
                        m_232761_();
                    })
                    .m_252987_(panelX + 10, panelY + 8, 60, 16)
                    .m_253136_());

            // Edit name field
            String nameText = editNameField != null ? editNameField.m_94155_() : clan.getClanName();
            String tagText = editTagField != null ? editTagField.m_94155_() : clan.getClanTag();
            editNameField = new EditBox(this.f_96547_, panelX + 80, panelY + 70, panelW - 90, 16, Component.m_237113_("Name"));
            editNameField.m_94199_(24);
            editNameField.m_94144_(nameText);
            this.m_142416_(editNameField);

            // Edit tag field
            editTagField = new EditBox(this.f_96547_, panelX + 80, panelY + 92, 80, 16, Component.m_237113_("Tag"));
            editTagField.m_94199_(5);
            editTagField.m_94144_(tagText);
            this.m_142416_(editTagField);

            // Save edit button
            this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), btn -> {
                        // Name and tag are trimmed and joined with "|" into one string argument.
                        // The local cache is not updated here, so the header shows the new name
                        // only once the cache changes.
                        String newName = editNameField.m_94155_().trim();
                        String newTag = editTagField.m_94155_().trim();
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                new ClanAdminPacket((byte) 2, selectedClanId, newName + "|" + newTag));
                    })
                    .m_252987_(panelX + 170, panelY + 92, 50, 16)
                    .m_253136_());

            // Delete clan button
            this.m_142416_(Button.m_253074_(Component.m_237113_("Delete Clan")
                            .m_130938_(s -> s.m_178520_(0xFF4444)), btn -> {
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                new ClanAdminPacket((byte) 0, selectedClanId, ""));
                        viewState = 0;
                        scrollOffset = 0;
                        // Unlike the list-row delete, this removes the clan from the cache and
                        // rebuilds at once, inside the click handler.
                        ClanAdminClientCache.getAllClans().removeIf(c -> c.getClanId().equals(selectedClanId));
                        m_232761_();
                    })
                    .m_252987_(panelX + panelW - 100, panelY + panelH - 25, 90, 18)
                    .m_253136_());

            // Member list with kick buttons
            int y = panelY + 120;
            int memberIdx = 0;
            for (ClanMember m : clan.getMembers().values()) {
                if (memberIdx < scrollOffset) { memberIdx++; continue; }
                if (y + 18 > panelY + panelH - 35) break;

                final UUID mId = m.getPlayerId();
                int btnY = y;

                // Kick button
                this.m_142416_(Button.m_253074_(Component.m_237113_("Kick")
                                .m_130938_(s -> s.m_178520_(0xFF8844)), btn -> {
                            // The member is identified by the UUID string alone, with no clan id.
                            // The queued step then asks for the full list again with opcode 3 and
                            // rebuilds from the cache.
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                    new ClanAdminPacket((byte) 1, mId.toString(), ""));
                            Minecraft.m_91087_().execute(() -> {
                                // Refresh data from server
                                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                        new ClanAdminPacket((byte) 3, "", ""));
                                m_232761_();
                            });
                        })
                        .m_252987_(panelX + panelW - 55, btnY, 45, 14)
                        .m_253136_());

                y += 18;
                memberIdx++;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The border rectangle is 2 px larger on every side and BG is filled over it, leaving a 2
        // px frame in BORDER. super.m_88315_ is called last, after the panel and text.
        this.m_280273_(g);
        // Border
        g.m_280509_(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, BORDER);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, BG);

        // Header
        g.m_280137_(this.f_96547_, "\u00a7c\u00a7l[ADMIN] \u00a76Clan Control Panel",
                panelX + panelW / 2, panelY + 4, TEXT_WHITE);

        List<ClanData> clans = ClanAdminClientCache.getAllClans();

        if (viewState == 0) {
            renderClanList(g, clans);
        } else if (viewState == 1) {
            renderClanDetail(g);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderClanList(GuiGraphics g, List<ClanData> clans) {
        g.m_280056_(this.f_96547_, "Server Clans (" + clans.size() + ")",
                panelX + 10, panelY + 18, TEXT_GOLD, false);

        // A one-pixel divider sits just above the first clan row at panelY + 30.
        g.m_280509_(panelX + 10, panelY + 28, panelX + panelW - 10, panelY + 29, BORDER_GRAY);

        if (clans.isEmpty()) {
            g.m_280137_(this.f_96547_, "No clans on this server.",
                    panelX + panelW / 2, panelY + 50, TEXT_GRAY);
        }
    }

    private void renderClanDetail(GuiGraphics g) {
        ClanData clan = ClanAdminClientCache.getClanById(selectedClanId);
        if (clan == null) return;

        // Clan name header
        String header = (clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "] ")
                + clan.getClanName();
        g.m_280056_(this.f_96547_, header,
                panelX + 80, panelY + 12, 0xFF000000 | clan.getClanColorRGB(), true);

        g.m_280509_(panelX + 10, panelY + 30, panelX + panelW - 10, panelY + 31, BORDER_GRAY);

        // Info
        int y = panelY + 36;
        g.m_280056_(this.f_96547_, "ID: " + clan.getClanId(), panelX + 15, y, TEXT_GRAY, false); y += 11;
        g.m_280056_(this.f_96547_, "Members: " + clan.getMemberCount(), panelX + 15, y, TEXT_GRAY, false); y += 11;
        g.m_280056_(this.f_96547_, "Created: " + DATE_FMT.format(new Date(clan.getCreatedAt())), panelX + 15, y, TEXT_GRAY, false);

        // Edit labels
        g.m_280056_(this.f_96547_, "Name:", panelX + 15, panelY + 74, TEXT_GRAY, false);
        g.m_280056_(this.f_96547_, "Tag:", panelX + 15, panelY + 96, TEXT_GRAY, false);

        // Members section
        g.m_280056_(this.f_96547_, "\u00a7eMembers:", panelX + 15, panelY + 114, TEXT_WHITE, false);

        // Member rows
        int memberY = panelY + 120;
        int memberIdx = 0;
        for (ClanMember m : clan.getMembers().values()) {
            if (memberIdx < scrollOffset) { memberIdx++; continue; }
            if (memberY + 18 > panelY + panelH - 35) break;

            // When getRank finds no rank for the member's rank id, the raw id is shown instead of
            // a rank name.
            ClanRank rank = clan.getRank(m.getRankId());
            String rankName = rank != null ? rank.getName() : m.getRankId();
            boolean isOwner = clan.isOwner(m.getPlayerId());
            // Owner takes precedence and is drawn gold. Otherwise the literal rank id "leader"
            // gives green, and every other member is white.
            int nameColor = isOwner ? TEXT_GOLD : "leader".equals(m.getRankId()) ? TEXT_GREEN : TEXT_WHITE;

            g.m_280056_(this.f_96547_, m.getPlayerName(), panelX + 15, memberY + 3, nameColor, false);
            // The label's width, measured with m_92895_, is subtracted so that its right edge
            // stays at panelX + panelW - 110 whatever the rank name's length.
            g.m_280056_(this.f_96547_, "[" + rankName + "]",
                    panelX + panelW - 110 - this.f_96547_.m_92895_("[" + rankName + "]"),
                    memberY + 3, TEXT_GRAY, false);

            memberY += 18;
            memberIdx++;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int oldOffset = scrollOffset;
        // Moves one row per wheel step, and scrolling up lowers the offset. The offset is clamped
        // between 0 and the last row of the shown list.
        ClanData sel = viewState == 1 ? ClanAdminClientCache.getClanById(selectedClanId) : null;
        // The row count comes from the clan cache in the list view, or from the selected clan's
        // members in the detail view. Example: with 5 clans and offset 4, delta -1 gives min(4, 5)
        // = 4, so the last clan stays on top. With no rows, count - 1 is -1 and the max pins the
        // offset to 0.
        int count = viewState == 0 ? ClanAdminClientCache.getAllClans().size()
                : sel != null ? sel.getMembers().size() : 0;
        scrollOffset = Math.max(0, Math.min(count - 1, scrollOffset - (int) delta));
        // Keep the row buttons aligned with the rendered rows
        if (scrollOffset != oldOffset) {
            m_232761_();
        }
        // The event is reported as handled even when the offset did not move.
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.client.ClanBannerRender;
import com.fensafen.jujutsucraftaddon.client.screens.GuildTab;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.client.screens.select.SelectInk;
import com.fensafen.jujutsucraftaddon.network.ClanAdminClientCache;
import com.fensafen.jujutsucraftaddon.network.ClanAdminPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin GUI for managing all clans on the server: a clan list with delete
 * buttons, and a detail view to rename/retag a clan, delete it or kick members.
 * Buttons are painted in the mod's ink style over invisible vanilla buttons.
 */
public class ClanAdminScreen extends Screen {

    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    // View state
    private int viewState = 0; // 0 = clan list, 1 = clan detail
    private String selectedClanId = null;
    private int scrollOffset = 0;

    // Edit fields (detail view)
    private EditBox editNameField;
    private EditBox editTagField;

    /** Skin of each ink-painted button. */
    private static final int KIND_ROW = 0;
    private static final int KIND_SHEET = 1;
    private static final int KIND_SLIP = 2;

    private final List<InkBtn> inkBtns = new ArrayList<>();
    private final SelectInk.Stamp stamp = new SelectInk.Stamp();
    private final Tw.Shake shake = new Tw.Shake();

    /** The clan list last built into widgets — compared against the cache each
     *  tick so a replaced cache list triggers a rebuild. */
    private List<ClanData> shownClans;

    public ClanAdminScreen() {
        super(Component.m_237113_("Clan Admin Panel"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centered frame with a margin on every side
        panelW = Math.min(380, f_96543_ - 20);
        panelH = Math.min(280, f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;

        // Request full clan list from server
        scrollOffset = 0;
        // Each time this runs, it asks the server for the full clan list. tick rebuilds the view
        // when the reply replaces the cache list.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                new ClanAdminPacket((byte) 3, "", ""));

        m_232761_();
    }

    /** Adds an invisible button and records how it is painted. The {@code accent}
     *  colours the skin; {@code clan} supplies colour and emblem for list rows. */
    private Button add(String label, int x, int y, int w, int h, int kind, int accent,
                       ClanData clan, Button.OnPress press) {
        Button b = Button.m_253074_(Component.m_237113_(label), press)
                .m_252987_(x, y, w, h)
                .build(JujutsuMenuScreen::menuButton);
        // The vanilla button stays invisible; drawButton paints it.
        b.m_93650_(0.0F);
        m_142416_(b);
        inkBtns.add(new InkBtn(b, kind, accent, clan));
        return b;
    }

    /**
     * Remove a clan from the local clan cache so the list stops rendering it.
     */
    private static void forgetClan(String clanId) {
        // Copies the cache list instead of editing it in place, so the new reference differs from
        // shownClans and tick notices the change.
        List<ClanData> left = new ArrayList<>(ClanAdminClientCache.getAllClans());
        left.removeIf(c -> c.getClanId().equals(clanId));
        ClanAdminClientCache.setAllClans(left);
    }

    @Override
    protected void m_232761_() {
        m_169413_();
        inkBtns.clear();
        editNameField = null;
        editTagField = null;

        // Remember the list that was built; tick() rebuilds when the cache changes.
        List<ClanData> clans = ClanAdminClientCache.getAllClans();
        shownClans = clans;

        if (viewState == 0) {
            // CLAN LIST
            int y = panelY + 32;
            int idx = 0;
            for (ClanData clan : clans) {
                // Entries before scrollOffset are skipped but still counted, so idx keeps matching
                // the position in the list.
                if (idx < scrollOffset) { idx++; continue; }
                // Rows come in list order, so once one row overflows, none after it fits. With
                // panelH 280 and a 22px step, ten clan rows fit before the bottom band.
                if (y + 18 > panelY + panelH - 32) break; // Stop if no more room

                final String cId = clan.getClanId();
                final int btnY = y;

                String label = (clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "] ")
                        + clan.getClanName() + " (" + clan.getMemberCount() + " members)";

                add(label, panelX + 10, btnY, panelW - 80, 18, KIND_ROW, 0, clan, b -> {
                    selectedClanId = cId;
                    viewState = 1; // detail view
                    scrollOffset = 0;
                    m_232761_();
                });

                // X: delete the clan
                add("X", panelX + panelW - 65, btnY, 55, 18, KIND_SHEET, 0xFFB04040, null, b -> {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                            new ClanAdminPacket((byte) 0, cId, ""));
                    stamp.begin(Util.m_137550_());
                    // Drop the clan from the local cache, then rebuild.
                    Minecraft.m_91087_().execute(() -> {
                        forgetClan(cId);
                        m_232761_();
                    });
                });

                y += 22;
                idx++;
            }

            // Refresh button (bottom)
            add("Refresh", panelX + panelW - 75, panelY + panelH - 25, 65, 18, KIND_SLIP, 0xFF555577, null, b -> {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanAdminPacket((byte) 3, "", ""));
                scrollOffset = 0;
                Minecraft.m_91087_().execute(this::m_232761_);
            });

        } else if (viewState == 1) {
            // CLAN DETAIL VIEW
            ClanData clan = ClanAdminClientCache.getClanById(selectedClanId);
            // Falls back to the list view. The recursive rebuild then takes the list branch, so it
            // runs only once more.
            if (clan == null) {
                viewState = 0; // Go back if clan not found
                m_232761_();
                return;
            }

            // Back button
            add("< Back", panelX + 10, panelY + 8, 60, 16, KIND_SLIP, 0xFF555577, null, b -> {
                viewState = 0;
                scrollOffset = 0;
                m_232761_();
            });

            // Edit name field
            editNameField = new EditBox(f_96547_, panelX + 80, panelY + 70, panelW - 90, 16,
                    Component.m_237113_("Name"));
            // Limits are 24 characters for the name and 5 for the tag.
            editNameField.m_94199_(24);
            editNameField.m_94144_(clan.getClanName());
            m_142416_(editNameField);

            // Edit tag field
            editTagField = new EditBox(f_96547_, panelX + 80, panelY + 92, 80, 16, Component.m_237113_("Tag"));
            editTagField.m_94199_(5);
            editTagField.m_94144_(clan.getClanTag());
            m_142416_(editTagField);

            // Save button
            add("Save", panelX + 170, panelY + 92, 50, 16, KIND_SHEET, 0xFF4A8A5A, null, b -> {
                String newName = editNameField.m_94155_().trim();
                String newTag = editTagField.m_94155_().trim();
                // The name and tag are sent trimmed as one payload, "name|tag", with the selected
                // clan's id.
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanAdminPacket((byte) 2, selectedClanId,
                                newName + "|" + newTag));
            });

            // Delete button
            add("Delete Clan", panelX + panelW - 100, panelY + panelH - 25, 90, 18, KIND_SLIP, 0xFFB04040, null, b -> {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanAdminPacket((byte) 0, selectedClanId, ""));
                viewState = 0;
                scrollOffset = 0;
                // Drop the clan from the local cache as well.
                forgetClan(selectedClanId);
                stamp.begin(Util.m_137550_());
                m_232761_();
            });

            // Member kick buttons
            int y = panelY + 124;
            int memberIdx = 0;
            for (ClanMember m : clan.getMembers().values()) {
                if (memberIdx < scrollOffset) { memberIdx++; continue; }
                // With panelH 280, rows fit while y+18 stays within panelY+248, giving six member
                // rows from panelY+124.
                if (y + 18 > panelY + panelH - 32) break;

                final UUID mId = m.getPlayerId();
                final int btnY = y;

                add("Kick", panelX + panelW - 55, btnY, 45, 14, KIND_SHEET, 0xFFB04040, null, b -> {
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                            new ClanAdminPacket((byte) 1, mId.toString(), ""));
                    // Re-request the list and rebuild, keeping the admin's
                    // in-progress rename/retag edits.
                    Minecraft.m_91087_().execute(() -> {
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                                new ClanAdminPacket((byte) 3, "", ""));
                        rebuildKeepingFields();
                    });
                });

                y += 18;
                memberIdx++;
            }
        }
    }

    /** A full rebuild recreates both EditBoxes from the clan data; this captures
     *  the admin's in-progress rename/retag edits, rebuilds, and restores them. */
    private void rebuildKeepingFields() {
        // The values are read before the rebuild, because the rebuild nulls and recreates both
        // fields from the clan data.
        String name = editNameField != null ? editNameField.m_94155_() : null;
        String tag = editTagField != null ? editTagField.m_94155_() : null;
        m_232761_();
        // The values are restored only when the rebuild stayed in the detail view. If the clan
        // vanished, the view has switched to the list and there are no fields to fill. The tag
        // field is always created together with the name field.
        if (viewState == 1 && editNameField != null && name != null) {
            editNameField.m_94144_(name);
            editTagField.m_94144_(tag);
        }
    }

    @Override
    public void m_86600_() {
        // Pick up a replaced cache list as soon as it lands.
        if (ClanAdminClientCache.getAllClans() != shownClans) {
            rebuildKeepingFields();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        long now = Util.m_137550_();

        m_280273_(g);

        // Everything below shakes together with the delete stamp.
        g.m_280168_().m_85836_();
        // Translates the whole pose stack by the shake offset. It must stay paired with the pop at
        // the end of render.
        g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0.0F);

        // ── panel: border, crumpled tile, paper sheet below the title band ──
        g.m_280509_(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xFFB5261A);
        InkUi.tile(g, InkUi.CRUMPLE, panelX, panelY, panelW, panelH, 256, 256);
        // The paper begins below the 28px title band and leaves 29px at the bottom for the Refresh
        // and Delete buttons.
        InkUi.paper(g, panelX + 5, panelY + 28, panelW - 10, panelH - 28 - 29, 0.97F);

        // ── title: red ADMIN tag, light text for the rest ──
        String adminTag = "[ADMIN] ";
        String title = "Clan Control Panel";
        int tw = f_96547_.m_92895_(adminTag) + f_96547_.m_92895_(title);
        // Both parts are measured together, so the title is centred as a whole.
        int tx = panelX + (panelW - tw) / 2;
        g.m_280056_(f_96547_, adminTag, tx, panelY + 4, 0xFFD8321F, false);
        g.m_280056_(f_96547_, title, tx + f_96547_.m_92895_(adminTag), panelY + 4, 0xFFEFE9DC, false);

        List<ClanData> clans = ClanAdminClientCache.getAllClans();

        // ── content ──
        if (viewState == 0) {
            renderClanList(g, clans);
        } else if (viewState == 1) {
            renderClanDetail(g);
        }

        // ── widgets ──
        super.m_88315_(g, mouseX, mouseY, partialTicks);

        // ── outlines around the edit fields, ink-painted buttons ──
        if (viewState == 1 && editNameField != null) {
            fieldRing(g, editNameField);
            fieldRing(g, editTagField);
        }
        // Painted after super.render so the ink skins sit on top of the invisible vanilla buttons.
        for (InkBtn ib : inkBtns) {
            drawButton(g, ib);
        }

        // Drawn last, centred on the panel, so the stamp covers everything else. It uses the same
        // shake as the pose offset.
        stamp.draw(g, f_96547_, panelX + panelW / 2f, panelY + panelH / 2f,
                96, "DELETED", now, shake);

        g.m_280168_().m_85849_();
    }

    /** A 1px outline just outside the box, red while focused. */
    private void fieldRing(GuiGraphics g, EditBox box) {
        g.m_280637_(box.m_252754_() - 1, box.m_252907_() - 1, box.m_5711_() + 2,
                box.m_93694_() + 2, box.m_93696_() ? 0xFFB5261A : 0xFF5A5246);
    }

    /** Paints one ink button in its kind's skin. */
    private void drawButton(GuiGraphics g, InkBtn ib) {
        Button b = ib.button();
        int x = b.m_252754_(), y = b.m_252907_(), w = b.m_5711_(), h = b.m_93694_();
        String label = b.m_6035_().getString();
        switch (ib.kind()) {
            case KIND_ROW -> {
                if (b.m_274382_()) {
                    g.m_280509_(x, y, x + w, y + h, InkUi.alpha(0x1C1712, 0.10f));
                }
                ClanData clan = ib.clan();
                int textX = x + 8;
                // Clan colour stripe on the row's left margin
                g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, 0xFF000000 | clan.getClanColorRGB());
                // Clan emblem next to the stripe, if the clan has a banner
                if (!clan.getBannerPattern().isEmpty()) {
                    ClanBannerRender.drawEmblem(g, clan.getBannerPattern(), x + 5, y + 1, 2);
                    // When an emblem is drawn, the text moves right to clear it.
                    textX = x + 24;
                }
                // The label is trimmed to the row width, keeping a 2px right margin.
                g.m_280056_(f_96547_, f_96547_.m_92834_(label, x + w - 2 - textX),
                        textX, y + 5, 0xFF0C0B0A, false);
                // The separator runs past the row button, to under the X button.
                g.m_280509_(x, y + h + 1, panelX + panelW - 12, y + h + 2, InkUi.alpha(0x2A2622, 0.20f));
            }
            case KIND_SHEET -> GuildTab.drawSheetButton(g, f_96547_, x, y, w, h, label,
                    b.m_274382_(), ib.accent());
            default -> GuildTab.drawActionButton(g, f_96547_, x, y, w, h, label,
                    b.m_274382_(), ib.accent());
        }
    }

    // =============================================================================
    //  CLAN LIST VIEW
    // =============================================================================

    private void renderClanList(GuiGraphics g, List<ClanData> clans) {
        // Header
        String header = "Server Clans (" + clans.size() + ")";
        g.m_280056_(f_96547_, header, panelX + 10, panelY + 17, 0xFFA89F8C, false);

        if (clans.isEmpty()) {
            String msg = "No clans on this server.";
            g.m_280056_(f_96547_, msg, panelX + (panelW - f_96547_.m_92895_(msg)) / 2,
                    panelY + 50, 0xFF3A342C, false);
        }
    }

    // =============================================================================
    //  CLAN DETAIL VIEW
    // =============================================================================

    private void renderClanDetail(GuiGraphics g) {
        ClanData clan = ClanAdminClientCache.getClanById(selectedClanId);
        if (clan == null) return;

        // Header
        String header = (clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "] ")
                + clan.getClanName();
        // Clan colour stripe before the name
        g.m_280509_(panelX + 80, panelY + 16, panelX + 82, panelY + 25, 0xFF000000 | clan.getClanColorRGB());
        g.m_280056_(f_96547_, f_96547_.m_92834_(header, panelW - 96),
                panelX + 86, panelY + 17, 0xFFEFE9DC, false);

        // Clan info
        int y = panelY + 34;
        g.m_280056_(f_96547_, f_96547_.m_92834_("ID: " + clan.getClanId(), panelW - 30),
                panelX + 15, y, 0xFF3A342C, false);
        y += 11;
        g.m_280056_(f_96547_, "Members: " + clan.getMemberCount(),
                panelX + 15, y, 0xFF0C0B0A, false);
        y += 11;
        // getCreatedAt is read as epoch milliseconds.
        g.m_280056_(f_96547_, "Created: " + DATE_FMT.format(new Date(clan.getCreatedAt())),
                panelX + 15, y, 0xFF0C0B0A, false);

        // Labels for edit fields (left of the widgets)
        g.m_280056_(f_96547_, "Name:", panelX + 15, panelY + 74, 0xFF3A342C, false);
        g.m_280056_(f_96547_, "Tag:", panelX + 15, panelY + 96, 0xFF3A342C, false);

        // Members list
        g.m_280056_(f_96547_, "Members:", panelX + 15, panelY + 113, 0xFFB5261A, false);

        int memberY = panelY + 124;
        int memberIdx = 0;
        for (ClanMember m : clan.getMembers().values()) {
            if (memberIdx < scrollOffset) { memberIdx++; continue; }
            // Uses the same start, 18px step and bottom limit as the kick-button loop in the
            // rebuild, so each name lines up with its Kick button. Change both together.
            if (memberY + 18 > panelY + panelH - 32) break;

            ClanRank rank = clan.getRank(m.getRankId());
            String rankName = "[" + (rank != null ? rank.getName() : m.getRankId()) + "]";
            boolean isOwner = clan.isOwner(m.getPlayerId());

            // The owner is drawn in red; the name is trimmed so it never runs
            // into the rank label.
            int rankX = panelX + panelW - 62 - f_96547_.m_92895_(rankName);
            // At least 10px are kept for the name, even when a long rank label leaves less room.
            String shown = f_96547_.m_92834_(m.getPlayerName(), Math.max(10, rankX - 4 - (panelX + 15)));
            g.m_280056_(f_96547_, shown, panelX + 15, memberY + 3,
                    isOwner ? 0xFFB5261A : 0xFF0C0B0A, false);
            g.m_280056_(f_96547_, rankName, rankX, memberY + 3, 0xFF3A342C, false);
            g.m_280509_(panelX + 12, memberY + 15, panelX + panelW - 12, memberY + 16, InkUi.alpha(0x2A2622, 0.20f));

            memberY += 18;
            memberIdx++;
        }
    }

    // =============================================================================
    //  Scroll
    // =============================================================================

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // In the detail view the member count bounds scrolling. If the selected clan is gone from
        // the cache, the clan count is used instead.
        ClanData clan = viewState == 1 ? ClanAdminClientCache.getClanById(selectedClanId) : null;
        int count = clan != null
                ? clan.getMembers().size()
                : ClanAdminClientCache.getAllClans().size();
        // Positive delta scrolls up by lowering the offset, and a fraction below one truncates to
        // no movement. The offset stays between 0 and count-1, so the last entry stays reachable;
        // with no entries it stays 0. Example: offset 2, delta 1.0 gives 1.
        int newOffset = Math.max(0, Math.min(count - 1, scrollOffset - (int) delta));
        if (newOffset != scrollOffset) {
            scrollOffset = newOffset;
            rebuildKeepingFields();
        }
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A painted button: the invisible input button, its skin kind, accent
     *  colour and, for list rows, its clan. */
    private record InkBtn(Button button, int kind, int accent, ClanData clan) {}
}

package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ShopPurchaseMessage;
import com.fensafen.jujutsucraftaddon.util.ShopItem;
import com.fensafen.jujutsucraftaddon.util.ShopSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Panda shop tab: an animated shopkeeper stage on the left, the item list, speech bubble and
 * Buy button on the right.
 */
public class ShopTab extends JJKTab {

    private static final Component TITLE = Component.m_237115_("jjku.shop_tab.title");
    /** Vanilla panda at the counter by default. Set -Djjkur.shop.jjcPanda=true to use the JJC panda. */
    private static final boolean JJC_PANDA = Boolean.getBoolean("jjkur.shop.jjcPanda");

    /** 8px vanilla particle textures that pop above the panda. */
    private static final ResourceLocation EMOTE_HEART = new ResourceLocation("textures/particle/heart.png");
    private static final ResourceLocation EMOTE_ANGRY = new ResourceLocation("textures/particle/angry.png");
    private static final ResourceLocation EMOTE_SWEAT = new ResourceLocation("textures/particle/splash_0.png");

    private static final int ROW_GAP = 4;
    private static final int SOFT_ON_PAPER = 0xFF3E382F; // soft paper ink

    /** Drawing gaps longer than 1.5s count as a fresh visit; the first visit gets the greeting. */
    private static long lastDrawMs;
    private static boolean metThisSession;
    private static int pokeCount; // indexes PandaShopLines.POKE, shared across tab instances

    private final List<Button> rowButtons = new ArrayList<>();
    private List<ShopItem> items = new ArrayList<>();
    private final List<Tw.V> rowPop = new ArrayList<>(); // 0..1 per-row emphasis
    private Button buyButton;
    private Button pandaButton;
    private Button bubbleButton;
    private int renderOriginX;
    private int renderOriginY;

    private int selected = -1;

    // Speech: lower priority waits for the current line to finish; equal or higher interrupts.
    private String line = "";
    private List<String> wrapped = List.of();
    private int linePriority;
    private long lineStart;
    private boolean lineSkipped;
    private int spokenChars;
    private float voicePitch = 0.7F;

    // Animation timelines. Far in the past so "no event yet" never reads as "just now".
    private long arrivalStart = Long.MIN_VALUE / 2;
    private boolean landed = true;
    private long stampStart = Long.MIN_VALUE / 2;
    private int stampRow = -1;
    private long coinsStart = Long.MIN_VALUE / 2;
    private long emoteStart = Long.MIN_VALUE / 2;
    private ResourceLocation emote;
    private long angryUntil;
    private long rowsStart = Long.MIN_VALUE / 2;
    private long buyPressedAt = Long.MIN_VALUE / 2;
    private int shakeRow = -1;
    private long shakeRowAt = Long.MIN_VALUE / 2;
    /** Buy is verified server-side — the panda waits out the round-trip instead of celebrating early. */
    private int pendingBuyCp = -1;
    private String pendingStock = "";
    private int pendingTicks;
    /** The coin count animates on change instead of snapping. */
    private int shownCpFrom;
    private int shownCpTo;
    private long shownCpAt = Long.MIN_VALUE / 2;

    private LivingEntity pandaEntity;
    private Level pandaLevel;
    private boolean pandaTickFailed;
    private boolean pandaDisabled;
    private boolean originReady; // tick() must not move widgets off (0,0) before first paint
    private int eatCycle;
    private boolean pandaEating;
    /** Sneezes fire on their own schedule, pokes or not. */
    private int nextSneezeIn = 600 + (int) (Math.random() * 600);

    private final Tw.Shake shake = new Tw.Shake();

    // Panda head follows the pointer or the hovered row.
    private final Tw.V headX = new Tw.V(0);
    private final Tw.V headY = new Tw.V(0);
    private boolean headInit;

    private int hovered = -1;
    private long hoverSince;
    private boolean hoverSpoken;

    public ShopTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42616_.m_7968_(), TITLE, false);
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.shop_tab.subtitle");
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.shop_tab.hint");
    }

    @Override
    public Component getStatusText() {
        return Component.m_237119_();
    }

    /** Coin balance shown in the hub. */
    @Override
    public Component getHubStatus() {
        if (this.minecraft == null || this.minecraft.f_91074_ == null) return Component.m_237119_();
        return Component.m_237113_(coins(this.minecraft.f_91074_) + " coins");
    }

    private static boolean isShopLocked() {
        Minecraft mc = Minecraft.m_91087_();
        // Reads as unlocked while no level is loaded.
        return mc.f_91073_ != null && JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_).shopLocked;
    }

    /**
     * 0 when the player has no capability attached.
     */
    private static int coins(LocalPlayer player) {
        return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.cursedPoints).orElse(0);
    }

    // ── geometry ────────────────────────────────────────────────────────────────────────────────
    // Stage on the left, paper stack on the right; rows are sized so all items fit without scrolling.

    /** Usable height: below the subtitle, above the scrollbar. */
    private static int usableH() {
        return JujutsuMenuScreen.getContentHeight() - 4;
    }

    /** The panda stage takes about a third of the window width, at least 124px. */
    private static int stageW() {
        // Example: an inside width of 400 gives 136. An inside width of 300 gives 102, which is
        // raised to 124.
        return Math.max(124, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH * 34 / 100);
    }

    private static int colX() { return stageW() + 6; }
    private static int colW() { return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - colX() - 4; }

    private static int blockH() { return usableH(); }

    private static int blockTop() { return 0; }

    private static int[] bubbleRect() { return new int[]{colX(), blockTop(), colW(), 34}; }

    /** Rows share what is left below the 38px speech area and above the 34px buy strip. */
    private int rowH() {
        // At least two shares, so a single item doesn't stretch to fill the column. Example:
        // blockH 200 with 3 items leaves 200 - 38 - 34 - 8 = 120, giving 40px rows. Rows never go
        // below 24px.
        int n = Math.max(2, items.size());
        int free = blockH() - 38 - 34 - (n - 1) * ROW_GAP;
        return Math.max(24, free / n);
    }

    private int[] rowRect(int i) {
        return new int[]{colX(), blockTop() + 38 + i * (rowH() + ROW_GAP), colW(), rowH()};
    }

    private static int[] buyRect() {
        // Pinned to the window's bottom-right.
        return new int[]{JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 4 - 96, blockTop() + blockH() - 28, 96, 28};
    }

    /** Where the counter meets the floor. Everything else in the stage follows from this. */
    private static int counterY() {
        // The 42px below the counter hold the 14px counter top and the coin balance row.
        return usableH() - 42;
    }

    /** The panda's standing room. */
    private static int[] pandaRect() {
        return new int[]{4, 30, stageW() - 8, counterY() - 30};
    }

    // ── widget layout ───────────────────────────────────────────────────────────────────────────

    @Override
    public void addWidgets() {
        // All three index-aligned lists are reset here together. drawRow and tick index rowPop and
        // items by row-button position without bounds checks.
        this.rowButtons.clear();
        this.rowPop.clear();
        this.originReady = false;
        this.items = new ArrayList<>(ShopSystem.getAllItems());

        // Every row has the same size, so row 0's rect sizes all buttons. The fallback is only
        // reached when there are no rows to build.
        int[] p0 = this.items.isEmpty() ? new int[]{0, 0, 10, 10} : rowRect(0);
        for (int i = 0; i < this.items.size(); i++) {
            final int idx = i;
            Button row = Button.m_253074_(Component.m_237113_(this.items.get(i).name()), button -> select(idx))
                    .m_252987_(0, 0, p0[2], p0[3]).build(JujutsuMenuScreen::menuButton);
            row.m_93650_(0F);
            this.rowButtons.add(row);
            this.rowPop.add(new Tw.V(0));
            this.addRenderableWidget(row);
        }

        int[] b = buyRect();
        this.buyButton = Button.m_253074_(Component.m_237113_("Buy"), button -> clickBuy())
                .m_252987_(0, 0, b[2], b[3]).build(JujutsuMenuScreen::menuButton);
        this.buyButton.m_93650_(0F);
        this.addRenderableWidget(this.buyButton);

        int[] p = pandaRect();
        this.pandaButton = Button.m_253074_(Component.m_237113_("Panda"), button -> clickPanda())
                .m_252987_(0, 0, p[2], p[3]).build(JujutsuMenuScreen::menuButton);
        this.pandaButton.m_93650_(0F);
        this.addRenderableWidget(this.pandaButton);

        int[] bd = bubbleRect();
        this.bubbleButton = Button.m_253074_(Component.m_237113_("Skip"), button -> this.lineSkipped = true)
                .m_252987_(0, 0, bd[2], bd[3]).build(JujutsuMenuScreen::menuButton);
        this.bubbleButton.m_93650_(0F);
        this.addRenderableWidget(this.bubbleButton);

        // Hidden until tick() places them at the painted origin.
        for (Button row : this.rowButtons) row.f_93624_ = false;
        this.buyButton.f_93624_ = false;
        this.pandaButton.f_93624_ = false;
        this.bubbleButton.f_93624_ = false;
    }

    // ── behavior ────────────────────────────────────────────────────────────────────────────────

    private void select(int index) {
        this.selected = index;
    }

    private void clickBuy() {
        Minecraft mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null || isShopLocked()) return;
        // Purchase already in flight: ignore further clicks until it resolves.
        if (this.pendingBuyCp >= 0) return;
        this.buyPressedAt = Util.m_137550_();
        if (this.selected < 0 || this.selected >= this.items.size()) {
            say("Pick something first. I'm not a mind reader.", 2, 0.7F);
            return;
        }
        ShopItem item = this.items.get(this.selected);
        int cp = coins(mc.f_91074_);
        // Only avoids sending a request the player plainly cannot afford; the server still
        // decides.
        if (cp < item.cost()) { poor(); return; }
        // The panda celebrates only when the server's change shows up. If nothing moves within
        // 40 ticks, it apologizes instead.
        this.pendingBuyCp = cp;
        this.pendingStock = stock(item, mc.f_91074_);
        this.pendingTicks = 40;
        // Set before the server answers so the stamp and stock check follow this row even if the
        // selection changes while waiting.
        this.stampRow = this.selected; // receipt lands on what was actually bought
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage(item.id()));
    }

    /** Not enough coins: complaint, row shake, sweat emote. */
    private void poor() {
        long now = Util.m_137550_();
        say(PandaShopLines.next(PandaShopLines.POOR), 3, 0.6F);
        this.shakeRow = this.selected;
        this.shakeRowAt = now;
        setEmote(EMOTE_SWEAT, now);
        if (!this.pandaTickFailed && this.pandaEntity instanceof Panda panda) panda.m_29206_(30);
        play(SoundEvents.f_12183_, 1.0F, 0.5F);
    }

    /** Purchase confirmed: line, stamp, flying coins, heart emote. */
    private void bought() {
        long now = Util.m_137550_();
        say(PandaShopLines.next(PandaShopLines.BUY), 3, 0.8F);
        this.stampStart = now;
        this.coinsStart = now;
        setEmote(EMOTE_HEART, now);
        this.shake.hit(1.5F, 90, now);
        play(SoundEvents.f_11871_, 1.0F, 0.5F);
        play(SoundEvents.f_12179_, 1.2F, 0.5F);
    }

    private void clickPanda() {
        long now = Util.m_137550_();
        int n = pokeCount++;
        // Every poke line once, then the last three loop.
        int index = n < PandaShopLines.POKE.length ? n
                : (PandaShopLines.POKE.length - 3) + (n - PandaShopLines.POKE.length) % 3;
        say(PandaShopLines.POKE[index], 1, 0.7F);
        this.shake.hit(1.0F, 70, now);
        // These branches are tied to array positions in PandaShopLines.POKE. Reordering or
        // shortening that array changes which poke sneezes and which turns angry. With 10 or fewer
        // lines the angry branch never runs.
        if (index == 6) {
            play(SoundEvents.f_12177_, 1.0F, 0.5F);
            sneeze();
        } else if (index == 7) {
            play(SoundEvents.f_12187_, 1.0F, 0.5F);
        } else {
            play(SoundEvents.f_12179_, 1.0F, 0.45F);
        }
        if (index >= 10) {
            setEmote(EMOTE_ANGRY, now);
            this.angryUntil = now + 1000L;
        }
    }

    private void sneeze() {
        if (!this.pandaTickFailed && this.pandaEntity instanceof Panda panda) {
            panda.m_29210_(1);
            panda.m_29220_(true);
        }
    }

    private void setEmote(ResourceLocation texture, long now) {
        this.emote = texture;
        this.emoteStart = now;
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        if (this.minecraft != null) {
            this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
        }
    }

    /** Lower priority waits for the current line to finish; equal or higher interrupts. */
    private void say(String text, int priority, float pitch) {
        // A rejected line is dropped, not queued. Priorities in use: 0 hover, 1 poke, 2 greeting
        // and the no-selection hint, 3 purchase results. Once the current line has fully typed
        // out, any priority replaces it.
        if (priority < this.linePriority && !lineDone()) return;
        Font font = this.minecraft.f_91062_;
        List<String> lines = new ArrayList<>();
        // Wrap width leaves 8px padding on each side, matching the r[0] + 8 text offset in
        // drawBubble.
        for (FormattedText part : font.m_92865_().m_92432_(text, bubbleRect()[2] - 16, Style.f_131099_)) {
            lines.add(part.getString());
        }
        this.line = text;
        this.wrapped = lines;
        this.linePriority = priority;
        this.lineStart = Util.m_137550_();
        this.lineSkipped = false;
        this.spokenChars = 0;
        this.voicePitch = pitch;
    }

    private boolean lineDone() {
        return visibleChars(Util.m_137550_()) >= this.line.length();
    }

    /** Typewriter rhythm: 20ms per character, extra pauses after commas and sentence ends. */
    private int visibleChars(long now) {
        if (this.lineSkipped) return this.line.length();
        long t = now - this.lineStart;
        for (int i = 0; i < this.line.length(); i++) {
            t -= 20L;
            if (t < 0) return i;
            char c = this.line.charAt(i);
            if (i < this.line.length() - 1) {
                t -= c == ',' ? 120L : (c == '.' || c == '?') ? 300L : 0L;
            }
            if (t < 0) return i + 1;
        }
        return this.line.length();
    }

    /** Hover lines per item; items without any stay silent on hover. */
    private String[] hoverLines(ShopItem item) {
        return switch (item.id()) {
            case "scroll_ct_reroll" -> PandaShopLines.HOVER_CT;
            case "scroll_clan_reroll" -> PandaShopLines.HOVER_CLAN;
            default -> null;
        };
    }

    // ── timelines ───────────────────────────────────────────────────────────────────────────────

    private void onEnter(long now) {
        this.rowsStart = now;
        if (!metThisSession) {
            metThisSession = true;
            this.arrivalStart = now;
            this.landed = false;
            this.rowsStart = now + 380; // stage slides in first, rows cascade after
            say(PandaShopLines.next(PandaShopLines.GREET), 2, 0.7F);
            // Has to come after say(), which resets lineStart to now. Shifting it also delays the
            // bubble, which starts opening 160ms before lineStart.
            this.lineStart = now + 380; // greeting starts once the stage has arrived
        } else {
            say(PandaShopLines.next(PandaShopLines.RETURN), 2, 0.7F);
        }
    }

    // ── frame update ────────────────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // Widgets follow the origin cached by drawContents; they stay hidden until it has run.
        if (this.screen == null || this.minecraft == null || this.minecraft.f_91074_ == null) return;
        // Widgets stay hidden until drawContents has cached an origin. Positions always come from
        // the previous frame's origin.
        boolean locked = isShopLocked() || !this.originReady;
        int ox = this.renderOriginX, oy = this.renderOriginY;
        for (int i = 0; i < this.rowButtons.size(); i++) {
            Button row = this.rowButtons.get(i);
            row.f_93624_ = !locked;
            int[] r = rowRect(i);
            row.m_264152_(ox + r[0], oy + r[1]);
        }
        place(this.buyButton, buyRect(), ox, oy, locked);
        place(this.pandaButton, pandaRect(), ox, oy, locked);
        place(this.bubbleButton, bubbleRect(), ox, oy, locked);

        long now = Util.m_137550_();
        int nowHover = -1;
        for (int i = 0; i < this.rowButtons.size(); i++) {
            if (this.rowButtons.get(i).m_274382_()) nowHover = i;
        }
        if (nowHover != this.hovered) {
            this.hovered = nowHover;
            this.hoverSince = now;
            this.hoverSpoken = false;
            if (nowHover >= 0) play(SoundEvents.f_12634_, 1.8F, 0.12F);
        }
        // Speak about a row only after hovering it for 250ms.
        if (this.hovered >= 0 && !this.hoverSpoken && now - this.hoverSince >= 250L) {
            this.hoverSpoken = true;
            // Valid because rowButtons, rowPop and items are rebuilt together in addWidgets and
            // share indices.
            String[] lines = hoverLines(this.items.get(this.hovered));
            if (lines != null) say(PandaShopLines.next(lines), 0, 0.7F);
        }

        // Coin count animates toward the real value every time it changes.
        int cp = coins(this.minecraft.f_91074_);
        // Restarts from the value currently on screen, so a second change mid-animation continues
        // smoothly instead of jumping. shownCpTo starts at 0, so the first tick animates from 0 up
        // to the real balance.
        if (cp != this.shownCpTo) {
            this.shownCpFrom = shownValue(now);
            this.shownCpTo = cp;
            this.shownCpAt = now;
        }

        // Pending purchase: confirmed once coins drop or the stock counter changes; otherwise
        // the panda apologizes when the wait runs out.
        if (this.pendingBuyCp >= 0) {
            // Either sign confirms the purchase: coins below the pre-click snapshot, or a changed
            // owned-count on the row the receipt targets. A coin drop from any other cause also
            // counts. A rise never confirms.
            boolean stockChanged = this.stampRow >= 0 && this.stampRow < this.items.size()
                    && !this.pendingStock.equals(stock(this.items.get(this.stampRow), this.minecraft.f_91074_));
            if (cp < this.pendingBuyCp || stockChanged) {
                this.pendingBuyCp = -1;
                bought();
            } else if (--this.pendingTicks <= 0) {
                this.pendingBuyCp = -1;
                say("My ledger's slow today. Check your pockets first.", 3, 0.6F);
            }
        }

        tickPanda(now);
    }

    private void tickPanda(long now) {
        LivingEntity e = this.pandaEntity;
        // After a world change the entity belongs to the old level and is not touched. ensurePanda
        // builds a new one on the next overlay draw.
        if (e == null || this.pandaLevel != this.minecraft.f_91073_) return;
        if (e instanceof Panda p) {
            // Recent angry poke turns the panda aggressive for a moment.
            Panda.Gene want = now < this.angryUntil ? Panda.Gene.AGGRESSIVE : Panda.Gene.NORMAL;
            // Both setters are kept equal, matching how ensurePanda initialises the panda. They
            // are only called when the value differs.
            if (p.m_29154_() != want) { p.m_29099_(want); p.m_29116_(want); }

            if (--this.nextSneezeIn <= 0) {
                // Counts tickPanda calls. The next sneeze falls 600–1199 calls later, independent
                // of pokes.
                this.nextSneezeIn = 600 + (int) (Math.random() * 600);
                sneeze();
            }
            // eatCycle starts at 0, so the first call switches eating on. Eating then lasts 60–119
            // calls and pausing lasts 20–49 calls.
            if (--this.eatCycle <= 0 && !this.pandaTickFailed) {
                this.pandaEating = !this.pandaEating;
                p.m_29216_(this.pandaEating);
                this.eatCycle = this.pandaEating ? 60 + (int) (Math.random() * 60) : 20 + (int) (Math.random() * 30);
            }
        }
        // The entity lives in no ticked world, so advance its tick count by hand for animations.
        e.f_19797_++;
        if (this.pandaTickFailed) return;
        // Once this throws, only the tick count advances. ensurePanda clears pandaTickFailed when
        // it builds a fresh entity.
        try { e.m_8119_(); } catch (RuntimeException ex) {
            // Warn once, then keep the idle pose.
            this.pandaTickFailed = true;
            JujutsucraftaddonMod.LOGGER.warn("Shop panda tick failed, using idle pose", ex);
        }
    }

    private static void place(Button b, int[] r, int ox, int oy, boolean locked) {
        if (b == null) return;
        b.f_93624_ = !locked;
        b.m_264152_(ox + r[0], oy + r[1]);
    }

    // ── canvas ──────────────────────────────────────────────────────────────────────────────────

    private int shownValue(long now) {
        float t = Tw.OUT_CUBIC.at(Tw.clamp01((now - this.shownCpAt) / 300f));
        return Math.round(this.shownCpFrom + (this.shownCpTo - this.shownCpFrom) * t);
    }

    /**
     * Caches the render origin for tick() and treats any gap of more than 1.5s since the last
     * shop frame as a fresh arrival.
     */
    @Override
    public void drawContents(GuiGraphics g, int x, int y) {
        this.renderOriginX = x;
        this.renderOriginY = y;
        this.originReady = true;
        long now = Util.m_137550_();
        // lastDrawMs and metThisSession are static, so every ShopTab instance shares them. The
        // greeting plays once per game run and later re-entries get a RETURN line. Drawing must
        // keep running every frame, or a pause longer than 1.5s counts as a fresh visit.
        if (now - lastDrawMs > 1500L) onEnter(now);
        lastDrawMs = now;
        super.drawContents(g, x, y);
    }

    /** Horizontal offset of the sliding stage; plays the landing shake and sounds once. */
    private int stageSlide(long now) {
        float t = Tw.clamp01((now - this.arrivalStart) / 360f);
        if (t >= 1 && !this.landed) {
            this.landed = true;
            this.shake.hit(2.0F, 80, now);
            play(SoundEvents.f_12634_, 0.8F, 0.6F);
            play(SoundEvents.f_12179_, 1.0F, 0.45F);
        }
        // Starts fully off-stage at -(stageW + 12) and eases to 0 over 360ms. The landing shake
        // and sounds fire once per arrival, because landed is only cleared by onEnter. This method
        // runs from both drawStage and drawOverlay.
        return t >= 1 ? 0 : Math.round((1 - Tw.OUT_QUINT.at(t)) * -(stageW() + 12));
    }

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        Minecraft mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null) return;
        Font font = mc.f_91062_;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        if (isShopLocked()) {
            drawLockOverlay(g, font, w);
            return;
        }

        long now = Util.m_137550_();
        // The whole tab shakes together.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.shake.dx(now), this.shake.dy(now), 0.0F);
        // One crumpled paper sheet across both columns.
        InkUi.tile(g, InkUi.CRUMPLE, -2, -2, w + 4, JujutsuMenuScreen.getContentHeight() + 4, 256, 256);

        drawStage(g, font, now);
        drawBubble(g, font, now);

        // ── the paper stack ──────────────────────────────────────────────────────────────────────
        for (int i = 0; i < this.items.size(); i++) drawRow(g, font, mc.f_91074_, i, now);

        drawInfo(g, font, mc.f_91074_);
        drawBuy(g, font, mc.f_91074_, now);
        drawStamp(g, font, now);
        g.m_280168_().m_85849_();
    }

    private void drawStage(GuiGraphics g, Font font, long now) {
        int sw = stageW(), h = usableH(), cy = counterY();
        int slide = stageSlide(now);
        // The whole room slides in as one.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(slide, 0.0F, 0.0F);

        // Wall above the counter.
        InkUi.tile(g, InkUi.WOOD_WALL, 0, 0, sw, cy, 64, 64);
        // Shelves every 44px down the wall.
        for (int sy = 34; sy < cy - 36; sy += 44) {
            InkUi.tile(g, InkUi.SHELF, 12, sy, sw - 24, 40, 96, 40);
        }
        // Two swaying lanterns, top-left and top-right.
        float sway = (float) Math.sin(now * 0.0016) * 2.5F;
        drawLantern(g, 16, 22, sway);
        drawLantern(g, sw - 38, 22, -sway * 0.8F);

        // Bamboo frame on both sides.
        InkUi.tile(g, InkUi.BAMBOO, 0, 12, 12, cy - 12, 12, 64);
        InkUi.tile(g, InkUi.BAMBOO, sw - 12, 12, 12, cy - 12, 12, 64);

        // Sign board.
        g.m_280509_(0, 0, sw, 13, 0xFF191613);
        g.m_280509_(0, 12, sw, 13, 0xFF2A2622);
        String sign = "CURSED COIN SHOP";
        g.m_280056_(font, sign, (sw - font.m_92895_(sign)) / 2, 2, 0xFFEFE9DC, false);

        // Awning and counter.
        InkUi.tile(g, InkUi.AWNING, 0, 13, sw, 26, 64, 26);
        InkUi.tile(g, InkUi.COUNTER, 0, cy, sw, 14, 64, 32);
        // Dark floor under the counter.
        g.m_280509_(0, cy + 14, sw, h + 4, 0xFF0C0B0A);
        // Corner coordinates, so this is a 1px edge line along the top of the floor.
        g.m_280509_(0, cy + 14, sw, cy + 15, 0xFF2A2622);

        // Coin icon and the animated balance.
        InkUi.image(g, InkUi.COIN, 8, cy + 19, 16, 16, 16, 16, 1, 1, 1, 1);
        String n = String.valueOf(shownValue(now));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(28.0F, cy + 19.0F, 0.0F);
        g.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        g.m_280056_(font, n, 0, 0, 0xFFEFE9DC, false);
        g.m_280168_().m_85849_();
        String unit = "coins";
        int unitX = 28 + font.m_92895_(n) * 2 + 4;
        if (unitX + font.m_92895_(unit) < sw - 4) g.m_280056_(font, unit, unitX, cy + 26, 0xFFA89F8C, false);

        g.m_280168_().m_85849_();
    }

    private void drawLantern(GuiGraphics g, int x, int y, float sway) {
        InkUi.light(g, x + 11, y + 18, 44, 1.0F, 0.55F, 0.25F, 0.5F); // warm glow under the lamp
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 11F, y, 0.0F); // pivot at the hook
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(sway));
        g.m_280168_().m_252880_(-11F, 0.0F, 0.0F);
        InkUi.image(g, InkUi.LANTERN, 0, 0, 22, 34, 22, 34, 1, 1, 1, 1);
        g.m_280168_().m_85849_();
    }

    private void drawBubble(GuiGraphics g, Font font, long now) {
        int[] r = bubbleRect();
        // Grows from 0 at lineStart - 160ms to full at lineStart. say() sets lineStart to now, so
        // ordinary lines open fully at once; only the delayed greeting visibly unfolds.
        float open = Tw.OUT_QUINT.at(Tw.clamp01((now - this.lineStart + 160L) / 160f));
        if (open < 0.02F) return;
        int bw = Math.round(r[2] * open);
        InkUi.paper(g, r[0], r[1], bw, r[3], 1.0F);
        // Tail pointing toward the panda.
        for (int i = 0; i < 4; i++) {
            g.m_280509_(r[0] - 4 + i, r[1] + 16 - i, r[0] - 3 + i, r[1] + 20 + i, 0xFFE8E0CE);
        }
        if (open < 0.95F) return; // text appears when the shape is mostly there
        int visible = visibleChars(now);
        if (visible > this.spokenChars) {
            // One voice blip per two characters, skipping spaces.
            if (visible / 2 > this.spokenChars / 2 && this.line.charAt(Math.max(0, visible - 1)) != ' ') {
                float pitch = this.voicePitch * (0.9F + (float) Math.random() * 0.2F);
                if (this.minecraft != null) {
                    this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_12209_.m_203334_(), pitch, 0.22F));
                }
            }
            this.spokenChars = visible;
        }
        int consumed = 0;
        for (int i = 0; i < this.wrapped.size() && i < 2; i++) {
            String seg = this.wrapped.get(i);
            // Counts one separator character between wrapped lines so the typewriter index stays
            // aligned with the characters of line. Only the first two wrapped lines are drawn;
            // later text still takes time to type.
            int n = Math.max(0, Math.min(seg.length(), visible - consumed));
            g.m_280056_(font, seg.substring(0, n), r[0] + 8, r[1] + 7 + i * 10, 0xFF0C0B0A, false);
            consumed += seg.length() + (i < this.wrapped.size() - 1 ? 1 : 0);
        }
    }

    /** What the player already owns of a reroll item; empty for anything without a counter. */
    private String stock(ShopItem item, LocalPlayer player) {
        JujutsucraftaddonModVariables.PlayerVariables pv = player
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (pv == null) return "";
        return switch (item.id()) {
            case "scroll_ct_reroll" -> "owned " + pv.RerollsCT;
            case "scroll_clan_reroll" -> "owned " + pv.RerollsClan;
            default -> "";
        };
    }

    /** 2 if every item's name and cost fit a row of width w at double size, else 1 for all rows. */
    private int nameScale(Font font, int w) {
        for (ShopItem item : this.items) {
            // Width of the full row at double size: 46 for icon and padding, name x2, an 8px gap,
            // 16 for the coin, cost x2 and 8 padding. One item that overflows drops every row to
            // scale 1 so rows stay uniform.
            if (46 + font.m_92895_(item.name()) * 2 + 8 + 16 + font.m_92895_(String.valueOf(item.cost())) * 2 + 8 > w) {
                return 1;
            }
        }
        return 2;
    }

    private void drawRow(GuiGraphics g, Font font, LocalPlayer player, int i, long now) {
        ShopItem item = this.items.get(i);
        int[] r = rowRect(i);
        boolean sel = i == this.selected;
        boolean hov = this.rowButtons.size() > i && this.rowButtons.get(i).m_274382_();

        // Emphasis: selected > hovered > rest.
        Tw.V pop = this.rowPop.get(i);
        pop.set(sel ? 1F : hov ? 0.5F : 0F, 70, Tw.OUT_CUBIC, now);
        float p = pop.get(now);

        // Rows slide in top to bottom.
        float in = Tw.stagger(now, this.rowsStart, i, this.items.size(), 20, 250, 180, Tw.OUT_QUINT);
        // Starts pushed right by the row width plus 12, so it is off the column, and slides to 0.
        // Emphasis nudges the row up to 4px to the left.
        int dx = Math.round((1 - in) * (r[2] + 12)) - Math.round(p * 4);
        if (i == this.shakeRow && now - this.shakeRowAt < 160) {
            dx += Math.round((float) Math.sin((now - this.shakeRowAt) * 0.12) * 2F);
        }
        int x = r[0] + dx, y = r[1];

        InkUi.paper(g, x, y, r[2], r[3], 0.88F + p * 0.12F);
        int midY = y + r[3] / 2;
        if (sel) g.m_280509_(x + 2, y + 3, x + 5, y + r[3] - 3, 0xFFB5261A);

        boolean canPay = coins(player) >= item.cost();
        // Rows at least 48px tall draw at double scale.
        int big = r[3] >= 48 ? 2 : 1;
        int nameBig = big == 2 ? nameScale(font, r[2]) : 1;

        // Icon column.
        int icx = x + 8, isz = 16 * big;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(icx, midY - isz / 2, 0.0F);
        g.m_280168_().m_85841_(big, big, 1.0F);
        g.m_280480_(ShopSystem.iconFor(item.id()), 0, 0);
        g.m_280168_().m_85849_();

        // Name and description beside the icon; cost, coin and stock in the right column.
        int tx = icx + isz + 6;
        int nh = 8 * nameBig + 2 + 8;
        // The cost column centres on the row scale (big), while the name block centres on nameBig;
        // the two differ when names drop to scale 1.
        int rowCy = midY - (8 * big + 2 + 8) / 2;
        String coins = String.valueOf(item.cost());
        int cwid = font.m_92895_(coins) * big;
        int cxr = x + r[2] - 8 - cwid;
        // Divided by nameBig because the truncation width is in unscaled font pixels.
        int maxName = (cxr - 6 - 8 * big - tx) / nameBig;
        int ny = midY - nh / 2;
        InkUi.scaled(g, font, font.m_92834_(item.name(), maxName), tx, ny, nameBig, 0xFF0C0B0A);
        g.m_280056_(font, item.description(), tx, ny + 8 * nameBig + 2, SOFT_ON_PAPER, false);

        InkUi.scaled(g, font, coins, cxr, rowCy, big, canPay ? 0xFF0C0B0A : 0xFFB5261A);
        InkUi.image(g, InkUi.COIN, cxr - 3 - 8 * big, rowCy, 8 * big, 8 * big, 16, 16, 1, 1, 1, 1);

        String stock = stock(item, player);
        g.m_280056_(font, stock, x + r[2] - 8 - font.m_92895_(stock), rowCy + 8 * big + 2, SOFT_ON_PAPER, false);
    }

    private void drawInfo(GuiGraphics g, Font font, LocalPlayer player) {
        if (this.selected < 0 || this.selected >= this.items.size()) return;
        int cost = this.items.get(this.selected).cost();
        int cp = coins(player);
        String delta = cp >= cost ? (cp - cost) + " coins left after this." : (cost - cp) + " coins short.";
        int bottom = blockTop() + blockH();
        g.m_280056_(font, delta, colX() + 8, bottom - 18, 0xFFA89F8C, false);
    }

    /** The Buy button: tinted paper when affordable, dark slab otherwise. */
    private void drawBuy(GuiGraphics g, Font font, LocalPlayer player, long now) {
        int[] r = buyRect();
        boolean ready = this.selected >= 0 && this.selected < this.items.size()
                && coins(player) >= this.items.get(this.selected).cost();
        boolean hov = this.buyButton != null && this.buyButton.m_274382_();
        // Shifts the button down 1px for 90ms after each click.
        int press = now - this.buyPressedAt < 90L ? 1 : 0;
        int x = r[0], y = r[1] + press;

        if (ready) {
            InkUi.paperTinted(g, x, y, r[2], r[3], hov ? 0.92F : 0.82F, 0.20F, 0.14F);
        } else {
            g.m_280509_(x, y, x + r[2], y + r[3], 0xFF0C0B0A);
            g.m_280637_(x, y, r[2], r[3], 0xFF494236);
        }
        String label = "BUY";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + (r[2] - font.m_92895_(label) * 2) / 2F, y + 7.0F, 0.0F);
        g.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        g.m_280056_(font, label, 0, 0, ready ? 0xFFE8E0CE : 0xFFA89F8C, false);
        g.m_280168_().m_85849_();
    }

    /** "SOLD" stamp slamming onto the bought row, fading out after one second. */
    private void drawStamp(GuiGraphics g, Font font, long now) {
        long t = now - this.stampStart;
        if (t < 0 || t > 1200L || this.stampRow < 0 || this.stampRow >= this.items.size()) return;
        int[] r = rowRect(this.stampRow);
        float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / 90f)); // slams in, then rests
        float scale = 1.6F - fall * 0.6F;
        // Fades in with the 90ms slam, holds, then fades to zero between 1000ms and 1200ms.
        float alpha = (t < 90 ? fall : 1F) * (t > 1000L ? 1F - (t - 1000L) / 200F : 1F);
        // Taller rows get the big stamp.
        boolean big = r[3] >= 36;
        int size = big ? 60 : 38;
        float cx = r[0] + r[2] * 0.62F, cy = r[1] + r[3] / 2F;
        g.m_280168_().m_85836_();
        // Raised in z so the stamp draws over the rows.
        g.m_280168_().m_252880_(cx, cy, 300.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8F));
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        InkUi.image(g, InkUi.STAMP, -size / 2, -size / 2, size, size, 64, 64, 1, 1, 1, alpha);
        String word = "SOLD";
        int wScale = big ? 2 : 1;
        g.m_280168_().m_85841_(wScale, wScale, 1.0F);
        g.m_280056_(font, word, -font.m_92895_(word) / 2, -4, InkUi.alpha(0xE8E0CE, alpha), false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void drawOverlay(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // A locked shop never creates the panda.
        if (isShopLocked()) return;
        Minecraft mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        long now = Util.m_137550_();
        int inset = JujutsuMenuScreen.getContentTopInset();
        int slide = stageSlide(now);
        int ox = x + slide, oy = y + inset;
        int[] r = pandaRect();
        LivingEntity e = ensurePanda(mc);
        if (e != null) {
            int cx = ox + stageW() / 2, cy = oy + counterY();
            // 50 at the 124px minimum stage, growing in proportion; the JJC model is drawn 10%
            // smaller.
            int scale = stageW() * 50 / 124; // scales with the stage width
            if (JJC_PANDA) scale = scale * 9 / 10;
            int feet = cy + scale / 4; // feet sit below the counter edge
            float mx = mouseX, my = mouseY;
            // The head looks at the hovered row, otherwise at the pointer.
            if (this.hovered >= 0) {
                int[] hr = rowRect(this.hovered);
                // Uses the unslid x and the row's left edge, so the head turns toward the start of
                // the row.
                mx = x + hr[0];
                my = oy + hr[1] + hr[3] / 2f;
            }
            float headTargetX = (cx - mx) * 0.30F;
            float headTargetY = (feet - scale * 1.05F - my) * 0.30F; // measured from eye height
            // First frame snaps to the target so the head doesn't swing in from zero.
            if (!this.headInit) {
                this.headInit = true;
                // A 1ms tween started 10ms ago is already finished, so the head begins at its
                // target.
                this.headX.set(headTargetX, 1, Tw.OUT_CUBIC, now - 10L);
                this.headY.set(headTargetY, 1, Tw.OUT_CUBIC, now - 10L);
            }
            this.headX.set(headTargetX, 200, Tw.OUT_CUBIC, now);
            this.headY.set(headTargetY, 200, Tw.OUT_CUBIC, now);
            // Clip the model to the panda's standing room.
            JujutsuMenuScreen.menuScissor(graphics,
                    Math.max(x, ox + r[0]), oy + r[1], ox + r[0] + r[2], oy + r[1] + r[3]);
            try {
                InkUi.model(graphics, cx, feet, scale, this.headX.get(now), this.headY.get(now), e);
            } catch (RuntimeException ex) {
                JujutsucraftaddonMod.LOGGER.warn("Shop panda render failed", ex);
                // A render failure also disables the panda for good; ensurePanda returns null from
                // then on.
                this.pandaDisabled = true;
                this.pandaEntity = null;
            }
            graphics.m_280618_();
            graphics.m_280262_();

            // Emote: pops above the panda, rises and fades over 600ms.
            long et = now - this.emoteStart;
            if (this.emote != null && et >= 0 && et < 600) {
                float a = et > 400 ? 1F - (et - 400) / 200F : 1F;
                int lift = (int) (et * 6 / 600);
                int ty = feet - scale * 2 - 2 - lift;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
                // Clamped to oy + 40 so the emote stays below the awning, which ends at y = 39. It
                // rises by 0–6px and fades between 400ms and 600ms.
                InkUi.image(graphics, this.emote, cx + scale / 2, Math.max(oy + 40, ty), 16, 16, 8, 8, 1, 1, 1, a);
                graphics.m_280168_().m_85849_();
            }
        }
        drawFlyingCoins(graphics, x, oy, now);
    }

    /** Eight coins arc from the Buy button to the coin pile on the counter. */
    private void drawFlyingCoins(GuiGraphics g, int x, int oy, long now) {
        long since = now - this.coinsStart;
        if (since < 0 || since > 520L) return;
        int[] b = buyRect();
        float fromX = x + b[0] + b[2] / 2F, fromY = oy + b[1] + 8;
        float toX = x + 16, toY = oy + counterY() + 27;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        for (int i = 0; i < 8; i++) {
            // Coin i starts at 25i ms and flies for 300ms. The last one lands at 475ms, inside the
            // 520ms window.
            float t = Tw.clamp01((since - i * 25L) / 300f); // staggered start per coin
            if (t <= 0 || t >= 1) continue;
            float e = Tw.OUT_CUBIC.at(t);
            float px = fromX + (toX - fromX) * e;
            float arc = (float) Math.sin(t * Math.PI);
            float py = fromY + (toY - fromY) * e - arc * (28 + i * 3);
            InkUi.image(g, InkUi.COIN, Math.round(px), Math.round(py), 8, 8, 16, 16, 1, 1, 1, 1);
        }
        g.m_280168_().m_85849_();
    }

    // ── entity ──────────────────────────────────────────────────────────────────────────────────

    private LivingEntity ensurePanda(Minecraft mc) {
        if (this.pandaDisabled) return null;
        // Reuses the entity within the same level. A level change rebuilds it and gives ticking
        // another chance.
        if (this.pandaEntity != null && this.pandaLevel == mc.f_91073_) return this.pandaEntity;
        this.pandaLevel = mc.f_91073_;
        this.pandaTickFailed = false;
        try {
            if (JJC_PANDA) {
                this.pandaEntity = (LivingEntity) JujutsucraftModEntities.PANDA_NORMAL.get().m_20615_(mc.f_91073_);
            } else {
                Panda p = EntityType.f_20507_.m_20615_(mc.f_91073_);
                if (p != null) {
                    p.m_29099_(Panda.Gene.NORMAL);
                    p.m_29116_(Panda.Gene.NORMAL);
                    p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41911_));
                    p.m_29208_(true);
                    // Parked far above the world; it is never ticked by the level.
                    p.m_6034_(0, 100000, 0);
                }
                this.pandaEntity = p;
            }
        } catch (RuntimeException ex) {
            JujutsucraftaddonMod.LOGGER.warn("Shop panda could not be created", ex);
            this.pandaEntity = null;
        }
        // Creation failure or a null result disables the panda for the rest of this tab instance;
        // nothing clears pandaDisabled.
        if (this.pandaEntity == null) this.pandaDisabled = true;
        return this.pandaEntity;
    }

    // ── lock overlay ────────────────────────────────────────────────────────────────────────────

    private void drawLockOverlay(GuiGraphics g, Font font, int w) {
        int h = JujutsuMenuScreen.getContentHeight();
        // Dark tint over the content.
        g.m_280509_(0, 0, w, h, 0xE6000000);
        // Tiled chains, offset on alternating rows.
        int step = Math.max(font.m_92895_("\u26D3") + 4, 14);
        int rowH = Math.max(font.f_92710_ + 4, 14);
        for (int y = 2; y < h; y += rowH) {
            // Alternate rows are shifted by half a step so the chains interlock.
            int xOffset = ((y / rowH) % 2 == 0) ? 0 : step / 2;
            for (int x = 2 + xOffset; x < w; x += step) {
                g.m_280056_(font, "\u26D3", x, y, 0x55FFFFFF, false);
            }
        }
        // Message box.
        String line1 = "SHOP LOCKED";
        String line2 = "Gamerule jjkuShopEnabled is set to false";
        String line3 = "Enable with: /gamerule jjkuShopEnabled true";
        int tw = Math.max(font.m_92895_(line1), Math.max(font.m_92895_(line2), font.m_92895_(line3)));
        int boxW = tw + 24;
        int boxH = 56;
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;
        g.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xEE100608);
        g.m_280637_(boxX, boxY, boxW, boxH, 0xFFAA2222);
        g.m_280056_(font, line1, (w - font.m_92895_(line1)) / 2, boxY + 8, 0xFFFF4444, false);
        g.m_280056_(font, line2, (w - font.m_92895_(line2)) / 2, boxY + 24, 0xFFFFFFFF, false);
        g.m_280056_(font, line3, (w - font.m_92895_(line3)) / 2, boxY + 38, 0xFFAAAAAA, false);
    }

    /** No shop category is marked work-in-progress. */
    public static boolean isWipCategory(ShopItem.ShopCategory cat) {
        return false;
    }

}

/*
 * Lays a SelectBoard over the JJC technique select screen, built with false where the second
 * screen passes true. The board is rebuilt after the superclass setup, draws as the background,
 * and ticks after the superclass. Any runtime failure in rebuild or draw goes to
 * JjcSelectScreenSwap.fallBack, which reopens a plain SelectTechniqueScreen on the same menu; only
 * the first failure across both ink screens acts.
 */
package com.fensafen.jujutsucraftaddon.client.screens.select;

import net.mcreator.jujutsucraft.client.gui.SelectTechniqueScreen;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The JJC technique select screen with the ink board drawn over it. If the
 * board fails, the plain JJC screen is opened instead.
 */
public class InkSelectTechniqueScreen extends SelectTechniqueScreen {

    /**
     * Held for the fallback screen's constructor.
     */
    private final Inventory inventory;
    private final SelectBoard board;

    /** Swapped in by {@link JjcSelectScreenSwap} over the JJC select screen. */
    public InkSelectTechniqueScreen(SelectTechniqueMenu menu,
                                    Inventory inventory, Component title,
                                    boolean boardOn) {
        super(menu, inventory, title);
        this.inventory = inventory;
        // boardOn comes from onOpening: true only when the replaced screen was an ink screen.
        this.board = new SelectBoard(this, false, boardOn);
    }

    @Override
    public void m_7856_() {
        super.m_7856_();
        try {
            board.rebuild(this.m_6702_(), this.f_169369_,
                    this.f_97735_, this.f_96543_, this.f_96544_);
        } catch (RuntimeException ex) {
            fallBack(ex);
        }
    }

    private void fallBack(RuntimeException ex) {
        JjcSelectScreenSwap.fallBack(this.f_96541_,
                () -> new SelectTechniqueScreen(this.m_6262_(),
                        inventory, this.m_96636_()), ex);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        try {
            board.draw(g, mx, my);
        } catch (RuntimeException ex) {
            SelectInk.recover(g);
            fallBack(ex);
        }
    }

    /**
     * Empty, so the superclass version of this draw step is skipped.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The board sees each click first; the superclass only gets clicks the board returns false
        // for.
        return board.mouseClicked(mx, my, button) || super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        return board.mouseScrolled(delta);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        board.tick();
    }
}

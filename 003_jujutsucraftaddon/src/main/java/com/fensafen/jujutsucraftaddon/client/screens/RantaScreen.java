/*
 * Shows a small menu of centered buttons, each of which sends an altar message to the server
 * carrying its page number (0 or 1) and then closes the screen; the Close button only closes.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageRanta;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class RantaScreen extends Screen {
   public RantaScreen() {
      super(Component.m_237113_("Ranta Zenin"));
   }

   protected void m_7856_() {
      int cx = this.f_96543_ / 2;
      // Buttons are 180 wide, centered on cx, and start a quarter of the way down; Close sits
      // further down to stand apart from the action buttons.
      int y = this.f_96544_ / 4;
      this.m_142416_(Button.m_253074_(Component.m_237113_("Evil Eye"), b -> this.send(0)).m_252987_(cx - 90, y, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Domain Expansion"), b -> this.send(1)).m_252987_(cx - 90, y + 24, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_()).m_252987_(cx - 90, y + 58, 180, 20).m_253136_());
   }

   private void send(int page) {
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      // With no local player nothing is sent and the screen stays open.
      if(player != null) {
         JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageRanta(page));
         this.m_7379_();
      }
   }

   public boolean m_7043_() {
      return false;
   }
}

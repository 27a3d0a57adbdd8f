/*
 * Builds a column of buttons that each send an altar message with a page index from 0 to 5 to the
 * server and then close the screen. The Close button shuts the screen without sending anything.
 * The page numbers follow the button order from top to bottom.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageReggie;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ReggieScreen extends Screen {
   public ReggieScreen() {
      super(Component.m_237113_("Reggie Star"));
   }

   protected void m_7856_() {
      int cx = this.f_96543_ / 2;
      // Rows start a quarter of the way down and step 24 pixels; Close is placed 34 below the last
      // action row instead of 24 to separate it.
      int y = this.f_96544_ / 4;
      this.m_142416_(Button.m_253074_(Component.m_237113_("Kitchen Knife"), b -> this.send(0)).m_252987_(cx - 90, y, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Car"), b -> this.send(1)).m_252987_(cx - 90, y + 24, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Truck"), b -> this.send(2)).m_252987_(cx - 90, y + 48, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("House"), b -> this.send(3)).m_252987_(cx - 90, y + 72, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Domain Expansion"), b -> this.send(4)).m_252987_(cx - 90, y + 96, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Bayer Knife"), b -> this.send(5)).m_252987_(cx - 90, y + 120, 180, 20).m_253136_());
      this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_()).m_252987_(cx - 90, y + 154, 180, 20).m_253136_());
   }

   private void send(int page) {
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      // The message is sent and the screen closed only when a local player exists; otherwise the
      // click does nothing.
      if(player != null) {
         JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AltarMessageReggie(page));
         this.m_7379_();
      }
   }

   public boolean m_7043_() {
      return false;
   }
}

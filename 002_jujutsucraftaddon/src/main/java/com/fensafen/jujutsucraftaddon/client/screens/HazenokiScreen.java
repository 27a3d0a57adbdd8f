/*
 * Menu of four stacked buttons: Tooth, Eye and Domain Expansion each send an AltarMessageHazenoki
 * carrying 0, 1 or 2 to the server and then close the screen, while Close only closes it.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHazenoki;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class HazenokiScreen extends Screen {

    public HazenokiScreen() {
        super(Component.literal("Iori Hazenoki"));
    }

    @Override
    protected void init() {
        // Buttons are 180 pixels wide and centered, starting a quarter of the way down and 24
        // pixels apart, with Close set 34 pixels below the last option.
        int cx = this.width / 2;
        int y = this.height / 4;

        // TOOTH
        this.addRenderableWidget(
            Button.builder(Component.literal("Tooth"), b -> {
                send(0);
            })
            .bounds(cx - 90, y, 180, 20)
            .build()
        );

        // EYE
        this.addRenderableWidget(
            Button.builder(Component.literal("Eye"), b -> {
                send(1);
            })
            .bounds(cx - 90, y + 24, 180, 20)
            .build()
        );

        // DOMAIN
        this.addRenderableWidget(
            Button.builder(Component.literal("Domain Expansion"), b -> {
                send(2);
            })
            .bounds(cx - 90, y + 48, 180, 20)
            .build()
        );

        // CLOSE
        this.addRenderableWidget(
            Button.builder(Component.literal("Close"), b -> {
                this.onClose();
            })
            .bounds(cx - 90, y + 82, 180, 20)
            .build()
        );
    }

    private void send(int page) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a client player nothing is sent and the screen stays open.
        if (player == null) return;

        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
            new AltarMessageHazenoki(page)
        );
        this.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

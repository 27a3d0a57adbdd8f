/*
 * Draws a clan emblem beside each player's name in the TAB list. The handler is injected before
 * every drawString call in the overlay's render method and captures render's locals to get each
 * entry's coordinates and GameProfile. It looks up the emblem string by the profile's UUID in
 * ClanEmblemClientCache and passes it to ClanBannerRender. Because require is 0 and locals are
 * captured fail-soft, a target or local layout that does not match skips the injection instead of
 * failing the load.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.ClanBannerRender;
import com.fensafen.jujutsucraftaddon.network.ClanEmblemClientCache;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayEmblemMixin {

    /**
     * Draws the clan emblem to the left of a player's name in the TAB list.
     */
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)I"),
            locals = LocalCapture.CAPTURE_FAILSOFT,
            require = 0)
    private void jjku$drawClanEmblem(GuiGraphics guiGraphics, int screenWidth, Scoreboard scoreboard, Objective objective,
                                     CallbackInfo ci,
                                     List<PlayerInfo> playerInfos,
                                     int maxNameWidth,
                                     int maxScoreWidth,
                                     int playerCount,
                                     int rows,
                                     int columns,
                                     boolean showFaces,
                                     int scoreAreaWidth,
                                     int columnWidth,
                                     int left,
                                     int top,
                                     int totalWidth,
                                     List<?> header,
                                     List<?> footer,
                                     int backgroundColor,
                                     int index,
                                     int column,
                                     int row,
                                     int x,
                                     int y,
                                     PlayerInfo playerInfo,
                                     GameProfile profile) {
        // Any Throwable is caught and dropped, so an emblem failure never interrupts drawing the
        // rest of the list.
        try {
            // Entries without a captured profile get no emblem.
            if (profile == null) return;
            UUID id = profile.getId();

            String emblem = ClanEmblemClientCache.getEmblem(id);
            // A null result means no emblem is cached for this UUID, and nothing is drawn.
            if (emblem == null) return;

            // Emblem sits 9 pixels left of the name
            int drawX = x - 9;
            // The emblem uses the same y as the name row, so the two stay aligned.
            int drawY = y;

            ClanBannerRender.drawEmblem(guiGraphics, emblem, drawX, drawY, 1);
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Passes a player's key press straight to AwakeningSystem.handleKeyPress without adding any
 * checks.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.world.entity.player.Player;

/**
 * 按键处理工具类
 */
public final class AwakeningKeybindHandler {

    private AwakeningKeybindHandler() {}

    public static void handlePress(Player player) {
        AwakeningSystem.handleKeyPress(player);
    }
}

/*
 * Supplies the world, the x, y, z position and the player that JJKURGuiScreen copies from its
 * menu.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface JJKURMenuProvider {

    Level getWorld();

    int getX();

    int getY();

    int getZ();

    Player getEntity();
}

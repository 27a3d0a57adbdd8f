/*
 * Read-only helpers for a player's Sukuna state: the size of a Sukuna-finger body-item stack,
 * whether the player is a vessel (passed to the enchain manager), and whether either technique
 * slot holds 1.0.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.bindingvow.enchain.SukunaEnchainManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SukunaFormUtil {
    public static final int FINGER_THRESHOLD = 3;

    private SukunaFormUtil() {
    }

    public static int fingerCount(Player player) {
        // A missing capability yields the empty stack, which counts as 0.
        ItemStack bodyItem = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(variables -> variables.BodyItem).orElse(ItemStack.f_41583_);
        // A body item of two fingers returns 2; any other item or an empty stack returns 0.
        return bodyItem != null && !bodyItem.m_41619_() && bodyItem.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get() ? bodyItem.m_41613_() : 0;
    }

    public static boolean isVessel(Player player) {
        return SukunaEnchainManager.isSukunaVessel(player);
    }

    public static boolean isSukunaForm(Entity entity) {
        if (entity instanceof Player player) {
            // Each slot reads 0.0 when the capability is absent, so such a player is never in
            // form.
            double ct = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(variables -> variables.PlayerCurseTechnique).orElse(0.0);
            double ct2 = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(variables -> variables.PlayerCurseTechnique2).orElse(0.0);
            return ct == 1.0 || ct2 == 1.0;
        } else {
            return false;
        }
    }
}

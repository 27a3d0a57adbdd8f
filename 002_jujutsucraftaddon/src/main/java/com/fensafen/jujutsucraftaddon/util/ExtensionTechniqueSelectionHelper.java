/*
 * Wraps a single call to the key-change procedure at the player's position, with the slot and flag
 * written and synced before the call and the flag reset and synced after it.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

/**
 * Selects a technique slot for the player through JJC's
 * KeyChangeTechniqueOnKeyPressed procedure, with noChangeTechnique set while
 * the procedure runs and cleared afterwards.
 */
public final class ExtensionTechniqueSelectionHelper {

    private ExtensionTechniqueSelectionHelper() {}

    public static void selectSlot(Player player, double slot) {
        // A null player returns before the capability is read, so nothing changes.
        if (player == null) return;
        // requireNonNull throws here, before any field is written, if the capability reference is
        // null.
        Capability<JujutsucraftModVariables.PlayerVariables> cap = Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY);

        player.getCapability(cap, null).ifPresent(jjc -> {
            jjc.PlayerSelectCurseTechnique = slot;
            jjc.noChangeTechnique = true;
            jjc.syncPlayerVariables(player);
        });
        // This call sits outside ifPresent, so it runs even when the player has no such
        // capability.
        KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);

        // The capability is looked up again so that noChangeTechnique is true only while the
        // procedure runs.
        player.getCapability(cap, null).ifPresent(jjc -> {
            jjc.noChangeTechnique = false;
            jjc.syncPlayerVariables(player);
        });
    }
}

/*
 * Limits the red-book technique list to players passing canUseAdminTechniqueList, and keeps a
 * per-thread flag that runAsInternalTechniqueSelection raises around a callback for
 * isInternalTechniqueSelection to read.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class JjkuPermissionUtil {

	private static final ThreadLocal<Boolean> INTERNAL_TECHNIQUE_SELECTION = ThreadLocal.withInitial(() -> false);

	private static final Component TECHNIQUE_LIST_RESTRICTED = Component
			.m_237113_("A lista de tecnicas do livro vermelho e restrita a administradores.");

	private JjkuPermissionUtil() {
	}

	public static boolean canUseAdminTechniqueList(Player player) {
		if (player == null) {
			return false;
		}
		MinecraftServer server = player.m_20194_();
		if (server != null && server.m_129792_()) {
			return true;
		}
		return player.m_20310_(2);
	}

	/**
	 * True means refuse; the refusal message is sent only when the player is non-null and m_5776_
	 * on its level is false.
	 */
	public static boolean rejectTechniqueList(Player player) {
		if (canUseAdminTechniqueList(player)) {
			return false;
		}
		if (player != null && !player.m_9236_().m_5776_()) {
			player.m_5661_(TECHNIQUE_LIST_RESTRICTED, true);
		}
		return true;
	}

	public static boolean isInternalTechniqueSelection() {
		return INTERNAL_TECHNIQUE_SELECTION.get();
	}

	public static boolean runAsInternalTechniqueSelection(BooleanSupplier action) {
		// Restoring the earlier value, not false, keeps an outer call's flag set after a nested
		// call, even when action throws.
		boolean previous = INTERNAL_TECHNIQUE_SELECTION.get();
		INTERNAL_TECHNIQUE_SELECTION.set(true);
		try {
			return action.getAsBoolean();
		} finally {
			INTERNAL_TECHNIQUE_SELECTION.set(previous);
		}
	}
}

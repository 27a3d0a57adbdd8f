/*
 * Static helper that runs a command as the given entity, using the entity's command source at
 * level 4. It does nothing for a null entity, when m_5776_ reports true for its level, or when the
 * entity has no server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * Runs a command on the server as the given entity with permission level 4.
 */
public final class ProcedureCommandHelper {

	private ProcedureCommandHelper() {
	}

	public static void runServerCommand(Entity entity, String command) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		MinecraftServer server = entity.m_20194_();
		if (server == null)
			return;
		// requireNonNull turns a null source stack, or a null command, into an immediate
		// NullPointerException rather than a silent skip.
		CommandSourceStack stack = Objects.requireNonNull(entity.m_20203_())
				.m_81325_(4);
		server.m_129892_().m_230957_(Objects.requireNonNull(stack), Objects.requireNonNull(command));
	}
}

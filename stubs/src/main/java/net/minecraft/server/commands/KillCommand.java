// Stand-in for Minecraft: KillCommand, the vanilla /kill command in the form the mod runs (kill the executing entity). The form with targets is left out: the stand-in's selectors read but do not apply [type=...] options, so "kill @e[type=!player]" would kill the players too.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class KillCommand {
	/** register: /kill, which kills the executing entity, for permission level 2. */
	public static void m_137807_(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(Commands.LEVEL_GAMEMASTERS))
				.executes(c -> {
					Entity target = c.getSource().m_81374_();
					target.m_6074_();
					c.getSource().m_288197_(() -> Component.m_237113_("Killed " + target.m_7755_().getString()), true);
					return 1;
				}));
	}
}

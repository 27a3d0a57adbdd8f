/*
 * Builds the clan command tree from ClanSystemManager's profile list at registration time. Each
 * non-empty profile id becomes one literal followed by a player argument. When that branch runs,
 * it switches on the clan's original id: three ids go to dedicated procedures, and every other id
 * goes to ClanSystemManager.assignClan.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clans.ClanSystemManager;
import com.fensafen.jujutsucraftaddon.procedures.ClanKugisakiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanKusakabeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanSungProcedure;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /jjkuClan &lt;clan&gt; &lt;Player&gt;: one literal per clan of ClanSystemManager (the rollable and the
 * command-only ones), its name without spaces. Sung, Kugisaki and Kusakabe run their own
 * procedures; the others are assigned through ClanSystemManager.
 */
@Mod.EventBusSubscriber
public class JjkuClanCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("jjkuClan").requires(s -> s.m_6761_(2));
		// The profile list is read once per registration event. A clan added to the manager later
		// gets a branch only when commands are registered again.
		for (ClanSystemManager.ClanProfile profile : ClanSystemManager.getAllProfiles()) {
			// A profile with an empty id gets no branch at all.
			if (profile.id.isEmpty())
				continue;
			// Spaces are stripped because a literal must be typed as one word. For example, an id
			// "Two Words" becomes the literal TwoWords, while the switch and assignClan still
			// receive "Two Words" with its space. Two ids that differ only by spaces would produce
			// the same literal.
			root.then(Commands.m_82127_(profile.id.replace(" ", ""))
					.then(Commands.m_82129_("Player", Objects.requireNonNull(EntityArgument.m_91466_())).executes(arguments -> {
						// The lambda captures this iteration's profile, so each branch switches on
						// its own clan id, not on the last one in the loop.
						switch (profile.id) {
							case "Sung" -> ClanSungProcedure.execute(arguments);
							case "Kugisaki" -> ClanKugisakiProcedure.execute(arguments);
							case "Kusakabe" -> ClanKusakabeProcedure.execute(arguments);
							// The target player is resolved from the "Player" argument here,
							// before the clan is assigned. The three cases above pass the raw
							// context instead.
							default -> ClanSystemManager.assignClan(EntityArgument.m_91474_(arguments, "Player"), profile.id);
						}
						return 0;
					})));
		}
		// Registration must come after the loop, because registering builds the command node from
		// the builder. Branches attached afterwards would not be included.
		event.getDispatcher().register(root);
	}
}

// Stand-in for Minecraft: AdvancementCommands, the vanilla /advancement command in the form the mod's users type: grant or revoke one advancement (all its criteria) for players.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only the "only ADVANCEMENT" form exists here, with no criterion argument, while Minecraft's
 * /advancement also has everything, from, through and until modes. A change is made by awarding or
 * revoking each criterion in turn, and the command fails when no target changed.
 */
public class AdvancementCommands {
	private static final DynamicCommandExceptionType ERROR_UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown advancement: " + id));
	private static final DynamicCommandExceptionType ERROR_NOTHING = new DynamicCommandExceptionType(what -> new LiteralMessage(String.valueOf(what)));

	/** register: /advancement grant|revoke TARGETS only ADVANCEMENT, for permission level 2. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("advancement").requires(s -> s.m_6761_(Commands.LEVEL_GAMEMASTERS)).then(action("grant", true)).then(action("revoke", false)));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean grant) {
		return Commands.m_82127_(name).then(Commands.m_82129_("targets", EntityArgument.m_91470_()).then(Commands.m_82127_("only")
				.then(Commands.m_82129_("advancement", new AdvancementArgument())
						.executes(c -> perform(c.getSource(), EntityArgument.m_91477_(c, "targets"), c.getArgument("advancement", ResourceLocation.class), grant)))));
	}

	/** Awards each criterion the player lacks (grant) or takes back each one the player has (revoke); the players it changed. */
	private static int perform(CommandSourceStack source, Collection<ServerPlayer> targets, ResourceLocation id, boolean grant) throws CommandSyntaxException {
		Advancement advancement = source.m_81377_().m_129889_().m_136041_(id);
		if (advancement == null)
			throw ERROR_UNKNOWN.create(id);
		int changed = 0;
		for (ServerPlayer player : targets) {
			PlayerAdvancements advancements = player.m_8960_();
			boolean any = false;
			for (String criterion : grant ? advancements.m_135996_(advancement).m_8219_() : advancements.m_135996_(advancement).m_8220_())
				any |= grant ? advancements.m_135988_(advancement, criterion) : advancements.m_135998_(advancement, criterion);
			if (any)
				changed++;
		}
		String who = targets.size() == 1 ? targets.iterator().next().m_36316_().getName() : targets.size() + " players";
		if (changed == 0)
			throw ERROR_NOTHING.create(grant ? "Couldn't grant advancement [" + id + "] to " + who + " as they already have it"
					: "Couldn't revoke advancement [" + id + "] from " + who + " as they don't have it");
		// The feedback names the advancement by its id, where Minecraft shows the advancement's
		// display title.
		source.m_288197_(() -> Component.m_237113_((grant ? "Granted the advancement [" : "Revoked the advancement [") + id + (grant ? "] to " : "] from ") + who), true);
		return changed;
	}

	/** The advancement's id: namespace:path up to the next space (minecraft when no namespace). */
	private static final class AdvancementArgument implements ArgumentType<ResourceLocation> {
		@Override
		public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
			int start = reader.getCursor();
			while (reader.canRead() && reader.peek() != ' ')
				reader.skip();
			String id = reader.getString().substring(start, reader.getCursor());
			ResourceLocation location = ResourceLocation.m_135820_(id);
			if (location == null)
				throw ERROR_UNKNOWN.create(id);
			return location;
		}
	}
}

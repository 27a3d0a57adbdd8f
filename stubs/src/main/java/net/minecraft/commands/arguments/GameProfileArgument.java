// Stand-in for Minecraft: GameProfileArgument, a command argument naming players by profile (online, or known to the server from an earlier login).
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
	public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

	protected GameProfileArgument() {
	}

	/** gameProfile */
	public static GameProfileArgument m_94584_() {
		return new GameProfileArgument();
	}

	public static GameProfileArgument gameProfile() {
		return m_94584_();
	}

	/** getGameProfiles */
	public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Result.class).m_6309_(context.getSource());
	}

	public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return m_94590_(context, name);
	}

	/** The parsed argument: its profiles are found when the command runs. */
	@FunctionalInterface
	public interface Result {
		/** getNames */
		Collection<GameProfile> m_6309_(CommandSourceStack source) throws CommandSyntaxException;
	}

	@Override
	public Result parse(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			EntitySelector selector = EntityArgument.m_91470_().parse(reader);
			return source -> {
				List<ServerPlayer> players = selector.m_121166_(source);
				if (players.isEmpty())
					throw EntitySelector.NO_PLAYERS_FOUND.create();
				List<GameProfile> out = new ArrayList<>();
				for (ServerPlayer p : players)
					out.add(p.m_36316_());
				return out;
			};
		}
		int start = reader.getCursor();
		while (reader.canRead() && reader.peek() != ' ')
			reader.skip();
		String name = reader.getString().substring(start, reader.getCursor());
		return source -> {
			GameProfile profile = source.m_81377_() == null ? null : source.m_81377_().m_6846_().profileByName(name);
			if (profile == null)
				throw ERROR_UNKNOWN_PLAYER.create();
			return Collections.singleton(profile);
		};
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		// Only online players' names are offered here; Minecraft also offers the @-selectors to
		// sources allowed to use them.
		List<String> names = new ArrayList<>();
		if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null)
			for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_())
				names.add(p.m_36316_().getName());
		return SharedSuggestionProvider.m_82970_(names, builder);
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("Player", "0123", "dd12be42-52a9-4a91-a8a1-11c01849e498", "@e");
	}
}

// Stand-in for Minecraft: EntityArgument, a command argument naming one or more entities or players (a name, a UUID or an @-selector).
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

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
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
	public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
	public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

	private final boolean single;
	private final boolean playersOnly;

	protected EntityArgument() {
		this(true, false);
	}

	protected EntityArgument(boolean single, boolean playersOnly) {
		this.single = single;
		this.playersOnly = playersOnly;
	}

	/** entity: one entity. */
	public static EntityArgument m_91449_() {
		return new EntityArgument(true, false);
	}

	public static EntityArgument entity() {
		return m_91449_();
	}

	/** entities */
	public static EntityArgument m_91460_() {
		return new EntityArgument(false, false);
	}

	public static EntityArgument entities() {
		return m_91460_();
	}

	/** player: one player. */
	public static EntityArgument m_91466_() {
		return new EntityArgument(true, true);
	}

	public static EntityArgument player() {
		return m_91466_();
	}

	/** players */
	public static EntityArgument m_91470_() {
		return new EntityArgument(false, true);
	}

	public static EntityArgument players() {
		return m_91470_();
	}

	@Override
	public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		String text;
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			if (!reader.canRead() || "sprae".indexOf(reader.peek()) < 0) {
				reader.setCursor(start);
				throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
			}
			reader.skip();
			// Brackets are only skipped up to their matching ], so any options inside pass
			// unchecked, where Minecraft parses each option and refuses an unknown or malformed
			// one.
			if (reader.canRead() && reader.peek() == '[') {
				int depth = 0;
				while (reader.canRead()) {
					char c = reader.read();
					if (c == '[')
						depth++;
					else if (c == ']' && --depth == 0)
						break;
				}
			}
			text = reader.getString().substring(start, reader.getCursor());
		} else {
			// a quoted name is read without its quotes
			if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek()))
				text = reader.readString();
			else {
				while (reader.canRead() && reader.peek() != ' ')
					reader.skip();
				text = reader.getString().substring(start, reader.getCursor());
			}
			// A name of up to 36 characters is accepted here, where Minecraft refuses any name
			// over 16 characters that is not a UUID.
			if (text.isEmpty() || text.length() > 36) {
				reader.setCursor(start);
				throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
			}
		}
		EntitySelector selector = EntitySelector.of(text);
		if (single && !selector.single()) {
			reader.setCursor(start);
			throw (playersOnly ? EntitySelector.ERROR_NOT_SINGLE_PLAYER : EntitySelector.ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
		}
		// Only @-selectors get this check: a UUID passes for a player argument and @s is refused,
		// unlike Minecraft, which refuses a UUID there and accepts @s.
		if (playersOnly && text.startsWith("@") && !selector.playersOnly()) {
			reader.setCursor(start);
			throw EntitySelector.ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
		}
		return selector;
	}

	/** Offers the online players' names and the selectors. */
	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		// Selectors are offered to every source here, where Minecraft offers them only to sources
		// allowed to use them.
		List<String> names = new ArrayList<>(Arrays.asList("@p", "@a", "@r", "@s"));
		if (!playersOnly)
			names.add("@e");
		if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null)
			for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_())
				names.add(p.m_36316_().getName());
		return SharedSuggestionProvider.m_82970_(names, builder);
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498");
	}

	/** getEntity */
	public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
	}

	public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return m_91452_(context, name);
	}

	/** getEntities: at least one. */
	public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		Collection<? extends Entity> found = m_91467_(context, name);
		if (found.isEmpty())
			throw EntitySelector.NO_ENTITIES_FOUND.create();
		return found;
	}

	/** getOptionalEntities */
	public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
	}

	/** getPlayer */
	public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
	}

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return m_91474_(context, name);
	}

	/** getPlayers: at least one. */
	public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		Collection<ServerPlayer> found = m_91471_(context, name);
		if (found.isEmpty())
			throw EntitySelector.NO_PLAYERS_FOUND.create();
		return found;
	}

	public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return m_91477_(context, name);
	}

	/** getOptionalPlayers */
	public static Collection<ServerPlayer> m_91471_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
	}
}

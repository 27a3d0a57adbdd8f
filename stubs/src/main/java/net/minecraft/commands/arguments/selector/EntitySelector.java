// Stand-in for Minecraft: EntitySelector, a parsed player name, UUID or @-selector, resolved against the server when the command runs.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * What the stand-in understands: a player name, an entity UUID, and the selectors @s (the source's entity), @p (the
 * source's player, else the player nearest to the source), @r (a random player), @a (every player) and @e (every
 * entity); anything in [...] after a selector is read but not applied.
 */
public class EntitySelector {
	public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
	public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
	public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

	private final String text;
	private final char kind;
	private final String name;
	private final UUID uuid;

	/** kind: 's', 'p', 'r', 'a', 'e', or 0 for a name or UUID. */
	public EntitySelector(String text, char kind, String name, UUID uuid) {
		this.text = text;
		this.kind = kind;
		this.name = name;
		this.uuid = uuid;
	}

	/** The selector can only ever give one entity. */
	public boolean single() {
		return kind != 'a' && kind != 'e';
	}

	/** The selector can only ever give players. */
	public boolean playersOnly() {
		return kind != 'e' && kind != 's' && uuid == null;
	}

	/** findEntities */
	public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
		MinecraftServer server = source.m_81377_();
		List<Entity> out = new ArrayList<>();
		switch (kind) {
		case 's':
			if (source.m_81373_() != null)
				out.add(source.m_81373_());
			break;
		case 'e':
			if (server != null)
				for (ServerLevel level : server.m_129785_())
					for (Entity e : level.m_8583_())
						if (e.m_6084_())
							out.add(e);
			break;
		default:
			// a UUID names any entity in the server's levels, a name a player
			if (uuid != null && server != null)
				for (ServerLevel level : server.m_129785_()) {
					Entity e = level.m_8791_(uuid);
					if (e != null) {
						out.add(e);
						break;
					}
				}
			if (out.isEmpty())
				out.addAll(m_121166_(source));
		}
		return out;
	}

	/** findPlayers */
	public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
		MinecraftServer server = source.m_81377_();
		List<ServerPlayer> players = server == null ? Collections.emptyList() : server.m_6846_().m_11314_();
		List<ServerPlayer> out = new ArrayList<>();
		switch (kind) {
		case 's':
			if (source.m_81373_() instanceof ServerPlayer p)
				out.add(p);
			break;
		case 'p':
			if (source.m_81373_() instanceof ServerPlayer p)
				out.add(p);
			else if (!players.isEmpty())
				out.add(nearest(source, players));
			break;
		case 'r':
			if (!players.isEmpty())
				out.add(players.get(ThreadLocalRandom.current().nextInt(players.size())));
			break;
		case 'a':
		case 'e':
			out.addAll(players);
			break;
		default:
			for (ServerPlayer p : players)
				if (uuid != null ? uuid.equals(p.m_20148_()) : p.m_36316_().getName().equalsIgnoreCase(name))
					out.add(p);
			if (uuid != null && out.isEmpty() && server != null)
				for (ServerLevel level : server.m_129785_()) {
					Entity e = level.m_8791_(uuid);
					if (e instanceof ServerPlayer p)
						out.add(p);
				}
		}
		return out;
	}

	private static ServerPlayer nearest(CommandSourceStack source, List<ServerPlayer> players) {
		Entity at = source.m_81373_();
		if (at == null)
			return players.get(0);
		ServerPlayer best = null;
		double bestDist = Double.MAX_VALUE;
		for (ServerPlayer p : players) {
			double d = p.m_20280_(at);
			if (best == null || d < bestDist) {
				best = p;
				bestDist = d;
			}
		}
		return best;
	}

	/** findSingleEntity */
	public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
		List<? extends Entity> found;
		if (kind == 0 && uuid != null) {
			found = byUuid(source);
		} else {
			found = m_121160_(source);
		}
		if (found.isEmpty())
			throw NO_ENTITIES_FOUND.create();
		if (found.size() > 1)
			throw ERROR_NOT_SINGLE_ENTITY.create();
		return found.get(0);
	}

	private List<Entity> byUuid(CommandSourceStack source) {
		List<Entity> out = new ArrayList<>();
		MinecraftServer server = source.m_81377_();
		if (server != null)
			for (ServerLevel level : server.m_129785_()) {
				Entity e = level.m_8791_(uuid);
				if (e != null) {
					out.add(e);
					break;
				}
			}
		return out;
	}

	/** findSinglePlayer */
	public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
		List<ServerPlayer> found = m_121166_(source);
		if (found.size() != 1)
			throw NO_PLAYERS_FOUND.create();
		return found.get(0);
	}

	@Override
	public String toString() {
		return text;
	}

	/** Parses the text of a selector (as EntityArgument read it). */
	public static EntitySelector of(String text) {
		if (text.startsWith("@") && text.length() >= 2)
			return new EntitySelector(text, Character.toLowerCase(text.charAt(1)), null, null);
		UUID uuid = null;
		if (text.length() > 16 && text.indexOf('-') > 0) {
			try {
				uuid = UUID.fromString(text);
			} catch (IllegalArgumentException e) {
				uuid = null;
			}
		}
		return new EntitySelector(text, (char) 0, uuid == null ? text.toLowerCase(Locale.ROOT) : null, uuid);
	}
}

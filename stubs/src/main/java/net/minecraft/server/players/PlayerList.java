// Stand-in for Minecraft: PlayerList, the players logged in to the server, the operators, and the profiles that have joined.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final Map<UUID, Integer> ops = new HashMap<>();
	private final Map<String, GameProfile> known = new LinkedHashMap<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	// ---- stand-in hooks (the game logs players in and out) ----

	/**
	 * Adds a player that joined; the profile is remembered for name look-ups (GameProfileArgument). The first time a
	 * profile joins in this run, the player gets what the world folder keeps of him (playerdata/UUID.dat), as the server
	 * loads a joining player's saved data; a player object that comes back later (respawn, the world opened again) keeps
	 * its own.
	 */
	public void addPlayer(ServerPlayer player) {
		players.add(player);
		GameProfile profile = player.m_36316_();
		if (known.put(profile.getName().toLowerCase(Locale.ROOT), profile) == null && playerFile(player).isFile()) {
			try {
				player.m_20258_(net.minecraft.nbt.NbtIo.m_128937_(playerFile(player)));
			} catch (java.io.IOException e) {
				org.slf4j.LoggerFactory.getLogger(PlayerList.class).error("Could not read the data of {}", profile.getName(), e);
			}
		}
	}

	/**
	 * Removes a player that left; his data is saved into the world folder (playerdata/UUID.dat), as the server saves a
	 * leaving player. A dead player's object leaves on respawn, which saves nothing.
	 */
	public void removePlayer(ServerPlayer player) {
		players.remove(player);
		if (player.m_21224_())
			return;
		try {
			java.nio.file.Files.createDirectories(playerFile(player).toPath().getParent());
			net.minecraft.nbt.NbtIo.m_128944_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), playerFile(player));
		} catch (java.io.IOException e) {
			org.slf4j.LoggerFactory.getLogger(PlayerList.class).error("Could not save the data of {}", player.m_36316_().getName(), e);
		}
	}

	private java.io.File playerFile(ServerPlayer player) {
		return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("playerdata").resolve(player.m_36316_().getId() + ".dat").toFile();
	}

	/** A profile by name: an online player's, or one that joined before; null when none. */
	public GameProfile profileByName(String name) {
		ServerPlayer online = m_11255_(name);
		return online != null ? online.m_36316_() : known.get(name.toLowerCase(Locale.ROOT));
	}

	// ---- players ----

	/** getPlayers: the online players, in the order they joined. */
	public List<ServerPlayer> m_11314_() {
		return players;
	}

	public List<ServerPlayer> getPlayers() {
		return m_11314_();
	}

	/** getPlayer: by UUID, null when not online. */
	public ServerPlayer m_11259_(UUID id) {
		for (ServerPlayer p : players)
			if (p.m_20148_().equals(id))
				return p;
		return null;
	}

	public ServerPlayer getPlayer(UUID id) {
		return m_11259_(id);
	}

	/** getPlayerByName: case ignored, null when not online. */
	public ServerPlayer m_11255_(String name) {
		for (ServerPlayer p : players)
			if (p.m_36316_().getName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	// ---- operators ----

	/** op: the profile becomes an operator at the given level (the server's default op level is 4). */
	public void op(GameProfile profile, int level) {
		ops.put(profile.getId(), level);
	}

	/** deop */
	public void m_5750_(GameProfile profile) {
		ops.remove(profile.getId());
	}

	/** The permission level of the profile: its op level, else 0. */
	public int permissionLevel(GameProfile profile) {
		Integer level = ops.get(profile.getId());
		return level == null ? 0 : level;
	}
}

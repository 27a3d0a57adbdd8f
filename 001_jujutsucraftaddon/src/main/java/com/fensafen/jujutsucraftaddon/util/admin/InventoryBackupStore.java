/*
 * Keeps up to 20 inventory snapshots per player in one NBT file per UUID. Snapshots are written on
 * login, logout, death, every 6000 server ticks and before each restore. write serializes the
 * inventory and merges into the newest entry when it is unchanged; otherwise it appends an entry
 * with a rising id and drops the oldest past the cap. save writes a temp file and moves it over
 * the real one. LAST_INV_HASH lets the timed pass skip unchanged players, and entries, entry,
 * stackAt and restore read snapshots back.
 */
package com.fensafen.jujutsucraftaddon.util.admin;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class InventoryBackupStore {

	/**
	 * Per-file cap; write trims the oldest entries from the front once the list grows past it.
	 */
	public static final int MAX_ENTRIES = 20;
	private static final int AUTO_INTERVAL_TICKS = 6000;
	private static final String DIR = "jjku_inventory_backups";
	/**
	 * Limit for the stored reason text. A merged reason that would exceed it is replaced by the
	 * newest reason alone.
	 */
	private static final int MAX_REASON = 60;

	/**
	 * Last hash written, or found equal to the newest entry, per player UUID. Only the timed pass
	 * consults it.
	 */
	private static final Map<UUID, Integer> LAST_INV_HASH = new ConcurrentHashMap<>();

	private InventoryBackupStore() {
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		backup(event.getEntity(), "LOGIN");
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		backup(event.getEntity(), "LOGOUT");
		// Removed after the logout snapshot, so a returning player's first timed pass compares
		// against the file instead of a stale hash.
		LAST_INV_HASH.remove(event.getEntity().m_20148_());
	}

	/**
	 * HIGHEST priority takes the snapshot before lower-priority listeners of the death event run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player)
			backup(player, "DEATH");
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Proceeds only when the tick counter is a multiple of 6000, e.g. 12000 but not 12001.
		if (event.getServer().m_129921_() % AUTO_INTERVAL_TICKS != 0)
			return;
		// Each player has its own try, so one failed write does not stop the others.
		for (ServerPlayer sp : event.getServer().m_6846_().m_11314_()) {
			try {
				write(sp, "AUTO", true);
			} catch (Throwable t) {
				JujutsucraftaddonMod.LOGGER.error("[JJKU backup] auto backup of {} failed", sp.m_36316_().getName(), t);
			}
		}
	}

	/**
	 * Ignores null, non-server and FakePlayer players, always writes, and logs failures instead of
	 * throwing.
	 */
	public static void backup(@Nullable Player player, String reason) {
		if (!(player instanceof ServerPlayer sp) || sp instanceof FakePlayer)
			return;
		try {
			write(sp, reason, false);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKU backup] backup '{}' of {} failed", reason, sp.m_36316_().getName(),
					t);
		}
	}

	/**
	 * Reads without moving a corrupt file aside, so an unreadable file yields an empty list and
	 * stays on disk; 10 is the NBT compound type.
	 */
	public static ListTag entries(ServerPlayer sp) {
		return read(file(sp.f_8924_, sp.m_20148_()), false).m_128437_("entries", 10);
	}

	@Nullable
	public static CompoundTag entry(ServerPlayer sp, long id) {
		ListTag list = entries(sp);
		for (int i = 0; i < list.size(); i++)
			if (list.m_128728_(i).m_128454_("id") == id)
				return list.m_128728_(i);
		return null;
	}

	// Maps the saved "Slot" byte to a flat index: 0-35 main, 36-39 armor, 40 offhand, -1 otherwise.
	public static int slotIndex(CompoundTag itemTag) {
		// Masking makes the byte unsigned: byte -106 becomes 150, the offhand, and 100-103 map to
		// 36-39.
		int raw = itemTag.m_128445_("Slot") & 255;
		if (raw < 36)
			return raw;
		if (raw >= 100 && raw < 104)
			return 36 + (raw - 100);
		if (raw == 150)
			return 40;
		return -1;
	}

	/**
	 * Returns the first item tag whose slot maps to index, or ItemStack.f_41583_ when none does.
	 */
	public static ItemStack stackAt(CompoundTag entry, int index) {
		ListTag inv = entry.m_128437_("inv", 10);
		for (int i = 0; i < inv.size(); i++)
			if (slotIndex(inv.m_128728_(i)) == index)
				return ItemStack.m_41712_(inv.m_128728_(i));
		return ItemStack.f_41583_;
	}

	/**
	 * Returns false, changing nothing, for an unknown id. The BEFORE_RESTORE snapshot is taken
	 * before the load, so the restore can itself be undone. An IOException from that write aborts
	 * before the inventory is replaced.
	 */
	public static boolean restore(ServerPlayer target, long id) throws IOException {
		CompoundTag e = entry(target, id);
		if (e == null)
			return false;
		ListTag inv = e.m_128437_("inv", 10);
		target.m_6915_();
		// e is already held in memory, so it stays usable even if this write trims the oldest
		// entry from the file.
		write(target, "BEFORE_RESTORE", false);
		target.m_150109_().m_36035_(inv);
		target.m_150109_().m_6596_();
		target.f_36095_.m_38946_();
		return true;
	}

	private static void write(ServerPlayer sp, String reason, boolean onlyIfChanged) throws IOException {
		ListTag inv = sp.m_150109_().m_36026_(new ListTag());
		int hash = inv.hashCode();
		// A missing key compares as null, so it counts as changed and falls through to the full
		// file comparison.
		if (onlyIfChanged && Integer.valueOf(hash).equals(LAST_INV_HASH.get(sp.m_20148_())))
			return;
		Path file = file(sp.f_8924_, sp.m_20148_());
		CompoundTag root = read(file, true);
		ListTag entries = root.m_128437_("entries", 10);
		long now = System.currentTimeMillis();
		// An inventory equal to the newest entry adds nothing; the hash is recorded either way.
		if (!entries.isEmpty()
				&& entries.m_128728_(entries.size() - 1).m_128437_("inv", 10).equals(inv)) {
			LAST_INV_HASH.put(sp.m_20148_(), hash);
			if (onlyIfChanged)
				return;
			CompoundTag last = entries.m_128728_(entries.size() - 1);
			String r = last.m_128461_("reason");
			// "LOGIN" followed by "DEATH" gives "LOGIN+DEATH", while a repeated "LOGIN" leaves it
			// unchanged.
			if (!r.contains(reason))
				r = r + "+" + reason;
			last.m_128359_("reason", r.length() > MAX_REASON ? reason : r);
			last.m_128356_("time", now);
			save(file, root);
			return;
		}
		// Ids are milliseconds forced above the previous id. If the last id is 1000 and now is
		// 990, the new id is 1001, so ids strictly increase.
		long id = entries.isEmpty() ? now : Math.max(now, entries.m_128728_(entries.size() - 1).m_128454_("id") + 1L);
		CompoundTag e = new CompoundTag();
		e.m_128356_("id", id);
		e.m_128356_("time", now);
		e.m_128359_("reason", reason.length() > MAX_REASON ? reason.substring(0, MAX_REASON) : reason);
		e.m_128405_("count", inv.size());
		e.m_128365_("inv", inv);
		entries.add(e);
		// With 20 entries, a 21st append removes index 0, the oldest.
		while (entries.size() > MAX_ENTRIES)
			entries.remove(0);
		// getList returns a detached list when the key is missing, so it is put back to be stored
		// in a new file.
		root.m_128365_("entries", entries);
		root.m_128359_("name", sp.m_36316_().getName());
		save(file, root);
		// Updated only after a successful save, so a thrown IOException lets the next timed pass
		// retry.
		LAST_INV_HASH.put(sp.m_20148_(), hash);
	}

	private static Path file(MinecraftServer server, UUID uuid) {
		return server.m_129843_(LevelResource.f_78182_).resolve(DIR).resolve(uuid + ".dat");
	}

	/**
	 * With moveAside, an unreadable file is renamed to "<name>.<millis>.corrupt", keeping its
	 * bytes before the next save. Without it, the file is logged, left in place and an empty tag
	 * returned.
	 */
	private static CompoundTag read(Path file, boolean moveAside) {
		if (!Files.exists(file))
			return new CompoundTag();
		try {
			return NbtIo.m_128937_(file.toFile());
		} catch (IOException | RuntimeException e) {
			if (!moveAside) {
				JujutsucraftaddonMod.LOGGER.error("[JJKU backup] could not read {} (left in place)", file, e);
				return new CompoundTag();
			}
			JujutsucraftaddonMod.LOGGER.error(
					"[JJKU backup] unreadable {} - moving it to .corrupt and starting a new file", file, e);
			try {
				Files.move(file,
						file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".corrupt"));
			} catch (IOException moveFailed) {
				JujutsucraftaddonMod.LOGGER.error("[JJKU backup] could not move {} aside", file, moveFailed);
			}
			return new CompoundTag();
		}
	}

	private static void save(Path file, CompoundTag root) throws IOException {
		Files.createDirectories(file.getParent());
		// A crash while writing the ".tmp" sibling leaves the previous file intact.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		NbtIo.m_128944_(root, tmp.toFile());
		try {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

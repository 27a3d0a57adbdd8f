package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.PartialRikaEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class YutaRingHelper {
	private YutaRingHelper() {}

	/** Does this entity have cursed technique 5 as its first or second technique? */
	public static boolean hasYutaCt(Entity entity) {
		// Entities without the capability are checked against a fresh default instance instead of
		// failing.
		JujutsucraftModVariables.PlayerVariables v = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return v.PlayerCurseTechnique == 5 || v.PlayerCurseTechnique2 == 5;
	}

	private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT =
			new ResourceLocation("jujutsucraft:sorcerer_grade_special");

	/** Has this player earned the Special Grade advancement? */
	public static boolean hasSpecialGrade(ServerPlayer player) {
		Advancement advancement = player.f_8924_.m_129889_()
				.m_136041_(SPECIAL_GRADE_ADVANCEMENT);
		// An advancement the server does not know counts as not earned.
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	/** Does this player carry a Yuta ring anywhere in their inventory? */
	public static boolean hasRing(Player player) {
		Item ring = Objects.requireNonNull(JujutsucraftaddonModItems.YUTA_RING.get());
		Inventory inv = player.m_150109_();
		// Every slot the inventory reports is scanned, armour and offhand included.
		for (int slot = 0; slot < inv.m_6643_(); slot++) {
			if (inv.m_8020_(slot).m_41720_() == ring)
				return true;
		}
		return false;
	}

	/** Is there a live full Rika owned by this player in the player's level? */
	public static boolean hasOwnedRika(ServerPlayer player) {
		return getOwnedRika(player) != null;
	}

	// Every tracked Rika or partial Rika, weakly held so a discarded entity
	// object just drops out once it is garbage-collected.
	private static final Set<Entity> RIKAS =
			Collections.newSetFromMap(new WeakHashMap<>());

	/** Is this a full Rika body (either variant)? */
	public static boolean isFullRika(Entity entity) {
		EntityType<?> type = entity.m_6095_();
		return type == JujutsucraftModEntities.RIKA.get()
				|| type == JujutsucraftModEntities.RIKA_2.get();
	}

	/** Index full Rika bodies and partial Rikas; anything else is ignored. */
	public static void trackRika(Entity entity) {
		if (entity instanceof PartialRikaEntity || isFullRika(entity)) {
			// Set semantics make repeated tracking of the same entity harmless.
			RIKAS.add(entity);
		}
	}

	/**
	 * Every indexed Rika that is still present in a level of this server.
	 * world limits the search to that level; null means any.
	 */
	public static List<Entity> loadedRikas(MinecraftServer server, @Nullable ServerLevel world) {
		List<Entity> rikas = new ArrayList<>();
		// Iterates a snapshot, so tracking new Rikas or garbage collection during the loop cannot
		// disturb it.
		for (Entity entity : new ArrayList<>(RIKAS)) {
			if (!(entity.m_9236_() instanceof ServerLevel level)) continue;
			if (level.m_7654_() != server) continue;
			if (world != null && level != world) continue;
			// Present only while its level is still the server's level for that
			// dimension and still hands back this very instance for its UUID.
			if (server.m_129880_(level.m_46472_()) != level) continue;
			// Drops stale instances that the level has already replaced or unloaded.
			if (level.m_8791_(entity.m_20148_()) != entity) continue;
			rikas.add(entity);
		}
		return rikas;
	}

	/**
	 * The live full Rika body in the player's level whose OWNER_UUID is this
	 * player, or null when there is none.
	 */
	@Nullable
	public static Entity getOwnedRika(ServerPlayer player) {
		Entity best = null;
		for (Entity rika : loadedRikas(player.f_8924_, player.m_284548_())) {
			// Partial Rikas and dead bodies never count as owned.
			if (!isFullRika(rika) || !rika.m_6084_()) continue;
			// Ownership is matched on the string form of the player's UUID.
			if (!player.m_20149_()
					.equals(rika.getPersistentData().m_128461_("OWNER_UUID"))) continue;
			// Oldest full body (lowest entity id) wins.
			if (best == null || rika.m_19879_() < best.m_19879_()) best = rika;
		}
		return best;
	}

	public static void giveRing(Player player) {
		Item ring = Objects.requireNonNull(JujutsucraftaddonModItems.YUTA_RING.get());
		player.m_150109_().m_36054_(new ItemStack(ring));
	}

	// Stacks carrying any of these tags are never dropped by the evictor.
	private static final String[] PROTECTED_TAGS = {
			"DistributionItem", "OWNER_UUID", "owner_name_data", "SHIKIGAMI_NAME",
			"confiscation_item", "TechniqueNumber1", "TechniqueNumber2" };

	// Latched once the "no droppable item" line has been logged, so repeated
	// attempts on the same full inventory do not re-spam the log.
	private static final String NO_ROOM_LOGGED_KEY = "JJKU_YutaRingNoRoomLogged";

	private static final Logger LOGGER =
			LogManager.getLogger("JJKUR-YutaRing");

	/**
	 * Free a main-inventory slot for the Yuta ring. Returns true at once when a
	 * free slot already exists. Otherwise, only for a living, non-spectating
	 * player on the ground without Unstable, drops one unprotected stack and
	 * returns true. Returns false when the player is not in that state, when no
	 * stack may be dropped, or when the level refuses the dropped item.
	 */
	public static boolean makeRoomForRing(ServerPlayer player) {
		Inventory inv = player.m_150109_();
		// A non-negative index means a free main slot.
		if (inv.m_36062_() >= 0)
			return true;                            // a free slot already exists
		// Dead, spectating, airborne or Unstable players never have items thrown out.
		if (player.m_21224_() || player.m_5833_() || !player.m_20096_() || hasUnstable(player))
			return false;

		Item ring = Objects.requireNonNull(JujutsucraftaddonModItems.YUTA_RING.get());
		Item starter = JujutsucraftModItems.CURSED_TECHNIQUE_STARTER.get();
		// With a 36-slot main inventory and a 9-slot hotbar, slots 35 down to 9 are tried, then 8
		// down to 0, skipping the selected slot.
		int slot = pickEvictionSlot(inv.f_35974_.size(), Inventory.m_36059_(), inv.f_35977_,
				i -> isProtected(inv.f_35974_.get(i), ring, starter));
		if (slot < 0) {
			// This inventory has nothing it is allowed to drop, so the ring stays
			// in storage. Logged once so a perpetually full inventory does not
			// flood the log.
			if (!player.getPersistentData().m_128471_(NO_ROOM_LOGGED_KEY)) {
				player.getPersistentData().m_128379_(NO_ROOM_LOGGED_KEY, true);
				LOGGER.info("A108: inventory of {} is full and holds no droppable item; Yuta ring stays in storage", player.m_6302_());
			}
			return false;
		}

		// Drop a copy of the evicted stack just below the player's eyes, thrown
		// by the player, before clearing the slot.
		ItemStack evicted = inv.f_35974_.get(slot);
		ItemEntity drop = new ItemEntity(player.m_9236_(), player.m_20185_(),
				player.m_20188_() - 0.3, player.m_20189_(), evicted.m_41777_(), 0, 0, 0);
		drop.m_32010_(40);                        // pickup delay
		drop.m_32052_(player.m_20148_());
		drop.m_20331_(true);                      // invulnerable
		drop.m_149678_();
		// The spawn happens before the slot is cleared, so a refused spawn loses no item.
		if (!player.m_9236_().m_7967_(drop))
			return false;                         // level refused the spawn; evict nothing
		inv.f_35974_.set(slot, ItemStack.f_41583_);
		inv.m_6596_();                            // the inventory changed, so it is dirty
		// Clearing the latch lets a later full inventory be logged again.
		player.getPersistentData().m_128473_(NO_ROOM_LOGGED_KEY);
		LOGGER.info("A108: dropped {} from slot {} of {} to make room for the Yuta ring", evicted, slot, player.m_6302_());
		return true;
	}

	// Pick the slot to evict: the highest unprotected slot above the hotbar
	// first, then the highest unprotected hotbar slot other than the selected
	// one. Returns -1 when there is none.
	public static int pickEvictionSlot(int mainSize, int hotbarSize, int selected,
			IntPredicate isProtected) {
		for (int i = mainSize - 1; i >= hotbarSize; i--) {
			if (!isProtected.test(i)) return i;
		}
		for (int i = hotbarSize - 1; i >= 0; i--) {
			if (i != selected && !isProtected.test(i)) return i;
		}
		return -1;
	}

	private static boolean hasUnstable(ServerPlayer player) {
		MobEffectInstance unstable =
				player.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
		// Amplifier 0 does not block; only amplifier 1 or more does.
		return unstable != null && unstable.m_19564_() >= 1;
	}

	// Jujutsucraft items that are never evicted regardless of their tags; the
	// Okkotsu sword only when its "skill" value is non-zero.
	private static boolean isJjcNoDropItem(ItemStack stack) {
		Item item = stack.m_41720_();
		// && binds tighter than ||, so the "skill" check applies only to the Okkotsu sword.
		return item == JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_HELMET.get()
				|| item == JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_CHESTPLATE.get()
				|| item == JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_LEGGINGS.get()
				|| item == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()
				|| item == JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get()
				&& stack.m_41783_() != null
				&& stack.m_41783_().m_128459_("skill") != 0;
	}

	// Never evict an empty slot, the ring, the technique starter, a no-drop
	// Jujutsucraft item, or a stack carrying any protected tag.
	private static boolean isProtected(ItemStack stack, Item ring, Item starter) {
		if (stack.m_41619_() || stack.m_41720_() == ring || stack.m_41720_() == starter
				|| isJjcNoDropItem(stack))
			return true;
		CompoundTag tag = stack.m_41783_();
		if (tag == null)
			return false;
		for (String key : PROTECTED_TAGS) {
			if (tag.m_128441_(key))
				return true;
		}
		return false;
	}

	/**
	 * Put the ring back into the player's inventory, making room for it if
	 * needed. As a last resort the inventory is backed up and a random main
	 * slot is overwritten with the ring.
	 */
	public static void returnRingOrReplace(Player player, ItemStack ring) {
		if (ring == null || ring.m_41619_())
			return;
		Inventory inv = player.m_150109_();
		// The add shrinks the given stack by what fits, so an empty stack means it was fully
		// placed.
		inv.m_36054_(ring);
		if (ring.m_41619_())
			return;
		// Only server players can have a slot freed by eviction.
		if (player instanceof ServerPlayer sp && makeRoomForRing(sp)) {
			inv.m_36054_(ring);
			if (ring.m_41619_())
				return;
		}
		int size = inv.f_35974_.size();
		if (size <= 0) return;
		// Overwriting a slot displaces whatever is there, so back it up first.
		InventoryBackupStore.backup(player, "YUTA_RING");
		// Any main slot, hotbar included, can be picked, whatever it holds.
		int slot = player.m_217043_().m_188503_(size);
		inv.f_35974_.set(slot, ring.m_41777_());
		// Emptying the caller's stack marks the ring as placed.
		ring.m_41764_(0);
	}

	@Nullable
	public static ItemStack extractStoredRing(ItemStack stored) {
		if (stored == null || stored.m_41619_())
			return null;
		Item ring = Objects.requireNonNull(JujutsucraftaddonModItems.YUTA_RING.get());
		if (stored.m_41720_() != ring)
			return null;
		ItemStack copy = stored.m_41777_();
		// Works on a copy of one item, so the stored stack keeps its own count.
		copy.m_41764_(1);
		return copy;
	}
}

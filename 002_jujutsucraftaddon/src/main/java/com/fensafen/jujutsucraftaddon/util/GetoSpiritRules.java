/*
 * Keeps the cursed spirits that a player with technique 15 or 18 has absorbed as live copies in
 * the cursed spirit manipulation dimension. Each copy carries the owner's UUID and a random
 * per-player friend number, and the count of copies is mirrored into the player's BodyItem as a
 * stack of spirit balls. Capture copies the spirit into a vertical column at x 0, z 0, at a height
 * taken from numbered slots in the player's data. snapshotStoredSpirits writes those copies into
 * player data. restoreGetoStateAfterRespawn later rebuilds them from that snapshot or rebinds the
 * ones still in the dimension, then removes every saved key.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared Geto spirit gameplay rules.
 */
public final class GetoSpiritRules {
	private GetoSpiritRules() {
	}

	/**
	 * restoreGetoStateAfterRespawn removes each SAVED_ key, and hasPendingRestoreData treats any
	 * of them being present as pending work.
	 */
	public static final String SAVED_BODY_TAG = "jjku_saved_geto_body";
	public static final String SAVED_INV_TAG = "jjku_saved_geto_inv";
	public static final String SAVED_FRIEND_NUM_TAG = "jjku_saved_geto_friend_num";
	public static final String SAVED_SPIRITS_TAG = "jjku_saved_geto_spirits";
	/**
	 * Holds an int count of spirit balls that restore hands to the inventory before the key is
	 * removed; the two PENDING_RESTORE keys are only removed here.
	 */
	public static final String PENDING_INV_TAG = "jjku_pending_geto_spirits";
	public static final String PENDING_RESTORE_TAG = "jjku_pending_geto_restore";
	public static final String PENDING_RESTORE_TRIES_TAG = "jjku_pending_geto_restore_tries";
	/**
	 * Items and entity types are matched against these ids as registry key strings, so nothing is
	 * looked up by object identity.
	 */
	private static final String CURSED_SPIRIT_BALL_ID = "jujutsucraft:cursed_spirit_ball";
	private static final String CSM_DIMENSION_ID = "jujutsucraft:cursed_spirit_manipulation_dimension";

	/**
	 * A null world gives false without reading any rules.
	 */
	public static boolean isKeepSpiritsEnabled(LevelAccessor world) {
		return world != null && isKeepSpiritsEnabled(world.m_6106_().m_5470_());
	}

	public static boolean isKeepSpiritsEnabled(net.minecraft.world.level.GameRules rules) {
		// nn runs before the null check on rules, so an unregistered rule key throws even when
		// rules is null.
		GameRules.Key<GameRules.BooleanValue> rule = nn(JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS);
		return rules != null && rules.m_46207_(rule);
	}

	public static boolean isAbsorbOnKillEnabled(LevelAccessor world) {
		return world != null && isAbsorbOnKillEnabled(world.m_6106_().m_5470_());
	}

	public static boolean isAbsorbOnKillEnabled(net.minecraft.world.level.GameRules rules) {
		GameRules.Key<GameRules.BooleanValue> rule = nn(JujutsucraftaddonModGameRules.JJKU_GETO_ABSORB_SPIRITS_ON_KILL);
		return rules != null && rules.m_46207_(rule);
	}

	/**
	 * Either technique slot holding 15.0 or 18.0 qualifies, using exact double equality.
	 */
	public static boolean isGetoUser(JujutsucraftModVariables.PlayerVariables jjc) {
		return jjc != null && (jjc.PlayerCurseTechnique == 18.0 || jjc.PlayerCurseTechnique2 == 18.0
				|| jjc.PlayerCurseTechnique == 15.0 || jjc.PlayerCurseTechnique2 == 15.0);
	}

	/**
	 * Only the registry id is compared, so any stack of that item counts whatever its NBT; null
	 * and empty stacks give false.
	 */
	public static boolean isSpiritBall(ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return false;
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return key != null && CURSED_SPIRIT_BALL_ID.equals(key.toString());
	}

	/**
	 * The BodyItem stack size doubles as the stored spirit count, and a body holding any other
	 * item reads as zero.
	 */
	public static int getBodySpiritCount(JujutsucraftModVariables.PlayerVariables jjc) {
		if (jjc == null)
			return 0;
		ItemStack body = jjc.BodyItem;
		return isSpiritBall(body) ? body.m_41613_() : 0;
	}

	/**
	 * A count of zero or less writes the empty stack, while a positive count builds one stack of
	 * exactly that size with no 64 cap. The change is then pushed with syncPlayerVariables, and
	 * entities without the capability are left as they are.
	 */
	public static void setBodySpiritCount(Entity entity, int count) {
		if (entity == null)
			return;
		Item item = (Item) ForgeRegistries.ITEMS.getValue(new ResourceLocation(CURSED_SPIRIT_BALL_ID));
		// A missing item blocks only positive counts, so clearing to zero still works.
		if (item == null && count > 0)
			return;
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			ItemStack updatedBody = ItemStack.f_41583_;
			if (count > 0) {
				Item safeItem = nn(item);
				updatedBody = new ItemStack(safeItem, count);
			}
			capability.BodyItem = updatedBody;
			capability.syncPlayerVariables(entity);
		});
	}

	/**
	 * Sums spirit-ball stack sizes over the f_35974_ and f_35976_ lists only; no other inventory
	 * list is counted.
	 */
	public static int countSpiritBallsInInventory(Player player) {
		if (player == null)
			return 0;
		int total = 0;
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (isSpiritBall(stack))
				total += stack.m_41613_();
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (isSpiritBall(stack))
				total += stack.m_41613_();
		}
		return total;
	}

	/**
	 * Returns how many balls could not be placed, and returns the input unchanged for a null
	 * player, a non-positive amount or an unregistered item. For example, 150 is offered as 64, 64
	 * and 22; if the 22 places only 10, another 12 is offered, and if none of it fits the method
	 * returns 12.
	 */
	public static int addSpiritBallsToInventory(Player player, int amount) {
		if (player == null || amount <= 0)
			return amount;
		Item item = (Item) ForgeRegistries.ITEMS.getValue(new ResourceLocation(CURSED_SPIRIT_BALL_ID));
		if (item == null)
			return amount;
		int remaining = amount;
		while (remaining > 0) {
			int give = Math.min(64, remaining);
			ItemStack stack = new ItemStack(item, give);
			player.m_150109_().m_36054_(stack);
			// The amount inserted is measured by how much the offered stack shrank during
			// insertion.
			int inserted = give - stack.m_41613_();
			remaining -= inserted;
			// Stopping when nothing fits keeps a full inventory from looping forever.
			if (inserted <= 0)
				break;
		}
		return Math.max(remaining, 0);
	}

	/**
	 * Three tests run in order: a CursedSpirit key in persistent data, the forge:curse entity type
	 * tag, then a jujutsucraft id whose path starts with cursedspirit or cursed_spirit or contains
	 * curse_spirit.
	 */
	public static boolean isCursedSpiritEntity(LivingEntity entity) {
		if (entity == null)
			return false;
		if (entity.getPersistentData().m_128441_("CursedSpirit"))
			return true;
		TagKey<EntityType<?>> curseTag = nn(TagKey.m_203882_(
				nn(Registries.f_256939_),
				new ResourceLocation("forge", "curse")));
		if (entity.m_6095_().m_204039_(curseTag))
			return true;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (key == null || !"jujutsucraft".equals(key.m_135827_()))
			return false;
		String path = key.m_135815_();
		return path.startsWith("cursedspirit") || path.startsWith("cursed_spirit") || path.contains("curse_spirit");
	}

	/**
	 * The owner resolved by KillCreditUtil wins first. Otherwise the first qualifying player
	 * within 32 blocks of the killed entity's box whose name is recorded on it is returned, in the
	 * order the level lists them; if none qualifies, the result is null.
	 */
	public static Player resolveGetoKiller(LivingEntity killed) {
		if (killed == null)
			return null;
		Player owner = KillCreditUtil.resolveOwnerPlayer(killed);
		if (isEligibleGeto(owner))
			return owner;
		AABB searchBox = nn(killed.m_20191_().m_82400_(32.0));
		List<Player> nearbyPlayers = killed.m_9236_().m_6443_(Player.class, searchBox,
				p -> p != null && p.m_6084_());
		for (Player player : nearbyPlayers) {
			if (!isEligibleGeto(player))
				continue;
			if (isPlayerCredited(killed, player))
				return player;
		}
		return null;
	}

	private static boolean isEligibleGeto(Player player) {
		if (player == null)
			return false;
		Capability<JujutsucraftModVariables.PlayerVariables> capability = nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY);
		// A player without the capability is judged against a fresh PlayerVariables, which is
		// never attached to the player.
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(capability, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return isGetoUser(jjc);
	}

	private static boolean isPlayerCredited(LivingEntity killed, Player player) {
		String playerName = player.m_5446_().getString();
		if (playerName == null || playerName.isEmpty())
			return false;
		// Only the keys pName1 to pName128 are checked, so a name stored at a higher index is
		// never found.
		for (int index = 1; index <= 128; index++) {
			String key = "pName" + index;
			if (playerName.equals(killed.getPersistentData().m_128461_(key)))
				return true;
		}
		return false;
	}

	@Nonnull
	public static ResourceLocation spiritBallId() {
		return nn(new ResourceLocation(CURSED_SPIRIT_BALL_ID));
	}

	/**
	 * A zero friend_num means it was never set; the replacement lies in [0.0001, 1), so the result
	 * for a non-null player is never zero.
	 */
	public static double ensureFriendNum(Player player) {
		if (player == null)
			return 0.0;
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		if (friendNum != 0.0)
			return friendNum;
		friendNum = Math.max(0.0001, Math.random());
		player.getPersistentData().m_128347_("friend_num", friendNum);
		return friendNum;
	}

	/**
	 * Rejects non-spirits, spirits already absorbed, spirits owned by another UUID and spirits
	 * bound to a different friend number; unowned or unbound spirits pass. The copy is stored and
	 * the original is removed, and the method returns true only after both.
	 */
	public static boolean captureSpiritForGeto(Player player, LivingEntity spirit) {
		if (player == null || spirit == null || spirit.m_9236_().m_5776_())
			return false;
		if (!isCursedSpiritEntity(spirit))
			return false;
		if (spirit.getPersistentData().m_128471_("jjku_absorbed_by_geto"))
			return false;
		double friendNum = ensureFriendNum(player);
		if (friendNum == 0.0)
			return false;
		String currentOwner = spirit.getPersistentData().m_128461_("OWNER_UUID");
		double currentWorker = spirit.getPersistentData().m_128459_("friend_num_worker");
		if (!currentOwner.isEmpty() && !currentOwner.equals(player.m_20149_()))
			return false;
		if (currentWorker != 0.0 && currentWorker != friendNum)
			return false;

		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		if (csmLevel == null)
			return false;
		// The storage chunk is force-loaded before anything is spawned at x 0, z 0.
		forceLoadStorageChunk(player.m_20194_());

		// The slot is reserved, and its counter raised, before the copy is made, so a failed copy
		// still leaves the reservation in the player's data.
		double storageY = reserveStorageSlot(player, spirit);
		LivingEntity storedSpirit = createStoredSpiritCopy(csmLevel, spirit);
		if (storedSpirit == null)
			return false;

		applySpiritOwnership(storedSpirit, player, friendNum);
		storedSpirit.m_21153_(Math.max(1.0F, storedSpirit.m_21233_()));
		Vec3 zero = nn(Vec3.f_82478_);
		storedSpirit.m_20256_(zero);
		storedSpirit.m_20331_(true);
		// Every stored spirit sits at x 0, z 0 at its slot height, keeping the original's
		// rotation.
		storedSpirit.m_7678_(0.0, storageY, 0.0, spirit.m_146908_(), spirit.m_146909_());
		if (storedSpirit instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_6710_(null);
			mob.m_21530_();
		}
		csmLevel.m_7967_(storedSpirit);
		// The command runs as the stored spirit with permission level 4, so @s targets that copy.
		runEntityCommand(storedSpirit, "data merge entity @s {Invulnerable:1b,PersistenceRequired:1b,NoAI:1b}");

		// The flag is set before removal so a second capture call on the same entity returns
		// false.
		spirit.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
		if (!spirit.m_9236_().m_5776_())
			spirit.m_146870_();
		// The body count is recounted from the dimension rather than incremented, so it matches
		// the entities actually present.
		syncStoredSpiritCount(player);
		return true;
	}

	/**
	 * Copies the spirit by saving it to a tag and loading that tag into a new entity of the same
	 * type. UUID is dropped so the copy gets its own id, Pos and Motion are dropped because
	 * placement follows, and Leash and Passengers are dropped so no links carry over. Returns null
	 * when the type does not produce a LivingEntity.
	 */
	private static LivingEntity createStoredSpiritCopy(ServerLevel csmLevel, LivingEntity spirit) {
		EntityType<?> entityType = spirit.m_6095_();
		ServerLevel safeLevel = nn(csmLevel);
		Entity created = entityType.m_20615_(safeLevel);
		if (created instanceof LivingEntity storedSpirit) {
			CompoundTag spiritData = new CompoundTag();
			spirit.m_20240_(spiritData);
			spiritData.m_128473_("UUID");
			spiritData.m_128473_("Pos");
			spiritData.m_128473_("Motion");
			spiritData.m_128473_("Leash");
			spiritData.m_128473_("Passengers");
			storedSpirit.m_20258_(spiritData);
			return storedSpirit;
		}
		return null;
	}

	/**
	 * The count is rebuilt from live entities each time, so repeated calls give the same result.
	 */
	public static void syncStoredSpiritCount(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		setBodySpiritCount(player, countStoredSpirits(player));
	}

	public static void restoreGetoStateAfterRespawn(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;

		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		// The friend number is chosen in this order: the capability's friend_num_keep, then the
		// SAVED_FRIEND_NUM_TAG value, then the current friend_num.
		double keptFriendNum = vars.friend_num_keep;
		if (keptFriendNum == 0.0)
			keptFriendNum = player.getPersistentData().m_128459_(SAVED_FRIEND_NUM_TAG);
		if (keptFriendNum == 0.0) {
			keptFriendNum = player.getPersistentData().m_128459_("friend_num");
		}
		// With no friend number and no saved state there is nothing to rebind, so only the count
		// is refreshed.
		if (keptFriendNum == 0.0 && !hasPendingRestoreData(player)) {
			syncStoredSpiritCount(player);
			return;
		}
		// Saved state without a number gets a new random one, and every restored spirit is bound
		// to it.
		if (keptFriendNum == 0.0) {
			keptFriendNum = Math.max(0.0001, Math.random());
		}

		player.getPersistentData().m_128347_("friend_num", keptFriendNum);
		// The slot table is emptied first so the slots are rebuilt only from the spirits restored
		// or rebound below.
		clearStoredSlotCache(player);
		forceLoadStorageChunk(player.m_20194_());

		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		boolean restoredFromSnapshot = false;
		// Tag type 9 is a list; the snapshot path runs only when one is stored.
		if (csmLevel != null && player.getPersistentData().m_128425_(SAVED_SPIRITS_TAG, 9)) {
			restoredFromSnapshot = restoreStoredSpiritsFromSnapshot(player, csmLevel, keptFriendNum);
		}

		// The rescan also runs when the snapshot list exists but is empty, because restore then
		// returns false. It rebinds each owned spirit's friend numbers and records its slot.
		if (csmLevel != null && !restoredFromSnapshot) {
			Vec3 center = nn(new Vec3(0.0, 128.0, 0.0));
			AABB searchBox = Objects.requireNonNull(new AABB(center, center).m_82400_(192.0));
			List<Entity> entities = csmLevel.m_6443_(Entity.class, searchBox,
					e -> e != null && e.m_6084_());
			for (Entity entity : entities) {
				if (!(entity instanceof LivingEntity living) || !isCursedSpiritEntity(living))
					continue;
				String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
				if (!player.m_20149_().equals(ownerUuid))
					continue;
				entity.getPersistentData().m_128347_("friend_num", keptFriendNum);
				entity.getPersistentData().m_128347_("friend_num_worker", keptFriendNum);
				rememberStoredSpiritSlot(player, entity);
			}
		}

		// Any balls that do not fit are dropped from the tally, because the key is removed either
		// way.
		int pendingInv = player.getPersistentData().m_128451_(PENDING_INV_TAG);
		if (pendingInv > 0) {
			addSpiritBallsToInventory(player, pendingInv);
			player.getPersistentData().m_128473_(PENDING_INV_TAG);
		}

		// Zeroing friend_num_keep stops hasPendingRestoreData from reporting this restore as
		// pending again.
		player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
			capability.friend_num_keep = 0;
			capability.syncPlayerVariables(player);
		});
		player.getPersistentData().m_128473_(SAVED_FRIEND_NUM_TAG);
		player.getPersistentData().m_128473_(SAVED_SPIRITS_TAG);
		player.getPersistentData().m_128473_(SAVED_BODY_TAG);
		player.getPersistentData().m_128473_(SAVED_INV_TAG);
		player.getPersistentData().m_128473_(PENDING_RESTORE_TAG);
		player.getPersistentData().m_128473_(PENDING_RESTORE_TRIES_TAG);

		syncStoredSpiritCount(player);
	}

	/**
	 * Tag type 9 is a list and 10 is a compound; the capability's friend_num_keep is checked last.
	 */
	public static boolean hasPendingRestoreData(Player player) {
		if (player == null)
			return false;
		CompoundTag data = player.getPersistentData();
		if (data.m_128425_(SAVED_SPIRITS_TAG, 9))
			return true;
		if (data.m_128425_(SAVED_BODY_TAG, 10))
			return true;
		if (data.m_128451_(SAVED_INV_TAG) > 0)
			return true;
		if (data.m_128459_(SAVED_FRIEND_NUM_TAG) != 0.0)
			return true;
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.friend_num_keep != 0.0;
	}

	/**
	 * Each entry is the spirit's full saved data plus EntityId and StoredY, and any earlier
	 * snapshot is replaced. With friend_num 0 every spirit with the player's owner UUID is
	 * included.
	 */
	public static void snapshotStoredSpirits(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		if (csmLevel == null)
			return;

		double friendNum = player.getPersistentData().m_128459_("friend_num");
		ListTag snapshot = new ListTag();
		Vec3 csmMin = new Vec3(0.0, 128.0, 0.0);
		AABB box = nn(new AABB(csmMin, csmMin).m_82400_(192.0));
		List<Entity> entities = csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_());
		for (Entity entity : entities) {
			if (!belongsToGeto(player, entity, friendNum))
				continue;
			CompoundTag spiritData = new CompoundTag();
			entity.m_20240_(spiritData);
			ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			// Entities whose type has no registry key are skipped, since restore could not rebuild
			// them.
			if (key == null)
				continue;
			String entityId = safe(key.toString());
			spiritData.m_128359_("EntityId", entityId);
			spiritData.m_128347_("StoredY", entity.m_20186_());
			snapshot.add(spiritData);
		}
		player.getPersistentData().m_128365_(SAVED_SPIRITS_TAG, snapshot);
	}

	/**
	 * A null player passes null to getCsmLevel, which returns null, so the result is 0.
	 */
	public static int countStoredSpirits(Player player) {
		ServerLevel csmLevel = getCsmLevel(player == null ? null : player.m_20194_());
		if (player == null || csmLevel == null)
			return 0;
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		Vec3 csmMin = new Vec3(0.0, 128.0, 0.0);
		Vec3 csmMax = new Vec3(0.0, 128.0, 0.0);
		// Growing a zero-size box at (0, 128, 0) by 192 covers x and z from -192 to 192 and y from
		// -64 to 320.
		AABB baseBox = nn(new AABB(csmMin, csmMax));
		AABB box = nn(baseBox.m_82400_(192.0));
		List<Entity> entities = csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_());
		int count = 0;
		for (Entity entity : entities) {
			if (belongsToGeto(player, entity, friendNum))
				count++;
		}
		return count;
	}

	/**
	 * A friend number of 0 acts as a wildcard; otherwise friend_num_worker must equal it exactly
	 * as a double.
	 */
	public static boolean belongsToGeto(Player player, Entity entity, double friendNum) {
		if (player == null || entity == null || !(entity instanceof LivingEntity living))
			return false;
		if (!isCursedSpiritEntity(living))
			return false;
		if (!player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID")))
			return false;
		if (friendNum == 0.0)
			return true;
		return entity.getPersistentData().m_128459_("friend_num_worker") == friendNum;
	}

	/**
	 * Clears all 10000 slot triples whether or not they were used.
	 */
	private static void clearStoredSlotCache(Player player) {
		CompoundTag data = player.getPersistentData();
		for (int index = 1; index <= 10000; index++) {
			String slotKey = "data_cursed_spirit_manipulation" + index;
			data.m_128473_(slotKey);
			data.m_128473_(slotKey + "_name");
			data.m_128473_(slotKey + "_num");
		}
	}

	/**
	 * Takes the first slot that is empty, at the same height or holding the same name, and raises
	 * its _num. For example, with slot 1 holding Y 100 and name A and slot 2 empty, spirit B at Y
	 * 80 fills slot 2 with count 1. If all 10000 slots are taken, nothing is recorded.
	 */
	private static void rememberStoredSpiritSlot(Player player, Entity spirit) {
		CompoundTag data = player.getPersistentData();
		String spiritName = safeName(spirit);
		double spiritY = spirit.m_20186_();
		for (int index = 1; index <= 10000; index++) {
			String slotKey = "data_cursed_spirit_manipulation" + index;
			double existingY = data.m_128459_(slotKey);
			String existingName = safe(data.m_128461_(slotKey + "_name"));
			if (existingY == 0.0 || existingY == spiritY || existingName.equals(spiritName)) {
				data.m_128347_(slotKey, spiritY);
				data.m_128359_(slotKey + "_name", spiritName);
				data.m_128347_(slotKey + "_num", data.m_128459_(slotKey + "_num") + 1.0);
				return;
			}
		}
	}

	/**
	 * Returns true for any non-empty snapshot even if no entry spawns, which makes the caller skip
	 * its rescan.
	 */
	private static boolean restoreStoredSpiritsFromSnapshot(Player player, ServerLevel csmLevel, double keptFriendNum) {
		ListTag snapshot = player.getPersistentData().m_128437_(SAVED_SPIRITS_TAG, 10);
		if (snapshot.isEmpty())
			return false;
		forceLoadStorageChunk(player.m_20194_());
		// Owned spirits already in the dimension are removed first so the rebuilt copies do not
		// sit beside them.
		clearExistingStoredSpirits(player, csmLevel, keptFriendNum);
		for (Tag entry : snapshot) {
			if (!(entry instanceof CompoundTag spiritData))
				continue;
			String entityId = safe(spiritData.m_128461_("EntityId"));
			if (entityId.isEmpty())
				continue;
			EntityType<?> entityType = (EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(entityId));
			if (entityType == null)
				continue;
			ServerLevel safeLevel = nn(csmLevel);
			Entity created = entityType.m_20615_(safeLevel);
			if (!(created instanceof LivingEntity storedSpirit))
				continue;
			// Works on a copy so the stored snapshot entries stay unchanged.
			CompoundTag loadData = spiritData.m_6426_();
			loadData.m_128473_("EntityId");
			loadData.m_128473_("UUID");
			loadData.m_128473_("Passengers");
			loadData.m_128473_("Leash");
			storedSpirit.m_20258_(loadData);
			applySpiritOwnership(storedSpirit, player, keptFriendNum);
			storedSpirit.m_21153_(Math.max(1.0F, storedSpirit.m_21233_()));
			storedSpirit.m_20331_(true);
			storedSpirit.m_20256_(nn(Vec3.f_82478_));
			// Tag type 6 is a double; without StoredY the height comes from the loaded position.
			double storageY = spiritData.m_128425_("StoredY", 6) ? spiritData.m_128459_("StoredY") : storedSpirit.m_20186_();
			storedSpirit.m_7678_(0.0, storageY, 0.0, storedSpirit.m_146908_(), storedSpirit.m_146909_());
			if (storedSpirit instanceof Mob mob) {
				mob.m_21557_(true);
				mob.m_6710_(null);
				mob.m_21530_();
			}
			csmLevel.m_7967_(storedSpirit);
			runEntityCommand(storedSpirit, "data merge entity @s {Invulnerable:1b,PersistenceRequired:1b,NoAI:1b}");
			rememberStoredSpiritSlot(player, storedSpirit);
		}
		return true;
	}

	private static void clearExistingStoredSpirits(Player player, ServerLevel csmLevel, double friendNum) {
		Vec3 csmMin = new Vec3(0.0, 128.0, 0.0);
		AABB box = nn(new AABB(csmMin, csmMin).m_82400_(192.0));
		List<Entity> entities = csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_());
		for (Entity entity : entities) {
			if (belongsToGeto(player, entity, friendNum))
				entity.m_146870_();
		}
	}

	/**
	 * Returns null when the server has no level for that dimension key, and every caller checks
	 * for that.
	 */
	public static ServerLevel getCsmLevel(MinecraftServer server) {
		if (server == null)
			return null;
		ResourceKey<? extends Registry<Level>> dimensionRegistry = nn(Registries.f_256858_);
		ResourceKey<Level> dimensionKey = nn(ResourceKey.m_135785_(dimensionRegistry,
				new ResourceLocation(CSM_DIMENSION_ID)));
		return server.m_129880_(dimensionKey);
	}

	/**
	 * Force-loads the chunk at 0, 0 through a command at permission level 4 sourced in the storage
	 * level. Repeated calls issue the same command again.
	 */
	private static void forceLoadStorageChunk(MinecraftServer server) {
		ServerLevel level = getCsmLevel(server);
		if (level == null)
			return;
		CommandSource source = nn(CommandSource.f_80164_);
		Vec3 zeroPos = nn(Vec3.f_82478_);
		Vec2 zeroRot = nn(Vec2.f_82462_);
		Component emptyName = nn(Component.m_237113_(""));
		MinecraftServer safeServer = nn(level.m_7654_());
		safeServer.m_129892_().m_230957_(
				new CommandSourceStack(source, zeroPos, zeroRot, level, 4, "", emptyName, safeServer, null),
				"forceload add 0 0 0 0");
	}

	/**
	 * Stored spirits are grouped by display name: the first name gets a height in [64, 128) with
	 * count 1, and later spirits with the same name reuse that height and raise the count. The
	 * fallback height is returned without being recorded when all 10000 slots are full.
	 */
	private static double reserveStorageSlot(Player player, LivingEntity spirit) {
		CompoundTag data = player.getPersistentData();
		String spiritName = safeName(spirit);
		double fallbackY = 64.0 + Math.random() * 64.0;
		for (int index = 1; index <= 10000; index++) {
			String slotKey = "data_cursed_spirit_manipulation" + index;
			double slotY = data.m_128459_(slotKey);
			// An empty slot is taken before any later slot's name is checked, so a gap in the
			// slots makes a new entry even when the name appears further on.
			if (slotY == 0.0) {
				data.m_128347_(slotKey, fallbackY);
				data.m_128359_(slotKey + "_name", spiritName);
				data.m_128347_(slotKey + "_num", 1.0);
				return fallbackY;
			}
			if (spiritName.equals(data.m_128461_(slotKey + "_name"))) {
				data.m_128347_(slotKey + "_num", data.m_128459_(slotKey + "_num") + 1.0);
				return slotY;
			}
		}
		return fallbackY;
	}

	/**
	 * Writes the same owner name, UUID and three friend numbers both into persistent data and into
	 * a ForgeData compound that is saved and then reloaded.
	 */
	private static void applySpiritOwnership(Entity spirit, Player player, double friendNum) {
		String ownerUuid = safe(player.m_20149_());
		String ownerName = safe(player.m_5446_().getString());
		spirit.getPersistentData().m_128359_("owner_name_data", ownerName);
		spirit.getPersistentData().m_128359_("OWNER_UUID", ownerUuid);
		spirit.getPersistentData().m_128347_("friend_num", friendNum);
		spirit.getPersistentData().m_128347_("friend_num2", friendNum);
		spirit.getPersistentData().m_128347_("friend_num_worker", friendNum);

		CompoundTag data = new CompoundTag();
		spirit.m_20240_(data);
		// Tag type 10 is a compound; a missing one starts empty.
		CompoundTag forgeData = data.m_128425_("ForgeData", 10) ? data.m_128469_("ForgeData") : new CompoundTag();
		forgeData.m_128359_("owner_name_data", ownerName);
		forgeData.m_128359_("OWNER_UUID", ownerUuid);
		forgeData.m_128347_("friend_num", friendNum);
		forgeData.m_128347_("friend_num2", friendNum);
		forgeData.m_128347_("friend_num_worker", friendNum);
		data.m_128365_("ForgeData", forgeData);
		spirit.m_20258_(data);
	}

	/**
	 * Runs the command as the entity, at its position and rotation, with permission level 4. It
	 * does nothing without a server or a ServerLevel.
	 */
	private static void runEntityCommand(Entity entity, String command) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		MinecraftServer server = entity.m_20194_();
		if (server == null)
			return;
		ServerLevel level = entity.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null;
		if (level == null)
			return;
		CommandSource source = nn(CommandSource.f_80164_);
		Vec3 position = nn(entity.m_20182_());
		Vec2 rotation = nn(entity.m_20155_());
		String name = safe(entity.m_7755_().getString());
		Component displayName = nn((Component) entity.m_5446_());
		server.m_129892_().m_230957_(
				new CommandSourceStack(source, position, rotation, level, 4, name, displayName, server, entity),
				safe(command));
	}

	/**
	 * Null entities and blank names both give No Name, so all such spirits share one storage slot.
	 */
	@Nonnull
	private static String safeName(Entity entity) {
		if (entity == null)
			return "No Name";
		String rawName = entity.m_5446_().getString();
		String result = (rawName == null || rawName.isEmpty()) ? "No Name" : rawName;
		return result;
	}

	/**
	 * Maps null to an empty string so string keys and commands never receive null.
	 */
	@Nonnull
	private static String safe(String value) {
		String safeValue = value == null ? "" : value;
		return safeValue;
	}

	/**
	 * Throws NullPointerException on a null value instead of returning it.
	 */
	@Nonnull
	private static <T> T nn(T value) {
		return Objects.requireNonNull(value);
	}
}

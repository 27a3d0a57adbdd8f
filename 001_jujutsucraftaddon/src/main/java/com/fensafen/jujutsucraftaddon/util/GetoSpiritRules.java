/*
 * Decides which entities a player with the Geto technique may store in the cursed spirit
 * manipulation dimension, moves them there, and keeps that storage consistent across death and
 * respawn. A capture copies the target into the storage level at x 0, z 0, with a height taken
 * from per-player slot keys. It stamps the copy with the player's UUID and a random friend_num
 * token and then removes the source. Stored entities are matched by that UUID plus token, and
 * their count is mirrored into the player's body item as a stack of spirit balls.
 * snapshotStoredSpirits writes them into player data, and restoreGetoStateAfterRespawn later
 * recreates them from that snapshot or re-tags survivors, then clears every saved tag.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.entity.boss.AbstractWindBossEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.AbstractDungeonBossEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.registries.ForgeRegistries;

public final class GetoSpiritRules {
	// Geto death persistence snapshot for stored cursed spirits and held spirit balls.
	public static final String SAVED_BODY_TAG = "jjku_saved_geto_body";
	public static final String SAVED_INV_TAG = "jjku_saved_geto_inv";
	public static final String SAVED_FRIEND_NUM_TAG = "jjku_saved_geto_friend_num";
	/**
	 * Holds a list of full entity NBT compounds written by snapshotStoredSpirits; each also
	 * carries EntityId and StoredY so restoreStoredSpiritsFromSnapshot can rebuild the type at its
	 * former height.
	 */
	public static final String SAVED_SPIRITS_TAG = "jjku_saved_geto_spirits";
	public static final String PENDING_INV_TAG = "jjku_pending_geto_spirits";
	public static final String SAVED_BALLS_TAG = "jjku_saved_geto_balls";
	/**
	 * Nothing in this class sets these two keys; restoreGetoState removes them together with the
	 * other saved tags.
	 */
	public static final String PENDING_RESTORE_TAG = "jjku_pending_geto_restore";
	public static final String PENDING_RESTORE_TRIES_TAG = "jjku_pending_geto_restore_tries";

	private static final String CURSED_SPIRIT_BALL_ID = "jujutsucraft:cursed_spirit_ball";
	private static final String CSM_DIMENSION_ID = "jujutsucraft:cursed_spirit_manipulation_dimension";
	/**
	 * Boolean set only on copies taken through the extension path; countOwnedAbsorbedMobs counts
	 * only entities carrying it, and isGetoStorable accepts it alongside cursed spirits.
	 */
	public static final String ABSORBED_MOB_TAG = "jjku_geto_absorbed";
	/**
	 * Config key read through ServerConfigRegistry.getInt as the cap on absorbed mobs per owner.
	 */
	public static final String MAX_ABSORBED_KEY = "Misc Tuning.geto_extension_max_absorbed";

	private GetoSpiritRules() {
	}

	/**
	 * A null world is treated as the rule being off; otherwise the GameRules overload decides.
	 */
	public static boolean isKeepSpiritsEnabled(LevelAccessor world) {
		return world != null && isKeepSpiritsEnabled(world.m_6106_().m_5470_());
	}

	public static boolean isKeepSpiritsEnabled(GameRules rules) {
		GameRules.Key<GameRules.BooleanValue> rule = nn(JujutsucraftaddonModGameRules.JJKU_GETO_KEEP_SPIRITS);
		return rules != null && rules.m_46207_(rule);
	}

	public static boolean isAbsorbOnKillEnabled(LevelAccessor world) {
		return world != null && isAbsorbOnKillEnabled(world.m_6106_().m_5470_());
	}

	public static boolean isAbsorbOnKillEnabled(GameRules rules) {
		GameRules.Key<GameRules.BooleanValue> rule = nn(JujutsucraftaddonModGameRules.JJKU_GETO_ABSORB_SPIRITS_ON_KILL);
		return rules != null && rules.m_46207_(rule);
	}

	/**
	 * Matches technique value 18 in either technique slot; a null variable set counts as not Geto.
	 */
	public static boolean isGetoUser(JujutsucraftModVariables.PlayerVariables jjc) {
		return jjc != null
				&& (jjc.PlayerCurseTechnique == 18 || jjc.PlayerCurseTechnique2 == 18);
	}

	// True when a Geto player with infused domain may absorb ordinary mobs
	// into the storage dimension.
	public static boolean extensionAbsorbsAnyMob(Player player) {
		// The checks are ordered so the capability and advancement lookups are reached only for
		// real server players who are already Geto users.
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		if (player instanceof FakePlayer) return false;
		if (!isEligibleGeto(player)) return false;
		JujutsucraftaddonModVariables.PlayerVariables variables = player
				.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.map(v -> v)
				.orElse(null);
		// A missing addon capability is treated the same as InfusedDomain being off.
		if (variables == null || !variables.InfusedDomain) return false;
		// Gate behind the extension technique advancement.
		return com.fensafen.jujutsucraftaddon.util.AdvancementHelper.hasAdvancement(
				serverPlayer, "jujutsucraftaddon:extension_technique");
	}

	// Rules for what Geto's extension is allowed to absorb.
	// Excludes slimes, bosses, entities from JJC and this addon, owned
	// entities, JJK characters, shikigami and sage mobs.
	public static boolean isAbsorbableMob(LivingEntity entity) {
		if (!(entity instanceof Mob)) return false;
		if (entity instanceof Slime) return false;
		// Bosses are excluded by tag.
		if (entity.m_6095_().m_204039_(nn(Tags.EntityTypes.BOSSES))) return false;
		// An entity type with no registry key is rejected, since its namespace can't be checked.
		ResourceLocation key =
				ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (key == null) return false;
		String ns = key.m_135827_();
		// Skip entities from JJC and this addon.
		if ("jujutsucraft".equals(ns) || "jujutsucraftaddon".equals(ns)) return false;
		// Don't capture anything that already has an owner.
		if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return false;
		CompoundTag data = entity.getPersistentData();
		if (data.m_128471_("jjkChara")) return false;       // JJK character
		if (data.m_128471_("Shikigami")) return false;       // shikigami
		// A non-empty OWNER_UUID or a non-zero friend_num_worker marks an entity that is already
		// claimed, including one another Geto player has stored.
		if (!data.m_128461_("OWNER_UUID").isEmpty()) return false;
		if (data.m_128459_("friend_num_worker") != 0) return false;
		// Skip sage mobs.
		if (ProfessionSpecial.isSageMob(entity)) return false;
		return true;
	}

	public static boolean isAbsorbedMob(Entity entity) {
		if (entity == null) return false;
		return entity.getPersistentData().m_128471_(ABSORBED_MOB_TAG);
	}

	// Anything Geto keeps in storage: cursed spirits or absorbed mobs.
	private static boolean isGetoStorable(LivingEntity entity) {
		return isCursedSpiritEntity(entity) || isAbsorbedMob(entity);
	}

	public static boolean isSpiritBall(ItemStack stack) {
		// Null or empty stacks are never balls; otherwise the item's registry id must equal
		// CURSED_SPIRIT_BALL_ID exactly.
		if (stack == null || stack.m_41619_())
			return false;
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return key != null && CURSED_SPIRIT_BALL_ID.equals(key.toString());
	}

	public static int getBodySpiritCount(JujutsucraftModVariables.PlayerVariables jjc) {
		if (jjc == null)
			return 0;
		ItemStack stack = jjc.BodyItem;
		// A body item of any other kind reports 0, not its stack size.
		return isSpiritBall(stack) ? stack.m_41613_() : 0;
	}

	public static void setBodySpiritCount(Entity entity, int count) {
		if (entity == null)
			return;
		// If the ball item isn't registered, a positive count can't be built and the call does
		// nothing; a count of 0 or less still goes ahead and clears the body slot.
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(CURSED_SPIRIT_BALL_ID));
		if (item == null && count > 0)
			return;
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// A body item that is something other than a spirit ball is left untouched, so syncing
			// the count never overwrites a different item.
			if (capability.BodyItem != null && !capability.BodyItem.m_41619_() && !isSpiritBall(capability.BodyItem))
				return;
			// A count of 0 or below stores the empty stack. For example, a count of 3 stores a
			// stack of three balls, which getBodySpiritCount later reads back as 3.
			ItemStack newStack = ItemStack.f_41583_;
			if (count > 0) {
				Item safeItem = nn(item);
				newStack = new ItemStack(safeItem, count);
			}
			capability.BodyItem = newStack;
			capability.syncPlayerVariables(entity);
		});
	}

	public static boolean isCursedSpiritEntity(LivingEntity entity) {
		if (entity == null)
			return false;
		// The CursedSpirit flag decides the result whenever it is set.
		if (entity.getPersistentData().m_128471_("CursedSpirit"))
			return true;
		// Fallback: classify by entity registry id if NBT tag is missing
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		// The fallback applies only to the jujutsucraft namespace. For example, a path such as
		// cursed_spirit_x matches there, while the same path under another namespace does not.
		if (key != null && "jujutsucraft".equals(key.m_135827_())) {
			String path = key.m_135815_();
			return path.startsWith("cursedspirit") || path.startsWith("cursed_spirit") || path.contains("curse_spirit");
		}
		return false;
	}

	public static Player resolveGetoKiller(LivingEntity killed) {
		if (killed == null)
			return null;

		// If the killed entity is owned, credit the owner if they are a Geto user.
		Player owner = KillCreditUtil.resolveOwnerPlayer(killed);
		if (owner != null) {
			return owner.m_6084_() && !(owner instanceof FakePlayer) && isEligibleGeto(owner) ? owner : null;
		}

		// For mobs without an owner or attacker, fall back to proximity attribution.
		if (killed.m_21232_() != null || (killed.m_21225_() != null && killed.m_21225_().m_7639_() != null)) {
			return null;
		}

		// Candidates are living, non-fake players inside the killed entity's box grown by 32.0.
		AABB search = Objects.requireNonNull(killed.m_20191_().m_82400_(32.0));
		List<Player> candidates = killed.m_9236_().m_6443_(Player.class, search, player ->
				player != null && player.m_6084_() && !(player instanceof FakePlayer));

		// The first candidate, in the returned order, that is a Geto user and whose name is
		// recorded on the killed entity wins; being nearby alone never credits a player.
		for (Player player : candidates) {
			if (!isEligibleGeto(player))
				continue;
			if (!isPlayerCredited(killed, player))
				continue;
			return player;
		}
		return null;
	}

	private static boolean isEligibleGeto(Player player) {
		if (player == null)
			return false;

		// JJC: Check if the player is marked as a Geto user.
		var capability = nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY);
		// A player without the JJC capability gets a fresh default PlayerVariables instead of
		// causing a failure.
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(capability, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		return isGetoUser(jjc);
	}

	private static boolean isPlayerCredited(LivingEntity killed, Player player) {
		// Compares the display name against the persistent keys pName1 through pName128 on the
		// killed entity; only those 128 keys are checked, and an empty name never matches.
		String name = player.m_5446_().getString();
		if (name == null || name.isEmpty())
			return false;
		for (int i = 1; i <= 128; i++) {
			String key = "pName" + i;
			if (name.equals(killed.getPersistentData().m_128461_(key)))
				return true;
		}
		return false;
	}

	@Nonnull
	public static ResourceLocation spiritBallId() {
		return Objects.requireNonNull(new ResourceLocation(CURSED_SPIRIT_BALL_ID));
	}

	/**
	 * friend_num is the per-player token stamped onto stored entities. A stored non-zero value is
	 * reused; otherwise a new one is drawn and saved. Math.max keeps it at 0.0001 or more, so a
	 * draw of 0.00002 becomes 0.0001. The result is therefore never 0.0, which the rest of this
	 * class reads as having no token.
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

	public static boolean captureSpiritForGeto(Player player, LivingEntity spirit) {
		if (player == null || spirit == null)
			return false;
		// Client-side entities are refused, so all storage work happens on the server.
		if (spirit.m_9236_().m_5776_())
			return false;
		// Never capture bosses, dungeon or wind bosses, story summons, or
		// entities with a selection set.
		if (spirit.m_6095_().m_204039_(nn(Tags.EntityTypes.BOSSES))
				|| spirit instanceof AbstractDungeonBossEntity
				|| spirit instanceof AbstractWindBossEntity
				|| StorySummons.isStorySummon(spirit)
				|| spirit.getPersistentData().m_128459_("select") != 0.0)
			return false;

		// The extension path covers only mobs that are not cursed spirits, pass isAbsorbableMob,
		// and belong to a player who qualifies for the extension.
		boolean isExtensionTarget = !isCursedSpiritEntity(spirit)
				&& isAbsorbableMob(spirit)
				&& extensionAbsorbsAnyMob(player);

		if (spirit instanceof Player || (!isExtensionTarget && !isCursedSpiritEntity(spirit)))
			return false;
		// This marker is set on the source after a successful capture, and it blocks a second
		// capture of the same entity before its removal takes effect.
		if (spirit.getPersistentData().m_128471_("jjku_absorbed_by_geto"))
			return false;

		double friendNum = ensureFriendNum(player);
		if (friendNum == 0.0)
			return false;

		// An entity owned by a different UUID, or carrying a different token, is refused. One with
		// this player's UUID and current token is already stored by them, so capturing it again
		// would duplicate it. An entity with this UUID but a stale token passes and is re-stamped.
		String currentOwner = spirit.getPersistentData().m_128461_("OWNER_UUID");
		double currentWorker = spirit.getPersistentData().m_128459_("friend_num_worker");
		if (!currentOwner.isEmpty() && !currentOwner.equals(player.m_20149_()))
			return false;
		if (currentWorker != 0.0 && currentWorker != friendNum)
			return false;
		if (currentOwner.equals(player.m_20149_()) && currentWorker == friendNum)
			return false;
		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		if (csmLevel == null)
			return false;

		// Cap absorbed-mob storage, configurable via Misc Tuning in the
		// server config. Cursed spirits don't count toward the cap.
		if (isExtensionTarget) {
			// Example: with the configured max at 10 and ten live absorbed mobs owned by this
			// UUID, 10 >= 10 refuses the capture and shows "Geto storage full (10 mobs)".
			int max = ServerConfigRegistry.getInt(MAX_ABSORBED_KEY);
			if (countOwnedAbsorbedMobs(player) >= max) {
				player.m_5661_(nn(Component.m_237113_(
						"Geto storage full (" + max + " mobs)")), true);
				return false;
			}
		}

		// The storage chunk is force-loaded before the copy is built and placed at x 0, z 0, which
		// lies in that chunk.
		forceLoadStorageChunk(player.m_20194_());

		LivingEntity storedSpirit = createStoredSpiritCopy(csmLevel, spirit);
		if (storedSpirit == null)
			return false;

		// Tag absorbed mobs so they count toward the storage cap.
		if (isExtensionTarget) {
			storedSpirit.getPersistentData().m_128379_(ABSORBED_MOB_TAG, true);
		}
		// The height comes from the slot keys. A name that already has a slot reuses that slot's
		// Y, so same-named spirits share one height; a new name gets a random Y.
		double storageY = findStorageY(player, safeName(storedSpirit));
		applySpiritOwnership(storedSpirit, player, friendNum);
		storedSpirit.m_21153_(Math.max(1.0F, storedSpirit.m_21233_()));
		Vec3 zero = nn(Vec3.f_82478_);
		storedSpirit.m_20256_(zero);
		storedSpirit.m_20331_(true);
		// The copy is placed at x 0.0 and z 0.0, so only Y differs between stored entities, and Y
		// is what the slot keys record.
		storedSpirit.m_7678_(0.0, storageY, 0.0, spirit.m_146908_(), spirit.m_146909_());

		if (storedSpirit instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_6710_(null);
			mob.m_21530_();
		}

		// If this check fails, nothing more is recorded: the source gets no marker and stays in
		// the world.
		if (!csmLevel.m_7967_(storedSpirit) || storedSpirit.m_213877_())
			return false;
		// The command runs as the stored entity with permission level 4, so @s targets the copy
		// itself.
		runEntityCommand(storedSpirit,
				"data merge entity @s {Invulnerable:1b,PersistenceRequired:1b,NoAI:1b}");

		// The slot is recorded here so later captures of the same name find this height in
		// findStorageY.
		rememberStoredSpiritSlot(player, storedSpirit);
		spirit.getPersistentData().m_128379_("jjku_absorbed_by_geto", true);
		if (!spirit.m_9236_().m_5776_()) {
			spirit.m_146870_();
		}

		// The count is recomputed from the storage level rather than incremented, then written
		// into the body item.
		syncStoredSpiritCount(player);
		refreshGetoSelection(player);
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				nn(SoundEvents.f_12321_), SoundSource.NEUTRAL, 1.0F, 0.5F);
		player.m_5661_(nn(Component.m_237113_("Absorbed: " + safeName(storedSpirit))), true);
		return true;
	}

	/**
	 * Sets noChangeTechnique and syncs before calling the JJC key-change procedure at the player's
	 * position, so the procedure runs with that flag already set.
	 */
	private static void refreshGetoSelection(Player player) {
		player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
			capability.noChangeTechnique = true;
			capability.syncPlayerVariables(player);
		});
		KeyChangeTechniqueOnKeyPressedProcedure.execute(
				player.m_9236_(),
				player.m_20185_(),
				player.m_20186_(),
				player.m_20189_(),
				player);
	}

	/**
	 * Builds a fresh entity of the same type in the storage level and loads the source's saved NBT
	 * into it. UUID is removed so the copy keeps its own identity while the source still exists.
	 * Position, motion, leash, passengers, fire and fall distance are removed so none of the
	 * source's world state carries over. Returns null when the type doesn't produce a
	 * LivingEntity.
	 */
	private static LivingEntity createStoredSpiritCopy(ServerLevel csmLevel, LivingEntity spirit) {
		EntityType<?> entityType = spirit.m_6095_();
		Entity created = entityType.m_20615_(nn(csmLevel));
		if (!(created instanceof LivingEntity storedSpirit))
			return null;

		CompoundTag spiritData = new CompoundTag();
		spirit.m_20240_(spiritData);
		spiritData.m_128473_("UUID");
		spiritData.m_128473_("Pos");
		spiritData.m_128473_("Motion");
		spiritData.m_128473_("Leash");
		spiritData.m_128473_("Passengers");
		spiritData.m_128473_("Fire");
		spiritData.m_128473_("FallDistance");
		storedSpirit.m_20258_(spiritData);
		return storedSpirit;
	}

	/**
	 * Works on the server side only and writes the live stored count; for example, four matching
	 * entities in storage set the body item to four spirit balls.
	 */
	public static void syncStoredSpiritCount(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		setBodySpiritCount(player, countStoredSpirits(player));
	}

	public static void restoreGetoStateAfterRespawn(Player player) {
		try {
			restoreGetoState(player);
		} catch (Throwable t) {
			// Never let a restore failure crash the server main thread.
			JujutsucraftaddonMod.LOGGER
					.error("[JJKUR] Geto restore failed (crash prevented)", t);
		}
	}

	private static void restoreGetoState(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;

		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());

		// The token comes from the first non-zero source: the capability's friend_num_keep, then
		// SAVED_FRIEND_NUM_TAG, then the live friend_num. For example, a keep value of 0.0 and a
		// saved value of 0.42 give 0.42.
		double keptFriendNum = vars.friend_num_keep;
		if (keptFriendNum == 0.0)
			keptFriendNum = player.getPersistentData().m_128459_(SAVED_FRIEND_NUM_TAG);
		if (keptFriendNum == 0.0)
			keptFriendNum = player.getPersistentData().m_128459_("friend_num");
		// With no token and nothing saved there is nothing to restore, so only the count is
		// synced. With saved data but no token, a new token is drawn so the recreated entities
		// still get a non-zero one.
		if (keptFriendNum == 0.0) {
			if (!hasPendingRestoreData(player)) {
				syncStoredSpiritCount(player);
				return;
			}
			keptFriendNum = Math.max(0.0001, Math.random());
		}

		player.getPersistentData().m_128347_("friend_num", keptFriendNum);
		// Slot keys are wiped here and rebuilt below from the entities restored or found, so
		// heights recorded earlier don't linger.
		clearStoredSlotCache(player);
		forceLoadStorageChunk(player.m_20194_());

		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		boolean restoredFromSnapshot = false;
		// The snapshot path replaces the player's stored entities. The rescan below runs only when
		// there is no snapshot list or the list is empty.
		if (csmLevel != null && player.getPersistentData().m_128425_(SAVED_SPIRITS_TAG, 9)) {
			restoredFromSnapshot = restoreStoredSpiritsFromSnapshot(player, csmLevel, keptFriendNum);
		}

		if (csmLevel != null && !restoredFromSnapshot) {
			// Scan a bounded box around the storage origin.
			final double SCAN_RANGE = 192.0;

			Vec3 center = nn(new Vec3(0.0, 128.0, 0.0));
			AABB searchBox = nn(new AABB(center, center).m_82400_(SCAN_RANGE));
			// Survivors are matched by owner UUID alone, since their old token may differ. They
			// are re-stamped with the kept token so belongsToGeto and countStoredSpirits match
			// them again.
			for (Entity entity : csmLevel.m_6443_(Entity.class, searchBox, e -> e != null && e.m_6084_())) {
				if (!(entity instanceof LivingEntity living) || !isGetoStorable(living))
					continue;
				String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
				if (player.m_20149_().equals(ownerUuid)) {
					entity.getPersistentData().m_128347_("friend_num", keptFriendNum);
					entity.getPersistentData().m_128347_("friend_num_worker", keptFriendNum);
					rememberStoredSpiritSlot(player, entity);
				}
			}
		}

		// Saved spirit balls go back into the inventory, and then every saved tag is cleared, even
		// when the storage level was missing. After that, hasPendingRestoreData reports nothing
		// pending for a player with the capability.
		for (Tag ball : player.getPersistentData().m_128437_(SAVED_BALLS_TAG, 10)) {
			if (ball instanceof CompoundTag ballTag)
				player.m_150109_().m_150079_(nn(ItemStack.m_41712_(ballTag)));
		}
		player.getPersistentData().m_128473_(SAVED_BALLS_TAG);
		player.getPersistentData().m_128473_(PENDING_INV_TAG);
		player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
			capability.friend_num_keep = 0.0;
			capability.syncPlayerVariables(player);
		});
		player.getPersistentData().m_128473_(SAVED_FRIEND_NUM_TAG);
		player.getPersistentData().m_128473_(SAVED_SPIRITS_TAG);
		player.getPersistentData().m_128473_(SAVED_BODY_TAG);
		player.getPersistentData().m_128473_(SAVED_INV_TAG);
		player.getPersistentData().m_128473_(PENDING_RESTORE_TAG);
		player.getPersistentData().m_128473_(PENDING_RESTORE_TRIES_TAG);
		syncStoredSpiritCount(player);
		refreshGetoSelection(player);
	}

	/**
	 * True when any saved tag holds data or the capability still has a kept token; a missing
	 * capability counts as having no kept token.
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
		if (data.m_128425_(SAVED_BALLS_TAG, 9))
			return true;
		if (data.m_128459_(SAVED_FRIEND_NUM_TAG) != 0.0)
			return true;
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.friend_num_keep != 0.0;
	}

	// Save every stored spirit of this Geto player into the player's
	// persistent data so it can be recreated after respawn.
	public static void snapshotStoredSpirits(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		ServerLevel csmLevel = getCsmLevel(player.m_20194_());
		if (csmLevel == null)
			return;
		// The live token filters the entries; with friend_num at 0.0, belongsToGeto accepts every
		// storable entity with this UUID.
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		ListTag snapshot = new ListTag();

		Vec3 csmMin = new Vec3(0, 128, 0);
		AABB box = nn(new AABB(csmMin, csmMin).m_82400_(192));

		// Each matching entity's full NBT is saved, and EntityId and StoredY are added so restore
		// can rebuild the type at the same height. Entities whose type has no registry key are
		// skipped.
		for (Entity entity : csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_())) {
			if (!belongsToGeto(player, entity, friendNum))
				continue;
			CompoundTag spiritData = new CompoundTag();
			entity.m_20240_(spiritData);
			var key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			if (key == null)
				continue;
			final String entityId = safe(key.toString());
			spiritData.m_128359_("EntityId", entityId);
			spiritData.m_128347_("StoredY", entity.m_20186_());
			snapshot.add(spiritData);
		}

		// This overwrites any earlier snapshot. When nothing matches, an empty list is saved, and
		// restore then falls back to the rescan.
		player.getPersistentData().m_128365_(SAVED_SPIRITS_TAG, snapshot);
	}

	/**
	 * Counts across each level the server yields, not only the storage level, so any live
	 * absorbed-tagged mob with this owner UUID uses up the cap.
	 */
	private static int countOwnedAbsorbedMobs(Player player) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return 0;
		String ownerUuid = player.m_20149_();
		int count = 0;
		for (ServerLevel level : server.m_129785_()) {
			count += level.m_143280_(nn(EntityTypeTest.m_156916_(Mob.class)),
				m -> m.m_6084_()
					&& isAbsorbedMob(m)
					&& ownerUuid.equals(m.getPersistentData().m_128461_("OWNER_UUID"))).size();
		}
		return count;
	}

	/**
	 * Compares the dimension id as text with CSM_DIMENSION_ID.
	 */
	public static boolean isInStorageDimension(Entity entity) {
		return CSM_DIMENSION_ID.equals(entity.m_9236_().m_46472_().m_135782_().toString());
	}

	public static int countStoredSpirits(Player player) {
		// A null player or a missing storage level gives 0.
		ServerLevel csmLevel = getCsmLevel(player == null ? null : player.m_20194_());
		if (player == null || csmLevel == null)
			return 0;
		double friendNum = player.getPersistentData().m_128459_("friend_num");
		Vec3 csmMin = new Vec3(0, 128, 0);
		Vec3 csmMax = new Vec3(0, 128, 0);
		AABB baseBox = nn(new AABB(csmMin, csmMax));
		AABB box = nn(baseBox.m_82400_(192));

		int count = 0;
		for (Entity entity : csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_())) {
			if (belongsToGeto(player, entity, friendNum))
				count++;
		}
		return count;
	}

	/**
	 * Requires a storable living entity with this player's UUID in OWNER_UUID. A friendNum of 0.0
	 * skips the token check; otherwise friend_num_worker must equal it exactly. For example, an
	 * entity stamped 0.42 stops matching once the token becomes 0.77.
	 */
	public static boolean belongsToGeto(Player player, Entity entity, double friendNum) {
		if (player == null || entity == null || !(entity instanceof LivingEntity living))
			return false;
		if (!isGetoStorable(living))
			return false;
		if (!player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID")))
			return false;
		if (friendNum == 0.0)
			return true;
		return entity.getPersistentData().m_128459_("friend_num_worker") == friendNum;
	}

	/**
	 * Removes all 10000 slot triples (Y, _name, _num), however many are actually set.
	 */
	private static void clearStoredSlotCache(Player player) {
		CompoundTag data = player.getPersistentData();
		for (int i = 1; i <= 10000; i++) {
			String slotKey = "data_cursed_spirit_manipulation" + i;
			data.m_128473_(slotKey);
			data.m_128473_(slotKey + "_name");
			data.m_128473_(slotKey + "_num");
		}
	}

	/**
	 * Uses the first slot that is empty (Y 0.0), already holds this Y, or already holds this name.
	 * It writes the Y and name and adds one to _num. For example, if slot 1 is Zombie at 90 with
	 * _num 2, another Zombie stored at 90 raises it to 3. If none of the 10000 slots fits, nothing
	 * is recorded.
	 */
	private static void rememberStoredSpiritSlot(Player player, Entity spirit) {
		CompoundTag data = player.getPersistentData();
		String spiritName = safeName(spirit);
		double spiritY = spirit.m_20186_();
		for (int i = 1; i <= 10000; i++) {
			String slotKey = "data_cursed_spirit_manipulation" + i;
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
	 * Returns false only for an empty list; any non-empty list returns true even when no entry
	 * could be recreated, which skips the rescan fallback.
	 */
	private static boolean restoreStoredSpiritsFromSnapshot(Player player, ServerLevel csmLevel, double keptFriendNum) {
		ListTag snapshot = player.getPersistentData().m_128437_(SAVED_SPIRITS_TAG, 10);
		if (snapshot.isEmpty())
			return false;

		forceLoadStorageChunk(player.m_20194_());
		// Entities already stored under the kept token are removed first, so recreating the
		// snapshot doesn't leave duplicates.
		clearExistingStoredSpirits(player, csmLevel, keptFriendNum);

		for (Tag entry : snapshot) {
			if (!(entry instanceof CompoundTag spiritData))
				continue;
			final String entityId = safe(spiritData.m_128461_("EntityId"));
			if (entityId.isEmpty())
				continue;
			EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(entityId));
			if (entityType == null)
				continue;
			Entity created = entityType.m_20615_(nn(csmLevel));
			if (!(created instanceof LivingEntity storedSpirit))
				continue;

			// EntityId is a key added by snapshotStoredSpirits rather than entity data, so it is
			// removed along with UUID, passengers and leash before loading, and each recreated
			// entity keeps a fresh UUID.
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

			// StoredY is used when present; entries without it fall back to the Y of the loaded
			// position.
			double storageY = spiritData.m_128425_("StoredY", 6) ? spiritData.m_128459_("StoredY") : storedSpirit.m_20186_();
			storedSpirit.m_7678_(0, storageY, 0, storedSpirit.m_146908_(), storedSpirit.m_146909_());
			if (storedSpirit instanceof Mob mob) {
				mob.m_21557_(true); // noAi
				mob.m_6710_(null); // setTarget
				mob.m_21530_(); // setPersistenceRequired
			}
			csmLevel.m_7967_(storedSpirit);
			runEntityCommand(storedSpirit, "data merge entity @s {Invulnerable:1b,PersistenceRequired:1b,NoAI:1b}");
			rememberStoredSpiritSlot(player, storedSpirit);
		}
		return true;
	}

	private static void clearExistingStoredSpirits(Player player, ServerLevel csmLevel, double friendNum) {
		Vec3 csmMin = new Vec3(0, 128, 0);
		AABB box = nn(new AABB(csmMin, csmMin).m_82400_(192));
		for (Entity entity : csmLevel.m_6443_(Entity.class, box, e -> e != null && e.m_6084_())) {
			if (belongsToGeto(player, entity, friendNum))
				entity.m_146870_();
		}
	}

	/**
	 * A null server gives null, which every caller here treats as storage being unavailable.
	 */
	public static ServerLevel getCsmLevel(MinecraftServer server) {
		if (server == null)
			return null;
		ResourceKey<? extends Registry<Level>> dimensionRegistry = nn(Registries.f_256858_);
		ResourceKey<Level> dimension = nn(ResourceKey.m_135785_(dimensionRegistry, new ResourceLocation(CSM_DIMENSION_ID)));
		return server.m_129880_(dimension);
	}

	/**
	 * Runs "forceload add 0 0 0 0" in the storage level at permission level 4 with no entity
	 * attached. This keeps the chunk holding x 0, z 0 loaded, which is where capture and snapshot
	 * restore place every stored entity.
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
	 * Walks the slots in order and stops at the first one with Y 0.0, treating it as the end of
	 * the filled slots. A name match returns that slot's Y; otherwise the result is 64.0 +
	 * random*64.0, in [64, 128). For example, a draw of 0.5 gives 96.0.
	 */
	private static double findStorageY(Player player, String spiritName) {
		CompoundTag data = player.getPersistentData();
		for (int i = 1; i <= 10000; i++) {
			String slotKey = "data_cursed_spirit_manipulation" + i;
			double slotY = data.m_128459_(slotKey);
			if (slotY == 0.0)
				break;
			if (spiritName.equals(data.m_128461_(slotKey + "_name")))
				return slotY;
		}
		return 64.0 + Math.random() * 64.0;
	}

	/**
	 * Writes the same token to friend_num, friend_num2 and friend_num_worker; belongsToGeto and
	 * the capture checks read friend_num_worker.
	 */
	private static void applySpiritOwnership(Entity spirit, Player player, double friendNum) {
		final String ownerUuid = safe(player.m_20149_());
		final String ownerName = safe(player.m_5446_().getString());
		spirit.getPersistentData().m_128359_("owner_name_data", ownerName);
		spirit.getPersistentData().m_128359_("OWNER_UUID", ownerUuid);
		spirit.getPersistentData().m_128347_("friend_num", friendNum);
		spirit.getPersistentData().m_128347_("friend_num2", friendNum);
		spirit.getPersistentData().m_128347_("friend_num_worker", friendNum);
	}

	private static void runEntityCommand(Entity entity, String command) {
		// Does nothing for a null entity, a client-side level or a missing server.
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
		Component displayName = nn(entity.m_5446_());
		server.m_129892_().m_230957_(
				new CommandSourceStack(source, position, rotation, level, 4, name, displayName, server, entity),
				safe(command));
	}

	@Nonnull
	private static String safeName(Entity entity) {
		// Entities with empty names all map to "No Name", so they share one slot name in the slot
		// keys.
		if (entity == null)
			return "No Name";
		String rawName = entity.m_5446_().getString();
		return rawName == null || rawName.isEmpty() ? "No Name" : rawName;
	}

	@Nonnull
	private static String safe(String value) {
		return value == null ? "" : value;
	}

	@Nonnull
	private static <T> T nn(T value) {
		return Objects.requireNonNull(value);
	}
}

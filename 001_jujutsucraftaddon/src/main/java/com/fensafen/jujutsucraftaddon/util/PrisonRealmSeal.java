package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.PrisonRealmSealEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Prison Realm cube: seals players into their own room in the
 * "prison_realm" dimension and mobs into the cube itself, and keeps sealed
 * players from acting until the cube is opened or destroyed.
 *
 * <p>Persists where the inventory does not:</p>
 * <ul>
 *   <li>seal records keyed by player UUID (room slot + current cube id), so
 *       only the cube of the latest seal can release a player,</li>
 *   <li>a persistent-data flag {@link #KEY_CUBE} that keeps sealed players
 *       trapped across logouts,</li>
 *   <li>the release position of a player who was offline when their cube was
 *       opened, applied on their next login.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class PrisonRealmSeal {

	private PrisonRealmSeal() {
	}

	public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation("jujutsucraftaddon", "prison_realm"));

	public static final String TAG_SEALED = "SealedUUID";
	public static final String TAG_NAME = "SealedName";
	public static final String TAG_CUBE = "CubeId";
	public static final String TAG_HOWLING = "Howling";
	public static final String TAG_HOWL_UNTIL = "HowlUntil";
	/** Marks a sealed mob: a compound holding the mob's saved entity data. */
	public static final String TAG_MOB = "SealedMob";

	/** Persistent-data flag keeping a player sealed across logouts. Holds the cube id. */
	private static final String KEY_CUBE = "jjku_prison_cube";

	/** Blocks between consecutive room origins — far enough that rooms never touch. */
	private static final int ROOM_SPACING = 64;
	/** Y level rooms are built at. */
	private static final int ROOM_Y = 100;

	/** Dropped cubes holding a Gojo, checked once per second while they howl. */
	private static final Set<ItemEntity> HOWLING = new HashSet<>();

	/** Targets whose seal has started but not finished yet. */
	public static final Set<UUID> SEALING = new HashSet<>();

	// ---- sealing ------------------------------------------------------------

	/**
	 * Starts sealing {@code target} into one cube taken from {@code hand}.
	 *
	 * @return false (and nothing at all happens) when the seal is invalid —
	 *         cube already holds someone, target is the holder/dead, already
	 *         being sealed, already sealed, or the realm is missing.
	 */
	public static boolean beginSeal(ServerPlayer holder, ItemStack hand, LivingEntity target) {
		if (hand.m_41782_() && hand.m_41783_().m_128403_(TAG_SEALED)) {
			holder.m_5661_(Component.m_237113_("\u00A7cThis Prison Realm already holds someone."), true);
			return false; // nowhere to put a second occupant
		}
		if (target == holder || !target.m_6084_())
			return false;
		if (SEALING.contains(target.m_20148_()))
			return false; // already being sealed
		if (target instanceof ServerPlayer player) {
			if (isSealed(player) || player.m_7500_() || player.m_5833_())
				return false;
			// no realm on this server: nowhere to send them
			if (holder.f_8924_.m_129880_(DIMENSION) == null)
				return false;
		}
		// Copy before shrinking: on a stack of one, shrinking first would empty the stack and the
		// copy would come out empty.
		ItemStack cube = hand.m_255036_(1);
		hand.m_41774_(1);
		boolean gojo = isGojo(target);
		// Registered before the seal animation starts, so a second seal on the same target is
		// refused until a finish method removes the id again.
		SEALING.add(target.m_20148_());
		PrisonRealmSealEntity.start(holder, target, cube, gojo, false);
		return true;
	}

	// ---- quest seals ---------------------------------------------------------

	/**
	 * Quest seal on {@code target} by {@code by}, with a fresh cube that is
	 * not bound to anyone.
	 *
	 * @return false (nothing happens) when the target is sealed or being
	 *         sealed, or the realm does not exist on this server.
	 */
	public static boolean beginQuestSeal(Entity by, ServerPlayer target) {
		if (isSealed(target) || SEALING.contains(target.m_20148_()))
			return false;
		if (target.f_8924_.m_129880_(DIMENSION) == null)
			return false;
		boolean gojo = isGojo(target);
		SEALING.add(target.m_20148_());
		PrisonRealmSealEntity.start(by, target, new ItemStack(JujutsucraftaddonModItems.PRISON_REALM.get()),
				gojo, true);
		return true;
	}

	/**
	 * Completion of a quest seal: the target is sealed into a room without a
	 * cube to release them, and a Gojo leaves a crater behind.
	 */
	public static void finishQuestSeal(ServerPlayer target, boolean gojo) {
		SEALING.remove(target.m_20148_());
		ServerLevel realm = target.f_8924_.m_129880_(DIMENSION);
		if (realm == null)
			return;

		Data data = Data.get(target.f_8924_);
		UUID id = UUID.randomUUID();
		// A quest seal's cube id is written only to the record and the marker. No cube item
		// carries it, so only releaseQuest can free this player.
		Entry entry = new Entry(id, data.nextRoom++);
		data.sealed.put(target.m_20148_(), entry);
		data.m_77762_();

		ServerLevel from = target.m_284548_();
		BlockPos at = target.m_20183_();
		// The crater's breaks go in the target's name, so they come before the seal marker that
		// onBreak cancels a sealed player's breaks by.
		if (gojo)
			crater(from, target, at);
		persisted(target).m_128362_(KEY_CUBE, id);
		enterRoom(target, realm, entry.room);
		from.m_5594_(null, at, SoundEvents.f_12377_.get(), SoundSource.PLAYERS, 1.0F, 0.5F);
		target.m_5661_(Component.m_237113_("\u00A74You have been sealed in the Prison Realm."), false);
	}

	/**
	 * Releases a quest-sealed {@code player} to {@code at} in {@code level},
	 * dropping their seal record if there is one.
	 */
	public static void releaseQuest(ServerPlayer player, ServerLevel level, Vec3 at) {
		Data data = Data.get(player.f_8924_);
		if (data.sealed.remove(player.m_20148_()) != null)
			data.m_77762_();
		free(player, level, at);
	}

	/** Seal landed: put {@code victim} inside and bind the cube to them. */
	public static void finishSeal(ServerPlayer holder, LivingEntity victim, ItemStack cube, boolean gojo, Vec3 cubeAt) {
		if (!(victim instanceof ServerPlayer player)) {
			finishMob(holder, victim, cube, gojo);
			return;
		}
		// Removed first, so the id is cleared even on the early return below.
		SEALING.remove(player.m_20148_());
		ServerLevel realm = holder.f_8924_.m_129880_(DIMENSION);
		if (realm == null) {
			// no realm: give the cube back
			giveBack(holder, cube);
			return;
		}

		Data data = Data.get(holder.f_8924_);
		UUID id = UUID.randomUUID();
		Entry entry = new Entry(id, data.nextRoom++);
		// A new record replaces any earlier one for this player, which makes older cubes stale.
		data.sealed.put(player.m_20148_(), entry);
		data.m_77762_();

		// bind the cube to its occupant
		CompoundTag tag = cube.m_41784_();
		tag.m_128362_(TAG_SEALED, player.m_20148_());
		tag.m_128359_(TAG_NAME, player.m_36316_().getName());
		// This id must match the record's cube id for the cube to release anyone.
		tag.m_128362_(TAG_CUBE, id);

		ServerLevel from = player.m_284548_();
		Vec3 at = player.m_20182_();

		// mark them sealed and move them into their room
		persisted(player).m_128362_(KEY_CUBE, id);
		enterRoom(player, realm, entry.room);
		from.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12377_.get(), SoundSource.PLAYERS, 1.0F, 0.5F);
		player.m_5661_(Component.m_237113_("\u00A74You have been sealed in the Prison Realm."), false);
		holder.m_5661_(Component.m_237113_("\u00A74" + player.m_36316_().getName() + " has been sealed."), true);

		if (gojo) {
			// Gojo: the dropped cube howls, draining his cursed energy, and
			// the ground caves in
			tag.m_128379_(TAG_HOWLING, true);
			tag.m_128356_(TAG_HOWL_UNTIL, from.m_46467_() + 20L
					* GameChangeManager.getValueInt("prison_realm.gojo_howl_seconds", 60));
			ItemEntity dropped = new ItemEntity(from, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_, cube);
			dropped.m_20334_(0.0, -0.6, 0.0); // thrown straight down
			from.m_7967_(dropped);
			crater(from, holder, BlockPos.m_274446_(at));
		} else {
			// the cube drops where the target stood
			from.m_7967_(new ItemEntity(from, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_, cube, 0.0, 0.0, 0.0));
		}
	}

	/**
	 * Mob completion: the mob's saved data goes into the cube itself and the
	 * mob is removed from the world. The howl works as for players.
	 */
	private static void finishMob(ServerPlayer holder, LivingEntity victim, ItemStack cube, boolean gojo) {
		// Mobs are not checked for the realm, since they are stored in the cube itself.
		SEALING.remove(victim.m_20148_());
		ServerLevel from = (ServerLevel) victim.m_9236_();
		Vec3 at = victim.m_20182_();

		// detach before saving; a mob that refuses to save stays and the cube goes back
		victim.m_20153_();
		victim.m_8127_();
		CompoundTag data = new CompoundTag();
		if (!victim.m_20223_(data)) {
			giveBack(holder, cube);
			return;
		}

		CompoundTag tag = cube.m_41784_();
		tag.m_128362_(TAG_SEALED, victim.m_20148_());
		tag.m_128359_(TAG_NAME, victim.m_5446_().getString());
		tag.m_128362_(TAG_CUBE, UUID.randomUUID());
		// The saved entity data is what marks this cube as holding a mob rather than a player.
		tag.m_128365_(TAG_MOB, data);

		// Discarded only after a successful save. If saving fails, the mob stays in the world.
		victim.m_146870_();
		from.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12377_.get(), SoundSource.PLAYERS, 1.0F, 0.5F);
		holder.m_5661_(Component.m_237113_("\u00A74" + tag.m_128461_(TAG_NAME) + " has been sealed."), true);

		if (gojo) {
			// Set before the drop below is spawned, so onJoin sees it and registers the cube as
			// howling.
			tag.m_128379_(TAG_HOWLING, true);
			tag.m_128356_(TAG_HOWL_UNTIL, from.m_46467_() + 20L
					* GameChangeManager.getValueInt("prison_realm.gojo_howl_seconds", 60));
		}
		ItemEntity dropped = new ItemEntity(from, at.f_82479_, at.f_82480_ + 0.15, at.f_82481_, cube, 0.0,
				gojo ? -0.6 : 0.0, 0.0);
		from.m_7967_(dropped);
		if (gojo)
			crater(from, holder, BlockPos.m_274446_(at));
	}

	/** Re-materialize a sealed mob where its cube was released. */
	private static void spawnMob(ServerLevel level, CompoundTag data, Vec3 at) {
		Entity mob = EntityType.m_20645_(data.m_6426_(), level, spawned -> {
			// Keeps the saved rotation and replaces only the position.
			spawned.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, spawned.m_146908_(), spawned.m_146909_());
			// The saved data keeps the mob's old UUID. It gets a new one only if that UUID is
			// already in use in this level.
			if (level.m_8791_(spawned.m_20148_()) != null)
				spawned.m_20084_(UUID.randomUUID()); // never collide with an entity already loaded
			return spawned;
		});
		if (mob != null)
			level.m_47205_(mob);
		level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0F, 0.6F);
	}

	/** Return the cube to its holder, dropping it if the inventory is full. */
	public static void giveBack(ServerPlayer holder, ItemStack cube) {
		// The stack is dropped at the holder's feet if it could not be added to the inventory.
		if (!holder.m_150109_().m_36054_(cube))
			holder.m_36176_(cube, false);
	}

	// ---- cube logic ---------------------------------------------------------

	/**
	 * Release whoever is bound to {@code stack} just in front of the holder,
	 * and empty the cube.
	 *
	 * @return false when the cube holds no one.
	 */
	public static boolean releaseFrom(ServerPlayer holder, ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		if (tag == null || !tag.m_128403_(TAG_SEALED) || !tag.m_128403_(TAG_CUBE))
			return false;

		// just in front of the holder
		Vec3 look = holder.m_20154_();
		// Only the horizontal look components are used. Facing straight along +z puts the release
		// 2 blocks ahead; looking 45° down shortens that to about 1.41 blocks.
		Vec3 at = holder.m_20182_().m_82520_(look.f_82479_ * 2.0, 0.0, look.f_82481_ * 2.0);
		if (tag.m_128441_(TAG_MOB))
			spawnMob(holder.m_284548_(), tag.m_128469_(TAG_MOB), at);
		else
			release(holder.f_8924_, tag.m_128342_(TAG_SEALED), tag.m_128342_(TAG_CUBE), holder.m_284548_(), at);
		// The cube is emptied even when release finds no matching record.
		clear(stack);
		return true;
	}

	private static void release(MinecraftServer server, UUID player, UUID cube, ServerLevel level, Vec3 at) {
		Data data = Data.get(server);
		Entry entry = data.sealed.get(player);
		// An unknown player (already released) or a cube id from an earlier seal does nothing, not
		// even the sound.
		if (entry == null || !entry.cube.equals(cube))
			return; // stale cube from an earlier seal

		ServerPlayer online = server.m_6846_().m_11259_(player);
		if (online != null) {
			data.sealed.remove(player);
			free(online, level, at);
		} else {
			// offline: they are freed here at their next login
			entry.releaseDim = level.m_46472_().m_135782_();
			entry.releaseAt = at;
		}
		data.m_77762_();
		level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0F, 0.6F);
	}

	private static void free(ServerPlayer player, ServerLevel level, Vec3 at) {
		// Removing the marker ends the stun and the room checks in onPlayerTick on the next pulse.
		persisted(player).m_128473_(KEY_CUBE);
		player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
		player.m_5661_(Component.m_237113_("\u00A7aYou have been released from the Prison Realm."), false);
	}

	private static void clear(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		if (tag == null)
			return;
		tag.m_128473_(TAG_SEALED);
		tag.m_128473_(TAG_NAME);
		tag.m_128473_(TAG_CUBE);
		tag.m_128473_(TAG_HOWLING);
		tag.m_128473_(TAG_HOWL_UNTIL);
		tag.m_128473_(TAG_MOB);
	}

	/**
	 * Whether {@code player} is sealed in the Prison Realm, going by the
	 * persistent-data marker that a seal writes and a release removes.
	 */
	public static boolean isSealed(Player player) {
		return persisted(player).m_128403_(KEY_CUBE);
	}

	/** Builds the player's room on first use and puts them in its middle. */
	private static void enterRoom(ServerPlayer player, ServerLevel prison, int room) {
		BlockPos center = new BlockPos(room * ROOM_SPACING, ROOM_Y, 0);
		BlockState wall = JujutsucraftaddonModBlocks.PRISON_REALM_WALL.get().m_49966_();
		// a wall block under the center means the room already stands
		if (!prison.m_8055_(center.m_7495_()).m_60713_(wall.m_60734_())) {
			for (int x = -2; x <= 2; x++) {
				for (int y = -1; y <= 3; y++) {
					for (int z = -2; z <= 2; z++) {
						// The 5×5×5 box has wall blocks on its outer layer and air inside, giving
						// a 3×3×3 interior. Room 3, for example, is centred at (192, 100, 0).
						boolean shell = Math.abs(x) == 2 || Math.abs(z) == 2 || y == -1 || y == 3;
						prison.m_7731_(center.m_7918_(x, y, z), shell ? wall : Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
		// The player lands on the bottom centre of the room, and their pitch is reset to level.
		player.m_8999_(prison, center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5,
				player.m_146908_(), 0.0F);
	}

	// ---- gojo ownership -------------------------------------------------------

	/**
	 * Whether {@code target} counts as Gojo: a player with his technique, a
	 * Gojo entity, or anything under Infinity.
	 */
	public static boolean isGojo(LivingEntity target) {
		if (target instanceof ServerPlayer player)
			return gojoTechnique(player);
		return target instanceof GojoSatoruEntity
				|| target instanceof GojoSatoruSchoolDaysEntity
				|| target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
				|| target.getPersistentData().m_128471_("infinity");
	}

	/** Whether either of {@code player}'s technique slots holds technique 2. */
	public static boolean gojoTechnique(ServerPlayer player) {
		var vars = jjc(player);
		// Either technique slot counts.
		return vars.PlayerCurseTechnique == 2.0 || vars.PlayerCurseTechnique2 == 2.0;
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer player) {
		// Never null: a player without the capability gets a fresh default set of variables.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	/**
	 * Removes non-air blocks in a half sphere of {@code crater_radius}
	 * (default 3) below the center, when mob griefing is on. Unbreakable
	 * blocks and breaks cancelled by the break event are left alone.
	 */
	private static void crater(ServerLevel level, ServerPlayer by, BlockPos center) {
		if (!level.m_46469_().m_46207_(GameRules.f_46132_))
			return;
		int r = GameChangeManager.getValueInt("prison_realm.crater_radius", 3);
		// Only layers below the center are scanned (y from -r to -1), so the center's own level is
		// left standing.
		for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-r, -r, -r), center.m_7918_(r, -1, r))) {
			// Spherical cut: with r = 3, the position (3, -1, 0) has distance squared 10 > 9 and
			// is kept.
			if (p.m_123331_(center) > r * r)
				continue;
			BlockState state = level.m_8055_(p);
			if (state.m_60795_() || state.m_60800_(level, p) < 0.0f)
				continue;
			// The loop position is a reused mutable instance, so the event gets an immutable copy.
			if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, p.m_7949_(), state, by)))
				continue;
			level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
		}
		level.m_8767_(ParticleTypes.f_123813_,
				center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5,
				6, r * 0.4, 0.3, r * 0.4, 0.0);
		level.m_5594_(null, center, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.0F, 0.6F);
	}

	// ---- ticking --------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || HOWLING.isEmpty())
			return;
		MinecraftServer server = event.getServer();
		// Uses the server's tick counter, so every howling cube pulses on the same tick.
		if (server.m_129921_() % 20 != 0)
			return; // the howl pulses once a second

		double percent = GameChangeManager.getValue("prison_realm.gojo_drain_percent", 5.0);
		Iterator<ItemEntity> it = HOWLING.iterator();
		while (it.hasNext()) {
			ItemEntity cube = it.next();
			CompoundTag tag = cube.m_32055_().m_41783_();
			// Stale entries go when the entity is gone or the stack no longer carries both the
			// howl flag and an occupant.
			if (cube.m_213877_() || tag == null || !tag.m_128471_(TAG_HOWLING) || !tag.m_128403_(TAG_SEALED)) {
				it.remove();
				continue;
			}
			// nobody can pick it up while it howls
			cube.m_32010_(40);
			cube.m_9236_().m_5594_(null, cube.m_20183_(), SoundEvents.f_215750_, SoundSource.BLOCKS, 0.7F, 0.5F);

			// drain the sealed Gojo's cursed energy
			ServerPlayer gojo = server.m_6846_().m_11259_(tag.m_128342_(TAG_SEALED));
			// Checked before the drain. HOWL_UNTIL is game time plus 20 ticks per second, so the
			// default 60 seconds ends the howl 1200 ticks after the seal.
			boolean timedOut = tag.m_128441_(TAG_HOWL_UNTIL) && cube.m_9236_().m_46467_() >= tag.m_128454_(TAG_HOWL_UNTIL);
			if (gojo != null) {
				JujutsucraftModVariables.PlayerVariables vars = jjc(gojo);
				// Each pulse takes a share of the maximum, but never less than 1. For example, a
				// maximum of 2000 at 5% loses 100 per pulse, and the value is clamped at 0.
				vars.PlayerCursePower = Math.max(0.0,
						vars.PlayerCursePower - Math.max(1.0, vars.PlayerCursePowerMAX * percent / 100.0));
				vars.syncPlayerVariables(gojo);
				// an untimed howl ends once the energy is gone
				if (!tag.m_128441_(TAG_HOWL_UNTIL) && vars.PlayerCursePower <= 0.0)
					timedOut = true;
			}

			if (timedOut) {
				// The calm stack is put back through the entity, not edited in place, so the
				// change goes into the item entity's stored item.
				ItemStack calm = cube.m_32055_().m_41777_();
				calm.m_41783_().m_128473_(TAG_HOWLING);
				calm.m_41783_().m_128473_(TAG_HOWL_UNTIL);
				cube.m_32045_(calm);
				// A short delay lets the cube be picked up soon after it calms.
				cube.m_32010_(10);
				it.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Howl tracking and lifetime changes happen only on the server.
		if (event.getLevel().m_5776_())
			return;
		if (event.getEntity() instanceof ItemEntity item && holds(item.m_32055_())) {
			// a filled cube never despawns
			item.m_149678_();
			if (item.m_32055_().m_41783_().m_128471_(TAG_HOWLING)) {
				item.m_32010_(40);
				// HOWLING exists only in memory. A howling cube that loads again after a restart
				// or chunk reload is registered here again.
				HOWLING.add(item);
			}
		}
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		// a filled cube that is destroyed lets its occupant out where it lay;
		// a picked-up cube leaves an empty stack behind and is skipped
		if (!(event.getEntity() instanceof ItemEntity item) || !(event.getLevel() instanceof ServerLevel level))
			return;
		Entity.RemovalReason why = item.m_146911_();
		ItemStack cube = item.m_32055_();
		// Only destroying removal reasons count. Chunk unloads and dimension changes do not
		// release anyone, and an empty stack means the cube was picked up.
		if (why == null || !why.m_146965_() || cube.m_41619_() || !holds(cube))
			return;
		CompoundTag tag = cube.m_41783_();
		if (tag.m_128441_(TAG_MOB)) {
			spawnMob(level, tag.m_128469_(TAG_MOB), item.m_20182_().m_82520_(0.0, 0.5, 0.0));
			return;
		}
		release(level.m_7654_(), tag.m_128342_(TAG_SEALED), tag.m_128342_(TAG_CUBE), level,
				item.m_20182_().m_82520_(0.0, 0.5, 0.0));
	}

	/** Whether {@code stack} is a Prison Realm cube with someone bound to it. */
	private static boolean holds(ItemStack stack) {
		return stack.m_150930_(JujutsucraftaddonModItems.PRISON_REALM.get()) && stack.m_41782_()
				&& stack.m_41783_().m_128403_(TAG_SEALED) && stack.m_41783_().m_128403_(TAG_CUBE);
	}

	// ---- sealed players -------------------------------------------------------

	/** Keeps sealed players stunned and inside their room. */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		// Runs every 10 ticks, and only for players carrying the marker.
		if (player.f_19797_ % 10 != 0 || !isSealed(player))
			return;

		Entry entry = Data.get(player.f_8924_).sealed.get(player.m_20148_());
		ServerLevel realm = player.f_8924_.m_129880_(DIMENSION);
		if (entry == null || realm == null) {
			// no record or no realm left: drop the marker
			persisted(player).m_128473_(KEY_CUBE);
			return;
		}

		// Effects last 40 ticks and are renewed every 10 ticks, so they never lapse while the
		// player is sealed.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 40, 0, false, false));
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 40, 0, false, false));

		// pull them back if they left the realm or strayed from the room center
		BlockPos center = new BlockPos(entry.room * ROOM_SPACING, ROOM_Y, 0);
		// Checked against the room's bottom centre: more than 2 blocks away (distance squared over
		// 4) pulls the player back. The 3×3 interior stays within that range.
		if (player.m_9236_() != realm || player.m_20182_().m_82557_(Vec3.m_82539_(center)) > 4.0)
			enterRoom(player, realm, entry.room);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Data data = Data.get(player.f_8924_);
		Entry entry = data.sealed.get(player.m_20148_());
		if (entry == null || entry.releaseDim == null)
			return;
		// their cube was opened while they were offline
		ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, entry.releaseDim));
		data.sealed.remove(player.m_20148_());
		data.m_77762_();
		free(player, level != null ? level : player.f_8924_.m_129783_(), entry.releaseAt);
	}

	// ---- input lockdown -------------------------------------------------------
	// Sealed players cannot fight, use, break or place anything.

	/** Sealed players take no damage except from sources that bypass invulnerability. */
	@SubscribeEvent
	public static void onAttacked(LivingAttackEvent event) {
		if (event.getEntity() instanceof Player player && isSealed(player)
				&& !event.getSource().m_269533_(DamageTypeTags.f_268738_))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		if (isSealed(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		if (isSealed(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
		if (isSealed(event.getEntity())) {
			// Item use is also denied, so a sealed player's held item cannot act on the clicked
			// block.
			event.setUseItem(Event.Result.DENY);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (isSealed(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
		if (isSealed(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event) {
		if (isSealed(event.getPlayer()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof Player player && isSealed(player))
			event.setCanceled(true);
	}

	// ---- shared small machinery ----------------------------------------------

	private static CompoundTag persisted(Player player) {
		CompoundTag root = player.getPersistentData();
		// Tag type 10 is a compound. Any other value under this key is replaced. Forge carries the
		// "PlayerPersisted" subtag over when the player entity is cloned, so the seal outlives
		// death.
		if (!root.m_128425_("PlayerPersisted", 10))
			root.m_128365_("PlayerPersisted", new CompoundTag());
		return root.m_128469_("PlayerPersisted");
	}

	// ---- room persistence -----------------------------------------------------

	/** One pocket room per sealed player, so multiple occupants never collide. */
	private static final class Entry {
		final UUID cube;
		final int room;
		ResourceLocation releaseDim;
		Vec3 releaseAt;

		Entry(UUID cube, int room) {
			this.cube = cube;
			this.room = room;
		}
	}

	/** World-level registry of sealed player → room and cube. */
	private static final class Data extends SavedData {
		final Map<UUID, Entry> sealed = new HashMap<>();
		int nextRoom;

		static Data get(MinecraftServer server) {
			// One registry for the whole server, kept in the overworld's data storage no matter
			// which dimension the players are in.
			return server.m_129783_().m_8895_()
					.m_164861_(Data::load, Data::new, "jjku_prison_realm");
		}

		static Data load(CompoundTag nbt) {
			Data data = new Data();
			// A missing key reads as 0, so the first room is slot 0. Slots only ever count up and
			// are never handed out again.
			data.nextRoom = nbt.m_128451_("NextRoom");
			for (Tag t : nbt.m_128437_("Sealed", 10)) {
				CompoundTag c = (CompoundTag) t;
				Entry entry = new Entry(c.m_128342_("Cube"), c.m_128451_("Room"));
				if (c.m_128441_("Dim")) {
					entry.releaseDim = new ResourceLocation(c.m_128461_("Dim"));
					entry.releaseAt = new Vec3(c.m_128459_("X"), c.m_128459_("Y"), c.m_128459_("Z"));
				}
				// A later record for the same player replaces the earlier one, just as put does in
				// the seal methods.
				data.sealed.put(c.m_128342_("Player"), entry);
			}
			return data;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag nbt) {
			nbt.m_128405_("NextRoom", nextRoom);
			ListTag list = new ListTag();
			sealed.forEach((player, entry) -> {
				CompoundTag c = new CompoundTag();
				c.m_128362_("Player", player);
				c.m_128362_("Cube", entry.cube);
				c.m_128405_("Room", entry.room);
				if (entry.releaseDim != null) {
					c.m_128359_("Dim", entry.releaseDim.toString());
					c.m_128347_("X", entry.releaseAt.f_82479_);
					c.m_128347_("Y", entry.releaseAt.f_82480_);
					c.m_128347_("Z", entry.releaseAt.f_82481_);
				}
				list.add(c);
			});
			nbt.m_128365_("Sealed", list);
			return nbt;
		}
	}
}

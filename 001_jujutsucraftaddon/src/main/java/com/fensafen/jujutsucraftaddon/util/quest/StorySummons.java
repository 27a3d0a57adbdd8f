package com.fensafen.jujutsucraftaddon.util.quest;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.procedures.SpawnedProcedure;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.TrainingSystem;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs.ObjectiveType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Story summoning: one quest entity per player, tagged with {@code jjku_story_*}. Tagged Geto spirits
 * disappear with Geto. If the player dies, the summon is removed with its spirits.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class StorySummons {

	public static final String OWNER_KEY = "jjku_story_owner";
	public static final String KIND_KEY = "jjku_story_kind";
	public static final String KIND_TODO = "todo";
	public static final String KIND_GETO = "geto";
	/** Training spirit spawned for a {@code survive_spirit} quest. */
	public static final String KIND_SPIRIT = "spirit";
	/** A spirit a story summoner made; carries the owner tag of the summoner's player. */
	private static final String KIND_GETO_SPIRIT = "geto_spirit";
	/** Radius around a summoner in which its spirits get tagged. */
	private static final double SPIRIT_RANGE = 48;

	private static final String PARENT_KEY = "jjku_story_parent";
	private static final String SUMMON_KEY = "jjku_story_summon";
	/** Player tag: the tick a survive_spirit quest's spirit spawned (drives the timer). */
	private static final String T0_KEY = "jjku_story_t0";
	/** Entity tag: fame for this entity is already handled, so killing it grants none. */
	private static final String FAME_DONE_KEY = "JJKU_FAME_DONE";
	/** Extra seconds added to the spirit's lifetime beyond the objective's target. */
	private static final int SPIRIT_TIMER_BUFFER_S = 60;

	private StorySummons() {}

	/**
	 * True for any owner-tagged mob, including spirits of a summoner.
	 */
	public static boolean isStorySummon(Entity e) {
		return e != null && !e.getPersistentData().getString(OWNER_KEY).isEmpty();
	}

	// ---- summon / handin ---------------------------------------------------

	public static void summon(ServerPlayer sp) {
		String kind = neededKind(sp);
		if (kind.isEmpty()) {
			say(sp, "\u00A77Your current story quest has nothing to summon."); return;
		}
		ServerLevel level = sp.serverLevel();
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			say(sp, "\u00A7cStory summons need a difficulty above Peaceful."); return;
		}
		Entity current = boundSummon(sp);
		// Only one live summon per player is allowed.
		if (current != null && current.isAlive()) {
			say(sp, "\u00A7cYour summon is still here."); return;
		}
		// Safe place: on the ground, not in water or lava.
		if (!sp.onGround() || sp.isInWater() || sp.isInLava()) {
			say(sp, "\u00A7cStand on solid ground (not in water or lava) to summon."); return;
		}
		EntityType<?> type = switch (kind) {
			case KIND_TODO -> JujutsucraftModEntities.TODO_AOI.get();
			case KIND_GETO -> JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get();
			case "jogo" -> JujutsucraftModEntities.JOGO.get();
			case "sukuna" -> JujutsucraftModEntities.SUKUNA.get();
			// Culling game: randomly Yuta or Maki.
			case "culling" -> level.random.nextBoolean()
					? JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME.get()
					: JujutsucraftModEntities.ZENIN_MAKI_CULLING_GAME.get();
			case KIND_SPIRIT -> JujutsucraftaddonModEntities.TRAINING_SPIRIT.get();
			default -> null;
		};
		if (type == null) {
			say(sp, "\u00A7cThis summon is not available."); return;
		}
		BlockPos pos = spawnPos(level, sp, type);
		// Don't summon into a no-summon region: near its spot, or the player standing in one.
		if (ProtectedRegionRegistry.isProtected(level, pos)
				|| ProtectedRegionRegistry.isProtected(level, sp.getX(), sp.getY(), sp.getZ())) {
			say(sp, "\u00A7cYou cannot summon inside a protected area."); return;
		}
		// Report why spawning is denied here.
		String deny = QuestSpawn.denyReason(sp, pos);
		if (deny != null) {
			say(sp, deny); return;
		}
		Entity e;
		// Spirit quests spawn through TrainingSystem with a lifetime of the target plus a buffer.
		int seconds = 0;
		if (KIND_SPIRIT.equals(kind)) {
			int idx = QuestEngine.openStoryObjective(sp, ObjectiveType.SURVIVE_SPIRIT);
			QuestDefs.StoryQuest quest = QuestEngine.getActiveStoryQuest(sp);
			// Lifetime in ticks is (target + 60) * 20. A 120 s target gives 180 s, which is 3600
			// ticks. Without an open objective the target falls back to 120 s.
			seconds = idx >= 0 && quest != null ? quest.objectives.get(idx).target : 120;
			// Reset only this objective type's progress.
			QuestEngine.resetStoryProgressForType(sp, ObjectiveType.SURVIVE_SPIRIT);
			e = TrainingSystem.spawnQuestSpirit(sp, pos, (seconds + SPIRIT_TIMER_BUFFER_S) * 20);
			if (e == null) {
				// No message is sent here when the spirit fails to spawn.
				return;
			}
		} else {
			e = QuestSpawn.spawn(level, type, pos);
		}
		// The summon counts only if the level now holds this exact entity under its UUID; an
		// entity that was built but never joined the world is discarded so no untracked copy stays
		// behind.
		if (e == null || level.getEntity(e.getUUID()) != e) {
			if (e != null) {
				e.discard();
			}
			say(sp, "\u00A7cThe summon could not appear here. Try another place.");
			return;
		}
		// Tag the summon to its owner.
		CompoundTag pd = e.getPersistentData();
		pd.putString(OWNER_KEY, sp.getStringUUID());
		pd.putString(KIND_KEY, kind);
		// Every direct quest summon grants no extra fame, regardless of entity family.
		pd.putBoolean(FAME_DONE_KEY, true);
		sp.getPersistentData().putString(SUMMON_KEY, e.getStringUUID());
		// survive_spirit: remember the spawn tick for the progress timer.
		if (KIND_SPIRIT.equals(kind)) {
			// The timer is based on the player's tickCount, not the level's game time.
			sp.getPersistentData().putInt(T0_KEY, sp.tickCount);
		}
		// Point the new summon at its owner right away instead of waiting for the next tick.
		enforceTarget(e, sp);
		String message = switch (kind) {
			case KIND_TODO -> "\u00A76Todo has been summoned. Defeat him!";
			case KIND_GETO -> "\u00A75Geto has been summoned. Defeat him! If you die, he and his curses vanish.";
			case "jogo" -> "\u00A7cJogo has been summoned. Defeat him!";
			case "sukuna" -> "\u00A74Sukuna has been summoned. Defeat him!";
			case "culling" -> "\u00A76A Culling Game player has been summoned. Defeat them!";
			// Only the spirit kind reaches this branch, since every other kind is listed above.
			default -> "\u00A7eYour Spirit has appeared. Survive its attacks for " + seconds + " seconds!";
		};
		say(sp, message);
	}

	public static void handIn(ServerPlayer sp) {
		QuestDefs.StoryQuest quest = QuestEngine.getActiveStoryQuest(sp);
		int idx = QuestEngine.openStoryObjective(sp, ObjectiveType.HAND_IN_ITEM);
		if (quest == null || idx < 0) {
			say(sp, "\u00A77Your current story quest needs no hand-in."); return;
		}
		QuestDefs.Objective obj = quest.objectives.get(idx);
		// Progress is keyed by the objective index as a string. With a target of 16 and 10 already
		// handed in, at most 6 items are taken.
		int rest = obj.target - QuestEngine.readState(sp).storyProgress.getOrDefault(String.valueOf(idx), 0);
		ResourceLocation id = ResourceLocation.tryParse(obj.param == null ? "" : obj.param);
		Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
		if (rest <= 0 || item == null || item == Items.AIR) return;
		// The crafting grid is searched along with the inventory. At most rest items are cleared,
		// and the return value is the count actually removed.
		int removed = sp.getInventory().clearOrCountMatchingItems(s -> s.is(item), rest,
				sp.inventoryMenu.getCraftSlots());
		// Resync both menus so the client sees the removed items.
		sp.containerMenu.broadcastChanges();
		sp.inventoryMenu.slotsChanged(sp.getInventory());
		String name = item.getDescription().getString();
		if (removed <= 0) {
			say(sp, "\u00A7cYou have no " + name + " to hand in."); return;
		}
		QuestEngine.addStoryProgressAt(sp, quest.id, idx, removed);
		say(sp, "\u00A7aHanded in " + removed + "x " + name + ".");
	}

	// ---- survive_spirit progress tick ----

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick on the server only.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
		CompoundTag ppd = sp.getPersistentData();
		if (!ppd.contains(T0_KEY)) return;
		// Progress is counted every 5 seconds after the spawn.
		int ticks = sp.tickCount - ppd.getInt(T0_KEY);
		// Credit lands every 100 ticks (5 s) after the spawn tick, never on the spawn tick itself.
		// Spawned at tick 1000, credit comes at 1100, 1200 and so on. floorMod keeps a negative
		// difference on the same 100-tick grid.
		if (ticks == 0 || Math.floorMod(ticks, 100) != 0) {
			return;
		}
		Entity spirit = boundSummon(sp);
		// A missing, dead or replaced spirit ends the timer and wipes survive progress.
		if (spirit == null || !spirit.isAlive() || !KIND_SPIRIT.equals(spirit.getPersistentData().getString(KIND_KEY))) {
			ppd.remove(T0_KEY);
			QuestEngine.resetStoryProgressForType(sp, ObjectiveType.SURVIVE_SPIRIT);
			return;
		}
		// No creative/spectator credit, and progress needs a live mob within 48 blocks that can
		// reach the player.
		if (!sp.isAlive() || sp.isCreative() || sp.isSpectator()
				|| spirit.distanceToSqr(sp) > 48D * 48D || !spiritCanFight(spirit, sp)) {
			return;
		}
		QuestEngine.track(sp, ObjectiveType.SURVIVE_SPIRIT, 5);
	}

	private static boolean spiritCanFight(Entity spirit, ServerPlayer sp) {
		Level level = sp.level();
		if (ProtectedRegionRegistry.isProtected(level, sp.getX(), sp.getY(), sp.getZ())
				|| ProtectedRegionRegistry.isProtected(level, spirit.getX(), spirit.getY(), spirit.getZ())) {
			return false;
		}
		// Being hurt by the spirit proves it can reach the player, so pathing is skipped.
		if (sp.getLastHurtByMob() == spirit) {
			return true;
		}
		if (!(spirit instanceof Mob mob)) {
			return false;
		}
		// A path that ends short of the player does not count.
		Path path = mob.getNavigation().createPath(sp, 1);
		return path != null && path.canReach();
	}

	// ---- lifecycle ---------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		// Runs last among death handlers. Any failure is logged instead of propagating into the
		// death event.
		try {
			handleDeath(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler StorySummons.onLivingDeath failed (crash prevented)", t);
		}
	}

	private static void handleDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (!(dead.level() instanceof ServerLevel level)) {
			return;
		}
		if (dead instanceof ServerPlayer sp) {
			// Removes the summon and its spirits from the level where the player died.
			despawnAll(sp, level);
			// Death removes the pending spirit window; fresh progress starts on the next summon.
			QuestEngine.resetStoryProgressForType(sp, ObjectiveType.SURVIVE_SPIRIT);
			return;
		}
		CompoundTag pd = dead.getPersistentData();
		String ownerStr = pd.getString(OWNER_KEY);
		String kind = pd.getString(KIND_KEY);
		// A summoner's spirits never count as the summon itself.
		if (ownerStr.isEmpty() || KIND_GETO_SPIRIT.equals(kind)) {
			return;
		}
		// Killing a summoner removes its tagged spirits.
		if (isSummoner(kind)) {
			discardGetoSpirits(level, dead);
		}
		ServerPlayer owner = player(level.getServer(), ownerStr);
		if (owner == null) {
			return;
		}
		// Clear the binding only if this is the bound summon, so an older tagged mob dying can't
		// unbind a newer one.
		if (dead.getStringUUID().equals(owner.getPersistentData().getString(SUMMON_KEY))) {
			owner.getPersistentData().remove(SUMMON_KEY);
		}
		// Direct player kills count, and so do kills resolved back to a player through
		// KillCreditUtil. Only the owner's own kill advances KILL_SUMMON, matched under both "any"
		// and the kind.
		Player killer = event.getSource().getEntity() instanceof Player p
				? p : KillCreditUtil.resolveOwnerPlayer(dead);
		if (killer == owner) {
			QuestEngine.track(owner, ObjectiveType.KILL_SUMMON, 1, Set.of("any", kind));
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			despawnAll(sp, sp.serverLevel());
			// Logging out ends the pending spirit window; this is not an objective failure.
			QuestEngine.resetStoryProgressForType(sp, ObjectiveType.SURVIVE_SPIRIT);
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) {
			return;
		}
		// Sweep the old dimension, because despawnAll only scans the level it is given. That level
		// may be unavailable.
		ServerLevel from = sp.server.getLevel(event.getFrom());
		if (from != null) {
			despawnAll(sp, from);
		}
	}

	/**
	 * Cancelled early so story summons never drop loot.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDrops(LivingDropsEvent event) {
		if (isStorySummon(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Cancels experience from story summons.
	 */
	@SubscribeEvent
	public static void onExperienceDrop(LivingExperienceDropEvent event) {
		if (isStorySummon(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity le = event.getEntity();
		// Players are never story summons.
		if (le instanceof Player || !(le.level() instanceof ServerLevel level)) {
			return;
		}

		CompoundTag pd = le.getPersistentData();
		String ownerStr = pd.getString(OWNER_KEY);
		if (ownerStr.isEmpty()) {
			// Fresh spirits of a story summoner are tagged from their OWNER_UUID so they vanish with it.
			if (le.tickCount == 1) {
				tagIfStoryChild(level, le);
			}
			return;
		}

		ServerPlayer owner = player(level.getServer(), ownerStr);
		String kind = pd.getString(KIND_KEY);
		// A summon dying on its own is removed at once and its tick is skipped, along with its
		// spirits.
		if (le.isDeadOrDying()) {
			// A dying summon is removed at once, together with its spirits.
			if (isSummoner(kind)) {
				discardGetoSpirits(level, le);
			}
			le.discard();
			event.setCanceled(true);
			return;
		}

		// The orphan, quest and spirit-tagging checks run once per second.
		if (le.tickCount % 20 == 0) {
			// Orphaned when the owner is gone, elsewhere or dying. A spirit needs its live parent to be
			// the owner's summon; every other summon must be the owner's summon itself.
			boolean orphan = owner == null || owner.level() != level || owner.isDeadOrDying();
			if (!orphan) {
				String stored = owner.getPersistentData().getString(SUMMON_KEY);
				// A spirit stays only while its parent is the owner's bound summon and still
				// alive. Any other summon must itself be the bound one, so a second or stale copy
				// is dropped.
				orphan = KIND_GETO_SPIRIT.equals(kind)
						? !stored.equals(pd.getString(PARENT_KEY)) || !isAlive(level, pd.getString(PARENT_KEY))
						: !stored.equals(le.getStringUUID());
			}
			if (orphan) {
				// Remove the orphan and any spirits it summoned.
				if (isSummoner(kind)) {
					discardGetoSpirits(level, le);
				}
				le.discard();
				event.setCanceled(true);
				return;
			}
			// Once the owner's quest no longer asks for this kind, the whole set is removed. The
			// owner's binding is cleared as part of that.
			if (!KIND_GETO_SPIRIT.equals(kind) && !kind.equals(neededKind(owner))) {
				despawnAll(owner, level);
				event.setCanceled(true);
				return;
			}
			// Tag spirits the summoner made since the last check.
			if (isSummoner(kind)) {
				tagGetoSpirits(level, le, ownerStr);
			}
		}

		if (owner != null && owner.level() == level) {
			enforceTarget(le, owner);
		}
	}

	// ---- helpers -----------------------------------------------------------

	static String neededKind(Player p) {
		int i = QuestEngine.openStoryObjective(p, ObjectiveType.KILL_SUMMON);
		if (i >= 0) {
			// An open KILL_SUMMON objective implies an active quest. A null param means nothing to
			// summon.
			String param = QuestEngine.getActiveStoryQuest(p).objectives.get(i).param;
			return param == null ? "" : param;
		}
		// survive_spirit summons a training spirit.
		return QuestEngine.openStoryObjective(p, ObjectiveType.SURVIVE_SPIRIT) >= 0 ? KIND_SPIRIT : "";
	}

	/** Keep a story mob hunting only its owner. */
	private static void enforceTarget(Entity e, ServerPlayer owner) {
		// Retarget only when needed, and never at a creative or spectator owner. TARGET_UUID is
		// written alongside the vanilla target.
		if (e instanceof Mob mob && mob.getTarget() != owner
				&& owner.isAlive() && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(owner)) {
			mob.getPersistentData().putString("TARGET_UUID", owner.getStringUUID());
			mob.setTarget(owner);
		}
	}

	private static boolean isSummoner(String kind) {
		return KIND_GETO.equals(kind) || KIND_SPIRIT.equals(kind);
	}

	private static void tagGetoSpirits(ServerLevel level, LivingEntity geto, String ownerStr) {
		String gid = geto.getStringUUID();
		double gfn = geto.getPersistentData().getDouble("friend_num");
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				geto.getBoundingBox().inflate(SPIRIT_RANGE),
				c -> c != geto && !(c instanceof Player)
						&& c.getPersistentData().getString(OWNER_KEY).isEmpty())) {
			CompoundTag p = e.getPersistentData();
			// Match either the owner UUID or the summoner's friend number.
			if (gid.equals(p.getString("OWNER_UUID"))
					|| (gfn != 0 && p.getDouble("friend_num_worker") == gfn)) {
				markChild(e, ownerStr, gid);
			}
		}
	}

	private static void tagIfStoryChild(ServerLevel level, LivingEntity e) {
		String parentId = e.getPersistentData().getString("OWNER_UUID");
		if (parentId.isEmpty()) {
			return;
		}
		Entity parent;
		try {
			parent = level.getEntity(UUID.fromString(parentId));
		} catch (IllegalArgumentException ignored) {
			// Non-UUID owner text means this mob belongs to a normal, unrelated spawn family.
			return;
		}
		if (parent == null) {
			return;
		}
		CompoundTag pp = parent.getPersistentData();
		// Only children of summoner kinds that already have an owner are tagged.
		if (isSummoner(pp.getString(KIND_KEY)) && !pp.getString(OWNER_KEY).isEmpty()) {
			markChild(e, pp.getString(OWNER_KEY), parentId);
		}
	}

	/** Undoes the difficulty HP boost and tags the child as a story spirit of the owner. */
	private static void markChild(LivingEntity child, String ownerStr, String parentId) {
		// The HP boost from difficulty is undone before tagging the child.
		SpawnedProcedure.undoMobDifficultyHp(child);
		CompoundTag p = child.getPersistentData();
		p.putString(OWNER_KEY, ownerStr);
		p.putString(KIND_KEY, KIND_GETO_SPIRIT);
		p.putString(PARENT_KEY, parentId);
		p.putBoolean(FAME_DONE_KEY, true);
	}

	/**
	 * A malformed UUID counts as not alive.
	 */
	private static boolean isAlive(ServerLevel level, String uuid) {
		try {
			Entity e = level.getEntity(UUID.fromString(uuid));
			return e != null && e.isAlive();
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	/** Removes entities tagged with this summoner as parent or owner, or sharing its friend number. */
	private static void discardGetoSpirits(ServerLevel level, Entity geto) {
		String gid = geto.getStringUUID();
		double gfn = geto.getPersistentData().getDouble("friend_num");
		// Collect first, then discard, for the same reason as in despawnAll.
		List<Entity> doomed = new ArrayList<>();
		for (Entity e : level.getAllEntities()) {
			if (e == geto || !(e instanceof LivingEntity) || e instanceof Player) {
				continue;
			}
			CompoundTag p = e.getPersistentData();
			if (gid.equals(p.getString(PARENT_KEY))
					|| gid.equals(p.getString("OWNER_UUID"))
					|| (gfn != 0 && p.getDouble("friend_num_worker") == gfn)) {
				doomed.add(e);
			}
		}
		doomed.forEach(Entity::discard);
	}

	public static void despawnAll(ServerPlayer sp, ServerLevel level) {
		// Nothing to do without a bound summon.
		if (sp.getPersistentData().getString(SUMMON_KEY).isEmpty()) {
			return;
		}
		sp.getPersistentData().remove(SUMMON_KEY);
		String owner = sp.getStringUUID();
		// Candidates are gathered first and discarded afterwards, so the entity list is not
		// changed while it is being iterated.
		List<Entity> doomed = new ArrayList<>();
		for (Entity e : level.getAllEntities()) {
			if (e instanceof LivingEntity && !(e instanceof Player)
					&& owner.equals(e.getPersistentData().getString(OWNER_KEY))) {
				doomed.add(e);
			}
		}
		for (Entity e : doomed) {
			if (isSummoner(e.getPersistentData().getString(KIND_KEY))) {
				discardGetoSpirits(level, e);
			}
			e.discard();
		}
	}

	/** Four blocks ahead, but only onto solid ground — falls back to the player's footprint. */
	public static BlockPos spawnPos(ServerLevel level, ServerPlayer sp, EntityType<?> type) {
		BlockPos ahead = sp.blockPosition().relative(sp.getDirection(), 4);
		// getChunkNow never loads a chunk, so an unloaded spot simply fails. The spot must be dry,
		// sit on a block with a sturdy top, and fit the entity's box centred in the block. For
		// example, x = -17 shifts to chunk -2.
		boolean ok = level.getChunkSource().getChunkNow(ahead.getX() >> 4, ahead.getZ() >> 4) != null
				&& level.getFluidState(ahead).isEmpty()
				&& level.getBlockState(ahead.below()).isFaceSturdy(level, ahead.below(), Direction.UP)
				&& level.noCollision(type.getAABB(ahead.getX() + 0.5, ahead.getY(), ahead.getZ() + 0.5));
		// Fall back to the player's block, which summon already required to be on ground and not
		// in fluid.
		return ok ? ahead : sp.blockPosition();
	}

	private static Entity boundSummon(ServerPlayer sp) {
		String u = sp.getPersistentData().getString(SUMMON_KEY);
		if (u.isEmpty()) {
			return null;
		}
		try {
			// A malformed stored UUID is treated as no summon.
			return sp.serverLevel().getEntity(UUID.fromString(u));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static ServerPlayer player(MinecraftServer server, String uuid) {
		if (server == null) {
			return null;
		}
		try {
			// A malformed UUID yields null instead of throwing.
			return server.getPlayerList().getPlayer(UUID.fromString(uuid));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static void say(ServerPlayer sp, String msg) {
		sp.displayClientMessage(Component.literal(msg), false);
	}
}

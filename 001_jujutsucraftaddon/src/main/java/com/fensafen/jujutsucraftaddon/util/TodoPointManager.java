package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.SwapTodo;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TodoPointManager {

	/**
	 * Names are cut to this many code points before trimming, so a stored name can be shorter but
	 * never longer.
	 */
	public static final int MAX_NAME_LENGTH = 24;

	private static final String POINTS_KEY = "jjku_todo_points";
	private static final String ID_KEY = "id";
	private static final String NAME_KEY = "name";
	private static final String TYPE_KEY = "type";
	private static final String TARGET_KEY = "target";
	private static final String DIMENSION_KEY = "dimension";
	private static final String X_KEY = "x";
	private static final String Y_KEY = "y";
	private static final String Z_KEY = "z";

	private TodoPointManager() {
	}

	/**
	 * Clamps the configured limit into 1..64 with a default of 8: a setting of 100 gives 64 and a
	 * setting of 0 gives 1.
	 */
	public static int maximumPoints() {
		return Math.max(1, Math.min(64, GameChangeManager.getValueInt("todo_point_max", 8)));
	}

	/**
	 * Builds a read-only snapshot for display and prunes Points in the same pass.
	 */
	public static List<PointView> views(ServerPlayer player) {
		List<PointView> result = new ArrayList<>();
		ListTag points = points(player);
		var changed = false;
		// The index only advances when nothing is removed, because removal shifts the next entry
		// into the current slot.
		for (int index = 0; index < points.size();) {
			CompoundTag point = points.m_128728_(index);
			UUID id = readUuid(point, ID_KEY);
			String name = sanitizeName(point.m_128461_(NAME_KEY));
			PointType type = PointType.fromStored(point.m_128461_(TYPE_KEY));
			// Only ITEM and ENTITY Points are pruned here; PLAYER and GROUND Points stay even if
			// their target is offline or unloaded.
			if (isGoneNonPlayerPoint(player, point, type)) {
				points.remove(index);
				changed = true;
				notifyTranslated(player, "jujutsucraftaddon.todo.point.gone", ChatFormatting.RED, name);
				continue;
			}
			// Entries with a missing or unreadable id or an empty name are hidden from the result
			// but left in storage.
			if (id != null && !name.isEmpty())
				result.add(new PointView(id, name, type));
			index++;
		}
		// Writes back only when something was removed, since the list may be a fresh empty one
		// that isn't attached to the player's data yet.
		if (changed)
			persisted(player).m_128365_(POINTS_KEY, points);
		return List.copyOf(result);
	}

	/**
	 * The checks run in order: extension active, name non-empty after sanitizing, limit not yet
	 * reached. Only then is the look target resolved, so a failed capture never changes storage.
	 */
	public static void capture(ServerPlayer player, String requestedName) {
		if (!TodoSwapHelper.isTodoExtensionActive(player)) {
			notify(player, "Todo Extension is not active.", ChatFormatting.RED);
			return;
		}
		String name = sanitizeName(requestedName);
		if (name.isEmpty()) {
			notify(player, "Point names cannot be empty.", ChatFormatting.RED);
			return;
		}
		ListTag points = points(player);
		if (points.size() >= maximumPoints()) {
			notify(player, "You have reached your saved Point limit.", ChatFormatting.RED);
			return;
		}
		CompoundTag point = new CompoundTag();
		point.m_128362_(ID_KEY, UUID.randomUUID());
		point.m_128359_(NAME_KEY, name);
		// Entity targets take priority; the ground ray is only cast when no eligible entity is in
		// sight within swap range.
		Entity target = JJKURTargeting.lookedAtEntity(player, TodoSwapHelper.swapRange(player),
				candidate -> TodoSwapHelper.isPointEntityTarget(player, candidate)
						|| TodoSwapHelper.isDirectSwapTarget(player, candidate));
		if (target != null) {
			// ItemEntity maps to ITEM, ServerPlayer to PLAYER, and anything else to ENTITY; the
			// dimension is stored as a resource-location string so storedLevel can resolve it
			// later.
			PointType type = target instanceof ItemEntity ? PointType.ITEM
					: target instanceof ServerPlayer ? PointType.PLAYER : PointType.ENTITY;
			point.m_128359_(TYPE_KEY, type.name());
			point.m_128362_(TARGET_KEY, target.m_20148_());
			point.m_128359_(DIMENSION_KEY, target.m_9236_().m_46472_().m_135782_().toString());
		} else if (!captureGround(player, point)) {
			notify(player, "No valid Item, player, or block is in sight.", ChatFormatting.RED);
			return;
		}
		points.add(point);
		persisted(player).m_128365_(POINTS_KEY, points);
		notify(player, "Saved Point: " + name, ChatFormatting.GREEN);
	}

	/**
	 * Casts a collider-only ray from the eyes along the look direction for the swap range,
	 * ignoring fluids, and saves the block on the hit face's side. For example, hitting the top of
	 * the block at (10, 64, -3) stores (10.5, 65, -2.5), the centre of the space above it at its
	 * floor.
	 */
	private static boolean captureGround(ServerPlayer player, CompoundTag point) {
		var start = player.m_146892_();
		var end = start.m_82549_(player.m_20154_().m_82490_(TodoSwapHelper.swapRange(player)));
		BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.m_6662_() != HitResult.Type.BLOCK)
			return false;
		BlockPos target = hit.m_82425_().m_121945_(hit.m_82434_());
		point.m_128359_(TYPE_KEY, PointType.GROUND.name());
		point.m_128359_(DIMENSION_KEY, player.m_9236_().m_46472_().m_135782_().toString());
		point.m_128347_(X_KEY, target.m_123341_() + 0.5);
		point.m_128347_(Y_KEY, target.m_123342_());
		point.m_128347_(Z_KEY, target.m_123343_() + 0.5);
		return true;
	}

	/**
	 * On success the Point is consumed: it is removed and the lock starts, so each saved Point can
	 * be used for at most one swap.
	 */
	public static void select(ServerPlayer player, UUID pointId) {
		if (!canUsePointSwap(player))
			return;
		CompoundTag point = find(player, pointId);
		if (point == null) {
			notify(player, "That Point no longer exists.", ChatFormatting.RED);
			return;
		}
		boolean success = switch (PointType.fromStored(point.m_128461_(TYPE_KEY))) {
			case PLAYER -> swapWithPlayerPoint(player, point);
			case ITEM -> swapWithItemPoint(player, point);
			case GROUND -> swapWithGroundPoint(player, point);
			case ENTITY -> swapWithEntityPoint(player, point);
		};
		if (success) {
			// The name is read before removePoint so the message can still show it.
			String name = point.m_128461_(NAME_KEY);
			removePoint(player, pointId);
			TodoSwapHelper.startBoogieWoogieLock(player);
			notifyTranslated(player, "jujutsucraftaddon.todo.point.swapped", ChatFormatting.GREEN, name);
		}
	}

	/**
	 * Resolves the saved source entity and marks it as a pair with this Point instead of swapping;
	 * the Point itself is kept.
	 */
	public static void redirect(ServerPlayer player, UUID pointId) {
		if (!canUsePointSwap(player))
			return;
		CompoundTag point = find(player, pointId);
		if (point == null) {
			notify(player, "That Point no longer exists.", ChatFormatting.RED);
			return;
		}
		PointType type = PointType.fromStored(point.m_128461_(TYPE_KEY));
		Entity target = redirectSource(player, point, type);
		if (target == null)
			return;
		TodoPairSelection.mark(player, target, pointId);
		notifyTranslated(player, "jujutsucraftaddon.todo.point.marked", ChatFormatting.GREEN,
				point.m_128461_(NAME_KEY));
	}

	private static boolean canUsePointSwap(ServerPlayer player) {
		if (!TodoSwapHelper.isTodoExtensionActive(player)) {
			notify(player, "Todo Extension is not active.", ChatFormatting.RED);
			return false;
		}
		if (TodoSwapHelper.isBoogieWoogieLocked(player)) {
			notify(player, "Boogie Woogie is locked for " + TodoSwapHelper.boogieWoogieLockSeconds(player)
					+ " seconds.", ChatFormatting.RED);
			return false;
		}
		return true;
	}

	/**
	 * Player Points look the target up among online players by UUID. An offline or other-dimension
	 * player only gives a message and keeps the Point.
	 */
	private static boolean swapWithPlayerPoint(ServerPlayer player, CompoundTag point) {
		UUID targetId = readUuid(point, TARGET_KEY);
		ServerPlayer target = targetId == null ? null : player.f_8924_.m_6846_().m_11259_(targetId);
		if (target == null) {
			notifyTranslated(player, "jujutsucraftaddon.todo.point.offline", ChatFormatting.RED, point.m_128461_(NAME_KEY));
			return false;
		}
		if (target.m_9236_() != player.m_9236_()) {
			notifyTranslated(player, "jujutsucraftaddon.todo.point.other_dim", ChatFormatting.RED, point.m_128461_(NAME_KEY));
			return false;
		}
		// Short-circuit order matters: swapInstant is only attempted after the eligibility check
		// passes.
		if (!TodoSwapHelper.isPointEntityTarget(player, target) || !SwapTodo.swapInstant(player, target)) {
			notify(player, "The player saved in this Point cannot be swapped right now.", ChatFormatting.RED);
			return false;
		}
		return true;
	}

	/**
	 * A missing or dead item, or a stored dimension that can't be resolved, counts as gone and
	 * deletes the Point.
	 */
	private static boolean swapWithItemPoint(ServerPlayer player, CompoundTag point) {
		ServerLevel level = storedLevel(player, point);
		UUID targetId = readUuid(point, TARGET_KEY);
		Entity target = level == null || targetId == null ? null : level.m_8791_(targetId);
		if (!(target instanceof ItemEntity) || !target.m_6084_()) {
			removeGonePoint(player, point);
			return false;
		}
		// Since the item was found in its stored level, a mismatch here means that level differs
		// from the player's current one.
		if (target.m_9236_() != player.m_9236_()) {
			notifyTranslated(player, "jujutsucraftaddon.todo.point.other_dim", ChatFormatting.RED, point.m_128461_(NAME_KEY));
			return false;
		}
		if (!TodoSwapHelper.isPointEntityTarget(player, target) || !SwapTodo.swapInstant(player, target)) {
			notify(player, "The item saved in this Point cannot be swapped right now.", ChatFormatting.RED);
			return false;
		}
		return true;
	}

	/**
	 * Entity Points use the direct-swap eligibility test instead of the Point-target test used for
	 * items and players. A resolved entity that is now an item or a player is treated as gone.
	 */
	private static boolean swapWithEntityPoint(ServerPlayer player, CompoundTag point) {
		Entity target = storedEntity(player, point);
		if (target == null || !target.m_6084_() || target instanceof ItemEntity || target instanceof ServerPlayer) {
			removeGonePoint(player, point);
			return false;
		}
		if (target.m_9236_() != player.m_9236_()) {
			notifyTranslated(player, "jujutsucraftaddon.todo.point.other_dim", ChatFormatting.RED, point.m_128461_(NAME_KEY));
			return false;
		}
		if (!TodoSwapHelper.isDirectSwapTarget(player, target) || !SwapTodo.swapInstant(player, target)) {
			notify(player, "The entity saved in this Point cannot be swapped right now.", ChatFormatting.RED);
			return false;
		}
		return true;
	}

	/**
	 * Moves only the player, with no partner entity, after four checks in order: same dimension,
	 * allowed to swap now, chunk loaded and inside the world border, and no collision at the
	 * destination.
	 */
	private static boolean swapWithGroundPoint(ServerPlayer player, CompoundTag point) {
		ServerLevel destinationLevel = storedLevel(player, point);
		if (destinationLevel == null || destinationLevel != player.m_9236_()) {
			notify(player, "Ground Points only work in their saved dimension.", ChatFormatting.RED);
			return false;
		}
		if (!TodoSwapHelper.canSwapEntityNow(player)) {
			notify(player, "You cannot swap while riding or falling.", ChatFormatting.RED);
			return false;
		}
		Vec3 destination = new Vec3(point.m_128459_(X_KEY), point.m_128459_(Y_KEY), point.m_128459_(Z_KEY));
		BlockPos blockPosition = BlockPos.m_274446_(destination);
		if (!destinationLevel.m_46749_(blockPosition)
				|| !destinationLevel.m_6857_().m_61937_(blockPosition)) {
			notify(player, "That Ground Point is not loaded or lies outside the world border.",
					ChatFormatting.RED);
			return false;
		}
		Vec3 movement = destination.m_82546_(player.m_20182_());
		// Tests the player's current bounding box shifted by the exact offset to the saved
		// position, so the check matches where the body will land.
		if (!destinationLevel.m_45756_(player, player.m_20191_().m_82383_(movement))) {
			notify(player, "That Ground Point is obstructed.", ChatFormatting.RED);
			return false;
		}
		// Teleport keeps the current yaw and pitch. Fall distance is cleared so the jump doesn't
		// carry earlier falling into landing damage.
		player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
				player.m_146908_(), player.m_146909_());
		player.f_19789_ = 0.0F;
		return true;
	}

	public static void delete(ServerPlayer player, UUID pointId) {
		if (removePoint(player, pointId))
			notify(player, "Point deleted.", ChatFormatting.YELLOW);
	}

	/**
	 * Removes only the first entry with a matching id and persists at once; a null id or no match
	 * returns false and leaves storage untouched.
	 */
	public static boolean removePoint(ServerPlayer player, UUID pointId) {
		if (pointId == null)
			return false;
		ListTag points = points(player);
		for (int index = 0; index < points.size(); index++) {
			CompoundTag point = points.m_128728_(index);
			if (pointId.equals(readUuid(point, ID_KEY))) {
				points.remove(index);
				persisted(player).m_128365_(POINTS_KEY, points);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the name first because the entry is gone after removal; the message is shown only if
	 * something was actually removed.
	 */
	private static void removeGonePoint(ServerPlayer player, CompoundTag point) {
		String name = point.m_128461_(NAME_KEY);
		if (removePoint(player, readUuid(point, ID_KEY)))
			notifyTranslated(player, "jujutsucraftaddon.todo.point.gone", ChatFormatting.RED, name);
	}

	/**
	 * Returns null after notifying whenever there is nothing to redirect. Missing or wrong-kind
	 * item or entity targets also delete the Point, while offline or other-dimension players do
	 * not.
	 */
	private static Entity redirectSource(ServerPlayer player, CompoundTag point, PointType type) {
		if (type == PointType.GROUND) {
			notify(player, "Ground Points cannot be redirected.", ChatFormatting.RED);
			return null;
		}
		if (type == PointType.PLAYER) {
			UUID targetId = readUuid(point, TARGET_KEY);
			ServerPlayer target = targetId == null ? null : player.f_8924_.m_6846_().m_11259_(targetId);
			if (target == null) {
				notifyTranslated(player, "jujutsucraftaddon.todo.point.offline", ChatFormatting.RED, point.m_128461_(NAME_KEY));
				return null;
			}
			if (target.m_9236_() != player.m_9236_()) {
				notifyTranslated(player, "jujutsucraftaddon.todo.point.other_dim", ChatFormatting.RED,
						point.m_128461_(NAME_KEY));
				return null;
			}
			return target;
		}
		Entity target = storedEntity(player, point);
		// ITEM must still resolve to an ItemEntity; ENTITY must resolve to something that is
		// neither an item nor a player.
		boolean wrongType = type == PointType.ITEM ? !(target instanceof ItemEntity)
				: target instanceof ItemEntity || target instanceof ServerPlayer;
		if (target == null || !target.m_6084_() || wrongType) {
			removeGonePoint(player, point);
			return null;
		}
		if (target.m_9236_() != player.m_9236_()) {
			notifyTranslated(player, "jujutsucraftaddon.todo.point.other_dim", ChatFormatting.RED,
					point.m_128461_(NAME_KEY));
			return null;
		}
		return target;
	}

	/**
	 * Applies the same kind rules as redirectSource. Any item or entity that can't be found in its
	 * stored level, including one in an unloaded area, counts as gone.
	 */
	private static boolean isGoneNonPlayerPoint(ServerPlayer player, CompoundTag point, PointType type) {
		if (type != PointType.ITEM && type != PointType.ENTITY)
			return false;
		Entity target = storedEntity(player, point);
		if (target == null || !target.m_6084_())
			return true;
		return type == PointType.ITEM ? !(target instanceof ItemEntity)
				: target instanceof ItemEntity || target instanceof ServerPlayer;
	}

	private static Entity storedEntity(ServerPlayer player, CompoundTag point) {
		ServerLevel level = storedLevel(player, point);
		UUID targetId = readUuid(point, TARGET_KEY);
		return level == null || targetId == null ? null : level.m_8791_(targetId);
	}

	/**
	 * Returns the stored compound for the first entry whose id matches; non-compound entries are
	 * skipped.
	 */
	private static CompoundTag find(ServerPlayer player, UUID pointId) {
		if (pointId == null)
			return null;
		for (Tag entry : points(player)) {
			if (entry instanceof CompoundTag point && pointId.equals(readUuid(point, ID_KEY)))
				return point;
		}
		return null;
	}

	/**
	 * Yields null when the stored string doesn't parse as a resource location or no server level
	 * exists for that dimension key.
	 */
	private static ServerLevel storedLevel(ServerPlayer player, CompoundTag point) {
		ResourceLocation dimensionId = ResourceLocation.m_135820_(point.m_128461_(DIMENSION_KEY));
		if (dimensionId == null)
			return null;
		ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
		return player.f_8924_.m_129880_(key);
	}

	/**
	 * A malformed UUID value is logged and treated as absent, so one bad entry doesn't break
	 * listing or lookups.
	 */
	private static UUID readUuid(CompoundTag tag, String key) {
		try {
			return tag.m_128403_(key) ? tag.m_128342_(key) : null;
		} catch (IllegalArgumentException exception) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR: invalid UUID in a saved Todo Point", exception);
			return null;
		}
	}

	/**
	 * Strips formatting codes, drops control characters, keeps at most MAX_NAME_LENGTH code
	 * points, then trims. For example, "  §cBob\n" becomes "  Bob", then "Bob". Because the cap
	 * applies before trimming, leading spaces count toward the 24.
	 */
	private static String sanitizeName(String requestedName) {
		String plainText = ChatFormatting.m_126649_(requestedName == null ? "" : requestedName);
		if (plainText == null)
			return "";
		StringBuilder result = new StringBuilder();
		plainText.codePoints()
				.filter(codePoint -> !Character.isISOControl(codePoint))
				.limit(MAX_NAME_LENGTH)
				.forEach(result::appendCodePoint);
		return result.toString().trim();
	}

	private static ListTag points(ServerPlayer player) {
		// Type 10 selects compound-tag entries; when the key is absent the returned list isn't yet
		// stored, which is why callers put it back after changing it.
		return persisted(player).m_128437_(POINTS_KEY, 10);
	}

	/**
	 * Creates the "PlayerPersisted" compound on first use so every later read and write targets
	 * the same stored tag.
	 */
	private static CompoundTag persisted(ServerPlayer player) {
		CompoundTag persistentData = player.getPersistentData();
		if (!persistentData.m_128425_("PlayerPersisted", 10))
			persistentData.m_128365_("PlayerPersisted", new CompoundTag());
		return persistentData.m_128469_("PlayerPersisted");
	}

	/**
	 * The true flag shows the message in the action bar rather than in chat.
	 */
	private static void notify(ServerPlayer player, String message, ChatFormatting color) {
		player.m_5661_(Component.m_237113_(message).m_130940_(color), true);
	}

	private static void notifyTranslated(ServerPlayer player, String key, ChatFormatting color, Object... arguments) {
		player.m_5661_(Component.m_237110_(key, arguments).m_130940_(color), true);
	}

	/**
	 * Immutable snapshot of one Point handed to callers; it carries no target or position data.
	 */
	public record PointView(UUID id, String name, PointType type) {
	}

	public enum PointType {
		ITEM, PLAYER, GROUND, ENTITY;

		/**
		 * Any stored text that isn't an enum name, including an empty string, falls back to
		 * GROUND.
		 */
		private static PointType fromStored(String value) {
			try {
				return valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return GROUND;
			}
		}
	}
}

/*
 * Keeps at most one tracked mirror clone per player. spawn refuses when findActiveClone already
 * finds a live one; otherwise it places a MirrorCloneEntity ahead of the player, copies
 * attributes, writes persistent-data tags, and stores the clone's UUID string on the player under
 * PLAYER_CLONE_KEY. findActiveClone first resolves that stored UUID, then scans a box around the
 * player for live clones whose isMirrorOf matches. removeClones discards what both lookups find,
 * clears the key, and returns how many it discarded.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SpawnMirrorCloneProcedure {
	public static final double TODO_TECHNIQUE_ID = 20.0;
	public static final String PLAYER_CLONE_KEY = "jjku_mirror_clone_uuid";
	private static final double SPAWN_AHEAD = 4.0;
	/**
	 * Serves both as the inflation of the scan box around the player and as the value given to the
	 * clone's Attributes.f_22277_ instance.
	 */
	private static final double CLEANUP_RADIUS = 256.0;
	private static final Attribute[] MIRRORED_ATTRIBUTES = {
			Attributes.f_22276_,
			Attributes.f_22281_,
			Attributes.f_22284_,
			Attributes.f_22285_,
			Attributes.f_22279_,
			Attributes.f_22278_,
			Attributes.f_22282_
	};

	private SpawnMirrorCloneProcedure() {
	}

	@Nullable
	public static MirrorCloneEntity spawn(ServerLevel level, Player player) {
		if (level == null || player == null) {
			return null;
		}
		MirrorCloneEntity existing = findActiveClone(level, player);
		if (existing != null) {
			// Callers get null both here and on failed creation, so they must handle a null
			// result.
			player.m_5661_(Component.m_237113_("Your mirror is already out there."), false);
			return null;
		}

		MirrorCloneEntity clone = JujutsucraftaddonModEntities.MIRROR_CLONE.get().m_20615_(level);
		if (clone == null) {
			return null;
		}

		// spawn roughly 4 blocks in front of the caster, facing back at them
		Vec3 look = player.m_20154_();
		// If the player faces +X with look (1,0,0), the clone lands at x+4. The vertical look
		// component is ignored, so the clone keeps the player's y.
		double spawnX = player.m_20185_() + look.f_82479_ * SPAWN_AHEAD;
		double spawnZ = player.m_20189_() + look.f_82481_ * SPAWN_AHEAD;
		// Adding 180 to the player's yaw turns the clone to face back at the player; pitch is
		// zeroed.
		clone.m_7678_(spawnX, player.m_20186_(), spawnZ, player.m_146908_() + 180.0f, 0);

		// mirror the caster's combat attributes
		mirrorAttributes(clone, player);

		clone.m_21153_(clone.m_21233_());

		// show the caster's name above the clone's head
		clone.m_21816_(player.m_20148_());
		clone.m_6593_(Component.m_237113_(player.m_36316_().getName()));
		clone.m_20340_(true);

		// technique and targeting data tags
		CompoundTag data = clone.getPersistentData();
		data.m_128359_("jjku_mirror_of", player.m_20149_());
		data.m_128347_("Tagged", TODO_TECHNIQUE_ID);
		data.m_128379_("UseCursedTechnique", true);
		data.m_128379_("JujutsuSorcerer", false);
		data.m_128379_("CursedSpirit", false);
		data.m_128379_("CurseUser", false);
		data.m_128347_("cnt_x", 1.0);
		data.m_128347_("cnt_target", 10.0);
		data.m_128359_("TARGET_UUID", player.m_20149_());

		clone.m_6710_(player);
		level.m_7967_(clone);

		// Recorded only after the clone is added, so later findActiveClone calls can resolve it
		// directly.
		player.getPersistentData().m_128359_(PLAYER_CLONE_KEY, clone.m_20149_());
		return clone;
	}

	private static void mirrorAttributes(MirrorCloneEntity clone, Player player) {
		for (Attribute attr : MIRRORED_ATTRIBUTES) {
			AttributeInstance mine = clone.m_21051_(attr);
			AttributeInstance theirs = player.m_21051_(attr);
			// An attribute is copied only when both entities have it; otherwise the clone keeps
			// its own value.
			if (mine != null && theirs != null) {
				mine.m_22100_(theirs.m_22135_());
			}
		}
		AttributeInstance range = clone.m_21051_(Attributes.f_22277_);
		if (range != null) {
			range.m_22100_(CLEANUP_RADIUS);
		}
	}

	@Nullable
	public static MirrorCloneEntity findActiveClone(ServerLevel level, Player player) {
		String storedUuid = player.getPersistentData().m_128461_(PLAYER_CLONE_KEY);
		// An empty stored value skips straight to the scan.
		if (!storedUuid.isEmpty()) {
			try {
				// UUID.fromString throws IllegalArgumentException on a malformed string, which the
				// catch turns into a fall-through.
				Entity tracked = level.m_8791_(UUID.fromString(storedUuid));
				// A resolved entity that is not a live MirrorCloneEntity also falls through to the
				// scan.
				if (tracked instanceof MirrorCloneEntity clone && clone.m_6084_()) {
					return clone;
				}
			} catch (IllegalArgumentException ignored) {
				// stale/garbled uuid, fall through to the ownership scan
			}
		}
		// fall back to scanning for any live clone bound to this caster
		List<MirrorCloneEntity> candidates = level.m_6443_(MirrorCloneEntity.class,
				player.m_20191_().m_82400_(CLEANUP_RADIUS),
				e -> e.m_6084_() && e.isMirrorOf(player));
		// Only the first match in list order is returned, even if several clones match.
		return candidates.isEmpty() ? null : candidates.get(0);
	}

	public static int removeClones(ServerLevel level, Player player) {
		int removed = 0;
		MirrorCloneEntity tracked = findActiveClone(level, player);
		if (tracked != null) {
			tracked.m_146870_();
			removed++;
		}
		// This scan catches clones bound to the player that the stored UUID no longer points to.
		List<MirrorCloneEntity> orphans = level.m_6443_(MirrorCloneEntity.class,
				player.m_20191_().m_82400_(CLEANUP_RADIUS),
				e -> e.m_6084_() && e.isMirrorOf(player));
		for (MirrorCloneEntity orphan : orphans) {
			orphan.m_146870_();
			removed++;
		}
		// The key is cleared even when nothing was removed.
		player.getPersistentData().m_128473_(PLAYER_CLONE_KEY);
		return removed;
	}
}

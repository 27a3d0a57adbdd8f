/*
 * Summons two armed, owner-bound clones beside the caster after a short delay. A cast is refused
 * while earlier shadow clones are alive or another cast is still pending. execute runs both
 * checks, marks the player in PENDING_SPAWNS, plays the cast effects and queues the spawn. The
 * queued task calls spawnShadowClone twice and clears the mark in all cases. spawnShadowClone
 * stores SHADOW_JUTSU_TAG and the owner's UUID string under "Owner", which are the two keys
 * hasActiveShadowClones matches on.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.CloneEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Megumi Shadow Jutsu (影法術) - Spawn two shadow clones beside the caster.
 */
public class MegumiShadowJutsuProcedure {
	/**
	 * Boolean key in a clone's persistent data. hasActiveShadowClones counts only clones that
	 * carry it, so clones made by other procedures don't block a cast.
	 */
	private static final String SHADOW_JUTSU_TAG = "jjku_shadow_jutsu_clone";
    /**
     * Distance from the caster to each clone, measured along the normalised side vector.
     */
    private static final double SIDE_OFFSET = 2.0;
    /**
     * Name of the pending-cast state. The state itself is kept in PENDING_SPAWNS, not in player
     * data.
     */
    private static final String PENDING_SPAWN_FLAG = "jjku_shadow_jutsu_pending";
    /**
     * Player UUIDs added before the 6-tick spawn delay and removed in the finally block, so only
     * one cast can be pending per player. Held in memory only, so it is never saved with the player.
     */
    private static final Set<UUID> PENDING_SPAWNS = new HashSet<>();

    public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level))
			return;

		// Check for existing active shadow clones
		if (hasActiveShadowClones(level, player)) {
			// The live-clone check runs before the pending check. The second argument true shows
			// the message as an action-bar overlay.
			player.m_5661_(Component.m_237113_("Shadow Jutsu clones already active."), true);
			return;
		}

        // Prevent rapid re-trigger during delayed spawn
        if (PENDING_SPAWNS.contains(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("Shadow Jutsu already casting."), true);
            return;
        }
        // The mark is added before anything is queued. The finally block in the queued task
        // removes it, so an early return there does not lock the player out.
        PENDING_SPAWNS.add(player.m_20148_());

		Vec3 look = player.m_20154_();
		Vec3 up = new Vec3(0, 1, 0);
		// look × up is horizontal and at right angles to the facing. Example: look (0, 0, 1) gives
		// side (-1, 0, 0). Looking straight up or down makes it nearly zero, so +x is used instead
		// of dividing by that length.
		Vec3 side = look.m_82537_(up);
		double sideLen = side.m_82553_();
		if (sideLen < 1.0E-6) {
			side = new Vec3(1, 0, 0);
		} else {
			side = side.m_82490_(1.0 / sideLen);
		}

		// Both positions are captured now, so the clones appear where the caster stood at cast
		// time. With side (-1, 0, 0), left is the caster plus (2, 0, 0) and right is the caster
		// minus (2, 0, 0).
		Vec3 leftPos = player.m_20182_().m_82549_(side.m_82490_(-SIDE_OFFSET));
		Vec3 rightPos = player.m_20182_().m_82549_(side.m_82490_(SIDE_OFFSET));
        // Play the shadow_jutsu animation for trackers
        ExtensionAnimPlayPacket.sendToTrackers(player, "shadow_jutsu");

		// Flash around caster as cover effect
		level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_(),
				player.m_20189_(), 20, 1.5, 0.1, 1.5, 0.02);
		level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(),
				player.m_20186_() + 0.3, player.m_20189_(), 10, 1.0, 0.2, 1.0, 0.03);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_215781_, SoundSource.PLAYERS, 0.8F, 1.4f);

		// Spawn clones after 6 ticks (0.3s)
		JujutsucraftaddonMod.queueServerWork(6, () -> {
			// The try covers every step, so a dead caster's early return or a thrown exception
			// still reaches finally.
			try {
				if (!player.m_6084_())
					return;

				// The clones face 30 degrees to either side of the caster's yaw. Either one may be
				// null; its effects are then skipped while the other still appears.
				CloneEntity leftClone = spawnShadowClone(level, player, leftPos, player.m_146908_() + 30F);
				CloneEntity rightClone = spawnShadowClone(level, player, rightPos, player.m_146908_() - 30F);

				if (leftClone != null) {
                    leftClone.setAnimation("shadow_stalk_exit");
					level.m_8767_(ParticleTypes.f_123755_, leftPos.f_82479_, leftPos.f_82480_, leftPos.f_82481_, 15, 0.4, 0.3, 0.4, 0.03);
					level.m_8767_(ParticleTypes.f_123746_, leftPos.f_82479_, leftPos.f_82480_ + 0.5, leftPos.f_82481_, 6, 0.3, 0.3,
							0.3, 0.02);
				}

				if (rightClone != null) {
                    rightClone.setAnimation("shadow_stalk_exit");
					level.m_8767_(ParticleTypes.f_123755_, rightPos.f_82479_, rightPos.f_82480_, rightPos.f_82481_, 15, 0.4, 0.3, 0.4,
							0.03);
					level.m_8767_(ParticleTypes.f_123746_, rightPos.f_82479_, rightPos.f_82480_ + 0.5, rightPos.f_82481_, 6, 0.3, 0.3,
							0.3, 0.02);
				}

				level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6F, 0.8f);
            } finally {
                // Clear pending flag regardless of success to allow new casts
                PENDING_SPAWNS.remove(player.m_20148_());
            }
        });
    }

	/**
	 * Builds one clone at pos with the owner's identity, scaled stats and copied gear, then adds
	 * it to the level. Returns null and adds nothing when the entity type yields no entity.
	 */
	private static CloneEntity spawnShadowClone(ServerLevel level, ServerPlayer owner,
			Vec3 pos, float yRot) {
		CloneEntity clone = JujutsucraftaddonModEntities.CLONE.get().m_262451_(level, null, null,
				BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
				MobSpawnType.MOB_SUMMONED, false, false);
		if (clone == null)
			return null;

		// Position and rotation
		clone.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, 0.0F);

		// Mark as shadow jutsu clone + summon
		clone.getPersistentData().m_128379_(SHADOW_JUTSU_TAG, true);
		// "Owner" holds the UUID string that hasActiveShadowClones compares against. OWNER_UUID
		// stores the same value under a second key.
		clone.getPersistentData().m_128359_("Owner", owner.m_20149_());
		clone.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());

		// Persist owner association via CompoundTag fallback
		CompoundTag dataIndex = new CompoundTag();
		clone.m_20240_(dataIndex);
		dataIndex.m_128359_("Owner", owner.m_20149_());
		clone.m_20258_(dataIndex);

		// Delegate ownership and appearance
		clone.m_21816_(owner.m_20148_());
		// The owner's display name is copied as plain text at spawn time, so later name changes do
		// not carry over.
		clone.m_6593_(Component.m_237113_(owner.m_5446_().getString()));

		// Stats
		if (clone.m_21204_().m_22171_(Attributes.f_22276_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22276_);
			if (attr != null)
				attr.m_22100_(100);
		}
		if (clone.m_21204_().m_22171_(Attributes.f_22281_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22281_);
			AttributeInstance ownerAttr = owner.m_21051_(Attributes.f_22281_);
			if (attr != null && ownerAttr != null)
				attr.m_22100_(ownerAttr.m_22115_() * 0.4);
		}
		if (clone.m_21204_().m_22171_(Attributes.f_22284_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22284_);
			AttributeInstance ownerAttr = owner.m_21051_(Attributes.f_22284_);
			if (attr != null && ownerAttr != null)
				attr.m_22100_(ownerAttr.m_22115_() * 0.3);
		}
		if (clone.m_21204_().m_22171_(Attributes.f_22279_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22279_);
			AttributeInstance ownerAttr = owner.m_21051_(Attributes.f_22279_);
			if (attr != null && ownerAttr != null)
				attr.m_22100_(ownerAttr.m_22115_() * 0.6);
		}
		if (clone.m_21204_().m_22171_(Attributes.f_22277_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22277_);
			if (attr != null)
				attr.m_22100_(32);
		}
		if (clone.m_21204_().m_22171_(Attributes.f_22278_)) {
			AttributeInstance attr = clone.m_21051_(Attributes.f_22278_);
			if (attr != null)
				attr.m_22100_(0.4);
		}

		// This runs after max health is set, so the clone starts full at the new cap of 100.
		clone.m_21153_(clone.m_21233_());

		// Copy the owner's equipment
		clone.m_8061_(EquipmentSlot.HEAD, owner.m_6844_(EquipmentSlot.HEAD).m_41777_());
		clone.m_8061_(EquipmentSlot.CHEST, owner.m_6844_(EquipmentSlot.CHEST).m_41777_());
		clone.m_8061_(EquipmentSlot.LEGS, owner.m_6844_(EquipmentSlot.LEGS).m_41777_());
		clone.m_8061_(EquipmentSlot.FEET, owner.m_6844_(EquipmentSlot.FEET).m_41777_());
		clone.m_8061_(EquipmentSlot.MAINHAND, owner.m_21205_().m_41777_());

		// Shadow technique
		clone.getPersistentData().m_128347_("PlayerCurseTechnique2", 6);
		clone.getPersistentData().m_128347_("cnt_x", 1.0);
		clone.getPersistentData().m_128347_("cnt6", 1.0);

		// Force attack mode ON and set basic AI flag
		clone.m_20088_().m_135381_(CloneEntity.ATTACK_MODE, true);
		clone.getPersistentData().m_128379_("jjku_shadow_jutsu_basic_ai", true);

		// Apply dark texture
		clone.setTexture("shadow_" + owner.m_36316_().getName().toLowerCase());

		// Persist dark appearance metadata
		clone.getPersistentData().m_128379_("jjku_shadow_clone_dark", true);

        // The clone is added to the world only after all its data and stats are set.
        level.m_7967_(clone);
		return clone;
	}

	/** Check if player already has active shadow clones */
	public static boolean hasActiveShadowClones(ServerLevel level, ServerPlayer owner) {
		String ownerUuid = owner.m_20149_();
		// Stops at the first living clone that has the tag and this owner's UUID string under
		// Owner. Dead clones never block a new cast.
		for (CloneEntity clone : SpawnCloneProcedure.LiveClones.visible(level.m_7654_())) {
			if (clone.m_6084_() && clone.getPersistentData().m_128471_(SHADOW_JUTSU_TAG)) {
				if (ownerUuid.equals(clone.getPersistentData().m_128461_("Owner"))) {
					return true;
				}
			}
		}
		return false;
	}
}

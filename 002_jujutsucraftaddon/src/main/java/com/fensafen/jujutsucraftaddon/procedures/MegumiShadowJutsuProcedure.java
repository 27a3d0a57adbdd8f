/*
 * Summons two shadow copies of the player, one on each side, unless a live copy tagged to this
 * player already exists anywhere on the server. Right away it sends an animation packet to the
 * caster's client and plays portal particles and a sound. Six ticks later it spawns both clones at
 * side positions worked out at cast time. spawnShadowClone tags each clone with its owner, scales
 * its stats from the owner's, copies the owner's gear and adds it to the level.
 * hasActiveShadowClones looks for that same tag and owner string, so the tag written at spawn is
 * what blocks a repeat cast.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

public class MegumiShadowJutsuProcedure {

    /**
     * hasActiveShadowClones checks this same literal key, so the two must change together.
     */
    private static final String SHADOW_JUTSU_TAG = "jjku_shadow_jutsu_clone";
    /**
     * Distance in blocks from the player to each clone.
     */
    private static final double SIDE_OFFSET = 2.0;

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        // Refuse if shadow clones already exist
        if (hasActiveShadowClones(level, player)) {
            // The true flag shows the message over the hotbar instead of in chat.
            player.m_5661_(
                    Component.m_237113_("Shadow Jutsu clones already active."),
                    true);
            return;
        }

        Vec3 look = player.m_20154_();
        Vec3 up = new Vec3(0, 1, 0);
        // Crossing the look vector with straight up gives a horizontal vector at right angles to
        // it; looking along +z, (0,0,1) × (0,1,0) = (-1,0,0).
        Vec3 side = look.m_82537_(up);
        double sideLen = side.m_82553_();
        // When looking straight up or down the cross product is close to zero, so a fixed x axis
        // is used instead of dividing by almost nothing.
        if (sideLen < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        } else {
            // Normalizing keeps SIDE_OFFSET in true blocks; at 60° pitch the cross product's
            // length is 0.5, so it is scaled by 2.
            side = side.m_82490_(1.0 / sideLen);
        }

        // Both positions are fixed now and captured by the delayed task, so the clones appear here
        // even if the player moves during the 6 ticks.
        Vec3 leftPos = player.m_20182_().m_82549_(side.m_82490_(-SIDE_OFFSET));
        Vec3 rightPos = player.m_20182_().m_82549_(side.m_82490_(SIDE_OFFSET));

        // Dark portal flash at player's feet
        JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                new ExtensionAnimPlayPacket("shadow_jutsu",
                        player.m_19879_()),
                player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        // Dark particles spread 1.5 blocks across the ground at the player's feet, with a second
        // layer slightly higher.
        level.m_8767_(ParticleTypes.f_123755_,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 20, 1.5, 0.1, 1.5, 0.02);
        level.m_8767_(ParticleTypes.f_123746_,
                player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), 10, 1.0, 0.2, 1.0, 0.03);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215781_,
                SoundSource.PLAYERS, 0.8f, 1.4f);

        // Spawn the clones after a 6-tick delay
        JujutsucraftaddonMod.queueServerWork(6, () -> {
            // If the player dies during the delay, no clones spawn.
            if (!player.m_6084_())
                return;

            // The two clones face 30° to either side of the player's yaw.
            CloneEntity leftClone = spawnShadowClone(level, player, leftPos, player.m_146908_() + 30f);
            CloneEntity rightClone = spawnShadowClone(level, player, rightPos, player.m_146908_() - 30f);

            // Each spawned clone plays its exit animation
            if (leftClone != null) {
                // A null spawn skips only that side's animation and particles; the other clone
                // still appears.
                leftClone.setAnimation("shadow_stalk_exit");
                level.m_8767_(ParticleTypes.f_123755_,
                        leftPos.f_82479_, leftPos.f_82480_, leftPos.f_82481_, 15, 0.4, 0.3, 0.4, 0.03);
                level.m_8767_(ParticleTypes.f_123746_,
                        leftPos.f_82479_, leftPos.f_82480_ + 0.5, leftPos.f_82481_, 6, 0.3, 0.3, 0.3, 0.02);
            }
            if (rightClone != null) {
                rightClone.setAnimation("shadow_stalk_exit");
                level.m_8767_(ParticleTypes.f_123755_,
                        rightPos.f_82479_, rightPos.f_82480_, rightPos.f_82481_, 15, 0.4, 0.3, 0.4, 0.03);
                level.m_8767_(ParticleTypes.f_123746_,
                        rightPos.f_82479_, rightPos.f_82480_ + 0.5, rightPos.f_82481_, 6, 0.3, 0.3, 0.3, 0.02);
            }

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 0.6f, 0.8f);
        });
    }

    /**
     * Returns null when the entity type yields no clone; otherwise it sets up the clone completely
     * before adding it to the level.
     */
    private static CloneEntity spawnShadowClone(ServerLevel level, ServerPlayer owner, Vec3 pos, float yRot) {
        CloneEntity clone = JujutsucraftaddonModEntities.CLONE.get().m_262451_(level, null, null,
                BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                MobSpawnType.MOB_SUMMONED, false, false);
        if (clone == null)
            return null;

        // Replaces the block-aligned spawn position with the exact vector, with the given yaw and
        // zero pitch.
        clone.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, 0f);
        clone.getPersistentData().m_128379_(SHADOW_JUTSU_TAG, true);
        // Stored as a UUID string; this is the value hasActiveShadowClones compares against.
        clone.getPersistentData().m_128359_("Owner", owner.m_20149_());

        // Write owner UUID into the saved data in both formats
        CompoundTag tag1 = new CompoundTag();
        // A save-edit-load round trip: the clone is written into a tag, OWNER_UUID is added under
        // ForgeData (where Forge persistent data is saved), and the tag is loaded back through the
        // entity's own load path.
        clone.m_20240_(tag1);
        tag1.m_128469_("ForgeData").m_128359_("OWNER_UUID", owner.m_20149_());
        clone.m_20258_(tag1);

        CompoundTag tag2 = new CompoundTag();
        // The second round trip saves again from the clone's current state, which keeps
        // OWNER_UUID, and adds a root-level Owner key that only matters to the clone's own load
        // code.
        clone.m_20240_(tag2);
        tag2.m_128359_("Owner", owner.m_20149_());
        clone.m_20258_(tag2);

        // Link the clone to its owner
        clone.m_21816_(owner.m_20148_());

        // Name the clone after its owner
        clone.m_6593_(Component.m_237113_(owner.m_5446_().getString()));

        // Stats scaled from owner
        if (clone.m_21204_().m_22171_(Attributes.f_22276_)) {
            // Each attribute below is changed only if the clone's attribute map has it and every
            // lookup is non-null; otherwise the default stays. This one is fixed at 100.
            var attr = clone.m_21051_(Attributes.f_22276_);
            if (attr != null)
                attr.m_22100_(100.0);
        }
        if (clone.m_21204_().m_22171_(Attributes.f_22281_)) {
            // 40% of the owner's value, so an owner at 10 gives 4.
            var attr = clone.m_21051_(Attributes.f_22281_);
            var ownerAttr = owner
                    .m_21051_(Attributes.f_22281_);
            if (attr != null && ownerAttr != null)
                attr.m_22100_(ownerAttr.m_22115_() * 0.4);
        }
        if (clone.m_21204_().m_22171_(Attributes.f_22284_)) {
            // 30% of the owner's value, so 10 gives 3.
            var attr = clone.m_21051_(Attributes.f_22284_);
            var ownerAttr = owner
                    .m_21051_(Attributes.f_22284_);
            if (attr != null && ownerAttr != null)
                attr.m_22100_(ownerAttr.m_22115_() * 0.3);
        }
        if (clone.m_21204_().m_22171_(Attributes.f_22279_)) {
            // 60% of the owner's value, so 0.1 gives 0.06.
            var attr = clone.m_21051_(Attributes.f_22279_);
            var ownerAttr = owner
                    .m_21051_(Attributes.f_22279_);
            if (attr != null && ownerAttr != null)
                attr.m_22100_(ownerAttr.m_22115_() * 0.6);
        }
        if (clone.m_21204_().m_22171_(Attributes.f_22277_)) {
            // Fixed at 32, whatever the owner has.
            var attr = clone.m_21051_(Attributes.f_22277_);
            if (attr != null)
                attr.m_22100_(32.0);
        }
        if (clone.m_21204_().m_22171_(
                Attributes.f_22278_)) {
            var attr = clone
                    .m_21051_(Attributes.f_22278_);
            // Fixed at 0.4.
            if (attr != null)
                attr.m_22100_(0.4);
        }
        // Sets health to the maximum that was just changed, so the clone does not start at its old
        // health.
        clone.m_21153_(clone.m_21233_());

        // Equipment
        clone.m_8061_(EquipmentSlot.HEAD,
                owner.m_6844_(EquipmentSlot.HEAD).m_41777_());
        clone.m_8061_(EquipmentSlot.CHEST,
                owner.m_6844_(EquipmentSlot.CHEST).m_41777_());
        clone.m_8061_(EquipmentSlot.LEGS,
                owner.m_6844_(EquipmentSlot.LEGS).m_41777_());
        clone.m_8061_(EquipmentSlot.FEET,
                owner.m_6844_(EquipmentSlot.FEET).m_41777_());
        // Every stack is copied, so the clone's gear is separate from the owner's own items.
        clone.m_8061_(EquipmentSlot.MAINHAND,
                owner.m_21205_().m_41777_());

        // Set attack behavior
        clone.getPersistentData().m_128347_("PlayerCurseTechnique2", 6.0);
        clone.getPersistentData().m_128347_("cnt_x", 1.0);
        clone.getPersistentData().m_128347_("cnt6", 1.0);
        clone.m_20088_().m_135381_(CloneEntity.ATTACK_MODE, true);
        clone.getPersistentData().m_128379_("jjku_shadow_jutsu_basic_ai", true);

        // Dark shadow skin texture — owner name in lowercase
        clone.setTexture("shadow_" + owner.m_36316_().getName().toLowerCase());
        clone.getPersistentData().m_128379_("jjku_shadow_clone_dark", true);

        // Added to the level last, so the clone enters the world with its stats, gear and tags
        // already set.
        level.m_7967_(clone);
        return clone;
    }

    /**
     * Scans the entities of every level the server returns, not just the caller's, and returns
     * true at the first match; the cost grows with the number of loaded entities.
     */
    public static boolean hasActiveShadowClones(ServerLevel level, ServerPlayer owner) {
        String ownerUuid = owner.m_20149_();
        for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : serverLevel.m_8583_()) {
                // Only living clones count, so a clone that has died lets the player cast again.
                if (entity instanceof CloneEntity clone && clone.m_6084_()) {
                    if (clone.getPersistentData().m_128471_("jjku_shadow_jutsu_clone")
                            && ownerUuid.equals(clone.getPersistentData().m_128461_("Owner"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

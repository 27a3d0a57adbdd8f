/*
 * Implements a short-lived slash sweep that stays at the owner's chest height and damages each
 * living entity around it once. The owner is tracked both by network id in synced data and by a
 * UUID string in persistent data. Each server tick resolves the owner, removes the sweep if the
 * owner is missing or dead, then hits new victims inside the sweep box with a sound and particles.
 * Clients only advance the age counter and draw a trail.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

public class CleaveRushEntity extends Entity {

    /**
     * Compared after the increment, so hits can land on ticks 1 through 12 and removal happens on
     * tick 13.
     */
    public static final int DEFAULT_LIFESPAN_TICKS = 12;
    /**
     * Grows the hitbox by 2.8 on every side to form the sweep box.
     */
    public static final double SWEEP_RADIUS = 2.8;
    public static final float DAMAGE_PER_HIT = 22F;

    /**
     * -1 means no id is set, so resolveOwner falls back to the stored UUID.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(CleaveRushEntity.class, EntityDataSerializers.f_135028_);

    private int ticksAlive = 0;
    /**
     * Ensures one hit per victim even though the box is scanned again every tick; not saved, so it
     * starts empty after a reload.
     */
    private final Set<UUID> alreadyHit = new HashSet<>();

    public CleaveRushEntity(PlayMessages.SpawnEntity packet, Level world) {
        super(JujutsucraftaddonModEntities.CLEAVE_RUSH.get(), world);
    }

    public CleaveRushEntity(EntityType<? extends CleaveRushEntity> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_ID, -1);
    }

    public void setOwnerId(int id) {
        this.f_19804_.m_135381_(DATA_OWNER_ID, id);
    }

    public int getOwnerId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    /**
     * The owner must not be null. The UUID copy lets the owner be found when the network id lookup
     * fails.
     */
    public void setOwnerPlayer(Player owner) {
        this.setOwnerId(owner.m_19879_());
        this.getPersistentData().m_128359_("OWNER_UUID", owner.m_20148_().toString());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Empty save hooks, so ticksAlive also restarts at 0 after a reload.
     */
    @Override
    protected void m_7378_(CompoundTag compound) {
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ticksAlive++;
        if (this.m_9236_().m_5776_()) {
            spawnClientTrailParticles();
            return;
        }
        if (ticksAlive > DEFAULT_LIFESPAN_TICKS) {
            this.m_146870_();
            return;
        }
        Player owner = resolveOwner();
        if (owner == null || !owner.m_6084_()) {
            this.m_146870_();
            return;
        }
        // follow the owner and hit every living entity in range once
        this.m_6034_(owner.m_20185_(), owner.m_20186_() + 0.9, owner.m_20189_());
        AABB sweep = this.m_20191_().m_82400_(SWEEP_RADIUS);
        List<LivingEntity> nearby = this.m_9236_().m_6443_(LivingEntity.class, sweep,
                e -> e != owner && e.m_6084_() && !e.m_5833_() && !alreadyHit.contains(e.m_20148_()));
        // The UUID is recorded before the damage call, so the victim is never hit again by this
        // sweep, even if that hit deals no damage.
        nearby.forEach(victim -> {
            alreadyHit.add(victim.m_20148_());
            victim.m_6469_(this.m_269291_().m_269075_(owner), DAMAGE_PER_HIT);
            // An unregistered sound leaves the hit silent; damage is still applied.
            SoundEvent kaiSound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:kai"));
            if (kaiSound != null) this.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(),
                    victim.m_20189_(), kaiSound, SoundSource.PLAYERS, 1.0F, 1.0F);
            if (this.m_9236_() instanceof ServerLevel sl) {
                // Twenty particles at the victim's mid-height, spread 0.4 on each axis, with speed
                // 0.2.
                sl.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(),
                        20, 0.4, 0.4, 0.4, 0.2);
            }
        });
    }

    private void spawnClientTrailParticles() {
        // On about half of client ticks, one particle rises at 0.1 with a random sideways speed of
        // up to 0.15.
        if (this.m_9236_().m_213780_().m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123792_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    (this.m_9236_().m_213780_().m_188500_() - 0.5) * 0.3,
                    0.1,
                    (this.m_9236_().m_213780_().m_188500_() - 0.5) * 0.3);
        }
    }

    /**
     * The network id is tried first. If it is unset or isn't a player, the stored UUID is parsed
     * and looked up through the server level, or through the player list on a client. An empty
     * string returns null.
     */
    private Player resolveOwner() {
        int id = this.getOwnerId();
        if (id >= 0) {
            Entity byId = this.m_9236_().m_6815_(id);
            if (byId instanceof Player p) return p;
        }
        String uuidStr = this.getPersistentData().m_128461_("OWNER_UUID");
        if (uuidStr.isEmpty()) return null;
        try {
            UUID uuid = UUID.fromString(uuidStr);
            if (this.m_9236_() instanceof ServerLevel sl) {
                Entity byUuid = sl.m_8791_(uuid);
                if (byUuid instanceof Player p) return p;
                return null;
            }
            for (Player p : this.m_9236_().m_6907_()) {
                if (p.m_20148_().equals(uuid)) return p;
            }
        } catch (IllegalArgumentException e) {
            // malformed stored UUID: treat as no owner
        }
        return null;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }
}

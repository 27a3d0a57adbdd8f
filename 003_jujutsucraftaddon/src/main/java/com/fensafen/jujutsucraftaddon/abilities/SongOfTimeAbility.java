/*
 * Keeps a rolling snapshot of living entities and the world time, and lets ocarina-song actions
 * act on players and the world. At the END phase of each server tick where m_129921_ is a multiple
 * of 200, saveState clears playerStates and refills it. It stores a PlayerState for every online
 * player and for every other living entity in each level, and records savedTime.
 * activateSongOfTime reads those statics back: it restores players fully (inventory included),
 * non-player entities near the caller, and the world time. The other activate methods are
 * independent one-shot effects, and each of them, Song of Time included, first calls
 * playOcarinaAnimation.
 */
package com.fensafen.jujutsucraftaddon.abilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class SongOfTimeAbility {
    /**
     * Holds players and non-player living entities alike, keyed by the entity object; each
     * snapshot replaces the whole content, so an entity that appears after the last snapshot has
     * no entry and any restore skips it.
     */
    private static final Map<LivingEntity, PlayerState> playerStates = new HashMap<>();
    private static final Map<BlockPos, BlockState> worldStates = new HashMap<>();
    /**
     * Starts at 0, so a Song of Time played before the first snapshot sets the world time to 0
     * while every restore finds no entry and does nothing.
     */
    private static long savedTime;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Checking only the END phase makes the snapshot run once per qualifying tick instead of
        // once per phase.
        if (event.phase == TickEvent.Phase.END) {
            // Snapshot every 200 server ticks
            if (event.getServer().m_129921_() % 200 == 0) {
                saveState(event.getServer());
            }
        }
    }

    private static void saveState(MinecraftServer server) {
        savedTime = server.m_129783_().m_46468_();
        // Clearing first drops entries from the previous snapshot, including entities that have
        // since left.
        playerStates.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            playerStates.put(player, new PlayerState(player));
        }

        // Save other entities
        for (ServerLevel world : server.m_129785_()) {
            for (Entity entity : world.m_8583_()) {
                // Players are skipped here because the loop above already stored them; a
                // non-player gets a PlayerState with an empty inventory list.
                if (entity instanceof LivingEntity && !(entity instanceof ServerPlayer)) {
                    playerStates.put((LivingEntity) entity, new PlayerState((LivingEntity) entity));
                }
            }
        }
    }

    private static void playOcarinaAnimation(ServerPlayer player) {
        player.m_21011_(player.m_7655_(), true);

        // Spawn particles around the player
        for (int i = 0; i < 20; ++i) {
            ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123758_,
                player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(),
                0, Math.random(), 1.0, Math.random(), 1.0);
        }
    }

    public static void activateSongOfTime(MinecraftServer server, ServerPlayer player) {
        playOcarinaAnimation(player);
        // Player state is always instantly restored to the saved state.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Iterates the players online now rather than the map, so a player missing from the
            // snapshot yields null and restorePlayerState returns at once.
            restorePlayerState(p, playerStates.get(p));
        }

        // Restore non-player living entities within 300 blocks
        Vec3 center = new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_());
        LevelAccessor world = player.m_9236_();
        // Only entities in the caller's level inside the box built around the caller's position
        // are touched; players are filtered out because the loop above already handled them.
        for (LivingEntity entity : world.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(300.0), e -> !(e instanceof ServerPlayer))) {
            restoreLivingState(entity, playerStates.get(entity));
        }

        // Rewind world time
        server.m_129783_().m_8615_(savedTime);
    }

    public static void activateSongOfStorms(MinecraftServer server, ServerPlayer player) {
        playOcarinaAnimation(player);
        // Storms and snow make the same call and differ only in the last boolean argument, true
        // here and false for snow.
        server.m_129783_().m_8606_(0, 6000, true, true);
    }

    public static void activateSongOfSnow(MinecraftServer server, ServerPlayer player) {
        playOcarinaAnimation(player);
        server.m_129783_().m_8606_(0, 6000, true, false);
    }

    public static void activateEponasSong(ServerPlayer player) {
        playOcarinaAnimation(player);
        Horse horse = EntityType.f_20457_.m_20615_(player.m_9236_());
        horse.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        horse.m_30651_(true);
        horse.m_30586_(player.m_20148_());
        horse.m_6593_(player.m_7755_());
        horse.m_7910_(0.3375F);

        // The horse is fully configured before m_7967_ adds it to the level, and only then is it
        // passed to the player's m_20329_.
        player.m_9236_().m_7967_(horse);
        player.m_20329_(horse);
    }

    public static void activateSunsSong(MinecraftServer server, ServerPlayer player) {
        playOcarinaAnimation(player);
        long currentTime = server.m_129783_().m_46468_();
        // A time below 12000, say 5000, jumps to 18000; a time of 12000 or more, say 13000, jumps
        // to 0.
        if (currentTime < 12000) {
            server.m_129783_().m_8615_(18000);
        } else {
            server.m_129783_().m_8615_(0);
        }
    }

    public static void activateSongOfHealing(ServerPlayer player) {
        playOcarinaAnimation(player);
        // Health is set to the m_21233_ value, then m_21219_ runs, the same call
        // restoreLivingState makes before re-adding saved effects.
        player.m_21153_(player.m_21233_());
        player.m_21219_();
    }

    public static void activateBoleroOfFire(ServerPlayer player) {
        playOcarinaAnimation(player);
        player.m_20254_(5);
    }

    public static void activateSerenadeOfWater(ServerPlayer player) {
        playOcarinaAnimation(player);
        // Both effects last 6000 ticks at amplifier 1, the same duration and amplifier Nocturne
        // uses below.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 6000, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 6000, 1));
    }

    public static void activateNocturneOfShadow(ServerPlayer player) {
        playOcarinaAnimation(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 6000, 1));
    }

    /**
     * Snapshot of one living entity, taken entirely in the constructor: coordinates, health, an
     * NBT tag filled by m_20240_, a new MobEffectInstance for each active effect, and, for players
     * only, the stacks of f_35974_.
     */
    private static class PlayerState {
        private final double x, y, z;
        private final float health;
        private final CompoundTag nbtData;
        private final List<MobEffectInstance> effects;
        private final List<ItemStack> inventory;

        public PlayerState(LivingEntity player) {
            this.x = player.m_20185_();
            this.y = player.m_20186_();
            this.z = player.m_20189_();
            this.health = player.m_21223_();
            this.nbtData = new CompoundTag();
            player.m_20240_(this.nbtData);
            this.effects = player.m_21220_().stream()
                    .map(MobEffectInstance::new)
                    .collect(Collectors.toList());
            // Non-players get List.of(), so restoring their inventory would loop zero times;
            // restoreLivingState never reads this field.
            if (player instanceof Player) {
                this.inventory = ((Player) player).m_150109_().f_35974_.stream()
                        .map(ItemStack::m_41777_)
                        .collect(Collectors.toList());
            } else {
                this.inventory = List.of();
            }
        }
    }

    private static void restorePlayerState(ServerPlayer player, PlayerState state) {
        // A null state means the player had no entry at the last snapshot, so nothing is changed.
        if (state == null) return;

        // Shared living fields are restored first; the inventory is then emptied with m_6211_ and
        // refilled by index, so slot i gets the i-th saved stack and slots past the list stay
        // empty.
        restoreLivingState(player, state);

        // Restore inventory for players
        player.m_150109_().m_6211_();
        for (int i = 0; i < state.inventory.size(); i++) {
            player.m_150109_().m_6836_(i, state.inventory.get(i).m_41777_());
        }
    }

    private static void restoreLivingState(LivingEntity living, PlayerState state) {
        if (state == null) return;

        // Restore position
        living.m_6034_(state.x, state.y, state.z);
        // m_21219_ runs before the saved effects are re-added, and each saved effect is wrapped in
        // a new MobEffectInstance, so the stored list objects are not handed to the entity.
        living.m_21219_();
        // Restore potion effects
        for (MobEffectInstance effect : state.effects) {
            living.m_7292_(new MobEffectInstance(effect));
        }

        // Restore health
        living.m_21153_(state.health);

        // Restore nbt data
        CompoundTag nbt = state.nbtData.m_6426_();
        // The tag from m_6426_ is loaded last, after position, effects and health, so whatever it
        // sets is applied after those calls.
        living.m_20258_(nbt);
    }
}

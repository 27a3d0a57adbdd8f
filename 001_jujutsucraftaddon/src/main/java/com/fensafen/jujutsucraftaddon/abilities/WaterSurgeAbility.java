package com.fensafen.jujutsucraftaddon.abilities;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURWorldGuard;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Water Surge ability for Radial Awakening
 * Sends a wave forward: enemies in its path are swept away and put out, and the water it leaves
 * drains after a short time
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class WaterSurgeAbility {

    private static final int SURGE_LENGTH = 10; // Blocks in front of the caster
    private static final int SURGE_HALF_WIDTH = 1; // Blocks to each side
    private static final double PUSH_FORCE = 1.8; // Horizontal push strength
    private static final int WATER_LIFETIME = 40; // Water lifetime in ticks

    private static final List<ScheduledWaterRemoval> scheduledRemovals = new CopyOnWriteArrayList<>();

    /**
     * Sends the surge in front of the caster
     * @param player The entity using the ability
     */
    public static void createWaterSurge(LivingEntity player) {
        // Same routing as Earth Wall: server players go through ExtensionBalance under
        // "radial_water_surge", other entities cast directly on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            ExtensionBalance.runAbility(serverPlayer, "radial_water_surge", false, () -> createWaterSurgeEffect(player));
        } else if (player != null && !player.m_9236_().m_5776_()) {
            createWaterSurgeEffect(player);
        }
    }

    private static void createWaterSurgeEffect(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < 1.0E-6) flat = new Vec3(0, 0, 1); // Looking straight up or down: push along +Z
        flat = flat.m_82541_();
        Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
        Vec3 origin = caster.m_20182_();

        List<BlockPos> placed = new ArrayList<>();
        for (int step = 2; step <= SURGE_LENGTH; step++) {
            for (int w = -SURGE_HALF_WIDTH; w <= SURGE_HALF_WIDTH; w++) {
                Vec3 column = origin.m_82549_(flat.m_82490_(step)).m_82549_(side.m_82490_(w));
                BlockPos pos = BlockPos.m_274561_(column.f_82479_, column.f_82480_, column.f_82481_);
                level.m_8767_(ParticleTypes.f_123795_, column.f_82479_, column.f_82480_ + 0.5, column.f_82481_, 4, 0.3, 0.3, 0.3, 0.05);
                // Water goes only into air
                if (level.m_8055_(pos).m_60795_()
                        && JJKURWorldGuard.safeSetBlock(level, pos, Blocks.f_49990_.m_49966_(), 3)) {
                    placed.add(pos);
                }
            }
        }

        // Sweep enemies along the surge and put them out
        Vec3 end = origin.m_82549_(flat.m_82490_(SURGE_LENGTH));
        AABB area = new AABB(origin, end).m_82400_(SURGE_HALF_WIDTH + 1.5).m_82363_(0, 2, 0);
        for (Entity entity : level.m_45933_(caster, area)) {
            if (entity instanceof Projectile) {
                entity.m_146870_();
                continue;
            }
            if (entity instanceof LivingEntity living && AwakeningTargetFilter.isValidEnemyTarget(caster, living)) {
                living.m_20095_();
                living.m_20334_(flat.f_82479_ * PUSH_FORCE, 0.4, flat.f_82481_ * PUSH_FORCE);
                living.f_19864_ = true;
            }
        }

        if (!placed.isEmpty()) scheduledRemovals.add(new ScheduledWaterRemoval(level, placed, WATER_LIFETIME));
    }

    /**
     * Drains the surge water once its lifetime is over
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ScheduledWaterRemoval removal : scheduledRemovals) {
            if (--removal.ticksLeft <= 0) {
                JJKURWorldGuard.clearPlaced(removal.level, removal.blockPositions, Blocks.f_49990_);
                scheduledRemovals.remove(removal);
            }
        }
    }

    /**
     * Clears any scheduled removals for a level that is being unloaded.
     */
    public static void forgetLevel(ServerLevel level) {
        scheduledRemovals.removeIf(r -> r.level == level);
    }

    private static class ScheduledWaterRemoval {
        private final ServerLevel level;
        private final List<BlockPos> blockPositions;
        private int ticksLeft;

        ScheduledWaterRemoval(ServerLevel level, List<BlockPos> blockPositions, int ticksLeft) {
            this.level = level;
            this.blockPositions = blockPositions;
            this.ticksLeft = ticksLeft;
        }
    }
}

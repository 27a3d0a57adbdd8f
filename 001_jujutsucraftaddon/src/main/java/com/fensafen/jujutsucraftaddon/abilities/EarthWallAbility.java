package com.fensafen.jujutsucraftaddon.abilities;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURWorldGuard;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Earth Wall ability for Radial Awakening
 * Creates a solid wall that blocks player movement
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class EarthWallAbility {
    
    private static final int WALL_WIDTH = 20;
    private static final int WALL_HEIGHT = 10;
    private static final int WALL_LIFETIME = 100; // Wall lifetime in ticks
    private static final double KNOCKBACK_FORCE = 1.5; // Horizontal knockback strength
    
    /**
     * This is copy-on-write because the tick loop removes entries while iterating. Its iterator
     * does not support remove(), so removal goes through the list.
     */
    private static final List<ScheduledWallRemoval> scheduledRemovals = new CopyOnWriteArrayList<>();
    
    /**
     * Creates an earth wall in front of the player
     * @param player The player using the ability
     */
    public static void createEarthWall(LivingEntity player) {
        // Server players go through ExtensionBalance under the key "radial_earth_wall". Other
        // entities place the wall directly, but only server-side.
        if(player instanceof ServerPlayer serverPlayer) {
            ExtensionBalance.runAbility(
                    serverPlayer,
                    "radial_earth_wall",
                    false,
                    () -> createEarthWallEffect(player)
            );
        } else if(player != null && !player.m_9236_().m_5776_()) {
            createEarthWallEffect(player);
        }
    }
    
    private static void createEarthWallEffect(LivingEntity player) {
        if (player.m_9236_().f_46443_) return;
        // Only Player casters get a wall, since knockbackEntities takes the caster as a Player.
        if(player instanceof Player) {
            // Get player's look direction - use rounding to prevent diagonal detection issues
            ServerLevel level = (ServerLevel) player.m_9236_();
            float yaw = player.m_146908_();
            // Rounding snaps each component to -1, 0 or 1. Yaw 0 gives (0,1), yaw 90 gives (-1,0),
            // and yaw 45 gives (-1,1), a diagonal.
            int dirX = (int) Math.round(-Math.sin(Math.toRadians(yaw)));
            int dirZ = (int) Math.round(Math.cos(Math.toRadians(yaw)));

            // Calculate the start position of the wall (3 blocks in front of player)
            BlockPos startPos = player.m_20183_().m_7918_(dirX * 3, 0, dirZ * 3);

            List<BlockPos> placedBlocks = new ArrayList<>();
            // Create the wall with proper direction handling
            for (int x = -WALL_WIDTH / 2; x <= WALL_WIDTH / 2; x++) {
                for (int y = 0; y < WALL_HEIGHT; y++) {
                    // Determine wall orientation based on the primary direction
                    BlockPos pos;
                    // Ties, which are diagonals, fall to the X-axis wall. Its start is then offset
                    // diagonally, for example by (-3,0,3).
                    if (Math.abs(dirX) > Math.abs(dirZ)) {
                        // Facing East or West - build wall vertically along Y axis and horizontally along Z axis
                        pos = startPos.m_7918_(0, y, x);
                    } else {
                        // Facing North or South - build wall horizontally along X axis
                        pos = startPos.m_7918_(x, y, 0);
                    }

                    // Skip protected/claimed areas
                    if (ProtectedRegionRegistry.isProtected(level, pos)) continue;

                    // Only place if air
                    if (level.m_8055_(pos).m_60795_()) {
                        JJKURWorldGuard.safeSetBlock(level, pos, Blocks.f_50069_.m_49966_(), 3);
                        // Only positions that were air are recorded, and only those are later
                        // passed to clearPlaced.
                        placedBlocks.add(pos);
                    }
                }
            }

            boolean success = !placedBlocks.isEmpty();

            // Apply knockback to entities near the wall
            knockbackEntities(level, startPos, dirX, dirZ, (Player) player);

            if (!success) {
                return; // Could not place any blocks; abort scheduling
            }

            // Schedule wall removal
            scheduledRemovals.add(new ScheduledWallRemoval(level, placedBlocks, WALL_LIFETIME));
        }
    }
    
    /**
     * Applies knockback to enemies near the wall
     */
    private static void knockbackEntities(ServerLevel level, BlockPos wallPos, int dirX, int dirZ, Player caster) {
        // The box is 24 by 24 around the wall start, from its Y to 10 above. A start at (100,64,0)
        // gives x 88..112, y 64..74, z -12..12.
        double range = 12.0;
        List<Entity> nearbyEntities = level.m_45933_(null, new AABB(
            wallPos.m_123341_() - range, wallPos.m_123342_(), wallPos.m_123343_() - range,
            wallPos.m_123341_() + range, wallPos.m_123342_() + WALL_HEIGHT, wallPos.m_123343_() + range
        ));
        
        // Push enemies in the wall's facing direction with an upward bounce
        for (Entity entity : nearbyEntities) {
            // Handle projectiles - remove them instead of setting inGround
            if (entity instanceof Projectile) {
                entity.m_146870_(); // Destroy projectiles instead of having them stuck
                continue;
            }
            if (entity instanceof LivingEntity living && AwakeningTargetFilter.isValidEnemyTarget(caster, living)) {
                double knockbackX = dirX * KNOCKBACK_FORCE;
                double knockbackZ = dirZ * KNOCKBACK_FORCE;

                // This sets velocity rather than adding to it, replacing existing motion. For dirZ
                // 1 the result is (0, 0.5, 1.5).
                entity.m_20334_(knockbackX, 0.5, knockbackZ); // Bounce upwards but not too high

                // Mark the velocity change so it is sent to clients
                entity.f_19864_ = true;
            }
        }
    }
    
    /**
     * Event handler to remove walls after their lifetime expires
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            Iterator<ScheduledWallRemoval> iterator = scheduledRemovals.iterator();
            while (iterator.hasNext()) {
                ScheduledWallRemoval removal = iterator.next();
                removal.ticksLeft--;
                
                // With ticksLeft at 100, blocks clear after 100 END ticks, about 5 seconds at 20
                // ticks per second.
                if (removal.ticksLeft <= 0) {
                    // Remove only positions that were recorded as placed (server authoritative)
                    JJKURWorldGuard.clearPlaced(removal.level, removal.blockPositions, Blocks.f_50069_);
                    scheduledRemovals.remove(removal);
                }
            }
        }
    }

    /**
     * Clears any scheduled removals for a level that is being unloaded.
     */
    public static void forgetLevel(ServerLevel level) {
        // This drops the level's entries, so the tick loop never touches the unloaded level.
        scheduledRemovals.removeIf(r -> r.level == level);
    }
    
    /**
     * Represents a wall that needs to be removed after its lifetime expires
     */
    private static class ScheduledWallRemoval {
        private final ServerLevel level;
        private final List<BlockPos> blockPositions;
        private int ticksLeft;
        
        public ScheduledWallRemoval(ServerLevel level, List<BlockPos> blockPositions, int ticksLeft) {
            this.level = level;
            this.blockPositions = blockPositions;
            this.ticksLeft = ticksLeft;
        }
    }
}

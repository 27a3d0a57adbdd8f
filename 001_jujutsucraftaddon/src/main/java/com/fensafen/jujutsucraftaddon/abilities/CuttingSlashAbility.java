package com.fensafen.jujutsucraftaddon.abilities;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cutting Slash ability
 * Creates a directional cut projection from the user
 * Damages enemies within its path that are not behind blocks
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class CuttingSlashAbility {
    
    /** The length of the slash projection */
    private static final double SLASH_LENGTH = 15.0;
    
    /** The width of the slash projection */
    private static final double RADIUS = 5.0;
    
    /** The damage dealt by the cutting slash */
    private static final double DAMAGE = 20.0;
    
    /** Cursed Energy cost for using the cutting slash */
    private static final double CE_COST = 120.0;
    
    /** Cooldown in ticks for the cutting slash (7 seconds) */
    private static final int COOLDOWN_TICKS = 140;
    
    /**
     * Copy-on-write lets onServerTick remove finished slashes while it loops. The loop walks a
     * snapshot, so slashes added during the tick run on the next tick.
     */
    private static final CopyOnWriteArrayList<CuttingSlashInstance> activeSlashes = new CopyOnWriteArrayList<>();
    
    /**
     * Creates a cutting slash projection from the player in their look direction
     * @param player The player using the ability
     */
    public static void useCuttingSlash(Player player) {
        // Only the server creates slashes, because tick() casts the player's level to ServerLevel.
        if (player.m_9236_().f_46443_) return;
        
        // Get player's position and look direction
        Vec3 startPos = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 direction = player.m_20154_().m_82541_();
        
        // Create a new slash instance
        activeSlashes.add(new CuttingSlashInstance(player, startPos, direction));
        
        // Consume cursed energy and set cooldown
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(cap -> {
                // Energy is clamped at zero, so 80 becomes 0 rather than -40. The slash is still
                // queued.
                cap.PlayerCursePower = Math.max(0, cap.PlayerCursePower - CE_COST);
                cap.syncPlayerVariables(player);
            });
        
        // Set cooldown on the held item
        player.m_36335_().m_41524_(player.m_21205_().m_41720_(), COOLDOWN_TICKS);
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases. Handling only END processes each
        // slash once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        // Process all active slashes
        for (CuttingSlashInstance instance : activeSlashes) {
            instance.tick();
            // Remove completed instances
            if (instance.isComplete()) {
                activeSlashes.remove(instance);
            }
        }
    }
    
    /**
     * Represents an active cutting slash
     */
    private static class CuttingSlashInstance {
        private final Player player;
        private final Vec3 startPos;
        private final Vec3 direction;
        private boolean completed = false;
        
        public CuttingSlashInstance(Player player, Vec3 startPos, Vec3 direction) {
            this.player = player;
            this.startPos = startPos;
            this.direction = direction;
        }
        
        public void tick() {
            if (completed) return;
            
            // Create the slash instantly
            ServerLevel level = (ServerLevel) player.m_9236_();
            Vec3 endPos = startPos.m_82549_(direction.m_82490_(SLASH_LENGTH));
            // The box spans the eye position to 15 blocks along the look direction, grown by 5 on
            // every axis. Looking along +X from (0,65,0) gives x -5..20, y 60..70, z -5..5.
            AABB slashArea = new AABB(startPos, endPos).m_82400_(RADIUS);
            List<Entity> entitiesInRange = level.m_45933_(null, slashArea);
            // Line-of-sight check from slash origin
            Vec3 casterEyes = startPos;
            for (Entity entity : entitiesInRange) {
                if (entity instanceof LivingEntity living &&
                        AwakeningTargetFilter.isValidEnemyTarget(player, living)) {
                    Vec3 targetCenter = living.m_20191_().m_82399_();
                    // The ray runs from the eye position to the center of the target's hitbox. Any
                    // block collider in between spares the target, and fluids never block.
                    HitResult clip = level.m_45547_(new ClipContext(casterEyes, targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (clip.m_6662_() == HitResult.Type.BLOCK) continue;
                    living.m_6469_(player.m_269291_().m_269075_(player), (float) DAMAGE);
                }
            }
            // The slash is marked complete after one pass, so each target is hit at most once and
            // the slash is removed on the tick it fires.
            completed = true;
        }
        
        public boolean isComplete() {
            return completed;
        }
    }
}

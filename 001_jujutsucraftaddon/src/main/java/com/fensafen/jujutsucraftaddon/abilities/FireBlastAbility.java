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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fire Blast ability for Radial Awakening
 * Throws a cone of flame in the look direction: enemies in the cone are burned and set alight,
 * and fire is left on the ground along the blast for a short time
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class FireBlastAbility {

    private static final double RANGE = 12.0; // Cone length in blocks
    private static final double CONE_COS = 0.7; // Cosine of the cone half-angle (about 45 degrees)
    private static final float DAMAGE = 10.0F;
    private static final int BURN_SECONDS = 5;
    private static final int FIRE_LIFETIME = 60; // Ground fire lifetime in ticks

    private static final List<ScheduledFireRemoval> scheduledRemovals = new CopyOnWriteArrayList<>();

    /**
     * Fires the blast in front of the caster
     * @param player The entity using the ability
     */
    public static void createFireBlast(LivingEntity player) {
        // Same routing as Earth Wall: server players go through ExtensionBalance under
        // "radial_fire_blast", other entities cast directly on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            ExtensionBalance.runAbility(serverPlayer, "radial_fire_blast", false, () -> createFireBlastEffect(player));
        } else if (player != null && !player.m_9236_().m_5776_()) {
            createFireBlastEffect(player);
        }
    }

    private static void createFireBlastEffect(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        Vec3 eyes = caster.m_20182_().m_82520_(0, caster.m_20192_(), 0);
        Vec3 look = caster.m_20154_().m_82541_();

        // Burn the enemies inside the cone
        AABB area = new AABB(eyes, eyes.m_82549_(look.m_82490_(RANGE))).m_82400_(RANGE * 0.5);
        for (Entity entity : level.m_45933_(caster, area)) {
            if (!(entity instanceof LivingEntity living) || !AwakeningTargetFilter.isValidEnemyTarget(caster, living)) continue;
            Vec3 to = living.m_20191_().m_82399_().m_82546_(eyes);
            double dist = to.m_82553_();
            if (dist > RANGE || dist < 1.0E-6 || to.m_82541_().m_82526_(look) < CONE_COS) continue;
            living.m_6469_(caster.m_269291_().m_269333_(caster), DAMAGE);
            living.m_20254_(BURN_SECONDS);
        }

        // Flames along the blast and fire on the ground it passes over
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 side = flat.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82541_();
        List<BlockPos> placed = new ArrayList<>();
        for (int step = 2; step <= (int) RANGE; step++) {
            Vec3 at = eyes.m_82549_(look.m_82490_(step));
            level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.4, 0.4, 0.4, 0.02);
            for (int w = -1; w <= 1; w++) {
                Vec3 column = caster.m_20182_().m_82549_(flat.m_82541_().m_82490_(step)).m_82549_(side.m_82490_(w));
                BlockPos pos = BlockPos.m_274561_(column.f_82479_, column.f_82480_, column.f_82481_);
                // Fire goes only into air resting on a solid block
                if (level.m_8055_(pos).m_60795_() && !level.m_8055_(pos.m_7495_()).m_60795_()
                        && JJKURWorldGuard.safeSetBlock(level, pos, Blocks.f_50083_.m_49966_(), 3)) {
                    placed.add(pos);
                }
            }
        }
        if (!placed.isEmpty()) scheduledRemovals.add(new ScheduledFireRemoval(level, placed, FIRE_LIFETIME));
    }

    /**
     * Clears the ground fire once its lifetime is over
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ScheduledFireRemoval removal : scheduledRemovals) {
            if (--removal.ticksLeft <= 0) {
                JJKURWorldGuard.clearPlaced(removal.level, removal.blockPositions, Blocks.f_50083_);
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

    private static class ScheduledFireRemoval {
        private final ServerLevel level;
        private final List<BlockPos> blockPositions;
        private int ticksLeft;

        ScheduledFireRemoval(ServerLevel level, List<BlockPos> blockPositions, int ticksLeft) {
            this.level = level;
            this.blockPositions = blockPositions;
            this.ticksLeft = ticksLeft;
        }
    }
}

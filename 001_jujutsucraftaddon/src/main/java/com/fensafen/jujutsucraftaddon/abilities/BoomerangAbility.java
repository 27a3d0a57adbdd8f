package com.fensafen.jujutsucraftaddon.abilities;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boomerang ability for Radial Awakening
 * A spinning blade flies out along the look direction and comes back to the thrower, hitting
 * each enemy once on the way out and once on the way back
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class BoomerangAbility {

    private static final double RANGE = 16.0; // Farthest point of the throw
    private static final int OUT_TICKS = 10; // Ticks to reach the farthest point
    private static final int MAX_RETURN_TICKS = 40; // The blade drops after this long on the way back
    private static final double HIT_RADIUS = 1.5;
    private static final float DAMAGE = 8.0F;

    private static final List<Flight> activeFlights = new CopyOnWriteArrayList<>();

    /**
     * Throws the boomerang from the thrower's eyes
     * @param thrower The entity throwing it
     */
    public static void throwBoomerang(LivingEntity thrower) {
        if (thrower == null || !(thrower.m_9236_() instanceof ServerLevel)) return;
        Vec3 start = thrower.m_20182_().m_82520_(0, thrower.m_20192_(), 0);
        activeFlights.add(new Flight(thrower, start, thrower.m_20154_().m_82541_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Flight flight : activeFlights) {
            if (flight.tick()) activeFlights.remove(flight);
        }
    }

    private static class Flight {
        private final LivingEntity thrower;
        private final ServerLevel level;
        private final Vec3 start;
        private final Vec3 direction;
        private Vec3 position;
        private int age;
        private final Set<UUID> hitOut = new HashSet<>();
        private final Set<UUID> hitBack = new HashSet<>();

        Flight(LivingEntity thrower, Vec3 start, Vec3 direction) {
            this.thrower = thrower;
            this.level = (ServerLevel) thrower.m_9236_();
            this.start = start;
            this.direction = direction;
            this.position = start;
        }

        /** Moves the blade one tick; true once the flight is over. */
        boolean tick() {
            // The flight ends when the thrower is gone or has changed level.
            if (!thrower.m_6084_() || thrower.m_9236_() != level) return true;
            age++;
            boolean returning = age > OUT_TICKS;
            if (!returning) {
                position = start.m_82549_(direction.m_82490_(RANGE * age / OUT_TICKS));
            } else {
                // On the way back the blade homes in on the thrower's eyes at the outgoing speed.
                Vec3 home = thrower.m_20182_().m_82520_(0, thrower.m_20192_(), 0);
                Vec3 toHome = home.m_82546_(position);
                double speed = RANGE / OUT_TICKS;
                if (toHome.m_82553_() <= speed || age > OUT_TICKS + MAX_RETURN_TICKS) return true;
                position = position.m_82549_(toHome.m_82541_().m_82490_(speed));
            }
            level.m_8767_(ParticleTypes.f_123766_, position.f_82479_, position.f_82480_, position.f_82481_, 1, 0, 0, 0, 0);
            Set<UUID> hit = returning ? hitBack : hitOut;
            for (Entity entity : level.m_45933_(thrower, new AABB(position, position).m_82400_(HIT_RADIUS))) {
                if (entity instanceof LivingEntity living && AwakeningTargetFilter.isValidEnemyTarget(thrower, living)
                        && hit.add(living.m_20148_())) {
                    living.m_6469_(thrower.m_269291_().m_269333_(thrower), DAMAGE);
                }
            }
            return false;
        }
    }
}

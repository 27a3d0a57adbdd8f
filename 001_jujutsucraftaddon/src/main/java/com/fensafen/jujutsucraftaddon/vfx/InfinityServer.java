/*
 * Works out where something is held by, or strikes, an entity carrying the jjc infinity effect,
 * and sends that point to clients. Two paths feed the one send method: the living-tick handler
 * reports nearby entities flagged "Stop", each once, and the attack handler projects the
 * attacker's direction onto an ellipsoid around the target's body centre. Each packet carries the
 * target's id, its centre and the contact point, and the client handler passes them to
 * InfinityClient.blocked on the main thread. init must run before any send, so that message id 0
 * is registered.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
final class InfinityServer {
    private static final String VERSION = "3";
    /**
     * Both sides accept a peer that lacks the channel or reports version "3"; any other version
     * string is refused.
     */
    private static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsucraftaddon", "infinity_vfx"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));

    /** Horizontal semi-axis of the blocking ellipsoid. */
    static final double ZERO_WIDE = 0.95;
    /** Vertical room added on top of half the body height. */
    static final double ZERO_ROOM = 0.6;

    /**
     * A 1.8-high body gives 0.6 + 0.9 = 1.5, against the fixed horizontal 0.95.
     */
    static double zeroTall(double height) {
        return ZERO_ROOM + height * 0.5;
    }

    /**
     * The keys are weak, so entries go once nothing else holds the entity; until then an entity is
     * reported at most once, even if it leaves range and comes back.
     */
    private static final Set<Entity> STOPPED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<LivingEntity, Long> LAST_BLOCK = new WeakHashMap<>();
    @SuppressWarnings("deprecation") private static final TagKey<DamageType> ANIMATION = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("forge", "animation"));
    private static MobEffect effect, neutralization;

    private InfinityServer() {}

    static void init() {
        NET.registerMessage(0, Blocked.class, Blocked::write, Blocked::read, Blocked::handle);
    }

    /**
     * Looked up on first use and cached once the registry gives a value.
     */
    private static MobEffect effect() {
        return effect == null
                ? effect = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "infinity_effect"))
                : effect;
    }

    private static MobEffect neutralization() {
        return neutralization == null
                ? neutralization = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "neutralization"))
                : neutralization;
    }

    private static Vec3 center(Entity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    /** Reports each entity stopped around an Infinity user once. */
    @SubscribeEvent
    public static void tick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Skips when m_5776_ holds, when f_19797_ is odd, or when the entity lacks the infinity
        // effect, so the box scan runs only on even f_19797_ values.
        if (e.m_9236_().m_5776_()
                || (e.f_19797_ & 1) != 0
                || !e.m_21023_(effect()))
            return;
        // Living entities only count when they carry a ranged marker.
        for (var o : e.m_9236_().m_6249_(e, e.m_20191_().m_82400_(6), v ->
            v.getPersistentData().m_128471_("Stop") && (!(v instanceof LivingEntity)
            || v.getPersistentData().m_128459_("NameRanged_ranged") != 0)))
            if (STOPPED.add(o))
                send(e, o.m_20191_().m_82399_());
    }

    /**
     * Sends the point where an attack meets the Infinity barrier. Runs last and also
     * for cancelled events; damage tagged as animation is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attacked(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()
                || !target.m_21023_(effect())
                || target.m_21023_(neutralization())
                || event.getSource().m_269533_(ANIMATION))
            return;
        Entity from = event.getSource().m_7640_() != null
                ? event.getSource().m_7640_() : event.getSource().m_7639_(); // direct source entity first
        if (from == null || from == target)
            return; // environment / self hits get no shield animation
        // Blocks within 6 game ticks of the last one are not shown again.
        var last = LAST_BLOCK.get(target);
        long now = target.m_9236_().m_46467_();
        // Example: with the last block at game time 100, a hit at 105 is dropped, and one at 106
        // is shown and becomes the new reference.
        if (last != null && now - last < 6)
            return;
        // Stored before the direction check, so even a hit that yields no direction restarts the
        // 6-tick window.
        LAST_BLOCK.put(target, now);
        Vec3 d = from.m_20191_().m_82399_().m_82546_(center(target));
        // The two centres lie within 0.001 blocks of each other (1e-6 squared), which leaves no
        // direction to normalise.
        if (d.m_82556_() < 1.0E-6)
            return;
        Vec3 n = d.m_82541_();
        // Distance to the ellipsoid surface along the direction toward the attacker.
        double a = ZERO_WIDE, b = zeroTall(target.m_20206_());
        // For a unit n, the point t·n meets x²/a² + y²/b² + z²/a² = 1 at t = 1/sqrt((nx²+nz²)/a² +
        // ny²/b²); with a = 0.95 and b = 1.5, a level hit gives 0.95 and a hit from straight above
        // gives 1.5.
        double onZero = 1.0 / Math.sqrt((n.f_82479_ * n.f_82479_ + n.f_82481_ * n.f_82481_) / (a * a)
                + n.f_82480_ * n.f_82480_ / (b * b));
        // The cap keeps the point from passing the attacker: a level attacker whose centre is 0.5
        // away gets the point 0.5 out, not 0.95.
        send(target, center(target).m_82549_(n.m_82490_(Math.min(onZero, d.m_82553_()))));
    }

    private static void send(LivingEntity target, Vec3 stop) {
        Vec3 c = center(target);
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new Blocked(target.m_19879_(), c.f_82479_, c.f_82480_, c.f_82481_,
                        stop.f_82479_, stop.f_82480_, stop.f_82481_));
    }

    /**
     * write and read must keep the same order: the id first, then the three centre doubles, then
     * the three contact doubles.
     */
    record Blocked(int id, double cx, double cy, double cz, double x, double y, double z) {
        void write(FriendlyByteBuf b) {
            b.m_130130_(id);
            b.writeDouble(cx);
            b.writeDouble(cy);
            b.writeDouble(cz);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
        }

        static Blocked read(FriendlyByteBuf b) {
            return new Blocked(b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readDouble());
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            // The work is queued off the network thread, and the client-only call is wrapped so
            // the server never loads InfinityClient.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> InfinityClient.blocked(id, new Vec3(cx, cy, cz), new Vec3(x, y, z))));
            context.get().setPacketHandled(true);
        }
    }
}

package com.fensafen.jujutsucraftaddon.vfx;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Feeds the lightning, blood and flame cues of JJC's Kashimo (skills 7xx), Choso (10xx) and Jogo
 * (4xx) techniques from the caster's server-side skill state to tracking clients, as one Bolt
 * message whose mode says which effect it is. Modes 1 to 9 go to KashimoClient, 12 to 14 to
 * ChosoClient and 20 to 25 to JogoClient.
 */
@Mod.EventBusSubscriber(modid = VfxJjkuAddon.MODID)
final class KashimoServer {
    // Kashimo
    static final int STRIKE = 1, BEAM = 2, AURA = 3, CHARGE = 4, BURST = 5, SCREAM = 6,
            ORB_CHARGE = 7, ORB_FLIGHT = 8, ORB_HIT = 9;
    // Choso
    static final int PIERCE = 12, PIERCE_CHARGE = 13, CONVERGE = 14;
    // Jogo
    static final int FLAME = 20, BURN = 21, FLOW = 22, LASER = 23, DOMAIN = 24, EMBER = 25;

    private static final String VERSION = "1";
    /**
     * Peers with no channel or with the same VERSION connect. Change VERSION whenever the wire
     * layout of Bolt changes.
     */
    private static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(VfxJjkuAddon.MODID, "kashimo_vfx"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));

    /**
     * Per caster: [0] skill, [1] cnt1 and [2] PRESS_Z (1 or 0) on the previous tick, [3] the tick
     * count since the skill started, [4] the tick a Choso shot or Jogo laser was fired (-1 before).
     * Weak keys let entities that are gone drop out.
     */
    private static final Map<LivingEntity, double[]> LAST = new WeakHashMap<>();
    /** Muzzle of a fired Choso shot, fixed when it leaves the hand. */
    private static final Map<LivingEntity, Vec3> SHOT_FROM = new WeakHashMap<>();

    private KashimoServer() {}

    static void init() { NET.registerMessage(0, Bolt.class, Bolt::write, Bolt::read, Bolt::handle); }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        CompoundTag data = e.getPersistentData();
        double skill = data.m_128459_("skill");
        double[] last = LAST.get(e);
        boolean kashimo = skill >= 700 && skill < 800;
        boolean choso = skill >= 1000 && skill < 1100;
        boolean jogo = skill >= 400 && skill < 500;
        if (!kashimo && !choso && !jogo) {
            if (last != null) {
                // The Jogo domain gets its end message once the skill is left.
                if (last[0] == 420) send(e, false, DOMAIN, -1, 0, 0, 0, 0, 0);
                LAST.remove(e);
                SHOT_FROM.remove(e);
            }
            return;
        }
        double cnt1 = data.m_128459_("cnt1");
        boolean press = data.m_128471_("PRESS_Z");
        boolean started = last == null || last[0] != skill;
        if (started) LAST.put(e, last = new double[] {skill, -1, press ? 1 : 0, 0, -1});
        else last[3]++;
        boolean released = last[2] == 1 && !press;
        if (kashimo) kashimo(e, (int) skill, cnt1, press, started, released, last);
        else if (choso) choso(e, (int) skill, cnt1, press, released, last);
        else jogo(e, (int) skill, cnt1, press, started, released, last);
        last[1] = cnt1;
        last[2] = press ? 1 : 0;
    }

    private static void kashimo(LivingEntity e, int skill, double cnt1, boolean press, boolean started,
                                boolean released, double[] last) {
        boolean amber = amber(e);
        Vec3 hand = hand(e);
        switch (skill) {
            case 705 -> {
                // Lightning strike: one bolt from the hand to the target in front.
                if (started) {
                    Vec3 to = target(e, 24.0);
                    send(e, amber, STRIKE, hand, to);
                }
            }
            case 717 -> {
                // Energy wave: a beam along the look to the first block.
                if (started) send(e, amber, BEAM, hand, aim(e, 32.0));
            }
            case 710 -> {
                // Volume up: the aura is refreshed before it runs out on the client.
                if (last[3] % 10 == 0) send(e, amber, AURA, e.m_20182_(), e.m_20182_().m_82520_(0, e.m_20206_(), 0));
            }
            case 715 -> {
                if (started) send(e, amber, BURST, e.m_20182_(), e.m_20182_().m_82520_(0, e.m_20206_(), 0));
            }
            case 716 -> {
                // The scream leaves the mouth along the look.
                if (started) send(e, amber, SCREAM, e.m_146892_(), e.m_146892_().m_82549_(e.m_20154_().m_82490_(8.0)));
            }
            case 730 -> {
                // Otake: the orb charges at the hand while the key is held and flies on release.
                if (press) send(e, amber, ORB_CHARGE, hand, hand);
                else if (released) send(e, amber, ORB_FLIGHT, hand, aim(e, 48.0));
            }
            default -> {
                // Any other held Kashimo skill shows the charge at the hand.
                if (press) send(e, amber, CHARGE, hand, hand);
            }
        }
    }

    private static void choso(LivingEntity e, int skill, double cnt1, boolean press, boolean released, double[] last) {
        if (skill == 1008) {
            // Supernova: the blood converges while the skill runs; x0 carries cnt1.
            send(e, false, CONVERGE, cnt1, 0, 0, 0, 0, 0);
            return;
        }
        if (skill != 1007) return;
        if (press && last[4] < 0) {
            // Charging: x1 carries the charge.
            send(e, false, PIERCE_CHARGE, 0, 0, 0, cnt1, 0, 0);
            return;
        }
        if (released && last[4] < 0) {
            last[4] = last[3];
            SHOT_FROM.put(e, hand(e));
        }
        if (last[4] < 0) return;
        // After release the head runs 6 blocks a tick along the look, up to the first block.
        Vec3 from = SHOT_FROM.getOrDefault(e, hand(e));
        double length = Math.min(48.0, (last[3] - last[4] + 1) * 6.0);
        Vec3 to = clip(e, from, from.m_82549_(e.m_20154_().m_82490_(length)));
        send(e, false, PIERCE, from, to);
    }

    private static void jogo(LivingEntity e, int skill, double cnt1, boolean press, boolean started,
                             boolean released, double[] last) {
        switch (skill) {
            case 405, 406, 408 -> {
                // Flame: x0 is the flame stage, y0 the charge.
                send(e, false, FLAME, skill == 405 ? 1 : skill == 406 ? 2 : 3, cnt1, 0, 0, 0, 0);
            }
            case 409 -> {
                // Laser: the charge at the hand while held, then the fired shot (z0 > 0).
                if (press && last[4] < 0) send(e, false, LASER, cnt1, 0, 0, 0, 0, 0);
                else {
                    if (released && last[4] < 0) last[4] = last[3];
                    if (last[4] >= 0) send(e, false, LASER, cnt1, 0, 1, 0, 0, 0);
                }
            }
            case 407 -> {
                if (started) send(e, false, EMBER, 0, 0, 0, 0, 0, 0);
            }
            case 410 -> {
                if (started) send(e, false, FLOW, 0, 0, 0, 0, 0, 0);
            }
            case 415 -> {
                // Burn at the caster: x0 is the stage (one per 5 ticks, eruption above 5), y0 the
                // remaining charge (cnt1 counts down after the eruption), z0 the elapsed ticks.
                send(e, false, BURN, last[3] / 5.0, Math.max(0.0, 100.0 - cnt1), last[3], 0, 0, 0);
            }
            case 420 -> {
                // Domain: the build counter, 999 once open; y0 the radius, x1..z1 the centre.
                CompoundTag data = e.getPersistentData();
                double r = data.m_128459_("cnt3") > 1 ? data.m_128459_("cnt3") : 22.0;
                send(e, false, DOMAIN, cnt1 >= 20 ? 999 : cnt1, r,
                        0, data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma"));
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == target) return;
        // An Otake orb landing on the target ends the orb's flight.
        if (attacker.getPersistentData().m_128459_("skill") != 730) return;
        Vec3 at = target.m_20191_().m_82399_();
        send(attacker, amber(attacker), ORB_HIT, at, at);
    }

    /** The amber colour comes with the mythical beast amber helmet. */
    private static boolean amber(LivingEntity e) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(e.m_6844_(EquipmentSlot.HEAD).m_41720_());
        return id != null && id.toString().equals("jujutsucraft:mythical_beast_amber_helmet");
    }

    private static Vec3 hand(LivingEntity e) {
        return e.m_146892_().m_82520_(0, -0.3, 0).m_82549_(e.m_20154_().m_82490_(0.6));
    }

    /** First block along the look, or the full range. */
    private static Vec3 aim(LivingEntity e, double range) {
        return clip(e, e.m_146892_(), e.m_146892_().m_82549_(e.m_20154_().m_82490_(range)));
    }

    private static Vec3 clip(LivingEntity e, Vec3 from, Vec3 to) {
        return e.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_82450_();
    }

    /** Centre of the living entity closest to the look line within range, or the aim point. */
    private static Vec3 target(LivingEntity e, double range) {
        Vec3 eyes = e.m_146892_();
        Vec3 look = e.m_20154_();
        List<LivingEntity> near = e.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eyes, eyes.m_82549_(look.m_82490_(range))).m_82400_(4.0), other -> other != e && other.m_6084_());
        LivingEntity best = null;
        double bestDot = 0.9;
        for (LivingEntity other : near) {
            Vec3 to = other.m_20191_().m_82399_().m_82546_(eyes);
            double d = to.m_82541_().m_82526_(look);
            if (to.m_82553_() <= range && d > bestDot) {
                bestDot = d;
                best = other;
            }
        }
        return best != null ? best.m_20191_().m_82399_() : aim(e, range);
    }

    private static void send(LivingEntity e, boolean amber, int mode, Vec3 from, Vec3 to) {
        send(e, amber, mode, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_);
    }

    private static void send(LivingEntity e, boolean amber, int mode, double x0, double y0, double z0,
                             double x1, double y1, double z1) {
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                new Bolt(amber, x0, y0, z0, x1, y1, z1, e.m_217043_().m_188502_(), mode, e.m_19879_()));
    }

    record Bolt(boolean amber, double x0, double y0, double z0, double x1, double y1, double z1,
                int seed, int mode, int owner) {
        /** read must take the fields in exactly this order. */
        void write(FriendlyByteBuf b) {
            b.writeBoolean(amber);
            b.writeDouble(x0); b.writeDouble(y0); b.writeDouble(z0);
            b.writeDouble(x1); b.writeDouble(y1); b.writeDouble(z1);
            b.writeInt(seed); b.writeByte(mode); b.m_130130_(owner);
        }
        static Bolt read(FriendlyByteBuf b) {
            return new Bolt(b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readInt(), b.readByte(), b.m_130242_());
        }
        void handle(Supplier<NetworkEvent.Context> context) {
            // The clients are referenced only on the client dist, so a dedicated server never
            // loads them.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> dispatch(this)));
            context.get().setPacketHandled(true);
        }
    }

    private static void dispatch(Bolt bolt) {
        switch (bolt.mode()) {
            case PIERCE, PIERCE_CHARGE -> ChosoClient.pierce(bolt);
            case CONVERGE -> ChosoClient.converge(bolt.owner(), (int) bolt.x0());
            case FLAME -> JogoClient.flame(bolt);
            case BURN -> JogoClient.burn(bolt);
            case FLOW -> JogoClient.flowCast(bolt);
            case LASER -> JogoClient.laser(bolt);
            case DOMAIN -> JogoClient.domainCast(bolt);
            case EMBER -> JogoClient.emberCast(bolt.owner());
            default -> KashimoClient.receive(bolt);
        }
    }
}

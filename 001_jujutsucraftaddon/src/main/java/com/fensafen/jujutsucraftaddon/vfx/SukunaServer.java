/*
 * Watches living entities each tick and on hurt events, and sends Cast packets over one
 * SimpleChannel to the clients tracking the caster or the target. Dismantle cues come from edge
 * detection on "cnt1" while "skill" is 105, with per-caster state kept in LAST between ticks.
 * Cleave cues come from hurt events whose attacker has "skill" 106, one packet per hit. init must
 * register the message before any packet is sent. Each received Cast is queued as work and passed
 * to SukunaClient.receive on the client dist only.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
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

/** Sends Sukuna cast cues from JJC's server-side skill state to tracking clients. */
@Mod.EventBusSubscriber(modid = VfxJjkuAddon.MODID)
final class SukunaServer {
    /**
     * Technique codes go onto the wire as a single byte in Cast.write.
     */
    static final int DISMANTLE = 0;
    static final int CLEAVE = 1;

    private static final String VERSION = "1";
    /**
     * acceptMissingOr lets a peer connect either with the same version string or without this
     * channel at all.
     */
    private static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(VfxJjkuAddon.MODID, "sukuna_vfx"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));

    /**
     * Per caster, [0] holds cnt1 on the previous tick and [1] is 1 if that tick took the sneaking
     * path, and [2] is 1 once this cast has sent its Dismantle cue. Weak keys let entities that
     * are gone drop out.
     */
    private static final Map<LivingEntity, double[]> LAST = new WeakHashMap<>();

    private SukunaServer() {}

    /**
     * Cast gets message id 0; register calls this once during mod setup.
     */
    static void init() { NET.registerMessage(0, Cast.class, Cast::write, Cast::read, Cast::handle); }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        double skill = e.getPersistentData().m_128459_("skill");
        // A null entry means no skill-105 tick has been seen since the last reset.
        double[] last = LAST.get(e);
        if (skill != 105) {
            // Skill ended: a sneaking cast that never reached cnt1 == 3 still gets its cue.
            if (last == null) return;
            // Example: a sneaking cast whose cnt1 stops at 2 leaves last[1] = 1 and last[2] = 0,
            // so its cue is sent here at the sneaking scale of 0.5. Removing the entry makes the
            // next cast start again from {-1, 0, 0}.
            if (last[1] == 1 && last[2] == 0) send(e, DISMANTLE, 0.5f);
            LAST.remove(e);
            return;
        }
        double cnt1 = e.getPersistentData().m_128459_("cnt1");
        // The -1 start lets the very first tick with cnt1 == 3, or cnt1 >= 5, count as an edge.
        if (last == null) LAST.put(e, last = new double[] {-1, 0, 0});
        // Sneaking casts fire when cnt1 reaches 3, others when it reaches 5; edge detection
        // against the previous tick sends each cue once.
        boolean dismantle = e.getPersistentData().m_128459_("cnt7") == 1
                || (e.getPersistentData().m_128459_("cnt7") == 0 && e.m_6144_());
        // Example, non-sneaking: cnt1 going 4 then 6 sends once, because last[0] = 4 < 5; on the
        // next tick last[0] = 6 blocks a repeat. The sneaking path needs exactly 3, so a jump past
        // 3 sends nothing until the skill-end branch.
        if (dismantle ? cnt1 == 3 && last[0] != 3
                      : cnt1 >= 5 && last[0] < 5) {
            // A non-sneaking cue scales with cnt6 clamped at 0, so cnt6 = 2 gives 1 + 0.5 * 2 =
            // 2.0.
            send(e, DISMANTLE, dismantle ? 0.5f
                    : 1f + 0.5f * (float) Math.max(0, e.getPersistentData().m_128459_("cnt6")));
            last[2] = 1;
        }
        // Stored every tick so that the skill-end branch knows which path the final tick took.
        last[1] = dismantle ? 1 : 0;
        last[0] = cnt1;
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Self-damage, and sources whose m_7639_ is not a LivingEntity, send nothing.
        if (target.m_9236_().m_5776_()
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == target) return;
        // Cleave hits come from skill 106; the final hit is drawn at double scale.
        if (attacker.getPersistentData().m_128459_("skill") != 106) return;
        // The final hit is when cnt2 is 0 and cnt1 is at least 22.
        boolean last = attacker.getPersistentData().m_128459_("cnt2") == 0
                && attacker.getPersistentData().m_128459_("cnt1") >= 22;
        // The packet goes to the clients tracking the target and carries the target's id, while
        // the position, rotation and seed are the attacker's.
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new Cast(CLEAVE, attacker.m_19879_(), attacker.m_20185_(), attacker.m_20188_(),
                        attacker.m_20189_(), attacker.m_146908_(), attacker.m_146909_(),
                        attacker.m_217043_().m_188505_(), last ? 2f : 1f, target.m_19879_()));
    }

    /**
     * target is -1 here, marking a cue that has no hit entity.
     */
    private static void send(LivingEntity e, int technique, float scale) {
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                new Cast(technique, e.m_19879_(), e.m_20185_(), e.m_20188_(), e.m_20189_(),
                        e.m_146908_(), e.m_146909_(), e.m_217043_().m_188505_(), scale, -1));
    }

    /**
     * write and read must keep the same field order and types, or every field after a mismatch is
     * read wrongly.
     */
    record Cast(int technique, int caster, double x, double y, double z, float yaw, float pitch,
                long seed, float scale, int target) {
        void write(FriendlyByteBuf b) {
            b.writeByte(technique); b.m_130130_(caster);
            b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
            b.writeFloat(yaw); b.writeFloat(pitch); b.writeLong(seed); b.writeFloat(scale);
            b.m_130130_(target);
        }
        static Cast read(FriendlyByteBuf b) {
            return new Cast(b.readByte(), b.m_130242_(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readFloat(), b.readFloat(), b.readLong(), b.readFloat(),
                    b.m_130242_());
        }
        void handle(Supplier<NetworkEvent.Context> context) {
            // enqueueWork runs the handler on the main thread. DistExecutor keeps SukunaClient
            // from being loaded on a dedicated server.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.fensafen.jujutsucraftaddon.vfx.SukunaClient.receive(this)));
            context.get().setPacketHandled(true);
        }
    }
}

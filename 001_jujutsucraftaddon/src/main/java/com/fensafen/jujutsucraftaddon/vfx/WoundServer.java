/*
 * Keeps a per-entity list of wounds on the server and mirrors it to the entity itself and to the
 * players tracking it. Hits that pass the damage filter go through `hurt` into `add`, which merges
 * into or appends to the entity's list and sends a `State` snapshot right away. Each server tick
 * lowers every severity, drops wounds at zero or below, and re-sends on an interval chosen by the
 * fading speed. Death clears an entity's list with an empty snapshot, and a player who starts
 * tracking gets the current list. `init` must register `State` on the channel before any snapshot
 * is sent.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Owns per-entity wound state and syncs it to trackers. A damaging hit adds a wound, or deepens an
 * existing one of the same kind on the same body part; at most {@code MAX} wounds are kept, the
 * weakest being dropped first.
 *
 * <p>Wounds fade every server tick. Under Reverse Cursed Technique, wounds deeper than a cap tied to
 * missing health fade quickly and the rest only creep down. Out of RCT they fade quickly at full
 * health and very slowly otherwise.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
final class WoundServer {
    /**
     * Kind codes stored in `Wound.kind` and written to the packet as one byte.
     */
    static final int CUT = 0;
    static final int STAB = 1;
    static final int SCRATCH = 2;
    static final int KINDS = 3;
    /** Number of variants a wound can be given; stored in every wound. */
    static final int VARIANTS = 3;

    /**
     * Upper bound on wounds per entity, enforced in `add` and again when a packet is read.
     */
    private static final int MAX = 8;
    /**
     * Sync intervals in ticks: every 5 ticks while wounds fade fast, every 40 otherwise.
     */
    private static final int RCT_SYNC = 5;
    private static final int SLOW_SYNC = 40;
    /**
     * Per-tick severity drops. From severity 1, `RCT_RATE` clears a wound in 40 ticks, `FULL_RATE`
     * in about 84 and `SLOW_RATE` in about 1667.
     */
    private static final float RCT_RATE = 0.025F;
    private static final float RCT_CREEP = 0.002F;
    private static final float FULL_RATE = 0.012F;
    private static final float SLOW_RATE = 0.0006F;
    /**
     * Also scales the severity of a new hit in `hurt`, so one constant ties hit depth to the RCT
     * cap.
     */
    private static final float HEART_CAP = 3F;
    private static final String VERSION = "1";

    /**
     * Immutable, so every change builds a new record at the same list index. `sev` stays at or
     * below 1 wherever it is set.
     */
    record Wound(int kind, int part, int variant, float sev) {}
    record State(int id, List<Wound> wounds) {
        /**
         * Layout is id, then count, then three bytes and one float per wound. `read` must consume
         * the fields in exactly this order.
         */
        void write(FriendlyByteBuf b) {
            b.m_130130_(id);
            b.m_130130_(wounds.size());
            for (Wound w : wounds) {
                b.writeByte(w.kind());
                b.writeByte(w.part());
                b.writeByte(w.variant());
                b.writeFloat(w.sev());
            }
        }

        static State read(FriendlyByteBuf b) {
            int id = b.m_130242_();
            // The count is clamped, so a packet claiming more wounds still yields at most `MAX`
            // entries.
            int n = Math.min(b.m_130242_(), MAX);
            List<Wound> l = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                l.add(new Wound(b.readByte(), b.readByte(), b.readByte(), b.readFloat()));
            }
            return new State(id, l);
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            // The work is queued onto the main thread, and `DistExecutor` runs it only on the
            // client, so server code never calls `WoundClient`.
            context.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WoundClient.state(id, wounds)));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * Protocol string "1" on both sides. `acceptMissingOr` also admits peers that lack this
     * channel.
     */
    private static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsucraftaddon", "wound_vfx"), () -> "1", NetworkRegistry.acceptMissingOr("1"), NetworkRegistry.acceptMissingOr("1"));
    /**
     * Weak keys let the entry go once nothing else holds the entity. The map is touched only from
     * the server event handlers below.
     */
    private static final Map<LivingEntity, List<Wound>> WOUNDS = new WeakHashMap<>();
    /**
     * Looked up lazily on the first tick that has wounds. If the lookup finds nothing, it stays
     * null and is retried on each later tick.
     */
    private static MobEffect rct;
    /**
     * Advances only on ticks that have tracked wounds, so sync intervals count those ticks alone.
     */
    private static int ticks;

    private WoundServer() {}

    /**
     * Message id 0 binds `write`, `read` and `handle` for `State`.
     */
    static void init() {
        NET.registerMessage(0, State.class, State::write, State::read, State::handle);
    }

    /**
     * `tech` is the attacker's "skill" value divided by 100 and truncated, e.g. 1050 gives 10,
     * which forces `STAB`. Otherwise a hit below 12% of the health figure is a scratch: 2 damage
     * on 20 gives 0.1, so `SCRATCH`.
     */
    static int kind(DamageSource s, float share) {
        Entity a = s.m_7639_();
        int tech = a == null ? 0 : (int) (a.getPersistentData().m_128459_("skill") / 100.0);
        if (s.m_269533_(DamageTypeTags.f_268524_) || (s.m_7640_() instanceof Projectile) || tech == 10) {
            return STAB;
        }
        return share < 0.12F ? SCRATCH : CUT;
    }

    /**
     * Needs an entity on the source, either field, and rejects three damage tags and three damage
     * types.
     */
    private static boolean counts(DamageSource s) {
        return (s.m_7639_() != null || s.m_7640_() != null) && !s.m_269533_(DamageTypeTags.f_268745_)
                && !s.m_269533_(DamageTypeTags.f_268725_) && !s.m_269533_(DamageTypeTags.f_268419_)
                && !s.m_276093_(DamageTypes.f_268515_) && !s.m_276093_(DamageTypes.f_268530_)
                && !s.m_276093_(DamageTypes.f_268493_);
    }

    /**
     * Lowest priority lets this read the amount after other handlers have changed it, and skip
     * hits they canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent e) {
        LivingEntity t = e.getEntity();
        if (e.isCanceled() || e.getAmount() <= 0 || t.m_9236_().m_5776_() || !counts(e.getSource())) {
            return;
        }
        // The divisor is at least 1, so a zero value cannot divide by zero. Example: 6 damage on
        // 20 gives share 0.3 and severity min(1, 0.3 + 0.9) = 1, while 1 damage gives 0.05 and
        // 0.45.
        float share = e.getAmount() / Math.max(1F, t.m_21233_());
        add(t, kind(e.getSource(), share), part(t), Math.min(1F, 0.3F + HEART_CAP * share));
    }

    /**
     * Below 0.25 gives part 0, below 0.6 gives part 1, otherwise 2 plus a second draw bounded by
     * 4.
     */
    private static int part(LivingEntity e) {
        float r = e.m_217043_().m_188501_();
        return r < 0.25F ? 0 : r < 0.6F ? 1 : 2 + e.m_217043_().m_188503_(4);
    }

    /**
     * A wound of the same kind on the same part keeps its variant and becomes the larger severity
     * plus 0.1, capped at 1. For example, 0.5 hit by 0.4 gives 0.6.
     */
    static void add(LivingEntity e, int kind, int part, float sev) {
        List<Wound> l = WOUNDS.computeIfAbsent(e, x -> new ArrayList<>());
        for (int i = 0; i < l.size(); i++) {
            Wound w = l.get(i);
            if (w.kind() == kind && w.part() == part) {
                l.set(i, new Wound(kind, part, w.variant(), Math.min(1F, Math.max(w.sev(), sev) + 0.1F)));
                send(e, l);
                return;
            }
        }
        // Evicts the lowest severity before appending. Ties keep the earliest index, because only
        // strictly smaller values replace `weak`.
        if (l.size() >= MAX) {
            int weak = 0;
            for (int i = 1; i < l.size(); i++) {
                if (l.get(i).sev() < l.get(weak).sev()) {
                    weak = i;
                }
            }
            l.remove(weak);
        }
        // The variant is drawn once at creation and kept through later merges.
        l.add(new Wound(kind, part, e.m_217043_().m_188503_(VARIANTS), sev));
        send(e, l);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per tick, at the END phase, and does nothing while no entity has wounds.
        if (e.phase != TickEvent.Phase.END || WOUNDS.isEmpty()) {
            return;
        }
        ticks++;
        if (rct == null) {
            rct = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "reverse_cursed_technique"));
        }
        Iterator<Map.Entry<LivingEntity, List<Wound>>> it = WOUNDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, List<Wound>> en = it.next();
            LivingEntity t = en.getKey();
            // Entries whose entity fails this check are dropped with no packet.
            if (t == null || t.m_213877_()) {
                it.remove();
                continue;
            }
            boolean healing = rct != null && t.m_21023_(rct);
            // Fraction of health gone, from 0 at full up to 1.
            float missing = 1F - Math.min(1F, t.m_21223_() / Math.max(1F, t.m_21233_()));
            // Under RCT, wounds deeper than this cap (tied to missing health) fade quickly; the rest only creep down.
            float cap = HEART_CAP * missing + 0.03F;
            // Picks only the sync interval. The per-wound rate is chosen inside `replaceAll`.
            boolean fast = healing || missing <= 0F;
            List<Wound> l = en.getValue();
            // Example under RCT with `missing` 0.1: cap is 0.33, so a 0.8 wound loses 0.025 per
            // tick until it reaches 0.33 or less, then 0.002.
            l.replaceAll(w -> new Wound(w.kind(), w.part(), w.variant(),
                    w.sev() - (healing
                            ? (w.sev() > cap ? RCT_RATE : RCT_CREEP)
                            : (missing <= 0F ? FULL_RATE : SLOW_RATE))));
            l.removeIf(w -> w.sev() <= 0F);
            // An emptied list is always sent so clients clear it. Otherwise the send waits for the
            // interval, e.g. ticks 5, 10, 15 while fading fast.
            if (ticks % (fast ? RCT_SYNC : SLOW_SYNC) == 0 || l.isEmpty()) {
                send(t, l);
            }
            // The entry is removed only after its final empty snapshot has gone out.
            if (l.isEmpty()) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        // Sends the clearing packet only when the entity had tracked wounds.
        LivingEntity t = e.getEntity();
        if (!t.m_9236_().m_5776_() && WOUNDS.remove(t) != null) {
            send(t, List.of());
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Sends to this one player only, because `send` would repeat the snapshot to every
        // tracker.
        if (e.getTarget() instanceof LivingEntity t && e.getEntity() instanceof ServerPlayer p) {
            List<Wound> l = WOUNDS.get(t);
            if (l != null) {
                NET.send(PacketDistributor.PLAYER.with(() -> p), new State(t.m_19879_(), List.copyOf(l)));
            }
        }
    }

    private static void send(LivingEntity t, List<Wound> l) {
        // `List.copyOf` freezes the list, so the later in-place `replaceAll` and `removeIf` cannot
        // change a queued payload.
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> t), new State(t.m_19879_(), List.copyOf(l)));
    }
}

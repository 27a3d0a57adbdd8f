/*
 * Draws a swarm of virtual arrows whose whole scene lives in one synced CompoundTag, and sync
 * stores a copy of the tag. Every position is recomputed from that tag and the level clock rather
 * than from per-arrow entities. arrowPosition picks a formula by phase and per-arrow data: flight
 * to the source, gather orbit, a sampled start-to-end segment, a protective orbit, or a fall from
 * rest. direction derives headings from those positions. A scene update rebuilds the culling box.
 * While markVisible has been called within the last two ticks, each client tick caches up to 1000
 * arrow positions relative to the entity, which fillRenderArrow then interpolates. The server
 * discards the entity once its budget claim lapses or the scene's lifetime passes.
 */
package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.util.ModuleYujiEntityBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiSwarmMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ModuleYujiSwarmEntity extends Entity {
    /**
     * Every arrow and scene parameter travels in this tag, under keys such as phase, count, seed
     * and a0, a1 and so on; a missing key reads as 0, false or an empty tag.
     */
    private static final EntityDataAccessor<CompoundTag> SCENE = SynchedEntityData.m_135353_(ModuleYujiSwarmEntity.class, EntityDataSerializers.f_135042_);
    private ModuleYujiEntityBudget.Claim claim;
    /**
     * Game time of the last markVisible call; MIN_VALUE means it was never called, which keeps
     * caching off.
     */
    private long visibleAt = Long.MIN_VALUE;

    public void markVisible() { visibleAt = m_9236_().m_46467_(); }
    public int renderCount() { return renderCount; }
    /**
     * Returns -1 if the arrow had not ended when it was cached, otherwise the game time at which
     * it ended.
     */
    public long renderEnded(int index) { return renderEnded[index]; }

    // Writes the interpolated position to out[0..2] and the direction to out[3..5].
    public void fillRenderArrow(int index, float partial, double[] out) {
        int at = index * 3;
        for (int axis = 0; axis < 3; axis++) {
            out[axis] = renderPrevious[at + axis]
                    + (renderCurrent[at + axis] - renderPrevious[at + axis]) * partial;
            out[axis + 3] = renderDirections[at + axis];
        }
    }

    /**
     * Refills the render arrays for the current tick; in phase 0 only one arrow is cached,
     * whatever the count.
     */
    private void cacheRenderArrows() {
        int previousCount = renderCount;
        renderCount = phase() == 0 ? 1
                : Math.min(1000,
                visibleCount(0.0F));
        for (int i = 0; i < renderCount; i++) {
            CompoundTag data = scene().m_128469_("a" + i);
            renderEnded[i] = data.m_128441_("endedAt")
                    ? data.m_128454_("endedAt") : -1L;
            // An arrow that ended three or more ticks ago is skipped, which leaves its slots as
            // they were at the last update.
            if (renderEnded[i] >= 0L
                    && m_9236_().m_46467_() - renderEnded[i] >= 3L) {
                continue;
            }
            // An ended arrow is drawn at its stored contact point, and a live one at its computed
            // position.
            Vec3 p = renderEnded[i] >= 0L
                    ? point(data, "contact") : arrowPosition(i, 0.0F);
            Vec3 d = direction(i, 0.0F);
            int at = i * 3;
            double x = p.f_82479_ - m_20185_();
            double y = p.f_82480_ - m_20186_();
            double z = p.f_82481_ - m_20189_();
            // An arrow already cached last tick continues from its last position; a newly added
            // one starts with previous equal to current, so it does not streak in from a stale
            // slot.
            renderPrevious[at] = i < previousCount
                    ? renderCurrent[at] : x;
            renderPrevious[at + 1] = i < previousCount
                    ? renderCurrent[at + 1] : y;
            renderPrevious[at + 2] = i < previousCount
                    ? renderCurrent[at + 2] : z;
            // In phase 9 a sampled arrow is drawn as a sweep: previous is set to the segment start
            // and current to its end, so interpolating over the tick moves it along the whole
            // segment.
            if (phase() == 9
                    && data.m_128441_("sampleAt")) {
                Vec3 from = point(data, "start");
                Vec3 to = point(data, "end");
                renderPrevious[at] = from.f_82479_ - m_20185_();
                renderPrevious[at + 1] = from.f_82480_ - m_20186_();
                renderPrevious[at + 2] = from.f_82481_ - m_20189_();
                x = to.f_82479_ - m_20185_();
                y = to.f_82480_ - m_20186_();
                z = to.f_82481_ - m_20189_();
            }
            renderCurrent[at] = x;
            renderCurrent[at + 1] = y;
            renderCurrent[at + 2] = z;
            renderDirections[at] = d.f_82479_;
            renderDirections[at + 1] = d.f_82480_;
            renderDirections[at + 2] = d.f_82481_;
        }
    }
    /**
     * Server-side arrow state; orbit reads spawnTick from this list when the index exists, and
     * otherwise reads the born value in the scene tag.
     */
    public final List<VirtualArrow> arrows = new ArrayList<>();
    // Three values (x, y, z) per arrow, positions relative to this entity.
    private final double[] renderPrevious = new double[3000];
    private final double[] renderCurrent = new double[3000];
    private final double[] renderDirections = new double[3000];
    /**
     * One end time per arrow; the capacity of 1000 matches the three-value arrays and the cap in
     * cacheRenderArrows.
     */
    private final long[] renderEnded = new long[1000];
    private int renderCount;
    /**
     * Culling box, null until a scene with a source arrives.
     */
    private AABB culling;

    public static final class VirtualArrow {
        public final int index; public int spawnTick; public Vec3 start, end, current;
        public LivingEntity target; public Entity intercept;
        public boolean returned; public long diveAt; public int arrival, travel; public boolean ended;
        /**
         * Arrows are released in groups of rate per tick: with rate 10, indices 0 to 9 spawn at
         * tick 1 and index 25 at tick 3. rate must not be 0.
         */
        public VirtualArrow(int index, int rate) { this.index = index; spawnTick = index / rate + 1; }
    }

    public ModuleYujiSwarmEntity(EntityType<? extends ModuleYujiSwarmEntity> type, Level level) {
        super(type, level); f_19794_ = true; m_20242_(true);
    }
    @Override protected void m_8097_() { f_19804_.m_135372_(SCENE, new CompoundTag()); }
    public CompoundTag scene() { return f_19804_.m_135370_(SCENE); }
    /**
     * Stores a copy, so later changes to the caller's tag reach clients only through another sync
     * call.
     */
    public void sync(CompoundTag scene) { f_19804_.m_135381_(SCENE, scene.m_6426_()); }
    /**
     * Whenever the scene changes and has a source, the culling box is rebuilt. It spans origin to
     * source, source to target and source to owner (just the source point when there is no owner),
     * grown by 16 blocks, plus each sampled segment grown by 2.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (SCENE.equals(key) && scene().m_128441_("source")) {
            CompoundTag s = scene();
            culling = new AABB(point(s, "origin"), point(s, "source"))
                    .m_82367_(new AABB(point(s, "source"), point(s, "target")))
                    .m_82367_(new AABB(point(s, "source"),
                            s.m_128441_("owner") ? point(s, "owner") : point(s, "source")))
                    .m_82400_(16.0D);
            for (int i = 0; i < s.m_128451_("count"); i++) {
                CompoundTag data = s.m_128469_("a" + i);
                if (data.m_128441_("sampleAt")) {
                    culling = culling.m_82367_(new AABB(point(data, "start"),
                            point(data, "end")).m_82400_(2.0D));
                }
            }
        }
    }
    public void claim(ModuleYujiEntityBudget.Claim value) { claim = value; }
    public int phase() { return scene().m_128451_("phase"); }
    /**
     * Ticks since the scene's started time, plus partial; phaseAge does the same from phaseAt.
     */
    public double age(float partial) { return m_9236_().m_46467_() - scene().m_128454_("started") + partial; }
    public double phaseAge(float partial) { return m_9236_().m_46467_() - scene().m_128454_("phaseAt") + partial; }
    public static void putPoint(CompoundTag tag, String key, Vec3 p) { CompoundTag v = new CompoundTag(); v.m_128347_("x", p.f_82479_); v.m_128347_("y", p.f_82480_); v.m_128347_("z", p.f_82481_); tag.m_128365_(key, v); }
    /**
     * A missing key yields an empty tag and therefore the point (0, 0, 0).
     */
    public static Vec3 point(CompoundTag tag, String key) { CompoundTag v = tag.m_128469_(key); return new Vec3(v.m_128459_("x"), v.m_128459_("y"), v.m_128459_("z")); }
    public int visibleCount(float partial) { return scene().m_128451_("count"); }
    /**
     * Adds to the source point the offset from the seeded orbit math, using the arrow's birth tick
     * and the scene's height, radius and rise.
     */
    public Vec3 orbit(int index, double gatherAge) {
        CompoundTag s = scene();
        ModuleYujiVisualMath.Point p = ModuleYujiSwarmMath.orbitBorn(s.m_128451_("seed"), index, gatherAge,
                index < arrows.size() ? arrows.get(index).spawnTick
                        : s.m_128469_("a" + index).m_128451_("born"),
                s.m_128459_("height"), s.m_128459_("radius"), s.m_128451_("rise"));
        return point(s, "source").m_82520_(p.x(), p.y(), p.z());
    }
    /**
     * Orbits the owner point, driven by total scene age rather than phase age.
     */
    public Vec3 protectOrbit(int index, float partial) {
        CompoundTag s = scene();
        ModuleYujiVisualMath.Point p = ModuleYujiSwarmMath.protectOrbit(
                s.m_128451_("seed"), index, age(partial), s.m_128459_("protectOrbit"));
        return point(s, "owner").m_82520_(p.x(), p.y(), p.z());
    }
    public Vec3 arrowPosition(int index, float partial) {
        CompoundTag s = scene(); double age = phaseAge(partial); int phase = phase();
        // Phase 0 moves a single point from origin toward source by the fraction sourceProgress
        // returns for the flight duration.
        if (phase == 0) return point(s, "origin").m_165921_(point(s, "source"), ModuleYujiSwarmMath.sourceProgress(age, s.m_128451_("flight")));
        CompoundTag data = s.m_128469_("a" + index);
        // Phase 8 drops each arrow from its rest point by 0.025 times age squared blocks: after 10
        // ticks it has fallen 2.5.
        if (phase == 8) return point(data, "rest").m_82520_(0.0D, -0.025D * age * age, 0.0D);
        // In phases 6 and 7 a returned arrow circles the owner instead.
        if ((phase == 6 || phase == 7) && data.m_128471_("returned"))
            return protectOrbit(index, partial);
        // A sampled arrow moves from start to end; the fraction is the ticks elapsed since
        // sampleAt, passed through ModuleYujiSwarmMath.clamp.
        if (data.m_128441_("sampleAt")) return point(data, "start").m_165921_(point(data, "end"),
                ModuleYujiSwarmMath.clamp(m_9236_().m_46467_() + partial - data.m_128454_("sampleAt")));
        // Any other arrow follows the gather orbit, timed from gatherAt.
        return orbit(index, m_9236_().m_46467_() - s.m_128454_("gatherAt") + partial);
    }
    public Vec3 direction(int index, float partial) {
        CompoundTag data = scene().m_128469_("a" + index);
        // A sampled arrow that has not returned points straight along its segment.
        if (data.m_128441_("sampleAt") && !data.m_128471_("returned"))
            return point(data, "end").m_82546_(point(data, "start")).m_82541_();
        // Other arrows take the heading of their path from positions 0.05 tick on either side; if
        // those positions coincide, the normalized result is the zero vector.
        return arrowPosition(index, partial + 0.05F).m_82546_(arrowPosition(index, partial - 0.05F)).m_82541_();
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    /**
     * Squared distance, so the swarm renders within 160 blocks.
     */
    @Override public boolean m_6783_(double distance) { return distance < 25_600.0D; }
    @Override
    public AABB m_6921_() {
        // Falls back to the entity's own box until a scene has set the culling box.
        return culling == null ? m_20191_() : culling;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // Caching runs only within two ticks of the last markVisible, so a swarm that is not
            // being drawn does no per-arrow work.
            if (visibleAt != Long.MIN_VALUE
                    && m_9236_().m_46467_() - visibleAt <= 2L) {
                cacheRenderArrows();
            }
            return;
        }
        // On the server, a claim that was never assigned or was released elsewhere removes the
        // entity on its next tick, as does an age beyond the scene's lifetime.
        if (claim == null || claim.isReleased()
                || age(0.0F) > scene().m_128451_("lifetime")) m_146870_();
    }

    /**
     * Nulls the claim after closing it, so the two removal hooks close it only once.
     */
    private void releaseClaim() { if (claim != null) { claim.close(); claim = null; } arrows.clear(); }
    @Override public void m_142687_(Entity.RemovalReason reason) { super.m_142687_(reason); releaseClaim(); }
    @Override public void onRemovedFromWorld() { super.onRemovedFromWorld(); releaseClaim(); }
    /**
     * Nothing is saved, so a reloaded instance has no claim and is discarded on its first server
     * tick.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}

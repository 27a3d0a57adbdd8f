/*
 * Draws a wood storm each frame as many small block models built from the entity's storm tag.
 * Before the storm fires it draws only the prepared mass of cells. After firing it draws ground
 * warnings, then cloud pieces rising to and churning above a cap over the storm, then falling
 * pieces with streak trails, then ground chips, all spending one shared budget of 256 models in
 * that order so later phases get only what earlier ones leave. Every model goes through draw,
 * which also tallies quads; per-kind counters are reset for each entity and published into a
 * static map that stats() reads by entity id.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;
import com.fensafen.jujutsucraftaddon.util.WoodFollowMath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Renders a wood storm entity as block-textured voxel quads. */
public final class WoodFollowRenderer extends EntityRenderer<WoodFollowEntity> {
    /** Maximum number of models drawn for one storm per frame. */
    private static final int MODEL_BUDGET = 256;
    /**
     * Latest counts per entity id, kept in insertion order so the oldest entry is dropped first
     * once more than 128 are held; emptied whenever the rendered level changes.
     */
    private static final Map<Integer, Stats> STATS = new LinkedHashMap<>();
    /**
     * Level drawn last; held weakly so this static field does not keep a discarded level
     * reachable.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);

    /**
     * Snapshot of one entity's counters for one frame, in the same order as the instance counters.
     */
    public record Stats(int cells, int rising, int cloud, int falling, int chips, int quads, int streaks,
                        int warnings, int cosmeticFalling, int precharge, int collapsing) {}

    /**
     * Counters shared by every entity this renderer draws; they are zeroed at the start of each
     * m_7392_ call and copied into STATS at its end, so they only ever hold the current entity's
     * frame.
     */
    private int cells, rising, cloud, falling, chips, quads, streaks, warnings, cosmeticFalling, precharge, collapsing;

    public WoodFollowRenderer(EntityRendererProvider.Context context) { super(context); this.f_114477_ = 0.0F; }

    /**
     * Unknown ids, such as an entity not yet drawn or one evicted from the map, read as an
     * all-zero Stats.
     */
    public static Stats stats(int id) { return STATS.getOrDefault(id, new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)); }
    @Override public ResourceLocation m_5478_(WoodFollowEntity entity) { return InventoryMenu.f_39692_; }

    @Override
    public void m_7392_(WoodFollowEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Identity check against the entity's level; on a change the map is emptied so ids from
        // the old level are not read as current ones.
        if (world.get() != entity.m_9236_()) { world = new WeakReference<>(entity.m_9236_()); STATS.clear(); }
        collapsing = precharge = cosmeticFalling = warnings = streaks = quads = chips = falling = cloud = rising = cells = 0;
        // Interpolated entity position, not the view position: draw subtracts it from each world
        // point, making points relative to the pose origin the caller set for this entity.
        Vec3 camera = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110451_());
        CompoundTag data = entity.stormData();
        // Seed comes from the tag, else from the XOR of the UUID halves, so the random look stays
        // stable from frame to frame.
        long seed = data.m_128441_("Seed") ? data.m_128454_("Seed")
                : entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits();
        // Before firing, or while the storm clock is still negative, only the prepared mass is
        // drawn and no budget applies.
        if (!entity.fired() || entity.stormAge(partialTick) < 0.0) {
            renderPrepared(entity, partialTick, camera, vertices, pose, light);
        } else {
            double age = entity.stormAge(partialTick), rise = data.m_128451_("RiseTicks");
            // cap is the cloud centre, Height above the visual core; cloud points are offsets from
            // it.
            Vec3 core = entity.visualPosition(partialTick), cap = core.m_82520_(0.0, data.m_128459_("Height"), 0.0);
            int pieces = data.m_128451_("VisualPieces");
            List<WoodSlamMassMath.Cell> foreground = WoodSlamMassMath.cells(data.m_128459_("Size"));
            ListTag forming = data.m_128437_("Paths", 10), scattered = data.m_128437_("CosmeticPaths", 10);
            int budget = MODEL_BUDGET;
            // Warnings draw first and their count comes out of the budget.
            budget -= drawWarning(data, core, age, camera, pose, vertices, light, budget);
            double cloudAttach = WoodFollowMath.rainStart(rise, data.m_128451_("CloudTicks"));
            double rainEnd = data.m_128459_("RainEnd"), cloudPull = data.m_128451_("CloudCollapseTicks");
            // Collapse begins CloudCollapseTicks before RainEnd but never before the cloud
            // attaches; e.g. attach 40, RainEnd 100 and pull 20 give 80.
            double collapse = Math.max(cloudAttach, rainEnd - cloudPull);
            // Pulse strength for this frame, distinct from the precharge counter field; see
            // cloudPulse for its window.
            double precharge = cloudPulse(age, cloudAttach, data.m_128451_("CloudPrechargeTicks"));
            // Full strength until RainEnd, then fades over DebrisTicks; once it reaches zero the
            // cloud loop draws nothing.
            double envelope = age < rainEnd ? 1.0 : WoodFollowMath.fade(age - rainEnd, data.m_128451_("DebrisTicks"));
            for (int i = 0; i < pieces && budget > 0 && envelope > 0.0; i++) {
                double cloudScale = data.m_128459_("CloudPieceSize") * (1.0 + 0.2 * WoodSlamMassMath.random(seed + i, 8));
                // Cap is the edge of a cube whose space diagonal is twice the radius, e.g. radius
                // 3 gives about 3.46, so a piece never spans more than the storm's width corner to
                // corner.
                cloudScale = Math.min(cloudScale, entity.radius() * 2.0 / Math.sqrt(3.0));
                Vec3 cloudPoint = cap.m_82549_(vector(WoodFollowMath.cloudStormPoint(i, pieces, seed, entity.radius(),
                        age, data.m_128459_("CloudDepth"), data.m_128459_("CloudRotation"), data.m_128459_("CloudTurbulence"),
                        cloudScale, data.m_128459_("CloudBoil"), cloudAttach, rainEnd,
                        data.m_128451_("CloudPrechargeTicks"), cloudPull)));
                // Spreads pieces evenly over the cells, e.g. 10 cells and 40 pieces map piece 20
                // to cell 5; the long product avoids int overflow and the min clamps the last
                // index, so at least one cell is needed.
                WoodSlamMassMath.Cell template = foreground.get(Math.min(foreground.size() - 1, (int) ((long) i * foreground.size() / Math.max(1, pieces))));
                Vec3 home = position(data, "Origin").m_82520_(template.x(), template.y(), template.z());
                if (age < rise) {
                    // Launches are staggered in five groups 0.4 ticks apart, and each group's
                    // travel time shrinks by its delay so all arrive at rise.
                    double delay = (i % 5) * 0.4, travelAge = Math.max(0.0, age - delay), duration = Math.max(1.0, rise - delay);
                    double dispatch = Math.max(0.0, Math.min(1.0, travelAge / duration));
                    WoodFollowMath.Point travel = WoodFollowMath.rise(point(home), point(cloudPoint), travelAge, duration, i * 2.399963229728653);
                    // Scale factor runs from 1, the cell's own size, up to cloudScale along the
                    // trip; past 35% of it the piece also switches to cloud colouring.
                    double travelScale = 1.0 + (cloudScale - 1.0) * dispatch;
                    double spin = travelAge * data.m_128459_("RiseSpin") * dispatch;
                    draw(vector(travel), camera, template.sx() * travelScale, template.sy() * travelScale, template.sz() * travelScale, spin, spin * 0.55, spin * 0.4,
                            dispatch < 0.35 ? material() : cloudMaterial(i, cloudPoint, cap, entity.radius()), pose, vertices, light);
                    rising++;
                } else {
                    // Each piece starts collapsing up to 2.5 ticks late by its own random offset,
                    // then shrinks to nothing over 6 ticks; with no CloudCollapseTicks it never
                    // retracts.
                    double collapseAge = age - collapse - WoodSlamMassMath.random(seed + i, 37) * 2.5;
                    double retract = cloudPull <= 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, collapseAge / 6.0));
                    // Pieces shrink away as the cloud collapses.
                    double scale = cloudScale * envelope * (1.0 - retract);
                    // Skipped pieces never reach budget--, so they cost nothing.
                    if (scale < 0.025) continue;
                    // Three shear bands turn at 1.8, 1.0 and 0.6 times CloudRotation, chosen by i
                    // % 3.
                    double shear = i % 3 == 0 ? 1.8 : (i % 3 == 2 ? 0.6 : 1.0);
                    double cloudRotation = age * data.m_128459_("CloudRotation") * shear;
                    double cloudTilt = Math.sin(age * 0.24 + i * 1.7) * (12.0 + data.m_128459_("CloudBoil") * 8.0);
                    // During a strong pulse, above 0.35, two of every three pieces switch to the
                    // f_50745_ block.
                    BlockState cloudState = precharge > 0.35 && i % 3 != 2 ? Blocks.f_50745_.m_49966_() : cloudMaterial(i, cloudPoint, cap, entity.radius());
                    if (retract > 0.0) {
                        // Drop grows with the square of collapse time, 0.6 * t * t, e.g. t = 3
                        // gives 5.4, capped at 55% of Height.
                        cloudPoint = cloudPoint.m_82520_(0.0,
                                -Math.min(data.m_128459_("Height") * 0.55,
                                        Math.max(0.0, collapseAge) * Math.max(0.0, collapseAge) * 0.6), 0.0);
                        cloudRotation += Math.max(0.0, collapseAge) * data.m_128459_("FallSpin");
                        collapsing++;
                    }
                    draw(cloudPoint, camera, scale, scale * (0.45 + 0.1 * Math.sin(i * 1.7)), scale,
                            cloudRotation + i * 47, cloudTilt * 0.55, cloudTilt * 0.3,
                            cloudState, pose, vertices, light);
                    // this.precharge counts pieces drawn during a pulse; the bare name here is the
                    // pulse value.
                    cloud++; if (precharge > 0.0) this.precharge++;
                }
                budget--;
            }
            // Falling pieces, then streaks, then ground debris share what the cloud left of the budget.
            int streakReserve = Math.min(160, Math.max(0, budget - 32));
            // First pass has cloudPass true, so drawPath draws only falling bodies, across both
            // path lists, until the reserve runs out.
            for (ListTag paths : List.of(forming, scattered)) for (int i = 0; i < paths.size() && streakReserve > 0; i++) {
                int used = drawPath(paths.m_128728_(i), entity, partialTick, camera, seed, pose, vertices, light, streakReserve, true, true);
                streakReserve -= used; budget -= used;
            }
            // Second pass draws streak trails only for even Piece values, at most 40 models, again
            // keeping 32 back.
            int shortStreakReserve = Math.min(40, Math.max(0, budget - 32));
            for (ListTag paths : List.of(forming, scattered)) for (int i = 0; i < paths.size() && shortStreakReserve > 0; i++) {
                CompoundTag streak = paths.m_128728_(i);
                if ((streak.m_128451_("Piece") & 1) == 0) {
                    int used = drawPath(streak, entity, partialTick, camera, seed, pose, vertices, light, shortStreakReserve, true, false);
                    shortStreakReserve -= used; budget -= used;
                }
            }
            // Ground chips get at most 32 of what remains, and each list is walked from its end.
            int cosmeticBudget = Math.min(32, budget);
            for (ListTag paths : List.of(forming, scattered)) for (int i = paths.size() - 1; i >= 0 && cosmeticBudget > 0; i--) {
                int used = drawPath(paths.m_128728_(i), entity, partialTick, camera, seed, pose, vertices, light, cosmeticBudget, false, false);
                cosmeticBudget -= used; budget -= used;
            }
        }
        // Publishes this frame's counts; putting an existing id keeps its original place in the
        // eviction order.
        STATS.put(entity.m_19879_(), new Stats(cells, rising, cloud, falling, chips, quads, streaks, warnings, cosmeticFalling, this.precharge, collapsing));
        while (STATS.size() > 128) STATS.remove(STATS.keySet().iterator().next());
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Draws one path in one of three modes and returns the models used: falling body when
     * afterRise and cloudPass, streak trail when afterRise alone, ground chips when neither. Times
     * are game ticks plus partial, measured from the path's Start, and nothing is drawn before it.
     */
    private int drawPath(CompoundTag path, WoodFollowEntity entity, float partial, Vec3 camera, long seed,
                         PoseStack pose, VertexConsumer vertices, int light, int budget, boolean afterRise, boolean cloudPass) {
        double now = entity.m_9236_().m_46467_() + partial;
        double age = now - path.m_128454_("Start");
        if (age < 0.0) return 0;
        // Impact time defaults to Start + Life when the path stores none.
        double impact = path.m_128441_("Impact") ? path.m_128454_("Impact") : path.m_128454_("Start") + path.m_128459_("Life");
        Vec3 origin = position(path, ""), target = position(path, "End");
        CompoundTag data = entity.stormData();
        int piece = path.m_128451_("Piece");
        double size = path.m_128459_("Size"), spin = age * data.m_128459_("FallSpin") + piece * 47;
        double afterImpact = now - impact;
        if (afterRise) {
            // Both rising-phase modes end 0.75 ticks after impact.
            if (afterImpact >= 0.75) return 0;
            WoodFollowMath.Point fall = WoodFollowMath.fall(point(origin), point(target), age, path.m_128459_("Life"));
            // Before impact the body follows the fall curve; after it, it rests at the stored
            // impact point if ImpactX exists, else at the target.
            Vec3 body = now < impact ? vector(fall) : path.m_128441_("ImpactX") ? position(path, "Impact") : target;
            int used = 0;
            if (cloudPass && now < impact) {
                double fallingSize = WoodFollowMath.rainVisualSize(seed, piece, size, data.m_128459_("RainVisualScale"));
                draw(body, camera, fallingSize, fallingSize, fallingSize, spin, spin * 0.45, spin * 0.3,
                        material(), pose, vertices, light);
                // Negative Piece ids also count as cosmetic.
                falling++; if (piece < 0) cosmeticFalling++; used++;
            }
            if (cloudPass) return used;
            // Trail length is the distance fallen so far, capped at StreakLength, and shrinks
            // linearly to zero over the 0.75 ticks after impact.
            double fade = Math.min(data.m_128459_("StreakLength"), body.m_82554_(origin));
            if (afterImpact >= 0.0) fade *= Math.max(0.0, 1.0 - afterImpact / 0.75);
            if (used >= budget || fade <= 0.05) return used;
            // Unit vector from target back to origin, so the trail extends behind the body.
            Vec3 axis = origin.m_82546_(target).m_82541_();
            double yaw = Math.toDegrees(Math.atan2(axis.f_82479_, axis.f_82481_));
            // Yaw turns toward the axis and pitch tilts the model's Y axis onto it; the clamp
            // keeps acos defined against rounding.
            double pitch = Math.toDegrees(Math.acos(Mth.m_14008_(axis.f_82480_, -1.0, 1.0)));
            double baseWidth = data.m_128459_("StreakWidth");
            int streakSegments = Math.max(1, Math.min(3, data.m_128451_("StreakSegments")));
            for (int segment = 0; segment < streakSegments && used < budget; segment++, used++) {
                // Segments taper: e.g. fade 3 and 3 segments give centres 0.5, 1.5 and 2.5 along
                // the axis, each 0.68 long, with widths 1.0, 0.72 and 0.44 times StreakWidth.
                double segmentLength = fade / streakSegments * 0.68;
                double segmentWidth = baseWidth * (1.0 - segment * 0.28);
                Vec3 center = body.m_82549_(axis.m_82490_(fade * (segment + 0.5) / streakSegments));
                draw(center, camera, segmentWidth, segmentLength, segmentWidth, yaw, pitch, 0.0,
                        segment == 0 ? material() : Blocks.f_50741_.m_49966_(), pose, vertices, light);
                streaks++;
            }
            return used;
        }
        // Chips exist only after impact and until the debris fade ends.
        if (afterImpact < 0.0) return 0;
        int debrisTicks = data.m_128451_("DebrisTicks");
        double fade = WoodFollowMath.fade(afterImpact, debrisTicks);
        if (fade <= 0.0) return 0;
        Vec3 top = path.m_128441_("ImpactX") ? position(path, "Impact") : target;
        // Lowers from the piece's centre to its base, plus a 0.045 lift.
        top = top.m_82520_(0.0, -size * 0.5 + 0.045, 0.0);
        // Chip count is limited by the caller's budget and is returned as the models used.
        int count = Math.min(budget, data.m_128451_("Chips"));
        double horizontalSpeed = data.m_128459_("ChipSpeed"), gravity = data.m_128459_("ChipGravity");
        double flightTicks = Math.max(1.0, Math.min(debrisTicks, data.m_128451_("ChipAirTicks")));
        double airTime = Math.max(0.0, Math.min(1.0, afterImpact / flightTicks));
        // Apex height of a throw at 1.2 times ChipSpeed under ChipGravity, v * v / 2g; gravity is
        // floored at 0.01 to avoid dividing by zero.
        double peak = horizontalSpeed * 1.2 * (horizontalSpeed * 1.2) / (2.0 * Math.max(0.01, gravity));
        for (int i = 0; i < count; i++) {
            double angle = WoodSlamMassMath.random(seed + piece * 31L + i, 4) * Math.PI * 2.0;
            double dx = Math.cos(angle) * horizontalSpeed, dz = Math.sin(angle) * horizontalSpeed;
            // Parabola peaking at peak when airTime is 0.5, e.g. ChipSpeed 0.2 and gravity 0.08
            // give 0.36; once airTime reaches 1 the chip rests at 0.025.
            double arc = Math.max(0.025, 4.0 * peak * airTime * (1.0 - airTime));
            double chip = data.m_128459_("ChipSize") * fade;
            // Outward distance grows until flightTicks and then holds; the 0.6 starts chips
            // already off centre.
            double spread = Math.min(afterImpact, flightTicks) + 0.6;
            // Chips stop tumbling once they have landed.
            double wobble = arc > 0.03 ? spin * 0.7 : 0.0;
            draw(top.m_82520_(dx * spread, arc, dz * spread), camera, chip, chip * 0.4,
                    chip * 1.05, spin + i * 31, wobble, wobble * 0.7,
                    (i % 3 == 0) ? Blocks.f_50741_.m_49966_() : material(), pose, vertices, light);
            chips++;
        }
        return count;
    }

    /**
     * Draws a ring of flat ground markers only while 0 <= age < WarningTicks and returns how many
     * were drawn.
     */
    private int drawWarning(CompoundTag data, Vec3 core, double age, Vec3 camera, PoseStack pose, VertexConsumer vertices,
                            int light, int budget) {
        if (age < 0.0 || age >= data.m_128451_("WarningTicks")) return 0;
        ListTag points = data.m_128437_("WarningGround", 10);
        // Fades out over the last 4 ticks, e.g. WarningTicks 20 at age 18 gives 0.5.
        double fade = Math.min(1.0, (data.m_128451_("WarningTicks") - age) / 4.0);
        double radius = data.m_128459_("Radius");
        // The budget limits slots scanned rather than drawn, so a skipped point still uses a slot.
        int usable = Math.min(points.size(), budget), used = 0;
        for (int i = 0; i < usable; i++) {
            // Points whose Valid flag exists and is false are skipped; points without the flag are
            // drawn.
            if (points.m_128728_(i).m_128441_("Valid") && !points.m_128728_(i).m_128471_("Valid")) continue;
            // Markers sit at WarningGroundOwnerY when it is stored, else at the core's height.
            Vec3 groundCore = data.m_128441_("WarningGroundOwnerY") ? new Vec3(core.f_82479_,
                    data.m_128459_("WarningGroundOwnerY"), core.f_82481_) : core;
            Vec3 point = groundCore.m_82549_(position(points.m_128728_(i), ""));
            // Rotating by the yaw from core to point lays the model's X length along the ring's
            // tangent.
            double yaw = Math.atan2(point.f_82479_ - core.f_82479_, point.f_82481_ - core.f_82481_);
            // Each marker covers 85% of its share of the circumference, e.g. Radius 4 and 16
            // points give about 1.34, leaving gaps; the share also counts invalid points.
            double length = Math.PI * 2.0 * radius / Math.max(1, points.size()) * 0.85;
            draw(point.m_82520_(0.0, 0.035, 0.0), camera, length, 0.035 * fade,
                    data.m_128459_("WarningWidth") * fade, Math.toDegrees(yaw), 0.0, 0.0,
                    i % 4 == 0 ? Blocks.f_50741_.m_49966_() : material(), pose, vertices, light);
            warnings++; used++;
        }
        return used;
    }

    /** Outer cloud pieces use the plain wood material; inner ones alternate between two other blocks. */
    private static BlockState cloudMaterial(int piece, Vec3 point, Vec3 core, double radius) {
        double dx = point.f_82479_ - core.f_82479_, dz = point.f_82481_ - core.f_82481_;
        // Beyond radius / sqrt 2 horizontally, about 2.83 for radius 4, a piece counts as outer.
        if (dx * dx + dz * dz > radius * radius * 0.50) return material();
        return piece % 3 == 0 ? Blocks.f_50745_.m_49966_() : Blocks.f_50741_.m_49966_();
    }

    /**
     * Returns sin squared over the ticks just before collapse and zero outside that window; e.g.
     * collapse 40 and ticks 10 give 1.0 at age 35 and 0.5 at age 32.5. The caller passes the cloud
     * attach time as collapse.
     */
    private static double cloudPulse(double age, double collapse, int ticks) {
        if (ticks <= 0 || age <= collapse - ticks || age >= collapse) return 0.0;
        double phase = Math.sin(Math.PI * (age - collapse + ticks) / ticks);
        return phase * phase;
    }

    /**
     * Draws every cell of the mass at its current visual size around the core, without a budget,
     * each shifted and scaled by its look; game time plus partial drives the wobble, and the seed
     * rule matches m_7392_.
     */
    private void renderPrepared(WoodFollowEntity entity, float partial, Vec3 camera, VertexConsumer vertices,
                                PoseStack pose, int light) {
        Vec3 core = entity.visualPosition(partial);
        double pulse = (entity.m_9236_().m_46467_() + partial);
        CompoundTag data = entity.stormData();
        for (WoodSlamMassMath.Cell cell : WoodSlamMassMath.cells(entity.visualSize(partial))) {
            WoodSlamMassMath.CellLook look = WoodSlamMassMath.look(cell, data.m_128441_("Seed") ? data.m_128454_("Seed")
                    : entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits(), pulse,
                    data.m_128459_("CellSeam"), data.m_128459_("CellInset"), data.m_128459_("CellWobble"));
            draw(core.m_82520_(cell.x() + look.x(), cell.y() + look.y(), cell.z() + look.z()), camera,
                    cell.sx() * look.scale(), cell.sy() * look.scale(), cell.sz() * look.scale(),
                    0.0, 0.0, 0.0, material(), pose, vertices, light);
            cells++;
        }
    }

    /**
     * Places one block model centred on world: translate relative to camera, rotate in degrees
     * about Y, then X, then Z, scale, then shift by -0.5 so the 0..1 block is centred and rotation
     * and scale act about its middle. Push and pop must stay paired or later models inherit this
     * transform.
     */
    private void draw(Vec3 world, Vec3 camera, double sx, double sy, double sz, double yaw, double pitch,
                      double roll, BlockState state, PoseStack pose, VertexConsumer vertices, int light) {
        pose.m_85836_();
        pose.m_85837_(world.f_82479_ - camera.f_82479_, world.f_82480_ - camera.f_82480_, world.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_((float) yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) pitch));
        pose.m_252781_(Axis.f_252403_.m_252977_((float) roll));
        pose.m_85841_((float) sx, (float) sy, (float) sz);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // Quad total grows by what renderWood reports for this model.
        quads += WoodSlamRenderer.renderWood(state, vertices, pose, light);
        pose.m_85849_();
    }

    /**
     * Default block state for pieces, streak heads and chips.
     */
    private static BlockState material() { return Blocks.f_50705_.m_49966_(); }
    /**
     * Reads prefix + X, Y and Z doubles; absent keys read as 0.
     */
    private static Vec3 position(CompoundTag tag, String prefix) {
        return new Vec3(tag.m_128459_(prefix + "X"), tag.m_128459_(prefix + "Y"), tag.m_128459_(prefix + "Z"));
    }
    private static WoodFollowMath.Point point(Vec3 value) {
        return new WoodFollowMath.Point(value.f_82479_, value.f_82480_, value.f_82481_);
    }
    private static Vec3 vector(WoodFollowMath.Point value) { return new Vec3(value.x(), value.y(), value.z()); }
}

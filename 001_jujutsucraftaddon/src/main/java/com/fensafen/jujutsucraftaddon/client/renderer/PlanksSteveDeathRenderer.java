/*
 * Renders wood-slam death scenes for nearby entities and drives their particles and camera shake,
 * with all state held in static fields shared by the three event paths. At the end of each new
 * game tick, tick rebuilds ACTIVE from the nearest scenes within 128 blocks that are between Intro
 * and Life. It then spawns burst dust or forming chips for those scenes under a shared per-tick
 * particle cap. render draws only scenes in ACTIVE, first as a mass that grows toward Size, then
 * scattering and fading after BurstTick with pressure rings, and records Stats per entity id.
 * shake reads ACTIVE to tilt the camera shortly after each burst. resetWorld clears everything
 * whenever the client level object changes.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.PlanksSteveEntity;
import com.fensafen.jujutsucraftaddon.util.PlanksSteveDeath;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the wood slam death scene as a mass of oak-planks cells and oak-planks block
 * particles, then adds a brief client-only pressure wave and bounded camera shake.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class PlanksSteveDeathRenderer {
    public static final int MAX_ACTIVE_SCENES = 4;
    public static final int MAX_PARTICLES_PER_TICK = 192;
    private static final int RING_SEGMENTS = 96;
    /**
     * The cell layout is built once at a size of 7; render divides the current scene size by 7, so
     * cell coordinates are in units of one cell.
     */
    private static final List<WoodSlamMassMath.Cell> MASS = WoodSlamMassMath.cells(7.0);
    /**
     * Keyed by entity id and rebuilt each tick; render draws nothing for an id that is not here.
     */
    private static final Map<Integer, CompoundTag> ACTIVE = new HashMap<>();
    private static final Map<Integer, Stats> STATS = new HashMap<>();
    /**
     * Compared by identity to notice a level change, for example after a disconnect or a dimension
     * switch.
     */
    private static Object world;
    /**
     * Lets tick run its work at most once per game tick.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * Shared by every active scene within one tick, so the total stays under
     * MAX_PARTICLES_PER_TICK.
     */
    private static int particlesThisTick;

    public record Stats(int cells, int quads, int vertices, int groupedCells, double age) {}

    private PlanksSteveDeathRenderer() {}
    /**
     * An unknown id yields an empty Stats with age -1.
     */
    public static Stats stats(int id) { return STATS.getOrDefault(id, new Stats(0, 0, 0, 0, -1.0)); }
    public static int activeScenes() { return ACTIVE.size(); }
    public static int particlesThisTick() { return particlesThisTick; }

    public static void render(LivingEntity entity, CompoundTag scene, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Resetting first ensures a scene left over from a previous level is never drawn.
        resetWorld();
        double age = PlanksSteveDeath.age(scene, entity.m_9236_().m_46467_(), partialTick);
        if (!ACTIVE.containsKey(entity.m_19879_()) || age < scene.m_128451_("Intro")
                || age >= scene.m_128451_("Life")) return;

        boolean collapsed = age >= scene.m_128451_("BurstTick");
        double collapseAge = Math.max(0.0, age - scene.m_128451_("BurstTick"));
        // Growth is floored at 1 to avoid dividing by zero. For example, with Size 9 and forming
        // 0.5, current is 5.5 and each cell is about 0.786 blocks.
        double forming = smooth((age - scene.m_128451_("Intro"))
                / Math.max(1, scene.m_128451_("Growth")));
        double current = collapsed ? scene.m_128459_("Size")
                : 2.0 + (scene.m_128459_("Size") - 2.0) * forming;
        double cellSize = current / 7.0;
        double fade = collapsed ? WoodSlamMassMath.fade(collapseAge,
                scene.m_128451_("DebrisTicks"), 8.0) : 1.0;
        long seed = scene.m_128454_("Seed");
        float yaw = scene.m_128457_("Yaw");
        Vec3 eye = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        VertexConsumer wood = buffers.m_6299_(RenderType.m_110451_());
        int cells = 0;
        int quads = 0;
        int grouped = 0;
        pose.m_85836_();
        // Moves the origin from the interpolated entity position to the scene's stored X/Y/Z, so
        // the mass stays fixed in the world.
        pose.m_85837_(scene.m_128459_("X") - eye.f_82479_,
                scene.m_128459_("Y") - eye.f_82480_, scene.m_128459_("Z") - eye.f_82481_);
        for (WoodSlamMassMath.Cell cell : MASS) {
            WoodSlamMassMath.CellLook look = WoodSlamMassMath.look(cell, seed, age,
                    0.055, 0.14, 0.009);
            pose.m_85836_();
            double renderScale;
            if (collapsed) {
                // The pose is worked out in cell units and scaled back up by cellSize below, so
                // the speed, gravity and offset inputs are divided by cellSize first.
                WoodSlamMassMath.Pose local = WoodSlamMassMath.renderPose(cell, seed,
                        WoodSlamMassMath.pose(cell, new double[] {0.0, 3.5, 0.0}, seed, yaw,
                                5.0, collapseAge, 0.0, scene.m_128459_("Speed") / cellSize,
                                scene.m_128459_("Gravity") / cellSize, 0.98), look,
                        yaw, collapseAge, 0.0, fade, 0.25 / cellSize, 0.12 / cellSize,
                        0.14 / cellSize);
                pose.m_85837_(local.x() * cellSize, local.y() * cellSize, local.z() * cellSize);
                pose.m_252781_(Axis.f_252436_.m_252977_((float) local.yaw()));
                pose.m_252781_(Axis.f_252529_.m_252977_((float) local.tiltX()));
                pose.m_252781_(Axis.f_252403_.m_252977_((float) local.tiltZ()));
                renderScale = cellSize * WoodSlamMassMath.renderScale(look, collapseAge) * fade;
                if (local.grouped()) grouped++;
            } else {
                // While forming, each cell sits at its layout position plus its jitter, rotated by
                // the scene yaw. It is lifted 3.5 cells, the same centre height the collapse path
                // uses.
                double[] offset = WoodSlamMassMath.rotateYaw(new double[] {
                        cell.x() + look.x(), cell.y() + look.y(), cell.z() + look.z()}, yaw);
                pose.m_85837_(offset[0] * cellSize, (offset[1] + 3.5) * cellSize,
                        offset[2] * cellSize);
                pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
                renderScale = cellSize * look.scale();
            }
            pose.m_85841_((float) (cell.sx() * renderScale), (float) (cell.sy() * renderScale),
                    (float) (cell.sz() * renderScale));
            // Shifts the unit block by half, so it is centred on the cell's position instead of
            // having its corner there.
            pose.m_85837_(-0.5, -0.5, -0.5);
            // Each cell has its own push and pop, so its translation, rotation and scale never
            // leak into the next cell.
            quads += WoodSlamRenderer.renderWood(Blocks.f_50705_.m_49966_(), wood, pose, light);
            pose.m_85849_();
            cells++;
        }
        if (collapsed && collapseAge < 18.0) {
            pressureRings(scene, collapseAge, pose, buffers, light);
        }
        pose.m_85849_();
        // Four vertices are counted per quad returned by renderWood.
        STATS.put(entity.m_19879_(), new Stats(cells, quads, quads * 4, grouped, age));
    }

    private static void pressureRings(CompoundTag scene, double age, PoseStack pose,
            MultiBufferSource buffers, int light) {
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_269166_());
        double life = Math.min(1.0, age / 18.0);
        // The radius eases out toward Radius. At age 9, life is 0.5, giving 0.75 of Radius, and
        // alpha is 0.4.
        double radius = scene.m_128459_("Radius") * (1.0 - Math.pow(1.0 - life, 2.0));
        float alpha = (float) ((1.0 - age / 18.0) * 0.8);
        ring(vertices, pose.m_85850_().m_252922_(), radius, 0.4, 0.1, alpha);
        // The second ring is narrower, sits higher at 82% of the radius, and is fainter.
        ring(vertices, pose.m_85850_().m_252922_(), radius * 0.82, 0.2,
                1.1, alpha * 0.45F);
    }

    private static void ring(VertexConsumer vertices, Matrix4f matrix, double outer,
            double width, double y, float alpha) {
        // The inner edge is clamped at zero, so while the outer radius is smaller than the width
        // the ring is a filled disc.
        double inner = Math.max(0.0, outer - width);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a = i * Math.PI * 2.0 / RING_SEGMENTS;
            double b = (i + 1) * Math.PI * 2.0 / RING_SEGMENTS;
            vertices.m_252986_(matrix, (float) (Math.cos(a) * inner), (float) y, (float) (Math.sin(a) * inner))
                    .m_85950_(0.78F, 0.59F, 0.33F, alpha).m_5752_();
            vertices.m_252986_(matrix, (float) (Math.cos(b) * inner), (float) y, (float) (Math.sin(b) * inner))
                    .m_85950_(0.78F, 0.59F, 0.33F, alpha).m_5752_();
            vertices.m_252986_(matrix, (float) (Math.cos(b) * outer), (float) y, (float) (Math.sin(b) * outer))
                    .m_85950_(0.78F, 0.59F, 0.33F, alpha).m_5752_();
            vertices.m_252986_(matrix, (float) (Math.cos(a) * outer), (float) y, (float) (Math.sin(a) * outer))
                    .m_85950_(0.78F, 0.59F, 0.33F, alpha).m_5752_();
        }
    }

    private static void resetWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world == current) return;
        ACTIVE.clear();
        STATS.clear();
        particlesThisTick = 0;
        lastTick = Long.MIN_VALUE;
        world = current;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        resetWorld();
        Minecraft mc = Minecraft.m_91087_();
        // Skips work while paused or when the game time has not advanced since the last run.
        if (mc.f_91073_ == null || mc.m_91104_() || lastTick == mc.f_91073_.m_46467_()) return;
        lastTick = mc.f_91073_.m_46467_();
        particlesThisTick = 0;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<PlanksSteveEntity> candidates = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof PlanksSteveEntity planks)) continue;
            CompoundTag scene = planks.deathScene();
            double age = PlanksSteveDeath.age(scene, lastTick, 0.0F);
            // The distance is compared with 128 squared, which limits candidates to 128 blocks
            // from the camera.
            if (age >= scene.m_128451_("Intro") && age < scene.m_128451_("Life")
                    && planks.m_20238_(camera) < 128.0 * 128.0) candidates.add(planks);
        }
        // Only the nearest scenes are rendered and emit particles.
        candidates.sort(Comparator.comparingDouble(planks -> planks.m_20238_(camera)));
        // Cleared and refilled every tick, so a scene that falls out of range or out of the
        // nearest four stops rendering at once.
        ACTIVE.clear();
        for (int i = 0; i < Math.min(MAX_ACTIVE_SCENES, candidates.size()); i++) {
            PlanksSteveEntity planks = candidates.get(i);
            CompoundTag scene = planks.deathScene();
            ACTIVE.put(planks.m_19879_(), scene);
            double age = PlanksSteveDeath.age(scene, lastTick, 0.0F);
            double burstAge = age - scene.m_128451_("BurstTick");
            // Dust spawns during the first 8 ticks after the burst; before the burst, chips spawn
            // every third game tick.
            if (burstAge >= 0.0 && burstAge < 8.0) dust(mc, scene, burstAge);
            else if (age < scene.m_128451_("BurstTick") && lastTick % 3L == 0L) formingChips(mc, scene, age);
        }
        // Drops stats for entities no longer active.
        STATS.keySet().retainAll(ACTIVE.keySet());
    }

    private static void dust(Minecraft mc, CompoundTag scene, double age) {
        // The first tick after the burst spawns 96 particles and later ticks spawn 18, always
        // limited by what is left of the shared cap.
        int baseline = age < 1.0 ? 96 : 18;
        int count = Math.min(MAX_PARTICLES_PER_TICK - particlesThisTick, baseline);
        // The seed advances by 101 per whole tick of age, so each tick scatters dust in new
        // places. Each particle reads its own four slots, of which three are used.
        long seed = scene.m_128454_("Seed") + (long) age * 101L;
        double size = scene.m_128459_("Size");
        for (int index = 0; index < count; index++) {
            double angle = WoodSlamMassMath.random(seed, index * 4) * Math.PI * 2.0;
            // The square root pushes samples outward, spreading dust across the disc instead of
            // crowding it at the centre.
            double radius = Math.sqrt(WoodSlamMassMath.random(seed, index * 4 + 1)) * size * 0.8;
            double height = WoodSlamMassMath.random(seed, index * 4 + 2) * size * 0.6;
            Vec3 at = new Vec3(scene.m_128459_("X") + Math.cos(angle) * radius,
                    scene.m_128459_("Y") + 0.15 + height, scene.m_128459_("Z") + Math.sin(angle) * radius);
            Vec3 velocity = new Vec3(Math.cos(angle) * 0.25, 0.06, Math.sin(angle) * 0.25);
            // Lifetimes cycle from 12 to 20 ticks, and every third particle is larger.
            particle(mc, at, velocity, 12 + index % 9, index % 3 == 0 ? 3.5F : 1.5F);
        }
    }

    private static void formingChips(Minecraft mc, CompoundTag scene, double age) {
        double progress = smooth((age - scene.m_128451_("Intro"))
                / Math.max(1, scene.m_128451_("Growth")));
        double current = 2.0 + (scene.m_128459_("Size") - 2.0) * progress;
        int count = Math.min(6, MAX_PARTICLES_PER_TICK - particlesThisTick);
        for (int index = 0; index < count; index++) {
            // Six chips sit 60 degrees apart and turn 0.3 radians per tick. They are placed at
            // 0.55 of the current size outward and 0.275 of it upward.
            double angle = index * Math.PI / 3.0 + age * 0.3;
            Vec3 offset = new Vec3(Math.cos(angle), 0.5, Math.sin(angle)).m_82490_(current * 0.55);
            Vec3 at = new Vec3(scene.m_128459_("X"), scene.m_128459_("Y"),
                    scene.m_128459_("Z")).m_82549_(offset);
            // Each chip drifts back toward the scene centre at 0.06 per tick.
            particle(mc, at, offset.m_82541_().m_82490_(-0.06), 8, 1.25F);
        }
    }

    private static void particle(Minecraft mc, Vec3 at, Vec3 velocity, int life, float scale) {
        Particle particle = mc.f_91061_.m_107370_(new BlockParticleOption(ParticleTypes.f_123794_,
                Blocks.f_50705_.m_49966_()), at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.0, 0.0);
        // The cap counter rises only for particles that were actually created.
        if (particle == null) return;
        // Particles are spawned at rest and given their velocity afterwards.
        particle.m_172260_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        particle.m_107257_(life);
        particle.m_6569_(scale);
        particlesThisTick++;
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        Vec3 camera = event.getCamera().m_90583_();
        double strength = 0.0;
        // Uses partial-tick time so the shake moves smoothly between ticks.
        double clock = mc.f_91073_.m_46467_() + event.getPartialTick();
        for (CompoundTag scene : ACTIVE.values()) {
            double age = clock - scene.m_128454_("Start") - scene.m_128451_("BurstTick");
            if (age < 0.0 || age >= 16.0) continue;
            double distance = camera.m_82554_(PlanksSteveDeath.blastCenter(scene));
            double distanceFade = Math.max(0.0, 1.0 - distance / (scene.m_128459_("Radius") * 1.5));
            // The strongest scene wins rather than scenes adding up. For example, with Shake 2,
            // Radius 10, distance 5 and age 4, the fade is 0.667, the falloff is 0.5625 and the
            // strength is 0.75.
            strength = Math.max(strength, scene.m_128459_("Shake") * distanceFade
                    * Math.pow(1.0 - age / 16.0, 2.0));
        }
        if (strength <= 0.0) return;
        event.setPitch(event.getPitch() + (float) (Math.sin(clock * 2.3) * strength));
        // Pitch, yaw and roll use different frequencies and scales, so the axes do not move in
        // lockstep.
        event.setYaw(event.getYaw() + (float) (Math.cos(clock * 1.9) * strength * 0.55));
        event.setRoll(event.getRoll() + (float) (Math.sin(clock * 2.7) * strength * 0.35));
    }

    // Smoothstep of the progress clamped to [0, 1].
    private static double smooth(double progress) {
        double value = Math.max(0.0, Math.min(1.0, progress));
        // For example, 0.5 maps to 0.5 and 0.25 to 0.15625, with a flat slope at both ends.
        return value * value * (3.0 - 2.0 * value);
    }
}

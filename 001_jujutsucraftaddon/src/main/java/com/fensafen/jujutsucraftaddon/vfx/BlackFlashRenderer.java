/*
 * Client-side presentation of impacts received as BlackFlashImpactPacket. receive queues each one
 * as an Impact in a bounded deque, and onClientTick advances its timeline (one-shot trigger,
 * particles under shared budgets, travelling runners, target trail, chain zones) and prunes it
 * after EFFECT_MEMORY_TICKS. World geometry is built as camera-facing quads in two preallocated
 * buffers: one is drawn additively with a glow texture, the other with normal blending on top.
 * Screen overlays use the same two-layer scheme in a GUI buffer pair, and quad budgets cap work
 * per impact and per frame. Viewport handlers freeze and then shake the camera and offset FOV, and
 * postFrame packs post-effect parameters from the newest impact that needs one.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class BlackFlashRenderer {
    /**
     * Queued impacts in arrival order. receive appends at the tail and evicts from the head when
     * the deque reaches BlackFlashMath.MAX_ACTIVE_EFFECTS, so peekLast is the newest impact and
     * descendingIterator walks from newest to oldest. onClientTick removes entries that are more
     * than EFFECT_MEMORY_TICKS past their impactTick.
     */
    private static final Deque<Impact> IMPACTS = new ArrayDeque<>();
    /**
     * Lingering aura zones keyed by attacker entity id. triggerImpact puts an entry for chain
     * level 4 or higher, so a new qualifying hit from the same attacker replaces the old zone and
     * restarts its timer. onClientTick drops an entry once the game time passes its endTick.
     */
    private static final Map<Integer, Zone> ZONES = new HashMap<>();

    /**
     * Timeline limits in game ticks, measured from impactTick. The main world visuals run while
     * the raw age is at most WORLD_LIFETIME times the configured duration factor. Afterglows and
     * the render candidate filter stop after AFTERGLOW_LIFETIME, and the queue forgets an impact
     * once it is more than EFFECT_MEMORY_TICKS old.
     */
    private static final int WORLD_LIFETIME = 29;
    private static final int AFTERGLOW_LIFETIME = 60;
    private static final int EFFECT_MEMORY_TICKS = 100;
    /**
     * Capacity of each Impact's target trail arrays. When they are full, updateTargetTrail shifts
     * the arrays left, dropping the oldest sample to make room for the new one.
     */
    private static final int MAX_TARGET_TRAIL_POINTS = 12;
    /**
     * Target vines are drawn during the first TARGET_VINE_TICKS visual ticks: MAX_TARGET_VINES
     * spirals, each with up to TARGET_VINE_SEGMENTS segments that are revealed progressively as
     * the effect grows.
     */
    private static final int TARGET_VINE_TICKS = 20;
    private static final int MAX_TARGET_VINES = 6;
    private static final int TARGET_VINE_SEGMENTS = 7;
    /**
     * Counts of radial rays and orbiting arcs around the target, and the segment count per arc,
     * used by renderRadialRaysAndArcs. Each drawn segment costs two quads from the world budget.
     */
    private static final int MAX_RADIAL_RAYS = 18;
    private static final int MAX_TARGET_ARCS = 3;
    private static final int TARGET_ARC_SEGMENTS = 12;
    /**
     * Packed 0xRRGGBB colors, split into channels at emit time. emitTravelBand compares its color
     * argument against CORE_COLOR, GLOW_COLOR and INNER_COLOR to choose minimum widths and
     * surface-crack recolors. Passing a different value for a layer therefore also changes how
     * that layer is clamped and tinted.
     */
    private static final int GLOW_COLOR = 0xBD0037;
    private static final int CORE_COLOR = 0x0D0007;
    private static final int INNER_COLOR = 0x7A102D;
    /**
     * Textures bound to sampler 0 before drawing: GLOW_TEXTURE for the additive glow buffer,
     * LIGHTNING_TEXTURE for the core buffer, and SUN_TEXTURE for the corona blitted in the Yuta
     * screen frame. In every emitted strip U runs along the strip and V across it.
     */
    private static final ResourceLocation LIGHTNING_TEXTURE = new ResourceLocation(
            "jujutsucraftaddon",
            "textures/effect/brush_lightning_strip.png"
    );
    private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation(
            "jujutsucraftaddon",
            "textures/effect/brush_glow_strip.png"
    );
    private static final ResourceLocation SUN_TEXTURE = new ResourceLocation(
            "jujutsucraftaddon",
            "textures/effect/black_sun_corona.png"
    );

    /**
     * Inputs for initialBufferSize: four vertices per quad, and a factor by which the byte count
     * is divided before it is handed to the BufferBuilder constructor.
     */
    private static final int VERTICES_PER_QUAD = 4;
    private static final int BUFFER_BUILDER_ALLOCATION_FACTOR = 6;
    /**
     * Preallocated builders reused every frame. The world pair serves onRenderLevel; the GUI pair
     * is shared by onRenderGui and onAfterLevelOverlay. Because they are shared statics, each
     * handler begins, draws and, in its finally block, aborts them within one call, leaving them
     * idle for the next user.
     */
    private static final BufferBuilder WORLD_GLOW_BUFFER = new BufferBuilder(
            initialBufferSize(BlackFlashMath.MAX_WORLD_QUADS_PER_FRAME, DefaultVertexFormat.f_85818_)
    );
    private static final BufferBuilder WORLD_CORE_BUFFER = new BufferBuilder(
            initialBufferSize(BlackFlashMath.MAX_WORLD_QUADS_PER_FRAME, DefaultVertexFormat.f_85818_)
    );
    private static final BufferBuilder GUI_GLOW_BUFFER = new BufferBuilder(
            initialBufferSize(BlackFlashMath.MAX_SCREEN_QUADS_PER_FRAME, DefaultVertexFormat.f_85818_)
    );
    private static final BufferBuilder GUI_CORE_BUFFER = new BufferBuilder(
            initialBufferSize(BlackFlashMath.MAX_SCREEN_QUADS_PER_FRAME, DefaultVertexFormat.f_85818_)
    );
    /**
     * Global per-tick particle budget. countedParticleTick is the game tick that particlesThisTick
     * belongs to. resetParticleBudget zeroes the count when a call arrives for a different tick,
     * and the Long.MIN_VALUE start value guarantees that the very first call resets it.
     */
    private static long countedParticleTick = Long.MIN_VALUE;
    private static int particlesThisTick;
    /**
     * Passed to BlackFlashTravel.Field.advance so runners can clip their steps against the
     * client's blocks; see resolveSurfaceStep for the output layout.
     */
    private static final BlackFlashTravel.SurfaceResolver CLIENT_SURFACE_RESOLVER = BlackFlashRenderer::resolveSurfaceStep;

    private BlackFlashRenderer() {
    }

    /**
     * Turns a network packet into a queued Impact. The packet is dropped when f_91073_ or f_91074_
     * is null, or when the position lies beyond the configured view radius. The impact tick is the
     * current game time plus the packet's anticipation ticks, so the age stays negative during the
     * wind-up. With no anticipation the impact triggers at once; otherwise onClientTick triggers
     * it when the game time reaches impactTick.
     */
    public static void receive(BlackFlashImpactPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Vec3 position = new Vec3(packet.x(), packet.y(), packet.z());
        double radius = BlackFlashClientConfig.VIEW_RADIUS.get();
        // Compares m_20238_ of the position against the squared radius, so a configured radius of
        // 64 sets the threshold at 4096.
        if (minecraft.f_91074_.m_20238_(position) > radius * radius) {
            return;
        }
        // Evicts the oldest impacts until there is room for one more under MAX_ACTIVE_EFFECTS, so
        // a burst of packets keeps only the most recent ones.
        while (IMPACTS.size() >= BlackFlashMath.MAX_ACTIVE_EFFECTS) {
            IMPACTS.removeFirst();
        }
        Vec3 direction = new Vec3(
                packet.directionX(),
                packet.directionY(),
                packet.directionZ()
        );
        // A near-zero direction cannot be normalized, so it falls back to +Z. Any other direction
        // is normalized, so later offsets such as 0.70 along the direction are measured in blocks.
        if (direction.m_82556_() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.m_82541_();
        }
        long startTick = minecraft.f_91073_.m_46467_();
        BlackFlashStyle style = BlackFlashStyle.byId(packet.styleId());
        // Style CLIENT defers to the locally configured style name, so in that case the packet
        // does not decide the look.
        if (style == BlackFlashStyle.CLIENT) {
            style = BlackFlashStyle.byName(BlackFlashClientConfig.STYLE.get());
        }
        Impact impact = new Impact(
                position,
                direction,
                packet.attackerId(),
                packet.targetId(),
                packet.seed(),
                packet.strength(),
                packet.chainLevel(),
                style,
                startTick + packet.anticipationTicks()
        );
        IMPACTS.addLast(impact);
        // With anticipation the impact waits in the queue. triggerImpact's own flag stops the
        // later tick-driven call from repeating what an immediate trigger already did.
        if (packet.anticipationTicks() > 0) {
            playAnticipationSound(minecraft, position);
        } else {
            triggerImpact(minecraft, impact);
        }
    }

    /**
     * Returns post-pass parameters, or null when nothing needs the pass. Impacts are scanned
     * newest first and the first with a non-zero BlackFlashTiming.shaderMode wins, so an older
     * impact drives the pass only while no newer one has a mode. Strength multiplies the timing
     * curve, distance attenuation and visualStrength, then clamps to [0, 1]. The seed field is the
     * low 16 bits of the impact seed scaled to [0, 1]: low bits 0xFFFF give 1.0 and 0x8000 give
     * about 0.5. Focus comes from the last updateProjectedFocus.
     */
    public static PostFrame postFrame(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || IMPACTS.isEmpty()) {
            return null;
        }
        long now = minecraft.f_91073_.m_46467_();
        Iterator<Impact> iterator = IMPACTS.descendingIterator();
        while (iterator.hasNext()) {
            Impact impact = iterator.next();
            // Age includes partialTick for smooth motion between ticks and is negative before
            // impactTick.
            double age = (double) (now - impact.impactTick) + partialTick;
            double durationFactor = BlackFlashClientConfig.IMPACT_DURATION_FACTOR.get();
            int mode = BlackFlashTiming.shaderMode(impact.style, age, durationFactor);
            if (mode == 0) {
                continue;
            }
            double attenuation = BlackFlashMath.attenuation(
                    minecraft.f_91074_.m_20182_().m_82554_(impact.position),
                    BlackFlashClientConfig.VIEW_RADIUS.get()
            );
            double strength = BlackFlashTiming.shaderStrength(
                    impact.style,
                    age,
                    BlackFlashClientConfig.POST_IMPACT_STRENGTH.get(),
                    durationFactor
            ) * attenuation * impact.visualStrength();
            return new PostFrame(
                    mode,
                    (float) BlackFlashMath.clamp(strength, 0.0, 1.0),
                    (float) ((impact.seed & 0xFFFFL) / 65535.0),
                    (float) impact.focusU,
                    (float) impact.focusV,
                    (float) BlackFlashTiming.sequenceProgress(impact.style, age, durationFactor)
            );
        }
        return null;
    }

    /**
     * True while relativeTick is at most AFTERGLOW_LIFETIME and some queued impact carries
     * effectSeed. The age check uses only the caller's relativeTick. The seed lookup fails once
     * the impact has been evicted or has expired from IMPACTS.
     */
    public static boolean isCaptureEffectVisible(long effectSeed, int relativeTick) {
        if (relativeTick > AFTERGLOW_LIFETIME) {
            return false;
        }
        return IMPACTS.stream().anyMatch(impact -> impact.seed == effectSeed);
    }

    private static void playAnticipationSound(Minecraft minecraft, Vec3 position) {
        // Intentionally silent.
    }

    /**
     * Plays three positional sounds layered at the impact point, each with its own volume and
     * pitch, in the PLAYERS category. The final false argument is the same for all three m_7785_
     * calls.
     */
    private static void playImpactLayers(Minecraft minecraft, Vec3 position) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        minecraft.f_91073_.m_7785_(
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                1.35F,
                0.42F,
                false
        );
        minecraft.f_91073_.m_7785_(
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_12090_,
                SoundSource.PLAYERS,
                0.88F,
                0.68F,
                false
        );
        minecraft.f_91073_.m_7785_(
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_12316_,
                SoundSource.PLAYERS,
                0.82F,
                0.68F,
                false
        );
    }

    private static void playMainSound(Minecraft minecraft, Vec3 position) {
        // Intentionally silent.
    }

    private static void playEcho(Minecraft minecraft, Vec3 position) {
        // Intentionally silent.
    }

    /**
     * Runs the one-shot work of an impact: sounds, the particle burst and, for chain level 4 or
     * more, an aura zone. The triggered flag makes repeated calls harmless. That matters because
     * onClientTick calls this on every tick from impactTick onward, and receive may already have
     * called it. The zone ends BlackFlashTiming.ZONE_TICKS after impactTick, not after the moment
     * of the call.
     */
    private static void triggerImpact(Minecraft minecraft, Impact impact) {
        if (impact.triggered) {
            return;
        }
        impact.triggered = true;
        playImpactLayers(minecraft, impact.position);
        spawnParticles(minecraft, impact);
        if (impact.chainLevel >= 4) {
            ZONES.put(impact.attackerId, new Zone(
                    impact.attackerId,
                    impact.seed,
                    impact.style,
                    impact.impactTick + BlackFlashTiming.ZONE_TICKS,
                    impact.chainLevel
            ));
        }
    }

    /**
     * Schedules follow-up sounds relative to impactTick: the main layer one tick after and the
     * echo four ticks after. Each is guarded by its own flag so it runs once.
     */
    private static void updateImpactSounds(Minecraft minecraft, Impact impact, long now) {
        long age = now - impact.impactTick;
        if (age >= 1L && !impact.mainSoundPlayed) {
            impact.mainSoundPlayed = true;
            playMainSound(minecraft, impact.position);
        }
        if (age >= 4L && !impact.echoPlayed) {
            impact.echoPlayed = true;
            playEcho(minecraft, impact.position);
        }
    }

    /**
     * Emits the impact's particle burst under three caps: the per-effect burst cap, the remaining
     * global per-tick budget, and the impact's remaining lifetime total. Ink, debris, dust and
     * shard groups then consume this allowance in that order, each limited by its own maximum, so
     * when the budget is short the later groups are starved first. Example: an allowance of 30
     * with 20 ink particles leaves at most 10 for debris, and nothing for dust or shards if debris
     * takes all 10.
     */
    private static void spawnParticles(Minecraft minecraft, Impact impact) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        long tick = minecraft.f_91073_.m_46467_();
        resetParticleBudget(tick);
        int allowance = Math.min(BlackFlashMath.MAX_IMPACT_PARTICLES_PER_EFFECT, BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK - particlesThisTick);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_EFFECT - impact.particlesEmitted);
        if (allowance <= 0) {
            return;
        }
        // Ink starts from the attacker at 58% of its m_20206_ above m_20182_. When the attacker
        // entity cannot be found, it starts 0.70 blocks back from the impact along the strike
        // direction.
        Entity attacker = minecraft.f_91073_.m_6815_(impact.attackerId);
        Vec3 origin = attacker == null
                ? impact.position.m_82546_(impact.direction.m_82490_(0.70))
                : attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.58, 0.0);
        int emitted = 0;
        int inkCount = Math.min(allowance, BlackFlashTiming.inkParticleCount(impact.chainLevel));
        for (int index = 0; index < inkCount; index++) {
            // Angles and speeds come from randomUnit on the seed plus the index times distinct
            // multipliers. The burst is therefore reproducible for a given seed, and the separate
            // properties do not move in lockstep.
            double angle = randomUnit(impact.seed + index * 17L) * Math.PI * 2.0;
            double speed = 0.075 + randomUnit(impact.seed + index * 23L) * 0.130;
            speed *= impact.visualStrength();
            // For the SHIBUYA and YUTA styles, the first four burst particles are white stars
            // instead of ink.
            boolean star = index < 4
                    && (impact.style == BlackFlashStyle.SHIBUYA
                    || impact.style == BlackFlashStyle.YUTA);
            minecraft.f_91073_.m_7106_(
                    star ? BlackFlashParticles.WHITE_STAR.get() : BlackFlashParticles.BLACK_INK.get(),
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    Math.cos(angle) * speed,
                    (randomUnit(impact.seed + index * 29L) - 0.18) * 0.16,
                    Math.sin(angle) * speed
            );
            emitted++;
        }
        // Samples the block 0.55 below the impact point to decide what kind of debris to throw.
        BlockPos ground = BlockPos.m_274561_(
                impact.position.f_82479_,
                impact.position.f_82480_ - 0.55,
                impact.position.f_82481_
        );
        BlockState blockState = minecraft.f_91073_.m_8055_(ground);
        int debris = Math.min(BlackFlashMath.MAX_DEBRIS_PARTICLES_PER_EFFECT, allowance - emitted);
        for (int index = 0; index < debris; index++) {
            double angle = randomUnit(impact.seed + index * 37L) * Math.PI * 2.0;
            double speed = 0.14 + randomUnit(impact.seed + index * 41L) * 0.20;
            // When m_60795_ holds for the sampled state, plain f_123762_ particles are used.
            // Otherwise the first 18 debris entries are BlackFlashDebrisParticle instances with
            // boosted speed, added through f_91061_. Any entries beyond 18 fall back to block
            // particles built from the same state.
            if (blockState.m_60795_()) {
                minecraft.f_91073_.m_7106_(
                        ParticleTypes.f_123762_,
                        impact.position.f_82479_,
                        impact.position.f_82480_ - 0.35,
                        impact.position.f_82481_,
                        Math.cos(angle) * speed,
                        0.04,
                        Math.sin(angle) * speed
                );
            } else {
                double velocityY = 0.16 + randomUnit(impact.seed + index * 43L) * 0.29;
                if (index < 18) {
                    minecraft.f_91061_.m_107344_(new BlackFlashDebrisParticle(
                            minecraft.f_91073_,
                            impact.position.f_82479_,
                            impact.position.f_82480_ - 0.42,
                            impact.position.f_82481_,
                            Math.cos(angle) * speed * 1.22,
                            velocityY * 1.18,
                            Math.sin(angle) * speed * 1.22,
                            blockState,
                            ground,
                            impact.seed + index * 97L
                    ));
                } else {
                    minecraft.f_91073_.m_7106_(
                            new BlockParticleOption(ParticleTypes.f_123794_, blockState),
                            impact.position.f_82479_,
                            impact.position.f_82480_ - 0.42,
                            impact.position.f_82481_,
                            Math.cos(angle) * speed,
                            velocityY,
                            Math.sin(angle) * speed
                    );
                }
            }
            emitted++;
        }
        // Dust ring: the first eight particles use DustParticleOptions on a 0.28 radius with
        // faster outward speed, and the rest use f_123777_ on a 0.35 radius.
        int dust = Math.min(BlackFlashMath.MAX_DUST_PARTICLES_PER_EFFECT, allowance - emitted);
        for (int index = 0; index < dust; index++) {
            double angle = randomUnit(impact.seed + index * 53L) * Math.PI * 2.0;
            double speed = 0.09 + randomUnit(impact.seed + index * 59L) * 0.17;
            if (index < 8) {
                minecraft.f_91073_.m_7106_(
                        DustParticleOptions.f_123656_,
                        impact.position.f_82479_ + Math.cos(angle) * 0.28,
                        impact.position.f_82480_ - 0.18
                                + randomUnit(impact.seed + index * 61L) * 0.55,
                        impact.position.f_82481_ + Math.sin(angle) * 0.28,
                        Math.cos(angle) * speed * 1.35,
                        0.08,
                        Math.sin(angle) * speed * 1.35
                );
            } else {
                minecraft.f_91073_.m_7106_(
                        ParticleTypes.f_123777_,
                        impact.position.f_82479_ + Math.cos(angle) * 0.35,
                        impact.position.f_82480_ - 0.36,
                        impact.position.f_82481_ + Math.sin(angle) * 0.35,
                        Math.cos(angle) * speed,
                        0.035 + randomUnit(impact.seed + index * 61L) * 0.060,
                        Math.sin(angle) * speed
                );
            }
            emitted++;
        }
        // Up to 24 shards scattered in a box around the impact. XORing a fixed constant into the
        // salt stops shard rolls from repeating the ink and debris rolls, which use the same seed
        // and similar index multipliers.
        int shards = Math.min(24, allowance - emitted);
        for (int index = 0; index < shards; index++) {
            long salt = impact.seed ^ 0xDB4F0B9175AE2165L ^ index * 73L;
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double outward = 0.018 + randomUnit(salt + 7L) * 0.032;
            minecraft.f_91073_.m_7106_(
                    BlackFlashParticles.BLACK_SHARD.get(),
                    impact.position.f_82479_
                            + (randomUnit(salt + 11L) - 0.5) * 0.65,
                    impact.position.f_82480_
                            + (randomUnit(salt + 17L) - 0.32) * 1.15,
                    impact.position.f_82481_
                            + (randomUnit(salt + 23L) - 0.5) * 0.65,
                    Math.cos(angle) * outward,
                    0.004 + randomUnit(salt + 29L) * 0.018,
                    Math.sin(angle) * outward
            );
            emitted++;
        }
        // Both counters are charged once with the number actually emitted, so the caps seen by
        // later spawners reflect this burst.
        particlesThisTick += emitted;
        impact.particlesEmitted += emitted;
    }

    /**
     * Spawns up to three droplets per tick around the attacker while a YUTA impact is still
     * winding up. The lastAnticipationParticleTick check turns a second call in the same tick into
     * a no-op. The allowance respects the global tick budget plus the impact's anticipation and
     * lifetime caps.
     */
    private static void spawnYutaAnticipationParticles(Minecraft minecraft, Impact impact, long now) {
        if (minecraft.f_91073_ == null || impact.lastAnticipationParticleTick == now) {
            return;
        }
        resetParticleBudget(now);
        int allowance = Math.min(3, BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK - particlesThisTick);
        allowance = Math.min(allowance, BlackFlashMath.MAX_ANTICIPATION_PARTICLES_PER_EFFECT - impact.anticipationParticlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_EFFECT - impact.particlesEmitted);
        if (allowance <= 0) {
            return;
        }
        Entity attacker = minecraft.f_91073_.m_6815_(impact.attackerId);
        Vec3 center = attacker == null
                ? impact.position.m_82546_(impact.direction.m_82490_(0.80))
                : attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.58, 0.0);
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        for (int index = 0; index < allowance; index++) {
            // Mixing now into the salt gives fresh positions each tick, while staying
            // deterministic for a given seed and tick.
            long salt = impact.seed ^ now * -7046029254386353131L ^ index * 43L;
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double radius = 0.38 + randomUnit(salt + 7L) * 0.72;
            double height = (randomUnit(salt + 13L) - 0.36) * 1.45;
            double particleX = center.f_82479_ + Math.cos(angle) * radius;
            double particleY = center.f_82480_ + height;
            double particleZ = center.f_82481_ + Math.sin(angle) * radius;
            double cameraX = particleX - camera.f_82479_;
            double cameraY = particleY - camera.f_82480_;
            double cameraZ = particleZ - camera.f_82481_;
            double cameraDistance = Math.sqrt(
                    cameraX * cameraX + cameraY * cameraY + cameraZ * cameraZ
            );
            // Pushes a droplet that would land within 1.35 blocks of the camera out to exactly
            // that distance along the camera-to-particle line. The 0.001 floor avoids division by
            // zero. Example: a droplet 0.9 from the camera is scaled by 1.5 and ends up 1.35 away.
            double minimumDistance = 1.35;
            if (cameraDistance < minimumDistance) {
                double scale = minimumDistance / Math.max(0.001, cameraDistance);
                particleX = camera.f_82479_ + cameraX * scale;
                particleY = camera.f_82480_ + cameraY * scale;
                particleZ = camera.f_82481_ + cameraZ * scale;
            }
            // Horizontal velocity is the negated radial direction, so droplets drift in toward the
            // center while rising slightly.
            minecraft.f_91073_.m_7106_(
                    BlackFlashParticles.ENERGY_DROPLET.get(),
                    particleX,
                    particleY,
                    particleZ,
                    -Math.cos(angle) * 0.012,
                    0.015 + randomUnit(salt + 19L) * 0.018,
                    -Math.sin(angle) * 0.012
            );
        }
        impact.lastAnticipationParticleTick = now;
        particlesThisTick += allowance;
        impact.particlesEmitted += allowance;
        impact.anticipationParticlesEmitted += allowance;
    }

    /**
     * Starts a new budget period when the given tick differs from the recorded one. Every spawner
     * calls this before reading particlesThisTick.
     */
    private static void resetParticleBudget(long tick) {
        if (tick != countedParticleTick) {
            countedParticleTick = tick;
            particlesThisTick = 0;
        }
    }

    /**
     * Advances the impact's travelling runners by one tick, granting at most availableSurfaceSteps
     * block-clipped steps. The number used is recorded so onClientTick can charge the shared
     * budget. Events from advance are drained right afterwards: each pending spike node spawns a
     * tuft and each end event spawns a burst. The target trail and floating ink updates follow.
     */
    private static void updateTravellingImpact(
            Minecraft minecraft,
            Impact impact,
            int age,
            int availableSurfaceSteps
    ) {
        int used = impact.travel.advance(
                age,
                CLIENT_SURFACE_RESOLVER,
                availableSurfaceSteps
        );
        impact.surfaceStepsThisTick = used;
        for (int index = 0; index < impact.travel.runnerCount(); index++) {
            BlackFlashTravel.Runner runner = impact.travel.runner(index);
            int spikeNode;
            // consumeSpikeNode is read until it returns a negative value, so all nodes queued by
            // this advance are handled now. Nodes refused by spawnThornTuft's caps are still
            // consumed and never retried.
            while ((spikeNode = runner.consumeSpikeNode()) >= 0) {
                spawnThornTuft(minecraft, impact, runner, spikeNode);
            }
            if (runner.consumeEndEvent()) {
                spawnEndpointBurst(minecraft, impact, runner);
            }
        }
        updateTargetTrail(minecraft, impact, age);
        spawnFloatingInk(minecraft, impact, age);
    }

    /**
     * Spawns one tuft particle at a runner point. It does nothing if f_91073_ is null or if the
     * tuft cap, the lifetime cap or the global tick cap is reached; a refused tuft is simply lost.
     */
    private static void spawnThornTuft(
            Minecraft minecraft,
            Impact impact,
            BlackFlashTravel.Runner runner,
            int pointIndex
    ) {
        if (minecraft.f_91073_ == null
                || impact.thornTuftParticlesEmitted >= BlackFlashMath.MAX_THORN_TUFT_PARTICLES_PER_EFFECT
                || impact.particlesEmitted >= BlackFlashMath.MAX_PARTICLES_PER_EFFECT) {
            return;
        }
        resetParticleBudget(minecraft.f_91073_.m_46467_());
        if (particlesThisTick >= BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK) {
            return;
        }
        minecraft.f_91073_.m_7106_(
                BlackFlashParticles.CRIMSON_TUFT.get(),
                runner.x(pointIndex),
                runner.y(pointIndex),
                runner.z(pointIndex),
                0.0,
                0.003,
                0.0
        );
        impact.thornTuftParticlesEmitted++;
        impact.particlesEmitted++;
        particlesThisTick++;
    }

    /**
     * Emits up to three particles at a runner's last point when it ends. The first is ink; the
     * others are dust whose upward speed grows with the index. If any cap is already exhausted,
     * the allowance is zero or less and the loop does not run.
     */
    private static void spawnEndpointBurst(
            Minecraft minecraft,
            Impact impact,
            BlackFlashTravel.Runner runner
    ) {
        if (minecraft.f_91073_ == null || runner.pointCount() == 0) {
            return;
        }
        resetParticleBudget(minecraft.f_91073_.m_46467_());
        int allowance = Math.min(3, BlackFlashMath.MAX_ENDPOINT_PARTICLES_PER_EFFECT - impact.endpointParticlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_EFFECT - impact.particlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK - particlesThisTick);
        int last = runner.pointCount() - 1;
        for (int index = 0; index < allowance; index++) {
            // The salt mixes the last point index into the high bits and the running endpoint
            // count into the low bits, so bursts from different runners of one impact get
            // different angles.
            long salt = impact.seed ^ (((long) last) << 32)
                    ^ (impact.endpointParticlesEmitted * 43L + index);
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double speed = 0.055 + randomUnit(salt + 7L) * 0.095;
            if (index == 0) {
                minecraft.f_91073_.m_7106_(
                        BlackFlashParticles.BLACK_INK.get(),
                        runner.x(last),
                        runner.y(last),
                        runner.z(last),
                        Math.cos(angle) * speed,
                        0.035,
                        Math.sin(angle) * speed
                );
            } else {
                minecraft.f_91073_.m_7106_(
                        DustParticleOptions.f_123656_,
                        runner.x(last),
                        runner.y(last),
                        runner.z(last),
                        Math.cos(angle) * speed,
                        0.025 + index * 0.018,
                        Math.sin(angle) * speed
                );
            }
        }
        impact.endpointParticlesEmitted += allowance;
        impact.particlesEmitted += allowance;
        particlesThisTick += allowance;
    }

    /**
     * Drifts ink around the attacker on every fifth tick of age from 0 to 100, at most two
     * particles per call before caps. lastFloatingInkAge prevents a second call for the same age.
     * That allows up to 21 calls and 42 particles if MAX_FLOATING_INK_PARTICLES_PER_EFFECT
     * permits. The center sits at 52% of m_20206_, or 0.70 blocks behind the impact when the
     * attacker cannot be found.
     */
    private static void spawnFloatingInk(Minecraft minecraft, Impact impact, int age) {
        if (minecraft.f_91073_ == null
                || age < 0
                || age > 100
                || age % 5 != 0
                || impact.lastFloatingInkAge == age) {
            return;
        }
        resetParticleBudget(minecraft.f_91073_.m_46467_());
        int allowance = Math.min(2, BlackFlashMath.MAX_FLOATING_INK_PARTICLES_PER_EFFECT - impact.floatingInkParticlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_EFFECT - impact.particlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK - particlesThisTick);
        Entity attacker = minecraft.f_91073_.m_6815_(impact.attackerId);
        Vec3 center = attacker == null
                ? impact.position.m_82546_(impact.direction.m_82490_(0.70))
                : attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.52, 0.0);
        for (int index = 0; index < allowance; index++) {
            // particleIndex continues from the running count, so each call's salts differ from
            // earlier calls even at the same loop index.
            int particleIndex = impact.floatingInkParticlesEmitted + index;
            long salt = impact.seed ^ age * -7046029254386353131L
                    ^ particleIndex * 79L;
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double radius = 0.28 + randomUnit(salt + 11L) * 0.92;
            double speed = 0.008 + randomUnit(salt + 17L) * 0.014;
            minecraft.f_91073_.m_7106_(
                    BlackFlashParticles.CRIMSON_INK.get(),
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + (randomUnit(salt + 23L) - 0.45) * 1.55,
                    center.f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * speed,
                    0.002 + randomUnit(salt + 29L) * 0.006,
                    Math.sin(angle) * speed
            );
        }
        impact.lastFloatingInkAge = age;
        impact.floatingInkParticlesEmitted += allowance;
        impact.particlesEmitted += allowance;
        particlesThisTick += allowance;
    }

    /**
     * For ages 0 to 40, samples the target's position at 48% of its m_20206_ once per tick. A
     * trail point is added only when the target has moved at least the square root of 0.1, about
     * 0.32 blocks, from the last stored point. The method also watches m_20096_ to detect a
     * landing after the target was airborne.
     */
    private static void updateTargetTrail(Minecraft minecraft, Impact impact, int age) {
        if (minecraft.f_91073_ == null
                || impact.targetId < 0
                || age < 0
                || age > 40) {
            return;
        }
        Entity target = minecraft.f_91073_.m_6815_(impact.targetId);
        if (target == null) {
            return;
        }
        double x = target.m_20185_();
        double y = target.m_20186_() + target.m_20206_() * 0.48;
        double z = target.m_20189_();
        if (impact.targetTrailCount == 0
                || squaredDistance(
                x,
                y,
                z,
                impact.targetTrailX[impact.targetTrailCount - 1],
                impact.targetTrailY[impact.targetTrailCount - 1],
                impact.targetTrailZ[impact.targetTrailCount - 1]
        ) >= 0.1) {
            // At capacity the three coordinate arrays shift down by one, dropping the oldest
            // point. The count is decremented so the new point goes into the last slot.
            if (impact.targetTrailCount == MAX_TARGET_TRAIL_POINTS) {
                System.arraycopy(
                        impact.targetTrailX,
                        1,
                        impact.targetTrailX,
                        0,
                        MAX_TARGET_TRAIL_POINTS - 1
                );
                System.arraycopy(
                        impact.targetTrailY,
                        1,
                        impact.targetTrailY,
                        0,
                        MAX_TARGET_TRAIL_POINTS - 1
                );
                System.arraycopy(
                        impact.targetTrailZ,
                        1,
                        impact.targetTrailZ,
                        0,
                        MAX_TARGET_TRAIL_POINTS - 1
                );
                impact.targetTrailCount--;
            }
            impact.targetTrailX[impact.targetTrailCount] = x;
            impact.targetTrailY[impact.targetTrailCount] = y;
            impact.targetTrailZ[impact.targetTrailCount] = z;
            impact.targetTrailCount++;
        }
        // Any sample with m_20096_ false marks the target as airborne. A later sample with it
        // true, at an age above 1, triggers landing dust exactly once.
        if (!target.m_20096_()) {
            impact.targetWasAirborne = true;
        } else if (impact.targetWasAirborne
                && !impact.landingDustTriggered
                && age > 1) {
            impact.landingDustTriggered = true;
            spawnLandingDust(minecraft, impact, target.m_20182_());
        }
    }

    /**
     * Puffs up to 12 particles where the target landed. When m_60795_ is false for the block 0.15
     * below, the first half of the allowance uses block particles of that state and the rest use
     * f_123777_; otherwise all of them use f_123777_. Example: an allowance of 12 makes indices 0
     * to 5 block particles and 6 to 11 the other type. The emission is counted in
     * targetTrailParticlesEmitted as well as in the shared counters.
     */
    private static void spawnLandingDust(Minecraft minecraft, Impact impact, Vec3 position) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        resetParticleBudget(minecraft.f_91073_.m_46467_());
        int allowance = Math.min(12, BlackFlashMath.MAX_PARTICLES_PER_EFFECT - impact.particlesEmitted);
        allowance = Math.min(allowance, BlackFlashMath.MAX_PARTICLES_PER_CLIENT_TICK - particlesThisTick);
        BlockPos ground = BlockPos.m_274561_(
                position.f_82479_,
                position.f_82480_ - 0.15,
                position.f_82481_
        );
        BlockState state = minecraft.f_91073_.m_8055_(ground);
        for (int index = 0; index < allowance; index++) {
            long salt = impact.seed ^ 0xA24BAED4963EE407L ^ index * 67L;
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double speed = 0.05 + randomUnit(salt + 5L) * 0.11;
            if (!state.m_60795_() && index < allowance / 2) {
                minecraft.f_91073_.m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, state),
                        position.f_82479_,
                        position.f_82480_ + 0.08,
                        position.f_82481_,
                        Math.cos(angle) * speed,
                        0.055 + randomUnit(salt + 9L) * 0.080,
                        Math.sin(angle) * speed
                );
            } else {
                minecraft.f_91073_.m_7106_(
                        ParticleTypes.f_123777_,
                        position.f_82479_,
                        position.f_82480_ + 0.06,
                        position.f_82481_,
                        Math.cos(angle) * speed,
                        0.018,
                        Math.sin(angle) * speed
                );
            }
        }
        impact.targetTrailParticlesEmitted += allowance;
        impact.particlesEmitted += allowance;
        particlesThisTick += allowance;
    }

    private static double squaredDistance(
            double x,
            double y,
            double z,
            double otherX,
            double otherY,
            double otherZ
    ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Surface resolver for travelling runners. It clips the proposed step from the previous point
     * against block colliders, ignoring fluids, with f_91074_ as the context entity. It writes
     * nine values into output: position in 0 to 2, travel direction in 3 to 5 and surface normal
     * in 6 to 8. Without f_91073_ or f_91074_ it defers to BlackFlashTravel.FREE_SURFACE. On a
     * miss it echoes the proposed position and direction with a zero normal.
     */
    private static void resolveSurfaceStep(
            double fromX,
            double fromY,
            double fromZ,
            double proposedX,
            double proposedY,
            double proposedZ,
            double directionX,
            double directionY,
            double directionZ,
            double oldNormalX,
            double oldNormalY,
            double oldNormalZ,
            double[] output
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            BlackFlashTravel.FREE_SURFACE.resolve(
                    fromX,
                    fromY,
                    fromZ,
                    proposedX,
                    proposedY,
                    proposedZ,
                    directionX,
                    directionY,
                    directionZ,
                    oldNormalX,
                    oldNormalY,
                    oldNormalZ,
                    output
            );
            return;
        }
        Vec3 from = new Vec3(fromX, fromY, fromZ);
        Vec3 proposed = new Vec3(proposedX, proposedY, proposedZ);
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
                from,
                proposed,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.f_91074_
        ));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            output[0] = proposedX;
            output[1] = proposedY;
            output[2] = proposedZ;
            output[3] = directionX;
            output[4] = directionY;
            output[5] = directionZ;
            output[6] = 0.0;
            output[7] = 0.0;
            output[8] = 0.0;
            return;
        }
        // On a hit, the unit normal of the hit face is read as doubles for the slide computation.
        Direction face = hit.m_82434_();
        double normalX = face.m_122429_();
        double normalY = face.m_122430_();
        double normalZ = face.m_122431_();
        // Removing the normal component of the direction leaves the part that runs along the face.
        // A step that hits a wall head-on has almost nothing left.
        double dot = directionX * normalX
                + directionY * normalY
                + directionZ * normalZ;
        double tangentX = directionX - normalX * dot;
        double tangentY = directionY - normalY * dot;
        double tangentZ = directionZ - normalZ * dot;
        double tangentLength = Math.sqrt(
                tangentX * tangentX
                        + tangentY * tangentY
                        + tangentZ * tangentZ
        );
        // Handles a degenerate tangent. Against a wall the runner climbs straight up. Against a
        // floor or ceiling it uses the horizontal part of the direction, or +X if that is also
        // tiny. Example: direction (0, -1, 0) onto a floor with normal (0, 1, 0) gives a zero
        // tangent and a zero horizontal part, so the runner slides along +X.
        if (tangentLength < 0.08) {
            if (Math.abs(normalY) < 0.5) {
                tangentX = 0.0;
                tangentY = 1.0;
                tangentZ = 0.0;
            } else {
                tangentX = directionX;
                tangentY = 0.0;
                tangentZ = directionZ;
                tangentLength = Math.sqrt(tangentX * tangentX + tangentZ * tangentZ);
                if (tangentLength < 0.08) {
                    tangentX = 1.0;
                    tangentZ = 0.0;
                }
            }
            tangentLength = Math.sqrt(
                    tangentX * tangentX
                            + tangentY * tangentY
                            + tangentZ * tangentZ
            );
        }
        tangentX /= tangentLength;
        tangentY /= tangentLength;
        tangentZ /= tangentLength;
        // The length left after the hit point, but at least 0.35, is spent sliding along the
        // tangent. The point is lifted 0.045 off the face so the next clip does not start inside
        // it. Example: a 1.0 step that hits at 0.8 continues 0.35, not 0.2.
        double totalLength = from.m_82554_(proposed);
        double remaining = Math.max(
                0.35,
                totalLength - from.m_82554_(hit.m_82450_())
        );
        Vec3 location = hit.m_82450_();
        output[0] = location.f_82479_ + normalX * 0.045 + tangentX * remaining;
        output[1] = location.f_82480_ + normalY * 0.045 + tangentY * remaining;
        output[2] = location.f_82481_ + normalZ * 0.045 + tangentZ * remaining;
        output[3] = tangentX;
        output[4] = tangentY;
        output[5] = tangentZ;
        output[6] = normalX;
        output[7] = normalY;
        output[8] = normalZ;
    }

    /**
     * End-of-tick driver. When f_91073_ is null, the queue, zones and post effect are all
     * released. Otherwise, while its age is negative a YUTA impact spawns wind-up particles. From
     * impactTick on, an impact is triggered (once), has its sounds scheduled and its travel
     * advanced. Surface steps share one budget per tick in queue order: each impact gets the
     * smaller of what remains and 12, so older impacts can use it up before newer ones. Expired
     * impacts and zones are pruned last.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            IMPACTS.clear();
            ZONES.clear();
            BlackFlashPostEffect.release();
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        int remainingSurfaceSteps = BlackFlashTravel.MAX_SURFACE_STEPS_PER_CLIENT_TICK;
        for (Impact impact : IMPACTS) {
            // Reset before the branches so that impacts which do not advance this tick charge
            // nothing to the shared step budget.
            impact.surfaceStepsThisTick = 0;
            if (now < impact.impactTick
                    && impact.style == BlackFlashStyle.YUTA) {
                spawnYutaAnticipationParticles(minecraft, impact, now);
                continue;
            }
            // Non-YUTA impacts still in their wind-up fall through both branches and do nothing
            // until impactTick.
            if (now >= impact.impactTick) {
                triggerImpact(minecraft, impact);
                updateImpactSounds(minecraft, impact, now);
                // The clamp keeps the narrowing cast from wrapping to a negative value.
                int age = (int) Math.min(Integer.MAX_VALUE, now - impact.impactTick);
                int allowance = Math.min(remainingSurfaceSteps, 12);
                updateTravellingImpact(
                        minecraft,
                        impact,
                        age,
                        allowance
                );
                remainingSurfaceSteps -= impact.surfaceStepsThisTick;
            }
        }
        // Runs after the loop, so an impact is processed one last time at age 101 and then
        // removed.
        IMPACTS.removeIf(expired -> now - expired.impactTick > EFFECT_MEMORY_TICKS);
        ZONES.entrySet().removeIf(entry -> now > entry.getValue().endTick);
    }

    /**
     * Draws world-space effects after particles. Focus projection runs first, before the lightning
     * toggle, so postFrame and the screen frames keep a current focus even with lightning off.
     * Candidates are impacts no more than AFTERGLOW_LIFETIME ticks past impactTick, which includes
     * impacts still in wind-up. They are sorted newest first and limited to MAX_RENDERED_EFFECTS.
     * Zones follow, using whatever frame budget remains.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        updateProjectedFocus(event);
        if (!BlackFlashClientConfig.LIGHTNING_ENABLED.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || (IMPACTS.isEmpty() && ZONES.isEmpty())) {
            return;
        }
        double lightningStrength = BlackFlashClientConfig.LIGHTNING_STRENGTH.get();
        if (lightningStrength <= 0.0) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        List<Impact> visible = IMPACTS.stream()
                .filter(candidate -> now - candidate.impactTick <= AFTERGLOW_LIFETIME)
                .sorted(Comparator.comparingLong((Impact candidate) -> candidate.impactTick)
                        .reversed())
                .limit(BlackFlashMath.MAX_RENDERED_EFFECTS)
                .toList();
        if (visible.isEmpty() && ZONES.isEmpty()) {
            return;
        }
        BufferBuilder glowBuffer = WORLD_GLOW_BUFFER;
        BufferBuilder opaqueBuffer = WORLD_CORE_BUFFER;
        try {
            beginWorldBuffer(glowBuffer);
            beginWorldBuffer(opaqueBuffer);
            // One budget per frame. beginImpact resets only the per-impact count, so each impact
            // and each zone gets its own share of the frame total.
            QuadBudget budget = new QuadBudget();
            Vec3 cameraPosition = event.getCamera().m_90583_();
            Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
            for (Impact impact : visible) {
                budget.beginImpact();
                double age = (double) (now - impact.impactTick)
                        + event.getPartialTick();
                double durationFactor = BlackFlashClientConfig.IMPACT_DURATION_FACTOR.get();
                // The duration factor stretches only the post-impact timeline. With factor 2, raw
                // age 10 renders as visual age 5, while wind-up ages stay unscaled.
                double visualAge = age < 0.0 ? age : age / durationFactor;
                double distance = cameraPosition.m_82554_(impact.position);
                double attenuation = BlackFlashMath.attenuation(
                        distance,
                        BlackFlashClientConfig.VIEW_RADIUS.get()
                );
                // Impacts that distance attenuates to nothing are skipped before any geometry is
                // built.
                if (attenuation <= 0.0) {
                    continue;
                }
                // During wind-up the anticipation aura is drawn. After impact, the main visuals
                // run while the raw age is within WORLD_LIFETIME times the factor. The afterglow
                // call is made in every case and applies its own raw-age window of 2 to
                // AFTERGLOW_LIFETIME.
                if (age < 0.0) {
                    renderAnticipation(
                            glowBuffer,
                            opaqueBuffer,
                            matrix,
                            cameraPosition,
                            minecraft,
                            impact,
                            age,
                            attenuation * lightningStrength,
                            budget,
                            event.getPartialTick()
                    );
                } else if (age <= WORLD_LIFETIME * durationFactor) {
                    renderImpact(
                            glowBuffer,
                            opaqueBuffer,
                            matrix,
                            cameraPosition,
                            impact,
                            visualAge,
                            attenuation * lightningStrength,
                            budget,
                            minecraft,
                            event.getPartialTick()
                    );
                }
                renderThirdPersonAfterglow(
                        glowBuffer,
                        opaqueBuffer,
                        matrix,
                        cameraPosition,
                        minecraft,
                        impact,
                        age,
                        attenuation * lightningStrength,
                        budget,
                        event.getPartialTick()
                );
                // Stops once the frame budget is full, so later impacts do not spend work on
                // reservations that must fail.
                if (budget.frameQuads >= BlackFlashMath.MAX_WORLD_QUADS_PER_FRAME) {
                    break;
                }
            }
            for (Zone zone : ZONES.values()) {
                if (budget.frameQuads >= BlackFlashMath.MAX_WORLD_QUADS_PER_FRAME) {
                    break;
                }
                renderZone(
                        glowBuffer,
                        opaqueBuffer,
                        matrix,
                        cameraPosition,
                        minecraft,
                        zone,
                        now,
                        event.getPartialTick(),
                        lightningStrength,
                        budget
                );
            }
            // If no quad was reserved, there is nothing to draw; the finally block still discards
            // both buffers.
            if (budget.frameQuads == 0) {
                return;
            }
            // Both layers blend with culling off, so strips show from either side. Depth writes
            // are off, so overlapping translucent strips do not hide each other. The glow buffer
            // is drawn first, additively with the glow texture. The core buffer follows with the
            // default blend function and the lightning texture.
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE
            );
            RenderSystem.setShaderTexture(0, GLOW_TEXTURE);
            drawBuffer(glowBuffer);
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, LIGHTNING_TEXTURE);
            drawBuffer(opaqueBuffer);
        } finally {
            abortBuffer(glowBuffer);
            abortBuffer(opaqueBuffer);
            restoreRenderState();
        }
    }

    /**
     * Draws every post-impact world layer for one impact at a visual age. Opacity is intensity
     * times visualStrength times a factor that falls from 1.2 at age 0 to 0.45 at age 30 and stays
     * there, clamped to [0, 1]; at age 15 with both inputs 1 it is 0.825. Layers are emitted in a
     * fixed order and reservations are first come, first served. When the budget runs short, the
     * later layers such as vines, rays and suction are the ones dropped. Suction appears only in
     * the first three visual ticks.
     */
    private static void renderImpact(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            double age,
            double intensity,
            QuadBudget budget,
            Minecraft minecraft,
            float partialTick
    ) {
        double fade = Math.max(0.0, 1.0 - age / 30.0);
        double alpha = BlackFlashMath.clamp(
                intensity * impact.visualStrength() * (0.45 + fade * 0.75),
                0.0,
                1.0
        );
        renderTravellingBolts(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                impact,
                (int) Math.floor(age),
                alpha,
                budget
        );
        renderTargetAfterimages(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                impact,
                age,
                alpha,
                budget
        );
        renderGroundRing(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                impact,
                age,
                alpha,
                budget
        );
        renderArmToTarget(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                minecraft,
                impact,
                age,
                alpha,
                budget,
                partialTick
        );
        renderTargetVines(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                minecraft,
                impact,
                age,
                alpha,
                budget
        );
        renderRadialRaysAndArcs(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                minecraft,
                impact,
                age,
                alpha,
                budget
        );
        if (age < 3.0) {
            renderSuction(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    impact,
                    age,
                    alpha,
                    budget
            );
        }
    }

    /**
     * Draws each active runner that has at least two points. Branch generations shrink the
     * impact-scaled widths to 1.0, 0.62 and 0.39, and runners that have ended are dimmed to 72%.
     * After each runner the loop stops once this impact has used 880 × 1.6 = 1408 quads, the same
     * per-impact cap that QuadBudget.reserve enforces.
     */
    private static void renderTravellingBolts(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            int age,
            double alpha,
            QuadBudget budget
    ) {
        for (int index = 0; index < impact.travel.runnerCount(); index++) {
            BlackFlashTravel.Runner runner = impact.travel.runner(index);
            if (!runner.active() || runner.pointCount() < 2) {
                continue;
            }
            double generationScale;
            if (runner.generation() == 0) {
                generationScale = 1.0;
            } else if (runner.generation() == 1) {
                generationScale = 0.62;
            } else {
                generationScale = 0.39;
            }
            emitTravelRunner(
                    glowBuffer,
                    coreBuffer,
                    matrix,
                    camera,
                    runner,
                    alpha * (runner.ended() ? 0.72 : 1.0),
                    BlackFlashMath.GLOW_WIDTH * impact.strength * generationScale,
                    BlackFlashMath.CORE_WIDTH * impact.strength * generationScale,
                    BlackFlashMath.INNER_WIDTH * impact.strength * generationScale,
                    budget
            );
            if (runner.burstVisible(age)) {
                renderEndpointBurst(
                        glowBuffer,
                        coreBuffer,
                        matrix,
                        camera,
                        impact,
                        runner,
                        age,
                        alpha,
                        budget,
                        index
                );
            }
            if (budget.impactQuads >= 880 * 1.6) {
                return;
            }
        }
    }

    /**
     * Emits a runner's visible trail as three stacked bands: glow in the glow buffer, then core
     * and inner in the core buffer. Quads for all three bands are reserved together, three per
     * segment, so the runner is drawn whole or not at all. Example: 11 points with trailStartIndex
     * 3 give 7 segments and reserve 21 quads.
     */
    private static void emitTravelRunner(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            BlackFlashTravel.Runner runner,
            double alpha,
            double glowWidth,
            double coreWidth,
            double innerWidth,
            QuadBudget budget
    ) {
        int start = runner.trailStartIndex();
        int segments = runner.pointCount() - 1 - start;
        // Empty trails and fully transparent runners return before reserving anything.
        if (segments <= 0 || alpha <= 0.0 || !budget.reserve(segments * 3)) {
            return;
        }
        emitTravelBand(
                glowBuffer,
                matrix,
                camera,
                runner,
                start,
                glowWidth,
                GLOW_COLOR,
                (float) Math.min(1.0, alpha * 0.94)
        );
        emitTravelBand(
                coreBuffer,
                matrix,
                camera,
                runner,
                start,
                coreWidth,
                CORE_COLOR,
                (float) Math.min(1.0, alpha * 1.30)
        );
        emitTravelBand(
                coreBuffer,
                matrix,
                camera,
                runner,
                start,
                innerWidth,
                INNER_COLOR,
                (float) (alpha * 0.62)
        );
    }

    /**
     * Builds one band along a runner's points from the start index, one quad per segment. At each
     * end of a segment, the side vector is the cross product of a central-difference tangent and
     * the vector to the camera, so the strip faces the viewer. Neighboring segments compute the
     * same side and width at their shared point unless a surface crack intervenes, so the joints
     * line up.
     */
    private static void emitTravelBand(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            BlackFlashTravel.Runner runner,
            int start,
            double width,
            int color,
            float alpha
    ) {
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        // Trail progress maps the visible trail, from tail to head, onto 0..1; it drives the U
        // coordinate and a fade-in at the tail. The 0.01 floor on the span avoids division by zero
        // for a trail that has barely started.
        double trailStart = Math.max(
                0.0,
                runner.headDistance() - runner.trailLength()
        );
        double trailSpan = Math.max(0.01, runner.headDistance() - trailStart);
        int last = runner.pointCount() - 1;
        for (int index = start; index < last; index++) {
            int previous = Math.max(0, index - 1);
            int future = Math.min(last, index + 1);
            double fromTangentX = runner.x(future) - runner.x(previous);
            double fromTangentY = runner.y(future) - runner.y(previous);
            double fromTangentZ = runner.z(future) - runner.z(previous);
            double fromViewX = camera.f_82479_ - runner.x(index);
            double fromViewY = camera.f_82480_ - runner.y(index);
            double fromViewZ = camera.f_82481_ - runner.z(index);
            double fromSideX = fromTangentY * fromViewZ
                    - fromTangentZ * fromViewY;
            double fromSideY = fromTangentZ * fromViewX
                    - fromTangentX * fromViewZ;
            double fromSideZ = fromTangentX * fromViewY
                    - fromTangentY * fromViewX;
            double fromSideLength = Math.sqrt(
                    fromSideX * fromSideX
                            + fromSideY * fromSideY
                            + fromSideZ * fromSideZ
            );
            if (fromSideLength < 1.0E-8) {
                fromSideX = 1.0;
                fromSideY = 0.0;
                fromSideZ = 0.0;
                fromSideLength = 1.0;
            }
            int toIndex = index + 1;
            int toPrevious = Math.max(0, toIndex - 1);
            int toNext = Math.min(last, toIndex + 1);
            double toTangentX = runner.x(toNext) - runner.x(toPrevious);
            double toTangentY = runner.y(toNext) - runner.y(toPrevious);
            double toTangentZ = runner.z(toNext) - runner.z(toPrevious);
            double toViewX = camera.f_82479_ - runner.x(toIndex);
            double toViewY = camera.f_82480_ - runner.y(toIndex);
            double toViewZ = camera.f_82481_ - runner.z(toIndex);
            double toSideX = toTangentY * toViewZ
                    - toTangentZ * toViewY;
            double toSideY = toTangentZ * toViewX
                    - toTangentX * toViewZ;
            double toSideZ = toTangentX * toViewY
                    - toTangentY * toViewX;
            double toSideLength = Math.sqrt(
                    toSideX * toSideX
                            + toSideY * toSideY
                            + toSideZ * toSideZ
            );
            if (toSideLength < 1.0E-8) {
                toSideX = 1.0;
                toSideY = 0.0;
                toSideZ = 0.0;
                toSideLength = 1.0;
            }
            double fromProgress = BlackFlashMath.clamp(
                    (runner.distance(index) - trailStart) / trailSpan,
                    0.0,
                    1.0
            );
            double toProgress = BlackFlashMath.clamp(
                    (runner.distance(toIndex) - trailStart) / trailSpan,
                    0.0,
                    1.0
            );
            // Progress toward targetDistance narrows the band to 18% of its width at the target,
            // scaled further by the runner's per-point widthScale. Example: halfway along the path
            // the taper is 1 - 0.5 × 0.82 = 0.59.
            double fromPathProgress = BlackFlashMath.clamp(
                    runner.distance(index) / runner.targetDistance(),
                    0.0,
                    1.0
            );
            double toPathProgress = BlackFlashMath.clamp(
                    runner.distance(toIndex) / runner.targetDistance(),
                    0.0,
                    1.0
            );
            double fromTaper = 1.0 - fromPathProgress * 0.82;
            double toTaper = 1.0 - toPathProgress * 0.82;
            fromTaper *= runner.widthScale(index);
            toTaper *= runner.widthScale(toIndex);
            // Surface-crack segments lie flat on the block face instead of facing the camera: the
            // side becomes the cross product of the averaged surface normal and the tangent. If
            // the averaged normal vanishes, the camera-facing side is kept and crack styling is
            // dropped. If the tangent lies along the normal, the segment is drawn as a plain one
            // with a +X side.
            boolean surfaceCrack = runner.surfaceSegment(index);
            if (surfaceCrack) {
                double normalX = runner.surfaceNormalX(index)
                        + runner.surfaceNormalX(toIndex);
                double normalY = runner.surfaceNormalY(index)
                        + runner.surfaceNormalY(toIndex);
                double normalZ = runner.surfaceNormalZ(index)
                        + runner.surfaceNormalZ(toIndex);
                double normalLength = Math.sqrt(
                        normalX * normalX
                                + normalY * normalY
                                + normalZ * normalZ
                );
                if (normalLength > 1.0E-8) {
                    normalX /= normalLength;
                    normalY /= normalLength;
                    normalZ /= normalLength;
                    fromSideX = normalY * fromTangentZ
                            - normalZ * fromTangentY;
                    fromSideY = normalZ * fromTangentX
                            - normalX * fromTangentZ;
                    fromSideZ = normalX * fromTangentY
                            - normalY * fromTangentX;
                    toSideX = normalY * toTangentZ
                            - normalZ * toTangentY;
                    toSideY = normalZ * toTangentX
                            - normalX * toTangentZ;
                    toSideZ = normalX * toTangentY
                            - normalY * toTangentX;
                    fromSideLength = Math.sqrt(
                            fromSideX * fromSideX
                                    + fromSideY * fromSideY
                                    + fromSideZ * fromSideZ
                    );
                    toSideLength = Math.sqrt(
                            toSideX * toSideX
                                    + toSideY * toSideY
                                    + toSideZ * toSideZ
                    );
                    if (fromSideLength < 1.0E-8
                            || toSideLength < 1.0E-8) {
                        surfaceCrack = false;
                        fromSideX = 1.0;
                        fromSideY = 0.0;
                        fromSideZ = 0.0;
                        toSideX = 1.0;
                        toSideY = 0.0;
                        toSideZ = 0.0;
                        fromSideLength = 1.0;
                        toSideLength = 1.0;
                    }
                } else {
                    surfaceCrack = false;
                }
            }
            double fromWidth = width * fromTaper;
            double toWidth = width * toTaper;
            int framebufferHeight = Minecraft.m_91087_()
                    .m_91268_()
                    .m_85442_();
            double fromDistance = Math.sqrt(
                    fromViewX * fromViewX
                            + fromViewY * fromViewY
                            + fromViewZ * fromViewZ
            );
            double toDistance = Math.sqrt(
                    toViewX * toViewX
                            + toViewY * toViewY
                            + toViewZ * toViewZ
            );
            // Floors widths with BlackFlashMath.minimumWorldWidth, using each end's camera
            // distance, the framebuffer height and 4.0. The core band is floored at that value and
            // the glow band at 3.15 times it; the inner band is not floored.
            double fromMinimum = BlackFlashMath.minimumWorldWidth(
                    fromDistance,
                    framebufferHeight,
                    4.0
            );
            double toMinimum = BlackFlashMath.minimumWorldWidth(
                    toDistance,
                    framebufferHeight,
                    4.0
            );
            if (color == CORE_COLOR) {
                fromWidth = Math.max(fromWidth, fromMinimum);
                toWidth = Math.max(toWidth, toMinimum);
            } else if (color == GLOW_COLOR) {
                fromWidth = Math.max(fromWidth, fromMinimum * 3.15);
                toWidth = Math.max(toWidth, toMinimum * 3.15);
            }
            // Scales the side vectors to half the final width, because vertices are placed at the
            // point plus and minus the side.
            double fromScale = fromWidth * 0.5 / fromSideLength;
            double toScale = toWidth * 0.5 / toSideLength;
            fromSideX *= fromScale;
            fromSideY *= fromScale;
            fromSideZ *= fromScale;
            toSideX *= toScale;
            toSideY *= toScale;
            toSideZ *= toScale;
            // Crack segments replace the core and inner colors with their own values; the glow
            // color is unchanged.
            int segmentColor = surfaceCrack && color == CORE_COLOR
                    ? 0x65001F
                    : surfaceCrack && color == INNER_COLOR
                    ? 0xE22552
                    : color;
            red = (segmentColor >> 16) & 255;
            green = (segmentColor >> 8) & 255;
            blue = segmentColor & 255;
            // Alpha ramps in over the tail and reaches full once trail progress hits 1/2.7, about
            // 0.37. Example: progress 0.2 gives 54% of alpha.
            float fromAlpha = (float) (alpha
                    * Math.min(1.0, fromProgress * 2.7));
            float toAlpha = (float) (alpha
                    * Math.min(1.0, toProgress * 2.7));
            float fromU = (float) fromProgress;
            float toU = (float) toProgress;
            // Vertices go in quad order: from plus side, from minus side, to minus side, to plus
            // side. V is 0 on the plus edge and 1 on the minus edge, and positions are made
            // camera-relative before the pose matrix is applied.
            worldVertex(
                    buffer,
                    matrix,
                    runner.x(index) - camera.f_82479_ + fromSideX,
                    runner.y(index) - camera.f_82480_ + fromSideY,
                    runner.z(index) - camera.f_82481_ + fromSideZ,
                    red,
                    green,
                    blue,
                    fromAlpha,
                    fromU,
                    0.0f
            );
            worldVertex(
                    buffer,
                    matrix,
                    runner.x(index) - camera.f_82479_ - fromSideX,
                    runner.y(index) - camera.f_82480_ - fromSideY,
                    runner.z(index) - camera.f_82481_ - fromSideZ,
                    red,
                    green,
                    blue,
                    fromAlpha,
                    fromU,
                    1.0f
            );
            worldVertex(
                    buffer,
                    matrix,
                    runner.x(toIndex) - camera.f_82479_ - toSideX,
                    runner.y(toIndex) - camera.f_82480_ - toSideY,
                    runner.z(toIndex) - camera.f_82481_ - toSideZ,
                    red,
                    green,
                    blue,
                    toAlpha,
                    toU,
                    1.0f
            );
            worldVertex(
                    buffer,
                    matrix,
                    runner.x(toIndex) - camera.f_82479_ + toSideX,
                    runner.y(toIndex) - camera.f_82480_ + toSideY,
                    runner.z(toIndex) - camera.f_82481_ + toSideZ,
                    red,
                    green,
                    blue,
                    toAlpha,
                    toU,
                    0.0f
            );
        }
    }

    /**
     * A star of 12 rays at a runner's last point after it ends. Progress runs over 8 ticks from
     * endAge. Alpha falls with the square of the remaining fraction, and the radius follows a sine
     * that peaks when progress reaches 0.38. For generation 0, progress 0 gives a radius of 0.24 +
     * sin(0.12π) × 1.45, about 0.77, which rises to 1.69 at the peak. Each ray keeps its total
     * length at rayLength because the horizontal part is divided by the square root of one plus
     * the vertical slope squared.
     */
    private static void renderEndpointBurst(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            BlackFlashTravel.Runner runner,
            int age,
            double alpha,
            QuadBudget budget,
            int runnerIndex
    ) {
        int last = runner.pointCount() - 1;
        double progress = BlackFlashMath.clamp(
                (age - runner.endAge()) / 8.0,
                0.0,
                1.0
        );
        double burstAlpha = alpha * (1.0 - progress) * (1.0 - progress);
        double radius = 0.24 + Math.sin(Math.PI * Math.min(1.0, progress + 0.12))
                * (runner.generation() == 0 ? 1.45 : 0.92);
        for (int ray = 0; ray < 12; ray++) {
            long salt = impact.seed
                    ^ (((long) runnerIndex) * -7046029254386353131L)
                    ^ (ray * -7723592293110705685L);
            double angle = Math.PI * 2.0 * ray / 12.0
                    + (randomUnit(salt) - 0.5) * 0.34;
            double vertical = (randomUnit(salt + 13L) - 0.5) * 1.35;
            double rayLength = radius * (0.62 + randomUnit(salt + 19L) * 0.56);
            double horizontal = rayLength / Math.sqrt(1.0 + vertical * vertical);
            emitWorldSegmentLayers(
                    glowBuffer,
                    coreBuffer,
                    matrix,
                    camera,
                    runner.x(last),
                    runner.y(last),
                    runner.z(last),
                    runner.x(last) + Math.cos(angle) * horizontal,
                    runner.y(last) + vertical * horizontal,
                    runner.z(last) + Math.sin(angle) * horizontal,
                    burstAlpha,
                    0.240,
                    0.105,
                    budget
            );
        }
    }

    /**
     * Streaks along the target's recorded trail, one segment between each pair of samples, for
     * visual ages up to 40. Newer segments are brighter: with four points, the factors are 0.25,
     * 0.5 and 0.75. Everything also fades linearly, down to about 5% at age 40.
     */
    private static void renderTargetAfterimages(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget
    ) {
        if (impact.targetTrailCount < 2 || age > 40.0) {
            return;
        }
        double ageFade = BlackFlashMath.clamp(1.0 - age / 42.0, 0.0, 1.0);
        for (int index = 0; index < impact.targetTrailCount - 1; index++) {
            double trailFade = (index + 1.0) / impact.targetTrailCount;
            emitWorldSegmentLayers(
                    glowBuffer,
                    coreBuffer,
                    matrix,
                    camera,
                    impact.targetTrailX[index],
                    impact.targetTrailY[index],
                    impact.targetTrailZ[index],
                    impact.targetTrailX[index + 1],
                    impact.targetTrailY[index + 1],
                    impact.targetTrailZ[index + 1],
                    alpha * ageFade * trailFade * 0.72,
                    0.95,
                    0.52,
                    budget
            );
        }
    }

    /**
     * Draws one straight segment as a glow quad and a core quad, reserving both together so a
     * segment never shows only one layer. Glow uses 72% of alpha; core uses 125%, capped at 1.
     */
    private static void emitWorldSegmentLayers(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ,
            double alpha,
            double glowWidth,
            double coreWidth,
            QuadBudget budget
    ) {
        if (alpha <= 0.0 || !budget.reserve(2)) {
            return;
        }
        emitWorldSegment(
                glowBuffer,
                matrix,
                camera,
                fromX,
                fromY,
                fromZ,
                toX,
                toY,
                toZ,
                glowWidth,
                GLOW_COLOR,
                (float) (alpha * 0.72)
        );
        emitWorldSegment(
                coreBuffer,
                matrix,
                camera,
                fromX,
                fromY,
                fromZ,
                toX,
                toY,
                toZ,
                coreWidth,
                CORE_COLOR,
                (float) Math.min(1.0, alpha * 1.25)
        );
    }

    /**
     * Same as emitWorldSegmentLayers, but with glow and core colors chosen by the caller.
     */
    private static void emitColoredWorldSegmentLayers(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ,
            double alpha,
            double glowWidth,
            double coreWidth,
            int glowColor,
            int coreColor,
            QuadBudget budget
    ) {
        if (alpha <= 0.0 || !budget.reserve(2)) {
            return;
        }
        emitWorldSegment(
                glowBuffer,
                matrix,
                camera,
                fromX,
                fromY,
                fromZ,
                toX,
                toY,
                toZ,
                glowWidth,
                glowColor,
                (float) (alpha * 0.72)
        );
        emitWorldSegment(
                coreBuffer,
                matrix,
                camera,
                fromX,
                fromY,
                fromZ,
                toX,
                toY,
                toZ,
                coreWidth,
                coreColor,
                (float) Math.min(1.0, alpha * 1.25)
        );
    }

    /**
     * One camera-facing quad between two points. The side direction is the cross product of the
     * segment with the vector from its midpoint to the camera, so both ends share one side. If the
     * camera lies on the segment's line, the side falls back to +X. U runs from 0 to 1 along the
     * segment.
     */
    private static void emitWorldSegment(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ,
            double width,
            int color,
            float alpha
    ) {
        double tangentX = toX - fromX;
        double tangentY = toY - fromY;
        double tangentZ = toZ - fromZ;
        double middleX = (fromX + toX) * 0.5;
        double middleY = (fromY + toY) * 0.5;
        double middleZ = (fromZ + toZ) * 0.5;
        double viewX = camera.f_82479_ - middleX;
        double viewY = camera.f_82480_ - middleY;
        double viewZ = camera.f_82481_ - middleZ;
        double sideX = tangentY * viewZ - tangentZ * viewY;
        double sideY = tangentZ * viewX - tangentX * viewZ;
        double sideZ = tangentX * viewY - tangentY * viewX;
        double sideLength = Math.sqrt(
                sideX * sideX + sideY * sideY + sideZ * sideZ
        );
        if (sideLength < 1.0E-8) {
            sideX = 1.0;
            sideY = 0.0;
            sideZ = 0.0;
            sideLength = 1.0;
        }
        double scale = width * 0.5 / sideLength;
        sideX *= scale;
        sideY *= scale;
        sideZ *= scale;
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        worldVertex(
                buffer,
                matrix,
                fromX - camera.f_82479_ + sideX,
                fromY - camera.f_82480_ + sideY,
                fromZ - camera.f_82481_ + sideZ,
                red,
                green,
                blue,
                alpha,
                0.0f,
                0.0f
        );
        worldVertex(
                buffer,
                matrix,
                fromX - camera.f_82479_ - sideX,
                fromY - camera.f_82480_ - sideY,
                fromZ - camera.f_82481_ - sideZ,
                red,
                green,
                blue,
                alpha,
                0.0f,
                1.0f
        );
        worldVertex(
                buffer,
                matrix,
                toX - camera.f_82479_ - sideX,
                toY - camera.f_82480_ - sideY,
                toZ - camera.f_82481_ - sideZ,
                red,
                green,
                blue,
                alpha,
                1.0f,
                1.0f
        );
        worldVertex(
                buffer,
                matrix,
                toX - camera.f_82479_ + sideX,
                toY - camera.f_82480_ + sideY,
                toZ - camera.f_82481_ + sideZ,
                red,
                green,
                blue,
                alpha,
                1.0f,
                0.0f
        );
    }

    /**
     * Wind-up aura at the attacker's hand for negative ages. It needs a living attacker and is
     * skipped when that attacker is f_91074_ and the f_91066_.m_92176_().m_90612_() check holds;
     * onRenderGui draws a screen-space version in that case. Progress climbs from 0 at age -6 to 1
     * at impact, so at age -3 alpha is intensity × 0.625 × visualStrength. Three flickering
     * flames, four lines converging on the hand and, for YUTA, two streamers are drawn.
     */
    private static void renderAnticipation(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Impact impact,
            double age,
            double intensity,
            QuadBudget budget,
            float partialTick
    ) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        Entity attacker = minecraft.f_91073_.m_6815_(impact.attackerId);
        if (!(attacker instanceof LivingEntity living)) {
            return;
        }
        if (attacker == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        Vec3 anchor = handAnchor(living, partialTick);
        double progress = BlackFlashMath.clamp(1.0 + age / 6.0, 0.0, 1.0);
        double alpha = intensity * (0.35 + progress * 0.55) * impact.visualStrength();
        int aura = auraColor();
        // Using the game tick as the flicker input makes createBolt reshape the flames once per
        // tick rather than on every frame.
        int flicker = (int) Math.floor(minecraft.f_91073_.m_46467_());
        for (int flame = 0; flame < 3; flame++) {
            // XORing a fixed constant into the seed keeps these flames from matching other bolts
            // built from the same impact seed.
            List<Vec3> path = worldPath(
                    anchor,
                    BlackFlashMath.createBolt(
                            impact.seed ^ 0xC6BC279692B5CC83L,
                            flame + 2,
                            flicker,
                            0.35 + progress * (0.35 + flame * 0.045),
                            new BlackFlashMath.Point(0.0, 1.0, 0.0)
                    )
            );
            emitColoredLayeredPath(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    path,
                    alpha,
                    0.320 + progress * 0.180,
                    0.140,
                    0.026,
                    aura,
                    0x070003,
                    aura,
                    budget
            );
        }
        // Four evenly spaced lines, each running from 1.8 blocks out at a random height to 0.38
        // blocks from the hand, drawn at 34% of the flame alpha.
        for (int line = 0; line < 4; line++) {
            double angle = Math.PI * 2.0 * line / 4.0;
            Vec3 outer = anchor.m_82520_(
                    Math.cos(angle) * 1.80,
                    (randomUnit(impact.seed + line * 19L) - 0.5) * 1.30,
                    Math.sin(angle) * 1.80
            );
            Vec3 inner = anchor.m_82520_(
                    Math.cos(angle) * 0.38,
                    0.0,
                    Math.sin(angle) * 0.38
            );
            emitColoredLayeredPath(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    List.of(outer, inner),
                    alpha * 0.34,
                    0.140,
                    0.058,
                    0.012,
                    aura,
                    0x070003,
                    aura,
                    budget
            );
        }
        if (impact.style == BlackFlashStyle.YUTA) {
            renderYutaStreamers(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    impact,
                    anchor,
                    progress,
                    alpha,
                    budget
            );
        }
    }

    /**
     * Two wavy ribbons laid along the strike direction through the hand anchor. They are offset
     * sideways along the horizontal perpendicular (-z, 0, x) and slightly in height. Each has six
     * points spanning from 58% behind to 42% ahead of a length that grows from 1.5 to 3.3 with
     * progress; at progress 1 that is -1.914 to 1.386 blocks.
     */
    private static void renderYutaStreamers(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            Vec3 anchor,
            double progress,
            double alpha,
            QuadBudget budget
    ) {
        Vec3 direction = impact.direction;
        Vec3 horizontal = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        // A vertical strike has no horizontal perpendicular, so +X is used instead.
        if (horizontal.m_82556_() < 1.0E-6) {
            horizontal = new Vec3(1.0, 0.0, 0.0);
        } else {
            horizontal = horizontal.m_82541_();
        }
        for (int ribbon = 0; ribbon < 2; ribbon++) {
            List<Vec3> path = new ArrayList<>(6);
            for (int index = 0; index < 6; index++) {
                double along = (index / 5.0 - 0.58) * (1.5 + progress * 1.8);
                double wave = Math.sin(
                        index * 1.9 + ribbon * 2.1 + progress * 4.0
                ) * (0.11 + ribbon * 0.025);
                path.add(
                        anchor.m_82549_(direction.m_82490_(along))
                                .m_82549_(
                                        horizontal.m_82490_(
                                                (ribbon - 0.5) * 0.16 + wave
                                        )
                                )
                                .m_82520_(
                                        0.0,
                                        (ribbon - 0.5) * 0.11 + wave * 0.45,
                                        0.0
                                )
                );
            }
            emitColoredLayeredPath(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    path,
                    alpha * (0.30 + progress * 0.26),
                    0.380,
                    0.220,
                    0.075,
                    0xD41455,
                    0x070003,
                    0xB30D4D,
                    budget
            );
        }
    }

    /**
     * For the first five visual ticks, draws a jittered six-segment bolt from the hand to the
     * impact point, plus three short vines curling forward from the hand. The curl offset is
     * perpendicular to the strike in the horizontal plane and scaled by sin(π × progress). It
     * therefore vanishes at both ends, so the bolt still lands on the impact point within ±0.03 of
     * jitter. The jitter salts include floor(age), which reshapes the bolt every tick.
     */
    private static void renderArmToTarget(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget,
            float partialTick
    ) {
        if (minecraft.f_91073_ == null || age > 5.0) {
            return;
        }
        Entity attacker = minecraft.f_91073_.m_6815_(impact.attackerId);
        if (!(attacker instanceof LivingEntity living)) {
            return;
        }
        Vec3 from = handAnchor(living, partialTick);
        Vec3 delta = impact.position.m_82546_(from);
        double previousX = from.f_82479_;
        double previousY = from.f_82480_;
        double previousZ = from.f_82481_;
        for (int segment = 1; segment <= 6; segment++) {
            double progress = segment / 6.0;
            long salt = impact.seed ^ ((long) segment << 20)
                    ^ (long) Math.floor(age);
            double curl = Math.sin(
                    progress * Math.PI * 2.6
                            + randomUnit(impact.seed + 5L) * Math.PI
            ) * 0.13 * Math.sin(Math.PI * progress);
            double nextX = from.f_82479_
                    + delta.f_82479_ * progress
                    + (randomUnit(salt) - 0.5) * 0.060
                    - impact.direction.f_82481_ * curl;
            double nextY = from.f_82480_
                    + delta.f_82480_ * progress
                    + (randomUnit(salt + 7L) - 0.5) * 0.060
                    + curl * 0.55;
            double nextZ = from.f_82481_
                    + delta.f_82481_ * progress
                    + (randomUnit(salt + 13L) - 0.5) * 0.060
                    + impact.direction.f_82479_ * curl;
            emitWorldSegmentLayers(
                    glowBuffer,
                    coreBuffer,
                    matrix,
                    camera,
                    previousX,
                    previousY,
                    previousZ,
                    nextX,
                    nextY,
                    nextZ,
                    alpha,
                    0.31,
                    0.105,
                    budget
            );
            previousX = nextX;
            previousY = nextY;
            previousZ = nextZ;
        }
        // Each vine spirals around a line reaching 0.72 blocks along the strike, and its radius
        // swells to 0.18 in the middle. The three vines tilt down, level and up by (vine - 1) ×
        // 0.24 per unit of progress.
        for (int vine = 0; vine < 3; vine++) {
            previousX = from.f_82479_;
            previousY = from.f_82480_;
            previousZ = from.f_82481_;
            double baseAngle = vine * Math.PI * 2.0 / 3.0
                    + randomUnit(impact.seed + vine * 41L) * 0.45;
            for (int segment = 1; segment <= 4; segment++) {
                double progress = segment / 4.0;
                double radius = Math.sin(Math.PI * progress) * 0.18;
                double nextX = from.f_82479_
                        + impact.direction.f_82479_ * progress * 0.72
                        + Math.cos(baseAngle + progress * 4.8) * radius;
                double nextY = from.f_82480_
                        + (vine - 1) * progress * 0.24
                        + Math.sin(baseAngle + progress * 4.8) * radius;
                double nextZ = from.f_82481_
                        + impact.direction.f_82481_ * progress * 0.72
                        + Math.sin(baseAngle + progress * 3.7) * radius;
                emitWorldSegmentLayers(
                        glowBuffer,
                        coreBuffer,
                        matrix,
                        camera,
                        previousX,
                        previousY,
                        previousZ,
                        nextX,
                        nextY,
                        nextZ,
                        alpha * 0.74,
                        0.160,
                        0.052,
                        budget
                );
                previousX = nextX;
                previousY = nextY;
                previousZ = nextZ;
            }
        }
    }

    /**
     * Six spiral vines wrap the target during the first TARGET_VINE_TICKS visual ticks. Without a
     * known target they wrap the impact point instead, using a default cylinder 1.8 high and 0.36
     * wide that starts 0.75 below it. Even vines climb from 8% to 92% of the height and odd ones
     * descend. Segments appear as growth rises: at age 4 growth is 0.25, so ceil(1.75) = 2 of the
     * 7 segments show. Opacity fades linearly to 1/21 at age 20.
     */
    private static void renderTargetVines(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget
    ) {
        if (minecraft.f_91073_ == null
                || age < 0.0
                || age > TARGET_VINE_TICKS) {
            return;
        }
        Entity target = impact.targetId < 0
                ? null
                : minecraft.f_91073_.m_6815_(impact.targetId);
        double centerX = target == null
                ? impact.position.f_82479_
                : target.m_20185_();
        double baseY = target == null
                ? impact.position.f_82480_ - 0.75
                : target.m_20186_();
        double centerZ = target == null
                ? impact.position.f_82481_
                : target.m_20189_();
        // Real targets use their m_20206_ and m_20205_ values, floored at 0.5 and 0.24 so tiny
        // hitboxes still get visible vines.
        double height = target == null ? 1.80 : Math.max(0.50, target.m_20206_());
        double radius = target == null
                ? 0.36
                : Math.max(0.24, target.m_20205_() * 0.52);
        double growth = BlackFlashMath.clamp((age + 1.0) / TARGET_VINE_TICKS, 0.0, 1.0);
        int visibleSegments = Math.max(
                1,
                (int) Math.ceil(growth * TARGET_VINE_SEGMENTS)
        );
        double fade = 1.0 - age / (TARGET_VINE_TICKS + 1.0);
        for (int vine = 0; vine < MAX_TARGET_VINES; vine++) {
            boolean upward = (vine & 1) == 0;
            double phase = vine * Math.PI * 2.0 / MAX_TARGET_VINES
                    + randomUnit(impact.seed + vine * 61L) * 0.55;
            double previousYProgress = upward ? 0.08 : 0.92;
            double previousAngle = phase;
            double previousX = centerX + Math.cos(previousAngle) * radius;
            double previousY = baseY + previousYProgress * height;
            double previousZ = centerZ + Math.sin(previousAngle) * radius;
            for (int segment = 1; segment <= visibleSegments; segment++) {
                double progress = segment / (double) TARGET_VINE_SEGMENTS;
                double yProgress = upward
                        ? 0.08 + progress * 0.84
                        : 0.92 - progress * 0.84;
                double winding = progress * Math.PI * (1.55 + (vine % 3) * 0.24);
                double angle = phase + winding
                        + Math.sin(progress * Math.PI * 3.0 + phase) * 0.24;
                double nodeRadius = radius
                        * (0.88 + 0.10 * Math.sin(winding * 1.7));
                double nextX = centerX + Math.cos(angle) * nodeRadius;
                double nextY = baseY + yProgress * height
                        + Math.sin(progress * Math.PI * 4.0 + phase)
                        * height * 0.025;
                double nextZ = centerZ + Math.sin(angle) * nodeRadius;
                emitWorldSegmentLayers(
                        glowBuffer,
                        coreBuffer,
                        matrix,
                        camera,
                        previousX,
                        previousY,
                        previousZ,
                        nextX,
                        nextY,
                        nextZ,
                        alpha * fade * 0.92,
                        0.140,
                        0.046,
                        budget
                );
                previousX = nextX;
                previousY = nextY;
                previousZ = nextZ;
            }
        }
    }

    /**
     * A burst of 18 rays and three orbiting arcs around the target center for visual ages 0 to 8.
     * Reveal scales the lengths from 0.25 at age 0 to full at age 3. Fade keeps full opacity until
     * age 4 and reaches zero at 8, so at age 6 reveal is 1 and fade is 0.5.
     */
    private static void renderRadialRaysAndArcs(
            BufferBuilder glowBuffer,
            BufferBuilder coreBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget
    ) {
        if (minecraft.f_91073_ == null
                || age < 0.0
                || age > 8.0) {
            return;
        }
        Entity target = impact.targetId < 0
                ? null
                : minecraft.f_91073_.m_6815_(impact.targetId);
        double centerX = target == null
                ? impact.position.f_82479_
                : target.m_20185_();
        double centerY = target == null
                ? impact.position.f_82480_
                : target.m_20186_() + target.m_20206_() * 0.52;
        double centerZ = target == null
                ? impact.position.f_82481_
                : target.m_20189_();
        double reveal = BlackFlashMath.clamp((age + 1.0) / 4.0, 0.0, 1.0);
        double fade = BlackFlashMath.clamp(
                (8.0 - age) / 4.0,
                0.0,
                1.0
        );
        for (int ray = 0; ray < MAX_RADIAL_RAYS; ray++) {
            // Ray heights are spaced evenly from near +1 to near -1, and the horizontal part is
            // sqrt(1 - y²), so each direction is a unit vector. Advancing the angle by a fixed
            // step per ray spreads the rays around the sphere. Before reveal scaling, lengths
            // range from 3.8 to 7.2 blocks.
            double directionY = 1.0 - 2.0 * (ray + 0.5) / MAX_RADIAL_RAYS;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - directionY * directionY));
            double angle = ray * 2.399963229728653
                    + (randomUnit(impact.seed + ray * 47L) - 0.5) * 0.22;
            double length = (3.80 + randomUnit(impact.seed + ray * 53L) * 3.40) * reveal;
            emitColoredWorldSegmentLayers(
                    glowBuffer,
                    coreBuffer,
                    matrix,
                    camera,
                    centerX,
                    centerY,
                    centerZ,
                    centerX + Math.cos(angle) * horizontal * length,
                    centerY + directionY * length,
                    centerZ + Math.sin(angle) * horizontal * length,
                    alpha * fade * 0.72,
                    0.095,
                    0.026,
                    GLOW_COLOR,
                    0xD71946,
                    budget
            );
        }
        // Each arc lies in a different plane: arc 0 is horizontal just above the center, arc 1
        // keeps Z fixed and arc 2 keeps X fixed. The start angle and a sweep between 0.82π and
        // 1.24π come from the seed, and the radius is 0.82 plus 0.24 per arc.
        for (int arc = 0; arc < MAX_TARGET_ARCS; arc++) {
            double start = randomUnit(impact.seed + arc * 97L) * Math.PI * 2.0;
            double sweep = Math.PI
                    * (0.82 + randomUnit(impact.seed + arc * 101L) * 0.42);
            double arcRadius = (0.82 + arc * 0.24) * reveal;
            double previousX = arc == 2 ? centerX : centerX + Math.cos(start) * arcRadius;
            double previousY = arc == 0 ? centerY + 0.08 : centerY + Math.sin(start) * arcRadius;
            double previousZ = arc == 1 ? centerZ : centerZ + (arc == 2 ? Math.cos(start) : Math.sin(start)) * arcRadius;
            for (int segment = 1; segment <= TARGET_ARC_SEGMENTS; segment++) {
                double angle = start + sweep * segment / TARGET_ARC_SEGMENTS;
                double nextX = arc == 2 ? centerX : centerX + Math.cos(angle) * arcRadius;
                double nextY = arc == 0 ? centerY + 0.08 : centerY + Math.sin(angle) * arcRadius;
                double nextZ = arc == 1 ? centerZ : centerZ + (arc == 2 ? Math.cos(angle) : Math.sin(angle)) * arcRadius;
                emitColoredWorldSegmentLayers(
                        glowBuffer,
                        coreBuffer,
                        matrix,
                        camera,
                        previousX,
                        previousY,
                        previousZ,
                        nextX,
                        nextY,
                        nextZ,
                        alpha * fade * 0.82,
                        0.130,
                        0.038,
                        GLOW_COLOR,
                        0xE22552,
                        budget
                );
                previousX = nextX;
                previousY = nextY;
                previousZ = nextZ;
            }
        }
    }

    /**
     * Aura around an attacker whose chain zone is active: six flickering flames rising from a ring
     * of radius 0.36 around the lower body. It calls beginImpact, so a zone gets its own
     * per-impact quota. Opacity slides from 0.19 to 0.11 of intensity as the zone's remaining time
     * runs out, multiplied by chainScale. Here intensity is the configured lightning strength
     * without distance attenuation.
     */
    private static void renderZone(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Zone zone,
            long now,
            float partialTick,
            double intensity,
            QuadBudget budget
    ) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(zone.attackerId);
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        budget.beginImpact();
        Vec3 center = living.m_20182_().m_82520_(
                0.0,
                living.m_20206_() * 0.50,
                0.0
        );
        double remaining = BlackFlashMath.clamp(
                (zone.endTick - now) / (double) BlackFlashTiming.ZONE_TICKS,
                0.0,
                1.0
        );
        double alpha = intensity * (0.11 + 0.08 * remaining)
                * BlackFlashTiming.chainScale(zone.chainLevel);
        int aura = auraColor();
        // flicker changes every game tick and reshapes the flames, while zone.seed keeps each
        // zone's shapes distinct.
        int flicker = (int) now;
        for (int flame = 0; flame < 6; flame++) {
            Vec3 anchor = center.m_82520_(
                    Math.cos(flame * Math.PI / 3.0) * 0.36,
                    -living.m_20206_() * 0.35,
                    Math.sin(flame * Math.PI / 3.0) * 0.36
            );
            List<Vec3> path = worldPath(
                    anchor,
                    BlackFlashMath.createBolt(
                            zone.seed,
                            flame + 2,
                            flicker,
                            living.m_20206_() * 0.75,
                            new BlackFlashMath.Point(0.0, 1.0, 0.0)
                    )
            );
            emitColoredLayeredPath(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    path,
                    alpha,
                    0.340,
                    0.140,
                    0.025,
                    aura,
                    0x070003,
                    aura,
                    budget
            );
        }
    }

    /**
     * An expanding ring just below the impact. Its radius eases out from 0.45 to 8.45 blocks over
     * 11 visual ticks; at age 5.5 it is 0.45 + 8 × 0.75 = 6.45. With 28 segments, the first and
     * last of the 29 points coincide and close the loop.
     */
    private static void renderGroundRing(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget
    ) {
        int segments = 28;
        double progress = BlackFlashMath.clamp(age / 11.0, 0.0, 1.0);
        double radius = 0.45 + 8.0 * (1.0 - Math.pow(1.0 - progress, 2.0));
        List<Vec3> ring = new ArrayList<>(segments + 1);
        for (int index = 0; index <= segments; index++) {
            double angle = Math.PI * 2.0 * index / segments;
            ring.add(impact.position.m_82520_(
                    Math.cos(angle) * radius,
                    -0.48,
                    Math.sin(angle) * radius
            ));
        }
        emitImpactPath(glowBuffer, opaqueBuffer, matrix, camera, ring, alpha * 0.55, 0.24, 0.085, 0.018, budget, impact);
    }

    /**
     * Eight rays pulled toward the impact, each running from 1.4 to 2.8 blocks out at a random
     * height to 0.28 blocks from the center. They fade linearly to nothing at visual age 3.
     */
    private static void renderSuction(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Impact impact,
            double age,
            double alpha,
            QuadBudget budget
    ) {
        for (int ray = 0; ray < 8; ray++) {
            double angle = Math.PI * 2.0 * ray / 8.0
                    + randomUnit(impact.seed + ray) * 0.25;
            double outer = 1.4
                    + randomUnit(impact.seed + ray * 43L) * 1.4;
            Vec3 from = impact.position.m_82520_(
                    Math.cos(angle) * outer,
                    -0.15 + randomUnit(impact.seed + ray * 47L) * 0.7,
                    Math.sin(angle) * outer
            );
            Vec3 to = impact.position.m_82520_(
                    Math.cos(angle) * 0.28,
                    0.0,
                    Math.sin(angle) * 0.28
            );
            emitImpactPath(glowBuffer, opaqueBuffer, matrix, camera, List.of(from, to), alpha * (1.0 - age / 3.0),
                    0.18, 0.065, 0.014, budget, impact);
        }
    }

    /**
     * World-space sparks at the attacker's arm from raw age 2 to AFTERGLOW_LIFETIME. They are
     * skipped for f_91074_ under the same f_91066_ check as renderAnticipation; that case gets the
     * screen-space afterglow instead. The anchor sits at 55% height, 0.43 blocks to the m_5737_
     * side and 0.12 blocks forward. The spark bolts point along the flattened m_20252_ direction
     * and reshape every tick. Opacity fades linearly to zero and is capped at 0.65.
     */
    private static void renderThirdPersonAfterglow(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            Minecraft minecraft,
            Impact impact,
            double age,
            double intensity,
            QuadBudget budget,
            float partialTick
    ) {
        if (age < 2.0 || age > AFTERGLOW_LIFETIME || minecraft.f_91073_ == null) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(impact.attackerId);
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        if (living == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The position comes from m_20185_, m_20186_ and m_20189_ without partialTick; only the
        // facing direction uses partialTick.
        Vec3 interpolated = new Vec3(
                living.m_20185_(),
                living.m_20186_(),
                living.m_20189_()
        );
        Vec3 forward = living.m_20252_(partialTick);
        Vec3 flatForward = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        if (flatForward.m_82556_() < 1.0E-6) {
            flatForward = new Vec3(0.0, 0.0, 1.0);
        } else {
            flatForward = flatForward.m_82541_();
        }
        Vec3 right = new Vec3(-flatForward.f_82481_, 0.0, flatForward.f_82479_);
        double side = living.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        Vec3 anchor = interpolated
                .m_82520_(0.0, living.m_20206_() * 0.55, 0.0)
                .m_82549_(right.m_82490_(side * 0.43))
                .m_82549_(flatForward.m_82490_(0.12));
        double fade = 1.0 - age / AFTERGLOW_LIFETIME;
        int flicker = (int) Math.floor(age);
        for (int spark = 0; spark < 3; spark++) {
            List<Vec3> path = worldPath(
                    anchor,
                    BlackFlashMath.createBolt(
                            impact.seed ^ 0xA24BAED4963EE407L,
                            spark + 4,
                            flicker,
                            0.35 + spark * 0.09,
                            point(flatForward)
                    )
            );
            emitImpactPath(
                    glowBuffer,
                    opaqueBuffer,
                    matrix,
                    camera,
                    path,
                    BlackFlashMath.clamp(intensity * fade * 0.55, 0.0, 0.65),
                    0.105,
                    0.046,
                    0.009,
                    budget,
                    impact
            );
        }
    }

    /**
     * Layered path drawn with the default glow, core and inner colors.
     */
    private static void emitImpactPath(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            List<Vec3> path,
            double alpha,
            double glowWidth,
            double coreWidth,
            double innerWidth,
            QuadBudget budget,
            Impact impact
    ) {
        emitColoredLayeredPath(
                glowBuffer,
                opaqueBuffer,
                matrix,
                camera,
                path,
                alpha,
                glowWidth,
                coreWidth,
                innerWidth,
                GLOW_COLOR,
                CORE_COLOR,
                INNER_COLOR,
                budget
        );
    }

    /**
     * Draws a polyline as glow, core and inner bands. Three quads per segment are reserved before
     * anything is emitted, so a path is drawn in full or skipped. Paths with fewer than two
     * points, or with non-positive alpha, cost nothing.
     */
    private static void emitColoredLayeredPath(
            BufferBuilder glowBuffer,
            BufferBuilder opaqueBuffer,
            Matrix4f matrix,
            Vec3 camera,
            List<Vec3> path,
            double alpha,
            double glowWidth,
            double coreWidth,
            double innerWidth,
            int glowColor,
            int coreColor,
            int innerColor,
            QuadBudget budget
    ) {
        if (path.size() < 2 || alpha <= 0.0) {
            return;
        }
        int segments = path.size() - 1;
        if (!budget.reserve(segments * 3)) {
            return;
        }
        emitBand(glowBuffer, matrix, camera, path, glowWidth, glowColor, (float) (alpha * 0.72));
        emitBand(opaqueBuffer, matrix, camera, path, coreWidth, coreColor, (float) Math.min(1.0, alpha * 1.30));
        emitBand(opaqueBuffer, matrix, camera, path, innerWidth, innerColor, (float) (alpha * 0.62));
    }

    /**
     * Approximate hand position: 56% of m_20206_ above m_20182_, then 0.43 blocks along the
     * perpendicular (-z, 0, x) of the flattened m_20252_ direction, on the side chosen by m_5737_,
     * then 0.18 blocks forward. A straight-up or straight-down facing falls back to +Z.
     */
    private static Vec3 handAnchor(LivingEntity living, float partialTick) {
        Vec3 forward = living.m_20252_(partialTick);
        Vec3 flatForward = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        if (flatForward.m_82556_() < 1.0E-6) {
            flatForward = new Vec3(0.0, 0.0, 1.0);
        } else {
            flatForward = flatForward.m_82541_();
        }
        Vec3 right = new Vec3(-flatForward.f_82481_, 0.0, flatForward.f_82479_);
        double side = living.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        return living.m_20182_()
                .m_82520_(0.0, living.m_20206_() * 0.56, 0.0)
                .m_82549_(right.m_82490_(side * 0.43))
                .m_82549_(flatForward.m_82490_(0.18));
    }

    private static int auraColor() {
        return 0xC31543;
    }

    /**
     * Builds a camera-facing strip along a path. Each point's side is cross(tangent, view), using
     * central differences, with fallbacks to the cross product with +Y and then to +X when
     * degenerate. Width tapers linearly from full at the first point to 22% at the last. It also
     * wobbles between 72% and 100% with a sine of the index and position, which stays the same
     * from frame to frame for points that do not move.
     */
    private static void emitBand(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 camera,
            List<Vec3> path,
            double width,
            int color,
            float alpha
    ) {
        List<Vec3> sides = new ArrayList<>(path.size());
        for (int index = 0; index < path.size(); index++) {
            Vec3 previous = path.get(Math.max(0, index - 1));
            Vec3 next = path.get(Math.min(path.size() - 1, index + 1));
            Vec3 tangent = next.m_82546_(previous);
            Vec3 view = camera.m_82546_(path.get(index));
            Vec3 side = tangent.m_82537_(view);
            if (side.m_82556_() < 1.0E-8) {
                side = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            }
            if (side.m_82556_() < 1.0E-8) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            double taper = 1.0 - 0.78 * index / Math.max(1.0, path.size() - 1.0);
            Vec3 point = path.get(index);
            double widthNoise = 0.86 + 0.14 * Math.sin(
                    index * 12.9898
                            + point.f_82479_ * 7.23
                            + point.f_82480_ * 3.91
                            + point.f_82481_ * 5.17
            );
            sides.add(side.m_82541_().m_82490_(
                    width * 0.5 * taper * widthNoise
            ));
        }
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        for (int index = 0; index < path.size() - 1; index++) {
            Vec3 from = path.get(index).m_82546_(camera);
            Vec3 to = path.get(index + 1).m_82546_(camera);
            Vec3 fromSide = sides.get(index);
            Vec3 toSide = sides.get(index + 1);
            // U runs from 0 at the first point to 1 at the last, spaced evenly by index rather
            // than by length.
            float fromU = (float) index / (path.size() - 1);
            float toU = (float) (index + 1) / (path.size() - 1);
            vertex(buffer, matrix, from.m_82549_(fromSide), red, green, blue, alpha, fromU, 0.0f);
            vertex(buffer, matrix, from.m_82546_(fromSide), red, green, blue, alpha, fromU, 1.0f);
            vertex(buffer, matrix, to.m_82546_(toSide), red, green, blue, alpha, toU, 1.0f);
            vertex(buffer, matrix, to.m_82549_(toSide), red, green, blue, alpha, toU, 0.0f);
        }
    }

    /**
     * Projects every queued impact into normalized screen coordinates with the current pose and
     * projection matrices, storing focusU and focusV for postFrame and the Yuta frame. Positions
     * are made camera-relative first, to match the pose matrix used for world rendering.
     */
    private static void updateProjectedFocus(RenderLevelStageEvent event) {
        if (IMPACTS.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        double[] view = matrixValues(event.getPoseStack().m_85850_().m_252922_());
        double[] projection = matrixValues(event.getProjectionMatrix());
        for (Impact impact : IMPACTS) {
            Vec3 relative = impact.position.m_82546_(camera);
            BlackFlashProjection.Focus focus = BlackFlashProjection.project(
                    relative.f_82479_,
                    relative.f_82480_,
                    relative.f_82481_,
                    view,
                    projection
            );
            impact.focusU = focus.u();
            impact.focusV = focus.v();
        }
    }

    /**
     * Flattens a JOML matrix in its m<column><row> field order, so index 4 × c + r holds column c,
     * row r. BlackFlashProjection.project receives both matrices in this layout.
     */
    private static double[] matrixValues(Matrix4f matrix) {
        return new double[] {
                matrix.m00(), matrix.m01(), matrix.m02(), matrix.m03(),
                matrix.m10(), matrix.m11(), matrix.m12(), matrix.m13(),
                matrix.m20(), matrix.m21(), matrix.m22(), matrix.m23(),
                matrix.m30(), matrix.m31(), matrix.m32(), matrix.m33()
        };
    }

    /**
     * Screen overlays for the newest impact only, run after other handlers of this event.
     * impactFrame is a dark flash for non-YUTA styles, drawn for raw ages 0 to 11 × factor.
     * yutaFrame covers visual ages 0 to 15. armAfterglow draws arm sparks for f_91074_ under the
     * f_91066_ check, from raw age -6 to AFTERGLOW_LIFETIME. All three share one screen budget and
     * the GUI buffer pair.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || IMPACTS.isEmpty()) {
            return;
        }
        Impact newest = IMPACTS.peekLast();
        if (newest == null) {
            return;
        }
        double age = (double) (minecraft.f_91073_.m_46467_() - newest.impactTick)
                + event.getPartialTick();
        double durationFactor = BlackFlashClientConfig.IMPACT_DURATION_FACTOR.get();
        double visualAge = age < 0.0 ? age : age / durationFactor;
        double distance = minecraft.f_91074_.m_20182_().m_82554_(newest.position);
        double attenuation = BlackFlashMath.attenuation(
                distance,
                BlackFlashClientConfig.VIEW_RADIUS.get()
        );
        if (attenuation <= 0.0) {
            return;
        }
        // postConfigured means post frames are enabled with positive strength. The flat screen
        // flash is drawn only when that is off or BlackFlashPostEffect reports itself unavailable.
        boolean postConfigured = BlackFlashClientConfig.POST_IMPACT_FRAMES.get()
                && BlackFlashClientConfig.POST_IMPACT_STRENGTH.get() > 0.0;
        boolean impactFrame = newest.style != BlackFlashStyle.YUTA
                && BlackFlashClientConfig.IMPACT_FRAME_ENABLED.get()
                && age >= 0.0 && age < 11.0 * durationFactor
                && (!postConfigured || BlackFlashPostEffect.unavailable());
        boolean yutaFrame = newest.style == BlackFlashStyle.YUTA
                && visualAge >= 0.0 && visualAge < 15.0
                && (BlackFlashClientConfig.LIGHTNING_ENABLED.get()
                || BlackFlashClientConfig.IMPACT_FRAME_ENABLED.get());
        boolean armAfterglow = BlackFlashClientConfig.LIGHTNING_ENABLED.get()
                && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.f_91073_.m_6815_(newest.attackerId) == minecraft.f_91074_
                && age >= -6.0 && age <= AFTERGLOW_LIFETIME;
        if (!impactFrame && !yutaFrame && !armAfterglow) {
            return;
        }
        BufferBuilder glow = GUI_GLOW_BUFFER;
        BufferBuilder core = GUI_CORE_BUFFER;
        try {
            beginScreenBuffer(glow);
            beginScreenBuffer(core);
            ScreenQuadBudget budget = new ScreenQuadBudget();
            // The Yuta frame is emitted before the impact frame and the arm sparks, so it claims
            // the screen budget first.
            if (yutaFrame) {
                renderYutaImpactFrame(
                        event.getGuiGraphics(),
                        glow,
                        core,
                        budget,
                        newest,
                        visualAge,
                        attenuation * BlackFlashClientConfig.LIGHTNING_STRENGTH.get(),
                        attenuation * BlackFlashClientConfig.IMPACT_FRAME_STRENGTH.get()
                );
            }
            if (impactFrame) {
                renderImpactFrame(
                        event.getGuiGraphics(),
                        glow,
                        core,
                        budget,
                        newest,
                        visualAge,
                        attenuation * BlackFlashClientConfig.IMPACT_FRAME_STRENGTH.get()
                );
            }
            if (armAfterglow) {
                renderFirstPersonAfterglow(event.getGuiGraphics(), glow, core, budget, minecraft, newest, age,
                        attenuation * BlackFlashClientConfig.LIGHTNING_STRENGTH.get());
            }
            event.getGuiGraphics().m_280262_();
            drawScreenBuffers(glow, core);
        } finally {
            abortBuffer(glow);
            abortBuffer(core);
            restoreRenderState();
        }
    }

    /**
     * Redraws the Yuta screen frame at the end of level rendering through a fresh GuiGraphics.
     * This happens only while f_91066_.f_92062_ is true and the newest impact is YUTA, in range,
     * with a visual age in [0, 15). It uses its own ScreenQuadBudget and the same GUI buffers as
     * onRenderGui; each handler begins and releases them within its own call.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAfterLevelOverlay(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.f_91066_.f_92062_
                || minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || IMPACTS.isEmpty()) {
            return;
        }
        Impact newest = IMPACTS.peekLast();
        if (newest == null || newest.style != BlackFlashStyle.YUTA) {
            return;
        }
        double age = (double) (minecraft.f_91073_.m_46467_() - newest.impactTick)
                + event.getPartialTick();
        double visualAge = age < 0.0
                ? age
                : age / BlackFlashClientConfig.IMPACT_DURATION_FACTOR.get();
        if (visualAge < 0.0 || visualAge >= 15.0) {
            return;
        }
        double attenuation = BlackFlashMath.attenuation(
                minecraft.f_91074_.m_20182_().m_82554_(newest.position),
                BlackFlashClientConfig.VIEW_RADIUS.get()
        );
        if (attenuation <= 0.0) {
            return;
        }
        GuiGraphics graphics = new GuiGraphics(
                minecraft,
                minecraft.m_91269_().m_110104_()
        );
        BufferBuilder glow = GUI_GLOW_BUFFER;
        BufferBuilder core = GUI_CORE_BUFFER;
        try {
            beginScreenBuffer(glow);
            beginScreenBuffer(core);
            renderYutaImpactFrame(
                    graphics,
                    glow,
                    core,
                    new ScreenQuadBudget(),
                    newest,
                    visualAge,
                    attenuation * BlackFlashClientConfig.LIGHTNING_STRENGTH.get(),
                    attenuation * BlackFlashClientConfig.IMPACT_FRAME_STRENGTH.get()
            );
            graphics.m_280262_();
            drawScreenBuffers(glow, core);
        } finally {
            abortBuffer(glow);
            abortBuffer(core);
            restoreRenderState();
        }
    }

    /**
     * Fallback full-screen flash. The fill alpha peaks at 205 in one tint during the first three
     * visual ticks, then 118 in a second tint. Fade stays full until age 2 and falls linearly to
     * zero at 11, so at age 6.5 with intensity 1 the fill alpha is 0.5 × 118 = 59. Four side bolts
     * follow, each reserving two quads per segment and reshaped once per tick.
     */
    private static void renderImpactFrame(
            GuiGraphics graphics,
            BufferBuilder glow,
            BufferBuilder core,
            ScreenQuadBudget budget,
            Impact impact,
            double age,
            double intensity
    ) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        double fade = age < 2.0 ? 1.0 : Math.max(0.0, (11.0 - age) / 9.0);
        int alpha = (int) (BlackFlashMath.clamp(intensity * fade, 0.0, 1.0)
                * (age < 3.0 ? 205.0 : 118.0));
        int tint = age < 3.0 ? 0x070003 : 0x5C001B;
        graphics.m_280509_(0, 0, width, height, (alpha << 24) | tint);
        PoseStack pose = graphics.m_280168_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int bolt = 0; bolt < 4; bolt++) {
            List<ScreenPoint> path = screenBolt(impact.seed, bolt,
                    (int) Math.floor(age), width, height);
            if (!budget.reserve((path.size() - 1) * 2)) {
                break;
            }
            emitScreenBand(glow, matrix, path, 9.0f, GLOW_COLOR,
                    (float) (0.80 * intensity));
            emitScreenBand(core, matrix, path, 4.2f, CORE_COLOR,
                    (float) Math.min(1.0, intensity));
        }
    }

    /**
     * Yuta impact frame, sequenced by visual age. Before age 2 it shows a dark background,
     * per-tick reshaping bolts, a diagonal X and white filaments. From age 2 it shows a light
     * background with growing branches; 4.5 to 6.5 adds a sweeping strip, and 7 to 10 shows the
     * corona and suppresses branches. From 13 the negative phase swaps the background and core
     * colors. Stars run until age 8, and speed wedges run in the white and negative windows. The
     * background needs IMPACT_FRAME_ENABLED and positive frame intensity.
     */
    private static void renderYutaImpactFrame(
            GuiGraphics graphics,
            BufferBuilder glow,
            BufferBuilder core,
            ScreenQuadBudget budget,
            Impact impact,
            double age,
            double lightningIntensity,
            double frameIntensity
    ) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        boolean negative = age >= 13.0;
        if (BlackFlashClientConfig.IMPACT_FRAME_ENABLED.get() && frameIntensity > 0.0) {
            // Background alpha, scaled by frame intensity, is up to 224 before age 2, 242 in the
            // light phase and 238 in the negative phase.
            int backgroundAlpha = (int) (BlackFlashMath.clamp(frameIntensity, 0.0, 1.0)
                    * (age < 2.0 ? 224.0 : negative ? 238.0 : 242.0));
            int background = age < 2.0
                    ? 0x080008
                    : negative ? 0x120005 : 0xFFF8F2;
            graphics.m_280509_(
                    0,
                    0,
                    width,
                    height,
                    (backgroundAlpha << 24) | background
            );
        }
        // Screen center of the effect, taken from the projected focus and clamped to 3.5%..96.5%
        // of each axis. V is flipped because screen Y grows downward.
        ScreenPoint center = new ScreenPoint(
                BlackFlashMath.clamp(impact.focusU, 0.035, 0.965) * width,
                (1.0 - BlackFlashMath.clamp(impact.focusV, 0.035, 0.965)) * height
        );
        if (age >= 7.0 && age < 10.0
                && BlackFlashClientConfig.IMPACT_FRAME_ENABLED.get()) {
            // Corona square of at least 96 units or 48% of the smaller screen side, centered on
            // the focus. Its alpha is carried by the shader color, which is reset right after the
            // blit.
            int size = Math.max(96, (int) (Math.min(width, height) * 0.48));
            int x = (int) Math.round(center.x - size * 0.5);
            int y = (int) Math.round(center.y - size * 0.5);
            float alpha = (float) BlackFlashMath.clamp(frameIntensity * 1.15, 0.0, 1.0);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
            graphics.m_280163_(
                    SUN_TEXTURE,
                    x,
                    y,
                    0.0f,
                    0.0f,
                    size,
                    size,
                    size,
                    size
            );
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        if (!BlackFlashClientConfig.LIGHTNING_ENABLED.get()
                || lightningIntensity <= 0.0) {
            return;
        }
        int tick = (int) Math.floor(age);
        // Main bolt count by phase: 8 before age 2, 10 until age 7, 8 during the corona window and
        // 10 afterwards.
        int mainBolts = age < 2.0 ? 8 : age < 7.0 ? 10 : age < 10.0 ? 8 : 10;
        int coreColor = age < 2.0 || negative ? 0xFFF8F0 : CORE_COLOR;
        float phaseAlpha = (float) BlackFlashMath.clamp(
                lightningIntensity * (age < 2.0 ? 0.82 : 1.0),
                0.0,
                1.0
        );
        double growth = BlackFlashMath.screenBoltGrowth(age);
        boolean reshapingCross = age < 2.0;
        int framebufferWidth = Minecraft.m_91087_().m_91268_().m_85441_();
        int framebufferHeight = Minecraft.m_91087_().m_91268_().m_85442_();
        // Core width is computed in framebuffer pixels by BlackFlashMath and converted to GUI
        // units, so it stays the same on screen across GUI scales. The glow is 2.65 times wider.
        float mainCoreWidth = (float) BlackFlashMath.pixelsToGuiUnits(BlackFlashMath.screenCoreWidthPixels(framebufferHeight), framebufferWidth, width);
        float mainGlowWidth = mainCoreWidth * 2.650f;
        for (int bolt = 0; bolt < mainBolts; bolt++) {
            // During the reshaping phase the current tick is passed, so the bolts jitter once per
            // tick. Afterwards tick 0 freezes their shape.
            emitGrowingScreenBolt(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                    impact, bolt, reshapingCross ? tick : 0, center, width, height, growth,
                    mainGlowWidth, mainCoreWidth, coreColor, phaseAlpha, reshapingCross);
        }
        if (reshapingCross) {
            renderDiagonalImpactX(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget, impact,
                    width, height, age, phaseAlpha);
        }
        renderRadialSpeedWedges(core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                impact, center, width, height, age, negative, phaseAlpha);
        renderFourPointStars(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                impact, center, width, height, age, phaseAlpha);
        if (reshapingCross) {
            renderWhiteSparkFilaments(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                    impact, center, width, height, age, phaseAlpha);
        }
        if (age >= 4.5 && age < 6.5) {
            renderSweepingEdgeStrip(core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                    impact, width, height, age, phaseAlpha);
        }
        // Branches and veins are skipped before age 2 and during the corona window from 7 to 10,
        // so the veins only show from age 10 to 13.
        if (age < 2.0 || (age >= 7.0 && age < 10.0)) {
            return;
        }
        // Branches start growing once main growth passes 0.28 and finish when it does. Secondary
        // branches on even indices begin once branchGrowth passes 0.38. Example: growth 0.64 gives
        // a branchGrowth of 0.5 and a secondary growth of about 0.19.
        double branchGrowth = BlackFlashMath.clamp((growth - 0.28) / 0.72, 0.0, 1.0);
        for (int branch = 0; branch < mainBolts; branch++) {
            emitGrowingScreenBranch(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                    impact, branch, center, width, height, branchGrowth, false, coreColor, phaseAlpha);
            if ((branch & 1) == 0) {
                emitGrowingScreenBranch(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                        impact, branch, center, width, height,
                        BlackFlashMath.clamp((branchGrowth - 0.38) / 0.62, 0.0, 1.0), true, coreColor, phaseAlpha);
            }
        }
        if (age >= 9.0 && age < 13.0) {
            renderScreenVeins(glow, core, graphics.m_280168_().m_85850_().m_252922_(), budget,
                    impact, center, width, height, age, phaseAlpha);
        }
    }

    /**
     * Two screen-wide diagonals from corner to corner, extending past each edge by 8% horizontally
     * and 10% vertically. Each has seven segments with a sine wobble that shifts with age, and its
     * width tapers to 34% at the far end.
     */
    private static void renderDiagonalImpactX(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            int width,
            int height,
            double age,
            float alpha
    ) {
        int framebufferWidth = Minecraft.m_91087_().m_91268_().m_85441_();
        int framebufferHeight = Minecraft.m_91087_().m_91268_().m_85442_();
        float coreWidth = (float) BlackFlashMath.pixelsToGuiUnits(BlackFlashMath.screenCoreWidthPixels(framebufferHeight) * 1.08, framebufferWidth, width);
        float glowWidth = coreWidth * 2.60f;
        for (int diagonal = 0; diagonal < 2; diagonal++) {
            double previousX = -width * 0.08;
            double previousY = diagonal == 0 ? -height * 0.10 : height * 1.10;
            for (int segment = 1; segment <= 7; segment++) {
                double progress = segment / 7.0;
                double curve = Math.sin(progress * Math.PI * 2.0
                        + diagonal * 1.7 + age * 0.9) * height * 0.024;
                double nextX = -width * 0.08 + width * 1.16 * progress;
                double lineY = diagonal == 0
                        ? -height * 0.10 + height * 1.20 * progress
                        : height * 1.10 - height * 1.20 * progress;
                double nextY = lineY + curve;
                float fromTaper = (float) (1.0 - ((segment - 1.0) / 7.0) * 0.66);
                float toTaper = (float) (1.0 - (segment / 7.0) * 0.66);
                emitScreenTaperedSegmentLayers(
                        glow,
                        core,
                        matrix,
                        budget,
                        previousX,
                        previousY,
                        nextX,
                        nextY,
                        glowWidth * fromTaper,
                        glowWidth * toTaper,
                        coreWidth * fromTaper,
                        coreWidth * toTaper,
                        (float) ((segment - 1.0f) / 7.0f),
                        (float) (segment / 7.0f),
                        CORE_COLOR,
                        alpha * 0.94f
                );
                previousX = nextX;
                previousY = nextY;
            }
        }
    }

    /**
     * Four cross-shaped glints for visual ages 0 to 8. Each has a long horizontal ray and a
     * vertical ray 0.34 times as long. They are placed 16% to 46% of the smaller screen side from
     * the center and alternate between two colors.
     */
    private static void renderFourPointStars(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            ScreenPoint center,
            int width,
            int height,
            double age,
            float alpha
    ) {
        if (age < 0.0 || age > 8.0) {
            return;
        }
        double scale = Math.min(width, height);
        for (int star = 0; star < 4; star++) {
            long salt = impact.seed ^ 0xA24BAED4963EE407L ^ star * 89L;
            double angle = randomUnit(salt) * Math.PI * 2.0;
            double radius = scale * (0.16 + randomUnit(salt + 7L) * 0.30);
            double x = center.x + Math.cos(angle) * radius;
            double y = center.y + Math.sin(angle) * radius;
            double longRay = scale * (0.025 + randomUnit(salt + 13L) * 0.024);
            double shortRay = longRay * 0.34;
            int color = (star & 1) == 0 ? 0xFFF8F0 : 0xD71946;
            emitScreenSegmentLayers(glow, core, matrix, budget, x - longRay, y,
                    x + longRay, y, 3.8f, 1.45f, color, alpha * 0.86f);
            emitScreenSegmentLayers(glow, core, matrix, budget, x, y - shortRay,
                    x, y + shortRay, 3.8f, 1.45f, color, alpha * 0.86f);
        }
    }

    /**
     * Eight wavy lines from the center out to 72% of the larger screen side, five segments each.
     * Their opacity fades with age as 0.82 - 0.025 × age, which is 0.57 at age 10.
     */
    private static void renderScreenVeins(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            ScreenPoint center,
            int width,
            int height,
            double age,
            float alpha
    ) {
        double extent = Math.max(width, height) * 0.72;
        for (int vein = 0; vein < 8; vein++) {
            double angle = vein * Math.PI * 2.0 / 8.0
                    + (randomUnit(impact.seed + vein * 103L) - 0.5) * 0.42;
            double previousX = center.x;
            double previousY = center.y;
            for (int segment = 1; segment <= 5; segment++) {
                double progress = segment / 5.0;
                double wave = Math.sin(progress * Math.PI
                        * (2.0 + (vein % 3)) + vein * 0.71)
                        * Math.min(width, height) * 0.032;
                double nextX = center.x + Math.cos(angle) * extent * progress
                        - Math.sin(angle) * wave;
                double nextY = center.y + Math.sin(angle) * extent * progress
                        + Math.cos(angle) * wave;
                emitScreenSegmentLayers(glow, core, matrix, budget,
                        previousX, previousY, nextX, nextY, 7.0f, 2.10f,
                        0xA80F39, alpha * (float) (0.82 - age * 0.025));
                previousX = nextX;
                previousY = nextY;
            }
        }
    }

    /**
     * Draws one main screen bolt of seven segments up to its current growth. Growth is clamped to
     * [0, 1.18] and multiplied by 7 to get the visible segment count, and the last visible segment
     * is cut at its fraction. Example: growth 0.5 gives 3.5, so segments 0 to 2 are whole and
     * segment 3 stops halfway. Endpoints go into the impact's two scratch arrays to avoid
     * allocation, so each call overwrites those arrays.
     */
    private static void emitGrowingScreenBolt(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            int bolt,
            int tick,
            ScreenPoint center,
            int width,
            int height,
            double growth,
            float glowWidth,
            float coreWidth,
            int coreColor,
            float alpha,
            boolean dynamicShape
    ) {
        double visibleSegments = BlackFlashMath.clamp(growth, 0.0, 1.18) * 7.0;
        for (int segment = 0; segment < 7 && segment < visibleSegments; segment++) {
            screenBoltPoint(impact.seed, bolt, tick, segment, center, width, height,
                    dynamicShape, impact.screenScratchA);
            screenBoltPoint(impact.seed, bolt, tick, segment + 1, center, width, height,
                    dynamicShape, impact.screenScratchB);
            double segmentFraction = Math.min(1.0, visibleSegments - segment);
            double toX = impact.screenScratchA[0]
                    + (impact.screenScratchB[0] - impact.screenScratchA[0]) * segmentFraction;
            double toY = impact.screenScratchA[1]
                    + (impact.screenScratchB[1] - impact.screenScratchA[1]) * segmentFraction;
            double fromProgress = segment / 7.0;
            double toProgress = (segment + segmentFraction) / 7.0;
            float fromTaper = (float) (1.0 - 0.82 * fromProgress);
            float toTaper = (float) (1.0 - 0.82 * toProgress);
            emitScreenTaperedSegmentLayers(glow, core, matrix, budget,
                    impact.screenScratchA[0], impact.screenScratchA[1], toX, toY,
                    glowWidth * fromTaper, glowWidth * toTaper,
                    coreWidth * fromTaper, coreWidth * toTaper,
                    (float) fromProgress, (float) toProgress, coreColor, alpha);
        }
    }

    /**
     * Ten long wedges radiating from near the center, during the white frame (visual age 2 to 6)
     * or the negative frame. Each is 2 framebuffer pixels wide at the inner end and 18 to 44
     * pixels wide at the outer end. The negative frame uses the light color and the white frame
     * uses CORE_COLOR. Each wedge reserves one quad, and the method stops at the first refusal.
     */
    private static void renderRadialSpeedWedges(
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            ScreenPoint center,
            int width,
            int height,
            double age,
            boolean negative,
            float alpha
    ) {
        boolean whiteFrame = age >= 2.0 && age < 6.0;
        boolean negativeFrame = negative && age < 15.0;
        if (!whiteFrame && !negativeFrame) {
            return;
        }
        int framebufferWidth = Minecraft.m_91087_().m_91268_().m_85441_();
        int framebufferHeight = Minecraft.m_91087_().m_91268_().m_85442_();
        float tipWidth = (float) BlackFlashMath.pixelsToGuiUnits(2.0, framebufferWidth, width);
        double scale = Math.max(width, height);
        int color = negativeFrame ? 0xFFF8F0 : CORE_COLOR;
        for (int wedge = 0; wedge < 10; wedge++) {
            if (!budget.reserve(1)) {
                return;
            }
            long salt = impact.seed ^ 0x8CB92BA72F3D8DD7L ^ wedge * 109L;
            double angle = Math.PI * 2.0 * wedge / 10.0
                    + (randomUnit(salt) - 0.5) * 0.34;
            double startRadius = scale * (0.070 + randomUnit(salt + 5L) * 0.080);
            double endRadius = scale * (0.78 + randomUnit(salt + 11L) * 0.28);
            float outerWidth = (float) BlackFlashMath.pixelsToGuiUnits(18.0 + randomUnit(salt + 17L) * 26.0, framebufferWidth, width);
            emitScreenTaperedSegment(
                    core,
                    matrix,
                    center.x + Math.cos(angle) * startRadius,
                    center.y + Math.sin(angle) * startRadius,
                    center.x + Math.cos(angle) * endRadius,
                    center.y + Math.sin(angle) * endRadius,
                    tipWidth,
                    outerWidth,
                    color,
                    alpha * 0.90f,
                    0.08f,
                    0.92f
            );
        }
    }

    /**
     * One branch off a main bolt, using that bolt's static tick-0 shape. The origin is point 3 or
     * 4 of bolt branch % 8. The direction is the chord between that point's neighbors, turned 0.52
     * radians to alternating sides with jitter, and the length is 34% to 47% of the smaller screen
     * side. A secondary branch starts 58% along the primary, turns a further 0.76 radians, is 54%
     * as long and has three segments instead of four. Branch indices 8 and 9 reuse bolts 0 and 1.
     */
    private static void emitGrowingScreenBranch(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            int branch,
            ScreenPoint center,
            int width,
            int height,
            double growth,
            boolean secondary,
            int coreColor,
            float alpha
    ) {
        if (growth <= 0.0) {
            return;
        }
        int parentBolt = branch % 8;
        int parentIndex = 3 + branch % 2;
        screenBoltPoint(impact.seed, parentBolt, 0, parentIndex - 1, center, width, height,
                false, impact.screenScratchA);
        screenBoltPoint(impact.seed, parentBolt, 0, parentIndex + 1, center, width, height,
                false, impact.screenScratchB);
        double parentAngle = Math.atan2(
                impact.screenScratchB[1] - impact.screenScratchA[1],
                impact.screenScratchB[0] - impact.screenScratchA[0]
        );
        screenBoltPoint(impact.seed, parentBolt, 0, parentIndex, center, width, height,
                false, impact.screenScratchA);
        double sign = (branch & 1) == 0 ? 1.0 : -1.0;
        double primaryAngle = parentAngle + sign * 0.52
                + (randomUnit(impact.seed + branch * 71L) - 0.5) * 0.22;
        double primaryLength = Math.min(width, height) * (0.34 + randomUnit(impact.seed + branch * 79L) * 0.13);
        double originX = impact.screenScratchA[0];
        double originY = impact.screenScratchA[1];
        double angle = primaryAngle;
        double length = primaryLength;
        int segments = 4;
        if (secondary) {
            originX += Math.cos(primaryAngle) * primaryLength * 0.58;
            originY += Math.sin(primaryAngle) * primaryLength * 0.58;
            angle += sign * 0.76;
            length *= 0.54;
            segments = 3;
        }
        double visibleSegments = growth * segments;
        double fromX = originX;
        double fromY = originY;
        // Only the last visible segment is shortened; each following segment starts from the full
        // endpoint of the previous one.
        for (int segment = 0; segment < segments && segment < visibleSegments; segment++) {
            double pathProgress = (segment + 1.0) / segments;
            long salt = impact.seed ^ ((long) branch << 28)
                    ^ (secondary ? -7723592293110705685L : 0L) ^ segment;
            double jitter = (randomUnit(salt) - 0.5) * Math.min(width, height)
                    * (secondary ? 0.024 : 0.038) * Math.sin(Math.PI * pathProgress);
            double fullX = originX + Math.cos(angle) * length * pathProgress
                    - Math.sin(angle) * jitter;
            double fullY = originY + Math.sin(angle) * length * pathProgress
                    + Math.cos(angle) * jitter;
            double fraction = Math.min(1.0, visibleSegments - segment);
            double toX = fromX + (fullX - fromX) * fraction;
            double toY = fromY + (fullY - fromY) * fraction;
            float taper = (float) (1.0 - 0.62 * pathProgress);
            emitScreenSegmentLayers(glow, core, matrix, budget, fromX, fromY, toX, toY,
                    (secondary ? 10.0f : 17.0f) * taper,
                    (secondary ? 4.30f : 7.20f) * taper,
                    coreColor, alpha * (secondary ? 0.74f : 0.90f));
            fromX = fullX;
            fromY = fullY;
        }
    }

    /**
     * Writes point index (0 to 7) of a main screen bolt into output as x and y. The bolt's
     * direction is its eighth of the circle plus seed jitter of up to ±0.24 radians. It runs from
     * the center to 1.16 times the distance at which that direction leaves the screen, so the tip
     * overshoots the edge. Sideways wander is scaled by sin(π × index / 7), so both ends lie on
     * the straight line. Example: a bolt at angle 0 from center (200, 150) on a 400 × 300 screen
     * gets edge 232, so point 7 sits near x = 432.
     */
    private static void screenBoltPoint(
            long seed,
            int bolt,
            int tick,
            int index,
            ScreenPoint center,
            int width,
            int height,
            boolean dynamicShape,
            double[] output
    ) {
        long directionSalt = seed ^ bolt * -7046029254386353131L;
        double angle = Math.PI * 2.0 * bolt / 8.0
                + (randomUnit(directionSalt) - 0.5) * 0.48;
        if (dynamicShape) {
            angle += (randomUnit(directionSalt ^ tick * -3335678366873096957L) - 0.5) * 0.18;
        }
        double directionX = Math.cos(angle);
        double directionY = Math.sin(angle);
        // A direction with no horizontal component never reaches a side edge, so that distance is
        // infinite and the other axis decides; the same applies vertically.
        double horizontal = Math.abs(directionX) < 1.0E-6
                ? Double.POSITIVE_INFINITY
                : (directionX > 0.0 ? width - center.x : center.x) / Math.abs(directionX);
        double vertical = Math.abs(directionY) < 1.0E-6
                ? Double.POSITIVE_INFINITY
                : (directionY > 0.0 ? height - center.y : center.y) / Math.abs(directionY);
        // Flooring at 1 keeps a center that lies on the screen border from collapsing the bolt to
        // zero length.
        double edge = Math.max(1.0, Math.min(horizontal, vertical)) * 1.16;
        double progress = index / 7.0;
        long stableSalt = directionSalt ^ index * -3335678366873096957L;
        double sideways = (randomUnit(stableSalt) - 0.5)
                * Math.min(width, height) * 0.095 * Math.sin(Math.PI * progress);
        sideways += Math.sin(progress * Math.PI * 3.4
                + randomUnit(directionSalt + 17L) * Math.PI * 2.0)
                * Math.min(width, height) * 0.042 * Math.sin(Math.PI * progress);
        if (dynamicShape) {
            sideways += (randomUnit(stableSalt ^ tick * -7723592293110705685L) - 0.5)
                    * Math.min(width, height) * 0.052 * Math.sin(Math.PI * progress);
        }
        output[0] = center.x + directionX * edge * progress
                - directionY * sideways;
        output[1] = center.y + directionY * edge * progress
                + directionX * sideways;
    }

    /**
     * Twelve short white streaks flying out from the center during the first two visual ticks.
     * Their distance grows by 0.29 of the smaller screen side per tick, and floor(age) in the salt
     * re-rolls their angles and lengths every tick.
     */
    private static void renderWhiteSparkFilaments(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            ScreenPoint center,
            int width,
            int height,
            double age,
            float alpha
    ) {
        double scale = Math.min(width, height);
        for (int spark = 0; spark < 12; spark++) {
            long salt = impact.seed ^ ((long) Math.floor(age) << 36)
                    ^ spark * 83L;
            double angle = Math.PI * 2.0 * spark / 12.0
                    + (randomUnit(salt) - 0.5) * 0.55;
            double travel = scale * (0.080 + age * 0.290
                    + randomUnit(salt + 7L) * 0.130);
            double length = scale * (0.110 + randomUnit(salt + 13L) * 0.130);
            emitScreenSegmentLayers(glow, core, matrix, budget,
                    center.x + Math.cos(angle) * travel,
                    center.y + Math.sin(angle) * travel,
                    center.x + Math.cos(angle) * (travel + length),
                    center.y + Math.sin(angle) * (travel + length),
                    3.20f, 1.15f, 0xFFF8F0, alpha * 0.78f);
        }
    }

    /**
     * One long dark band that sweeps diagonally across the upper part of the screen between visual
     * ages 4.5 and 6.5. It moves left to right or right to left depending on the seed's lowest
     * bit. Its direction (±0.82, 0.57) is close to unit length, so halfLength and halfWidth are
     * roughly in screen units. The color is written directly as channels.
     */
    private static void renderSweepingEdgeStrip(
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            Impact impact,
            int width,
            int height,
            double age,
            float alpha
    ) {
        if (!budget.reserve(1)) {
            return;
        }
        double progress = BlackFlashMath.clamp((age - 4.5) / 2.0, 0.0, 1.0);
        boolean reverse = (impact.seed & 1L) != 0L;
        double centerX = reverse
                ? width * (1.18 - progress * 1.36)
                : width * (-0.18 + progress * 1.36);
        double centerY = height * (0.080 + progress * 0.220);
        double tangentX = reverse ? -0.82 : 0.82;
        double tangentY = 0.57;
        double halfLength = Math.max(width, height) * 0.72;
        double halfWidth = Math.min(width, height) * 0.052;
        double normalX = -tangentY;
        double normalY = tangentX;
        int red = 0x0D;
        int green = 0x00;
        int blue = 0x07;
        screenVertex(core, matrix, centerX - tangentX * halfLength + normalX * halfWidth,
                centerY - tangentY * halfLength + normalY * halfWidth, red, green, blue, alpha, 0.0f, 0.0f);
        screenVertex(core, matrix, centerX - tangentX * halfLength - normalX * halfWidth,
                centerY - tangentY * halfLength - normalY * halfWidth, red, green, blue, alpha, 0.0f, 1.0f);
        screenVertex(core, matrix, centerX + tangentX * halfLength - normalX * halfWidth,
                centerY + tangentY * halfLength - normalY * halfWidth, red, green, blue, alpha, 1.0f, 1.0f);
        screenVertex(core, matrix, centerX + tangentX * halfLength + normalX * halfWidth,
                centerY + tangentY * halfLength + normalY * halfWidth, red, green, blue, alpha, 1.0f, 0.0f);
    }

    /**
     * Reserves two quads, then draws a constant-width glow segment at 82% alpha and a core segment
     * at full alpha.
     */
    private static void emitScreenSegmentLayers(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            double fromX,
            double fromY,
            double toX,
            double toY,
            float glowWidth,
            float coreWidth,
            int coreColor,
            float alpha
    ) {
        if (!budget.reserve(2)) {
            return;
        }
        emitScreenSegment(glow, matrix, fromX, fromY, toX, toY, glowWidth, GLOW_COLOR, alpha * 0.82f);
        emitScreenSegment(core, matrix, fromX, fromY, toX, toY, coreWidth, coreColor, alpha);
    }

    /**
     * Tapered counterpart of emitScreenSegmentLayers. The glow uses 90% alpha, and both layers
     * share the same U range.
     */
    private static void emitScreenTaperedSegmentLayers(
            BufferBuilder glow,
            BufferBuilder core,
            Matrix4f matrix,
            ScreenQuadBudget budget,
            double fromX,
            double fromY,
            double toX,
            double toY,
            float fromGlowWidth,
            float toGlowWidth,
            float fromCoreWidth,
            float toCoreWidth,
            float fromU,
            float toU,
            int coreColor,
            float alpha
    ) {
        if (!budget.reserve(2)) {
            return;
        }
        emitScreenTaperedSegment(
                glow,
                matrix,
                fromX,
                fromY,
                toX,
                toY,
                fromGlowWidth,
                toGlowWidth,
                GLOW_COLOR,
                alpha * 0.90f,
                fromU,
                toU
        );
        emitScreenTaperedSegment(
                core,
                matrix,
                fromX,
                fromY,
                toX,
                toY,
                fromCoreWidth,
                toCoreWidth,
                coreColor,
                alpha,
                fromU,
                toU
        );
    }

    /**
     * Screen-space trapezoid. The normal is the segment direction rotated 90 degrees, and each end
     * is offset by half its own width. Because the length is floored at 1, a zero-length segment
     * yields a zero normal and an invisible quad instead of NaN coordinates.
     */
    private static void emitScreenTaperedSegment(
            BufferBuilder buffer,
            Matrix4f matrix,
            double fromX,
            double fromY,
            double toX,
            double toY,
            float fromWidth,
            float toWidth,
            int color,
            float alpha,
            float fromU,
            float toU
    ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        double normalX = -dy / length;
        double normalY = dx / length;
        double fromSideX = normalX * fromWidth * 0.5;
        double fromSideY = normalY * fromWidth * 0.5;
        double toSideX = normalX * toWidth * 0.5;
        double toSideY = normalY * toWidth * 0.5;
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        screenVertex(buffer, matrix, fromX + fromSideX, fromY + fromSideY,
                red, green, blue, alpha, fromU, 0.0f);
        screenVertex(buffer, matrix, fromX - fromSideX, fromY - fromSideY,
                red, green, blue, alpha, fromU, 1.0f);
        screenVertex(buffer, matrix, toX - toSideX, toY - toSideY,
                red, green, blue, alpha, toU, 1.0f);
        screenVertex(buffer, matrix, toX + toSideX, toY + toSideY,
                red, green, blue, alpha, toU, 0.0f);
    }

    /**
     * Constant-width screen quad built the same way, with U running from 0 to 1.
     */
    private static void emitScreenSegment(
            BufferBuilder buffer,
            Matrix4f matrix,
            double fromX,
            double fromY,
            double toX,
            double toY,
            float width,
            int color,
            float alpha
    ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        double sideX = -dy / length * width * 0.5;
        double sideY = dx / length * width * 0.5;
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        screenVertex(buffer, matrix, fromX + sideX, fromY + sideY,
                red, green, blue, alpha, 0.0f, 0.0f);
        screenVertex(buffer, matrix, fromX - sideX, fromY - sideY,
                red, green, blue, alpha, 0.0f, 1.0f);
        screenVertex(buffer, matrix, toX - sideX, toY - sideY,
                red, green, blue, alpha, 1.0f, 1.0f);
        screenVertex(buffer, matrix, toX + sideX, toY + sideY,
                red, green, blue, alpha, 1.0f, 0.0f);
    }

    /**
     * Screen-space arm sparks for when the attacker is f_91074_ under the f_91066_ check, placed
     * near the lower corner on the m_5737_ side. During wind-up, fade rises from 0.42 at age -6 to
     * 0.90 at impact and the glow uses the aura color. Afterwards fade falls from 0.55 to zero
     * over AFTERGLOW_LIFETIME, so age 30 gives 0.275. Glow alpha is capped at 0.55 and core alpha
     * at 0.80.
     */
    private static void renderFirstPersonAfterglow(
            GuiGraphics graphics,
            BufferBuilder glow,
            BufferBuilder core,
            ScreenQuadBudget budget,
            Minecraft minecraft,
            Impact impact,
            double age,
            double intensity
    ) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        boolean right = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        boolean anticipation = age < 0.0;
        double fade = anticipation
                ? 0.42 + 0.48 * (1.0 + age / 6.0)
                : (1.0 - age / AFTERGLOW_LIFETIME) * 0.55;
        int glowColor = anticipation ? auraColor() : GLOW_COLOR;
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        for (int spark = 0; spark < 3; spark++) {
            List<ScreenPoint> path = armSpark(
                    impact.seed,
                    spark,
                    (int) Math.floor(age),
                    width,
                    height,
                    right
            );
            if (!budget.reserve((path.size() - 1) * 2)) {
                break;
            }
            emitScreenBand(glow, matrix, path, anticipation ? 7.0f : 5.0f,
                    glowColor, (float) BlackFlashMath.clamp(intensity * fade, 0.0, 0.55));
            emitScreenBand(core, matrix, path, 2.10f, CORE_COLOR,
                    (float) BlackFlashMath.clamp(intensity * fade * 1.4, 0.0, 0.80));
        }
    }

    private static List<ScreenPoint> screenRadialBolt(
            long seed,
            int bolt,
            int tick,
            ScreenPoint center,
            int width,
            int height
    ) {
        List<ScreenPoint> points = new ArrayList<>(8);
        for (BlackFlashMath.Point2 point : BlackFlashMath.createScreenBolt(
                seed,
                bolt,
                tick,
                center.x,
                center.y,
                width,
                height
        )) {
            points.add(new ScreenPoint(point.x(), point.y()));
        }
        return points;
    }

    private static List<ScreenPoint> screenBranch(
            long seed,
            int branch,
            int tick,
            List<ScreenPoint> parent,
            int width,
            int height,
            boolean secondary
    ) {
        int originIndex = Math.min(parent.size() - 2,
                secondary ? 2 : 3 + branch % 2);
        ScreenPoint origin = parent.get(originIndex);
        ScreenPoint before = parent.get(Math.max(0, originIndex - 1));
        ScreenPoint after = parent.get(originIndex + 1);
        double parentAngle = Math.atan2(after.y - before.y, after.x - before.x);
        double sign = (branch & 1) == 0 ? 1.0 : -1.0;
        double angle = parentAngle + sign * (secondary ? 0.72 : 0.48)
                + (randomUnit(seed + branch * 71L) - 0.5) * 0.28;
        double length = Math.min(width, height)
                * (secondary ? 0.24 : 0.42)
                * (0.82 + randomUnit(seed + branch * 79L) * 0.34);
        int segments = secondary ? 3 : 4;
        List<ScreenPoint> points = new ArrayList<>(segments + 1);
        points.add(origin);
        for (int index = 1; index <= segments; index++) {
            double progress = (double) index / segments;
            long salt = seed ^ ((long) branch << 28)
                    ^ ((long) tick << 12) ^ index;
            double jitter = (randomUnit(salt) - 0.5) * Math.min(width, height)
                    * (secondary ? 0.028 : 0.045) * Math.sin(Math.PI * progress);
            points.add(new ScreenPoint(
                    origin.x + Math.cos(angle) * length * progress
                            - Math.sin(angle) * jitter,
                    origin.y + Math.sin(angle) * length * progress
                            + Math.cos(angle) * jitter
            ));
        }
        return points;
    }

    /**
     * Six-point jagged bolt entering from the left edge for even indices and from the right edge
     * for odd ones. Bolts 0 to 3 start at 12%, 32%, 52% and 72% of the height, and each point
     * steps 3.5% to 7% of the width inward. The salts include the tick, so the shape changes every
     * tick.
     */
    private static List<ScreenPoint> screenBolt(
            long seed,
            int bolt,
            int tick,
            int width,
            int height
    ) {
        boolean left = (bolt & 1) == 0;
        double startX = left ? width * 0.04 : width * 0.96;
        double startY = height * (0.12 + bolt * 0.20);
        double direction = left ? 1.0 : -1.0;
        List<ScreenPoint> points = new ArrayList<>(6);
        for (int index = 0; index < 6; index++) {
            long salt = seed ^ ((long) bolt << 32)
                    ^ ((long) tick << 16) ^ index;
            double x = startX + direction * width
                    * (0.035 * index + randomUnit(salt) * 0.035);
            double y = startY + (index - 2.5) * height * 0.055
                    + (randomUnit(salt + 11L) - 0.5) * height * 0.090;
            points.add(new ScreenPoint(x, y));
        }
        return points;
    }

    /**
     * Five-point spark path that starts at 91% or 9% of the width and steps inward and downward
     * from 71% of the height. Each spark sits 5.5% lower than the previous one, and the tick in
     * the salt reshapes the path every tick.
     */
    private static List<ScreenPoint> armSpark(
            long seed,
            int spark,
            int tick,
            int width,
            int height,
            boolean right
    ) {
        double side = right ? 1.0 : -1.0;
        double edge = right ? width * 0.91 : width * 0.09;
        List<ScreenPoint> points = new ArrayList<>(5);
        for (int index = 0; index < 5; index++) {
            long salt = seed ^ ((long) spark << 28)
                    ^ ((long) tick << 12) ^ index;
            double x = edge - side * index * width * 0.018
                    + side * (randomUnit(salt) - 0.5) * width * 0.025;
            double y = height * (0.71 + spark * 0.055 + index * 0.035)
                    + (randomUnit(salt + 7L) - 0.5) * height * 0.045;
            points.add(new ScreenPoint(x, y));
        }
        return points;
    }

    /**
     * Draws a polyline as a tapering screen strip, from full width at the first point to 22% at
     * the last. Each segment uses its own normal at both ends, so joints between segments that
     * change direction can overlap or leave small notches.
     */
    private static void emitScreenBand(
            BufferBuilder buffer,
            Matrix4f matrix,
            List<ScreenPoint> path,
            float width,
            int color,
            float alpha
    ) {
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        for (int index = 0; index < path.size() - 1; index++) {
            ScreenPoint from = path.get(index);
            ScreenPoint to = path.get(index + 1);
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
            double fromTaper = 1.0 - 0.78 * index
                    / Math.max(1.0, path.size() - 1.0);
            double toTaper = 1.0 - 0.78 * (index + 1)
                    / Math.max(1.0, path.size() - 1.0);
            double normalX = -dy / length;
            double normalY = dx / length;
            double fromSideX = normalX * width * 0.5 * fromTaper;
            double fromSideY = normalY * width * 0.5 * fromTaper;
            double toSideX = normalX * width * 0.5 * toTaper;
            double toSideY = normalY * width * 0.5 * toTaper;
            float fromU = (float) index / (path.size() - 1);
            float toU = (float) (index + 1) / (path.size() - 1);
            screenVertex(buffer, matrix, from.x + fromSideX,
                    from.y + fromSideY, red, green, blue, alpha, fromU, 0.0f);
            screenVertex(buffer, matrix, from.x - fromSideX,
                    from.y - fromSideY, red, green, blue, alpha, fromU, 1.0f);
            screenVertex(buffer, matrix, to.x - toSideX,
                    to.y - toSideY, red, green, blue, alpha, toU, 1.0f);
            screenVertex(buffer, matrix, to.x + toSideX,
                    to.y + toSideY, red, green, blue, alpha, toU, 0.0f);
        }
    }

    /**
     * Depth testing is turned off so the overlays sit on top of the scene. Glow is drawn
     * additively first, then the core with the default blend. restoreRenderState in the callers'
     * finally blocks turns depth testing and culling back on.
     */
    private static void drawScreenBuffers(BufferBuilder glow, BufferBuilder core) {
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );
        RenderSystem.setShaderTexture(0, GLOW_TEXTURE);
        drawBuffer(glow);
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, LIGHTNING_TEXTURE);
        drawBuffer(core);
    }

    /**
     * Computes the bytes needed for maximumQuads quads of the given format plus one spare vertex.
     * The total is divided by BUFFER_BUILDER_ALLOCATION_FACTOR and rounded up, so the factor times
     * the result covers the requirement. Example: 100 quads with a 24-byte vertex need 401 × 24 =
     * 9624 bytes, passed as 1604.
     */
    private static int initialBufferSize(
            int maximumQuads,
            VertexFormat format
    ) {
        int vertexBytes = format.m_86020_();
        int requiredBytes = (maximumQuads * VERTICES_PER_QUAD + 1) * vertexBytes;
        return (requiredBytes + BUFFER_BUILDER_ALLOCATION_FACTOR - 1)
                / BUFFER_BUILDER_ALLOCATION_FACTOR;
    }

    /**
     * World and screen buffers begin identically, as QUADS in the same format used for sizing, so
     * every emitter must write vertices in groups of four.
     */
    private static void beginWorldBuffer(BufferBuilder buffer) {
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
    }

    private static void beginScreenBuffer(BufferBuilder buffer) {
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
    }

    /**
     * Finishes the builder with m_231168_ and uploads the result. When that returns null, m_85730_
     * is called on the builder instead and nothing is drawn.
     */
    private static void drawBuffer(BufferBuilder buffer) {
        BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
        if (rendered == null) {
            buffer.m_85730_();
            return;
        }
        BufferUploader.m_231202_(rendered);
    }

    /**
     * Releases a builder that was begun but not drawn, as after an early return. When m_85732_ is
     * false it does nothing. Otherwise it ends the builder and releases the result with m_231200_
     * without drawing, or calls m_85730_ when there is no result.
     */
    private static void abortBuffer(BufferBuilder buffer) {
        if (!buffer.m_85732_()) {
            return;
        }
        BufferBuilder.RenderedBuffer rendered = buffer.m_231168_();
        if (rendered == null) {
            buffer.m_85730_();
        } else {
            rendered.m_231200_();
        }
    }

    /**
     * Resets every piece of state these handlers change: the shader color (set for the corona),
     * blend function and blending, depth mask and depth test, and culling.
     */
    private static void restoreRenderState() {
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Camera motion for the newest nearby impact in its first 13 ticks, applied only when
     * CAMERA_STRENGTH is positive. During raw ages 0 to 3 the angles are captured on the first
     * call and then held, freezing the view. From age 3 the shake takes over. cameraStrength
     * covers shifted ages 0 to 10, so the shake ends at raw age 13, matching newestCameraImpact's
     * window.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Impact impact = newestCameraImpact(event.getCamera());
        if (impact == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        double age = (double) (minecraft.f_91073_.m_46467_() - impact.impactTick)
                + event.getPartialTick();
        double configured = BlackFlashClientConfig.CAMERA_STRENGTH.get();
        if (configured <= 0.0) {
            return;
        }
        if (age >= 0.0 && age < 3.0) {
            if (!impact.cameraCaptured) {
                impact.cameraCaptured = true;
                impact.frozenYaw = event.getYaw();
                impact.frozenPitch = event.getPitch();
                impact.frozenRoll = event.getRoll();
            }
            event.setYaw(impact.frozenYaw);
            event.setPitch(impact.frozenPitch);
            event.setRoll(impact.frozenRoll);
            return;
        }
        double strength = cameraStrength(event.getCamera(), impact, age - 3.0);
        if (strength <= 0.0) {
            return;
        }
        // The seed term gives each impact its own oscillation phase; age × 8.4 sets the shake
        // speed.
        double phase = impact.seed * 0.000001 + age * 8.4;
        // Yaw of the strike direction in degrees, from atan2(-x, z). The camera's yaw is nudged by
        // the sine of its wrapped difference from the current yaw, up to 5.2 degrees, and its
        // pitch by the strike's vertical part. Example: a strike along +Z gives strikeYaw 0, so
        // with a camera yaw of 90 the difference is -90 and the nudge is -5.2 × strength degrees.
        double strikeYaw = Math.toDegrees(Math.atan2(
                -impact.direction.f_82479_,
                impact.direction.f_82481_
        ));
        double yawDelta = Math.toRadians(
                wrapDegrees(strikeYaw - event.getYaw())
        );
        double directedYaw = Math.sin(yawDelta) * 5.20;
        double directedPitch = -impact.direction.f_82480_ * 4.60;
        event.setYaw((float) (event.getYaw() + (directedYaw + Math.sin(phase) * 2.3) * strength));
        event.setPitch((float) (event.getPitch() + (directedPitch + Math.cos(phase * 1.31) * 1.9)
                * strength));
        event.setRoll((float) (event.getRoll() + Math.sin(phase * 0.83) * 1.6 * strength));
    }

    /**
     * Adds BlackFlashTiming.fovOffset(age), scaled by CAMERA_STRENGTH, distance attenuation and
     * impact strength, to the FOV. A zero product leaves the FOV untouched.
     */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Impact impact = newestCameraImpact(event.getCamera());
        if (impact == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        double age = (double) (minecraft.f_91073_.m_46467_() - impact.impactTick)
                + event.getPartialTick();
        double configured = BlackFlashClientConfig.CAMERA_STRENGTH.get();
        double distanceFactor = BlackFlashMath.attenuation(
                event.getCamera().m_90583_().m_82554_(impact.position),
                BlackFlashClientConfig.VIEW_RADIUS.get()
        );
        double offset = BlackFlashTiming.fovOffset(age)
                * configured
                * distanceFactor
                * impact.strength;
        if (offset != 0.0) {
            event.setFOV(event.getFOV() + offset);
        }
    }

    /**
     * Returns the newest impact whose raw age is 0 to 13 and whose position is within the view
     * radius of the camera, compared on squared values. Returns null when none qualifies or when
     * f_91073_ is null.
     */
    private static Impact newestCameraImpact(Camera camera) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        double radius = BlackFlashClientConfig.VIEW_RADIUS.get();
        long now = minecraft.f_91073_.m_46467_();
        Iterator<Impact> iterator = IMPACTS.descendingIterator();
        while (iterator.hasNext()) {
            Impact impact = iterator.next();
            long age = now - impact.impactTick;
            if (age >= 0L
                    && age <= 13L
                    && camera.m_90583_().m_82557_(impact.position) <= radius * radius) {
                return impact;
            }
        }
        return null;
    }

    /**
     * Shake amplitude for an age counted from the end of the freeze. It is zero outside [0, 10);
     * otherwise it is configured strength times distance attenuation times impact strength times
     * BlackFlashTiming.cameraEnvelope.
     */
    private static double cameraStrength(
            Camera camera,
            Impact impact,
            double age
    ) {
        if (age < 0.0 || age >= 10.0) {
            return 0.0;
        }
        double configured = BlackFlashClientConfig.CAMERA_STRENGTH.get();
        double distanceFactor = BlackFlashMath.attenuation(
                camera.m_90583_().m_82554_(impact.position),
                BlackFlashClientConfig.VIEW_RADIUS.get()
        );
        return configured
                * distanceFactor
                * impact.strength
                * BlackFlashTiming.cameraEnvelope(age);
    }

    /**
     * Wraps an angle into [-180, 180). Java's remainder keeps the sign of its operand, so both
     * directions need correcting: 350 becomes -10, -190 becomes 170 and 540 becomes -180.
     */
    private static double wrapDegrees(double value) {
        double wrapped = value % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        } else if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Turns the offsets from BlackFlashMath into world points by adding each one to origin.
     */
    private static List<Vec3> worldPath(Vec3 origin, List<BlackFlashMath.Point> points) {
        List<Vec3> result = new ArrayList<>(points.size());
        for (BlackFlashMath.Point point : points) {
            result.add(origin.m_82520_(point.x(), point.y(), point.z()));
        }
        return result;
    }

    private static BlackFlashMath.Point point(Vec3 vector) {
        return new BlackFlashMath.Point(vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    /**
     * Writes one vertex: the position through the pose matrix, then the color with alpha in [0, 1]
     * rounded to 0..255, then U/V, in the chained order the buffer's format expects.
     */
    private static void vertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 position,
            int red,
            int green,
            int blue,
            float alpha,
            float u,
            float v
    ) {
        buffer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(red, green, blue, Math.round(alpha * 255.0f))
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Same as vertex, but the coordinates arrive as separate doubles.
     */
    private static void worldVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            double x,
            double y,
            double z,
            int red,
            int green,
            int blue,
            float alpha,
            float u,
            float v
    ) {
        buffer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_6122_(red, green, blue, Math.round(alpha * 255.0f))
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Screen variant, with Z fixed at 0 and x and y in the same units as the width and height read
     * from GuiGraphics.
     */
    private static void screenVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            double x,
            double y,
            int red,
            int green,
            int blue,
            float alpha,
            float u,
            float v
    ) {
        buffer.m_252986_(matrix, (float) x, (float) y, 0.0f)
                .m_6122_(red, green, blue, Math.round(alpha * 255.0f))
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Hashes a long into a double in [0, 1). Alternating xor-shifts and multiplications mix the
     * bits, then the top 53 bits are scaled by 2^-53. Callers add or XOR a salt into the seed, so
     * equal salts always give equal values.
     */
    private static double randomUnit(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value = value ^ (value >>> 31);
        return (value >>> 11) * 0x1.0p-53;
    }

    /**
     * Post-pass parameters built by postFrame: the mode from BlackFlashTiming.shaderMode, strength
     * in [0, 1], the seed's low 16 bits scaled to [0, 1], the projected focus and the sequence
     * progress.
     */
    public record PostFrame(
            int mode,
            float strength,
            float seed,
            float focusX,
            float focusY,
            float progress
    ) {
    }

    /**
     * Per-impact state. It holds immutable identity from the packet plus mutable counters, flags,
     * trail samples and projected focus that the tick and render handlers update. The constructor
     * clamps chainLevel and builds the travel field from the impact's position, direction and
     * seed.
     */
    private static final class Impact {
        private final Vec3 position;
        private final Vec3 direction;
        private final int attackerId;
        private final int targetId;
        private final long seed;
        private final float strength;
        private final int chainLevel;
        private final BlackFlashStyle style;
        private final long impactTick;
        private final BlackFlashTravel.Field travel;
        /**
         * Target trail samples stored as parallel coordinate arrays; only the first
         * targetTrailCount entries are valid.
         */
        private final double[] targetTrailX = new double[MAX_TARGET_TRAIL_POINTS];
        private final double[] targetTrailY = new double[MAX_TARGET_TRAIL_POINTS];
        private final double[] targetTrailZ = new double[MAX_TARGET_TRAIL_POINTS];
        /**
         * Two-element scratch points reused by the screen bolt code to avoid allocating per
         * segment.
         */
        private final double[] screenScratchA = new double[2];
        private final double[] screenScratchB = new double[2];
        /**
         * One-shot flags, each set the first time its action runs and never cleared.
         */
        private boolean triggered;
        private boolean mainSoundPlayed;
        private boolean echoPlayed;
        private boolean cameraCaptured;
        /**
         * Sentinels that no real tick or age equals, so the first emission is never mistaken for a
         * repeat.
         */
        private long lastAnticipationParticleTick = Long.MIN_VALUE;
        private int lastFloatingInkAge = Integer.MIN_VALUE;
        /**
         * Running particle counts, checked against the BlackFlashMath per-effect caps;
         * particlesEmitted is the lifetime total across all spawners.
         */
        private int particlesEmitted;
        private int anticipationParticlesEmitted;
        private int endpointParticlesEmitted;
        private int targetTrailParticlesEmitted;
        private int floatingInkParticlesEmitted;
        private int thornTuftParticlesEmitted;
        /**
         * Steps used by the last travel advance, which onClientTick reads to charge the shared
         * budget.
         */
        private int surfaceStepsThisTick;
        private int targetTrailCount;
        private boolean targetWasAirborne;
        private boolean landingDustTriggered;
        /**
         * View angles captured when the camera freeze starts and held for its duration.
         */
        private float frozenYaw;
        private float frozenPitch;
        private float frozenRoll;
        /**
         * Projected screen focus in [0, 1]. It stays at the screen center until
         * updateProjectedFocus first runs.
         */
        private double focusU = 0.5;
        private double focusV = 0.5;

        private Impact(
                Vec3 position,
                Vec3 direction,
                int attackerId,
                int targetId,
                long seed,
                float strength,
                int chainLevel,
                BlackFlashStyle style,
                long impactTick
        ) {
            this.position = position;
            this.direction = direction;
            this.attackerId = attackerId;
            this.targetId = targetId;
            this.seed = seed;
            this.strength = strength;
            // Chain level is clamped to 1..9, so a packet sending 0 behaves as 1 and one sending
            // 12 behaves as 9.
            this.chainLevel = Math.max(1, Math.min(9, chainLevel));
            this.style = style;
            this.impactTick = impactTick;
            this.travel = new BlackFlashTravel.Field(
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    direction.f_82479_,
                    direction.f_82480_,
                    direction.f_82481_,
                    seed
            );
        }

        /**
         * Impact strength scaled by BlackFlashTiming.chainScale of the clamped chain level.
         */
        private double visualStrength() {
            return strength * BlackFlashTiming.chainScale(chainLevel);
        }
    }

    /**
     * An active aura: the attacker, a seed for flame shapes, the chain level for opacity, and the
     * game tick after which it is removed.
     */
    private record Zone(
            int attackerId,
            long seed,
            BlackFlashStyle style,
            long endTick,
            int chainLevel
    ) {
    }

    private record ScreenPoint(double x, double y) {
    }

    /**
     * Quad accounting for world rendering. reserve is all or nothing: it refuses when either the
     * per-impact cap of 1408 (880 × 1.6) or the frame cap would be exceeded, and otherwise charges
     * both counts. beginImpact resets only the per-impact count.
     */
    private static final class QuadBudget {
        private int frameQuads;
        private int impactQuads;

        private void beginImpact() {
            impactQuads = 0;
        }

        private boolean reserve(int quads) {
            if (impactQuads + quads > 880 * 1.6
                    || frameQuads + quads > BlackFlashMath.MAX_WORLD_QUADS_PER_FRAME) {
                return false;
            }
            impactQuads += quads;
            frameQuads += quads;
            return true;
        }
    }

    /**
     * Quad accounting for screen overlays against MAX_SCREEN_QUADS_PER_FRAME, all or nothing per
     * request.
     */
    private static final class ScreenQuadBudget {
        private int quads;

        private boolean reserve(int requested) {
            if (quads + requested > BlackFlashMath.MAX_SCREEN_QUADS_PER_FRAME) {
                return false;
            }
            quads += requested;
            return true;
        }
    }
}

/*
 * Draws a black-hole effect entity in two passes. The first pass is a swarm of block debris
 * spiralling into the core. The second is a tilted sphere envelope whose fragments a raymarch
 * shader turns into the lensing and disc image. The render method measures the camera's distance
 * to pick the outside or inside envelope render type, flushes the block batch, pushes a tilted
 * pose, feeds that pose and the entity's appearance values to the shader as uniforms, and emits
 * the sphere. The shader is created by the nested mod-bus subscriber and stored in a static field
 * that the render types read lazily; until it is set, nothing past the debris is drawn.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleLensEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BlackHoleLensRenderer extends EntityRenderer<BlackHoleLensEntity> {

    /**
     * Envelope grid resolution: 24 longitude segments by 16 latitude bands gives 384 quads, or
     * 1536 vertices, per envelope.
     */
    private static final int ENVELOPE_SEGMENTS = 24;
    private static final int ENVELOPE_LATITUDE_BANDS = 16;
    private static final float TWO_PI = (float) Math.PI * 2.0f;
    private static final float HALF_PI = (float) Math.PI * 0.5f;
    /**
     * Keys looked up in GameChangeManager at render time, falling back to the defaults below; each
     * value is clamped where it is read.
     */
    private static final String DEBRIS_VALUE_KEY = "blackhole.debris";
    private static final String RAYMARCH_STEPS_VALUE_KEY = "blackhole.raymarch.steps";
    private static final String VOID_ENABLED_VALUE_KEY = "blackhole.void.enabled";
    private static final int DEFAULT_DEBRIS_COUNT = 28;
    private static final int MAX_DEBRIS_COUNT = 80;
    private static final int DEFAULT_RAYMARCH_STEPS = 128;
    private static final int MIN_RAYMARCH_STEPS = 32;
    private static final int MAX_RAYMARCH_STEPS = 256;
    /**
     * Added per debris index and per random channel, so that neighbouring indices and channels
     * feed widely separated inputs to mixDebrisSeed.
     */
    private static final long DEBRIS_SEED_STEP = 0x9E3779B97F4A7C15L;
    /**
     * Candidate debris blocks; each piece picks one through its own seeded random channel 9.
     */
    private static final BlockState[] DEBRIS_BLOCKS = new BlockState[]{
        Blocks.f_50069_.m_49966_(),
        Blocks.f_50652_.m_49966_(),
        Blocks.f_152550_.m_49966_(),
        Blocks.f_152496_.m_49966_(),
        Blocks.f_50493_.m_49966_(),
        Blocks.f_49994_.m_49966_(),
        Blocks.f_49992_.m_49966_(),
        Blocks.f_50134_.m_49966_(),
        Blocks.f_50730_.m_49966_(),
        Blocks.f_50259_.m_49966_()
    };
    /**
     * The tables have one entry more than the band or segment count so a quad's far edge can be
     * read; longitude entry 24 is angle 2π, which lands on entry 0's position and closes the seam.
     */
    private static final float[] ENVELOPE_SIN_LATITUDE = new float[ENVELOPE_LATITUDE_BANDS + 1];
    private static final float[] ENVELOPE_COS_LATITUDE = new float[ENVELOPE_LATITUDE_BANDS + 1];
    private static final float[] ENVELOPE_SIN_LONGITUDE = new float[ENVELOPE_SEGMENTS + 1];
    private static final float[] ENVELOPE_COS_LONGITUDE = new float[ENVELOPE_SEGMENTS + 1];

    // Precomputed sine/cosine tables for the envelope sphere grid
    static {
        for (int latitude = 0; latitude <= ENVELOPE_LATITUDE_BANDS; latitude++) {
            // Latitude runs from -π/2 at index 0 to +π/2 at index 16; for example, index 8 gives v
            // = 0, the equator.
            float v = -HALF_PI + (float) Math.PI * latitude / ENVELOPE_LATITUDE_BANDS;
            ENVELOPE_SIN_LATITUDE[latitude] = (float) Math.sin(v);
            ENVELOPE_COS_LATITUDE[latitude] = (float) Math.cos(v);
        }
        for (int longitude = 0; longitude <= ENVELOPE_SEGMENTS; longitude++) {
            float u = TWO_PI * longitude / ENVELOPE_SEGMENTS;
            ENVELOPE_SIN_LONGITUDE[longitude] = (float) Math.sin(u);
            ENVELOPE_COS_LONGITUDE[longitude] = (float) Math.cos(u);
        }
    }

    /**
     * Draws the debris blocks with their normal block models.
     */
    private final BlockRenderDispatcher blockRenderer;

    public BlackHoleLensRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = context.m_234597_();
        // A shadow radius of zero keeps the effect from casting a ground shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
        BlackHoleLensEntity entity,
        float entityYaw,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight
    ) {
        // Both radii are compared against the squared camera distance, which avoids a square root;
        // for example, a distortion radius of 6 with the camera 5 blocks away gives 25 ≤ 36, so
        // the camera is inside.
        float coreRadius = entity.getCoreRadius();
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double cameraDistanceSqr = entity.m_20318_(partialTick).m_82557_(cameraPos);
        float distortionRadius = entity.getDistortionRadius();
        boolean cameraInsideEnvelope = cameraDistanceSqr <= distortionRadius * distortionRadius;
        boolean cameraInsideHorizon = cameraDistanceSqr <= coreRadius * coreRadius;
        // Only non-spatial effects get debris.
        if (!entity.isSpatialEffect()) {
            this.drawDebris(entity, partialTick, poseStack, buffers, packedLight, coreRadius);
        }
        // For a non-spatial effect with the camera inside the core, a void value of 0 stops after
        // the debris; the default of 1 keeps the envelope.
        if (!entity.isSpatialEffect() && cameraInsideHorizon && GameChangeManager.getValueInt(VOID_ENABLED_VALUE_KEY, 1) == 0) {
            return;
        }

        // Stays null until the shader registration callback has run.
        ShaderInstance raymarchShader = BlackHoleRenderTypes.raymarchShader();
        if (raymarchShader == null) {
            return;
        }

        // Flushing and ending batches needs the concrete buffer source; any other implementation
        // gets no envelope.
        if (!(buffers instanceof MultiBufferSource.BufferSource source)) {
            return;
        }
        // Flush pending block geometry before drawing the envelope
        source.m_109912_(Sheets.m_110790_());

        // The push keeps the tilt local to the envelope, and it is popped before the batch is
        // ended.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(35.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-8.0f));

        // The pose is taken after the tilt, and both the uniforms and the vertices use it, so the
        // shader's disc frame matches the drawn sphere.
        Matrix4f envelopePose = poseStack.m_85850_().m_252922_();
        // Game ticks plus partial tick, divided by 20 ticks per second; for example, 2400 ticks
        // gives 120 seconds.
        float worldTimeSeconds = (float) (((double) entity.m_9236_().m_46467_() + partialTick) / 20.0);
        setRaymarchUniforms(raymarchShader, entity, envelopePose, coreRadius, worldTimeSeconds, partialTick);

        // The inside type is used when the camera is within the distortion radius; it differs from
        // ENVELOPE only in its depth-test shard, and drawEnvelope reverses the winding for it.
        RenderType envelopeType = cameraInsideEnvelope
            ? BlackHoleRenderTypes.ENVELOPE_INSIDE
            : BlackHoleRenderTypes.ENVELOPE;
        VertexConsumer envelope = buffers.m_6299_(envelopeType);
        drawEnvelope(envelope, envelopePose, distortionRadius, cameraInsideEnvelope);
        poseStack.m_85849_();

        // The uniforms live on the single shared shader instance, so ending this batch now draws
        // with this entity's values before another entity's call overwrites them.
        source.m_109912_(envelopeType);
    }

    /**
     * Each piece runs a repeating cycle. It starts about 8 core radii out and spirals inward, with
     * radius and angle driven by squared progress so it speeds up. It shrinks over the last third
     * and is hidden for the final 1% before restarting outside.
     */
    private void drawDebris(
        BlackHoleLensEntity entity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        float coreRadius
    ) {
        // The count is clamped to 0..80; for example, a value of 200 gives 80 and a negative value
        // gives 0.
        int debrisCount = Math.max(0, Math.min(MAX_DEBRIS_COUNT,
            GameChangeManager.getValueInt(DEBRIS_VALUE_KEY, DEFAULT_DEBRIS_COUNT)));
        if (debrisCount == 0) {
            return;
        }

        // Combines both UUID halves into one seed, so each entity gets its own swarm that stays
        // the same from frame to frame.
        long entitySeed = entity.m_20148_().getMostSignificantBits()
            ^ Long.rotateLeft(entity.m_20148_().getLeastSignificantBits(), 23);
        // The partial tick keeps the motion smooth between game ticks.
        double worldTicks = (double) entity.m_9236_().m_46467_() + partialTick;
        for (int index = 0; index < debrisCount; index++) {
            long seed = mixDebrisSeed(entitySeed + DEBRIS_SEED_STEP * (index + 1L));
            float cycleDuration = lerp(100.0f, 180.0f, debrisRandom(seed, 0));
            // A random phase offset keeps the pieces out of step. For example, with a duration of
            // 140 and offset 0.25 × 140 = 35, game tick 105 gives cycle (105 + 35) / 140 = 1.0, so
            // progress is 0.
            double cycle = (worldTicks + debrisRandom(seed, 1) * cycleDuration) / cycleDuration;
            float progress = (float) (cycle - Math.floor(cycle));
            // Squaring makes the inward motion accelerate. At progress 0.5 the value is 0.25, so
            // with core 1 and outer 8 the orbit radius is 8 + (1.02 − 8) × 0.25 ≈ 6.26.
            float acceleratedProgress = progress * progress;

            float outerRadius = coreRadius * lerp(7.6f, 8.4f, debrisRandom(seed, 2));
            float orbitRadius = lerp(outerRadius, coreRadius * 1.02f, acceleratedProgress);
            float startAngle = TWO_PI * debrisRandom(seed, 3);
            float turns = lerp(1.8f, 3.4f, debrisRandom(seed, 4));
            float orbitAngle = startAngle + TWO_PI * turns * acceleratedProgress;
            float inclination = lerp(-0.62f, 0.62f, debrisRandom(seed, 5));
            float ascendingNode = TWO_PI * debrisRandom(seed, 6);

            float orbitX = (float) Math.cos(orbitAngle) * orbitRadius;
            float flatOrbitZ = (float) Math.sin(orbitAngle) * orbitRadius;
            // The flat orbit is tilted about the x axis by the inclination and then turned about
            // the y axis by the ascending node, so each piece orbits in its own plane.
            float orbitY = -flatOrbitZ * (float) Math.sin(inclination);
            float tiltedOrbitZ = flatOrbitZ * (float) Math.cos(inclination);
            float x = orbitX * (float) Math.cos(ascendingNode) + tiltedOrbitZ * (float) Math.sin(ascendingNode);
            float z = -orbitX * (float) Math.sin(ascendingNode) + tiltedOrbitZ * (float) Math.cos(ascendingNode);

            // Smoothstep shrink over the last third of the cycle
            float shrinkProgress = clamp((progress - 2.0f / 3.0f) * 3.0f, 0.0f, 1.0f);
            // Example: progress 0.8 gives (0.8 − 0.667) × 3 = 0.4, smoothstep 0.4² × (3 − 0.8) =
            // 0.352, and a scale of 1 − 0.7 × 0.352 ≈ 0.75.
            shrinkProgress = shrinkProgress * shrinkProgress * (3.0f - 2.0f * shrinkProgress);
            float debrisScale = lerp(1.0f, 0.30f, shrinkProgress);
            // Skipping the last 1% hides the piece's jump from the core back to its outer radius.
            if (progress >= 0.99f) {
                continue;
            }

            float spinSpeed = lerp(0.018f, 0.045f, debrisRandom(seed, 8));
            float spin = (float) worldTicks * spinSpeed + startAngle;
            // The min keeps the index inside the array.
            int blockIndex = Math.min(DEBRIS_BLOCKS.length - 1,
                (int) (debrisRandom(seed, 9) * DEBRIS_BLOCKS.length));
            poseStack.m_85836_();
            poseStack.m_252880_(x, orbitY, z);
            // Three different rate multipliers make the block tumble about all three axes instead
            // of spinning about one.
            poseStack.m_252781_(Axis.f_252529_.m_252961_(spin + inclination));
            poseStack.m_252781_(Axis.f_252436_.m_252961_(spin * 0.73f + ascendingNode));
            poseStack.m_252781_(Axis.f_252403_.m_252961_(-spin * 0.51f + startAngle));
            poseStack.m_85841_(debrisScale, debrisScale, debrisScale);
            // The block model spans a unit cube from its corner, so this translation centres it on
            // the pivot where the rotations and scale apply.
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            this.blockRenderer.renderSingleBlock(
                DEBRIS_BLOCKS[blockIndex],
                poseStack,
                buffers,
                packedLight,
                OverlayTexture.f_118083_,
                ModelData.EMPTY,
                null
            );
            poseStack.m_85849_();
        }
    }

    // 64-bit avalanche mix of the seed
    private static long mixDebrisSeed(long seed) {
        // Each xor-shift folds high bits into low bits and each multiply spreads them back upward,
        // so adjacent inputs give very different outputs.
        seed ^= seed >>> 33;
        seed *= 0xFF51AFD7ED558CCDL;
        seed ^= seed >>> 33;
        seed *= 0xC4CEB9FE1A85EC53L;
        return seed ^ (seed >>> 33);
    }

    // Deterministic value in [0, 1) for the given seed and channel
    private static float debrisRandom(long seed, int channel) {
        long mixed = mixDebrisSeed(seed + DEBRIS_SEED_STEP * (channel + 1L));
        // Takes the top 24 bits and divides by 2^24. For example, 0x800000 gives 0.5, and the
        // maximum (2^24 − 1) / 2^24 is exactly representable as a float below 1.
        return (float) ((mixed >>> 40) & 0x00FF_FFFFL) / 16777216.0f;
    }

    /**
     * Emits four vertices per latitude band and longitude segment, matching the QUADS mode of both
     * envelope render types.
     */
    private static void drawEnvelope(
        VertexConsumer consumer,
        Matrix4f pose,
        float radius,
        boolean cameraInsideEnvelope
    ) {
        for (int latitude = 0; latitude < ENVELOPE_LATITUDE_BANDS; latitude++) {
            for (int longitude = 0; longitude < ENVELOPE_SEGMENTS; longitude++) {
                // Reverse winding when the camera is inside the sphere
                if (cameraInsideEnvelope) {
                    envelopeVertex(consumer, pose, radius, latitude, longitude + 1);
                    envelopeVertex(consumer, pose, radius, latitude + 1, longitude + 1);
                    envelopeVertex(consumer, pose, radius, latitude + 1, longitude);
                    envelopeVertex(consumer, pose, radius, latitude, longitude);
                } else {
                    envelopeVertex(consumer, pose, radius, latitude, longitude);
                    envelopeVertex(consumer, pose, radius, latitude + 1, longitude);
                    envelopeVertex(consumer, pose, radius, latitude + 1, longitude + 1);
                    envelopeVertex(consumer, pose, radius, latitude, longitude + 1);
                }
            }
        }
    }

    /**
     * Places the vertex on the sphere: cos(lat)·cos(lon)·r, sin(lat)·r, cos(lat)·sin(lon)·r.
     * Latitude index 0 collapses to the bottom pole (0, −r, 0). The colour is opaque white, so the
     * shader supplies every visible colour.
     */
    private static void envelopeVertex(
        VertexConsumer consumer,
        Matrix4f pose,
        float radius,
        int latitude,
        int longitude
    ) {
        float horizontalRadius = ENVELOPE_COS_LATITUDE[latitude] * radius;
        consumer.m_252986_(
                pose,
                horizontalRadius * ENVELOPE_COS_LONGITUDE[longitude],
                ENVELOPE_SIN_LATITUDE[latitude] * radius,
                horizontalRadius * ENVELOPE_SIN_LONGITUDE[longitude]
            )
            .m_85950_(1.0f, 1.0f, 1.0f, 1.0f)
            .m_5752_();
    }

    private static float lerp(float start, float end, float amount) {
        // The amount is not clamped; 0 returns start, 1 returns end, and values outside that range
        // extrapolate.
        return start + (end - start) * amount;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void setRaymarchUniforms(
        ShaderInstance shader,
        BlackHoleLensEntity entity,
        Matrix4f envelopePose,
        float sphereRadius,
        float worldTimeSeconds,
        float partialTick
    ) {
        // The disc frame is expressed in the pose's space: the centre is the transformed origin,
        // and normalizing the axes strips any scale in the pose.
        Vector3f center = envelopePose.transformPosition(new Vector3f());
        Vector3f axisX = envelopePose.transformDirection(new Vector3f(1.0f, 0.0f, 0.0f)).normalize();
        Vector3f axisZ = envelopePose.transformDirection(new Vector3f(0.0f, 0.0f, 1.0f)).normalize();
        // Each uniform is looked up and set only if the shader declares it, so a shader lacking
        // one is skipped for that value rather than failing.
        if (shader.m_173348_("DiscCenter") != null) {
            shader.m_173348_("DiscCenter").m_5889_(center.x, center.y, center.z);
        }
        if (shader.m_173348_("DiscAxisX") != null) {
            shader.m_173348_("DiscAxisX").m_5889_(axisX.x, axisX.y, axisX.z);
        }
        if (shader.m_173348_("DiscAxisZ") != null) {
            shader.m_173348_("DiscAxisZ").m_5889_(axisZ.x, axisZ.y, axisZ.z);
        }
        if (shader.m_173348_("DiscScale") != null) {
            shader.m_173348_("DiscScale").m_5985_(sphereRadius);
        }
        if (shader.m_173348_("RaymarchSteps") != null) {
            // The step count is clamped to 32..256 with a default of 128; for example, 500 gives
            // 256 and 10 gives 32.
            int steps = Math.max(
                MIN_RAYMARCH_STEPS,
                Math.min(MAX_RAYMARCH_STEPS, GameChangeManager.getValueInt(RAYMARCH_STEPS_VALUE_KEY, DEFAULT_RAYMARCH_STEPS))
            );
            shader.m_173348_("RaymarchSteps").m_142617_(steps);
        }
        if (shader.m_173348_("JjkuTime") != null) {
            shader.m_173348_("JjkuTime").m_5985_(worldTimeSeconds);
        }
        if (shader.m_173348_("EffectProfile") != null) {
            // The visual profile is passed as its integer id.
            shader.m_173348_("EffectProfile").m_142617_(entity.getVisualProfile().id());
        }
        setColorUniform(shader, "CoreColor", entity.getCoreColor());
        setColorUniform(shader, "ShellColor", entity.getShellColor());
        if (shader.m_173348_("CoreDarkness") != null) {
            shader.m_173348_("CoreDarkness").m_5985_(entity.getCoreDarkness());
        }
        if (shader.m_173348_("ShellRadius") != null) {
            shader.m_173348_("ShellRadius").m_5985_(entity.getShellRadius());
        }
        if (shader.m_173348_("DistortionRadius") != null) {
            shader.m_173348_("DistortionRadius").m_5985_(entity.getDistortionRadius());
        }
        if (shader.m_173348_("DistortionStrength") != null) {
            shader.m_173348_("DistortionStrength").m_5985_(entity.getDistortionStrength());
        }
        if (shader.m_173348_("RingSharpness") != null) {
            shader.m_173348_("RingSharpness").m_5985_(entity.getRingSharpness());
        }
        if (shader.m_173348_("DiscEnabled") != null) {
            shader.m_173348_("DiscEnabled").m_142617_(entity.isDiscEnabled() ? 1 : 0);
        }
        if (shader.m_173348_("EffectProgress") != null) {
            shader.m_173348_("EffectProgress").m_5985_(entity.getEffectProgress(partialTick));
        }
    }

    private static void setColorUniform(ShaderInstance shader, String name, int packedRgb) {
        if (shader.m_173348_(name) == null) {
            return;
        }

        // For example, 0xFF8000 unpacks to red 1.0, green 128/255 ≈ 0.502 and blue 0.0.
        float red = ((packedRgb >> 16) & 0xFF) / 255.0f;
        float green = ((packedRgb >> 8) & 0xFF) / 255.0f;
        float blue = (packedRgb & 0xFF) / 255.0f;
        shader.m_173348_(name).m_5889_(red, green, blue);
    }

    @Override
    public boolean m_5523_(BlackHoleLensEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Always true, so the entity is never frustum-culled; the envelope and debris reach far
        // beyond the entity's own bounding box.
        return true;
    }

    @Override
    public ResourceLocation m_5478_(BlackHoleLensEntity entity) {
        // The block atlas serves the debris blocks; the envelope draws no texture.
        return InventoryMenu.f_39692_;
    }

    /**
     * Runs on the client mod bus whenever shaders are loaded, including reloads, and replaces the
     * stored instance each time.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ShaderRegistration {

        private ShaderRegistration() {
        }

        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
            // The format matches the envelope render types, whose vertices carry the position and
            // colour that envelopeVertex writes.
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    new ResourceLocation("jujutsucraftaddon", "blackhole_disc"),
                    DefaultVertexFormat.f_85815_
                ),
                shader -> BlackHoleRenderTypes.raymarchShader = shader
            );
        }
    }

    /**
     * Extends RenderType to reach its protected factory method and state shards.
     */
    private static final class BlackHoleRenderTypes extends RenderType {

        private static ShaderInstance raymarchShader;

        /**
         * Premultiplied blending adds the shader's colour as-is and scales the background by 1 −
         * alpha. Alpha 0 therefore adds light as a glow, while alpha 1 replaces the background.
         */
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED_TRANSPARENCY =
            new RenderStateShard.TransparencyStateShard("jjku_premultiplied_transparency", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                );
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

        /**
         * The two false arguments mean the type plays no part in block crumbling and is not sorted
         * on upload.
         */
        private static final RenderType ENVELOPE = m_173215_(
            "jjku_black_hole_raymarch_envelope",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(BlackHoleRenderTypes::raymarchShader))
                .m_173290_(f_110147_)
                .m_110685_(PREMULTIPLIED_TRANSPARENCY)
                .m_110663_(f_110113_)
                .m_110687_(f_110115_)
                .m_110661_(f_110158_)
                .m_110671_(f_110153_)
                .m_110677_(f_110155_)
                .m_110691_(false)
        );

        /**
         * Same as ENVELOPE except for the depth-test shard; it is chosen while the camera is
         * inside the sphere.
         */
        private static final RenderType ENVELOPE_INSIDE = m_173215_(
            "jjku_black_hole_raymarch_envelope_inside",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(BlackHoleRenderTypes::raymarchShader))
                .m_173290_(f_110147_)
                .m_110685_(PREMULTIPLIED_TRANSPARENCY)
                .m_110663_(f_110111_)
                .m_110687_(f_110115_)
                .m_110661_(f_110158_)
                .m_110671_(f_110153_)
                .m_110677_(f_110155_)
                .m_110691_(false)
        );

        private BlackHoleRenderTypes(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState
        ) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Accessor for the shader state's method reference and for the render method's null check.
         */
        private static ShaderInstance raymarchShader() {
            return raymarchShader;
        }
    }
}

/*
 * Draws a screen-space distortion at the end of level rendering around the nearest live
 * sky-surface scene of style 4 that is within range of the camera. For each frame, render picks
 * the scene and copies the main target into a private snapshot. It then builds a view-projection
 * matrix, runs the world post chain, draws the ground mesh and finally runs the grip post chain,
 * which samples the snapshot and a mask. Chains, uniform handles and targets sit in static fields
 * shared by these steps. They are rebuilt when the level, the main target or its size changes, or
 * after a reload or logout. A runtime failure copies the snapshot back into the main target and
 * marks the failed chain so it is not retried until the next rebuild.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.UroPullAutoCapture;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldHandAnchors;
import com.fensafen.jujutsucraftaddon.client.renderer.UroPullGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroPullWorldMesh;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.mixins.PostChainAccessorMixin;
import com.fensafen.jujutsucraftaddon.util.UroPullVisualGeometry;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class UroPullSpaceDistortionEffect {
    private static final ResourceLocation WORLD_POST = new ResourceLocation("jujutsucraftaddon", "shaders/post/uro_pull_space.json");
    private static final ResourceLocation GRIP_POST = new ResourceLocation("jujutsucraftaddon", "shaders/post/uro_pull_grip.json");
    /**
     * Uniform handles looked up once when a chain is built. Every path that drops a chain also
     * clears its map, so no handle outlives its effect.
     */
    private static final Map<String, Uniform> WORLD_UNIFORMS = new HashMap<>();
    private static final Map<String, Uniform> GRIP_UNIFORMS = new HashMap<>();

    private static PostChain worldChain;
    private static PostChain gripChain;
    private static EffectInstance worldEffect;
    private static EffectInstance gripEffect;
    /**
     * Main target instance the cached resources were built against; a different instance forces a
     * full rebuild in ensureOriginal.
     */
    private static RenderTarget target;
    /**
     * Snapshot of the main target's color and depth, taken before any pass draws. Both passes
     * sample it, and every failure path in render copies it back into the main target.
     */
    private static RenderTarget original;
    /**
     * Named targets taken from the grip chain, so they are owned by it: closeChains only drops
     * these references and never releases them separately.
     */
    private static RenderTarget mask;
    private static RenderTarget worldBefore;
    /**
     * Allocated only while the capture system property is set, and released only by clear.
     */
    private static RenderTarget terrainBefore;
    /**
     * Kept as a plain reference so it can be compared by identity with the current level to detect
     * a level change.
     */
    private static Object world;
    /**
     * Starts at -1 so the first comparison with any real target size fails and forces a rebuild.
     */
    private static int width = -1;
    private static int height = -1;
    /**
     * Sticky failure flags: once set, ensureWorld or ensureGrip returns false at once until
     * ensureOriginal resets them during a rebuild.
     */
    private static boolean worldFailed;
    private static boolean gripFailed;
    /**
     * Per-frame results, reset at the top of render and read back through the accessors and the
     * diagnostics record.
     */
    private static boolean applied;
    private static boolean restoredDepth;
    private static boolean groundDrawn;
    private static boolean gripApplied;
    private static boolean devOriginal;
    private static boolean devFallback;
    /**
     * Set from tick, logout and reload-listener callbacks and consumed by the next ensureOriginal;
     * volatile because the reload listener may run on a different thread from rendering.
     */
    private static volatile boolean reload;
    /**
     * Last roll value seen in the camera-angles event; render folds it into the view matrix.
     */
    private static float cameraRoll;
    private static float lastStrength;
    /**
     * Incremented once per frame at the AFTER_SKY stage and stamped into each diagnostics record.
     */
    private static long frame;
    private static String reason = "none";
    private static UroFoldGripMesh.Built lastBuilt;
    private static Diagnostics last = empty();

    private UroPullSpaceDistortionEffect() {}

    public record Diagnostics(int sceneId,
            long frameId,
            double age,
            double strength,
            int triangles,
            int coveredCells,
            double sourceArea,
            double crestAlong,
            double configuredHeight,
            boolean currentHands,
            boolean worldApplied,
            boolean groundDrawn,
            boolean gripApplied,
            boolean depthRestored,
            String fallback) {
    }

    /**
     * Sentinel record with scene id -1 and age -1, used whenever no scene was processed this
     * frame.
     */
    private static Diagnostics empty() {
        return new Diagnostics(-1, 0L, -1D, 0D, 0, 0, 0D, 0D, 0D,
                false, false, false, false, false, "none");
    }

    public static Diagnostics diagnostics() { return last; }
    public static boolean appliedThisFrame() { return applied; }
    public static boolean depthRestoredThisFrame() { return restoredDepth; }
    public static RenderTarget originalScene() { return original; }
    public static String fallbackReason() { return reason; }
    public static float strengthThisFrame() { return lastStrength; }
    /**
     * True while any GPU resource is held; render uses it to free everything once no scene
     * qualifies.
     */
    public static boolean hasTargets() { return original != null || worldChain != null || gripChain != null; }
    public static UroFoldGripMesh.Built builtThisFrame() { return lastBuilt; }

    /**
     * Fields are nulled before the old chains are closed, so a close that throws still leaves no
     * stale reference behind.
     */
    private static void closeChains() {
        PostChain oldWorld = worldChain;
        PostChain oldGrip = gripChain;
        gripChain = null;
        worldChain = null;
        gripEffect = null;
        worldEffect = null;
        worldBefore = null;
        mask = null;
        WORLD_UNIFORMS.clear();
        GRIP_UNIFORMS.clear();
        if (oldWorld != null) {
            oldWorld.close();
        }
        if (oldGrip != null) {
            oldGrip.close();
        }
    }

    /**
     * Frees everything closeChains frees plus the two privately allocated targets and the grip
     * mesh state. Nulling world and target guarantees that the next ensureOriginal takes its
     * rebuild branch.
     */
    public static void clear() {
        closeChains();
        if (original != null) {
            original.m_83930_();
            original = null;
        }
        if (terrainBefore != null) {
            terrainBefore.m_83930_();
            terrainBefore = null;
        }
        target = null;
        world = null;
        lastBuilt = null;
        last = empty();
        UroPullGripMesh.clear();
    }

    /**
     * Throws if the target is null, if its size fields differ from the expected size, or if either
     * id returned by m_83975_ or m_83980_ is negative. Otherwise it makes the two calls on the
     * target. Callers rely on the throw to route into their catch blocks.
     */
    private static void check(RenderTarget fbo, int targetWidth, int targetHeight) {
        if (fbo == null || fbo.f_83915_ != targetWidth || fbo.f_83916_ != targetHeight
                || fbo.m_83975_() < 0 || fbo.m_83980_() < 0) {
            throw new IllegalStateException("A148 missing color/depth target");
        }
        fbo.m_83947_(true);
        fbo.m_83949_();
    }

    /**
     * Rebuilds all state when the level, target instance or size changes, or when a reload is
     * pending. For example, a resize from 1920x1080 to 1280x720 fails the width test, clears
     * everything, resets both failure flags and later allocates a new 1280x720 snapshot.
     */
    private static void ensureOriginal(Minecraft mc, RenderTarget main) {
        if (reload || world != mc.f_91073_ || width != main.f_83915_ || height != main.f_83916_ || target != main) {
            clear();
            world = mc.f_91073_;
            width = main.f_83915_;
            height = main.f_83916_;
            target = main;
            gripFailed = false;
            worldFailed = false;
            reload = false;
        }
        if (original == null) {
            // Created with a depth buffer so that snapshot can copy depth as well as color into
            // it.
            original = new TextureTarget(width, height, true, Minecraft.f_91002_);
            check(original, width, height);
        }
        main.m_83947_(false);
    }

    /**
     * Throws on the first missing name; names added before it stay in the map until the caller's
     * catch clears it.
     */
    private static void uniforms(EffectInstance effect, Map<String, Uniform> map, String... names) {
        for (String name : names) {
            Uniform uniform = effect.m_108952_(name);
            if (uniform == null) {
                throw new IllegalStateException("A148 missing " + name);
            }
            map.put(name, uniform);
        }
    }

    /**
     * Returns true if a chain is cached, false if an earlier attempt failed, and otherwise builds
     * one. The chain must have exactly two passes, and only the first pass's effect receives
     * uniforms. Any exception closes the partial chain, logs once and sets worldFailed.
     */
    private static boolean ensureWorld(Minecraft mc, RenderTarget main) {
        if (worldFailed) return false;
        if (worldChain != null) return true;
        PostChain candidate = null;
        try {
            candidate = new PostChain(mc.m_91097_(), mc.m_91098_(), main, WORLD_POST);
            candidate.m_110025_(width, height);
            List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
            if (passes.size() != 2) {
                throw new IllegalStateException("A148 requires world and preserving copy");
            }
            worldEffect = passes.get(0).m_110074_();
            uniforms(worldEffect, WORLD_UNIFORMS,
                    "PullViewProjection", "PullInverseViewProjection", "PullAnchor",
                    "PullForward", "PullShape", "PullHeight", "PullWave",
                    "PullOwnerMin", "PullOwnerMax", "PullLeftHand", "PullRightHand",
                    "PullLeftShoulder", "PullRightShoulder", "PullHandsValid",
                    "PullCenterClear", "PullNear");
            check(candidate.m_110036_("uro_pull_swap"), width, height);
            worldChain = candidate;
            // Clearing candidate marks the hand-off of ownership to worldChain, so the catch can
            // never close the live chain.
            candidate = null;
            return true;
        } catch (Exception error) {
            if (candidate != null) {
                candidate.close();
            }
            worldChain = null;
            worldEffect = null;
            WORLD_UNIFORMS.clear();
            worldFailed = true;
            JujutsucraftaddonMod.LOGGER.warn("A148 world pass unavailable; textured ground fallback", error);
            return false;
        } finally {
            // Runs on success and failure alike, so the main target always gets the same
            // m_83947_(false) call after chain construction.
            main.m_83947_(false);
        }
    }

    /**
     * Builds the grip chain lazily, like ensureWorld. A false from UroPullGripMesh.shaderReady is
     * not recorded as a failure, so that check is repeated every frame.
     */
    private static boolean ensureGrip(Minecraft mc, RenderTarget main) {
        if (gripFailed || !UroPullGripMesh.shaderReady()) return false;
        if (gripChain != null) return true;
        PostChain candidate = null;
        try {
            candidate = new PostChain(mc.m_91097_(), mc.m_91098_(), main, GRIP_POST);
            candidate.m_110025_(width, height);
            List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
            if (passes.size() != 2) {
                throw new IllegalStateException("A148 requires grip and preserving copy");
            }
            gripEffect = passes.get(0).m_110074_();
            uniforms(gripEffect, GRIP_UNIFORMS,
                    "GripInverseViewProjection", "GripOwnerMin", "GripOwnerMax",
                    "GripLeftHand", "GripRightHand", "GripLeftShoulder",
                    "GripRightShoulder", "GripStrengthPx", "GripCenterClear");
            // Both named targets are validated against the current size before the chain is kept;
            // a mismatch throws into the catch below.
            mask = candidate.m_110036_("uro_pull_mask");
            worldBefore = candidate.m_110036_("uro_pull_world");
            check(mask, width, height);
            check(worldBefore, width, height);
            check(candidate.m_110036_("uro_pull_grip_swap"), width, height);
            gripChain = candidate;
            candidate = null;
            return true;
        } catch (Exception error) {
            if (candidate != null) {
                candidate.close();
            }
            gripChain = null;
            gripEffect = null;
            worldBefore = null;
            mask = null;
            GRIP_UNIFORMS.clear();
            gripFailed = true;
            JujutsucraftaddonMod.LOGGER.warn("A148 grip pass unavailable; textured ground remains", error);
            return false;
        } finally {
            main.m_83947_(false);
        }
    }

    /**
     * Copies color and depth in one blit. GL_NEAREST is required because OpenGL rejects linear
     * filtering for depth blits. Because check enforces equal sizes, the copy is one-to-one.
     */
    private static void snapshot(RenderTarget from, RenderTarget to) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        GL30.glBlitFramebuffer(0, 0, from.f_83915_, from.f_83916_,
                0, 0, to.f_83915_, to.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                GL11.GL_NEAREST);
        to.m_83947_(false);
    }

    /**
     * Picks the qualifying scene with the smallest m_20238_ value from the camera. It skips any
     * scene whose style is not 4, whose m_213877_ is true, or whose owner is not a client player.
     */
    private static UroSkySurfaceEntity select(Minecraft mc, RenderLevelStageEvent event) {
        UroSkySurfaceEntity best = null;
        // The limit is 96 squared (9216) and the comparison is strict, so a scene whose value is
        // exactly 9216 is never picked.
        double nearest = 96D * 96D;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof UroSkySurfaceEntity scene)
                    || scene.style() != 4 || scene.m_213877_()
                    || !(mc.f_91073_.m_6815_(scene.ownerId()) instanceof AbstractClientPlayer)) {
                continue;
            }
            // Example: castStart 100, game time 130 and partial tick 0.5 give age 30.5. With
            // visual_ticks at 40 the scene qualifies; from age 40 onward it is skipped.
            double age = (double) (mc.f_91073_.m_46467_() - scene.castStart()) + event.getPartialTick();
            if (age < 0D || age >= scene.pullVisualValue("visual_ticks")) continue;
            double distance = scene.m_20238_(event.getCamera().m_90583_());
            if (distance < nearest) {
                best = scene;
                nearest = distance;
            }
        }
        return best;
    }

    /**
     * Subtracts the camera in double precision before narrowing to float, so offsets stay accurate
     * even at large world coordinates.
     */
    private static void vector(Map<String, Uniform> map, String name, Vec3 value, Vec3 camera) {
        Vec3 offset = value.m_82546_(camera);
        map.get(name).m_5889_((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_);
    }

    /**
     * Uploads the corners of the owner's box, adjusted by 0.35, 0.2 and 0.35 on the three axes,
     * plus the hand and shoulder points. When hands is null those four uniforms are not written
     * and keep whatever values were last uploaded.
     */
    private static void owner(Map<String, Uniform> map, String prefix,
            Entity owner, Vec3 camera, UroFoldHandAnchors.Snapshot hands) {
        AABB box = owner.m_20191_().m_82377_(0.35D, 0.2D, 0.35D);
        vector(map, prefix + "OwnerMin", new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), camera);
        vector(map, prefix + "OwnerMax", new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), camera);
        if (hands != null) {
            vector(map, prefix + "LeftHand", hands.left().grip(), camera);
            vector(map, prefix + "RightHand", hands.right().grip(), camera);
            vector(map, prefix + "LeftShoulder", hands.left().shoulder(), camera);
            vector(map, prefix + "RightShoulder", hands.right().shoulder(), camera);
        }
    }

    /**
     * Needs a built mesh with vertices and a working grip chain. It saves the main target into
     * worldBefore, prepares the mask from it, draws the grip mask, and only then runs the chain.
     * If no mask was drawn it returns early, and the main target is untouched because it was only
     * read.
     */
    private static void grip(UroSkySurfaceEntity scene, RenderLevelStageEvent event,
            Matrix4f vp, Matrix4f inverse, RenderTarget main) {
        if (lastBuilt == null || lastBuilt.mesh().vertices().isEmpty()
                || !ensureGrip(Minecraft.m_91087_(), main)) return;
        boolean saved = false;
        try {
            snapshot(main, worldBefore);
            saved = true;
            // The mask is cleared with color (0.5, 0.5, 0, 0) before drawing, so pixels the grip
            // mesh does not cover keep that value.
            mask.m_83931_(0.5F, 0.5F, 0F, 0F);
            mask.m_83954_(Minecraft.f_91002_);
            mask.m_83945_(worldBefore);
            mask.m_83947_(false);
            boolean drawn = UroPullGripMesh.drawMask(scene, lastBuilt, vp, event.getCamera().m_90583_());
            main.m_83947_(false);
            if (!drawn) return;

            Minecraft mc = Minecraft.m_91087_();
            Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
            if (owner == null) return;
            owner(GRIP_UNIFORMS, "Grip", owner, event.getCamera().m_90583_(), lastBuilt.hands());
            GRIP_UNIFORMS.get("GripInverseViewProjection").m_5679_(inverse);
            GRIP_UNIFORMS.get("GripStrengthPx").m_5985_((float) scene.pullVisualValue("grip_strength_px"));
            // Non-zero only when the camera entity is the owner and the options check passes; in
            // every other case the clear radius is 0.
            GRIP_UNIFORMS.get("GripCenterClear").m_5985_(mc.m_91288_() == owner && mc.f_91066_.m_92176_().m_90612_()
                    ? (float) scene.pullVisualValue("center_clear") : 0F);
            gripEffect.m_108954_("OriginalSampler", original::m_83975_);
            gripEffect.m_108954_("DepthSampler", original::m_83980_);
            gripEffect.m_108954_("GripSampler", mask::m_83975_);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            // Sampler bindings are registered just before the chain runs, pointing at the pre-pass
            // snapshot, its depth, and the mask.
            gripChain.m_110023_(event.getPartialTick());
            main.m_83945_(worldBefore);
            gripApplied = true;
            restoredDepth = true;
        } catch (RuntimeException error) {
            if (saved) {
                snapshot(worldBefore, main);
                restoredDepth = true;
            }
            if (gripChain != null) {
                gripChain.close();
            }
            gripChain = null;
            gripEffect = null;
            worldBefore = null;
            mask = null;
            GRIP_UNIFORMS.clear();
            gripFailed = true;
            reason = "grip-runtime-failed";
            JujutsucraftaddonMod.LOGGER.warn("A148 grip failure; combined world restored", error);
        } finally {
            main.m_83947_(false);
        }
    }

    /**
     * Clears every per-frame result first, so accessors and diagnostics never report the previous
     * frame. With no level it returns early, and with no scene it also frees all held resources.
     */
    private static void render(RenderLevelStageEvent event) {
        gripApplied = false;
        groundDrawn = false;
        restoredDepth = false;
        applied = false;
        lastStrength = 0F;
        lastBuilt = null;
        last = empty();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        UroSkySurfaceEntity scene = select(mc, event);
        if (scene == null) {
            if (hasTargets()) {
                clear();
            }
            return;
        }
        // GL state is captured before any work and restored in the innermost finally, so the
        // passes may change blend, depth, bindings and program freely.
        SavedState savedState = SavedState.capture();
        RenderTarget main = mc.m_91385_();
        boolean saved = false;
        double age = (double) (mc.f_91073_.m_46467_() - scene.castStart()) + event.getPartialTick();
        UroPullVisualGeometry.Profile profile = UroPullWorldMesh.profile(scene);
        lastStrength = (float) UroPullVisualGeometry.strength(age, profile);
        reason = "none";
        try {
            ensureOriginal(mc, main);
            snapshot(main, original);
            saved = true;

            // The view rotation applies the captured roll, then the m_90589_ angle, then the
            // m_90590_ angle plus 180 degrees. Multiplying the event's projection by this rotation
            // gives the camera-relative view-projection.
            PoseStack view = new PoseStack();
            view.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
            view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180F));
            Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(view.m_85850_().m_252922_());
            Matrix4f inverse = new Matrix4f(vp).invert();
            // A degenerate matrix throws here, after the snapshot, so the catch can restore the
            // main target.
            if (!vp.isFinite() || !inverse.isFinite()) {
                throw new IllegalStateException("A148 non-finite view");
            }
            // Built before any pass because the grip pass reuses it; diagnostics report its
            // presence as currentHands.
            lastBuilt = UroPullGripMesh.build(scene, event.getPartialTick());

            // With devOriginal set, the snapshot is still taken but no pass or mesh is drawn,
            // leaving the scene as it was.
            if (!devOriginal) {
                // In the fallback case neither chain runs, but the ground mesh is still drawn
                // below and reason records why.
                boolean fallback = devFallback || UroSkyDistortionEffect.shaderPackActive();
                if (fallback) {
                    reason = devFallback ? "dev-forced" : "shaderpack";
                } else if (ensureWorld(mc, main)) {
                    Vec3 camera = event.getCamera().m_90583_();
                    Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
                    UroFoldHandAnchors.Snapshot hands = owner instanceof AbstractClientPlayer player
                            ? UroFoldHandAnchors.snapshot(player) : null;
                    WORLD_UNIFORMS.get("PullViewProjection").m_5679_(vp);
                    WORLD_UNIFORMS.get("PullInverseViewProjection").m_5679_(inverse);
                    vector(WORLD_UNIFORMS, "PullAnchor", scene.m_20182_(), camera);
                    // Forward is the horizontal unit vector for the surface yaw: yaw 0 gives (0,
                    // 0, 1), and yaw 90 gives (-1, 0, 0).
                    double yaw = Math.toRadians(scene.surfaceYaw());
                    WORLD_UNIFORMS.get("PullForward").m_5889_(
                            (float) -Math.sin(yaw), 0F, (float) Math.cos(yaw));
                    // The third component carries this frame's strength, so one vec3 holds radius,
                    // compression and strength.
                    WORLD_UNIFORMS.get("PullShape").m_5889_((float) profile.radius(),
                            (float) profile.compression(), lastStrength);
                    WORLD_UNIFORMS.get("PullWave").m_5889_((float) profile.waveHeight(),
                            (float) profile.waveWidth(),
                            (float) UroPullVisualGeometry.waveCenter(age, profile));
                    WORLD_UNIFORMS.get("PullHeight").m_5889_(
                            (float) scene.pullVisualValue("world_height_min"),
                            (float) scene.pullVisualValue("world_height_max"),
                            (float) scene.pullVisualValue("world_height_fade"));
                    owner(WORLD_UNIFORMS, "Pull", owner, camera, hands);
                    WORLD_UNIFORMS.get("PullHandsValid").m_5985_(hands == null ? 0F : 1F);
                    WORLD_UNIFORMS.get("PullCenterClear").m_5985_(mc.m_91288_() == owner
                            && mc.f_91066_.m_92176_().m_90612_()
                            ? (float) scene.pullVisualValue("center_clear") : 0F);
                    WORLD_UNIFORMS.get("PullNear").m_7971_(
                            (float) scene.pullVisualValue("near_fade_start"),
                            (float) scene.pullVisualValue("near_fade_end"));
                    // Depth is read from the snapshot rather than from the target the chain writes
                    // into.
                    worldEffect.m_108954_("DepthSampler", original::m_83980_);
                    RenderSystem.disableBlend();
                    RenderSystem.disableDepthTest();
                    RenderSystem.resetTextureMatrix();
                    worldChain.m_110023_(event.getPartialTick());
                    // restoredDepth records that this m_83945_ call from the snapshot followed the
                    // chain run.
                    main.m_83945_(original);
                    restoredDepth = true;
                    applied = true;
                } else {
                    reason = "world-chain-failed";
                }

                // Debug capture only: the main target is saved before the ground mesh is drawn so
                // the hook can compare the before and after images.
                if (Boolean.getBoolean("jjkur.a148capture")) {
                    if (terrainBefore == null) {
                        terrainBefore = new TextureTarget(width, height, true, Minecraft.f_91002_);
                        check(terrainBefore, width, height);
                    }
                    snapshot(main, terrainBefore);
                }
                main.m_83947_(false);
                // Drawn after the world pass and before grip, so the grip snapshot in worldBefore
                // already includes the ground.
                groundDrawn = UroPullWorldMesh.drawAfterWorld(scene, event.getPartialTick(),
                        vp, event.getCamera().m_90583_());
                last = diagnostics(scene, age, profile);
                if (Boolean.getBoolean("jjkur.a148capture")) {
                    UroPullAutoCapture.onTerrainPass(scene, event,
                            terrainBefore.m_83975_(), main.m_83975_());
                }
                // Grip runs only on the non-fallback path. It can still decline if its shader or
                // mesh is not ready, and it reports its own failures without reaching this catch.
                if (!fallback) {
                    grip(scene, event, vp, inverse, main);
                }
            }
        } catch (RuntimeException error) {
            if (saved) {
                snapshot(original, main);
                restoredDepth = true;
            }
            closeChains();
            worldFailed = true;
            reason = "world-runtime-failed";
            applied = false;
            JujutsucraftaddonMod.LOGGER.warn("A148 world failure; original color/depth restored", error);
            try {
                main.m_83947_(false);
                PoseStack view = new PoseStack();
                view.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
                view.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
                view.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180F));
                Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(view.m_85850_().m_252922_());
                groundDrawn = UroPullWorldMesh.drawAfterWorld(scene, event.getPartialTick(),
                        vp, event.getCamera().m_90583_());
            } catch (RuntimeException fallbackError) {
                JujutsucraftaddonMod.LOGGER.warn("A148 guarded ground fallback unavailable", fallbackError);
            }
        } finally {
            // Diagnostics are refreshed here so they include the grip result and any failure
            // reason. The capture hook receives -1 as the snapshot id when no snapshot was taken.
            main.m_83947_(false);
            last = diagnostics(scene, age, profile);
            try {
                if (Boolean.getBoolean("jjkur.a148capture")) {
                    UroPullAutoCapture.onPullPass(scene, event, saved ? original.m_83975_() : -1,
                            main.m_83975_(), applied, reason);
                }
            } finally {
                // Nested finally so saved GL state is restored even if the capture hook throws.
                savedState.restore();
            }
        }
    }

    /**
     * crestAlong is the current wave center and configuredHeight is the profile's wave height; the
     * mesh counts are read from UroPullWorldMesh for this scene.
     */
    private static Diagnostics diagnostics(UroSkySurfaceEntity scene,
            double age, UroPullVisualGeometry.Profile profile) {
        return new Diagnostics(scene.m_19879_(), frame, age, lastStrength,
                UroPullWorldMesh.triangleCount(scene), UroPullWorldMesh.coveredCells(scene),
                UroPullWorldMesh.sourceArea(scene), UroPullVisualGeometry.waveCenter(age, profile),
                profile.waveHeight(), lastBuilt != null, applied, groundDrawn, gripApplied,
                restoredDepth, reason);
    }

    /**
     * Both debug toggles throw unless the capture system property is set, so they cannot change
     * rendering in normal runs.
     */
    public static void devOriginalFrame(boolean value) {
        if (!Boolean.getBoolean("jjkur.a148capture")) throw new IllegalStateException("A148 private capture required");
        devOriginal = value;
    }

    public static void devForceFallback(boolean value) {
        if (!Boolean.getBoolean("jjkur.a148capture")) throw new IllegalStateException("A148 private capture required");
        devFallback = value;
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        /**
         * Low priority so other listeners at these stages run first. AFTER_SKY starts a new frame
         * id and clears diagnostics, and AFTER_LEVEL does the rendering.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void level(RenderLevelStageEvent event) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                frame++;
                last = empty();
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                render(event);
            }
        }

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Flags a rebuild at the end of a client tick whenever the level reference no longer
            // matches the cached one.
            if (event.phase == TickEvent.Phase.END && world != Minecraft.m_91087_().f_91073_) {
                reload = true;
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Frees resources at once and also flags a reload, so the next frame rebuilds from
            // scratch.
            clear();
            reload = true;
        }

        /**
         * Lowest priority so the stored roll is the value after every other listener has adjusted
         * it.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void camera(ViewportEvent.ComputeCameraAngles event) {
            cameraRoll = event.getRoll();
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Any resource reload only sets the flag, and the shader chains are rebuilt on the
            // next rendered frame.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> reload = true);
        }
    }

    /**
     * Snapshot of the GL and RenderSystem state that the passes change, covering twelve texture
     * units, both framebuffer bindings, viewport, blend, depth, cull and the shader.
     */
    private record SavedState(boolean blend, boolean depth, boolean cull, boolean mask,
            int function, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
            int eqRgb, int eqAlpha, int readFbo, int drawFbo, int activeTexture,
            int[] textures, int[] shaderTextures, int program, int[] viewport,
            ShaderInstance previousShader) {
        /**
         * Visits each of the twelve units to read its 2D binding, then reselects the originally
         * active unit so capturing leaves no change.
         */
        static SavedState capture() {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] textures = new int[12];
            int[] shaderTextures = new int[12];
            for (int i = 0; i < textures.length; i++) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                shaderTextures[i] = RenderSystem.getShaderTexture(i);
            }
            GlStateManager._activeTexture(active);
            int[] bounds = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, bounds);
            return new SavedState(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA), GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), active, textures,
                    shaderTextures, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    bounds, RenderSystem.getShader());
        }

        /**
         * Rebinds textures unit by unit, then reselects the saved active unit after the loop;
         * restoring it earlier would let the loop overwrite it. setShader is followed by a direct
         * program bind so the bound program matches the captured id.
         */
        void restore() {
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(mask);
            RenderSystem.depthFunc(function);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            for (int i = 0; i < textures.length; i++) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(textures[i]);
            }
            GlStateManager._activeTexture(activeTexture);
            RenderSystem.setShader(() -> previousShader);
            GlStateManager._glUseProgram(program);
        }
    }
}

/*
 * Draws a screen-space distortion around black-hole entities by running a post-processing chain
 * loaded from blackhole.json after the level is rendered. On each AFTER_LEVEL stage, render checks
 * the GameChangeManager toggle and rebuilds the chain when the main target or size changes. It
 * then gathers up to four lens targets through findLensTargets and project, writes them into
 * uniforms cached from the chain's first pass, and runs the chain. ensureChain and closeChain set
 * and clear the chain and every cached uniform together, so the uniforms are non-null only while a
 * chain exists. A failed load is remembered for its width and height so it is not retried every
 * frame, and resource reloads, world changes and logout close the chain on the render thread.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.boss.BossClientConfig;
import com.fensafen.jujutsucraftaddon.client.boss.BossPresentationMath;
import com.fensafen.jujutsucraftaddon.client.boss.BossPresentationVisibility;
import com.fensafen.jujutsucraftaddon.entity.BlackHoleChargingEntity;
import com.fensafen.jujutsucraftaddon.entity.BlackHoleLensEntity;
import com.fensafen.jujutsucraftaddon.entity.Blackhole3dEntity;
import com.fensafen.jujutsucraftaddon.entity.boss.BossArenaVisualEntity;
import com.fensafen.jujutsucraftaddon.entity.boss.BossTechniqueProjectile;
import com.fensafen.jujutsucraftaddon.mixins.PostChainAccessorMixin;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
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

import org.joml.Vector4f;

/**
 * Applies black-hole screen distortion through an isolated mod-owned post chain.
 */
public final class BlackHoleLensingEffect {

    /** Most lens sources passed to the shader in one frame. */
    private static final int MAX_LENS_SOURCES = 4;

    /**
     * Post chain definition; its first pass must declare every uniform that ensureChain looks up,
     * or loading fails.
     */
    private static final ResourceLocation POST_CHAIN =
            new ResourceLocation("jujutsucraftaddon", "shaders/post/blackhole.json");
    /**
     * GameChangeManager key read with 1 as the second argument; only the value 0 turns the effect
     * off and closes the chain.
     */
    private static final String VALUE_KEY = "blackhole.shader";
    /**
     * Squared so it compares directly with the squared distance computed in findLensTargets;
     * sources farther than 128 blocks are skipped.
     */
    private static final double MAX_DISTANCE_SQR = 128.0D * 128.0D;
    /**
     * Default radiusScale, kept only by the branches for Blackhole3dEntity and
     * BlackHoleChargingEntity; every other branch sets 1.
     */
    private static final float SCREEN_RADIUS_SCALE = 1.7F;
    /**
     * Clamp range for the screen radius of non-boss sources; boss sources use 0.0001 to 0.12
     * instead.
     */
    private static final float MIN_SCREEN_RADIUS = 0.018F;
    private static final float MAX_SCREEN_RADIUS = 0.48F;
    /**
     * Multiplier from screen radius to the culling and fade radius for non-spatial lenses; spatial
     * lenses use their own influenceScale.
     */
    private static final float EFFECT_RADIUS_SCALE = 3.0F;
    /**
     * Fraction of the effect radius, measured beyond the screen edge, at which the off-screen fade
     * begins.
     */
    private static final float OFFSCREEN_FADE_START = 0.82F;

    /**
     * One projected source: center in 0..1 screen coordinates, radius in the same height-based
     * units, and fade and scale values for the shader. distanceSqr only orders candidates, while
     * spatial and boss choose the selection group, and spatial also drives the swirl-fade uniform.
     */
    private record LensTarget(float centerX, float centerY, float radius, float strength,
                              float edgeFade, float influenceScale,
                              double distanceSqr, boolean spatial, boolean boss) {}

    /**
     * Volatile because the reload listener may write these off the render thread while render
     * reads them on it.
     */
    private static volatile ResourceManager currentResources;
    private static volatile boolean resourcesChanged;
    /**
     * Owned chain and the main target it was built against; chainTarget, chainWidth and
     * chainHeight detect when it must be rebuilt.
     */
    private static PostChain chain;
    private static RenderTarget chainTarget;
    /**
     * Index i matches the shader uniform with suffix i, with index 0 carrying no suffix; filled
     * only by ensureChain and emptied by closeChain.
     */
    private static final Uniform[] centerUniforms = new Uniform[MAX_LENS_SOURCES];
    private static final Uniform[] radiusUniforms = new Uniform[MAX_LENS_SOURCES];
    private static final Uniform[] strengthUniforms = new Uniform[MAX_LENS_SOURCES];
    private static final Uniform[] edgeFadeUniforms = new Uniform[MAX_LENS_SOURCES];
    private static final Uniform[] influenceScaleUniforms = new Uniform[MAX_LENS_SOURCES];
    private static final Uniform[] swirlFadeUniforms = new Uniform[MAX_LENS_SOURCES];
    private static Uniform lensCountUniform;
    private static Uniform animationTimeUniform;
    /**
     * -1 while no chain exists.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Set after a load or render failure; ensureChain refuses to retry while the size still equals
     * failedWidth by failedHeight.
     */
    private static boolean loadFailed;
    private static int failedWidth = -1;
    private static int failedHeight = -1;
    /**
     * Latest roll from ComputeCameraAngles, needed because the Camera angles used in project carry
     * no roll.
     */
    private static float cameraRoll;
    /**
     * Level seen on the last client tick; compared by identity to detect a world change.
     */
    private static ClientLevel observedLevel;

    private BlackHoleLensingEffect() {}

    /**
     * Records the new resources, then invalidates now on the render thread or queues the work.
     * render also checks resourcesChanged, so whichever runs first does the work.
     */
    private static void onResourcesReloaded(ResourceManager resourceManager) {
        currentResources = resourceManager;
        resourcesChanged = true;
        loadFailed = false;
        if (RenderSystem.isOnRenderThread()) {
            invalidateForReload();
        } else {
            RenderSystem.recordRenderCall(BlackHoleLensingEffect::invalidateIfPending);
        }
    }

    /**
     * The flag check makes a queued call a no-op when render has already handled the reload.
     */
    private static void invalidateIfPending() {
        if (resourcesChanged) invalidateForReload();
    }

    /**
     * The old chain was built from stale resources, so it is always closed; it is rebuilt at once
     * only if one existed and the effect is on, otherwise the next frame with a lens builds it.
     */
    private static void invalidateForReload() {
        boolean rebuild = chain != null;
        closeChain();
        resourcesChanged = false;
        loadFailed = false;
        if (rebuild && GameChangeManager.getValueInt(VALUE_KEY, 1) != 0) {
            Minecraft minecraft = Minecraft.m_91087_();
            ensureChain(minecraft, minecraft.m_91385_(),
                    minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
        }
    }

    private static void render(RenderLevelStageEvent event) {
        // The chain runs only once per frame, at AFTER_LEVEL; other stages return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (resourcesChanged) invalidateIfPending();

        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, or when m_91288_ returns null, the chain is released instead of being
        // kept alive.
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) {
            closeChain();
            return;
        }
        if (GameChangeManager.getValueInt(VALUE_KEY, 1) == 0) {
            closeChain();
            loadFailed = false;
            return;
        }

        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        RenderTarget mainTarget = minecraft.m_91385_();
        // A new main target or size needs a new chain; clearing loadFailed gives the new size a
        // fresh load attempt.
        if (chain != null && (chainTarget != mainTarget || chainWidth != width
                || chainHeight != height)) {
            closeChain();
            loadFailed = false;
            ensureChain(minecraft, mainTarget, width, height);
        }

        // For example 1920 by 1080 gives 1.78; a zero height falls back to 1 and avoids division
        // by zero.
        float screenAspect = height > 0 ? width / (float) height : 1.0F;
        List<LensTarget> lensTargets = findLensTargets(event, minecraft, screenAspect);
        // Targets are found before the chain is ensured, so no chain is built while no lens is in
        // view.
        if (lensTargets.isEmpty() || !ensureChain(minecraft, mainTarget, width, height)) return;

        try {
            // Slots at or beyond the lens count are not written this frame and keep their earlier
            // values.
            lensCountUniform.m_142617_(lensTargets.size());
            for (int index = 0; index < lensTargets.size(); index++) {
                LensTarget lensTarget = lensTargets.get(index);
                centerUniforms[index].m_7971_(lensTarget.centerX(), lensTarget.centerY());
                radiusUniforms[index].m_5985_(lensTarget.radius());
                strengthUniforms[index].m_5985_(lensTarget.strength());
                edgeFadeUniforms[index].m_5985_(lensTarget.edgeFade());
                influenceScaleUniforms[index].m_5985_(lensTarget.influenceScale());
                swirlFadeUniforms[index].m_5985_(lensTarget.spatial() ? 1.0F : 0.0F);
            }
            // Ticks become seconds at 20 per tick, for example (200 + 0.5) / 20 = 10.025.
            float worldTimeSeconds = (float) (((double) minecraft.f_91073_.m_46467_()
                    + event.getPartialTick()) / 20.0);
            animationTimeUniform.m_5985_(worldTimeSeconds);

            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.m_110023_(event.getPartialTick());
        } catch (RuntimeException failure) {
            closeChain();
            loadFailed = true;
            failedWidth = width;
            failedHeight = height;
            JujutsucraftaddonMod.LOGGER.error(
                    "Black-hole lensing stopped after a rendering failure; meshes remain visible",
                    failure);
        } finally {
            // Runs after success and after failure alike: calls m_83947_ on the main target and
            // restores the texture matrix, shader color, blend, depth mask and depth test for
            // later rendering.
            mainTarget.m_83947_(false);
            RenderSystem.resetTextureMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Projects every eligible entity, sorts the results nearest first, then fills slots in three
     * passes: at most one non-spatial non-boss lens, then spatial non-boss lenses until four, then
     * as many boss lenses as bossLensSlots allows. For example, sorted spatial A, regular B,
     * regular C and boss D select B, then A, then D only if at least one boss slot is granted; C
     * is always dropped.
     */
    private static List<LensTarget> findLensTargets(RenderLevelStageEvent event,
                                                    Minecraft minecraft,
                                                    float screenAspect) {
        Vec3 cameraPosition = event.getCamera().m_90583_();
        List<LensTarget> candidates = new ArrayList<>();
        boolean bossLensing = BossClientConfig.lensingAllowed();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Boss sources are non-fire technique projectiles and non-shrine arena visuals, and
            // they count only while the boss config allows lensing.
            boolean bossSource = (entity instanceof BossTechniqueProjectile projectile
                            && !projectile.isFire()) ||
                    (entity instanceof BossArenaVisualEntity arena && !arena.isShrine());
            // The three black-hole entity types always pass this filter; anything else passes only
            // as an allowed boss source.
            if (!(entity instanceof Blackhole3dEntity)
                    && !(entity instanceof BlackHoleChargingEntity)
                    && !(entity instanceof BlackHoleLensEntity)
                    && (!bossSource || !bossLensing)) {
                continue;
            }
            // Entities for which m_213877_ returns true are skipped.
            if (entity.m_213877_()) continue;

            // Range and ordering use the m_20182_ position, while project uses the partial-tick
            // position.
            double distanceSqr = entity.m_20182_().m_82557_(cameraPosition);
            if (distanceSqr > MAX_DISTANCE_SQR) continue;
            LensTarget candidate = project(event, entity, screenAspect, distanceSqr);
            if (candidate != null) candidates.add(candidate);
        }
        if (candidates.isEmpty()) return List.of();

        // Ascending order, so each selection pass meets the nearest candidates first.
        candidates.sort(Comparator.comparingDouble(LensTarget::distanceSqr));
        List<LensTarget> selected = new ArrayList<>(MAX_LENS_SOURCES);
        for (LensTarget candidate : candidates) {
            // Only the nearest non-spatial, non-boss lens is admitted.
            if (!candidate.spatial() && !candidate.boss()) {
                selected.add(candidate);
                break;
            }
        }
        for (LensTarget candidate : candidates) {
            if (selected.size() >= MAX_LENS_SOURCES) break;
            if (candidate.spatial() && !candidate.boss()) selected.add(candidate);
        }
        int bossSlots = BossPresentationMath.bossLensSlots(selected.size(), MAX_LENS_SOURCES);
        for (LensTarget candidate : candidates) {
            if (bossSlots == 0) break;
            if (candidate.boss()) { selected.add(candidate); bossSlots--; }
        }
        return selected;
    }

    /**
     * Returns null when a boss source is hidden, the point is behind the camera, or its influence
     * lies wholly off screen; otherwise it derives a screen radius and an edge fade for the lens.
     */
    private static LensTarget project(RenderLevelStageEvent event, Entity blackHole,
                                      float screenAspect, double distanceSqr) {
        Camera camera = event.getCamera();
        // Covers every projectile and arena visual; fire projectiles and shrine arenas were
        // already filtered out by findLensTargets.
        boolean bossSource = blackHole instanceof BossTechniqueProjectile
                || blackHole instanceof BossArenaVisualEntity;
        Vec3 sourcePosition = blackHole.m_20318_(event.getPartialTick());
        // Arena visuals are projected from a point 12 blocks above the entity.
        if (blackHole instanceof BossArenaVisualEntity) sourcePosition = sourcePosition.m_82520_(0.0D, 12.0D, 0.0D);
        if (bossSource && !BossPresentationVisibility.visible(Minecraft.m_91087_(),
                camera.m_90583_(), sourcePosition)) return null;
        Vec3 relative = sourcePosition.m_82546_(camera.m_90583_());

        // Rebuilds the view rotation from cameraRoll and the two camera angles, in this order and
        // with 180 added to the second angle, so the projection matches the rendered view.
        PoseStack viewStack = new PoseStack();
        viewStack.m_252781_(Axis.f_252403_.m_252977_(cameraRoll));
        viewStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        viewStack.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));

        // w = 1 marks a point, so the view rotation and then the projection matrix yield clip
        // coordinates.
        Vector4f clip = new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1.0F);
        clip.mul(viewStack.m_85850_().m_252922_());
        clip.mul(event.getProjectionMatrix());
        // A non-positive or non-finite w means the point lies behind the camera or cannot be
        // projected.
        if (!Float.isFinite(clip.w) || clip.w <= 0.0F) return null;

        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) return null;

        // Estimate the rendered visual radius relative to the screen height.
        float influenceScale = 18.0F;
        // The defaults of 18, non-spatial and SCREEN_RADIUS_SCALE hold for Blackhole3dEntity and
        // the last branch; influenceScale still reaches the shader for them, though culling uses
        // EFFECT_RADIUS_SCALE.
        boolean spatial = false;
        float radiusScale = SCREEN_RADIUS_SCALE;
        float worldRadius;
        float strength;
        if (blackHole instanceof BossTechniqueProjectile projectile) {
            // Anchored projectiles get a larger radius and stronger distortion: 0.60 and 0.24
            // against 0.48 and 0.16.
            worldRadius = projectile.isAnchored() ? 0.60F : 0.48F;
            radiusScale = 1.0F;
            strength = projectile.isAnchored() ? 0.24F : 0.16F;
            influenceScale = 2.5F; spatial = true;
        } else if (blackHole instanceof BossArenaVisualEntity arena) {
            // The radius grows linearly over the first 12 units of visual age and then holds at 3:
            // age 6 gives 3 * 0.5 = 1.5.
            worldRadius = 3.0F * Math.min(1.0F, arena.visualAge(event.getPartialTick()) / 12.0F);
            radiusScale = 1.0F; strength = arena.isClashing() ? 0.08F : 0.20F;
            influenceScale = 2.0F; spatial = true;
        } else if (blackHole instanceof BlackHoleLensEntity lens) {
            worldRadius = lens.getCoreRadius();
            radiusScale = 1.0F;
            strength = lens.getDistortionStrength();
            // Influence is the ratio of distortion radius to core radius, for example 6 / 2 = 3;
            // the 1e-4 floor prevents division by zero for a zero core.
            influenceScale = lens.getDistortionRadius()
                    / Math.max(worldRadius, 1.0E-4F);
            spatial = lens.isSpatialEffect();
        } else if (blackHole instanceof Blackhole3dEntity cinematic) {
            worldRadius = 0.9375F * cinematic.getRenderScale();
            strength = 0.48F;
        } else {
            // Only BlackHoleChargingEntity reaches this branch, since findLensTargets admits no
            // other type; its radius is 4.30 * 0.5 = 2.15.
            worldRadius = 4.30F * 0.5F;
            strength = 0.44F;
        }
        // Projected size shrinks with depth w. For a charging source with m11 = 1.73 at w = 20:
        // 1.7 * 2.15 * 1.73 / 40 = 0.158, inside the 0.018..0.48 clamp.
        float projectionScaleY = Math.abs(event.getProjectionMatrix().m11());
        float screenRadius = radiusScale * worldRadius * projectionScaleY / (2.0F * clip.w);
        // Boss sources and regular sources use separate screen-radius ranges.
        screenRadius = Mth.m_14036_(screenRadius,
                bossSource ? 0.0001F : MIN_SCREEN_RADIUS, bossSource ? 0.12F : MAX_SCREEN_RADIUS);

        // Maps NDC from -1..1 to 0..1, so 0.5 is the screen center.
        float centerX = ndcX * 0.5F + 0.5F;
        float centerY = ndcY * 0.5F + 0.5F;

        // Keep the influence active while the center slides beyond the screen edge, then fade it out.
        float nearestScreenX = Mth.m_14036_(centerX, 0.0F, 1.0F);
        float nearestScreenY = Mth.m_14036_(centerY, 0.0F, 1.0F);
        // Distance from the screen rectangle, zero while the center is on screen; x is scaled by
        // the aspect ratio so it matches the height-based radius, for example centerX 1.1 at
        // aspect 1.78 gives 0.178.
        float outsideX = (centerX - nearestScreenX) * screenAspect;
        float outsideY = centerY - nearestScreenY;
        float distanceToScreen = Mth.m_14116_(
                outsideX * outsideX + outsideY * outsideY);
        // Sources whose influence circle misses the screen entirely are dropped here.
        float effectRadius = screenRadius * (spatial ? influenceScale : EFFECT_RADIUS_SCALE);
        if (distanceToScreen > effectRadius) return null;

        // A smoothstep fade over the last 18 percent of the effect radius. With effectRadius 0.5,
        // the fade runs from 0.41 to 0.5, and a distance of 0.455 gives progress 0.5 and an edge
        // fade of 0.5.
        float fadeStart = effectRadius * OFFSCREEN_FADE_START;
        float fadeRange = Math.max(effectRadius - fadeStart, 1.0E-4F);
        float fadeProgress = Mth.m_14036_(
                (distanceToScreen - fadeStart) / fadeRange, 0.0F, 1.0F);
        float smoothFade = fadeProgress * fadeProgress * (3.0F - 2.0F * fadeProgress);
        // Boss edge fade is scaled down to 0.12 of the computed value.
        return new LensTarget(centerX, centerY, screenRadius, strength,
                (1.0F - smoothFade) * (bossSource ? 0.12F : 1.0F), influenceScale,
                distanceSqr, spatial, bossSource);
    }

    /**
     * Returns true when a chain is ready. Otherwise it builds one, checks that every uniform
     * exists, and commits it only on full success; any failure closes the partial chain and
     * records the failed size.
     */
    private static boolean ensureChain(Minecraft minecraft, RenderTarget mainTarget, int width, int height) {
        if (chain != null) return true;
        // Skips a retry at a size that has already failed.
        if (loadFailed && failedWidth == width && failedHeight == height) return false;

        PostChain candidate = null;
        try {
            // Prefers the resources from the latest reload over those from m_91098_.
            ResourceManager resourceManager = currentResources != null ? currentResources
                    : minecraft.m_91098_();
            candidate = new PostChain(minecraft.m_91097_(), resourceManager,
                    mainTarget, POST_CHAIN);
            candidate.m_110025_(width, height);

            // The passes are reached through the mixin accessor, and all uniforms are looked up on
            // the first pass only.
            List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
            if (passes.isEmpty()) throw new IllegalStateException("Black-hole post chain contains no passes");

            Uniform[] newCenters = new Uniform[MAX_LENS_SOURCES];
            Uniform[] newRadii = new Uniform[MAX_LENS_SOURCES];
            Uniform[] newStrengths = new Uniform[MAX_LENS_SOURCES];
            Uniform[] newEdgeFades = new Uniform[MAX_LENS_SOURCES];
            Uniform[] newInfluenceScales = new Uniform[MAX_LENS_SOURCES];
            Uniform[] newSwirlFades = new Uniform[MAX_LENS_SOURCES];
            for (int index = 0; index < MAX_LENS_SOURCES; index++) {
                // Index 0 maps to names like BlackHoleCenter, and index 1 to BlackHoleCenter1.
                String suffix = index == 0 ? "" : Integer.toString(index);
                newCenters[index] = passes.get(0).m_110074_().m_108952_("BlackHoleCenter" + suffix);
                newRadii[index] = passes.get(0).m_110074_().m_108952_("BlackHoleRadius" + suffix);
                newStrengths[index] = passes.get(0).m_110074_().m_108952_("BlackHoleStrength" + suffix);
                newEdgeFades[index] = passes.get(0).m_110074_().m_108952_("BlackHoleEdgeFade" + suffix);
                newInfluenceScales[index] = passes.get(0).m_110074_()
                        .m_108952_("BlackHoleInfluenceScale" + suffix);
                newSwirlFades[index] = passes.get(0).m_110074_().m_108952_("BlackHoleSwirlFade" + suffix);
            }
            Uniform newLensCount = passes.get(0).m_110074_().m_108952_("LensCount");
            Uniform newAnimationTime = passes.get(0).m_110074_().m_108952_("JjkuTime");
            // Any missing uniform throws, so the catch block closes the candidate rather than
            // keeping a chain that render would dereference.
            if (Arrays.stream(newCenters).anyMatch(uniform -> uniform == null)
                    || Arrays.stream(newRadii).anyMatch(uniform -> uniform == null)
                    || Arrays.stream(newStrengths).anyMatch(uniform -> uniform == null)
                    || Arrays.stream(newEdgeFades).anyMatch(uniform -> uniform == null)
                    || Arrays.stream(newInfluenceScales).anyMatch(uniform -> uniform == null)
                    || Arrays.stream(newSwirlFades).anyMatch(uniform -> uniform == null)
                    || newLensCount == null || newAnimationTime == null) {
                throw new IllegalStateException("Black-hole shader uniforms are missing");
            }

            // Clearing candidate keeps the catch block from closing the chain now stored in the
            // field.
            chain = candidate;
            candidate = null;
            chainTarget = mainTarget;
            chainWidth = width;
            chainHeight = height;
            System.arraycopy(newCenters, 0, centerUniforms, 0, MAX_LENS_SOURCES);
            System.arraycopy(newRadii, 0, radiusUniforms, 0, MAX_LENS_SOURCES);
            System.arraycopy(newStrengths, 0, strengthUniforms, 0, MAX_LENS_SOURCES);
            System.arraycopy(newEdgeFades, 0, edgeFadeUniforms, 0, MAX_LENS_SOURCES);
            System.arraycopy(newInfluenceScales, 0, influenceScaleUniforms, 0, MAX_LENS_SOURCES);
            System.arraycopy(newSwirlFades, 0, swirlFadeUniforms, 0, MAX_LENS_SOURCES);
            lensCountUniform = newLensCount;
            animationTimeUniform = newAnimationTime;
            loadFailed = false;
            return true;
        } catch (Exception exception) {
            // A chain built before the failure is closed, and a cleanup error is attached to the
            // original exception rather than hiding it.
            if (candidate != null) {
                try {
                    candidate.close();
                } catch (RuntimeException cleanupFailure) {
                    exception.addSuppressed(cleanupFailure);
                }
            }
            loadFailed = true;
            failedWidth = width;
            failedHeight = height;
            JujutsucraftaddonMod.LOGGER.error(
                    "Could not load black-hole lensing shader {}", POST_CHAIN, exception);
            return false;
        }
    }

    /**
     * Fields are cleared before close is called, so the state is reset even if closing throws; a
     * close failure is logged rather than propagated.
     */
    private static void closeChain() {
        PostChain previous = chain;
        chain = null;
        chainTarget = null;
        Arrays.fill(centerUniforms, null);
        Arrays.fill(radiusUniforms, null);
        Arrays.fill(strengthUniforms, null);
        Arrays.fill(edgeFadeUniforms, null);
        Arrays.fill(influenceScaleUniforms, null);
        Arrays.fill(swirlFadeUniforms, null);
        lensCountUniform = null;
        animationTimeUniform = null;
        chainWidth = -1;
        chainHeight = -1;
        if (previous != null) {
            try {
                previous.close();
            } catch (RuntimeException failure) {
                JujutsucraftaddonMod.LOGGER.error("Could not release the owned black-hole post chain", failure);
            }
        }
    }

    /**
     * Re-queues itself onto the render thread when called elsewhere, then also clears the failure
     * memory and the stored roll so a new world starts fresh.
     */
    private static void resetWorldResources() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BlackHoleLensingEffect::resetWorldResources);
            return;
        }
        closeChain();
        loadFailed = false;
        failedWidth = -1;
        failedHeight = -1;
        cameraRoll = 0.0F;
    }

    /**
     * Game-bus listeners that drive rendering, world-change resets and camera roll capture.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {}

        /**
         * Forwards every level render stage; render itself filters for AFTER_LEVEL.
         */
        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) { render(event); }

        /**
         * Compares the level by identity at the end of each tick, so joining, leaving or switching
         * worlds closes the chain.
         */
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (observedLevel != level) {
                observedLevel = level;
                resetWorldResources();
            }
        }

        /**
         * Clearing observedLevel before the reset prevents a stale match with the old level on the
         * next tick.
         */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            observedLevel = null;
            resetWorldResources();
        }

        /**
         * Lowest priority reads the roll after other listeners may have changed it.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
            cameraRoll = event.getRoll();
        }
    }

    /**
     * Mod-bus listener that ties the effect to client resource reloads.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {}

        /**
         * Registers onResourcesReloaded so a resource reload drops the chain built from the old
         * resources.
         */
        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener)
                    BlackHoleLensingEffect::onResourcesReloaded);
        }
    }
}

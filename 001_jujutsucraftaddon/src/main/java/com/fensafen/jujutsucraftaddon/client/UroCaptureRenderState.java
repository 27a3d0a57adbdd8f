/*
 * Records what the renderer did in each frame while a scene capture is observing: the bone
 * rotations and positions playerAnim produced for the local player, and which world-distortion
 * diagnostics were current once the level had been drawn. Observation is on while a scene capture
 * is armed or active, or while the jjkur.a150capture system property is true. All state is static
 * and shared. The render tick start bumps the frame counter and wipes everything. Player render
 * Pre/Post bracket the window in which observe accepts values. The level stage events latch
 * AFTER_SKY then AFTER_LEVEL and copy the diagnostics. pose and world read the results back.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.client.renderer.UroShatterWorldMesh;
import com.fensafen.jujutsucraftaddon.client.shader.UroFoldSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.client.shader.UroPullSpaceDistortionEffect;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Read-only renderer observations collected per render frame while a scene capture is observing. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroCaptureRenderState {
    private UroCaptureRenderState() {}

    /**
     * Render frame counter, incremented at the start of each render tick and stamped into every
     * snapshot returned.
     */
    private static long frame;
    /**
     * Non-null only between the Pre and Post render events of the local player, and only while
     * observing.
     */
    private static AbstractClientPlayer renderingPlayer;
    /**
     * Key is the scene entity id shifted left one bit, with the ego flag in the low bit. For
     * example, scene 5 gives key 11 in ego view and key 10 otherwise.
     */
    private static final Map<Long, MutablePose> POSES = new HashMap<>();
    private static boolean afterSky;
    private static boolean afterLevel;
    private static int foldScene = -1;
    private static boolean foldApplied;
    /**
     * Reported when the AFTER_LEVEL stage has not been reached since the last reset.
     */
    private static String foldFallback = "world-stage-missing";
    private static UroPullSpaceDistortionEffect.Diagnostics pull;
    private static UroShatterWorldMesh.Diagnostics shatter;

    /**
     * Accumulates one scene's bones across many observe calls within a frame. A bone's rotation or
     * position stays null until that transform has been seen.
     */
    private static final class MutablePose {
        final int scene;
        final int player;
        final boolean ego;
        float partial;
        final Map<String, BonePose> bones = new HashMap<>();

        MutablePose(int scene, int player, boolean ego) {
            this.scene = scene;
            this.player = player;
            this.ego = ego;
        }
    }

    public record BonePose(Vec3f rotation, Vec3f position) {}

    public record PoseSnapshot(long frameId, int sceneId, int playerId, boolean ego,
            float partialTick, Map<String, BonePose> bones) {}

    public record WorldReport(long frameId, boolean applied, String fallback, String phase) {}

    /**
     * True while a capture is armed or active, or while the JVM system property jjkur.a150capture
     * is set to true.
     */
    private static boolean observing() {
        return UroSceneCapture.armed() || UroSceneCapture.active()
                || Boolean.getBoolean("jjkur.a150capture");
    }

    public static long frameId() {
        return frame;
    }

    /**
     * Returns null when nothing was recorded this frame for that scene and view. Otherwise the
     * bone map is copied with Map.copyOf, so later observe calls do not change the returned
     * snapshot.
     */
    public static PoseSnapshot pose(int sceneId, boolean egoView) {
        MutablePose source = POSES.get((((long) sceneId) << 1) | (egoView ? 1L : 0L));
        return source == null ? null : new PoseSnapshot(frame, source.scene, source.player,
                source.ego, source.partial, Map.copyOf(source.bones));
    }

    /** Records the rotation or position playerAnim returned for a bone of the local player's scene. */
    public static void observe(UroSkySurfaceEntity sky, AbstractClientPlayer player, Object playback,
            String bone, TransformType transform, float partial, Vec3f value, boolean first) {
        // Values are accepted only while the local player is being rendered, and only when the
        // scene entity is still present and owned by that player.
        if (!observing() || renderingPlayer != player || player != Minecraft.m_91087_().f_91074_
                || sky.m_213877_() || sky.ownerId() != player.m_19879_() || value == null) return;
        ModifierLayer<IAnimation> layer = SafeGameAccess.getPlayerAnimationLayer(player);
        // Ignores playback objects that are not the animation currently on the player's layer.
        if (layer == null || layer.getAnimation() != playback) return;
        if (transform != TransformType.ROTATION && transform != TransformType.POSITION) return;

        Minecraft mc = Minecraft.m_91087_();
        // Ego view needs the first flag, the player as camera entity, and the camera-type check in
        // the options to pass.
        boolean ego = first && mc.m_91288_() == player && mc.f_91066_.m_92176_().m_90612_();
        MutablePose record = POSES.computeIfAbsent(((((long) sky.m_19879_()) << 1) | (ego ? 1L : 0L)),
                ignored -> new MutablePose(sky.m_19879_(), player.m_19879_(), ego));
        record.partial = partial;
        // A rotation keeps the bone's earlier position and a position keeps its earlier rotation,
        // so each entry fills in over two calls. The stored vector is a new copy of the passed
        // one.
        BonePose old = record.bones.get(bone);
        Vec3f clone = new Vec3f(value.getX(), value.getY(), value.getZ());
        record.bones.put(bone, transform == TransformType.ROTATION
                ? new BonePose(clone, old == null ? null : old.position)
                : new BonePose(old == null ? null : old.rotation, clone));
    }

    /**
     * Reports world-stage-missing unless both stages ran this frame. It then picks the diagnostics
     * matching the scene's style (1 Fold, 4 pull, 3 shatter) and id; the pull and shatter
     * diagnostics also need a positive frameId. Anything else reports scene-inactive.
     */
    public static WorldReport world(UroSkySurfaceEntity sky) {
        if (!afterSky || !afterLevel) {
            return new WorldReport(frame, false, "world-stage-missing", null);
        }
        if (sky.style() == 1 && foldScene == sky.m_19879_()) {
            return new WorldReport(frame, foldApplied, foldFallback, null);
        }
        if (sky.style() == 4 && pull != null && pull.sceneId() == sky.m_19879_() && pull.frameId() > 0L) {
            return new WorldReport(frame, pull.worldApplied(), pull.fallback(), null);
        }
        if (sky.style() == 3 && shatter != null && shatter.sceneId() == sky.m_19879_() && shatter.frameId() > 0L) {
            return new WorldReport(frame, shatter.sceneSampled(), shatter.fallback(), shatter.phase());
        }
        return new WorldReport(frame, false, "scene-inactive", null);
    }

    /**
     * Highest priority, so the reset happens before other START handlers in the same render tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void begin(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        frame++;
        renderingPlayer = null;
        POSES.clear();
        afterSky = false;
        afterLevel = false;
        foldScene = -1;
        foldApplied = false;
        foldFallback = "world-stage-missing";
        pull = null;
        shatter = null;
    }

    /**
     * Pre runs at lowest priority and Post at highest. The capture window therefore covers the
     * player's render but not the other listeners' Pre and Post work.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerBegin(RenderPlayerEvent.Pre event) {
        if (observing() && event.getEntity() == Minecraft.m_91087_().f_91074_
                && event.getEntity() instanceof AbstractClientPlayer player) {
            renderingPlayer = player;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void playerEnd(RenderPlayerEvent.Post event) {
        if (renderingPlayer == event.getEntity()) renderingPlayer = null;
    }

    /**
     * AFTER_LEVEL counts only if AFTER_SKY was seen earlier in the same frame. The diagnostics are
     * read as they stand at that stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void worldStage(RenderLevelStageEvent event) {
        if (!observing()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            afterSky = true;
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && afterSky) {
            afterLevel = true;
            foldScene = UroFoldSpaceDistortionEffect.selectedSceneIdThisFrame();
            foldApplied = UroFoldSpaceDistortionEffect.appliedThisFrame();
            foldFallback = UroFoldSpaceDistortionEffect.fallbackReason();
            pull = UroPullSpaceDistortionEffect.diagnostics();
            shatter = UroShatterWorldMesh.diagnostics();
        }
    }

    /**
     * Drops per-frame data when leaving a server, so no player reference or diagnostics outlive
     * the session.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        renderingPlayer = null;
        POSES.clear();
        afterSky = false;
        afterLevel = false;
        pull = null;
        shatter = null;
    }
}

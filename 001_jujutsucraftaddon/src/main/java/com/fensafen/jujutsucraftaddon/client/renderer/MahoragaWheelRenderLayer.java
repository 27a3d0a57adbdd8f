/*
 * Draws a separately loaded wheel mesh on players whose head slot holds the wheel helmet and on
 * the Mahoraga GeckoLib entity. It turns the wheel by a fixed step whenever a new adaptation is
 * counted and pulses its light stage through a glow cycle. Tunables come from GameChangeManager
 * and are cached once per level tick in a WheelSettings record that both layers share. Adaptation
 * counts come from numbered DATA keys in the helmet's NBT or, for the local player, from matching
 * chat messages; both feed per-UUID static maps that drive the turn curve and the glow timer. Each
 * layer sets up a pose and then calls renderWheel, which picks a mesh by distance and submits it
 * to MahoragaWheelRenderQueue.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.client.renderer.EightHandledSwordDivergentSilaDivineGeneralMahoragaRenderer;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders the Mahoraga wheel mesh on players wearing the wheel helmet and on
 * the Mahoraga entity, with optional spin, adaptation turns and a glow cycle.
 */
public final class MahoragaWheelRenderLayer {

    // --- Adjustable placement + animation, read through GameChangeManager ---
    public static final String SCALE_PLAYER = "mahoraga.wheel.scale_player";
    /**
     * Scale applied to the mesh when it is drawn on the Mahoraga entity, in place of SCALE_PLAYER.
     */
    public static final String SCALE_MAHORAGA = "mahoraga.wheel.scale_mahoraga";
    /**
     * These three keys give an extra translation added at the entity's wheel socket after the bone
     * pivot; each defaults to zero.
     */
    public static final String ENTITY_OFFSET_X = "mahoraga.wheel.entity_anchor_x";
    public static final String ENTITY_OFFSET_Y = "mahoraga.wheel.entity_anchor_y";
    public static final String ENTITY_OFFSET_Z = "mahoraga.wheel.entity_anchor_z";
    /** Upward separation of the worn wheel from the player's head anchor. */
    public static final String OFFSET_Y = "mahoraga.wheel.offset_y";
    /** Forward offset of the worn wheel from the player's head anchor. */
    public static final String OFFSET_Z = "mahoraga.wheel.offset_z";
    /**
     * Only the value 1 turns on the continuous spin; the default 0 leaves the wheel still apart
     * from adaptation turns.
     */
    public static final String ANIMATE = "mahoraga.wheel.animate";
    /**
     * Light stage used when no glow cycle runs or glow is off; settings() clamps it to
     * 0..GLOW_STAGES-1, so 25 becomes 19 and -3 becomes 0.
     */
    public static final String STATIC_STAGE = "mahoraga.wheel.static_stage";
    /** 1 enables the glow cycle; any other value keeps the resting stage. */
    public static final String GLOW = "mahoraga.wheel.glow";
    /**
     * Read with a floor of 2 ticks, so a configured 0 or 1 still yields a two-tick cycle.
     */
    public static final String GLOW_CYCLE_TICKS = "mahoraga.wheel.glow_cycle_ticks";
    private static final float DEFAULT_PLAYER_SCALE = 0.35f;
    private static final float DEFAULT_MAHORAGA_SCALE = 0.30f;
    private static final float DEFAULT_OFFSET_Y = 0.30f;
    private static final float DEFAULT_OFFSET_Z = 0.0f;
    private static final int DEFAULT_ANIMATE = 0;
    private static final int DEFAULT_STATIC_STAGE = 0;
    private static final int DEFAULT_GLOW = 1;
    /** Length of one glow cycle in ticks. */
    private static final int DEFAULT_GLOW_CYCLE_TICKS = 60;
    /**
     * Ticks per full spin: 360 / 40 gives 9 degrees per tick.
     */
    private static final float SPIN_TICKS = 40f;
    /**
     * Number of distinct light stages, so stage values run 0..19.
     */
    private static final int GLOW_STAGES = 20;

    /** Camera distance beyond which the wheel is not drawn. */
    public static final String RENDER_DISTANCE = "mahoraga.wheel.render_distance";
    /**
     * Compared in squared form against squared distances, so 32 becomes 1024.
     */
    private static final double DEFAULT_RENDER_DISTANCE = 32.0;

    /** Settings are read at most once per level tick. */
    private record WheelSettings(float playerScale, float entityScale,
                                 double entityX, double entityY, double entityZ,
                                 double offsetY, double offsetZ, boolean animate,
                                 boolean glow, boolean adaptation,
                                 int restingStage, int cycleTicks,
                                 double renderDistance, int meshMode,
                                 double lod2Distance, boolean entityAlways) {}

    /**
     * Level and tick that cachedSettings was built for; Long.MIN_VALUE makes the first call build
     * the record.
     */
    private static Level settingsLevel;
    private static long settingsTick = Long.MIN_VALUE;
    private static WheelSettings cachedSettings;

    /**
     * Rebuilds the record whenever the level instance or its game time differs from the cached
     * pair, so a world change rebuilds even when the tick matches, and every call within one tick
     * reuses the same record.
     */
    private static WheelSettings settings(LivingEntity entity) {
        long time = entity.m_9236_().m_46467_();
        if (settingsLevel != entity.m_9236_() || settingsTick != time
                || cachedSettings == null) {
            settingsLevel = entity.m_9236_();
            settingsTick = time;
            // Integer switches become true only when exactly 1. Mesh mode is clamped to 0..2, and
            // its key, like lod2_distance and entity_always, is read by literal name with defaults
            // 2, 12.0 and 1.
            cachedSettings = new WheelSettings(
                    (float) GameChangeManager.getValue(SCALE_PLAYER, DEFAULT_PLAYER_SCALE),
                    (float) GameChangeManager.getValue(SCALE_MAHORAGA, DEFAULT_MAHORAGA_SCALE),
                    GameChangeManager.getValue(ENTITY_OFFSET_X, 0.0),
                    GameChangeManager.getValue(ENTITY_OFFSET_Y, 0.0),
                    GameChangeManager.getValue(ENTITY_OFFSET_Z, 0.0),
                    GameChangeManager.getValue(OFFSET_Y, DEFAULT_OFFSET_Y),
                    GameChangeManager.getValue(OFFSET_Z, DEFAULT_OFFSET_Z),
                    GameChangeManager.getValueInt(ANIMATE, DEFAULT_ANIMATE) == 1,
                    GameChangeManager.getValueInt(GLOW, DEFAULT_GLOW) == 1,
                    GameChangeManager.getValueInt(ADAPTATION, DEFAULT_ADAPTATION) == 1,
                    Math.max(0, Math.min(GLOW_STAGES - 1,
                            GameChangeManager.getValueInt(STATIC_STAGE, DEFAULT_STATIC_STAGE))),
                    Math.max(2, GameChangeManager.getValueInt(GLOW_CYCLE_TICKS, DEFAULT_GLOW_CYCLE_TICKS)),
                    GameChangeManager.getValue(RENDER_DISTANCE, DEFAULT_RENDER_DISTANCE),
                    Math.max(0, Math.min(2, GameChangeManager.getValueInt("mahoraga.wheel.mesh_mode", 2))),
                    GameChangeManager.getValue("mahoraga.wheel.lod2_distance", 12.0),
                    GameChangeManager.getValueInt("mahoraga.wheel.entity_always", 1) == 1);
        }
        return cachedSettings;
    }

    // --- Adaptation auto-turn state, keyed by entity UUID -----------------------
    // ADAPT_COUNT: adaptations seen through the item NBT or the chat watcher.
    // ADAPT_START: render time (game tick + partial tick) at which the current turn began.
    // GLOW_START: each adaptation restarts the glow cycle.
    private static final Map<UUID, int[]> ADAPT_COUNT = new ConcurrentHashMap<>();
    /**
     * ADAPT_START entries are removed by adaptationDegrees once a turn reaches ADAPTATION_TICKS,
     * and GLOW_START entries by glowStage once the cycle is over.
     */
    private static final Map<UUID, Double> ADAPT_START = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> GLOW_START = new ConcurrentHashMap<>();

    // Y rotation keyframes of one adaptation turn, in seconds: a short hold,
    // then an overshooting ease that settles on +45 degrees. CATMULL_ROM
    // segments use a smoothstep ease; STEP holds the previous value.
    private enum Interpolation { LINEAR, STEP, CATMULL_ROM }

    /**
     * One point of the curve; the interpolation of the later keyframe decides how the segment
     * leading up to it is filled.
     */
    private record AdaptationKeyframe(float seconds, float yDegrees, Interpolation interpolation) {}

    /**
     * Times must stay ascending because curveAt scans for the first keyframe at or after the
     * requested time; the final 45 equals ADAPTATION_STEP_DEGREES, so a finished turn lands
     * exactly on the next step.
     */
    private static final AdaptationKeyframe[] ADAPTATION_CURVE = {
            new AdaptationKeyframe(0.00f, 0.0f, Interpolation.LINEAR),
            new AdaptationKeyframe(0.25f, 0.0f, Interpolation.STEP),
            new AdaptationKeyframe(0.26667f, -3.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.33333f, 8.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.43333f, 32.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.56667f, 49.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.66667f, 43.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.76667f, 46.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(0.90000f, 45.0f, Interpolation.CATMULL_ROM),
            new AdaptationKeyframe(1.20000f, 45.0f, Interpolation.LINEAR),
    };

    public static final String ADAPTATION = "mahoraga.wheel.adaptation";
    private static final int DEFAULT_ADAPTATION = 1;
    private static final float ADAPTATION_SECONDS = 1.2f;
    /**
     * 1.2 seconds at 20 ticks per second is 24 ticks, matching the curve's last keyframe; at or
     * past that the turn is over.
     */
    private static final float ADAPTATION_TICKS = ADAPTATION_SECONDS * 20.0f;
    // Each adaptation advances the wheel one eighth of a turn.
    private static final float ADAPTATION_STEP_DEGREES = 45f;
    /**
     * Upper bound on the count read from NBT, which also bounds the resting angle at 64 × 45 =
     * 2880 degrees.
     */
    private static final int ADAPTATION_MAX_COUNT = 64;

    private MahoragaWheelRenderLayer() {
    }

    /**
     * True only when the head slot's item is the registered wheel helmet instance; the check
     * compares references.
     */
    private static boolean wearsWheel(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_41720_()
                == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
    }

    /**
     * Per-UUID memo of {game time, count}, so the NBT scan runs at most once per entity per tick.
     */
    private static final Map<UUID, long[]> ADAPTATION_CACHE = new ConcurrentHashMap<>();
    private static final int ADAPTATION_CACHE_LIMIT = 64;

    private static int adaptationCount(LivingEntity entity) {
        long time = entity.m_9236_().m_46467_();
        long[] cached = ADAPTATION_CACHE.get(entity.m_20148_());
        // A hit needs the same game time; any other tick rescans.
        if (cached != null && cached[0] == time) {
            return (int) cached[1];
        }
        int result = scanAdaptationCount(entity);
        // Once more than 64 entries exist, the whole map is dropped instead of evicting single
        // entries; the current entity is re-added right after.
        if (ADAPTATION_CACHE.size() > ADAPTATION_CACHE_LIMIT) {
            ADAPTATION_CACHE.clear();
        }
        ADAPTATION_CACHE.put(entity.m_20148_(), new long[] {time, result});
        return result;
    }

    /**
     * Counts keys of the helmet's NBT that are "DATA" followed only by digits and that hold a
     * non-empty string. DATA1 and DATA12 count; DATA and DATAx do not. Returns 0 without the
     * helmet or without a tag.
     */
    private static int scanAdaptationCount(LivingEntity entity) {
        if (!wearsWheel(entity)) {
            return 0;
        }
        CompoundTag tag = entity.m_6844_(EquipmentSlot.HEAD).m_41783_();
        if (tag == null) {
            return 0;
        }
        int count = 0;
        for (String key : tag.m_128431_()) {
            // Skips keys lacking the prefix, and the bare prefix itself.
            if (!key.startsWith("DATA") || key.length() == 4) {
                continue;
            }
            boolean numbered = true;
            for (int index = 4; index < key.length(); index++) {
                if (!Character.isDigit(key.charAt(index))) {
                    numbered = false;
                    break;
                }
            }
            // m_128461_ reads the key's string value; an empty string does not count as an
            // adaptation.
            if (numbered && !tag.m_128461_(key).isEmpty()) {
                count++;
            }
        }
        return Math.min(count, ADAPTATION_MAX_COUNT);
    }

    /**
     * Client-only listener on the Forge bus that counts adaptations for the local player from chat
     * text, so its turn starts at once without waiting for the helmet NBT to change.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon",
            bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class AdaptationChatWatcher {
    private AdaptationChatWatcher() {
    }

    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent event) {
        String message = event.getMessage().getString();

        // An empty translation can never match.
        String english = Component.m_237115_("jujutsu.message.adaptation_start").getString();
        String localized = Component.m_237115_("jujutsu.message.adaptation_complete").getString();
        boolean adaptationEvent =
                (!english.isEmpty() && message.contains(english))
                        || (!localized.isEmpty() && message.contains(localized));

        if (!adaptationEvent) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the local player is counted, and only while it wears the helmet; other entities'
        // turns come from their helmet NBT in adaptationDegrees.
        if (player == null || !MahoragaWheelRenderLayer.wearsWheel(player)) return;

        // Count the adaptation for the local player and start its turn now.
        UUID id = player.m_20148_();
        // A missing entry is created as {0} and then incremented, so the first chat event gives 1.
        // Because this raises the baseline, a later NBT count equal to it starts no second turn in
        // adaptationDegrees.
        ADAPT_COUNT.computeIfAbsent(id, key -> new int[] {0})[0]++;
        // Starts at the whole game tick, while render time adds the partial tick, so the first
        // frame's elapsed time is just that partial tick.
        startAdaptation(id, player.m_9236_().m_46467_());
    }
}

    /**
     * Y rotation from adaptations: a new count found in the item NBT starts a
     * turn, which eases along the adaptation curve on render time.
     */
    private static float adaptationDegrees(LivingEntity entity, float partialTick) {
        UUID id = entity.m_20148_();
        // Count from NBT, memoised for this tick.
        int count = adaptationCount(entity);
        double now = entity.m_9236_().m_46467_() + partialTick;
        boolean adaptation = settings(entity).adaptation();
        int[] state = ADAPT_COUNT.get(id);
        // First sight of an entity records its current count without starting a turn, so a helmet
        // that already holds adaptations rests at count × 45 instead of replaying them.
        if (state == null) {
            ADAPT_COUNT.put(id, new int[] {count});
            return adaptation ? count * ADAPTATION_STEP_DEGREES : 0f;
        }
        // The baseline only rises: a lower count, such as 0 after the helmet is removed, leaves
        // state[0] and the angle unchanged.
        int baseline = state[0];
        if (count > baseline) {
            state[0] = count;
            // State is tracked even with adaptation off, so turning it on later does not replay
            // old counts; the glow timer restarts as well.
            startAdaptation(id, now);
        }
        if (!adaptation) return 0f;

        // A running turn starts from the previous step and eases onto the next.
        int total = state[0];
        // For 3 adaptations, base is 90. At 10 ticks elapsed, 0.5 s falls between the 32 and 49
        // keyframes with local 0.5, and smoothstep keeps 0.5, giving 40.5 and a total of 130.5
        // degrees.
        float base = (total - 1) * ADAPTATION_STEP_DEGREES;
        Double render = ADAPT_START.get(id);
        // total > 0 guards against base being -45 when there are no adaptations.
        if (render != null && total > 0) {
            float elapsed = (float) (now - render);
            if (elapsed >= ADAPTATION_TICKS) {
                // At 24 ticks or more the turn ends and its start is removed; the result lands on
                // total × 45, which is 135 for three.
                ADAPT_START.remove(id);
                return total * ADAPTATION_STEP_DEGREES;
            }
            float seconds = elapsed / 20.0f;
            return base + curveAt(seconds);
        }
        // No turn running: rest at the full count.
        return total * ADAPTATION_STEP_DEGREES;
    }

    /**
     * Shared by the chat watcher and the NBT path; the turn and the glow cycle restart from the
     * same time, overwriting any turn still running.
     */
    private static void startAdaptation(UUID id, double now) {
        ADAPT_START.put(id, now);
        GLOW_START.put(id, now);
    }

    /**
     * Piecewise curve over ADAPTATION_CURVE: times at or before the first keyframe give its value,
     * and times after the last give 45.
     */
    private static float curveAt(float seconds) {
        AdaptationKeyframe[] curve = ADAPTATION_CURVE;
        if (seconds <= curve[0].seconds()) return curve[0].yDegrees();
        for (int index = 0; index < curve.length - 1; index++) {
            AdaptationKeyframe first = curve[index];
            AdaptationKeyframe second = curve[index + 1];
            // Advances to the first segment whose end time is at or after seconds.
            if (seconds > second.seconds()) continue;
            // A STEP end keyframe holds the start value across the whole segment, so 0 to 0.25 s
            // stays at 0.
            if (second.interpolation() == Interpolation.STEP) {
                return first.yDegrees();
            }
            float span = second.seconds() - first.seconds();
            // A zero-length span jumps straight to the end value instead of dividing by zero.
            float local = span <= 0.0f ? 1.0f
                    : (seconds - first.seconds()) / span;
            if (second.interpolation() == Interpolation.CATMULL_ROM) {
                // Smoothstep 3t² − 2t³ eases in and out; at t = 0.25 it gives 0.15625.
                local = local * local * (3.0f - 2.0f * local);
            }
            return first.yDegrees()
                    + (second.yDegrees() - first.yDegrees()) * local;
        }
        return curve[curve.length - 1].yDegrees();
    }

    /**
     * Each adaptation plays one 0→1→0 glow cycle before returning to the
     * resting stage.
     */
    private static int glowStage(LivingEntity entity, double now,
                                 int resting) {
        // Returns the resting stage unless a glow cycle started by startAdaptation is in progress.
        UUID id = entity.m_20148_();
        Double start = GLOW_START.get(id);
        if (start == null) return resting;
        int cycle = settings(entity).cycleTicks();
        double local = now - start;
        if (local < 0.0 || local >= cycle) {
            // Expired or not yet started cycles clear themselves.
            GLOW_START.remove(id, start);
            return resting;
        }
        // With a 60-tick cycle, 15 ticks in gives phase 0.25, value 0.5 and stage round(9.5) = 10;
        // 30 ticks in gives stage 19.
        double phase = local / cycle;
        // 0 -> 0.5 rises from black to one; 0.5 -> 1 falls from one to black.
        double value = phase <= 0.5 ? phase * 2.0 : (1.0 - phase) * 2.0;
        return Math.max(0, Math.min(GLOW_STAGES - 1,
                (int) Math.round(value * (GLOW_STAGES - 1))));
    }

    /**
     * Shared draw path for both layers. The caller has already moved the pose to the anchor; this
     * method picks a mesh, applies offset, scale and rotations, and hands the geometry and light
     * stage to MahoragaWheelRenderQueue.
     */
    private static void renderWheel(LivingEntity entity, PoseStack poseStack,
                                    MultiBufferSource buffer, float partialTicks,
                                    float scale, int packedLight,
                                    int packedOverlay) {
        long captureStart = System.nanoTime();
        // Opens the section named jjkur_wheel, which the finally block closes, even on the early
        // return below.
        Minecraft.m_91087_().m_91307_().m_6180_("jjkur_wheel");
        try {
            // Mesh mode 0: full mesh; 1: LOD meshes for Mahoraga only; 2: LOD meshes for all.
            WheelSettings config = settings(entity);
            boolean entityLod = config.meshMode() == 2
                    || (config.meshMode() == 1
                    && entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity);
            // A non-finite distance falls back to 12, and anything below 1 is raised to 1.
            double lod2 = Double.isFinite(config.lod2Distance()) ? Math.max(1.0, config.lod2Distance()) : 12.0;
            double cameraDistance = entity.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
            // The squared distance from the camera position is compared with lod2 squared. With
            // lod2 at 12, 13 blocks gives 169 ≥ 144 and selects LOD2; anything nearer uses
            // ENTITY_LOD.
            StaticMeshModelData.Model geometry = !entityLod
                    ? MahoragaWheelModelData.RELOAD_LISTENER.current()
                    : (cameraDistance >= lod2 * lod2
                    ? MahoragaWheelModelData.LOD2.current()
                    : MahoragaWheelModelData.ENTITY_LOD.current());
            // Nothing is submitted until the chosen mesh has loaded, and the pose is left
            // untouched.
            if (!geometry.isLoaded()) {
                return;
            }

            config = settings(entity);
            boolean spin = config.animate();
            boolean glowEnabled = config.glow();
            double now = entity.m_9236_().m_46467_() + partialTicks;
            float extraYaw = adaptationDegrees(entity, partialTicks);
            // The spin angle wraps every 40 ticks: at now = 50, 10 × 9 = 90 degrees.
            float yaw = spin ? (float) ((now % SPIN_TICKS) * (360f / SPIN_TICKS)) : 0f;
            // With glow off, or with no cycle running, the configured resting stage is used.
            int glow = glowEnabled
                    ? glowStage(entity, now,
                    config.restingStage())
                    : config.restingStage();

            // The worn wheel applies the player-local offset; the Mahoraga
            // layer has already placed the pose at its own anchor.
            double dy = config.offsetY();
            double dz = config.offsetZ();
            if (!(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) {
                // Y is negated because in this pose space Y points down, so a positive offset_y
                // lifts the wheel.
                poseStack.m_85837_(0.0, -dy, dz);
            }

            // Scaling after the translation keeps the offsets in unscaled units; the scale then
            // shrinks only the mesh.
            poseStack.m_85841_(scale, scale, scale);
            if (spin || extraYaw != 0f) {
                // Rotation by spin plus adaptation angle, skipped when both are zero.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw + extraYaw));
            }
            // Applied last, so this fixed turn acts on the mesh vertices before the yaw turns
            // them.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            // Glow stage 0..19 selects the mesh's light stage.
            MahoragaWheelRenderQueue.submit(geometry, poseStack, glow, packedLight, packedOverlay);
        } finally {
            // Record the CPU time spent preparing this wheel.
            MahoragaWheelRenderQueue.prepared(System.nanoTime() - captureStart);
            // Preparation time is reported even when the mesh was not loaded.
            Minecraft.m_91087_().m_91307_().m_7238_();
        }
    }

    /**
     * Player render layer added to each skin renderer; it returns early unless the helmet is worn,
     * the player is visible and the camera entity is within render distance.
     */
    private static final class PlayerWheelLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private PlayerWheelLayer(RenderLayerParent<AbstractClientPlayer,
                PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer,
                           int packedLight, AbstractClientPlayer player, float limbSwing,
                           float limbSwingAmount, float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (!wearsWheel(player)) {
                return;
            }
            // Invisible players show no wheel.
            if (player.m_20145_()) {
                return;
            }
            Entity view = Minecraft.m_91087_().m_91288_();
            // There is no distance cut when there is no camera entity or when the player is the
            // camera entity.
            if (view != null && view != player) {
                double max = settings(player).renderDistance();
                // Squared distances: with 32 blocks the cut is 1024.
                if (view.m_20280_(player) > max * max) return;
            }
            float scale = settings(player).playerScale();

            // Pushed so that the head transform and offsets below are undone by the pop after
            // drawing.
            poseStack.m_85836_();
            // Follow the head part as posed this frame.
            this.m_117386_().f_102808_.m_104299_(poseStack);
            // Move from the neck joint up to the head, then apply the Y/Z anchor.
            poseStack.m_85837_(0.0, -0.6, 0.0);
            // Passes the no-overlay texture value, so no hurt tint is applied to the wheel.
            renderWheel(player, poseStack, buffer, partialTicks, scale,
                    packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
    }

    /**
     * GeckoLib layer for the Mahoraga entity that works in three steps per entity. preRender
     * decides visibility and hides the model's own wheel2 bone, renderForBone captures the pose at
     * the wheel socket, and render draws the wheel with that pose and unhides wheel2. The fields
     * carry state only between these calls for the entity currently being drawn.
     */
    private static final class MahoragaGeoWheelLayer
            extends GeoRenderLayer<EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> {
        /**
         * Copies of the socket's pose and normal matrices, filled in renderForBone and applied in
         * render.
         */
        private final Matrix4f capturedPose = new Matrix4f();
        private final Matrix3f capturedNormal = new Matrix3f();
        /**
         * Cleared in preRender and again after use, so render draws only a pose captured during
         * the current pass.
         */
        private boolean poseCaptured;
        private boolean wheelVisible;
        /**
         * Model the two bones were looked up in; the lookups repeat only when a different baked
         * model arrives.
         */
        private BakedGeoModel wheelModel;
        private GeoBone originalWheel;
        private GeoBone anchorWheel;

        private MahoragaGeoWheelLayer(
                GeoRenderer<EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> renderRiver) {
            super(renderRiver);
        }

        /**
         * Either bone may be missing and is then null: a missing wheel2 means nothing is hidden,
         * and a missing wheel switches renderForBone to the head fallback.
         */
        private void setOriginalWheelHidden(BakedGeoModel model, boolean hidden) {
            if (wheelModel != model) {
                wheelModel = model;
                originalWheel = model.getBone("wheel2").orElse(null);
                anchorWheel = model.getBone("wheel").orElse(null);
            }
            if (originalWheel != null) {
                originalWheel.setHidden(hidden);
            }
        }

        @Override
        public void preRender(PoseStack poseStack,
                              EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity entity,
                              BakedGeoModel model, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
            boolean equipped = wearsWheel(entity);
            poseCaptured = false;
            // With entity_always at its default of 1, Mahoraga gets the wheel even without the
            // helmet; invisibility suppresses it.
            wheelVisible = (equipped || settings(entity).entityAlways()) && !entity.m_20145_();
            if (wheelVisible) {
                Entity view = Minecraft.m_91087_().m_91288_();
                double max = settings(entity).renderDistance();
                // Visible when there is no camera entity, when the entity is the camera, or when
                // its squared distance is within renderDistance squared.
                wheelVisible = view == null || view == entity
                        || view.m_20280_(entity) <= max * max;
            }
            // Hide the model's own wheel2 while our wheel is drawn, and also
            // when an invisible entity wears the wheel.
            setOriginalWheelHidden(model, wheelVisible || equipped && entity.m_20145_());
        }

        @Override
        public void renderForBone(PoseStack poseStack,
                                  EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity entity,
                                  GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer,
                                  float partialTick, int packedLight, int packedOverlay) {
            // Capture the pose at the wheel socket (or the head as fallback);
            // the wheel itself is drawn later in render().
            if (!wheelVisible
                    || (anchorWheel != null ? bone != anchorWheel
                    : !"head".equals(bone.getName()))) return;
            // Pushed so the caller's bone stack is left as it was found after capturing.
            poseStack.m_85836_();
            // Moves to the bone's pivot, the point the wheel is placed from.
            RenderUtils.translateToPivotPoint(poseStack, bone);
            if (anchorWheel == null) {
                // Fallback for entity-only models that lack the native socket.
                poseStack.m_85837_(0.0, 0.453201875,
                        -0.124263125);
            }
            // Offsets from settings are added at the socket before the matrices are copied.
            poseStack.m_85837_(settings(entity).entityX(), settings(entity).entityY(), settings(entity).entityZ());
            // The pose and normal matrices of the top entry are copied by value into the layer's
            // fields, so the pop below does not affect them.
            capturedPose.set(poseStack.m_85850_().m_252922_());
            capturedNormal.set(poseStack.m_85850_().m_252943_());
            poseCaptured = true;
            poseStack.m_85849_();
        }

        @Override
        public void render(PoseStack poseStack,
                           EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity entity,
                           BakedGeoModel model, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Restores wheel2 before anything else, so the hidden flag does not stay on the baked
            // model even when no pose was captured.
            setOriginalWheelHidden(model, false);
            if (!poseCaptured) {
                return;
            }
            poseCaptured = false;
            poseStack.m_85836_();
            // Overwriting the pushed entry with the captured matrices places the wheel at the
            // socket whatever pose this call arrives with; the pop restores it.
            poseStack.m_85850_().m_252922_().set(capturedPose);
            poseStack.m_85850_().m_252943_().set(capturedNormal);
            // renderWheel skips the player offset for this entity type and uses the Mahoraga
            // scale.
            renderWheel(entity, poseStack, bufferSource, partialTick,
                    settings(entity).entityScale(), packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    /**
     * Client-only mod-bus subscribers that register the mesh reload listeners and attach both
     * layers to their renderers.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class MahoragaWheelRegistration {
        private MahoragaWheelRegistration() {
        }

        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // The full mesh and the two LOD meshes each reload on their own, which is why
            // renderWheel checks that the chosen one has loaded.
            event.registerReloadListener(MahoragaWheelModelData.RELOAD_LISTENER.listener());
            event.registerReloadListener(MahoragaWheelModelData.ENTITY_LOD.listener());
            event.registerReloadListener(MahoragaWheelModelData.LOD2.listener());
            // The sword item's model data is registered in the same event.
            event.registerReloadListener(KusakabeSwordItemRenderer.modelData().listener());
        }

        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            // Register on every player skin renderer (default and slim); the
            // layer only draws while the wheel is worn.
            for (String skin : event.getSkins()) {
                // Skin renderers that are absent are skipped.
                PlayerRenderer skinRenderer = event.getSkin(skin);
                if (skinRenderer != null) {
                    skinRenderer.m_115326_(new PlayerWheelLayer(skinRenderer));
                }
            }

            // Looks up the renderer registered for the Mahoraga entity type; the layer is attached
            // only when it is that GeckoLib renderer class.
            EntityRenderer<?> entityRenderer = event.getContext()
                    .m_174022_().f_114362_
                    .get(JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get());
            if (entityRenderer instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaRenderer geckoRenderer) {
                geckoRenderer.addRenderLayer(new MahoragaGeoWheelLayer(geckoRenderer));
            }
        }
    }

}

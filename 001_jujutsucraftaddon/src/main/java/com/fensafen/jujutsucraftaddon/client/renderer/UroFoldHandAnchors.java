/*
 * Records, once per rendered frame, the world-space grip point, pose origin, axes and radius of
 * each player's two arm parts, so other code can look up where a player's hands are. An instance
 * is added as an extra layer to every player renderer; its render method draws nothing and instead
 * reads the arm parts with the pose it is handed, storing a Snapshot keyed by player UUID in a
 * shared static map. A render-tick start handler bumps the frame counter and empties the map, and
 * a screen-render handler stops recording for the rest of that frame. Logout, layer rebuilds and
 * resource reloads also empty the map, and snapshot returns only entries from the current frame
 * and level.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class UroFoldHandAnchors extends PlayerItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Cap on distinct owners per frame; once it is reached, new players are skipped while players
     * already stored still update.
     */
    private static final int MAX_RENDERED_OWNERS = 512;
    /**
     * Shared by every layer instance and the static accessors; it is filled during rendering and
     * emptied at each frame start, so it holds only the frame being drawn.
     */
    private static final Map<UUID, Snapshot> ANCHORS = new HashMap<>();
    /**
     * Level the entries were recorded in, compared by identity so entries from an earlier level
     * are never returned.
     */
    private static ClientLevel world;
    private static long frame;
    /**
     * True from the start of a render tick until a screen begins rendering.
     */
    private static boolean worldPass;

    private UroFoldHandAnchors(PlayerRenderer renderer, ItemInHandRenderer itemRenderer) {
        super(renderer, itemRenderer);
        // IUpperPartHelper is mixed in at runtime by PlayerAnimator.
        if ((Object) this instanceof IUpperPartHelper upper) {
            upper.setUpperPart(true);
        }
    }

    /**
     * Returns null unless owner is non-null, m_213877_ is false, and both the owner's level and
     * the client's current level are the recorded level; an entry from an earlier frame also gives
     * null, so callers must read after the player has been rendered in the current frame.
     */
    public static Snapshot snapshot(AbstractClientPlayer owner) {
        if (owner == null || owner.m_213877_() || owner.m_9236_() != world
                || world != Minecraft.m_91087_().f_91073_) {
            return null;
        }
        Snapshot result = ANCHORS.get(owner.m_20148_());
        return result != null && result.frame() == frame ? result : null;
    }

    public static long frameId() { return frame; }
    public static int cachedOwners() { return ANCHORS.size(); }
    public static void clear() { ANCHORS.clear(); world = null; }
    /**
     * Must run before any player is rendered in a frame; the increment makes every older snapshot
     * fail the frame check.
     */
    public static void beginWorldFrame() {
        ++frame;
        ANCHORS.clear();
        world = Minecraft.m_91087_().f_91073_;
        worldPass = true;
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void frame(TickEvent.RenderTickEvent event) {
            if (event.phase != TickEvent.Phase.START) return;
            beginWorldFrame();
        }

        @SubscribeEvent
        public static void screen(ScreenEvent.Render.Pre event) {
            // Players drawn by a screen are not in world space, so nothing is recorded from here on.
            worldPass = false;
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }
    }

    /**
     * Never calls the inherited render, so adding this layer only records anchors and draws
     * nothing.
     */
    @Override
    public void m_6494_(PoseStack poses, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer owner, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (!worldPass || mc.f_91073_ == null || owner.m_9236_() != mc.f_91073_ || owner.m_213877_()) {
            return;
        }
        // The level can change between frame starts; dropping the old entries here keeps entries
        // from two levels out of the map.
        if (world != mc.f_91073_) {
            ANCHORS.clear();
            world = mc.f_91073_;
        }
        UUID id = owner.m_20148_();
        if (ANCHORS.size() >= MAX_RENDERED_OWNERS && !ANCHORS.containsKey(id)) {
            return;
        }

        // Anchors are only recorded for neutral straight arms.
        if (hasArmBend(owner)) {
            ANCHORS.remove(id);
            return;
        }

        Matrix3f inverseView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // Non-finite view or camera data removes the owner's old entry instead of leaving a stale
        // one.
        if (!inverseView.isFinite() || !finite(camera)) {
            ANCHORS.remove(id);
            return;
        }

        // Read the arm parts of the model this layer is rendering with.
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        Hand left = read(model.f_102812_, poses, inverseView, camera);
        Hand right = read(model.f_102811_, poses, inverseView, camera);
        // Both arms must yield a hand; a half result removes the entry.
        if (left != null && right != null) {
            ANCHORS.put(id, new Snapshot(id, frame, left, right));
        } else {
            ANCHORS.remove(id);
        }
    }

    private static boolean hasArmBend(AbstractClientPlayer owner) {
        if (!Helper.isBendEnabled() || !(owner instanceof IAnimatedPlayer animated)) {
            return false;
        }
        AnimationApplier animation = animated.playerAnimator_getAnimation();
        if (!animation.isActive()) {
            return false;
        }
        float left = animation.getBend("leftArm").getRight();
        float right = animation.getBend("rightArm").getRight();
        // Any non-finite or non-zero bend on either arm counts as bent.
        return !Float.isFinite(left) || !Float.isFinite(right) || left != 0.0F || right != 0.0F;
    }

    private static Hand read(ModelPart arm, PoseStack poses, Matrix3f inverseView, Vec3 camera) {
        // Arms with f_104207_ false or f_233556_ true give no hand.
        if (!arm.f_104207_ || arm.f_233556_) {
            return null;
        }
        // One-element arrays let the visitor lambda write its results back.
        final Hand[] result = {null};
        final float[] distal = {Float.NEGATIVE_INFINITY};
        arm.m_171309_(poses, (pose, path, index, cube) -> {
            // Only cubes with an empty path are used, and only one whose f_104339_ exceeds the
            // best so far; with equal values the first cube visited wins.
            if (!path.isEmpty() || !validCube(cube) || cube.f_104339_ <= distal[0]) {
                return;
            }
            Matrix4f matrix = new Matrix4f(pose.m_252922_());
            if (!matrix.isFinite()) {
                return;
            }
            // Grip is the middle of the cube's first and third ranges at the top of its second
            // range, scaled by 1/16; a cube spanning -1..3, up to 10 and -2..2 gives (0.0625,
            // 0.625, 0).
            float cx = (cube.f_104335_ + cube.f_104338_) / 32.0f;
            float cy = cube.f_104339_ / 16.0f;
            float cz = (cube.f_104337_ + cube.f_104340_) / 32.0f;
            Vec3 grip = point(matrix, inverseView, camera, cx, cy, cz);
            Vec3 shoulder = point(matrix, inverseView, camera, 0.0f, 0.0f, 0.0f);
            // Axis images stay unnormalised here so their lengths carry the pose's scale into the
            // radius.
            Vec3 dx = direction(matrix, inverseView, 1.0f, 0.0f, 0.0f);
            Vec3 dy = direction(matrix, inverseView, 0.0f, 1.0f, 0.0f);
            Vec3 dz = direction(matrix, inverseView, 0.0f, 0.0f, 1.0f);
            // Hypotenuse of the two scaled half-widths: widths 4 and 4 with unit-length axes give
            // hypot(0.125, 0.125) ≈ 0.177.
            double radius = Math.hypot(dx.m_82553_() * (cube.f_104338_ - cube.f_104335_) / 32.0,
                    dz.m_82553_() * (cube.f_104340_ - cube.f_104337_) / 32.0);
            // Rejects degenerate poses, such as zero-length axes, a zero radius or a grip on the
            // pose origin, which would leave Hand.direction without a defined value.
            if (!finite(grip) || !finite(shoulder) || !finite(dx) || !finite(dy) || !finite(dz)
                    || dx.m_82556_() <= 1e-12 || dy.m_82556_() <= 1e-12 || dz.m_82556_() <= 1e-12
                    || !Double.isFinite(radius) || radius <= 0.0 || grip.m_82557_(shoulder) <= 1e-12) {
                return;
            }
            result[0] = new Hand(grip, shoulder, dx.m_82541_(), dy.m_82541_(), dz.m_82541_(), radius);
            distal[0] = cube.f_104339_;
        });
        return result[0];
    }

    private static boolean validCube(ModelPart.Cube cube) {
        // Requires finite bounds with each upper bound strictly above its lower bound, so the
        // widths used for the radius are positive.
        return Float.isFinite(cube.f_104335_) && Float.isFinite(cube.f_104336_)
                && Float.isFinite(cube.f_104337_) && Float.isFinite(cube.f_104338_)
                && Float.isFinite(cube.f_104339_) && Float.isFinite(cube.f_104340_)
                && cube.f_104338_ > cube.f_104335_
                && cube.f_104339_ > cube.f_104336_
                && cube.f_104340_ > cube.f_104337_;
    }

    private static Vec3 point(Matrix4f matrix, Matrix3f inverseView, Vec3 camera,
            float x, float y, float z) {
        // transformPosition applies the pose's translation; the inverse view rotation then undoes
        // the camera rotation carried in the pose, and adding the camera position turns the
        // camera-relative point into a world point.
        Vector3f value = matrix.transformPosition(new Vector3f(x, y, z));
        inverseView.transform(value);
        return camera.m_82520_(value.x, value.y, value.z);
    }

    private static Vec3 direction(Matrix4f matrix, Matrix3f inverseView, float x, float y, float z) {
        // transformDirection ignores translation, so this maps axes rather than points and needs
        // no camera offset.
        Vector3f value = matrix.transformDirection(new Vector3f(x, y, z));
        inverseView.transform(value);
        return new Vec3(value.x, value.y, value.z);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    public record Hand(Vec3 grip, Vec3 shoulder, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis, double radius) {
        /**
         * Unit vector from the pose origin to the grip; read only builds a Hand when these two
         * points differ.
         */
        public Vec3 direction() {
            return grip.m_82546_(shoulder).m_82541_();
        }
    }

    public record Snapshot(UUID owner, long frame, Hand left, Hand right) {}

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Layers are rebuilt here, so entries recorded by the previous instances are dropped.
            clear();
            for (String skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new UroFoldHandAnchors(renderer, event.getContext().m_234598_()));
                }
            }
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Each resource reload empties the map as well.
            event.registerReloadListener((ResourceManagerReloadListener) resources -> clear());
        }
    }
}

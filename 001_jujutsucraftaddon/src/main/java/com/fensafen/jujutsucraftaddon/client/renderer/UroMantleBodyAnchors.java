/*
 * Records, once per frame, world-space oriented boxes for the torso, arms and legs of each client
 * player who owns a live style-2 UroSkySurfaceEntity; these boxes are read back through snapshot.
 * beginWorldFrame must run before players render, because it advances the frame counter, empties
 * the shared map and binds the current level. During rendering, the upper-body layer and the leg
 * layer each write their half of the owner's Snapshot and carry over the half the other layer
 * already wrote in the same frame. Each box comes from the first cube of a model part, transformed
 * by the render pose, then the inverse view rotation, then offset by the camera position.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render layer that records the world-space boxes of a mantle owner's body, arms and legs for the current frame.
 * Two instances are registered per player renderer: one for the upper body and one for the legs.
 */
public final class UroMantleBodyAnchors extends PlayerItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Shared by every layer instance and keyed by player UUID; it holds only entries written since
     * the last beginWorldFrame.
     */
    private static final Map<UUID, Snapshot> ANCHORS = new HashMap<>();
    /**
     * Caps the map: once 512 owners are stored, new owners are skipped, but owners already present
     * keep updating.
     */
    private static final int MAX_OWNERS = 512;
    /**
     * Level bound at frame start; players and lookups from any other level are ignored.
     */
    private static ClientLevel world;
    private static long frame;

    /**
     * True for the layer that reads torso and arms, false for the one that reads legs.
     */
    private final boolean upper;

    /** Oriented box of a model part in world space; axes are unit vectors, extents are half sizes. */
    public record Part(Vec3 center, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis, double halfWidth, double halfHeight,
            double halfDepth) {
        /**
         * Offsets are in blocks along the unit axes, so point(halfWidth, 0, 0) gives the centre of
         * the +x face and point(halfWidth, halfHeight, halfDepth) gives one corner.
         */
        public Vec3 point(double x, double y, double z) {
            return center.m_82549_(xAxis.m_82490_(x)).m_82549_(yAxis.m_82490_(y)).m_82549_(zAxis.m_82490_(z));
        }
    }

    /**
     * Any part may be null when it was hidden, bent, degenerate or not yet written this frame.
     */
    public record Snapshot(UUID owner, long frame, Part body, Part leftArm, Part rightArm, Part leftLeg, Part rightLeg) {
    }

    private UroMantleBodyAnchors(PlayerRenderer renderer, ItemInHandRenderer itemRenderer, boolean upper) {
        super(renderer, itemRenderer);
        this.upper = upper;
        // The animation library mixes this interface into item-in-hand layers at runtime
        if ((Object) this instanceof IUpperPartHelper helper) {
            helper.setUpperPart(upper);
        }
    }

    public static long frameId() {
        return frame;
    }

    /**
     * Called when layers are rebuilt, so no snapshot survives a renderer reload.
     */
    public static void clear() {
        ANCHORS.clear();
        world = null;
    }

    public static void beginWorldFrame() {
        frame++;
        ANCHORS.clear();
        world = Minecraft.m_91087_().f_91073_;
    }

    /**
     * Returns null for a removed player, a player in another level, a level change since
     * beginWorldFrame, or an entry left from an older frame.
     */
    public static Snapshot snapshot(AbstractClientPlayer player) {
        if (player == null || player.m_213877_() || player.m_9236_() != world || world != Minecraft.m_91087_().f_91073_) {
            return null;
        }
        Snapshot result = ANCHORS.get(player.m_20148_());
        return result != null && result.frame() == frame ? result : null;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        Minecraft client = Minecraft.m_91087_();
        // world is checked against the player, not against client.f_91073_, so rendering after a
        // level change but before beginWorldFrame records nothing.
        if (client.f_91073_ == null || player.m_9236_() != world || player.m_213877_() || !mantleOwner(player)) {
            return;
        }
        UUID owner = player.m_20148_();
        if (ANCHORS.size() >= MAX_OWNERS && !ANCHORS.containsKey(owner)) {
            return;
        }
        // Copied so the shared RenderSystem matrix is not changed by later transforms.
        Matrix3f inverseView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        // A non-finite view or camera drops the owner's entry instead of keeping boxes from an
        // earlier pass.
        if (!inverseView.isFinite() || !finite(camera)) {
            ANCHORS.remove(owner);
            return;
        }

        @SuppressWarnings("unchecked")
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) (Object) this.m_117386_();
        Snapshot old = ANCHORS.get(owner);
        // An entry from an older frame is replaced by an empty one, so the other half is null
        // until its layer runs this frame.
        if (old == null || old.frame() != frame) {
            old = new Snapshot(owner, frame, null, null, null, null, null);
        }
        // Each layer fills its own half and keeps the other half from this frame's earlier pass
        if (upper) {
            ANCHORS.put(owner, new Snapshot(owner, frame,
                    read(player, "torso", model.f_102810_, poseStack, inverseView, camera),
                    read(player, "leftArm", model.f_102812_, poseStack, inverseView, camera),
                    read(player, "rightArm", model.f_102811_, poseStack, inverseView, camera),
                    old.leftLeg(), old.rightLeg()));
        } else {
            ANCHORS.put(owner, new Snapshot(owner, frame, old.body(), old.leftArm(), old.rightArm(),
                    read(player, "leftLeg", model.f_102814_, poseStack, inverseView, camera),
                    read(player, "rightLeg", model.f_102813_, poseStack, inverseView, camera)));
        }
    }

    /**
     * Scans every entity the client level renders; ownership matches the sheet's ownerId against
     * the player's entity id, not the UUID.
     */
    private static boolean mantleOwner(AbstractClientPlayer player) {
        for (Entity entity : world.m_104735_()) {
            if (entity instanceof UroSkySurfaceEntity sheet && !sheet.m_213877_()
                    && sheet.style() == 2 && sheet.ownerId() == player.m_19879_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when an active animation bends the bone or reports a non-finite bend; read then
     * returns null, because a bent limb is not one straight box.
     */
    private static boolean bent(AbstractClientPlayer player, String bone) {
        if (!Helper.isBendEnabled() || !(player instanceof IAnimatedPlayer animated)) {
            return false;
        }
        AnimationApplier animation = animated.playerAnimator_getAnimation();
        if (!animation.isActive()) {
            return false;
        }
        // The right side of the bend pair is the value tested; zero means straight.
        float bend = animation.getBend(bone).getRight();
        return !Float.isFinite(bend) || bend != 0f;
    }

    private static Part read(AbstractClientPlayer player, String bone, ModelPart part,
                             PoseStack poseStack, Matrix3f inverseView, Vec3 camera) {
        // Invisible parts and parts marked to skip drawing give no box.
        if (!part.f_104207_ || part.f_233556_ || bent(player, bone)) {
            return null;
        }
        // One-element array so the visitor lambda can store its result.
        final Part[] result = new Part[1];
        part.m_171309_(poseStack, (pose, path, index, cube) -> {
            // Only the first valid cube of the part itself, not of its children
            if (!path.isEmpty() || result[0] != null || !validCube(cube)) {
                return;
            }
            // Copied so the pose held by the visitor is not altered.
            Matrix4f matrix = new Matrix4f(pose.m_252922_());
            if (!matrix.isFinite()) {
                return;
            }
            // Cube coordinates are in model pixels (1/16 block); dividing the sum by 32 gives the midpoint
            Vec3 center = point(matrix, inverseView, camera,
                    (cube.f_104335_ + cube.f_104338_) / 32f, (cube.f_104336_ + cube.f_104339_) / 32f,
                    (cube.f_104337_ + cube.f_104340_) / 32f);
            Vec3 x = direction(matrix, inverseView, 1f, 0f, 0f);
            Vec3 y = direction(matrix, inverseView, 0f, 1f, 0f);
            Vec3 z = direction(matrix, inverseView, 0f, 0f, 1f);
            // The length of the transformed axis carries any model scaling. For example, an
            // unscaled cube from -4 to 4 pixels gives 1 × 8 / 32 = 0.25 blocks, half of its
            // 0.5-block width.
            double width = x.m_82553_() * (cube.f_104338_ - cube.f_104335_) / 32.0;
            double height = y.m_82553_() * (cube.f_104339_ - cube.f_104336_) / 32.0;
            double depth = z.m_82553_() * (cube.f_104340_ - cube.f_104337_) / 32.0;
            // Boxes with any non-finite value or any half size under 0.000001 are rejected, and
            // the visitor keeps looking at later cubes.
            if (finite(center) && finite(x) && finite(y) && finite(z)
                    && Double.isFinite(width) && Double.isFinite(height) && Double.isFinite(depth)
                    && width > 0.000001 && height > 0.000001 && depth > 0.000001) {
                // Axes are normalised because their scale is already folded into the half sizes.
                result[0] = new Part(center, x.m_82541_(), y.m_82541_(), z.m_82541_(), width, height, depth);
            }
        });
        return result[0];
    }

    /**
     * Requires finite corners and a strictly positive size on all three axes.
     */
    private static boolean validCube(ModelPart.Cube cube) {
        return Float.isFinite(cube.f_104335_) && Float.isFinite(cube.f_104336_) && Float.isFinite(cube.f_104337_)
                && Float.isFinite(cube.f_104338_) && Float.isFinite(cube.f_104339_) && Float.isFinite(cube.f_104340_)
                && cube.f_104338_ > cube.f_104335_ && cube.f_104339_ > cube.f_104336_ && cube.f_104340_ > cube.f_104337_;
    }

    /**
     * transformPosition applies the translation, so the result is a camera-relative point that
     * becomes absolute once the camera position is added.
     */
    private static Vec3 point(Matrix4f matrix, Matrix3f inverseView, Vec3 camera, float x, float y, float z) {
        Vector3f value = matrix.transformPosition(new Vector3f(x, y, z));
        inverseView.transform(value);
        return camera.m_82520_(value.x, value.y, value.z);
    }

    /**
     * transformDirection ignores translation, so only rotation and scale reach the axis.
     */
    private static Vec3 direction(Matrix4f matrix, Matrix3f inverseView, float x, float y, float z) {
        Vector3f value = matrix.transformDirection(new Vector3f(x, y, z));
        inverseView.transform(value);
        return new Vec3(value.x, value.y, value.z);
    }

    /**
     * Also rejects null, so callers need no separate null check.
     */
    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
                && Double.isFinite(point.f_82481_);
    }

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Old entries are dropped because the layers are being rebuilt.
            clear();
            for (String skin : event.getSkins()) {
                // Only player skins get the layers; any other renderer the event returns is
                // skipped.
                if ((Object) event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    // Both layers share the renderer's model. The upper layer is added first, so
                    // within a frame the leg layer normally completes the snapshot.
                    renderer.m_115326_(new UroMantleBodyAnchors(renderer, event.getContext().m_234598_(), true));
                    renderer.m_115326_(new UroMantleBodyAnchors(renderer, event.getContext().m_234598_(), false));
                }
            }
        }
    }
}

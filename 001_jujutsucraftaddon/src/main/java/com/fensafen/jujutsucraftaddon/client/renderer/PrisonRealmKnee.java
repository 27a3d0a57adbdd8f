package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.ArmorStandModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Bending knees for humanoid models.
 *
 * <p>Vanilla humanoid legs are a single part, so this builds separate legs with a knee and a
 * shin that can rotate, copies the pose of the model's own legs onto them and draws them with
 * the shin bent.</p>
 */
public final class PrisonRealmKnee {
    private PrisonRealmKnee() {
    }

    /**
     * Keyed by model instance in a weak map, so a bend left without clear() goes away with its
     * model.
     */
    private static final Map<Object, float[]> ACTIVE = new WeakHashMap<>();
    /**
     * Only classes that have passed through render() are recorded, so supports() is false for a
     * class until its first render call.
     */
    private static final Map<Class<?>, Boolean> VIA_AGEABLE = new WeakHashMap<>();
    private static ModelPart player;
    private static ModelPart human64;
    private static ModelPart human32;

    /**
     * True when the model can be bent at the knee: not an armor stand, not a young model, and of
     * a class that has already rendered through {@link #render}.
     */
    public static boolean supports(HumanoidModel<?> model) {
        return !(model instanceof ArmorStandModel)
                && !model.f_102610_
                && VIA_AGEABLE.containsKey(model.getClass());
    }

    /**
     * Records the knee bend for the model and whether the right and left pants layers are drawn
     * as well.
     */
    public static void set(HumanoidModel<?> model, float bend, boolean pantsRight, boolean pantsLeft) {
        // The pants flags are stored as 1 or 0 and read back with a 0.5 threshold.
        ACTIVE.put(model, new float[]{bend, pantsRight ? 1F : 0F, pantsLeft ? 1F : 0F});
    }

    public static void clear(HumanoidModel<?> model) {
        ACTIVE.remove(model);
    }

    /**
     * Draws the bent legs for the model, plus the pants layers for player models when requested.
     * Does nothing unless a bend was recorded with {@link #set}.
     */
    public static void render(HumanoidModel<?> source, PoseStack stack, VertexConsumer buffer,
                              int light, int overlay, float red, float green, float blue, float alpha) {
        // Remember that this model class renders through here, so supports() accepts it.
        VIA_AGEABLE.putIfAbsent(source.getClass(), Boolean.TRUE);
        float[] entry = ACTIVE.get(source);
        if (entry == null) {
            return;
        }
        float bend = entry[0];
        boolean player = source instanceof PlayerModel;
        // Player models get the legs with pants layers and skeletons get a 32-high texture. Every
        // other model uses 64x64.
        ModelPart knee = player ? player() : source instanceof SkeletonModel ? human32() : human64();
        // The part names looked up here must match those given to addLeg.
        leg(knee.m_171324_("right"), source.f_102813_, bend, stack, buffer, light, overlay, red, green, blue, alpha);
        leg(knee.m_171324_("left"), source.f_102814_, bend, stack, buffer, light, overlay, red, green, blue, alpha);
        if (player) {
            if (entry[1] > 0.5F) {
                leg(knee.m_171324_("right_pants"), source.f_102813_, bend, stack, buffer, light, overlay, red, green, blue, alpha);
            }
            if (entry[2] > 0.5F) {
                leg(knee.m_171324_("left_pants"), source.f_102814_, bend, stack, buffer, light, overlay, red, green, blue, alpha);
            }
        }
    }

    private static void leg(ModelPart knee, ModelPart live, float bend, PoseStack stack,
                            VertexConsumer buffer, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        // These leg parts are shared by all models of one kind. Pose and bend are overwritten on
        // every draw, so nothing carries over between models.
        knee.m_104315_(live);
        knee.m_171324_("shin").f_104203_ = bend;
        knee.m_104306_(stack, buffer, light, overlay, red, green, blue, alpha);
    }

    /** The legs for player models, including the pants layers. */
    private static ModelPart player() {
        if (player == null) {
            // UV offsets follow the 64x64 player skin layout.
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.m_171576_();
            addLeg(root, "right", 0, 16, false, 0F);
            // Unlike the other models, the player left leg has its own unmirrored UV area at
            // 16,48.
            addLeg(root, "left", 16, 48, false, 0F);
            addLeg(root, "right_pants", 0, 32, false, 0.25F);
            addLeg(root, "left_pants", 0, 48, false, 0.25F);
            player = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        }
        return player;
    }

    private static ModelPart human64() {
        if (human64 == null) {
            human64 = human(64);
        }
        return human64;
    }

    /** The legs for skeleton models, whose texture is 32 pixels high. */
    private static ModelPart human32() {
        if (human32 == null) {
            human32 = human(32);
        }
        return human32;
    }

    private static ModelPart human(int textureHeight) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        addLeg(root, "right", 0, 16, false, 0F);
        // The left leg reuses the right leg's UVs, mirrored.
        addLeg(root, "left", 0, 16, true, 0F);
        // The width is always 64; only the height changes.
        return LayerDefinition.m_171565_(mesh, 64, textureHeight).m_171564_();
    }

    private static void addLeg(PartDefinition root, String side, int u, int v,
                               boolean mirror, float grow) {
        CubeDeformation size = new CubeDeformation(grow);
        // The upper leg is 6 tall and the shin 6 more from y=6, giving 12 in all. The knee cube
        // spans y 4 to 8 around the joint.
        PartDefinition leg = root.m_171599_(side, CubeListBuilder.m_171558_()
                .m_171514_(u, v).m_171555_(mirror)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, size), PartPose.f_171404_);
        // Slightly smaller knee cube that fills the gap at the joint when the shin bends.
        leg.m_171599_("knee", CubeListBuilder.m_171558_()
                .m_171514_(u, v + 4).m_171555_(mirror)
                .m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(grow - 0.05F)),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        leg.m_171599_("shin", CubeListBuilder.m_171558_()
                .m_171514_(u, v + 6).m_171555_(mirror)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, size),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
    }
}

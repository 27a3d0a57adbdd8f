package com.fensafen.jujutsucraftaddon.client.title;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * The two figures of the title scene: Gojo and Sukuna.
 *
 * Each figure is drawn from JJC's human geo model with its own skin texture, the cubes emitted bone by bone
 * under the fighter's pose, followed by the uniform parts drawn over the same skeleton. Surfaces are shaded
 * per normal, blended between two light sets by how close the figure stands to the seam.
 */
final class TitleFigures {
    private TitleFigures() {}
    private static final ResourceLocation GEO = new ResourceLocation("jujutsucraft", "geo/human.geo.json");
    private static final ResourceLocation GOJO_TEX = new ResourceLocation("jujutsucraft", "textures/entities/gojo_satoru.png");
    private static final ResourceLocation SUKUNA_TEX = new ResourceLocation("jujutsucraft", "textures/entities/sukuna.png");

    ///// POSE TRACK (limb rotations) //////////////////////////

    // per bone: rotX, rotY, rotZ
    static final int BX = 0, BY = 1, BZ = 2;             // body
    static final int HX = 3, HY = 4, HZ = 5;             // head
    static final int RAX = 6, RAY = 7, RAZ = 8;          // right arm
    static final int LAX = 9, LAY = 10, LAZ = 11;        // left arm
    static final int RLX = 12, RLZ = 13;                 // right leg
    static final int LLX = 14, LLZ = 15;                 // left leg
    /**
     * 16 slots in all: the legs have no Y rotation, so they take two slots each.
     */
    static final int N = 16;

    static final class Fighter {
        float x, y, z;
        /**
         * The root yaw is atan2(-dirX, -dirZ), so the default direction (0, 1) gives half a turn
         * about Y.
         */
        float dirX, dirZ = 1;
        float tilt;
        final float[] pose = new float[N];
    }

    static final Fighter GOJO = new Fighter();
    static final Fighter SUKUNA = new Fighter();

    // one matrix per depth of the bone hierarchy, 0 being the fighter's root
    private static final Matrix4f[] STACK = new Matrix4f[8];

    static {
        for (int i = 0; i < STACK.length; i++) STACK[i] = new Matrix4f();
    }

    private static final Vector3f V = new Vector3f(), NN = new Vector3f();
    /**
     * Per-figure state, set by drawOne before walking and read by shade, emit and CLOTH_SINK.
     */
    private static float brightnessNow = 1, voidMix, tintR = 1, tintG = 1, tintB = 1, alpha = 1;
    private static float R, G, B;
    private static float[] curPose;
    private static Map<String, ModelPart> curClothing;

    private static final PoseStack POSE = new PoseStack();
    /**
     * Clothing vertices get the same per-normal shade as the skin, not the part's own colour.
     */
    private static final TitleModelSink CLOTH_SINK = new TitleModelSink((nx, ny, nz, c) -> {
        shade(nx, ny, nz);
        c[0] = R; c[1] = G; c[2] = B;
    });

    /** Gojo's eye, computed from his pose: a point on the eye and its outward direction. */
    static final float[] EYE_POS = new float[3];
    static final float[] EYE_NORMAL = new float[3];

    /**
     * This repeats walk's body and head rotations about fixed heights 0.75 and 1.5. It overwrites
     * STACK[0], so it must not run while a figure is being walked.
     */
    static void computeEye() {
        Fighter f = GOJO;
        Matrix4f b = STACK[0].identity().translate(f.x, f.y, f.z)
                .rotateY((float) Math.atan2(-f.dirX, -f.dirZ));
        b.translate(0, 0.75F, 0).rotateZ(f.pose[BZ]).rotateY(f.pose[BY]).rotateX(f.pose[BX]).translate(0, -0.75F, 0);
        b.translate(0, 1.5F, 0).rotateZ(f.pose[HZ]).rotateY(f.pose[HY]).rotateX(f.pose[HX]).translate(0, -1.5F, 0);
        // the eye point in model space
        b.transformPosition(V.set(0.1125F, 1.64375F, -0.28875F));
        EYE_POS[0] = V.x; EYE_POS[1] = V.y; EYE_POS[2] = V.z;
        b.transformDirection(V.set(0, 0, -1));
        EYE_NORMAL[0] = V.x; EYE_NORMAL[1] = V.y; EYE_NORMAL[2] = V.z;
    }

    ///// RENDER //////////////////////////////////////////////////////////////

    static void draw(float seamB, float brightness) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(GEO);
        if (model == null) return;
        drawOne(model, GOJO, GOJO_TEX, true, seamB, brightness);
        drawOne(model, SUKUNA, SUKUNA_TEX, false, seamB, brightness);
    }

    private static void drawOne(BakedGeoModel model, Fighter f, ResourceLocation tex, boolean gojo, float seamB, float brightness) {
        AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(tex);
        TitleGfx.beginRaw(t.m_117963_(), false);
        // the closer to the seam, the more the cool light set takes over; Gojo always keeps some of it
        voidMix = TitleGfx.clamp01(0.5F + (seamB - f.x) * 1.2F);
        if (gojo) voidMix = Math.max(voidMix, 0.45F);
        brightnessNow = brightness;
        curPose = f.pose;

        Matrix4f root = STACK[0].identity().translate(f.x, f.y, f.z)
                .rotateY((float) Math.atan2(-f.dirX, -f.dirZ))
                .rotateZ(f.tilt);

        for (GeoBone bone : model.topLevelBones()) walk(bone, 0, false);
        TitleGfx.end();

        // the uniform, drawn over the skin
        drawClothes(model, gojo);
        // This leaves STACK[0] as identity for the next figure or computeEye.
        root.identity();
    }

    ///// CLOTHING (JJC's modeluniform_* models, baked on first use) //////////////////////////

    private record Clothing(ResourceLocation texture, Map<String, ModelPart> parts) {}

    private static ResourceLocation uniform(String n) {
        return new ResourceLocation("jujutsucraft", "textures/entities/" + n + ".png");
    }

    private static List<Clothing> gojoClothes, sukunaClothes;
    /**
     * A failed bake is logged once and never retried. The skins still draw without uniforms.
     */
    private static boolean clothesBroken;

    private static void bakeClothes() {
        ModelPart normal = TitleDomains.bake("modeluniform_normal");
        ModelPart itadori = TitleDomains.bake("modeluniform_itadori");
        gojoClothes = List.of(
                new Clothing(uniform("uniform_gojo_body"), Map.of(
                        "armorBody", normal.m_171324_("Body"), "armorLeftArm", normal.m_171324_("LeftArm"),
                        "armorRightArm", normal.m_171324_("RightArm"))),
                new Clothing(uniform("uniform_gojo_leggins"), Map.of(
                        "armorLeftLeg", normal.m_171324_("LeftLeg"), "armorRightLeg", normal.m_171324_("RightLeg"),
                        "armorLeftBoot", normal.m_171324_("LeftLeg2"), "armorRightBoot", normal.m_171324_("RightLeg2"))));
        sukunaClothes = List.of(
                new Clothing(uniform("uniform_itadori_body"), Map.of(
                        "armorBody", itadori.m_171324_("Body"), "armorLeftArm", itadori.m_171324_("LeftArm"),
                        "armorRightArm", itadori.m_171324_("RightArm"))),
                new Clothing(uniform("uniform_itadori_leggins"), Map.of(
                        "armorLeftLeg", itadori.m_171324_("LeftLeg"), "armorRightLeg", itadori.m_171324_("RightLeg"))),
                new Clothing(uniform("uniform_normal_leggins"), Map.of(
                        "armorLeftBoot", normal.m_171324_("LeftLeg2"), "armorRightBoot", normal.m_171324_("RightLeg2"))));
    }

    /** Draws the uniform parts over the skeleton, one pass per texture. walk() looks each bone's name up in
     *  curClothing and draws the matching part under that bone's matrix. */
    private static void drawClothes(BakedGeoModel model, boolean gojo) {
        if (clothesBroken) return;
        // Both lists come from one bake, and any throw sets clothesBroken, so sukunaClothes is
        // never read while null.
        if (gojoClothes == null) {
            try {
                bakeClothes();
            } catch (RuntimeException ex) {
                clothesBroken = true;
                JujutsucraftaddonMod.LOGGER.error("Title scene: JJC clothing models missing", ex);
                return;
            }
        }
        // One batch per texture: each beginRaw binds a single texture.
        for (Clothing c : gojo ? gojoClothes : sukunaClothes) {
            TitleGfx.beginRaw(Minecraft.m_91087_().m_91097_().m_118506_(c.texture()).m_117963_(), false);
            curClothing = c.parts();
            for (GeoBone bone : model.topLevelBones()) walk(bone, 0, false);
            curClothing = null;
            TitleGfx.end();
        }
    }

    /** Emit one baked clothing part under the current bone matrix, shaded like the skin. */
    private static void drawPart(ModelPart part, Matrix4f m, GeoBone bone) {
        PoseStack.Pose last = POSE.m_85850_();
        // Setting the pose from m first keeps the (-1,-1,1) flip from building up across calls.
        last.m_252922_().set(m);
        m.normal(last.m_252943_());
        POSE.m_85841_(-1, -1, 1);
        // place the part at the bone's pivot, matching the flipped axes above
        part.m_104227_(-bone.getPivotX(), -bone.getPivotY(), bone.getPivotZ());
        part.m_104306_(POSE, CLOTH_SINK, 15728880, OverlayTexture.f_118083_, 1, 1, 1, alpha);
    }

    private static void walk(GeoBone bone, int depth, boolean parentIsBody) {
        // Siblings reuse this slot. That is sound only because each subtree finishes before the
        // next sibling copies in.
        Matrix4f m = STACK[depth + 1].set(STACK[depth]);
        String name = bone.getName();
        boolean isLeg = "right_leg".equals(name) || "left_leg".equals(name);
        // Pivots are in pixels. For example, a pivot of 24 becomes 1.5.
        float px = bone.getPivotX() / 16F, py = bone.getPivotY() / 16F, pz = bone.getPivotZ() / 16F;
        float[] q = curPose;

        // Only direct children of "body" other than the legs bend with the body, about height
        // 0.75, so the legs stay planted.
        if (parentIsBody && !isLeg) m.translate(0, 0.75F, 0).rotateZ(q[BZ]).rotateY(q[BY]).rotateX(q[BX]).translate(0, -0.75F, 0);

        switch (name) {
            case "head" -> rotate(m, px, py, pz, q[HX], q[HY], q[HZ]);
            case "right_arm" -> rotate(m, px, py, pz, q[RAX], q[RAY], q[RAZ]);
            case "left_arm" -> rotate(m, px, py, pz, q[LAX], q[LAY], q[LAZ]);
            case "right_leg" -> rotate(m, px, py, pz, q[RLX], 0, q[RLZ]);
            case "left_leg" -> rotate(m, px, py, pz, q[LLX], 0, q[LLZ]);
            default -> {}
        }

        // In clothing passes no cubes are emitted, so the skin is not drawn twice. A bone without
        // a part draws nothing.
        if (curClothing != null) {
            // clothing pass: the part is drawn instead of these cubes
            ModelPart part = curClothing.get(name);
            if (part != null) drawPart(part, m, bone);
        } else {
            for (GeoCube cube : bone.getCubes()) {
                for (GeoQuad quad : cube.quads()) {
                    if (quad != null) emit(m, quad);
                }
            }
        }
        boolean body = "body".equals(name);
        for (GeoBone child : bone.getChildBones()) walk(child, depth + 1, body);
    }

    private static void rotate(Matrix4f m, float px, float py, float pz, float rx, float ry, float rz) {
        m.translate(px, py, pz).rotateZ(rz).rotateY(ry).rotateX(rx).translate(-px, -py, -pz);
    }

    private static void emit(Matrix4f m, GeoQuad quad) {
        Vector3f fn = quad.normal();
        m.transformDirection(NN.set(fn));
        float x = NN.x, y = NN.y, z = NN.z;
        // The normal is renormalised after the transform. A quad normal must be non-zero, or this
        // divides by zero.
        float l = 1F / Mth.m_14116_(x * x + y * y + z * z);
        x *= l; y *= l; z *= l;
        // One shade per quad, so faces are flat-shaded.
        shade(x, y, z);
        for (GeoVertex vt : quad.vertices()) {
            Vector3f p = vt.position();
            m.transformPosition(V.set(p));
            TitleGfx.buf.m_5483_(V.x, V.y, V.z).m_7421_(vt.texU(), vt.texV())
                    .m_85950_(R, G, B, alpha).m_5752_();
        }
    }

    /** per-normal shading: a cool and a warm light set, blended by voidMix, into R, G, B */
    private static void shade(float x, float y, float z) {
        // Each light term is clamped at 0, so faces turned away get only the base. Example, normal
        // straight up: key 0.55, fill 0.10, void 0, giving aB = 1.061.
        float key = Math.max(0, x * 0.20F + y * 0.55F + z * 0.80F);
        float fill = Math.max(0, x * -0.86F + y * 0.10F + z * -0.50F);
        float void_ = Math.max(0, x * 0.90F + z * 0.30F);
        float aR = 0.50F + key * 0.56F + void_ * 0.32F + fill * 0.30F;
        float aG = 0.53F + key * 0.58F + void_ * 0.10F + fill * 0.65F;
        float aB = 0.62F + key * 0.62F + void_ * 0.10F + fill * 1.00F;

        float lk = Math.max(0, x * -0.25F + y * 0.50F + z * 0.82F);
        float fl = Math.max(0, x * 0.80F + y * 0.14F + z * -0.55F);
        float lo = Math.max(0, -y);
        float ve = Math.max(0, -x * 0.90F + z * 0.30F);
        float bR = 0.46F + lk * 0.58F + fl * 0.95F + lo * 0.42F + ve * 0.10F;
        float bG = 0.33F + lk * 0.50F + fl * 0.12F + lo * 0.06F + ve * 0.22F;
        float bB = 0.33F + lk * 0.46F + fl * 0.08F + lo * 0.05F + ve * 0.34F;
        // voidMix 1 gives the cool a-set and 0 the warm b-set. Sums above 1 are capped, as in the
        // aB = 1.061 example.
        R = Math.min(1, TitleGfx.lerp(bR, aR, voidMix) * brightnessNow * tintR);
        G = Math.min(1, TitleGfx.lerp(bG, aG, voidMix) * brightnessNow * tintG);
        B = Math.min(1, TitleGfx.lerp(bB, aB, voidMix) * brightnessNow * tintB);
    }
}

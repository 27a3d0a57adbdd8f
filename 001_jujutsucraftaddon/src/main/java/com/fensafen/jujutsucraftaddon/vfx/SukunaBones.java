/*
 * Builds a seed-determined list of skull and bone pieces around a radius, then draws that list
 * around a world center. build places HEAPS heaps on a ring and scatters SKULLS skulls and BONES
 * bones in each, all driven by BlueFx.hash, so one seed always gives one layout. draw positions
 * each piece relative to the camera, rotates it, scales it by grow, and renders either the
 * skeleton skull model or a bone built from scaled block models. The skull model map is created on
 * the first draw and reused.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Montones de calaveras y huesos alrededor de un centro: cada montón lleva calaveras de
 * esqueleto y huesos armados con cajas, con posición, giro y tamaño al azar según la seed.
 */
final class SukunaBones {

    /**
     * Each heap holds SKULLS + BONES = 26 pieces, so build returns 14 × 26 = 364.
     */
    private static final int HEAPS = 14;
    private static final int SKULLS = 14;
    private static final int BONES = 12;

    private SukunaBones() {
    }

    /**
     * at is relative to the center, with y measured up from the level given to draw; angles are
     * degrees; mouth goes to the skull renderer as its mouth animation value.
     */
    record Piece(Vec3 at, float yaw, float pitch, float roll, float size, boolean skull, float mouth) {
    }

    /** Montones fijos por seed: ángulo, distancia y altura al azar. */
    static List<Piece> build(double radius, int seed) {
        List<Piece> out = new ArrayList<>();
        for (int h = 0; h < HEAPS; h++) {
            // Heaps are spread evenly by index, each shifted by up to 0.7 of a slot; e.g. h = 0
            // with hash 0.5 gives 2π · 0.35 / 14 ≈ 0.157 rad.
            double an = Math.PI * 2 * (h + 0.7 * BlueFx.hash(seed, h)) / HEAPS;
            // For hash values from 0 to 1, heap centers lie at 0.62 to 0.92 of the radius and
            // heaps span 0.09 to 0.16 of it.
            double far = radius * (0.62 + 0.30 * BlueFx.hash(seed, h + 50));
            double heapR = radius * (0.09 + 0.07 * BlueFx.hash(seed, h + 100));
            double top = heapR * (0.55 + 0.35 * BlueFx.hash(seed, h + 150));
            Vec3 c = new Vec3(Math.cos(an) * far, 0, Math.sin(an) * far);
            for (int i = 0; i < SKULLS + BONES; i++) {
                // The key mixes seed, heap and index, so the hash calls with tags 1 to 8 give each
                // piece its own values.
                int k = seed * 31 + h * 1000 + i;
                double ra = Math.PI * 2 * BlueFx.hash(k, 1);
                // The square root spreads pieces evenly over the heap's disc instead of crowding
                // them at its middle.
                double rr = Math.sqrt(BlueFx.hash(k, 2)) * heapR;
                // The height limit falls linearly from top at the heap center to 0 at its edge,
                // times a random factor, forming a cone-shaped pile.
                double y = top * (1 - rr / heapR) * BlueFx.hash(k, 3);
                boolean skull = i < SKULLS;
                Vec3 at = c.m_82520_(Math.cos(ra) * rr, y, Math.sin(ra) * rr);
                // Skulls tilt within ±25 degrees and measure 1.6 to 3.8; bones tilt within ±90
                // degrees and measure 0.7 to 2.2.
                out.add(new Piece(at,
                    (float) (360 * BlueFx.hash(k, 4)),
                    (float) ((skull ? 50 : 180) * (BlueFx.hash(k, 5) - 0.5)),
                    (float) ((skull ? 50 : 180) * (BlueFx.hash(k, 6) - 0.5)),
                    (float) (skull ? 1.6 + 2.2 * BlueFx.hash(k, 7) : 0.7 + 1.5 * BlueFx.hash(k, 7)),
                    skull, (float) (BlueFx.hash(k, 8) * 0.4)));
            }
        }
        return out;
    }

    private static Map<SkullBlock.Type, SkullModelBase> models;

    /** Dibuja los montones; {@code grow} escala tamaño y altura de las piezas. */
    static void draw(List<Piece> pieces, Vec3 center, double waterY, Vec3 cam, PoseStack ps, float grow) {
        Minecraft mc = Minecraft.m_91087_();
        // Built lazily from the client's entity models on the first draw.
        if (models == null) {
            models = SkullBlockRenderer.m_173661_(mc.m_167973_());
        }
        var skull = models.get(SkullBlock.Types.SKELETON);
        RenderType type = SkullBlockRenderer.m_112523_(SkullBlock.Types.SKELETON, null);
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        int light = 15728880;
        for (Piece p : pieces) {
            ps.m_85836_();
            // Camera-relative translation; grow scales only the height offset, not the horizontal
            // one, so piles rise from waterY as grow increases.
            ps.m_85837_(center.f_82479_ + p.at.f_82479_ - cam.f_82479_,
                waterY + p.at.f_82480_ * grow - cam.f_82480_,
                center.f_82481_ + p.at.f_82481_ - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(p.yaw));
            ps.m_252781_(Axis.f_252529_.m_252977_(p.pitch));
            ps.m_252781_(Axis.f_252403_.m_252977_(p.roll));
            float s = p.size * grow;
            ps.m_85841_(s, s, s);
            if (p.skull) {
                // Shifts the skull model, drawn in block space, so it is centered horizontally on
                // the piece position.
                ps.m_85837_(-0.5, -0.25, -0.5);
                SkullBlockRenderer.m_173663_(null, 0, p.mouth, ps, buf, light, skull, type);
            } else {
                bone(ps, buf, light, mc);
            }
            ps.m_85849_();
        }
        // The buffer is flushed once after all pieces.
        buf.m_109911_();
    }

    /** Hueso: caña central y cuatro topes en los extremos. */
    private static void bone(PoseStack ps, MultiBufferSource buf, int light, Minecraft mc) {
        // Shaft 0.13 thick and 0.8 long along z, with two knobs at each end at z = ±0.4, offset
        // ±0.07 sideways.
        box(ps, buf, light, mc, 0, 0, 0, 0.13f, 0.13f, 0.80f);
        for (int end : new int[]{-1, 1}) {
            for (int side : new int[]{-1, 1}) {
                box(ps, buf, light, mc, side * 0.07f, 0, end * 0.40f, 0.15f, 0.15f, 0.15f);
            }
        }
    }

    private static void box(PoseStack ps, MultiBufferSource buf, int light, Minecraft mc,
                            float x, float y, float z, float w, float h, float l) {
        ps.m_85836_();
        // Offsets by half the size so the unit block model, scaled to w × h × l, is centered on
        // (x, y, z).
        ps.m_252880_(x - w / 2, y - h / 2, z - l / 2);
        ps.m_85841_(w, h, l);
        mc.m_91289_().m_110912_(Blocks.f_50453_.m_49966_(), ps, buf,
            light, OverlayTexture.f_118083_);
        ps.m_85849_();
    }

}

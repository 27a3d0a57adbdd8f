package com.fensafen.jujutsucraftaddon.client.title;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A voxel brain for the title scene, drawn in front of a softly pulsing backdrop with specks orbiting it.
 *
 * The field is the union of two mirrored lobes, a lower bulb and a stem, with a noise groove darkening
 * some cells, meshed into shaded quads (exposed faces only). Pressing moves its facing direction, which
 * eases toward the target each frame.
 */
final class TitleBrain {
    private TitleBrain() {}
    private static final ResourceLocation WHITE = new ResourceLocation("jujutsucraft", "textures/block/white.png");
    private static final ResourceLocation RED = new ResourceLocation("jujutsucraft", "textures/block/red.png");

    private static final float CELL = 0.06F;
    /**
     * Shared scratch objects, overwritten on every draw, so draw must not run on two threads at
     * once.
     */
    private static final Vector3f V = new Vector3f();
    private static final Matrix4f M = new Matrix4f();
    // x, y, z, shade per corner (4 floats), four corners per face
    private static float[] quads;

    // facing: yaw around Y + pitch around X, eased toward the targets
    private static final float BASE_YAW = 0.85F;
    private static final float BASE_PITCH = 0.30F;
    private static float yaw = BASE_YAW, pitch = BASE_PITCH;
    private static float targetYaw = BASE_YAW, targetPitch = BASE_PITCH;

    static void reset() {
        targetYaw = BASE_YAW;
        yaw = BASE_YAW;
        targetPitch = BASE_PITCH;
        pitch = BASE_PITCH;
    }

    /** nx, ny in 0..1 across the screen, 0.5 being the centre. */
    static void press(float nx, float ny) {
        // nx across 0..1 swings yaw 1.8 rad either side of BASE_YAW. ny swings pitch 0.75 rad
        // either side.
        targetYaw = BASE_YAW + (nx - 0.5F) * 3.6F;
        targetPitch = BASE_PITCH + (ny - 0.5F) * 1.5F;
    }

    ///// FIELD //////////////////////////////////////////////////////////////

    /** two mirrored ellipsoids with a gap along the midline. */
    private static boolean lobe(float x, float y, float z) {
        float ax = Math.abs(x);
        // Only the lobes leave this column empty. The bulb and stem can still fill it.
        if (ax < 0.05F) return false; // the gap between the lobes
        float a = (ax - 0.46F) / 0.47F, b = y / 0.72F, c = z / 1.05F;
        return a * a + b * b + c * c < 1F;
    }

    private static boolean solid(float x, float y, float z) {
        if (lobe(x, y, z)) return true;
        // the small bulb below and behind the lobes
        float a = x / 0.45F, b = (y + 0.62F) / 0.26F, c = (z + 0.62F) / 0.36F;
        if (a * a + b * b + c * c < 1F) return true;
        // the stem
        return x * x + (z + 0.25F) * (z + 0.25F) < 0.02F && y > -1.2F && y < -0.45F;
    }

    /** a smooth noise; cells above a threshold are shaded darker as creases. */
    private static float groove(float x, float y, float z) {
        return Mth.m_14031_(x * 9F + 2F * Mth.m_14031_(z * 7F)) * Mth.m_14031_(z * 8F + y * 5F + 1.3F);
    }

    private static void build() {
        List<Float> out = new ArrayList<>();
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Indexed like dirs. The top (+y) is brightest and the underside darkest.
        float[] light = {0.72F, 0.72F, 1.0F, 0.50F, 0.86F, 0.86F};
        // The grid covers the whole field: x ±1.08 spans the lobes out to 0.93, y -1.32..0.84
        // spans the stem down to -1.2 and the lobes up to 0.72, and z ±1.2 spans 1.05.
        for (int i = -18; i <= 18; i++) {
            for (int j = -22; j <= 14; j++) {
                for (int k = -20; k <= 20; k++) {
                    float x = i * CELL, y = j * CELL, z = k * CELL;
                    if (!solid(x, y, z)) continue;
                    // The groove is a product of sines, so it stays within -1..1. Cells above 0.45
                    // are drawn at 42% of their face light.
                    boolean creased = groove(x, y, z) > 0.45F;
                    for (int d = 0; d < 6; d++) {
                        int[] n = dirs[d];
                        // solid() works at any point, so neighbours outside the loop bounds are
                        // tested correctly too.
                        if (solid((i + n[0]) * CELL, (j + n[1]) * CELL, (k + n[2]) * CELL)) continue;
                        face(out, x, y, z, n, light[d] * (creased ? 0.42F : 1F));
                    }
                }
            }
        }
        quads = new float[out.size()];
        for (int i = 0; i < quads.length; i++) quads[i] = out.get(i);
    }

    /** a quad on the voxel face pointing along n. */
    private static void face(List<Float> out, float x, float y, float z, int[] n, float shade) {
        float h = CELL * 0.5F;
        // two axes perpendicular to the normal
        float ax = (n[1] == 0 && n[2] == 0) ? 0 : h, ay = n[0] != 0 ? h : 0;
        float by = n[2] != 0 ? h : 0, bz = (n[0] == 0 && n[1] == 0) ? 0 : h;
        float cx = x + n[0] * h, cy = y + n[1] * h, cz = z + n[2] * h;
        float[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] s : corner) {
            out.add(cx + ax * s[0]);
            out.add(cy + ay * s[0] + by * s[1]);
            out.add(cz + bz * s[1]);
            out.add(shade);
        }
    }

    ///// RENDER //////////////////////////////////////////////////////////////

    static void draw(float tt, float t, float dt) {
        // The mesh is built once, on the first draw, and kept. reset() only touches the facing.
        if (quads == null) build();
        // Frame-rate independent easing: the same share of the gap closes per second at any frame
        // rate. For example, dt = 0.25 gives ease ≈ 0.63. For dt ≥ 0 it stays below 1, so yaw and
        // pitch never overshoot.
        float ease = 1F - (float) Math.exp(-dt * 4F);
        yaw += (targetYaw - yaw) * ease;
        pitch += (targetPitch - pitch) * ease;

        TextureManager tm = Minecraft.m_91087_().m_91097_();

        // backdrop
        TitleGfx.beginRaw(tm.m_118506_(RED).m_117963_(), false);
        // The backdrop grey pulses between 0.45 and 0.65.
        float bg = 0.55F + 0.10F * Mth.m_14031_(t * 0.8F);
        TitleGfx.v(-30, -20, -14, 0, 0, bg, bg, bg, 1);
        TitleGfx.v(30, -20, -14, 1, 0, bg, bg, bg, 1);
        TitleGfx.v(30, 20, -14, 1, 1, bg, bg, bg, 1);
        TitleGfx.v(-30, 20, -14, 0, 1, bg, bg, bg, 1);
        TitleGfx.end();

        // the brain: growing in, then gently swaying
        float grow = TitleGfx.smooth(tt / 0.7F);
        M.identity().scale(grow).rotateX(pitch + Mth.m_14031_(t * 0.4F) * 0.04F).rotateY(yaw + Mth.m_14031_(t * 0.3F) * 0.08F);
        TitleGfx.beginRaw(tm.m_118506_(WHITE).m_117963_(), false);
        float[] q = quads;
        // The stride of 16 must match face(): four corners of x, y, z and shade.
        for (int i = 0; i < q.length; i += 16) { // four corners of four floats per face
            for (int corner = 0; corner < 4; corner++) {
                int at = i + corner * 4;
                M.transformPosition(V.set(q[at], q[at + 1], q[at + 2]));
                float shade = q[at + 3];
                // UVs follow face()'s corner order: (-1,-1)→(0,0), (1,-1)→(1,0), (1,1)→(1,1),
                // (-1,1)→(0,1).
                TitleGfx.v(V.x, V.y, V.z, (corner == 1 || corner == 2) ? 1 : 0, corner >= 2 ? 1 : 0,
                        shade, shade * 0.62F, shade * 0.68F, 1);
            }
        }
        TitleGfx.end();

        // pulsing specks orbiting the brain
        TitleGfx.begin(TitleGfx.GLOW, true);
        for (int i = 0; i < 30; i++) {
            // With 30 specks, the seed ranges 300-329, 330-359, 360-389 and 390-419 never overlap,
            // so each value is independent.
            float a = TitleGfx.hash(i + 300) * 6.2831855F + t * 0.1F;
            float yy = (TitleGfx.hash(i + 330) - 0.5F) * 2.4F;
            float rr = 1.5F + TitleGfx.hash(i + 360);
            float life = Mth.m_14031_(t * (1F + TitleGfx.hash(i + 390) * 2F) + i);
            // A speck is invisible during the negative half of its sine.
            TitleGfx.sprite(Mth.m_14031_(a) * rr, yy, Mth.m_14089_(a) * rr, 0.05F, 0.05F, 0, 0.2F, 0.75F, 1F, Math.max(0, life));
        }
        TitleGfx.end();
    }
}

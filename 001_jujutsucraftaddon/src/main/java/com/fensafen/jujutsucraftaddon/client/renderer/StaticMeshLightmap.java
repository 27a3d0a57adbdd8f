/*
 * Gives static meshes the vanilla lightmap pixel for a packed light value. The pixel image is
 * fetched by reflection once per LightTexture object and reused, and channel splits the result
 * into 0–1 floats.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Reads the current Vanilla lightmap pixel for a packed world light coordinate. */
final class StaticMeshLightmap {
    private static final Field LIGHT_PIXELS = ObfuscationReflectionHelper.findField(
            LightTexture.class, "f_109871_");
    /**
     * pixels is fetched again only when m_109154_ returns a different LightTexture object.
     */
    private static LightTexture owner;
    private static NativeImage pixels;

    private StaticMeshLightmap() {}

    static int color(int packedLight) {
        LightTexture current = Minecraft.m_91087_().f_91063_.m_109154_();
        if (owner != current) {
            try { pixels = (NativeImage) LIGHT_PIXELS.get(current); owner = current; }
            catch (IllegalAccessException exception) {
                throw new IllegalStateException("Cannot read Vanilla lightmap", exception);
            }
        }
        return pixels.m_84985_(LightTexture.m_109883_(packedLight),
                LightTexture.m_109894_(packedLight));
    }

    /**
     * Shifts, masks to 8 bits, divides by 255; e.g. shift 8 on 0x0000FF00 gives 1.0.
     */
    static float channel(int abgr, int shift) { return (abgr >>> shift & 255) / 255F; }
}

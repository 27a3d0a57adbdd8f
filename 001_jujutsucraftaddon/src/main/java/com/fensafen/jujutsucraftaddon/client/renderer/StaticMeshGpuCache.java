/*
 * Keeps static mesh groups in GPU vertex buffers and draws them directly with each batch's render
 * type. rebuild uploads every group plus a white 16×16 lightmap into new objects and swaps them in
 * only when all succeed. render looks each requested group up by name and lights non-additive
 * batches through the shader color taken from StaticMeshLightmap. releaseAll frees everything.
 * Every method that touches GPU state asserts the render thread.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/** GPU-backed copy of frozen {@link StaticMeshModelData.Batch} streams. */
public final class StaticMeshGpuCache {
    /**
     * isEnabled treats values of 0.5 or more as on; the default is 1.
     */
    public static final String VALUE_KEY = "mesh.gpu_cache";

    /**
     * Static memo shared by all instances; Long.MIN_VALUE makes the first isEnabled call read the
     * setting.
     */
    private static ClientLevel settingsLevel;
    private static long settingsTick = Long.MIN_VALUE;
    private static boolean enabled = true;

    private final String description;
    /**
     * Immutable map from group name to uploaded draws; empty before a successful rebuild and after
     * releaseAll.
     */
    private Map<String, CachedGroup> groups = Map.of();
    private DynamicTexture neutralLightmap;
    private long draws;
    private long uploads;
    private long residentBytes;
    private boolean warnedAboutUnflushableSource;

    public StaticMeshGpuCache(String description) { this.description = description; }
    public long draws() { return draws; }
    public long uploads() { return uploads; }
    public long residentBytes() { return residentBytes; }

    /**
     * Rereads the setting only when the level object or its m_46467_ value changes, so calls
     * within one tick reuse the flag; with no level the tick counts as 0. E.g. 0.4 gives false, 1
     * gives true.
     */
    public static boolean isEnabled() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long tick = level == null ? 0L : level.m_46467_();
        if (level != settingsLevel || tick != settingsTick) {
            settingsLevel = level;
            settingsTick = tick;
            enabled = GameChangeManager.getValue(VALUE_KEY, 1D) >= 0.5D;
        }
        return enabled;
    }

    public void render(List<StaticMeshModelData.Group> baseGroups, StaticMeshModelData.Group explosionGroup,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        render(baseGroups, explosionGroup, poseStack, buffers, packedLight, true,
                RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix());
    }

    /** Draws with an explicit view and projection matrix. */
    public void render(List<StaticMeshModelData.Group> baseGroups, StaticMeshModelData.Group explosionGroup,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight, boolean canFlush,
            Matrix4f modelView, Matrix4f projection) {
        RenderSystem.assertOnRenderThread();
        // Queued BufferSource geometry is flushed so it lands before these direct draws; canFlush
        // false skips both the flush and the warning.
        if (canFlush && buffers instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109911_();
        } else if (canFlush && !warnedAboutUnflushableSource) {
            warnedAboutUnflushableSource = true;
            // Only a BufferSource can be flushed before the direct GPU draw; warn once otherwise.
            JujutsucraftaddonMod.LOGGER.warn("JJKUR: {} GPU cache cannot flush MultiBufferSource {}; "
                    + "depth order must be checked in game", description, buffers.getClass().getName());
        }
        Matrix4f entityMatrix = poseStack.m_85850_().m_252922_();
        // JOML's mul changes its receiver, so a copy keeps the caller's modelView intact; the pose
        // matrix is on the right and applies first.
        Matrix4f combinedModelView = new Matrix4f(modelView).mul(entityMatrix);
        int packedColor = StaticMeshLightmap.color(packedLight);
        // The caller's shader color is the base for every draw and, with texture slot 2, is
        // restored in finally even if a draw throws.
        float[] shaderColor = RenderSystem.getShaderColor();
        float prevRed = shaderColor[0], prevGreen = shaderColor[1];
        float prevBlue = shaderColor[2], prevAlpha = shaderColor[3];
        int prevLightmap = RenderSystem.getShaderTexture(2);
        try {
            for (StaticMeshModelData.Group group : baseGroups) {
                drawGroup(group, combinedModelView, projection, packedColor,
                        prevRed, prevGreen, prevBlue, prevAlpha);
            }
            if (explosionGroup != null) {
                drawGroup(explosionGroup, combinedModelView, projection, packedColor,
                        prevRed, prevGreen, prevBlue, prevAlpha);
            }
        } finally {
            RenderSystem.setShaderColor(prevRed, prevGreen, prevBlue, prevAlpha);
            RenderSystem.setShaderTexture(2, prevLightmap);
        }
    }

    /** Binds every cached draw once with its render type so its shader state is prepared. */
    public void warm() {
        RenderSystem.assertOnRenderThread();
        ShaderInstance previousShader = RenderSystem.getShader();
        int prevTexture0 = RenderSystem.getShaderTexture(0);
        int prevTexture1 = RenderSystem.getShaderTexture(1);
        int prevTexture2 = RenderSystem.getShaderTexture(2);
        try {
            // Each draw sets up its render type, binds its buffer and passes samplers 0 to 11,
            // undoing each step in finally blocks; nothing is drawn.
            for (CachedGroup group : groups.values()) {
                for (CachedDraw draw : group.draws()) {
                    RenderType renderType = draw.renderType();
                    renderType.m_110185_();
                    try {
                        ShaderInstance shader = RenderSystem.getShader();
                        if (shader == null) {
                            throw new IllegalStateException("Missing shader during wheel warmup");
                        }
                        draw.buffer().m_85921_();
                        try {
                            for (int samplerIndex = 0; samplerIndex < 12; samplerIndex++) {
                                shader.m_173350_("Sampler" + samplerIndex,
                                        RenderSystem.getShaderTexture(samplerIndex));
                            }
                            shader.m_173363_();
                        } finally {
                            shader.m_173362_();
                            VertexBuffer.m_85931_();
                        }
                    } finally {
                        renderType.m_110188_();
                    }
                }
            }
        } finally {
            // Restore the shader and textures changed during warmup.
            RenderSystem.setShaderTexture(0, prevTexture0);
            RenderSystem.setShaderTexture(1, prevTexture1);
            RenderSystem.setShaderTexture(2, prevTexture2);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * packedLight here holds the color from StaticMeshLightmap.color, not raw light. A group
     * missing from the last rebuild throws, so rebuild must include every group that will be
     * drawn.
     */
    private void drawGroup(StaticMeshModelData.Group meshGroup, Matrix4f modelView, Matrix4f projection,
            int packedLight, float shaderRed, float shaderGreen, float shaderBlue, float shaderAlpha) {
        CachedGroup group = groups.get(meshGroup.name());
        if (group == null) {
            throw new IllegalStateException("Mesh group was not uploaded during reload: "
                    + meshGroup.name());
        }
        for (CachedDraw draw : group.draws()) {
            RenderType renderType = draw.renderType();
            renderType.m_110185_();
            try {
                // Additive batches keep the caller's color; others multiply by bits 0, 8 and 16
                // and bind the white lightmap, e.g. color 0xFF8040C0 gives 192/255, 64/255 and
                // 128/255.
                if (draw.additive()) {
                    RenderSystem.setShaderColor(shaderRed, shaderGreen, shaderBlue, shaderAlpha);
                } else {
                    RenderSystem.setShaderColor(
                            shaderRed * StaticMeshLightmap.channel(packedLight, 0),
                            shaderGreen * StaticMeshLightmap.channel(packedLight, 8),
                            shaderBlue * StaticMeshLightmap.channel(packedLight, 16),
                            shaderAlpha);
                    RenderSystem.setShaderTexture(2, neutralLightmap.m_117963_());
                }
                ShaderInstance shader = RenderSystem.getShader();
                if (shader == null) {
                    throw new IllegalStateException("RenderType did not select a shader for "
                            + description);
                }
                draw.buffer().m_85921_();
                try {
                    draw.buffer().m_253207_(modelView, projection, shader);
                    draws++;
                } finally {
                    VertexBuffer.m_85931_();
                }
            } finally {
                renderType.m_110188_();
            }
        }
    }

    public void rebuild(List<StaticMeshModelData.Group> meshGroups) {
        RenderSystem.assertOnRenderThread();
        // Everything is built into locals first; on failure the partial buffers and new lightmap
        // are closed and the exception rethrown, leaving the previous set in place.
        Map<String, CachedGroup> replacement = new HashMap<>();
        DynamicTexture replacementLightmap = null;
        try {
            // Plain white lightmap; the light level is applied through the shader color instead.
            NativeImage white = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) white.m_84988_(x, y, -1);
            try {
                replacementLightmap = new DynamicTexture(white);
            } catch (RuntimeException | Error exception) {
                white.close();
                throw exception;
            }
            for (StaticMeshModelData.Group group : meshGroups) {
                replacement.put(group.name(), upload(group));
            }
        } catch (RuntimeException | Error exception) {
            close(replacement.values());
            if (replacementLightmap != null) replacementLightmap.close();
            throw exception;
        }
        releaseAll();
        groups = Map.copyOf(replacement);
        // uploads counts batches across all rebuilds; residentBytes, zeroed by releaseAll, sums
        // only this set as (floats / 8) vertices times the format's vertex size.
        for (StaticMeshModelData.Group group : meshGroups)
            for (StaticMeshModelData.Batch batch : group.batches()) {
                uploads++;
                residentBytes += (long) (batch.vertices().length / 8)
                        * DefaultVertexFormat.f_85812_.m_86020_();
            }
        neutralLightmap = replacementLightmap;
    }

    private CachedGroup upload(StaticMeshModelData.Group meshGroup) {
        RenderSystem.assertOnRenderThread();
        List<CachedDraw> draws = new ArrayList<>(meshGroup.batches().size());
        try {
            for (StaticMeshModelData.Batch batch : meshGroup.batches()) {
                // One draw per batch in batch order, each uploaded with the fixed value 15728880;
                // non-additive lighting comes later through the shader color.
                draws.add(new CachedDraw(batch.renderType(meshGroup.name()),
                        upload(batch.vertices(), 15728880),
                        batch.texture().additive()));
            }
            return new CachedGroup(List.copyOf(draws));
        } catch (RuntimeException | Error exception) {
            // Closes this group's finished buffers; rebuild closes groups completed earlier.
            for (CachedDraw draw : draws) draw.buffer().close();
            throw exception;
        }
    }

    private static VertexBuffer upload(float[] vertices, int packedLight) {
        RenderSystem.assertOnRenderThread();
        // Each vertex takes 8 floats (0–2, 3–4, 5–7) around a fixed 1,1,1,1 color, so length must
        // be a multiple of 8.
        int vertexCount = vertices.length / 8;
        // Floored at 256; an empty array gives 0 vertices and 256 bytes.
        int initialSize = Math.max(256, vertexCount
                * DefaultVertexFormat.f_85812_.m_86020_() / 6);
        BufferBuilder builder = new BufferBuilder(initialSize);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        for (int i = 0; i < vertices.length; i += 8) {
            builder.m_5954_(vertices[i], vertices[i + 1], vertices[i + 2], 1F, 1F, 1F, 1F,
                    vertices[i + 3], vertices[i + 4], OverlayTexture.f_118083_, packedLight,
                    vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            buffer.m_85921_();
            buffer.m_231221_(builder.m_231175_());
            VertexBuffer.m_85931_();
            return buffer;
        } catch (RuntimeException | Error exception) {
            VertexBuffer.m_85931_();
            buffer.close();
            throw exception;
        }
    }

    /**
     * After this any render call throws until rebuild runs; the one-time flush warning is
     * re-armed.
     */
    public void releaseAll() {
        RenderSystem.assertOnRenderThread();
        close(groups.values());
        groups = Map.of();
        residentBytes = 0L;
        if (neutralLightmap != null) { neutralLightmap.close(); neutralLightmap = null; }
        warnedAboutUnflushableSource = false;
    }

    private static void close(Iterable<CachedGroup> groups) {
        RenderSystem.assertOnRenderThread();
        for (CachedGroup group : groups) group.close();
    }

    private record CachedDraw(RenderType renderType, VertexBuffer buffer, boolean additive) {}
    private record CachedGroup(List<CachedDraw> draws) {
        private void close() {
            RenderSystem.assertOnRenderThread();
            for (CachedDraw draw : draws) draw.buffer().close();
        }
    }
}

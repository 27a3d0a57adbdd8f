/*
 * Reads a binary mesh resource during a resource reload, checks its texture, group, base-group,
 * stage and face counts against values fixed at construction, and publishes the result as an
 * immutable Model that render code reads through current(). The ReloadListener parses in its
 * prepare step through load, then in its apply step hands the upload list to the optional GPU
 * cache before swapping current. Groups marked stage -1 are base groups drawn every time, and each
 * other group fills exactly one stage slot, of which renderBaseAndStage draws one clamped choice.
 * Faces are stored as quads of eight floats per vertex, and a Model draws either through the GPU
 * cache, when one exists and is enabled, or vertex by vertex through a VertexConsumer.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class StaticMeshModelData {
    /**
     * The first signature stores one normal per face; the second stores a normal on every corner.
     */
    private static final byte[] MAGIC_V1 = "JJKUWHL1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC_V2 = "JJKUWHL2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Vertex layout in every vertex array: x, y, z, u, v, nx, ny, nz.
     */
    static final int FLOATS_PER_VERTEX = 8;

    private final ResourceLocation modelLocation;
    private final String textureRoot;
    private final int expectedTextures;
    private final int expectedGroups;
    private final int expectedBaseGroups;
    private final int expectedStages;
    private final int expectedFaces;
    private final boolean linearTextureFiltering;
    private final StaticMeshGpuCache gpuCache;
    private final String description;
    /**
     * Starts as the unloaded EMPTY model, so render calls before the first successful reload draw
     * nothing. It is replaced as a whole in the apply step, and volatile lets render threads see
     * the new reference.
     */
    private volatile Model current = Model.EMPTY;

    /**
     * Uses nearest texture filtering and no GPU cache.
     */
    public StaticMeshModelData(ResourceLocation modelLocation, String textureRoot, int expectedTextures,
            int expectedGroups, int expectedBaseGroups, int expectedStages, int expectedFaces,
            String description) {
        this(modelLocation, textureRoot, expectedTextures, expectedGroups, expectedBaseGroups,
                expectedStages, expectedFaces, false, false, description);
    }

    public StaticMeshModelData(ResourceLocation modelLocation, String textureRoot, int expectedTextures,
            int expectedGroups, int expectedBaseGroups, int expectedStages, int expectedFaces,
            boolean linearTextureFiltering, String description) {
        this(modelLocation, textureRoot, expectedTextures, expectedGroups, expectedBaseGroups,
                expectedStages, expectedFaces, linearTextureFiltering, false, description);
    }

    /**
     * The GPU cache exists only when gpuCacheEligible is true; with a null cache every Model built
     * here draws through the VertexConsumer path.
     */
    public StaticMeshModelData(ResourceLocation modelLocation, String textureRoot, int expectedTextures,
            int expectedGroups, int expectedBaseGroups, int expectedStages, int expectedFaces,
            boolean linearTextureFiltering, boolean gpuCacheEligible, String description) {
        this.modelLocation = modelLocation;
        // Only one trailing slash is removed, so "textures/wheel/" plus "/" plus "a.png" becomes
        // "textures/wheel/a.png" instead of a double slash.
        this.textureRoot = trimTrailingSlash(textureRoot);
        this.expectedTextures = expectedTextures;
        this.expectedGroups = expectedGroups;
        this.expectedBaseGroups = expectedBaseGroups;
        this.expectedStages = expectedStages;
        this.expectedFaces = expectedFaces;
        this.linearTextureFiltering = linearTextureFiltering;
        this.gpuCache = gpuCacheEligible ? new StaticMeshGpuCache(description) : null;
        this.description = description;
    }

    public Model current() {
        return current;
    }

    /**
     * Any IOException or runtime failure, including every failed require, is rethrown as
     * IllegalStateException naming the description and location, so a bad file never yields a
     * partly filled Model.
     */
    private Model load(ResourceManager resourceManager) {
        try (InputStream raw = resourceManager.m_215595_(modelLocation);
                DataInputStream input = new DataInputStream(new BufferedInputStream(raw))) {
            // On a stream shorter than eight bytes readNBytes returns fewer bytes, the comparison
            // fails and the signature error is thrown.
            byte[] magic = input.readNBytes(MAGIC_V1.length);
            final boolean perVertexNormals;
            if (Arrays.equals(magic, MAGIC_V1)) {
                perVertexNormals = false;
            } else if (Arrays.equals(magic, MAGIC_V2)) {
                perVertexNormals = true;
            } else {
                throw new IllegalArgumentException("ungueltige JJKUWHL-Signatur");
            }

            int textureCount = input.readInt();
            require(textureCount == expectedTextures,
                    "erwartet " + expectedTextures + " Texturen, gefunden " + textureCount);
            TextureRef[] textures = new TextureRef[textureCount];
            for (int index = 0; index < textureCount; index++) {
                String path = readUtf(input);
                boolean additive = input.readBoolean();
                // Texture paths resolve in the model's own namespace under textureRoot; every
                // texture shares this instance's filtering flag.
                textures[index] = new TextureRef(
                        new ResourceLocation(modelLocation.m_135827_(),
                                textureRoot + "/" + path),
                        additive, linearTextureFiltering);
            }

            int groupCount = input.readInt();
            require(groupCount == expectedGroups, "erwartet " + expectedGroups + " Gruppen, gefunden " + groupCount);
            List<Group> allGroups = new ArrayList<>(groupCount);
            List<Group> baseGroups = new ArrayList<>(expectedBaseGroups);
            Map<String, Group> groupsByName = new HashMap<>(groupCount);
            Group[] stages = new Group[expectedStages];
            int totalFaces = 0;
            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                String name = readUtf(input);
                // readByte is signed, so a stored 0xFF arrives as -1, the base-group marker.
                int stage = input.readByte();
                int faceCount = input.readInt();
                int batchCount = input.readUnsignedShort();
                // A group must have at least one batch; zero faces is allowed only if every batch
                // is also empty, which the batchFaces check below rules out.
                require(faceCount >= 0 && batchCount > 0, "ungueltige Gruppe " + name);
                List<Batch> batches = new ArrayList<>(batchCount);
                int groupFacesRead = 0;
                for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                    int textureIndex = input.readUnsignedShort();
                    int batchFaces = input.readInt();
                    // The index is read unsigned, so only the upper bound needs checking.
                    require(textureIndex < textures.length && batchFaces > 0,
                            "ungueltiger Batch in " + name);
                    batches.add(new Batch(textures[textureIndex],
                            readVertices(input, batchFaces, perVertexNormals)));
                    groupFacesRead += batchFaces;
                }
                // The faces read across all batches must equal the group's declared count, which
                // also catches batch sizes that disagree with the header.
                require(groupFacesRead == faceCount, "Face-Anzahl stimmt nicht fuer " + name);
                Group group = new Group(name, List.copyOf(batches));
                // Map.put returns the previous value, so a non-null result means the name was
                // already used.
                require(groupsByName.put(name, group) == null, "doppelter Gruppenname " + name);
                allGroups.add(group);
                // Stage -1 marks a base group that is always drawn.
                if (stage == -1) {
                    baseGroups.add(group);
                } else {
                    // Each stage number must lie in 0 to expectedStages - 1 and be taken only
                    // once.
                    require(stage >= 0 && stage < expectedStages && stages[stage] == null,
                            "ungueltige oder doppelte Stufe " + stage);
                    stages[stage] = group;
                }
                totalFaces += faceCount;
            }
            // Any byte left after the last group is rejected.
            require(input.read() == -1, "unerwartete Restdaten im JJKUWHL-Modell");
            require(baseGroups.size() == expectedBaseGroups, "erwartet " + expectedBaseGroups + " Basisgruppen");
            // Every stage slot must be filled; for example with expectedStages 3 and groups only
            // for stages 0 and 2, loading fails on stage 1.
            for (int stage = 0; stage < stages.length; stage++) {
                require(stages[stage] != null, "Stufe fehlt: " + stage);
            }
            require(totalFaces == expectedFaces,
                    "erwartet " + expectedFaces + " Faces, gefunden " + totalFaces);
            // Lists and map are copied into immutable forms; the Model constructor clones the
            // stage array itself.
            return new Model(List.copyOf(allGroups), List.copyOf(baseGroups), Map.copyOf(groupsByName), stages, gpuCache, true);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    description + " konnte nicht geladen werden: " + modelLocation, exception);
        }
    }

    /**
     * Reads faceCount polygons and returns them as quads. The initial size assumes four vertices
     * per face, for example 10 faces give 320 floats; larger polygons grow it through
     * ensureCapacity and the result is trimmed to what was written. multiplyExact throws
     * ArithmeticException on overflow, which load wraps.
     */
    private static float[] readVertices(DataInputStream input, int faceCount, boolean perVertexNormals)
            throws IOException {
        float[] result = new float[Math.multiplyExact(faceCount * 4, FLOATS_PER_VERTEX)];
        int offset = 0;
        for (int face = 0; face < faceCount; face++) {
            int corners = input.readUnsignedByte();
            // Corner counts are read unsigned, so 3 to 255 corners are accepted.
            require(corners >= 3, "JJKUWHL-Face hat weniger als drei Ecken");
            float nx = 0.0F;
            float ny = 0.0F;
            float nz = 0.0F;
            // With the first format the face normal is read once here and reused for every corner.
            if (!perVertexNormals) {
                nx = input.readFloat();
                ny = input.readFloat();
                nz = input.readFloat();
            }
            float[] polygon = new float[Math.multiplyExact(corners, FLOATS_PER_VERTEX)];
            int polygonOffset = 0;
            for (int corner = 0; corner < corners; corner++) {
                float x = input.readFloat();
                float y = input.readFloat();
                float z = input.readFloat();
                float u = input.readFloat();
                float v = input.readFloat();
                if (perVertexNormals) {
                    nx = input.readFloat();
                    ny = input.readFloat();
                    nz = input.readFloat();
                }
                polygon[polygonOffset++] = x;
                polygon[polygonOffset++] = y;
                polygon[polygonOffset++] = z;
                polygon[polygonOffset++] = u;
                polygon[polygonOffset++] = v;
                polygon[polygonOffset++] = nx;
                polygon[polygonOffset++] = ny;
                polygon[polygonOffset++] = nz;
            }
            // Output is quads only: triangles repeat their third corner, larger polygons
            // are fanned into degenerate quads.
            if (corners <= 4) {
                int outputCorners = 4;
                // Four vertices are reserved even for a triangle, since the repeated corner fills
                // the fourth.
                result = ensureCapacity(result, offset + outputCorners * FLOATS_PER_VERTEX);
                System.arraycopy(polygon, 0, result, offset, polygon.length);
                offset += polygon.length;
                if (corners == 3) {
                    System.arraycopy(polygon, 2 * FLOATS_PER_VERTEX, result, offset, FLOATS_PER_VERTEX);
                    offset += FLOATS_PER_VERTEX;
                }
            } else {
                for (int corner = 1; corner < corners - 1; corner++) {
                    result = ensureCapacity(result, offset + 4 * FLOATS_PER_VERTEX);
                    offset = appendVertex(result, offset, polygon, 0);
                    offset = appendVertex(result, offset, polygon, corner);
                    offset = appendVertex(result, offset, polygon, corner + 1);
                    offset = appendVertex(result, offset, polygon, corner + 1);
                }
            }
        }
        return Arrays.copyOf(result, offset);
    }

    /**
     * Grows to the larger of the needed length and double the current length; for example 32
     * floats needing 40 become 64. Returns the same array when it already fits, so callers must
     * keep the returned reference.
     */
    private static float[] ensureCapacity(float[] values, int requiredLength) {
        if (requiredLength <= values.length) {
            return values;
        }
        int doubled = Math.multiplyExact(values.length, 2);
        return Arrays.copyOf(values, Math.max(requiredLength, doubled));
    }

    /**
     * Copies one eight-float corner and returns the offset just past it.
     */
    private static int appendVertex(float[] target, int targetOffset, float[] polygon, int corner) {
        System.arraycopy(polygon, corner * FLOATS_PER_VERTEX, target, targetOffset, FLOATS_PER_VERTEX);
        return targetOffset + FLOATS_PER_VERTEX;
    }

    /**
     * Reads a two-byte unsigned length followed by that many plain UTF-8 bytes; a stream that ends
     * early gives fewer bytes and fails the check.
     */
    private static String readUtf(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        byte[] value = input.readNBytes(length);
        require(value.length == length, "abgeschnittener UTF-8-String");
        return new String(value, StandardCharsets.UTF_8);
    }

    private static String trimTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * The IllegalArgumentException thrown here is caught by load as a RuntimeException and
     * wrapped.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    record TextureRef(ResourceLocation location, boolean additive,
            boolean linearFiltering) {
    }

    /**
     * Holds one texture and its quad vertices; vertices are always a multiple of eight floats.
     */
    record Batch(TextureRef texture, float[] vertices) {
        /**
         * Additive textures get their own render type regardless of filtering. Without linear
         * filtering a single texture render type is used; with it, groups named with the FX_
         * prefix get a different linear-filtered type than other groups, so one texture can map to
         * two render types.
         */
        RenderType renderType(String groupName) {
            if (texture.additive) {
                return RenderType.m_110436_(texture.location, 0.0F, 0.0F);
            }
            if (!texture.linearFiltering) {
                return RenderType.m_110473_(texture.location);
            }
            return groupName.startsWith("FX_")
                    ? LinearFilteredRenderType.m_110473_(texture.location)
                    : LinearFilteredRenderType.m_110452_(texture.location);
        }

        int light(int packedLight) {
            // Additive textures use a fixed packed light value and ignore the light passed in.
            return texture.additive ? 0x00F000F0 : packedLight;
        }

        /**
         * Emits every vertex in opaque white, with the stored UV, the overlay, the chosen light
         * and the stored normal transformed by the pose's normal matrix; positions go through the
         * current pose matrix.
         */
        private void render(String groupName, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            RenderType renderType = renderType(groupName);
            int light = light(packedLight);
            VertexConsumer consumer = buffers.m_6299_(renderType);
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            for (int offset = 0; offset < vertices.length; offset += FLOATS_PER_VERTEX) {
                consumer.m_252986_(pose, vertices[offset], vertices[offset + 1], vertices[offset + 2])
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(vertices[offset + 3], vertices[offset + 4])
                        .m_86008_(packedOverlay)
                        .m_85969_(light)
                        .m_252939_(normal, vertices[offset + 5], vertices[offset + 6], vertices[offset + 7])
                        .m_5752_();
            }
        }
    }

    /**
     * The group name is passed to every batch because it decides the render type.
     */
    record Group(String name, List<Batch> batches) {
        private void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            for (Batch batch : batches) {
                batch.render(name, poseStack, buffers, packedLight, packedOverlay);
            }
        }
    }

    public static final class Model {
        /**
         * Unloaded placeholder with no stages, so every render method returns at once and hasGroup
         * is false.
         */
        private static final Model EMPTY = new Model(List.of(), List.of(), Map.of(), new Group[0], null, false);
        private final List<Group> allGroups;
        private final List<Group> baseGroups;
        private final List<Group> gpuGroups;
        private final Map<String, Group> groupsByName;
        private final Group[] stages;
        private final StaticMeshGpuCache gpuCache;
        private final boolean loaded;

        /**
         * When there are stages and more than one base group, all base batches sharing a render
         * type are concatenated into one batch. The FX flag comes from the first group that
         * produced that render type, and each merged batch keeps the texture of its first entry.
         * Up to two merged groups result, and they are not added to groupsByName, so renderGroup
         * cannot reach them.
         */
        private Model(List<Group> allGroups, List<Group> baseGroups, Map<String, Group> groupsByName,
                Group[] stages, StaticMeshGpuCache gpuCache, boolean loaded) {
            this.allGroups = allGroups;
            // Merge multiple base groups into merged groups (FX_ and other) with a single batch per
            // render type.
            if (stages.length > 0 && baseGroups.size() > 1) {
                // LinkedHashMap keeps render types in first-seen order, so draw order follows the
                // file.
                Map<RenderType, List<Batch>> materials = new LinkedHashMap<>();
                Map<RenderType, Boolean> fxKeys = new HashMap<>();
                for (Group group : baseGroups) {
                    for (Batch batch : group.batches()) {
                        RenderType key = batch.renderType(group.name());
                        materials.computeIfAbsent(key, k -> new ArrayList<>()).add(batch);
                        fxKeys.putIfAbsent(key, group.name().startsWith("FX_"));
                    }
                }
                List<Batch> batches = new ArrayList<>();
                List<Batch> fxBatches = new ArrayList<>();
                for (Map.Entry<RenderType, List<Batch>> material : materials.entrySet()) {
                    List<Batch> entries = material.getValue();
                    int size = 0;
                    for (Batch batch : entries) {
                        size += batch.vertices().length;
                    }
                    float[] vertices = new float[size];
                    int offset = 0;
                    for (Batch batch : entries) {
                        System.arraycopy(batch.vertices(), 0, vertices, offset, batch.vertices().length);
                        offset += batch.vertices().length;
                    }
                    (fxKeys.get(material.getKey()) ? fxBatches : batches)
                            .add(new Batch(entries.get(0).texture(), vertices));
                }
                List<Group> merged = new ArrayList<>();
                if (!batches.isEmpty()) {
                    merged.add(new Group("A79_Wheel_Base", List.copyOf(batches)));
                }
                if (!fxBatches.isEmpty()) {
                    merged.add(new Group("FX_A79_Wheel_Base", List.copyOf(fxBatches)));
                }
                this.baseGroups = List.copyOf(merged);
                // baseGroups now holds only the merged groups, so they are added to the upload list
                // beside the originals. allGroups keeps the originals for renderAll and
                // renderGroup.
                List<Group> upload = new ArrayList<>(allGroups);
                upload.addAll(merged);
                this.gpuGroups = List.copyOf(upload);
            } else {
                this.baseGroups = baseGroups;
                this.gpuGroups = allGroups;
            }
            this.groupsByName = groupsByName;
            // The stage array is cloned, so later writes to the caller's array do not change this
            // Model.
            this.stages = stages.clone();
            this.gpuCache = gpuCache;
            this.loaded = loaded;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean hasGroup(String name) {
            return loaded && groupsByName.containsKey(name);
        }

        /**
         * Draws the original groups, never the merged ones; the GPU path passes null as the stage.
         */
        public void renderAll(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            if (!loaded) {
                return;
            }
            if (gpuCache != null && StaticMeshGpuCache.isEnabled()) {
                gpuCache.render(allGroups, null, poseStack, buffers, packedLight);
                return;
            }
            for (Group group : allGroups) {
                group.render(poseStack, buffers, packedLight, packedOverlay);
            }
        }

        /**
         * Unknown names are ignored without error.
         */
        public void renderGroup(String name, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            if (!loaded) {
                return;
            }
            Group group = groupsByName.get(name);
            if (group != null) {
                render(group, poseStack, buffers, packedLight, packedOverlay);
            }
        }

        /**
         * Delegates whenever a cache exists, without checking whether the cache is enabled.
         */
        public void warm() {
            if (gpuCache != null) {
                gpuCache.warm();
            }
        }

        /**
         * Without a cache the counters report zero.
         */
        public long gpuDraws() {
            return gpuCache == null ? 0L : gpuCache.draws();
        }
        public long gpuUploads() {
            return gpuCache == null ? 0L : gpuCache.uploads();
        }
        public long gpuBytes() {
            return gpuCache == null ? 0L : gpuCache.residentBytes();
        }
        public boolean usesGpu() {
            return gpuCache != null && StaticMeshGpuCache.isEnabled();
        }

        /**
         * Clamps the stage into range, for example with 3 stages, 7 becomes 2 and -1 becomes 0.
         * The GPU path also receives the view and projection matrices; the fallback ignores them
         * and passes the unclamped stage to renderBaseAndStage, which clamps it again.
         */
        public void renderWheelDeferred(PoseStack poses, MultiBufferSource buffers, int stage, int light,
                int overlay, org.joml.Matrix4f view, org.joml.Matrix4f projection) {
            if (!loaded || stages.length == 0) {
                return;
            }
            int selected = Math.max(0, Math.min(stages.length - 1, stage));
            if (usesGpu()) {
                gpuCache.render(baseGroups, stages[selected], poses, buffers, light, false, view, projection);
            } else {
                renderBaseAndStage(poses, buffers, stage, light, overlay);
            }
        }

        /**
         * On the vertex path base groups are drawn first, then the selected stage; if base groups
         * were merged at construction, the merged groups are drawn here.
         */
        public void renderBaseAndStage(PoseStack poseStack, MultiBufferSource buffers, int activeStage,
                int packedLight, int packedOverlay) {
            if (!loaded || stages.length == 0) {
                return;
            }
            int selected = Math.max(0, Math.min(stages.length - 1, activeStage));
            if (gpuCache != null && StaticMeshGpuCache.isEnabled()) {
                gpuCache.render(baseGroups, stages[selected], poseStack, buffers, packedLight);
                return;
            }
            for (Group group : baseGroups) {
                group.render(poseStack, buffers, packedLight, packedOverlay);
            }
            stages[selected].render(poseStack, buffers, packedLight, packedOverlay);
        }

        /**
         * The GPU path draws one group with an empty base list.
         */
        private void render(Group group, PoseStack poseStack, MultiBufferSource buffers,
                int packedLight, int packedOverlay) {
            if (gpuCache != null && StaticMeshGpuCache.isEnabled()) {
                gpuCache.render(List.of(), group, poseStack, buffers, packedLight);
            } else {
                group.render(poseStack, buffers, packedLight, packedOverlay);
            }
        }
    }

    private final class ReloadListener extends SimplePreparableReloadListener<Model> {
        @Override
        protected Model m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
            return load(resourceManager);
        }

        @Override
        protected void m_5787_(Model model, ResourceManager resourceManager, ProfilerFiller profiler) {
            // The cache is rebuilt with the upload list, which includes merged groups, before the
            // new model becomes visible through current.
            if (gpuCache != null) {
                gpuCache.rebuild(model.gpuGroups);
            }
            current = model;
            JujutsucraftaddonMod.LOGGER.info("JJKUR: {} loaded", description);
        }
    }

    /**
     * Each call makes a new listener sharing this instance's current and cache; one must be
     * registered for the model to load at all.
     */
    public SimplePreparableReloadListener<Model> listener() {
        return new ReloadListener();
    }
}

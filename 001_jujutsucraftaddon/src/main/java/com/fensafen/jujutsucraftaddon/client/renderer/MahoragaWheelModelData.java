/*
 * Holds the three StaticMeshModelData sets for the Mahoraga wheel: the full mesh, an entity LOD
 * and LOD2. All three read from "textures/entity" and share every constructor argument except the
 * model path, the face count and the description. MahoragaWheelClientProfiler warms all three as
 * one set.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class MahoragaWheelModelData {
    public static final StaticMeshModelData RELOAD_LISTENER = new StaticMeshModelData(
        new ResourceLocation("jujutsucraftaddon", "models/mahoraga_wheel/mahoraga_wheel.jwm"),
        "textures/entity", 43, 24, 4, 20, 371792, false, true,
        "Mahoraga wheel (4 base groups, 20 exclusive glow stages)");

    public static final StaticMeshModelData ENTITY_LOD = new StaticMeshModelData(
        new ResourceLocation("jujutsucraftaddon", "models/mahoraga_wheel/mahoraga_wheel_entity_lod.jwm"),
        "textures/entity", 43, 24, 4, 20, 53256, false, true,
        "Mahoraga entity LOD (A74 vertex clustering)");
    public static final StaticMeshModelData LOD2 = new StaticMeshModelData(
        new ResourceLocation("jujutsucraftaddon", "models/mahoraga_wheel/mahoraga_wheel_lod2.jwm"),
        "textures/entity", 43, 24, 4, 20, 12_000, false, true,
        "Mahoraga wheel LOD2 (A79)");

    /**
     * Private, so the class only holds the constants.
     */
    private MahoragaWheelModelData() {
    }
}

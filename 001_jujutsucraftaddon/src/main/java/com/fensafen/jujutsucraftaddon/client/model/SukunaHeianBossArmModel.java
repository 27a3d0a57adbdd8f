/*
 * Supplies GeckoLib with the resources for a severed boss arm. The arm has its own geometry but
 * borrows the full Heian Sukuna boss texture and animation file, so it matches the boss' skin.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.boss.BossSeveredArmEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SukunaHeianBossArmModel extends GeoModel<BossSeveredArmEntity> {

    @Override
    public ResourceLocation getModelResource(BossSeveredArmEntity arm) {
        return new ResourceLocation("jujutsucraftaddon", "geo/sukuna_heian_boss_arm.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BossSeveredArmEntity arm) {
        // Because the boss texture sheet is shared, the arm geometry's UVs must address regions of
        // that same sheet.
        return new ResourceLocation("jujutsucraftaddon", "textures/entities/sukuna_heian_boss.png");
    }

    // Reuses the boss' animation file.
    @Override
    public ResourceLocation getAnimationResource(BossSeveredArmEntity arm) {
        return new ResourceLocation("jujutsucraftaddon", "animations/sukuna_heian_boss.animation.json");
    }
}

/*
 * Poses the blood shield's bones each frame from the entity's age and dissolve values. Panels
 * unfold sideways in staggered columns and ripple once open, while the pool bones appear and widen
 * as dissolve rises.
 */
package com.fensafen.jujutsucraftaddon.client.model;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodShieldEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class ModuleYujiBloodShieldModel extends GeoModel<ModuleYujiBloodShieldEntity> {
    /**
     * Holds 72 names, mem_x_y on side 0 and vein_x_y on side 1, stored at side*36+x*3+y. For
     * example, index 40 is vein_1_1.
     */
    private static final String[] PANELS = new String[72];
    private static final String[] POOLS = {"pool_0","pool_1"};
    static {
        for (int side=0; side<2; side++) for (int x=0; x<12; x++) for (int y=0; y<3; y++)
            PANELS[side*36+x*3+y] = (side == 0 ? "mem_" : "vein_") + x + "_" + y;
    }
    private static final ResourceLocation GEO = new ResourceLocation("jujutsucraftaddon","geo/blood_shield.geo.json");
    private static final ResourceLocation TEX = new ResourceLocation("jujutsucraftaddon","textures/entity/blood_shield.png");
    private static final ResourceLocation ANIM = new ResourceLocation("jujutsucraftaddon","animations/blood_shield.animation.json");
    @Override public ResourceLocation getModelResource(ModuleYujiBloodShieldEntity e){return GEO;} @Override public ResourceLocation getTextureResource(ModuleYujiBloodShieldEntity e){return TEX;} @Override public ResourceLocation getAnimationResource(ModuleYujiBloodShieldEntity e){return ANIM;}
    @Override public void setCustomAnimations(ModuleYujiBloodShieldEntity e,long id,AnimationState<ModuleYujiBloodShieldEntity> s){
        float age=e.age(s.getPartialTick()), dissolve=e.dissolve(s.getPartialTick());
        for(int i=0;i<PANELS.length;i++){CoreGeoBone b=getAnimationProcessor().getBone(PANELS[i]);
            // i/3%3 equals column x mod 3, which delays opening by .3 per step. For step 0 at age
            // 4, open is (4-2)/4 = .5, so scaleX is .58.
            if(b!=null){float open=Mth.m_14036_((age-2-(i/3%3)*.3f)/(4-(i/3%3)*.3f),0,1); b.setScaleX(.16f+.84f*open); b.setScaleY(1+.025f*(float)Math.sin(age*.18f-i*.4f)*open); b.setScaleZ(1);}}
        // At dissolve 1 the pools' x and z scale reach 1.3.
        for(String p:POOLS){CoreGeoBone b=getAnimationProcessor().getBone(p); if(b!=null){b.setHidden(dissolve<=0); b.setScaleX(.15f+1.15f*dissolve); b.setScaleZ(.15f+1.15f*dissolve);}}
    }
}

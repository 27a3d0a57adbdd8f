/*
 * Supplies a bare entity whose position the cutscene and effect code set directly: snapTo for the
 * first placement and advanceTo for smooth motion from tick to tick.
 */
package com.fensafen.jujutsucraftaddon.client.cutscene;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** An invisible client-only entity used as the camera during cutscenes and camera effects. */
@OnlyIn(Dist.CLIENT)
public final class CutsceneCameraEntity extends Entity {
    /**
     * Flags are set once at construction. The entity defines no synced data and writes or reads
     * nothing, since the three overrides below are empty.
     */
    public CutsceneCameraEntity(Level level) {
        super(EntityType.f_147036_, level);
        this.f_19794_ = true;
        this.m_6842_(true);
        this.m_20242_(true);
    }

    /** Moves the camera, keeping the last position as the render-interpolation start. */
    public void advanceTo(double x, double y, double z) {
        // Both sets of previous-position fields receive the old position before m_6034_ moves the
        // entity, so a renderer blending between previous and current crosses one tick's motion
        // instead of jumping.
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.f_19854_;
        this.f_19791_ = this.f_19855_;
        this.f_19792_ = this.f_19856_;
        this.m_6034_(x, y, z);
    }

    /** Places the camera without interpolating from its previous position. */
    public void snapTo(double x, double y, double z) {
        this.m_6034_(x, y, z);
        // Every previous-position field equals the new point, so the first frame shows no blend
        // from wherever the entity was created.
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public boolean m_6783_(double distance) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}

/*
 * Provides a cosmetic arm that `spawn` places with its side, position, yaw and starting motion.
 * Each tick it applies gravity, moves itself and damps its velocity. It spins while airborne and
 * snaps its spin to a multiple of 180 on landing. It sheds blood particles while falling and
 * removes itself once older than `LIFE` ticks; no data is saved or loaded.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Cosmetic severed arm that falls, spins and despawns after LIFE ticks. */
public class BossSeveredArmEntity extends Entity implements GeoEntity {
	/**
	 * The side is kept in synced entity data, defaulting to false in `m_8097_`, so clients read
	 * the value set at spawn.
	 */
	private static final EntityDataAccessor<Boolean> LEFT =
			SynchedEntityData.m_135353_(BossSeveredArmEntity.class, EntityDataSerializers.f_135035_);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	public static final int LIFE = 400;
	/**
	 * `spinO` holds the previous tick's spin, copied before `spin` changes.
	 */
	public float spin, spinO;
	public BossSeveredArmEntity(EntityType<? extends BossSeveredArmEntity> type, Level level) { super(type, level); }
	public static void spawn(ServerLevel level, boolean left, Vec3 at, Vec3 motion, float yaw) {
		BossSeveredArmEntity arm = new BossSeveredArmEntity(JujutsucraftaddonModEntities.BOSS_SEVERED_ARM.get(), level);
		arm.f_19804_.m_135381_(LEFT, left);
		arm.m_146884_(at);
		arm.m_146922_(yaw);
		arm.m_20256_(motion);
		level.m_7967_(arm);
	}
	public boolean left() { return f_19804_.m_135370_(LEFT); }
	@Override protected void m_8097_() { f_19804_.m_135372_(LEFT, false); }
	@Override public void m_8119_() {
		super.m_8119_();
		// Removal happens on the first tick after 400, about 20 seconds at 20 ticks per second.
		if(f_19797_>LIFE) { m_146870_(); return; }
		spinO = spin;
		// Particles are sent only on the server, every second tick, while off the ground.
		if(!m_20096_()&&m_9236_() instanceof ServerLevel s && f_19797_%2==0)
			s.m_8767_(JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),m_20185_(),m_20186_(),m_20189_(),2,.08,.08,.08,.05);
		// Motion continues while airborne or while speed exceeds 0.01 blocks per tick (1.0E-4
		// squared).
		if(!m_20096_()||m_20184_().m_82556_()>=1.0E-4) {
			m_20256_(m_20184_().m_82520_(0,-.04,0));
			m_6478_(MoverType.SELF,m_20184_());
			// Friction is strong on the ground (×0.5) and light in the air (×0.98).
			m_20256_(m_20184_().m_82490_(m_20096_()?.5:.98));
			// Landing rounds spin to the nearest half turn; for example, 200/180 rounds to 1,
			// giving 180. Setting both values stops any blend between them.
			if(!m_20096_()) spin+=16; else spin=spinO=Math.round(spin/180)*180f;
		}
	}
	@Override public boolean m_142391_() { return false; }
	@Override public boolean m_6087_() { return false; }
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

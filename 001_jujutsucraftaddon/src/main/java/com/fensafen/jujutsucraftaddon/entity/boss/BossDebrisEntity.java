/*
 * A block fragment entity that carries a BlockState and a size in synced data. spawn writes both,
 * places the fragment at the given point with the given motion and adds it to the level. Each
 * m_8119_ call removes it once f_19797_ passes LIFE. Otherwise, unless m_20096_ is true and it has
 * almost stopped, it subtracts 0.04 from the vertical motion, moves by the result and then damps
 * the motion. spin goes up by a fixed amount per entity only while m_20096_ is false, and spinO
 * keeps the value from before the update.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BossDebrisEntity extends Entity {
	public static final int LIFE = 40;
	private static final EntityDataAccessor<BlockState> STATE =
			SynchedEntityData.m_135353_(BossDebrisEntity.class, EntityDataSerializers.f_135034_);
	private static final EntityDataAccessor<Float> SIZE =
			SynchedEntityData.m_135353_(BossDebrisEntity.class, EntityDataSerializers.f_135029_);
	/**
	 * spin is the current value and spinO the value before the latest increment.
	 */
	public float spin, spinO;

	public BossDebrisEntity(EntityType<? extends BossDebrisEntity> type, Level level) {super(type, level);}

	public static BossDebrisEntity spawn(ServerLevel level, BlockState state, Vec3 at, Vec3 motion, float size) {
		BossDebrisEntity debris = new BossDebrisEntity(JujutsucraftaddonModEntities.BOSS_DEBRIS.get(), level);
		debris.f_19804_.m_135381_(STATE, state);
		debris.f_19804_.m_135381_(SIZE, size);
		debris.m_146884_(at);
		debris.m_20256_(motion);
		level.m_7967_(debris);
		return debris;
	}

	public BlockState state() {return this.f_19804_.m_135370_(STATE);}
	public float size() {return this.f_19804_.m_135370_(SIZE);}
	@Override protected void m_8097_() {
		// Used when no spawn call set the state, along with a size of 0.15.
		this.f_19804_.m_135372_(STATE, Blocks.f_50493_.m_49966_());
		this.f_19804_.m_135372_(SIZE, 0.15f);
	}

	@Override public boolean m_6087_() {return false;}
	@Override public void m_8119_() {
		super.m_8119_();
		if (this.f_19797_ > LIFE) {m_146870_(); return;}
		// Below a squared speed of 0.0001 with m_20096_ true, the fragment is left at rest. This
		// skips gravity, movement and the spin update, so spinO is not refreshed either.
		if (m_20096_() && m_20184_().m_82556_() < 0.0001) return;
		m_20256_(m_20184_().m_82520_(0, -0.04, 0));
		m_6478_(MoverType.SELF, m_20184_());
		// Damping is 0.5 when m_20096_ is true after the move, and 0.98 otherwise.
		m_20256_(m_20184_().m_82490_(m_20096_() ? 0.5 : 0.98));
		spinO = spin;
		// The step is 14 plus 3 times (m_19879_ mod 7). For example, 10 mod 7 = 3 gives 23 per
		// update, and non-negative values range from 14 to 32.
		if (!m_20096_()) spin += 14 + (m_19879_() % 7) * 3;
	}

	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public boolean m_142391_() {return false;}
}

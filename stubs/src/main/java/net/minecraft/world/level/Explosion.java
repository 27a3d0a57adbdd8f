// Stand-in for Minecraft: Explosion, with only what the mod calls (through Forge's ExplosionEvent).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
	private final Level level;
	private final Entity source;
	private final double x;
	private final double y;
	private final double z;
	private final float radius;
	private final List<BlockPos> toBlow;

	public Explosion(Level level, Entity source, double x, double y, double z, float radius, List<BlockPos> toBlow) {
		this.level = level;
		this.source = source;
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
		this.toBlow = new ArrayList<>(toBlow);
	}

	/** getToBlow: the blocks the explosion destroys (may be changed before it detonates). */
	public List<BlockPos> m_46081_() {
		return toBlow;
	}

	/** getIndirectSourceEntity: the living entity to blame, here the source when it is living. */
	public LivingEntity m_252906_() {
		return source instanceof LivingEntity living ? living : null;
	}

	/** getDirectSourceEntity */
	public Entity m_253049_() {
		return source;
	}

	/** Forge: the entity that caused the explosion. */
	public Entity getExploder() {
		return source;
	}

	/** Forge: the centre of the explosion. */
	public Vec3 getPosition() {
		return new Vec3(x, y, z);
	}
}

// Stand-in for Minecraft: EntityDimensions, with only what the mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
	/** width */
	public final float f_20377_;
	/** height */
	public final float f_20378_;
	/** fixed */
	public final boolean f_20379_;

	public EntityDimensions(float width, float height, boolean fixed) {
		this.f_20377_ = width;
		this.f_20378_ = height;
		this.f_20379_ = fixed;
	}

	/** scalable */
	public static EntityDimensions m_20395_(float width, float height) {
		return new EntityDimensions(width, height, false);
	}

	/** fixed */
	public static EntityDimensions m_20398_(float width, float height) {
		return new EntityDimensions(width, height, true);
	}

	/** scale */
	public EntityDimensions m_20388_(float factor) {
		return f_20379_ ? this : new EntityDimensions(f_20377_ * factor, f_20378_ * factor, false);
	}

}

// Stand-in for Minecraft: ItemEntity, with only what the mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity implements net.minecraft.world.entity.TraceableEntity {
	protected ItemEntity() {
	}
	public int lifespan;

	public void setInvulnerable(boolean bValue) {
	}

	private net.minecraft.world.item.ItemStack standInStack = net.minecraft.world.item.ItemStack.f_41583_;

	/** A stack lying at the point (an entity of the ITEM type). */
	public ItemEntity(net.minecraft.world.level.Level serverLevel, double x, double y, double z, net.minecraft.world.item.ItemStack itemStack) {
		super(net.minecraft.world.entity.EntityType.f_20461_, serverLevel);
		m_6034_(x, y, z);
		this.standInStack = itemStack;
	}

	/** getItem */
	public net.minecraft.world.item.ItemStack m_32055_() {
		return standInStack;
	}

	public net.minecraft.world.item.ItemStack getItem() {
		return m_32055_();
	}

	/** A stack at the point, moving. */
	public ItemEntity(net.minecraft.world.level.Level serverLevel, double x, double y, double z, net.minecraft.world.item.ItemStack itemStack, double deltaX, double deltaY, double deltaZ) {
		this(serverLevel, x, y, z, itemStack);
		m_20334_(deltaX, deltaY, deltaZ);
	}

	public void m_32010_(int iValue) {
	}

	public void m_149678_() {
	}

	public void m_32060_() {
	}

	public void m_32045_(net.minecraft.world.item.ItemStack itemStack) {
	}

	public void m_32061_() {
	}
	public void m_32052_(java.util.UUID uUID) {
	}

	public void m_266426_(java.util.UUID uUID) {
	}
}

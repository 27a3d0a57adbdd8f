// Stand-in for Minecraft: AbstractArrow, with only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
	protected AbstractArrow() {
	}

	protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, net.minecraft.world.level.Level level) {
		super(type, level);
	}

	public enum Pickup {
		DISALLOWED,
		ALLOWED,
		CREATIVE_ONLY;
	}
	protected net.minecraft.world.item.ItemStack m_7941_() {
		return null;
	}

	protected net.minecraft.world.phys.EntityHitResult m_6351_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
		return null;
	}

	protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
	}

	/**
	 * Does nothing in this stub, unlike Minecraft, whose tick moves the arrow and checks for hits.
	 */
	public void m_8119_() {
	}

	protected boolean m_142470_(net.minecraft.world.entity.player.Player player) {
		return false;
	}

	protected void m_6901_() {
	}

	protected net.minecraft.sounds.SoundEvent m_7239_() {
		return null;
	}

	public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
	}

	public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return null;
	}

	public net.minecraft.world.item.ItemStack m_7846_() {
		return null;
	}

	protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
	}

	protected float m_6882_() {
		return 0.0F;
	}

	/** pickup */
	public Pickup f_36705_ = Pickup.DISALLOWED;

	protected void m_7761_(net.minecraft.world.entity.LivingEntity livingEntity) {
	}

	public boolean f_36703_;

	public AbstractArrow(net.minecraft.world.entity.EntityType<?> entityType, double dValue, double dValue2, double dValue3, net.minecraft.world.level.Level level) {
	}

	public AbstractArrow(net.minecraft.world.entity.EntityType<?> entityType, net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.level.Level level) {
	}

	public void m_36781_(double iValue) {
	}

	public void m_36735_(int iValue) {
	}

	/**
	 * Always 0 in this stub, and m_36781_ keeps nothing; Minecraft stores the base damage, 2.0 by
	 * default.
	 */
	public double m_36789_() {
		return 0.0D;
	}
	/** playSound */
	public void m_5496_(net.minecraft.sounds.SoundEvent soundEvent, float fValue, float fValue2) {
	}

	public void m_36762_(boolean critArrow) {
	}
}

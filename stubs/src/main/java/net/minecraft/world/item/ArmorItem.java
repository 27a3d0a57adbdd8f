// Stand-in for Minecraft: ArmorItem, with only what the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
	private net.minecraft.world.item.ArmorItem.Type standInType;

	protected ArmorItem() {
	}

	public enum Type {
		CHESTPLATE,
		HELMET,
		LEGGINGS,
		BOOTS,
		;

		public net.minecraft.world.entity.EquipmentSlot m_266308_() {
			return switch (this) {
				case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
				case CHESTPLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
				case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
				case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
			};
		}
	}
	public ArmorItem(net.minecraft.world.item.ArmorMaterial armorMaterial, net.minecraft.world.item.ArmorItem.Type type, net.minecraft.world.item.Item.Properties properties) {
		standInType = type;
	}

	/** use (Equipable.swapWithEquipmentSlot): the held stack is put on in its armour slot, and what was worn there goes to the hand. */
	@Override
	public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		if (standInType == null)
			return super.m_7203_(level, player, hand);
		net.minecraft.world.item.ItemStack worn = player.m_6844_(standInType.m_266308_()).m_41777_();
		player.m_8061_(standInType.m_266308_(), player.m_21120_(hand).m_41777_());
		return net.minecraft.world.InteractionResultHolder.m_19092_(worn, level.m_5776_());
	}
}

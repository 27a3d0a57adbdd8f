// Stand-in for Minecraft: ArmorItem, with only what the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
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
	}
}

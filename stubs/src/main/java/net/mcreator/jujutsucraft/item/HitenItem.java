// Stand-in for the base mod: HitenItem, with only what the mod calls.
package net.mcreator.jujutsucraft.item;

public class HitenItem extends net.minecraft.world.item.Item {
	public HitenItem() {
		super(new net.minecraft.world.item.Item.Properties());
	}
}

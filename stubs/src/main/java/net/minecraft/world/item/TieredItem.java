// Stand-in for Minecraft: TieredItem, with only what the mod calls.
package net.minecraft.world.item;

public class TieredItem extends net.minecraft.world.item.Item {
	private final Tier tier;

	protected TieredItem() {
		this(Tiers.NETHERITE, new Item.Properties());
	}

	public TieredItem(Tier tier, Item.Properties properties) {
		super(properties.m_41499_(tier.m_6609_()));
		this.tier = tier;
	}

}

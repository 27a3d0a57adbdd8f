/*
 * Plain item with no behaviour of its own: it stacks to one and has epic rarity.
 */
package com.fensafen.jujutsucraftaddon.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class TrueWukongStaffItem extends Item {
	public TrueWukongStaffItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}
}

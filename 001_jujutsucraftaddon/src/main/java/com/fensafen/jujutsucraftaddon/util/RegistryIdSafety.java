package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every overload returns "" rather than null for null input, an empty stack or an unregistered
 * entry, so callers need no null checks.
 */
public final class RegistryIdSafety {
	private RegistryIdSafety() {
	}

	public static String idOf(Item item) {
		if (item == null) {
			return "";
		}
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
		return key == null ? "" : key.toString();
	}

	public static String idOf(ItemStack stack) {
		return stack == null || stack.m_41619_() ? "" : idOf(stack.m_41720_());
	}

	public static String idOf(EntityType<?> type) {
		if (type == null) {
			return "";
		}
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
		return key == null ? "" : key.toString();
	}

	public static String idOf(Entity entity) {
		return entity == null ? "" : idOf(entity.m_6095_());
	}
}

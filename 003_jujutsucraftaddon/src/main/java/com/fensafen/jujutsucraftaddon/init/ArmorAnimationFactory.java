/*
 * Moves one-shot animation names from worn armor stacks into their item objects on every player
 * tick. In the END phase the handler visits the four armor slots. For each non-empty GeckoLib
 * stack, consumeAnimationTag reads and clears the geckoAnim string. On the client,
 * applyArmorAnimation then writes that name into the animationprocedure field of the matching item
 * class. Only the head slot can route to WukongItem; every slot, including the head when the item
 * is not a WukongItem, goes through the type chain in applySharedArmorAnimation.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.item.ArmoryItem;
import com.fensafen.jujutsucraftaddon.item.DecisiveBlackItem;
import com.fensafen.jujutsucraftaddon.item.DecisiveItem;
import com.fensafen.jujutsucraftaddon.item.GojoItem;
import com.fensafen.jujutsucraftaddon.item.KimonoBlackItem;
import com.fensafen.jujutsucraftaddon.item.KimonoWhiteItem;
import com.fensafen.jujutsucraftaddon.item.KiryuuOutfitItem;
import com.fensafen.jujutsucraftaddon.item.MugiwaraItem;
import com.fensafen.jujutsucraftaddon.item.PurpleCapeItem;
import com.fensafen.jujutsucraftaddon.item.RedCapeItem;
import com.fensafen.jujutsucraftaddon.item.SukunaCoatItem;
import com.fensafen.jujutsucraftaddon.item.SukunaRobeItem;
import com.fensafen.jujutsucraftaddon.item.SungJinWooItem;
import com.fensafen.jujutsucraftaddon.item.VergilItem;
import com.fensafen.jujutsucraftaddon.item.WhiteCapeItem;
import com.fensafen.jujutsucraftaddon.item.WukongItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

@Mod.EventBusSubscriber
public class ArmorAnimationFactory {
	@SubscribeEvent
	public static void animatedArmors(TickEvent.PlayerTickEvent event) {
		// Skips the START phase so each slot is handled once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		// This flag gates assignment for all four slots, but the tag is consumed on either side.
		boolean isClient = event.player.m_9236_().m_5776_();
		// Only the head slot passes true, so a WukongItem in any other slot has its tag cleared
		// but never gets an animation set.
		applyArmorAnimation(event.player.m_6844_(EquipmentSlot.HEAD), isClient, true);
		applyArmorAnimation(event.player.m_6844_(EquipmentSlot.CHEST), isClient, false);
		applyArmorAnimation(event.player.m_6844_(EquipmentSlot.LEGS), isClient, false);
		applyArmorAnimation(event.player.m_6844_(EquipmentSlot.FEET), isClient, false);
	}

	private static void applyArmorAnimation(ItemStack itemstack, boolean isClient, boolean sukunaHelmet) {
		// Empty stacks and non-GeckoLib items are skipped, and their tags are left untouched.
		if (itemstack.m_41619_() || !(itemstack.m_41720_() instanceof GeoItem))
			return;
		String animation = consumeAnimationTag(itemstack);
		// The tag is already cleared at this point, so a server-side call empties it without
		// assigning anything; an empty name means nothing is pending.
		if (animation.isEmpty() || !isClient)
			return;
		// The Wukong check must come first because the shared chain has no WukongItem branch.
		if (sukunaHelmet && itemstack.m_41720_() instanceof WukongItem wukongItem)
			wukongItem.animationprocedure = animation;
		else
			applySharedArmorAnimation(itemstack, animation);
	}

	/**
	 * Sets the animation on the first matching item type. The field lives on the item object
	 * rather than the stack, so every stack of that item sees the same value. A GeoItem that
	 * matches none of these types is ignored.
	 */
	private static void applySharedArmorAnimation(ItemStack itemstack, String animation) {
		if (itemstack.m_41720_() instanceof DecisiveItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof KiryuuOutfitItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof SukunaCoatItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof ArmoryItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof DecisiveBlackItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof SungJinWooItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof WhiteCapeItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof RedCapeItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof PurpleCapeItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof KimonoBlackItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof KimonoWhiteItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof MugiwaraItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof GojoItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof VergilItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof SukunaRobeItem item)
			item.animationprocedure = animation;
	}

	/**
	 * Returns the pending name and resets it so it is delivered once. For example, a tag holding
	 * geckoAnim "x" yields "x" and leaves "" behind, and a second call yields "". A stack with no
	 * tag returns "" without a tag being created.
	 */
	private static String consumeAnimationTag(ItemStack itemstack) {
		CompoundTag tag = itemstack.m_41783_();
		if (tag == null)
			return "";
		String animation = tag.m_128461_("geckoAnim");
		// Writes only when there is something to clear, so an idle stack's tag is not rewritten
		// every tick.
		if (!animation.isEmpty())
			tag.m_128359_("geckoAnim", "");
		return animation;
	}
}

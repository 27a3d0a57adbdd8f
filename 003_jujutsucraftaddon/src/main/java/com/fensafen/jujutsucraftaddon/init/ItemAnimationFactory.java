/*
 * Performs the same per-tick animation hand-off for held items. In the START phase of each player
 * tick it checks the main-hand and off-hand stacks and consumes the geckoAnim string from any
 * GeckoLib item's tag. On the client it stores that string in the animationprocedure field of the
 * first matching staff or artifact item class.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.item.Artifact2Item;
import com.fensafen.jujutsucraftaddon.item.Artifact3Item;
import com.fensafen.jujutsucraftaddon.item.Artifact4Item;
import com.fensafen.jujutsucraftaddon.item.Artifact5Item;
import com.fensafen.jujutsucraftaddon.item.ArtifactItem;
import com.fensafen.jujutsucraftaddon.item.WarstaffItem;
import com.fensafen.jujutsucraftaddon.item.WukongStaffItem;
import com.fensafen.jujutsucraftaddon.item.YuunItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

@Mod.EventBusSubscriber
public class ItemAnimationFactory {
	@SubscribeEvent
	public static void animatedItems(TickEvent.PlayerTickEvent event) {
		// Runs in START, whereas the armor handler runs in END.
		if (event.phase != TickEvent.Phase.START)
			return;
		boolean isClient = event.player.m_9236_().m_5776_();
		// The main hand is applied before the off hand. If both hands hold the same item type, a
		// pending off-hand name overwrites the main-hand one on the shared item object.
		applyAnimation(event.player.m_21205_(), isClient);
		applyAnimation(event.player.m_21206_(), isClient);
	}

	private static void applyAnimation(ItemStack itemstack, boolean isClient) {
		if (itemstack.m_41619_() || !(itemstack.m_41720_() instanceof GeoItem))
			return;
		String animation = consumeAnimationTag(itemstack);
		// Both sides clear the tag, but only the client assigns the name.
		if (animation.isEmpty() || !isClient)
			return;
		// The first matching type wins. A GeoItem of any other type has its tag cleared with no
		// visible effect.
		if (itemstack.m_41720_() instanceof WarstaffItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof YuunItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof WukongStaffItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof ArtifactItem item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof Artifact2Item item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof Artifact3Item item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof Artifact4Item item)
			item.animationprocedure = animation;
		else if (itemstack.m_41720_() instanceof Artifact5Item item)
			item.animationprocedure = animation;
	}

	/**
	 * Reads the pending name and resets it in the same way as the armor handler: no tag gives "",
	 * and a non-empty name is replaced by "" after it is read.
	 */
	private static String consumeAnimationTag(ItemStack itemstack) {
		CompoundTag tag = itemstack.m_41783_();
		if (tag == null)
			return "";
		String animation = tag.m_128461_("geckoAnim");
		if (!animation.isEmpty())
			tag.m_128359_("geckoAnim", "");
		return animation;
	}
}

/*
 * Handles the mythic CT changer item, which rerolls the player's cursed technique from the
 * legendary pool. On use, the client side only returns success, and the server runs the reroll.
 * The server refuses while CtRerollHelper.blockedByYutaCopy reports true, and it refuses a
 * legendary CT unless the player is sneaking. Otherwise it asks
 * TestProcedureeProcedure.executeLegendary for a new technique key, spends one item, starts a
 * cooldown and swings the hand. When a key comes back, it runs the reroll cleanup and sends the
 * legendary pool plus the result to the player's wheel.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.MythicWheelMessage;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Mythic CT Changer — rolls a new cursed technique from the Legendary pool
 * and shows the result on the mythic wheel.
 */
public class MythicCTChangerItem extends Geo3DItem {
	public MythicCTChangerItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	protected String modelName() {
		return "mythic_ct_changer";
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.mythic_ct_changer.description_0"));
		list.add(Component.m_237115_("item.jujutsucraftaddon.mythic_ct_changer.description_1"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		ItemStack held = entity.m_21120_(hand);
		if (world.m_5776_())
			return InteractionResultHolder.m_19096_(held);
		// The blocked case returns fail before anything else, so the stack is not shrunk and no
		// cooldown starts.
		if (CtRerollHelper.blockedByYutaCopy(entity))
			return InteractionResultHolder.m_19100_(held);
		// Guard: a legendary CT already held is only rerolled while sneaking.
		double ownCt = CtRerollHelper.ownCt(entity);
		// Sneaking skips the guard, so a legendary CT can still be rerolled on purpose. Without
		// sneaking, the player gets an action-bar hint and the item is kept.
		if (!entity.m_6144_() && TestProcedureeProcedure.isLegendaryCt(ownCt)) {
			entity.m_5661_(Component.m_237113_(
					"Your CT is Legendary. Sneak and use the item again to reroll it."), true);
			return InteractionResultHolder.m_19100_(held);
		}
		// The item and the cooldown below are spent even when this returns null. A null key only
		// skips the cleanup and the wheel message.
		String picked = TestProcedureeProcedure.executeLegendary(world, entity.m_20185_(), entity.m_20186_(),
				entity.m_20189_(), entity, new HashMap<>());
		held.m_41774_(1);
		// The cooldown is 120 ticks, which is 6 seconds at 20 ticks per second, and it applies to
		// this item type rather than one stack.
		entity.m_36335_().m_41524_(this, 120);
		entity.m_21011_(hand, true);
		if (picked != null)
			CtRerollHelper.applyRerollCleanup(entity);
		// Send the whole legendary pool plus the picked result for the wheel animation.
		if (picked != null && entity instanceof ServerPlayer sp) {
			// The pool goes through the same displayName formatting as the picked key, so the
			// wheel receives the result in the same form as the entries it lists.
			List<String> names = TestProcedureeProcedure.legendaryPool().stream()
					.map(MythicCTChangerItem::displayName).toList();
			// The clan changer in this package calls the same spin with 1 and its clan pool; this
			// item passes 0.
			MythicWheelMessage.spin(sp, 0, names, displayName(picked));
		}
		return new InteractionResultHolder<>(InteractionResult.CONSUME, held);
	}

	/**
	 * Keeps the first character as it is and lowercases the rest with the ROOT locale, so
	 * "KEY_NAME" becomes "Key_name". An empty key would throw at charAt(0).
	 */
	private static String displayName(String ctKey) {
		return ctKey.charAt(0) + ctKey.substring(1).toLowerCase(Locale.ROOT);
	}
}

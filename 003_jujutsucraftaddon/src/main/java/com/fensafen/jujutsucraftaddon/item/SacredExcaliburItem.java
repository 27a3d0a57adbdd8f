/*
 * Defines a single, fire-resistant netherite-tier sword that is held down to charge and let go to
 * release, with the behaviour handled by SacredTechniqueProcedure. Use begins a charge only if the
 * server-side check allows it. While the hold lasts, each use tick passes the elapsed ticks to the
 * charge handler, and letting go passes the same count to the release handler. Using it, hitting
 * with it and inventory ticks keep the blade's appearance synced. The stack's tag and the
 * procedure decide the glint and the display name.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.procedures.SacredTechniqueProcedure;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class SacredExcaliburItem extends SwordItem {
	public SacredExcaliburItem() {
		// SwordItem adds 11 to the netherite tier bonus of 4, so a player's base 1 becomes 16
		// attack damage. The speed modifier of -2.35 brings the base 4 to 1.65 attacks per second.
		// The stack holds 1, and m_41486_ makes it fire-resistant.
		super(Tiers.NETHERITE, 11, -2.35f, new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack sword = player.m_21120_(hand);
		// Appearance is synced before the charge check, so the blade updates even when the charge
		// is refused.
		if (!world.m_5776_() && player instanceof ServerPlayer serverPlayer) {
			SacredTechniqueProcedure.syncBladeAppearance(serverPlayer, sword);
			if (!SacredTechniqueProcedure.canBeginExcaliburCharge(serverPlayer, sword)) {
				// A refused charge returns fail before startUsingItem, so no hold begins and no
				// use-tick or release callbacks follow.
				return InteractionResultHolder.m_19100_(sword);
			}
		}
		// Reached on every client call, and on the server once the check passes. Starting the hold
		// is what drives m_5929_ each tick and m_5551_ on letting go.
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(sword);
	}

	@Override
	public void m_5929_(Level world, LivingEntity entity, ItemStack sword, int timeLeft) {
		super.m_5929_(world, entity, sword, timeLeft);
		if (!world.m_5776_() && entity instanceof ServerPlayer serverPlayer) {
			// Elapsed ticks equal the use duration minus the time left. For example, 72000 - 71980
			// = 20 ticks into the hold.
			SacredTechniqueProcedure.tickExcaliburCharge(serverPlayer, sword, m_8105_(sword) - timeLeft);
		}
	}

	@Override
	public void m_5551_(ItemStack sword, Level world, LivingEntity entity, int timeLeft) {
		if (!world.m_5776_() && entity instanceof ServerPlayer serverPlayer) {
			// The same elapsed-tick formula is used, so letting go with 71960 ticks left passes
			// 40. The super method is not called here.
			SacredTechniqueProcedure.useExcaliburRelease(serverPlayer, sword, m_8105_(sword) - timeLeft);
		}
	}

	@Override
	public int m_8105_(ItemStack sword) {
		// At 72000 ticks (an hour at 20 ticks per second) the hold practically never runs out, so
		// the charge ends when the player lets go.
		return 72000;
	}

	@Override
	public UseAnim m_6164_(ItemStack sword) {
		// The spear pose is shown while the charge is held.
		return UseAnim.SPEAR;
	}

	@Override
	public boolean m_7579_(ItemStack sword, LivingEntity target, LivingEntity attacker) {
		// The vanilla hit handling and its result are kept, and the same value is returned
		// unchanged.
		boolean result = super.m_7579_(sword, target, attacker);
		// Only a Player attacker, and only off the client, gets the appearance sync. Other
		// attackers just take the base behaviour.
		if (attacker instanceof Player player && !player.m_9236_().m_5776_()) {
			SacredTechniqueProcedure.syncBladeAppearance(player, sword);
		}
		return result;
	}

	@Override
	public void m_6883_(ItemStack sword, Level world, Entity entity, int slot, boolean isSelected) {
		super.m_6883_(sword, world, entity, slot, isSelected);
		if (!world.m_5776_() && entity instanceof Player player) {
			SacredTechniqueProcedure.syncBladeAppearance(player, sword);
			// Runs every server inventory tick for a Player carrying the sword in any slot.
			// isSelected tells the passive whether this stack is the selected one.
			SacredTechniqueProcedure.applyExcaliburPassive(player, isSelected);
		}
	}

	@Override
	public boolean m_5812_(ItemStack sword) {
		// Glints when the base rule does, such as when enchanted, or when the tag's
		// jjkur_sacred_empowered is true. getOrCreateTag adds an empty tag to a stack that had
		// none, and a missing key reads as false.
		return super.m_5812_(sword) || sword.m_41784_().m_128471_("jjkur_sacred_empowered");
	}

	@Override
	public Component m_7626_(ItemStack sword) {
		// The translation key is chosen per stack by the procedure, so the shown name can change
		// with the stack's state.
		return Component.m_237115_(SacredTechniqueProcedure.resolveBladeNameTranslationKey(sword));
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.sacred_excalibur.description_0"));
		// Two fixed description lines follow the base tooltip entries, in key order.
		list.add(Component.m_237115_("item.jujutsucraftaddon.sacred_excalibur.description_1"));
	}
}

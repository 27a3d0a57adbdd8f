/*
 * CursedWombItem is a stackable, epic-rarity food item that only some entities may use. An entity
 * qualifies when its base-mod player variables hold technique value 21 in either technique slot
 * and its addon variables do not set IsCursedSpirit. canConsume joins these two lookups. Both
 * m_7203_ and m_5922_ check it, so the gate is applied when use begins and again when it ends. On
 * refusal the stack comes back unchanged. On success super runs first and then
 * CursedWombPlayerFinishesUsingItemProcedure.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.CursedWombPlayerFinishesUsingItemProcedure;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class CursedWombItem extends Item {
	public CursedWombItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38765_().m_38767_()));
	}

	private static boolean hasYujiCt(LivingEntity entity) {
		if (entity == null)
			return false;
		// When the capability is absent, a fresh default PlayerVariables is read in its place, so
		// the check still returns a value instead of failing.
		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// A match in either slot is enough, so a second technique of 21 qualifies even when the
		// first differs.
		return vars.PlayerCurseTechnique == 21.0 || vars.PlayerCurseTechnique2 == 21.0;
	}

	private static boolean isCursedSpirit(LivingEntity entity) {
		if (entity == null)
			return false;
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).IsCursedSpirit;
	}

	private static boolean canConsume(LivingEntity entity) {
		// Both conditions must hold; a cursed spirit is refused even with the right technique.
		return hasYujiCt(entity) && !isCursedSpirit(entity);
	}

	@OnlyIn(Dist.CLIENT)
	public boolean m_5812_(ItemStack itemstack) {
		return true;
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.cursed_womb.description_0"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Checking before super stops the use from starting for an entity that fails the gate.
		if (!canConsume(player)) {
			// The message is sent only on the branch where m_5776_() is false, so one side posts
			// it rather than both.
			if (!world.m_5776_())
				player.m_5661_(Component.m_237113_("§cNah uh"), true);
			return InteractionResultHolder.m_19100_(stack);
		}
		return super.m_7203_(world, player, hand);
	}

	@Override
	public ItemStack m_5922_(ItemStack itemstack, Level world, LivingEntity entity) {
		// The gate is checked again here because the variables can change while the item is in
		// use; returning the same stack skips super and the procedure entirely.
		if (!canConsume(entity)) {
			if (entity instanceof Player player && !world.m_5776_())
				player.m_5661_(Component.m_237113_("§cNah uh"), true);
			return itemstack;
		}
		ItemStack retval = super.m_5922_(itemstack, world, entity);
		// The procedure runs only after super has returned, and the caller gets super's stack
		// back.
		CursedWombPlayerFinishesUsingItemProcedure.execute(world, entity);
		return retval;
	}
}

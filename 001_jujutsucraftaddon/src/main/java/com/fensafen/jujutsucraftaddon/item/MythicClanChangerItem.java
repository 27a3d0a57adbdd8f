package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.MythicWheelMessage;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollProcedure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mythic Clan Changer — rolls a new clan from the mythic pool via the shared
 * {@link ClanChangerRollProcedure} and shows the result on the mythic wheel.
 */
public class MythicClanChangerItem extends Geo3DItem {
	public MythicClanChangerItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	protected String modelName() {
		return "mythic_clan_changer";
	}

	// Not a digging tool: no block breaking speed.
	@Override
	public float m_8102_(ItemStack stack, BlockState state) {
		return 0f;
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.mythic_clan_changer.description_0"));
		list.add(Component.m_237115_("item.jujutsucraftaddon.mythic_clan_changer.description_1"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		ItemStack held = entity.m_21120_(hand);
		// The client only reports success; the roll runs on the server.
		if (world.m_5776_())
			return InteractionResultHolder.m_19096_(held);
		// Guard: a mythic clan already held is only rerolled while sneaking.
		if (!entity.m_6144_() && ClanChangerRollProcedure.MYTHIC_CLANS.contains(currentClan(entity))) {
			entity.m_5661_(Component.m_237113_(
					"Your clan is Legendary. Sneak and use the item again to reroll it."), true);
			return InteractionResultHolder.m_19100_(held);
		}
		// Written before the roll so the flag is already set during execute; this method never
		// clears it.
		entity.getPersistentData().m_128379_("JJKU_MythicClanChanger", true);
		ClanChangerRollProcedure.execute(entity);
		// Unlike the CT changer, the item and cooldown are spent on every roll without checking
		// its result.
		held.m_41774_(1);
		entity.m_36335_().m_41524_(this, 120);
		entity.m_21011_(hand, true);
		// The roll has already granted the new clan; read it back for the wheel result.
		if (entity instanceof ServerPlayer sp) {
			// The wheel always lists the full MYTHIC_CLANS pool, and the result is read back from
			// the capability after the roll.
			MythicWheelMessage.spin(sp, 1, ClanChangerRollProcedure.MYTHIC_CLANS, currentClan(entity));
		}
		return new InteractionResultHolder<>(InteractionResult.CONSUME, held);
	}

	/** Formatting-stripped current clan name. */
	private static String currentClan(Player entity) {
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> ChatFormatting.m_126649_(cap.Clans)).orElse("").trim();
	}
}

/*
 * Defines a Tiers.NETHERITE sword item whose use is a charge driven by GilgameshPortalSkillSystem.
 * m_7203_ checks isGilgameshUser and, on the server player, beginEaCharge before calling m_6672_.
 * After that, each m_5929_ call passes tickEaEnumaElish a charge count, and m_5551_ passes the
 * final count to castEaEnumaElish. Both counts are m_8105_ (72000) minus the remaining duration,
 * and initializeClient supplies a custom renderer.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.ct.gilgamesh.GilgameshPortalSkillSystem;
import com.fensafen.jujutsucraftaddon.item.renderer.EaEnumaElishItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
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
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class EaEnumaElishItem extends SwordItem {
	public EaEnumaElishItem() {
		super(
				Tiers.NETHERITE,
				8,
				-2.8f,
				new Item.Properties()
						.m_41487_(1)  // Não pode ser empilhada
						.m_41486_()   // Resistente a fogo
						.m_41497_(Rarity.EPIC)
		);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		// Non-users are turned away before any charge begins, and the message is sent only when
		// world.m_5776_() is false.
		if (!GilgameshPortalSkillSystem.isGilgameshUser(player)) {
			if (!world.m_5776_()) {
				player.m_5661_(Component.m_237113_("Somente usuarios da CT Gilgamesh podem usar a Ea."), true);
			}

			return InteractionResultHolder.m_19100_(stack);
		}

		// beginEaCharge is consulted only for a ServerPlayer; when world.m_5776_() is true this
		// check is skipped and the code goes straight on to m_6672_.
		if (!world.m_5776_() && player instanceof ServerPlayer serverPlayer) {
			if (!GilgameshPortalSkillSystem.beginEaCharge(serverPlayer)) {
				return InteractionResultHolder.m_19100_(stack);
			}
		}

		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_5929_(Level world, LivingEntity living, ItemStack stack, int remainingUseDuration) {
		super.m_5929_(world, living, stack, remainingUseDuration);

		if (!world.m_5776_() && living instanceof ServerPlayer player) {
			// Rechecked on every call, so a player who stops being a user mid-hold has m_5810_
			// called and gets no tick.
			if (!GilgameshPortalSkillSystem.isGilgameshUser(player)) {
				player.m_5810_();
				return;
			}

			// Elapsed ticks: with m_8105_ at 72000 and 71940 remaining, chargeTicks is 60.
			int chargeTicks = this.m_8105_(stack) - remainingUseDuration;
			GilgameshPortalSkillSystem.tickEaEnumaElish(player, stack, chargeTicks);
		}
	}

	@Override
	public void m_5551_(ItemStack itemstack, Level world, LivingEntity entity, int timeLeft) {
		if (!world.m_5776_() && entity instanceof ServerPlayer player) {
			if (!GilgameshPortalSkillSystem.isGilgameshUser(player)) {
				// A non-user's release only sends this message, and castEaEnumaElish is not
				// called.
				player.m_5661_(Component.m_237113_("A Ea rejeita quem nao possui Gate of Babylon."), true);
				return;
			}

			// Same subtraction as in m_5929_, using timeLeft; for example, 72000 - 71800 gives
			// 200.
			int chargeTicks = this.m_8105_(itemstack) - timeLeft;
			GilgameshPortalSkillSystem.castEaEnumaElish(player, chargeTicks);
		}
	}

	@Override
	public int m_8105_(ItemStack stack) {
		// Both charge counts subtract from this value, so changing it shifts every chargeTicks
		// passed to GilgameshPortalSkillSystem.
		return 72000;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.NONE;
	}

	// ==================================================================================
	// SISTEMA DE RENDERIZAÇÃO 3D (BLOCKENTITYWITHOUTLEVEL)
	// ==================================================================================

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		consumer.accept(new IClientItemExtensions() {
			// One renderer is created per extensions object and returned from every
			// getCustomRenderer call.
			private final BlockEntityWithoutLevelRenderer renderer = new EaEnumaElishItemRenderer();

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return renderer;
			}
		});
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		// Both lines are fixed strings placed after the superclass entries.
		list.add(Component.m_237113_("[CT Only] Gate of Babylon"));
		list.add(Component.m_237113_("[Use] Segure clique direito para canalizar Enuma Elish"));
	}
}

package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.item.renderer.VibraslapItemRenderer;
import com.fensafen.jujutsucraftaddon.procedures.SwapTodo;
import com.fensafen.jujutsucraftaddon.procedures.VibraslapItemInHandTickProcedure;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class VibraslapItem extends Item {
	/** Item tag key holding the start-time (gameTime) of the slap animation. */
	public static final String ANIMATION_START_TAG = "TodoVibraslapAnimationStart";

	public VibraslapItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.vibraslap.description_0"));
	}

	@Override
	public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
		// The tick runs for the stack in any inventory slot. The procedure gets neither the slot
		// nor the selected flag, so any held-only check must be its own.
		super.m_6883_(itemstack, world, entity, slot, selected);
		VibraslapItemInHandTickProcedure.execute(world, entity, itemstack);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		// The animation timestamp is written before the side check, so both the client and server
		// copies of the stack get it.
		ItemStack stack = player.m_21120_(hand);
		// Record the start of the slap animation for the renderer
		stack.m_41784_().m_128356_(ANIMATION_START_TAG, world.m_46467_());
		// Users of technique 20 trigger a pair-select swap within vibraslap range.
		if (!world.m_5776_()) {
			// If the capability is absent, a newly constructed PlayerVariables is used, so the
			// technique check never reads null.
			JujutsucraftModVariables.PlayerVariables variables = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables());
			// Either technique slot being 20 is enough to trigger the swap.
			if (variables.PlayerCurseTechnique == 20 || variables.PlayerCurseTechnique2 == 20) {
				SwapTodo.pairSelectSwap(player, TodoSwapHelper.vibraslapRange(), false);
			}
		}
		// Returns success on the client and consume on the server. The stack is never shrunk, so
		// the item is reusable.
		return InteractionResultHolder.m_19092_(stack, world.m_5776_());
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			private VibraslapItemRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// One renderer is built on the first request and reused for every later call on
				// this extension.
				if (renderer == null)
					renderer = new VibraslapItemRenderer();
				return renderer;
			}
		});
	}
}

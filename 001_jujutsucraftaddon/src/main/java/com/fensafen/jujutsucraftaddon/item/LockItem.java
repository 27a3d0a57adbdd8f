package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.client.gui.SaveSlotScreen;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Lock Item — permanently unlocks one additional Save Slot, up to
 * {@value #MAX_SLOTS} slots in each category (CT and Clan). Right-click
 * opens the CT/Clan selection screen; the +1 itself is applied server-side
 * via {@link #unlock}.
 */
public class LockItem extends Geo3DItem {
	public static final int MAX_SLOTS = 3;

	public LockItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	protected String modelName() {
		return "lock_item";
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237113_("\u00a76Unlocks a Save Slot"));
		list.add(Component.m_237113_("\u00a77Right-click to choose: CT or Clan"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// The double lambda keeps SaveSlotScreen from being loaded on a dedicated server; the
		// screen only opens on the client.
		if (world.m_5776_())
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SaveSlotScreen.open());
		// Nothing is consumed here; the item is only spent later in unlock, after a category is
		// chosen.
		return InteractionResultHolder.m_19092_(stack, world.m_5776_());
	}

	/**
	 * Server-side: unlock the +1 on the chosen category if it is still under the
	 * cap, consume exactly one item, and notify the player. Re-validates the held
	 * item so that a non-Lock item is never consumed.
	 *
	 * @param clanWon true to unlock a Clan slot, otherwise a CT slot
	 */
	public static void unlock(ServerPlayer player, boolean clanWon) {
		// Main hand wins, so with Locks in both hands the main-hand one is spent; otherwise the
		// off hand is used.
		ItemStack stack = player.m_21205_().m_41720_() instanceof LockItem ? player.m_21205_() : player.m_21206_();
		// The off-hand fallback can hold any item, so the check is repeated and the call silently
		// returns if neither hand holds a Lock.
		if (!(stack.m_41720_() instanceof LockItem))
			return;
		// Without the capability nothing happens and the item is kept.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			String cat = clanWon ? "Clan" : "CT";
			int current = clanWon ? cap.ClanSaveSlots : cap.CTSaveSlots;
			// At the cap the item is kept and only a message is shown, e.g. CT at 3 refuses while
			// Clan at 1 still unlocks.
			if (current >= MAX_SLOTS) {
				player.m_5661_(Component.m_237113_("\u00a7cAll " + cat + " Save Slots already unlocked!"), true);
				return;
			}
			if (clanWon)
				cap.ClanSaveSlots = cap.ClanSaveSlots + 1;
			else
				cap.CTSaveSlots = cap.CTSaveSlots + 1;
			// Sync after the increment so the client sees the new count before the item
			// disappears.
			cap.syncPlayerVariables(player);
			stack.m_41774_(1);
			player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12056_, SoundSource.PLAYERS, 0.8f, 1.4f);
			player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.6f);
			player.m_5661_(Component.m_237113_("\u00a76+1 " + cat + " Save Slot"), true);
		});
	}
}

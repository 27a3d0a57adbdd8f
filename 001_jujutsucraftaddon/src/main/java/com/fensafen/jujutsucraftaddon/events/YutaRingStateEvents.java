package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
/** Keeps Yuta's Rika Ring in sync with his CT state.
 *  Handles: (a) re-activation — CT was lost/returned and the stashed ring is restored,
 *  (b) special-grade gating — a special grade player is granted the ring once,
 *  (c) owner guard — a Rika owner is never given the ring. */
public class YutaRingStateEvents {

	private static final String AUTO_RING_GRANTED_KEY = "JJKU_YutaRingGranted";

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the end-of-tick pass for a server player does any work, so client copies never
		// touch the inventory or the capability.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
			return;
		// The work also runs on only one tick in every 20 of f_19797_, so any step that bails out
		// is retried on the next such tick.
		if (player.f_19797_ % 20 != 0)
			return;
		if (!YutaRingHelper.hasYutaCt(player)) {
			// Yuta's CT is gone and no MANIFESTATION is active: stash any ring he carries.
			if (!player.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()))
				stashRingOnCtLoss(player);
			return;
		}
		// Already carrying the ring — just mark it as granted.
		if (YutaRingHelper.hasRing(player)) {
			// With the flag set, a special-grade player who later drops the ring is not handed a
			// fresh one below.
			player.getPersistentData().m_128379_(AUTO_RING_GRANTED_KEY, true);
			return;
		}
		// A Rika owner must never hold the ring — not via restoration, not via special grade.
		if (YutaRingHelper.hasOwnedRika(player))
			return;
		boolean specialGrade = YutaRingHelper.hasSpecialGrade(player);
		// requireNonNull throws here if the capability field was never filled in.
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			// A stashed ring always wins; the special-grade grant is tried only when slot18 yields
			// none.
			ItemStack stored = YutaRingHelper.extractStoredRing(vars.slot18);
			if (stored != null) {
				if (!YutaRingHelper.makeRoomForRing(player))
					return;
				player.m_150109_().m_36054_(stored);
				if (!stored.m_41619_())
					return; // couldn't fit the ring back; keep it stored
				// slot18 is cleared only after the whole stack went in, so a partial fit never
				// loses the ring.
				vars.slot18 = ItemStack.f_41583_;
			} else if (!specialGrade || player.getPersistentData().m_128471_(AUTO_RING_GRANTED_KEY)) {
				return;
			} else if (!YutaRingHelper.makeRoomForRing(player)) {
				return;
			} else {
				YutaRingHelper.giveRing(player);
			}
			player.getPersistentData().m_128379_(AUTO_RING_GRANTED_KEY, true);
			vars.syncPlayerVariables(player);
			// Mark the Rika Ring as held again.
			player.getPersistentData().m_128347_("RikaRing", 1.0);
		});
	}

	/** Stashes a carried Rika Ring into slot18 and pulls it out of the inventory when Yuta's
	 *  CT is lost. Nothing happens if slot18 is already occupied. */
	private static void stashRingOnCtLoss(ServerPlayer player) {
		Inventory inv = player.m_150109_();
		int ringSlot = -1;
		// Only the first ring found is stashed; any later copies stay in the inventory.
		for (int i = 0; i < inv.m_6643_(); i++) {
			if (inv.m_8020_(i).m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
				ringSlot = i;
				break;
			}
		}
		if (ringSlot < 0)
			return;
		final int slot = ringSlot;
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			// An occupied slot18 is never overwritten, so the ring then stays carried.
			if (!vars.slot18.m_41619_())
				return;
			vars.slot18 = inv.m_8020_(slot).m_41777_();
			inv.m_6836_(slot, ItemStack.f_41583_);
			vars.syncPlayerVariables(player);
			// Clearing the flag reopens the special-grade grant once CT returns.
			player.getPersistentData().m_128379_(AUTO_RING_GRANTED_KEY, false);
		});
	}
}

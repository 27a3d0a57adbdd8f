package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SaveProcedure {
	/**
	 * The counterpart of ReadProcedure, run when the Yuta storage closes: the item in slot 0 is
	 * kept in slot0 and, for a player with Yuta's technique, a ring in slot 18 is kept in slot18,
	 * so ReadProcedure can put them back next time.
	 */
	public static void execute(Entity entity) {
		if (!(entity instanceof Player _player) || !(_player.f_36096_ instanceof Supplier _current) || !(_current.get() instanceof Map _slots))
			return;
		ItemStack first = _slots.get(0) instanceof Slot slot ? slot.m_7993_().m_41777_() : ItemStack.f_41583_;
		ItemStack ring = _slots.get(18) instanceof Slot slot18 ? slot18.m_7993_() : ItemStack.f_41583_;
		boolean keepRing = YutaRingHelper.hasYutaCt(entity) && ring.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get();
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.slot0 = first;
			if (keepRing)
				capability.slot18 = ring.m_41777_();
			capability.syncPlayerVariables(entity);
		});
	}
}

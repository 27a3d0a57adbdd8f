/*
 * Reports a slot change in the Yuta storage menu to the server, which stores or clears that slot's
 * stack. Six ints travel in the order slotID, x, y, z, changeType, meta. buffer writes them and
 * the FriendlyByteBuf constructor reads them back in that order. handler queues handleSlotAction
 * on the main server thread with the sending player, and registerMessage registers the codec and
 * handler during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ChangeSlotProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClearSlotProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.YutaStorageMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class YutaStorageSlotMessage {
	/**
	 * The field order differs from handleSlotAction's parameter order (slot, changeType, meta, x,
	 * y, z). handler maps each field to its parameter by name.
	 */
	private final int slotID, x, y, z, changeType, meta;

	public YutaStorageSlotMessage(int slotID, int x, int y, int z, int changeType, int meta) {
		this.slotID = slotID;
		this.x = x;
		this.y = y;
		this.z = z;
		this.changeType = changeType;
		this.meta = meta;
	}

	/**
	 * The read order must match buffer's write order, slotID first and meta last.
	 */
	public YutaStorageSlotMessage(FriendlyByteBuf buffer) {
		this.slotID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
		this.changeType = buffer.readInt();
		this.meta = buffer.readInt();
	}

	public static void buffer(YutaStorageSlotMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.slotID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
		buffer.writeInt(message.changeType);
		buffer.writeInt(message.meta);
	}

	public static void handler(YutaStorageSlotMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// A null sender means there is no player whose menu could be read, so nothing is
			// stored.
			if (entity == null)
				return;
			int slotID = message.slotID;
			int changeType = message.changeType;
			int meta = message.meta;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleSlotAction(entity, slotID, changeType, meta, x, y, z);
		});
		// Handled is set at once, before the queued slot work runs.
		context.setPacketHandled(true);
	}

	/**
	 * changeType 0 means a stack was placed in the slot and 1 that one was taken. The stored slots
	 * are 1 to 17: placing stores the slot's stack, taking clears the stored one.
	 */
	public static void handleSlotAction(Player entity, int slot, int changeType, int meta, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = YutaStorageMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// Both branches need a slot from 1 to 17. Slot 0 or 18 does nothing, and so does a
		// changeType other than 0 or 1, such as 2.
		if (slot >= 1 && slot <= 17 && changeType == 0) {
			// The live stack is read from the player's open menu when that menu supplies a map of
			// slots keyed by id. The int slot is boxed to an Integer key for the lookup. If the
			// open menu is another kind, or has no Slot under that key, the empty stack is stored
			// instead.
			ItemStack stack = entity.f_36096_ instanceof Supplier _current && _current.get() instanceof Map _slots && _slots.get(slot) instanceof Slot _slot ? _slot.m_7993_() : ItemStack.f_41583_;
			ChangeSlotProcedure.execute(world, slot, stack, entity);
		}
		if (slot >= 1 && slot <= 17 && changeType == 1) {
			ClearSlotProcedure.execute(world, slot, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(YutaStorageSlotMessage.class, YutaStorageSlotMessage::buffer, YutaStorageSlotMessage::new, YutaStorageSlotMessage::handler);
	}
}

/*
 * Turns a button press in the cursed energy selector screen into a server action. The client sends
 * the button id and a block position as four ints. handler queues the work on the main thread,
 * drops a null sender, and passes the values to handleButtonAction, which checks that the
 * position's chunk is loaded and then runs the procedure matching the id.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.HPRegenCEProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ImbueNegativeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ImbuePositiveProcedure;
import com.fensafen.jujutsucraftaddon.procedures.InfinityBowCEProcedure;
import com.fensafen.jujutsucraftaddon.procedures.InfuseCEProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RandomEnchantmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.StealingCEProcedure;
import com.fensafen.jujutsucraftaddon.procedures.UnbreakableCEProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.CursedEnergySelectorMenu;

import java.util.HashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CursedEnergySelectorButtonMessage {
	/**
	 * The wire order is buttonID, x, y, z in both buffer and the buffer constructor.
	 */
	private final int buttonID, x, y, z;

	public CursedEnergySelectorButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public CursedEnergySelectorButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(CursedEnergySelectorButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(CursedEnergySelectorButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// getSender is null when the packet did not come from a player connection, and the
			// work then stops before any value is used.
			Player entity = context.getSender();
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		context.setPacketHandled(true);
	}

	/**
	 * 0 and 1 add negative or positive charge to the held item; 2 to 6 add Infuse CE, HP Regen CE,
	 * Stealing CE, Unbreakable and Infinity; 8 opens the Yorozu enchantment menu. Id 7 has no action.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// The level comes from the sender, so the loaded check applies to the sent coordinates in
		// the sender's own dimension.
		Level world = entity.m_9236_();
		HashMap guistate = CursedEnergySelectorMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// The ids are tested one after another without else, but they are distinct, so one press
		// runs at most one procedure. For example, id 5 runs only UnbreakableCEProcedure, and id 7
		// or 9 runs none.
		if (buttonID == 0) {
			ImbueNegativeProcedure.execute(entity);
		}
		if (buttonID == 1) {
			ImbuePositiveProcedure.execute(entity);
		}
		if (buttonID == 2) {
			// From id 2 on, the procedures also receive the level and the sent position; ids 0 and
			// 1 receive only the player.
			InfuseCEProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 3) {
			HPRegenCEProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 4) {
			StealingCEProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 5) {
			UnbreakableCEProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 6) {
			InfinityBowCEProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 8) {
			RandomEnchantmentProcedure.execute(world, x, y, z, entity);
		}
	}

	/**
	 * Registers buffer as encoder and the buffer constructor as decoder, so those two must agree
	 * on all four ints.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(CursedEnergySelectorButtonMessage.class, CursedEnergySelectorButtonMessage::buffer, CursedEnergySelectorButtonMessage::new, CursedEnergySelectorButtonMessage::handler);
	}
}

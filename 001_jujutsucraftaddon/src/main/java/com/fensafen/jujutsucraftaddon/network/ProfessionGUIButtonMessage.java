/*
 * Carries a button press from the profession menu to the server and runs the profession procedure
 * it selects. buffer writes buttonID, x, y and z, and the FriendlyByteBuf constructor reads them
 * back in that order. On the server, handler queues handleButtonAction on the main thread with the
 * sending player, and that method dispatches on buttonID. registerMessage gives the mod's channel
 * this encoder, decoder and handler during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ProfessionBlacksmithProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ProfessionHealerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ProfessionSageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ProfessionWarriorProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.ProfessionGUIMenu;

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
public class ProfessionGUIButtonMessage {
	/**
	 * x, y and z come from the client. They gate the action by chunk and are also passed to every
	 * procedure as its position.
	 */
	private final int buttonID, x, y, z;

	/**
	 * Reads must mirror buffer's write order. Swapping two of them would silently shift the
	 * values, for example reading x as buttonID.
	 */
	public ProfessionGUIButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public ProfessionGUIButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(ProfessionGUIButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(ProfessionGUIButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The queued lambda runs later on the main server thread, so the procedures touch world
		// state on the thread the game uses.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// For a client-to-server packet the sender is the player who pressed the button. With
			// no sender the press is dropped.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// The packet is marked handled at once on the network thread, before the queued work has
		// run.
		context.setPacketHandled(true);
	}

	/**
	 * Ids 0 to 3 choose the profession: Healer, Blacksmith, Warrior, Sage.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = ProfessionGUIMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// The checks are separate ifs, but the ids exclude each other, so at most one procedure
		// runs. An id such as 4 or -1 passes the chunk check and does nothing.
		if (buttonID == 0) {
			ProfessionHealerProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 1) {
			ProfessionBlacksmithProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 2) {
			ProfessionWarriorProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 3) {
			ProfessionSageProcedure.execute(world, x, y, z, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(ProfessionGUIButtonMessage.class, ProfessionGUIButtonMessage::buffer, ProfessionGUIButtonMessage::new, ProfessionGUIButtonMessage::handler);
	}
}

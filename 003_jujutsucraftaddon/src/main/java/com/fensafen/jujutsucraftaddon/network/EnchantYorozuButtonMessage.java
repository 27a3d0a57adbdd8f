/*
 * Carries a button press tied to EnchantYorozuMenu from client to server as a button id and an x,
 * y, z position. buffer writes the four ints and the FriendlyByteBuf constructor reads them back
 * in the same order. handler then runs handleButtonAction on the server thread for the sending
 * player, which picks an enchant procedure by id. registerMessage adds the message to the mod's
 * channel at common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.FireAspectProcedure;
import com.fensafen.jujutsucraftaddon.procedures.LootingProcedure;
import com.fensafen.jujutsucraftaddon.procedures.LureProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SharpnessProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.EnchantYorozuMenu;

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
public class EnchantYorozuButtonMessage {
	private final int buttonID, x, y, z;

	/**
	 * Must read in exactly the order buffer writes: id, x, y, z.
	 */
	public EnchantYorozuButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public EnchantYorozuButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(EnchantYorozuButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(EnchantYorozuButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// Queued so the procedures run on the main server thread, not the network thread. A
		// missing sender drops the press.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// The packet is marked handled at once; the queued action runs afterwards.
		context.setPacketHandled(true);
	}

	/**
	 * Ids 0 to 3 enchant the held item with Sharpness, Looting, Fire Aspect or Lure.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = EnchantYorozuMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// These are separate ifs, but the ids differ, so one press runs at most one procedure, and
		// the position is passed through to it. Any other id does nothing.
		if (buttonID == 0) {
			SharpnessProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 1) {
			LootingProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 2) {
			FireAspectProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 3) {
			LureProcedure.execute(world, x, y, z, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(EnchantYorozuButtonMessage.class, EnchantYorozuButtonMessage::buffer, EnchantYorozuButtonMessage::new, EnchantYorozuButtonMessage::handler);
	}
}

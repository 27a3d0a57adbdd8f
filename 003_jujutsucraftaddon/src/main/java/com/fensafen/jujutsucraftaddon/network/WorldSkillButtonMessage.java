/*
 * Carries one press of the world skill screen from client to server as a button id and a block
 * position, written and read as four ints in the same order. registerMessage adds the message to
 * the mod's channel during common setup. handler queues the work on the main thread and skips
 * packets with no sending player. handleButtonAction then checks that the position's chunk is
 * loaded and dispatches ids 0 to 5 to the six toggle procedures.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.BarrierlessKeyOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionDomainKeyOnPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RCTBurnoutKeyProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RCTMasteryKeyOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RCTOutputKeyOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SimpleDomainToggleProcedure;
import com.fensafen.jujutsucraftaddon.world.inventory.WorldSkillMenu;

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
public class WorldSkillButtonMessage {
	/**
	 * The sent position is used only for the loaded-chunk check; every procedure acts on the
	 * player, and some also get the player's level.
	 */
	private final int buttonID, x, y, z;

	/**
	 * The field order here must match buffer, or the button id and coordinates get mixed up.
	 */
	public WorldSkillButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public WorldSkillButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(WorldSkillButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	/**
	 * The packet is marked handled at once, while the player lookup and the action run later on
	 * the main thread.
	 */
	public static void handler(WorldSkillButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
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
		context.setPacketHandled(true);
	}

	/**
	 * Toggles: 0 RCT burnout, 1 RCT mastery, 2 Simple Domain, 3 Extension, 4 RCT output, 5
	 * Barrierless Domain.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// The level comes from the player, not from the packet, so a client cannot pick which
		// level is used.
		Level world = entity.m_9236_();
		HashMap guistate = WorldSkillMenu.guistate;
		// Nothing happens unless the chunk at the sent position is loaded.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// Each id is tested with its own if, so at most one branch runs, and ids outside 0 to 5
		// fall through with no effect. For example, id 3 at a loaded position runs
		// ExtensionDomainKeyOnPressedProcedure with the world and player.
		if (buttonID == 0) {
			RCTBurnoutKeyProcedure.execute(entity);
		}
		if (buttonID == 1) {
			RCTMasteryKeyOnKeyPressedProcedure.execute(world, entity);
		}
		if (buttonID == 2) {
			SimpleDomainToggleProcedure.execute(entity);
		}
		if (buttonID == 3) {
			ExtensionDomainKeyOnPressedProcedure.execute(world, entity);
		}
		if (buttonID == 4) {
			RCTOutputKeyOnKeyPressedProcedure.execute(entity);
		}
		if (buttonID == 5) {
			BarrierlessKeyOnKeyPressedProcedure.execute(world, entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(WorldSkillButtonMessage.class, WorldSkillButtonMessage::buffer, WorldSkillButtonMessage::new, WorldSkillButtonMessage::handler);
	}
}

/*
 * Carries a button id and a block position from client to server, and on the server runs the
 * action chosen by that id: 0 and 1 spend a reroll counter before calling a roll procedure, 10–12
 * copy the player's current technique value and name into a save slot, 20–22 write a saved value
 * back, and 30–32 and 40–42 call per-slot clan procedures. Two capabilities are shared across the
 * branches: the addon's player variables hold counters, unlocked-slot counts and saved slots, and
 * the base jujutsucraft variables hold the live technique. Every branch that changes the addon
 * capability syncs it back to the client before returning.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRoll2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollSlot1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollSlot3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;

import java.util.HashMap;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class RerollButtonMessage {
	/**
	 * buttonID picks the branch in handleButtonAction; x, y, z are used only for the
	 * loaded-position guard and the call to TestProcedureeProcedure.
	 */
	private final int buttonID, x, y, z;

	/**
	 * Reads the four ints in the same order buffer writes them, so the two methods must change
	 * together.
	 */
	public RerollButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public RerollButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(RerollButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	/**
	 * The action runs later on the main server thread through enqueueWork; a packet with no
	 * sending player is dropped, and the packet is marked handled either way.
	 */
	public static void handler(RerollButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			if (entity == null) return;
			handleButtonAction(entity, message.buttonID, message.x, message.y, message.z);
		});
		context.setPacketHandled(true);
	}

	/**
	 * Does nothing on a client-side level or when the sent position is not loaded, so every branch
	 * below runs on the server against a loaded position.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		if (world.m_5776_()) return;
		if (!world.m_46805_(new BlockPos(x, y, z))) return;

		// === CT ROLL ===
		if (buttonID == 0) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
				// A counter of zero or below refuses the roll; with RerollsCT at 1 the press goes
				// through and leaves 0, so the next press shows the message.
				if (cap.RerollsCT <= 0) {
					entity.m_5661_(Component.m_237113_("§cNo CT Rerolls left!"), true);
					return;
				}
				cap.RerollsCT--;
				// The counter is spent and synced before the roll runs, so the client shows the
				// new count even if the roll procedure does nothing.
				cap.syncPlayerVariables(entity);

				// An empty state map is passed because the procedure's signature takes one;
				// nothing reads it back here.
				java.util.HashMap guistate = new java.util.HashMap<>();
				TestProcedureeProcedure.execute(world, x, y, z, entity, guistate);

				// Cleanup is called after the roll procedure, so it sees the technique the roll
				// just set.
				CtRerollHelper.applyRerollCleanup(entity);
			});
		}
		// === CLAN ROLL ===
		else if (buttonID == 1) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
				if (cap.RerollsClan <= 0) {
					entity.m_5661_(Component.m_237113_("§cNo Clan Rerolls left!"), true);
					return;
				}
				cap.RerollsClan--;
				cap.syncPlayerVariables(entity);
				ClanChangerRollProcedure.execute(entity);
			});
		}
		// === CT SAVE (10-12) ===
		else if (buttonID >= 10 && buttonID <= 12) {
			// Maps 10, 11 and 12 to slot indexes 0, 1 and 2; CTSaveSlots is the number of unlocked
			// slots, so with CTSaveSlots 2 the ids 10 and 11 work and 12 is refused.
			int slot = buttonID - 10;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
				if (cap.CTSaveSlots <= slot) {
					entity.m_5661_(Component.m_237113_("§cSlot not unlocked!"), true);
					return;
				}
				// If the base capability is absent, a fresh default instance is read instead, and
				// its default values are what get saved.
				var jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
				// SecondTechnique selects which technique field is saved, and the load branch uses
				// the same flag to pick which field it writes.
				double ct = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
				String name = (jjc.PlayerSelectCurseTechniqueName != null) ? jjc.PlayerSelectCurseTechniqueName : "Unknown";
				// The regex removes every section sign plus the one character after it, so
				// "§6Name" is stored as "Name".
				String plainName = name.replaceAll("§.", "");
				if (slot == 0) {
					cap.CTSlot1 = ct;
					cap.CTSlot1Name = plainName;
				} else if (slot == 1) {
					cap.CTSlot2 = ct;
					cap.CTSlot2Name = plainName;
				} else {
					cap.CTSlot3 = ct;
					cap.CTSlot3Name = plainName;
				}
				cap.syncPlayerVariables(entity);
				entity.m_5661_(Component.m_237113_("§aCT saved to Slot " + (slot + 1)), true);
			});
		}
		// === CT LOAD (20-22) ===
		else if (buttonID >= 20 && buttonID <= 22) {
			int slot = buttonID - 20;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
				if (cap.CTSaveSlots <= slot) {
					entity.m_5661_(Component.m_237113_("§cSlot not unlocked!"), true);
					return;
				}

				// A stored value of 0 counts as an empty slot, so a technique whose value is 0
				// cannot be loaded from a slot.
				double ct = (slot == 0) ? cap.CTSlot1 : (slot == 1) ? cap.CTSlot2 : cap.CTSlot3;
				if (ct == 0) {
					entity.m_5661_(Component.m_237113_("§cSlot is empty!"), true);
					return;
				}

				// The write only happens when the base capability is present; the success message
				// below is sent in both cases.
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability2 -> {
					var jjc = (JujutsucraftModVariables.PlayerVariables) capability2;
					if (jjc.SecondTechnique) jjc.PlayerCurseTechnique2 = ct;
					else jjc.PlayerCurseTechnique = ct;
					jjc.syncPlayerVariables(entity);
				});
				entity.m_5661_(Component.m_237113_("§aCT loaded from Slot " + (slot + 1)), true);
			});

		}
		// === CLAN ROLL INDIVIDUAL (30-32) ===
		else if (buttonID >= 30 && buttonID <= 32) {
			// Clan slot ids 30–32 map to indexes 0–2 and are checked against ClanSaveSlots, not
			// CTSaveSlots.
			int slot = buttonID - 30;
			if (!checkClanSlotUnlocked(entity, slot)) return;
			if (slot == 0) ClanChangerRollSlot1Procedure.execute(entity);
			else if (slot == 1) ClanChangerRoll2Procedure.execute(entity);
			else ClanChangerRollSlot3Procedure.execute(entity);
		}
		// === CLAN EQUIP (40-42) ===
		else if (buttonID >= 40 && buttonID <= 42) {
			int slot = buttonID - 40;
			if (!checkClanSlotUnlocked(entity, slot)) return;
			if (slot == 0) ClanChangerEquip1Procedure.execute(entity);
			else if (slot == 1) ClanChangerEquip2Procedure.execute(entity);
			else ClanChangerEquip3Procedure.execute(entity);
		}
	}

	/**
	 * Returns true when slotIndex is below ClanSaveSlots; otherwise it tells the player and
	 * returns false. If the capability is absent, a fresh default instance is checked.
	 */
	private static boolean checkClanSlotUnlocked(Player entity, int slotIndex) {
		JujutsucraftaddonModVariables.PlayerVariables cap = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (cap.ClanSaveSlots <= slotIndex) {
			entity.m_5661_(Component.m_237113_("§cClan Slot not unlocked!"), true);
			return false;
		}
		return true;
	}

	/**
	 * Registers the encoder, the buffer-reading constructor and the handler on the mod event bus
	 * during common setup.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(RerollButtonMessage.class, RerollButtonMessage::buffer, RerollButtonMessage::new, RerollButtonMessage::handler);
	}
}

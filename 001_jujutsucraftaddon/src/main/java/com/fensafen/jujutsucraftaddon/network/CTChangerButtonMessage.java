/*
 * Carries a button press from the CT changer screen as a button ID plus a block position, and acts
 * on it for the sending player. The handler queues the work and passes the sender to
 * handleButtonAction. That method picks a branch from the mode string in the player's persistent
 * data and the button ID. Depending on the branch, it spends a CT reroll or one Mythic CT Changer
 * item and then rolls, opens module selection, or saves or loads the player's CT in one of three
 * slots kept in the addon's player variables. Encoding and decoding both use the order buttonID,
 * x, y, z.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.SelectModuleYujiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.util.CtStarterItems;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;

import java.util.HashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CTChangerButtonMessage {
	/**
	 * All four values go over the wire as plain ints, so the decoding constructor and buffer must
	 * keep the same order.
	 */
	private final int buttonID, x, y, z;

	/**
	 * Reads the ints in the order buffer writes them; swapping two reads would mix the button ID
	 * up with a coordinate.
	 */
	public CTChangerButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public CTChangerButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(CTChangerButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	/**
	 * Work runs later through enqueueWork, but the packet is marked handled at once; a message
	 * with no sending player is dropped inside the queued task.
	 */
	public static void handler(CTChangerButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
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
	 * Each branch needs both a matching mode and a matching button, except save (10–12) and load
	 * (20–22), which run in any mode. Button 0 in a mode other than "random" or "mythic" does
	 * nothing, as does button 2 outside "mythic" and any other ID.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		HashMap guistate = CTChangerMenu.guistate;
		// The mode literal is on the left of each equals call, so a null mode matches no mode
		// branch and does not throw.
		String mode = entity.getPersistentData().m_128461_("JJKU_CTChangerMode");

		// The position check comes before any branch, so no cost is taken and no roll happens when
		// world.m_46805_ is false for the sent position.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;

		// Random mode, button 0: spend a reroll and roll a CT
		if ("random".equals(mode) && buttonID == 0) {
			// When m_5776_ is true the roll runs and returns at once, so rerolls are only counted
			// and spent on the other path.
			if (world.m_5776_()) {
				TestProcedureeProcedure.execute(world, x, y, z, entity, guistate);
				return;
			}
			// This is a read-only copy used for the count check; the spend below goes through
			// ifPresent on the real capability.
			JujutsucraftaddonModVariables.PlayerVariables cap =
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			// A count of zero or below refuses the roll, and nothing is spent.
			if (cap.RerollsCT <= 0) {
				entity.m_5661_(Component.m_237113_("\u00A7cNo CT Rerolls left!"), true);
				return;
			}
			// Checked after the count but before the spend, so a blocked attempt costs no reroll.
			if (CtRerollHelper.blockedByYutaCopy(entity))
				return;
			// Spend first, then roll
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(vars -> {
						// The reroll is spent and synced before the roll, so a player with 3
						// rerolls has 2 left when TestProcedureeProcedure runs.
						vars.RerollsCT -= 1;
						vars.syncPlayerVariables(entity);
					});
			TestProcedureeProcedure.execute(world, x, y, z, entity, guistate);
		}
		// Mythic mode, button 0: consume a Mythic CT Changer and roll
		else if ("mythic".equals(mode) && buttonID == 0) {
			if (world.m_5776_()) {
				TestProcedureeProcedure.executeLegendary(world, x, y, z, entity, guistate);
				return;
			}
			// Checked before the inventory scan, so a blocked attempt never uses up an item.
			if (CtRerollHelper.blockedByYutaCopy(entity))
				return;
			// Find and consume 1 Mythic CT Changer
			int foundSlot = -1;
			// Scans slots from index 0 up and stops at the first non-empty stack of the item, so
			// only that stack loses one (for example 3 becomes 2).
			for (int i = 0; i < entity.m_150109_().m_6643_(); i++) {
				ItemStack st = entity.m_150109_().m_8020_(i);
				if (!st.m_41619_() && st.m_41720_() == JujutsucraftaddonModItems.MYTHIC_CT_CHANGER.get()) {
					foundSlot = i;
					break;
				}
			}
			if (foundSlot < 0) {
				entity.m_5661_(Component.m_237113_("\u00A7cNo Mythic CT Changer in inventory!"), true);
				return;
			}
			entity.m_150109_().m_8020_(foundSlot).m_41774_(1);
			TestProcedureeProcedure.executeLegendary(world, x, y, z, entity, guistate);
		}
		// Mythic mode, button 2: select module
		else if ("mythic".equals(mode) && buttonID == 2) {
			// Runs with no cost and no m_5776_ check, on whichever side receives the call.
			SelectModuleYujiProcedure.execute(world, x, y, z, entity, guistate);
		}
		// Save buttons: 10=Save1, 11=Save2, 12=Save3
		else if (buttonID >= 10 && buttonID <= 12) {
			if (world.m_5776_()) return;
			// Maps button 10, 11 or 12 to slot 0, 1 or 2; the chat message adds 1 again, so button
			// 11 reports "Slot 2".
			final int slot = buttonID - 10; // 0, 1, or 2
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						// CTSaveSlots counts the unlocked slots. Slot i needs CTSaveSlots greater
						// than i, so a value of 2 unlocks slots 0 and 1 only.
						if (cap.CTSaveSlots <= slot) {
							entity.m_5661_(Component.m_237113_("\u00A7cSlot not unlocked!"), true);
							return;
						}
						net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables jjc =
								entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
										.orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
						// The stored ID comes from ownCt, while the label comes from the
						// jujutsucraft capability's selected name, or "Unknown" when that name is
						// null.
						double ct = CtRerollHelper.ownCt(entity); // the player's own CT
						String name = jjc.PlayerSelectCurseTechniqueName != null ? jjc.PlayerSelectCurseTechniqueName : "Unknown";
						// Strip color codes from name
						String plainName = name.replaceAll("§.", "");
						if (slot == 0) { cap.CTSlot1 = ct; cap.CTSlot1Name = plainName; }
						else if (slot == 1) { cap.CTSlot2 = ct; cap.CTSlot2Name = plainName; }
						else { cap.CTSlot3 = ct; cap.CTSlot3Name = plainName; }
						// Syncs after the slot field and its name are both set, so they are sent
						// together.
						cap.syncPlayerVariables(entity);
						entity.m_5661_(Component.m_237113_("\u00A7aCT saved to Slot " + (slot+1)), true);
					});
		}
		// Load buttons: 20=Load1, 21=Load2, 22=Load3
		else if (buttonID >= 20 && buttonID <= 22) {
			if (world.m_5776_()) return;
			final int slot = buttonID - 20;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						if (cap.CTSaveSlots <= slot) {
							entity.m_5661_(Component.m_237113_("\u00A7cSlot not unlocked!"), true);
							return;
						}
						// Picks the saved CT ID for the slot index; index 2 falls to CTSlot3.
						double ct = slot == 0 ? cap.CTSlot1 : slot == 1 ? cap.CTSlot2 : cap.CTSlot3;
						// A stored 0 counts as an empty slot, so the load stops there and the
						// player's CT is left as it was.
						if (ct == 0) {
							entity.m_5661_(Component.m_237113_("\u00A7cSlot is empty!"), true);
							return;
						}
						if (CtRerollHelper.blockedByYutaCopy(entity)) return;
						// Taken before any change so it can be compared with the CT afterwards and
						// handed to applyCtSwitchCe.
						double oldCt = CtRerollHelper.currentCt(entity);
						// The double is cast to int before it is compared with CT_ID, so any
						// fractional part is dropped.
						if ((int)ct == ModuleYujiAbilitySystem.CT_ID) {
							// Module 999 goes through tryActivateTechnique instead of setting PlayerCurseTechnique directly.
							if (!ModuleYujiAbilitySystem.tryActivateTechnique(entity)) return;
						} else {
							entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.ifPresent(jjc -> {
										jjc.PlayerCurseTechnique = ct;
										jjc.syncPlayerVariables(entity);
									});
						}
						// Only when the CT actually changed: grant the new CT's starter items and carry over the cursed energy.
						if (CtRerollHelper.currentCt(entity) != oldCt) {
							CtStarterItems.grant(entity, ct, false);
							CtRerollHelper.applyCtSwitchCe(entity, oldCt);
						}
						entity.m_5661_(Component.m_237113_("\u00A7aCT loaded from Slot " + (slot+1)), true);
					});
		}
	}

	/**
	 * Registers the codec and handler during common setup, so the message is known on both sides
	 * before any screen sends it.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(CTChangerButtonMessage.class, CTChangerButtonMessage::buffer,
				CTChangerButtonMessage::new, CTChangerButtonMessage::handler);
	}
}

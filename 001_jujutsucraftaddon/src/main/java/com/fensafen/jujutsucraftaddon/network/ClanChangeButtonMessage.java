/*
 * Handles button presses from the clan changer screen for the sending player. The handler queues
 * handleButtonAction, which runs at most one branch for the given ID. Button 0 rolls a clan after
 * taking a cost: one Mythic Clan Changer item when the persistent flag is set, otherwise one clan
 * reroll. Button 1 shows clan information. Buttons 2 to 7 roll into or equip from clan slots 1 to
 * 3, each gated by checkClanSlotUnlocked. The x, y and z values are carried, but the position
 * check uses the player's own position.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRoll2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollSlot1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollSlot3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanInformationProcedure;

import java.util.function.Supplier;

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
public class ClanChangeButtonMessage {
	/**
	 * Written and read as four ints in this order by buffer and the decoding constructor.
	 */
	private final int buttonID, x, y, z;

	public ClanChangeButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public ClanChangeButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(ClanChangeButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	/**
	 * The packet is marked handled right away; a missing sender ends the queued task before any
	 * button logic.
	 */
	public static void handler(ClanChangeButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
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
	 * The buttonID checks are separate if statements, but one ID can match only one of them; IDs
	 * outside 0 to 7 do nothing.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		if (entity == null)
			return;

		Level world = entity.m_9236_();
		// Uses the entity's current position, not the sent x, y, z, for the world.m_46805_ check.
		if (!world.m_46805_(entity.m_20183_()))
			return;

		// 1. Roll Clan (Button 0)
		if (buttonID == 0) {
			// Cost is taken only when m_5776_ is false; the roll call below runs on both paths.
			if (!world.m_5776_()) {
				// The persistent flag alone decides whether an item or a reroll is spent.
				boolean mythic = entity.getPersistentData().m_128471_("JJKU_MythicClanChanger");
				if (mythic) {
					// Mythic path: consume one Mythic Clan Changer
					int foundSlot = -1;
					// The first slot holding the item gives up one; a stack of 2 drops to 1.
					for (int i = 0; i < entity.m_150109_().m_6643_(); i++) {
						ItemStack st = entity.m_150109_().m_8020_(i);
						if (!st.m_41619_() && st.m_41720_() == JujutsucraftaddonModItems.MYTHIC_CLAN_CHANGER.get()) {
							foundSlot = i;
							break;
						}
					}
					if (foundSlot < 0) {
						entity.m_5661_(Component.m_237113_("§cNo Mythic Clan Changer in inventory!"), true);
						return;
					}
					entity.m_150109_().m_8020_(foundSlot).m_41774_(1);
					// No reroll cap / no RerollsClan decrement for Mythic
				} else {
					// Normal path: spend via reroll cap
					JujutsucraftaddonModVariables.PlayerVariables cap = entity
							.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
					// Zero or fewer rerolls stops here before the roll; the copy from orElse is
					// read only, and the decrement goes through ifPresent.
					if (cap.RerollsClan <= 0) {
						entity.m_5661_(Component.m_237113_("§cNo Clan Rerolls left!"), true);
						return;
					}
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.ifPresent(vars -> {
								vars.RerollsClan -= 1;
								vars.syncPlayerVariables(entity);
							});
				}
			}
			// Reached only after any cost has been paid, since every refusal above returns first.
			ClanChangerRollProcedure.execute(entity);
		}

		// 2. Informationen (Button 1)
		if (buttonID == 1) {
			ClanInformationProcedure.execute(entity);
		}

		// 3. Slot 1 (Buttons 2 & 3)
		if (buttonID == 2) {
			// Roll and equip for a slot share one unlock index: buttons 2 and 3 check index 0, 4
			// and 5 check 1, 6 and 7 check 2.
			if (!checkClanSlotUnlocked(entity, 0))
				return;
			ClanChangerRollSlot1Procedure.execute(entity);
		}
		if (buttonID == 3) {
			if (!checkClanSlotUnlocked(entity, 0))
				return;
			ClanChangerEquip1Procedure.execute(entity);
		}

		// 4. Slot 2 (Buttons 4 & 5)
		if (buttonID == 4) {
			if (!checkClanSlotUnlocked(entity, 1))
				return;
			ClanChangerRoll2Procedure.execute(entity);
		}
		if (buttonID == 5) {
			if (!checkClanSlotUnlocked(entity, 1))
				return;
			ClanChangerEquip2Procedure.execute(entity);
		}

		// 5. Slot 3 (Buttons 6 & 7)
		if (buttonID == 6) {
			if (!checkClanSlotUnlocked(entity, 2))
				return;
			ClanChangerRollSlot3Procedure.execute(entity);
		}
		if (buttonID == 7) {
			if (!checkClanSlotUnlocked(entity, 2))
				return;
			ClanChangerEquip3Procedure.execute(entity);
		}
	}

	/**
	 * Prüft, ob ein Clan-Slot freigeschaltet ist; meldet es sonst dem Spieler.
	 */
	private static boolean checkClanSlotUnlocked(Player entity, int slotIndex) {
		// Returns false when ClanSaveSlots is not above slotIndex; with ClanSaveSlots 1, only
		// buttons 2 and 3 get through. The notice is sent only when m_5776_ is false, but the
		// refusal holds either way.
		JujutsucraftaddonModVariables.PlayerVariables cap = entity
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		if (cap.ClanSaveSlots <= slotIndex) {
			if (!entity.m_9236_().m_5776_()) {
				entity.m_5661_(Component.m_237113_("§cClan Slot not unlocked!"), true);
			}
			return false;
		}
		return true;
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// Registered in common setup, like the other button message, so both sides share the
		// codec.
		JujutsucraftaddonMod.addNetworkMessage(ClanChangeButtonMessage.class, ClanChangeButtonMessage::buffer,
				ClanChangeButtonMessage::new, ClanChangeButtonMessage::handler);
	}
}

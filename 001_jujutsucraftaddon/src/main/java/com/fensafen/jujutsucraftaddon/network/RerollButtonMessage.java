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
import com.fensafen.jujutsucraftaddon.util.CtStarterItems;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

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

/**
 * Packet sent by the reroll / save-slot buttons.
 *
 * ── Button 0  Re-roll CT ───────────────────────────────────────────────────
 *   Uses 1 player CT reroll and rolls a new CT from the chance pool.
 * ── Button 1  Re-roll Clan ─────────────────────────────────────────────────
 *
 * ── Buttons 10-12  Save current CT to slot 0 / 1 / 2 ──────────────────────
 * ── Buttons 20-22  Load CT from slot 0 / 1 / 2 ────────────────────────────
 * ── Button 30-32  Re-roll clan in slot 0 / 1 / 2 ─────────────────────────
 * ── Button 40-42  Equip clan in slot 0 / 1 / 2 ───────────────────────────
 *
 * ── Buttons 2-3  mapped to buttons 0 / 1 ──────────────────────────────────
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class RerollButtonMessage {
	/**
	 * All four ints travel in this order. The constructor and buffer() must read and write them
	 * identically.
	 */
	private final int buttonID, x, y, z;

	public RerollButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x        = buffer.readInt();
		this.y        = buffer.readInt();
		this.z        = buffer.readInt();
	}

	public RerollButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x        = x;
		this.y        = y;
		this.z        = z;
	}

	public static void buffer(RerollButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(RerollButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The work runs later via enqueueWork, while setPacketHandled below is set immediately. An
		// early return inside the lambda still counts as handled.
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			if (entity == null) return;
			int btn = message.buttonID;

			// Whitelist only real button IDs. The client otherwise has no
			// server-side type constraint, so a modified client could send
			// arbitrary IDs (e.g. buttons 5-9) to reach handlers.
			boolean valid = btn == 0 || btn == 1 || btn == 2 || btn == 3
				|| (btn >= 10 && btn <= 12) || (btn >= 20 && btn <= 22)
				|| (btn >= 30 && btn <= 32) || (btn >= 40 && btn <= 42);
			if (!valid) return;

			// Server-side rate limit on the slot buttons (10-42): at most one
			// press per game tick.
			if (btn >= 10) {
				// Only slot buttons (10-42) reach this. 0-3 are not throttled here.
				long tick = entity.m_9236_().m_46467_();
				long last = entity.getPersistentData().m_128454_("jjku_reroll_btn_cd");
				// Stored tick 100 blocks a second press at 100; a press at 101 passes. The value
				// is written only when the press is accepted.
				if (tick - last < 1L) return;
				entity.getPersistentData().m_128356_("jjku_reroll_btn_cd", tick);
			}

			// Reroll buttons (0/1) must pass the confirmation gate. Mirror
			// buttons (2/3) are mapped straight onto 0/1.
			if (btn == 2 || btn == 3) {
				// After this, 2 and 3 reach handleButtonAction as 0 and 1.
				btn -= 2;
			} else if (btn == 0 || btn == 1) {
				// When the gate refuses, the handler is never called, so no reroll is spent.
				if (!NewTabButtonMessage.rollAllowedWithoutConfirm(entity, btn == 0 ? 50 : 51)) return;
			}
			handleButtonAction(entity, btn, message.x, message.y, message.z);
		});
		context.setPacketHandled(true);
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		if (world.m_5776_()) return;
		// The packet's x, y, z only gate the press here and feed TestProcedureeProcedure.execute.
		// A position failing this drops every button, slot ones included.
		if (!world.m_46805_(new BlockPos(x, y, z))) return;

		// ── Button 0: Re-roll CT ─────────────────────────────────────────
	if (buttonID == 0) {
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(cap -> {
				if (cap.RerollsCT <= 0) {
					entity.m_5661_(Component.m_237113_("§cNo CT Rerolls left!"), true);
					return;
				}
				// Yuta-copied sessions should not be able to farm
				// CT rerolls to escape a script lock.
				if (CtRerollHelper.blockedByYutaCopy(entity)) {
					return;
				}

				// ── Pre-check: can we roll at all? ───────────────────
				// If every CT in the pool has 0% probability we refuse
				// rather than spending a reroll.
				// Calling calculateCTRanges() first so selectRandomCT()
				// never sees stale data.
				TestProcedureeProcedure.calculateCTRanges();
				// The result is only tested for null. The actual roll happens inside execute
				// below.
				if (TestProcedureeProcedure.selectRandomCT() == null) {
					entity.m_5661_(Component.m_237113_("No CT can be rolled. All CT chances are 0."), true);
					return;
				}

				// Decremented only after both refusals above, so a refused press costs nothing.
				cap.RerollsCT--;
				cap.syncPlayerVariables(entity);

			HashMap guistate = new HashMap<>();
				TestProcedureeProcedure.execute(world, x, y, z, entity, guistate);

			// ── Post-roll cleanup ──────────────────────────────────
			CtRerollHelper.applyRerollCleanup(entity);
			});

		// ── Button 1: Re-roll Clan ───────────────────────────────────────
		// Pay the clan reroll cost here and only call the roll proc on success.
	} else if (buttonID == 1) {
			// Cleared before the payment check, so even a press with no rerolls left resets this
			// flag.
			entity.getPersistentData().m_128379_("JJKU_MythicClanChanger", false);
			// A lambda cannot assign a local, so a one-element array carries the result out. The
			// roll stays false if the capability is absent.
			boolean[] paid = {false};
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					if (cap.RerollsClan <= 0) {
						entity.m_5661_(Component.m_237113_("§cNo Clan Rerolls left!"), true);
						return;
					}
					cap.RerollsClan--;
					cap.syncPlayerVariables(entity);
					paid[0] = true;
				});
			if (paid[0]) {
				ClanChangerRollProcedure.execute(entity);
			}

		// ── Buttons 10-12: Save current CT to slot ───────────────────────
	} else if (buttonID >= 10 && buttonID <= 12) {
			int slot = buttonID - 10;
			// Check if slot is unlocked
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					// CTSaveSlots counts unlocked slots, and slot is zero-based. With CTSaveSlots
					// = 2, buttons 10 and 11 work and 12 is refused.
					if (cap.CTSaveSlots <= slot) {
						entity.m_5661_(Component.m_237113_("§cSlot not unlocked!"), true);
						return;
					}
					// With no capability, a fresh default instance is read. Only its name field is
					// used here.
					JujutsucraftModVariables.PlayerVariables jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
					// Store the player's own CT together with its display name.
					double ct = CtRerollHelper.ownCt(entity);
					String name = jjc.PlayerSelectCurseTechniqueName != null ? jjc.PlayerSelectCurseTechniqueName : "Unknown";
					// Strips two-character formatting codes, e.g. "§cFoo" becomes "Foo".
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

		// ── Buttons 20-22: Load CT from slot ─────────────────────────────
	} else if (buttonID >= 20 && buttonID <= 22) {
			int slot = buttonID - 20;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					if (cap.CTSaveSlots <= slot) {
						entity.m_5661_(Component.m_237113_("§cSlot not unlocked!"), true);
						return;
					}
					double ct;
					if (slot == 0) {
						ct = cap.CTSlot1;
					} else if (slot == 1) {
						ct = cap.CTSlot2;
					} else {
						ct = cap.CTSlot3;
					}
					// 0.0 doubles as the empty marker, so a saved CT of 0 is always reported as
					// empty.
					if (ct == 0.0) {
						entity.m_5661_(Component.m_237113_("§cSlot is empty!"), true);
						return;
					}
					// Yuta-copy sessions are CT-locked — stop the player cycling
					// CTs through save slots to dodge the lock.
					if (CtRerollHelper.blockedByYutaCopy(entity)) return;

					// Snapshot the prior live CT so a change can be detected below.
					double oldCt = CtRerollHelper.currentCt(entity);

					// If this slot holds Yuji Itadori (999), go through the Yuji
					// Itadori ability system instead of a plain capability write.
					if ((int) ct == ModuleYujiAbilitySystem.CT_ID) {
						// A failed activation returns before the kit, CE gain and success message.
						if (!ModuleYujiAbilitySystem.tryActivateTechnique(entity)) return;
					} else {
						entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.ifPresent(jjc -> {
								jjc.PlayerCurseTechnique = ct;
								jjc.syncPlayerVariables(entity);
							});
					}
					// Re-grant the technique-specific starter kit if the live CT
					// actually changed, and apply the per-CT switch CE gain.
					if (CtRerollHelper.currentCt(entity) != oldCt) {
						// The kit is chosen by the slot's CT. CE gain receives the CT before the
						// switch.
						CtStarterItems.grant(entity, ct, false);
						CtRerollHelper.applyCtSwitchCe(entity, oldCt);
					}
					entity.m_5661_(Component.m_237113_("§aCT loaded from Slot " + (slot + 1)), true);
				});

		// ── Buttons 30-32: Re-roll clan in slot ──────────────────────────
	} else if (buttonID >= 30 && buttonID <= 32) {
			// Check if clan slot is unlocked
			int slot = buttonID - 30;
			// Returns after the helper has already messaged the player.
			if (!checkClanSlotUnlocked(entity, slot)) return;
			if (slot == 0) {
				ClanChangerRollSlot1Procedure.execute(entity);
			} else if (slot == 1) {
				ClanChangerRoll2Procedure.execute(entity);
			} else {
				ClanChangerRollSlot3Procedure.execute(entity);
			}

		// ── Buttons 40-42: Equip clan from slot ──────────────────────────
	} else if (buttonID >= 40 && buttonID <= 42) {
			int slot = buttonID - 40;
			if (!checkClanSlotUnlocked(entity, slot)) return;
			if (slot == 0) {
				ClanChangerEquip1Procedure.execute(entity);
			} else if (slot == 1) {
				ClanChangerEquip2Procedure.execute(entity);
			} else {
				ClanChangerEquip3Procedure.execute(entity);
			}
		}
	}

	private static boolean checkClanSlotUnlocked(Player entity, int slotIndex) {
		// With no capability, a fresh default instance decides, using its default ClanSaveSlots.
		JujutsucraftaddonModVariables.PlayerVariables cap = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (cap.ClanSaveSlots <= slotIndex) {
			entity.m_5661_(Component.m_237113_("§cClan Slot not unlocked!"), true);
			return false;
		}
		return true;
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(RerollButtonMessage.class, RerollButtonMessage::buffer,
			RerollButtonMessage::new, RerollButtonMessage::handler);
	}
}

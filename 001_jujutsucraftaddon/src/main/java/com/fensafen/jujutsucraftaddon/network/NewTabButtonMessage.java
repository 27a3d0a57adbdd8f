/*
 * Carries a GUI button press from client to server as a button id plus a block position, then runs
 * the matching server-side action. The byte-buffer constructor and buffer() must read and write
 * the four ints in the same order. handler() moves the work onto the main thread. There it maps
 * the confirmed roll ids, asks for confirmation before a Legendary reroll, and enforces the
 * skill-tree game rule, then passes control to handleButtonAction(). handleButtonAction() runs
 * toggles, trait/clan/CT rerolls that spend counters in the addon player capability, and CT and
 * clan save slots. getCTName() and ctKeyToId() translate between roll keys, numeric technique ids
 * and display names.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.BarToggle;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerEquip3Procedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRightclickedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ClanChangerRollProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CursedWeaponOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DashTogglProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DisableOrEnableAnimationsProcedure;
import com.fensafen.jujutsucraftaddon.procedures.FogToggle;
import com.fensafen.jujutsucraftaddon.procedures.FramesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OstProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OverlayActiveOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ProgressionMenuOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TestProcedureeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.UnlockExtensionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.WaterWalkingOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.util.CtStarterItems;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.TraitRerollHelper;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class NewTabButtonMessage {

	/**
	 * x, y and z are the position the screen was opened at; it is checked against the world and
	 * handed to the position-taking procedures.
	 */
	private final int buttonID, x, y, z;

	/**
	 * Decoder used on the receiving side; the read order must match the write order in buffer().
	 */
	public NewTabButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public NewTabButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(NewTabButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(NewTabButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			// A null sender means no player is attached to the packet, so nothing runs.
			if (entity == null)
				return;
			int buttonID = message.buttonID;
			// 150/151 are the confirmed variants of the CT/clan roll buttons
			if (buttonID == 150 || buttonID == 151) {
				buttonID -= 100;
			} else if (!rollAllowedWithoutConfirm(entity, buttonID)) {
				return;
			}
			if (buttonID == 0) {
				Level level = entity.m_9236_();
				// Only button 0 (unlock extension) is gated, and only when the level is a
				// ServerLevel whose JJKU_SKILL_TREE_ENABLED rule is false.
				if (level instanceof ServerLevel serverLevel && !serverLevel.m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED)) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cThe skill tree is locked. (jjkuSkillTreeEnabled = false)"), true);
					return;
				}
			}
			int x = message.x;
			int y = message.y;
			int z = message.z;
			handleButtonAction(entity, buttonID, x, y, z);
		});
		// The packet is marked handled at once; the queued lambda runs later on the main thread.
		context.setPacketHandled(true);
	}

	/**
	 * Returns false and tells the player to confirm when they try a plain roll of a Legendary CT
	 * (50) or Legendary clan (51); the confirmed ids 150/151 never reach this call.
	 */
	public static boolean rollAllowedWithoutConfirm(Player entity, int rollButton) {
		if (rollButton == 50 && TestProcedureeProcedure.isLegendaryCt(CtRerollHelper.ownCt(entity))) {
			entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("This CT is Legendary. Click Roll again and choose Yes to reroll it."), true);
			return false;
		}
		// If the addon capability is absent, the clan falls back to "" before the Legendary check.
		if (rollButton == 51 && ClanChangerRollProcedure.isLegendaryClan((String) entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(capability -> capability.Clans).orElse(""))) {
			entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("This clan is Legendary. Click Roll again and choose Yes to reroll it."), true);
			return false;
		}
		return true;
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.m_9236_();
		// Security check
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;
		// The branches are independent ifs with no else, so ids with no branch, such as 2 or 10,
		// do nothing.
		if (buttonID == 0) {
			UnlockExtensionProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 1) {
			OverlayActiveOnKeyPressedProcedure.execute(entity);
		}
		if (buttonID == 3) {
			CursedWeaponOnKeyPressedProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 4) {
			WaterWalkingOnKeyPressedProcedure.execute(world, entity);
		}
		if (buttonID == 5) {
			ProgressionMenuOnKeyPressedProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 6) {
			OstProcedure.execute(entity);
		}
		if (buttonID == 7) {
			FramesProcedure.execute(entity);
		}
		if (buttonID == 8) {
			DashTogglProcedure.execute(entity);
		}
		if (buttonID == 9) {
			DisableOrEnableAnimationsProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 11) {
			FogToggle.execute(world, entity);
		}
		if (buttonID == 12) {
			BarToggle.execute(world, entity);
		}
		if (buttonID == 13) {
			ClanChangerRightclickedProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 14) {
			ClanChangerEquip1Procedure.execute(entity);
		}
		if (buttonID == 15) {
			ClanChangerEquip2Procedure.execute(entity);
		}
		if (buttonID == 16) {
			ClanChangerEquip3Procedure.execute(entity);
		}
		if (buttonID == 52) {
			// Reroll and slot branches return early when world.m_5776_() is true, so counters are
			// only changed on that side.
			if (world.m_5776_())
				return;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				// The counter is decremented and synced before the new trait is picked and
				// applied.
				if (cap.RerollsTrait <= 0) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cNo Trait Rerolls left!"), true);
					return;
				}
				cap.RerollsTrait--;
				cap.syncPlayerVariables(entity);
				String newTrait = TraitRerollHelper.pickRandomTrait();
				TraitRerollHelper.applyTraitReroll(entity, newTrait);
			});
		}
		if (buttonID == 51) {
			if (world.m_5776_())
				return;
			// The JJKU_MythicClanChanger flag is cleared before the reroll count is checked, so it
			// is reset even when no clan rerolls are left.
			entity.getPersistentData().m_128379_("JJKU_MythicClanChanger", false);
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				if (cap.RerollsClan <= 0) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cNo Clan Rerolls left!"), true);
					return;
				}
				cap.RerollsClan--;
				cap.syncPlayerVariables(entity);
				ClanChangerRollProcedure.execute(entity);
			});
		}
		if (buttonID == 50) {
			if (world.m_5776_())
				return;

			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {

				// Check if player has rerolls
				if (cap.RerollsCT <= 0) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cNo CT Rerolls left!"), true);
					return;
				}
				// Returning here leaves RerollsCT unchanged, because the counter is only
				// decremented further down.
				if (CtRerollHelper.blockedByYutaCopy(entity)) {
					return;
				}

				// Check if any CT can be rolled (chance > 0)
				TestProcedureeProcedure.calculateCTRanges();
				String testCT = TestProcedureeProcedure.selectRandomCT();
				if (testCT == null) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("No CT can be rolled. All CT chances are 0."), true);
					return;
				}

				// Consume reroll
				cap.RerollsCT--;
				cap.syncPlayerVariables(entity);

				// Roll actual CT fresh
				TestProcedureeProcedure.calculateCTRanges();
				String selectedCT = TestProcedureeProcedure.selectRandomCT();
				if (selectedCT == null)
					return;

				double ctId = ctKeyToId(selectedCT);
				// ctKeyToId gives 0 for an unlisted key; the branch then returns with the reroll
				// already spent and the technique unchanged.
				if (ctId == 0)
					return;

				String ctName = getCTName(ctId);
				// The ModuleYujiAbilitySystem technique is switched on through its own
				// activateTechnique, and only the display name is written to the base capability.
				// Other ids are written to PlayerCurseTechnique together with the name.
				if ((int) ctId == ModuleYujiAbilitySystem.CT_ID) {
					ModuleYujiAbilitySystem.activateTechnique(entity);
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
						jjc.PlayerSelectCurseTechniqueName = ctName;
						jjc.syncPlayerVariables(entity);
					});
				} else {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
						jjc.PlayerCurseTechnique = ctId;
						jjc.PlayerSelectCurseTechniqueName = ctName;
						jjc.syncPlayerVariables(entity);
					});
				}
				// Runs after either branch, once the new technique is in place.
				CtRerollHelper.applyRerollCleanup(entity);
			});
		}
		if (buttonID >= 30 && buttonID <= 32) {
			if (world.m_5776_())
				return;
			// Buttons 30–32 map to slot indexes 0–2.
			int slot = buttonID - 30;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {

				// CTSaveSlots is the number of unlocked slots. With CTSaveSlots = 2, buttons 30
				// and 31 save, and button 32 (slot 2) gets "Slot not unlocked".
				if (cap.CTSaveSlots <= slot) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cSlot not unlocked!"), true);
					return;
				}

				JujutsucraftModVariables.PlayerVariables jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
				// Saves the player's own CT as given by CtRerollHelper.ownCt, together with its
				// getCTName label.
				double ct = CtRerollHelper.ownCt(entity);
				String plainName = getCTName(ct);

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
				entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§aCT saved to Slot " + (slot + 1)), true);
			});
		}

		if (buttonID >= 40 && buttonID <= 42) {
			if (world.m_5776_())
				return;
			// Buttons 40–42 load slot indexes 0–2, using the same unlocked-count rule as saving.
			int slot = buttonID - 40;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {

				if (cap.CTSaveSlots <= slot) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cSlot not unlocked!"), true);
					return;
				}

				double ct = slot == 0 ? cap.CTSlot1 : slot == 1 ? cap.CTSlot2 : cap.CTSlot3;
				// A stored id of 0 marks an empty slot; ctKeyToId also uses 0 for "no CT", so it
				// never names a real technique.
				if (ct == 0) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cSlot is empty!"), true);
					return;
				}
				if (CtRerollHelper.blockedByYutaCopy(entity)) {
					return;
				}
				// The CT is read before and after the switch. Starter items and the CE switch are
				// applied only when the value actually changed, so loading the CT already held
				// gives just the success message.
				double oldCt = CtRerollHelper.currentCt(entity);

				if ((int) ct == ModuleYujiAbilitySystem.CT_ID) {
					// If the special technique cannot be activated, the branch returns without the
					// success message.
					if (!ModuleYujiAbilitySystem.tryActivateTechnique(entity))
						return;
				} else {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
						jjc.PlayerCurseTechnique = ct;
						jjc.syncPlayerVariables(entity);
					});
				}
				if (CtRerollHelper.currentCt(entity) != oldCt) {
					CtStarterItems.grant(entity, ct, false);
					CtRerollHelper.applyCtSwitchCe(entity, oldCt);
				}
				entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§aCT loaded from Slot " + (slot + 1)), true);
			});
		}
		if (buttonID >= 60 && buttonID <= 62) {
			if (world.m_5776_())
				return;
			// Buttons 60–62 save the current clan to slot indexes 0–2, checked against
			// ClanSaveSlots.
			int slot = buttonID - 60;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				if (cap.ClanSaveSlots <= slot) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cClan Slot not unlocked!"), true);
					return;
				}
				String clan = cap.Clans;
				// A null or empty clan is rejected, so a slot is never overwritten with nothing.
				if (clan == null || clan.isEmpty()) {
					entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§cNo clan to save!"), true);
					return;
				}
				if (slot == 0)
					cap.ClanSlot1 = clan;
				else if (slot == 1)
					cap.ClanSlot2 = clan;
				else
					cap.ClanSlot3 = clan;
				cap.syncPlayerVariables(entity);
				entity.m_5661_(net.minecraft.network.chat.Component.m_237113_("§aClan saved to Slot " + (slot + 1)), true);
			});
		}
	}

	/**
	 * The double is cast to int, truncating any fraction. Ids without a case fall through to a
	 * generic label; for example 42 gives "CT 42". -1, 777, 948 and 999 have their own names.
	 */
	public static String getCTName(double ct) {
		return switch ((int) ct) {
			case 1 -> "Sukuna";
			case 2 -> "Gojo";
			case 3 -> "Inumaki";
			case 4 -> "Jogo";
			case 5 -> "Okkotsu";
			case 6 -> "Fushiguro";
			case 7 -> "Kashimo";
			case 8 -> "Dagon";
			case 9 -> "Tsukumo";
			case 10 -> "Choso";
			case 11 -> "Mei Mei";
			case 12 -> "Ishigori";
			case 13 -> "Nanami";
			case 14 -> "Hanami";
			case 15 -> "Mahito";
			case 16 -> "Mahoraga";
			case 17 -> "Takaba";
			case 18 -> "Geto";
			case 19 -> "Naoya";
			case 20 -> "Todo";
			case 21 -> "Sukuna/Itadori";
			case 22 -> "Jinichi";
			case 23 -> "Kurourushi";
			case 24 -> "Uraume";
			case 25 -> "Smallpox Deity";
			case 26 -> "Ogi";
			case 27 -> "Higuruma";
			case 28 -> "Angel";
			case 29 -> "Hakari";
			case 30 -> "Miguel";
			case 31 -> "Kusakabe";
			case 32 -> "Chojuro";
			case 33 -> "Yaga";
			case 34 -> "Kugisaki";
			case 35 -> "Junpei";
			case 36 -> "Nishimiya";
			case 37 -> "Dhruv";
			case 38 -> "Takakouro";
			case 39 -> "Yorozu";
			case 40 -> "Ino";
			case 41 -> "Kaori";
			case 44 -> "Reggie Star";
			case 45 -> "Hazenoki";
			case 46 -> "Ranta Zenin";
			case 47 -> "Crystal Curse";
			case -1 -> "Maki";
			case 777 -> "Admin Gojo";
			case 948 -> "Planks";
			case 999 -> "Modulo Yuji";
			case 48 -> "Dabura Karaba";
			default -> "CT " + (int) ct;
		};
	}

	/**
	 * Keys must match exactly (case-sensitive, spelled as listed, e.g. "JUNPE"). Any other string
	 * returns 0.0, which callers treat as no CT.
	 */
	public static double ctKeyToId(String key) {
		return switch (key) {
			case "SUKUNA" -> 1.0;
			case "GOJO" -> 2.0;
			case "INUMAKI" -> 3.0;
			case "JOGO" -> 4.0;
			case "OKKOTSU" -> 5.0;
			case "FUSHIGURO" -> 6.0;
			case "KASHIMO" -> 7.0;
			case "DAGON" -> 8.0;
			case "TSUKUMO" -> 9.0;
			case "CHOSO" -> 10.0;
			case "MEIMEI" -> 11.0;
			case "ISHIGORI" -> 12.0;
			case "NANAMI" -> 13.0;
			case "HANAMI" -> 14.0;
			case "MAHITO" -> 15.0;
			case "MAHORAGA" -> 16.0;
			case "TAKABA" -> 17.0;
			case "NAOYA" -> 19.0;
			case "TODO" -> 20.0;
			case "ITADORI" -> 21.0;
			case "MODULE_YUJI" -> 999.0;
			case "JINICHI" -> 22.0;
			case "KUROURUSHI" -> 23.0;
			case "URAUME" -> 24.0;
			case "SMALLPOXDEITY" -> 25.0;
			case "OGI" -> 26.0;
			case "HIGURUMA" -> 27.0;
			case "ANGEL" -> 28.0;
			case "HAKARI" -> 29.0;
			case "MIGUEL" -> 30.0;
			case "KUSAKABE" -> 31.0;
			case "CHOJURO" -> 32.0;
			case "YAGA" -> 33.0;
			case "KUGISAKI" -> 34.0;
			case "JUNPE" -> 35.0;
			case "NISHIMIYA" -> 36.0;
			case "DHRUV" -> 37.0;
			case "TAKAKOURO" -> 38.0;
			case "YOROZU" -> 39.0;
			case "REGGIE_STAR" -> 44.0;
			case "HAZENOKI" -> 45.0;
			case "RANTA_ZENIN" -> 46.0;
			case "CRYSTAL_CURSE" -> 47.0;
			case "MAKI" -> -1.0;
			case "GETO" -> 18.0;
			case "INO" -> 40.0;
			case "KAORI" -> 41.0;
			case "DABURA" -> 48.0;
			default -> 0.0;
		};
	}

	/**
	 * Registered on the mod event bus at common setup, passing the encoder, decoder and handler
	 * defined above.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(NewTabButtonMessage.class, NewTabButtonMessage::buffer, NewTabButtonMessage::new, NewTabButtonMessage::handler);
	}
}

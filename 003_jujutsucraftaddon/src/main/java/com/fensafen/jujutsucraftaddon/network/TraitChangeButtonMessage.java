/*
 * Handles the buttons of the trait change screen: the client sends a button ID with x, y, z, and
 * the server, once the sender has a TraitChangeMenu open, turns the ID into a roll, an info dump
 * or a store or equip on one of three trait slots in TraitSystemManager. registerMessage hooks the
 * codec and handler into JujutsucraftaddonMod during common setup. Results reach the player as
 * chat lines.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.traits.TraitSystemManager;
import com.fensafen.jujutsucraftaddon.world.inventory.TraitChangeMenu;

import java.util.HashMap;
import java.util.function.Supplier;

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
public class TraitChangeButtonMessage {
	/**
	 * Fields are written and read in the order buttonID, x, y, z; buffer and the buffer
	 * constructor must stay in step.
	 */
	private final int buttonID, x, y, z;

	public TraitChangeButtonMessage(FriendlyByteBuf buffer) {
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public TraitChangeButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(TraitChangeButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(TraitChangeButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			Player entity = context.getSender();
			if (entity == null)
				return;
			// Presses are ignored unless the sender's f_36096_ holds a TraitChangeMenu.
			if (!(entity.f_36096_ instanceof TraitChangeMenu))
				return;
			handleButtonAction(entity, message.buttonID, message.x, message.y, message.z);
		});
		context.setPacketHandled(true);
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// Work runs only for a non-null player whose level's m_5776_ reports false.
		if (entity == null || entity.m_9236_().m_5776_())
			return;

		Level world = entity.m_9236_();
		HashMap guistate = TraitChangeMenu.guistate;
		// The given position must pass the level's m_46805_ check, or the press is dropped.
		if (!world.m_46805_(new BlockPos(x, y, z)))
			return;

		// IDs 2 to 7 pair up per slot: the slot is buttonID / 2, even IDs store the current trait
		// and odd IDs equip the stored one, e.g. 5 gives 5 / 2 = 2 and equips slot 2. Any ID
		// outside 0 to 7 does nothing.
		switch (buttonID) {
			case 0: {
				rollTrait(entity);
				break;
			}
			case 1: {
				showTraitInfo(entity);
				break;
			}
			case 2: {
				TraitSystemManager.storeCurrentTrait(entity, 1);
				break;
			}
			case 3: {
				TraitSystemManager.equipStoredTrait(entity, 1);
				break;
			}
			case 4: {
				TraitSystemManager.storeCurrentTrait(entity, 2);
				break;
			}
			case 5: {
				TraitSystemManager.equipStoredTrait(entity, 2);
				break;
			}
			case 6: {
				TraitSystemManager.storeCurrentTrait(entity, 3);
				break;
			}
			case 7: {
				TraitSystemManager.equipStoredTrait(entity, 3);
				break;
			}
		}
	}

	private static void rollTrait(Player player) {
		// Takes at most one TRAIT_RECOMMENDATION; the return is how many were taken, so 0 means
		// none was found and no roll happens.
		int removed = player.m_150109_().m_36022_(stack -> stack.m_41720_() == JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get(), 1, player.f_36095_.m_39730_());
		if (removed <= 0) {
			player.m_5661_(Component.m_237113_("Voce precisa ter 1 Trait Recommendation no inventario para rolar."), false);
			return;
		}

		TraitSystemManager.TraitProfile profile = TraitSystemManager.rollAndAssignTrait(player);
		// The chat lines come from the rolled profile: name with rarity label, then passive
		// summary, revamp summary and next step.
		if (!player.m_9236_().m_5776_()) {
			player.m_5661_(Component.m_237113_("Nova trait garantida: " + profile.displayName + " [" + profile.rarity.label + "]"), false);
			player.m_5661_(Component.m_237113_(profile.passiveSummary), false);
			player.m_5661_(Component.m_237113_(profile.revampSummary), false);
			player.m_5661_(Component.m_237113_(profile.nextStep), false);
		}

		if (player.f_36096_ instanceof TraitChangeMenu) {
			player.m_6915_();
		}
	}

	private static void showTraitInfo(Player player) {
		String currentTrait = TraitSystemManager.getCurrentTrait(player);
		// An empty ID means no trait is equipped, so a single notice replaces the four info lines.
		if (currentTrait.isEmpty()) {
			player.m_5661_(Component.m_237113_("Nenhuma trait equipada."), false);
			return;
		}

		player.m_5661_(Component.m_237113_("Trait ativa: " + TraitSystemManager.getDisplayName(currentTrait) + " [" + TraitSystemManager.getRarityLabel(currentTrait) + "]"), false);
		player.m_5661_(Component.m_237113_(TraitSystemManager.getPassiveSummary(currentTrait)), false);
		player.m_5661_(Component.m_237113_(TraitSystemManager.getRevampSummary(currentTrait)), false);
		player.m_5661_(Component.m_237113_(TraitSystemManager.getNextStep(currentTrait)), false);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(TraitChangeButtonMessage.class, TraitChangeButtonMessage::buffer, TraitChangeButtonMessage::new, TraitChangeButtonMessage::handler);
	}
}

/*
 * Carries a key press from a client to the server as two ints and, on the server, runs one trait
 * ability for the player who sent it. registerMessage gives JujutsucraftaddonMod.addNetworkMessage
 * the encoder, the constructor that reads a buffer, and handler during common setup. handler then
 * defers pressAction to the game thread, which reads the player's capability variables to choose
 * the ability.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.CursedQueenBeamProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SwordMasterEveningMoonProcedure;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class TraitSpecialKeyMessage {
	int type, pressedms;

	public TraitSpecialKeyMessage(int type, int pressedms) {
		this.type = type;
		this.pressedms = pressedms;
	}

	/**
	 * Reads the ints in the same order that buffer writes them; if either side changed its order,
	 * type and pressedms would swap.
	 */
	public TraitSpecialKeyMessage(FriendlyByteBuf buffer) {
		this.type = buffer.readInt();
		this.pressedms = buffer.readInt();
	}

	public static void buffer(TraitSpecialKeyMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.type);
		buffer.writeInt(message.pressedms);
	}

	public static void handler(TraitSpecialKeyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// getSender() can be null, and pressAction returns at once in that case.
		context.enqueueWork(() -> {
			pressAction(context.getSender(), message.type, message.pressedms);
		});
		context.setPacketHandled(true);
	}

	public static void pressAction(Player entity, int type, int pressedms) {
		if (entity == null)
			return;
		Level world = entity.m_9236_();
		if (!world.m_46805_(entity.m_20183_()))
			return;
		// If the player has no capability, a fresh PlayerVariables is used, so both trait flags
		// keep their default values.
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Only type 0 does anything; any other value returns here.
		if (type != 0) {
			return;
		}
		// Cursed Queen takes priority: a player with both traits fires the beam and returns before
		// the sword check.
		if (vars.TraitCursedQueen) {
			CursedQueenBeamProcedure.tryFire(entity);
			return;
		}
		// Sword Master acts only when the item from m_21205_ is the registered SWORD_MASTER_SWORD.
		if (vars.TraitSwordMaster && entity.m_21205_().m_41720_() == JujutsucraftaddonModItems.SWORD_MASTER_SWORD.get()) {
			SwordMasterEveningMoonProcedure.tryUse(entity);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(TraitSpecialKeyMessage.class, TraitSpecialKeyMessage::buffer, TraitSpecialKeyMessage::new,
				TraitSpecialKeyMessage::handler);
	}

}

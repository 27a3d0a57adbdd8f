/*
 * A message from the client to the server carrying one page number for the technique radial. On
 * the server main thread it runs CtRadialExtras.legacy for the sender with that page. If that call
 * switched the sender's PRESS_Z persistent flag from false to true, it then starts the technique
 * through the key-release procedure. encode, decode and handle are aliases for buffer, the buffer
 * constructor and handler, and registration uses the latter three.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.CtRadialExtras;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AltarMessage {
   /**
    * Written and read as a 4-byte int. Neither side checks its range.
    */
   private final int page;

   public AltarMessage(int page) {
      this.page = page;
   }

   public AltarMessage(FriendlyByteBuf buffer) {
      this(buffer.readInt());
   }

   public static void buffer(AltarMessage message, FriendlyByteBuf buffer) {
      buffer.writeInt(message.page);
   }

   public static void encode(AltarMessage message, FriendlyByteBuf buffer) {
      buffer(message, buffer);
   }

   public static AltarMessage decode(FriendlyByteBuf buffer) {
      return new AltarMessage(buffer);
   }

   public static void handler(AltarMessage message, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
     // Only packets bound for the server are acted on. Any other direction is just marked handled.
     if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
       context.enqueueWork(() -> {
         ServerPlayer sender = context.getSender();
         // Reading the flag before pressAction lets the later check detect a false-to-true change.
         // If PRESS_Z was already set, the procedure is not triggered again.
         boolean wasPressed = sender != null && sender.getPersistentData().m_128471_("PRESS_Z");
         pressAction(sender, message.page);
         // Start the technique when the page action newly set PRESS_Z
         if (sender != null && !wasPressed && sender.getPersistentData().m_128471_("PRESS_Z")) {
            KeyStartTechniqueOnKeyReleasedProcedure.execute(sender);
         }
      });
   }

		context.setPacketHandled(true);
	}

	public static void handle(AltarMessage message, Supplier<NetworkEvent.Context> supplier) {
		handler(message, supplier);
	}
   /**
    * Does nothing for a null or non-server player, such as a null sender passed in from the
    * handler.
    */
   public static void pressAction(Player player, int page) {
		if (player instanceof ServerPlayer serverPlayer)
			CtRadialExtras.legacy(serverPlayer, "", page);
	}
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AltarMessage.class, AltarMessage::buffer, AltarMessage::new, AltarMessage::handler);
	}
}

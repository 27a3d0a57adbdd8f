/*
 * Carries one int, a page, from client to server for the Uraume radial selection. Setup registers
 * it with buffer as encoder, the buffer constructor as decoder and handler as handler; encode,
 * decode and handle only forward to these. On the server the page goes to CtRadialExtras.legacy
 * under the name "Uraume", and the PRESS_Z flag is read before and after so the base-mod technique
 * start runs only on a new press.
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
public final class AltarMessageUraume {
	private final int page;

	public AltarMessageUraume(int page) {
		this.page = page;
	}

	public AltarMessageUraume(FriendlyByteBuf buf) {
		// Reads the one int that buffer writes; the message carries nothing else.
		this(buf.readInt());
	}

	public static void buffer(AltarMessageUraume message, FriendlyByteBuf buf) {
		buf.writeInt(message.page);
	}

	public static void encode(AltarMessageUraume message, FriendlyByteBuf buf) {
		buffer(message, buf);
	}

	public static AltarMessageUraume decode(FriendlyByteBuf buf) {
		return new AltarMessageUraume(buf);
	}

	public static void handler(AltarMessageUraume message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// A message in any other direction does no work but is still marked handled below.
		if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
			context.enqueueWork(() -> {
				ServerPlayer sender = context.getSender();
				// Read before pressAction so the check after it can tell whether that call set the
				// flag; with no sender it counts as false.
				boolean press = sender != null && sender.getPersistentData().m_128471_("PRESS_Z");
				pressAction(sender, message.page);
				// Start the technique only when this selection newly set PRESS_Z
				if (sender != null && !press && sender.getPersistentData().m_128471_("PRESS_Z")) {
					KeyStartTechniqueOnKeyReleasedProcedure.execute(sender);
				}
			});
		}
		context.setPacketHandled(true);
	}

	public static void handle(AltarMessageUraume message, Supplier<NetworkEvent.Context> contextSupplier) {
		handler(message, contextSupplier);
	}

	public static void pressAction(Player entity, int page) {
		// A null or non-server player is ignored.
		if (entity instanceof ServerPlayer serverPlayer) {
			CtRadialExtras.legacy(serverPlayer, "Uraume", page);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageUraume.class, AltarMessageUraume::buffer, AltarMessageUraume::new, AltarMessageUraume::handler);
	}
}

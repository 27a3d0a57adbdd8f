package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → Server packet that records which entity-kill stat the Sage
 * perk should use. Server validates that the chosen entity type actually
 * has a vanilla kill-stat entry with count > 0 (so players can't pre-pick
 * mobs they've never killed) and persists it as a string resource-location
 * under {@code player.getPersistentData().jjkuSageSelectedKill}.
 *
 * Empty string clears the selection.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class SageKillSelectMessage {

	public static final String NBT_KEY = "jjkuSageSelectedKill";

	private final String entityId;

	public SageKillSelectMessage(String entityId) {
		// A null id is normalised to "", which the handler treats as a clear.
		this.entityId = entityId == null ? "" : entityId;
	}

	public static void encode(SageKillSelectMessage msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.entityId);
	}

	public static SageKillSelectMessage decode(FriendlyByteBuf buf) {
		return new SageKillSelectMessage(buf.m_130277_());
	}

	/** Reads the player's currently-saved Sage kill-stat selection. */
	public static String getSelected(ServerPlayer sp) {
		// A null player reads as no selection.
		return sp == null ? "" : sp.getPersistentData().m_128461_(NBT_KEY);
	}

	public static void handle(SageKillSelectMessage msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			ServerPlayer sp = context.getSender();
			if (sp == null) return;
			// Every early return below leaves the previously saved selection untouched.
			try {
				// Empty string clears any prior selection. Otherwise we
				// validate the target is a registered EntityType AND that
				// the player has a stat-entry for it with count > 0
				// (under Stats.ENTITY_KILLED). The stat lookup returns 0 if
				// the key isn't present, so the client can't claim mobs
				// the player has never killed.
				if (msg.entityId.isEmpty()) {
					sp.getPersistentData().m_128359_(NBT_KEY, "");
					return;
				}
				// A null result or an unregistered type both leave the selection as it was.
				ResourceLocation rl = ResourceLocation.m_135820_(msg.entityId);
				EntityType<?> type = rl == null
					? null
					: ForgeRegistries.ENTITY_TYPES.getValue(rl);
				if (type == null) return;
				int kills = sp.m_8951_().m_13015_(Stats.f_12986_.m_12902_(type));
				// The stored value is the parsed location's string, not the raw client text.
				if (kills <= 0) return;
				sp.getPersistentData().m_128359_(NBT_KEY, rl.toString());
			} catch (Throwable t) {
				// Any failure is logged and the saved value stays as it was.
				JujutsucraftaddonMod.LOGGER.warn("[JJKUR] SageKillSelect failed for {}", msg.entityId, t);
			}
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(SageKillSelectMessage.class,
			SageKillSelectMessage::encode, SageKillSelectMessage::decode, SageKillSelectMessage::handle);
	}
}

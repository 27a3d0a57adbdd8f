/*
 * Carries an entity's texture location and display name from the client to the server, where they
 * are written into the sender's player capability. On the client, sendTextureToServer reads the
 * texture from the entity's renderer and sends the packet; encode and decode move the two strings
 * in the same order. On the server, handle normalises them, fills the first free of three texture
 * slots, always sets the Shadow fields, and then syncs the capability back.
 */
package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class TextureSyncPacket {
	private final String texture;
	private final String displayName;

	/**
	 * Null arguments become empty strings, so encode and handle never see null fields.
	 */
	public TextureSyncPacket(String texture, String displayName) {
		this.texture = texture == null ? "" : texture;
		this.displayName = displayName == null ? "" : displayName;
	}

	/**
	 * Written in the same order decode reads them: texture first, then display name.
	 */
	public static void encode(TextureSyncPacket msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.texture);
		buf.m_130070_(msg.displayName);
	}

	public static TextureSyncPacket decode(FriendlyByteBuf buf) {
		String texture = buf.m_130277_();
		String displayName = buf.m_130277_();
		return new TextureSyncPacket(texture, displayName);
	}

	public static void handle(TextureSyncPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context ctx = contextSupplier.get();
		// The capability changes are queued as work on the main thread; setPacketHandled below
		// runs immediately, not inside the queued task.
		ctx.enqueueWork(() -> {
			ServerPlayer sender = ctx.getSender();
			// Without a sender the packet did not come from a server-side player, so it is
			// ignored.
			if (sender == null) {
				return;
			}
			String normalizedTexture = msg.texture.trim().toLowerCase(Locale.ROOT);
			// A blank texture changes nothing, including the Shadow fields; for example "  " trims
			// to empty and returns here.
			if (normalizedTexture.isEmpty()) {
				return;
			}
			String safeDisplayName = msg.displayName.trim();
			sender.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent((capability) -> {
				// Slots are tried in order 1, 2, 3 and only the first available one is filled; if
				// none is available, only the Shadow fields below change.
				if (isAvailableTextureSlot(capability.MobTexture, normalizedTexture)) {
					capability.SkinName1 = safeDisplayName;
					capability.MobTexture = normalizedTexture;
				} else if (isAvailableTextureSlot(capability.MobTexture2, normalizedTexture)) {
					capability.SkinName2 = safeDisplayName;
					capability.MobTexture2 = normalizedTexture;
				} else if (isAvailableTextureSlot(capability.MobTexture3, normalizedTexture)) {
					capability.SkinName3 = safeDisplayName;
					capability.MobTexture3 = normalizedTexture;
				}
				// Shadow and ShadowName are overwritten for every non-empty texture, whether or
				// not a slot was filled.
				capability.ShadowName = safeDisplayName;
				capability.Shadow = normalizedTexture;
				// A failed sync is only logged, and the capability changes already made stay in
				// place.
				try {
					capability.syncPlayerVariables(sender);
				} catch (Exception e) {
					JujutsucraftaddonMod.LOGGER.error("Failed to sync player variables for texture sync packet", e);
				}
			});
		});
		ctx.setPacketHandled(true);
	}

	/**
	 * Returns "" without sending when the entity, either client field checked, the renderer or the
	 * texture is null; otherwise it sends the lowercased texture and returns it.
	 */
	@OnlyIn(Dist.CLIENT)
	public static String sendTextureToServer(LivingEntity entity) {
		if (entity == null)
			return "";
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.m_91403_() == null)
			return "";
		EntityRenderDispatcher renderManager = mc.m_91290_();
		EntityRenderer<? super LivingEntity> entityRenderer = renderManager.m_114382_(entity);
		if (entityRenderer == null)
			return "";
		ResourceLocation texResLoc = entityRenderer.m_5478_(entity);
		if (texResLoc == null)
			return "";
		String texture = texResLoc.toString().toLowerCase(Locale.ROOT);
		String displayName = entity.m_5446_().getString(); // Get the entity's name
		TextureSyncPacket packet = new TextureSyncPacket(texture, displayName);
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(packet);
		return texture;
	}

	// A slot is free when it holds no real texture yet and differs from the incoming one
	private static boolean isAvailableTextureSlot(String currentTexture, String incomingTexture) {
		String safeCurrentTexture = currentTexture == null ? "" : currentTexture;
		// Worked example: an unset slot "" has length 0 and is available for any non-empty
		// texture, while a stored value of four or more characters is never available.
		return !safeCurrentTexture.equals(incomingTexture)
				&& safeCurrentTexture.length() < 4;
	}
}

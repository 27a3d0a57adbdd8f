/*
 * Sets the sending player's movement-speed base value from a page chosen on the client. Page 0
 * restores a reference speed, pages 1 to 3 scale it by 0.75, 0.5 and 0.25, and page 4 sets it to
 * zero. The reference is the addon's stored TrueSpeed. If that is not positive, the attribute's
 * m_22115_ value is used, and if that is still not positive, 0.1. The handler defers the work to
 * the server thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageSlider {
	/**
	 * Valid values are 0 to 4, and anything else leaves the attribute untouched.
	 */
	int page;

	public AltarMessageSlider(int page) {
		this.page = page;
	}

	public AltarMessageSlider(FriendlyByteBuf buffer) {
		this.page = buffer.readInt();
	}

	public static void buffer(AltarMessageSlider message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.page);
	}

	public static void handler(AltarMessageSlider message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			pressAction(context.getSender(), message.page);
		});
		context.setPacketHandled(true);
	}

	public static void pressAction(Player entity, int page) {
		if (entity == null)
			return;
		Level world = entity.m_9236_();
		if (!world.m_46805_(entity.m_20183_()))
			return;
		// Read from this package's own capability, not the base mod's. A missing capability yields
		// a new PlayerVariables.
		double speed = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).TrueSpeed;
		
		// Get current movement speed attribute with null check
		AttributeInstance movementSpeedAttr = SafeGameAccess.getAttribute(entity, Attributes.f_22279_);
		
		// The fallbacks apply in order. For example, TrueSpeed 0.2 with page 3 sets 0.05, while
		// TrueSpeed 0 and an attribute value of 0 give 0.1, so page 2 sets 0.05.
		if (speed <= 0 && movementSpeedAttr != null) {
			speed = movementSpeedAttr.m_22115_();
		}
		if (speed <= 0)
			speed = 0.1;
		// Every page other than 4 scales the same reference, so repeated presses do not compound.
		if (page == 0) {
			// Return to normal speed
			SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, speed);
		} else if (page == 1) {
			// Reduce speed by 25%
			SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, speed * 0.75);
		} else if (page == 2) {
			// Reduce speed by 50%
			SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, speed * 0.5);
		} else if (page == 3) {
			// Reduce speed by 75%
			SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, speed * 0.25);
		} else if (page == 4) {
			// Stop movement entirely
			SafeGameAccess.setAttributeBaseValue(entity, Attributes.f_22279_, 0);
		}
	}

	/**
	 * Registers buffer, the decoding constructor and handler during common setup.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageSlider.class, AltarMessageSlider::buffer,
				AltarMessageSlider::new, AltarMessageSlider::handler);
	}

}

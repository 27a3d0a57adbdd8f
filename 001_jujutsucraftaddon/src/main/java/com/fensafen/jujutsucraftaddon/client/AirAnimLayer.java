package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

// Eine eigene Animations-Schicht für den Luft-Kampf, pro Spieler mit Priorität PRIORITY angelegt.
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon",
	bus = Mod.EventBusSubscriber.Bus.MOD,
	value = Dist.CLIENT)
public final class AirAnimLayer {
	private AirAnimLayer() {}

	/**
	 * This is the layer priority given to the animation factory. It sets the order of this layer
	 * among other registered layers.
	 */
	public static final int PRIORITY = 3000;
	private static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "air_layer");

	// Test-Schalter: Ist trace gesetzt, hängt trace(...) jede Zeile daran an.
	public static StringBuilder trace;

	/**
	 * This is a private subclass, so get() only returns layers created by this factory.
	 */
	private static final class Layer extends ModifierLayer<IAnimation> { }

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		// enqueueWork runs the registration on the main thread after parallel setup, not on the
		// event's worker thread.
		event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY
			.registerFactory(ID, PRIORITY, player -> new Layer()));
	}

	// Liefert die Schicht des Spielers oder null, wenn keine angelegt ist.
	public static ModifierLayer<IAnimation> get(AbstractClientPlayer player) {
		return JjkuClientProxy.getPlayerAnimLayer(player, ID) instanceof Layer layer ? layer : null;
	}

	/**
	 * While trace is null this is only a field check.
	 */
	public static void trace(String line) {
		if (trace != null)
			trace.append(line).append('\n');
	}
}

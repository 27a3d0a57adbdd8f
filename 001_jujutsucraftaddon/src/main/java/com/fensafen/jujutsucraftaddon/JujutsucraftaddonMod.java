/*
 * Sets up the mod when Forge constructs it. It hooks this instance onto the game event bus so its
 * server-tick handler runs, registers the content registries and config files on the mod bus, and
 * then registers network messages on the shared channel. Other code sends packets through
 * PACKET_HANDLER and defers work by queueing a Runnable with a tick delay. The tick handler counts
 * those delays down at the end of each server tick and runs the ones that reach zero.
 */
package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.vfx.VfxJjkuAddon;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMenus;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEnchantments;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlockEntities;
import com.fensafen.jujutsucraftaddon.configuration.TraitClanConfig;
import com.fensafen.jujutsucraftaddon.configuration.JogoatConfiguration;
import com.fensafen.jujutsucraftaddon.configuration.DamageMultiplierConfig;
import com.fensafen.jujutsucraftaddon.configuration.CursedPointsConfig;
import com.fensafen.jujutsucraftaddon.client.boss.BossClientConfig;

import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.common.MinecraftForge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.FriendlyByteBuf;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;

import java.util.function.Supplier;
import java.util.function.Function;
import java.util.function.BiConsumer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.List;
import java.util.Collection;
import java.util.ArrayList;
import java.util.AbstractMap;

@Mod("jujutsucraftaddon")
public class JujutsucraftaddonMod {
	public static final Logger LOGGER = LogManager.getLogger(JujutsucraftaddonMod.class);
	public static final String MODID = "jujutsucraftaddon";

	public JujutsucraftaddonMod() {
		// Registering the instance rather than the class is what lets the non-static tick method
		// below receive ServerTickEvent.
		MinecraftForge.EVENT_BUS.register(this);
		IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

		JujutsucraftaddonModSounds.REGISTRY.register(bus);
		JujutsucraftaddonModBlocks.REGISTRY.register(bus);
		JujutsucraftaddonModBlockEntities.REGISTRY.register(bus);
		JujutsucraftaddonModItems.REGISTRY.register(bus);
		JujutsucraftaddonModEntities.REGISTRY.register(bus);
		JujutsucraftaddonModEnchantments.REGISTRY.register(bus);
		JujutsucraftaddonModMobEffects.REGISTRY.register(bus);
		JujutsucraftaddonModParticleTypes.REGISTRY.register(bus);
		JujutsucraftaddonModMenus.REGISTRY.register(bus);

		// COMMON files are read on both sides; the CLIENT file for the boss settings is used only
		// on the client.
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CursedPointsConfig.SPEC, "JJKUR Cursed Points.toml");
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DamageMultiplierConfig.SPEC, "JJKUR Damage Multipliers.toml");
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TraitClanConfig.SPEC, "JJKUR Trait Clan.toml");
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, JogoatConfiguration.SPEC, "jujutsucraftaddon-jogoat.toml");
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, BossClientConfig.SPEC, BossClientConfig.FILE_NAME);
		VfxJjkuAddon.register();

		// PACKET_HANDLER is a static field, so it is already built when the class loads, before
		// this constructor body reaches the message registration.
		JujutsucraftaddonModNetworkHandler.registerMessages();
	}

	private static final String PROTOCOL_VERSION = "1";
	/**
	 * Both acceptance checks pass only a peer reporting exactly "1", so client and server must
	 * both carry the same value whenever the message layout changes.
	 */
	public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID), () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
	/**
	 * Ids are handed out in registration order starting at 0, so both sides must register the same
	 * messages in the same order for the ids to match.
	 */
	private static int messageID = 0;

	public static <T> void addNetworkMessage(Class<T> messageType, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer) {
		PACKET_HANDLER.registerMessage(messageID, messageType, encoder, decoder, messageConsumer);
		messageID++;
	}

	/**
	 * Each entry holds the action as key and its remaining ticks as value. The concurrent queue
	 * lets work be queued while the tick handler is walking it.
	 */
	private static final Collection<AbstractMap.SimpleEntry<Runnable, Integer>> workQueue = new ConcurrentLinkedQueue<>();

	/**
	 * The tick should be 1 or more, because the count is compared to exactly 0. For example, 1
	 * runs at the end of the next server tick and 20 after twenty tick ends.
	 */
	public static void queueServerWork(int tick, Runnable action) {
		workQueue.add(new AbstractMap.SimpleEntry<>(action, tick));
	}

	@SubscribeEvent
	public void tick(TickEvent.ServerTickEvent event) {
		// Counting only in the END phase takes exactly one tick off each entry per server tick.
		if (event.phase == TickEvent.Phase.END) {
			List<AbstractMap.SimpleEntry<Runnable, Integer>> actions = new ArrayList<>();
			// Due entries are collected first and run afterwards. Work queued by a running action
			// is therefore not counted down until the next tick.
			workQueue.forEach(work -> {
				work.setValue(work.getValue() - 1);
				if (work.getValue() == 0)
					actions.add(work);
			});
			// Actions run in the order they were queued.
			actions.forEach(e -> e.getKey().run());
			// Entries are removed after running, and they are matched by equality of action and
			// remaining count.
			workQueue.removeAll(actions);
		}
	}
}

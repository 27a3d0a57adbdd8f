// Stand-in for Forge: FMLJavaModLoadingContext, gives the mod its own event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** One mod bus for the process, made fresh by StandInModLoader before it constructs the mod. */
public class FMLJavaModLoadingContext {
	private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

	private IEventBus modEventBus = new EventBus("mod");

	FMLJavaModLoadingContext() {
	}

	public static FMLJavaModLoadingContext get() {
		return INSTANCE;
	}

	public IEventBus getModEventBus() {
		return modEventBus;
	}

	/** Stand-in hook for StandInModLoader: the bus handed to the mod being constructed. */
	public void setModEventBus(IEventBus bus) {
		this.modEventBus = bus;
	}
}

// Stand-in for Forge: FMLLoadCompleteEvent, the last loading step posted on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
	public FMLLoadCompleteEvent() {
	}
}

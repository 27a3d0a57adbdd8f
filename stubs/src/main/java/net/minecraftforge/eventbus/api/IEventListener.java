// Stand-in for Forge: IEventListener, one listener as the bus calls it.
package net.minecraftforge.eventbus.api;

public interface IEventListener {
	void invoke(Event event);
}

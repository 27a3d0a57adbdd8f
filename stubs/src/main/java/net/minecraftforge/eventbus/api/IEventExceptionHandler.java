// Stand-in for Forge: IEventExceptionHandler, told by the bus when a listener throws.
package net.minecraftforge.eventbus.api;

public interface IEventExceptionHandler {
	void handleException(IEventBus bus, Event event, IEventListener[] listeners, int index, Throwable throwable);
}

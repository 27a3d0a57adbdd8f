// Stand-in for Forge: IModBusEvent, marks events posted on a mod's own bus.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}

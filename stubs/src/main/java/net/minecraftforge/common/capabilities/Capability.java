// Stand-in for Forge: Capability, the key one kind of attached data is looked up by (one instance per type).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
	private final String name;
	private volatile boolean registered;

	Capability(String name) {
		this.name = name;
	}

	/** The type's class name (nested classes with '$'). */
	public String getName() {
		return name;
	}

	void setRegistered() {
		registered = true;
	}

	@Override
	public String toString() {
		return "Capability[" + name + "]";
	}
}

// Stand-in for Forge: CapabilityDispatcher, the capabilities attached to one object (an Entity holds one).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * gather() posts AttachCapabilitiesEvent<B> on MinecraftForge.EVENT_BUS once and keeps the providers added to it;
 * getCapability asks them in the order added (gathering first if not yet done). After invalidate() every look-up is
 * empty until revive(), as for a dead player in Forge.
 */
public final class CapabilityDispatcher implements ICapabilitySerializable<CompoundTag> {
	private final Class<?> baseClass;
	private final Object owner;
	private Map<ResourceLocation, ICapabilityProvider> providers = Collections.emptyMap();
	private List<Runnable> listeners = Collections.emptyList();
	private ICapabilityProvider parent;
	private boolean gathered;
	private boolean valid = true;

	public <B> CapabilityDispatcher(Class<B> baseClass, B owner) {
		this.baseClass = baseClass;
		this.owner = owner;
	}

	public void gather() {
		gather(null);
	}

	/**
	 * As gather(), with a parent provider asked before the attached ones and saved under "Parent" (an ItemStack's
	 * parent is what its Item's initCapabilities gives).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void gather(ICapabilityProvider parent) {
		synchronized (this) {
			if (gathered)
				return;
			gathered = true;
			this.parent = parent;
		}
		AttachCapabilitiesEvent<?> event = new AttachCapabilitiesEvent((Class) baseClass, owner);
		MinecraftForge.EVENT_BUS.post(event);
		synchronized (this) {
			providers = new LinkedHashMap<>(event.getCapabilities());
			listeners = new ArrayList<>(event.getListeners());
		}
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		gather();
		List<ICapabilityProvider> now;
		synchronized (this) {
			if (!valid)
				return LazyOptional.empty();
			now = new ArrayList<>();
			if (parent != null)
				now.add(parent);
			now.addAll(providers.values());
		}
		for (ICapabilityProvider p : now) {
			LazyOptional<T> r = p.getCapability(cap, side);
			if (r != null && r.isPresent())
				return r;
		}
		return LazyOptional.empty();
	}

	public synchronized ICapabilityProvider getParent() {
		return parent;
	}

	public synchronized Map<ResourceLocation, ICapabilityProvider> getProviders() {
		return Collections.unmodifiableMap(providers);
	}

	/** Runs the listeners added through AttachCapabilitiesEvent.addListener; look-ups are empty until revive(). */
	public void invalidate() {
		List<Runnable> toRun;
		synchronized (this) {
			valid = false;
			toRun = new ArrayList<>(listeners);
		}
		toRun.forEach(Runnable::run);
	}

	public synchronized void revive() {
		valid = true;
	}

	/** Each serializable provider's tag under its key. */
	@Override
	public CompoundTag serializeNBT() {
		gather();
		CompoundTag tag = new CompoundTag();
		if (getParent() instanceof INBTSerializable<?> ser)
			tag.m_128365_("Parent", ser.serializeNBT());
		for (Map.Entry<ResourceLocation, ICapabilityProvider> e : getProviders().entrySet())
			if (e.getValue() instanceof INBTSerializable<?> ser)
				tag.m_128365_(e.getKey().toString(), ser.serializeNBT());
		return tag;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void deserializeNBT(CompoundTag tag) {
		gather();
		if (getParent() instanceof INBTSerializable ser && tag.m_128441_("Parent")) {
			Tag value = tag.m_128423_("Parent");
			ser.deserializeNBT(value);
		}
		for (Map.Entry<ResourceLocation, ICapabilityProvider> e : getProviders().entrySet()) {
			String key = e.getKey().toString();
			if (e.getValue() instanceof INBTSerializable ser && tag.m_128441_(key)) {
				Tag value = tag.m_128423_(key);
				ser.deserializeNBT(value);
			}
		}
	}
}

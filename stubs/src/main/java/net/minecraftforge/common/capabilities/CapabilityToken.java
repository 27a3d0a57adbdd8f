// Stand-in for Forge: CapabilityToken, carries the capability's type as the generic argument of an anonymous subclass.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
	/** The class name of T, read from the anonymous subclass's generic superclass. */
	protected final String getType() {
		Type sup = getClass().getGenericSuperclass();
		if (!(sup instanceof ParameterizedType pt))
			throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument: " + getClass());
		Type arg = pt.getActualTypeArguments()[0];
		if (arg instanceof ParameterizedType ap)
			arg = ap.getRawType();
		if (!(arg instanceof Class<?> c))
			throw new IllegalStateException("CapabilityToken type argument is not a class: " + arg);
		return c.getName();
	}

	@Override
	public String toString() {
		return "CapabilityToken[" + getType() + "]";
	}
}

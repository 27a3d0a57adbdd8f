// Stand-in for Forge: NonNullSupplier, a Supplier that must not return null (used by LazyOptional).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
	T get();
}

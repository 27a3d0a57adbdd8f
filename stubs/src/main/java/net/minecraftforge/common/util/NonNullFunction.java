// Stand-in for Forge: NonNullFunction, a Function of a non-null value (used by LazyOptional).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
	R apply(T t);
}

// Stand-in for Minecraft: Holder, with only what the mod calls.
package net.minecraft.core;

public interface Holder<T> extends java.util.function.Supplier<T> {
	/** value */
	T m_203334_();

	@Override
	default T get() {
		return m_203334_();
	}

	default T value() {
		return m_203334_();
	}

	/** unwrapKey: the registry key, for holders in a registry. */
	default java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() {
		return java.util.Optional.empty();
	}

	/** direct: a holder of a value outside any registry. */
	static <T> Holder<T> m_205709_(T value) {
		return new Direct<>(value);
	}

	public static class Direct<T> implements Holder<T> {
		private final T value;

		public Direct(T value) {
			this.value = value;
		}

		@Override
		public T m_203334_() {
			return value;
		}
	}

	public static class Reference<T> implements net.minecraft.core.Holder<T> {
		private T value;
		private net.minecraft.resources.ResourceKey<T> key;

		protected Reference() {
		}

		protected Reference(T value) {
			this.value = value;
		}

		public Reference(net.minecraft.resources.ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public T m_203334_() {
			return value;
		}

		@Override
		public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() {
			return java.util.Optional.ofNullable(key);
		}
	}
}

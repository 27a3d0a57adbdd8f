// Stand-in for Minecraft: OptionInstance, with only what the mod calls.
package net.minecraft.client;

/**
 * Plain value holder; set skips Minecraft's validation and change listener.
 */
public final class OptionInstance<T> {
	private final String caption;
	private T value;

	public OptionInstance(String caption, T initialValue) {
		this.caption = caption;
		this.value = initialValue;
	}

	public T m_231551_() {
		return value;
	}

	public void m_231514_(T value) {
		this.value = value;
	}

	public T get() {
		return m_231551_();
	}

	public void set(T value) {
		m_231514_(value);
	}

	public String toString() {
		return caption;
	}
}

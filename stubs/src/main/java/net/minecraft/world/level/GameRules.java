// Stand-in for Minecraft: GameRules, the registered rules and one world's values of them.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GameRules {
	private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
	private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();
	/** The values the world folder held (level.dat), by rule name: each is applied when its rule is first read. */
	private net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();

	public GameRules() {
	}

	public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
		Key<T> key = new Key<>(name, category);
		TYPES.put(key, type);
		return key;
	}

	/** Stand-in for visitGameRuleTypes, as /gamerule needs it: the registered rule of that name, or null. */
	public static Key<?> standInKey(String name) {
		for (Key<?> key : TYPES.keySet())
			if (key.id.equals(name))
				return key;
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Value<T>> T m_46170_(Key<T> key) {
		return (T) rules.computeIfAbsent(key, k -> {
			Value<?> value = TYPES.get(k).factory.get();
			if (saved.m_128441_(k.id))
				value.standInRead(saved.m_128461_(k.id));
			return value;
		});
	}

	/** Stand-in for createTag: each rule's value as a string under its name, as level.dat keeps them. */
	public net.minecraft.nbt.CompoundTag standInSave() {
		net.minecraft.nbt.CompoundTag tag = saved.m_6426_();
		rules.forEach((key, value) -> tag.m_128359_(key.id, value.toString()));
		return tag;
	}

	/** Stand-in for the rules read from level.dat as the world opens. */
	public void standInLoad(net.minecraft.nbt.CompoundTag tag) {
		saved = tag;
		rules.clear();
	}

	public boolean m_46207_(Key<BooleanValue> key) {
		return m_46170_(key).m_46223_();
	}

	public int m_46215_(Key<IntegerValue> key) {
		return m_46170_(key).m_46288_();
	}

	public enum Category {
		PLAYER,
		MOBS,
		SPAWNING,
		DROPS,
		UPDATES,
		CHAT,
		MISC;
	}

	public static class BooleanValue extends Value<BooleanValue> {
		private boolean value;

		protected BooleanValue(boolean value) {
			this.value = value;
		}

		public static Type<BooleanValue> m_46250_(boolean defaultValue) {
			return new Type<>(() -> new BooleanValue(defaultValue));
		}

		public boolean m_46223_() {
			return value;
		}

		public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) {
			this.value = value;
		}

		public void set(boolean value, net.minecraft.server.MinecraftServer server) {
			m_46246_(value, server);
		}

		/** setFrom */
		@Override
		public void m_5614_(BooleanValue other, net.minecraft.server.MinecraftServer server) {
			this.value = other.value;
		}

		@Override
		protected void standInRead(String text) {
			value = Boolean.parseBoolean(text);
		}

		@Override
		public String toString() {
			return Boolean.toString(value);
		}
	}

	public static class IntegerValue extends Value<IntegerValue> {
		private int value;

		protected IntegerValue(int value) {
			this.value = value;
		}

		public static Type<IntegerValue> m_46312_(int defaultValue) {
			return new Type<>(() -> new IntegerValue(defaultValue));
		}

		public int m_46288_() {
			return value;
		}

		public void m_151489_(int value, net.minecraft.server.MinecraftServer server) {
			this.value = value;
		}

		/** setFrom */
		@Override
		public void m_5614_(IntegerValue other, net.minecraft.server.MinecraftServer server) {
			this.value = other.value;
		}

		@Override
		protected void standInRead(String text) {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// a value that is no number keeps the default, as the game's rule does
			}
		}

		@Override
		public String toString() {
			return Integer.toString(value);
		}
	}

	public static final class Key<T extends Value<T>> {
		private final String id;
		private final Category category;

		Key(String id, Category category) {
			this.id = id;
			this.category = category;
		}

		public String m_46328_() {
			return id;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	public static class Type<T extends Value<T>> {
		final Supplier<T> factory;

		Type(Supplier<T> factory) {
			this.factory = factory;
		}
	}

	public static abstract class Value<T extends Value<T>> {
		protected Value() {
		}

		/** setFrom */
		public abstract void m_5614_(T other, net.minecraft.server.MinecraftServer server);

		/** Stand-in for deserialize: the value written in level.dat. */
		protected abstract void standInRead(String text);
	}
	/** mobGriefing */
	public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));

	/** DAYLIGHT */
	public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));

	public <T extends Value<T>> T getRule(Key<T> key) {
		return m_46170_(key);
	}

	public boolean getBoolean(net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> key) {
		return m_46207_(key);
	}

	public static final Key<BooleanValue> RULE_MOBGRIEFING = f_46132_;
}

// Stand-in for Minecraft: ContainerLevelAccess, with only what the mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public interface ContainerLevelAccess {
	/** NULL */
	ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
		@Override
		public <T> Optional<T> m_6721_(BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function) {
			return Optional.empty();
		}
	};

	/** create */
	static ContainerLevelAccess m_39289_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
		return new ContainerLevelAccess() {
			@Override
			public <T> Optional<T> m_6721_(BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function) {
				return Optional.ofNullable(function.apply(level, pos));
			}
		};
	}

	/** evaluate */
	<T> Optional<T> m_6721_(BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function);

	/** evaluate, with a default */
	default <T> T m_39299_(BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function, T defaultValue) {
		return m_6721_(function).orElse(defaultValue);
	}

	/** execute */
	default void m_39292_(BiConsumer<net.minecraft.world.level.Level, net.minecraft.core.BlockPos> consumer) {
		m_6721_((level, pos) -> {
			consumer.accept(level, pos);
			return Optional.empty();
		});
	}
}

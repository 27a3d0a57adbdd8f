// Stand-in for Minecraft: CommandSource, whatever a command's feedback is sent to (a player, the server console, nothing).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
	/** NULL: a source that takes no messages (for commands the code runs on its own). */
	CommandSource f_80164_ = new CommandSource() {
		@Override
		public boolean m_6999_() {
			return false;
		}

		@Override
		public boolean m_7028_() {
			return false;
		}

		@Override
		public boolean m_6102_() {
			return false;
		}
	};

	/** sendSystemMessage */
	default void m_213846_(Component component) {
	}

	/** acceptsSuccess */
	default boolean m_6999_() {
		return true;
	}

	/** acceptsFailure */
	default boolean m_7028_() {
		return true;
	}

	/** shouldInformAdmins */
	default boolean m_6102_() {
		return true;
	}
}

// Stand-in for the base mod: its key mappings registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.client.KeyMapping;

public class JujutsucraftModKeyMappings {
	public static final KeyMapping KEY_START_TECHNIQUE = new KeyMapping("key.jujutsucraft.key_start_technique", -1, "key.categories.jujutsucraft");
	// The base mod's key mappings that act when pressed or released are anonymous KeyMapping subclasses
	// overriding setDown (m_7249_); the addon's mixins name two of them by class name
	// (JujutsucraftModKeyMappings$6 and $9). The nine below stand in for that shape so that those class
	// names exist: plain, each hands on to KeyMapping. Keep them the first anonymous classes of this file.
	private static final KeyMapping[] PRESS_ACTION_KEYS = {
		new KeyMapping("key.jujutsucraft.press_action_1", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_2", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_3", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_4", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_5", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_6", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_7", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_8", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
		new KeyMapping("key.jujutsucraft.press_action_9", -1, "key.categories.jujutsucraft") {
			@Override
			public void m_7249_(boolean isDown) {
				super.m_7249_(isDown);
			}
		},
	};
}

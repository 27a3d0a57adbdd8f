// Stand-in for the base mod: its key mappings registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.client.KeyMapping;

public class JujutsucraftModKeyMappings {
	public static final KeyMapping KEY_START_TECHNIQUE = new KeyMapping("key.jujutsucraft.key_start_technique", -1, "key.categories.jujutsucraft");
}

// Stand-in for the base mod: its game rules registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.level.GameRules;

public class JujutsucraftModGameRules {
	public static final GameRules.Key<GameRules.BooleanValue> JUJUTSUPVP = GameRules.m_46189_("jujutsupvp", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.IntegerValue> JUJUTSUUPGRADEDIFFICULTY = GameRules.m_46189_("jujutsuupgradedifficulty", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.BooleanValue> JUJUTSU_GAIN_FAME = GameRules.m_46189_("jujutsuGainFame", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
}

/*
 * Turns the player's numeric Style into a display name for the fighting style. A null entity gives
 * an empty string.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ReturnFightingStyle {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return nameOf((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Style);
	}

	/**
	 * The value is compared exactly with whole numbers 0 to 18. Any other value, including a
	 * fraction such as 2.5 or a negative number, falls through to the empty string.
	 */
	public static String nameOf(double style) {
		if (style == 0) return "Normal";
		if (style == 1) return "Gojo";
		if (style == 2) return "Yuji(Base)";
		if (style == 3) return "Kashimo";
		if (style == 4) return "Jogo";
		if (style == 5) return "Maki";
		if (style == 6) return "Sukuna";
		if (style == 7) return "Yuji(Shinjuku)";
		if (style == 8) return "Hanami";
		if (style == 9) return "Jinichi";
		if (style == 10) return "Mei Mei";
		if (style == 11) return "Todo";
		if (style == 12) return "Nanami";
		if (style == 13) return "Choso";
		if (style == 14) return "Yuta";
		if (style == 15) return "Geto";
		if (style == 16) return "Naoya";
		if (style == 17) return "Megumi";
		if (style == 18) return "Toji(Full Power)";
		return "";
	}
}

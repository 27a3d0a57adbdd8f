/*
 * Builds a multi-section stats report from the player's addon capability and sends it to that
 * player's chat, on the server side only. Each stat row comes from statLine, which pads the label
 * and value into fixed columns. The whole message is drawn in the uniform font.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CellphoneRightclickedProcedure {
	private static final ResourceLocation UNIFORM_FONT = new ResourceLocation("minecraft", "uniform");
	private static final int LABEL_COLUMN_WIDTH = 27;
	private static final int VALUE_COLUMN_WIDTH = 18;
	/**
	 * 45 dashes, matching the combined width of one padded stat row.
	 */
	private static final String DIVIDER = "-".repeat(LABEL_COLUMN_WIDTH + VALUE_COLUMN_WIDTH);

	public static void execute(Entity entity) {
		if (!(entity instanceof Player player)) {
			return;
		}
		if (player.m_9236_().m_5776_()) {
			return;
		}

		// Falls back to a fresh PlayerVariables when the capability is absent, so the report then
		// shows default values instead of failing.
		JujutsucraftaddonModVariables.PlayerVariables data = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		String statsMessage = "\u00a76\u00a7l" + player.m_7755_().getString() + "'s Status\n"
				+ "\u00a78" + DIVIDER + "\n"
				+ "\u00a7e\u00a7lProgression\n"
				+ statLine("Cursed Level", data.CursedLevel) + "\n"
				+ statLine("RCT", data.RCTCount) + "\n"
				+ statLine("Profession Mastery", data.ProfessionEXP) + "\n\n"
				+ "\u00a7c\u00a7lCombat\n"
				+ statLine("Black Flash Mastery", data.blackflashmastery) + "\n"
				+ statLine("Black Flash Chance", (data.BFChance / 10.0) + "%") + "\n"
				+ statLine("Shrine Technique Mastery", data.TechniqueMastery) + "\n\n"
				+ "\u00a7b\u00a7lIdentity\n"
				+ statLine("Clan", data.Clans) + "\n"
				+ statLine("Subrace", data.Subrace) + "\n"
				+ statLine("Trait", data.Trait) + "\n"
				+ statLine("Fighting Style", ReturnFightingStyle.nameOf(data.Style)) + "\n"
				+ statLine("Team", data.Team) + "\n"
				+ "\u00a78" + DIVIDER;

		player.m_5661_(
				Component.m_237113_(statsMessage).m_130938_(style -> style.m_131150_(UNIFORM_FONT)),
				false
		);
	}

	private static String statLine(String label, Object value) {
		// The label is left-aligned in 27 characters and the value right-aligned in 18. Longer
		// text is not cut, so it makes the row wider than the divider. Colour codes sit outside
		// the padded parts, so they take no column width.
		String paddedLabel = String.format(Locale.ROOT, "%-" + LABEL_COLUMN_WIDTH + "s", label);
		String paddedValue = String.format(Locale.ROOT, "%" + VALUE_COLUMN_WIDTH + "s", String.valueOf(value));
		return "\u00a77" + paddedLabel + "\u00a7f" + paddedValue;
	}
}

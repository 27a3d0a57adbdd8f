/*
 * Spawns a training spirit tied to the player when the meditation state starts. The player's
 * cursed technique number is rounded to an id, CT_CONFIG picks a texture name for it and
 * getAttackDamageForCT picks attack damage. The spirit is placed at the given coordinates, tagged
 * with its owner, given a 900 health base and an effect, then added to the server level. Nothing
 * happens unless the world is a ServerLevel and the entity a Player.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class MeditationStateEffectStartedappliedProcedure {

	/**
	 * Maps technique id to {texture name, label}; only index 0 is read here. Texture and damage
	 * are chosen separately, so id 16 keeps the default texture yet gets 14 damage.
	 */
	private static final java.util.Map<Integer, String[]> CT_CONFIG = java.util.Map.ofEntries(
		java.util.Map.entry(-99, new String[]{"training_spirit_default", "Non-Sorcerer"}),
		java.util.Map.entry(-1, new String[]{"training_spirit_default", "Maki / Heavenly Restriction"}),
		java.util.Map.entry(0, new String[]{"training_spirit_default", "Random"}),
		java.util.Map.entry(1, new String[]{"training_spirit_sukuna", "Sukuna"}),
		java.util.Map.entry(2, new String[]{"training_spirit_gojo", "Gojo"}),
		java.util.Map.entry(3, new String[]{"training_spirit_default", "Inumaki"}),
		java.util.Map.entry(4, new String[]{"training_spirit_default", "Jogo"}),
		java.util.Map.entry(5, new String[]{"training_spirit_yuta", "Okkotsu"}),
		java.util.Map.entry(6, new String[]{"training_spirit_megumi", "Megumi"}),
		java.util.Map.entry(7, new String[]{"training_spirit_kashimo", "Kashimo"}),
		java.util.Map.entry(8, new String[]{"training_spirit_default", "Dagon"}),
		java.util.Map.entry(9, new String[]{"training_spirit_default", "Tsukumo"}),
		java.util.Map.entry(10, new String[]{"training_spirit_default", "Choso"}),
		java.util.Map.entry(11, new String[]{"training_spirit_default", "Mei Mei"}),
		java.util.Map.entry(12, new String[]{"training_spirit_default", "Ishigori"}),
		java.util.Map.entry(13, new String[]{"training_spirit_default", "Nanami"}),
		java.util.Map.entry(14, new String[]{"training_spirit_default", "Hanami"}),
		java.util.Map.entry(15, new String[]{"training_spirit_mahito", "Mahito"}),
		java.util.Map.entry(16, new String[]{"training_spirit_default", "Mahoraga"}),
		java.util.Map.entry(17, new String[]{"training_spirit_default", "Takaba"}),
		java.util.Map.entry(18, new String[]{"training_spirit_default", "Geto"}),
		java.util.Map.entry(19, new String[]{"training_spirit_default", "Naoya"}),
		java.util.Map.entry(20, new String[]{"training_spirit_default", "Todo"}),
		java.util.Map.entry(21, new String[]{"training_spirit_default", "Itadori"}),
		java.util.Map.entry(22, new String[]{"training_spirit_default", "Jinichi"}),
		java.util.Map.entry(23, new String[]{"training_spirit_default", "Kurourushi"}),
		java.util.Map.entry(24, new String[]{"training_spirit_default", "Uraume"}),
		java.util.Map.entry(25, new String[]{"training_spirit_default", "Smallpox Deity"}),
		java.util.Map.entry(26, new String[]{"training_spirit_default", "Ogi"}),
		java.util.Map.entry(27, new String[]{"training_spirit_default", "Higuruma"}),
		java.util.Map.entry(28, new String[]{"training_spirit_default", "Angel"}),
		java.util.Map.entry(29, new String[]{"training_spirit_hakari", "Hakari"}),
		java.util.Map.entry(30, new String[]{"training_spirit_default", "Miguel"}),
		java.util.Map.entry(31, new String[]{"training_spirit_default", "Kusakabe"}),
		java.util.Map.entry(32, new String[]{"training_spirit_default", "Chojuro"}),
		java.util.Map.entry(33, new String[]{"training_spirit_default", "Yaga"}),
		java.util.Map.entry(34, new String[]{"training_spirit_default", "Kugisaki"}),
		java.util.Map.entry(35, new String[]{"training_spirit_default", "Junpei"}),
		java.util.Map.entry(36, new String[]{"training_spirit_default", "Nishimiya"}),
		java.util.Map.entry(37, new String[]{"training_spirit_default", "Dhruv"}),
		java.util.Map.entry(38, new String[]{"training_spirit_default", "Uro"}),
		java.util.Map.entry(39, new String[]{"training_spirit_default", "Yorozu"}),
		java.util.Map.entry(40, new String[]{"training_spirit_default", "Ino"}),
		java.util.Map.entry(41, new String[]{"training_spirit_default", "Kaori"}),
		java.util.Map.entry(42, new String[]{"training_spirit_default", "Combat"}),
		java.util.Map.entry(43, new String[]{"training_spirit_default", "Rozetsu"}),
		java.util.Map.entry(44, new String[]{"training_spirit_default", "Reggie Star"}),
		java.util.Map.entry(45, new String[]{"training_spirit_default", "Hazenoki"}),
		java.util.Map.entry(46, new String[]{"training_spirit_default", "Ranta"}),
		java.util.Map.entry(47, new String[]{"training_spirit_default", "Crystal Curse"}),
		java.util.Map.entry(48, new String[]{"training_spirit_default", "Dabura Karaba"}),
		java.util.Map.entry(999, new String[]{"training_spirit_default", "Modulo Yuji"})
	);

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;

		if (world instanceof ServerLevel serverLevel) {
			if (entity instanceof Player player) {
				if (player.m_9236_().m_5776_()) return;

				// Sent before the spawn attempt, so the message still shows if m_20615_ returns
				// null below.
				player.m_5661_(Component.m_237113_("\u00A76Your inner spirit awakens... Face yourself!"), false);

				double ct1 = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
				// Rounding sends 1.9999 to 2, the Gojo texture, where a plain cast would truncate
				// it to 1.
				int ctId = (int) Math.round(ct1);
				// Ids absent from the map, such as 49, get the default texture; the "Spirit" label
				// here is never read.
				String[] config = CT_CONFIG.getOrDefault(ctId, new String[]{"training_spirit_default", "Spirit"});
				String textureFallback = config[0];

				TrainingSpiritEntity spirit = JujutsucraftaddonModEntities.TRAINING_SPIRIT.get().m_20615_(serverLevel);
				if (spirit == null) return;

				// Random yaw in [0, 360) from the level's random source, pitch 0.
				spirit.m_7678_(x, y, z, world.m_213780_().m_188501_() * 360.0F, 0.0F);
				spirit.setTexture(textureFallback);
				// The id is stored as text, e.g. "5" for Okkotsu or "-99" for a non-sorcerer.
				spirit.setCTType(String.valueOf(ctId));
				spirit.setOwnerUUID(player.m_20148_());
				// The owner is recorded twice: the UUID through setOwnerUUID and the m_20149_()
				// string under "jjku_training_owner".
				spirit.getPersistentData().m_128359_("jjku_training_owner", player.m_20149_());

				String playerName = player.m_7755_().getString();
				spirit.m_6593_(Component.m_237113_("\u00A76" + playerName + " \u00A77[Spirit]"));
				spirit.m_20340_(true);
				// "jjku_training_damage" starts at 0 and "Spirit" is set to 1; neither is read in
				// this file.
				spirit.getPersistentData().m_128347_("jjku_training_damage", 0);
				spirit.getPersistentData().m_128347_("Spirit", 1);

				AttributeInstance spiritMaxHPAttr = spirit.m_21051_(Attributes.f_22276_);
				// The 900 base is applied only when the attribute exists; the m_21153_(m_21233_())
				// call below comes after this change, so it sees the new base.
				if (spiritMaxHPAttr != null) {
					spiritMaxHPAttr.m_22100_(900.0);
				}
				spirit.m_21153_(spirit.m_21233_());
				// Duration -1 and amplifier 253 as given, with both flags false.
				spirit.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 253, false, false));

				AttributeInstance attackAttr = spirit.m_21051_(Attributes.f_22281_);
				// Skipped when the attribute is absent, leaving the entity's own attack value.
				if (attackAttr != null) attackAttr.m_22100_(getAttackDamageForCT(ctId));

				// All setup happens before the entity is added, so it enters the level already
				// configured.
				serverLevel.m_7967_(spirit);
			}
		}
	}

	/**
	 * Returns 14 for ids 1, 2 and 16; 12 for 5, 7, 18 and 28; 10 for 6, 8, 15, 20 and 22; and 8
	 * for every other id, including -99, 0, 999 and ids missing from CT_CONFIG.
	 */
	private static double getAttackDamageForCT(int ctId) {
		return switch (ctId) {
			case 1 -> 14.0;  // Sukuna - strongest
			case 2 -> 14.0;  // Gojo
			case 16 -> 14.0; // Mahoraga
			case 5 -> 12.0;  // Okkotsu
			case 7 -> 12.0;  // Kashimo
			case 18 -> 12.0; // Geto
			case 28 -> 12.0; // Angel
			case 6 -> 10.0;  // Megumi
			case 8 -> 10.0;  // Dagon
			case 15 -> 10.0; // Mahito
			case 20 -> 10.0; // Todo
			case 22 -> 10.0; // Jinichi
			default -> 8.0;
		};
	}
}

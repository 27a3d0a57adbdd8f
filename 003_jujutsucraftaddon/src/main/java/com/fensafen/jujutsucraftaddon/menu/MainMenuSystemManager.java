/*
 * Builds a snapshot of a player's addon state for a menu, and runs menu actions by name on the
 * server. populateSnapshot reads the player's addon variables from their capability, or a fresh
 * default object if none is attached. It checks the unlock gates (game rules plus advancements)
 * and writes toggles, unlock flags, labels and hints into a CompoundTag under fixed string keys.
 * handleAction maps an action string to a procedure or to an existing button-message handler.
 * Before that it re-checks the same gates and sends a chat message when one fails. The canUse
 * helpers serve both paths, so the flags the menu shows and the checks the server enforces come
 * from the same code.
 */
package com.fensafen.jujutsucraftaddon.menu;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.AltarMessageSlider;
import com.fensafen.jujutsucraftaddon.network.CursedEnergySelectorButtonMessage;
import com.fensafen.jujutsucraftaddon.network.ElementsButtonMessage;
import com.fensafen.jujutsucraftaddon.network.EnchantYorozuButtonMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.SkillTreeButtonMessage;
import com.fensafen.jujutsucraftaddon.network.WorldSkillButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.BarToggle;
import com.fensafen.jujutsucraftaddon.procedures.CEVisionEnchantProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ConditionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DashTogglProcedure;
import com.fensafen.jujutsucraftaddon.procedures.DisableOrEnableAnimationsProcedure;
import com.fensafen.jujutsucraftaddon.procedures.FogToggle;
import com.fensafen.jujutsucraftaddon.procedures.FramesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level1Quest1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.Level2ReqProcedure;
import com.fensafen.jujutsucraftaddon.procedures.Level3ReqProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OstProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OverlayActiveOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnElementProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnYorozuProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectMastery;
import com.fensafen.jujutsucraftaddon.procedures.WaterWalkingOnKeyPressedProcedure;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class MainMenuSystemManager {
	/**
	 * Advancement ids used as unlock gates; hasAdvancement turns each into a ResourceLocation, and
	 * each canUse helper pairs with one id.
	 */
	private static final String SPECIAL_GRADE_ADV = "jujutsucraft:sorcerer_grade_special";
	private static final String GRADE_ONE_ADV = "jujutsucraft:sorcerer_grade_1";
	private static final String RCT_BURNOUT_ADV = "jujutsucraftaddon:reverse_cursed_burnout";
	private static final String RCT_MASTERY_ADV = "jujutsucraftaddon:reverse_cursed_mastery";
	private static final String SIMPLE_DOMAIN_ADV = "jujutsucraftaddon:perfect_simple_domain";
	private static final String EXTENSION_ADV = "jujutsucraftaddon:extension_technique";
	private static final String RCT_OUTPUT_ADV = "jujutsucraftaddon:reverse_cursed_output";
	private static final String BARRIERLESS_ADV = "jujutsucraftaddon:barrierless_domain_perfected";

	/**
	 * Private constructor: every member is static, so no instance is ever needed.
	 */
	private MainMenuSystemManager() {
	}

	/**
	 * Writes into the caller's tag in place and overwrites any keys already there; a null player
	 * or tag leaves the tag untouched.
	 */
	public static void populateSnapshot(Player player, CompoundTag tag) {
		if (player == null || tag == null)
			return;

		// When the capability is absent, the default object is only read for its field values and
		// is never attached to the player.
		JujutsucraftaddonModVariables.PlayerVariables addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Gates are evaluated once up front so the can* flags below all agree. hasAdvancement
		// answers false for anything but a ServerPlayer in a ServerLevel, so these gates read
		// false when a client-side player is passed.
		boolean canRctBurnout = canUseRctBurnout(player);
		boolean canRctMastery = canUseRctMastery(player);
		boolean canSimpleDomain = canUseSimpleDomain(player);
		boolean canExtension = canUseExtension(player);
		boolean canRctOutput = canUseRctOutput(player);
		boolean canBarrierless = canUseBarrierless(player);
		boolean canShieldModes = canUseShieldModes(player);
		boolean canWaterWalking = canUseWaterWalking(player);
		boolean hasYorozu = ReturnYorozuProcedure.execute(player);
		boolean hasMainHand = !player.m_21205_().m_41619_();
		String profession = cleanText(addon.Profession, "None");
		String element = cleanText(addon.Element, "None");
		double speedRatio = resolveSpeedRatio(player, addon);
		// CEShield is a double rounded to the nearest int, e.g. 2.6 becomes 3. Any value outside
		// 1..4 is labelled "Disabled" by shieldLabel and shieldSummary.
		int shieldMode = (int) Math.round(addon.CEShield);

		// The encodings differ per field. Navigation, water and animations count as on at 1.0. OST
		// and impact frames count as enabled at 0.0, the inverse. Dash, fog and bar are booleans
		// copied as they are.
		tag.m_128379_("utilityNavigation", addon.random == 1.0);
		tag.m_128379_("utilityWater", addon.water == 1.0);
		tag.m_128379_("utilityWaterUnlocked", canWaterWalking);
		tag.m_128379_("utilityOstEnabled", addon.OstVariable == 0.0);
		tag.m_128379_("utilityImpactFrames", addon.ImpactFramesVariable == 0.0);
		tag.m_128379_("utilityDash", addon.Dash);
		tag.m_128379_("utilityAnimations", addon.Run == 1.0);
		tag.m_128379_("utilityFog", addon.fog);
		tag.m_128379_("utilityBar", addon.bar);
		// Maps the ratio from resolveSpeedRatio onto the same five presets the utility_speed_*
		// actions set.
		tag.m_128359_("utilitySpeedLabel", speedLabel(speedRatio));
		tag.m_128359_("utilityHint", "Use Utility Systems to tune navigation, water walk, HUD and speed presets.");

		tag.m_128379_("rctBurnout", addon.BurnOutRCT);
		tag.m_128379_("rctMastery", addon.RCTMasteryOn);
		tag.m_128379_("simpleDomainToggle", addon.SimpleDomain);
		tag.m_128379_("extensionToggle", addon.InfusedDomain);
		tag.m_128379_("rctOutputToggle", addon.RCTOutputActive);
		tag.m_128379_("barrierlessToggle", addon.BarrierlessDomain);
		tag.m_128379_("canRctBurnout", canRctBurnout);
		tag.m_128379_("canRctMastery", canRctMastery);
		tag.m_128379_("canSimpleDomain", canSimpleDomain);
		tag.m_128379_("canExtension", canExtension);
		tag.m_128379_("canRctOutput", canRctOutput);
		tag.m_128379_("canBarrierless", canBarrierless);
		tag.m_128379_("canShieldModes", canShieldModes);
		tag.m_128405_("shieldMode", shieldMode);
		tag.m_128359_("shieldModeLabel", shieldLabel(shieldMode));
		tag.m_128359_("shieldModeSummary", shieldSummary(shieldMode));
		tag.m_128359_("rctHint", "Each button states the unlock gate, what turns on, and what the consequence is.");

		tag.m_128379_("toolHasYorozu", hasYorozu);
		tag.m_128379_("toolHasMainHand", hasMainHand);
		// Imbuing needs only a held item, while Yorozu enchants need both a held item and the
		// Yorozu route; this matches the requireHeldWeapon(false) and requireHeldWeapon(true)
		// checks in handleAction.
		tag.m_128379_("toolCanImbue", hasMainHand);
		tag.m_128379_("toolCanYorozu", hasYorozu && hasMainHand);
		tag.m_128347_("toolSP", addon.sp);
		tag.m_128359_("toolHint", hasYorozu ? "Yorozu route active. Spend SP on the held weapon only when the effect fits the build." : "Yorozu route locked. Premium CE enchants stay blocked until the route is active.");

		tag.m_128359_("professionName", profession);
		// The element goes through cleanText and then cleanElementText, so quotes, surrounding
		// spaces and the "Your Element: " prefix are all removed for display.
		tag.m_128359_("professionElement", cleanElementText(element));
		tag.m_128347_("professionLevel", addon.Level);
		// Profession checks ignore case and run after quotes are stripped, so a stored value like
		// "\"warrior\"" still counts as Warrior.
		tag.m_128379_("professionIsBlacksmith", "Blacksmith".equalsIgnoreCase(profession));
		tag.m_128379_("professionIsWarrior", "Warrior".equalsIgnoreCase(profession));
		tag.m_128379_("professionCanChooseElement", "Blacksmith".equalsIgnoreCase(profession) && ConditionProcedure.execute(player));
		tag.m_128379_("professionCanSkill1", "Warrior".equalsIgnoreCase(profession) && Level1Quest1Procedure.execute(player));
		tag.m_128379_("professionCanSkill2", "Warrior".equalsIgnoreCase(profession) && Level2ReqProcedure.execute(player));
		tag.m_128379_("professionCanSkill3", "Warrior".equalsIgnoreCase(profession) && Level3ReqProcedure.execute(player));
		tag.m_128359_("professionElementLine", ReturnElementProcedure.execute(player));
		tag.m_128359_("professionHint", professionHint(profession));
	}

	/**
	 * Returns false only for a null, blank or unrecognised action, and sends no message then.
	 * Every recognised action returns true, including those refused by a gate, so true means
	 * "handled", not "applied".
	 */
	public static boolean handleAction(ServerPlayer player, String action) {
		if (player == null || action == null || action.isBlank())
			return false;

		// Block coordinates of the player, computed once and passed to the handlers that take a
		// position.
		int x = player.m_20183_().m_123341_();
		int y = player.m_20183_().m_123342_();
		int z = player.m_20183_().m_123343_();

		switch (action) {
			case "utility_navigation" -> OverlayActiveOnKeyPressedProcedure.execute(player);
			// Each gated action re-checks its gate on the server, whatever the client menu showed,
			// and stops with a chat message if the gate fails.
			case "utility_water" -> {
				if (!canUseWaterWalking(player)) {
					sendLocked(player, "Water Walking exige gamerule ativa e rank Sorcerer Grade 1.");
					return true;
				}
				WaterWalkingOnKeyPressedProcedure.execute(player.m_9236_(), player);
			}
			case "utility_ost" -> OstProcedure.execute(player);
			case "utility_frames" -> FramesProcedure.execute(player);
			case "utility_dash" -> DashTogglProcedure.execute(player);
			case "utility_animations" -> DisableOrEnableAnimationsProcedure.execute(player.m_9236_(), x, y, z, player);
			case "utility_fog" -> FogToggle.execute(player.m_9236_(), player);
			case "utility_bar" -> BarToggle.execute(player.m_9236_(), player);
			// Speed presets pass slider indices 0..4 for 100%, 75%, 50%, 25% and 0% in that order.
			case "utility_speed_100" -> AltarMessageSlider.pressAction(player, 0);
			case "utility_speed_75" -> AltarMessageSlider.pressAction(player, 1);
			case "utility_speed_50" -> AltarMessageSlider.pressAction(player, 2);
			case "utility_speed_25" -> AltarMessageSlider.pressAction(player, 3);
			case "utility_speed_0" -> AltarMessageSlider.pressAction(player, 4);
			// The RCT toggles reuse WorldSkillButtonMessage button ids 0..5: burnout, mastery,
			// simple domain, extension, output, barrierless.
			case "rct_burnout" -> {
				if (!canUseRctBurnout(player)) {
					sendLocked(player, "Auto Burnout exige a mastery reverse_cursed_burnout.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 0, x, y, z);
			}
			case "rct_mastery" -> {
				if (!canUseRctMastery(player)) {
					sendLocked(player, "Auto RCT exige gamerule Auto RCT ativa e a mastery reverse_cursed_mastery.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 1, x, y, z);
			}
			case "rct_simple" -> {
				if (!canUseSimpleDomain(player)) {
					sendLocked(player, "Simple Domain toggle exige a mastery perfect_simple_domain.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 2, x, y, z);
			}
			case "rct_extension" -> {
				if (!canUseExtension(player)) {
					sendLocked(player, "Extension Technique exige gamerule OP Stuff ativa e a mastery extension_technique.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 3, x, y, z);
			}
			case "rct_output" -> {
				if (!canUseRctOutput(player)) {
					sendLocked(player, "RCT Output exige a mastery reverse_cursed_output.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 4, x, y, z);
			}
			case "rct_barrierless" -> {
				if (!canUseBarrierless(player)) {
					sendLocked(player, "Barrierless Domain exige gamerule OP Stuff ativa e a mastery barrierless_domain_perfected.");
					return true;
				}
				WorldSkillButtonMessage.handleButtonAction(player, 5, x, y, z);
			}
			// Shield mode numbers 0..4 line up with the cases of shieldLabel and shieldSummary;
			// setShieldMode applies the Special Grade gate to all five.
			case "shield_0" -> setShieldMode(player, 0);
			case "shield_1" -> setShieldMode(player, 1);
			case "shield_2" -> setShieldMode(player, 2);
			case "shield_3" -> setShieldMode(player, 3);
			case "shield_4" -> setShieldMode(player, 4);
			// Negative and positive energy only need a held item; every later tool action also
			// requires the Yorozu route.
			case "tool_negative" -> {
				if (!requireHeldWeapon(player, false)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 0, x, y, z);
			}
			case "tool_positive" -> {
				if (!requireHeldWeapon(player, false)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 1, x, y, z);
			}
			case "tool_infusion" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 2, x, y, z);
			}
			case "tool_regen" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 3, x, y, z);
			}
			case "tool_steal" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 4, x, y, z);
			}
			case "tool_unbreakable" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 5, x, y, z);
			}
			case "tool_infinity" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CursedEnergySelectorButtonMessage.handleButtonAction(player, 6, x, y, z);
			}
			// Vision calls its procedure directly with the level and position instead of going
			// through a button id.
			case "tool_vision" -> {
				if (!requireHeldWeapon(player, true)) return true;
				CEVisionEnchantProcedure.execute(player.m_9236_(), x, y, z, player);
			}
			case "tool_sharpness" -> {
				if (!requireHeldWeapon(player, true)) return true;
				EnchantYorozuButtonMessage.handleButtonAction(player, 0, x, y, z);
			}
			case "tool_looting" -> {
				if (!requireHeldWeapon(player, true)) return true;
				EnchantYorozuButtonMessage.handleButtonAction(player, 1, x, y, z);
			}
			case "tool_fire_aspect" -> {
				if (!requireHeldWeapon(player, true)) return true;
				EnchantYorozuButtonMessage.handleButtonAction(player, 2, x, y, z);
			}
			case "tool_lure" -> {
				if (!requireHeldWeapon(player, true)) return true;
				EnchantYorozuButtonMessage.handleButtonAction(player, 3, x, y, z);
			}
			// Element button ids 0..4 are lightning, fire, earth, water and wind; the profession
			// gate sits in selectElement.
			case "profession_element_lightning" -> selectElement(player, 0, x, y, z);
			case "profession_element_fire" -> selectElement(player, 1, x, y, z);
			case "profession_element_earth" -> selectElement(player, 2, x, y, z);
			case "profession_element_water" -> selectElement(player, 3, x, y, z);
			case "profession_element_wind" -> selectElement(player, 4, x, y, z);
			case "profession_skill_1" -> triggerWarriorSkill(player, 0, x, y, z);
			case "profession_skill_2" -> triggerWarriorSkill(player, 1, x, y, z);
			case "profession_skill_3" -> triggerWarriorSkill(player, 2, x, y, z);
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * A refused mode sends the locked message and leaves the current shield mode unchanged.
	 */
	private static void setShieldMode(ServerPlayer player, int mode) {
		if (!canUseShieldModes(player)) {
			sendLocked(player, "Shield modes exigem rank Sorcerer Grade Special.");
			return;
		}
		SelectMastery.execute(player.m_9236_(), player, mode);
	}

	/**
	 * Checks the empty hand first, so a player lacking both a held item and the Yorozu route only
	 * sees the hand message. Returns false after sending a message, and true when the action may
	 * go ahead.
	 */
	private static boolean requireHeldWeapon(ServerPlayer player, boolean requireYorozu) {
		if (player.m_21205_().m_41619_()) {
			sendLocked(player, "Segure a arma ou ferramenta que vai receber o efeito primeiro.");
			return false;
		}
		if (requireYorozu && !ReturnYorozuProcedure.execute(player)) {
			sendLocked(player, "Esse enchant exige a rota Yorozu ativa.");
			return false;
		}
		return true;
	}

	/**
	 * Reads the profession fresh from the capability instead of trusting the snapshot. A false
	 * ConditionProcedure result is reported to the player as an element already chosen.
	 */
	private static void selectElement(ServerPlayer player, int buttonId, int x, int y, int z) {
		String profession = cleanText(player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Profession, "None");
		if (!"Blacksmith".equalsIgnoreCase(profession)) {
			sendLocked(player, "Element selection e exclusiva da profession Blacksmith.");
			return;
		}
		if (!ConditionProcedure.execute(player)) {
			sendLocked(player, "Voce ja escolheu um elemento. So novos reroutes devem mudar isso.");
			return;
		}
		ElementsButtonMessage.handleButtonAction(player, buttonId, x, y, z);
	}

	/**
	 * buttonId picks which level requirement to test: 0 is level 1, 1 is level 2, 2 is level 3.
	 * Any other id is refused with the "not unlocked" message. The same id is then passed to
	 * SkillTreeButtonMessage.
	 */
	private static void triggerWarriorSkill(ServerPlayer player, int buttonId, int x, int y, int z) {
		String profession = cleanText(player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Profession, "None");
		if (!"Warrior".equalsIgnoreCase(profession)) {
			sendLocked(player, "Os unlocks de combo sao exclusivos da profession Warrior.");
			return;
		}
		boolean allowed = switch (buttonId) {
			case 0 -> Level1Quest1Procedure.execute(player);
			case 1 -> Level2ReqProcedure.execute(player);
			case 2 -> Level3ReqProcedure.execute(player);
			default -> false;
		};
		if (!allowed) {
			sendLocked(player, "Esse nivel ainda nao esta liberado. Revise o level atual e os proximos passos.");
			return;
		}
		SkillTreeButtonMessage.handleButtonAction(player, buttonId, x, y, z);
	}

	/**
	 * Needs both the water-walk game rule in the player's level and the Sorcerer Grade 1
	 * advancement; losing either locks it again.
	 */
	private static boolean canUseWaterWalking(Player player) {
		return player != null && player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK) && hasAdvancement(player, GRADE_ONE_ADV);
	}

	private static boolean canUseRctBurnout(Player player) {
		return player != null && hasAdvancement(player, RCT_BURNOUT_ADV);
	}

	/**
	 * The gates that read a game rule (auto RCT here, OP stuff for extension and barrierless) fail
	 * whenever that rule is off, even if the advancement is done.
	 */
	private static boolean canUseRctMastery(Player player) {
		return player != null && player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_AUTO_RCT) && hasAdvancement(player, RCT_MASTERY_ADV);
	}

	private static boolean canUseSimpleDomain(Player player) {
		return player != null && hasAdvancement(player, SIMPLE_DOMAIN_ADV);
	}

	private static boolean canUseExtension(Player player) {
		return player != null && player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF) && hasAdvancement(player, EXTENSION_ADV);
	}

	private static boolean canUseRctOutput(Player player) {
		return player != null && hasAdvancement(player, RCT_OUTPUT_ADV);
	}

	private static boolean canUseBarrierless(Player player) {
		return player != null && player.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF) && hasAdvancement(player, BARRIERLESS_ADV);
	}

	private static boolean canUseShieldModes(Player player) {
		return player != null && hasAdvancement(player, SPECIAL_GRADE_ADV);
	}

	/**
	 * Returns false unless the player is a ServerPlayer in a ServerLevel, and false when no
	 * advancement is registered under the id. Otherwise the answer is whether that player's
	 * progress on it is done.
	 */
	private static boolean hasAdvancement(Player player, String advancementId) {
		if (!(player instanceof ServerPlayer serverPlayer) || !(player.m_9236_() instanceof ServerLevel))
			return false;
		ResourceLocation id = new ResourceLocation(advancementId);
		return serverPlayer.f_8924_.m_129889_().m_136041_(id) != null && serverPlayer.m_8960_().m_135996_(serverPlayer.f_8924_.m_129889_().m_136041_(id)).m_8193_();
	}

	/**
	 * Thresholds sit between the presets: a ratio of 0.8 gives "75%" and 0.3 gives "25%". Anything
	 * below 0.20 gives "0%", and ratios above 1.0 still give "100%".
	 */
	private static String speedLabel(double speedRatio) {
		if (speedRatio >= 0.95)
			return "100%";
		if (speedRatio >= 0.70)
			return "75%";
		if (speedRatio >= 0.45)
			return "50%";
		if (speedRatio >= 0.20)
			return "25%";
		return "0%";
	}

	/**
	 * Divides the current movement-speed attribute value by TrueSpeed, taken as the unmodified
	 * speed. Example: TrueSpeed 0.1 and attribute 0.05 give 0.5, shown as "50%". When TrueSpeed is
	 * zero or less the base equals the current value, so the ratio is 1.0. A missing player, a
	 * missing attribute or a non-positive base also gives 1.0.
	 */
	private static double resolveSpeedRatio(Player player, JujutsucraftaddonModVariables.PlayerVariables addon) {
		if (player == null)
			return 1.0;
		AttributeInstance moveSpeed = player.m_21051_(Attributes.f_22279_);
		if (moveSpeed == null)
			return 1.0;
		double base = addon.TrueSpeed <= 0.0 ? moveSpeed.m_22115_() : addon.TrueSpeed;
		if (base <= 0.0)
			return 1.0;
		return moveSpeed.m_22115_() / base;
	}

	private static String shieldLabel(int shieldMode) {
		return switch (shieldMode) {
			case 1 -> "Damage Reductor";
			case 2 -> "Amplification Mode";
			case 3 -> "Falling Blossom Emotion";
			case 4 -> "Simple Domain Response";
			default -> "Disabled";
		};
	}

	private static String shieldSummary(int shieldMode) {
		return switch (shieldMode) {
			case 1 -> "Halves incoming combat/curse damage at CE cost.";
			case 2 -> "Triggers Domain Amplification automatically when damaged by CT pressure.";
			case 3 -> "Auto-loads Falling Blossom Emotion when sure-hit pressure starts.";
			case 4 -> "Auto-triggers Simple Domain inside domain-range punishment.";
			default -> "No automatic shield response is active.";
		};
	}

	/**
	 * Lowercases with Locale.ROOT so the match does not depend on the server locale. The input is
	 * never null because populateSnapshot passes it through cleanText first.
	 */
	private static String professionHint(String profession) {
		return switch (profession.toLowerCase(Locale.ROOT)) {
			case "blacksmith" -> "Blacksmith path lets you pick one permanent element. Choose carefully because the slot locks after selection.";
			case "warrior" -> "Warrior path unlocks combo levels in order. Only the next level stays clickable.";
			default -> "No profession route active. Profession-specific buttons stay blocked until the route exists.";
		};
	}

	/**
	 * Null, blank or any-case "None" becomes "None". Example: "Your Element: Fire" becomes "Fire".
	 * The prefix match is case-sensitive.
	 */
	private static String cleanElementText(String element) {
		if (element == null || element.isBlank() || "None".equalsIgnoreCase(element))
			return "None";
		if (element.startsWith("Your Element: "))
			return element.substring("Your Element: ".length());
		return element;
	}

	/**
	 * Removes every double quote, not only outer ones, then trims. Example: "\" Fire \"" becomes
	 * "Fire", and "\"  \"" becomes the fallback.
	 */
	private static String cleanText(String raw, String fallback) {
		if (raw == null)
			return fallback;
		String cleaned = raw.replace("\"", "").trim();
		return cleaned.isEmpty() ? fallback : cleaned;
	}

	/**
	 * Does nothing for a null player or a client-side level, so locked messages are sent once,
	 * from the server; the text is sent with the second argument false.
	 */
	private static void sendLocked(Player player, String message) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		player.m_5661_(Component.m_237113_(message), false);
	}
}

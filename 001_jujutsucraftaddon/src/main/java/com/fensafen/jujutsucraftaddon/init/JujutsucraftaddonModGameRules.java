/*
 * Declares the addon's world game rules as static keys, each registered with a command name, a
 * category and a typed default while the class initialises, and offers five readers that take a
 * LevelAccessor and return the current value of one integer rule. Values are held per world and
 * change through the gamerule command, so every reader answers for the world passed in and two
 * worlds can differ. Boolean rules and the remaining integer rules have no reader here and are
 * read through the keys themselves. getFatigueRate is the only reader that bounds its result; the
 * other four return the stored integer as is.
 */
package com.fensafen.jujutsucraftaddon.init;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.common.Mod;

/**
 * The addon's world game rules. All names start with "jjku"; most rules are also mirrored to the
 * server config by ServerConfigRegistry. The class is a mod-bus subscriber so that it loads, and the
 * rules register, while the mod is constructed, before any world is loaded.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JujutsucraftaddonModGameRules {
	/**
	 * Every key follows the same pattern: a registration call with the command name, the category
	 * that groups the rule in the world-creation rules screen, and a typed default, here the
	 * integer 100. Registration runs as the static fields initialise, in declaration order, so
	 * each name must differ from every other game rule name, vanilla or modded.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_DIFFICULTY = GameRules.m_46189_("jjkuMobDifficulty", GameRules.Category.MOBS, GameRules.IntegerValue.m_46312_(100));
	/**
	 * Integer rules take any int the gamerule command accepts, and nothing in this class bounds
	 * the spawning rates, so 0 or a negative value reaches the code that reads them exactly as
	 * set.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_MOB_SPAWNING_RATE = GameRules.m_46189_("jjkuMobSpawningRateJJC", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_CURSED_SPIRIT_RATE = GameRules.m_46189_("jjkuMobCursedSpiritSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_CURSE_USERS_RATE = GameRules.m_46189_("jjkuMobCurseUsersSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SORCERERS_RATE = GameRules.m_46189_("jjkuMobSorcerersSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	/**
	 * The group rates above and the Sukuna, Gojo and Toji rates here all share the default 100, so
	 * a new world starts with all seven spawning rates equal.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SUKUNA_RATE = GameRules.m_46189_("jjkuMobSukunaSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_GOJO_RATE = GameRules.m_46189_("jjkuMobGojoSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_TOJI_RATE = GameRules.m_46189_("jjkuMobTojiSpawningRate", GameRules.Category.SPAWNING, GameRules.IntegerValue.m_46312_(100));
	/**
	 * jjkuNoVanilla is the only SPAWNING boolean that starts true; the three SPAWNING booleans
	 * after it start false.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_VANILLA = GameRules.m_46189_("jjkuNoVanilla", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_STEVENSON = GameRules.m_46189_("jjkuNoStevenson", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_ARMORY_SPIRIT = GameRules.m_46189_("jjkuNoArmorySpirit", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SPAWN_CHANGER = GameRules.m_46189_("jjkuMobSpawnChanger", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Starts at 0, unlike the MOBS integer jjkuMobDifficulty, which starts at 100.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_CURSED_SPIRIT_REGEN = GameRules.m_46189_("jjkuCursedSpiritRegenRate", GameRules.Category.MOBS, GameRules.IntegerValue.m_46312_(0));
	/**
	 * This rule and the two native AI rules after it all start true.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NPC_FISTS = GameRules.m_46189_("jjkuMobFistsEffects", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SUKUNA_MOB_NATIVE_AI = GameRules.m_46189_("jjkuSukunaMobNativeAi", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_TOJI_MOB_NATIVE_AI = GameRules.m_46189_("jjkuTojiMobNativeAi", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
	/**
	 * First PLAYER rule; from here on nearly every rule is in PLAYER, except the DROPS rules for
	 * rare fingers, item drop rate and no drops, and the MOBS rule for mob OSTs.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_HARDCORE_MODE = GameRules.m_46189_("jjkuHardcoreMode", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_BLACK_FLASH_REWORKED = GameRules.m_46189_("jjkuBlackFlashReworked", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_BLACK_FLASH_NERF = GameRules.m_46189_("jjkuBlackFlashNerf", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * The command name is jjkuBlackFlashCutscene, so /gamerule jjkuBlackFlashCutscene true sets
	 * this key; the NO appears only in the Java field name, and the default is false.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_BLACK_FLASH_CUTSCENE = GameRules.m_46189_("jjkuBlackFlashCutscene", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_ZONE_STACK = GameRules.m_46189_("jjkuBlackFlashZoneStack", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * The caps start at different values: 100 for zone stacks here, 50 for Black Flash mastery,
	 * 300 for HP, 2400 for cursed energy, 20 for RCT level and 0 for power.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_ZONE_STACK_CAP = GameRules.m_46189_("jjkuBlackFlashZoneStackCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_BF_MASTERY_CAP = GameRules.m_46189_("jjkuBlackFlashMasteryCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(50));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_AIR_COMBAT = GameRules.m_46189_("jjkuAirCombat", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_LIMB_LOSS = GameRules.m_46189_("jjkuLimbLoss", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Starts at 1, as do the system upgrade difficulty, idle transfiguration multiplier,
	 * destruction level and Sukuna possession rate.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_LIMB_LOSS_SPEED = GameRules.m_46189_("jjkuLimbLossSpeed", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_HP_CAP = GameRules.m_46189_("jjkuHPCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(300));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_CE_CAP = GameRules.m_46189_("jjkuCursedEnergyCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(2400));
	/**
	 * The only cap that starts at 0.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_POWER_CAP = GameRules.m_46189_("jjkuPowerCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(0));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_POWER_PROGRESS = GameRules.m_46189_("jjkuNoPowerProgress", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Read through getSystemUpgradeDifficulty, which applies no lower bound.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SYSTEM_UPGRADE_DIFFICULTY = GameRules.m_46189_("jjkuSystemUpgradeDifficulty", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_FAME_LEVEL = GameRules.m_46189_("jjkuDisableFameLevel", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_OLD_REBIRTH = GameRules.m_46189_("jjkuOldRebirth", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Shop, skill tree and daily quests all start true, so a new world has all three on.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SHOP_ENABLED = GameRules.m_46189_("jjkuShopEnabled", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SKILL_TREE_ENABLED = GameRules.m_46189_("jjkuSkillTreeEnabled", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DAILY_QUESTS = GameRules.m_46189_("jjkuDailyQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * Registered as jjkuBindingVows while the field name says DISABLE; the default false belongs
	 * to the command name shown to players.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_BINDING_VOWS = GameRules.m_46189_("jjkuBindingVows", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_OVERPOWERED_STUFF = GameRules.m_46189_("jjkuOverpoweredMangaStuff", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_WATER_WALK = GameRules.m_46189_("jjkuWaterWalking", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * jjkuDisableRCT starts false while jjkuAutoRCT and the RCT limit after it start true.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_RCT = GameRules.m_46189_("jjkuDisableRCT", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_AUTO_RCT = GameRules.m_46189_("jjkuAutoRCT", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_RCT_LIMIT = GameRules.m_46189_("jjkuReverseCursedTechniqueLimit", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * Starts at 20, the same number as the fatigue rate below, but only the fatigue rate has a
	 * reader that clamps it.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_RCT_LEVEL_CAP = GameRules.m_46189_("jjkuRCTLevelCap", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(20));
	/**
	 * Starts at 20 ticks; getFatigueRate reads this key and raises 0 or any negative setting to 1.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_FATIGUE_RATE = GameRules.m_46189_("jjkuReverseCursedTechniqueFatigueRate", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(20));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_CURSED_SPIRIT_RCT = GameRules.m_46189_("jjkuCursedSpiritRCT", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * The random RCT, random simple domain, random domain expansion and random domain
	 * amplification disable rules all start false.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_RANDOM_RCT = GameRules.m_46189_("jjkuDisableRandomRCT", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_HEALER_HEALS_ENEMIES = GameRules.m_46189_("jjkuHealerHealsEnemies", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DOMAIN_NERF = GameRules.m_46189_("jjkuDomainNerf", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_OPEN_FOR_SUKUNA = GameRules.m_46189_("jjkuNoOpenForSukuna", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_RANDOM_SIMPLE_DOMAIN = GameRules.m_46189_("jjkuDisableRandomSimpleDomain", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_RANDOM_DOMAIN_EXPANSION = GameRules.m_46189_("jjkuDisableRandomDomainExpansion", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_DISABLE_RANDOM_DOMAIN_AMPLIFICATION = GameRules.m_46189_("jjkuDisableRandomDomainAmplification", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_DOMAIN_FAME_PERCENT = GameRules.m_46189_("jjkuDomainFamePercent", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(50));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_GOJO_ONLY_SIX_EYES = GameRules.m_46189_("jjkuGojoOnlySixEyes", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Starts at 5, which getSixEyesLevel documents as tenths, so a factor of 0.5.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SIX_EYES_LEVEL = GameRules.m_46189_("jjkuMultiplierSixEyes", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(5));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_GOJO_TP = GameRules.m_46189_("jjkuGojoTP", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(20));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_PURPLE_RANGE = GameRules.m_46189_("jjkuUnlimitedPurpleRange", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(15));
	/**
	 * Starts at 12, which getSukunaLevel documents as tenths, so a factor of 1.2.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SUKUNA_LEVEL = GameRules.m_46189_("jjkuMultiplierSukunaCE", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(12));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SUKUNA_DISMANTLE_ENTITY_MODE = GameRules.m_46189_("jjkuSukunaDismantleEntityMode", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_KENJAKU_LIMIT = GameRules.m_46189_("jjkuKenjakuLimit", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_CAN_STEAL_GOJO = GameRules.m_46189_("jjkuCanStealGojoBody", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_EXTRACTOR_ALLOW = GameRules.m_46189_("jjkuExtractorAllow", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_RANDOM_CT = GameRules.m_46189_("jjkuRandomCTChanger", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_MAHORAGA_CAN_ADAPT_EVERYTHING = GameRules.m_46189_("jjkuMahoragaCanAdaptEverything", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_REGENERATE_SHIKIGAMI = GameRules.m_46189_("jjkuRegenerateShikigami", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_RIKA_PURE_LOVE = GameRules.m_46189_("jjkuRikaPureLove", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(2));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_YOROZU_SPHERE_LIMIT = GameRules.m_46189_("jjkuYorozuSphereSizeLimit", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(30));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_IDLE_TRANSFIGURATION_LEVEL = GameRules.m_46189_("jjkuIdleTransfigurationPowerMultiplier", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_DESTRUCTION_LEVEL = GameRules.m_46189_("jjkuSkillDestructionLevel", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_TAKABA_REMOVE_ARMOR = GameRules.m_46189_("jjkuTakabaRemoveArmor", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SUKUNA_POSSESSION_ENABLED = GameRules.m_46189_("jjkuSukunaPossession", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * The possession rate starts at 1 and the possession health rule below at 40; neither has a
	 * reader in this class.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SUKUNA_POSSESSION_RATE = GameRules.m_46189_("jjkuSukunaPossessionRate", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(1));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SUKUNA_HEALTH_POSSESSION = GameRules.m_46189_("jjkuSukunaHealthPossession", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(40));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SUKUNA_VESSEL_LOCK_ABILITIES = GameRules.m_46189_("jjkuSukunaVesselLockAbilities", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_ONLY_ONE_SUKUNA = GameRules.m_46189_("jjkuOnlyOneSukunaVessel", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_RARE_SUKUNA_FINGERS = GameRules.m_46189_("jjkuRareSukunaFingers", GameRules.Category.DROPS, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_FINGER_RESET = GameRules.m_46189_("jjkuFingerReset", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_CAN_TAME_SUKUNA = GameRules.m_46189_("jjkuCanTameSukuna", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_CAN_SUKUNA_GET_ADVANCEMENTS = GameRules.m_46189_("jjkuCanSukunaGetAdvancements", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * The only key whose Java name lacks the JJKU prefix; its command name jjkuEnableSukunaPVP
	 * still starts with jjku.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> ENABLE_SUKUNA_PVP = GameRules.m_46189_("jjkuEnableSukunaPVP", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SUKUNA_ENCHAIN = GameRules.m_46189_("jjkuSukunaEnchain", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_SUKUNA_ENCHAIN_TRANSFER_RATE = GameRules.m_46189_("jjkuSukunaEnchainTransferRate", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(5));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_GETO_KEEP_SPIRITS = GameRules.m_46189_("jjkuGetoKeepSpirits", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_GETO_ABSORB_SPIRITS_ON_KILL = GameRules.m_46189_("jjkuGetoAbsorbSpiritsOnKill", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Item drop rate starts at 100 and sits in DROPS with jjkuRareSukunaFingers above and
	 * jjkuNoDrops below.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_DROP_RATE = GameRules.m_46189_("jjkuItemDropRate", GameRules.Category.DROPS, GameRules.IntegerValue.m_46312_(100));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_DROPS = GameRules.m_46189_("jjkuNoDrops", GameRules.Category.DROPS, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_CULLING_GAMES = GameRules.m_46189_("jjkuCullingGames", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_OST_PLAYER = GameRules.m_46189_("jjkuOstPlayer", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	/**
	 * The only MOBS rule in this stretch; the rules after it return to PLAYER.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_MOB_OSTS = GameRules.m_46189_("jjkuMobOsts", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_WUKONG_BGM = GameRules.m_46189_("jjkuWukongBGM", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_TUCA_DONCA = GameRules.m_46189_("jjkuPlayTucaDonca", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	// Not in the guide's rule list. jjkuNoCooldown is named in the older guide; the other three names
	// follow the jjku pattern of the rest.
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_NO_COOLDOWN = GameRules.m_46189_("jjkuNoCooldown", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
	/**
	 * Starts at 20, an integer next to the boolean jjkuAirCombat rule, which itself starts false.
	 */
	public static final GameRules.Key<GameRules.IntegerValue> JJKU_AIR_COMBAT_RATE = GameRules.m_46189_("jjkuAirCombatRate", GameRules.Category.PLAYER, GameRules.IntegerValue.m_46312_(20));
	/**
	 * History mode and spawn protection both start true.
	 */
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_HISTORY_MODE = GameRules.m_46189_("jjkuHistoryMode", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
	public static final GameRules.Key<GameRules.BooleanValue> JJKU_SPAWN_PROTECTION = GameRules.m_46189_("jjkuSpawnProtection", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

	/**
	 * Fatigue interval of reverse cursed technique, in ticks. Callers take the tick count modulo this
	 * value, so it is at least 1.
	 */
	public static int getFatigueRate(LevelAccessor world) {
		// Clamps from below only: a setting of 20 returns 20, while 0 or -5 both return 1, which
		// keeps a later modulo from dividing by zero, which would throw ArithmeticException, or
		// working with a negative interval.
		return Math.max(1, world.m_6106_().m_5470_().m_46215_(JJKU_FATIGUE_RATE));
	}

	/** Health and damage of difficulty mobs, in percent. */
	public static int getMobDifficulty(LevelAccessor world) {
		// Returned with no clamp: 100 leaves mob health and damage unchanged, 150 makes them 1.5
		// times, and 0 or a negative setting is passed on to the caller as is.
		return world.m_6106_().m_5470_().m_46215_(JJKU_DIFFICULTY);
	}

	/** Cost factor of a technique switch under Six Eyes, in tenths. */
	public static int getSixEyesLevel(LevelAccessor world) {
		// No clamp; the default 5 stands for 0.5 and a setting of 15 for 1.5.
		return world.m_6106_().m_5470_().m_46215_(JJKU_SIX_EYES_LEVEL);
	}

	/** Cost factor of a technique switch under the Sukuna effect, in tenths. */
	public static int getSukunaLevel(LevelAccessor world) {
		// No clamp; the default 12 stands for 1.2, so a switch costs 20 percent more than at a
		// setting of 10.
		return world.m_6106_().m_5470_().m_46215_(JJKU_SUKUNA_LEVEL);
	}

	/** Factor on the Cursed Level thresholds of the grade ranks. */
	public static int getSystemUpgradeDifficulty(LevelAccessor world) {
		// No clamp; the default 1 leaves the thresholds as they are and 3 triples them, while 0 or
		// a negative setting is returned unchanged.
		return world.m_6106_().m_5470_().m_46215_(JJKU_SYSTEM_UPGRADE_DIFFICULTY);
	}
}

/*
 * Tests of behaviour the systems add outside their commands: every event subscriber class is
 * registered, kills credit advancements and clan XP, clan and config bonuses change attributes on
 * later ticks, timed cleanup removes entities, and settings and one-time markers survive a
 * restart. Most tests join a player at a distant spot and change one value through vars, jjc, a
 * game rule, a packet or ServerConfigRegistry. They advance time with game.tick and then read the
 * attribute, inventory, chat or file that should follow. Shared settings are put back in finally
 * blocks so a failed assertion leaves nothing changed for other tests.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.*;
import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;
import com.fensafen.jujutsucraftaddon.network.GameChangePacket;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.StandInModLoader;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** The systems' other jobs: their event subscribers, kill credit, mastery and clan passives, VIPs, and what the world keeps. */
class MoreSystemsTest {
	private final StandInGame game = StandInGame.start();

	/** The non-command event subscribers of the systems. */
	private static final String[] SUBSCRIBERS = {
			"AbyssalGravityTechniqueProcedure", "AdminGojoBlueEvents", "AdminGojoCanonicalDefenseEvents", "AdminGojoStateSyncEvents", "AdminGojoTickEvents", "AdminGojoVisionEvents",
			"AirFollowEvents", "AntiGravityFallDamageEvents", "ArmorAnimationFactory", "AwakeningEvents", "BindingVowEvents", "BirdStrikeReaper",
			"BlackHoleLifecycleEvents", "BonusSpMigrationEvents", "BrainDamageSyncEvents", "ClanChatEvent", "ClanGameplayEvents", "ClanLevelBuffEvents",
			"ClanManager", "ClanNameTagEvent", "CompleteDomainEvents", "CtHistoryTracker", "CustomTechniqueBossSpawnEvents", "CuttingSlashAbility",
			"DeathPaintingUseBlockEvents", "DomainCutinEvents", "DomainExpansionAdvancementGuard", "DomainVariantUnlockEvents", "DungeonCompletionEvents", "DungeonLootManager",
			"EarthWallAbility", "EnchainedAdvancementFallbackEvents", "FameLevelGuardEvents", "GetoAbsorbSpiritsOnKillEvents", "GetoExtensionEvents", "GetoKeepSpiritsEvents",
			"GetoKeepSpiritsTickEvents", "GetoRestoreRetryEvents", "GetoRuleHardFixEvents", "GilgameshPortalSkillSystem", "GojoDuelEvents", "GojoQuest",
			"GojoStanceModeEvents", "HeianGear", "HistoryMobDropFilterEvents", "HitTwitchEvents", "HpCapEvents", "ISOHBypassInfinityHandler",
			"InventoryBackupStore", "ItemAnimationFactory", "ItemDropProcedure", "JJKURDamageEvents", "JacobLadderFixEvents", "JjcTransientEntityReaper",
			"JjcVariablesTrackingEvents", "JjkuEventManager", "JjkuSpawnProtectionEvents", "JjkuStructureClaimEvents", "JujutsucraftaddonModScreens", "MahitoCloneGunEvents",
			"MahoragaAdaptation", "MahoragaPerformance", "MasteryAdvancementGuard", "MegumiExtensionEvents", "MegumiGuardEvents", "MegumiShadowTransportEvents",
			"MegumiShikigamiModeEvents", "MegumiWheelDeathResetEvents", "MobKillAdvancementHandler", "ModerationEnforcementEvents", "ModuleYujiBlackFlashProcedure", "ModuleYujiBloodDamageBudget",
			"ModuleYujiBloodShieldEvents", "ModuleYujiCasterLock", "ModuleYujiDismantleGuardProcedure", "ModuleYujiExtensionEvents", "ModuleYujiHighOutputDismantleProcedure", "ModuleYujiMultiPiercingBloodProcedure",
			"ModuleYujiNpcEntity", "ModuleYujiRadialDismantleReleaseProcedure", "ModuleYujiToxicBloodProcedure", "ModuleYujiVisualEntity", "MoonDregsTechniqueSwitchEvents", "MovementLockOn",
			"NanamiExtensionChargeEvents", "NanamiExtensionEvents", "PlayerAnimTrackingEvents", "PlayerCTOverrideManager", "PlayerStateRepairEvents", "PowerLevelGuardEvents",
			"PowerLevelHealMigration", "PrisonRealmSeal", "ProfessionSpecial", "ProjectionSorceryEvents", "ProjectionSorceryHelper", "ProtectedRegionEvents",
			"QuestEngine", "QuestStateService", "QuestTrackEvents", "RaceBuffs", "RandomQuestEvents", "RebirthAttributeEvents",
			"RebirthQuestTracker", "RejectedZeninQuestEvents", "RenderFingerToolTipEvent", "RevampGameplayEvents", "SacredTechniqueProcedure", "ServerConfigLifecycleHandler",
			"ShikigamiDupeFixEvents", "SixEyesQuest", "SixEyesQuestEvents", "SkillTreeBuffEvents", "SongOfTimeAbility", "SpawnCloneProcedure",
			"StorySummons", "SukunaEnchainEvents", "SukunaHeianBossEntity", "SwapWithYourVowEvents", "TechniqueHotbarClientEvents", "TechniqueHotbarSystemManager",
			"TengenTechniqueProcedure", "TodoExtensionEvents", "TodoSwapItemEvents", "ToggleDeathPersistEvents", "TojiIsohChainCombatEvents", "TrainerGojoInteractEvents",
			"TraitAddonEvents", "TraitClanConfigEvents", "TsukumoExtensionChargeEvents", "UroExtensionEvents", "VipChatPrefixEvents", "VipWelcomeEvents",
			"WaterWalkingDefaultEvents", "WoodBarrageEvents", "WoodDomainEvents", "WoodEvents", "WoodRegistration", "WoodViresAdvancementEvent",
			"YujiQuestEvents", "YukiExtensionEvents", "YutaCopiedAdaptation", "YutaRikaCompanionEvents", "YutaRingStateEvents", "YutaStorageMenu",
			"YutaTechniqueResetHandler"};

	/** A mob of that type at x/z, killed by the player's blow. */
	private LivingEntity kill(ServerPlayer killer, EntityType<?> type, String... flags) {
		// The flags are set before the mob is added to the world, so they are present from its
		// first moment there, two blocks along x from the killer at y 64.
		Entity mob = type.m_20615_(game.overworld());
		mob.m_6034_(killer.m_20185_() + 2, 64, killer.m_20189_());
		for (String flag : flags)
			mob.getPersistentData().m_128379_(flag, true);
		game.overworld().m_7967_(mob);
		((LivingEntity) mob).m_6469_(killer.m_269291_().m_269075_(killer), 100000);
		// The mob must already be dead from the 100000-point blow tied to the killer; a survivor
		// would give no kill credit to test.
		assertFalse(mob.m_6084_());
		return (LivingEntity) mob;
	}

	@Test
	void theGameRegistersTheEventSubscribersOfEverySystem() {
		// Starts with every expected name and removes each one found, so what remains is what was
		// not registered; the TreeSet keeps that failure list sorted.
		Set<String> missing = new TreeSet<>(List.of(SUBSCRIBERS));
		for (Class<?> c : StandInModLoader.getSubscribers()) {
			// a nested subscriber counts for the class it stands in
			String name = c.getName().substring(c.getPackageName().length() + 1);
			// For example, a.b.Outer$Inner loses its package and dot to become Outer$Inner and
			// then counts as Outer.
			missing.remove(name.contains("$") ? name.substring(0, name.indexOf('$')) : name);
		}
		// The failure message lists the classes the loader skipped, which helps tell a skipped
		// class from one that was never a subscriber.
		assertEquals(Set.of(), missing, StandInModLoader.getSkippedClasses().toString());
	}

	@Test
	void killingAnAddonBossGrantsItsMobKillAdvancements() {
		ServerPlayer p = game.joinSecondPlayer("H9MobHunter");
		// Each test that spawns mobs uses its own distant spot, here 3820.5 on x and z, away from
		// the other tests' players.
		p.m_6034_(3820.5, 64, 3820.5);
		kill(p, JujutsucraftaddonModEntities.DARKNESS_BOSS.get());
		assertTrue(has(p, "jujutsucraftaddon:mob_hunter_root"));
		assertTrue(has(p, "jujutsucraftaddon:custom_boss_hunter_root"));
		assertTrue(has(p, "jujutsucraftaddon:mob_kills/darkness_boss"));
	}

	@Test
	void aMasteryTheServerSwitchedOffIsTakenBackWhenEarned() {
		ServerPlayer p = game.joinSecondPlayer("H9Mastery");
		// The rule is switched on only inside the try and always switched back off, even when the
		// assertion fails.
		var rule = game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_DISABLE_RANDOM_RCT);
		rule.m_46246_(true, game.server());
		try {
			award(p, "jujutsucraft:reverse_cursed_technique_1");
			// With the rule on, the award is taken back straight away, so has already reports
			// false.
			assertFalse(has(p, "jujutsucraft:reverse_cursed_technique_1"));
		} finally {
			rule.m_46246_(false, game.server());
		}
		// The same award holds once the rule is off, showing that the refusal came only from the
		// rule.
		award(p, "jujutsucraft:reverse_cursed_technique_1");
		assertTrue(has(p, "jujutsucraft:reverse_cursed_technique_1"));
	}

	@Test
	void clanKillsRaiseTheClanLevelAndWithItTheMembersHealth() {
		ServerPlayer p = game.joinSecondPlayer("H9ClanBuff");
		p.m_6034_(3840.5, 64, 3840.5);
		// Max health is read before the clan exists, so the later comparisons measure the clan
		// buff alone.
		double before = p.m_21233_();
		sendFrom(p, new ClanActionPacket(ClanActionPacket.CREATE, "H9Buff", "HBF"));
		ClanData clan = ClanManager.getPlayerClan(p.m_20148_());
		assertNotNull(clan, game.chatOf(p).toString());
		try {
			// 5 clan XP a kill; level 2 needs 100
			for (int i = 0; i < 20; i++)
				kill(p, JujutsucraftModEntities.SUKUNA.get());
			// 20 kills at 5 XP each make exactly the 100 needed for level 2.
			assertEquals(2, clan.getClanLevel());
			assertTrue(game.chatOf(p).contains("[Clan] Your clan reached level 2!"), game.chatOf(p).toString());
			// The buff is not applied at the kill itself; after 100 ticks, level 2 must add 1.0
			// max health.
			game.tick(100);
			assertEquals(before + 1.0, p.m_21233_(), 1e-6);
		} finally {
			ClanManager.forceDeleteClan(clan.getClanId());
		}
		// Deleting the clan removes the buff on a later tick as well, so another 100 ticks run
		// before health must be back at the starting value.
		game.tick(100);
		assertEquals(before, p.m_21233_(), 1e-6);
	}

	@Test
	void theInumakiClanRunsFasterOnlyWhileItIsTheirClan() {
		ServerPlayer p = game.joinSecondPlayer("H9Inumaki");
		double before = p.m_21051_(Attributes.f_22279_).m_22135_();
		vars(p).Clans = "Inumaki";
		game.tick(1);
		assertEquals(before + 0.04, p.m_21051_(Attributes.f_22279_).m_22135_(), 1e-6);
		game.tick(1);
		// A second tick still shows +0.04, so the bonus is applied once and not added again on
		// every tick.
		assertEquals(before + 0.04, p.m_21051_(Attributes.f_22279_).m_22135_(), 1e-6);
		vars(p).Clans = "Gojo";
		game.tick(1);
		// Switching the clan name away takes the bonus off on the next tick.
		assertEquals(before, p.m_21051_(Attributes.f_22279_).m_22135_(), 1e-6);
	}

	@Test
	void aClanBonusFollowsTheServerConfigWithinFiveSeconds() {
		ServerPlayer p = game.joinSecondPlayer("H9Fushiguro");
		var damage = p.m_21051_(Attributes.f_22281_);
		double before = damage.m_22135_();
		// The old setting is saved so the finally block can put it back.
		double old = ServerConfigRegistry.getDouble("Clan Bonuses.fushiguro_damage");
		vars(p).Clans = "Fushiguro";
		ServerConfigRegistry.set("Clan Bonuses.fushiguro_damage", 1.5);
		try {
			game.tick(100);
			// The bonus equals (setting − 1) times the m_22115_ value: 0.5 times at 1.5, and 1.0
			// times at 2.0 below.
			assertEquals(before + 0.5 * damage.m_22115_(), damage.m_22135_(), 1e-6);
			ServerConfigRegistry.set("Clan Bonuses.fushiguro_damage", 2.0);
			// 100 ticks are the five seconds of the test name at 20 ticks per second, so a config
			// change must be picked up within that time.
			game.tick(100);
			assertEquals(before + damage.m_22115_(), damage.m_22135_(), 1e-6);
		} finally {
			ServerConfigRegistry.set("Clan Bonuses.fushiguro_damage", old);
		}
	}

	@Test
	void thrownScissorsAreClearedAwayOnceTheyOutliveTheirAgeCap() {
		Entity scissors = JujutsucraftModEntities.ENTITY_SCISSORS.get().m_20615_(game.overworld());
		scissors.m_6034_(3900.5, 64, 3900.5);
		game.overworld().m_7967_(scissors);
		// The entity must still be present after 380 ticks and gone after 440 in total, so the age
		// cap falls between those two.
		game.tick(380);
		assertFalse(scissors.m_213877_());
		game.tick(60);
		assertTrue(scissors.m_213877_());
	}

	@Test
	void theCursedWombIsRefusedWithoutYujisTechniqueAndToACursedSpirit() {
		ServerPlayer p = game.joinSecondPlayer("H9Womb");
		// Each of the three uses changes one condition: no technique, then technique 21 with the
		// cursed-spirit flag, then the flag cleared; only the last may succeed.
		assertEquals(InteractionResult.FAIL, game.use(p, "jujutsucraftaddon:cursed_womb").m_19089_());
		jjc(p).PlayerCurseTechnique = 21;
		vars(p).IsCursedSpirit = true;
		assertEquals(InteractionResult.FAIL, game.use(p, "jujutsucraftaddon:cursed_womb").m_19089_());
		vars(p).IsCursedSpirit = false;
		assertNotEquals(InteractionResult.FAIL, game.use(p, "jujutsucraftaddon:cursed_womb").m_19089_());
		p.m_5810_();
	}

	@Test
	void aTextFieldLeftEmptyIsRepairedWhenThePlayerRespawns() {
		ServerPlayer p = game.joinSecondPlayer("H9Repair");
		// Both text fields are set to null before the death, and after respawn each must read as
		// an empty string, not null.
		vars(p).Trait = null;
		jjc(p).PlayerSelectCurseTechniqueName = null;
		p.m_6469_(p.m_269291_().m_269264_(), 1000);
		ServerPlayer back = game.respawn(p);
		assertEquals("", vars(back).Trait);
		assertEquals("", jjc(back).PlayerSelectCurseTechniqueName);
	}

	@Test
	void aVipGetsTheWelcomeGiftOnceAndTheChatPrefix() {
		// A fixed UUID is passed instead of a generated one, and the test expects this player to
		// be treated as a VIP.
		UUID id = UUID.fromString("5e1f2a3b-4c5d-4e6f-8a7b-9c0d1e2f3a4b");
		ServerPlayer vip = game.joinSecondPlayer("H9Vip", id);
		// away from the spawn, where the other tests' players stand and the bosses they spawn fight
		vip.m_6034_(6600.5D, 64.0D, 6600.5D);
		// Holding 16 of the item after 100 ticks is the welcome gift; the lambda builds the
		// failure text only when the check fails.
		game.tick(100);
		assertEquals(16, vip.m_150109_().m_18947_(Items.f_41837_), () -> "alive " + vip.m_6084_() + ", health " + vip.m_21223_() + ", chat " + game.chatOf(vip));
		assertTrue(game.chatOf(vip).contains("Welcome-gift delivered \u2014 enjoy!"), game.chatOf(vip).toString());
		game.restartServer();
		game.tick(100);
		// no second gift; the one more is the Birch Rover bonus (wood_vires, the same player) 200 ticks after the login
		assertEquals(17, vip.m_150109_().m_18947_(Items.f_41837_), () -> "alive " + vip.m_6084_() + ", health " + vip.m_21223_() + ", chat " + game.chatOf(vip));
		// Clearing the chat makes the line said after the restart the only one checked.
		game.clearChat();
		game.say(vip, "hi");
		// the chat line names the sender once, before the VIP prefix and the message
		assertTrue(game.chat().contains("<H9Vip> [VIP] hi"), game.chat().toString());
	}

	@Test
	void theWorldKeepsItsBalanceDialsRebirthQuestsLootOverridesAndOneTimeMarkers() throws Exception {
		Path world = game.gameDir().resolve("saves/World");
		var hpCap = game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_HP_CAP);
		var waterWalk = game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_WATER_WALK);
		// The rules' current values are saved so the finally block can restore them.
		int capBefore = hpCap.m_46288_();
		boolean walkBefore = waterWalk.m_46223_();
		// The multiplier goes through the client packet channel; 1.7 has to come back as the
		// damage multiplier for the same key after the restart.
		JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(0, "sukuna_dismantle", 1.7F));
		game.command("/jjkur rebirth setquest 6 H9Trial 4");
		game.command("/jjkudungeonloot add yuki \"jujutsucraftaddon:clan_changer\" 1 2 0.5");
		// If the one-time resets ran again at the restart they would replace these values, so 400
		// and false surviving is the check that they did not.
		hpCap.m_151489_(400, game.server());
		waterWalk.m_46246_(false, game.server());
		try {
			game.restartServer();
			assertEquals(1.7F, GameChangeManager.getDamageMult("sukuna_dismantle"), 1e-6);
			assertTrue(Files.readString(world.resolve("serverconfig/jjkugamechange.json")).contains("sukuna_dismantle"));
			assertEquals("H9Trial", RebirthQuestConfig.getQuest(6).key);
			assertTrue(Files.readString(world.resolve("serverconfig/jjkur_rebirth_quests.json")).contains("H9Trial"));
			// Exactly one override for yuki is expected, the entry the command added.
			assertEquals(1, DungeonLootConfig.get(game.server()).getOverride("yuki").size());
			assertTrue(Files.exists(world.resolve("data/" + DungeonLootConfig.DATA_ID + ".dat")));
			// the one-time resets ran at the first start and are not run again
			assertTrue(Files.exists(world.resolve("serverconfig/jjku_hpcap_v921.done")));
			assertEquals(400, hpCap.m_46288_());
			assertTrue(Files.exists(world.resolve("data/jjku_water_walking_default.dat")));
			assertFalse(waterWalk.m_46223_());
		} finally {
			// Each change is undone its own way: the multiplier set back to 1.0, the quest
			// removed, the override cleared and both rules restored.
			JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(0, "sukuna_dismantle", 1.0F));
			game.command("/jjkur rebirth removequest 6");
			DungeonLootConfig.get(game.server()).clearOverride("yuki");
			hpCap.m_151489_(capBefore, game.server());
			waterWalk.m_46246_(walkBefore, game.server());
		}
	}
}

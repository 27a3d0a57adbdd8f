/*
 * Checks weapons and tools that react to a held use, a release, held ticks or a hit. A test gives
 * the host player a technique and cursed energy with sorcerer(), uses an item through the test
 * game, ticks the game, and reads the player's variables, the stack's tag, cooldowns, effects or a
 * skeleton's health. The BeforeEach and AfterEach methods save and put back the host's technique
 * and cursed energy, while each test also resets the traits, tags, effects and entities it set, in
 * a finally block or its last lines.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Weapons and tools: charged on a held right button and fired on release, ticking in the hand, or hitting a mob. */
class WeaponItemsTest {
	/** The host's technique and cursed energy before the test (sorcerer() changes them): the next test finds them as they were. */
	private double technique, power, powerMax;

	@BeforeEach
	void rememberTheHostsTechnique() {
		// Reads the host's values before any test body runs.
		JujutsucraftModVariables.PlayerVariables base = baseVars(StandInGame.start().player());
		technique = base.PlayerCurseTechnique;
		power = base.PlayerCursePower;
		powerMax = base.PlayerCursePowerMAX;
	}

	@AfterEach
	void restoreTheHostsTechnique() {
		// Puts the three saved values back even after a failed test.
		JujutsucraftModVariables.PlayerVariables base = baseVars(StandInGame.start().player());
		base.PlayerCurseTechnique = technique;
		base.PlayerCursePower = power;
		base.PlayerCursePowerMAX = powerMax;
	}

	private static JujutsucraftaddonModVariables.PlayerVariables vars(ServerPlayer p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static JujutsucraftModVariables.PlayerVariables baseVars(ServerPlayer p) {
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	private static int count(ServerPlayer p, Item item) {
		return p.m_150109_().m_18947_(item);
	}

	/** A skeleton standing in the level at the offset from the host player. */
	private static Skeleton skeleton(StandInGame game, double dx, double dz) {
		ServerPlayer p = game.player();
		// The skeleton is made in the player's own level and placed at the player's height.
		Skeleton s = EntityType.f_20524_.m_20615_(p.m_9236_());
		s.m_6034_(p.m_20185_() + dx, p.m_20186_(), p.m_20189_() + dz);
		p.m_9236_().standInAdd(s);
		return s;
	}

	/** The host's technique and cursed energy for the test, and a game time past any start-up cooldown. */
	private static void sorcerer(StandInGame game, double ct, double power) {
		baseVars(game.player()).PlayerCurseTechnique = ct;
		baseVars(game.player()).PlayerCursePower = power;
		baseVars(game.player()).PlayerCursePowerMAX = power;
		// A game time under 100 ticks is moved past once; later calls see a later time and skip
		// the wait.
		if (game.overworld().m_46467_() < 100)
			game.tick(100);
	}

	@Test
	void excaliburChargesWhileHeldAndCutsOnRelease() {
		StandInGame game = StandInGame.start();
		// Technique 122 is the one the Excalibur accepts, with 5000 cursed energy to pay for the
		// cut.
		sorcerer(game, 122, 5000);
		try {
			game.clearChat();
			game.use("jujutsucraftaddon:sacred_excalibur");
			// the first use tick counts 0 held ticks: 37 ticks hold the charge 36 ticks, 40% of the 90-tick maximum
			game.tick(37);
			assertTrue(game.actionBar().stream().anyMatch(l -> l.startsWith("Sagrado: Excalibur 40% | CE ")), game.actionBar().toString());
			// Releasing the held use fires the cut and takes cursed energy.
			game.release();
			assertTrue(baseVars(game.player()).PlayerCursePower < 5000, String.valueOf(baseVars(game.player()).PlayerCursePower));
			// the cut leaves the sword on cooldown: the game does not use it for a while, on the server or the client
			assertEquals(net.minecraft.world.InteractionResult.PASS, game.useHeld().m_19089_());
			assertTrue(game.localPlayer().m_36335_().m_41519_(JujutsucraftaddonModItems.SACRED_EXCALIBUR.get()));
			// the player's tick counts the cooldown down (38 ticks for this charge): then a new charge begins
			game.tick(40);
			assertEquals(net.minecraft.world.InteractionResult.CONSUME, game.useHeld().m_19089_());
		} finally {
			// The finally block resets the player, the sword's cooldown and the technique, so a
			// failed assertion leaves none of them behind.
			game.player().m_5810_();
			game.player().m_36335_().m_41527_(JujutsucraftaddonModItems.SACRED_EXCALIBUR.get());
			baseVars(game.player()).PlayerCurseTechnique = 0;
		}
	}

	@Test
	void theCustomTechniqueWeaponsRefuseOtherTechniques() {
		StandInGame game = StandInGame.start();
		// Technique 1 is neither 122 nor 119, so both items refuse.
		sorcerer(game, 1, 5000);
		game.clearChat();
		game.use("jujutsucraftaddon:sacred_excalibur");
		game.use("jujutsucraftaddon:ea_enuma_elish");
		// A few ticks let both refusal messages reach the action bar.
		game.tick(5);
		assertTrue(game.actionBar().contains("Somente usuarios da CT Sagrado podem empunhar a Excalibur."), game.actionBar().toString());
		assertTrue(game.actionBar().contains("Somente usuarios da CT Gilgamesh podem usar a Ea."), game.actionBar().toString());
		// No item stays in use and no cursed energy is taken.
		assertFalse(game.player().m_6117_());
		assertEquals(5000, baseVars(game.player()).PlayerCursePower);
		baseVars(game.player()).PlayerCurseTechnique = 0;
	}

	@Test
	void eaEnumaElishDrawsCursedEnergyWhileChannelledAndIsSpentFiringOnRelease() {
		StandInGame game = StandInGame.start();
		// Technique 119 is the one the Ea accepts.
		sorcerer(game, 119, 5000);
		try {
			game.clearChat();
			game.use("jujutsucraftaddon:ea_enuma_elish");
			// the start cost is paid when the channel begins
			assertEquals(4500, baseVars(game.player()).PlayerCursePower);
			game.tick(40);
			// Channelling for 40 ticks keeps drawing energy below the 4500 left after the start
			// cost.
			assertTrue(baseVars(game.player()).PlayerCursePower < 4500, String.valueOf(baseVars(game.player()).PlayerCursePower));
			game.release();
			// fired: the Ea is spent, and a new one must wait for the recharge
			assertEquals(0, count(game.player(), JujutsucraftaddonModItems.EA_ENUMA_ELISH.get()));
			game.clearChat();
			game.use("jujutsucraftaddon:ea_enuma_elish");
			// The recharge is checked at once, with no ticks between firing and the new use.
			assertTrue(game.actionBar().contains("Ea ainda esta em recarga."), game.actionBar().toString());
		} finally {
			game.player().m_5810_();
			baseVars(game.player()).PlayerCurseTechnique = 0;
		}
	}

	@Test
	void theSwordMasterSwordDismantlesAroundOnASneakingChargeRelease() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		// Only a player with the Sword Master trait can use the sword as a weapon, as the next
		// test shows.
		vars(p).TraitSwordMaster = true;
		// The skeleton stands 2 blocks along x, inside the area the release strikes.
		Skeleton near = skeleton(game, 2, 0);
		try {
			float health = near.m_21223_();
			// The charge is made while sneaking, which is what makes the release dismantle around
			// the player.
			p.m_20260_(true);
			game.use("jujutsucraftaddon:sword_master_sword");
			game.tick(40);
			game.release();
			assertTrue(near.m_21223_() < health, near.m_21223_() + " of " + health);
			// The release also starts the cooldown kept under jjku_sm_dismantle_cd in the player's
			// persistent data.
			assertTrue(p.getPersistentData().m_128451_("jjku_sm_dismantle_cd") > 0);
		} finally {
			p.m_20260_(false);
			p.getPersistentData().m_128473_("jjku_sm_dismantle_cd");
			vars(p).TraitSwordMaster = false;
			near.m_146870_();
		}
	}

	@Test
	void theSwordMasterSwordIsOnlyAWeaponForSwordMasters() {
		StandInGame game = StandInGame.start();
		vars(game.player()).TraitSwordMaster = false;
		// Without the trait the use passes and nothing is left in use.
		assertEquals(net.minecraft.world.InteractionResult.PASS, game.use("jujutsucraftaddon:sword_master_sword").m_19089_());
		assertFalse(game.player().m_6117_());
	}

	@Test
	void theKenjakuBallHitsTheFirstEnemyInItsLineAndIsSpent() {
		StandInGame game = StandInGame.start();
		sorcerer(game, 1, 5000);
		ServerPlayer p = game.player();
		// an earlier test may leave the host dead, and only a living player throws the ball
		float hostHealth = p.m_21223_();
		p.m_21153_(p.m_21233_());
		// Yaw 0 and pitch 0 face level along +z, where the skeleton stands 6 blocks ahead.
		p.m_146922_(0.0F);
		p.m_146926_(0.0F);
		// away from the spawn, where other tests leave players and summons in the line
		p.m_6034_(-4000.5D, 64.0D, 0.5D);
		Skeleton target = skeleton(game, 0, 6);
		try {
			float health = target.m_21223_();
			game.use("jujutsucraftaddon:kenjaku_ball");
			assertTrue(target.m_21223_() < health, target.m_21223_() + " of " + health);
			assertEquals(0, count(p, JujutsucraftaddonModItems.KENJAKU_BALL.get()));
		} finally {
			target.m_146870_();
			// The host goes back to the spawn and to its earlier health.
			p.m_6034_(0.5D, 64.0D, 0.5D);
			p.m_21153_(hostHealth);
		}
	}

	@Test
	void theArtifactStoresCursedEnergyWhileHeldInUse() {
		StandInGame game = StandInGame.start();
		// With 100 cursed energy, ten held ticks drain a known amount.
		sorcerer(game, 1, 100);
		game.use("jujutsucraftaddon:artifact");
		game.tick(10);
		game.release();
		// one cursed energy a held tick moves from the player into the stack
		assertEquals(10.0, game.player().m_21205_().m_41784_().m_128459_("CE"));
		// At most 91 leaves one point of room over the exact 90, which is 100 minus 10.
		assertTrue(baseVars(game.player()).PlayerCursePower <= 91, String.valueOf(baseVars(game.player()).PlayerCursePower));
	}

	@Test
	void theSecondArtifactStoresItsOwnersTechniqueAndGivesItBackToTheOwner() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		// The stored technique is 7; changing the player to 3 afterwards shows that the second use
		// gives back the stored value.
		baseVars(p).PlayerCurseTechnique = 7;
		baseVars(p).PlayerCurseTechnique2 = 7;
		game.clearChat();
		game.use("jujutsucraftaddon:artifact_2");
		assertTrue(game.chat().contains("Stored Success"), game.chat().toString());
		baseVars(p).PlayerCurseTechnique = 3;
		baseVars(p).PlayerCurseTechnique2 = 3;
		game.useHeld();
		assertEquals(7, baseVars(p).PlayerCurseTechnique);
		assertEquals(7, baseVars(p).PlayerCurseTechnique2);
		// Giving the technique back spends the artifact.
		assertEquals(0, count(p, JujutsucraftaddonModItems.ARTIFACT_2.get()));
		baseVars(p).PlayerCurseTechnique = 0;
		baseVars(p).PlayerCurseTechnique2 = 0;
	}

	@Test
	void theSecondArtifactUsedUpIsTheHeldOneNotAnotherFurtherUpTheInventory() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		ItemStack other = new ItemStack(JujutsucraftaddonModItems.ARTIFACT_2.get());
		// A second artifact holding technique 5 sits in slot 0 while slot 1 is selected, so a
		// search by item type would find it first.
		other.m_41784_().m_128347_("CT", 5);
		p.m_150109_().f_35974_.set(0, other);
		p.m_150109_().f_35977_ = 1;
		baseVars(p).PlayerCurseTechnique2 = 7;
		try {
			game.use("jujutsucraftaddon:artifact_2");
			game.useHeld();
			assertEquals(7, baseVars(p).PlayerCurseTechnique2);
			// The selected slot is empty after the use, so the held artifact was the one spent.
			assertTrue(p.m_21205_().m_41619_(), "the used artifact is still held: " + p.m_21205_());
			// The other artifact keeps its stored 5.
			assertEquals(5.0, p.m_150109_().f_35974_.get(0).m_41784_().m_128459_("CT"));
		} finally {
			p.m_150109_().f_35974_.set(0, ItemStack.f_41583_);
			p.m_150109_().f_35974_.set(1, ItemStack.f_41583_);
			p.m_150109_().f_35977_ = 0;
			baseVars(p).PlayerCurseTechnique = 0;
			baseVars(p).PlayerCurseTechnique2 = 0;
		}
	}

	@Test
	void theOkkotsuSwordCopiesItsTechniqueWhileHeldUntilTheManifestationEnds() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		// Passive Copy Mode with TimeLeft 3 makes the manifestation end within a few ticks.
		vars(p).Mode = "Passive Copy Mode";
		vars(p).TimeLeft = 3;
		baseVars(p).PlayerCurseTechnique2 = 0;
		game.use("jujutsucraftaddon:sword_okkotsu_two");
		// The skill value is written on the held sword right after the use, before any tick reads
		// it.
		p.m_21205_().m_41784_().m_128347_("skill", 1534);
		try {
			game.tick(2);
			// Two ticks later the copied technique 15 is in the second slot, the manifestation is
			// on and the sword is gone.
			assertEquals(15, baseVars(p).PlayerCurseTechnique2);
			assertTrue(p.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()));
			assertEquals(0, count(p, JujutsucraftaddonModItems.SWORD_OKKOTSU_TWO.get()));
			// the manifestation counts TimeLeft down and ends at 0: Yuta's technique comes back
			game.tick(4);
			assertFalse(p.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()));
			assertEquals(5, baseVars(p).PlayerCurseTechnique);
			assertEquals(5, baseVars(p).PlayerCurseTechnique2);
			// TimeLeft is refilled to 6000 when the manifestation ends.
			assertEquals(6000, vars(p).TimeLeft);
		} finally {
			vars(p).Mode = "";
			vars(p).TimeLeft = 0;
			p.m_21195_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
			baseVars(p).PlayerCurseTechnique = 0;
			baseVars(p).PlayerCurseTechnique2 = 0;
		}
	}

	@Test
	void aMobHitWithTheMobTamerBecomesThePlayers() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		Skeleton mob = skeleton(game, 1, 1);
		try {
			game.use("jujutsucraftaddon:mob_tamer");
			// attack returns true when the hit lands.
			assertTrue(game.attack(p, mob));
			// The mob's OWNER_UUID now holds the player's UUID string.
			assertEquals(p.m_20149_(), mob.getPersistentData().m_128461_("OWNER_UUID"));
		} finally {
			mob.m_146870_();
		}
	}

	@Test
	void aHitWithTheWukongStaffStrengthensTheWielderAndWeakensTheTarget() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		Skeleton mob = skeleton(game, 1, 1);
		try {
			game.use("jujutsucraftaddon:wukong_staff");
			float health = mob.m_21223_();
			assertTrue(game.attack(p, mob));
			// A plain hit gives the wielder two effects and the target one.
			assertNotNull(p.m_21124_(MobEffects.f_19600_));
			assertNotNull(p.m_21124_(MobEffects.f_19596_));
			assertNotNull(mob.m_21124_(MobEffects.f_19613_));
			// in Mode the staff also stops the target's healing
			p.m_21205_().m_41784_().m_128379_("Mode", true);
			assertTrue(game.attack(p, mob));
			assertTrue(mob.m_21023_(JujutsucraftaddonModMobEffects.ANTI_HEAL.get()));
			// The health check spans both hits, against the value read before the first.
			assertTrue(mob.m_21223_() < health);
		} finally {
			p.m_21195_(MobEffects.f_19600_);
			p.m_21195_(MobEffects.f_19596_);
			mob.m_146870_();
		}
	}

	@Test
	void yutasRingOpensTheCursedWeaponStorageOnlyForYutasTechnique() {
		StandInGame game = StandInGame.start();
		ServerPlayer p = game.player();
		baseVars(p).PlayerCurseTechnique = 1;
		game.clearChat();
		game.use("jujutsucraftaddon:yuta_ring");
		// Any other technique gets a chat refusal and no screen.
		assertTrue(game.chat().contains("Only Yuta CT can open Yuta Storage"), game.chat().toString());
		assertEquals(null, game.screen());
		baseVars(p).PlayerCurseTechnique = 5;
		try {
			game.use("jujutsucraftaddon:yuta_ring");
			// Technique 5 opens the storage screen.
			assertEquals("YutaStorageScreen", game.lastScreen());
		} finally {
			// The screen is closed even when an assertion fails.
			game.escape();
			baseVars(p).PlayerCurseTechnique = 0;
		}
	}
}

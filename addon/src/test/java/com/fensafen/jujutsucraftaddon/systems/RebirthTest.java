/*
 * Checks both rebirth paths on a joined player. In the first path, ready builds a player who meets
 * rebirth 1, the request is sent through sendFrom, and the player variables, advancements, chat
 * and max health are read back. The tier test kills bosses with kill and presses skill-tree button
 * 6 twice, before and after the last boss. It sees first the list of kills still needed and then
 * the tier saved in the player's persistent data.
 */
package com.fensafen.jujutsucraftaddon.systems;

import static com.fensafen.jujutsucraftaddon.command.PlayerJobSupport.*;
import static com.fensafen.jujutsucraftaddon.systems.Sys.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JjkuRebirthPerformMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

/** Rebirth: RebirthManager (the rebirth tab's request) and RebirthSystemManager (the skill tree's tier rebirth button). */
class RebirthTest {
	private final StandInGame game = StandInGame.start();

	/** A player who meets every requirement of rebirth 1. */
	private ServerPlayer ready(String name) {
		ServerPlayer p = game.joinSecondPlayer(name);
		award(p, "jujutsucraft:sorcerer_grade_special");
		award(p, "jujutsucraft:black_flash");
		jjc(p).PlayerFame = 30000;
		jjc(p).PlayerCurseTechnique = 5;
		vars(p).sp = 700;
		vars(p).CursedLevel = 1200;
		// the request is dropped within 20 ticks of the last one (and of the world's start)
		game.tick(20);
		return p;
	}

	@Test
	void aRebirthRequestResetsProgressAndKeepsTheTechnique() {
		ServerPlayer p = ready("RebirthOne");
		sendFrom(p, new JjkuRebirthPerformMessage());
		assertEquals(1, vars(p).rebirthLevel);
		assertEquals(0, jjc(p).PlayerFame);
		// Skill points and cursed level drop from 700 and 1200 to 0, and fame from 30000, while
		// technique 5 is kept.
		assertEquals(0, vars(p).sp);
		assertEquals(0, vars(p).CursedLevel);
		assertEquals(5, jjc(p).PlayerCurseTechnique);
		assertFalse(has(p, "jujutsucraft:black_flash"));
		assertTrue(game.chatOf(p).stream().anyMatch(l -> l.contains("R E B I R T H   1  /  7")), game.chatOf(p).toString());
	}

	@Test
	void underTheOldRebirthRuleTheRequestIsTurnedAway() {
		ServerPlayer p = ready("RebirthOld");
		// The rule is on only for this request and is turned off in finally, so it is not left on
		// for later tests.
		game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_OLD_REBIRTH).m_46246_(true, game.server());
		try {
			sendFrom(p, new JjkuRebirthPerformMessage());
		} finally {
			game.server().m_129900_().m_46170_(JujutsucraftaddonModGameRules.JJKU_OLD_REBIRTH).m_46246_(false, game.server());
		}
		assertEquals(0, vars(p).rebirthLevel);
		assertTrue(game.chatOf(p).contains("[Rebirth] Old grade-rebirth is active - rebirth via the Upgrade menu (Skill Points)."), game.chatOf(p).toString());
	}

	@Test
	void aRebornPlayerGetsItsExtraHealthBackAfterDying() {
		ServerPlayer p = ready("RebirthRespawn");
		sendFrom(p, new JjkuRebirthPerformMessage());
		assertEquals(30, p.m_21233_());
		p.m_6469_(p.m_269291_().m_269264_(), 1000);
		// respawn gives a new player object, so the checks after it read back, not p; the 1000
		// generic damage above kills outright.
		ServerPlayer back = game.respawn(p);
		assertEquals(1, vars(back).rebirthLevel);
		assertEquals(30, back.m_21233_());
	}

	private void kill(ServerPlayer killer, EntityType<?> type) {
		Entity boss = type.m_20615_(game.overworld());
		boss.m_6034_(5, 64, 5);
		game.overworld().m_7967_(boss);
		((LivingEntity) boss).m_6469_(killer.m_269291_().m_269075_(killer), 100000);
		// Asserting the boss is dead makes a survivor fail here rather than in the rebirth checks.
		assertFalse(boss.m_6084_());
	}

	@Test
	void theTierRebirthAsksForTheFourBossKillsAndCoinsAndTakesTheTechnique() {
		ServerPlayer p = game.joinSecondPlayer("TierRebirth");
		award(p, "jujutsucraft:sorcerer_grade_special");
		award(p, "jujutsucraft:fame_special");
		award(p, "jujutsucraft:mastery_domain_expansion");
		advancement("jujutsucraftaddon:grade_wu");
		vars(p).levelrct = 1;
		jjc(p).PlayerCurseTechnique = 5;
		p.m_150109_().m_36054_(new ItemStack(JujutsucraftaddonModItems.JUJUTSU_COIN.get(), 64));
		kill(p, JujutsucraftModEntities.SUKUNA.get());
		kill(p, JujutsucraftModEntities.SUKUNA_FUSHIGURO.get());
		kill(p, JujutsucraftModEntities.SUKUNA_PERFECT.get());
		// With three of the four bosses dead, the first press is refused and lists the Gojo kill
		// still needed.
		sendFrom(p, new SkillTreeSPButtonMessage(6, 0, 64, 0));
		assertTrue(game.chatOf(p).contains(" - Abater Gojo"), game.chatOf(p).toString());
		// A missing compound or key reads as empty or 0, so tier 0 also holds when nothing was
		// ever stored.
		assertEquals(0, p.getPersistentData().m_128469_("jjkur_rebirth").m_128451_("tier"));
		kill(p, JujutsucraftModEntities.GOJO_SATORU.get());
		sendFrom(p, new SkillTreeSPButtonMessage(6, 0, 64, 0));
		assertEquals(1, p.getPersistentData().m_128469_("jjkur_rebirth").m_128451_("tier"));
		assertTrue(has(p, "jujutsucraftaddon:grade_wu"));
		// The tier rebirth takes the grade advancement, the technique and all 64 coins, while
		// grade_wu stays.
		assertFalse(has(p, "jujutsucraft:sorcerer_grade_special"));
		assertEquals(0, jjc(p).PlayerCurseTechnique);
		assertEquals(0, p.m_150109_().m_18947_(JujutsucraftaddonModItems.JUJUTSU_COIN.get()));
	}
}

/*
 * Checks what a dungeon boss death does. An admin loot override set with /jjkudungeonloot replaces
 * the drop, and the kill grants that boss's advancement. Each distinct boss also adds one entry to
 * the killer's "jjku_dungeon_kills" list, and five distinct entries grant Dungeon Master. Every
 * boss is spawned by command at y 64, z 40 with its health set to 1, so one game.attack kills it.
 * Results are read from nearby items, the player's advancements and persistent data.
 */
package com.fensafen.jujutsucraftaddon.dungeon;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.advancements.Advancement;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Dungeon bosses: the loot an admin set for a boss drops when a player kills it, and the kill counts toward Dungeon Master. */
class DungeonBossTest {
	/**
	 * Spawns at x, 64, 40 as a COMMAND spawn; callers pass different x values so bosses and their
	 * drops don't overlap.
	 */
	static <T extends LivingEntity> T spawn(StandInGame game, EntityType<T> type, int x) {
		return type.m_262496_(game.overworld(), new BlockPos(x, 64, 40), MobSpawnType.COMMAND);
	}

	/**
	 * Looks up an advancement by path in the jujutsucraftaddon namespace, from the server's
	 * advancement list.
	 */
	static Advancement advancement(StandInGame game, String path) {
		return game.server().m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon", path));
	}

	/**
	 * Collects every item entity in the entity's box grown by 2.0.
	 */
	static List<ItemEntity> itemsNear(StandInGame game, Entity where) {
		return game.overworld().m_6443_(ItemEntity.class, where.m_20191_().m_82400_(2.0D), e -> true);
	}

	@Test
	void aKilledDungeonBossDropsItsLootOverrideAndGrantsItsAdvancement() {
		StandInGame game = StandInGame.start();
		ServerPlayer player = game.player();
		Advancement defeated = advancement(game, "defeated_todo_dungeon");
		// The two 3s and 1.0 are chosen so that the drop below is one stack of exactly 3; a
		// positive return means the command accepted them.
		assertTrue(game.command("/jjkudungeonloot add todo \"jujutsucraftaddon:cursed_fragment\" 3 3 1.0") > 0, game.chat().toString());
		try {
			LivingEntity boss = spawn(game, JujutsucraftaddonModEntities.DUNGEON_TODO.get(), 40);
			// Health 1 lets a single attack kill the boss.
			boss.m_21153_(1.0F);
			game.attack(boss);
			assertTrue(boss.m_213877_());
			List<ItemEntity> drops = itemsNear(game, boss);
			// Exactly one item entity: the override's stack, with nothing else dropped there.
			assertEquals(1, drops.size(), drops.toString());
			assertEquals("cursed_fragment", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(drops.get(0).m_32055_().m_41720_()).m_135815_());
			assertEquals(3, drops.get(0).m_32055_().m_41613_());
			assertTrue(game.player().m_8960_().m_135996_(defeated).m_8193_());
			ListTag kills = game.player().getPersistentData().m_128437_("jjku_dungeon_kills", 8);
			assertTrue(kills.toString().contains("todo"), kills.toString());
		} finally {
			game.command("/jjkudungeonloot clear todo");
		}
	}

	@Test
	void dungeonMasterNeedsFiveDifferentBossesAndARepeatKillDoesNotCount() {
		StandInGame game = StandInGame.start();
		// A separate player starts with an empty kill list, which the counts below rely on.
		ServerPlayer hunter = game.joinSecondPlayer("T29Hunter");
		Advancement master = advancement(game, "dungeon_master");
		List<EntityType<? extends LivingEntity>> bosses = List.of(JujutsucraftaddonModEntities.DUNGEON_TODO.get(), JujutsucraftaddonModEntities.DUNGEON_TODO.get(),
				JujutsucraftaddonModEntities.DUNGEON_NANAMI.get(), JujutsucraftaddonModEntities.DUNGEON_MEI_MEI.get(), JujutsucraftaddonModEntities.DUNGEON_LARUE.get());
		// x steps by 4 before each spawn, so the bosses stand at 64, 68, 72, 76 and 80, and the
		// fifth at 84.
		int x = 60;
		for (EntityType<? extends LivingEntity> type : bosses) {
			LivingEntity boss = spawn(game, type, x += 4);
			boss.m_21153_(1.0F);
			game.attack(hunter, boss);
			assertTrue(boss.m_213877_());
		}
		assertEquals(4, hunter.getPersistentData().m_128437_("jjku_dungeon_kills", 8).size());
		// Four distinct bosses are one short of the five required.
		assertFalse(hunter.m_8960_().m_135996_(master).m_8193_());
		LivingEntity fifth = spawn(game, JujutsucraftaddonModEntities.DUNGEON_YUKI.get(), x + 4);
		fifth.m_21153_(1.0F);
		game.attack(hunter, fifth);
		assertEquals(5, hunter.getPersistentData().m_128437_("jjku_dungeon_kills", 8).size());
		// The fifth distinct boss brings the list to 5 and grants the advancement.
		assertTrue(hunter.m_8960_().m_135996_(master).m_8193_());
	}
}

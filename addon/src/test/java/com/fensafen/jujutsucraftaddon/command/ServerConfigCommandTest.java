/*
 * Checks operator commands that change server-wide settings. These cover the server config JSON
 * and its reload, the damage multiplier TOML read at start, and the domain radius in the base
 * mod's map variables. They also cover per-boss loot overrides in DungeonLootConfig. Each test
 * puts back what it changed in a finally block, so later tests see the earlier values.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Server-wide tuning and config: /jjkuserverchange, /jjkugamechange, /jjkur damage, /jjkuDomainSizeSet, /jjkudungeonloot. */
class ServerConfigCommandTest {
	private final StandInGame game = StandInGame.start();

	@Test
	void anOperatorEditsTheServerConfigFileAndReloadsIt() throws IOException {
		game.clearChat();
		game.command("/jjkuserverchange");
		// The bare command opens the config screen; escape closes it before the save subcommand
		// runs.
		assertEquals("ServerChangeScreen", game.lastScreen());
		game.escape();
		// save writes the current values to the file, which is then read to find the current
		// boss_count entry.
		game.command("/jjkuserverchange save");
		Path file = game.gameDir().resolve("saves/World/serverconfig/jjkur_server_config.json");
		String saved = Files.readString(file);
		int old = ServerConfigRegistry.getInt("Event Settings.boss_count");
		assertTrue(saved.contains("\"Event Settings.boss_count\": " + old), saved);
		try {
			// Only the file is edited, so the registry can only show 4 if reload read it from
			// disk.
			Files.writeString(file, saved.replace("\"Event Settings.boss_count\": " + old, "\"Event Settings.boss_count\": 4"));
			game.command("/jjkuserverchange reload");
			assertTrue(game.chat().contains("[JJKUR] Server config reloaded from disk and applied to the world."), game.chat().toString());
			assertEquals(4, ServerConfigRegistry.getInt("Event Settings.boss_count"));
		} finally {
			// The original text is written back and reloaded so the registry matches it again.
			Files.writeString(file, saved);
			game.command("/jjkuserverchange reload");
		}
	}

	@Test
	void anOperatorListsTheDamageMultipliersReadFromTheConfigFileAtStart() throws IOException, InterruptedException {
		// a game of its own, started after the operator edited its config file
		Path dir = Files.createTempDirectory("jjkur-config");
		Path file = dir.resolve("config/JJKUR Damage Multipliers.toml");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "[General]\n\tblack_flash = 2.5\n");
		// The multipliers are read when the game starts, so a separate JVM is launched. It uses
		// the same classpath and its own game directory, which already holds the edited file.
		Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dstandin.gameDir=" + dir, "-cp",
				System.getProperty("java.class.path"), StandInGame.class.getName()).redirectErrorStream(true).start();
		// Commands are fed on stdin; quit ends the process, and closing the stream marks the end
		// of input.
		other.getOutputStream().write("/jjkur damage list\nquit\n".getBytes(StandardCharsets.UTF_8));
		other.getOutputStream().close();
		// readAllBytes blocks until the process closes its output; waitFor then has 60 seconds to
		// confirm it exited.
		String out = new String(other.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(other.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("[chat] === JJKUR Damage Multipliers ==="), out);
		// Either decimal separator is accepted, so the check holds whatever the default locale
		// formats; \R matches any line break.
		assertTrue(out.matches("(?s).*\\[chat\\]   black_flash: +2[.,]50x\\R.*"), out);
		assertTrue(out.matches("(?s).*\\[chat\\]   dismantle: +1[.,]00x\\R.*"), out);
		// the values the file lacked are written to it with their defaults
		assertTrue(Files.readString(file).contains("dismantle = 1.0"), Files.readString(file));
	}

	@Test
	void anOperatorSetsTheDomainExpansionSize() {
		JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(game.overworld());
		double old = map.DomainExpansionRadius;
		try {
			game.clearChat();
			// The radius argument 30 is reported as the double 30.0 and stored in the map
			// variables.
			game.command("/jjkuDomainSizeSet 30");
			assertTrue(game.chat().contains("Domain Size now Is: 30.0"), game.chat().toString());
			assertEquals(30.0D, map.DomainExpansionRadius);
		} finally {
			map.DomainExpansionRadius = old;
		}
	}

	@Test
	void anOperatorOverridesABossLootAndClearsItAgain() {
		DungeonLootConfig loot = DungeonLootConfig.get(game.server());
		try {
			game.clearChat();
			// an item id holds a ':', so the string argument takes it in quotes
			game.command("/jjkudungeonloot add mahito \"jujutsucraftaddon:clan_changer\" 1 3 0.5");
			// The chance 0.5 is shown as @50% and the counts 1 3 as ×1-3.
			assertTrue(game.chat().contains("Added drop to mahito: jujutsucraftaddon:clan_changer ×1-3 @50%"), game.chat().toString());
			game.command("/jjkudungeonloot show mahito");
			// show lists each drop of the override with its index.
			assertTrue(game.chat().contains("  [0] jujutsucraftaddon:clan_changer × 1-3 (50%)"), game.chat().toString());
			assertEquals(1, loot.getOverride("mahito").size());
			game.command("/jjkudungeonloot clear mahito");
			// clear removes the override entirely, so getOverride gives null rather than an empty
			// list.
			assertNull(loot.getOverride("mahito"));
		} finally {
			loot.clearOverride("mahito");
		}
	}

	@Test
	void aLootDropTakesTheSuggestedItemIdWithoutQuotes() {
		try {
			game.clearChat();
			// The same item id without quotes is accepted; counts 1 1 and chance 1 are shown as
			// ×1-1 @100%.
			game.command("/jjkudungeonloot add mahito jujutsucraftaddon:clan_changer 1 1 1");
			assertTrue(game.chat().contains("Added drop to mahito: jujutsucraftaddon:clan_changer ×1-1 @100%"), game.chat().toString());
		} finally {
			DungeonLootConfig.get(game.server()).clearOverride("mahito");
		}
	}

	@Test
	void aLootDropOfAnUnknownItemIsRefused() {
		game.clearChat();
		// An unknown item id returns 0 and creates no override.
		assertEquals(0, game.command("/jjkudungeonloot add mahito \"jujutsucraftaddon:no_such_item\" 1 1 1"));
		assertTrue(game.chat().contains("Unknown item id: jujutsucraftaddon:no_such_item"), game.chat().toString());
		assertNull(DungeonLootConfig.get(game.server()).getOverride("mahito"));
	}
}

package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.entity.SpecialGradeTechniqueBossEntity;
import com.fensafen.jujutsucraftaddon.spawn.CustomTechniqueBossSpawnEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.StandInGame;

/**
 * The tests share one world for many thousand ticks: the special-grade bosses that the server places near a player now
 * and then (CustomTechniqueBossSpawnEvents), and that then hunt him, are kept out of it but while a test asks for them.
 */
public class NoNaturalBosses implements BeforeAllCallback {
	public static boolean naturalSpawns;
	private static boolean registered;

	@Override
	public void beforeAll(ExtensionContext context) {
		if (registered)
			return;
		registered = true;
		StandInGame.start();
		MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
			if (!naturalSpawns && event.getEntity() instanceof SpecialGradeTechniqueBossEntity
					&& StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals(CustomTechniqueBossSpawnEvents.class.getName()))))
				event.setCanceled(true);
		});
	}
}

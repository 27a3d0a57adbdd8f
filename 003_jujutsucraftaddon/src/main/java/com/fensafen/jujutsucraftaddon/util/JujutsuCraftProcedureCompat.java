/*
 * Runs GaragaraProcedure.execute through reflection, choosing between a signature with coordinates
 * and one with only level and entity. Both lookups happen once at class load; executeGaragara
 * prefers the coordinate form, falls back to the minimal one, and logs a warning on each call when
 * neither exists.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.procedures.GaragaraProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Executa procedures do JujutsuCraft preservando compatibilidade com builds que mudaram a assinatura.
 */
public final class JujutsuCraftProcedureCompat {

	private static final Method GARAGARA_WITH_COORDS = findMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class);

	private static final Method GARAGARA_MINIMAL = findMethod("execute", LevelAccessor.class, Entity.class);

	private JujutsuCraftProcedureCompat() {
	}

	public static void executeGaragara(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Null arguments skip the call without logging.
		if (world == null || entity == null) {
			return;
		}
		try {
			if (GARAGARA_WITH_COORDS != null) {
				GARAGARA_WITH_COORDS.invoke(null, world, x, y, z, entity);
			} else if (GARAGARA_MINIMAL != null) {
				GARAGARA_MINIMAL.invoke(null, world, entity);
			} else {
				JujutsucraftaddonMod.LOGGER.warn("Nenhuma assinatura suportada encontrada para GaragaraProcedure.execute");
			}
		} catch (ReflectiveOperationException exception) {
			JujutsucraftaddonMod.LOGGER.error("Falha ao executar GaragaraProcedure de forma compativel", exception);
		}
	}

	private static Method findMethod(String name, Class<?>... parameterTypes) {
		try {
			// getMethod sees only public methods; a missing one yields null.
			return GaragaraProcedure.class.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException exception) {
			return null;
		}
	}
}

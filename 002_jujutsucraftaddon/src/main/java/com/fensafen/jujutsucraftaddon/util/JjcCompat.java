/*
 * Reaches procedure classes and the entity registry of another mod by name through reflection, so
 * the link is resolved at runtime rather than at compile time. Procedure calls try a five-argument
 * static execute first and fall back to one that also takes the GUI state map. The Mahoraga spawn
 * tries two field spellings in turn. Exceptions are logged and swallowed, so callers never see
 * them, and the spawn method returns null when nothing was spawned.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public final class JjcCompat {
	private JjcCompat() {
	}

	private static void logError(String message, Throwable throwable) {
		JujutsucraftaddonMod.LOGGER.error(message, throwable);
	}

	public static void invokeSelected(LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate) {
		invokeExecute("net.mcreator.jujutsucraft.procedures.SelectedProcedure", world, x, y, z, entity, guistate);
	}

	/**
	 * simpleProcedureName is appended to the procedures package, so passing "SelectedProcedure"
	 * reaches the same class that invokeSelected uses.
	 */
	public static void invokeSelect(String simpleProcedureName, LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate) {
		invokeExecute("net.mcreator.jujutsucraft.procedures." + simpleProcedureName, world, x, y, z, entity, guistate);
	}

	/**
	 * execute must be public and static; a non-static one is invoked with a null receiver, and the
	 * resulting exception is caught and logged like any other failure.
	 */
	private static void invokeExecute(String fqcn, LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate) {
		try {
			Class<?> cls = Class.forName(fqcn);
			try {
				Method withoutGuiState = cls.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class);
				withoutGuiState.invoke(null, world, x, y, z, entity);
			} catch (NoSuchMethodException e) {
				Method withGuiState = cls.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class, HashMap.class);
				withGuiState.invoke(null, world, x, y, z, entity, guistate);
			}
		} catch (Throwable throwable) {
			logError("Failed to invoke JJC procedure " + fqcn, throwable);
		}
	}

	public static Entity spawnMahoragaCompat(@Nonnull ServerLevel level, @Nonnull BlockPos pos, @Nonnull MobSpawnType reason) {
		try {
			Class<?> entitiesClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModEntities");
			// Names are tried in array order, and the first field whose get() result is an
			// EntityType is spawned and returned; the second spelling swaps two letters.
			String[] names = new String[] { "EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA", "EIGHT_HANDLED_SWROD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA" };
			for (String name : names) {
				try {
					Field field = entitiesClass.getField(name);
					Object registryObject = field.get(null);
					// The field value is only expected to expose a public no-argument get(), and
					// its result is type-checked before use.
					Method getMethod = registryObject.getClass().getMethod("get");
					Object value = getMethod.invoke(registryObject);
					if (value instanceof EntityType<?> entityType) {
						return entityType.m_262496_(level, pos, reason);
					}
				} catch (Throwable throwable) {
					logError("Failed to resolve Mahoraga entity field " + name, throwable);
				}
			}
		} catch (Throwable throwable) {
			logError("Failed to access JJC entity registry for Mahoraga spawn", throwable);
		}
		return null;
	}
}

/*
 * Calls static `execute` procedures in the jujutsucraft mod by class name through reflection, so
 * the addon keeps working when their parameter lists differ. Each public method builds two
 * parallel arrays, candidate parameter types and matching argument values, ordered by preference,
 * and passes them to invokeBest. invokeBest invokes the first candidate the class declares.
 * Numeric results become doubles, and any failure yields null, which callers turn into 0.0 or
 * ignore.
 */
package com.fensafen.jujutsucraftaddon.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Compat wrapper for JJK procedures whose signatures vary.
 * Uses reflection to try multiple known method signatures at runtime.
 */
public final class ProcedureCompat {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ProcedureCompat() {
	}

	/**
	 * signatures[i] and args[i] must line up by index. The world-and-entity form is tried before
	 * the entity-only form. A Float 3.5f result becomes 3.5, and anything that is not a Number
	 * becomes 0.0.
	 */
	public static double getDistance(LevelAccessor world, Entity entity) {
		Class<?>[][] signatures = {
				{LevelAccessor.class, Entity.class},
				{Entity.class}
		};
		Object[][] args = {
				{world, entity},
				{entity}
		};
		Object result = invokeBest("net.mcreator.jujutsucraft.procedures.GetDistanceProcedure", "execute", signatures, args);
		return result instanceof Number number ? number.doubleValue() : 0.0D;
	}

	public static void calculateAttack(LevelAccessor world, Entity entity) {
		Class<?>[][] signatures = {
				{LevelAccessor.class, Entity.class},
				{LevelAccessor.class, double.class, double.class, double.class, Entity.class}
		};
		// All arguments are computed before any lookup, so entity must be non-null even when the
		// first signature matches. The doubles from m_20185_, m_20186_ and m_20189_ are boxed here
		// and unboxed by Method.invoke.
		Object[][] args = {
				{world, entity},
				{world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity}
		};
		invokeBest("net.mcreator.jujutsucraft.procedures.CalculateAttackProcedure", "execute", signatures, args);
	}

	public static double getDistanceNearestEnemy(LevelAccessor world, Entity entity) {
		Class<?>[][] signatures = {
				{LevelAccessor.class, Entity.class},
				{LevelAccessor.class, double.class, double.class, double.class, Entity.class}
		};
		Object[][] args = {
				{world, entity},
				{world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity}
		};
		Object result = invokeBest("net.mcreator.jujutsucraft.procedures.GetDistanceNearestEnemyProcedure", "execute",
				signatures, args);
		return result instanceof Number number ? number.doubleValue() : 0.0D;
	}

	public static void cursedTechniqueKaori(LevelAccessor world, Entity entity) {
		Class<?>[][] signatures = {
				{LevelAccessor.class, Entity.class},
				{LevelAccessor.class, double.class, double.class, double.class, Entity.class}
		};
		Object[][] args = {
				{world, entity},
				{world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity}
		};
		invokeBest("net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure", "execute", signatures, args);
	}

	public static void techniqueNeedle(LevelAccessor world, Entity entity) {
		Class<?>[][] signatures = {
				{LevelAccessor.class, Entity.class},
				{LevelAccessor.class, double.class, double.class, double.class, Entity.class}
		};
		Object[][] args = {
				{world, entity},
				{world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity}
		};
		invokeBest("net.mcreator.jujutsucraft.procedures.TechniqueNeedleProcedure", "execute", signatures, args);
	}

	/**
	 * getMethod matches public methods by exact parameter types. NoSuchMethodException moves on to
	 * the next candidate. Any other Throwable, such as a missing class or an exception thrown
	 * inside the procedure, ends the search. A void procedure also returns null.
	 */
	private static Object invokeBest(String className, String methodName, Class<?>[][] signatures, Object[][] args) {
		try {
			Class<?> clazz = Class.forName(className);
			for (int i = 0; i < signatures.length; i++) {
				try {
					Method method = clazz.getMethod(methodName, signatures[i]);
					// The null receiver makes this a static call. The cast passes args[i] as the
					// varargs array itself rather than as one wrapped argument.
					return method.invoke(null, (Object[]) args[i]);
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
}

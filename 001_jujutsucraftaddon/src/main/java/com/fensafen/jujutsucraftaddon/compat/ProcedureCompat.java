/*
 * Calls static helper procedures of the base mod through reflection, so the addon keeps running
 * when a class or method is absent or its parameter list differs. Each public wrapper hands
 * invokeBest three things: the class name, the method name "execute", and two parallel arrays, one
 * of candidate parameter lists and one of argument rows, matched by index. invokeBest loads the
 * class, tries the lists in order and returns the first call's result, or null on any failure.
 * Numeric wrappers turn a null or non-Number result into 0.0, and each failure is logged once per
 * key through the shared WARNED set.
 */
package com.fensafen.jujutsucraftaddon.compat;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reflective wrappers for JJC helper procedures, so a missing class or a
 * changed method signature does not break the addon.
 *
 * <p>Behaviour when a procedure is missing:
 * <ul>
 *   <li>Returns a sane default (0 for numeric helpers, no-op for voids).</li>
 *   <li>Logs a single WARN per failure key (first occurrence only).</li>
 *   <li>Does NOT break the server.</li>
 * </ul>
 */
public final class ProcedureCompat {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ProcedureCompat() {}

    /** {@code net.mcreator.jujutsucraft.procedures.GetDistanceProcedure} */
    public static double getDistance(LevelAccessor world, Entity entity) {
        // Tries (LevelAccessor, Entity) first, then (Entity) alone. Row i of the argument array
        // must match row i of the signature array in count and order; if it does not, invoke
        // throws and the call is logged and abandoned.
        Object out = invokeBest(
                "net.mcreator.jujutsucraft.procedures.GetDistanceProcedure",
                "execute",
                new Class<?>[][] {
                        { LevelAccessor.class, Entity.class },
                        { Entity.class }
                },
                new Object[][] {
                        { world, entity },
                        { entity }
                });
        // A null result from a failed lookup and a non-numeric return both give 0.0, while a
        // returned Integer 12 becomes 12.0.
        return out instanceof Number ? ((Number) out).doubleValue() : 0.0;
    }

    /** {@code net.mcreator.jujutsucraft.procedures.CalculateAttackProcedure} */
    public static void calculateAttack(LevelAccessor world, Entity entity) {
        // The second argument row is built before anything is tried, so entity.m_20185_(),
        // m_20186_() and m_20189_() run even when the first signature matches. A null entity
        // therefore throws here, outside invokeBest's error handling. The three values are boxed
        // to Double, and Method.invoke unboxes them for the double parameters.
        invokeBest(
                "net.mcreator.jujutsucraft.procedures.CalculateAttackProcedure",
                "execute",
                new Class<?>[][] {
                        { LevelAccessor.class, Entity.class },
                        { LevelAccessor.class, double.class, double.class, double.class, Entity.class }
                },
                new Object[][] {
                        { world, entity },
                        { world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity }
                });
    }

    /** {@code net.mcreator.jujutsucraft.procedures.GetDistanceNearestEnemyProcedure} */
    public static double getDistanceNearestEnemy(LevelAccessor world, Entity entity) {
        Object out = invokeBest(
                "net.mcreator.jujutsucraft.procedures.GetDistanceNearestEnemyProcedure",
                "execute",
                new Class<?>[][] {
                        { LevelAccessor.class, Entity.class },
                        { LevelAccessor.class, double.class, double.class, double.class, Entity.class }
                },
                new Object[][] {
                        { world, entity },
                        { world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity }
                });
        return out instanceof Number ? ((Number) out).doubleValue() : 0.0;
    }

    /** {@code net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure} */
    public static void cursedTechniqueKaori(LevelAccessor world, Entity entity) {
        invokeBest(
                "net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure",
                "execute",
                new Class<?>[][] {
                        { LevelAccessor.class, Entity.class },
                        { LevelAccessor.class, double.class, double.class, double.class, Entity.class }
                },
                new Object[][] {
                        { world, entity },
                        { world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity }
                });
    }

    /** {@code net.mcreator.jujutsucraft.procedures.TechniqueNeedleProcedure} */
    public static void techniqueNeedle(LevelAccessor world, Entity entity) {
        invokeBest(
                "net.mcreator.jujutsucraft.procedures.TechniqueNeedleProcedure",
                "execute",
                new Class<?>[][] {
                        { LevelAccessor.class, Entity.class },
                        { LevelAccessor.class, double.class, double.class, double.class, Entity.class }
                },
                new Object[][] {
                        { world, entity },
                        { world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity }
                });
    }

    // ────────────────────────── internals ──────────────────────────

    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static final Logger LOG = LogManager.getLogger("JJKUR-Compat");

    /**
     * Try each signature in order until one matches, e.g. {@code (World, Entity)}
     * vs {@code (World, double, double, double, Entity)}.
     *
     * @return the invocation result, or null on total failure.
     */
    private static Object invokeBest(String className, String methodName,
            Class<?>[][] signatures, Object[][] argsList) {
        Class<?> clazz;
        try {
            // Class.forName also runs the class's static initializer; an error there lands in the
            // second catch under the "#load" key.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            warnOnce(className + "#" + methodName, "JJC class not on classpath: " + className);
            return null;
        } catch (Throwable t) {
            warnOnce(className + "#load", "Loading " + className + " failed: "
                    + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
        for (int i = 0; i < signatures.length; i++) {
            try {
                // getMethod finds only public methods and needs exact parameter types, so
                // double.class matches a primitive double parameter but not a Double one.
                Method m = clazz.getMethod(methodName, signatures[i]);
                // A null receiver works only for a static method; an instance method, or an
                // exception thrown inside the procedure, lands in the Throwable branch below.
                return m.invoke(null, argsList[i]);
            } catch (NoSuchMethodException ignored) {
                // try next signature
            } catch (Throwable t) {
                // The signature index is part of the key, so each failing signature warns once.
                // The loop stops at the first failure that is not a missing method instead of
                // trying the remaining lists.
                warnOnce(className + "#" + methodName + ":" + i,
                        "Invoke " + methodName + " sig#" + i + " failed: "
                        + t.getClass().getSimpleName() + " " + t.getMessage());
                return null;
            }
        }
        // Reached only after every candidate list raised NoSuchMethodException, or when no lists
        // were given.
        warnOnce(className + "#" + methodName + ":nosig",
                "No matching signature for " + className + "#" + methodName + " — JJC API may have changed");
        return null;
    }

    /**
     * WARNED is a concurrent set whose add returns true only the first time a key is seen, so
     * repeated failures from any thread log just one warning per key.
     */
    private static void warnOnce(String key, String msg) {
        if (WARNED.add(key)) LOG.warn("[JJKUR-Compat] {}", msg);
    }
}

package com.fensafen.jujutsucraftaddon.procedures;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Safe reflection bridge to JJKU's internal procedures, each taking
 * `(LevelAccessor world, Entity entity)`.
 */
public class JJKUProcedureBridge {

    /**
     * Fires JJKU's OpenProcedure for the given entity via reflection.
     * Silently no-ops if JJKU's class or method is unavailable.
     */
    public static void openExecute(LevelAccessor world, Entity entity) {
        // The class and method are looked up on every call. Any failure is swallowed, including
        // exceptions thrown inside the invoked procedure itself.
        try {
            Method m = Class.forName("net.mcreator.jujutsucraft.procedures.OpenProcedure")
                    .getMethod("execute", LevelAccessor.class, Entity.class);
            // The null receiver works only for a static execute; otherwise invoke throws and the
            // exception is ignored.
            m.invoke(null, world, entity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fires JJKU's TechniqueSlicingExorcismProcedure for the given entity via reflection.
     * Silently no-ops if JJKU's class or method is unavailable.
     */
    public static void slicingExorcismExecute(LevelAccessor world, Entity entity) {
        // Same lookup and swallowing rules as openExecute.
        try {
            Method m = Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueSlicingExorcismProcedure")
                    .getMethod("execute", LevelAccessor.class, Entity.class);
            m.invoke(null, world, entity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fires JJKU's GaragaraProcedure for the given entity via reflection.
     * Silently no-ops if JJKU's class or method is unavailable.
     */
    public static void garagaraExecute(LevelAccessor world, Entity entity) {
        // Same lookup and swallowing rules as openExecute.
        try {
            Method m = Class.forName("net.mcreator.jujutsucraft.procedures.GaragaraProcedure")
                    .getMethod("execute", LevelAccessor.class, Entity.class);
            m.invoke(null, world, entity);
        } catch (Exception ignored) {
        }
    }
}

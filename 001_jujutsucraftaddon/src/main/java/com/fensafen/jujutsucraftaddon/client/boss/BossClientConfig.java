/*
 * Defines and reads the client settings that gate the boss presentation effects. The static block
 * builds SPEC with four toggles and two strengths under one section. Each public getter reports
 * off, or a strength of zero, until SPEC is loaded, so callers can query it at any time. Lensing
 * also depends on a shader pipeline check that runs once and is cached; only the opt-in setting
 * can override a positive result.
 */
package com.fensafen.jujutsucraftaddon.client.boss;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

/** Client-side settings for the boss presentation effects. */
public final class BossClientConfig {
    public static final String FILE_NAME = "JJKUR Boss Client.toml";
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue LENSING;
    private static final ForgeConfigSpec.BooleanValue SHADERPACK_OPT_IN;
    private static final ForgeConfigSpec.BooleanValue CINEMATICS;
    private static final ForgeConfigSpec.BooleanValue SHAKE;
    private static final ForgeConfigSpec.DoubleValue MOTION_STRENGTH;
    private static final ForgeConfigSpec.DoubleValue SHAKE_STRENGTH;
    /**
     * Cached detection result. It stays null until hasShaderPipelineMod first runs, then holds for
     * the rest of the session.
     */
    private static Boolean shaderPipelineMod;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every key below lives under the bossPresentation section, and the matching pop must come
        // before build.
        b.push("bossPresentation");
        LENSING = b
            .comment("Local distortion around visible Void boss black holes. Meshes remain when disabled.")
            .define("lensing", true);
        SHADERPACK_OPT_IN = b
            .comment("Experimental: allow boss lensing with Oculus, Iris or OptiFine installed.",
                "Off by default because shader-pack framebuffer compatibility is not guaranteed.")
            .define("allowLensingWithShaderMods", false);
        CINEMATICS = b
            .comment("Brief domain-opening FOV/roll accent, at most 0.9 seconds. Never changes controls, camera ownership or HUD.")
            .define("cinematics", true);
        SHAKE = b
            .comment("Small optional domain-opening camera shake. No player rotation changes.")
            .define("shake", true);
        MOTION_STRENGTH = b.comment("Personal FOV/roll intensity; 0 disables the cinematic motion.")
            .defineInRange("motionStrength", 0.75D, 0.0D, 1.0D);
        SHAKE_STRENGTH = b.comment("Personal shake intensity; 0 disables shake.")
            .defineInRange("shakeStrength", 0.5D, 0.0D, 1.0D);
        b.pop();
        SPEC = b.build();
    }

    private BossClientConfig() {
    }

    public static boolean lensingAllowed() {
        // Example: with lensing on, a shader mod detected and the opt-in off, this returns false.
        // With no shader mod detected, the opt-in is ignored.
        return SPEC.isLoaded() && LENSING.get() && (!hasShaderPipelineMod() || SHADERPACK_OPT_IN.get());
    }

    public static boolean cinematicsEnabled() {
        // If the toggle is left on but motionStrength is 0, cinematics still count as disabled.
        // shakeEnabled follows the same rule.
        return SPEC.isLoaded() && CINEMATICS.get() && motionStrength() > 0.0D;
    }

    public static boolean shakeEnabled() {
        return SPEC.isLoaded() && SHAKE.get() && shakeStrength() > 0.0D;
    }

    public static double motionStrength() {
        // Before the file is loaded, this reports 0, not the 0.75 default.
        return SPEC.isLoaded() ? BossPresentationMath.unit(MOTION_STRENGTH.get()) : 0.0D;
    }

    public static double shakeStrength() {
        return SPEC.isLoaded() ? BossPresentationMath.unit(SHAKE_STRENGTH.get()) : 0.0D;
    }

    private static boolean hasShaderPipelineMod() {
        // Checks the three listed mod ids first, then looks up two class files through this
        // class's loader. The result is cached, so the lookup cost is paid once.
        if (shaderPipelineMod == null) {
            try {
                ClassLoader loader = BossClientConfig.class.getClassLoader();
                shaderPipelineMod = ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris")
                    || ModList.get().isLoaded("optifine") || loader.getResource("net/optifine/Config.class") != null
                    || loader.getResource("optifine/OptiFineTransformationService.class") != null;
            } catch (RuntimeException | LinkageError failure) {
                // Fail closed: a broken detector must not make a risky lensing path default-on.
                shaderPipelineMod = true;
            }
        }
        return shaderPipelineMod;
    }
}

/*
 * Builds a single Forge config spec in a static block and exposes every value handle as a static
 * field for other code to read. Values are grouped under the black_flash, simple_domain and fuga
 * sections. Each push is closed by a pop before the next section starts, so each key lands under
 * its own section path. SPEC is built last, after every handle has been defined.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-only comfort settings. */
public final class BlackFlashClientConfig {
    /**
     * Assigned only at the end of the static block, after every handle below has been filled in.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue LIGHTNING_ENABLED;
    public static final ForgeConfigSpec.DoubleValue LIGHTNING_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue IMPACT_FRAME_ENABLED;
    public static final ForgeConfigSpec.DoubleValue IMPACT_FRAME_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue POST_IMPACT_FRAMES;
    public static final ForgeConfigSpec.DoubleValue POST_IMPACT_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue IMPACT_DURATION_FACTOR;
    public static final ForgeConfigSpec.DoubleValue CAMERA_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue VIEW_RADIUS;
    public static final ForgeConfigSpec.ConfigValue<String> SOUND_VARIANT;
    public static final ForgeConfigSpec.ConfigValue<String> STYLE;
    public static final ForgeConfigSpec.ConfigValue<String> AURA_COLOR;
    public static final ForgeConfigSpec.BooleanValue SIMPLE_DOMAIN_ENABLED;
    public static final ForgeConfigSpec.DoubleValue SIMPLE_DOMAIN_FLICKER_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue SIMPLE_DOMAIN_CAMERA_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue FUGA_FREEZE;
    public static final ForgeConfigSpec.BooleanValue FUGA_DARKEN;
    public static final ForgeConfigSpec.BooleanValue FUGA_CONTRAST;
    public static final ForgeConfigSpec.BooleanValue FUGA_SHAKE;
    public static final ForgeConfigSpec.BooleanValue FUGA_POSE_ONLY;
    public static final ForgeConfigSpec.BooleanValue FUGA_CINEMATIC_CAMERA;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The comment attaches to the section opened by push; every define up to the matching pop
        // sits under black_flash.
        builder.comment("Client-only accessibility and presentation settings.").push("black_flash");
        LIGHTNING_ENABLED = builder.comment("Draw world and arm lightning.").define("lightningEnabled", true);
        LIGHTNING_STRENGTH = builder.comment("Lightning amount and opacity, 0.0 to 2.0.").defineInRange("lightningStrength", 1.0, 0.0, 2.0);
        IMPACT_FRAME_ENABLED = builder.comment("Show the short dark/red impact frame.").define("impactFrameEnabled", true);
        IMPACT_FRAME_STRENGTH = builder.comment("Impact-frame opacity, 0.0 to 1.0.").defineInRange("impactFrameStrength", 1.0, 0.0, 1.0);
        // The key string, not the field name, appears in the config file, so these snake_case keys
        // sit beside camelCase ones in the same section.
        POST_IMPACT_FRAMES = builder.comment("Run full-scene ink/negative impact frames. Disable to avoid flashing.").define("post_impact_frames", true);
        POST_IMPACT_STRENGTH = builder.comment("Full-scene post-impact strength, 0.0 to 1.0.").defineInRange("post_impact_strength", 1.0, 0.0, 1.0);
        // The range 0.5 to 2.0 means durations can be halved or doubled but never switched off
        // through this value.
        IMPACT_DURATION_FACTOR = builder.comment("Impact and aftertone duration factor, 0.5 to 2.0.").defineInRange("impact_duration_factor", 1.0, 0.5, 2.0);
        CAMERA_STRENGTH = builder.comment("Combined camera shake and FOV punch, 0 disables both.").defineInRange("cameraStrength", 1.0, 0.0, 1.0);
        VIEW_RADIUS = builder.comment("Maximum local presentation distance in blocks.").defineInRange("viewRadius", 48.0, 8.0, 96.0);
        // The list fixes the accepted entries; the argument after the key is the default, which is
        // default for sound and yuta for style.
        SOUND_VARIANT = builder.comment("Exactly one main clip per effect: default, yuji, todo or mahito.")
            .defineInList("soundVariant", "default", List.of("default", "yuji", "todo", "mahito"));
        STYLE = builder.comment("Fallback visual style when the attacker has no server style.")
            .defineInList("style", "yuta", List.of("yuta", "anime", "shibuya", "manga"));
        // Accepts the same four names as soundVariant, listed in a different order.
        AURA_COLOR = builder.comment("Legacy aura selector; every lightning aura is crimson in BF4.")
            .defineInList("auraColor", "default", List.of("yuji", "mahito", "todo", "default"));
        builder.pop();
        // The keys enabled and cameraStrength here do not clash with the black_flash section,
        // because their full paths include simple_domain.
        builder.comment("Simple Domain accessibility and presentation settings.").push("simple_domain");
        SIMPLE_DOMAIN_ENABLED = builder.comment("Draw the Simple Domain ring, barrier and Batto slash.").define("enabled", true);
        SIMPLE_DOMAIN_FLICKER_STRENGTH = builder.comment("Animated glow variation, 0.0 is steady and 1.0 is the full effect.")
            .defineInRange("flickerStrength", 1.0, 0.0, 1.0);
        // The default of 0.7 is lower than the 1.0 default of the black_flash cameraStrength.
        SIMPLE_DOMAIN_CAMERA_STRENGTH = builder.comment("Local Batto camera kick, 0.0 disables it.")
            .defineInRange("cameraStrength", 0.7, 0.0, 1.0);
        builder.pop();
        builder.comment("Fuga presentation settings.").push("fuga");
        // These switches carry no comment in the config file. Freeze, darken, contrast and shake
        // default to true, while poseOnly and cinematicCamera default to false.
        FUGA_FREEZE = builder.define("freeze", true);
        FUGA_DARKEN = builder.define("darken", true);
        FUGA_CONTRAST = builder.define("contrast", true);
        FUGA_SHAKE = builder.define("shake", true);
        FUGA_POSE_ONLY = builder.define("poseOnly", false);
        FUGA_CINEMATIC_CAMERA = builder.comment("Use the scripted local Fuga camera for the caster.").define("cinematicCamera", false);
        builder.pop();
        // Built after the last pop, so only the values defined above become part of SPEC.
        SPEC = builder.build();
    }

    /**
     * Not instantiable; all state is static.
     */
    private BlackFlashClientConfig() {
    }
}

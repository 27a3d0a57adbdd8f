/*
 * Spawns a configured lens entity for one of five admin ability visuals, unless that visual is
 * switched off or the level already holds too many such layers. attach reads every tunable through
 * GameChangeManager and passes each AbilityVisual constant's values as the fallbacks, so settings
 * keyed by the constant's prefix override the built-in defaults. The RED profile is placed at the
 * host's position, while the other profiles follow the host. The entity is added to the level
 * last, after all of its properties are set.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.BlackHoleLensEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Spawns temporary spatial lens layers for the admin Gojo abilities, capped by
 * a configurable number of simultaneous instances.
 */
public final class AdminGojoSpatialVisuals {
    /**
     * Settings key for the simultaneous-layer cap; whatever value it returns is clamped to
     * 0..HARD_MAX_INSTANCES in attach.
     */
    private static final String MAX_INSTANCES_KEY = "admin_gojo.shader.max_instances";
    /**
     * Upper bound on the cap and its default when the key is unset, so configuration can lower the
     * limit but never raise it above 4.
     */
    private static final int HARD_MAX_INSTANCES = 4;

    private AdminGojoSpatialVisuals() {
    }

    /**
     * Built-in defaults for each ability; each prefix also forms the settings keys, e.g. BLUE's
     * core radius is read from admin_gojo.blue.shader_core_radius.
     */
    public enum AbilityVisual {
        /**
         * Arguments follow the constructor order: radii and shader factors, the disc flag, the
         * lifetime in ticks, then the core RGB and shell RGB channels.
         */
        BLUE("admin_gojo.blue", BlackHoleLensEntity.VisualProfile.BLUE, 0.25D, 1.20D, 3.2D, 0.28D, 12.0D, 0.95D,
                false, 30, 2, 8, 24, 28, 105, 255),
        MAXIMUM_BLUE("admin_gojo.blue_max", BlackHoleLensEntity.VisualProfile.BLUE, 0.25D, 2.40D, 7.0D, 0.78D, 14.0D,
                0.95D, false, 100, 2, 8, 24, 36, 112, 255),
        RED("admin_gojo.red", BlackHoleLensEntity.VisualProfile.RED, 0.30D, 2.60D, 4.0D, 0.32D, 18.0D, 0.0D,
                false, 12, 255, 255, 255, 255, 28, 36),
        MAXIMUM_RED("admin_gojo.red_max", BlackHoleLensEntity.VisualProfile.RED, 0.30D, 4.80D, 7.0D, 0.60D, 20.0D, 0.0D,
                false, 30, 255, 255, 255, 255, 20, 30),
        /**
         * PURPLE has the longest lifetime at 1200 ticks, against 12 to 100 for the others; every
         * constant leaves the disc disabled.
         */
        PURPLE("admin_gojo.purple", BlackHoleLensEntity.VisualProfile.PURPLE, 0.35D, 3.60D, 7.5D, 0.72D, 15.0D, 0.0D,
                false, 1200, 255, 255, 255, 156, 42, 255);

        private final String prefix;
        private final BlackHoleLensEntity.VisualProfile profile;
        private final double coreRadius;
        private final double shellRadius;
        private final double distortionRadius;
        private final double distortionStrength;
        private final double ringSharpness;
        private final double coreDarkness;
        private final boolean discEnabled;
        private final int durationTicks;
        private final int coreRed;
        private final int coreGreen;
        private final int coreBlue;
        private final int shellRed;
        private final int shellGreen;
        private final int shellBlue;

        AbilityVisual(String prefix, BlackHoleLensEntity.VisualProfile profile, double coreRadius, double shellRadius,
                double distortionRadius, double distortionStrength, double ringSharpness, double coreDarkness,
                boolean discEnabled, int durationTicks, int coreRed, int coreGreen, int coreBlue,
                int shellRed, int shellGreen, int shellBlue) {
            this.prefix = prefix;
            this.profile = profile;
            this.coreRadius = coreRadius;
            this.shellRadius = shellRadius;
            this.distortionRadius = distortionRadius;
            this.distortionStrength = distortionStrength;
            this.ringSharpness = ringSharpness;
            this.coreDarkness = coreDarkness;
            this.discEnabled = discEnabled;
            this.durationTicks = durationTicks;
            this.coreRed = coreRed;
            this.coreGreen = coreGreen;
            this.coreBlue = coreBlue;
            this.shellRed = shellRed;
            this.shellGreen = shellGreen;
            this.shellBlue = shellBlue;
        }
    }

    public static void attach(ServerLevel level, Entity host, AbilityVisual visual) {
        // Missing arguments end the call silently and nothing is spawned.
        if (level == null || host == null || visual == null) {
            return;
        }
        // Per-ability switch: since the default is 1, only an explicit 0 disables the visual.
        if (GameChangeManager.getValueInt(visual.prefix + ".shader_enabled", 1) == 0) {
            return;
        }

        int configuredLimit = GameChangeManager.getValueInt(MAX_INSTANCES_KEY, HARD_MAX_INSTANCES);
        // Example: a configured 10 becomes 4, and -2 becomes 0, which returns below and spawns
        // nothing.
        int instanceLimit = Math.max(0, Math.min(HARD_MAX_INSTANCES, configuredLimit));
        if (instanceLimit == 0) {
            return;
        }
        int activeLayers = 0;
        // Counts only spatial-effect lens layers for which m_213877_ is false, across all entities
        // in the level and not just those near the host.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof BlackHoleLensEntity layer && layer.isSpatialEffect() && !layer.m_213877_()) {
                activeLayers++;
            }
        }
        // At or over the cap the request is dropped; no older layer is replaced.
        if (activeLayers >= instanceLimit) {
            return;
        }

        // The entity type's factory may return null, which aborts without spawning.
        BlackHoleLensEntity layer = JujutsucraftaddonModEntities.BLACKHOLE_LENS.get().m_20615_(level);
        if (layer == null) {
            return;
        }
        String prefix = visual.prefix;
        layer.setVisualProfile(visual.profile);
        // The setting is a radius but setSize takes a diameter, so BLUE's 0.25 becomes 0.5.
        layer.setSize((float) (2.0D * value(prefix + ".shader_core_radius", visual.coreRadius)));
        // Each channel is looked up separately and clamped in packRgb, so an out-of-range setting
        // cannot spill into a neighbouring channel.
        layer.setCoreColor(packRgb(valueInt(prefix + ".shader_core_color_red", visual.coreRed),
                valueInt(prefix + ".shader_core_color_green", visual.coreGreen),
                valueInt(prefix + ".shader_core_color_blue", visual.coreBlue)));
        layer.setShellColor(packRgb(valueInt(prefix + ".shader_shell_color_red", visual.shellRed),
                valueInt(prefix + ".shader_shell_color_green", visual.shellGreen),
                valueInt(prefix + ".shader_shell_color_blue", visual.shellBlue)));
        layer.setCoreDarkness((float) value(prefix + ".shader_core_darkness", visual.coreDarkness));
        layer.setShellRadius((float) value(prefix + ".shader_shell_radius", visual.shellRadius));
        layer.setDistortionRadius((float) value(prefix + ".shader_distortion_radius", visual.distortionRadius));
        layer.setDistortionStrength((float) value(prefix + ".shader_distortion", visual.distortionStrength));
        layer.setRingSharpness((float) value(prefix + ".shader_ring_sharpness", visual.ringSharpness));
        // The setting is numeric, and any nonzero value enables the disc.
        layer.setDiscEnabled(valueInt(prefix + ".shader_disc_enabled", visual.discEnabled ? 1 : 0) != 0);
        layer.setLifetimeTicks(valueInt(prefix + ".shader_duration_ticks", visual.durationTicks));

        // RED is placed at the host's current position and stays there; every other profile is set
        // to follow the host.
        if (visual.profile == BlackHoleLensEntity.VisualProfile.RED) {
            layer.m_146884_(host.m_20182_());
        } else {
            layer.follow(host);
        }
        // The layer is added to the level only after every property is set, so it enters the world
        // fully configured.
        level.m_7967_(layer);
    }

    private static int packRgb(int red, int green, int blue) {
        // Packs the channels into 0xRRGGBB; BLUE's core (2, 8, 24) gives 2*65536 + 8*256 + 24 =
        // 133144.
        return (clampColor(red) << 16) | (clampColor(green) << 8) | clampColor(blue);
    }

    /**
     * Limits a channel to 0..255, e.g. 300 becomes 255 and -5 becomes 0.
     */
    private static int clampColor(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    /**
     * value and valueInt are thin wrappers over GameChangeManager that keep the many lookups in
     * attach short.
     */
    private static double value(String key, double fallback) {
        return GameChangeManager.getValue(key, fallback);
    }

    private static int valueInt(String key, int fallback) {
        return GameChangeManager.getValueInt(key, fallback);
    }
}

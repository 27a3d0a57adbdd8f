package com.fensafen.jujutsucraftaddon.util.gamechange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Registry of adjustable values, including the admin Gojo shader profile entries,
// with lookup and clamping helpers.
public class ValueRegistry {

    /**
     * Defaults and bounds are doubles even for integer values; isInt only affects rounding in
     * clamp.
     */
    public record Value(String key, String group, String displayName,
                        boolean isInt, double def, double min, double max,
                        String unit, String tooltip) { }

    /**
     * ALL keeps registration order for listing; BY_KEY serves lookups by key.
     */
    private static final List<Value> ALL = new ArrayList<>();
    private static final Map<String, Value> BY_KEY = new LinkedHashMap<>();

    private static void add(String key, String group, String displayName,
                            boolean isInt, double def, double min, double max,
                            String unit, String tooltip) {
        Value v = new Value(key, group, displayName, isInt, def, min, max, unit, tooltip);
        ALL.add(v);
        BY_KEY.put(key, v);
    }

    /**
     * Registers fifteen entries per profile, nine settings plus six color channels; the accretion
     * disc always defaults to off whatever the arguments.
     */
    private static void addAdminGojoShaderProfile(String prefix, String label,
                                                  double coreRadius, double shellRadius,
                                                  double distortionRadius, double distortion,
                                                  double ringSharpness, double coreDarkness,
                                                  int durationTicks,
                                                  int coreRed, int coreGreen, int coreBlue,
                                                  int shellRed, int shellGreen, int shellBlue) {
        add(prefix + ".shader_enabled", "Admin Gojo", label + ": Spatial Shader", true, 1, 0, 1, "0/1",
                "Render the additional raymarched spatial layer for this ability (0 = off).");
        add(prefix + ".shader_core_radius", "Admin Gojo", label + ": Core Radius", false,
                coreRadius, 0.25, 4.0, "blocks",
                "Radius of the independent raymarched core; it does not scale with the JJC entity.");
        add(prefix + ".shader_shell_radius", "Admin Gojo", label + ": Shell Radius", false,
                shellRadius, 0.25, 32.0, "blocks",
                "Radius reached by the visible spatial ring or shell.");
        add(prefix + ".shader_distortion_radius", "Admin Gojo", label + ": Distortion Radius", false,
                distortionRadius, 0.5, 96.0, "blocks",
                "World radius in which the background may bend around the core.");
        add(prefix + ".shader_distortion", "Admin Gojo", label + ": Distortion Strength", false,
                distortion, 0.0, 3.0, "x",
                "Strength of the background-space distortion (0 = no background bending).");
        add(prefix + ".shader_ring_sharpness", "Admin Gojo", label + ": Ring Sharpness", false,
                ringSharpness, 1.0, 64.0, "x",
                "Higher values draw a thinner, harder spatial ring.");
        add(prefix + ".shader_core_darkness", "Admin Gojo", label + ": Core Darkness", false,
                coreDarkness, 0.0, 1.0, "x",
                "Darkens the configured core color (1 = fully dark, 0 = full color).");
        add(prefix + ".shader_disc_enabled", "Admin Gojo", label + ": Accretion Disc", true,
                0, 0, 1, "0/1",
                "Draw a tinted accretion plane for this profile; Gojo effects default to off.");
        add(prefix + ".shader_duration_ticks", "Admin Gojo", label + ": Shader Duration", true,
                durationTicks, 1, 1200, "ticks",
                "Maximum lifetime of the cosmetic shader layer; the host entity may end it earlier.");
        addColorChannel(prefix, label, "core", "Core", "Red", coreRed);
        addColorChannel(prefix, label, "core", "Core", "Green", coreGreen);
        addColorChannel(prefix, label, "core", "Core", "Blue", coreBlue);
        addColorChannel(prefix, label, "shell", "Shell", "Red", shellRed);
        addColorChannel(prefix, label, "shell", "Shell", "Green", shellGreen);
        addColorChannel(prefix, label, "shell", "Shell", "Blue", shellBlue);
    }

    private static void addColorChannel(String prefix, String label, String keyPart,
                                        String colorPart, String channel, int defaultValue) {
        // Key pattern: prefix "p", keyPart "core", channel "Red" gives "p.shader_core_color_red",
        // limited to 0..255.
        add(prefix + ".shader_" + keyPart + "_color_" + channel.toLowerCase(), "Admin Gojo",
                label + ": " + colorPart + " " + channel, true, defaultValue, 0, 255, "RGB",
                channel + " channel of the " + colorPart.toLowerCase() + " shader color.");
    }

    /**
     * Read-only view of the live list, so later registrations still show through.
     */
    public static List<Value> getAll() { return Collections.unmodifiableList(ALL); }
    public static Value find(String key) { return key == null ? null : BY_KEY.get(key); }

    public static List<String> getGroups() {
        // Groups come out in order of first registration, each listed once.
        return ALL.stream().map(Value::group).distinct().toList();
    }

    public static double clamp(String key, double raw) {
        Value v = find(key);
        // Unknown keys are returned unchanged, so callers get no range check for unregistered
        // values.
        if (v == null) return raw;
        // NaN would pass through Math.min/max unchanged, so it falls back to the default instead;
        // infinities still clamp to min or max.
        if (Double.isNaN(raw)) return v.def();
        double c = Math.max(v.min(), Math.min(v.max(), raw));
        // Integer values are rounded after clamping, e.g. 0.6 for a 0/1 toggle gives 1 and 300 for
        // a color channel gives 255.
        return v.isInt() ? Math.round(c) : c;
    }
}

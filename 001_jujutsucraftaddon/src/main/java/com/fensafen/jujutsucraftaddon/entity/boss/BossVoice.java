/*
 * Serves lip-sync mouth curves for the boss, read once from a bundled JSON object that maps slot
 * names to arrays of numbers.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/** Boss mouth curves from assets/jujutsucraftaddon/lipsync/boss_sukuna.json. */
public final class BossVoice {
    private static final String FILE = "/assets/jujutsucraftaddon/lipsync/boss_sukuna.json";
    /**
     * Filled on first use and then reused, including an empty map after a failed read, so a
     * missing or broken file is not read again.
     */
    private static volatile Map<String, float[]> curves;

    private BossVoice() {}

    @Nullable
    public static float[] curve(String slot) {
        if (curves == null) curves = load();
        return curves.get(slot);
    }

    /** Existing numbered recordings; base slot first, unavailable slots omitted. */
    public static List<String> variants(String moment) {
        List<String> out = new ArrayList<>();
        // For moment "taunt" with only "taunt" and "taunt_3" present, the result is ["taunt",
        // "taunt_3"].
        for (String suffix : new String[]{"", "_2", "_3", "_4"})
            if (curve(moment + suffix) != null) out.add(moment + suffix);
        return out;
    }

    private static Map<String, float[]> load() {
        Map<String, float[]> map = new HashMap<>();
        try (InputStream in = BossVoice.class.getResourceAsStream(FILE)) {
            // A missing resource yields an empty map, so every curve lookup returns null.
            if (in == null) return map;
            for (Map.Entry<String, JsonElement> slot : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                JsonArray curve = slot.getValue().getAsJsonArray();
                float[] values = new float[curve.size()];
                for (int i = 0; i < values.length; i++) values[i] = curve.get(i).getAsFloat();
                map.put(slot.getKey(), values);
            }
        } catch (Exception exception) {
            // A parse error is logged, and the slots read before it stay in the returned map.
            LoggerFactory.getLogger(BossVoice.class).warn("Boss-Mundkurven {} nicht lesbar", FILE, exception);
        }
        return map;
    }
}
